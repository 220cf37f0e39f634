// Stand-in of the Android host for tests and the start command: under Robolectric it does what the device does
// for the app. It grants the location permission and answers the app's requests for it, plays sounds (300 ms
// each), launches ActivityMain, creates the services and opens the screens that the app starts, and runs the main
// looper while the app's own threads (socket, timers) work.
// With a DispatchServer it first writes the account settings that the login would have left, pointing the app
// at the stand-in on this machine.
package elletra.taxidriver.standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.viewer.ActivityMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<ActivityMain> main;
    public ServiceController<NotificationService> service;
    public final List<Activity> opened = new ArrayList<>();
    // Intents without a component (e.g. the installer's), handed to the system
    public final List<Intent> handed = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;

    /** The settings a login leaves: the account, and the dispatch host and port of the stand-in. */
    public static void login(DispatchServer server) {
        VarApplication.ds_main_settings.saveStr("host", "localhost");
        VarApplication.ds_main_settings.saveStr("udp_port", server.port());
        VarApplication.ds_main_settings.saveStr("client_key", "driver-key-7");
        VarApplication.ds_main_settings.saveStr("client_id", 7);
        VarApplication.ds_main_settings.saveStr("driver_id", 3);
        VarApplication.ds_main_settings.saveStr("car_id", 12);
        VarApplication.ds_main_settings.saveStr("account_title", "A12");
        VarApplication.ds_main_settings.saveStr("authorized", "1");
        VarApplication.ds_main_settings.saveStr("currency", "руб");
    }

    /** Launches ActivityMain as the launcher does and runs what it starts. */
    public Host start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Every media source gets a 300 ms duration and no preparation delay, whatever the file
        // holds. On a device, each sound plays for its own length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        run(0);
        return this;
    }

    /** Runs the main looper for ms milliseconds of real time, doing the host's part as it goes. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs until the app has joined the dispatch server (sock_authorized "1"); false after 30 s. */
    public boolean joined() {
        return runUntil(() -> VarApplication.ds_main_settings.getConf("sock_authorized", "").equals("1"), 30000);
    }

    /** Runs until the condition holds (true) or ms have passed (false). */
    public boolean runUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            serve();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return done.getAsBoolean();
    }

    /** How many broadcasts with this action the app has sent so far; its own threads may send meanwhile. */
    public static int broadcasts(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (sent) {   // a synchronized list
            return (int) sent.stream().filter(i -> action.equals(i.getAction())).count();
        }
    }

    private void serve() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            // Only the first start of NotificationService is built. Later starts of it, and starts
            // of any other service, are dropped, whereas Android passes each start to the running
            // service's onStartCommand and starts other services too.
            if (service == null && intent.getComponent().getClassName().equals(NotificationService.class.getName())) {
                service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
            }
        }
        while ((intent = shadow.getNextStartedActivity()) != null) {
            // Intents with no component are only collected, whereas Android would resolve them to
            // a matching activity.
            if (intent.getComponent() == null) {
                handed.add(intent);
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                if (cls != ActivityMain.class || main == null) {
                    opened.add(Robolectric.buildActivity(cls, intent).setup().get());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Android answers each permission request, also for permissions already granted.
        ShadowActivity.PermissionsRequest asked = main == null ? null : shadowOf(ActivityMain.getInstance()).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            ActivityMain.getInstance().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);   // PERMISSION_GRANTED is 0
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() {
        if (service != null) service.destroy();
        if (main != null) main.pause().stop().destroy();
    }
}
