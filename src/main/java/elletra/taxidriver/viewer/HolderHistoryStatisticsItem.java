/*
 * Fills the single TextView of a history statistics row with two lines: the period first, then the
 * order count, the sum with the configured currency and the distance in km.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectHistoryStatistics;

/**
 * One row of holder_history_statistics: a period with its order count, sum and distance.
 */
public class HolderHistoryStatisticsItem {
    private final TextView textStatistics;

    public HolderHistoryStatisticsItem(View v) {
        textStatistics = v.findViewById(R.id.textStatistics);
    }

    public void draw_order(ObjectHistoryStatistics statistics) {
        // Money and distance use the same Utils formatters as the taxometer and receipt screens,
        // so the figures read alike.
        textStatistics.setText(statistics.getPeriod()
                + "\nЗаказов: " + statistics.getCount()
                + "  Сумма: " + Utils.formatmoney.format(statistics.getCost()) + " " + VarApplication.ds_main_settings.getConf("currency", "")
                + "  Пробег: " + Utils.formatdist_short.format(statistics.getDistance()) + " км");
    }
}
