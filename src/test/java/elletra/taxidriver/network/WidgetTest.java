package elletra.taxidriver.network;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;
import elletra.taxidriver.viewer.ActivityMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private DispatchServer server;
    private Host host;
    private NotificationService s;

    @After
    public void tearDown() throws Exception {
        // Both may be null when startInBackground failed before creating them.
        if (host != null) host.stop();
        if (server != null) server.stop();
        VarApplication.SERVER = 0;
        NotificationService.TAXO_STATE = NotificationService.TAXO_FREERIDE;
        VarApplication.gps_park_id = 0;
        VarApplication.new_message_count = 0;
        VarApplication.orders_online.clear();
    }

    // The app runs with the given settings, then the driver leaves it for another app.
    private void startInBackground(String... settings) throws Exception {
        server = new DispatchServer(0).start();
        Host.login(server);
        // The settings alternate key and value; an odd count would index past the end.
        for (int i = 0; i < settings.length; i += 2) VarApplication.ds_main_settings.saveStr(settings[i], settings[i + 1]);
        host = new Host().start();
        assertTrue(host.runUntil(() -> host.service != null, 30000));
        s = host.service.get();
        // While the main screen is in front, the odometer stays hidden.
        assertEquals(View.GONE, s.odometerView.getVisibility());
        host.main.pause();
        // Lets the host run after the pause, so the service can show the widget.
        host.run(100);
    }

    private View view(View root, int id) {
        return root.findViewById(id);
    }

    private boolean touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // The down time and the event time are the same, and the event goes straight to the view.
        // The result tells whether the view handled the event.
        return v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private String startedActivity() {
        // Takes the next activity started from the application; there must be one.
        return shadowOf(host.app).getNextStartedActivity().getComponent().getClassName();
    }

    // The digits the odometer's seven spinners show.
    private String odometer() {
        String text = "";
        int[] images = {R.id.image0, R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5, R.id.image6,
                R.id.image7, R.id.image8, R.id.image9};
        for (int spinner : new int[]{R.id.widget_flipmeter_spinner_1000k, R.id.widget_flipmeter_spinner_100k,
                R.id.widget_flipmeter_spinner_10k, R.id.widget_flipmeter_spinner_1k, R.id.widget_flipmeter_spinner_100,
                R.id.widget_flipmeter_spinner_10, R.id.widget_flipmeter_spinner_1}) {
            for (int d = 0; d < 10; d++) {
                // For each spinner, from millions down to units, this appends every digit whose
                // image is visible. So a start cost of 123 reads as "0012300".
                if (view(view(s.odometerView, spinner), images[d]).getVisibility() == View.VISIBLE) text += d;
            }
        }
        return text;
    }

    @Test
    public void widgetShowsOutsideTheAppTapOpensMenuDragMovesAndSaves() throws Exception {
        startInBackground("switch_widget", "1");
        assertEquals(View.VISIBLE, s.odometerView.getVisibility());
        assertEquals(View.GONE, s.menuView.getVisibility());

        View odometer = view(s.odometerView, R.id.odometer);
        View move = view(s.menuView, R.id.btn_taxo_move);
        // In normal mode a press on the odometer opens the menu, with the move button in it.
        touch(odometer, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, s.menuView.getVisibility());
        assertEquals(View.VISIBLE, move.getVisibility());

        move.performClick();   // drag mode: a press no longer toggles the menu
        // In drag mode the press is consumed, and the menu stays open.
        assertTrue(touch(odometer, MotionEvent.ACTION_DOWN, 10, 10));
        assertEquals(View.VISIBLE, s.menuView.getVisibility());
        touch(odometer, MotionEvent.ACTION_MOVE, 500, 800);
        touch(odometer, MotionEvent.ACTION_UP, 500, 800);
        // The new position is taken from the up point: x is 500 minus half the width minus 50, and
        // y is 800 minus the height. Both are saved as widget_x and widget_y.
        assertEquals(500 - odometer.getWidth() / 2 - 50, s.params.x);
        assertEquals(800 - odometer.getHeight(), s.params.y);
        assertEquals(s.params.x, VarApplication.ds_main_settings.getConf("widget_x", -1));
        assertEquals(s.params.y, VarApplication.ds_main_settings.getConf("widget_y", -1));

        host.main.resume();   // back in the app: the widget and its menu hide
        host.run(100);
        assertEquals(View.GONE, s.odometerView.getVisibility());
        assertEquals(View.GONE, s.menuView.getVisibility());
    }

    @Test
    public void odometerShowsTheSumAndTheCheckRollsInAfterAStop() throws Exception {
        startInBackground("switch_widget", "1", "open_taxometer", "1");
        view(s.odometerView, R.id.btn_taxo_start).performClick();
        // The summary's boarding is set directly, so the odometer must roll to show 123.
        VarApplication.summary_track.setStart_cost(123);
        assertTrue(host.runUntil(() -> odometer().equals("0012300"), 30000));

        view(s.odometerView, R.id.btn_taxo_stop).performClick();
        assertTrue(host.runUntil(() -> s.checkView.getVisibility() == View.VISIBLE, 30000));
        // The stop shows the check card with exactly one animation on it, and the main screen's
        // check as well.
        assertEquals("roll", 1, shadowOf(view(s.checkView, R.id.check)).getAnimations().size());
        assertEquals(View.VISIBLE, host.main.get().findViewById(R.id.layoutCheck).getVisibility());
        view(s.checkView, R.id.btn_close_check).performClick();
        assertEquals(View.GONE, s.checkView.getVisibility());
    }

    @Test
    public void menuButtonsEmitParkActionsAndOpenTheApp() throws Exception {
        startInBackground("switch_widget", "1", "show_parkings", "1");
        assertTrue(host.joined());
        VarApplication.gps_park_id = 5;
        VarApplication.orders_online.put(101, new ObjectModel());
        int[] buttons = {R.id.btn_park_ready, R.id.btn_park_coffe, R.id.btn_park_uncoffe, R.id.btn_park_home, R.id.btn_park_busy};
        String[] events = {"driver_park_ready", "driver_park_coffe", "driver_park_uncoffe", "driver_park_home", "driver_park_busy"};
        // park_ready sends the current park id 5, busy sends 0, and the others send no arguments.
        Object[][] args = {{5}, {}, {}, {}, {0}};
        for (int i = 0; i < buttons.length; i++) {
            view(s.menuView, buttons[i]).performClick();
            assertArrayEquals(events[i], args[i], server.await(events[i], 30000));
        }
        // By the time all five buttons are pressed, the online orders have been cleared.
        assertTrue(VarApplication.orders_online.isEmpty());

        for (int button : new int[]{R.id.btn_back, R.id.btn_online, R.id.btn_park_list}) {
            view(s.menuView, button).performClick();
            assertEquals(ActivityMain.class.getName(), startedActivity());
        }
        VarApplication.new_message_count = 2;
        // The chat button resets the unread count to 0, shows the chat layout and opens the app.
        view(s.menuView, R.id.btn_chat).performClick();
        assertEquals(0, VarApplication.new_message_count);
        assertEquals(View.VISIBLE, host.main.get().findViewById(R.id.layoutChat).getVisibility());
        assertEquals(ActivityMain.class.getName(), startedActivity());
    }

    @Test
    public void visibilityAndShapeFollowTheSettings() throws Exception {
        // The speed and total time views are hidden. tax_size 100 and template 4 must give widths
        // of 300 and 160, with the matching digit images.
        startInBackground("switch_widget", "1", "widget_show_speed", "0", "widget_show_time_all", "false",
                "tax_size", "100", "digit_template", "4");
        assertEquals(View.GONE, view(s.odometerView, R.id.view_kmh).getVisibility());
        assertEquals(View.GONE, view(s.odometerView, R.id.view_time_all).getVisibility());
        assertEquals(300, view(s.odometerView, R.id.widget_flipmeter_spinner_1000k).getLayoutParams().width);
        assertEquals(160, view(s.odometerView, R.id.widget_flipmeter_spinner_1).getLayoutParams().width);
        ImageView seven = (ImageView) view(view(s.odometerView, R.id.widget_flipmeter_spinner_1), R.id.image7);
        assertEquals(R.drawable.digit_c7_7, shadowOf(seven.getDrawable()).getCreatedFromResId());

        // Without switch_widget nothing shows.
        VarApplication.ds_main_settings.saveStr("switch_widget", "0");
        // A resume and then a pause make the service read switch_widget again, so the odometer
        // stays hidden.
        host.main.resume();
        host.main.pause();
        host.run(100);
        assertEquals(View.GONE, s.odometerView.getVisibility());
    }
}
