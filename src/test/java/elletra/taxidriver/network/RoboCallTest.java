/*
 * The static order, taxometer state, server flag and tracks are reset before anything starts, and
 * again in tearDown, because they outlive a test in one JVM. Order 61 is pushed with driver_jorder
 * and made the last order before any step is sent, since robo steps are matched against it. Each
 * step is then checked through state(), which joins robo_status, robo_event and the error_msg and
 * error_type settings with "|".
 */
package elletra.taxidriver.network;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

// driver_call_robo: the step texts per status, and which events are dropped.
@RunWith(RobolectricTestRunner.class)
public class RoboCallTest {
    private DispatchServer server;
    private Host host;

    @After
    public void tearDown() throws Exception {
        host.stop();
        server.stop();
        reset();
    }

    private static void reset() {
        VarApplication.lastOrder = null;
        NotificationService.TAXO_STATE = NotificationService.TAXO_FREERIDE;
        VarApplication.SERVER = 0;   // the title's server icon
        VarApplication.current_track = VarApplication.summary_track = null;   // loaded once per process
        // The getters run right after the fields are cleared, before any test code needs the
        // tracks.
        VarApplication.getCurrentTrack();
        VarApplication.getSummaryTrack();
    }

    private String state() {
        // Example: status 11 gives "11|НЕ ОТВЕТИЛИ|Клиент не ответил|1", with error_type 1 marking
        // it as an error.
        return VarApplication.lastOrder.get_data("robo_status", "") + "|" + VarApplication.lastOrder.get_data("robo_event", "")
                + "|" + VarApplication.ds_main_settings.getConf("error_msg", "") + "|" + VarApplication.ds_main_settings.getConf("error_type", "");
    }

    // Sends a robo step of order 61 and waits for the state it should leave.
    private void step(int status, String expected) throws Exception {
        server.emit("driver_call_robo", new JSONObject().put("order_id", 61).put("status", status));
        // The wait's result is not asserted; the assertEquals after it shows the actual state when
        // the wait times out.
        host.runUntil(() -> state().equals(expected), 30000);
        assertEquals(expected, state());
    }

    @Test
    public void stepsOfTheCurrentOrder() throws Exception {
        reset();
        server = new DispatchServer(0).start();
        Host.login(server);
        host = new Host().start();
        assertTrue(host.joined());
        server.emit("driver_jorder", new JSONObject().put("id", 61).put("status_id", 4));
        // Steps can only be stored once lastOrder exists.
        assertTrue(host.runUntil(() -> VarApplication.lastOrder != null, 20000));

        step(9, "9|РАЗГОВОР|Клиент ответил...|0");
        step(11, "11|НЕ ОТВЕТИЛИ|Клиент не ответил|1");
        step(12, "12|ЗАНЯТО|Занято|1");
        step(17, "17|СБРОСИЛИ|Клиент cбросил|1");
        // Without autotax the invitation only shows its text.
        step(10, "10|ПРИГЛАСИЛИ|Клиент проинформирован|0");
        assertEquals(NotificationService.TAXO_FREERIDE, NotificationService.TAXO_STATE);
        // An unlisted status is stored with empty texts; another order's step is dropped.
        step(3, "3|||0");
        server.emit("driver_call_robo", new JSONObject().put("order_id", 62).put("status", 8));
        server.emit("driver_order_arrive", 61);
        assertTrue(host.runUntil(() -> VarApplication.lastOrder.get_data("status", "").equals("arrive"), 30000));
        assertEquals("3|||0", state());
    }
}
