/*
 * Receives Firebase Cloud Messaging callbacks and logs each incoming message's sender, data
 * payload and notification body through VarApplication.log. A refreshed registration token is
 * logged and then passed to sendRegistrationToServer. sendNotification builds a sound-enabled
 * notification that opens ActivityMain when tapped, and creates its channel first on Android 8.0
 * and later.
 */
package elletra.taxidriver.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.viewer.ActivityMain;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        VarApplication.log("From: " + remoteMessage.getFrom());

        // The data map and the notification block are checked separately, because a message may
        // carry either, both or neither; only a non-empty data map leads to handleNow.
        if (remoteMessage.getData().size() > 0) {
            VarApplication.log("Message data payload: " + remoteMessage.getData());
            handleNow();
        }

        // getNotification returns null for data-only messages, so this guard keeps the body read
        // from failing on them.
        if (remoteMessage.getNotification() != null) {
            VarApplication.log("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Firebase calls this when a registration token is first issued and whenever it is rotated.
     */
    @Override
    public void onNewToken(String token) {
        VarApplication.log("Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
    }

    private void handleNow() {
        VarApplication.log("Short lived task is done.");

    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, ActivityMain.class);
        // CLEAR_TOP closes any activities above an existing ActivityMain instead of stacking a new
        // copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.my_car_green)
                        .setContentTitle(getString(com.rm.rmswitch.R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a registered channel; registering the same id again on
        // later calls is accepted by the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one rather than add
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
