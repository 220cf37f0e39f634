/*
 * Binds one order's fields, read by key from an ObjectModel, to the four TextViews of an order
 * row.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;

/**
 * One order row of fragment_order: address, cost, time and status.
 */
public class HolderOrderItem {
    private final TextView textAddress, textCost, textTime, textStatus;

    public HolderOrderItem(View v) {
        textAddress = v.findViewById(R.id.textOrderAddress);
        textCost = v.findViewById(R.id.textOrderCost);
        textTime = v.findViewById(R.id.textOrderTime);
        textStatus = v.findViewById(R.id.textOrderStatus);
    }

    public void draw_order(ObjectModel order) {
        // Missing keys fall back to defaults: empty text, or "0" for cost. A row without a cost
        // therefore still shows 0 followed by the currency.
        textAddress.setText(order.get_data("adres", ""));
        textCost.setText(order.get_data("cost", "0") + " " + VarApplication.ds_main_settings.getConf("currency", ""));
        textTime.setText(order.get_data("time", ""));
        textStatus.setText(order.get_data("status", ""));
    }
}
