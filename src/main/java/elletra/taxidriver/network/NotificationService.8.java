package elletra.taxidriver.network;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.flipdigit.lib.Flipmeter;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.viewer.ActivityMain;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground side of the taxometer: receives location and GPS status callbacks, keeps the tax,
 * wait and sound timers, and drives widget updates. Timers and state are static, so the static
 * start/stop methods work without an instance.
 */
public class NotificationService extends Service implements TextToSpeech.OnInitListener, LocationListener,
        GpsStatus.Listener {
    /**
     * Replaced on every start, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private static Timer mTaxTimer = new Timer();
    private static TaxTimerTask mTaxTimerTask;
    private static Timer mTaxWaitTimer = new Timer();
    private static TaxWaitTimerTask mTaxWaitTimerTask;

    private static Timer mPlayTimer = new Timer();
    private static PlayTimerTask mPlayTimerTask;

    public static int timer_add_btn;
    public static int GPS = 0;
    /**
     * Taxometer state as used here: 1 running, 2 paused. Any other value makes TAXO_Start open a
     * new track.
     */
    public static int TAXO_STATE = 0;

    RelativeLayout checkView;
    private TextView distance;
    private TextView kmh;
    private Flipmeter odometer;
    private TextView road;
    private TextView time_all;
    private FrameLayout view_check;
    private TextView wait;
    boolean isShowWidget = false;

    class PlayTimerTask extends TimerTask {
    @Override
    public void run() {
        VarApplication.PlayQueue();
    }
}

    static class TaxWaitTimerTask extends TimerTask {
        @Override
        public void run() {
            CalculateTaxWaitTime();
        }
    }

    static class TaxTimerTask extends TimerTask {
        @Override
        public void run() {
            CalculateTaxTime();
        }
    }

    /**
     * Call stopTaxTimer before calling this again. Otherwise the old Timer keeps ticking alongside
     * the new one.
     */
    public static void startTaxTimer() {
        VarApplication.gps_log("--> Service :: startTaxTimer()");
        mTaxTimer = new Timer();
        mTaxTimerTask = new TaxTimerTask();
        // First tick runs at once, then every 1000 ms at a fixed rate. After a delay, missed ticks
        // run back to back to catch up.
        mTaxTimer.scheduleAtFixedRate(mTaxTimerTask, 0, 1000);
    }
    public static void startTaxWaitTimer() {
        VarApplication.gps_log("--> Service :: startTaxWaitTimer()");
        mTaxWaitTimer = new Timer();
        mTaxWaitTimerTask = new TaxWaitTimerTask();
        mTaxWaitTimer.scheduleAtFixedRate(mTaxWaitTimerTask, 0, 1000);
    }

    public static void stopTaxTimer() {
        if (mTaxTimer!=null) try {
            mTaxTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The state must be 2 before the timer stops. TAXO_Start checks for 2 to resume the same
     * tracks instead of opening a new one.
     */
    public static void TAXO_Pause() {
        VarApplication.log("TAXO_Pause() LAST taxo_state = "+StateName(TAXO_STATE));
        TAXO_STATE = 2;
        stopTaxTimer();
        if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
            VarApplication.PlaySound(R.raw.g_16, false, "TAXO_Pause");
        } else {
            VarApplication.PlaySound(R.raw.complete, false, "TAXO_Pause");
        }

        if (VarApplication.summary_track!=null) VarApplication.summary_track.setTrack_status(2);
        // current_track is read without a null check, so it must be set before pausing.
        VarApplication.current_track.setTrack_status(2);

        SaveCurrentTrackToDatabase(2);
        sendTaxometerUpdateBut(VarApplication.context);
        BaseActivity.sendInfoTaxometer(VarApplication.context);

    }

    /**
     * Sets the sended flag on the track, then persists it. Returns the result of updateTrack.
     */
    public static boolean SaveCurrentTrackToDatabase(int sended) {
        VarApplication.current_track.setSended(sended);
        return VarApplication.ds_track.updateTrack(VarApplication.current_track);
    }
    public static boolean SaveSummaryTrackToDatabase(int sended) {
        VarApplication.summary_track.setSended(sended);
        return VarApplication.ds_track.updateTrack(VarApplication.summary_track);
    }

    public void startPlayTimer() {
        VarApplication.gps_log("--> Service :: startTimer()");
        mPlayTimer = new Timer();
        mPlayTimerTask = new PlayTimerTask();
        // Drains the sound queue once per second.
        mPlayTimer.scheduleAtFixedRate(mPlayTimerTask, 0, 1000);
    }

    /**
     * The counters grow on every run. driver_join goes out only while the socket is connected.
     */
    static class ReconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            VarApplication.sock_connect_count++;
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_count_tx++;
            if (mSocket!=null && mSocket.connected()) {
                mSocket.emit(
                        "driver_join",
                        VarApplication.ds_main_settings.getConf("client_key", ""),
                        VarApplication.MainVer,
                        VarApplication.MainOperator,
                        VarApplication.MainMODEL
                );
            }
        }
    }
    private static Timer mReconnectTimer = new Timer();
    private static ReconnectTimerTask mReconnectTimerTask;
    public static void startReonnect() {
        VarApplication.gps_log("--> Service :: startAlreadyConnect()");
        mReconnectTimer = new Timer();
        mReconnectTimerTask = new ReconnectTimerTask();
        // One-shot run after 5 seconds, not repeating.
        mReconnectTimer.schedule(mReconnectTimerTask, 5000);
    }


    // ******************************************************   LocationListener
    public static int gpsSatellitesFix = 0;      // количество используемы в фиксе

    public static int gpsSpeed = 0;              // speed measured by gps speed

    public static int gpsAltitude = 0;           // height refers to the vertical distance of a place above a given reference datum.
    public static int gpsBearing = 0;            // the relative direction of a body from a viewer.

    public static float gpsLastLocationAngel = 0;
    public static Location gpsLastLocation;
    public static String gpsLastLocationLa = "0.0";
    public static String gpsLastLocationLo = "0.0";
    /**
     * Seconds, compared with currentTimeMillis() / 1000.
     */
    private static long gpsTimeSendNoBase = 0; // Время последнего GPS с привязкой парков

    private static PowerManager.WakeLock mWakeLock;


    /**
     * Stops the timer even when there is no summary track. With none, nothing is emitted and no
     * update is broadcast.
     */
    public static void TAXO_Stop() {
        VarApplication.gps_log("TAXO_Stop() LAST taxo_state = "+StateName(TAXO_STATE));
        VarApplication.log("TAXO_Stop() LAST taxo_state = "+StateName(TAXO_STATE));
        stopTaxTimer();

        if (VarApplication.summary_track==null) {
            return;
        }


        // Taken before TAXO_Reset runs, and the JSON below reads from check_track.
        VarApplication.check_track = VarApplication.summary_track;
        VarApplication.check_order = VarApplication.lastOrder;


        // Keys are unquoted. Commas in the formatted cost become dots, so a cost formatted as
        // 12,50 is sent as 12.50.
        String json = "{order_id:"+VarApplication.check_track.getOrder_id()+",tarif_id:"+VarApplication.check_track.getTarif_id()+",cost:"+Utils.formatmoney.format(VarApplication.check_track.getSumCost()).replaceAll(",", ".")+"}";
        emit_tax_off(json);
        TAXO_Reset();

        sendTaxometerStop(VarApplication.context);
        sendTaxometerUpdate(VarApplication.context);
        sendTaxometerUpdateBut(VarApplication.context);

        BaseActivity.sendInfoTaxometer(VarApplication.context);
        VarApplication.ignore_gorod = false;
        VarApplication.setTariffCost("TAXO_Stop");
    }

    public static void TAXO_Start() {
        VarApplication.gps_log("TAXO_Start() LAST taxo_state = "+StateName(TAXO_STATE));
        VarApplication.log("TAXO_Start() LAST taxo_state = "+StateName(TAXO_STATE));

        // Resume from pause keeps the existing tracks and the add-button counter. Any other state
        // starts a new track in state 1.
        if (TAXO_STATE==2) {
            VarApplication.log("UnPause");
            TAXO_STATE = 1;
            if (VarApplication.current_track!=null) VarApplication.current_track.setTrack_status(1);
            if (VarApplication.summary_track!=null) VarApplication.summary_track.setTrack_status(1);
        } else {
            newTrack(1);

            timer_add_btn = 0;
            VarApplication.ds_main_settings.saveStr("add_btn_count", 0);
            VarApplication.ds_main_settings.saveStr("taxo_back", false);
        }
        // Cleared on both a fresh start and a resume.
        VarApplication.wait_timeout = 0;
        startTaxTimer();
        // Must come after the state change. The lock is held only while TAXO_STATE is 1.
        updateWakeLock();

        sendTaxometerStart(VarApplication.context);

        String current_order = "0";
        // The order id is sent only when the track belongs to lastOrder. Otherwise "0" is sent.
        // current_track must be non-null here.
        if ((VarApplication.lastOrder!=null) && (VarApplication.current_track.getOrder_id()==VarApplication.lastOrder.get_data("id", 0))) {
            current_order = VarApplication.lastOrder.get_data("id", "0");
        }

        if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
            VarApplication.PlaySound(R.raw.g_42, false, "TAXO_Start");
        } else {
            VarApplication.PlaySound(R.raw.complete, false, "TAXO_Start");
        }

        emit_tax_on(current_order, "0");
        sendTaxometerUpdate(VarApplication.context);
        sendTaxometerUpdateBut(VarApplication.context);

        BaseActivity.sendInfoTaxometer(VarApplication.context);
    }

    // Holds a partial wake lock while the taxometer runs, releases it otherwise
    private static void updateWakeLock() {
        if (TAXO_STATE == 1) {
            PowerManager powerManager = (PowerManager) VarApplication.context.getSystemService(Context.POWER_SERVICE);

            // Release the previous lock before taking a new one. Wake locks are reference-counted
            // by default, so repeated starts would otherwise stack acquisitions.
            if (mWakeLock!=null) {
                mWakeLock.release();
                mWakeLock = null;
            }

            try { mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "myapp:myapp_wakeup");
                if (mWakeLock!=null) { mWakeLock.acquire(); }
            } catch (Exception e) {e.printStackTrace();}

        } else {
            if (mWakeLock!=null) {
                mWakeLock.release();
                mWakeLock = null;
            }
        }
    }


    /**
     * Called every second, but the body runs at most once per sendgpstimenobase seconds (default
     * 15). It does nothing before the first fix. Example: with the last pass at 1000 s, the next
     * one runs at 1016 s, since the difference must exceed 15.
     */
    private static void CalculateTaxWaitTime() {

        if (gpsLastLocation==null) return;

        long timenow = System.currentTimeMillis() / 1000;

        if (timenow - gpsTimeSendNoBase > VarApplication.ds_main_settings.getConf("sendgpstimenobase", 15)) {

            gpsLastLocationLa = Utils.formatgpssend.format(gpsLastLocation.getLatitude()).replace(",", ".");
            gpsLastLocationLo = Utils.formatgpssend.format(gpsLastLocation.getLongitude()).replace(",", ".");
            gpsLastLocationAngel = gpsLastLocation.getBearing();

            // The interval is measured from the start of this pass.
            gpsTimeSendNoBase = timenow;

            // Вычисляем парк
            VarApplication.getMyPark();
            VarApplication.getMyZone();

            if (VarApplication.current_park != null) { /// Вход в парк
                // Acts only on a change of park by id. Staying inside the same park does not split
                // the track on every pass.
                if (VarApplication.last_park == null || VarApplication.last_park.getId() != VarApplication.current_park.getId()) {

                    VarApplication.log("location city");

                    // Starts a new track segment in the current state, so each park is billed on
                    // its own segment.
                    newTrack(TAXO_STATE);

                    VarApplication.last_park = VarApplication.current_park;

                    VarApplication.toast_long("По городу: "+VarApplication.current_park.getName());

                    VarApplication.gps_log("По городу: "+VarApplication.current_park.getName());
                    VarApplication.gps_park_id = VarApplication.current_park.getPark_id();
                    VarApplication.ds_main_settings.saveStr("gps_park_id", String.valueOf(VarApplication.gps_park_id));
                    VarApplication.gps_city_id = VarApplication.current_park.getCity_id();

                    // The park list is reloaded only when the city changes.
                    if (VarApplication.last_city_id != VarApplication.gps_city_id) {
                        VarApplication.ds_main_settings.saveStr("gps_city_id", String.valueOf(VarApplication.gps_city_id));
                        VarApplication.last_city_id = VarApplication.gps_city_id;
                        VarApplication.current_parks = VarApplication.getCityParks(VarApplication.gps_city_id);
                    }

                    if (VarApplication.lastOrder!=null) {
                        // The order's tariff overrides the current one only when it is positive.
                        if ( VarApplication.lastOrder.get_data("tariff",0) > 0 ) {
                            VarApplication.current_tariff = VarApplication.ds_tarif.getTarif( VarApplication.lastOrder.get_data("tariff",0) );
                        }
                    }
                    VarApplication.setTariffCost("onLocationChanged");

                    // Copies the chosen tariff onto the running segment so later GPS reports and
                    // billing use it.
                    if (VarApplication.current_track != null && VarApplication.current_tariff_cost != null) {
                        VarApplication.current_track.setTarif_id(VarApplication.current_tariff_cost.getTariff_id());
                        VarApplication.current_track.setTarif_cost_id(VarApplication.current_tariff_cost.getId());
                    }
                }

            } else {   /// На межгороде
                // gps_park_id > 0 marks "was inside a park". Zeroing it makes this branch run once
                // per exit, not on every pass.
                if (VarApplication.gps_park_id > 0) {
                    VarApplication.gps_park_id = 0;
                    VarApplication.last_park = null;
                    VarApplication.ds_main_settings.saveStr("gps_park_id", String.valueOf(VarApplication.gps_park_id));
                    VarApplication.gps_log("Переключаем на межгород");
                    VarApplication.toast_long("Переключаем на межгород");
                    VarApplication.log("location out of city");

                    newTrack(TAXO_STATE);

                    VarApplication.gps_city_id = 0;
                    // Zeroing last_city_id forces the check above to reload parks on the next city
                    // entry.
                    if (VarApplication.ds_main_settings.getConf("park_clear_on_zagorod", true)) {
                        VarApplication.last_city_id = 0;
                        if (VarApplication.current_parks != null) {
                            VarApplication.current_parks.clear();
                        }
                    }
                    if (VarApplication.lastOrder!=null) {
                        if ( VarApplication.lastOrder.get_data("tariff",0) > 0 ) {
                            VarApplication.current_tariff = VarApplication.ds_tarif.getTarif( VarApplication.lastOrder.get_data("tariff",0) );
                        }
                    }
                    // Unlike the city branch, the cost is set only when a tariff exists.
                    if (VarApplication.current_tariff!=null) {
                        VarApplication.setTariffCost("onLocationChanged");
                    } else {
                        VarApplication.debug_tax("Тариф не установлен *");
                    }
                    if (VarApplication.current_track != null && VarApplication.current_tariff_cost != null) {
                        VarApplication.current_track.setTarif_id(VarApplication.current_tariff_cost.getTariff_id());
                        VarApplication.current_track.setTarif_cost_id(VarApplication.current_tariff_cost.getId());
                    }
                }
            }

            // Summary totals take precedence over the current segment. Tariff ids always come from
            // current_track, which must then be non-null.
            if (VarApplication.summary_track != null) {
                emit_gps(gpsLastLocationLa, gpsLastLocationLo,
                        gpsAltitude, gpsSpeed, gpsSatellitesFix,
                        gpsBearing, TAXO_STATE,
                        VarApplication.current_track.getTarif_id(), VarApplication.current_track.getTarif_cost_id(),
                        Utils.formatmoney.format( VarApplication.summary_track.getSumCost() ),
                        Utils.formatdist.format( VarApplication.summary_track.getDistance() ),
                        VarApplication.gps_park_id);
            } else {
                if (VarApplication.current_track != null) {
                    emit_gps(gpsLastLocationLa, gpsLastLocationLo,
                            gpsAltitude, gpsSpeed, gpsSatellitesFix,
                             gpsBearing, TAXO_STATE,
                            VarApplication.current_track.getTarif_id(), VarApplication.current_track.getTarif_cost_id(),
                             Utils.formatmoney.format( VarApplication.current_track.getCost() ),
                             Utils.formatdist.format( VarApplication.current_track.getDistance() ),
                             VarApplication.gps_park_id);
                } else {
                    VarApplication.log("*** current_track == null ***");
                }
                // Logged whenever summary_track is null, even if current_track was sent.
                VarApplication.log("*** summary_track == null ***");
            }
        }
    }

    /**
     * Hiding and then showing rebuilds the buttons. This runs only when the widget switch is on.
     */
    public void ABR_TaxometerUpdateButtons() {
        if (VarApplication.ds_main_settings.getConf("switch_widget", false)) {
            hideButtons();
            showButtons();
        }
    }


    public void ABR_SIO_ON() {
        VarApplication.log("NotificationService ABR_SIO_ON");
        init_SIO();
        VarApplication.StopSound("ABR_SIO_ON");
    }

    public void ABR_GPS_ON() {
        VarApplication.log("NotificationService ABR_GPS_ON");
        init_GPS();
    }

    public void ABR_TaxometerUpdate() {
        if (VarApplication.ds_main_settings.getConf("switch_widget", false)) {
            try {

                if (VarApplication.summary_track != null) {
                    // The odometer takes whole hundredths: 123.456 becomes 12346.
                    odometer.setValue( (int) Math.round(VarApplication.summary_track.getSumTax() * 100), false);
                    kmh.setText( getString(R.string.main_kmh, String.valueOf(gpsSpeed)) );
                    road.setText( Utils.formatSeconds(VarApplication.summary_track.getRoad_time()));
                    wait.setText( Utils.formatSeconds(VarApplication.summary_track.getWait_time()) );
                    time_all.setText( Utils.formatSeconds(VarApplication.summary_track.getAll_time()));
                    distance.setText( getString(R.string.main_km, Utils.formatdist_short.format(VarApplication.summary_track.getDistance())) );
                } else if (VarApplication.current_track != null) {
                    odometer.setValue( (int) Math.round(VarApplication.current_track.getSumTax() * 100), false);
                    kmh.setText( getString(R.string.main_kmh, String.valueOf(gpsSpeed)) );
                    road.setText( Utils.formatSeconds(VarApplication.current_track.getRoad_time()));
                    wait.setText( Utils.formatSeconds(VarApplication.current_track.getWait_time()) );
                    time_all.setText( Utils.formatSeconds(VarApplication.current_track.getAll_time()));
                    distance.setText( getString(R.string.main_km, Utils.formatdist_short.format(VarApplication.current_track.getDistance())) );
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void ABR_TaxometerStart() {
        VarApplication.log("NotificationService ABR_TaxometerStart");
    }

    public void ABR_TaxometerStop() {
        VarApplication.log("NotificationService ABR_TaxometerStop");
        if (VarApplication.check_order!=null) {
            // With an order present, the check shows only for status "complite". With no order, it
            // always shows.
            if (!VarApplication.check_order.get_data("status").equals("complite")) { return; }
        }

        // The roll animation plays only while the widget is visible. checkView is shown either
        // way.
        if (isShowWidget) {
            view_check.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.roll);
            view_check.startAnimation(animation);
        }
        checkView.setVisibility(View.VISIBLE);
        ActivityMain.holderCheck.show();

    }

    public void ABR_ShowWidget() {
        isShowWidget = true;
        showWidgetIfNeed();
    }

    public void ABR_HideWidget() {
        isShowWidget = false;
        showWidgetIfNeed();
    }

    public void ABR_Online(Intent i) {
        VarApplication.log("NotificationService ABR_Online");
    }

    @Override
    public void onLocationChanged(Location location) {
        if (VarApplication.ds_main_settings.getConf("debug_gps", 0) == 1) {
            VarApplication.debug_gps(
                "GS: "+ Utils.formatgpssend.format(location.getLatitude()) +", "+ Utils.formatgpssend.format(location.getLongitude()) +
                    " ALT: "+ Math.round(location.getAltitude()) +
                    " SP: "+ Math.round((location.getSpeed() * 36) / 10) +" km/h"+
                    " Bearing:"+ Math.round(location.getBearing()) +
                    " AC:"+ location.getAccuracy()
                );
        }

        onNewLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
            VarApplication.log("onStatusChanged " + provider + " " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        VarApplication.log("onProviderEnabled " + provider);
        // Set for any provider, not only GPS.
        GPS = 1;
    }

    @Override
    public void onProviderDisabled(String provider) {
        VarApplication.log("onProviderDisabled " + provider);
        GPS = 0;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        VarApplication.log("onGpsStatusChanged " + event);
    }

}
