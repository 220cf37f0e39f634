/*
 * Tests the socket session against a local DispatchServer. It covers the join the app sends, the
 * online state shown by the title icon and by the sock_authorized setting, reconnection after a
 * drop, and the resending of order steps saved by an earlier run. setUp and tearDown reset the
 * static SERVER and lastOrder so that one test's state does not reach the next.
 */
package elletra.taxidriver.network;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.widget.ImageView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private DispatchServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        VarApplication.SERVER = 0;
        server = new DispatchServer(0).start();
        Host.login(server);
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.stop();
        server.stop();
        VarApplication.SERVER = 0;
        VarApplication.lastOrder = null;
    }

    private int icon() {
        ImageView image = host.main.get().findViewById(R.id.imageTitle);
        // The resource id that the title icon's drawable was made from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private boolean online(boolean on) {
        // True only when the icon and the saved flag both show the same state.
        return icon() == (on ? R.drawable.online : R.drawable.offline)
                && VarApplication.ds_main_settings.getConf("sock_authorized", "").equals(on ? "1" : "0");
    }

    @Test
    public void driverJoinsGoesOnlineAndOfflineOnDrop() throws Exception {
        host = new Host().start();
        assertEquals(R.drawable.offline, icon());

        // Join arguments in order: the driver key, the app version, the operator, and the device
        // maker and model.
        assertArrayEquals(new Object[]{"driver-key-7", VarApplication.MainVer, VarApplication.MainOperator,
                Build.MANUFACTURER + " " + Build.MODEL}, server.await("driver_join", 20000));
        assertTrue(host.runUntil(() -> online(true), 20000));
        // StartGPS: the service takes the GPS fixes
        LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Once online, the service itself is registered as a GPS location listener.
        assertTrue(shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(host.service.get()));

        server.drop();
        // After the drop, the icon and the flag must both return to offline.
        assertTrue(host.runUntil(() -> online(false), 30000));
        // the app reconnects by itself and joins again
        assertNotNull(server.await("driver_join", 30000));
        // The second join brings both back to online.
        assertTrue(host.runUntil(() -> online(true), 20000));
    }

    @Test
    public void alreadyConnectedSendsTheJoinAgainFiveSecondsLater() throws Exception {
        host = new Host().start();
        server.await("driver_join", 20000);
        assertTrue(host.runUntil(() -> online(true), 20000));

        // Time is taken just before the event so the measured delay covers the whole wait.
        long sent = System.currentTimeMillis();
        server.emit("already_connected");
        Object[] again = server.await("driver_join", 20000);
        assertNotNull(again);
        // At least 4.9 s: the five-second delay with a margin for timer precision.
        assertTrue(System.currentTimeMillis() - sent >= 4900);
        assertEquals("driver-key-7", again[0]);
    }

    @Test
    public void unacknowledgedStepsAreSentAgainElseTheOrderIsSynced() throws Exception {
        // Left by an earlier run: order 41 completed and acknowledged, order 42 with its arrive and
        // completion sent but not acknowledged, its ride acknowledged.
        ObjectModel done = new ObjectModel();
        // Order 41 has its completion both sent (tx) and acknowledged (rx).
        done.set_data("id", 41);
        done.set_data("tx_complite", 1);
        done.set_data("rx_complite", 1);
        VarApplication.ds_objects.addObject("last_order", done);
        ObjectModel open = new ObjectModel();
        open.set_data("id", 42);
        // Order 42 has its arrive sent only, its ride sent and acknowledged, and its completion
        // sent only.
        open.set_data("tx_arrive", 1);
        open.set_data("tx_ride", 1);
        open.set_data("rx_ride", 1);
        open.set_data("tx_complite", 1);
        open.set_data("check_cost", "150.00");
        open.set_data("distance", "12.5");
        VarApplication.ds_objects.addObject("last_order", open);

        host = new Host().start();
        // Only the unacknowledged steps go again, and the completion carries the stored cost and
        // distance.
        assertArrayEquals(new Object[]{42}, server.await("driver_order_arrive", 20000));
        assertArrayEquals(new Object[]{42, "150.00", "12.5"}, server.await("driver_order_complete", 20000));
        // The acknowledged ride is not resent, and no sync is asked for while steps are still
        // pending.
        assertTrue(server.received("driver_order_ride").isEmpty());
        assertTrue(server.received("driver_order_sync").isEmpty());
        // The fully acknowledged order is removed from storage; the open one stays.
        assertNull(VarApplication.ds_objects.getObjects("last_order", "41"));
        assertNotNull(VarApplication.ds_objects.getObjects("last_order", "42"));

        // Nothing stored, no order in memory, a saved order id: the next connect asks for it.
        VarApplication.ds_objects.deleteObject("last_order", open);
        // After the delete, this saved id is the only trace of order 42.
        VarApplication.ds_main_settings.saveStr("last_order_id", 42);
        // Dropping the link makes the app reconnect, and this time it asks the server for the
        // order.
        server.drop();
        assertArrayEquals(new Object[]{42}, server.await("driver_order_sync", 30000));
    }
}
