/*
 * Lists order ObjectModels in the fragment_order layout, each drawn by a HolderOrderItem, and logs
 * the adapter's creation and each inflation.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.HolderOrderItem;

import java.util.ArrayList;

public class ArrayAdapterListOrder extends ArrayAdapter<ObjectModel> {
    private final Context activity;
    private final ArrayList<ObjectModel> entries;

    /**
     * The row layout is fixed to fragment_order and is not taken as a parameter. The log reads
     * entries.size(), so the list must not be null here.
     */
    public ArrayAdapterListOrder(Context context,ArrayList<ObjectModel> entries) {
        super(context,R.layout.fragment_order, entries);
        VarApplication.log("init ArrayAdapterListOrder entries.count:"+entries.size());
        this.activity = context;
        this.entries = entries;
    }


    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        HolderOrderItem holder_order;

        // This log fires only when a row is inflated, so counting it shows how many views the list
        // created, not how many binds ran.
        if (v == null) {
            v=LayoutInflater.from(activity).inflate(R.layout.fragment_order,  parent, false);
            holder_order = new HolderOrderItem(v);
            v.setTag(holder_order);
            VarApplication.log("getView() position="+position+" view "+v.getId());
        } else {
            holder_order = (HolderOrderItem) v.getTag();
        }

        ObjectModel order_item = entries.get(position);
        holder_order.draw_order(order_item);
        return v;
    }
}
