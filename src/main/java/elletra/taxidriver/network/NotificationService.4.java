package elletra.taxidriver.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;

import elletra.economl.viewer.R;
import elletra.taxidriver.flipdigit.lib.FlipmeterSpinner;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.ActivityDialog;
import elletra.taxidriver.viewer.ActivityMain;
import io.socket.client.Socket;
import java.util.Locale;
import java.util.Timer;
import org.osmdroid.util.GeoPoint;

/**
 * Foreground-side service that keeps GPS state in static fields, counts track distance, saves
 * track points, speaks through TTS and drives the overlay widget. Other classes read these statics
 * directly.
 */
public class NotificationService extends Service implements TextToSpeech.OnInitListener, LocationListener, GpsStatus.Listener {

    private static Location mLocation;
    private static NotificationManager mNotificationManager;
    private static Socket mSocket;

    public static final String NOTIFY_STOP = NotificationService.action_prefix + "NOTIFY_STOP";
    public static final String NOTIFY_SHOW_WIDGET = NotificationService.action_prefix + "NOTIFY_SHOW_WIDGET";
    public static final String NOTIFY_HIDE_WIDGET = NotificationService.action_prefix + "NOTIFY_HIDE_WIDGET";
    public static final String NOTIFY_ONLINE = NotificationService.action_prefix + "NOTIFY_ONLINE";

    public static TextToSpeech mTTS;

    private static Timer mPlayTimer = new Timer();
    public static GeoPoint currentLocation;
    public static boolean ready = false;
    public static int timer_wait_gps = 0;
    public static boolean gpsFirstFix = true;
    public static Location gpsLastLocation;
    public static Location gpsLastLocationBad;
    public static boolean gpsLastLocation_bad = false;
    private static float gpsDistance = (float) 0;
    public static int gpsAccuracy = 0;
    /**
     * Threshold in km/h that separates driving from waiting, for both distance counting and the
     * point save interval.
     */
    public static int minSpeed = 3;
    public static int gpsSpeed = 0;
    public static int gpsAltitude = 0;
    public static int gpsBearing = 0;
    public static int gpsLastBearing = 0;
    public static long gpsPointSaveTime = (long) 0;

