package elletra.taxidriver.network;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import elletra.economl.viewer.R;
import elletra.taxidriver.db.DBHelper;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Queue snapshots (jparks), car status and the park buttons of the overlay menu, through the running
// app and the dispatch stand-in.
@RunWith(RobolectricTestRunner.class)
public class ParkQueueTest {

    private DispatchServer server;
    private Host host;
    /**
     * Counters for PARK_ACTION and NOTIFY_UPDATE_BUT broadcasts; send() compares them before and
     * after an event.
     */
    private final AtomicInteger park = new AtomicInteger(), buttons = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // These statics outlive a test in the same JVM, so each test starts with no queue place,
        // status or park.
        VarApplication.inQueueID = VarApplication.inQueue = VarApplication.inQueueT = VarApplication.inStatus = 0;
        VarApplication.last_position = VarApplication.gps_park_id = 0;
        VarApplication.inHome = VarApplication.inBusy = false;
        NotificationService.gpsLastLocation = null;
        VarApplication.lastOrder = null;
        server = new DispatchServer(0).start();
        Host.login(server);
        // What the configuration download leaves: park 5 "P1" of city 1, penalties and causes
        SQLiteDatabase db = DBHelper.get(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Row id 1 is park 5 of city 1; the snapshots built by queue() are keyed by "5", so they
        // land in this park.
        db.insert("parks", null, park(1, 5, 1, "P1"));
        // Reloaded after the insert so all_parks holds P1; its toString later carries the car
        // count, as in "P1 (3)".
        VarApplication.all_parks = VarApplication.ds_parks.getAllParks();
        // Penalty id 2 and cause id 3 match the penalty_id and penalty_cause_id that status()
        // sends, so the penalty dialog can look up their names.
        VarApplication.penaltyList.add(model("{\"id\":2,\"name\":\"Штраф 1 час\"}"));
        VarApplication.causeList.add(model("{\"id\":3,\"name\":\"Отказ от заказа\"}"));
        host = new Host().start();
        assertTrue("joined", host.joined());
        IntentFilter filter = new IntentFilter(BaseActivity.PARK_ACTION);
        filter.addAction(NotificationService.NOTIFY_UPDATE_BUT);
        // One receiver serves both actions; the ternary picks the counter by action.
        ContextCompat.registerReceiver(host.app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                (intent.getAction().equals(BaseActivity.PARK_ACTION) ? park : buttons).incrementAndGet();
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        server.stop();
        // These static lists were filled in setUp; without clearing they would grow by one entry
        // per test.
        VarApplication.penaltyList.clear();
        VarApplication.causeList.clear();
        VarApplication.orders_online.clear();
        VarApplication.selectedOrder = null;
        VarApplication.gps_park_id = 0;
        VarApplication.SERVER = 0;   // left at 1 by the connection
    }

    public static ContentValues park(int id, int parkId, int cityId, String name) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("park_id", parkId);
        v.put("city_id", cityId);
        v.put("name", name);
        v.put("color", "FF8800");
        return v;
    }

    /**
     * Builds an ObjectModel from a JSON string via add_json_str.
     */
    private static ObjectModel model(String json) {
        ObjectModel m = new ObjectModel();
        m.add_json_str(json);
        return m;
    }

