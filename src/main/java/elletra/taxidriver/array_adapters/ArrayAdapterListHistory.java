/*
 * Shows order ObjectModels as rows of the fragment_order layout, handing each one to a
 * HolderOrderItem that draws it.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import elletra.economl.viewer.R;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.HolderOrderItem;

import java.util.ArrayList;

public class ArrayAdapterListHistory extends ArrayAdapter<ObjectModel> {
    private final Context activity;
    private final ArrayList<ObjectModel> entries;

    public ArrayAdapterListHistory(Context context, int textViewResourceId, ArrayList<ObjectModel> entries) {
        super(context, textViewResourceId, entries);
        this.activity = context;
        this.entries = entries;
    }

    /**
     * The HolderOrderItem is made once per inflated view and kept as its tag, so a recycled view
     * is redrawn through the same holder. draw_order therefore has to overwrite every field it
     * shows, or values from the previous order would stay visible.
     */
    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        HolderOrderItem holder_order;
        if (v == null) {
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.fragment_order, parent, false);
            holder_order = new HolderOrderItem(v);
            v.setTag(holder_order);
        } else {
            holder_order = (HolderOrderItem) v.getTag();
        }
        ObjectModel order = entries.get(position);
        holder_order.draw_order(order);
        return v;
    }
}
