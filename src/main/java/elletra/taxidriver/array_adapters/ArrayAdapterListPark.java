/*
 * Renders ObjectPark rows: the park name, a color stripe, and a horizontal strip of car labels
 * parsed from the park's stock JSON string. Labels take their background from
 * VarApplication.chList entries matched by a code. The car matching the car_id setting gets its
 * own style. Tapping the name or the strip stores the park in VarApplication.temp_park and calls
 * BaseActivity.sendStartViewPark.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectPark;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayAdapterListPark extends ArrayAdapter<ObjectPark> {
    private final Context activity;
    private final ArrayList<ObjectPark> entries;

    public ArrayAdapterListPark(Context context, int textViewResourceId, ArrayList<ObjectPark> entries) {
        super(context, textViewResourceId, entries);
        this.activity = context;
        this.entries = entries;
    }

    /**
     * park holds the name, stock is a text view kept hidden, queue is the container for car labels
     * and park_color is the stripe.
     */
    private static class ViewHolder {
        public TextView park;
        public TextView stock;
        public LinearLayout queue;
        public View park_color;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView;

        if (convertView == null) {
            // Get a new instance of the row layout view
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.park_layout, parent, false);

            // Hold the view objects in an object,
            // so they don't need to be re-fetched
            holder = new ViewHolder();
            holder.park_color = rowView.findViewById(R.id.park_color);
            holder.park = rowView.findViewById(R.id.park);
            holder.queue = rowView.findViewById(R.id.queue);
            holder.stock = rowView.findViewById(R.id.stock);


            // Cache the view objects in the tag,
            // so they can be re-accessed later
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // Transfer the stock data from the data object
        // to the view objects
        final ObjectPark parkitem = entries.get(position);
        if (parkitem != null) {
            holder.park.setText(parkitem.toString());

            // Yellow only when the GPS park id matches and is positive, so two zero ids never
            // count as a match.
            if (VarApplication.gps_park_id == parkitem.getPark_id() && VarApplication.gps_park_id > 0) {
                holder.park.setTextColor(VarApplication.context.getResources().getColor(R.color.yellow));
            } else {
                holder.park.setTextColor(VarApplication.context.getResources().getColor(R.color.white));
            }
            // The color is stored without '#', so "FF8800" becomes "#FF8800". If parsing fails,
            // the stripe is cleared.
            try {
                holder.park_color.setBackgroundColor(Color.parseColor("#" + parkitem.getColor()));
            } catch (Exception e) {
                holder.park_color.setBackgroundColor(Color.TRANSPARENT);
                e.printStackTrace();
            }

            // The raw stock string is set, but the view is hidden on every bind; cars appear only
            // as labels in queue.
            holder.stock.setText(parkitem.getStock());
            holder.stock.setVisibility(View.GONE);

            // Both listeners are set anew on each bind, so a recycled row opens the park it now
            // shows. temp_park is assigned before sendStartViewPark runs, so it already holds this
            // park when the call runs.
            holder.queue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VarApplication.log("OnItemClickListener " + position);
                    VarApplication.temp_park = parkitem;
                    BaseActivity.sendStartViewPark(activity);
                }
            });

            holder.park.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VarApplication.log("OnItemClickListener " + position);
                    VarApplication.temp_park = parkitem;
                    BaseActivity.sendStartViewPark(activity);
                }
            });


            // Recycled rows still hold the previous park's labels, so the strip is cleared before
            // it is rebuilt. An empty stock string ends binding here and leaves the strip empty.
            holder.queue.removeAllViewsInLayout();
            try {
                String stock_string = parkitem.getStock();
                if (stock_string.equals("")) return rowView;

                // A string that is not a JSON array is printed and leaves the strip empty. If a
                // later element is not an object, the loop stops there, but labels already added
                // stay.
                JSONArray jsonCars = new JSONArray(stock_string);

                for (int i = 0; i < jsonCars.length(); i++) {
                    JSONObject car = jsonCars.getJSONObject(i);
                    try {
                        // Objects without key "i" are skipped. Each label shows the "p" value in
                        // bold black on white at size 16, with a 10-pixel left margin.
                        if (car.has("i")) {
                            TextView txt = new TextView(activity);
                            txt.setPadding(5, 2, 5, 2);
                            txt.setTextSize(16);
                            txt.setText(car.getString("p"));
                            txt.setTextColor(Color.BLACK);
                            txt.setTypeface(null, Typeface.BOLD);
                            txt.setBackgroundColor(Color.WHITE);
                            // The loop does not stop at a match, so when several chList entries
                            // share the code in "c", the last one sets the color. A missing key or
                            // an unparsable color throws, and the inner catch drops just this car.
                            for (int j = 0; j < VarApplication.chList.size(); j++) {
                                if (VarApplication.chList.get(j).getCh().equals(car.getString("c"))) {
                                    txt.setBackgroundColor(Color.parseColor("#" + VarApplication.chList.get(j).getColor()));
                                }
                            }
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(10, 0, 0, 0);

                            txt.setLayoutParams(params);
                            // Highlight the driver's own car
                            if (car.getString("i").equals(VarApplication.ds_main_settings.getConf("car_id", "0"))) {
                                txt.setTextColor(Color.YELLOW);
                                txt.setText(txt.getText());
                                txt.setBackgroundResource(R.drawable.d_button_car);
                            }
                            holder.queue.addView(txt);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rowView;
    }
}
