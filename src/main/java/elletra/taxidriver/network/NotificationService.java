package elletra.taxidriver.network;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.flipdigit.lib.Flipmeter;
import elletra.taxidriver.flipdigit.lib.FlipmeterSpinner;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class NotificationService extends Service
		implements TextToSpeech.OnInitListener,
		LocationListener, GpsStatus.Listener
{
	private static final String PACKAGE_NAME =
			"elletra.taxidriver.network";
	private static final String CHANNEL_ID = "channel_01";
	/**
	 * Resolves to "elletra.taxidriver.network.started_from_notification".
	 */
	private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME +
			".started_from_notification";
	private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;
	/**
	 * Half the update interval: 2000 / 2 = 1000 ms.
	 */
	private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
			UPDATE_INTERVAL_IN_MILLISECONDS / 2;
	private static final int NOTIFICATION_ID = 77553311;
	public static TextToSpeech mTTS;
	private static MediaPlayer mediaPlayer;
	private static PowerManager.WakeLock mWakeLock;
	private static Socket mSocket;
	private static Location mLocation;
	public static GeoPoint currentLocation;
	private static NotificationManager mNotificationManager;

	/**
	 * Must stay declared above the NOTIFY_ constants, because they are built from it once at class
	 * initialisation. Later assignments to action_prefix do not change them; NOTIFY_SIO_ON stays
	 * "UA_NOTIFY_SIO_ON".
	 */
	static String action_prefix = "UA_";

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
	 * The 0 values TAXO_FREERIDE and GPS_OFF are the starting states of TAXO_STATE and GPS.
	 */
	public static final int TAXO_FREERIDE = 0;
	public static final int TAXO_STARTED = 1;
	public static final int TAXO_PAUSED = 2;
	public static final int TAXO_ACCEPT = 3;
	public static final int TAXO_ARRIVE = 4;
	public static final int TAXO_TAXOFF = 5;
	public static final int GPS_OFF = 0;
	public static final int GPS_ON = 1;
	public static final int GPS_FIX = 2;
	public static final int GPS_NOFIX = 3;

	public static int timer_wait_gps = 0;
	public static int timer_add_btn = 0;

	private LocationManager lmgr;

	WindowManager manager;

	RelativeLayout menuView;
	RelativeLayout checkView;

	WindowManager.LayoutParams params;
	WindowManager.LayoutParams params_menu;
	WindowManager.LayoutParams params_check;

	RelativeLayout odometerView;

	boolean isMoving = false;
	boolean isShowWidget = false;

	private Button btn_park_busy;
	private Button btn_park_coffe;
	private Button btn_park_ready;
	private Button btn_park_uncoffe;
	private Button btn_park_list;
	private Button btn_park_home;
	private Button btn_chat;
	private Button btn_back;
	private Button btn_online;
	private ImageView btn_taxo_start;
	private ImageView btn_taxo_pause;
	private ImageView btn_taxo_stop;
	private ImageView btn_taxo_reset;
	private ImageView btn_taxo_move;
	private Button btn_close_check;

	private TextView distance;
	private TextView kmh;
	private TextView wait;
	private TextView text_thecity;
	private TextView text_gorod;
	private TextView time_all;
	private TextView road;
	private TextView text_currency;
	private TextView text_paid;
	private TextView text_zagorod;
	private TextView text_bn;
	private TextView text_prepay;
	private TextView text_cash;

	private LinearLayout view_distance;
	private LinearLayout view_time_wait;
	private LinearLayout view_time_road;
	private LinearLayout view_kmh;
	private LinearLayout view_time_all;

	private FrameLayout view_check;

	private Flipmeter odometer;
	private FlipmeterSpinner widget_flipmeter_spinner_1000k;
	private FlipmeterSpinner widget_flipmeter_spinner_100k;
	private FlipmeterSpinner widget_flipmeter_spinner_10k;
	private FlipmeterSpinner widget_flipmeter_spinner_1k;
	private FlipmeterSpinner widget_flipmeter_spinner_100;
	private FlipmeterSpinner widget_flipmeter_spinner_10;
	private FlipmeterSpinner widget_flipmeter_spinner_1;

	private BroadcastReceiver receiver;

	private static ReconnectTimerTask mReconnectTimerTask;
	private static PlayTimerTask mPlayTimerTask;
	private static TaxTimerTask mTaxTimerTask;
	private static TaxWaitTimerTask mTaxWaitTimerTask;

	public static int GPS = GPS_OFF;
	public static int TAXO_STATE = TAXO_FREERIDE;

	public static Location gpsLastLocation = null;
	public static Location gpsLastLocationBad = null;
	public static boolean gpsFirstFix = true;
	public static boolean gpsLastLocation_bad = false;
	public static boolean gpsLastLocation_lost = true;
	public static String gpsLastLocationLa = "0.0";
	public static String gpsLastLocationLo = "0.0";
	public static float gpsLastLocationAngel = 0.0f;

	public static long gpsLastTime = 0;
	private static long gpsTime = 0;
	private static long gpsTimeSendNoBase = 0;
	private static float gpsDistance = 0;
	private static long gpsProtectTime = 0;
	private static long gpsProtectTimeout = 15;

	public static int gpsAccuracy = 0;
	public static int gpsMaxAcceptableAccuracy = 20;
	public static int minSpeed = 3;

	public static int gpsSpeed = 0;
	public static int gpsAltitude = 0;
	public static int gpsBearing = 0;
	public static int gpsLastBearing = 0;
	public static int gpsSatellites = 0;
	public static int gpsSatellitesFix = 0;

	public static boolean ready = false;
	public static long gpsPointSaveTime = 0;

	/**
	 * A java.util.Timer cannot schedule again after cancel(), and a TimerTask cannot be scheduled
	 * twice. Restarting any of these needs new instances, which is why the task fields above are
	 * kept separately.
	 */
	private static Timer mTaxTimer = new Timer();

	private static Timer       mTaxWaitTimer   = new Timer();

	private static Timer       mPlayTimer      = new Timer();

	private static Timer       mReconnectTimer = new Timer();

	/**
	 * Runs on the Timer's background thread, not the main thread, like the other tasks here.
	 */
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

	static class ReconnectTimerTask extends TimerTask {
		@Override
		public void run() {
			// The counters advance on every tick, even when the socket is down. driver_join is
			// emitted only while connected.
			VarApplication.sock_connect_count++;
			VarApplication.cmd_count_rx++;
			VarApplication.cmd_count_tx++;
			if(mSocket != null && mSocket.connected()) {
				mSocket.emit("driver_join",
						VarApplication.ds_main_settings.getConf("client_key", ""),
						VarApplication.MainVer,
						VarApplication.MainOperator,
						VarApplication.MainMODEL
				);
			}
		}
	}

	/**
	 * Socket.IO listeners run on the client's event thread, not the main thread. UI work is
	 * reached only through broadcasts.
	 */
	private Emitter.Listener onNewMessage = args -> {
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		// Expects args[0] to arrive as a JSONObject already. Only a JSONException from a missing
		// field is swallowed.
		JSONObject jb = (JSONObject) args[0];
		try {
			VarApplication.log(jb.getString("username") + " " + jb.getString("message"));
		} catch (JSONException ignored) {
		}
	};

	private Emitter.Listener onConnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			VarApplication.debug_sio("SIO: connect");
			VarApplication.sock_connect_count++;
			VarApplication.cmd_count_rx++;
			VarApplication.cmd_last_rx = new Date().getTime();
			VarApplication.cmd_count_tx++;
			// Each successful connect clears any pending error flag.
			VarApplication.ds_main_settings.saveStr("error_type", "0");
			// Joins with client_key (empty if unset), version, operator, and manufacturer and
			// model joined by one space.
			mSocket.emit("driver_join", VarApplication.ds_main_settings.getConf("client_key",""),VarApplication.MainVer,VarApplication.MainOperator,VarApplication.MainMANUFACTURER+" "+VarApplication.MainMODEL );
			// resend order state changes buffered while offline
			List<ObjectModel> list = VarApplication.ds_objects.getAllObjects("last_order");
			if(list.size()>0) {
				for (int o = 0; o < list.size(); o++) {
					ObjectModel obj = list.get(o);
					// A tx flag of 1 with its rx flag still 0 means the step was sent but not yet
					// acknowledged. Each step is checked on its own, so one order can resend
					// several steps on a single connect.
					if (obj.get_data("tx_arrive", 0) == 1 && obj.get_data("rx_arrive", 0) == 0) {
						VarApplication.log("ORDER: " + obj.get_data("id", 0) + " SEND BUFFER ARRIVE");
						emit_order_arrive(obj.get_data("id", 0));
					}
					if (obj.get_data("tx_ride", 0) == 1 && obj.get_data("rx_ride", 0) == 0) {
						VarApplication.log("ORDER: " + obj.get_data("id", 0) + " SEND BUFFER RIDE");
						emit_order_ride(obj.get_data("id", 0));
					}
					if (obj.get_data("tx_complite", 0) == 1 && obj.get_data("rx_complite", 0) == 0) {
						VarApplication.log("ORDER: " + obj.get_data("id", 0) + " SEND BUFFER COMLITE");
						// Cost and distance fall back from the check_ values to the plain ones,
						// then to "0".
						emit_order_complete(
								obj.get_data("id", 0),
								obj.get_data("check_cost", obj.get_data("cost", "0")),
								obj.get_data("check_distance", obj.get_data("distance", "0"))
						);
					}
					// The stored order is removed only once completion is both sent and
					// acknowledged. Pending arrive or ride flags alone never keep or remove it.
					if (obj.get_data("tx_complite", 0) == 1 && obj.get_data("rx_complite", 0) == 1) {
						VarApplication.ds_objects.deleteObject("last_order", obj);
					}
				}
			} else {
				// Runs only when nothing is buffered, no order is held in memory and a saved
				// last_order_id is above 0. A stored 0 means there is nothing to sync.
				if(VarApplication.lastOrder == null && VarApplication.ds_main_settings.getConf("last_order_id",0) > 0){
					emit_order_sync(VarApplication.ds_main_settings.getConf("last_order_id",0));
				}
			}
		}
	};

	private Emitter.Listener onDisconnect = args -> {
		VarApplication.debug_sio("SIO: disconnect");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		// Only broadcasts the disconnect. Buffered order changes are resent by onConnect.
		BaseActivity.sendDisconnectAction(VarApplication.context);
	};

	private Emitter.Listener onAlreadyConnected = args -> {
		VarApplication.debug_sio("SIO: already_connected");
		startReonnect();
	};

	private Emitter.Listener onGpsTracker = args -> {
		VarApplication.debug_sio("SIO: driver_gps_tracker");
		// The server echoes the id of a received track point, and the local copy is then deleted.
		// A non-numeric payload throws NumberFormatException.
		long gps_id = Long.parseLong(args[0].toString());
		VarApplication.ds_track.deleteTrack(gps_id);
	};

	private Emitter.Listener onChatMessage = args -> {
		VarApplication.debug_sio("SIO: chat_send_message");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		ObjectModel msg = new ObjectModel();
		msg.add_json_str(args[0].toString());
		addChatMassage(msg, true);
	};

	private Emitter.Listener onChatAddClient = args -> {
		VarApplication.debug_sio("SIO: chat_add_client_to_group");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();

		// With chat disabled (setting 0), the counters still advance but the client is not added.
		if(VarApplication.ds_main_settings.getConf("chat",0) == 0){
			return;
		}

		ObjectModel msg = new ObjectModel();
		msg.add_json_str(args[0].toString());
		VarApplication.chatClients.add(msg);
	};

	private Emitter.Listener onChatRooms = args -> {
		VarApplication.debug_sio("SIO: get_chat_rooms");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		JSONObject jb = null;
		try {
			VarApplication.log(args[0].toString());
			jb = new JSONObject(args[0].toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jb.getString("name");
		} catch (JSONException ignored) {
		}
	};

	private Emitter.Listener onChatSendCB = args -> {
		VarApplication.debug_sio("SIO: chat_send_cb");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		JSONObject jb = null;
		try {
			VarApplication.log(args[0].toString());
			jb = new JSONObject(args[0].toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			Boolean success = jb.getBoolean("result");
			if(success){
				jb.getString("stamp");
			}
		} catch (JSONException ignored) {
		}
	};

	private Emitter.Listener onChatRoomMessages = args -> {
		VarApplication.debug_sio("SIO: get_chat_room_messages");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();

		JSONObject jb = null;
		try {
			VarApplication.log(args[0].toString());
			jb = new JSONObject(args[0].toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jb.getString("name");
		} catch (JSONException ignored) {
		}
	};

	private Emitter.Listener onBalance = args -> {
		VarApplication.debug_sio("SIO: balance");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();

		try {
			VarApplication.log("onBalance: " + String.valueOf(args[0]));
			// Here the cast and the number parsing are covered by the broad catch below.
			JSONObject jb = (JSONObject) args[0];
			String client_id = jb.getString("client_id");
			String balance = jb.getString("balance");
			VarApplication.log(client_id + " balance: " + balance);
			VarApplication.ds_main_settings.saveStr("balance", balance);
			VarApplication.PlaySound(R.raw.balance,false,"Play");
			// The setting is compared as the string "1", so any other value, including a missing
			// one, disables the warning.
			if(VarApplication.ds_main_settings.getConf("cost_order_minus_balance_msg","0").equals("1")) {
				// A non-numeric balance throws here. The new balance is already saved, but the
				// broadcast at the end is skipped. Example: balance "50" with a minimum of "100.0"
				// shows the warning, and so does an equal value.
				Double f_curr_balance = Double.parseDouble(balance);
				Double f_balance = Double.parseDouble(VarApplication.ds_main_settings.getConf("cost_order_minus_balance_min","0.0"));
				if(f_curr_balance <= f_balance) {
					// error_type "1" flags the message for the UI; the next connect resets it to
					// "0".
					VarApplication.ds_main_settings.saveStr("error_type", "1");
					VarApplication.ds_main_settings.saveStr("error_title", "Внимание!");
					VarApplication.ds_main_settings.saveStr("error_msg", "На Вашем счету " + balance + " " + VarApplication.ds_main_settings.getConf("currency", "") +
							"\nПожалуйста, пополните свой счет"
					);
					BaseActivity.sendMessageAction(VarApplication.context);
				}
			}
			BaseActivity.sendBalanceChange(VarApplication.context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	private Emitter.Listener onOrderCancel = args -> {
		VarApplication.debug_sio("SIO: driver_order_cancel");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();

		try {
			/**
			 * если нет status_id то это 10 (стандартная отмена для водителя)
			 */
			VarApplication.log("SIO :: onOrderCancel: " + args[0].toString());
			JSONObject jb = new JSONObject(args[0].toString());
			// org.json isNull is true both for a missing key and an explicit JSON null, so either
			// case falls back to status 10.
			VarApplication.deleteOrder(jb.getInt("id"),!jb.isNull("status_id") ? jb.getInt("status_id") : 10);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	};


	private Emitter.Listener onMytarif = args -> {
		VarApplication.debug_sio("SIO: driver_mytarif");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();

		try {
			VarApplication.log("SIO :: onMytarif: " + args[0].toString());
			JSONObject jb = new JSONObject(args[0].toString());
			String jtarif = jb.getString("jtarif");
			String tarif = jb.getString("tariff");
			BaseActivity.sendMytarif(VarApplication.context, jtarif,tarif);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	};


	private Emitter.Listener onJorder = args -> {
		VarApplication.debug_sio("SIO: driver_jorder_online OR driver_jorder");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		VarApplication.log("onJorder");
		ObjectModel obj = new ObjectModel();
		try {
			// The order is passed to sortOrder only when add_json_str returns true. Any parse
			// failure is logged and the order is dropped.
			boolean shouldPlay = obj.add_json_str(args[0].toString());
			if(shouldPlay) {
				VarApplication.sortOrder(obj);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	};

	private Emitter.Listener onJoined = args -> {
		VarApplication.debug_sio("SIO: driver_joined");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		VarApplication.log("onJoined");
		BaseActivity.sendConnectAction(VarApplication.context);
	};

}
