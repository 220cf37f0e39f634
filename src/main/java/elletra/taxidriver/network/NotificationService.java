package elletra.taxidriver.network;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import elletra.economl.viewer.R;
import elletra.taxidriver.flipdigit.lib.Flipmeter;
import elletra.taxidriver.flipdigit.lib.FlipmeterSpinner;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.CompressString;
import elletra.taxidriver.main.ScreenUtils;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectHistoryStatistics;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectTarif;
import elletra.taxidriver.viewer.ActivityDialog;
import elletra.taxidriver.viewer.ActivityMain;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.global.Global;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.GeoPoint;

/**
 * Registered in onCreate as its own TextToSpeech init callback and in init_GPS as the
 * LocationListener for the GPS provider. The GpsStatus.Listener and onStatusChanged callbacks only
 * log; satellite counts come from the GnssStatus callback registered in init_GPS instead.
 */
public class NotificationService extends Service
		implements TextToSpeech.OnInitListener,
		LocationListener, GpsStatus.Listener
{
	/**
	 * Namespace used only to build the notification extra key below.
	 */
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
	 * Half of UPDATE_INTERVAL_IN_MILLISECONDS by long division, so 2000 / 2 gives 1000 ms.
	 */
	private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
			UPDATE_INTERVAL_IN_MILLISECONDS / 2;
	/**
	 * Id handed to startForeground each time ABR_NOTIFY_ICON_UPDATE runs; reusing the same id
	 * makes Android replace the existing foreground notification rather than add a second one,
	 * which is how the location text is kept current.
	 */
	private static final int NOTIFICATION_ID = 77553311;
	/**
	 * Speech engine created in onCreate with speech rate 1.7 and pitch 0.7; its language is chosen
	 * in onInit, only after the engine reports success, and onDestroy stops and shuts it down. It
	 * is public so other code can speak through the same engine.
	 */
	public static TextToSpeech mTTS;
	/**
	 * Single player for incoming chat audio; addChatMassage releases the previous instance before
	 * creating the next, so at most one clip is held at a time.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * Partial wake lock owned by updateWakeLock: held while TAXO_STATE is TAXO_STARTED and
	 * released in any other state, which keeps the CPU and the one-second timers running with the
	 * screen off during a ride.
	 */
	private static PowerManager.WakeLock mWakeLock;
	/**
	 * The one Socket.IO client, created by init_SIO and shared by all listeners and the static
	 * emit_* and HTTP helpers. It stays null while udp_port is not configured, and each helper
	 * checks it for null and for a live connection before use.
	 */
	private static Socket mSocket;
	/**
	 * Most recent fix, read by getNotification to build the notification text.
	 */
	private static Location mLocation;
	/**
	 * Latitude and longitude of the last fix as an osmdroid point for map code; altitude is not
	 * carried over.
	 */
	public static GeoPoint currentLocation;
	/**
	 * Created in onCreate; on Android O and later onCreate also registers through it the channel
	 * that the notification builder names.
	 */
	private static NotificationManager mNotificationManager;

	/**
	 * Prefix shared by every broadcast action below; senders and the receiver both use these
	 * constants, so changing the prefix keeps both sides matched.
	 */
	static String action_prefix = "UA_";

	/**
	 * Each action is posted by one static send* helper and routed by the receiver in startReciver
	 * to the ABR_* method of the same topic, so static code anywhere in the app can reach the
	 * running service instance.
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
	 * Taximeter states. They are stored as track status on ObjectGPSTrack and read back into
	 * TAXO_STATE by init_GPS after a restart, so the numeric values must stay stable; StateName
	 * and getTrackStatusEnum turn them into log labels and server strings.
	 */
	public static final int TAXO_FREERIDE = 0;
	public static final int TAXO_STARTED = 1;
	public static final int TAXO_PAUSED = 2;
	public static final int TAXO_ACCEPT = 3;
	public static final int TAXO_ARRIVE = 4;
	public static final int TAXO_TAXOFF = 5;
	/**
	 * Provider states kept in GPS; onProviderEnabled sets GPS_ON and onProviderDisabled sets
	 * GPS_OFF.
	 */
	public static final int GPS_OFF = 0;
	public static final int GPS_ON = 1;
	public static final int GPS_FIX = 2;
	public static final int GPS_NOFIX = 3;

	/**
	 * Cleared to 0 on every new fix in onNewLocation.
	 */
	public static int timer_wait_gps = 0;
	/**
	 * Cleared when TAXO_Start opens a new track, together with the saved add_btn_count setting.
	 */
	public static int timer_add_btn = 0;

	/**
	 * Set in init_GPS only after the location permission check passes; onDestroy removes the
	 * listener only when it was set.
	 */
	private LocationManager lmgr;

	/**
	 * Window manager that hosts the odometer, menu and receipt overlays as three separate windows.
	 */
	WindowManager manager;

	/**
	 * Menu overlay with the park, chat and move buttons; it is shown or hidden by tapping the
	 * odometer when not in drag mode.
	 */
	RelativeLayout menuView;
	/**
	 * Overlay holding the ride receipt, made visible by ABR_TaxometerStop and hidden again by its
	 * close button.
	 */
	RelativeLayout checkView;

	/**
	 * Window params of the odometer overlay; dragging changes x and y, which are saved as widget_x
	 * and widget_y on finger release and read back in init_Views.
	 */
	WindowManager.LayoutParams params;
	WindowManager.LayoutParams params_menu;
	WindowManager.LayoutParams params_check;

	/**
	 * Root of the odometer overlay inflated from R.layout.widget; most readouts and digit spinners
	 * are looked up inside it.
	 */
	RelativeLayout odometerView;

	/**
	 * Drag mode toggled by TAXO_Move: while true, ACTION_MOVE repositions the odometer window and
	 * ACTION_DOWN no longer toggles the menu.
	 */
	boolean isMoving = false;
	/**
	 * Set by ABR_ShowWidget and cleared by ABR_HideWidget; showWidgetIfNeed shows the odometer
	 * only when this flag and the switch_widget setting are both true.
	 */
	boolean isShowWidget = false;

	/**
	 * Menu buttons for park queue actions; showButtons decides which of them are visible from
	 * inQueueID, inStatus and settings, after hideButtons has hidden them all.
	 */
	private Button btn_park_busy;
	private Button btn_park_coffe;
	private Button btn_park_ready;
	private Button btn_park_uncoffe;
	private Button btn_park_list;
	private Button btn_park_home;
	private Button btn_chat;
	private Button btn_back;
	private Button btn_online;
	/**
	 * Taximeter controls on the odometer; the move button sits on the menu overlay and follows the
	 * menu's visibility in hideButtons and the touch handler.
	 */
	private ImageView btn_taxo_start;
	private ImageView btn_taxo_pause;
	private ImageView btn_taxo_stop;
	private ImageView btn_taxo_reset;
	private ImageView btn_taxo_move;
	private Button btn_close_check;

	/**
	 * Widget readouts refreshed by ABR_TaxometerUpdate; kmh and distance are also written directly
	 * on each fix in onNewLocation.
	 */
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

	/**
	 * Readout rows shown or hidden by load_settings from the widget_show_* settings.
	 */
	private LinearLayout view_distance;
	private LinearLayout view_time_wait;
	private LinearLayout view_time_road;
	private LinearLayout view_kmh;
	private LinearLayout view_time_all;

	/**
	 * Receipt frame inside checkView, animated in by ABR_TaxometerStop when the widget is showing.
	 */
	private FrameLayout view_check;

	/**
	 * Flip counter showing the fare in hundredths, since ABR_TaxometerUpdate passes the cost times
	 * 100.
	 */
	private Flipmeter odometer;
	/**
	 * Seven digit spinners: load_settings gives the five upper digits the big size and the last
	 * two the small size, both scaled from the tax_size setting.
	 */
	private FlipmeterSpinner widget_flipmeter_spinner_1000k;
	private FlipmeterSpinner widget_flipmeter_spinner_100k;
	private FlipmeterSpinner widget_flipmeter_spinner_10k;
	private FlipmeterSpinner widget_flipmeter_spinner_1k;
	private FlipmeterSpinner widget_flipmeter_spinner_100;
	private FlipmeterSpinner widget_flipmeter_spinner_10;
	private FlipmeterSpinner widget_flipmeter_spinner_1;

	/**
	 * The single registered broadcast receiver; startReciver unregisters any earlier instance
	 * before making a new one, and onDestroy unregisters it.
	 */
	private BroadcastReceiver receiver;

	/**
	 * Task references kept so each start* method can replace them; the timers they run on are
	 * replaced as well.
	 */
	private static ReconnectTimerTask mReconnectTimerTask;
	private static PlayTimerTask mPlayTimerTask;
	private static TaxTimerTask mTaxTimerTask;
	private static TaxWaitTimerTask mTaxWaitTimerTask;

	/**
	 * Last reported provider state, one of the GPS_* values.
	 */
	public static int GPS = GPS_OFF;
	/**
	 * Current taximeter state shared across the app. newTrack compares it with the requested state
	 * to decide whether the segment and summary section change, TAXO_Start and TAXO_Pause set it
	 * directly, and the timers and onCallRobo read it.
	 */
	public static int TAXO_STATE = TAXO_FREERIDE;

	/**
	 * Previous fix. onNewLocation measures the step from it before replacing it at its end,
	 * CalculateTaxWaitTime does nothing while it is null, and newTrack writes it as the first
	 * point of each new segment.
	 */
	public static Location gpsLastLocation = null;
	/**
	 * Fix that preceded a jump of more than 0.3 km, kept when the jump is detected.
	 */
	public static Location gpsLastLocationBad = null;
	public static boolean gpsFirstFix = true;
	/**
	 * Set when the latest fix jumped too far from the previous one, and cleared at the start of
	 * each fix.
	 */
	public static boolean gpsLastLocation_bad = false;
	public static boolean gpsLastLocation_lost = true;
	/**
	 * Coordinates of the last sent position, formatted with a dot decimal separator for emit_gps;
	 * they hold "0.0" until the first send.
	 */
	public static String gpsLastLocationLa = "0.0";
	public static String gpsLastLocationLo = "0.0";
	/**
	 * Bearing in degrees of the last fix, taken at the time of the last send.
	 */
	public static float gpsLastLocationAngel = 0.0f;

	/**
	 * Epoch seconds of the previous CalculateTaxTime tick; 0 makes the next tick count zero
	 * seconds, which is how TAXO_Reset keeps time spent before the reset out of the new track.
	 */
	public static long gpsLastTime = 0;
	/**
	 * Seconds between the last two ticks, added to road, wait and total time.
	 */
	private static long gpsTime = 0;
	/**
	 * Epoch seconds of the last position send in CalculateTaxWaitTime.
	 */
	private static long gpsTimeSendNoBase = 0;
	/**
	 * Kilometres between the last two fixes, already multiplied by the gps_coefficient setting.
	 */
	private static float gpsDistance = 0;
	/**
	 * Seconds accumulated toward the periodic save in CalculateTaxTime; a save happens once the
	 * sum exceeds gpsProtectTimeout, so with one-second ticks about every 16 seconds.
	 */
	private static long gpsProtectTime = 0;
	private static long gpsProtectTimeout = 15;

	/**
	 * Horizontal accuracy of the last fix rounded to metres; set to 48 when the fix reports no
	 * accuracy.
	 */
	public static int gpsAccuracy = 0;
	public static int gpsMaxAcceptableAccuracy = 20;
	/**
	 * Speed threshold in km/h: at or above it a fix or tick counts as moving and adds distance and
	 * road time, below it the time goes toward waiting. Bearing changes only strictly above it.
	 */
	public static int minSpeed = 3;

	/**
	 * Speed of the last fix in km/h, rounded; 0 when the fix has no speed.
	 */
	public static int gpsSpeed = 0;
	public static int gpsAltitude = 0;
	public static int gpsBearing = 0;
	/**
	 * Bearing before the last accepted change, logged next to gpsBearing whenever a track point is
	 * stored.
	 */
	public static int gpsLastBearing = 0;
	/**
	 * Satellite totals from the GnssStatus callback; gpsSatellitesFix counts those used in the fix
	 * and is sent with each position.
	 */
	public static int gpsSatellites = 0;
	public static int gpsSatellitesFix = 0;

	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean ready = false;
	/**
	 * Epoch seconds when the last track point was stored; onNewLocation compares the gap with the
	 * sendgpstime or sendgpstimeroad interval.
	 */
	public static long gpsPointSaveTime = 0;

	/**
	 * Timers start as fresh instances and each start* method replaces its timer, because a
	 * cancelled java.util.Timer cannot schedule tasks again.
	 */
	private static Timer mTaxTimer = new Timer();

	private static Timer       mTaxWaitTimer   = new Timer();

	private static Timer       mPlayTimer      = new Timer();

	private static Timer       mReconnectTimer = new Timer();

	/**
	 * Plays the next queued sound once a second, scheduled by startPlayTimer.
	 */
	class PlayTimerTask extends TimerTask {
		@Override
		public void run() {
			VarApplication.PlayQueue();
		}
	}

	/**
	 * Runs CalculateTaxWaitTime every second on mTaxWaitTimer, in every taximeter state.
	 */
	static class TaxWaitTimerTask extends TimerTask {
		@Override
		public void run() {
			CalculateTaxWaitTime();
		}
	}

	/**
	 * Runs CalculateTaxTime every second on mTaxTimer while the taximeter is started or paused.
	 */
	static class TaxTimerTask extends TimerTask {
		@Override
		public void run() {
			CalculateTaxTime();
		}
	}

	/**
	 * One-shot retry scheduled by startReonnect after the server reports an already connected
	 * session. The counters advance on each run, but driver_join goes out only when the socket is
	 * connected, carrying the same arguments as in onConnect.
	 */
	static class ReconnectTimerTask extends TimerTask {
		@Override
		public void run() {
			VarApplication.sock_connect_count++;
			VarApplication.cmd_count_rx++;
			VarApplication.cmd_count_tx++;
			if(mSocket != null && mSocket.connected()) {
				mSocket.emit("driver_join",
						VarApplication.ds_main_settings.getConf("client_key", ""),
						VarApplication.MainVer,
						VarApplication.MainOperator,
						VarApplication.MainMANUFACTURER+" "+VarApplication.MainMODEL
				);
			}
		}
	}

	/**
	 * Logs the username and message fields of the event; args[0] must be a JSONObject, and a
	 * missing key only skips the log.
	 */
	private Emitter.Listener onNewMessage = args -> {
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		JSONObject jb = (JSONObject) args[0];
		try {
			VarApplication.log(jb.getString("username") + " " + jb.getString("message"));
		} catch (JSONException ignored) {
		}
	};

	/**
	 * Runs on each successful connect, including automatic reconnects: clears the error flag,
	 * announces the driver with driver_join, then replays order steps that were marked sent but
	 * never confirmed, or asks for a sync when none are stored.
	 */
	private Emitter.Listener onConnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			VarApplication.debug_sio("SIO: connect");
			VarApplication.sock_connect_count++;
			VarApplication.cmd_count_rx++;
			VarApplication.cmd_last_rx = new Date().getTime();
			VarApplication.cmd_count_tx++;
			VarApplication.ds_main_settings.saveStr("error_type", "0");
			// driver_join carries the client key, app version, operator and device manufacturer
			// plus model; the answer comes back as driver_joined or disallowlogin.
			mSocket.emit("driver_join", VarApplication.ds_main_settings.getConf("client_key",""),VarApplication.MainVer,VarApplication.MainOperator,VarApplication.MainMANUFACTURER+" "+VarApplication.MainMODEL );
			// resend order state changes buffered while offline
			List<ObjectModel> list = VarApplication.ds_objects.getAllObjects("last_order");
			// Each stored order is checked step by step, and a step with its tx flag 1 and rx flag
			// 0 is emitted again. For example tx_ride 1 with rx_ride 0 sends driver_order_ride for
			// that id once more.
			if(list.size()>0) {
				for (int o = 0; o < list.size(); o++) {
					ObjectModel obj = list.get(o);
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
						// The completion is resent with the saved check_cost and check_distance,
						// falling back to the order's cost and distance, and then to "0".
						emit_order_complete(
								obj.get_data("id", 0),
								obj.get_data("check_cost", obj.get_data("cost", "0")),
								obj.get_data("check_distance", obj.get_data("distance", "0"))
						);
					}
					// Once completion is both sent and received, the stored record is no longer
					// needed and is removed from last_order.
					if (obj.get_data("tx_complite", 0) == 1 && obj.get_data("rx_complite", 0) == 1) {
						VarApplication.ds_objects.deleteObject("last_order", obj);
					}
				}
			} else {
				// With nothing buffered, no current order and a positive last_order_id saved, the
				// server is asked to sync that order so its state is restored after reconnecting.
				if(VarApplication.lastOrder == null && VarApplication.ds_main_settings.getConf("last_order_id",0) > 0){
					emit_order_sync(VarApplication.ds_main_settings.getConf("last_order_id",0));
				}
			}
		}
	};

	private Emitter.Listener onDisconnect = args -> {
		// Disconnects count as received traffic, so cmd_last_rx reflects the last socket activity
		// of any kind.
		VarApplication.debug_sio("SIO: disconnect");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		// Clears sock_authorized and broadcasts. Buffered order changes are resent by onConnect.
		VarApplication.ds_main_settings.saveStr("sock_authorized", "0");
		BaseActivity.sendDisconnectAction(VarApplication.context);
	};

	/**
	 * Another session already holds the login, so a single driver_join retry is scheduled 5
	 * seconds later.
	 */
	private Emitter.Listener onAlreadyConnected = args -> {
		VarApplication.debug_sio("SIO: already_connected");
		startReonnect();
	};

	/**
	 * The server returns the id of a track it stored, and the local copy of that track is deleted.
	 */
	private Emitter.Listener onGpsTracker = args -> {
		VarApplication.debug_sio("SIO: driver_gps_tracker");
		long gps_id = Long.parseLong(args[0].toString());
		VarApplication.ds_track.deleteTrack(gps_id);
	};

	/**
	 * Parses the incoming chat message into an ObjectModel and hands it to addChatMassage with
	 * sound enabled.
	 */
	private Emitter.Listener onChatMessage = args -> {
		VarApplication.debug_sio("SIO: chat_send_message");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		ObjectModel msg = new ObjectModel();
		msg.add_json_str(args[0].toString());
		addChatMassage(msg, true);
	};

	/**
	 * Adds the client to the chat client list, unless the chat setting is 0, in which case the
	 * event is only counted.
	 */
	private Emitter.Listener onChatAddClient = args -> {
		VarApplication.debug_sio("SIO: chat_add_client_to_group");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();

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
		// The reply is logged and parsed; a parse failure only prints the stack trace.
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
		// One room a reply, kept by its id; the chat panel lists it on UPDATE_CHAT.
		ObjectModel room = new ObjectModel();
		room.add_json(jb);
		// setModelBy replaces a stored room with the same id and returns false when none matches,
		// in which case the room is appended; a second reply for room id "5" therefore updates
		// that room instead of listing it twice.
		if (!VarApplication.setModelBy(VarApplication.chatGroups, "id", room.get_data("id", "0"), room)) {
			VarApplication.chatGroups.add(room);
		}
		BaseActivity.sendUpdateChat(VarApplication.context, false);
	};

	/**
	 * Acknowledgement of a sent chat message; the payload is logged and parsed, and its result and
	 * stamp fields are read.
	 */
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

	/**
	 * Reply with a room's messages; the payload is logged and parsed here.
	 */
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

	/**
	 * Stores the new balance, plays the balance sound, warns when the balance is at or below the
	 * configured minimum, and broadcasts the change. Any exception, such as args[0] not being a
	 * JSONObject or a balance that is not a number, skips everything after it, including
	 * sendBalanceChange.
	 */
	private Emitter.Listener onBalance = args -> {
		VarApplication.debug_sio("SIO: balance");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();

		try {
			VarApplication.log("onBalance: " + String.valueOf(args[0]));
			JSONObject jb = (JSONObject) args[0];
			String client_id = jb.getString("client_id");
			String balance = jb.getString("balance");
			VarApplication.log(client_id + " balance: " + balance);
			VarApplication.ds_main_settings.saveStr("balance", balance);
			VarApplication.PlaySound(R.raw.balance,false,"Play");
			// The low balance warning is opt-in through cost_order_minus_balance_msg "1". With
			// balance "50" and cost_order_minus_balance_min "100", 50 <= 100, so error_type "1"
			// and a message naming the balance and currency are saved and a message broadcast goes
			// out.
			if(VarApplication.ds_main_settings.getConf("cost_order_minus_balance_msg","0").equals("1")) {
				Double curr_balance = Double.parseDouble(balance);
				Double min_balance = Double.parseDouble(VarApplication.ds_main_settings.getConf("cost_order_minus_balance_min","0.0"));
				if(curr_balance <= min_balance) {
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

	/**
	 * Removes the cancelled order through VarApplication.deleteOrder with the status id given by
	 * the server.
	 */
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
			// isNull is true both for an absent key and for a JSON null, so either case passes
			// status 10.
			VarApplication.deleteOrder(jb.getInt("id"),!jb.isNull("status_id") ? jb.getInt("status_id") : 10);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	};


	/**
	 * Forwards the tariff pair from the server to the screens; a missing jtarif or tariff key
	 * drops the event after logging.
	 */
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


	/**
	 * Shared by driver_jorder and driver_jorder_online. The order reaches VarApplication.sortOrder
	 * only when add_json_str reports that it parsed; other failures are caught and logged.
	 */
	private Emitter.Listener onJorder = args -> {
		VarApplication.debug_sio("SIO: driver_jorder_online OR driver_jorder");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		VarApplication.log("onJorder");
		ObjectModel obj = new ObjectModel();
		try {
			if(obj.add_json_str(args[0].toString())) {
				VarApplication.sortOrder(obj);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	};

	/**
	 * The server accepted driver_join: the session is marked authorized, screens are told of the
	 * connection, and the chat rooms are requested. Because this runs after every join, the room
	 * list is refreshed after each reconnect too.
	 */
	private Emitter.Listener onJoined = args -> {
		VarApplication.debug_sio("SIO: driver_joined");
		VarApplication.cmd_count_rx++;
		VarApplication.cmd_last_rx = new Date().getTime();
		VarApplication.log("onJoined");
		VarApplication.ds_main_settings.saveStr("sock_authorized", "1");
		BaseActivity.sendConnectAction(VarApplication.context);
		emit_get_chat_rooms();
	};

    /**
     * Reports the progress of an automated call to the client of the current order. Events for any
     * other order, or arriving while there is no current order, are ignored.
     */
    private Emitter.Listener onCallRobo = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_call_robo");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();

            VarApplication.log("SIO :: onCallRobo" + args[0].toString());

            try {
                JSONObject obj = new JSONObject(args[0].toString());
                int order_id = obj.getInt("order_id");
                if (VarApplication.lastOrder == null) {
                    return;
                }
                if (order_id != (VarApplication.lastOrder.get_data("id", 0))) {
                    return;
                }
                int robo_status = obj.getInt("status");

                String msg = "";
                String title = "";
                String snackbar = "0";

                VarApplication.log("ROBO status: " + robo_status);
                // Each listed status sets the message and title stored below; 11, 12 and 17 also
                // set snackbar "1". A status not listed leaves msg and title empty but is still
                // stored on the order and broadcast.
                switch (robo_status) {
                    case 8:
                        msg = "Звоним клиенту...";
                        title = "НАБОР";
                        break;

                    case 9:
                        msg = "Клиент ответил...";
                        title = "РАЗГОВОР";
                        break;

                    // Status 10 may also start the taximeter automatically, but only when autotax
                    // is 1 and main_autotax is 2.
                    case 10:
                        msg = "Клиент проинформирован";
                        title = "ПРИГЛАСИЛИ";
                        if (VarApplication.ds_main_settings.getConf("autotax", 0) == 1) {
                            if (VarApplication.ds_main_settings.getConf("main_autotax", 0) == 2) {
                                if (TAXO_STATE == TAXO_STARTED || TAXO_STATE == TAXO_PAUSED) { // taxometer already on: only bring the screen up
                                    if (!ActivityMain.isVisible) {
                                        // запустить в фоне
                                        Intent ai = new Intent(VarApplication.context, ActivityMain.class);
                                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity
                                        // from the application context rather than from an
                                        // activity.
                                        ai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        VarApplication.context.startActivity(ai);
                                    }
                                } else {
                                    // получить тариф
                                    ObjectTarif tariff = VarApplication.ds_tarif.getTarif(VarApplication.lastOrder.get_data("tariff", 0));
                                    if (tariff != null) {
                                        VarApplication.current_tariff = tariff;
                                        VarApplication.ds_main_settings.saveStr("current_tariff", "" + VarApplication.current_tariff.getId());
                                        VarApplication.setTariffCost("setOnClickListener");
                                    }
                                    // включить панель таксометра
                                    TAXO_Start();

                                    if (!ActivityMain.isVisible) {
                                        // запустить в фоне
                                        Intent ai = new Intent(VarApplication.context, ActivityMain.class);
                                        ai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        VarApplication.context.startActivity(ai);
                                    }
                                }
                            }
                        }
                        break;

                    case 11:
                        msg = "Клиент не ответил";
                        title = "НЕ ОТВЕТИЛИ";
                        snackbar = "1";
                        break;

                    case 12:
                        msg = "Занято";
                        title = "ЗАНЯТО";
                        snackbar = "1";
                        break;

                    case 17:
                        msg = "Клиент cбросил";
                        title = "СБРОСИЛИ";
                        snackbar = "1";
                        break;

                }

                // Status and title are kept on the order so screens can show the last call event
                // after the broadcast.
                VarApplication.lastOrder.set_data("robo_status", robo_status);
                VarApplication.lastOrder.set_data("robo_event", title);

                VarApplication.ds_main_settings.saveStr("error_title", "Автодозвон");
                VarApplication.ds_main_settings.saveStr("error_msg", msg);
                // error_type becomes "1" for the failure statuses and "0" otherwise, as chosen by
                // the switch above.
                VarApplication.ds_main_settings.saveStr("error_type", snackbar);

                BaseActivity.sendMessageAction(VarApplication.context);
                BaseActivity.sendOrderStatusAction(VarApplication.context);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Deletes an order the server withdrew; args[0] is the order id as text, and deleteOrder gets
     * status 0.
     */
    private Emitter.Listener onOrderDelete = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_order_delete");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            String _id = args[0].toString();
            VarApplication.log("SIO :: onOrderDelete   order_id=" + _id);

            VarApplication.deleteOrder(Integer.parseInt(_id), 0);
        }
    };

    /**
     * The server confirmed acceptance of selectedOrder. It is queued when another order is already
     * current, or becomes the current order otherwise, and the current order is then marked
     * accepted.
     */
    private Emitter.Listener onOrderAccept = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_order_accept");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            VarApplication.log("SIO :: onOrderAccept");

            if (VarApplication.lastOrder != null && VarApplication.selectedOrder != null) {
                // lastOrder is current
                // selectedOrder goes to the order queue
                VarApplication.addOrderQueue(VarApplication.selectedOrder);
                VarApplication.selectedOrder = null;
            }


            // Example: no lastOrder and selectedOrder A gives lastOrder A and selectedOrder null,
            // and A then gets status accept with status_id "4".
            if (VarApplication.lastOrder == null && VarApplication.selectedOrder != null) {
                VarApplication.lastOrder = VarApplication.selectedOrder;
                VarApplication.selectedOrder = null;
            }

            if (VarApplication.lastOrder != null) {
                VarApplication.lastOrder.set_data("status", "accept");
                VarApplication.lastOrder.set_data("status_id", "4");
            }

            if (VarApplication.context != null) {
                BaseActivity.sendOrderStatusAction(VarApplication.context);
            }
        }
    };

    /**
     * Marks the current order arrived. With the add_time_wait setting on, this status makes
     * CalculateTaxTime count time as waiting and onNewLocation stop adding distance.
     */
    private Emitter.Listener onOrderArrive = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_order_arrive");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            VarApplication.log("SIO :: onOrderArrive");

            if (VarApplication.lastOrder != null) {
                VarApplication.lastOrder.set_data("status", "arrive");
                VarApplication.lastOrder.set_data("status_id", "5");
            }

            BaseActivity.sendOrderStatusAction(VarApplication.context);
        }
    };

    /**
     * Marks the current order as in ride, status_id "11".
     */
    private Emitter.Listener onOrderRide = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_order_ride");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            VarApplication.log("SIO :: onOrderRide");

            if (VarApplication.lastOrder != null) {
                VarApplication.lastOrder.set_data("status", "ride");
                VarApplication.lastOrder.set_data("status_id", "11");
            }

            BaseActivity.sendOrderStatusAction(VarApplication.context);
        }
    };

    /**
     * Marks the current order complete; ABR_TaxometerStop shows the receipt for a ride with an
     * order only when check_order has this status.
     */
    private Emitter.Listener onOrderComplete = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_order_complete");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            VarApplication.log("SIO :: onOrderComplite");

            if (VarApplication.lastOrder != null) {
                VarApplication.lastOrder.set_data("status", "complite");
                VarApplication.lastOrder.set_data("status_id", "7");
            }
            BaseActivity.sendOrderStatusAction(VarApplication.context);
        }
    };

    /**
     * Login refused: an alert message is stored and the screens are told of a disconnect.
     */
    private Emitter.Listener onDisallowLogin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: disallowlogin");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            VarApplication.ds_main_settings.saveStr("error_title", "Внимание");
            VarApplication.ds_main_settings.saveStr("error_msg", "Доступ запрещен!");
            VarApplication.ds_main_settings.saveStr("error_type", "1");
            BaseActivity.sendMessageAction(VarApplication.context);
            BaseActivity.sendDisconnectAction(VarApplication.context);
        }
    };

    /**
     * Updates the park queues from a compressed snapshot. The payload is base64 text decompressed
     * into a JSON object whose keys are park ids and whose values list the cars of that park in
     * queue order. The driver's own car is found by car_id to set queue position and status, and
     * cars with coordinates are collected for the map.
     */
    private Emitter.Listener onJparks = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: jparks");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            // The map list is rebuilt from each snapshot, so cars absent from it disappear from
            // the map.
            VarApplication.array_cars.clear();
            try {
                String input = CompressString.decompressBase64(args[0].toString());
                JSONObject jObject = new JSONObject(input);
                JSONArray jArray_car = null;

                // Queue fields start at 0, so when the own car appears in no park the driver reads
                // as not queued.
                VarApplication.inQueueID = 0;
                VarApplication.inQueue = 0;
                VarApplication.inQueueT = 0;
                int sumCars = 0;

                for (int p = 0; p < jObject.length(); p++) {
                    String PARK_ID = jObject.names().get(p).toString();
                    int POSITION = 0;

                    jArray_car = jObject.getJSONArray(PARK_ID);
                    String cCount = String.valueOf(jArray_car.length());

                    String whoPark = "";

                    // The raw car list for the park counter is passed only when mob_whoonqueue is
                    // "1"; otherwise whoPark stays empty.
                    if (VarApplication.ds_main_settings.getConf("mob_whoonqueue", "0").equals("1")) {
                        whoPark = jArray_car.toString();
                    }

                    for (int i = 0; i < jArray_car.length(); i++) {
                        sumCars++;
                        // POSITION counts from 1 within each park, while sumCars counts across all
                        // parks.
                        POSITION++;

                        JSONObject array_item;
                        array_item = jArray_car.getJSONObject(i);

                        // select my car params on server
                        if (array_item != null) {
                            try {
                                // Entries without an i field are never taken as the own car.
                                if (!array_item.isNull("i")) {
                                    int id = array_item.getInt("i");
                                    if (id == VarApplication.ds_main_settings.getConf("car_id", 0)) {
                                        VarApplication.inQueueID = Integer.parseInt(PARK_ID);
                                        VarApplication.inQueue = POSITION;
                                        VarApplication.inQueueT = Integer.parseInt(array_item.getString("t"));
                                        VarApplication.inStatus = Integer.parseInt(array_item.getString("s"));

                                        // A queue sound plays when the own car is first or second,
                                        // its status is 1 and park_on is 1. Moving from position 3
                                        // to 1 plays the first sound; staying at 1 on a later
                                        // snapshot plays it again only when switch_sound_repeat is
                                        // on.
                                        if (POSITION == 1 && VarApplication.inStatus == 1 && VarApplication.ds_main_settings.getConf("park_on", 0) == 1) {
                                            if (VarApplication.last_position != 1) {
                                                VarApplication.Play("switch_sound_first");
                                            } else {
                                                if (VarApplication.ds_main_settings.getConf("switch_sound_repeat", true)) {
                                                    VarApplication.Play("switch_sound_first");
                                                }
                                            }
                                        }
                                        if (POSITION == 2 && VarApplication.inStatus == 1 && VarApplication.ds_main_settings.getConf("park_on", 0) == 1) {

                                            if (VarApplication.last_position != 2) {
                                                VarApplication.Play("switch_sound_second");
                                            } else {
                                                if (VarApplication.ds_main_settings.getConf("switch_sound_repeat", true)) {
                                                    VarApplication.Play("switch_sound_second");
                                                }
                                            }
                                        }
                                        // Remembered only when the own car is found, for the next
                                        // snapshot's repeat check.
                                        VarApplication.last_position = POSITION;

                                        // With navigation on, the rest of this car's loop body is
                                        // skipped, so the own car keeps the server's position and
                                        // is not added to the map.
                                        if (VarApplication.NAVI == VarApplication.NAVI_ON) {
                                            continue;
                                        }

                                        // own car takes the position from the local GPS fix
                                        if (gpsLastLocation != null) {
                                            // Only the own car takes the local fix in place of the
                                            // server's copy, rounded bearing included.
                                            array_item.put("la", gpsLastLocation.getLatitude());
                                            array_item.put("lo", gpsLastLocation.getLongitude());
                                            array_item.put("ang", Math.round(gpsLastLocation.getBearing()));
                                        }

                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // add position on map
                        if (ActivityMain.isVisible && VarApplication.lastOrder == null) {

                            try {
                                if (array_item.has("la") && array_item.getDouble("la") > 0) {
                                    ObjectModel car = new ObjectModel();
                                    car.set_data("id", array_item.getString("i"));
                                    car.set_data("ch", array_item.getString("c"));
                                    car.set_data("poz", array_item.getString("p"));
                                    car.set_data("la", array_item.getString("la"));
                                    car.set_data("lo", array_item.getString("lo"));
                                    car.set_data("ang", array_item.getString("ang"));
                                    VarApplication.array_cars.add(car);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    // Counters are updated only for park ids above 1. A park key that is not a
                    // number throws into the outer catch, which resets inQueueID to 0.
                    if (Integer.parseInt(PARK_ID) > 1) {
                        VarApplication.updateParkCounter(PARK_ID, cCount, whoPark, "0");
                    }

                }

                // The online count shown is the number of cars in all parks of the snapshot.
                if (VarApplication.ds_main_settings.getConf("show_online_users", "0").equals("1")) {
                    VarApplication.whoonline_count = String.valueOf(sumCars);
                }

            } catch (Exception e) {
                VarApplication.log("onJparks Exception inQueueID = 0");
                VarApplication.inQueueID = 0;
                e.printStackTrace();
            }

            // Both broadcasts run after the parse, also when it failed, so buttons and park
            // screens refresh either way.
            sendTaxometerUpdateBut(VarApplication.context);
            BaseActivity.sendParkAction(VarApplication.context);
        }
    };

    /**
     * Counts the event; its payload is not read.
     */
    private Emitter.Listener onDriverParkStock = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_park_stock");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
        }
    };

    private Emitter.Listener onUpdateNow = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: update_now");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            // Starts a DownloadNewVersion task.
            new DownloadNewVersion().execute();
        }
    };

    /**
     * Asks the main activity instance to upload its debug file.
     */
    private Emitter.Listener onNeedUploadDebug = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: need_upload_debug");
            ActivityMain.getInstance().uploadFile();
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
        }
    };

    /**
     * Saves need_update as 1 and, while the main screen is visible, calls
     * holderButtons.show(false).
     */
    private Emitter.Listener onNeedUpdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: need_update");
            VarApplication.ds_main_settings.saveStr("need_update", 1);
            if (ActivityMain.isVisible) {
                ActivityMain.holderButtons.show(false);
            }

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
        }
    };

    /**
     * Applies the car's park and status from the server and reacts to the penalty, home and busy
     * states. The four fields are read in turn; a missing or non-numeric one stops the rest, sets
     * inQueueID to 0 and leaves the fields read before it updated.
     */
    private Emitter.Listener onCarStatus = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_car_status");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            try {
                JSONObject obj = new JSONObject(args[0].toString());
                VarApplication.inQueueID = obj.getInt("park");
                VarApplication.inStatus = obj.getInt("park_status");
                VarApplication.penalty_id = obj.getInt("penalty_id");
                VarApplication.penalty_cause_id = obj.getInt("penalty_cause_id");
            } catch (Exception e) {
                VarApplication.log("driver_car_status Exception inQueueID = 0");
                VarApplication.inQueueID = 0;
                e.printStackTrace();
            }

            VarApplication.log("SIO :: onCarStatus: park=" + VarApplication.inQueueID + " park_status=" + VarApplication.inStatus);

            // A negative park with status 4 is handled as a penalty: a sound plays, and the
            // penalty and cause names are looked up and shown as an alert.
            if (VarApplication.inQueueID < 0 && (VarApplication.inStatus == 4)) { // penalty
                if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                    VarApplication.PlaySound(R.raw.g_24, false, "onCarStatus");
                } else {
                    VarApplication.PlaySound(R.raw.s_penalty, false, "onCarStatus");

                }

                String penalty_name = "";
                ObjectModel penalty = VarApplication.getPenalty(VarApplication.penalty_id);
                if (penalty != null) {
                    // A record without a name gets the default text; an unknown id leaves the name
                    // empty.
                    penalty_name = penalty.get_data("name", "Вы оштрафованы");
                }

                String cause_name = "";
                ObjectModel cause = VarApplication.getCause(VarApplication.penalty_cause_id);
                if (cause != null) {
                    cause_name = cause.get_data("name", "Вы оштрафованы");
                }

                show_message(penalty_name, cause_name, true);
            }

            // inHome and inBusy make each sound play once on entering the state: two events in a
            // row with park 0 and status 3 play the home sound only on the first, and any other
            // park or status clears the flag for next time.
            if (VarApplication.inQueueID == 0 && (VarApplication.inStatus == 3) && !VarApplication.inHome) { // Home
                VarApplication.inHome = true;
                if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                    VarApplication.PlaySound(R.raw.s_home, false, "onCarStatus");
                } else {
                    VarApplication.PlaySound(R.raw.s_home, false, "onCarStatus");

                }
            } else if (VarApplication.inQueueID != 0 || VarApplication.inStatus != 3) {
                VarApplication.inHome = false;
            }

            if (VarApplication.inQueueID == 0 && (VarApplication.inStatus == 5) && !VarApplication.inBusy) { // Busy
                VarApplication.inBusy = true;
                if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                    VarApplication.PlaySound(R.raw.s_busy, false, "onCarStatus");
                } else {
                    VarApplication.PlaySound(R.raw.s_busy, false, "onCarStatus");
                }
            } else if (VarApplication.inQueueID != 0 || VarApplication.inStatus != 5) {
                VarApplication.inBusy = false;
            }

            // Park screens and widget buttons are refreshed after every car status event.
            BaseActivity.sendParkAction(VarApplication.context);
            sendTaxometerUpdateBut(VarApplication.context);

        }
    };

    /**
     * A penalty triggers a reload of driver data through NetworkDCC with driver_get and asks the
     * screens for a car selection.
     */
    private Emitter.Listener onPenalty = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            NetworkDCC.api("driver_get", null);
            BaseActivity.sendNeedCarSelectAction(VarApplication.context);
        }
    };

    /**
     * Tech id and state are stored as strings; a missing key skips the saves after it and the broadcast.
     */
    private Emitter.Listener onTechState = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.cmd_count_rx++;
            VarApplication.debug_sio("SIO: tech_state");
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            VarApplication.log("onTechState >>> " + args[0].toString());
            try {
                JSONObject object = new JSONObject(args[0].toString());
                VarApplication.ds_main_settings.saveStr("tech_id", object.getString("id"));
                VarApplication.ds_main_settings.saveStr("tech_state", object.getString("state"));
                BaseActivity.sendTechState(VarApplication.context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Without both fine and coarse location permission (the GPS provider needs fine) this returns
     * at once. Then neither GPS nor the taximeter state restore nor the wait timer starts.
     */
    private void init_GPS() {

        // запускаем GPS
        if (
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED

                        ||
                        ActivityCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED


        ) {
            return;
        }


        lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Updates come from the GPS provider at most every 1000 ms and only after a move of at
        // least 1 m; each fix arrives in onLocationChanged.
        lmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);

        // Satellite counts come from GnssStatus, which exists from Android N; on older devices
        // both counts stay 0.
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
                    gpsSatellitesFix = 0;

                    // For a status with 12 satellites of which 7 report usedInFix, gpsSatellites
                    // becomes 12 and gpsSatellitesFix 7.
                    for (int i = 0; i < gpsSatellites; i++) {
                        if (status.usedInFix(i)) gpsSatellitesFix++;
                    }
                }

            });
        }

        // The saved current track restores the taximeter state after a restart; any non-free state
        // restarts the one-second tax timer with the wait timeout cleared.
        if (VarApplication.current_track != null) {
            TAXO_STATE = VarApplication.current_track.getTrack_status();
            if (TAXO_STATE != TAXO_FREERIDE) {
                VarApplication.wait_timeout = 0;
                startTaxTimer();
            }
        } else {
            TAXO_STATE = TAXO_FREERIDE;
        }

        // The wait timer runs in every taximeter state, since it also sends the position and
        // detects park changes.
        startTaxWaitTimer();

    }

    /**
     * Shows a server info message with args[0] as the title and args[1], when present, as the
     * text; show_message URI-decodes both and stores them without the alert flag.
     */
    private Emitter.Listener onInfo = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            VarApplication.debug_sio("SIO: info");

            VarApplication.gps_log(">>> event info " + args[0].toString());
            VarApplication.log(">>> event info " + args[0].toString());

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();
            if (args.length > 1) {
                show_message(args[0].toString(), args[1].toString(), false);
            } else {
                show_message(args[0].toString(), "", false);
            }

        }
    };


    /**
     * Flags that configuration must be reloaded; init_SIO binds this listener to every reference
     * data change event.
     */
    private Emitter.Listener onNeedConfigReload = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: driver_need_config_reload");
            VarApplication.ds_main_settings.saveStr("need_reload", 1);

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();

        }
    };


    /**
     * Handles driver_info and driver_error payloads carrying an error code and message. Code 100
     * drops the selected order, codes 101 to 105 and 116 remove the order named in metadata, 120
     * plays a low balance sound, and any code that reaches the end is shown under its number.
     */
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


                switch (error) {
                    case 100:
                        message = "Ошибка заказа";
                        // Code 100 shows a fixed message in place of the server's and clears the
                        // pending selection.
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


                            // metadata is a JSON string inside the payload that holds order_id.
                            JSONObject meta = new JSONObject(data.getString("metadata"));
                            int order_id = meta.getInt("order_id");

                            ObjectModel order = new ObjectModel();
                            order.set_data("id", order_id);

                            // The order is removed with status 14 whether it is the selected one
                            // or the current one, and its buffered last_order record is deleted,
                            // so onConnect will not resend its steps.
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

                            VarApplication.ds_objects.deleteObject("last_order", order);

                            // Returning here skips the message: these errors only remove the
                            // order.
                            return;

                        } catch (Exception ee) {
                            ee.printStackTrace();
                            // When metadata cannot be read, the message is cleared and the code is
                            // shown with empty text.
                            message = "";
                        }

                        break;

                    case 120:
                        message = "Пополните счет";
                        if (VarApplication.selectedOrder != null) {
                            VarApplication.selectedOrder = null;
                        }
                        ;
                        // The sound set depends on switch_sound, as elsewhere in this service.
                        if (VarApplication.ds_main_settings.getConf("switch_sound", true))
                            VarApplication.PlaySound(R.raw.g_25, false, "onDriverInfo");
                        else
                            VarApplication.PlaySound(R.raw.s_29, false, "onDriverInfo");
                        break;

                    default:

                }


                // play_order_sound is cleared for every code that reaches here.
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


    /**
     * Shows socket errors as alerts, except the client's timeout error, which is matched by its
     * exact text and dropped without touching the counters.
     */
    private Emitter.Listener onError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            VarApplication.debug_sio("SIO: error");


            if (args[0].toString().equals("io.socket.client.SocketIOException: timeout")) {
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


    /**
     * Stores the server's online count when show_online_users is "1".
     */
    private Emitter.Listener onWho = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            VarApplication.debug_sio("SIO: who");

            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = (new Date()).getTime();
            if (VarApplication.ds_main_settings.getConf("show_online_users", "0").equals("1"))
                VarApplication.whoonline_count = args[0].toString();

        }
    };


    /**
     * Asks the screens to let the driver choose a car.
     */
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


    /**
     * Creates the socket and binds every server event to its listener. Nothing happens unless
     * udp_port is positive; the client connects over HTTPS to host and udp_port from settings.
     */
    private void init_SIO() {

        if (VarApplication.ds_main_settings.getConf("udp_port", 0) > 0) {
            try {

                // SSL
                mSocket = IO.socket("https://" + VarApplication.ds_main_settings.getConf("host", "127.0.0.1") +
                        ":" + VarApplication.ds_main_settings.getConf("udp_port", "3000"));


            } catch (URISyntaxException e) {

            }
            // Timeout of 10 seconds; reconnection is automatic with a 5 second delay, and
            // onConnect replays buffered order steps after each reconnect.
            mSocket.io().timeout(10000);


            mSocket.io().reconnection(true);
            mSocket.io().reconnectionDelay(5000);


            mSocket.connect();

            // The Socket.IO Java client calls these listeners on its own event thread, not the
            // Android main thread.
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

            // driver_info and driver_error share one handler.
            mSocket.on("driver_info", onDriverInfo);
            mSocket.on("driver_error", onDriverInfo);

            mSocket.on("error", onError);


            mSocket.on("who", onWho);


            // Connect and disconnect are the library's built-in events.
            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);

            mSocket.on("disallowlogin", onDisallowLogin);
            mSocket.on("driver_joined", onJoined);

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
            mSocket.on("driver_penalty", onPenalty);

            mSocket.on("update_now", onUpdateNow);
            mSocket.on("need_update", onNeedUpdate);
            mSocket.on("need_upload_debug", onNeedUploadDebug);
            mSocket.on("need_car_select", onNeedCarSelect);


            mSocket.on("driver_need_config_reload", onNeedConfigReload);
            mSocket.on("already_connected", onAlreadyConnected);
            mSocket.on("driver_gps_tracker", onGpsTracker);


            // Each reference data change event only sets need_reload, through the same handler.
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
     * Builds the action filter and registers one receiver that routes each action to its ABR_*
     * method. Any previous receiver is unregistered first, so repeated calls never deliver an
     * action twice; when app_working is false the method stops after that and leaves no receiver.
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


                // Actions are compared in turn; an intent matches at most one branch.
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
                    ABR_NOTIFY_ICON_UPDATE();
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
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver; a registration
            // failure is only logged.
            ContextCompat.registerReceiver(this, receiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Calling startForeground again with the same id rebuilds the notification from the last fix
     * and keeps the service in the foreground.
     */
    private void ABR_NOTIFY_ICON_UPDATE() {
        startForeground(NOTIFICATION_ID, getNotification());
    }

    /**
     * These three static senders ignore a null context; the senders below them expect one.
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
     * Starts the socket by broadcast, since init_SIO runs on the service instance through
     * ABR_SIO_ON.
     */
    public static void sendSIO_ON(Context _context) {
        VarApplication.log("NotificationService sendSIO_ON");
        Intent intent = new Intent();
        intent.setAction(NOTIFY_SIO_ON);
        _context.sendBroadcast(intent);
    }


    /**
     * Starts GPS the same way, through ABR_GPS_ON.
     */
    public static void sendGPS_ON(Context _context) {
        VarApplication.log("NotificationService sendGPS_ON");
        Intent intent = new Intent();
        intent.setAction(NOTIFY_GPS_ON);
        _context.sendBroadcast(intent);
    }


    /**
     * Start and stop notices for the service; ABR_TaxometerStart only logs, while
     * ABR_TaxometerStop shows the receipt.
     */
    public static void sendTaxometerStart(Context _context) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_START);
        _context.sendBroadcast(intent);
    }

    public static void sendTaxometerStop(Context _context) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_STOP);
        _context.sendBroadcast(intent);
    }

    /**
     * Show and hide requests set isShowWidget through the receiver.
     */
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
     * order_id is sent as an int (0 when the order has no id), as showOnlineIfNeed reads it.
     */
    public static void sendOnline(Context _context, ObjectModel order) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_ONLINE);
        intent.putExtra("order_id", order.get_data("id", 0));
        intent.putExtra("order_text", order.toString());
        _context.sendBroadcast(intent);
    }

    /**
     * Sets up the service: notification channel, receiver, overlays, sound timer and speech, then
     * announces the start and refreshes the notification. Socket and GPS are not started here;
     * they wait for NOTIFY_SIO_ON and NOTIFY_GPS_ON.
     */
    @Override
    public void onCreate() {
        VarApplication.log("--> Service :: onCreate");
        VarApplication.gps_log("--> Service :: onCreate()");
        // normal_service_exit is set to 1 by onDestroy. Finding 1 means the last run ended through
        // onDestroy, and the flag is reset for this run; any other value means it did not, which
        // is logged.
        if (VarApplication.ds_main_settings.getConf("normal_service_exit", 0) == 1) {
            VarApplication.ds_main_settings.saveStr("normal_service_exit", 0);
        } else {
            VarApplication.gps_log("--> Service ::  Запуск после аварийного завершения сервиса");
            VarApplication.debug_tax("--> Service ::  Запуск после аварийного завершения сервиса");
        }

        // startService on itself puts the service in the started state, so it is not tied to
        // whoever created it.
        final Intent service = new Intent(getApplicationContext(), NotificationService.class);
        startService(service);

        VarApplication.debug_gps("GPS: get from PlayServices");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later need a registered channel before a notification can be posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(com.rm.rmswitch.R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("channel_01", name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        ready = true;

        // The application context is set before init_Views wires handlers that read it and before
        // the broadcasts below, which send through VarApplication.context.
        VarApplication.context = getApplicationContext();
        startReciver();
        init_Views();
        sendTaxometerUpdateBut(VarApplication.context);
        startPlayTimer();

        // Asks the main activity to request location permissions; init_GPS registers updates only
        // once both are granted.
        ActivityMain.getInstance().requestLocationPermissions();

        mTTS = new TextToSpeech(VarApplication.context, this);
        mTTS.setSpeechRate(1.7f);
        mTTS.setPitch(0.7f);

        BaseActivity.sendServiceStarted(VarApplication.context);
        sendUpdateNotify(VarApplication.context); // its receiver puts the service in the foreground
    }

    /**
     * START_NOT_STICKY: if the system kills the service it is not recreated automatically.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VarApplication.log("Service started");
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binding is not supported; clients talk to the service through broadcasts and static members.
     */
    @Override
    public IBinder onBind(Intent intent) {
        VarApplication.gps_log("--> Service :: onBind()");
        VarApplication.log("in onBind()");
        return null;
    }

    /**
     * Marks a normal exit for the next onCreate, then disconnects the socket, stops location
     * updates, unregisters the receiver, cancels the timers and shuts down speech.
     */
    @Override
    public void onDestroy() {
        VarApplication.log("NotificationService Stopped.");
        VarApplication.gps_log("--> Service :: onDestroy()");
        ready = false;
        VarApplication.ds_main_settings.saveStr("normal_service_exit", 1);
        if (mSocket != null) mSocket.disconnect();
        if (lmgr != null) lmgr.removeUpdates(this);
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (mPlayTimer != null) mPlayTimer.cancel();
        stopTaxTimer();
        mTaxWaitTimer.cancel();
        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Builds the ongoing foreground notification: title from Utils.getLocationTitle, text from the
     * last fix, and both a tap and the action button opening ActivityMain.
     */
    private static Notification getNotification() {
        final Intent intent = new Intent(VarApplication.context, NotificationService.class);
        final String text = Utils.getLocationText(mLocation);

        intent.putExtra("elletra.taxidriver.network.started_from_notification", true);

        PendingIntent pendingIntent = null;

        // Android S requires each PendingIntent to declare its mutability, so FLAG_MUTABLE is
        // passed there; older versions take 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(VarApplication.context, 0, new Intent(VarApplication.context, ActivityMain.class), PendingIntent.FLAG_MUTABLE);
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

        // On O and later the channel is set on the builder explicitly as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_01");
        }

        return builder.build();
    }


    /**
     * Processes one fix: updates speed, altitude, bearing and accuracy, measures the step from the
     * previous fix, adds distance and road cost while moving, stores track points at intervals,
     * then replaces the previous fix and notifies screens. The order matters, because the step is
     * measured from gpsLastLocation before it is overwritten at the end.
     */
    private void onNewLocation(Location location) {

        timer_wait_gps = 0;
        mLocation = location;
        // location_points keeps a sliding window of the latest 20 fixes; adding a 21st drops the
        // oldest.
        VarApplication.location_points.add(new GeoPoint(location));
        if (VarApplication.location_points.size() > 20) {
            VarApplication.location_points.remove(0);
        }

        gpsLastLocation_bad = false;
        long timestamp = System.currentTimeMillis() / 1000L;

        // Accuracy is rounded to metres, and set to 48 when the fix reports none.
        if (location.hasAccuracy()) {
            gpsAccuracy = Math.round(location.getAccuracy());
        } else {
            gpsAccuracy = 48;
        }

        if (location.hasSpeed()) {
            // Metres per second to km/h as speed * 36 / 10, so 10 m/s gives 36 km/h.
            gpsSpeed = Math.round((location.getSpeed() * 36) / 10);
        } else {
            gpsSpeed = 0;
        }

        if (location.hasAltitude()) {
            gpsAltitude = (int) Math.round(location.getAltitude());
        } else {
            gpsAltitude = 0;
        }

        // Bearing changes only when speed is strictly above minSpeed; at exactly 3 km/h the old
        // bearing is kept.
        if (location.hasBearing() && gpsSpeed > minSpeed) {
            gpsLastBearing = gpsBearing;
            gpsBearing = Math.round(location.getBearing());
        }

        // The widget speed updates on every fix, not only on the timer refresh.
        if (kmh != null) kmh.setText(getString(R.string.main_kmh, String.valueOf(gpsSpeed)));

        // A jump of more than 0.3 km since the previous fix marks the previous fix as bad
        if (gpsLastLocation != null) {
            // Metres to kilometres times gps_coefficient: 150 m with coefficient 1.0 gives 0.15
            // km, while 400 m gives 0.4 km, above 0.3, so the previous fix is flagged bad. The
            // step is still used below.
            gpsDistance = (location.distanceTo(gpsLastLocation) / 1000) * VarApplication.ds_main_settings.getConf("gps_coefficient", 1.0f);
            if (gpsDistance > 0.3) {
                VarApplication.debug_gps("BAD gpsDistance: " + gpsDistance);
                VarApplication.gps_log("BAD gpsDistance: " + gpsDistance);
                VarApplication.log("BAD gpsDistance: " + gpsDistance);
                gpsLastLocationBad = gpsLastLocation;
                gpsLastLocation_bad = true;
            }
        }

        boolean added_time_wait = false;
        // While the current order is arrived and add_time_wait is on, movement counts as waiting,
        // so no distance or road cost is added.
        if (VarApplication.lastOrder != null
                && VarApplication.ds_main_settings.getConf("add_time_wait", 0) == 1
                && VarApplication.lastOrder.get_data("id", 0) == VarApplication.current_track.getOrder_id()
                && VarApplication.lastOrder.get_data("status", "").equals("arrive")) {
            added_time_wait = true;
        }
        // At or above minSpeed the step goes to the current segment; while started, the summary
        // gets it too, as city distance when a park is matched and as out-of-city distance
        // otherwise.
        if (gpsSpeed >= minSpeed && !added_time_wait) {
            VarApplication.current_track.setDistance(VarApplication.current_track.getDistance() + gpsDistance);

            if (VarApplication.summary_track != null && VarApplication.summary_track.getTrack_status() == TAXO_STARTED) {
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
            // addCostRoad bills the step only in TAXO_STARTED and only past the free kilometres.
            addCostRoad(gpsDistance);
        }

        // The first fix while gpsFirstFix is still true is stored as a point regardless of
        // interval, and the flag is then cleared.
        if (gpsFirstFix) {
            gpsFirstFix = false;
            VarApplication.gps_log("--> Service :: gpsFirstFix");
            VarApplication.ds_tracker.createPoint(VarApplication.current_track.getId(), VarApplication.current_track.getSystem_track_id(), location);
        }

        // Points are stored at most once per interval: sendgpstime (60 s by default) while
        // standing, sendgpstimeroad (30 s by default) while moving. Example while moving: last
        // save at second 1000, fix at 1031, 31 > 30, so a point is stored.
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

        // Replaced last so the next fix measures from this one.
        gpsLastLocation = location;
        currentLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
        BaseActivity.sendGpsLocationAction(VarApplication.context);
        sendUpdateNotify(VarApplication.context); // the notification shows the last fix
    }

    /**
     * Static entry points for other code; they only post broadcasts, so VarApplication.context
     * must already be set.
     */
    public static void StartSIO() {
        VarApplication.log("!!! NS StartSIO");
        sendSIO_ON(VarApplication.context);
    }

    public static void StartGPS() {
        VarApplication.log("!!! NS StartGPS");
        sendGPS_ON(VarApplication.context);
    }


    /**
     * Chooses Russian for speech once the engine is ready; a missing or unsupported language is
     * only logged.
     */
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

    /**
     * Shows the odometer only when switch_widget is on and the widget was requested; otherwise
     * both odometer and menu are hidden. Settings are applied before showing, and view errors are
     * caught and logged.
     */
    private void showWidgetIfNeed() {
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

    /**
     * Opens ActivityDialog for an online order only when alerts and online alerts are both enabled
     * and the main screen is not visible, passing the order id and text from the NOTIFY_ONLINE
     * extras.
     */
    private void showOnlineIfNeed(Intent intent) {
        if (VarApplication.ds_main_settings.getConf("switch_alerts", false)
                && VarApplication.ds_main_settings.getConf("switch_alert_online", false)
                && !ActivityMain.isVisible) {
            VarApplication.log("----------------->>> showOnlineIfNeed start++++");
            Intent dialogIntent = new Intent(VarApplication.context, ActivityDialog.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("order_id", intent.getIntExtra("order_id", 0));
            dialogIntent.putExtra("text", intent.getStringExtra("order_text"));
            startActivity(dialogIntent);
            VarApplication.log("----------------->>> showOnlineIfNeed startActivity++++");
        }
    }

    /**
     * Brings ActivityMain to the front from the overlay menu.
     */
    private void back() {
        Intent intent = new Intent(VarApplication.context, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Applies widget settings: each readout row is visible unless its widget_show_* setting is
     * false, and the digit spinners are sized from tax_size (default 30, on a 0 to 100 scale)
     * through Utils.map, big for the upper five digits and small for the last two.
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

        float tax_size = VarApplication.ds_main_settings.getConf("tax_size", 30);
        int widget_big_width = Math.round(Utils.map(tax_size, 0, 100, 75, 300));
        int widget_big_height = Math.round(Utils.map(tax_size, 0, 100, 125, 500));

        int widget_small_width = Math.round(Utils.map(tax_size, 0, 100, 40, 160));
        int widget_small_height = Math.round(Utils.map(tax_size, 0, 100, 60, 240));

        widget_flipmeter_spinner_1000k.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_100k.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_10k.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_1k.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_100.setLayoutParams(new LinearLayout.LayoutParams(widget_big_width, widget_big_height));
        widget_flipmeter_spinner_10.setLayoutParams(new LinearLayout.LayoutParams(widget_small_width, widget_small_height));
        widget_flipmeter_spinner_1.setLayoutParams(new LinearLayout.LayoutParams(widget_small_width, widget_small_height));


    }

    /**
     * Builds the three overlay windows, wires the buttons and the drag handler, and sets initial
     * button visibility from TAXO_STATE; it runs from onCreate.
     */
    private void init_Views() {

        manager = (WindowManager)getSystemService(WINDOW_SERVICE);


        Display display = manager.getDefaultDisplay();
        // Status bar height comes from the platform dimen resource; when that is not found it
        // stays 0 and the full display height is used.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {statusBarHeight = getResources().getDimensionPixelSize(resourceId);}

        // ScreenUtils receives the usable size, with the status bar taken off the height.
        ScreenUtils.width  = display.getWidth();
        ScreenUtils.height = display.getHeight()-statusBarHeight;

        odometerView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.widget, null);
        menuView     = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.widget_menu, null);
        checkView    = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.widget_check, null);
        view_check   = checkView.findViewById(R.id.check);

        text_thecity = odometerView.findViewById(R.id.text_thecity);
        // City and payment labels start hidden, except the cash label.
        text_thecity.setVisibility(View.GONE);

        // - определение части города
        text_zagorod   = odometerView.findViewById(R.id.text_zagorod);
        text_zagorod.setVisibility(View.GONE);
        text_gorod     = odometerView.findViewById(R.id.text_gorod);
        text_gorod.setVisibility(View.GONE);

        text_prepay    = odometerView.findViewById(R.id.text_prepay);
        text_prepay.setVisibility(View.GONE);
        text_paid      = odometerView.findViewById(R.id.text_paid);
        text_paid.setVisibility(View.GONE);
        text_cash      = odometerView.findViewById(R.id.text_cash);
        text_cash.setVisibility(View.VISIBLE);
        text_bn        = odometerView.findViewById(R.id.text_bn);
        text_bn.setVisibility(View.GONE);

        //  - - Валюта
        text_currency  = odometerView.findViewById(R.id.text_currency);
        text_currency.setText(VarApplication.ds_main_settings.getConf("currency",""));

        widget_flipmeter_spinner_1000k= odometerView.findViewById(R.id.widget_flipmeter_spinner_1000k);
        widget_flipmeter_spinner_100k = odometerView.findViewById(R.id.widget_flipmeter_spinner_100k);
        widget_flipmeter_spinner_10k  = odometerView.findViewById(R.id.widget_flipmeter_spinner_10k);
        widget_flipmeter_spinner_1k   = odometerView.findViewById(R.id.widget_flipmeter_spinner_1k);
        widget_flipmeter_spinner_100  = odometerView.findViewById(R.id.widget_flipmeter_spinner_100);
        widget_flipmeter_spinner_10   = odometerView.findViewById(R.id.widget_flipmeter_spinner_10);
        widget_flipmeter_spinner_1    = odometerView.findViewById(R.id.widget_flipmeter_spinner_1);

        view_kmh            = odometerView.findViewById(R.id.view_kmh);
        view_distance       = odometerView.findViewById(R.id.view_distance);
        view_time_wait      = odometerView.findViewById(R.id.view_time_wait);
        view_time_road      = odometerView.findViewById(R.id.view_time_road);
        view_time_all       = odometerView.findViewById(R.id.view_time_all);

        odometer = odometerView.findViewById(R.id.odometer);
        kmh      = odometerView.findViewById(R.id.kmh);
        road     = odometerView.findViewById(R.id.road);
        wait     = odometerView.findViewById(R.id.wait);
        distance = odometerView.findViewById(R.id.distance);
        time_all = odometerView.findViewById(R.id.time_all);


        // Font for the menu buttons, loaded from assets.
        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/OratorStd.otf");

        // - Нажать кнопку закрыть меню
        btn_back=menuView.findViewById(R.id.btn_back);
        btn_back.setTypeface(font);
        btn_back.setOnClickListener(v -> {
            back();
        });

        // - Нажать кнопку закрыть чек
        btn_close_check=checkView.findViewById(R.id.btn_close_check);
        btn_close_check.setOnClickListener(v -> {
            checkView.setVisibility(View.GONE);
        });

        // - Нажать кнопку Чат
        btn_chat=menuView.findViewById(R.id.btn_chat);
        btn_chat.setTypeface(font);
        btn_chat.setOnClickListener(v -> {
            ActivityMain.holderChat.show();
        });



        // - Нажать кнопку Онлайн
        btn_online=menuView.findViewById(R.id.btn_online);
        btn_online.setTypeface(font);
        btn_online.setOnClickListener(v -> {
            Intent inew = new Intent(VarApplication.context, ActivityMain.class);
            inew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(inew);
        });

        // - Нажать кнопку Стоянки
        btn_park_list=menuView.findViewById(R.id.btn_park_list);
        btn_park_list.setTypeface(font);
        btn_park_list.setOnClickListener(v -> {
            if(VarApplication.ds_main_settings.getConf("show_parkings",0)==1) {
                Intent inew = new Intent(VarApplication.context, ActivityMain.class);
                inew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(inew);
            }
        });

        // - Нажать кнопку Готов к работе на стоянке
        btn_park_ready=menuView.findViewById(R.id.btn_park_ready);
        btn_park_ready.setTypeface(font);
        btn_park_ready.setOnClickListener(v -> {
            // Each park action hides its own button at once; the refresh after the server's answer
            // decides what shows next.
            btn_park_ready.setVisibility(View.GONE);
            // Ready is sent for the park matched by GPS.
            emit_park_ready(VarApplication.gps_park_id);
        });

        // - Нажать кнопку Перерыв
        btn_park_coffe=menuView.findViewById(R.id.btn_park_coffe);
        btn_park_coffe.setTypeface(font);
        btn_park_coffe.setOnClickListener(v -> {
            btn_park_coffe.setVisibility(View.GONE);
            emit_park_coffe();
        });

        // - Нажать кнопку Конец перерыва
        btn_park_uncoffe=menuView.findViewById(R.id.btn_park_uncoffe);
        btn_park_uncoffe.setTypeface(font);
        btn_park_uncoffe.setOnClickListener(v -> {
            btn_park_uncoffe.setVisibility(View.GONE);
            emit_park_uncoffe();
        });

        // - Нажать кнопку На обед
        btn_park_home=menuView.findViewById(R.id.btn_park_home);
        btn_park_home.setTypeface(font);
        btn_park_home.setOnClickListener(v -> {
            btn_park_home.setVisibility(View.GONE);
            emit_park_home();
        });


        // - Нажать кнопку Освобожден
        btn_park_busy=menuView.findViewById(R.id.btn_park_busy);
        btn_park_busy.setTypeface(font);
        btn_park_busy.setOnClickListener(v -> {
            btn_park_busy.setVisibility(View.GONE);
            // Freeing the car also drops the selected order and the online order list, and tells
            // screens the list is now empty.
            emit_park_busy(0);
            if(VarApplication.selectedOrder!=null) VarApplication.selectedOrder=null;
            VarApplication.orders_online.clear();
            BaseActivity.sendUpdateOnlineOrders(VarApplication.context,"0");
        });



        btn_taxo_start = odometer.findViewById(R.id.btn_taxo_start);
        btn_taxo_start.setOnClickListener(v -> {
            TAXO_Start();
        });
        btn_taxo_pause = odometer.findViewById(R.id.btn_taxo_pause);
        btn_taxo_pause.setOnClickListener(v -> {
            TAXO_Pause();
        });
        btn_taxo_stop = odometer.findViewById(R.id.btn_taxo_stop);
        btn_taxo_stop.setOnClickListener(v -> {
            TAXO_Stop();
        });
        btn_taxo_move = menuView.findViewById(R.id.btn_taxo_move);
        btn_taxo_move.setOnClickListener(v -> {
            TAXO_Move();
        });
        btn_taxo_reset = odometer.findViewById(R.id.btn_taxo_reset);
        btn_taxo_reset.setOnClickListener(v -> {
            TAXO_Reset();
        });

        // - видимость кнопок таксометра в зависимости от его состояния
        btn_taxo_start.setVisibility(View.GONE);
        btn_taxo_stop.setVisibility(View.GONE);
        btn_taxo_pause.setVisibility(View.GONE);
        btn_taxo_reset.setVisibility(View.GONE);
        switch(TAXO_STATE) {
            case TAXO_STARTED:
                btn_taxo_stop.setVisibility(View.VISIBLE);
                btn_taxo_pause.setVisibility(View.VISIBLE);
                btn_taxo_start.setVisibility(View.GONE);
                btn_taxo_reset.setVisibility(View.GONE);
                break;
            case TAXO_PAUSED:
                btn_taxo_stop.setVisibility(View.VISIBLE);
                btn_taxo_pause.setVisibility(View.GONE);
                btn_taxo_start.setVisibility(View.VISIBLE);
                btn_taxo_reset.setVisibility(View.GONE);
            break;

            default:
                btn_taxo_start.setVisibility(View.VISIBLE);
                btn_taxo_stop.setVisibility(View.GONE);
                btn_taxo_pause.setVisibility(View.GONE);
                btn_taxo_reset.setVisibility(View.VISIBLE);
                break;
        }




        int LAYOUT_FLAG;
        // Overlay window type is TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE before;
        // both need the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Each overlay wraps its content, is not focusable so key input stays with the app below,
        // and is translucent.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params_menu = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params_check = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // - Gravity
        params.gravity       = Gravity.LEFT | Gravity.TOP;
        // Odometer and menu are placed from the top-left corner by saved offsets; the receipt is
        // centred and its saved offsets shift it from the centre.
        params.x             = VarApplication.ds_main_settings.getConf("widget_x",0);
        params.y             = VarApplication.ds_main_settings.getConf("widget_y",0);
        params_menu.gravity  = Gravity.LEFT | Gravity.TOP;
        params_menu.x        = VarApplication.ds_main_settings.getConf("widget_menu_x",0);
        params_menu.y        = VarApplication.ds_main_settings.getConf("widget_menu_y",0);
        params_check.gravity = Gravity.CENTER;
        params_check.x       = VarApplication.ds_main_settings.getConf("widget_check_x",0);
        params_check.y       = VarApplication.ds_main_settings.getConf("widget_check_y",0);

        // Adding overlay windows fails without the overlay permission; the failure is only logged.
        try {
            manager.addView(odometerView, params);
            manager.addView(menuView, params_menu);
            manager.addView(checkView, params_check);
        } catch (Exception e) {e.printStackTrace();}



        // - назначаем обработчик перемещения окна
        odometer.setOnTouchListener((v, event) -> {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:

                    // While dragging, a touch down is consumed without toggling the menu;
                    // otherwise it toggles the menu and the move button with it.
                    if(isMoving) return true;
                    menuView.setVisibility(menuView.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
                    btn_taxo_move.setVisibility(menuView.getVisibility());
                    return false;

                case MotionEvent.ACTION_UP:

                    // The position is saved on every release, also when nothing moved.
                    VarApplication.ds_main_settings.saveStr("widget_x", String.valueOf(params.x));
                    VarApplication.ds_main_settings.saveStr("widget_y", String.valueOf(params.y));
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if(!isMoving) return false;
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    // Centres the widget horizontally on the finger, minus 50 px, and puts its
                    // bottom edge at the finger. Example: rawX 500, width 200, rawY 800, height
                    // 300 gives x 350 and y 500.
                    params.x = x - (odometer.getWidth() / 2) - 50;
                    params.y = y - (odometer.getHeight());
                    manager.updateViewLayout(odometerView, params);
                    return true;
            }
            return true;
        });

        // Visibility follows the current setting and flag once the views exist.
        showWidgetIfNeed();

    }

    /**
     * Stores a message for the screens: header and description are URI-decoded into error_title
     * and error_msg, noty picks error_type "1" over "0", and a message broadcast follows.
     */
    public static void show_message(String msg_header,String msg_description,boolean noty) {
        VarApplication.ds_main_settings.saveStr("error_title",     Global.decodeURIComponent(msg_header));
        VarApplication.ds_main_settings.saveStr("error_msg",     Global.decodeURIComponent(msg_description));
        if(noty) VarApplication.ds_main_settings.saveStr("error_type",     "1"); else VarApplication.ds_main_settings.saveStr("error_type",     "0");
        BaseActivity.sendMessageAction(VarApplication.context);
    }

    /**
     * All emit helpers send only when the shared socket exists and is connected, and otherwise
     * drop the event; emit_order_arrive, ride and complete first mark the step with set_tx, so
     * onConnect resends it. cmd_count_tx counts only events actually sent.
     */
    public static void emit_park_ready(int park_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_ready", park_id);
            }
        }
    }
    public static void emit_park_coffe() {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_coffe");
            }
        }
    }
    public static void emit_park_uncoffe() {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_uncoffe");
            }
        }
    }
    public static void emit_park_home() {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_home");
            }
        }
    }
    /**
     * The menu's busy button passes 0 here.
     */
    public static void emit_park_busy(int old_park_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_busy", old_park_id);
            }
        }
    }

    /**
     * Asks the server to resend the state of an order; onConnect uses it after reconnecting.
     */
    public static void emit_order_sync(int order_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.log("SIO --> emit_order_sync() order_id = " + order_id);
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_sync",        order_id);
            }
        }
    }
    /**
     * Accepts an order, sending min alongside the id.
     */
    public static void emit_order_accept(int order_id,int min) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.log("SIO --> emit_order_accept " + order_id);
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_accept", order_id,min);
            }
        }
    }
    public static void emit_order_arrive(int order_id) {
        set_tx(order_id, "tx_arrive");
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_arrive", order_id);
            }
        }
    }

    public static void emit_order_ride(int order_id) {
        set_tx(order_id, "tx_ride");
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_ride",        order_id);
            }
        }
    }

    public static void emit_order_complete(int order_id,String cost,String distance) {
        // Stored only when order_id is the current order, and before set_tx writes the record, so
        // the saved copy holds these values.
        if (VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == order_id) {
            VarApplication.lastOrder.set_data("check_cost", cost); // resent as is by onConnect
            VarApplication.lastOrder.set_data("check_distance", distance);
        }
        set_tx(order_id, "tx_complite");
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_complete",        order_id,cost,distance);
            }
        }
    }

    // Marks a step of lastOrder as sent, also while offline; onConnect resends it until confirmed.
    private static void set_tx(int order_id, String step) {
        if (VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == order_id) {
            VarApplication.lastOrder.set_data(step, 1);
            VarApplication.ds_objects.updateObject("last_order", VarApplication.lastOrder);
        }
    }

    public static void emit_order_cancel(int order_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_cancel",        order_id);
            }
        }
    }

    public static void emit_order_refuse(int order_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_refuse",        order_id);
            }
        }
    }

    /**
     * Sends position, altitude, speed, fix satellites, bearing, taximeter state, tariff ids, cost
     * and distance as formatted text, and the GPS park id; called from CalculateTaxWaitTime.
     */
    public static void emit_gps(String la,String lo,int alt,int speed,int satfix,int bearing,int t_state,int tarif_id,int tarif_cost_id,String cost,String distance,int park_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_gps", la, lo, alt, speed, satfix, bearing,t_state,tarif_id,tarif_cost_id,cost,distance,park_id);
            }
        }
    }

    public static void emit_set_car(int last_car_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_set_car", last_car_id);
            }
        }
    }

    public static void emit_tax_on(String order_id,String tarif_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_tax_on", order_id, tarif_id);
            }
        }
    }

    public static void emit_tech_state() {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_tech_state");
            }
        }
    }

    public static void emit_radius(int radius_state,int radius_distance) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_radius",radius_state, radius_distance);
            }
        }
    }

    /**
     * kkm_str is the JSON-like text built in TAXO_Stop.
     */
    public static void emit_tax_off(String kkm_str) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_tax_off",kkm_str);
        }
    }

    public static void emit_gps_tracker(String track_str) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_gps_tracker",track_str);
        }
    }

    public static void emit_chat_send(String chat_str) {
        if (mSocket != null && mSocket.connected()) {
            VarApplication.log("*** emit_chat_send: "+chat_str);
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_chat_send_message", chat_str);
        }
    }

    public static void emit_get_chat_rooms() {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.cmd_count_tx++;
            mSocket.emit("get_chat_rooms");
        }
    }

    public static void emit_get_chat_room_messages(String room_id) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.cmd_count_tx++;
            mSocket.emit("get_chat_room_messages",room_id);
        }
    }


    public static void emit_gps_mock() {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.log("SIO :: emit_gps_mock");
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_gps_mock");
        }
    }

    /**
     * Asks the server to call the order's client; progress comes back through onCallRobo.
     */
    public static void emit_call_robo(int order_id) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.log("SIO :: emit_call_robo   order_id = "+order_id);
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_call_robo",order_id);}
        }

    public static void emit_call_robo2(int order_id) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.log("SIO :: emit_call_robo2   order_id = "+order_id);
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_call_robo2",order_id);}
        }

    public static void emit_call_no_client(int order_id) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.log("SIO :: emit_call_no_client   order_id = "+order_id);
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_call_no_client",order_id);}
        }

    public static void emit_sms_check(int order_id) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.log("SIO :: emit_sms_check   order_id = "+order_id);
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_sms_check",order_id);}
        }


    public static void emit_new_poi(String poi_str) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_new_poi",poi_str);
        }
    }

    public static void emit_sos(String lat, String lon) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_sos",lat,lon);
        }
    }

    public static void emit_bye() {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.cmd_count_tx++;
            mSocket.emit("driver_bye");
        }
    }


        /**
         * Fare of the current segment: start, additional, road, wait, zone, button and return
         * costs, minus discount and cashless parts, clamped at 0 and rounded to whole units.
         * Example: 100 + 250.4 + 30 - 50 = 330.4, returned as 330.0; with no current track the
         * result is 0.
         */
        public static double getTaxCost() {
            double cost = 0;
            if(VarApplication.current_track != null) {
                cost = VarApplication.current_track.getStart_cost()
                        + VarApplication.current_track.getAdd_cost()
                        + VarApplication.current_track.getRoad_cost()
                        + VarApplication.current_track.getWait_cost()
                        + VarApplication.current_track.getZones_cost()
                        + VarApplication.current_track.getAdd_btn_cost()
                        + VarApplication.current_track.getBack_cost()
                        - VarApplication.current_track.getAction_cost()
                        - VarApplication.current_track.getBn_cost();
                if(cost < 0) cost=0;
                return Math.round(cost);
            } else return 0;
        }


    /**
     * Posts a finished track as JSON to /api/cars/tracker on a background thread, only while the
     * socket is connected. On HTTP 200 with error 0 the local track named by the response is
     * deleted; other responses leave it stored, and exceptions are only logged.
     */
    public static void postSIO(JSONObject obj_json) {
        if (mSocket != null && mSocket.connected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL("https://" + VarApplication.ds_main_settings.getConf("host", "127.0.0.1") + ":" + VarApplication.ds_main_settings.getConf("udp_port", "3000") + "/api/cars/tracker");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        VarApplication.log(obj_json.toString());
                        DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                        os.writeBytes(obj_json.toString());
                        os.flush();
                        os.close();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            StringBuffer buffer = new StringBuffer();
                            String line = "";
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                            }
                            reader.close();
                            JSONObject obj = new JSONObject(buffer.toString());
                            VarApplication.log("GET REMOTE CODE: " + obj.getInt("error"));
                            if (obj.getInt("error") == 0) {
                                JSONObject o = obj.getJSONObject("response");
                                long track_id = o.getLong("track_id");
                                VarApplication.ds_track.deleteTrack(track_id);
                            }
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    /**
     * Loads the order history for a client and period on a background thread. The list is cleared
     * first, on the calling thread, then filled with orders marked history "true"; screens are
     * told only when the server reports error 0.
     */
    public static void getHistory(final int client_id, final String period) {
        if(mSocket != null && mSocket.connected()) {
            VarApplication.showHistory.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL("https://"+VarApplication.ds_main_settings.getConf("host", "127.0.0.1")+":"+VarApplication.ds_main_settings.getConf("udp_port", "3000") + "/api/orders/driver_history/" + client_id + "/" + period);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setDoOutput(false);
                        connection.setDoInput(true);
                        VarApplication.log(url.toString());
                        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            StringBuffer buffer = new StringBuffer();
                            String line = "";
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                            }
                            reader.close();
                            JSONObject obj = new JSONObject(buffer.toString());
                            VarApplication.log("GET REMOTE CODE: " + obj.getInt("error"));
                            if (obj.getInt("error") == 0) {
                                JSONObject o = obj.getJSONObject("response");
                                VarApplication.log(o.toString());
                                VarApplication.showHistoryText = o.getString("period");
                                JSONArray jArr = o.getJSONArray("orders");
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject jObj = jArr.getJSONObject(i);
                                    ObjectModel m = new ObjectModel();
                                    m.add_json(jObj);
                                    m.set_data("history","true");
                                    VarApplication.showHistory.add(m);
                                }
                                BaseActivity.sendHistoryChange(VarApplication.context);
                            }
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Same pattern for history statistics: clear, fetch on a thread, fill, broadcast; a non-200
     * code is logged.
     */
    public static void getHistoryStatistics(final int client_id) {
        VarApplication.log("getHistoryStatistics client_id="+client_id);
        if(mSocket != null && mSocket.connected()) {
            VarApplication.showHistoryStatistics.clear();
            new Thread(() -> {
                try {
                    URL url = new URL("https://"+VarApplication.ds_main_settings.getConf("host", "127.0.0.1")+":"+VarApplication.ds_main_settings.getConf("udp_port", "3000") + "/api/orders/driver_history_statistics/" + client_id);
                    VarApplication.log("getHistoryStatistics url="+url.toString());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setDoOutput(false);
                    connection.setDoInput(true);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        VarApplication.log("getHistoryStatistics getResponseCode="+HttpURLConnection.HTTP_OK);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuffer buffer = new StringBuffer();
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                        }
                        reader.close();
                        JSONObject obj = new JSONObject(buffer.toString());
                        VarApplication.log("GET REMOTE CODE: " + obj.getInt("error"));
                        if (obj.getInt("error") == 0) {
                            JSONArray o = obj.getJSONArray("response");
                            for (int i = 0; i < o.length(); i++) {
                                JSONObject jObj = o.getJSONObject(i);
                                ObjectHistoryStatistics stat = new ObjectHistoryStatistics();
                                stat.add_data(jObj);
                                VarApplication.showHistoryStatistics.add(stat);
                            }
                            BaseActivity.sendHistoryStatisticsChange(VarApplication.context);
                        }
                    } else {
                        VarApplication.log("getHistoryStatistics getResponseCode="+connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }




        /**
         * Adds wait cost for real_wait seconds while started, unless return mode taxo_back is on.
         * The rate is per minute, so each second adds rate / 60, and nothing is billed until the
         * summary's wait time exceeds the tariff's free wait. Example: rate 6 adds 0.1 per second;
         * with free wait 180 s and 179 s waited, nothing is added.
         */
        private static void addCostWait(long real_wait) {
            if (NotificationService.TAXO_STATE == TAXO_STARTED) {
                if (VarApplication.current_tariff_cost == null) return;
                if (VarApplication.ds_main_settings.getConf("taxo_back", false)) return;
                if (VarApplication.summary_track != null && VarApplication.summary_track.getTarif_cost() != null) {
                    if (VarApplication.summary_track.getTrack_status() != TAXO_STARTED) return;
                    double wait_cost = VarApplication.current_tariff_cost.getWait_time_cost(); //За минуту
                    double free = VarApplication.summary_track.getTarif_cost().getFree_wait_time(); // Бесплатное ожидание в сек
                    // The summary wait already includes these seconds, since CalculateTaxTime adds
                    // them before calling.
                    double wait_summ = VarApplication.summary_track.getWait_time();
                    double wait_over_free = wait_summ - free;
                    if (wait_over_free > 0) {
                        double add_wait = real_wait * (wait_cost / 60);
                        VarApplication.current_track.setWait_cost(VarApplication.current_track.getWait_cost() + add_wait);
                        VarApplication.current_track.setCost_tax(VarApplication.current_track.getCost_tax()+add_wait);
                        VarApplication.summary_track.setWait_cost(VarApplication.summary_track.getWait_cost() + add_wait);
                        VarApplication.summary_track.setCost_tax(VarApplication.summary_track.getCost_tax()+add_wait);
                    }
                }
            }
        }

        /**
         * Adds road cost for km while started and not in return mode, once the summary distance is
         * past the tariff's free kilometres. onNewLocation adds km to the distance before calling,
         * so the check sees the new total. Example: free 2 km, total 2.05 after a 0.1 km step,
         * d_after 0.05 > 0, and the whole 0.1 km is billed at the km rate.
         */
        private void addCostRoad(float km) {
            if (NotificationService.TAXO_STATE == TAXO_STARTED) {
                if (VarApplication.current_tariff_cost == null) return;
                if (VarApplication.ds_main_settings.getConf("taxo_back", false)) return;
                if (VarApplication.summary_track != null && VarApplication.summary_track.getTarif_cost() != null) {
                    if (VarApplication.summary_track.getTrack_status() != TAXO_STARTED) return;
                    double d_after = VarApplication.summary_track.getDistance() - VarApplication.summary_track.getTarif_cost().getFree_km();
                    if (d_after > 0) {
                        double add_road = km * VarApplication.current_tariff_cost.getKm_cost();
                        VarApplication.current_track.setRoad_cost(VarApplication.current_track.getRoad_cost() + add_road);
                        VarApplication.current_track.setCost_tax(VarApplication.current_track.getCost_tax()+add_road);
                        VarApplication.summary_track.setRoad_cost(VarApplication.summary_track.getRoad_cost() + add_road);
                        VarApplication.summary_track.setCost_tax(VarApplication.summary_track.getCost_tax()+add_road);
                    }
                }
            }
        }

        /**
         * Sets the return surcharge as a percentage of each track's getSumTax, so 20 percent of
         * 500 gives 100, and saves taxo_back true, which stops further road and wait billing until
         * TAXO_Start clears it for a new ride.
         */
        public static void addBackPercent(int percent) {
            if (NotificationService.TAXO_STATE == TAXO_STARTED) {
                if (VarApplication.summary_track != null) {
                    if (VarApplication.summary_track.getTrack_status() != TAXO_STARTED) return;
                    VarApplication.current_track.setBack_cost(percent * (VarApplication.current_track.getSumTax() / 100));
                    VarApplication.summary_track.setBack_cost(percent * (VarApplication.summary_track.getSumTax() / 100));
                    VarApplication.ds_main_settings.saveStr("taxo_back",true);
                }
            }
        }

        /**
         * Adds a fixed amount to both tracks while started.
         */
        public static void addBtnCost(double summ) {
            if (NotificationService.TAXO_STATE == TAXO_STARTED) {
                if (VarApplication.summary_track != null) {
                    if (VarApplication.summary_track.getTrack_status() != TAXO_STARTED) return;
                    VarApplication.current_track.setAdd_btn_cost(VarApplication.current_track.getAdd_btn_cost() + summ);
                    VarApplication.summary_track.setAdd_btn_cost(VarApplication.summary_track.getAdd_btn_cost() + summ);

                }
            }
        }


    /**
     * Clears the order link, every cost part, distances and times, so a new segment starts from
     * zero.
     */
    private static void reset_track_cost(ObjectGPSTrack track) {
        track.setOrder_id(0);
        track.setOrder_status(0);
        track.setCost_tax(0);
        track.setCost(0);
        track.setZones_cost(0);
        track.setWait_cost(0);
        track.setRoad_cost(0);
        track.setStart_cost(0);
        track.setAdd_cost(0);
        track.setBack_cost(0);
        track.setAdd_btn_cost(0);
        track.setBn_cost(0);
        track.setAction_cost(0);
        track.setDistance(0);
        track.setDistance_gorod(0);
        track.setDistance_zagorod(0);
        track.setAll_time(0);
        track.setWait_time(0);
        track.setRoad_time(0);
    }

    /**
     * Links the track to the current order and sets its costs. A started track for an order whose
     * thecity is 0 takes the order's cost, options, cashless, discount and distances; otherwise a
     * started track copies options, cashless and discount, and the tariff fare from getTaxCost is
     * stored. thecity defaults to 1 when absent.
     */
    private static void set_track_cost(ObjectGPSTrack track) {
        if(VarApplication.lastOrder != null) {
            track.setOrder_id(VarApplication.lastOrder.get_data("id",0));
            track.setOrder_status(VarApplication.lastOrder.get_data("status_id",0));
            if(track.getTrack_status() == TAXO_STARTED && (VarApplication.lastOrder.get_data("thecity",1) == 0)) {
                // Если задание выполняется и старт задания в другом городе то берем обычную стоимость
                track.setCost(VarApplication.lastOrder.get_data("cost",0.0d));
                // Берем рассчитанную стоимость без изменений
                track.setAdd_cost(VarApplication.lastOrder.get_data("podacha", 0.0d));
                track.setBn_cost(VarApplication.lastOrder.get_data("cost_bn",0.0d));
                track.setAction_cost(VarApplication.lastOrder.get_data("cost_action",0.0d));
                track.setDistance(VarApplication.lastOrder.get_data("distance",0.0d));
                track.setDistance_gorod(VarApplication.lastOrder.get_data("distance_gorod",0.0d));
                track.setDistance_zagorod(VarApplication.lastOrder.get_data("distance_zagorod",0.0d));
            } else {
                if(track.getTrack_status() == TAXO_STARTED) {
                    // Если задание выполняется то пока без изменения
                    track.setAdd_cost(VarApplication.lastOrder.get_data("podacha", 0.0d));
                    track.setBn_cost(VarApplication.lastOrder.get_data("cost_bn",0.0d));
                    track.setAction_cost(VarApplication.lastOrder.get_data("cost_action",0.0d));
                }
                // Рассчитываем стоимость по тарифу
                track.setCost_tax(getTaxCost());
            }
        } else {
            // Заказа нет, рассчитываем стоимость по тарифу
            track.setCost_tax(getTaxCost());
        }
    }

    /**
     * Closes the running segment and opens a new one for taxo_state, then opens or closes the
     * summary section when the state changes. Segments are stored with sended 2 while open and 0
     * when finished, and the summary with 3 while open; segments with sended 0 are posted near the
     * end, and the last fix becomes the new segment's first point.
     */
    public static void newTrack(int taxo_state) {
        int old_taxo_state = TAXO_STATE;
        VarApplication.gps_log("*** newTrack :: old_taxo_state = " + old_taxo_state + " taxo_state = " + taxo_state);
        VarApplication.log("newTrack :: old_taxo_state = " + old_taxo_state + " taxo_state = " + taxo_state);

        // Nothing changes when the state is the same and the tariff cost is unchanged; a tariff
        // change in the same state still splits the segment, which is how a park change bills
        // separately.
        if (
                (old_taxo_state == taxo_state) &&
                        (VarApplication.current_track != null) &&
                        (VarApplication.current_tariff_cost != null) &&
                        (VarApplication.current_track.getTarif_cost_id() == VarApplication.current_tariff_cost.getId())
        ) {
            VarApplication.gps_log("newTrack :: already " + StateName(taxo_state) + " and tarif not change - NOTHING TO DO");
            VarApplication.log("newTrack :: already " + StateName(taxo_state) + " and tarif not change - NOTHING TO DO");
            VarApplication.debug_tax("Новый трек: " + StateName(taxo_state));
            return;
        }

        if (VarApplication.current_track != null) {
            VarApplication.gps_log("--- current_track id: " + VarApplication.current_track.getId() + " system_track_id: " + VarApplication.current_track.getSystem_track_id());
            VarApplication.log("--- current_track id: " + VarApplication.current_track.getId() + " system_track_id: " + VarApplication.current_track.getSystem_track_id());
        } else {
            VarApplication.gps_log("--- current_track is NULL");
            VarApplication.log("--- current_track is NULL");
        }
        if (VarApplication.summary_track != null) {
            VarApplication.gps_log("--- summary_track id: " + VarApplication.summary_track.getId() + " system_track_id: " + VarApplication.summary_track.getSystem_track_id());
            VarApplication.log("--- summary_track id: " + VarApplication.summary_track.getId() + " system_track_id: " + VarApplication.summary_track.getSystem_track_id());
        } else {
            VarApplication.gps_log("--- summary_track is NULL");
            VarApplication.log("--- summary_track is NULL");
        }

        VarApplication.gps_log("newTrack :: taxo_state = " + StateName(taxo_state));
        VarApplication.log("newTrack :: taxo_state = " + StateName(taxo_state));

        String system_track_id = "0";

        if (VarApplication.current_track != null) {
            // Free ride to free ride with an existing track is also a no-op.
            if ((VarApplication.current_track.getTrack_status() == TAXO_FREERIDE) && (taxo_state == TAXO_FREERIDE)) {
                VarApplication.gps_log("newTrack :: FREE RIDE - NOTHING TO DO");
                VarApplication.log("newTrack :: FREE RIDE - NOTHING TO DO");
                return;
            }

            // The system track id carries over to the new segment unless a rule below assigns a
            // new one, so segments of one ride share it.
            system_track_id = VarApplication.current_track.getSystem_track_id();

            // The segment's stored points are encoded as a polyline string, which is also kept as
            // last_geometry.
            String geometry = PolylineEncoder.encode(VarApplication.ds_tracker.getPoints(VarApplication.current_track.getId()), 1);

            VarApplication.current_track.setGeometry(geometry);
            VarApplication.last_geometry = geometry;

            VarApplication.gps_log("newTrack :: Длина геометрии Bytes: " + geometry.length());
            VarApplication.log("newTrack :: Длина геометрии Bytes: " + geometry.length());

            int currentStatus = VarApplication.current_track.getTrack_status();
            // A segment that leads into an order from free or taxoff picks up the order id before
            // closing.
            if ((currentStatus == TAXO_FREERIDE || currentStatus == TAXO_TAXOFF) &&
                    (taxo_state == TAXO_STARTED || taxo_state == TAXO_PAUSED || taxo_state == TAXO_ACCEPT || taxo_state == TAXO_ARRIVE) &&
                    VarApplication.lastOrder != null) {
                VarApplication.current_track.setOrder_id(VarApplication.lastOrder.get_data("id", 0));
            }
            VarApplication.current_track.setMax_speed(VarApplication.ds_tracker.getMaxSpeed(VarApplication.current_track.getId()));
            VarApplication.current_track.setSpeed_avg(VarApplication.ds_tracker.getSpeedAvg(VarApplication.current_track.getId()));

            VarApplication.current_track.setEnd_time(System.currentTimeMillis() / 1000L);

            // The closed segment is saved with sended 0. Its points are deleted unless the old
            // state was started, so a running ride keeps its points for the summary geometry,
            // which is built from all points of the system track.
            if (SaveCurrentTrackToDatabase(0)) {
                if (old_taxo_state == TAXO_STARTED) {
                    //если едем - продолжаем писать трек перемещения
                } else {
                    VarApplication.ds_tracker.deleteTracker(VarApplication.current_track.getId());
                }
            }

            VarApplication.gps_log("newTrack :: Завершен отрезок пути: " + VarApplication.current_track.getDistance() + " м / " + VarApplication.current_track.getCost());
            VarApplication.log("newTrack :: Завершен отрезок пути: " + VarApplication.current_track.getDistance() + " м / " + VarApplication.current_track.getCost());

            VarApplication.debug_tax("Завершен отрезок пути: " + Math.round(VarApplication.current_track.getDistance()) + " м / " + VarApplication.current_track.getCost());
        }
        // The new state is published before the new track is built.
        TAXO_STATE = taxo_state;


        VarApplication.gps_log("newTrack :: Создаем новый отрезок: " + StateName(taxo_state));
        VarApplication.log("newTrack :: Создаем новый отрезок: " + StateName(taxo_state));
        VarApplication.debug_tax("Новый трек: " + StateName(taxo_state));

        VarApplication.current_track = new ObjectGPSTrack();
        VarApplication.current_track.setCar_id(VarApplication.ds_main_settings.getConf("car_id", 0));
        VarApplication.current_track.setDriver_id(VarApplication.ds_main_settings.getConf("driver_id", 0));
        VarApplication.current_track.setTrack_status(taxo_state);
        VarApplication.current_track.setSended(2);
        VarApplication.current_track.setStart_time(System.currentTimeMillis() / 1000L);
        VarApplication.current_track.setSystem_track_id(system_track_id);

        reset_track_cost(VarApplication.current_track);

        if (VarApplication.current_tariff_cost != null) {
            VarApplication.current_track.setTarif_cost(VarApplication.current_tariff_cost);
            VarApplication.current_track.setTarif_id(VarApplication.current_tariff_cost.getTariff_id());
            VarApplication.current_track.setTarif_cost_id(VarApplication.current_tariff_cost.getId());
        }

        // A new system id is assigned when entering free ride or accept from another state, and
        // when starting without an order; otherwise the carried-over id links the segments.
        if (taxo_state == TAXO_FREERIDE && old_taxo_state != taxo_state) {
            //при смене состояния на 0 задаём новый системный ID трека
            VarApplication.current_track.setSystem_track_id(VarApplication.get_system_track_id());
        }

        if (taxo_state == TAXO_ACCEPT) {
            if (old_taxo_state != taxo_state) {
                VarApplication.current_track.setSystem_track_id(VarApplication.get_system_track_id());
            }
            set_track_cost(VarApplication.current_track);
        }
        if (taxo_state == TAXO_ARRIVE) {
            set_track_cost(VarApplication.current_track);
        }

        if (taxo_state == TAXO_STARTED) {
            set_track_cost(VarApplication.current_track);
            if (VarApplication.lastOrder == null && old_taxo_state != taxo_state) {
                //если едем свободным - это отдельный отрезок и нужно переопределить системный ID
                VarApplication.current_track.setSystem_track_id(VarApplication.get_system_track_id());
            }
        }


        // createTrack stores the segment and returns the stored track, whose id the point and save
        // calls use.
        VarApplication.current_track = VarApplication.ds_track.createTrack(VarApplication.current_track);

        SaveCurrentTrackToDatabase(2);

        //Далее создаём/обновляем секцию данных

        if (old_taxo_state != taxo_state) {

            // Entering started: any open summary is saved with sended 0 and dropped, and the new
            // segment object becomes the summary, marked sended 3.
            if (taxo_state == TAXO_STARTED) {

                if (VarApplication.summary_track != null){
                    SaveSummaryTrackToDatabase(0);
                    VarApplication.log("+++ CLOSE PREV summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));
                    VarApplication.summary_track = null;
                }

                VarApplication.summary_track = VarApplication.current_track;
                VarApplication.summary_track.setSended(3);

                if (VarApplication.current_tariff_cost != null) {
                    VarApplication.log("newTrack :: current_tariff_cost id = " + VarApplication.current_tariff_cost.getId() + " getPosadka_cost = " + VarApplication.current_tariff_cost.getPosadka_cost());
                    // Boarding cost is charged when the order is in its own city (thecity 1, the
                    // default) or when starting without an order.
                    if (VarApplication.lastOrder != null) {
                        int thecity = VarApplication.lastOrder.get_data("thecity", 1);
                        if (thecity == 1) {
                            //если заказ находится в своем городе - то начисляем посадку
                            VarApplication.summary_track.setStart_cost(VarApplication.current_tariff_cost.getPosadka_cost());
                        }
                    } else {
                        //если едеш свободным:
                        VarApplication.summary_track.setStart_cost(VarApplication.current_tariff_cost.getPosadka_cost());
                    }
                }
                // Zone charges for the new ride start from an empty list, and the current zone is
                // looked up again.
                VarApplication.order_zones.clear();
                VarApplication.getMyZone();

                VarApplication.summary_track = VarApplication.ds_track.createTrack(VarApplication.summary_track);

                VarApplication.debug_tax("--->>>");
                VarApplication.debug_tax("Посадка: " + Utils.formatshortmoney.format(VarApplication.summary_track.getStart_cost()));
                VarApplication.debug_tax("Зоны: " + Utils.formatshortmoney.format(VarApplication.summary_track.getZones_cost()));
                VarApplication.debug_tax("Безнал: " + Utils.formatshortmoney.format(VarApplication.summary_track.getBn_cost()));
                VarApplication.debug_tax("Акции: " + Utils.formatshortmoney.format(VarApplication.summary_track.getAction_cost()));
                VarApplication.debug_tax("Опции: " + Utils.formatshortmoney.format(VarApplication.summary_track.getAdd_cost()));
                VarApplication.debug_tax("Сумма: " + Utils.formatshortmoney.format(VarApplication.summary_track.getSumCost()));

                VarApplication.gps_log("newTrack :: CREATE NEW summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));
                VarApplication.log("newTrack :: CREATE NEW summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));

            }

            // Entering free ride closes the summary: status taxoff, speeds and geometry over all
            // points of its system track, saved with sended 3 and its points removed when that
            // save succeeds, then saved again with sended 0 so the loop below posts it.
            if (taxo_state == TAXO_FREERIDE && VarApplication.summary_track != null) {
                VarApplication.summary_track.setTrack_status(TAXO_TAXOFF);
                VarApplication.summary_track.setMax_speed(VarApplication.ds_tracker.getTrackMaxSpeed(VarApplication.summary_track.getSystem_track_id()));
                VarApplication.summary_track.setSpeed_avg(VarApplication.ds_tracker.getTrackSpeedAvg(VarApplication.summary_track.getSystem_track_id()));
                VarApplication.summary_track.setEnd_time(System.currentTimeMillis() / 1000L);

                String geometry = PolylineEncoder.encode(VarApplication.ds_tracker.getTrackPoints(VarApplication.summary_track.getSystem_track_id()), 1);

                VarApplication.summary_track.setGeometry(geometry);
                VarApplication.last_geometry = geometry;

                if (SaveSummaryTrackToDatabase(3)) {
                    VarApplication.ds_tracker.deleteTrack(VarApplication.summary_track.getSystem_track_id());
                }

                VarApplication.debug_tax("<<<---");
                VarApplication.debug_tax("Посадка: " + Utils.formatshortmoney.format(VarApplication.summary_track.getStart_cost()));
                VarApplication.debug_tax("Зоны: " + Utils.formatshortmoney.format(VarApplication.summary_track.getZones_cost()));
                VarApplication.debug_tax("Безнал: " + Utils.formatshortmoney.format(VarApplication.summary_track.getBn_cost()));
                VarApplication.debug_tax("Акции: " + Utils.formatshortmoney.format(VarApplication.summary_track.getAction_cost()));
                VarApplication.debug_tax("Опции: " + Utils.formatshortmoney.format(VarApplication.summary_track.getAdd_cost()));
                VarApplication.debug_tax("В пути: " + Utils.formatshortmoney.format(VarApplication.summary_track.getRoad_cost()));
                VarApplication.debug_tax("Ожидание: " + Utils.formatshortmoney.format(VarApplication.summary_track.getWait_cost()));
                VarApplication.debug_tax("Сумма: " + Utils.formatshortmoney.format(VarApplication.summary_track.getSumCost()));

                SaveSummaryTrackToDatabase(0);
                //выходим из секции
                VarApplication.gps_log("+++ CLOSE summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));
                VarApplication.log("+++ CLOSE summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));
                VarApplication.summary_track = null;
            }

        }

        // The finished tracks (sended 0), with any left over from offline time, go to the tracker
        for (ObjectGPSTrack track : VarApplication.ds_track.getAllTracks()) {
            if (track.getSended() == 0) SendTrack(track);
        }

        //обработали смену отрезка пути/секции
        VarApplication.gps_log("newTrack() COMPLITE current_tarck. id= " + VarApplication.current_track.getId() + " taxo_state = " + StateName(taxo_state));
        VarApplication.log("newTrack() COMPLITE current_tarck. id= " + VarApplication.current_track.getId() + " taxo_state = " + StateName(taxo_state));

        if (VarApplication.current_track != null) {
            VarApplication.gps_log("---current_track id: " + VarApplication.current_track.getId() + " system_track_id: " + VarApplication.current_track.getSystem_track_id());
            VarApplication.log("---current_track id: " + VarApplication.current_track.getId() + " system_track_id: " + VarApplication.current_track.getSystem_track_id());
        } else {
            VarApplication.gps_log("---current_track is NULL");
            VarApplication.log("---current_track is NULL");
        }
        if (VarApplication.summary_track != null) {
            VarApplication.gps_log("---summary_track id: " + VarApplication.summary_track.getId() + " system_track_id: " + VarApplication.summary_track.getSystem_track_id());
            VarApplication.log("---summary_track id: " + VarApplication.summary_track.getId() + " system_track_id: " + VarApplication.summary_track.getSystem_track_id());
        } else {
            VarApplication.gps_log("---summary_track is NULL");
            VarApplication.log("---summary_track is NULL");
        }
        VarApplication.log("----------------");

        //записываем последнюю известную точку карты как первую точку нового отрезка пути
        if (gpsLastLocation != null) {
            // The last fix starts the new segment, so its geometry joins the previous one.
            VarApplication.ds_tracker.createPoint(VarApplication.current_track.getId(), VarApplication.current_track.getSystem_track_id(), gpsLastLocation);
        }
    }


    /**
     * Serialises a track to JSON with every value as text, money and distance formatted, and the
     * status as free, ride, accept, arrive or taxoff, then counts the attempt with inc_counter and
     * posts it. Car and driver ids of 0 are filled from settings first.
     */
    public static void SendTrack(ObjectGPSTrack taxoff) {
        if (taxoff != null) {
            if (taxoff.getCar_id() == 0) {
                taxoff.setCar_id(VarApplication.ds_main_settings.getConf("car_id", 0));
            }
            if (taxoff.getDriver_id() == 0) {
                taxoff.setDriver_id(VarApplication.ds_main_settings.getConf("driver_id", 0));
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("track_id", String.valueOf(taxoff.getId()));
                jsonObject.put("system_track_id", String.valueOf(taxoff.getSystem_track_id()));
                jsonObject.put("track_status", getTrackStatusEnum(taxoff.getTrack_status()));
                jsonObject.put("order_id", String.valueOf(taxoff.getOrder_id()));
                jsonObject.put("car_id", String.valueOf(taxoff.getCar_id()));
                jsonObject.put("driver_id", String.valueOf(taxoff.getDriver_id()));
                jsonObject.put("order_status", String.valueOf(taxoff.getOrder_status()));
                jsonObject.put("starttime", String.valueOf(taxoff.getStart_time()));
                jsonObject.put("endtime", String.valueOf(taxoff.getEnd_time()));
                jsonObject.put("speed_avg", String.valueOf(taxoff.getSpeed_avg()));
                jsonObject.put("max_speed", String.valueOf(taxoff.getMax_speed()));
                jsonObject.put("road_time", String.valueOf(taxoff.getRoad_time()));
                jsonObject.put("wait_time", String.valueOf(taxoff.getWait_time()));
                jsonObject.put("all_time", String.valueOf(taxoff.getAll_time()));
                jsonObject.put("cost", String.valueOf(taxoff.getSumCost()));
                jsonObject.put("start_cost", Utils.formatmoney.format(taxoff.getStart_cost()));
                jsonObject.put("add_cost", Utils.formatmoney.format(taxoff.getAdd_cost()));
                jsonObject.put("wait_cost", Utils.formatmoney.format(taxoff.getWait_cost()));
                jsonObject.put("road_cost", Utils.formatmoney.format(taxoff.getRoad_cost()));
                jsonObject.put("distance", Utils.formatdist.format(taxoff.getDistance()));
                jsonObject.put("tarif_id", String.valueOf(taxoff.getTarif_id()));
                jsonObject.put("tarif_cost_id", String.valueOf(taxoff.getTarif_cost_id()));
                jsonObject.put("geometry", taxoff.getGeometry());

                VarApplication.ds_track.inc_counter(String.valueOf(taxoff.getId()));
                postSIO(jsonObject);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the running track as free ride and clears timing, so the next tick counts 0 seconds
     * because gpsLastTime is 0.
     */
    public static void TAXO_Reset() {
        VarApplication.log("TAXO_Reset()");
        newTrack(TAXO_FREERIDE);
        gpsTime = 0;
        gpsDistance = 0;
        gpsLastTime = 0;

    }

    /**
     * The assignment flips isMoving and tests the new value: true highlights the button yellow,
     * false makes it transparent.
     */
    public void TAXO_Move() {
        if (isMoving = !isMoving) {
            btn_taxo_move.setBackgroundColor(getResources().getColor(R.color.yellow));
        } else {
            btn_taxo_move.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

    }

    /**
     * A new Timer on each call, since a cancelled one cannot be reused; the task runs at once and
     * then every 1000 ms at fixed rate.
     */
    public static void startTaxTimer() {
        VarApplication.gps_log("--> Service :: startTaxTimer()");
        mTaxTimer = new Timer();
        mTaxTimerTask = new TaxTimerTask();
        mTaxTimer.scheduleAtFixedRate(mTaxTimerTask, 0, 1000);
    }
    public static void startTaxWaitTimer() {
        VarApplication.gps_log("--> Service :: startTaxWaitTimer()");
        mTaxWaitTimer = new Timer();
        mTaxWaitTimerTask = new TaxWaitTimerTask();
        mTaxWaitTimer.scheduleAtFixedRate(mTaxWaitTimerTask, 0, 1000);
    }

    /**
     * Cancelling ends the tax task; startTaxTimer builds a new timer later.
     */
    public static void stopTaxTimer() {
        if (mTaxTimer!=null) try {
            mTaxTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pausing stops time accrual, releases the wake lock since the state is no longer started,
     * marks both tracks paused and saves the current one as open.
     */
    public static void TAXO_Pause() {
        VarApplication.log("TAXO_Pause() LAST taxo_state = "+StateName(TAXO_STATE));
        TAXO_STATE = TAXO_PAUSED;
        stopTaxTimer();
        updateWakeLock();
        if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
            VarApplication.PlaySound(R.raw.g_16, false, "TAXO_Pause");
        } else {
            VarApplication.PlaySound(R.raw.complete, false, "TAXO_Pause");
        }

        if (VarApplication.summary_track!=null) VarApplication.summary_track.setTrack_status(TAXO_PAUSED);
        VarApplication.current_track.setTrack_status(TAXO_PAUSED);

        SaveCurrentTrackToDatabase(2);
        sendTaxometerUpdateBut(VarApplication.context);
        BaseActivity.sendInfoTaxometer(VarApplication.context);

    }

    /**
     * Both set the sended marker and write the track, returning the store's update result; the
     * target track must not be null.
     */
    public static boolean SaveCurrentTrackToDatabase(int sended) {
        VarApplication.current_track.setSended(sended);
        return VarApplication.ds_track.updateTrack(VarApplication.current_track);
    }
    public static boolean SaveSummaryTrackToDatabase(int sended) {
        VarApplication.summary_track.setSended(sended);
        return VarApplication.ds_track.updateTrack(VarApplication.summary_track);
    }

    /**
     * Sound queue timer: 1 s period, starting at once.
     */
    public void startPlayTimer() {
        VarApplication.gps_log("--> Service :: startTimer()");
        mPlayTimer = new Timer();
        mPlayTimerTask = new PlayTimerTask();
        mPlayTimer.scheduleAtFixedRate(mPlayTimerTask, 0, 1000);
    }

    /**
     * Single run 5000 ms later.
     */
    public static void startReonnect() {
        VarApplication.gps_log("--> Service :: startAlreadyConnect()");
        mReconnectTimer = new Timer();
        mReconnectTimerTask = new ReconnectTimerTask();
        mReconnectTimer.schedule(mReconnectTimerTask, 5000);
    }

    /**
     * Ends the ride: stops the tax timer, keeps the summary and order for the receipt, sends
     * driver_tax_off with order id, tariff id and total, closes the track as free ride, releases
     * the wake lock and refreshes screens and tariff. Without a summary section only the timer
     * stops.
     */
    public static void TAXO_Stop() {
        VarApplication.gps_log("TAXO_Stop() LAST taxo_state = "+StateName(TAXO_STATE));
        VarApplication.log("TAXO_Stop() LAST taxo_state = "+StateName(TAXO_STATE));
        stopTaxTimer();

        if (VarApplication.summary_track==null) {
            return;
        }


        // Taken before TAXO_Reset, since newTrack(TAXO_FREERIDE) closes the summary and sets
        // summary_track to null.
        VarApplication.check_track = VarApplication.summary_track;
        VarApplication.check_order = VarApplication.lastOrder;


        // The payload is built by concatenation with unquoted keys; commas in the formatted cost
        // become dots, so "330,00" is sent as 330.00.
        String json = "{order_id:"+VarApplication.check_track.getOrder_id()+",tarif_id:"+VarApplication.check_track.getTarif_id()+",cost:"+Utils.formatmoney.format(VarApplication.check_track.getSumCost()).replaceAll(",", ".")+"}";
        emit_tax_off(json);
        TAXO_Reset();
        updateWakeLock();

        sendTaxometerStop(VarApplication.context);
        sendTaxometerUpdate(VarApplication.context);
        sendTaxometerUpdateBut(VarApplication.context);

        BaseActivity.sendInfoTaxometer(VarApplication.context);
        VarApplication.ignore_gorod = false;
        VarApplication.setTariffCost("TAXO_Stop");
    }

    /**
     * Starts or resumes the taximeter. From paused the same tracks continue; from any other state
     * a new started segment and summary open, and the button counter and return flag reset. Either
     * way the tax timer restarts with a cleared wait timeout, the wake lock is taken and
     * driver_tax_on is sent.
     */
    public static void TAXO_Start() {
        VarApplication.gps_log("TAXO_Start() LAST taxo_state = "+StateName(TAXO_STATE));
        VarApplication.log("TAXO_Start() LAST taxo_state = "+StateName(TAXO_STATE));

        if (TAXO_STATE==TAXO_PAUSED) {
            VarApplication.log("UnPause");
            TAXO_STATE = TAXO_STARTED;
            if (VarApplication.current_track!=null) VarApplication.current_track.setTrack_status(TAXO_STARTED);
            if (VarApplication.summary_track!=null) VarApplication.summary_track.setTrack_status(TAXO_STARTED);
        } else {
            newTrack(TAXO_STARTED);

            timer_add_btn = 0;
            VarApplication.ds_main_settings.saveStr("add_btn_count", 0);
            VarApplication.ds_main_settings.saveStr("taxo_back", false);
        }
        VarApplication.wait_timeout = 0;
        startTaxTimer();
        updateWakeLock();

        sendTaxometerStart(VarApplication.context);

        // The order id is sent only when the current segment belongs to the current order;
        // otherwise "0".
        String current_order = "0";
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
        if (TAXO_STATE == TAXO_STARTED) {
            PowerManager powerManager = (PowerManager) VarApplication.context.getSystemService(Context.POWER_SERVICE);

            // An existing lock is released before a new one is taken, so repeated calls hold a
            // single lock.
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
     * Runs every second but acts only once more than sendgpstimenobase seconds (15 by default)
     * have passed since the last send; with the last send at 1000 and now 1016, 16 > 15, so it
     * runs. It formats the position, matches park and zone, on a park change updates tariff and
     * opens a new segment, then sends the position with totals.
     */
    private static void CalculateTaxWaitTime() {

        if (gpsLastLocation==null) return;

        long timenow = System.currentTimeMillis() / 1000;

        if (timenow - gpsTimeSendNoBase > VarApplication.ds_main_settings.getConf("sendgpstimenobase", 15)) {

            gpsLastLocationLa = Utils.formatgpssend.format(gpsLastLocation.getLatitude()).replace(",", ".");
            gpsLastLocationLo = Utils.formatgpssend.format(gpsLastLocation.getLongitude()).replace(",", ".");
            gpsLastLocationAngel = gpsLastLocation.getBearing();

            gpsTimeSendNoBase = timenow;

            // Вычисляем парк
            VarApplication.getMyPark();
            VarApplication.getMyZone();

            // Entering a park other than the last one: it becomes last_park, its park and city ids
            // are saved, and a toast names it.
            if (VarApplication.current_park != null) { /// Вход в парк
                if (VarApplication.last_park == null || VarApplication.last_park.getId() != VarApplication.current_park.getId()) {

                    VarApplication.log("location city");

                    VarApplication.last_park = VarApplication.current_park;

                    VarApplication.toast_long("По городу: "+VarApplication.current_park.getName());

                    VarApplication.gps_log("По городу: "+VarApplication.current_park.getName());
                    VarApplication.gps_park_id = VarApplication.current_park.getPark_id();
                    VarApplication.ds_main_settings.saveStr("gps_park_id", String.valueOf(VarApplication.gps_park_id));
                    VarApplication.gps_city_id = VarApplication.current_park.getCity_id();

                    // The park and zone lists are reloaded only when the city changes.
                    if (VarApplication.last_city_id != VarApplication.gps_city_id) {
                        VarApplication.ds_main_settings.saveStr("gps_city_id", String.valueOf(VarApplication.gps_city_id));
                        VarApplication.last_city_id = VarApplication.gps_city_id;
                        VarApplication.current_parks = VarApplication.getCityParks(VarApplication.gps_city_id);
                        VarApplication.all_zones = VarApplication.ds_zones.getCityZones(VarApplication.gps_city_id);
                    }

                    // The order's tariff, when set, replaces the current tariff before the cost
                    // for the new park is chosen.
                    if (VarApplication.lastOrder!=null) {
                        if ( VarApplication.lastOrder.get_data("tariff",0) > 0 ) {
                            VarApplication.current_tariff = VarApplication.ds_tarif.getTarif( VarApplication.lastOrder.get_data("tariff",0) );
                        }
                    }
                    VarApplication.setTariffCost("onLocationChanged");

                    // Starts a new track segment in the current state once the park's cost is set,
                    // so each park is billed on its own segment.
                    newTrack(TAXO_STATE);

                    // The new segment records the tariff ids now in effect.
                    if (VarApplication.current_track != null && VarApplication.current_tariff_cost != null) {
                        VarApplication.current_track.setTarif_id(VarApplication.current_tariff_cost.getTariff_id());
                        VarApplication.current_track.setTarif_cost_id(VarApplication.current_tariff_cost.getId());
                    }
                }

            } else {   /// На межгороде
                // Leaving every park switches to out-of-city once: gps_park_id is cleared, and
                // with park_clear_on_zagorod on, its default, the city and its park list are
                // forgotten so re-entering reloads them.
                if (VarApplication.gps_park_id > 0) {
                    VarApplication.gps_park_id = 0;
                    VarApplication.last_park = null;
                    VarApplication.ds_main_settings.saveStr("gps_park_id", String.valueOf(VarApplication.gps_park_id));
                    VarApplication.gps_log("Переключаем на межгород");
                    VarApplication.toast_long("Переключаем на межгород");
                    VarApplication.log("location out of city");

                    VarApplication.gps_city_id = 0;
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
                    // Without a tariff the cost is not recalculated; the case is logged.
                    if (VarApplication.current_tariff!=null) {
                        VarApplication.setTariffCost("onLocationChanged");
                    } else {
                        VarApplication.debug_tax("Тариф не установлен *");
                    }
                    newTrack(TAXO_STATE);
                    if (VarApplication.current_track != null && VarApplication.current_tariff_cost != null) {
                        VarApplication.current_track.setTarif_id(VarApplication.current_tariff_cost.getTariff_id());
                        VarApplication.current_track.setTarif_cost_id(VarApplication.current_tariff_cost.getId());
                    }
                }
            }

            // With a summary section the send carries the whole ride's cost and distance;
            // otherwise the current segment's values.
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
                VarApplication.log("*** summary_track == null ***");
            }
        }
    }

    /**
     * Only with the widget enabled: hide every button, then show the set for the current state.
     */
    public void ABR_TaxometerUpdateButtons() {
        if (VarApplication.ds_main_settings.getConf("switch_widget", false)) {
            hideButtons();
            showButtons();
        }
    }


    /**
     * Starts the socket and stops any playing sound.
     */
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
        // The taxometer panel of the screen follows the running track as the widget does.
        if (ActivityMain.holderTaxometer != null) ActivityMain.holderTaxometer.update();
        if (VarApplication.ds_main_settings.getConf("switch_widget", false)) {
            try {

                // The summary section is shown when one exists, otherwise the current segment.
                if (VarApplication.summary_track != null) {
                    // Cost in hundredths for the flip counter: 123.45 becomes 12345.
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

    /**
     * Shows the receipt overlay and the screen's receipt, but returns early when the stopped ride
     * had an order that is not complete.
     */
    public void ABR_TaxometerStop() {
        VarApplication.log("NotificationService ABR_TaxometerStop");
        if (VarApplication.check_order!=null) {
            if (!VarApplication.check_order.get_data("status").equals("complite")) { return; }
        }

        // The roll animation plays only while the widget is shown.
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
        showOnlineIfNeed(i);
    }

    /**
     * Logs fix details when debug_gps is 1, then processes the fix.
     */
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

    /**
     * Tracks the provider switching on or off and tells the screens.
     */
    @Override
    public void onProviderEnabled(String provider) {
        VarApplication.log("onProviderEnabled " + provider);
        GPS = GPS_ON;
        BaseActivity.sendGpsEnableAction(VarApplication.context);
    }

    @Override
    public void onProviderDisabled(String provider) {
        VarApplication.log("onProviderDisabled " + provider);
        GPS = GPS_OFF;
        BaseActivity.sendGpsDisableAction(VarApplication.context);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        VarApplication.log("onGpsStatusChanged " + event);
    }

    /**
     * Shows buttons for the current state and expects hideButtons to have run. In free ride the
     * start button shows with an order, or without one only when open_taxometer is "1"; stop shows
     * only without an order. Park buttons follow inQueueID: 0 offers home, the list and ready when
     * a GPS park is matched; 1 offers the same only without an order; a negative value shows none.
     */
    public void showButtons() {
        switch (TAXO_STATE) {
            case TAXO_FREERIDE:
                if (VarApplication.lastOrder == null) {
                    if (VarApplication.ds_main_settings.getConf("open_taxometer", "0").equals("1"))
                        btn_taxo_start.setVisibility(View.VISIBLE);
                } else
                    btn_taxo_start.setVisibility(View.VISIBLE);
                break;
            case TAXO_STARTED:
                if (VarApplication.lastOrder == null) {
                    btn_taxo_stop.setVisibility(View.VISIBLE);
                }
                btn_taxo_pause.setVisibility(View.VISIBLE);
                break;
            case TAXO_PAUSED:
                if (VarApplication.lastOrder == null) {
                    btn_taxo_stop.setVisibility(View.VISIBLE);
                }
                btn_taxo_start.setVisibility(View.VISIBLE);
                break;
        }

        if (VarApplication.inQueueID >= 0) {
            if (VarApplication.inQueueID == 0) {
                if (VarApplication.gps_park_id == 0) {
                    if (VarApplication.ds_main_settings.getConf("show_parkings", 0) == 1)
                        btn_park_list.setVisibility(View.VISIBLE);
                } else {
                    if (VarApplication.ds_main_settings.getConf("show_parkings", 0) == 1)
                        btn_park_list.setVisibility(View.VISIBLE);
                    btn_park_ready.setVisibility(View.VISIBLE);
                }
                btn_park_home.setVisibility(View.VISIBLE);
            } else if (VarApplication.inQueueID == 1) {
                if (VarApplication.lastOrder == null) {
                    btn_park_home.setVisibility(View.VISIBLE);
                    if (VarApplication.gps_park_id == 0) {
                        if (VarApplication.ds_main_settings.getConf("show_parkings", 0) == 1)
                            btn_park_list.setVisibility(View.VISIBLE);
                    } else {
                        if (VarApplication.ds_main_settings.getConf("show_parkings", 0) == 1)
                            btn_park_list.setVisibility(View.VISIBLE);
                        btn_park_ready.setVisibility(View.VISIBLE);
                    }
                }
            } else if (VarApplication.inQueueID > 1) {
                if (VarApplication.ds_main_settings.getConf("show_online", 0) == 1)
                    if (btn_online != null)
                        btn_online.setVisibility(View.VISIBLE);

                if (VarApplication.ds_main_settings.getConf("show_parkings", 0) == 1)
                    btn_park_list.setVisibility(View.VISIBLE);

                // inStatus 2 shows uncoffee and busy; other statuses show busy, plus coffee when
                // park_queue_coffe is 1.
                if (VarApplication.inStatus == 2) {
                    btn_park_uncoffe.setVisibility(View.VISIBLE);
                    btn_park_busy.setVisibility(View.VISIBLE);
                } else {
                    if (VarApplication.ds_main_settings.getConf("park_queue_coffe", 0) == 1)
                        btn_park_coffe.setVisibility(View.VISIBLE);
                    btn_park_busy.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides every menu and taximeter button; the move button mirrors the menu's visibility.
     */
    public void hideButtons() {

        btn_online.setVisibility(View.GONE);

        btn_park_list.setVisibility(View.GONE);
        btn_park_ready.setVisibility(View.GONE);
        btn_park_coffe.setVisibility(View.GONE);
        btn_park_uncoffe.setVisibility(View.GONE);
        btn_park_home.setVisibility(View.GONE);
        btn_park_busy.setVisibility(View.GONE);

        btn_taxo_start.setVisibility(View.GONE);
        btn_taxo_stop.setVisibility(View.GONE);
        btn_taxo_pause.setVisibility(View.GONE);
        btn_taxo_reset.setVisibility(View.GONE);
        btn_taxo_move.setVisibility(menuView.getVisibility());
    }

    /**
     * Adds an incoming chat message: counts and stores it, pins it when fixed, bumps the group's
     * unread count, plays a sound by group type for messages from others, plays audio or speaks
     * text, then tells screens. In public and drivers groups, chat off or switch_chat off returns
     * early, skipping playback, speech and the broadcast.
     */
    public static void addChatMassage(ObjectModel message, Boolean sound) {
        VarApplication.new_message_count++;

        VarApplication.chatMessages.add(message);

        if (message.get_data("fixed", 0) == 1)
            VarApplication.addFixedMessage(message);

        int isMine = 0;

        // A message without client_id reads 0 and a missing setting reads -1, so the two defaults
        // never match.
        if (message.get_data("client_id", 0) == VarApplication.ds_main_settings.getConf("client_id", -1))
            isMine = 1;

        ObjectModel chatGroup = VarApplication.getModelBy(VarApplication.chatGroups, "id", message.get_data("group_id", "0"), false);

        // Messages for an unknown group get no unread count or sound.
        if (chatGroup != null) {
            chatGroup.set_data("last_message_time", Utils.getTimeStamp());
            chatGroup.set_data("read", 0);
            // unread grows by one per message, 2 becoming 3, and read resets to 0.
            chatGroup.set_data("unread", chatGroup.get_data("unread", 0) + 1);
            VarApplication.setModelBy(VarApplication.chatGroups, "id", message.get_data("group_id", "0"), chatGroup);

            if (chatGroup.get_data("type", "").equals("public") || chatGroup.get_data("type", "").equals("drivers")) {
                if (isMine != 1) {
                    if (VarApplication.ds_main_settings.getConf("chat", 0) == 0)
                        return;

                    if (!VarApplication.ds_main_settings.getConf("switch_chat", false))
                        return;

                    if (!message.get_data("payload_type", "").equals("audio"))
                        if (sound)
                            if (VarApplication.ds_main_settings.getConf("switch_chat", true) && VarApplication.ds_main_settings.getConf("switch_sound_chat", true))
                                if (VarApplication.ds_main_settings.getConf("switch_sound", true))
                                    VarApplication.PlaySound(R.raw.g_5, false, "addChatMassage");
                                else
                                    VarApplication.PlaySound(R.raw.s_5, false, "addChatMassage");
                }
            } else if (chatGroup.get_data("type", "").equals("private")) {
                if (isMine != 1) {
                    if (!message.get_data("payload_type", "").equals("audio"))
                        if (sound)
                            if (VarApplication.ds_main_settings.getConf("switch_sound_chat", true))
                                if (VarApplication.ds_main_settings.getConf("switch_sound", true))
                                    VarApplication.PlaySound(R.raw.g_6, false, "addChatMassage");
                                else
                                    VarApplication.PlaySound(R.raw.s_6, false, "addChatMassage");
                }
            } else if (chatGroup.get_data("type", "").equals("base")) {
                if (isMine != 1) {
                    BaseActivity.sendInfoChatDispetcher(VarApplication.context, message.get_data("message", ""));
                    if (!message.get_data("payload_type", "").equals("audio"))
                        if (sound)
                            if (VarApplication.ds_main_settings.getConf("switch_sound_chat", true))
                                if (VarApplication.ds_main_settings.getConf("switch_sound", true))
                                    VarApplication.PlaySound(R.raw.g_6, false, "addChatMassage");
                                else
                                    VarApplication.PlaySound(R.raw.s_6, false, "addChatMassage");
                }
            }
        }

        // Audio from others plays only with switch_play_chat_messages on; text from others is
        // spoken when switch_say_chat is on, its default.
        if (message.get_data("payload_type", "").equals("audio")) {
            if (isMine == 0) {
                if (VarApplication.ds_main_settings.getConf("switch_play_chat_messages", false)) {
                    // Each audio message releases and replaces the shared player. prepare() runs
                    // synchronously on the calling thread, and any failure is only logged.
                    if (mediaPlayer != null) mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mediaPlayer.setDataSource(message.get_data("payload", ""));
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (message.get_data("payload_type", "").equals("text")) {
            if (VarApplication.ds_main_settings.getConf("switch_say_chat", true)) {
                if (isMine == 0)
                    VarApplication.Say(message.get_data("message", ""));
            }
        }

        BaseActivity.sendUpdateChat(VarApplication.context, sound);
    }

    /**
     * Per-second accounting while the tax timer runs: measures the seconds since the last tick,
     * adds them to road time when moving or to wait time after the tariff's grace period when
     * standing, adds total time, saves the tracks periodically and refreshes the widget.
     */
    private static void CalculateTaxTime() {
        long currentTime = System.currentTimeMillis() / 1000;

        if (gpsLastTime > 0)
            gpsTime = currentTime - gpsLastTime;
        else
            gpsTime = 0;

        gpsLastTime = currentTime;

        // Once arrived at the current order, time is counted as waiting even while moving
        boolean wait_time_order = false;

        // Once the current order is arrived and add_time_wait is on, time counts as waiting even
        // while moving.
        if (VarApplication.lastOrder != null && VarApplication.ds_main_settings.getConf("add_time_wait", 0) == 1)
            if (VarApplication.lastOrder.get_data("id", 0) == VarApplication.current_track.getOrder_id())
                if (VarApplication.lastOrder.get_data("status", "").equals("arrive"))
                    wait_time_order = true;

        // Moving resets the grace counter, so a new stop must outlast the whole grace period again
        // before wait is billed.
        if (gpsSpeed >= minSpeed && !wait_time_order) {
            VarApplication.wait_timeout = 0;

            if (VarApplication.summary_track != null && VarApplication.summary_track.getTrack_status() == TAXO_STARTED) {
                VarApplication.current_track.setRoad_time(VarApplication.current_track.getRoad_time() + gpsTime);
                VarApplication.summary_track.setRoad_time(VarApplication.summary_track.getRoad_time() + gpsTime);
            }
        } else {
            if (VarApplication.summary_track != null && VarApplication.summary_track.getTrack_status() == TAXO_STARTED) {
                // Grace period: wait_timeout grows by gpsTime until it exceeds the tariff's wait
                // timeout. With timeout 60 and 1 s ticks it reaches 61 after 61 standing ticks,
                // and from the next tick on each second adds wait time and cost.
                if (VarApplication.current_tariff_cost != null &&  VarApplication.wait_timeout > VarApplication.current_tariff_cost.getWait_timeout()) {

                    VarApplication.current_track.setWait_time(VarApplication.current_track.getWait_time() + gpsTime);
                    VarApplication.summary_track.setWait_time(VarApplication.summary_track.getWait_time() + gpsTime);

                    addCostWait(gpsTime);
                } else {
                    VarApplication.log("wait timeout");
                    VarApplication.wait_timeout += gpsTime;
                }
            }
        }

        // Total time grows only while the summary is started, so a pause stops it.
        if (VarApplication.summary_track != null && VarApplication.summary_track.getTrack_status() == TAXO_STARTED) {
            VarApplication.current_track.setAll_time(VarApplication.current_track.getAll_time() + gpsTime);
            VarApplication.summary_track.setAll_time(VarApplication.summary_track.getAll_time() + gpsTime);
        }

        gpsProtectTime += gpsTime;

        // Past 15 accumulated seconds the last fix is saved as last_la and last_lo, the current
        // segment is saved open, and the summary is saved open when the ride is not free, the
        // summary is not marked sended 1 and it has a database id.
        if (gpsProtectTime > gpsProtectTimeout) {
            gpsProtectTime = 0;

            if (gpsLastLocation != null) {
                VarApplication.ds_main_settings.saveStr("last_la", gpsLastLocation.getLatitude());
                VarApplication.ds_main_settings.saveStr("last_lo", gpsLastLocation.getLongitude());
            }

            SaveCurrentTrackToDatabase(2);

            if (VarApplication.summary_track != null && VarApplication.current_track.getTrack_status() != TAXO_FREERIDE && VarApplication.summary_track.getSended() != 1 && VarApplication.summary_track.getId() > 0)
                SaveSummaryTrackToDatabase(3);
        }

        // The widget and screen refresh once per tick.
        sendTaxometerUpdate(VarApplication.context);
    }


    /**
     * Labels for logs and the tax debug view; unknown values get a fixed marker text.
     */
    public static String StateName(int state) {
        switch (state) {
            case 0:
                return "Свободный пробег";
            case 1:
                return "Таксометр запущен";
            case 2:
                return "Таксометр приостановлен";
            case 3:
                return "Заказ принят";
            case 4:
                return "Прибыл на заказ";
            case 5:
                return "Таксометр остановлен";
            default:
                return "TAXO STATE ???";
        }
    }

    /**
     * Server names for track status; paused shares ride with started, and unknown values map to
     * free.
     */
    public static String getTrackStatusEnum(int status_id) {
        switch (status_id) {
            case 0:
                return "free";
            case 1:
            case 2:
                return "ride";
            case 3:
                return "accept";
            case 4:
                return "arrive";
            case 5:
                return "taxoff";
            default:
                return "free";
        }
    }
}
