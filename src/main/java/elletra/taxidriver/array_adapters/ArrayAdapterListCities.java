/*
 * Binds city ObjectModels to list rows and marks the city whose id equals
 * VarApplication.gps_city_id. A tap on a city name hands that city's id to
 * ActivityMain.holderParks and asks it to update. Rows are recycled through a ViewHolder kept in
 * the view tag.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.ActivityMain;

import java.util.ArrayList;

public class ArrayAdapterListCities extends ArrayAdapter<ObjectModel> {
    private final Context activity;
    private final ArrayList<ObjectModel> entries;

    public ArrayAdapterListCities(Context context, int textViewResourceId, ArrayList<ObjectModel> entries) {
        super(context, textViewResourceId, entries);
        this.activity = context;
        this.entries = entries;
    }

    /**
     * Name text and color stripe of one row, found once per inflated row.
     */
    private static class ViewHolder {
        public TextView city_name;
        public View city_color;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView;

        if (convertView == null) {
            // Get a new instance of the row layout view
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.city_layout, parent, false);

            // Hold the view objects in an object,
            // so they don't need to be re-fetched
            holder = new ViewHolder();
            holder.city_color = rowView.findViewById(R.id.city_color);
            holder.city_name = rowView.findViewById(R.id.city_name);

            // Cache the view objects in the tag,
            // so they can be re-accessed later
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // Transfer the data from the data object
        // to the view objects
        final ObjectModel city = entries.get(position);
        if (city != null) {
            holder.city_name.setText(city.get_data("name", "???"));

            // The city id is read with a default of 0, so a city model without an id is
            // highlighted while gps_city_id is also 0. Both branches set both colors, which a
            // recycled row needs so that it never keeps the previous city's highlight.
            if (VarApplication.gps_city_id == city.get_data("id", 0)) {
                holder.city_name.setTextColor(VarApplication.context.getResources().getColor(R.color.yellow));
                holder.city_color.setBackgroundColor(VarApplication.context.getResources().getColor(R.color.lime));
            } else {
                holder.city_name.setTextColor(VarApplication.context.getResources().getColor(R.color.white));
                holder.city_color.setBackgroundColor(VarApplication.context.getResources().getColor(R.color.gray));
            }

            // A new listener is attached on each bind, so a recycled row reports the city it now
            // shows, not the one it was built for. The id is set before update is called, so
            // update sees the new city.
            holder.city_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMain.holderParks.current_city_id = city.get_data("id", 0);
                    ActivityMain.holderParks.update();
                }
            });
        }

        return rowView;
    }
}
