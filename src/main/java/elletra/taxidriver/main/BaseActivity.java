/*
 * Base activity for the app's screens. onCreate applies the language saved under "lang" and
 * registers one receiver, private to the app, for every action string declared below; each
 * broadcast that arrives is routed to a matching overridable ABR_ hook. The static send helpers
 * build an intent for one of those actions, limit it to this package and broadcast it, so services
 * and other code can push events to every BaseActivity that is alive. updateTitle redraws the
 * title and the custom title-bar views from shared static state in VarApplication and
 * NotificationService. It runs from onResume after the data sources are opened, and again from the
 * GPS hooks. The rest are helpers for starting activities without animation, toasts, dialogs,
 * selecting orders, sending SMS with result toasts, and uploading the day's debug log.
 */
package elletra.taxidriver.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import elletra.economl.viewer.R;
import elletra.taxidriver.api.AsyncUpload;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.viewer.ActivityMain;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Subclasses override only the ABR_ hooks they need. Most base hooks just write a log line. The
 * GPS, finish, widget and connection hooks change shared state or the title-bar icons, and
 * ABR_Debug, ABR_UpdateChat and ABR_UpdateLogs do nothing at all.
 */
public class BaseActivity extends AppCompatActivity {

	
	public static final String LOG_TAG = "Elletra";
	/**
	 * Bottom offset for toasts in showMessage. It is first passed through LibHelper.getDRA with
	 * the application context and then used as the toast's y offset.
	 */
	public static final int TOAST_MARGIN = 70;
		
	/**
	 * Set to this in onCreate and used as the AlertDialog builder context in showMessageEx, so
	 * dialogs can only be shown after onCreate has run.
	 */
	protected BaseActivity activity; //Ссылка на текущий класс
	
	protected static final String TAG = "BASE";
    boolean inBackPress = false;
		
    /**
     * Holds the application context, not an activity, and is reassigned by every onCreate. The
     * static showMessage and sendSMS use it, so they need at least one BaseActivity to have been
     * created first.
     */
    protected static Context context;

	/**
	 * Per-instance receiver: created and registered in startReciver from onCreate, and
	 * unregistered in stopReciver from onDestroy.
	 */
	private BroadcastReceiver receiver; 
	// The result receivers of the last sendSMS, replaced by the next one
	private static BroadcastReceiver smsSent, smsDelivered;
	/**
	 * Shared by all the static send helpers. Each helper stores a new Intent here and sends it at
	 * once, so the field only ever refers to the most recently built broadcast.
	 */
	private static Intent broadcastIntent;
			
	
    /**
     * Every action is VarApplication.action_prefix plus a distinct suffix, and the receiver
     * matches actions by exact string equality. A new event therefore needs five pieces: a
     * constant here, an addAction in startReciver, a dispatch branch in onReceive, an ABR_ hook
     * and a send helper.
     */
    public static final String 
    GEO_POSITION_ACTION				= VarApplication.action_prefix+"GEO_POSITION_ACTION",
    CONNECT_TRY_ACTION				= VarApplication.action_prefix+"CONNECT_TRY_ACTION",
    HIDE_ALL						= VarApplication.action_prefix+"HIDE_ALL",
    CONNECT_ACTION					= VarApplication.action_prefix+"CONNECT_ACTION",
    CONNECT_ERROR_ACTION			= VarApplication.action_prefix+"CONNECT_ERROR_ACTION",
	DETECT_ACTION					= VarApplication.action_prefix+"DETECT_ACTION",
	PING_ACTION						= VarApplication.action_prefix+"PING_ACTION",
	DRIVER_CODE_ACTION				= VarApplication.action_prefix+"DRIVER_CODE_ACTION",
	PHONE_ACTION					= VarApplication.action_prefix+"PHONE_ACTION",
	AUTHORIZED_ACTION				= VarApplication.action_prefix+"AUTHORIZED_ACTION",
	REGISTER_ACTION					= VarApplication.action_prefix+"REGISTER_ACTION",
	GPS_ENABLE_ACTION				= VarApplication.action_prefix+"GPS_ENABLE_ACTION",
	GPS_DISABLE_ACTION				= VarApplication.action_prefix+"GPS_DISABLE_ACTION",
	GPS_LOCATION_ACTION				= VarApplication.action_prefix+"GPS_LOCATION_ACTION",
	FINISH_ACTION					= VarApplication.action_prefix+"FINISH_ACTION",
	CONFIG_CHANGE_ACTION			= VarApplication.action_prefix+"CONFIG_CHANGE_ACTION",
	WIDGET_ACTION					= VarApplication.action_prefix+"WIDGET_ACTION",
	FIFO_ACTION						= VarApplication.action_prefix+"FIFO_ACTION",
	CLOSE_SELECTED_ORDER_ACTION		= VarApplication.action_prefix+"CLOSE_SELECTED_ORDER_ACTION",
	MESSAGE_ACTION					= VarApplication.action_prefix+"MESSAGE_ACTION",
	DISCONNECT_ACTION				= VarApplication.action_prefix + "DISCONNECT_ACTION",
	JORDER_ACTION					= VarApplication.action_prefix + "JORDER_ACTION",
	PARK_ACTION						= VarApplication.action_prefix + "PARK_ACTION",
	UPDATE_ORDERS_QUEUE_ACTION		= VarApplication.action_prefix + "UPDATE_ORDERS_QUEUE_ACTION",
	ONLINE_ACTION					= VarApplication.action_prefix + "ONLINE_ACTION",
	ORDER_STATUS_ACTION				= VarApplication.action_prefix + "ORDER_STATUS_ACTION",
	DRIVER_GET						= VarApplication.action_prefix + "DRIVER_GET",
	ADD_CAR							= VarApplication.action_prefix + "ADD_CAR",
	UPDATE_ZONES					= VarApplication.action_prefix + "UPDATE_ZONES",
    TECH_STATE                      = VarApplication.action_prefix + "TECH_STATE",
	NEED_LOGIN						= VarApplication.action_prefix + "NEED_LOGIN",
	NEED_CAR_SELECT					= VarApplication.action_prefix + "NEED_CAR_SELECT",
	NEED_REGISTRATION				= VarApplication.action_prefix + "NEED_REGISTRATION",
	HISTORY_CHANGE					= VarApplication.action_prefix + "HISTORY_CHANGE",
	START_VIEW_PARK					= VarApplication.action_prefix + "START_VIEW_PARK",
	SERVICE_STARTED					= VarApplication.action_prefix + "SERVICE_STARTED",
	HISTORY_STATISTICS_CHANGE		= VarApplication.action_prefix + "HISTORY_STATISTICS_CHANGE",
	BALANCE_CHANGE					= VarApplication.action_prefix + "BALANCE_CHANGE",
	TARIF_CHANGE					= VarApplication.action_prefix + "TARIF_CHANGE",
	TARIF_LOAD						= VarApplication.action_prefix + "TARIF_LOAD",
	WAIT_ACTIVATION					= VarApplication.action_prefix + "WAIT_ACTIVATION",
	ACTIVATION_COMPLITE				= VarApplication.action_prefix + "ACTIVATION_COMPLITE",
	PASSWORD_CHANGE					= VarApplication.action_prefix + "PASSWORD_CHANGE",
	INFO_TAXOMETER					= VarApplication.action_prefix+"INFO_TAXOMETER",
	UPDATE							= VarApplication.action_prefix+"UPDATE",
	INFO_MSG						= VarApplication.action_prefix+"INFO_MSG",
	UPDATE_ORDERS_ONLINE_ACTION		= VarApplication.action_prefix+"UPDATE_ORDERS_ONLINE_ACTION",
	INFO_MYTARIFF					= VarApplication.action_prefix+"INFO_MYTARIFF",
	INFO_CHAT_DISPETCHER			= VarApplication.action_prefix+"INFO_CHAT_DISPETCHER",
	UPDATE_CHAT						= VarApplication.action_prefix+"UPDATE_CHAT",
	UPDATE_LOGS						= VarApplication.action_prefix+"UPDATE_LOGS",
	INFO_DEBUG						= VarApplication.action_prefix+"INFO_DEBUG";
    
    

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added. Calling this before
        // super.onCreate means it also comes before any subclass calls setContentView, which the
        // custom title bar read by updateTitle depends on.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		VarApplication.log("BaseActivity onCreate");
		// Refreshed on every onCreate so the static helpers always have a context once any screen
		// has been created.
		context = getApplicationContext();

