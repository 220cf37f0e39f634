/*
 * Shows ObjectHistoryStatistics items as rows of the holder_history_statistics layout, each drawn
 * by a HolderHistoryStatisticsItem.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import elletra.economl.viewer.R;
import elletra.taxidriver.objects.ObjectHistoryStatistics;
import elletra.taxidriver.viewer.HolderHistoryStatisticsItem;

import java.util.ArrayList;

public class ArrayAdapterListHistoryStatistics extends ArrayAdapter<ObjectHistoryStatistics> {
    private final Context activity;
    /**
     * The same list the superclass holds, read here directly by position.
     */
    private final ArrayList<ObjectHistoryStatistics> entries;

    public ArrayAdapterListHistoryStatistics(Context context, int textViewResourceId, ArrayList<ObjectHistoryStatistics> entries) {
        super(context, textViewResourceId, entries);
        this.activity = context;
        this.entries = entries;
    }


    /**
     * Inflates only when no view is offered for reuse, then keeps the holder in the view tag. A
     * recycled view keeps its holder and only gets draw_order with the item at this position, so
     * whatever the holder shows must be set there each time.
     */
    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        HolderHistoryStatisticsItem holder;
        if (v == null) {
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.holder_history_statistics, parent, false);
            holder = new HolderHistoryStatisticsItem(v);
            v.setTag(holder);
        } else {
            holder = (HolderHistoryStatisticsItem) v.getTag();
        }
        ObjectHistoryStatistics statisticsItem = entries.get(position);
        holder.draw_order(statisticsItem);
        return v;
    }
}