    /**
     * Each sender broadcasts a bare action string. The service's receiver reacts to it.
     */
    public static void sendTaxometerStop(Context _context) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_STOP);
        _context.sendBroadcast(intent);
    }

    public static void sendShowWidget(Context _context) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_SHOW_WIDGET);
        _context.sendBroadcast(intent);
    }

    public static void sendHideWidget(Context _context) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_HIDE_WIDGET);
        _context.sendBroadcast(intent);
    }

    /**
     * order_id defaults to "0" when the order has no id.
     */
    public static void sendOnline(Context _context, ObjectModel order) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_ONLINE);
        intent.putExtra("order_id", order.get_data("id", "0"));
        intent.putExtra("order_text", order.toString());
        _context.sendBroadcast(intent);
    }


    private BroadcastReceiver receiver;

    private FlipmeterSpinner widget_flipmeter_spinner_1000k,
            widget_flipmeter_spinner_100k,
            widget_flipmeter_spinner_10k,
            widget_flipmeter_spinner_1k,
            widget_flipmeter_spinner_100,
            widget_flipmeter_spinner_10,
            widget_flipmeter_spinner_1;
    private LinearLayout view_kmh, view_distance, view_time_wait, view_time_road, view_time_all;
    private TextView kmh, distance;

    boolean isShowWidget = false;
    RelativeLayout odometerView, menuView;

    @Override
    public void onCreate() {
        VarApplication.log("--> Service :: onCreate");
        VarApplication.gps_log("--> Service :: onCreate()");
        // The flag is reset to 0 on every start. Any start that does not find it at 1 is logged as
        // a restart after abnormal termination.
        if (VarApplication.ds_main_settings.getConf("normal_service_exit", 0) == 1) {
            VarApplication.ds_main_settings.saveStr("normal_service_exit", 0);
        } else {
            VarApplication.gps_log("--> Service ::  Запуск после аварийного завершения сервиса");
            VarApplication.debug_tax("--> Service ::  Запуск после аварийного завершения сервиса");
        }

        final Intent service = new Intent(getApplicationContext(), NotificationService.class);
        startService(service);

        VarApplication.debug_gps("GPS: get from PlayServices");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "channel_01" must match the one
        // given to the builder in getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(com.rm.rmswitch.R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("channel_01", name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        ready = true;

        VarApplication.context = getApplicationContext();
        startReciver();
        init_Views();
        sendTaxometerUpdateBut(VarApplication.context);
        startPlayTimer();

        ActivityMain.getInstance().requestLocationPermissions();

        // Speech rate and pitch can be set now. The Russian language is set in onInit, once the
        // engine reports it is ready.
        mTTS = new TextToSpeech(VarApplication.context, this);
        mTTS.setSpeechRate(1.7f);
        mTTS.setPitch(0.7f);

        BaseActivity.sendServiceStarted(VarApplication.context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VarApplication.log("Service started");
        // The system will not recreate the service by itself after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public IBinder onBind(Intent intent) {
        VarApplication.gps_log("--> Service :: onBind()");
        VarApplication.log("in onBind()");
        // Binding is not supported. Clients talk to the service through broadcasts and statics.
        return null;
    }

    @Override
    public void onDestroy() {
        VarApplication.log("NotificationService Stopped.");
        VarApplication.gps_log("--> Service :: onDestroy()");
        // Cleared first so code reading the flag stops treating the service as running during
        // teardown.
        ready = false;
        if (mSocket != null) mSocket.disconnect();
        if (receiver != null) {
            // The receiver is unregistered once and the field nulled so a second onDestroy does
            // not unregister it again.
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (mPlayTimer != null) mPlayTimer.cancel();
        stopTaxTimer();
        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
        }
        super.onDestroy();
    }

    private static Notification getNotification() {
        final Intent intent = new Intent(VarApplication.context, NotificationService.class);
        final String text = Utils.getLocationText(mLocation);

        // Marks the intent as coming from the notification.
        intent.putExtra("elletra.taxidriver.network.started_from_notification", true);

        PendingIntent pendingIntent = null;

        // From Android 12 a PendingIntent needs an explicit mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(VarApplication.context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(VarApplication.context, 0, new Intent(VarApplication.context, ActivityMain.class), 0);
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(VarApplication.context, "channel_01")
                .addAction(R.drawable.dealcar, "Развернуть", pendingIntent)
                .setContentIntent(pendingIntent)
                .setContentText(text)
                .setContentTitle(Utils.getLocationTitle(VarApplication.context))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.dealcar)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_01");
        }

        return builder.build();
    }


    private void onNewLocation(Location location) {

        timer_wait_gps = 0;
        mLocation = location;
        VarApplication.location_points.add(new GeoPoint(location));
        // Keeps only the 20 most recent points by dropping the oldest.
        if (VarApplication.location_points.size() > 20) {
            VarApplication.location_points.remove(0);
        }

        // Starts each fix with the flag cleared. The jump check below may set it again.
        gpsLastLocation_bad = !gpsLastLocation_bad ? false : false;
        long timestamp = System.currentTimeMillis() / 1000L;

        if (location.hasAccuracy()) {
            gpsAccuracy = Math.round(location.getAccuracy());
        } else {
            gpsAccuracy = 48;
        }

        if (location.hasSpeed()) {
            // Converts m/s to km/h by multiplying by 3.6, e.g. 10 m/s gives 360 / 10 = 36 km/h.
            // Every later speed check against minSpeed uses this km/h value.
            gpsSpeed = Math.round((location.getSpeed() * 36) / 10);
        } else {
            gpsSpeed = 0;
        }

        if (location.hasAltitude()) {
            gpsAltitude = (int) Math.round(location.getAltitude());
        } else {
            gpsAltitude = 0;
        }

        // Bearing changes only above minSpeed, so it holds the last moving value. gpsLastBearing
        // keeps the one before it.
        if (location.hasBearing() && gpsSpeed > minSpeed) {
            gpsLastBearing = gpsBearing;
            gpsBearing = Math.round(location.getBearing());
        }

        // The widget views may be null, so every view update is guarded.
        if (kmh != null) kmh.setText(getString(R.string.main_kmh, String.valueOf(gpsSpeed)));

        // A jump of more than 0.3 km since the previous fix marks the previous fix as bad
        if (gpsLastLocation != null) {
            // Distance to the previous fix in kilometres, scaled by gps_coefficient. For example,
            // 250 m with a coefficient of 1.0 gives 0.25 km, below the 0.3 threshold. Before the
            // first pair of fixes, gpsDistance keeps its previous value, starting at 0.
            gpsDistance = (location.distanceTo(gpsLastLocation) / 1000) * VarApplication.ds_main_settings.getConf("gps_coefficient", 1.0f);
            if (gpsDistance > 0.3) {
                VarApplication.debug_gps("BAD gpsDistance: " + gpsDistance);
                VarApplication.gps_log("BAD gpsDistance: " + gpsDistance);
                VarApplication.log("BAD gpsDistance: " + gpsDistance);
                gpsLastLocationBad = gpsLastLocation;
                gpsLastLocation_bad = true;
            }
        }

        // Distance is not counted while the last order matches the current track, has status
        // "arrive" and add_time_wait is on.
        boolean added_time_wait = false;
        if (VarApplication.lastOrder != null
                && VarApplication.ds_main_settings.getConf("add_time_wait", 0) == 1
                && VarApplication.lastOrder.get_data("id", 0) == VarApplication.current_track.getOrder_id()
                && VarApplication.lastOrder.get_data("status", "").equals("arrive")) {
            added_time_wait = true;
        }
        // Distance and cost grow only at or above minSpeed. Slower fixes count as standing still.
        if (gpsSpeed >= minSpeed && !added_time_wait) {
            VarApplication.current_track.setDistance(VarApplication.current_track.getDistance() + gpsDistance);

            // The summary track accumulates only while its status is 1. A non-null current_park
            // routes the distance to gorod, otherwise to zagorod.
            if (VarApplication.summary_track != null && VarApplication.summary_track.getTrack_status() == 1) {
                VarApplication.summary_track.setDistance(VarApplication.summary_track.getDistance() + gpsDistance);
                if (VarApplication.current_park != null) {
                    VarApplication.summary_track.setDistance_gorod(VarApplication.summary_track.getDistance_gorod() + gpsDistance);
                } else {
                    VarApplication.summary_track.setDistance_zagorod(VarApplication.summary_track.getDistance_zagorod() + gpsDistance);
                }
            }
            if (this.distance != null && VarApplication.summary_track != null) {
                this.distance.setText(getString(R.string.main_km, Utils.formatdist_short.format(VarApplication.summary_track.getDistance())));
            } else if (this.distance != null) {
                this.distance.setText(getString(R.string.main_km, Utils.formatdist_short.format(0)));
            }
            addCostRoad(gpsDistance);
        }

        // The first fix after start always saves a point, regardless of the save interval.
        if (gpsFirstFix) {
            gpsFirstFix = false;
            VarApplication.gps_log("--> Service :: gpsFirstFix");
            VarApplication.ds_tracker.createPoint(VarApplication.current_track.getId(), VarApplication.current_track.getSystem_track_id(), location);
        }

        // A point is saved once more than sendgpstime seconds (default 60) have passed since the
        // last save while slow, or sendgpstimeroad seconds (default 30) while moving. For example,
        // a last save at 1000 s and now 1061 s gives 61 > 60, so a point is saved.
        // gpsPointSaveTime starts at 0, so the first check passes at once.
        if (gpsSpeed < minSpeed) {
            if (VarApplication.ds_main_settings.getConf("sendgpstime", 60) < timestamp - gpsPointSaveTime) {
                gpsPointSaveTime = timestamp;
                VarApplication.gps_log("### GPS ### WAIT | deltaTime > " + VarApplication.ds_main_settings.getConf("sendgpstime", 60) + " gpsBearing=" + gpsBearing + " gpsLastBearing=" + gpsLastBearing);
                VarApplication.log("### GPS ### WAIT | deltaTime > " + VarApplication.ds_main_settings.getConf("sendgpstime", 60) + " gpsBearing=" + gpsBearing + " gpsLastBearing=" + gpsLastBearing);
                VarApplication.ds_tracker.createPoint(VarApplication.current_track.getId(), VarApplication.current_track.getSystem_track_id(), location);
            }
        } else {
            if (VarApplication.ds_main_settings.getConf("sendgpstimeroad", 30) < timestamp - gpsPointSaveTime) {
                gpsPointSaveTime = timestamp;
                VarApplication.gps_log("### GPS ### ROAD | deltaTime > " + VarApplication.ds_main_settings.getConf("sendgpstimeroad", 30) + " gpsBearing=" + gpsBearing + " gpsLastBearing=" + gpsLastBearing);
                VarApplication.log("### GPS ### ROAD | deltaTime > " + VarApplication.ds_main_settings.getConf("sendgpstimeroad", 30) + " gpsBearing=" + gpsBearing + " gpsLastBearing=" + gpsLastBearing);
                VarApplication.ds_tracker.createPoint(VarApplication.current_track.getId(), VarApplication.current_track.getSystem_track_id(), location);
            }
        }

        // Must stay after the distance calculation so the next fix measures from this one.
        gpsLastLocation = location;
        currentLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
        BaseActivity.sendGpsLocationAction(VarApplication.context);
    }

    public static void StartSIO() {
        VarApplication.log("!!! NS StartSIO");
        sendSIO_ON(VarApplication.context);
    }

    public static void StartGPS() {
        VarApplication.log("!!! NS StartGPS");
        sendGPS_ON(VarApplication.context);
    }


    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = new Locale("ru");
            int result = mTTS.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "Извините, этот язык не поддерживается");
            }
        } else {
            Log.e("TTS", "Ошибка!");
        }
    }

    private void showWidgetIfNeed() {
        // When switch_widget is off, both widget panels are hidden regardless of isShowWidget.
        // Exceptions from views that are not yet set up are caught and printed.
        if (VarApplication.ds_main_settings.getConf("switch_widget", false)) {
            try {
                if (isShowWidget) {
                    load_settings();
                    odometerView.setVisibility(View.VISIBLE);
                } else {
                    odometerView.setVisibility(View.GONE);
                    menuView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                odometerView.setVisibility(View.GONE);
                menuView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void showOnlineIfNeed(Intent intent) {
        // The online dialog opens only when both alert switches are on and the main activity is
        // not visible.
        if (VarApplication.ds_main_settings.getConf("switch_alerts", false)
                && VarApplication.ds_main_settings.getConf("switch_alert_online", false)
                && !ActivityMain.isVisible) {
            VarApplication.log("----------------->>> showOnlineIfNeed start++++");
            Intent pushNotification = new Intent(VarApplication.context, ActivityDialog.class);
            pushNotification.setClass(VarApplication.context, ActivityDialog.class);
            // Starting an activity from a service context requires a new task.
            pushNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pushNotification.putExtra("order_id", intent.getIntExtra("order_id", 0));
            pushNotification.putExtra("text", intent.getStringExtra("order_text"));
            startActivity(pushNotification);
            VarApplication.log("----------------->>> showOnlineIfNeed startActivity++++");
        }
    }

    private void back() {
        Intent intent1 = new Intent(VarApplication.context, ActivityMain.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent1);
    }

    /**
     * Each widget section is shown unless its setting is off. All sections default to visible.
     */
    private void load_settings() {
        if (VarApplication.ds_main_settings.getConf("widget_show_speed", true)) {
            view_kmh.setVisibility(View.VISIBLE);
        } else {
            view_kmh.setVisibility(View.GONE);
        }
        if (VarApplication.ds_main_settings.getConf("widget_show_distance", true)) {
            view_distance.setVisibility(View.VISIBLE);
        } else {
            view_distance.setVisibility(View.GONE);
        }
        if (VarApplication.ds_main_settings.getConf("widget_show_time_wait", true)) {
            view_time_wait.setVisibility(View.VISIBLE);
        } else {
            view_time_wait.setVisibility(View.GONE);
        }
        if (VarApplication.ds_main_settings.getConf("widget_show_time_road", true)) {
            view_time_road.setVisibility(View.VISIBLE);
        } else {
            view_time_road.setVisibility(View.GONE);
        }
        if (VarApplication.ds_main_settings.getConf("widget_show_time_all", true)) {
            view_time_all.setVisibility(View.VISIBLE);
        } else {
            view_time_all.setVisibility(View.GONE);
        }

        // tax_size (default 30) is mapped from the 0–100 range onto pixel ranges. The small sizes
        // are used for the two lowest digits.
        float tax_size = VarApplication.ds_main_settings.getConf("tax_size", 30);
        int widget_big_width = Math.round(Utils.map(tax_size, 0, 100, 75, 300));
        int widget_big_height = Math.round(Utils.map(tax_size, 0, 100, 125, 500));

        int widget_small_width = Math.round(Utils.map(tax_size, 0, 100, 40, 160));
        int widget_small_height = Math.round(Utils.map(tax_size, 0, 100, 60, 240));

        // The five higher digit spinners use the big size. The tens and ones spinners use the
        // small size.
        widget_flipmeter_spinner_1000k.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_100k.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_10k.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_1k.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_100.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_10.setLayoutParams(new LinearLayout.LayoutParams(widget_small_width, widget_small_height));
        widget_flipmeter_spinner_1.setLayoutParams(new LinearLayout.LayoutParams(widget_small_width, widget_small_height));


    }
}
