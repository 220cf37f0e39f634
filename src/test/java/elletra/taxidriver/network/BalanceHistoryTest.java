/*
 * Checks the driver's balance display, the low-balance warning and the order history against a
 * local DispatchServer. setUp logs the host in, switches the warning on with a minimum of 100.0,
 * clears the static history lists and waits for the host to join. Balance events are then emitted
 * by the server, and order completions are sent by the app. The broadcast counts read through Host
 * add up over a whole test, so the helpers take and return running totals.
 */
package elletra.taxidriver.network;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;
import elletra.taxidriver.viewer.ActivityMain;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BalanceHistoryTest {

    private DispatchServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0).start();
        Host.login(server);
        // "1" switches the warning on; the minimum is stored as text.
        VarApplication.ds_main_settings.saveStr("cost_order_minus_balance_msg", "1");
        VarApplication.ds_main_settings.saveStr("cost_order_minus_balance_min", "100.0");
        // These lists are static and would otherwise carry rows from an earlier test into the
        // counts below.
        VarApplication.showHistory.clear();
        VarApplication.showHistoryStatistics.clear();
        host = new Host().start();
        assertTrue(host.joined());
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        server.stop();
    }

    private int balance(String value, int changes) throws Exception {
        server.emit("balance", new JSONObject().put("client_id", "7").put("balance", value));
        // Waits for this test's changes-th balance broadcast, then returns how many messages have
        // been raised so far, e.g. 1 after one warning.
        assertTrue(host.runUntil(() -> Host.broadcasts(BaseActivity.BALANCE_CHANGE) == changes, 30000));
        return Host.broadcasts(BaseActivity.MESSAGE_ACTION);
    }

    private void complete(int id, String cost, String distance) throws Exception {
        NotificationService.emit_order_complete(id, cost, distance);
        // Waits until the server has the completion, so the order is known there before the
        // history is fetched.
        assertNotNull(server.await("driver_order_complete", 30000));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void balanceIsShownAndALowOneWarned() throws Exception {
        // Cleared so the sound check below sees only this test's log lines.
        ShadowLog.reset();
        balance("50", 1);
        assertEquals("Баланс: 50 руб", text(host.main.get().findViewById(android.R.id.content), R.id.textBalance));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Внимание!", shadowOf(dialog).getTitle().toString());
        assertEquals("На Вашем счету 50 руб\nПожалуйста, пополните свой счет", shadowOf(dialog).getMessage().toString());
        // The played sound is seen through the log line that names the balance resource.
        assertTrue(ShadowLog.getLogsForTag(VarApplication.LOG_TAG).stream()
                .anyMatch(item -> item.msg.equals("*** Var App PlaySound: " + R.raw.balance + " From: Play")));
    }

    @Test
    public void warningAtOrBelowMinimumOnlyWhenSwitchedOn() throws Exception {
        // The result is 1: a balance equal to the minimum is warned.
        assertEquals(1, balance("100", 1));   // equal to the minimum
        // Just above the minimum: a second balance change, but the count stays 1.
        assertEquals(1, balance("100.01", 2));
        // Not a number: saved, but neither warned nor announced (the next one is the third change).
        server.emit("balance", new JSONObject().put("client_id", "7").put("balance", "нет"));
        // Waited on through the saved setting, since this value raises no balance broadcast to
        // wait for.
        assertTrue(host.runUntil(() -> VarApplication.ds_main_settings.getConf("balance", "").equals("нет"), 30000));
        // The third change is above the minimum, so the count stays 1.
        assertEquals(1, balance("300", 3));
        VarApplication.ds_main_settings.saveStr("cost_order_minus_balance_msg", "true");   // only "1" warns
        // Below the minimum, yet the count stays 1 because the switch is no longer "1".
        assertEquals(1, balance("5", 4));
    }

    @Test
    public void completedOrdersShowInHistoryAndStatistics() throws Exception {
        complete(41, "250.00", "7.50");
        complete(42, "99.50", "2.25");
        ActivityMain main = host.main.get();
        ListView history = main.findViewById(R.id.listHistory), statistics = main.findViewById(R.id.listHistoryStatistics);
        // On the second opening the lists must still hold 2 and 1 rows, which shows that a fetch
        // replaces the rows rather than appending to them.
        for (int fetch = 1; fetch <= 2; fetch++) {   // a second opening replaces the lists
            assertTrue(host.joined());
            main.findViewById(R.id.btnTabHistory).performClick();
            // Copied into an effectively final local so the lambda can use it.
            int asked = fetch;
            // Waits for the request count, both static lists and both adapters together, so the
            // view checks below read filled lists.
            assertTrue(host.runUntil(() -> server.received("/api/orders/driver_history/7/day").size() >= asked
                    && VarApplication.showHistory.size() == 2 && VarApplication.showHistoryStatistics.size() == 1
                    && history.getAdapter().getCount() == 2 && statistics.getAdapter().getCount() == 1, 30000));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutHistory).getVisibility());
        assertEquals("day", ((TextView) main.findViewById(R.id.textHistory)).getText().toString());
        // Row 1 is the second order, 42.
        View order = history.getAdapter().getView(1, null, history);
        assertEquals("99.50 руб", text(order, R.id.textOrderCost));
        assertEquals("complite", text(order, R.id.textOrderStatus));
        assertEquals(VarApplication.showHistory.get(1).get_data("time"), text(order, R.id.textOrderTime));
        // Two orders give 250.00 + 99.50 = 349.50 руб and 7.50 + 2.25 = 9.75 km, which is shown
        // rounded to one decimal as 9.8.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\nЗаказов: 2  Сумма: 349.50 руб  Пробег: 9.8 км",
                text(statistics.getAdapter().getView(0, null, statistics), R.id.textStatistics));
    }
}
