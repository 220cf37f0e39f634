package elletra.taxidriver.network;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economl.viewer.R;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {

    private DispatchServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0).start();
        Host.login(server);
        // "who" counts are stored only with this set; messageFlags turns it off before connecting.
        VarApplication.ds_main_settings.saveStr("show_online_users", "1");
    }

    @After
    public void tearDown() throws Exception {
        // host stays null when a test fails before connect().
        if (host != null) host.stop();
        server.stop();
        VarApplication.SERVER = 0;
        VarApplication.whoonline_count = "0";
        VarApplication.selectedOrder = null;
    }

    private void connect() throws Exception {
        host = new Host().start();
        // The await result is not checked; the runUntil assertion below decides whether the
        // connection came up.
        server.await("driver_join", 20000);
        assertTrue(host.runUntil(() -> VarApplication.SERVER == 1, 20000));
    }

    private boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private boolean dialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until any alert dialog has been shown.
        return dialog != null && title.equals(shadowOf(dialog).getTitle().toString())
                && message.equals(shadowOf(dialog).getMessage().toString());
    }

    private boolean setting(String key, String value) {
        return VarApplication.ds_main_settings.getConf(key, "").equals(value);
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", code).put("message", message);
    }

    @Test
    public void serverMessagesReachTheMainScreen() throws Exception {
        connect();
        // A two-argument info becomes a toast of title and text on two lines; error becomes a
        // dialog; driver_error prefixes the code.
        server.emit("info", "Смена тарифа", "С 20:00 ночной тариф");
        assertTrue(host.runUntil(() -> toast("Смена тарифа\nС 20:00 ночной тариф"), 20000));
        server.emit("error", "Сбой", "Нет связи с базой");
        assertTrue(host.runUntil(() -> dialog("Сбой", "Нет связи с базой"), 20000));
        server.emit("driver_error", error(130, "Машина на ТО"));
        assertTrue(host.runUntil(() -> toast("Ошибка 130\nМашина на ТО"), 20000));
        server.emit("driver_tech_state", new JSONObject().put("id", "3").put("state", "ТО до 01.06"));
        // The tech state is both shown and stored under tech_state.
        assertTrue(host.runUntil(() -> toast("ТО до 01.06") && setting("tech_state", "ТО до 01.06"), 20000));
        server.emit("driver_need_config_reload");
        assertTrue(host.runUntil(() -> setting("need_reload", "1"), 20000));

        // the title shows the count at its next refresh, here when the driver comes back to it
        server.emit("who", "17");
        assertTrue(host.runUntil(() -> "17".equals(VarApplication.whoonline_count), 20000));
        host.main.pause().resume();
        TextView count = host.main.get().findViewById(R.id.textOnlineCount);
        assertEquals("17", count.getText().toString());

        server.emit("disallowlogin");
        // This local ImageView is named server and hides the field below this line; it is the
        // title's server icon.
        ImageView server = host.main.get().findViewById(R.id.imageTitle);
        assertTrue(host.runUntil(() -> dialog("Внимание", "Доступ запрещен!")
                && shadowOf(server.getDrawable()).getCreatedFromResId() == R.drawable.offline, 20000));
    }

    @Test
    public void driverErrorCodes() throws Exception {
        connect();
        // 101-105 and 116 with metadata: the order is dropped, nothing is shown
        ObjectModel order = new ObjectModel();
        order.set_data("id", 5);
        VarApplication.selectedOrder = order;
        VarApplication.ds_objects.addObject("last_order", order);
        // The toast count is taken before both errors. It rises by exactly one, which proves code
        // 101 with readable metadata showed nothing.
        int shown = ShadowToast.shownToastCount();
        server.emit("driver_error", error(101, "Заказ занят").put("metadata", "{\"order_id\":5}"));
        // unreadable metadata: the code is shown without text
        server.emit("driver_error", error(116, "Заказ снят").put("metadata", "-"));
        assertTrue(host.runUntil(() -> toast("Ошибка 116\n"), 20000));
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertNull(VarApplication.selectedOrder);
        // The order 5 referenced by the 101 metadata is removed both as selectedOrder and from the
        // stored last_order objects.
        assertNull(VarApplication.ds_objects.getObjects("last_order", "5"));

        // 100 and 120 drop the offered order and show their own text
        VarApplication.selectedOrder = order;
        server.emit("driver_info", error(100, "order failed"));
        // Codes 100 and 120 replace the server's text with the app's own, as in "Ошибка
        // 120\nПополните счет".
        assertTrue(host.runUntil(() -> toast("Ошибка 100\nОшибка заказа"), 20000));
        assertNull(VarApplication.selectedOrder);
        VarApplication.selectedOrder = order;
        server.emit("driver_info", error(120, "low balance"));
        assertTrue(host.runUntil(() -> toast("Ошибка 120\nПополните счет"), 20000));
        assertNull(VarApplication.selectedOrder);
        // These codes leave error_type at 0, so none of them is treated as a dialog error.
        assertTrue(setting("error_type", "0"));
    }

    @Test
    public void messageFlags() throws Exception {
        VarApplication.ds_main_settings.saveStr("show_online_users", "0");
        connect();
        // The dialog count is taken before the events, to show the time-out error opens none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // a time-out error is not shown; who is ignored without show_online_users; texts come URI-encoded
        server.emit("error", "io.socket.client.SocketIOException: timeout");
        server.emit("who", "5");
        server.emit("info", "%D0%9F%D1%80%D0%B8%D0%B2%D0%B5%D1%82");
        // All three events are sent before this wait; the decoded info toast, with an empty second
        // line, arrives after the first two have been handled.
        assertTrue(host.runUntil(() -> toast("Привет\n"), 20000));
        assertTrue(setting("error_type", "0"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("0", VarApplication.whoonline_count);

        // errors are flagged for a dialog
        server.emit("error", "Ошибка%20сервера");
        // The %20 is decoded in the dialog title, the message is empty, and error_type becomes 1.
        assertTrue(host.runUntil(() -> dialog("Ошибка сервера", ""), 20000));
        assertTrue(setting("error_type", "1"));
    }
}
