/*
 * Builds the receipt of the last stopped ride from the shared VarApplication.check_track and
 * check_order, then shows it in layoutCheck over the panels. Because show reads check_track
 * directly, it must be set before show is called. A null check_order only drops the heading. Every
 * cost row goes through line, which appends the configured currency.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;

/**
 * The receipt of the last stopped ride (check_track, check_order), drawn over the panels until
 * Close is pressed.
 */
public class HolderCheck {
    private final ActivityMain activity;
    private final View layout;
    private final TextView text;

    public HolderCheck(ActivityMain a) {
        activity = a;
        layout = a.findViewById(R.id.layoutCheck);
        text = a.findViewById(R.id.textCheck);
        // Close only hides the layout; the text stays in place until the next show rewrites all of
        // it.
        a.findViewById(R.id.btnCheckClose).setOnClickListener(v -> layout.setVisibility(View.GONE));
    }

    public void show() {
        ObjectGPSTrack t = VarApplication.check_track;
        // The order text, when present, heads the receipt, with a blank line before the totals.
        String s = VarApplication.check_order != null ? VarApplication.check_order + "\n\n" : "";
        s += line("Итого", t.getSumCost()) + "\n"
                + activity.getString(R.string.main_km, Utils.formatdist_short.format(t.getDistance())) + "\n"
                + "В пути: " + Utils.formatSeconds(t.getRoad_time()) + "\n"
                + "Ожидание: " + Utils.formatSeconds(t.getWait_time()) + "\n"
                + "Всего: " + Utils.formatSeconds(t.getAll_time()) + "\n\n"
                + line("Посадка", t.getStart_cost())
                + line("Надбавка", t.getAdd_cost())
                + line("Пробег", t.getRoad_cost())
                + line("Ожидание", t.getWait_cost())
                + line("Зоны", t.getZones_cost())
                + line("Доп. услуги", t.getAdd_btn_cost())
                + line("Обратный путь", t.getBack_cost())
                + line("Скидка", t.getAction_cost())
                + line("Безнал", t.getBn_cost());
        text.setText(s);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Formats one "name: amount currency" row ending in a newline. The currency setting defaults
     * to empty, so without it the row ends with the amount and a trailing space.
     */
    private static String line(String name, double value) {
        return name + ": " + Utils.formatmoney.format(value) + " "
                + VarApplication.ds_main_settings.getConf("currency", "") + "\n";
    }
}
