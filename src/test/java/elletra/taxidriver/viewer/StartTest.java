package elletra.taxidriver.viewer;

import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.BaseActivity;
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
        host.run(500);

        TextView title = host.main.get().findViewById(R.id.textTitle);
        assertEquals(" Подключитесь к системе!", title.getText().toString());
        assertNotNull("service created", host.service);
        assertNotNull("foreground notification", shadowOf(host.service.get()).getLastForegroundNotification());
        assertTrue("SERVICE_STARTED sent", Host.broadcasts(BaseActivity.SERVICE_STARTED) > 0);
        host.stop();
    }
}
