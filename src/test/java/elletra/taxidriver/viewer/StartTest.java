/*
 * Launches the app with no login settings and checks the title shown before login. It also checks
 * that NotificationService was created and put in the foreground, and counts the broadcasts sent
 * during start. It then feeds one GPS fix through the shadow LocationManager and polls until the
 * foreground notification's text shows its coordinates.
 */
package elletra.taxidriver.viewer;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsWithTitleAndForegroundService() {
        // Empty database: no login has happened yet.
        Host host = new Host().start();
        // Half a second of looper time gives Host.serve the chance to build the started service
        // and answer its permission request before the checks.
        host.run(500);

        TextView title = host.main.get().findViewById(R.id.textTitle);
        assertEquals(" Подключитесь к системе!", title.getText().toString());
        assertNotNull("service created", host.service);
        assertNotNull("foreground notification", shadowOf(host.service.get()).getLastForegroundNotification());
        assertTrue("SERVICE_STARTED sent", Host.broadcasts(BaseActivity.SERVICE_STARTED) > 0);
        // GPS starts once, when the service's permission request is answered
        assertEquals(1, Host.broadcasts(NotificationService.NOTIFY_GPS_ON));

        // the notification follows the last fix
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.6);
        fix.setAccuracy(5);
        // The fix is given a non-zero elapsed time along with its position and accuracy.
        fix.setElapsedRealtimeNanos(1_000_000_000L);
        shadowOf((LocationManager) host.service.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The notification text is expected as "(latitude, longitude)", so 55.75 and 37.6 give
        // "(55.75, 37.6)".
        assertTrue(host.runUntil(() -> "(55.75, 37.6)".equals(String.valueOf(shadowOf(host.service.get())
                .getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT))), 30000));
        host.stop();
    }
}
