package elletra.taxidriver.network;
import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.ActivityMain;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.net.URISyntaxException;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service implements TextToSpeech.OnInitListener,
        LocationListener, GpsStatus.Listener {


    private LocationManager lmgr;

    /**
     * Static, so every instance of the service shares one socket, and init_SIO replaces it.
     */
    static private Socket mSocket = null;


    /**
     * These action strings must match the filter in startReciver, or the broadcasts sent below
     * reach no handler.
     */
    public static final String NOTIFY_SIO_ON = action_prefix + "NOTIFY_SIO_ON";
    public static final String NOTIFY_GPS_ON = action_prefix + "NOTIFY_GPS_ON";
    public static final String NOTIFY_UPDATE_BUT = action_prefix + "NOTIFY_UPDATE_BUT";
    public static final String NOTIFY_UPDATE = action_prefix + "NOTIFY_UPDATE";

    public static final String NOTIFY_ICON_UPDATE = action_prefix + "NOTIFY_ICON_UPDATE";
    public static final String NOTIFY_START = action_prefix + "NOTIFY_START";
    public static final String NOTIFY_STOP = action_prefix + "NOTIFY_STOP";
    public static final String NOTIFY_SHOW_WIDGET = action_prefix + "NOTIFY_SHOW_WIDGET";
    public static final String NOTIFY_HIDE_WIDGET = action_prefix + "NOTIFY_HIDE_WIDGET";
    public static final String NOTIFY_ONLINE = action_prefix + "NOTIFY_ONLINE";

    /**
     * Copied from the current track's status. 0 when there is no track; any other value restarts
     * the taximeter timer in init_GPS.
     */
    public static int TAXO_STATE = 0;


    /**
     * Written from the GNSS callback on API 24 and above only.
     */
    public static int gpsSatellites = 0;
    /**
     * Number of satellites in the latest status that were used in the position fix.
     */
    public static int gpsSatellitesFix = 0;


    private BroadcastReceiver receiver;


    /**
     * Without fine or coarse location permission this returns at once. Then neither GPS nor the
     * taximeter state restore nor the wait timer starts.
     */
    private void init_GPS() {

        // запускаем GPS
        if (
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED

                        &&
                        ActivityCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED


        ) {
            return;
        }


        lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // GPS updates come at most every 1000 ms and only after a move of at least 1 metre.
        lmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);

        // registerGnssStatusCallback exists only from API 24. Below that, gpsSatellites and
        // gpsSatellitesFix keep their last values, 0 from the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // if Build.VERSION.SDK_INT < Build.VERSION_CODES.N API throw an error
            lmgr.registerGnssStatusCallback(new GnssStatus.Callback() {

                @Override
                public void onStarted() {
                    super.onStarted();
                    VarApplication.log("GnssStatus onStarted");
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    VarApplication.log("GnssStatus onStopped");
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    super.onFirstFix(ttffMillis);
                    VarApplication.log("GnssStatus onFirstFix: " + ttffMillis);
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    super.onSatelliteStatusChanged(status);

                    gpsSatellites = status.getSatelliteCount();
                    // Reset before counting so the value reflects only this status report. For
                    // example, 12 visible satellites with 7 used in the fix give 12 and 7.
                    gpsSatellitesFix = 0;

                    for (int i = 0; i < gpsSatellites; i++) {
                        if (status.usedInFix(i)) gpsSatellitesFix++;
                    }
                }

            });
        }

        // Restores the taximeter from the saved track. A nonzero status resets wait_timeout to 0
        // before the running timer starts again.
        if (VarApplication.current_track != null) {
            TAXO_STATE = VarApplication.current_track.getTrack_status();
            if (TAXO_STATE != 0) {
                VarApplication.wait_timeout = 0;
                startTaxTimer();
            }
        } else {
            TAXO_STATE = 0;
        }

        // The wait timer starts whether or not a track was restored.
        startTaxWaitTimer();

    }


    private Emitter.Listener onNewMessage = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {

            // Every handled event records the receive count and the time of the last one, in epoch
            // milliseconds. already_connected, driver_gps_tracker and timeout errors leave them
            // unchanged.
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();

            // The payload must be a JSONObject with username and message. If either field is
            // missing, the handler ends without logging.
            JSONObject data = (JSONObject) args[0];
            String username;
            String message;
            try {
                username = data.getString("username");
                message = data.getString("message");

                VarApplication.log(username + " " + message);

            } catch (JSONException e) {
                return;
            }
        }
    };


    private Emitter.Listener onChatMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: chat_send_message");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();

            ObjectModel data = new ObjectModel();
            data.add_json_str(args[0].toString());

            addChatMassage(data, true);


        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: disconnect");

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();

            BaseActivity.sendDisconnectAction(VarApplication.context);

        }
    };

    private Emitter.Listener onAlreadyConnected = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: already_connected");


            // already_connected starts a reconnect and does not count as a received command.
            startReonnect();


        }
    };


    private Emitter.Listener onGpsTracker = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            VarApplication.debug_sio("SIO: driver_gps_tracker");
            // удаляем точки
            long track_id = Long.parseLong(args[0].toString());
            VarApplication.ds_track.deleteTrack(track_id);


        }
    };


    private Emitter.Listener onJoined = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {

            VarApplication.debug_sio("SIO: driver_joined");

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();

            VarApplication.log("onJoined");
            BaseActivity.sendConnectAction(VarApplication.context);


        }
    };


    private Emitter.Listener onDriverParkStock = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: driver_park_stock");

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();


        }
    };


    private Emitter.Listener onUpdateNow = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: update_now");


            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();


            (new DownloadNewVersion()).execute();
        }
    };


    private Emitter.Listener onNeedUploadDebug = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: need_upload_debug");

            ActivityMain.getInstance().uploadFile();

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();

        }
    };

    private Emitter.Listener onInfo = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            VarApplication.debug_sio("SIO: info");

            VarApplication.gps_log(">>> event info " + args[0].toString());
            VarApplication.log(">>> event info " + args[0].toString());

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();
            // The second argument is optional; when it is absent, an empty string is shown in its
            // place.
            if (args.length > 1) {
                show_message(args[0].toString(), args[1].toString(), false);
            } else {
                show_message(args[0].toString(), "", false);
            }

        }
    };


    private Emitter.Listener onNeedConfigReload = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: driver_need_config_reload");
            // Only sets a flag in settings; the reload itself happens wherever need_reload is
            // read.
            VarApplication.ds_main_settings.saveStr("need_reload", 1);

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();

        }
    };


    private Emitter.Listener onDriverInfo = new Emitter.Listener() {  // driver_error
        @Override
        public void call(final Object... args) {

            VarApplication.debug_sio("SIO: driver_error OR driver_info");

            VarApplication.log("onDriverInfo >>> " + args[0].toString());

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();

            try {
                JSONObject data = new JSONObject(args[0].toString());


                int error = data.getInt("error");

                String message = data.getString("message");


                // Error codes: 100 and 120 drop the selected order and replace the server text.
                // 101–105 and 116 concern one order and normally return without showing anything.
                // Any other code keeps the server message and falls through to the error display
                // below.
                switch (error) {
                    case 100:
                        message = "Ошибка заказа";
                        if (VarApplication.selectedOrder != null) {
                            VarApplication.selectedOrder = null;
                        }
                        ;
                        break;
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 116:

                        // ошибка по конкретному заказу: убираем его, а при сбое разбора показываем ошибку
                        try {


                            // The metadata field holds JSON as a string, so it is parsed a second
                            // time to reach order_id.
                            JSONObject meta = new JSONObject(data.getString("metadata"));
                            int order_id = meta.getInt("order_id");

                            ObjectModel order = new ObjectModel();
                            order.set_data("id", order_id);

                            // Selected and last order are checked separately. When both carry this
                            // id, deleteOrder runs twice.
                            if (VarApplication.selectedOrder != null) {
                                if (VarApplication.selectedOrder.get_data("id", 0) == order_id) {
                                    VarApplication.deleteOrder(order_id, 14);
                                    VarApplication.debug_tax("Удаление выбранного заказа из-за ошибки");
                                }
                            }
                            if (VarApplication.lastOrder != null) {
                                if (VarApplication.lastOrder.get_data("id", 0) == order_id) {
                                    VarApplication.deleteOrder(order_id, 14);
                                    VarApplication.debug_tax("Удаление текущего заказа из-за ошибки");
                                }
                            }

                            // The stored last_order entry is removed whether or not either
                            // in-memory order matched.
                            VarApplication.ds_objects.deleteObject("last_order", order);

                            // This return skips the error title, message and broadcast below, so a
                            // per-order error whose metadata parses is handled without telling the
                            // driver.
                            return;

                        } catch (Exception ee) {
                            ee.printStackTrace();
                            message = "";
                        }

                        break;

                    case 120:
                        message = "Пополните счет";
                        if (VarApplication.selectedOrder != null) {
                            VarApplication.selectedOrder = null;
                        }
                        ;
                        // switch_sound chooses which of two sound resources plays for a low
                        // balance.
                        if (VarApplication.ds_main_settings.getConf("switch_sound", true))
                            VarApplication.PlaySound(R.raw.g_25, false, "onDriverInfo");
                        else
                            VarApplication.PlaySound(R.raw.s_29, false, "onDriverInfo");
                        break;

                    default:

                }


                // Order sounds are muted, and the error is written to settings before the
                // broadcast is sent.
                VarApplication.play_order_sound = false;
                VarApplication.ds_main_settings.saveStr("error_title", "Ошибка " + error);
                VarApplication.ds_main_settings.saveStr("error_msg", message);
                VarApplication.ds_main_settings.saveStr("error_type", "0");
                VarApplication.debug_tax("Ошибка " + error + ". " + message + ". " + "0");

                BaseActivity.sendMessageAction(VarApplication.context);


            } catch (

                    JSONException e) {
                e.printStackTrace();
            }


        }
    };


    private Emitter.Listener onError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            VarApplication.debug_sio("SIO: error");


            // Timeout errors are matched by exact text. They are neither counted as received nor
            // shown, so a dropped link stays silent while reconnection runs.
            if (args[0].equals("io.socket.client.SocketIOException: timeout")) {
                // таймаут связи не показываем
            } else {

                VarApplication.cmd_count_rx++;
                VarApplication.cmd_last_rx = (new Date()).getTime();

                if (args.length > 1) {
                    VarApplication.log("ERROR ----- " + args[0].toString() + "  ...   " + args[1].toString());
                    show_message(args[0].toString(), args[1].toString(), true);
                } else {
                    VarApplication.log("ERROR ----- " + args[0].toString());
                    show_message(args[0].toString(), "", true);
                }

            }

        }
    };


    private Emitter.Listener onWho = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: who");

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();
            // The online count is stored only when show_online_users is "1". Otherwise the
            // previous value stays.
            if (VarApplication.ds_main_settings.getConf("show_online_users", "0").equals("1"))
                VarApplication.whoonline_count = (String) args[0].toString();

        }
    };


    private Emitter.Listener onNeedCarSelect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: need_car_select");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();

            VarApplication.log("onNeedCarSelect");
            BaseActivity.sendNeedCarSelectAction(VarApplication.context);

        }
    };


    private void init_SIO() {

        // The socket is built only when a positive udp_port is configured. Otherwise mSocket keeps
        // whatever value it already had.
        if (VarApplication.ds_main_settings.getConf("udp_port", 0) > 0) {
            try {

                // SSL
                mSocket = IO.socket("https://" + VarApplication.ds_main_settings.getConf("host", "127.0.0.1") +
                        ":" + VarApplication.ds_main_settings.getConf("udp_port", "3000"));


            } catch (URISyntaxException e) {

            }
            // 10-second connect timeout. After a drop the client retries automatically every 5
            // seconds.
            mSocket.io().timeout(10000);


            mSocket.io().reconnection(true);
            mSocket.io().reconnectionDelay(5000);


            mSocket.connect();

            mSocket.on("new message", onNewMessage);

            mSocket.on("get_chat_rooms", onChatRooms);
            mSocket.on("get_chat_room_messages", onChatRoomMessages);
            mSocket.on("chat_send_cb", onChatSendCB);
            mSocket.on("chat_send_message", onChatMessage);
            mSocket.on("chat_add_client_to_group", onChatAddClient);


            mSocket.on("balance", onBalance);
            mSocket.on("info", onInfo);

            mSocket.on("driver_tech_state", onTechState);
            mSocket.on("driver_call_robo", onCallRobo);

            // driver_info and driver_error share one handler, which reads the same error and
            // message fields from both.
            mSocket.on("driver_info", onDriverInfo);
            mSocket.on("driver_error", onDriverInfo);

            mSocket.on("error", onError);


            mSocket.on("who", onWho);


            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);

            mSocket.on("disallowlogin", onDisallowLogin);
            mSocket.on("driver_joined", onJoined);

            // Regular and online order lists go to the same handler.
            mSocket.on("driver_jorder", onJorder);
            mSocket.on("driver_mytarif", onMytarif);
            mSocket.on("driver_jorder_online", onJorder);

            mSocket.on("driver_order_cancel", onOrderCancel);
            mSocket.on("driver_order_delete", onOrderDelete);
            mSocket.on("driver_order_accept", onOrderAccept);
            mSocket.on("driver_order_arrive", onOrderArrive);
            mSocket.on("driver_order_ride", onOrderRide);
            mSocket.on("driver_order_complete", onOrderComplete);
            mSocket.on("jparks", onJparks);
            mSocket.on("driver_park_stock", onDriverParkStock);

            mSocket.on("driver_car_status", onCarStatus);

            mSocket.on("update_now", onUpdateNow);
            mSocket.on("need_update", onNeedUpdate);
            mSocket.on("need_upload_debug", onNeedUploadDebug);
            mSocket.on("need_car_select", onNeedCarSelect);


            mSocket.on("driver_need_config_reload", onNeedConfigReload);
            mSocket.on("already_connected", onAlreadyConnected);
            mSocket.on("driver_gps_tracker", onGpsTracker);


            // These config events carry nothing used here. Each only sets the need_reload flag,
            // like driver_need_config_reload.
            mSocket.on("driver_reload_channels", onNeedConfigReload);
            mSocket.on("driver_reload_parks", onNeedConfigReload);
            mSocket.on("driver_zones", onNeedConfigReload);
            mSocket.on("driver_dopuslugi", onNeedConfigReload);
            mSocket.on("driver_tarifs", onNeedConfigReload);
            mSocket.on("driver_cancel_causes", onNeedConfigReload);
            mSocket.on("driver_penalty_causes", onNeedConfigReload);
            mSocket.on("driver_penalties", onNeedConfigReload);


        }


    }

    /**
     * Any earlier receiver is unregistered first, so calling this again never leaves two receivers
     * getting each broadcast. When the app is not working it stops after that, leaving none
     * registered.
     */
    private void startReciver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_SIO_ON);
        intentFilter.addAction(NOTIFY_GPS_ON);
        intentFilter.addAction(NOTIFY_UPDATE_BUT);
        intentFilter.addAction(NOTIFY_UPDATE);
        intentFilter.addAction(NOTIFY_ICON_UPDATE);
        intentFilter.addAction(NOTIFY_ONLINE);
        intentFilter.addAction(NOTIFY_START);
        intentFilter.addAction(NOTIFY_STOP);
        intentFilter.addAction(NOTIFY_SHOW_WIDGET);
        intentFilter.addAction(NOTIFY_HIDE_WIDGET);

        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        if (!VarApplication.app_working) return;

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {


                // Each action is tested on its own. An intent runs exactly the one handler whose
                // action string it matches.
                if (intent.getAction().equals(NOTIFY_SIO_ON)) {
                    ABR_SIO_ON();
                }

                if (intent.getAction().equals(NOTIFY_GPS_ON)) {
                    ABR_GPS_ON();
                }

                if (intent.getAction().equals(NOTIFY_UPDATE_BUT)) {
                    ABR_TaxometerUpdateButtons();
                }

                if (intent.getAction().equals(NOTIFY_UPDATE)) {
                    ABR_TaxometerUpdate();
                }

                if (intent.getAction().equals(NOTIFY_ICON_UPDATE)) {
                    ABR_NOTIFY_UPDATE();
                }

                if (intent.getAction().equals(NOTIFY_ONLINE)) {
                    ABR_Online(intent);
                }

                if (intent.getAction().equals(NOTIFY_START)) {
                    ABR_TaxometerStart();
                }

                if (intent.getAction().equals(NOTIFY_STOP)) {
                    ABR_TaxometerStop();
                }

                if (intent.getAction().equals(NOTIFY_SHOW_WIDGET)) {
                    ABR_ShowWidget();
                }

                if (intent.getAction().equals(NOTIFY_HIDE_WIDGET)) {
                    ABR_HideWidget();
                }


            }
        };
        try {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as those
            // sent by the static send methods below. A registration failure is only printed, while
            // the receiver field stays set.
            ContextCompat.registerReceiver(this, receiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void ABR_NOTIFY_UPDATE() {
        // The same notification id is used every time, so each call replaces the foreground
        // notification instead of adding another.
        startForeground(77553311, getNotification());
    }

    /**
     * A null context makes this a no-op.
     */
    public static void sendTaxometerUpdateBut(Context _context) {
        if (_context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(NOTIFY_UPDATE_BUT);
        _context.sendBroadcast(intent);
    }

    public static void sendTaxometerUpdate(Context _context) {
        if (_context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(NOTIFY_UPDATE);
        _context.sendBroadcast(intent);
    }

    public static void sendUpdateNotify(Context _context) {
        if (_context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(NOTIFY_ICON_UPDATE);
        _context.sendBroadcast(intent);
    }

    /**
     * Unlike the senders above, this has no null check, so the context must not be null. The same
     * holds for sendGPS_ON and sendTaxometerStart.
     */
    public static void sendSIO_ON(Context _context) {
        VarApplication.log("NotificationService sendSIO_ON");
        Intent intent = new Intent();
        intent.setAction(NOTIFY_SIO_ON);
        _context.sendBroadcast(intent);
    }


    public static void sendGPS_ON(Context _context) {
        VarApplication.log("NotificationService sendGPS_ON");
        Intent intent = new Intent();
        intent.setAction(NOTIFY_GPS_ON);
        _context.sendBroadcast(intent);
    }


    public static void sendTaxometerStart(Context _context) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_START);
        _context.sendBroadcast(intent);
    }


}
