/*
 * Builds one row of a track-history list for each ObjectGPSTrack. getView inflates
 * row_tax_history, picks an icon and a status label from the track's sent state, and fills in the
 * start time, status text and summary text. The constructor hands the entries list to the base
 * ArrayAdapter and also keeps it, and getView reads rows from that list by position.
 */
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
import elletra.taxidriver.objects.ObjectGPSTrack;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ArrayAdapterListTaxHistory extends ArrayAdapter<ObjectGPSTrack> {

    private final Activity activity;
    /**
     * This is the same list the base adapter holds, so a position past its end throws
     * IndexOutOfBoundsException.
     */
    private final ArrayList<ObjectGPSTrack> entries;

    public ArrayAdapterListTaxHistory(Activity a, int textViewResourceId,
                                      ArrayList<ObjectGPSTrack> entries) {
        super(a, textViewResourceId, entries);
        this.activity = a;
        this.entries = entries;
    }

    private static class ViewHolder {
        public TextView sender;
        public TextView name;
        public TextView text;
        public TextView datetime;
        public ImageView imageView;
    }


    private static class ViewOrderHolder {
        public TextView sender;
        public TextView name;
        public TextView text;
        public TextView datetime;
        public ImageView imageView;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null when the entry at this position is null, so such a position returns a null
        // view.
        View v = null;
        ViewHolder holder;
        ObjectGPSTrack obj = entries.get(position);
        if (obj != null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // A new row is inflated on every call, and convertView is not consulted.
            v = inflater.inflate(R.layout.row_tax_history, parent, false);

            holder = new ViewHolder();
            holder.datetime = v.findViewById(R.id.datetime);
            holder.sender = v.findViewById(R.id.sender);
            holder.name = v.findViewById(R.id.name);
            holder.text = v.findViewById(androidx.loader.R.id.text);
            holder.imageView = v.findViewById(androidx.loader.R.id.icon);
            v.setTag(holder);

            // getSended chooses the icon and label: 1 means sent, 0 means waiting to be sent, 2 is
            // the current track and 3 is the summary track. Any other value leaves the icon and
            // sender text from the layout.
            if (obj.getSended() == 1) {
                holder.imageView.setImageResource(R.drawable.server_ok);
                holder.sender.setText("Отправлен");
            } else if (obj.getSended() == 0) {
                holder.imageView.setImageResource(R.drawable.server_add);
                holder.sender.setText("Будет отправлен");
            } else if (obj.getSended() == 2) {
                holder.imageView.setImageResource(R.drawable.server_id_card);
                holder.sender.setText("Текущий трек");
            } else if (obj.getSended() == 3) {
                holder.imageView.setImageResource(R.drawable.server_view);
                holder.sender.setText("Суммарный трек");
            }
            // start_time is in seconds, so it is scaled to milliseconds. For example, 3600 becomes
            // 3 600 000 ms, which shows as 01:00 when the device zone is UTC.
            Date date = new Date(obj.getStart_time() * 1000L);
            // The formatter uses the default locale and time zone and keeps only hours and
            // minutes, so the date part is dropped.
            DateFormat formatter = new SimpleDateFormat("HH:mm");
            holder.datetime.setText(formatter.format(date));
            holder.name.setText(obj.getStatusText());
            holder.text.setText(obj.toString());

        }

        return v;
    }

}
