/*
 * Tests the VarApplication order rules directly on static state, with no activity: sortOrder
 * routing, addOrder statuses, sounds and stored records, and which statuses let deleteOrder end
 * lastOrder. reset runs both before and after each test, because the order collections, flags,
 * TAXO_STATE and tracks are shared statics. Sounds are observed through log lines, and the
 * close-dialog rule through broadcast intents.
 */
package elletra.taxidriver.main;

import android.app.Application;
import android.content.Intent;

import elletra.economl.viewer.R;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The rules under the order jobs: sortOrder routing, addOrder statuses and sounds, deleteOrder statuses.
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        reset();
        VarApplication.context = app;
        // 12 is our car. order() builds orders for car 12, so any other car_id marks an order
        // meant for someone else.
        VarApplication.ds_main_settings.saveStr("car_id", 12);
    }

    @After
    public void reset() {
        VarApplication.lastOrder = null;
        VarApplication.selectedOrder = null;
        VarApplication.sendSelectedOrderId = 0;
        VarApplication.orders_online.clear();
        VarApplication.orders_ontime.clear();
        VarApplication.orders_queue.clear();
        VarApplication.order_on_disconnect = false;
        VarApplication.play_order_sound = false;
        VarApplication.show_btn_robo2_by_time = false;
        NotificationService.TAXO_STATE = NotificationService.TAXO_FREERIDE;
        VarApplication.current_track = VarApplication.summary_track = null;   // loaded once per process
        VarApplication.getCurrentTrack();
        VarApplication.getSummaryTrack();
    }

    private static ObjectModel order(int id, int status) {
        ObjectModel o = new ObjectModel();
        // The JSON uses unquoted keys and single quotes. The address "Мира <id>" is what the
        // refusal test expects in the error title.
        o.add_json_str("{id:" + id + ",status_id:" + status + ",adres:'Мира " + id + "',car_id:12}");
        return o;
    }

    /**
     * Position in the log list. sounds advances it, so each call only sees log entries written
     * since the previous call.
     */
    private int logs = 0;

    // The sounds asked for since the last call.
    private String sounds() {
        String s = "";
        List<ShadowLog.LogItem> all = ShadowLog.getLogsForTag(VarApplication.LOG_TAG);
        for (; logs < all.size(); logs++)
            if (all.get(logs).msg.startsWith("*** Var App PlaySound: ")) s += all.get(logs).msg.split(" ")[4] + " ";
        return s.trim();
    }

    @Test
    public void sortOrderRoutes() {
        VarApplication.ds_main_settings.saveStr("switch_online", "0");
        // With switch_online at "0", a new status 0 order is not put into orders_online.
        VarApplication.sortOrder(order(1, 0));
        assertTrue(VarApplication.orders_online.isEmpty());
        ObjectModel ontime = order(2, 0);
        // pr 1 routes the order to orders_ontime. It is stored there under its id, with status_id
        // changed from 0 to 1.
        ontime.set_data("pr", 1);
        VarApplication.sortOrder(ontime);
        assertEquals("1", VarApplication.orders_ontime.get(2).get_data("status_id"));
        // With no current order, a status 2 order for our car becomes lastOrder.
        VarApplication.sortOrder(order(4, 2));
        assertEquals(4, VarApplication.lastOrder.get_data("id", 0));
    }

    @Test
    public void addOrderStatusesAndSounds() {
        VarApplication.addOrder(order(5, 4));
        assertEquals("" + R.raw.g_9, sounds());
        // Repeating the same order at the same status plays g_46 instead of g_9.
        VarApplication.addOrder(order(5, 4));
        assertEquals("" + R.raw.g_46, sounds());
        // Right after a disconnect the repeat is silent, and the flag is cleared.
        VarApplication.order_on_disconnect = true;
        VarApplication.addOrder(order(5, 4));
        assertEquals("", sounds());
        assertFalse(VarApplication.order_on_disconnect);

        // A refresh keeps what was sent; arrival records its receipt and clears the robo flags.
        VarApplication.lastOrder.set_data("tx_arrive", 1);
        VarApplication.show_btn_robo1 = VarApplication.show_btn_robo1_by_time = VarApplication.show_btn_robo2_by_time = true;
        VarApplication.ds_main_settings.saveStr("btn_start_robo", 1);
        // Status 5 plays g_10. The stored last_order record 5 keeps the earlier tx_arrive 1 and
        // gains rx_arrive 1.
        VarApplication.addOrder(order(5, 5));
        assertEquals("" + R.raw.g_10, sounds());
        ObjectModel stored = VarApplication.ds_objects.getObjects("last_order", "5");
        assertEquals("1 1", stored.get_data("tx_arrive") + " " + stored.get_data("rx_arrive"));
        // btn_start_robo also clears the timed flag, btn_start_robo2 unset leaves it.
        assertFalse(VarApplication.show_btn_robo1 || VarApplication.show_btn_robo1_by_time);
        assertTrue(VarApplication.show_btn_robo2_by_time);

        // Another order for our car waits as selectedOrder with the looping order sound.
        ObjectModel other = order(6, 2);
        other.set_data("car_id", 99);
        // car_id 99 is not ours, so the order is ignored and selectedOrder stays null.
        VarApplication.addOrder(other);
        assertNull(VarApplication.selectedOrder);
        // Order 7 for car 12 arrives while order 5 is current, so it becomes selectedOrder and
        // lastOrder stays 5.
        VarApplication.addOrder(order(7, 2));
        assertEquals(7, VarApplication.selectedOrder.get_data("id", 0));
        assertTrue(VarApplication.play_order_sound);
        assertEquals(5, VarApplication.lastOrder.get_data("id", 0));
        VarApplication.selectedOrder = null;

        // Through addOrder, status 7 ends the current order and resets last_order_id to 0. Through
        // deleteOrder, status 7 keeps it.
        VarApplication.addOrder(order(5, 7));
        assertNull(VarApplication.lastOrder);
        assertEquals(0, VarApplication.ds_main_settings.getConf("last_order_id", -1));
    }

    @Test
    public void refusalEndsRideWithCause() {
        VarApplication.addOrder(order(8, 4));
        // Starting the taxometer while order 8 is open ties the current track to that order.
        NotificationService.TAXO_Start();
        assertEquals(8, VarApplication.current_track.getOrder_id());
        // Status 13 returns the taxometer to TAXO_FREERIDE and clears lastOrder. It records the
        // address as the error title and client cancellation as the message.
        VarApplication.addOrder(order(8, 13));
        assertEquals(NotificationService.TAXO_FREERIDE, NotificationService.TAXO_STATE);
        assertNull(VarApplication.lastOrder);
        assertEquals("Заказ Мира 8", VarApplication.ds_main_settings.getConf("error_title", ""));
        assertEquals("Отменил клиент", VarApplication.ds_main_settings.getConf("error_msg", ""));
        // An order with no address and an unlisted status gets "Заказ <id>" and the generic
        // "Отменен".
        ObjectModel bare = new ObjectModel();
        bare.set_data("id", 9);
        bare.set_data("status_id", 99);
        VarApplication.addOrder(bare);
        assertEquals("Заказ 9", VarApplication.ds_main_settings.getConf("error_title", ""));
        assertEquals("Отменен", VarApplication.ds_main_settings.getConf("error_msg", ""));
    }

    @Test
    public void deleteOrderStatuses() {
        // Statuses 0, 7, 11 and 14 leave lastOrder in place, while 6, 10, 12, 13 and 15 clear it.
        // lastOrder is re-created on each pass, so every status starts from the same state.
        for (int status : new int[]{0, 7, 11, 14, 6, 10, 12, 13, 15}) {
            VarApplication.lastOrder = order(10, 4);
            VarApplication.deleteOrder(10, status);
            boolean kept = status == 0 || status == 7 || status == 11 || status == 14;
            assertEquals("status " + status, kept, VarApplication.lastOrder != null);
        }
        // The dialog of a selected order closes unless that order was already accepted.
        VarApplication.selectedOrder = order(11, 1);
        // Order 11 is the one whose id was already sent, so deleting it sends no close broadcast.
        VarApplication.sendSelectedOrderId = 11;
        VarApplication.deleteOrder(11, 0);
        assertEquals(0, closes());
        VarApplication.selectedOrder = order(12, 1);
        // Order 12 was never sent, so selectedOrder is cleared and a CLOSE_SELECTED_ORDER_ACTION
        // broadcast goes out.
        VarApplication.deleteOrder(12, 0);
        assertNull(VarApplication.selectedOrder);
        assertEquals(1, closes());
    }

    private int closes() {
        int n = 0;
        // Counts every broadcast sent since the test began, so the second check expects a total of
        // 1.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (BaseActivity.CLOSE_SELECTED_ORDER_ACTION.equals(i.getAction())) n++;
        return n;
    }
}
