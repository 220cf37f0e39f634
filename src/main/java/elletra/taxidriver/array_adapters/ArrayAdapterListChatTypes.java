package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.objects.ObjectChatType;

import java.util.ArrayList;

/**
 * Rows for chat message types: an icon chosen by type id, plus the type title.
 */
public class ArrayAdapterListChatTypes extends ArrayAdapter<ObjectChatType> {
    private final Context activity;
    private final ArrayList<ObjectChatType> entries;

    public ArrayAdapterListChatTypes(Context context, int textViewResourceId, ArrayList<ObjectChatType> entries) {
        super(context, textViewResourceId, entries);
        this.activity = context;
        this.entries = entries;
    }

    private static class ViewHolder {
        public TextView type_text;
        public ImageView type_icon;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView;

        // A row is inflated only when there is no view to recycle. A recycled view brings its
        // ViewHolder in the tag.
        if (convertView == null) {
            // Get a new instance of the row layout view
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_message_type, parent, false);

            // Hold the view objects in an object,
            // so they don't need to be re-fetched
            holder = new ViewHolder();
            holder.type_icon = rowView.findViewById(R.id.type_icon);
            holder.type_text = rowView.findViewById(R.id.type_text);


            // Cache the view objects in the tag,
            // so they can be re-accessed later
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // Transfer the data from the data object
        // to the view objects
        ObjectChatType chatType = entries.get(position);
        // A null entry leaves a recycled row showing whatever it displayed before.
        if (chatType != null) {
            // Ids 0, 1 and 2 map to chat room, camera and place marker. Any other id sets no icon,
            // so a recycled row keeps its old one.
            if (chatType.getId() == 0) {
                holder.type_icon.setImageResource(R.drawable.chat_room);
            } else if (chatType.getId() == 1) {
                holder.type_icon.setImageResource(R.drawable.camera);
            } else if (chatType.getId() == 2) {
                holder.type_icon.setImageResource(R.drawable.place_marker);
            }
            holder.type_text.setText(chatType.getTitle());
            // Text size is fixed at 20, whatever the layout says.
            holder.type_text.setTextSize(20);
        }

        return rowView;
    }
}
