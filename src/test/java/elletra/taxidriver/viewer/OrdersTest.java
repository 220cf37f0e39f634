package elletra.taxidriver.viewer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.db.DBHelper;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.*;

// The order jobs on ActivityMain, ActivityDialog and HolderButtons, driven by the dispatch stand-in.
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private DispatchServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Statics can remain from other tests in the same process, so they are also reset before
        // the server starts.
        reset();
        server = new DispatchServer(0).start();
        Host.login(server);
        host = new Host().start();
        assertTrue(host.joined());
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        server.stop();
        reset();
    }

    private static void reset() {
        VarApplication.lastOrder = VarApplication.selectedOrder = null;
        VarApplication.sendSelectedOrderId = 0;
        VarApplication.orders_online.clear();
        VarApplication.orders_ontime.clear();
        VarApplication.orders_queue.clear();
        VarApplication.show_btn_robo1 = VarApplication.show_btn_no_client = false;
        VarApplication.StopSound("test");
        VarApplication.play_order_sound = false;
        VarApplication.current_tariff = null;
        NotificationService.TAXO_STATE = NotificationService.TAXO_FREERIDE;
        VarApplication.SERVER = 0;   // the title's server icon
        // The tracks are nulled and loaded again, so each test starts from the stored tracks.
        VarApplication.current_track = VarApplication.summary_track = null;   // loaded once per process
        VarApplication.getCurrentTrack();
        VarApplication.getSummaryTrack();
    }

    private static JSONObject order(int id, int status) throws Exception {
        // Each order has the address "Ленина " plus its id, a cost of "150" and car 12; the dialog
        // and the list show that address.
        return new JSONObject().put("id", id).put("status_id", status).put("adres", "Ленина " + id).put("cost", "150").put("car_id", 12);
    }

    private ActivityMain main() {
        return host.main.get();
    }

    private String text(int id) {
        return ((TextView) main().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return main().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean played(int sound) {
        // Matches the sound id followed by a space, so id 12 does not also match 123.
        return ShadowLog.getLogsForTag(VarApplication.LOG_TAG).stream().anyMatch(i -> i.msg.startsWith("*** Var App PlaySound: " + sound + " "));
    }

    private Activity opened(int n) {
        // host.opened keeps the activities in the order they opened; n counts from 1.
        assertTrue("screen " + n, host.runUntil(() -> host.opened.size() >= n, 30000));
        return host.opened.get(n - 1);
    }

    // Taps a button of the screen and returns what the server received for it.
    private String press(Activity screen, int button, String event) throws Exception {
        screen.findViewById(button).performClick();
        // Gives the received arguments as text, such as "[102, 5]".
        return Arrays.toString(server.await(event, 30000));
    }

    private void until(java.util.function.BooleanSupplier condition) {
        // Fails the test when the condition does not hold within 30 s.
        assertTrue(host.runUntil(condition, 30000));
    }

    @Test
    public void offerListsAndOpensDialog() throws Exception {
        // An online order with pr 0 opens the dialog in front of the app, lists the order and
        // plays g_7.
        server.emit("driver_jorder_online", order(101, 0).put("pr", 0));
        ActivityDialog dialog = (ActivityDialog) opened(1);
        assertEquals("Ленина 101\nСтоимость: 150", ((TextView) dialog.findViewById(R.id.textDialogOrder)).getText().toString());
        ListView list = main().findViewById(R.id.listOnline);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ленина 101", ((TextView) row.findViewById(R.id.textOrderAddress)).getText().toString());
        assertEquals("Онлайн заказы: 1", text(R.id.textOnlineOrders));
        assertTrue(played(R.raw.g_7));

        list.performItemClick(row, 0, 0);
        // Tapping the row opens a second screen for order 101.
        assertEquals(101, opened(2).getIntent().getIntExtra("order_id", 0));

        // Behind another screen the service opens it, when both alert switches are on.
        host.main.pause();
        VarApplication.ds_main_settings.saveStr("switch_alerts", "1");
        VarApplication.ds_main_settings.saveStr("switch_alert_online", "1");
        server.emit("driver_jorder", order(102, 1).put("pr", 1));
        Activity ontime = opened(3);
        Intent intent = ontime.getIntent();
        assertEquals(102, intent.getIntExtra("order_id", 0));
        // The service opens the screen from outside an activity, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(VarApplication.orders_ontime.containsKey(102) && played(R.raw.g_47));
        host.main.resume();

        // Listed with the on-time orders; accepted from its dialog, it becomes the current order.
        until(() -> ((ListView) main().findViewById(R.id.listOntime)).getCount() == 1);
        assertEquals("[102, 5]", press(ontime, R.id.btnAccept5, "driver_order_accept"));
        // Only the server's confirmation makes order 102 the current order.
        server.emit("driver_order_accept", 102, 5);
        until(() -> text(R.id.textOrder).startsWith("Ленина 102"));
    }

    @Test
    public void acceptAndRefuse() throws Exception {
        server.emit("driver_jorder_online", order(101, 1));
        Activity dialog = opened(1);
        assertEquals("[101, 10]", press(dialog, R.id.btnAccept10, "driver_order_accept"));
        assertEquals(101, VarApplication.selectedOrder.get_data("id", 0));
        // Accepting keeps the order as selectedOrder and its id as sent, and closes the dialog
        // until the server confirms.
        assertTrue(VarApplication.sendSelectedOrderId == 101 && dialog.isFinishing());
        server.emit("driver_order_accept", 101, 10);
        until(() -> text(R.id.textOrder).equals("Ленина 101\nСтоимость: 150\nСтатус: accept"));
        // The confirmation moves the order to the current order and clears selectedOrder.
        assertNull(VarApplication.selectedOrder);

        server.emit("driver_jorder_online", order(102, 1));
        assertEquals("[102]", press(opened(2), R.id.btnRefuse, "driver_order_refuse"));

        // Accepted behind the current order, it waits in the queue.
        server.emit("driver_jorder_online", order(103, 1));
        press(opened(3), R.id.btnAccept5, "driver_order_accept");
        server.emit("driver_order_accept", 103, 5);
        until(() -> VarApplication.orders_queue.containsKey(103));
        // The confirmed accept while 101 is current goes to the queue, and 101 stays current.
        assertEquals(101, VarApplication.lastOrder.get_data("id", 0));

        // Given to our car while its dialog is open, then withdrawn: the dialog closes.
        server.emit("driver_jorder_online", order(104, 1));
        Activity offer = opened(4);
        server.emit("driver_jorder", order(104, 2));
        server.emit("driver_order_cancel", new JSONObject().put("id", 104));
        until(offer::isFinishing);
    }

    @Test
    public void queueSurvivesRestart() throws Exception {
        // An order with status 3 goes to the queue list and to the orders_queue table.
        server.emit("driver_jorder", order(201, 3));
        until(() -> ((ListView) main().findViewById(R.id.listQueue)).getCount() == 1);
        assertEquals("201", VarApplication.ds_objects.getAllObjects("orders_queue").get(0).get_data("id"));

        // The application starts again on the same database.
        host.stop();
        // The in-memory queue is cleared, so only the stored rows can bring order 201 back after
        // onCreate runs again.
        VarApplication.orders_queue.clear();
        host.app.onCreate();
        host = new Host().start();
        ListView list = main().findViewById(R.id.listQueue);
        assertEquals(1, list.getCount());
        assertEquals("Ленина 201", ((ObjectModel) list.getItemAtPosition(0)).get_data("adres"));
    }

    @Test
    public void currentOrder() throws Exception {
        server.emit("driver_jorder", order(301, 4));
        // Status 4 shows Arrive but not Ride, and plays g_9.
        until(() -> shown(R.id.btnArrive) && !shown(R.id.btnRide));
        assertEquals("Ленина 301\nСтоимость: 150", text(R.id.textOrder));
        assertTrue(played(R.raw.g_9));
        assertEquals("[301]", press(main(), R.id.btnArrive, "driver_order_arrive"));
        server.emit("driver_order_arrive", 301);
        until(() -> text(R.id.textOrder).endsWith("Статус: arrive"));

        server.emit("driver_jorder", order(301, 5));
        until(() -> shown(R.id.btnRide) && !shown(R.id.btnArrive));
        assertEquals("[301]", press(main(), R.id.btnRide, "driver_order_ride"));

        server.emit("driver_jorder", order(301, 11));
        until(() -> shown(R.id.btnComplete) && !shown(R.id.btnRide));
        // With nothing charged, Complete sends zero cost and zero distance. The stored order
        // records that arrive, ride and complete were each sent.
        assertEquals("[301, 0.00, 0.00]", press(main(), R.id.btnComplete, "driver_order_complete"));
        ObjectModel stored = VarApplication.ds_objects.getObjects("last_order", "301");
        assertEquals("111", stored.get_data("tx_arrive") + stored.get_data("tx_ride") + stored.get_data("tx_complite"));
        server.emit("driver_order_complete", 301);
        until(() -> text(R.id.textOrder).endsWith("Статус: complite"));

        server.emit("driver_jorder", order(301, 7));
        // Status 7 clears the current order and deletes its stored copy.
        until(() -> text(R.id.textOrder).equals("Нет заказа") && !shown(R.id.btnComplete));
        assertNull(VarApplication.ds_objects.getObjects("last_order", "301"));
    }

    @Test
    public void buttonsFollowAddOrderFlags() throws Exception {
        // With hide_btn_arrive on, status 4 shows Ride in place of Arrive.
        VarApplication.ds_main_settings.saveStr("hide_btn_arrive", 1);
        // Switched on in the settings, the robo and no-client buttons show from the accept until arrival.
        VarApplication.ds_main_settings.saveStr("btn_start_robo", 1);
        VarApplication.ds_main_settings.saveStr("btn_no_client", 1);
        server.emit("driver_jorder", order(302, 4));
        until(() -> shown(R.id.btnRide) && !shown(R.id.btnArrive) && shown(R.id.btnRobo1) && !shown(R.id.btnRobo2));
        assertEquals("[302]", press(main(), R.id.btnRobo1, "driver_call_robo"));
        assertEquals("[302]", press(main(), R.id.btnNoClient, "driver_call_no_client"));
        server.emit("driver_jorder", order(302, 5));
        // Status 5 hides the robo and no-client buttons, because they show only until arrival.
        until(() -> !shown(R.id.btnRobo1) && !shown(R.id.btnNoClient) && shown(R.id.btnRide));
    }

    @Test
    public void removal() throws Exception {
        server.emit("driver_jorder", order(401, 4));
        server.emit("driver_jorder_online", order(403, 1));
        server.emit("driver_jorder", order(404, 3));
        // Another order for our car while one is current: offered as selectedOrder, its sound loops.
        server.emit("driver_jorder", order(402, 2));
        // Order 404 (status 3) is in the queue, and order 402 is the one offered.
        until(() -> VarApplication.selectedOrder != null && VarApplication.orders_queue.size() == 1);
        assertTrue(VarApplication.play_order_sound);
        server.emit("driver_order_delete", "402");
        until(() -> VarApplication.selectedOrder == null);
        // Deleting the offered order clears it and stops the looping sound.
        assertTrue(!VarApplication.play_order_sound);

        for (String id : new String[]{"401", "403", "404"}) server.emit("driver_order_delete", id);
        until(() -> ((ListView) main().findViewById(R.id.listOnline)).getCount() == 0
                && ((ListView) main().findViewById(R.id.listQueue)).getCount() == 0);
        assertTrue(VarApplication.ds_objects.getAllObjects("orders_queue").isEmpty());
        // Deleting 401 removes it from the lists but leaves it as the current order.
        assertEquals(401, VarApplication.lastOrder.get_data("id", 0));

        // A cancel without status_id is status 10: the current order goes, with its cause.
        server.emit("driver_order_cancel", new JSONObject().put("id", 401));
        until(() -> text(R.id.textOrder).equals("Нет заказа"));
        assertEquals("Заказ Ленина 401", VarApplication.ds_main_settings.getConf("error_title", ""));
        assertEquals("Будет отправлена другая машина", VarApplication.ds_main_settings.getConf("error_msg", ""));
    }

    @Test
    public void roboCall() throws Exception {
        // The tariff list a configuration download leaves.
        DBHelper.get(host.app).getWritableDatabase().execSQL("INSERT INTO tariffs (id, name) VALUES (?, ?)", new Object[]{5, "Город"});
        VarApplication.ds_main_settings.saveStr("autotax", 1);
        VarApplication.ds_main_settings.saveStr("main_autotax", 2);
        // The order names tariff 5, which the inserted row provides.
        server.emit("driver_jorder", order(501, 4).put("tariff", 5));
        server.emit("driver_call_robo", new JSONObject().put("order_id", 501).put("status", 8));
        until(() -> text(R.id.textOrder).endsWith("\nНАБОР"));
        // Robo status 8 shows the dialling mark and the message that the client is being called.
        assertEquals("Звоним клиенту...", VarApplication.ds_main_settings.getConf("error_msg", ""));

        server.emit("driver_call_robo", new JSONObject().put("order_id", 501).put("status", 10));
        // Robo status 10 starts the taxometer by itself: it sends driver_tax_on for the order,
        // sets state 1 and takes the order's tariff 5.
        assertEquals("[501, 0]", Arrays.toString(server.await("driver_tax_on", 30000)));
        assertEquals(1, NotificationService.TAXO_STATE);
        assertEquals(5, VarApplication.current_tariff.getId());
        until(() -> text(R.id.textOrder).endsWith("\nПРИГЛАСИЛИ"));
    }
}
