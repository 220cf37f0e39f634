/*
 * Lists chat members by nickname. Each call inflates a new row_message_cars view, ignores
 * convertView, and sets the member's nickname in black.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.objects.ObjectModel;

import java.util.ArrayList;

public class ArrayAdapterListChatCars extends ArrayAdapter<ObjectModel> {
    private final Context activity;
    private final ArrayList<ObjectModel> entries;

    public ArrayAdapterListChatCars(final Context a, final int textViewResourceId, final ArrayList<ObjectModel> entries) {
        super(a, textViewResourceId, entries);
        this.activity = a;
        this.entries = entries;
    }

    private static class ViewHolder {
        public TextView type_text;
        public ImageView type_icon;
    }

    /**
     * A new view is inflated for every row, so the holder tagged on it serves only that one call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Let's optimize things a little by using a ViewHolder

        ViewHolder viewHolder;
        final ObjectModel member = entries.get(position);
        View currentView = null;
        if (member != null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentView = vi.inflate(R.layout.row_message_cars, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.type_icon = currentView.findViewById(R.id.type_icon);
            viewHolder.type_text = currentView.findViewById(R.id.type_text);

            currentView.setTag(viewHolder);

            // A missing nickname shows as an empty row.
            viewHolder.type_text.setText(member.get_data("nickname", ""));
            viewHolder.type_text.setTextColor(Color.BLACK);
        }

        return currentView;

    }
}