    // gzip + base64, as the server packs jparks
    public static String pack(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the gzip stream before toByteArray, which writes the gzip trailer;
        // without the close the packed snapshot would be cut short.
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    // Park 5 with cars before ours (car 12, no position of its own)
    private static String queue(int before, int status) {
        StringBuilder cars = new StringBuilder();
        // Cars 30, 30+1, … each get a position (la/lo), so they count in array_cars; car 12 gets
        // none. Example: queue(2, 1) puts cars 30 and 31 ahead, so car 12 is third, with t 75 and
        // status 1.
        for (int i = 0; i < before; i++) cars.append("{\"i\":").append(30 + i).append(",\"c\":\"1\",\"p\":\"").append(30 + i)
                .append("\",\"t\":\"1\",\"s\":\"1\",\"la\":55.7,\"lo\":37.6,\"ang\":90},");
        return "{\"5\":[" + cars + "{\"i\":12,\"c\":\"1\",\"p\":\"12\",\"t\":\"75\",\"s\":\"" + status + "\"}]}";
    }

    private static int logged(String text) {
        int n = 0;
        // Counts exact matches only, so the sound checks compare running totals rather than the
        // presence of a line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(VarApplication.LOG_TAG)) if (item.msg.equals(text)) n++;
        return n;
    }

    // Sends an event that ends in the PARK and button broadcasts; waits until the screen and the
    // widget have handled them (this receiver is registered after theirs).
    private void send(String event, Object data) {
        // Counters are read before emitting, so broadcasts from earlier events cannot satisfy the
        // wait; both must rise within 15 s.
        int p = park.get(), b = buttons.get();
        server.emit(event, data);
        assertTrue(event, host.runUntil(() -> park.get() > p && buttons.get() > b, 15000));
    }

    private void status(int park, int status) throws Exception {
        // Penalty 2 and cause 3 are always attached; they only matter when the status is a
        // penalty.
        send("driver_car_status", new JSONObject().put("park", park).put("park_status", status)
                .put("penalty_id", 2).put("penalty_cause_id", 3));
    }

    private String title() {
        return ((TextView) host.main.get().findViewById(R.id.textTitle)).getText().toString();
    }

    private View button(int id) {
        // The park buttons live in the service's overlay menuView, not in the activity.
        return host.service.get().menuView.findViewById(id);
    }

    private boolean shown(int id) {
        // Only VISIBLE counts, so both INVISIBLE and GONE read as hidden.
        return button(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void snapshotSetsQueuePlaceAndTitle() throws Exception {
        // Set before the snapshot so the online count view is filled when the screen refreshes.
        VarApplication.ds_main_settings.saveStr("show_online_users", "1");
        send("jparks", pack(queue(2, 1)));
        assertEquals(5, VarApplication.inQueueID);
        // Two cars ahead give place 3; t 75 is shown as 75 minutes, "1 ч 15 мин", in the title
        // below.
        assertEquals(3, VarApplication.inQueue);
        assertEquals(75, VarApplication.inQueueT);
        assertEquals(1, VarApplication.inStatus);
        assertEquals("P1 (3)", VarApplication.all_parks.get(0).toString());
        assertEquals("cars with a position", 2, VarApplication.array_cars.size());
        assertEquals(" P1 3-й - 1 ч 15 мин", title());
        // The online count equals the three cars in the snapshot.
        assertEquals("3", ((TextView) host.main.get().findViewById(R.id.textOnlineCount)).getText().toString());
    }

    @Test
    public void badOrForeignSnapshotLeavesTheQueue() throws Exception {
        send("jparks", pack(queue(0, 1)));
        assertEquals(" P1 1-й - 1 ч 15 мин", title());
        // a snapshot that does not unpack: out of the queue, the screen still refreshed
        send("jparks", "not a snapshot");
        assertEquals(0, VarApplication.inQueueID);
        assertEquals(" A12 - Свободен", title());
        // own car absent: every queue field reset
        send("jparks", pack(queue(0, 1)));
        // A snapshot of park 5 without car 12 zeroes every queue field, and the park now counts
        // one car.
        send("jparks", pack("{\"5\":[{\"i\":30,\"c\":\"1\",\"p\":\"30\",\"t\":\"1\",\"s\":\"1\"}]}"));
        assertEquals(0, VarApplication.inQueueID);
        assertEquals(0, VarApplication.inQueue);
        assertEquals(0, VarApplication.inQueueT);
        assertEquals("P1 (1)", VarApplication.all_parks.get(0).toString());
    }

    @Test
    public void placeSoundsFollowParkOnAndRepeat() throws Exception {
        String first = "*** Var App Play: switch_sound_first", second = "*** Var App Play: switch_sound_second";
        send("jparks", pack(queue(0, 1)));
        // With park_on unset, reaching first place plays nothing.
        assertEquals("park_on unset: silent", 0, logged(first));
        VarApplication.ds_main_settings.saveStr("park_on", 1);
        // Second place with park_on set plays the second-place sound once.
        send("jparks", pack(queue(1, 1)));
        assertEquals(1, logged(second));
        send("jparks", pack(queue(0, 1)));
        // Two first-place snapshots in a row play twice while switch_sound_repeat is unset.
        send("jparks", pack(queue(0, 1)));
        assertEquals("repeat on by default", 2, logged(first));
        VarApplication.ds_main_settings.saveStr("switch_sound_repeat", "false");
        // With repeat off, a third snapshot at the same place stays silent.
        send("jparks", pack(queue(0, 1)));
        assertEquals("same place, no repeat", 2, logged(first));
        // Status 2 snapshots play neither sound, at first or at second place.
        send("jparks", pack(queue(0, 2)));
        send("jparks", pack(queue(1, 2)));
        assertEquals("coffee: silent", 2, logged(first));
        assertEquals(1, logged(second));
    }

    @Test
    public void parkButtonsEmitTheirEvents() throws Exception {
        // Both settings are saved before the snapshot, so the button refresh it triggers already
        // sees them.
        VarApplication.ds_main_settings.saveStr("switch_widget", "1");
        VarApplication.ds_main_settings.saveStr("park_queue_coffe", "1");
        send("jparks", pack(queue(2, 1)));
        // In the queue with status 1: coffee and busy are shown, ready is hidden.
        assertTrue(shown(R.id.btn_park_coffe) && shown(R.id.btn_park_busy) && !shown(R.id.btn_park_ready));
        button(R.id.btn_park_coffe).performClick();
        // await returns the event's arguments, or null if it does not arrive within 30 s.
        assertNotNull(server.await("driver_park_coffe", 30000));

        VarApplication.selectedOrder = model("{\"id\":9}");
        VarApplication.orders_online.put(9, VarApplication.selectedOrder);
        button(R.id.btn_park_busy).performClick();
        // Busy with an order selected sends 0 as its first argument, clears selectedOrder and
        // empties orders_online.
        assertEquals(0, server.await("driver_park_busy", 30000)[0]);
        assertNull(VarApplication.selectedOrder);
        assertTrue(VarApplication.orders_online.isEmpty());

        // Status 2 in the snapshot swaps coffee for uncoffe.
        send("jparks", pack(queue(2, 2)));
        assertTrue(shown(R.id.btn_park_uncoffe));
        button(R.id.btn_park_uncoffe).performClick();
        assertNotNull(server.await("driver_park_uncoffe", 30000));

        VarApplication.gps_park_id = 5;   // the GPS has found the car inside park 5
        status(0, 1);
        // With gps_park_id set and status 1 outside the queue, ready and home replace busy.
        assertTrue(shown(R.id.btn_park_ready) && shown(R.id.btn_park_home) && !shown(R.id.btn_park_busy));
        button(R.id.btn_park_ready).performClick();
        // Ready sends the GPS park id, 5 here, as its first argument.
        assertEquals(5, server.await("driver_park_ready", 30000)[0]);
        button(R.id.btn_park_home).performClick();
        assertNotNull(server.await("driver_park_home", 30000));
    }

    @Test
    public void buttonsFollowQueueStateAndSettings() throws Exception {
        VarApplication.ds_main_settings.saveStr("switch_widget", "1");
        send("jparks", pack(queue(2, 1)));
        // Without park_queue_coffe the coffee button stays hidden even in the queue.
        assertTrue("no coffee unless park_queue_coffe", shown(R.id.btn_park_busy) && !shown(R.id.btn_park_coffe));
        // The park list and online buttons need show_parkings and show_online; the next snapshot
        // refreshes them.
        assertTrue(!shown(R.id.btn_park_list) && !shown(R.id.btn_online));
        VarApplication.ds_main_settings.saveStr("show_parkings", "1");
        VarApplication.ds_main_settings.saveStr("show_online", "1");
        send("jparks", pack(queue(2, 1)));
        assertTrue(shown(R.id.btn_park_list) && shown(R.id.btn_online));
        status(0, 1);
        // gps_park_id is 0 from setUp, so outside the queue only home is offered.
        assertTrue("outside a park: home, no ready", shown(R.id.btn_park_home) && !shown(R.id.btn_park_ready));
        assertTrue(!shown(R.id.btn_park_busy) && !shown(R.id.btn_online));
        status(-1, 4);
        assertTrue("fined: no park buttons", !shown(R.id.btn_park_home) && !shown(R.id.btn_park_list));
        // A non-null lastOrder hides the park buttons for status 6.
        VarApplication.lastOrder = model("{\"id\":9}");
        try {
            status(1, 6);
            assertTrue("on an order: no park buttons", !shown(R.id.btn_park_home) && !shown(R.id.btn_park_list));
        } finally {
            // Cleared before the last status, so the buttons can come back for status 1.
            VarApplication.lastOrder = null;
        }
        status(1, 1);
        assertTrue(shown(R.id.btn_park_home) && shown(R.id.btn_park_list));
    }

    @Test
    public void penaltyPlaysAndShowsItsNames() throws Exception {
        // The expected log line carries the resource id of g_24 and the handler name.
        String sound = "*** Var App PlaySound: " + R.raw.g_24 + " From: onCarStatus";
        status(-1, 4);
        assertEquals(1, logged(sound));
        // Status 4 sets the title to blocked; the dialog takes its title from the penalty name and
        // its message from the cause name filled in setUp.
        assertEquals(" A12 - Заблокирован", title());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Штраф 1 час", shadowOf(dialog).getTitle().toString());
        assertEquals("Отказ от заказа", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void homeAndBusySoundOncePerEntry() throws Exception {
        String home = "*** Var App PlaySound: " + R.raw.s_home + " From: onCarStatus";
        String busy = "*** Var App PlaySound: " + R.raw.s_busy + " From: onCarStatus";
        status(0, 3);
        status(0, 3);
        status(0, 3);
        // Three status-3 events in a row play the home sound only on the first.
        assertEquals(1, logged(home));
        status(0, 5);
        status(0, 5);
        status(0, 5);
        assertEquals(1, logged(busy));
        status(0, 3);
        // Leaving to status 5 and returning to 3 counts as a new entry, so the home sound plays
        // again.
        assertEquals("again on a new entry", 2, logged(home));
        assertEquals(" A12 - Дома", title());
    }
}
