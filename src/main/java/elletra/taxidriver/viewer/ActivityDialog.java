/*
 * Shows an offered order's text and turns the driver's choice into a server emit. Each of the four
 * accept buttons sends the minutes kept in its tag; the refuse button sends a refusal; either one
 * then closes the screen. Accepting also records the order as VarApplication.selectedOrder and as
 * sendSelectedOrderId. The close broadcast, received through BaseActivity, finishes the screen
 * early.
 */
package elletra.taxidriver.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;

/**
 * An online or on-time order offered to the driver (extras "order_id" and "text"): accept with the
 * minutes to arrive, or refuse. It closes when the selected order is withdrawn.
 */
public class ActivityDialog extends BaseActivity {

    private int order_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // 0 when the extra is missing, and that 0 is then emitted as the order id.
        order_id = getIntent().getIntExtra("order_id", 0);
        ((TextView) findViewById(R.id.textDialogOrder)).setText(getIntent().getStringExtra("text"));
        // Each accept button carries its minutes in its tag.
        for (int id : new int[]{R.id.btnAccept5, R.id.btnAccept10, R.id.btnAccept15, R.id.btnAccept20}) {
            // The tag is parsed on each click, so a button tag that is not a whole number throws
            // NumberFormatException here.
            findViewById(id).setOnClickListener(v -> accept(Integer.parseInt(v.getTag().toString())));
        }
        findViewById(R.id.btnRefuse).setOnClickListener(v -> {
            NotificationService.emit_order_refuse(order_id);
            finish();
        });
    }

    // sendSelectedOrderId marks the order as sent, so deleteOrder no longer closes its dialog.
    private void accept(int min) {
        // When setSelectedOrderById reports no match, the order is looked up among the on-time
        // orders; if it is in neither, selectedOrder is left as it was.
        if (!setSelectedOrderById(order_id) && VarApplication.orders_ontime.containsKey(order_id)) {
            VarApplication.selectedOrder = VarApplication.orders_ontime.get(order_id);
        }
        NotificationService.emit_order_accept(order_id, min);
        // Set after the emit so that the accepted order counts as sent from this point on.
        VarApplication.sendSelectedOrderId = order_id;
        finish();
    }

    @Override
    protected void ABR_CloseSelectedOrder(Context _context, Intent intent) {
        // super runs first so BaseActivity handles the withdrawal before the screen closes.
        super.ABR_CloseSelectedOrder(_context, intent);
        finish();
    }
}