        // The same default preferences file is read again in getPrefs for the timing and sound
        // settings.
        SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored "lang" of "default" is replaced by the language of the current configuration
		// locale.
		lang = mPreference.getString("lang", "default");
		if(lang.equals("default")){
			lang = this.getResources().getConfiguration().locale.getLanguage();
		}
		// The Locale is built from a language code only. setDefault changes formatting for the
		// whole process, including the SimpleDateFormat in uploadFile, and updating the base
		// context's resources makes later getString calls use this language.
		locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);

		// Must be set before startReciver, because hooks triggered by broadcasts may show dialogs
		// through this field.
		activity = this;
		
				
		// Registered here and released only in onDestroy, so a stopped activity that has not been
		// destroyed still receives and handles broadcasts such as FINISH_ACTION.
		startReciver();
				
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	//<editor-fold desc="updateTitle">
	public void updateTitle(){
        // The title text is built in layers. First, authorization and VarApplication.inQueueID
        // choose a text: negative means blocked, zero means a status label from inStatus, positive
        // means a park from ds_parks. Then a sock_authorized value of "0" overwrites that text.
        // Last, the custom title views are coloured and given icons, but only if the layout has
        // them.
        if (VarApplication.ds_main_settings.getConf("authorized", "0").equals("1")) {
            // A negative queue id marks the account as blocked ("Заблокирован"), whatever inStatus
            // holds.
            if (VarApplication.inQueueID < 0) {
                setTitle((" "
                        + VarApplication.ds_main_settings.getConf("account_title", ""))
                        + " - Заблокирован");
            } else {
                if (VarApplication.inQueueID == 0) {
                    // Status codes 1 to 10 map to fixed labels: free, coffee, home, fined, busy,
                    // at work, top up the account, photo report, removed by schedule, ticket. For
                    // example, inStatus 5 with account title "A12" gives " A12 - Занят". Any other
                    // code is appended as a number, so 12 gives " A12 - 12".
                    switch (VarApplication.inStatus) {
                        case 1:
                            setTitle((" "
                                    + VarApplication.ds_main_settings.getConf("account_title", ""))
                                    + " - Свободен");
                            break;
                        case 2:
                            setTitle((" "
                                    + VarApplication.ds_main_settings.getConf("account_title", ""))
                                    + " - Кофе");
                            break;
                        case 3:
                            setTitle((" "
                                    + VarApplication.ds_main_settings.getConf("account_title", ""))
                                    + " - Дома");
                            break;
                        case 4:
                            setTitle((" "
                                    + VarApplication.ds_main_settings.getConf("account_title", ""))
                                    + " - Оштрафован");
                            break;
                        case 5:
                            setTitle((" "
                                    + VarApplication.ds_main_settings.getConf("account_title", ""))
                                    + " - Занят");
                            break;
                        case 6:
                            setTitle((" "
                                    + VarApplication.ds_main_settings.getConf("account_title", ""))
                                    + " - В работе");
                            break;
                        case 7:
                            setTitle((" "
                                    + VarApplication.ds_main_settings.getConf("account_title", ""))
                                    + " - Пополните счёт");
                            break;
                        case 8:
                            setTitle((" " + VarApplication.ds_main_settings.getConf("account_title", "")) + " - Фото отчёт");
                            break;
                        case 9:
                            setTitle((" "
                                    + VarApplication.ds_main_settings.getConf("account_title", ""))
                                    + " - Снят по графику");
                            break;
                        case 10:
                            setTitle((" " + VarApplication.ds_main_settings.getConf("account_title", "")) + " - Билет");
                            break;
                        default:
                            setTitle((" " + VarApplication.ds_main_settings.getConf("account_title", ""))
                                    + " - " + VarApplication.inStatus);
                            break;
                    }
                } else if (VarApplication.inQueueID > 0) {
                    // Parks are stored under string keys, so the numeric queue id is converted to
                    // a String before the lookup.
                    ObjectPark block = VarApplication.ds_parks.getPark(String.valueOf(VarApplication.inQueueID));
                    if (block != null) {
                        // park_on counts as 1 when unset, so the detailed form is the default.
                        // With park_on 0 and show_parkings 1, the title becomes just "Свободен",
                        // with no leading space or account title. With park_on 0 otherwise, it is
                        // only the park name.
                        if (VarApplication.ds_main_settings.getConf("park_on", 1) == 0) {
                            if (VarApplication.ds_main_settings.getConf("show_parkings", 0) == 1) {
                                setTitle("Свободен");
                            } else {
                                setTitle((" " + block.getName()));
                            }
                        } else {
                            // Detailed form: park name, queue position with a Russian ordinal
                            // suffix, and the time formatted by Utils.minToStr. For example, park
                            // "Центр" and inQueue 3 give " Центр 3-й - " followed by
                            // minToStr(inQueueT).
                            setTitle((" " + block.getName() + " " + VarApplication.inQueue
                                    + "-й" + " - " + Utils.minToStr(VarApplication.inQueueT)));
                        }
                    } else {
                        // When the id is not among the loaded parks, the title reports that parks
                        // are not loaded and shows the id, and "f_park" is saved as "0".
                        setTitle(" Стоянки не загружены! " + VarApplication.inQueueID);
                        VarApplication.ds_main_settings.saveStr("f_park", "0");
                    }
                }
            }
        } else {

            // Without authorization, only the account title is shown, with no status.
            setTitle((" " + VarApplication.ds_main_settings.getConf("account_title", "")));
        }
        // This check runs after every branch above, so a sock_authorized value of "0" replaces
        // whatever title was chosen. The fallback text asking the user to connect appears only
        // when account_title is unset.
        if(VarApplication.ds_main_settings.getConf("sock_authorized", "0").equals("0")){
            setTitle((" " + VarApplication.ds_main_settings.getConf("account_title", "Подключитесь к системе!")));
        }
        // Only layouts that include the custom title views have textTitle. When it is absent, the
        // colour and status icon are skipped, and the title set above is all that changes.
        TextView textTitle = findViewById(R.id.textTitle);
        if(textTitle != null){

            ImageView imageInStatus = findViewById(R.id.imageInStatus);

            // getTitle returns the text just passed to setTitle, so the custom view mirrors the
            // window title.
            textTitle.setText(getTitle());
            // Colours are chosen by queue id apart from the text branches above, and id 1 has its
            // own case here. For example, inQueueID 1 with a lastOrder present gives a red title
            // and leaves the status icon unchanged.
            if(VarApplication.inQueueID < 0){
                //Заблокирован
                textTitle.setTextColor(Color.RED);
            }else if(VarApplication.inQueueID == 0){
                //В работе
                textTitle.setTextColor(Color.GRAY);
                imageInStatus.setImageResource(R.drawable.park_busy);
            }else if(VarApplication.inQueueID == 1){
                //Кофе
                if(VarApplication.lastOrder != null){
                    // When an order is held, only the colour changes, and the status icon keeps
                    // whatever it showed before.
                    textTitle.setTextColor(Color.rgb(255, 55, 55));
                }else{
                    textTitle.setTextColor(Color.rgb(255, 200, 55));
                    imageInStatus.setImageResource(R.drawable.park_coffee);
                }
            }else if(VarApplication.inQueueID > 1){
                // For park ids above 1, an inStatus of 2 switches to the coffee look. Every other
                // status shows the ready icon in green.
                if(VarApplication.inStatus == 2){
                    //Кофе
                    textTitle.setTextColor(Color.YELLOW);
                    imageInStatus.setImageResource(R.drawable.park_coffee);
                }else{
                    //На блоке
                    textTitle.setTextColor(Color.rgb(100, 255, 100));
                    imageInStatus.setImageResource(R.drawable.park_ready);
                }
            }
            if(VarApplication.whoonline_count != "0"){
                TextView textOnlineCount = findViewById(R.id.textOnlineCount);
                textOnlineCount.setText(VarApplication.whoonline_count);
            }
        }
        // The server, GPS and mail indicators are updated inside this try, and any exception is
        // printed and swallowed. A layout without some of these views therefore never makes
        // updateTitle throw.
        try{

            TextView textGPS = findViewById(R.id.textGPS);
            ImageView imgGPS = findViewById(R.id.imageGPS);
            ImageView imgMail = findViewById(R.id.imageMail);
            ImageView imgSERVER = findViewById(R.id.imageTitle);
            // Returning here when the layout has no server icon also skips the GPS and mail
            // indicators.
            if(imgSERVER == null) return;
            // A SERVER value other than the two handled cases leaves the icon as it was.
            // ABR_Connect and ABR_Disconnect set this value.
            switch(VarApplication.SERVER){
                case VarApplication.SERVER_OFFLINE:
                    imgSERVER.setImageResource(R.drawable.offline);
                    break;
                case VarApplication.SERVER_ONLINE:
                    imgSERVER.setImageResource(R.drawable.online);
                    break;
            }

			if(textGPS != null && imgGPS != null){

				// The GPS state is written by the ABR_Gps hooks below as well as by
				// NotificationService. A value outside the four cases leaves the text and icon
				// unchanged.
				switch(NotificationService.GPS){
					case NotificationService.GPS_OFF:
						textGPS.setText(R.string.t_gps_off);
						imgGPS.setImageResource(R.drawable.gps_off);
						break;
					case NotificationService.GPS_ON:
						textGPS.setText(R.string.t_gps_on);
						imgGPS.setImageResource(R.drawable.gps_on);
						break;
					case NotificationService.GPS_FIX:
						// In fix state, the accuracy is shown in metres: an accuracy of 12
						// displays "12м".
						textGPS.setText(NotificationService.gpsAccuracy+"м");
						imgGPS.setImageResource(R.drawable.gps_fix);
						break;
					case NotificationService.GPS_NOFIX:
						// Without a fix, the satellite counts are shown instead: 8 and 3 display
						// "sat 8/3", with the plain GPS-on icon.
						textGPS.setText("sat "+NotificationService.gpsSatellites+"/"+NotificationService.gpsSatellitesFix);
						imgGPS.setImageResource(R.drawable.gps_on);
						break;
				}
			}
			// The mail icon is shown only while new_message_count is above zero. GONE removes it
			// from the layout rather than just hiding it.
			if(VarApplication.new_message_count>0){
				imgMail.setVisibility(TextView.VISIBLE);
			}else{
				imgMail.setVisibility(TextView.GONE);
			}
        }catch(Exception ex){
        	ex.printStackTrace();
        }
	}
    //</editor-fold>
	
	public int uploadFile() {
        // This uploads the day's log, named by month and day in two-digit form plus ".txt", from
        // files/elletra/debug. Both paths return 0, so the result does not tell whether an upload
        // was started.
        String root = context.getFilesDir().getAbsolutePath();
        // The log folder lives under the app's internal files directory. If the folder does not
        // exist, the method returns before anything is uploaded.
        File dirLog = new File(root+"/elletra/debug/");
        if(!dirLog.exists()){
        	return 0;
        }
        Calendar calendar = Calendar.getInstance();
        // The file name uses month and day with the default locale set in onCreate. For example,
        // March 5 gives "03-05.txt", so a new log name begins each day.
        SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd");
        String file_open = mFormat.format(calendar.getTime())+".txt";
        File file = new File(dirLog.getAbsolutePath() + "/"+file_open);
        
        // AsyncUpload runs on its own, so this method returns before the upload finishes.
        AsyncUpload asyncUpload = new AsyncUpload(file);
        asyncUpload.execute();
        
    	return 0;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The widget is hidden while any BaseActivity is in the foreground. onPause shows it
		// again, so the two calls must stay paired.
		if(VarApplication.context != null) NotificationService.sendHideWidget(VarApplication.context);
		// The data sources are opened on every resume, before updateTitle, which reads
		// ds_main_settings and ds_parks.
		VarApplication.ds_main_settings.open();
		VarApplication.ds_list.open();
		VarApplication.ds_parks.open();
		VarApplication.ds_track.open();
		VarApplication.ds_tracker.open();
		VarApplication.ds_tarif_cost.open();
		updateTitle();
	}

	@Override
	protected void onStop() {
        super.onStop();
	}

	@Override
	protected void onPause() {
		// The widget is shown again before super.onPause runs, matching the hide in onResume.
		if(VarApplication.context != null) NotificationService.sendShowWidget(VarApplication.context);
		super.onPause();
	}

	public void runActivity(Class<?> cls){
    	Intent i = new Intent(this, cls);
    	// setFlags replaces all flags, so FLAG_ACTIVITY_NO_ANIMATION is the only flag on the
    	// intent.
    	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    startActivity(i);
    }
    
    
	/**
	 * intResult is the request code that comes back to onActivityResult of the calling activity.
	 */
	public void runActivityForResult(Class<?> cls, int intResult){
    	Intent i = new Intent(this, cls);
    	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    startActivityForResult(i, intResult);
    } 
	public void runActivity(Class<?> cls, Bundle bundle){
    	// The Intent is built from the static application context, which only supplies the package
    	// for the component. The launch itself still goes through this activity's startActivity,
    	// so no new-task flag is needed.
    	Intent i = new Intent(context, cls);
    	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	i.putExtras(bundle);
	    startActivity(i);
    }
	/**
	 * Bundle and result variant: the extras are copied onto the intent, and intResult comes back
	 * as the request code.
	 */
	public void runActivity(Class<?> cls, Bundle bundle, int intResult){
    	Intent i = new Intent(context, cls);
    	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	i.putExtras(bundle);
	    startActivityForResult(i, intResult);
    }

	/**
	 * Static so that code without an activity can show a toast. It logs the text first, then shows
	 * it near the bottom of the screen, raised by TOAST_MARGIN after conversion.
	 */
	public static void showMessage(String msg) {
        VarApplication.log("showMessage: "+msg);
		Boast t = Boast.makeText(context, msg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.BOTTOM, 0, LibHelper.getDRA(context, TOAST_MARGIN));
        t.show();
	}

	/**
	 * Resolves the string resource with this activity's resources, which carry the language
	 * applied in onCreate.
	 */
	public void showMessage(int resText) {
        showMessage(getString(resText));
	}

    /**
     * Sleeps the calling thread; on the main thread this freezes the UI for that many
     * milliseconds. An interruption or any other exception simply ends the wait early.
     */
    public void delay(long delay){
    	Log.d("delay", delay+" ms");
		try {
		    Thread.sleep(delay);
		} catch(Exception e) {}
    }
	
	public void showMessageEx(int resTitle, int resMessage){
		showMessageEx(getString(resTitle), getString(resMessage));
	}

    /**
     * A null title gives a dialog with only the message. The OK button has no listener, so it only
     * closes the dialog.
     */
    public void showMessageEx(String title, String mes){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if(title != null){
            builder.setTitle(title);
        }
        builder.setMessage(mes).setPositiveButton("OK", null).show();
    }
    
    private void startReciver() {
		
		// The filter must list every action that onReceive checks. A constant added to the
		// dispatch but not here will never arrive.
		IntentFilter intFilt = new IntentFilter(); 
		intFilt.addAction(GEO_POSITION_ACTION);
		intFilt.addAction(CONNECT_TRY_ACTION);
        intFilt.addAction(CONNECT_ACTION);
        intFilt.addAction(HIDE_ALL);
        intFilt.addAction(CONNECT_ERROR_ACTION);
        intFilt.addAction(DETECT_ACTION);
        intFilt.addAction(PING_ACTION);
        intFilt.addAction(DRIVER_CODE_ACTION);
        intFilt.addAction(PHONE_ACTION);
        intFilt.addAction(REGISTER_ACTION);
        intFilt.addAction(AUTHORIZED_ACTION);
        intFilt.addAction(GPS_ENABLE_ACTION);
        intFilt.addAction(GPS_DISABLE_ACTION);
        intFilt.addAction(GPS_LOCATION_ACTION);
        intFilt.addAction(FINISH_ACTION);
        intFilt.addAction(CONFIG_CHANGE_ACTION);
        intFilt.addAction(WIDGET_ACTION);
        intFilt.addAction(FIFO_ACTION);
        intFilt.addAction(CLOSE_SELECTED_ORDER_ACTION);
        intFilt.addAction(MESSAGE_ACTION);
        intFilt.addAction(DISCONNECT_ACTION);
        intFilt.addAction(JORDER_ACTION);
        intFilt.addAction(PARK_ACTION);
        intFilt.addAction(UPDATE_ORDERS_QUEUE_ACTION);
        intFilt.addAction(ONLINE_ACTION);
        intFilt.addAction(ORDER_STATUS_ACTION);
        intFilt.addAction(DRIVER_GET);
        intFilt.addAction(ADD_CAR);
        intFilt.addAction(UPDATE_ZONES);
        intFilt.addAction(UPDATE);
        intFilt.addAction(NEED_LOGIN);
        intFilt.addAction(TECH_STATE);
        intFilt.addAction(NEED_CAR_SELECT);
        intFilt.addAction(NEED_REGISTRATION);
        intFilt.addAction(WAIT_ACTIVATION);
        intFilt.addAction(PASSWORD_CHANGE);
        intFilt.addAction(ACTIVATION_COMPLITE);
        intFilt.addAction(START_VIEW_PARK);
        intFilt.addAction(SERVICE_STARTED);
		intFilt.addAction(HISTORY_CHANGE);
		intFilt.addAction(HISTORY_STATISTICS_CHANGE);
		intFilt.addAction(BALANCE_CHANGE);
		intFilt.addAction(TARIF_CHANGE);
		intFilt.addAction(TARIF_LOAD);
        intFilt.addAction(INFO_TAXOMETER);
        intFilt.addAction(INFO_MSG);
		intFilt.addAction(UPDATE_ORDERS_ONLINE_ACTION);
		intFilt.addAction(INFO_MYTARIFF);
		intFilt.addAction(INFO_CHAT_DISPETCHER);

        intFilt.addAction(UPDATE_CHAT);
        intFilt.addAction(UPDATE_LOGS);
        intFilt.addAction(INFO_DEBUG);
		
		receiver = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {
                // Only actions from the filter reach this point, so getAction is never null here.
                // The checks have no else, but the action strings all differ, so exactly one hook
                // runs for each broadcast.
                if(intent.getAction().equals(CONNECT_ERROR_ACTION)) {
                	ABR_ConnectionError( context,  intent);
                }
                if(intent.getAction().equals(CONNECT_TRY_ACTION)) {
                	ABR_TryConnect( context,  intent);
                }
                if(intent.getAction().equals(GEO_POSITION_ACTION)) {
                	ABR_GeoPosition( context,  intent);
                }
                if(intent.getAction().equals(CONNECT_ACTION)) {
                	ABR_Connect( context,  intent);
                }
                if(intent.getAction().equals(HIDE_ALL)) {
                	ABR_HideAll( context,  intent);
                }

                if(intent.getAction().equals(DISCONNECT_ACTION)) {
					ABR_Disconnect( context,  intent);
				}
                if(intent.getAction().equals(DETECT_ACTION)) {
                	ABR_Detect( context,  intent);
                }
                if(intent.getAction().equals(DRIVER_CODE_ACTION)) {
                	ABR_DriverCode( context,  intent);
                }
                if(intent.getAction().equals(PING_ACTION)) {
                	ABR_Ping( context,  intent);
                }
                if(intent.getAction().equals(PHONE_ACTION)) {
                	ABR_Phone( context,  intent);
                }
                if(intent.getAction().equals(AUTHORIZED_ACTION)) {
                	ABR_Authorized( context,  intent);
                }
                if(intent.getAction().equals(NEED_LOGIN)) {
                	ABR_NeedLogin( context,  intent);
                }
                if(intent.getAction().equals(TECH_STATE)) {
					ABR_TechState( context,  intent);
				}
                if(intent.getAction().equals(NEED_CAR_SELECT)) {
                	ABR_NeedCarSelect( context,  intent);
                }
                if(intent.getAction().equals(DRIVER_GET)) {
                	ABR_DriverGet( context,  intent);
                }
                if(intent.getAction().equals(ADD_CAR)) {
                	ABR_AddCar( context,  intent);
                }
                if(intent.getAction().equals(UPDATE_ZONES)) {
                	ABR_UpdateZones( context,  intent);
                }

                if(intent.getAction().equals(NEED_REGISTRATION)) {
                	ABR_NeedRegistration( context,  intent);
                }
                if(intent.getAction().equals(WAIT_ACTIVATION)) {
                	ABR_WaitActivation( context,  intent);
                }
                if(intent.getAction().equals(ACTIVATION_COMPLITE)) {
                	ABR_ActivationComplite( context,  intent);
                }
                if(intent.getAction().equals(PASSWORD_CHANGE)) {
                	ABR_PasswordChanged( context,  intent);
                }
                if(intent.getAction().equals(REGISTER_ACTION)) {
                	ABR_Register( context,  intent);
                }
                if(intent.getAction().equals(GPS_ENABLE_ACTION)) {
                	ABR_GpsEnable( context,  intent);
                }
                if(intent.getAction().equals(GPS_DISABLE_ACTION)) {
                	ABR_GpsDisable( context,  intent);
                }
                if(intent.getAction().equals(GPS_LOCATION_ACTION)) {
                	ABR_GpsLocation( context,  intent);
                }
                if(intent.getAction().equals(FINISH_ACTION)) {
                	ABR_Finish( context,  intent);
                }
                if(intent.getAction().equals(CONFIG_CHANGE_ACTION)) {
                	ABR_Config_Change( context,  intent);
                }
                if(intent.getAction().equals(WIDGET_ACTION)) {
                	ABR_Widget( context,  intent);
                }
                if(intent.getAction().equals(FIFO_ACTION)) {
                	ABR_Fifo( context,  intent);
                }
                if(intent.getAction().equals(CLOSE_SELECTED_ORDER_ACTION)) {
                	ABR_CloseSelectedOrder( context,  intent);
                }
                if(intent.getAction().equals(MESSAGE_ACTION)) {
                	ABR_Message( context,  intent);
                }
				if(intent.getAction().equals(PARK_ACTION)) {
					ABR_Park( context,  intent);
				}
				if(intent.getAction().equals(UPDATE_ORDERS_ONLINE_ACTION)) {
					ABR_Update_Orders_Online( context,  intent);
				}
				if(intent.getAction().equals(UPDATE_ORDERS_QUEUE_ACTION)) {
					ABR_Update_Orders_Queue( context,  intent);
				}

				if(intent.getAction().equals(JORDER_ACTION)) {
                	ABR_JOrder( context,  intent);
                }

                if(intent.getAction().equals(ONLINE_ACTION)) {
                	ABR_Online( context,  intent);
                }
                if(intent.getAction().equals(ORDER_STATUS_ACTION)) {
                	ABR_OrderStatus( context,  intent);
                }
                if(intent.getAction().equals(INFO_TAXOMETER)) {
                	ABR_InfoTaxometer( context,  intent);
                }
                if(intent.getAction().equals(UPDATE)) {
                	ABR_Update( context,  intent);
                }
                if(intent.getAction().equals(INFO_MSG)) {
                	ABR_InfoMsg( context,  intent);
                }
				if(intent.getAction().equals(INFO_MYTARIFF)) {
					ABR_InfoMytarif( context,  intent);
				}
				if(intent.getAction().equals(INFO_CHAT_DISPETCHER)) {
					ABR_InfoChatDispetcher( context,  intent);
				}
				if(intent.getAction().equals(UPDATE_CHAT)) {
					ABR_UpdateChat( context,  intent);
				}
				if(intent.getAction().equals(UPDATE_LOGS)) {
					ABR_UpdateLogs( context,  intent);
				}
				if(intent.getAction().equals(INFO_DEBUG)) {
					ABR_Debug( context,  intent);
				}


				if(intent.getAction().equals(HISTORY_CHANGE)) {
	                ABR_HistoryChange( context,  intent);
	            }
				if(intent.getAction().equals(SERVICE_STARTED)) {
	                ABR_ServiceStarted( context,  intent);
	            }
				if(intent.getAction().equals(START_VIEW_PARK)) {
					ABR_StartViewPark( context,  intent);
				}
				if(intent.getAction().equals(HISTORY_STATISTICS_CHANGE)) {
	                ABR_HistoryStatisticsChange( context,  intent);
	            }
				if(intent.getAction().equals(BALANCE_CHANGE)) {
	                ABR_BalanceChange( context,  intent);
	            }
				if(intent.getAction().equals(TARIF_CHANGE)) {
	                ABR_TarifChange( context,  intent);
	            }
				if(intent.getAction().equals(TARIF_LOAD)) {
	                ABR_TarifLoad( context,  intent);
	            }
	        }

	    };
	    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, matching the
	    // setPackage call made by every send helper.
	    ContextCompat.registerReceiver(this, receiver, intFilt, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private void stopReciver() {
	    // Called from onDestroy. It relies on onCreate having registered the receiver, because
	    // unregistering a receiver that is not registered throws IllegalArgumentException.
	    this.unregisterReceiver(receiver);
	}

    protected void ABR_WaitActivation(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_WaitActivation");
	}
    protected void ABR_ActivationComplite(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_ActivationComplite");
	}
    protected void ABR_PasswordChanged(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_PasswordChanged");
	}

    protected void ABR_NeedLogin(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_NeedLogin");
	}

    /**
     * Reached through TECH_STATE broadcasts sent by sendTechState. The base version only writes a
     * log line.
     */
    protected void ABR_TechState(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_WaitPhoto");
    }

    protected void ABR_NeedCarSelect(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_NeedCarSelect");
	}

    protected void ABR_DriverGet(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_DriverGet");
	}

    protected void ABR_AddCar(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_AddCar");
	}

    protected void ABR_NeedRegistration(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_NeedRegistration");
	}

    protected void ABR_UpdateZones(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_UpdateZones");
	}

    protected void ABR_Detect(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Detect");
	}

    protected void ABR_Ping(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Ping");
	}

    protected void ABR_DriverCode(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_DriverCode");
	}

    protected void ABR_Phone(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Phone");
	}
    protected void ABR_Register(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Register");
	}

    protected void ABR_Authorized(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Authorized");
	}
    protected void getCountriesActionBroadcastReceiver(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity getCountriesActionBroadcastReceiver");
	}
    protected void getRegionsActionBroadcastReceiver(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity getRegionsActionBroadcastReceiver");
	}
    protected void getCitiesActionBroadcastReceiver(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity getCitiesActionBroadcastReceiver");
	}
    protected void getServersActionBroadcastReceiver(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity getServersActionBroadcastReceiver");
	}
    protected void addAccountActionBroadcastReceiver(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity addAccountActionBroadcastReceiver");
	}

    protected void ABR_ConnectionError(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_ConnectionError");
	}

    protected void stateActionBroadcastReceiver(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity stateActionBroadcastReceiver");
	}
    
    protected void ABR_GpsEnable(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_GpsEnable");
    	// Any state other than 1, including fix and no fix (2 or 3), is reset to 1 here. updateTitle runs
    	// only on that change.
    	if(NotificationService.GPS != NotificationService.GPS_ON){
	    	NotificationService.GPS = NotificationService.GPS_ON;
			updateTitle();
    	}
	}
    /**
     * The state is set to off and the title redrawn only when the state actually changes, so
     * repeated disable broadcasts cost only a log line.
     */
    protected void ABR_GpsDisable(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_GpsDisable");
    	if(NotificationService.GPS != NotificationService.GPS_OFF){
	    	NotificationService.GPS = NotificationService.GPS_OFF;
			updateTitle();
    	}
	}
    protected void ABR_GpsLocation(Context _context, Intent intent) {
    	// The reading counts as a fix when the accuracy is at or below the limit. With a limit of
    	// 50, an accuracy of 50 becomes FIX and 51 becomes NOFIX. The broadcast carries no extras,
    	// so these values must already be stored in NotificationService before it is sent.
    	if(NotificationService.gpsAccuracy <= NotificationService.gpsMaxAcceptableAccuracy){
	    	if(NotificationService.GPS != NotificationService.GPS_FIX){
		    	NotificationService.GPS = NotificationService.GPS_FIX;
				updateTitle();
	    	}
    	}else{
	    	if(NotificationService.GPS != NotificationService.GPS_NOFIX){
		    	NotificationService.GPS = NotificationService.GPS_NOFIX;
				updateTitle();
	    	}    		
    	}
	}
	     
    /**
     * Every live BaseActivity has its own receiver, so one sendFinishAction closes all of them,
     * including stopped ones that have not been destroyed.
     */
    protected void ABR_Finish(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Finish");
    	finish();
	}
    protected void ABR_Update(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Update");
	}
    protected void ABR_Config_Change(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Config_Change");
	}
    /**
     * Each BaseActivity alive when the widget broadcast arrives calls runActivity, so each one
     * starts ActivityMain.
     */
    protected void ABR_Widget(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Widget");
    	this.runActivity(ActivityMain.class);
	}
    protected void ABR_Fifo(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Fifo");
	}
    protected void ABR_CloseSelectedOrder(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_CloseSelectedOrder");
	}
    protected void ABR_Message(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Message");
	}
    /**
     * Shows the online icon without changing VarApplication.SERVER, so the next updateTitle
     * redraws the icon from SERVER again.
     */
    protected void ABR_TryConnect(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_TryConnect");
		ImageView imgTitle = findViewById(R.id.imageTitle);
		if(imgTitle != null) imgTitle.setImageResource(R.drawable.online);
	}

    protected void ABR_GeoPosition(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_GeoPosition");
	}

    /**
     * SERVER is set before the icon so that later updateTitle calls keep showing online.
     */
    protected void ABR_Connect(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Connect");
		VarApplication.SERVER = VarApplication.SERVER_ONLINE;
		ImageView imgTitle = findViewById(R.id.imageTitle);
		if(imgTitle != null) imgTitle.setImageResource(R.drawable.online);
	}
	protected void ABR_Park(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_Park");

	}
	protected void ABR_Update_Orders_Online(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_Update_Orders_Online");

	}
	protected void ABR_Update_Orders_Queue(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_Update_Orders_Queue");

	}
	protected void ABR_Update_Orders_Wait(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_Update_Orders_Wait");

	}
    protected void ABR_JOrder(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_JOrder");
	}
    protected void jOrderOnlineActionBroadcastReceiver(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity jOrderOnlineActionBroadcastReceiver");
	}
	
    /**
     * Marks the server offline. Both the immediate icon change and later updateTitle calls show
     * the offline image.
     */
    protected void ABR_Disconnect(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Disconnect");
		VarApplication.SERVER = VarApplication.SERVER_OFFLINE;
		ImageView imgTitle = findViewById(R.id.imageTitle);
		if(imgTitle != null) imgTitle.setImageResource(R.drawable.offline);
	}
    protected void ABR_InfoTaxometer(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_InfoTaxometer");
	}
    protected void ABR_HideAll(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_HideAll");
	}
    protected void ABR_Online(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_Online");
	}
    protected void ABR_OrderStatus(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_OrderStatus");
	}
    protected void ABR_InfoOnlineOrders(Context _context, Intent intent) {
    	VarApplication.log("BaseActivity ABR_InfoOnlineOrders");
	}
	protected void ABR_InfoMytarif(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_InfoMytarif");
	}
	protected void ABR_InfoMsg(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_InfoMsg");
	}
	protected void ABR_InfoChatDispetcher(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_InfoChatDispetcher");
	}
	
	protected void ABR_HistoryChange(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_HistoryChange");
	}
	
	protected void ABR_ServiceStarted(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_ServiceStarted");
	}
	
	protected void ABR_StartViewPark(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_StartViewPark");
	}
	
	
	protected void ABR_HistoryStatisticsChange(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_HistoryStatisticsChange");
	}

	protected void ABR_BalanceChange(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_BalanceChange");
	}

	protected void ABR_TarifChange(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_TarifChange");
	}

	protected void ABR_TarifLoad(Context _context, Intent intent) {
		VarApplication.log("BaseActivity ABR_TarifLoad");
	}
	
	/**
	 * Every send helper follows the same pattern: a new intent with one action, limited to this
	 * package by setPackage, then sendBroadcast. Only receivers inside this app, such as the one
	 * in startReciver, get it.
	 */
	public static void sendServiceStarted(Context _context) {
       broadcastIntent = new Intent();
       broadcastIntent.setAction(SERVICE_STARTED);
       broadcastIntent.setPackage(_context.getPackageName());
       _context.sendBroadcast(broadcastIntent);
    }
	
	public static void sendStartViewPark(Context _context) {
       VarApplication.log("BaseActivity sendStartViewPark");
       broadcastIntent = new Intent();
       broadcastIntent.setAction(START_VIEW_PARK);
       broadcastIntent.setPackage(_context.getPackageName());
       _context.sendBroadcast(broadcastIntent);
    }
	
	public static void sendHistoryChange(Context _context) {
	       VarApplication.log("BaseActivity sendHistoryChange");
	       broadcastIntent = new Intent();
	       broadcastIntent.setAction(HISTORY_CHANGE);
	       broadcastIntent.setPackage(_context.getPackageName());
	       _context.sendBroadcast(broadcastIntent);
    }
	
	public static void sendHistoryStatisticsChange(Context _context) {
	       VarApplication.log("BaseActivity sendHistoryStatisticsChange");
	       broadcastIntent = new Intent();
	       broadcastIntent.setAction(HISTORY_STATISTICS_CHANGE);
	       broadcastIntent.setPackage(_context.getPackageName());
	       _context.sendBroadcast(broadcastIntent);
	}

	public static void sendBalanceChange(Context _context) {
	       broadcastIntent = new Intent();
	       broadcastIntent.setAction(BALANCE_CHANGE);
	       broadcastIntent.setPackage(_context.getPackageName());
	       _context.sendBroadcast(broadcastIntent);
	}

	public static void sendTarifChangeAction(Context _context) {
	       broadcastIntent = new Intent();
	       broadcastIntent.setAction(TARIF_CHANGE);
	       broadcastIntent.setPackage(_context.getPackageName());
	       _context.sendBroadcast(broadcastIntent);
	}
	
	public static void sendTarifLoadAction(Context _context) {
	       broadcastIntent = new Intent();
	       broadcastIntent.setAction(TARIF_LOAD);
	       broadcastIntent.setPackage(_context.getPackageName());
	       _context.sendBroadcast(broadcastIntent);
	}
	
    
    public static void sendWaitActivation(Context _context) {
       VarApplication.log("BaseActivity sendWaitActivation");
       broadcastIntent = new Intent();
       broadcastIntent.setAction(WAIT_ACTIVATION);
       broadcastIntent.setPackage(_context.getPackageName());
       _context.sendBroadcast(broadcastIntent);
    }
    
    public static void sendActivationComplite(Context _context) {
       VarApplication.log("BaseActivity sendActivationComplite");
       broadcastIntent = new Intent();
       broadcastIntent.setAction(ACTIVATION_COMPLITE);
       broadcastIntent.setPackage(_context.getPackageName());
       _context.sendBroadcast(broadcastIntent);
    }
    
    public static void sendNeedRegistration(Context _context) {
       VarApplication.log("BaseActivity sendWaitActivation");
       broadcastIntent = new Intent();
       broadcastIntent.setAction(NEED_REGISTRATION);
       broadcastIntent.setPackage(_context.getPackageName());
       _context.sendBroadcast(broadcastIntent);
    }

    public static void sendNeedLogin(Context _context) {
        VarApplication.log("BaseActivity sendNeedLogin");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(NEED_LOGIN);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
    }

    public static void sendTechState(Context _context) {
        VarApplication.log("BaseActivity sendTechState");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(TECH_STATE);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
    }

    public static void sendNeedCarSelectAction(Context _context) {
        VarApplication.log("BaseActivity sendNeedCarSelectAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(NEED_CAR_SELECT);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
    }

    public static void sendDriverGetAction(Context _context) {
       broadcastIntent = new Intent();
       broadcastIntent.setAction(DRIVER_GET);
       broadcastIntent.setPackage(_context.getPackageName());
       _context.sendBroadcast(broadcastIntent);
    }

    /**
     * The JSON text travels as the "json" extra. An ABR_AddCar override reads it from the intent
     * it receives.
     */
    public static void sendAddCarAction(Context _context, String json) {
       VarApplication.log("BaseActivity addCarAction");
       broadcastIntent = new Intent();
       broadcastIntent.putExtra("json", json);
       broadcastIntent.setAction(ADD_CAR);
       broadcastIntent.setPackage(_context.getPackageName());
       _context.sendBroadcast(broadcastIntent);
    }
    
    public static void sendUpdateZones(Context _context) {
       VarApplication.log("BaseActivity sendUpdateZones");
       broadcastIntent = new Intent();
       broadcastIntent.setAction(UPDATE_ZONES);
       broadcastIntent.setPackage(_context.getPackageName());
       _context.sendBroadcast(broadcastIntent);
    }

    /**
     * Detect, ping, driver code, phone, register and authorized broadcasts all carry their payload
     * under the same "json" key.
     */
    public static void sendDetectAction(Context _context, String json) {
        VarApplication.log("BaseActivity sendDetectAction");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("json", json);
        broadcastIntent.setAction(DETECT_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    
    public static void sendPingAction(Context _context, String json) {
        VarApplication.log("BaseActivity sendPingAction");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("json", json);
        broadcastIntent.setAction(PING_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
    }

    public static void sendDriverCodeAction(Context _context, String json) {
        VarApplication.log("BaseActivity sendDriverCodeAction");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("json", json);
        broadcastIntent.setAction(DRIVER_CODE_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    
    public static void sendPhoneAction(Context _context, String json) {
        VarApplication.log("BaseActivity sendPhoneAction");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("json", json);
        broadcastIntent.setAction(PHONE_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    
    public static void sendRegisterAction(Context _context, String json) {
        VarApplication.log("BaseActivity sendRegisterAction");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("json", json);
        broadcastIntent.setAction(REGISTER_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    public static void sendAutorizedAction(Context _context, String json) {
        VarApplication.log("BaseActivity sendAutorizedAction");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("json", json);
        broadcastIntent.setAction(AUTHORIZED_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    public static void sendPasswordChangedAction(Context _context) {
        VarApplication.log("BaseActivity sendPasswordChangedAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(PASSWORD_CHANGE);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }

    /**
     * The error text is sent as the "msg" extra for ABR_ConnectionError overrides.
     */
    public static void sendConnectionErrorAction(Context _context, String msg) {
        VarApplication.log("BaseActivity sendConnectionErrorAction");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("msg", msg);
        broadcastIntent.setAction(CONNECT_ERROR_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
    }
    
    public static void sendGpsEnableAction(Context _context) {
        VarApplication.log("BaseActivity sendGpsEnableAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(GPS_ENABLE_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    
    public static void sendGpsDisableAction(Context _context) {
        // The log line also includes the sending context, via toString, which shows whether the
        // service or an activity turned GPS off.
        VarApplication.log("BaseActivity sendGpsDisableAction "+_context.toString());
        broadcastIntent = new Intent();
        broadcastIntent.setAction(GPS_DISABLE_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    /**
     * No extras: receivers read the accuracy and satellite values directly from
     * NotificationService's static fields.
     */
    public static void sendGpsLocationAction(Context _context) {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(GPS_LOCATION_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    public static void sendWidgetAction(Context _context) {
        VarApplication.log("BaseActivity sendWidgetAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(WIDGET_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    public static void sendFinishAction(Context _context) {
        VarApplication.log("BaseActivity sendFinishAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(FINISH_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    
    public static void sendConfigurationChange(Context _context) {
        VarApplication.log("BaseActivity sendFinishAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(CONFIG_CHANGE_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    
    public static void sendFifoAction(Context _context) {
        VarApplication.log("BaseActivity sendFifoAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(FIFO_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    public static void sendCloseSelectedOrderAction(Context _context) {
        VarApplication.log("BaseActivity sendCloseSelectedOrderAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(CLOSE_SELECTED_ORDER_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    public static void sendMessageAction(Context _context) {
        VarApplication.log("BaseActivity sendMessageAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(MESSAGE_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    /**
     * The "info" extra carries free text about the connection attempt. The base ABR_TryConnect
     * ignores it and only changes the icon.
     */
    public static void sendTryConnectAction(Context _context, String info) {
        VarApplication.log("BaseActivity sendTryConnectAction");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("info", info);
        broadcastIntent.setAction(CONNECT_TRY_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    /**
     * The position is passed as a single string under "position"; its format is set by the caller.
     */
    public static void sendGeoPosition(Context _context, String position) {
        VarApplication.log("BaseActivity sendGeoPosition");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("position", position);
        broadcastIntent.setAction(GEO_POSITION_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
	}
    public static void sendConnectAction(Context _context) {
        VarApplication.log("BaseActivity sendConnectAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(CONNECT_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
	}
    public static void sendHideAll(Context _context) {
        VarApplication.log("BaseActivity sendConnectAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(HIDE_ALL);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
	}
    /**
     * A null context is tolerated here: the intent is still stored in broadcastIntent, but nothing
     * is sent.
     */
    public static void sendDisconnectAction(Context _context) {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(DISCONNECT_ACTION);
		if(_context != null){
        	broadcastIntent.setPackage(_context.getPackageName());
        	_context.sendBroadcast(broadcastIntent);
		}
	}
	public static void sendParkAction(Context _context) {
		broadcastIntent = new Intent();
		broadcastIntent.setAction(PARK_ACTION);
		broadcastIntent.setPackage(_context.getPackageName());
		_context.sendBroadcast(broadcastIntent);
	}
	public static void sendUpdateOrdersQueueAction(Context _context) {
		broadcastIntent = new Intent();
		broadcastIntent.setAction(UPDATE_ORDERS_QUEUE_ACTION);
		broadcastIntent.setPackage(_context.getPackageName());
		_context.sendBroadcast(broadcastIntent);
	}
    public static void sendJorderAction(Context _context, String jorder) {
        broadcastIntent = new Intent();
        // The order payload goes under "order", not "json".
        broadcastIntent.putExtra("order", jorder);
        broadcastIntent.setAction(JORDER_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    
    /**
     * The model must not be null. The order id comes from model.get_data with default 0, and the
     * full model text from toString, as "order_id" and "order_text".
     */
    public static void sendOnlineAction(Context _context, ObjectModel model) {
        VarApplication.log("BaseActivity sendOnlineAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(ONLINE_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        broadcastIntent.putExtra("order_id", model.get_data("id", 0));
        broadcastIntent.putExtra("order_text", model.toString());
        _context.sendBroadcast(broadcastIntent);
     }
    
    public static void sendOrderStatusAction(Context _context) {
        VarApplication.log("BaseActivity sendOrderStatusAction");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(ORDER_STATUS_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    
    public static void sendInfoTaxometer(Context _context) {
    	broadcastIntent = new Intent();
        broadcastIntent.setAction(INFO_TAXOMETER);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
    
	public static void sendUpdate(Context _context) {
		VarApplication.log("BaseActivity sendUpdate");
        broadcastIntent = new Intent();
        broadcastIntent.setAction(UPDATE);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
	
	/**
	 * The text and the name of the method that produced it travel as "message" and "method". The
	 * text is also written to the log.
	 */
	public static void sendInfoMsg(Context _context, String msg, String method) {
		VarApplication.log("BaseActivity sendInfoMsg "+msg);
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("message", msg);
        broadcastIntent.putExtra("method", method);
        broadcastIntent.setAction(INFO_MSG);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
	
	/**
	 * The online order count is passed as a String under "count".
	 */
	public static void sendUpdateOnlineOrders(Context _context, String count) {
		VarApplication.log("BaseActivity sendInfoOnlineOrders");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("count", count);
        broadcastIntent.setAction(UPDATE_ORDERS_ONLINE_ACTION);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
	
	/**
	 * Both tariff strings are passed, as "jtarif" and "tariff", for ABR_InfoMytarif overrides.
	 */
	public static void sendMytarif(Context _context, String jtarif, String tariff) {
		VarApplication.log("BaseActivity sendMytarif");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("jtarif", jtarif);
        broadcastIntent.putExtra("tariff", tariff);
        broadcastIntent.setAction(INFO_MYTARIFF);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }
	
	public static void sendInfoChatDispetcher(Context _context, String text) {
		VarApplication.log("BaseActivity sendInfoChatDispetcher");
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("text", text);
        broadcastIntent.setAction(INFO_CHAT_DISPETCHER);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
     }

    /**
     * A null context returns before any intent is built, so broadcastIntent keeps the previous
     * broadcast. The boolean "show_last_msg" extra is sent along for the chat screen.
     */
    public static void sendUpdateChat(Context _context, boolean show_last_msg) {
        VarApplication.log("BaseActivity sendUpdateChat");
        if(_context == null) return;
        broadcastIntent = new Intent();
        broadcastIntent.putExtra("show_last_msg", show_last_msg);
        broadcastIntent.setAction(UPDATE_CHAT);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
    }
    public static void sendUpdateLogs(Context _context) {
        if(_context == null) return;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(UPDATE_LOGS);
        broadcastIntent.setPackage(_context.getPackageName());
        _context.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Unlike the other hooks, these three base versions do not even log, so an activity that does
     * not override them ignores the broadcast silently.
     */
    protected void ABR_Debug(Context _context, Intent intent) {
    }
    protected void ABR_UpdateChat(Context _context, Intent intent) {
    }
    protected void ABR_UpdateLogs(Context _context, Intent intent) {
    }
    
    /**
     * Keeps the language resolved in onCreate so onConfigurationChanged can apply it again without
     * reading preferences.
     */
    private String lang;
    private Locale locale;
    /**
     * Called only for changes the activity declares it handles itself. Applying the saved language
     * again keeps the app's language instead of the one from the new system configuration.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		VarApplication.log("BaseActivity onConfigurationChanged");
		locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}
    
	/**
	 * orders_online is keyed by order id, and the int is boxed for the lookup. A missing id
	 * returns false and leaves selectedOrder as it was.
	 */
	public boolean setSelectedOrderById(int id){
		if(VarApplication.orders_online.containsKey(id)){
			VarApplication.selectedOrder = VarApplication.orders_online.get(id);
			return true;
		}else{
			return false;
		}
	}

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    
    /**
     * The item must not be null, because it is read for the log line. The selection is cleared,
     * the item becomes the last order, and the menu switches to the order view. While lastOrder is
     * set, updateTitle shows a park id of 1 in red.
     */
    public void setLastOrder(ObjectModel item){
		System.out.println("****** setLastOrder: "+item.get_data("adres"));
		VarApplication.selectedOrder = null;
		VarApplication.lastOrder = item;
		VarApplication.MENU = VarApplication.MENU_ORDER;
    }

    public static void sendSMS(String num, String text){
		SmsManager smsManager = SmsManager.getDefault();
		Log.d("BASE", "SEND TO: "+num+" SMS: "+text);
		// divideMessage splits the text into parts that each fit in one SMS. A text that needs
		// three parts gives numParts 3.
		int numParts = SmsManager.getDefault().divideMessage(text).size(); 
		Log.d("BASE","Message Count: " + numParts);
	 	ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>();
		// Request code 0 with the same action yields the same PendingIntent on every call. Every
		// part is given that one sent intent and that one delivered intent, so a three-part
		// message can raise up to three toasts of each kind.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT").setPackage(context.getPackageName()), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED").setPackage(context.getPackageName()), 0);
		for(int j = 0; j < numParts; j++) {
			sentPIs.add(sentPI);
			deliveredPIs.add(deliveredPI);
		}
						
		// The previous call's receivers are unregistered first, so at most one pair listens at a
		// time. smsSent and smsDelivered are always assigned together, so checking one covers
		// both.
		if (smsSent != null) {
			context.unregisterReceiver(smsSent);
			context.unregisterReceiver(smsDelivered);
		}
		//---when the SMS has been sent---
		ContextCompat.registerReceiver(context, smsSent = new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// Only these result codes produce a toast; any other code is ignored.
				switch (getResultCode()){
					case Activity.RESULT_OK:
						Toast.makeText(context, "SMS отправлено", Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						Toast.makeText(context, "Generic failure", Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						Toast.makeText(context, "No service", Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Toast.makeText(context, "Radio off", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}, new IntentFilter("SMS_SENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
 
		//---when the SMS has been delivered---
		ContextCompat.registerReceiver(context, smsDelivered = new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				switch (getResultCode()){
					case Activity.RESULT_OK:
						Toast.makeText(context, "SMS доставлено", Toast.LENGTH_SHORT).show();
						break;
					// A delivery report of RESULT_CANCELED shows a not-delivered toast.
					case Activity.RESULT_CANCELED:
						Toast.makeText(context, "SMS не доставлено", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}, new IntentFilter("SMS_DELIVERED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// The message is split again at send time. The text is unchanged, so the part count
		// matches the lists built above.
		smsManager.sendMultipartTextMessage(num, null, smsManager.divideMessage(text), sentPIs, deliveredPIs);
	}
    
    @Override
	public void finish() {
    	// The instance is logged so each closing screen can be told apart.
    	VarApplication.log("BaseActivity finish() "+this.toString());
    	super.finish();
	}
    
    @Override
	protected void onDestroy() {
		// The receiver stays registered until here, so an activity keeps reacting to broadcasts
		// while stopped.
		super.onDestroy();
		stopReciver();
	}

	public void getPrefs(String from) {

		try {

			// The preferences store these numbers as strings, so each is parsed. The defaults are
			// 7000 and 5000 for the dialog times and 1 for the GPS-off sound setting.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			// The fields are assigned in order. If a stored value is not a number,
			// NumberFormatException jumps to the catch below. For example, a chat dialog time of
			// "abc" keeps the online time just parsed, but skips the chat time, the sound setting
			// and setScreenTimeout.
			VarApplication.perf_online_dialog_time = Integer.parseInt(prefs.getString("perf_online_dialog_time", "7000"));
			VarApplication.perf_chat_dialog_time = Integer.parseInt(prefs.getString("perf_chat_dialog_time", "5000"));
			VarApplication.perf_sound_taxo_gps_off = Integer.parseInt(prefs.getString("perf_sound_taxo_gps_off", "1"));

            setScreenTimeout();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void setScreenTimeout(){
	}



}
