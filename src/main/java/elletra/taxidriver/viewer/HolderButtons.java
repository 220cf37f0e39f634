/*
 * Finds the order buttons in ActivityMain once and wires each click to a NotificationService emit
 * for the id of VarApplication.lastOrder. show() decides which buttons are visible from the
 * order's status and VarApplication's show_btn_ flags. show() is the only place that changes their
 * visibility, so it has to run again after the order, the flags or need_update change.
 */
package elletra.taxidriver.viewer;

import android.view.View;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.DownloadNewVersion;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectModel;

/**
 * The buttons of the current order (lastOrder) in ActivityMain, and the update button.
 */
public class HolderButtons {
    private final ActivityMain activity;
    private final View btnArrive, btnRide, btnComplete, btnRobo1, btnRobo2, btnNoClient, btnUpdate;

    public HolderButtons(ActivityMain a) {
        activity = a;
        btnArrive = a.findViewById(R.id.btnArrive);
        btnRide = a.findViewById(R.id.btnRide);
        btnComplete = a.findViewById(R.id.btnComplete);
        btnRobo1 = a.findViewById(R.id.btnRobo1);
        btnRobo2 = a.findViewById(R.id.btnRobo2);
        btnNoClient = a.findViewById(R.id.btnNoClient);
        btnUpdate = a.findViewById(R.id.btnUpdate);
        btnArrive.setOnClickListener(v -> NotificationService.emit_order_arrive(orderId()));
        btnRide.setOnClickListener(v -> NotificationService.emit_order_ride(orderId()));
        // The fare and distance of the taxometer, with dots as decimal separators.
        btnComplete.setOnClickListener(v -> {
            ObjectGPSTrack track = HolderTaxometer.track();
            NotificationService.emit_order_complete(orderId(),
                    Utils.formatmoney.format(track.getSumCost()).replace(",", "."),
                    Utils.formatdist.format(track.getDistance()).replace(",", "."));
        });
        btnRobo1.setOnClickListener(v -> NotificationService.emit_call_robo(orderId()));
        btnRobo2.setOnClickListener(v -> NotificationService.emit_call_robo2(orderId()));
        btnNoClient.setOnClickListener(v -> NotificationService.emit_call_no_client(orderId()));
        // Starts the download of a new version in the background; the button is visible only while
        // need_update is 1.
        btnUpdate.setOnClickListener(v -> new DownloadNewVersion().execute());
    }

    private static int orderId() {
        // Read when the button is clicked, not when it is wired, so it always uses the current
        // lastOrder; the id defaults to 0.
        return VarApplication.lastOrder.get_data("id", 0);
    }

    /**
     * Shows the buttons the order's status and the show_btn_ flags of addOrder allow. With by_time
     * the timed twins of the flags count too. The service calls this from its socket thread, so the
     * views change on the UI thread.
     */
    public void show(boolean by_time) {
        activity.runOnUiThread(() -> {
            ObjectModel order = VarApplication.lastOrder;
            // 4 accepted, 5 arrived, 11 riding
            int status = order == null ? 0 : order.get_data("status_id", 0);
            // && binds tighter than ||. For example, status 4 with show_btn_arrive false, by_time
            // true and show_btn_arrive_by_time true shows arrive; with by_time false it stays
            // hidden.
            boolean arrive = status == 4 && (VarApplication.show_btn_arrive || by_time && VarApplication.show_btn_arrive_by_time);
            visible(btnArrive, arrive);
            // Without the arrive button the ride starts from the accepted order.
            visible(btnRide, status == 5 || status == 4 && !arrive);
            visible(btnComplete, status == 11);
            // The robo and no-client buttons do not depend on the status, only on there being an
            // order and on their flags.
            visible(btnRobo1, order != null && (VarApplication.show_btn_robo1 || by_time && VarApplication.show_btn_robo1_by_time));
            visible(btnRobo2, order != null && (VarApplication.show_btn_robo2 || by_time && VarApplication.show_btn_robo2_by_time));
            visible(btnNoClient, order != null && (VarApplication.show_btn_no_client || by_time && VarApplication.show_btn_no_client_by_time));
            // need_update defaults to 0, so the button stays hidden until the saved flag is 1.
            visible(btnUpdate, VarApplication.ds_main_settings.getConf("need_update", 0) == 1);
        });
    }

    private static void visible(View view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
