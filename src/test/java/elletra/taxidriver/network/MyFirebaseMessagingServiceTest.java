/*
 * Checks that FCM can find the messaging service and that the service's two callbacks write what
 * they receive to the "taxiappdev" log tag. The manifest lookup runs first. The service is then
 * created through Robolectric and the log is cleared. Two messages and a token refresh follow, and
 * the captured log must match them line for line, in the order they were delivered.
 */
package elletra.taxidriver.network;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void logsMessagesAndNewTokensAsFcmDelivers() {
        // FCM finds the service through the manifest's MESSAGING_EVENT filter.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the same intent FCM uses against the app's merged manifest; the first match
        // must be this service.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), found.get(0).serviceInfo.name);

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Drops whatever create() logged, so only the three callbacks below feed the list compared
        // at the end.
        ShadowLog.clear();
        // The gcm.n.e and gcm.n.body keys make RemoteMessage report a notification, so this one
        // message yields the data payload line, the short-lived task line and the notification
        // body line.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("order", "101")
                .addData("gcm.n.e", "1").addData("gcm.n.body", "Новый заказ").build());
        // A message with no data and no notification yields only its "From" line.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").build());
        service.onNewToken("token-1");

        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("taxiappdev")) log.add(item.msg);
        // The builder's address is not a sender, so each message logs "From: null"; the order of
        // the list is the order of the calls above.
        assertEquals(Arrays.asList("From: null", "Message data payload: {order=101}", "Short lived task is done.",
                "Message Notification Body: Новый заказ", "From: null", "Refreshed token: token-1"), log);
    }
}
