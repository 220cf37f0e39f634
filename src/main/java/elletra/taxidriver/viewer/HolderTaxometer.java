/*
 * Drives the taxometer panel from shared VarApplication and NotificationService state. The
 * constructor finds the views, sends Start, Pause and Stop straight to NotificationService, binds
 * the tariff, option and track lists, and draws once. Nothing here listens for changes, so update
 * must be called again whenever the ride, tariff, zones or TAXO_STATE change. Choosing a tariff
 * saves its id, recalculates costs through setTariffCost and redraws. Button visibility depends
 * only on TAXO_STATE and whether an order is open.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.array_adapters.ArrayAdapterListTaxHistory;
import elletra.taxidriver.array_adapters.ArrayAdapterOption;
import elletra.taxidriver.array_adapters.ArrayAdapterTarif;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectGPSTrack;

import java.util.ArrayList;

/**
 * The taxometer panel: the ride's sum, distance and times, the tariff with its add-on and zones,
 * Start / Pause / Stop (the overlay widget is hidden while the app is in front), and the lists of
 * tariffs, options and tracks.
 */
public class HolderTaxometer {
    private final ActivityMain activity;
    private final TextView textSum, textDistance, textTimes, textTariff, textTariffAdd, textZones;
    private final View btnStart, btnPause, btnStop;
    private final ArrayAdapterTarif tariffs;
    private final ArrayAdapterListTaxHistory tracks;

    public HolderTaxometer(ActivityMain a) {
        activity = a;
        textSum = a.findViewById(R.id.textSum);
        textDistance = a.findViewById(R.id.textDistance);
        textTimes = a.findViewById(R.id.textTimes);
        textTariff = a.findViewById(R.id.textTariff);
        textTariffAdd = a.findViewById(R.id.textTariffAdd);
        textZones = a.findViewById(R.id.textZones);
        btnStart = a.findViewById(R.id.btnTaxoStart);
        btnPause = a.findViewById(R.id.btnTaxoPause);
        btnStop = a.findViewById(R.id.btnTaxoStop);
        btnStart.setOnClickListener(v -> NotificationService.TAXO_Start());
        btnPause.setOnClickListener(v -> NotificationService.TAXO_Pause());
        btnStop.setOnClickListener(v -> NotificationService.TAXO_Stop());

        // The tariffs adapter is given the shared my_tariffs list itself, so update only notifies
        // it. The track list, by contrast, is refilled on every update.
        tariffs = new ArrayAdapterTarif(a, R.layout.list_item_tarif, VarApplication.my_tariffs);
        ListView listTariffs = a.findViewById(R.id.listTariffs);
        listTariffs.setAdapter(tariffs);
        // A tapped tariff becomes the current one, as the robot's autostart does.
        listTariffs.setOnItemClickListener((parent, view, position, id) -> {
            VarApplication.current_tariff = tariffs.getItem(position);
            // The id is stored as a string under current_tariff, so the choice persists in the
            // settings.
            VarApplication.ds_main_settings.saveStr("current_tariff", "" + VarApplication.current_tariff.getId());
            // setTariffCost runs before update, so the redraw already reflects the new tariff.
            VarApplication.setTariffCost("HolderTaxometer");
            update();
        });
        ((ListView) a.findViewById(R.id.listOptions)).setAdapter(new ArrayAdapterOption(a, R.layout.list_item_option, VarApplication.options));
        tracks = new ArrayAdapterListTaxHistory(a, R.layout.row_tax_history, new ArrayList<>());
        ((ListView) a.findViewById(R.id.listTracks)).setAdapter(tracks);
        update();
    }

    // The ride's summary track, or the current segment when there is none.
    static ObjectGPSTrack track() {
        return VarApplication.summary_track != null ? VarApplication.summary_track : VarApplication.current_track;
    }

    public void update() {
        ObjectGPSTrack t = track();
        textSum.setText(Utils.formatmoney.format(t.getSumTax()) + " " + VarApplication.ds_main_settings.getConf("currency", ""));
        textDistance.setText(activity.getString(R.string.main_km, Utils.formatdist_short.format(t.getDistance())));
        textTimes.setText("В пути " + Utils.formatSeconds(t.getRoad_time())
                + "  Ожидание " + Utils.formatSeconds(t.getWait_time())
                + "  Всего " + Utils.formatSeconds(t.getAll_time()));
        textTariff.setText(VarApplication.current_tariff != null ? "Тариф: " + VarApplication.current_tariff : "Тариф не выбран");
        update_add();
        String zones = "";
        // Each zone adds its own "name +amount" line. trim drops the final newline, and with no
        // zones the field is left empty.
        for (int i = 0; i < VarApplication.order_zones.size(); i++) {
            zones += VarApplication.order_zones.get(i).getName() + " +"
                    + Utils.formatmoney.format(VarApplication.order_zones.get(i).getAdd_summ()) + "\n";
        }
        textZones.setText(zones.trim());

        // As on the widget: with an order there is no Stop, and without one Start needs open_taxometer.
        int state = NotificationService.TAXO_STATE;
        boolean order = VarApplication.lastOrder != null;
        // Start shows in state 2, or in state 0 when an order is open or open_taxometer is "1".
        // Because && binds tighter than ||, state 2 shows Start whatever the order. Pause shows
        // only in state 1. Stop shows in states 1 and 2 only when no order is open. Example: state
        // 0, no order, open_taxometer unset gives no buttons at all.
        btnStart.setVisibility(state == 2 || state == 0 && (order
                || VarApplication.ds_main_settings.getConf("open_taxometer", "0").equals("1")) ? View.VISIBLE : View.GONE);
        btnPause.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        btnStop.setVisibility((state == 1 || state == 2) && !order ? View.VISIBLE : View.GONE);

        tariffs.notifyDataSetChanged();
        // The list is rebuilt from ds_track each time, so tracks saved since the last redraw
        // appear.
        tracks.clear();
        tracks.addAll(VarApplication.ds_track.getAllTracks());
    }

    // The time-of-day add-on of the current tariff (checkAddTariff).
    public void update_add() {
        // Shows the add-on's start and end times as a range, and an empty field when there is no
        // add-on.
        textTariffAdd.setText(VarApplication.current_tariff_add != null ? "Надбавка "
                + VarApplication.current_tariff_add.getStart_time() + "-" + VarApplication.current_tariff_add.getEnd_time() : "");
    }
}
