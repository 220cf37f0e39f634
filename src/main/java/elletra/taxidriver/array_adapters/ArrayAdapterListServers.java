package elletra.taxidriver.array_adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.objects.ObjectServer;

import java.util.ArrayList;

/**
 * Server list. Each row shows a taxi name and a city name.
 */
public class ArrayAdapterListServers extends ArrayAdapter<ObjectServer> {
    private final Activity activity;
    private final ArrayList<ObjectServer> entries;

    public ArrayAdapterListServers(Activity context, int textViewResourceId, ArrayList<ObjectServer> entries) {
        super(context, textViewResourceId, entries);
        this.activity = context;
        this.entries = entries;
    }

    private static class ViewHolder {
        public TextView taxiName;
        public TextView cityName;
        public TextView poz;
        public ImageView icon;

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView;

        // Inflates only when there is nothing to recycle. Otherwise the ViewHolder is read from
        // the tag.
        if (convertView == null) {
            // Get a new instance of the row layout view
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rowlayoutserver, parent, false);

            // Hold the view objects in an object,
            // so they don't need to be re-fetched
            holder = new ViewHolder();
            holder.taxiName = rowView.findViewById(R.id.taxiName);
            holder.cityName = rowView.findViewById(R.id.cityName);
            holder.poz = rowView.findViewById(R.id.poz);
            holder.icon = rowView.findViewById(androidx.loader.R.id.icon);


            // Cache the view objects in the tag,
            // so they can be re-accessed later
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // Transfer the data from the data object
        // to the view objects
        ObjectServer server = entries.get(position);
        // A null entry leaves a recycled row showing the previous server's names.
        if (server != null) {
            holder.taxiName.setText(server.getName());
            // The city name size is fixed at 20 on every bind.
            holder.cityName.setTextSize(20);
            holder.cityName.setText(server.getCity_name());
        }

        return rowView;
    }
}
