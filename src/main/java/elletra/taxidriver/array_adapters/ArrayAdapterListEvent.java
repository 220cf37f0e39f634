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
import elletra.taxidriver.objects.ObjectEvent;

import java.util.ArrayList;

/**
 * Event list. Every row shows the same yellow star and the event's text.
 */
public class ArrayAdapterListEvent extends ArrayAdapter<ObjectEvent> {
    private final Activity activity;
    private final ArrayList<ObjectEvent> entries;

    public ArrayAdapterListEvent(Activity context, int textViewResourceId, ArrayList<ObjectEvent> entries) {
        super(context, textViewResourceId, entries);
        this.activity = context;
        this.entries = entries;
    }

    private static class ViewHolder {
        public TextView text;
        public ImageView imageView;

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView;

        // Inflates only when there is no view to recycle. A recycled view reuses the ViewHolder
        // kept in its tag.
        if (convertView == null) {
            // Get a new instance of the row layout view
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rowlayoutevent, parent, false);

            // Hold the view objects in an object,
            // so they don't need to be re-fetched
            holder = new ViewHolder();
            holder.text = rowView.findViewById(androidx.loader.R.id.text);
            holder.imageView = rowView.findViewById(androidx.loader.R.id.icon);


            // Cache the view objects in the tag,
            // so they can be re-accessed later
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // Transfer the data from the data object
        // to the view objects
        ObjectEvent event_item = entries.get(position);
        // A null entry leaves a recycled row with the previous event's icon and text.
        if (event_item != null) {
            // The icon is the same for every event and does not depend on the entry.
            holder.imageView.setImageResource(R.drawable.star_yellow);
            holder.text.setText(event_item.getText());
        }

        return rowView;
    }
}
