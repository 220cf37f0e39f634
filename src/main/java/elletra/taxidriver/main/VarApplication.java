/*
 * Holds the whole process state of the taxi driver app as static fields and helpers on the
 * Application subclass, and fills that state in onCreate. onCreate opens the data sources and
 * loads the settings, then restores the parks, tariffs, track, last order and queued orders;
 * nearly every helper reads ds_main_settings, so that startup must finish before they run.
 * Incoming orders pass through sortOrder into the online, on-time or queue tables, or into
 * addOrder, which drives the order-status buttons, persistence and status sounds; deleteOrder
 * undoes these. Tariff cost selection (setTariffCost, update_tarif_list, initMyTariffs) depends on
 * gps_park_id and ignore_gorod, which getMyPark and addOrder keep current. Sounds go through Play:
 * PlaySound queues clips that PlayQueue plays one at a time on the shared mPlayer, while
 * PlayOrderSound loops at once until StopSound.
 */
package elletra.taxidriver.main;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import elletra.economl.viewer.R;
import elletra.taxidriver.db.DataSourceBalance;
import elletra.taxidriver.db.DataSourceGPSPoints;
import elletra.taxidriver.db.DataSourceGPSTrack;
import elletra.taxidriver.db.DataSourceList;
import elletra.taxidriver.db.DataSourceMainSettings;
import elletra.taxidriver.db.DataSourceObject;
import elletra.taxidriver.db.DataSourceParks;
import elletra.taxidriver.db.DataSourceTariffAdd;
import elletra.taxidriver.db.DataSourceTariffCost;
import elletra.taxidriver.db.DataSourceTariffList;
import elletra.taxidriver.db.DataSourceZones;
import elletra.taxidriver.maps.Point;
import elletra.taxidriver.maps.Polygon;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectCar;
import elletra.taxidriver.objects.ObjectChannel;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectHistoryStatistics;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectOption;
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.objects.ObjectTarif;
import elletra.taxidriver.objects.ObjectTarifAdd;
import elletra.taxidriver.objects.ObjectTarifCost;
import elletra.taxidriver.objects.ObjectZone;
import elletra.taxidriver.viewer.ActivityMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.util.GeoPoint;

/**
 * ACRA collects crash reports once onCreate calls ACRA.init; the user sees a toast with the crash
 * text resource, and each report carries only the listed fields, among them shared preferences and
 * the stack trace.
 */
@ReportsCrashes(
        formKey = "", // ACRA 4.5 has no default for it; reports go to formUri
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        formUri = "https://crash.taxiapp.example/submit.php",
        formUriBasicAuthLogin = "YOUR_CRASH_LOGIN",
        formUriBasicAuthPassword = "YOUR_CRASH_PASSWORD",
        customReportContent = {
                ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
                ReportField.PACKAGE_NAME, ReportField.REPORT_ID, ReportField.BUILD,
                ReportField.DEVICE_ID, ReportField.PHONE_MODEL, ReportField.USER_IP,
                ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE, ReportField.USER_EMAIL,
                ReportField.DISPLAY, ReportField.SHARED_PREFERENCES, ReportField.STACK_TRACE })


public class VarApplication extends Application {
    // Tag used by log(); tariff tracing uses the separate tag below, so it can be filtered on its
    // own in logcat.
    public static final String LOG_TAG = "taxiappdev";
    public static final String LOG_TAR_TAG = "taxiapptar";

    public static Hashtable<String, String> conf = new Hashtable<>();
    // api_id, api_key and action_prefix stay null until initResources copies them from string
    // resources in onCreate; getIcon calls equals on action_prefix, so it needs that step first.
    public static String api_id;
    public static String api_key;
    public static String action_prefix;
    public static String api_host = "api.taxiapp.example";
    // Both flags are read from settings in onCreate, with false as the default when the key is
    // absent.
    public static boolean show_tarif = false;
    public static boolean show_gps = false;
    // Consumed by addOrder: when an order arrives with the same status it had and that status is
    // above 3, a set flag is cleared instead of playing the change sound. deleteOrder resets it
    // when it drops the last order.
    public static boolean order_on_disconnect = false;
    public static String debug = "";

    public static ArrayList<ObjectModel> array_cars = new ArrayList<>();
    public static int perf_sound_taxo_gps_off = 1;
    public static int perf_online_dialog_time = 7000;
    public static int perf_chat_dialog_time = 5000;

    // The three order tables are keyed by order id, so an order that arrives again replaces its
    // earlier entry. sortOrder fills them through addOrderOnline, addOrderOntime and
    // addOrderQueue, and deleteOrder removes from each table that holds the id.
    public static Hashtable<Integer, ObjectModel> orders_online = new Hashtable<>();
    public static Hashtable<Integer, ObjectModel> orders_ontime = new Hashtable<>();
    public static Hashtable<Integer, ObjectModel> orders_queue = new Hashtable<>();
    // Used as a list: getMyZone inserts with key equal to the current size, so the keys run
    // 0..size-1 in entry order, and its scan reads keys 0 to size-1.
    public static Hashtable<Integer, ObjectZone> order_zones = new Hashtable<>();
    public static ArrayList<GeoPoint> location_points = new ArrayList<>();
    public static ArrayList<GeoPoint> location_track = new ArrayList<>();
    // Searched by getCityName through the integer "id" and string "name" fields.
    public static ArrayList<ObjectModel> cities = new ArrayList<>();

    //Logs
    public static ArrayList<ObjectModel> array_logs = new ArrayList<>();
    //End Logs

    public static ArrayList<ObjectModel> actionsList = new ArrayList<>();
    // Searched by getPenalty; causeList is searched the same way by getCause, both by integer
    // "id".
    public static ArrayList<ObjectModel> penaltyList = new ArrayList<>();
    public static ArrayList<ObjectModel> causeList = new ArrayList<>();
    public static ArrayList<ObjectCar> carList = new ArrayList<>();
    // get_ch_color matches a channel code here and turns its stored hex colour into an Android
    // colour.
    public static ArrayList<ObjectChannel> chList = new ArrayList<>();
    // The full option catalogue; set_my_options copies into my_options the entries whose ids
    // appear in my_options_ids.
    public static ArrayList<ObjectOption> options = new ArrayList<>();

    ///Chat
    public static ArrayList<ObjectModel> chatGroups = new ArrayList<>();
    // chatGroups (above) is rebuilt by initChatGroups, with three debug groups when debug_screen
    // is on.
    public static ArrayList<ObjectModel> chat_groups = new ArrayList<>();
    public static ArrayList<ObjectModel> chatClients = new ArrayList<>();
    // Every chat message across all groups; refreshChatMessages copies the messages of one group
    // into chat_messages.
    public static ArrayList<ObjectModel> chatMessages = new ArrayList<>();
    // addFixedMessage keeps this at most one message per group_id by dropping the old one before
    // appending.
    public static ArrayList<ObjectModel> chatFixedMessages = new ArrayList<>();
    public static ArrayList<ObjectModel> chat_messages = new ArrayList<>();
    /////
    public static ObjectModel lastOrder; //Последний заказ
    // addOrder sets it when a different order arrives with this car's car_id; while it is
    // non-null, addOrder skips saving and status handling for every incoming order.
    public static ObjectModel selectedOrder; //Заказ выбранный для отправки
    // deleteOrder compares the selected order's id with this value; when they differ it closes the
    // selected-order dialog, and when they match it only drops the reference.
    public static int sendSelectedOrderId;
    public static ObjectModel check_order; //Заказ подтвержденный "Принял"
    public static ObjectGPSTrack check_track; //Сохраненный трек в ожидании подтверждения
    public static ArrayList<ObjectModel> showHistory = new ArrayList<>();
    public static ArrayList<ObjectHistoryStatistics> showHistoryStatistics = new ArrayList<>();
    public static String showHistoryText = "";
    public static boolean chat_get = false;
    public static int gps_park_id=0;
    public static int gps_city_id=0;
    public static int last_city_id=0;
    public static int wait_timeout=0;
    public static int dialogOrderId; //Выбранный заказ для отображения. Вызывается с экрана +
    public static boolean greeting=true;
    // getYourPosition builds its text from inQueueID (negative, 0, 1 or above 1) and shows inQueue
    // as the place number when inQueueID is above 1.
    public static int inQueue=0; //Порядковый номер на стоянке
    public static int inQueueID=0; //Порядковый id на стоянке
    public static int inStatus=0; //PARK_STATUS
    public static int last_position = 0; //Последняя позиция
    public static int inQueueT=0;    //Время ожидание в очереди
    public static int penalty_id=0;
    public static int penalty_cause_id=0;
    public static String whoonline_count="0"; //Кол-во КЛИЕНТОВ online
    public static int new_message_count=0;
    // True while a looping order sound may be playing. PlayOrderSound and looping queue entries
    // set it; StopSound clears it, and PlayQueue clears it once 60 seconds pass since the last
    // looping start.
    public static boolean play_order_sound=false;
    public static String MainVer="";//Версия
    public static String MainNumber="";
    public static String MainOperator="";
    public static String MainIMEI="";
    public static String MainBRAND="";
    public static String MainMANUFACTURER="";
    public static String MainMODEL="";
    public static String MainPRODUCT="";
    public static String MainDISPLAY="";
    public static String MainDEVICE="";

    public static boolean NEED_UPDATE=false;
    public static String NEED_UPDATE_VER;
    public static String NEED_UPDATE_URL;
    // Shared by the static helpers for toasts, broadcasts, MediaPlayer.create and the vibrator;
    // several of them check it for null and skip their work.
    public static Context context;
    // Fetched once from the system service on the first vibrate call that the settings allow, then
    // reused.
    public static Vibrator vibrator;
    // The one player used by both sound paths. Non-null means a clip is playing or looping;
    // PlayQueue waits while it is set, and StopSound or the completion listener resets it to null.
    public static MediaPlayer mPlayer;
    // Every data source is created and then opened in onCreate; the static helpers dereference
    // them without null checks.
    public static DataSourceList ds_list;
    public static DataSourceMainSettings ds_main_settings;
    public static DataSourceParks ds_parks;
    public static DataSourceZones ds_zones;
    public static DataSourceGPSTrack ds_track;
    public static DataSourceGPSPoints ds_tracker;
    public static DataSourceTariffCost ds_tarif_cost;
    public static DataSourceTariffAdd ds_tarif_add;
    public static DataSourceTariffList ds_tarif;
    public static DataSourceBalance ds_balance;
    public static DataSourceObject ds_objects;
    public static Timer main_timer;

    // Loaded in onCreate; getMyPark tests the GPS fix against each park's area, and getCityParks
    // filters this list into current_parks.
    public static ArrayList<ObjectPark> all_parks;
    public static ArrayList<ObjectPark> current_parks;
    public static ObjectPark current_park;
    public static ObjectPark temp_park;
    public static ObjectPark last_park;
    // getMyZone replaces this list with the zones of the city of the zone it matched, so later
    // calls search only that city.
    public static ArrayList<ObjectZone> all_zones;
    public static ObjectZone current_zone;
    // current_tariff_cost is the cost row picked by setTariffCost for the active park or
    // intercity, and current_tariff_add is the time-window surcharge picked by checkAddTariff.
    public static ObjectTarif current_tariff;
    public static ObjectTarifCost current_tariff_cost=null;
    public static ObjectTarifAdd current_tariff_add=null;
    public static ArrayList<ObjectTarif> all_tariffs;
    public static ArrayList<ObjectTarifAdd> add_tariffs;
    // Filled by initMyTariffs from the "my_tariff" setting; when no tariffs are chosen it holds a
    // placeholder tariff and cost instead of null.
    public static ObjectTarif my_tariff=null;
    public static ObjectTarifCost my_tariff_cost=null;
    public static ArrayList<ObjectTarif> my_tariffs = new ArrayList<>();
    public static ArrayList<ObjectOption> my_options = new ArrayList<>();
    // Both arrays come from dash-separated settings; for example "3-7" splits into {"3","7"},
    // matched against ids turned into strings.
    public static String[] my_tariffs_ids;
    public static String[] my_options_ids;
    // Created or restored lazily by getCurrentTrack and getSummaryTrack; changeTarifCost and
    // getMyZone update their costs in place.
    public static ObjectGPSTrack current_track;
    public static ObjectGPSTrack summary_track;
    //Временная переменная для защиты от дублирования треков при перемещении данных
    public static ObjectGPSTrack track_edit;

    public static Bitmap car_blue;
    public static Bitmap car_green;
    public static Bitmap car_red;
    public static Bitmap car_yellow;

    public static String call_to;
    public static String appPackageName; //Package Name
    // Holds one of the MENU_* values; SERVER and NAVI below hold SERVER_* and NAVI_* values, and
    // onCreate sets NAVI to NAVI_OFF.
    public static int MENU=0; //Включен режим МЕНЮ или ЗАКАЗ
    public static int SERVER=0; //Включен режим сервер ONLINE или OFFLINE
    public static int NAVI=0; //Включен режим Навигатор GPS или Воздушная линия
    public static boolean first_connect=true; //Был ли первый конект к серверу

    public static boolean app_working=true;
    // Socket and URL traffic counters and the time of the last received command; nothing in this
    // class reads them.
    public static int sock_connect_count=0; //количество попыток коннекта
    public static int sock_rx=0;
    public static int sock_tx=0;
    public static int cmd_count_tx=0;
    public static int cmd_count_rx=0;
    public static long cmd_last_rx=0;
    public static int url_count=0;
    public static int url_errors=0;
    public static boolean inHome=true; //Я на месте стоянки
    public static boolean inBusy=false; //Я Занят

    // MENU uses 0..2, while SERVER and NAVI each have two states, 0 and 1.
    public static final int MENU_OFFLINE = 0;
    public static final int MENU_ONLINE = 1;
    public static final int MENU_ORDER = 2; //Order and Queue
    public static final int SERVER_OFFLINE = 0;
    public static final int SERVER_ONLINE = 1;
    public static final int NAVI_OFF = 0;
    public static final int NAVI_ON = 1;

    //Last Geometry
    public static String last_geometry="";
    //Кнопки
    public static boolean show_btn_arrive=true;
    // Button visibility flags for the active order. addOrder sets the plain flags on accept
    // (status 4) from their settings and clears all three robot/no-client flags on arrival (status
    // 5); each *_by_time flag is cleared only where addOrder's branch says so.
    public static boolean show_btn_arrive_by_time=false;
    public static boolean show_btn_robo1=false;
    public static boolean show_btn_robo1_by_time=false;
    public static boolean show_btn_robo2=false;
    public static boolean show_btn_robo2_by_time=false;
    public static boolean show_btn_no_client=false;
    public static boolean show_btn_no_client_by_time=false;
    // When true, setTariffCost and update_tarif_list skip the park and city rows and use the
    // intercity row (park_id -1). addOrder sets it on accept for a "zagorod" order when the
    // ignore_gorod setting is 1 and clears it on completion, and setTariffCost may set it when
    // ignore_gorod_auto is 1.
    public static boolean ignore_gorod=false;

    public static String update_msg="";
    public static boolean update_now=false;
    //отладка
    public static void debug_tax(String txt){
        // Does nothing unless the debug_screen setting is 1. The text is logged twice: into
        // array_logs for the log screen and as a chat message in group 0, the taximeter debug
        // group made by initChatGroups.
        if (VarApplication.ds_main_settings.getConf("debug_screen", 0)==1) {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();

            ObjectModel debug_msg = new ObjectModel();
            // Only minutes and seconds are kept, so entries an hour apart show the same stamp.
            debug_msg.set_data("time", now.format("%M:%S"));
            debug_msg.set_data("text", txt);
            // Inserting at index 0 keeps array_logs newest first.
            VarApplication.array_logs.add(0, debug_msg);

            ObjectModel m = new ObjectModel();
            String rnd_id = String.valueOf(Math.round(Math.random()));
            try {
                m.set_data("datetime", Utils.getDateTime());
                m.set_data("client_id", "0");
                // Shown in chat as sent by "System", with client id 0.
                m.set_data("name", "Система");
                // Group 0 is the taximeter debug group; debug_sio uses -1 and debug_gps uses -2,
                // matching the ids made by initChatGroups.
                m.set_data("group_id", 0);
                m.set_data("message", "" + txt);
                m.set_data("payload", "");
                m.set_data("rnd", rnd_id);
                m.set_data("payload_type", "debug");

                NotificationService.addChatMassage(m, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Broadcast so an open log screen redraws with the new array_logs entry.
            BaseActivity.sendUpdateLogs(VarApplication.context);
        }
    }

    // Same as debug_tax, except that the chat copy goes to group -2, the GPS debug group.
    public static void debug_gps(String txt){
        if (VarApplication.ds_main_settings.getConf("debug_screen", 0)==1) {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();

            ObjectModel debug_msg = new ObjectModel();
            debug_msg.set_data("time", now.format("%M:%S"));
            debug_msg.set_data("text", txt);
            VarApplication.array_logs.add(0, debug_msg);

            ObjectModel m = new ObjectModel();
            String rnd_id = String.valueOf(Math.round(Math.random()));
            try {
                m.set_data("datetime", Utils.getDateTime());
                m.set_data("client_id", "0");
                m.set_data("name", "Система");
                // -2 matches the GPS debug group id in initChatGroups.
                m.set_data("group_id", -2);
                m.set_data("message", "" + txt);
                m.set_data("payload", "");
                m.set_data("rnd", rnd_id);
                m.set_data("payload_type", "debug");

                NotificationService.addChatMassage(m, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BaseActivity.sendUpdateLogs(VarApplication.context);
        }
    }

    // Same as debug_tax, except that the chat copy goes to group -1, the connection debug group.
    public static void debug_sio(String txt){
        if (VarApplication.ds_main_settings.getConf("debug_screen", 0)==1) {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();

            ObjectModel debug_msg = new ObjectModel();
            debug_msg.set_data("time", now.format("%M:%S"));
            debug_msg.set_data("text", txt);
            VarApplication.array_logs.add(0, debug_msg);

            ObjectModel m = new ObjectModel();
            String rnd_id = String.valueOf(Math.round(Math.random()));
            try {
                m.set_data("datetime", Utils.getDateTime());
                m.set_data("client_id", "0");
                m.set_data("name", "Система");
                // -1 matches the connection debug group id in initChatGroups.
                m.set_data("group_id", -1);
                m.set_data("message", "" + txt);
                m.set_data("payload", "");
                m.set_data("rnd", rnd_id);
                m.set_data("payload_type", "debug");

                NotificationService.addChatMassage(m, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BaseActivity.sendUpdateLogs(VarApplication.context);
        }
    }
    // Removes the first fixed message whose group_id equals the new one, compared as strings with
    // "" for a missing field, then appends the new model. Each group keeps one fixed message, and
    // the newest replacement ends up last in the list.
    public static void addFixedMessage(ObjectModel model){
        for (int i=0; i<chatFixedMessages.size(); i++){
            if (chatFixedMessages.get(i).get_data("group_id","").equals(model.get_data("group_id",""))){
                chatFixedMessages.remove(i);
                break;
            }
        }
        chatFixedMessages.add(model);
    }
    // Linear search by string equality on one field, with "" when the field is missing. With
    // sort_desc it scans from the end and returns the last match, otherwise the first; for rows
    // with id "5","7","5" and a_val "5", desc gives the third row and asc the first. Returns null
    // when nothing matches or the list is empty.
    public static ObjectModel getModelBy(ArrayList<ObjectModel> a_list, String a_col, String a_val, boolean sort_desc){
        if (sort_desc) {
            for (int i = a_list.size()-1; i >= 0; i--) {
                if (a_list.get(i).get_data(a_col,"").equals(a_val)) {
                    return a_list.get(i);
                }
            }
        }else{
            for (int i = 0; i < a_list.size(); i++) {
                if (a_list.get(i).get_data(a_col,"").equals(a_val)) {
                    return a_list.get(i);
                }
            }
        }
        return null;
    }
    // Replaces only the first row whose field equals a_val, in place at the same index, and
    // reports true; with no match the list is left as it was and false is returned.
    public static boolean setModelBy(ArrayList<ObjectModel> a_list, String a_col, String a_val, ObjectModel new_model){
        for (int i=0; i<a_list.size(); i++){
            if (a_list.get(i).get_data(a_col,"").equals(a_val)){
                a_list.set(i, new_model);
                return true;
            }
        }
        return false;
    }

    // Collects every match into a new list that holds the same objects. With sort_desc the result
    // is in reverse list order; with no match it is empty, never null.
    public static ArrayList<ObjectModel> getModelsBy(ArrayList<ObjectModel> a_list, String a_col, String a_val, boolean sort_desc){
        ArrayList<ObjectModel> result = new ArrayList<>();
        if (sort_desc) {
            for (int i = a_list.size()-1; i >= 0; i--) {
                if (a_list.get(i).get_data(a_col,"").equals(a_val)) {
                    result.add(a_list.get(i));
                }
            }
        }else{
            for (int i = 0; i < a_list.size(); i++) {
                if (a_list.get(i).get_data(a_col,"").equals(a_val)) {
                    result.add(a_list.get(i));
                }
            }
        }

        return result;
    }

    // Deletes depth first: the children of a directory go before the directory, and the first
    // child that fails stops the walk and returns false, leaving the rest. For a plain file it is
    // just File.delete.
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    // Appends a time-stamped line to one file per day under the app's files directory, but only
    // while debug_driver is 1. With debug_driver at 0 the whole debug directory is removed,
    // earlier daily files included, and nothing is written. Returns at once if no context is set.
    public static void gps_log(String out){
        if (VarApplication.context == null) {return;}

        File dir = new File (VarApplication.context.getFilesDir().getAbsolutePath()+"/elletra/debug/");
        if(!dir.exists()) {dir.mkdirs();}
        if (VarApplication.ds_main_settings.getConf("debug_driver", 0)==0) {
            if(dir.exists()) {deleteDir(dir); }
            return;
        }
        Calendar cal = Calendar.getInstance();
        // Files are named by month and day only, for example 03-15.txt, so the same day in a later
        // year appends to the same file.
        SimpleDateFormat sdf_date = new SimpleDateFormat("MM-dd");
        SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
        String date_string = sdf_date.format(cal.getTime());
        String time_string = sdf_time.format(cal.getTime());
        File file = new File(dir.getAbsolutePath() + "/" + date_string+".txt");
        writeToFile(file, time_string+" "+out+"\n");
    }

    // Opens in append mode and closes in finally, so the stream is closed even when the write
    // fails; an IOException is only logged and the line is lost.
    private static void writeToFile(File file, String data){
        try {
            FileOutputStream outputStream = new FileOutputStream(file, true);
            try {
                outputStream.write(data.getBytes());
            } finally {
                outputStream.close();
            }
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
    //End отладка

    //Log
    public static void log(String text){Log.d(LOG_TAG,text);}
    // Tariff tracing goes to its own log tag so it can be filtered apart from general logs.
    public static void log_tar(String text){Log.d(LOG_TAR_TAG,text);}

    // Logs the text, then shows a short Boast at the bottom, raised by a margin that LibHelper
    // computes from BaseActivity.TOAST_MARGIN.
    public static void toast_short(String text){
        log("toast_short: "+text);
        Boast boast = Boast.makeText(VarApplication.context, text, Toast.LENGTH_SHORT);
        boast.setGravity(Gravity.BOTTOM,0,LibHelper.getDRA(VarApplication.context,BaseActivity.TOAST_MARGIN));
        boast.show();
    }
    // Long variant: with no context it only logs, and any exception thrown while showing is
    // printed rather than passed to the caller.
    public static void toast_long(String text){
        try {
            if (VarApplication.context == null) {
                log("DISABLE toast_long: " + text);
                return;
            }
            log("toast_long: "+text);
            Boast boast = Boast.makeText(VarApplication.context, text, Toast.LENGTH_LONG);
            boast.setGravity(Gravity.BOTTOM,0,LibHelper.getDRA(VarApplication.context,BaseActivity.TOAST_MARGIN));
            boast.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Copies the three build-specific strings from resources; onCreate calls it before anything
    // reads api_id, api_key or action_prefix.
    public static void initResources(Context p_context){
        action_prefix = p_context.getResources().getString(R.string.action_prefix);
        api_id = p_context.getResources().getString(R.string.api_id);
        api_key = p_context.getResources().getString(R.string.api_key);
    }

    // Picks the app icon drawable from action_prefix by exact string match; an unknown prefix
    // falls back to the same icon as the first case.
    public static int getIcon(){
        if (action_prefix.equals("SVOE_")){return R.drawable.iconsvoe;}
        else if (action_prefix.equals("UATAXI_")){return R.drawable.iconuataxi;}
        else if (action_prefix.equals("ECONOM_L_")){return R.drawable.iconeconoml;}
        else if (action_prefix.equals("ECONOM_K_")){return R.drawable.iconeconomk;}
        else if (action_prefix.equals("MAXIM_")){return R.drawable.iconmaxim;}
        else if (action_prefix.equals("TAXIPR_")){return R.drawable.icontaxipr;}
        else if (action_prefix.equals("EL_")){return R.drawable.iconelit;}
        else return R.drawable.iconsvoe;
    }
    // Looks up an action by integer "id"; a zero or negative id returns null without scanning, and
    // the first match wins.
    public static ObjectModel getAction(int p_id){
         if (p_id>0)
         {
             for (int i=0; i<VarApplication.actionsList.size(); i++){
                 if (VarApplication.actionsList.get(i).get_data("id", 0)==p_id)
                 {
                     return VarApplication.actionsList.get(i);
                 }
             }
         }
        return null;
    }

    // Same lookup as getAction, over penaltyList.
    public static ObjectModel getPenalty(int p_id){
        if (p_id>0)
        {
            for (int i=0; i<VarApplication.penaltyList.size(); i++){
                if (VarApplication.penaltyList.get(i).get_data("id", 0)==p_id)
                {
                    return VarApplication.penaltyList.get(i);
                }
            }
        }
        return null;
    }

    // Same lookup as getAction, over causeList.
    public static ObjectModel getCause(int p_id){
        if (p_id>0)
        {
            for (int i=0; i<VarApplication.causeList.size(); i++){
                if (VarApplication.causeList.get(i).get_data("id", 0)==p_id)
                {
                    return VarApplication.causeList.get(i);
                }
            }
        }
        return null;
    }

    // Rebuilds my_options from the option catalogue: each option whose id, turned into a string,
    // appears in my_options_ids is added and logged. The result follows the catalogue's order, not
    // the id list's; with null ids or an empty catalogue my_options ends up empty.
    public static void set_my_options() {
        if (my_options!=null){my_options.clear();}
        if (options!=null && my_options_ids!=null && options.size()>0){
            for (int i = 0; i < options.size(); i++){
                if (Arrays.asList(my_options_ids).contains(String.valueOf(options.get(i).getId()))){
                    debug_tax("Добавляем опцию: "+options.get(i).getName());
                    my_options.add(options.get(i));
                }
            }
        }
    }

    // Returns the colour of the first channel whose code equals ch by prefixing "#" to its stored
    // value, so "ff0000" becomes #ff0000; Color.parseColor throws IllegalArgumentException for a
    // value it cannot parse. An unknown channel gives white.
    public static int get_ch_color(String ch){
        for (int i = 0; i < VarApplication.chList.size(); i++){
            if (VarApplication.chList.get(i).getCh().equals(ch))
            {
                return Color.parseColor("#" + VarApplication.chList.get(i).getColor());
            }
        }
        return Color.WHITE;
    }
    // Resets chat state. With debug_screen at 1 it adds three fixed debug groups, ids 0, -1 and -2
    // (taximeter, connection, GPS), that the debug_tax, debug_sio and debug_gps messages land in;
    // clients and messages are always cleared.
    public static void initChatGroups()   {
        chatGroups.clear();
        ObjectModel m;
        if (VarApplication.ds_main_settings.getConf("debug_screen", 0)==1) {
            m = new ObjectModel();
            m.set_data("last_message_time", String.valueOf(new Date().getTime()));
            m.set_data("id", 0);
            m.set_data("who_id_create", 0);
            m.set_data("default_group", 0);
            m.set_data("fixed", 1);
            m.set_data("name", "Отладка таксометра");
            m.set_data("type", "debug");
            chatGroups.add(m);

            m = new ObjectModel();
            m.set_data("last_message_time", String.valueOf(new Date().getTime()));
            m.set_data("id", -1);
            m.set_data("who_id_create", 0);
            m.set_data("default_group", 0);
            m.set_data("fixed", 1);
            m.set_data("name", "Отладка соединения");
            m.set_data("type", "debug");
            chatGroups.add(m);

            m = new ObjectModel();
            m.set_data("last_message_time", String.valueOf(new Date().getTime()));
            m.set_data("id", -2);
            m.set_data("who_id_create", 0);
            m.set_data("default_group", 0);
            m.set_data("fixed", 1);
            m.set_data("name", "Отладка GPS");
            m.set_data("type", "debug");
            chatGroups.add(m);
        }
        chatClients.clear();
        chatMessages.clear();
    }

    // Rebuilds chat_messages from chatMessages with only the rows whose group_id string equals
    // group_id; with sort_desc they come in reverse list order. Other views keep referring to the
    // same chat_messages list object.
    public static void refreshChatMessages(String group_id, boolean sort_desc){
        chat_messages.clear();
        if (sort_desc) {
            for (int i = chatMessages.size()-1; i >= 0; i--) {
                if (chatMessages.get(i).get_data("group_id", "").equals(group_id)) {
                    chat_messages.add(chatMessages.get(i));
                }
            }
        }else{
            for (int i = 0; i < chatMessages.size(); i++) {
                if (chatMessages.get(i).get_data("group_id", "").equals(group_id)) {
                    chat_messages.add(chatMessages.get(i));
                }
            }
        }
    }

    // Merges an incoming order into the order state. old_status_id is read from settings before
    // anything is saved, so the comparison below sees the previous status.
    public static boolean addOrder(ObjectModel new_order) {
        if (new_order==null) {return false;}
        int old_status_id = VarApplication.ds_main_settings.getConf("last_order_status_id", 0);

        // A different id while an order is active only plays the new-order sound and, if the order
        // is for this car, parks it in selectedOrder; lastOrder stays unchanged.
        if (VarApplication.lastOrder!=null){
            if (VarApplication.lastOrder.get_data("id", 0) != new_order.get_data("id", 0)) {
                log("addOrder Play(\"switch_sound_order\")");
                Play("switch_sound_order");
                if (ds_main_settings.getConf("car_id", 0) == new_order.get_data("car_id", 0)){
                    VarApplication.selectedOrder = new_order; //Если назначен нам
                }else{
                    log("add online ***");
                }
            }else{
                // Same order again: the local tx/rx acknowledgement flags are copied from the held
                // copy so a fresh server copy does not reset them before it replaces lastOrder.
                new_order.set_data("tx_arrive", VarApplication.lastOrder.get_data("tx_arrive", 0));
                new_order.set_data("rx_arrive", VarApplication.lastOrder.get_data("rx_arrive", 0));
                new_order.set_data("tx_ride", VarApplication.lastOrder.get_data("tx_ride", 0));
                new_order.set_data("rx_ride", VarApplication.lastOrder.get_data("rx_ride", 0));
                new_order.set_data("tx_complite", VarApplication.lastOrder.get_data("tx_complite", 0));
                VarApplication.lastOrder = new_order;

                VarApplication.ds_main_settings.saveStr("last_order_id", new_order.get_data("id", "0"));
            }
        }else{
            VarApplication.lastOrder = new_order;
            VarApplication.ds_main_settings.saveStr("last_order_id", new_order.get_data("id", "0"));
        }

        // Status handling and the database copy run only while no selected order waits, so an
        // order assigned to this car holds back all status updates until selectedOrder is cleared.
        if (VarApplication.selectedOrder == null){
            VarApplication.ds_objects.addObject("last_order", new_order); //Сохраняем в БД

            //Action
            int new_status_id = new_order.get_data("status_id",0);

            // A looping order sound is stopped before the status sound so the two do not compete
            // for mPlayer.
            if (VarApplication.play_order_sound){VarApplication.StopSound("addOrder");}
            VarApplication.ds_main_settings.saveStr("last_order_status_id", new_status_id);
            // A status change resets action_say and plays that status's sound; for example 4 then
            // 5 plays the arrive sound. The same status above 3 plays the change sound unless a
            // reconnect flag is pending, and the same status at 3 or below replays its status
            // sound.
            if (old_status_id != new_status_id){
                VarApplication.ds_main_settings.saveStr("action_say",0);
                VarApplication.PlayStatus(new_status_id);
            }else if (old_status_id > 3) {
                if (VarApplication.order_on_disconnect) {
                    VarApplication.order_on_disconnect = false;
                }else{
                    Play("switch_sound_order_change");
                }
            }else{
                VarApplication.PlayStatus(new_status_id);
            }

            //Update Actions
            switch (new_status_id){
                // Statuses 0 to 3 have no button or persistence step here.
                case 0:
                case 1:
                case 2:
                case 3:
                    break;
                // Accept: the arrive button follows hide_btn_arrive, and only the hide branch also
                // clears its timed flag.
                case 4: //Принял
                    if (ds_main_settings.getConf("hide_btn_arrive", 0)==1){
                        VarApplication.show_btn_arrive = false; //Кнопка Прибытия смотреть ds_main_settings ["hide_btn_arrive"]
                        VarApplication.show_btn_arrive_by_time = false; //Кнопка Прибытия смотреть ds_main_settings ["hide_btn_arrive"]
                        log("-> show_btn_arrive = false (accept)");
                    }else{
                        VarApplication.show_btn_arrive = true; //Кнопка Прибытия смотреть ds_main_settings ["hide_btn_arrive"]
                        log("-> show_btn_arrive = true (accept)");
                    }
                    // The robot and no-client buttons show from the accept when their setting is 1.
                    VarApplication.show_btn_robo1 = ds_main_settings.getConf("btn_start_robo", 0)==1;
                    VarApplication.show_btn_robo2 = ds_main_settings.getConf("btn_start_robo2", 0)==1;
                    VarApplication.show_btn_no_client = ds_main_settings.getConf("btn_no_client", 0)==1;
                    // Ignoring city parks needs both the setting and an order marked "zagorod";
                    // every other accept turns ignore_gorod off.
                    if (ds_main_settings.getConf("ignore_gorod", 0)==1 && new_order.get_data("zagorod",0)==1){
                        VarApplication.ignore_gorod = true;
                    }else{
                        VarApplication.ignore_gorod = false;
                    }
                    break;
                // Arrival hides the robot and no-client buttons whatever the settings are; a
                // setting of 1 only adds clearing of the matching timed flag.
                case 5: //Прибыл
                    if (ds_main_settings.getConf("btn_start_robo", 0)==1) {
                        VarApplication.show_btn_robo1 = false;
                        VarApplication.show_btn_robo1_by_time = false;
                        log("-> btn_start_robo = false (arrive)");
                    }else{
                        VarApplication.show_btn_robo1 = false;
                        log("-> btn_start_robo = false (arrive)");
                    }
                    if (ds_main_settings.getConf("btn_start_robo2", 0)==1) {
                        VarApplication.show_btn_robo2 = false;
                        VarApplication.show_btn_robo2_by_time = false;
                        log("-> btn_start_robo2 = false (arrive)");
                    }else{
                        VarApplication.show_btn_robo2 = false;
                        log("-> btn_start_robo2 = false (arrive)");
                    }
                    if (ds_main_settings.getConf("btn_no_client", 0)==1) {
                        VarApplication.show_btn_no_client = false;
                        VarApplication.show_btn_no_client_by_time = false;
                        log("-> btn_no_client = false (arrive)");
                    }else{
                        VarApplication.show_btn_no_client = false;
                        log("-> btn_no_client = false (arrive)");
                    }

                    // rx_arrive marks the arrival as handled so the later merges of the same
                    // order, which copy the flag forward, keep it.
                    new_order.set_data("rx_arrive", "1");
                    VarApplication.ds_objects.updateObject("last_order", new_order); //Сохраняем в БД
                    break;
                // Completion clears the saved order id, the database copy, the city-ignore flag
                // and lastOrder, so the next order starts from scratch.
                case 7: //Завершен
                    VarApplication.ds_main_settings.saveStr("last_order_id", 0);
                    VarApplication.ds_objects.deleteObject("last_order", new_order); //Удаляем в БД
                    VarApplication.ignore_gorod = false;

                    VarApplication.lastOrder = null;
                    break;
                // Status 11 (ride) marks rx_ride and saves the order, the same way arrival marks
                // rx_arrive.
                case 11:
                    new_order.set_data("rx_ride", "1");
                    VarApplication.ds_objects.updateObject("last_order", new_order); //Сохраняем в БД
                    break;
                // Every other status, 6 and above except 7 and 11, is handled as a refusal or
                // cancellation. PlayStatus runs here besides the call above; for sounds routed
                // through PlaySound, an id already in the queue is not queued twice.
                default: //Отказ / отмена
                    VarApplication.PlayStatus(new_status_id);
                    // If the running track belongs to this order, the taximeter is ended and a
                    // free-ride track started.
                    if (VarApplication.current_track!=null){
                        if (VarApplication.current_track.getOrder_id()==new_order.get_data("id", 0)){
                            free_ride();
                        }
                    }
                    // Titled with the address, or the order id when there is no address, and
                    // explained by getStatusCause.
                    NotificationService.show_message("Заказ "+new_order.get_data("adres",""+new_order.get_data("id", 0)), getStatusCause(new_order.get_data("status_id",0)), true);
                    //Очистим Заказ
                    VarApplication.ds_main_settings.saveStr("last_order_id", 0);
                    VarApplication.lastOrder = null;
                    VarApplication.ds_objects.deleteObject("last_order", new_order); //Удаляем в БД в любом случае
                    break;
            }
        }

        // Broadcast after any change so screens reflect the new order and button state.
        if (VarApplication.context!=null) {
            BaseActivity.sendOrderStatusAction(VarApplication.context);
        }

        return true;
    }

    // Gives the cancellation text for a status id, for example 13 is "client cancelled" and 15
    // "connection lost, order not accepted"; every unlisted id, 7 included, gets the generic
    // "cancelled" text.
    private static String getStatusCause(int status_id){
        switch (status_id) {
            case 17: return "Запрос на принятие заказа...";
            case 10: return "Будет отправлена другая машина";
            case 6: return "Отменен диспетчером";
            case 13: return "Отменил клиент";
            case 14: return "Отменен диспетчером";
            case 15: return "Разрыв связи! Заказ не принят!!!";
            case 12: return "Вы отказались от заказа";
            case 31: return "Вы не приняли заказ";
            case 32: return "Заказ отменил клиент 32";
            default: return "Отменен";
        }
    }


    // Joins the client_id setting and the current Unix time in seconds with no separator; client
    // "42" at second 1000 gives "421000".
    public static String get_system_track_id(){
        long unixTime = System.currentTimeMillis() / 1000;
        return VarApplication.ds_main_settings.getConf("client_id", "0")+unixTime;
    }

    // Chooses the cost row of current_tariff for the driver's location; does nothing when no
    // tariff is set.
    public static void setTariffCost(String from) {
        log_tar("setTariffCost() :: call from "+from);
        if (current_tariff==null){
            log_tar("setTariffCost current_tariff is NULL");
            return; //Не задан тариф, выходим без действий
        }

        debug_tax("Устанавливаем тариф " + current_tariff.getName() + (ignore_gorod?" -> игнор секторов":""));
        List<ObjectTarifCost> t_costs = ds_tarif_cost.getAllCostByTarif((int) current_tariff.getId());

        ObjectTarifCost city_cost = null;
        // With a known park and ignore_gorod off, a row for that park is applied and ends the
        // search, while a city row (park 0) is applied as it is met. For rows [park 0, park 5] and
        // gps_park_id 5, the city row is applied first and the park 5 row then overrides it.
        for (int i=0; i<t_costs.size(); i++) {
            if (gps_park_id!=0 && !ignore_gorod) {
                if (t_costs.get(i).getPark_id() == gps_park_id) {
                    ObjectTarifCost t_cost = t_costs.get(i);
                    debug_tax("Стоянка " + t_cost.getPosadka_cost()
                            + " " + VarApplication.ds_main_settings.getConf("currency", "")
                            + " " + t_cost.getKm_cost() + " "
                            + VarApplication.ds_main_settings.getConf("currency", "")
                            + "/км");
                    //изменения
                    changeTarifCost(t_cost);
                    return;
                }else if (t_costs.get(i).getPark_id() == 0) {
                    city_cost = t_costs.get(i);
                    //изменения
                    changeTarifCost(city_cost);
                }
            }else{
                // Without a park, or with ignore_gorod on, only the intercity row (park_id -1)
                // counts, and ignore_gorod_auto turns ignore_gorod on for later calls.
                if (VarApplication.ds_main_settings.getConf("ignore_gorod_auto", 0)==1){
                    ignore_gorod = true;
                }
                if (t_costs.get(i).getPark_id() == -1) {
                    ObjectTarifCost t_cost = t_costs.get(i);
                    debug_tax("Межгород " + t_cost.getPosadka_cost()
                            + " " + VarApplication.ds_main_settings.getConf("currency", "")
                            + " " + t_cost.getKm_cost() + " "
                            + VarApplication.ds_main_settings.getConf("currency", "")
                            + "/км");
                    changeTarifCost(t_cost);
                    return;
                }
            }
        }
        // Reached only when no park or intercity row ended the loop; a city row found earlier
        // stays applied, otherwise the cost is cleared and the driver is told that no pricing is
        // set.
        if (city_cost==null)
        {
            VarApplication.current_tariff_cost = null;
            debug_tax("Тарификация не установлена!");
        }else {
            debug_tax("Город посадка "
                    + city_cost.getPosadka_cost()
                    + " " + VarApplication.ds_main_settings.getConf("currency", "")
                    + " " + city_cost.getKm_cost() + " "
                    + VarApplication.ds_main_settings.getConf("currency", "")
                    + "/км");
        }
    }

    // Makes found_tarif the active cost, hands its minimum speed to the GPS tracker, saves its id
    // as selectedTar, adjusts the running track, then refreshes my_tariffs and broadcasts.
    private static void changeTarifCost(ObjectTarifCost found_tarif){
        if (found_tarif == null) {
            log_tar("changeTarifCost() :: current_tariff_cost == NULL");
        }

        VarApplication.current_tariff_cost = found_tarif;
        NotificationService.minSpeed = found_tarif.getMin_speed(); //km/h	// if speed is out of the range ignore tracker data.
        VarApplication.ds_main_settings.saveStr("selectedTar", ""+found_tarif.getId());

        log_tar("changeTarifCost() :: PARK ID: "+found_tarif.getPark_id());
        if (VarApplication.context!=null) {
            log_tar("changeTarifCost() :: Обновляем информацию о тарифе на таксометре");
            if (VarApplication.current_track!=null){
                // During a trip, with parking_change_cost at 1, the boarding price may only go up:
                // a trip started at 50 and a new row of 70 becomes 70, while a row of 40 keeps 50.
                if (VarApplication.current_track.getTrack_status()==NotificationService.TAXO_STARTED && summary_track!=null) { //поездка
                    if (VarApplication.ds_main_settings.getConf("parking_change_cost",0)==1) {
                        if (found_tarif.getPosadka_cost() > summary_track.getStart_cost()) {
                            debug_tax("Изменение посадки, стоимость увеличена!");
                            summary_track.setStart_cost(found_tarif.getPosadka_cost());
                        }
                    }
                }
                // In free ride (waiting) the track's starting price always follows the new
                // boarding price.
                if (VarApplication.current_track.getTrack_status()==NotificationService.TAXO_FREERIDE) { //Ожидание
                    VarApplication.current_track.setStart_cost(VarApplication.current_tariff_cost.getPosadka_cost());
                }
            }
        }

        update_tarif_list();
        if (VarApplication.context!=null) {
            BaseActivity.sendTarifChangeAction(VarApplication.context);
            BaseActivity.sendInfoTaxometer(VarApplication.context);
        }
    }

    // Copies boarding, per-km, free-km and waiting prices into each of my_tariffs, with the same
    // location rule as setTariffCost. There is no early exit, so within one tariff the last
    // matching row in the list wins.
    public static void update_tarif_list() {
        log_tar("update_tarif_list()");
        if (my_tariffs!=null && my_tariffs.size()>0){
            for (int i = 0; i < my_tariffs.size(); i++){
                List<ObjectTarifCost> t_costs = ds_tarif_cost.getAllCostByTarif((int) my_tariffs.get(i).getId());
                for (int j=0; j<t_costs.size(); j++) {
                    if (gps_park_id!=0 && !ignore_gorod) {
                        if (t_costs.get(j).getPark_id() == gps_park_id) {
                            my_tariffs.get(i).setPosadka_cost(t_costs.get(j).getPosadka_cost());
                            my_tariffs.get(i).setKm_cost(t_costs.get(j).getKm_cost());
                            my_tariffs.get(i).setFree_km(t_costs.get(j).getFree_km());
                            my_tariffs.get(i).setFree_wait_time(t_costs.get(j).getFree_wait_time());
                            my_tariffs.get(i).setWait_time_cost(t_costs.get(j).getWait_time_cost());
                        }else if (t_costs.get(j).getPark_id() == 0) {
                            my_tariffs.get(i).setPosadka_cost(t_costs.get(j).getPosadka_cost());
                            my_tariffs.get(i).setKm_cost(t_costs.get(j).getKm_cost());
                            my_tariffs.get(i).setFree_km(t_costs.get(j).getFree_km());
                            my_tariffs.get(i).setFree_wait_time(t_costs.get(j).getFree_wait_time());
                            my_tariffs.get(i).setWait_time_cost(t_costs.get(j).getWait_time_cost());
                        }
                    }else{
                        if (t_costs.get(j).getPark_id() == -1) {
                            my_tariffs.get(i).setPosadka_cost(t_costs.get(j).getPosadka_cost());
                            my_tariffs.get(i).setKm_cost(t_costs.get(j).getKm_cost());
                            my_tariffs.get(i).setFree_km(t_costs.get(j).getFree_km());
                            my_tariffs.get(i).setFree_wait_time(t_costs.get(j).getFree_wait_time());
                            my_tariffs.get(i).setWait_time_cost(t_costs.get(j).getWait_time_cost());
                        }
                    }
                }
            }
        }
    }

    // Loads the driver's chosen tariffs from the dash-separated my_tariffs_ids setting; "0" or a
    // missing setting means none chosen.
    public static void initMyTariffs() {
        log_tar("initMyTariffs --> Загружаем мои тарифы");
        my_tariffs_ids = VarApplication.ds_main_settings.getConf("my_tariffs_ids", "0").split("-");
        // With no tariffs chosen, placeholders are set so that later code has a named tariff and a
        // cost row with a minimum speed of 3.
        if (my_tariffs_ids[0].equals("0")) {
            debug_tax("Тарифы для Вас не выбраны!");
            VarApplication.my_tariff = new ObjectTarif();
            VarApplication.my_tariff.setName("Тариф не загружен");
            VarApplication.my_tariff_cost = new ObjectTarifCost();
            VarApplication.my_tariff_cost.setDef(1);
            VarApplication.my_tariff_cost.setMin_speed(3);
        }else {
            if (my_tariffs == null) {
                my_tariffs = new ArrayList<>();
            } else {
                my_tariffs.clear();
            }

            // Surcharge rows and the full tariff list are reloaded each time; my_tariffs is
            // rebuilt in catalogue order from the ids that match.
            add_tariffs = VarApplication.ds_tarif_add.getAllAddTarif();
            all_tariffs = VarApplication.ds_tarif.getAllTarif();
            if (all_tariffs!=null && all_tariffs.size()>0){
                //Формируем список отмеченных тарифов
                for (int i = 0; i < all_tariffs.size(); i++){
                    if (Arrays.asList(my_tariffs_ids).contains(String.valueOf(all_tariffs.get(i).getId()))){
                        debug_tax("Добавляем тариф: "+all_tariffs.get(i).getName());
                        my_tariffs.add(all_tariffs.get(i));
                    }
                }
            }

            my_tariff = VarApplication.ds_tarif.getTarif(VarApplication.ds_main_settings.getConf("my_tariff", 0));
            if (my_tariff != null){
                List<ObjectTarifCost> t_costs = VarApplication.ds_tarif_cost.getAllCostByTarif(VarApplication.ds_main_settings.getConf("my_tariff", 0));
                // Without a park only the intercity row (park -1) is taken; with a park either the
                // park's row or the city row is taken, whichever comes last.
                for (int i=0; i<t_costs.size(); i++) {
                    if (gps_park_id==0) {
                        if (t_costs.get(i).getPark_id() == -1) {
                            my_tariff_cost = t_costs.get(i);
                        }
                    } else{
                        if (t_costs.get(i).getPark_id() == gps_park_id) {
                            my_tariff_cost = t_costs.get(i);
                        }else if (t_costs.get(i).getPark_id() == 0) {
                            my_tariff_cost = t_costs.get(i);
                        }
                    }
                }
                // Only in free ride does the driver's own tariff become current; during a trip the
                // trip keeps its tariff, and setTariffCost may still replace the cost chosen here.
                if (NotificationService.TAXO_STATE == NotificationService.TAXO_FREERIDE) {
                    current_tariff = my_tariff;
                    current_tariff_cost = my_tariff_cost;
                    if (my_tariff != null && my_tariff_cost != null) {
                        //Таксометр
                        debug_tax("Выбран мой тариф " + my_tariff.getName() + " " + my_tariff_cost.getPosadka_cost());
                        setTariffCost("initMyTariffs");
                    } else {
                        debug_tax("Не удалось загрузить тариф ***");
                    }
                }
                if (current_tariff_cost==null){
                    debug_tax("Не удалось загрузить тариф "+my_tariff.getName());
                }
            }
        }
    }

    // Clears the stock text of every park and leaves counters and flags alone; with no parks
    // loaded it returns.
    public static void clearStock() {
        if (all_parks==null) {return;}
        if (all_parks.size()>0){
            for (int i=0; i<all_parks.size(); i++)
            {
                all_parks.get(i).setStock("");
            }
        }
    }

    // Updates the first park whose id equals park_id; the string arguments go through
    // Integer.parseInt, so a non-numeric value throws NumberFormatException to the caller. An
    // unknown id changes nothing.
    public static void updateParkCounter(String park_id, String counter, String stock, String flag) {
        if (all_parks!=null && all_parks.size()>0){
            for (int i=0; i<all_parks.size(); i++)
            {
                if (all_parks.get(i).getPark_id()==Integer.parseInt(park_id)) {
                    all_parks.get(i).setCounter(Integer.parseInt(counter));
                    all_parks.get(i).setStock(stock);
                    all_parks.get(i).setFlag(Integer.parseInt(flag));
                    return;
                }
            }
        }
    }

    // Returns the city's name, or "" when the id is not in cities.
    public static String getCityName(int id) {
        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).get_data("id", 0) == id) {
                return cities.get(i).get_data("name", "");
            }
        }
        return "";
    }

    // Area is JSON nested arrays whose first element is the outer ring of [a,b] pairs, for example
    // [[[0,0],[0,1],[1,1],[1,0]]]; any later rings are ignored. Callers pass Point(latitude,
    // longitude), so the pairs must be in that order. An empty area or malformed JSON gives false.
    public static boolean isInside(String area, Point point) {
        if (area.equals("")) {return false;}

        Polygon polygon = null;
        try {
            Polygon.Builder polygonBuilder = new Polygon.Builder();
            JSONArray root = new JSONArray(area);
            JSONArray outer = new JSONArray(root.get(0).toString());
            for (int i = 0; i<outer.length();i++)
            {
                JSONArray node = new JSONArray(outer.get(i).toString());
                polygonBuilder.addVertex(new Point(node.getDouble(0),node.getDouble(1)));
            }

            polygon = polygonBuilder.build();

            return polygon.contains(point);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Loads the last summary track once and caches it; may still return null when the database has
    // none.
    public static ObjectGPSTrack getSummaryTrack() {
        if (summary_track == null) {
            summary_track = VarApplication.ds_track.getLastSumTrack();
            if (summary_track==null) {
                log("getSummaryTrack() NOT FOUND ");
            }else{
                log("getSummaryTrack() LOADED summary_track id = "+summary_track.getId()+" sys_id = "+summary_track.getSystem_track_id());
            }
        }
        return summary_track;
    }

    // Loads the last track once; when there is none it creates one stamped with the car and driver
    // ids, a system track id and a start time in seconds. createTrack's returned object replaces
    // the local one before it is saved again. onCreate dereferences the result directly.
    public static ObjectGPSTrack getCurrentTrack() {
        if (current_track == null) {
            current_track = VarApplication.ds_track.getLastTrack();
            if (current_track==null) {
                current_track = new ObjectGPSTrack();
                current_track.setCar_id(VarApplication.ds_main_settings.getConf("car_id", 0));
                current_track.setDriver_id(VarApplication.ds_main_settings.getConf("driver_id", 0));
                current_track.setSystem_track_id(get_system_track_id());
                current_track.setStart_time(System.currentTimeMillis()/1000L);
                current_track = VarApplication.ds_track.createTrack(current_track);

                NotificationService.SaveCurrentTrackToDatabase(2);
                log("getCurrentTrack() CREATED current_track id = "+current_track.getId()+" sys_id = "+current_track.getSystem_track_id());
            }else{
                log("getCurrentTrack() LOADED current_track id = "+current_track.getId()+" sys_id = "+current_track.getSystem_track_id());
            }
        }
        return current_track;
    }

    // Expects all_parks to be loaded; returns a new list of the parks whose city matches, empty if
    // none.
    public static ArrayList<ObjectPark> getCityParks(int city_id) {
        ArrayList<ObjectPark> result = new ArrayList<>();
        for (int i = 0; i < all_parks.size(); i++) {
            if (all_parks.get(i).getCity_id() == city_id) {
                result.add(all_parks.get(i));
            }
        }
        return result;
    }

    // Finds the park containing the last GPS fix and returns null until a fix exists.
    public static ObjectPark getMyPark() {
        if (NotificationService.gpsLastLocation==null) {return null;}
        //Выбрали город
        if (VarApplication.all_parks!=null && gps_city_id>0 && VarApplication.all_parks.size()>0){
            for (int i=0; i<VarApplication.all_parks.size(); i++){
                if (isInside(VarApplication.all_parks.get(i).getArea(),
                        new Point(NotificationService.gpsLastLocation.getLatitude(),
                                NotificationService.gpsLastLocation.getLongitude())))
                {
                    if (VarApplication.current_park==null) {
                        VarApplication.current_park = VarApplication.all_parks.get(i);
                    }else{
                        if (VarApplication.current_park.getId()!=VarApplication.all_parks.get(i).getId()) {
                            VarApplication.current_park = VarApplication.all_parks.get(i);
                        }else{
                            return VarApplication.current_park;
                        }
                    }
                    return VarApplication.all_parks.get(i);
                }
            }
        }

        //Еще не выбрали город
        if (VarApplication.all_parks!=null && VarApplication.all_parks.size()>0){
            for (int i=0; i<VarApplication.all_parks.size(); i++){
                if (isInside(VarApplication.all_parks.get(i).getArea(),
                        new Point(NotificationService.gpsLastLocation.getLatitude(),
                                NotificationService.gpsLastLocation.getLongitude())))
                {
                    gps_city_id = VarApplication.all_parks.get(i).getCity_id();
                    VarApplication.ds_main_settings.saveStr("gps_city_id", String.valueOf(gps_city_id));
                    current_parks = getCityParks(gps_city_id); //Сохраняем стоянки
                    VarApplication.current_park = VarApplication.all_parks.get(i);
                    return VarApplication.all_parks.get(i);
                }
            }
        }
        // No park matched: leaving a park is logged as intercity, and current_park is cleared
        // either way.
        if (VarApplication.current_park!=null){
            debug_tax("Межгород");
        }
        VarApplication.current_park = null;
        return null;
    }

    // Finds the zone containing the last GPS fix, keeps order_zones as the zones entered during
    // the current order, and returns null until a fix exists.
    public static ObjectZone getMyZone() {
        if (NotificationService.gpsLastLocation==null) {return null;}
        //Выбрали город
        if (VarApplication.all_zones!=null && VarApplication.all_zones.size()>0){
            for (int i=0; i<VarApplication.all_zones.size(); i++){
                if (isInside(VarApplication.all_zones.get(i).getArea(),
                        new Point(NotificationService.gpsLastLocation.getLatitude(),
                                NotificationService.gpsLastLocation.getLongitude())))
                {
                    // After a match, all_zones is narrowed to that zone's city.
                    current_zone = VarApplication.all_zones.get(i);
                    VarApplication.all_zones = VarApplication.ds_zones.getCityZones(current_zone.getCity_id());

                    // Zones are matched by park id, not zone id. For example a trip entering zone
                    // A (park 3) then B (park 5) leaves {0:A,1:B}, and re-entering A adds nothing.
                    boolean exist_zone = false;
                    // Если был выезд из зоны
                    for (int j=0; j<order_zones.size(); j++) {
                        try {
                            if (order_zones.get(j).getPark_id() == current_zone.getPark_id()) //Проверка по СТОЯНКЕ!
                            {exist_zone = true;}
                        }catch (Exception e){e.printStackTrace();}
                    }
                    if (!exist_zone) { //Зоны с такой стоянкой не было в списке
                        // In free ride the list is reset before adding, so outside a trip only the
                        // latest zone is kept.
                        if (NotificationService.TAXO_STATE == NotificationService.TAXO_FREERIDE) {
                            order_zones.clear();
                            debug_tax("Смена зоны");
                        }
                        order_zones.put(order_zones.size(), current_zone);
                        // The trip's zone surcharge is recalculated from the updated zone list.
                        if (summary_track != null) {
                            summary_track.setZones_cost(summary_track.getZonesSumm());
                        }
                        debug_tax("Заезд в зону: " + current_zone.getName() + " +" + current_zone.getAdd_summ() + " " + VarApplication.ds_main_settings.getConf("currency", ""));
                        BaseActivity.sendUpdateZones(VarApplication.context);
                    }
                    return current_zone;
                }
            }
            // Outside every zone, free ride drops the remembered zones; during a trip they stay,
            // so their surcharges remain.
            if (NotificationService.TAXO_STATE == NotificationService.TAXO_FREERIDE && order_zones.size()>0) {
                order_zones.clear();
                debug_tax("Выезд из зоны");
                BaseActivity.sendUpdateZones(VarApplication.context);
            }
        }
        current_zone = null;
        return null;
    }

    // Marks each time-window surcharge active or inactive for the current local time and picks the
    // active one for current_tariff; it needs a current tariff.
    public static void checkAddTariff() {
        log_tar("checkAddTariff()");
        if (VarApplication.current_tariff==null) {return;}
        Date currentTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");    //"hh:mm a" for am/pm
        String currentTimeS = sdf.format(currentTime);
        String[] currentTimeA = currentTimeS.split(":");
        int[] currentTimeI = new int[3];
        currentTimeI[0] = Integer.parseInt(currentTimeA[0]);
        currentTimeI[1] = Integer.parseInt(currentTimeA[1]);
        currentTimeI[2] = Integer.parseInt(currentTimeA[2]);
        log(currentTimeI.toString());

        // Cleared first, so the result is null when no window for the current tariff is open.
        VarApplication.current_tariff_add=null;
        if (VarApplication.add_tariffs!=null && VarApplication.add_tariffs.size()>0){
            for (int i=0; i<VarApplication.add_tariffs.size(); i++){
                try {
                    // Start and end are "HH:mm" strings; an entry that fails to parse is printed
                    // and skipped without touching its active flag.
                    String[] start_time_a = VarApplication.add_tariffs.get(i).getStart_time().split(":");
                    int[] start_time_i = new int[2];
                    start_time_i[0] = Integer.parseInt(start_time_a[0]);
                    start_time_i[1] = Integer.parseInt(start_time_a[1]);

                    String[] end_time_a = VarApplication.add_tariffs.get(i).getEnd_time().split(":");
                    int[] end_time_i = new int[2];
                    end_time_i[0] = Integer.parseInt(end_time_a[0]);
                    end_time_i[1] = Integer.parseInt(end_time_a[1]);
                    boolean in_window = false;
                    // A start hour above the end hour means the window crosses midnight: for
                    // 22:00–06:00, 23:15 and 05:59 are active, while 06:00 and 12:00 are not.
                    if (start_time_i[0]<=end_time_i[0]) //Интервал внутри одних суток, например 13:00 до 18:00
                    {
                        // Same-day example: for 13:00–18:30, 17:59 and 18:10 are active and 18:30
                        // is not; for 13:30–18:00, 13:10 is not.
                        in_window = ((currentTimeI[0]>start_time_i[0]) || (currentTimeI[0]==start_time_i[0] && currentTimeI[1]>=start_time_i[1]))
                                && ((currentTimeI[0]<end_time_i[0]) || (currentTimeI[0]==end_time_i[0] && currentTimeI[1]<end_time_i[1]));
                    }else{
                        //Интервал через полночь
                        in_window  = ((currentTimeI[0]>start_time_i[0]) || (currentTimeI[0]==start_time_i[0] && currentTimeI[1]>=start_time_i[1])
                                || (currentTimeI[0]<end_time_i[0]) || (currentTimeI[0]==end_time_i[0] && currentTimeI[1]<end_time_i[1]));
                    }

                    if (in_window) {
                        VarApplication.add_tariffs.get(i).setActive(true);
                        // The first open window for the current tariff wins and stops the loop, so
                        // entries after it keep their previous active flag.
                        if (VarApplication.add_tariffs.get(i).getTariff_id() == VarApplication.current_tariff.getId()) {
                            VarApplication.current_tariff_add = VarApplication.add_tariffs.get(i);
                            break;
                        }
                    }else{
                        VarApplication.add_tariffs.get(i).setActive(false);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // The taximeter view is refreshed through the static holder on ActivityMain, which must be
        // set by then.
        ActivityMain.holderTaxometer.update_add();
    }

    // Removes an order from every place that holds it; any exception is printed and the remaining
    // steps are skipped.
    public static void deleteOrder(int order_id, int status_id){
        try {
            log("Try Delete Order " + order_id);
            if (VarApplication.lastOrder != null) {
                if (VarApplication.lastOrder.get_data("id", 0) == order_id) {
                    // lastOrder is dropped only for cancellation statuses: 6, 10 and every status
                    // above 11 except 14. For example 12 or 31 drop it, while 7, 11 or 14 keep it.
                    if ((status_id == 6 || status_id == 10 || status_id > 11) && status_id != 14) {
                        log("---------------!!!--------------- Delete lastOrder old status_id=" + VarApplication.lastOrder.get_data("status_id", "0") + " / new status_id=" + status_id);

                        VarApplication.ds_objects.deleteObject("last_order", VarApplication.lastOrder); //Удаляем в БД
                        if (VarApplication.play_order_sound) {VarApplication.StopSound("deleteOrder status_id=" + status_id);}
                        VarApplication.PlayStatus(status_id);
                        if (VarApplication.current_track!=null){
                            if (VarApplication.current_track.getOrder_id()==order_id){
                                free_ride();
                            }
                        }
                        NotificationService.show_message("Заказ "+VarApplication.lastOrder.get_data("adres",""+VarApplication.lastOrder.get_data("id", 0)), getStatusCause(status_id), true);
                        //Очистим Заказ
                        VarApplication.ds_main_settings.saveStr("last_order_id", 0);
                        VarApplication.lastOrder = null;
                        VarApplication.order_on_disconnect = false;
                    } else if (status_id == 15) {
                        VarApplication.ds_objects.deleteObject("last_order", VarApplication.lastOrder); //Удаляем в БД
                        if (VarApplication.play_order_sound) {VarApplication.StopSound("deleteOrder status_id=" + status_id);}
                        VarApplication.PlayStatus(status_id);
                        if (VarApplication.current_track!=null){
                            if (VarApplication.current_track.getOrder_id()==order_id){
                                free_ride();
                            }
                        }
                        NotificationService.show_message("Заказ "+VarApplication.lastOrder.get_data("adres",""+VarApplication.lastOrder.get_data("id", 0)), getStatusCause(status_id), true);
                        //Очистим Заказ
                        VarApplication.ds_main_settings.saveStr("last_order_id", 0);
                        VarApplication.lastOrder = null;
                        VarApplication.order_on_disconnect = false;
                    }
                    // Sent whenever the id matched lastOrder, even if the status kept it.
                    BaseActivity.sendOrderStatusAction(VarApplication.context);
                }
            }
            if (VarApplication.selectedOrder!=null) {
                if (VarApplication.selectedOrder.get_data("id", 0) == order_id) {
                    // The dialog is closed only when the selected order is not the one already
                    // being sent.
                    if (VarApplication.selectedOrder.get_data("id", 0) != VarApplication.sendSelectedOrderId) {
                        if (VarApplication.context != null) {
                            BaseActivity.sendCloseSelectedOrderAction(VarApplication.context);
                        }
                        log("*** --- *** Delete Selected Order Dialog");
                    }else{
                        log("*** --- *** Delete Selected Order");
                    }
                    if (VarApplication.play_order_sound) {VarApplication.StopSound("deleteOrder status_id=" + status_id);}
                    VarApplication.selectedOrder = null;
                    BaseActivity.sendOrderStatusAction(VarApplication.context);
                }
            }
            // Online and on-time orders are removed from memory only; queued orders are also
            // deleted from the database, since addOrderQueue saved them there.
            if (VarApplication.orders_online.containsKey(order_id)) {
                log("*** --- *** Delete Online Order " + order_id);
                VarApplication.orders_online.remove(order_id);
                if (VarApplication.context!=null) {
                    BaseActivity.sendUpdateOnlineOrders(VarApplication.context, String.valueOf(VarApplication.orders_online.size()));
                }
            }
            if (VarApplication.orders_ontime.containsKey(order_id)) {
                log("*** --- *** Delete Ontime Order " + order_id);
                VarApplication.orders_ontime.remove(order_id);
                if (VarApplication.context!=null) {
                    BaseActivity.sendUpdateOnlineOrders(VarApplication.context, String.valueOf(VarApplication.orders_online.size()));
                }
            }
            if (VarApplication.orders_queue.containsKey(order_id)) {
                log("*** --- *** Delete Queue Order " + order_id);
                VarApplication.ds_objects.deleteObject("orders_queue", VarApplication.orders_queue.get(order_id)); //Delete From DB
                VarApplication.orders_queue.remove(order_id);
                if (VarApplication.context!=null) {
                    BaseActivity.sendUpdateOrdersQueueAction(VarApplication.context);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Ends the running trip and opens a new free-ride track; a track already in free ride is left
    // alone, and any exception is printed.
    public static void free_ride() {
        try {
            if (VarApplication.current_track.getTrack_status() != NotificationService.TAXO_FREERIDE) {
                // Only a started or paused taximeter needs stopping before the new track is made.
                if (VarApplication.current_track.getTrack_status() == NotificationService.TAXO_STARTED || VarApplication.current_track.getTrack_status() == NotificationService.TAXO_PAUSED) {
                    NotificationService.TAXO_Stop();
                }
                NotificationService.newTrack(NotificationService.TAXO_FREERIDE);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    // Routes an incoming order by status: 0 or 1 become online orders when "pr" is 0 and on-time
    // orders otherwise, 3 joins the queue, and every other status, 2 included, goes through
    // addOrder.
    public static void sortOrder(ObjectModel o) {
        switch (o.get_data("status_id",0)){
            case 0:
            case 1:
                if (o.get_data("pr",0)==0){
                    log("------------------------- SORT ONLINE");
                    VarApplication.addOrderOnline(o);
                }else{
                    log("------------------------- SORT ONLINE");
                    VarApplication.addOrderOntime(o);
                }
                break;
            case 3:
                VarApplication.addOrderQueue(o);
                break;
            default:
                log("------------------------- SORT ORDER");
                VarApplication.addOrder(o);
        }
    }

    //AUDIO SOUNDS
    public static void Say(String text) {
        // Slashes are spaced out, so "12/3" is read as "12 3"; queued text is spoken after the
        // next queued clip completes in PlayQueue.
        log("SAY: " + text);
        say_queue.add(text.replaceAll("\\/", " "));
    }

    // Skipped when switch_online is off, which defaults to on. status_id is forced to "1" and the
    // order is stored by id, replacing any earlier copy, before the sound, optional speech, count
    // broadcast, dialog and notification. Returns false when skipped or when any step throws.
    public static boolean addOrderOnline(ObjectModel order) {
        if (VarApplication.ds_main_settings.getConf("switch_online", true)) {
            try {
                order.set_data("status_id", "1");
                VarApplication.orders_online.put(order.get_data("id",0), order);
                VarApplication.Play("switch_sound_online");
                if (VarApplication.ds_main_settings.getConf("switch_say_online", false)) {
                    VarApplication.Say(order.get_data("adres",""));
                }
                BaseActivity.sendUpdateOnlineOrders(VarApplication.context, String.valueOf(VarApplication.orders_online.size())); //countNew
                BaseActivity.sendOnlineAction(VarApplication.context, order); //SHOW ONLINE DIALOG
                NotificationService.sendOnline(VarApplication.context, order); //SHOW ONLINE ORDER

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            VarApplication.debug_tax("Онлайн выключен");
            return false;
        }
    }

    // Same steps as addOrderOnline but into orders_ontime, with its own sound and no switch_online
    // check.
    public static boolean addOrderOntime(ObjectModel order) {
        try {
            order.set_data("status_id", "1");
            VarApplication.orders_ontime.put(order.get_data("id",0), order);
            VarApplication.Play("switch_sound_ontime");

            if (VarApplication.ds_main_settings.getConf("switch_say_online", false)) {
                VarApplication.Say(order.get_data("adres",""));
            }
            BaseActivity.sendUpdateOnlineOrders(VarApplication.context, String.valueOf(VarApplication.orders_online.size())); //countNew
            BaseActivity.sendOnlineAction(VarApplication.context, order); //SHOW ONLINE DIALOG
            NotificationService.sendOnline(VarApplication.context, order); //SHOW ONLINE ORDER

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Stores the order by id in memory and saves a copy under "orders_queue" in ds_objects;
    // onCreate calls it for each saved queue row.
    public static boolean addOrderQueue(ObjectModel order) {
        log("addOrderQueue order.id=" + order.get_data("id","0"));
        try {
            VarApplication.orders_queue.put(order.get_data("id",0), order);
            VarApplication.ds_objects.addObject("orders_queue", order); //Add To DB
            if (VarApplication.context!=null) {
                BaseActivity.sendUpdateOrdersQueueAction(VarApplication.context);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Maps the status to a sound key; keys Play does not know, including "", make no sound.
    public static void PlayStatus(int s_id) {
        Play(getStatusSound(s_id));
    }

    // For example inQueueID 4 with inQueue 3 gives "Вы 3-й" (you are 3rd); inQueueID 1 reads as on
    // an order when one is selected and as free otherwise, 0 as at home, and negative as fined.
    public static CharSequence getYourPosition() {
        String r_text = "";
        if (inQueueID < 0) {
            r_text = "Вы оштрафованы!" ;
        } else if (inQueueID == 0) {
            r_text = "Вы дома" ;
        } else if (inQueueID == 1 && VarApplication.selectedOrder!=null) {
            r_text = "Вы на заказе";
        } else if (inQueueID == 1) {
            r_text = "Вы свободны";
        } else if (inQueueID > 1) {
            r_text = "Вы " + VarApplication.inQueue + "-й ";
        }
        return r_text;
    }
    // Several statuses share a sound, for example 12, 31 and 32 all use the driver-cancel sound;
    // 17 and unlisted ids give "".
    private static String getStatusSound(int s_id) {
        switch (s_id) {
            case 0: return "switch_sound_online";
            case 1: return "switch_sound_online";
            case 2: return "switch_sound_order";
            case 3: return "switch_sound_order_accept";
            case 4: return "switch_sound_order_accept";
            case 5: return "switch_sound_order_arrive";
            case 6: return "switch_sound_order_cancel_operator";
            case 7: return "switch_sound_order_complete";
            case 10: return "switch_sound_order_cancel";
            case 11: return "switch_sound_order_ride";
            case 12: return "switch_sound_order_cancel_driver";//Водитель отказался
            case 13: return "switch_sound_order_cancel_client";//Клиент отказался
            case 14: return "switch_sound_order_cancel";
            case 31: return "switch_sound_order_cancel_driver";//Водитель не подтвердил
            case 32: return "switch_sound_order_cancel_driver";
            case 33: return "switch_sound_order_cancel_operator";
            case 17: return "";//Процесс
            case 20: return "switch_sound_robo";//Играем роботу
            case 21: return "switch_sound_robo_ok";//Играем роботу
            case 47: return "switch_sound_ontime";
        }
        return "";
    }

    // Each key is gated by its own setting, which defaults to on, and by switch_sound, which picks
    // between the two sets of clips. The new-order key loops at once through PlayOrderSound; all
    // other keys queue one non-looping clip through PlaySound. The driver-cancel key has no own
    // setting, and an unknown key does nothing.
    public static void Play(String sound) {
        log("*** Var App Play: " + sound);

        switch (sound) {
            case "switch_sound_online":
                if (VarApplication.ds_main_settings.getConf("switch_sound_online", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_7, false, "Play");
                    }else{
                        PlaySound(R.raw.s_7, false, "Play");
                    }
                }
                break;
            case "switch_sound_ontime":
                if (VarApplication.ds_main_settings.getConf("switch_sound_ontime", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_47, false, "Play");
                    }else{
                        PlaySound(R.raw.s_7, false, "Play");
                    }
                }
                break;
            case "switch_sound_order":
                if (VarApplication.ds_main_settings.getConf("switch_sound_order", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlayOrderSound(R.raw.g_8);
                    }else{
                        PlayOrderSound(R.raw.s_8);
                    }
                }
                break;
            case "switch_sound_order_accept":
                if (VarApplication.ds_main_settings.getConf("switch_sound_order_accept", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_9, false, "Play");
                    }else{
                        PlaySound(R.raw.zp, false, "Play");
                    }
                }
                break;
            case "switch_sound_order_arrive":
                if (VarApplication.ds_main_settings.getConf("switch_sound_order_arrive", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_10, false, "Play");
                    }else{
                        PlaySound(R.raw.zp, false, "Play");
                    }
                }
                break;
            case "switch_sound_order_cancel":
                if (VarApplication.ds_main_settings.getConf("switch_sound_order_cancel", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_22, false, "Play");
                    }else{
                        PlaySound(R.raw.a5, false, "Play");
                    }
                }
                break;
            case "switch_sound_order_cancel_operator":
                if (VarApplication.ds_main_settings.getConf("switch_sound_order_cancel_operator", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_22, false, "Play");
                    }else{
                        PlaySound(R.raw.a5, false, "Play");
                    }
                }
                break;
            case "switch_sound_order_cancel_driver":
                if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                    PlaySound(R.raw.g_20, false, "Play");
                }else{
                    PlaySound(R.raw.a5, false, "Play");
                }
                break;
            case "switch_sound_order_cancel_client":
                if (VarApplication.ds_main_settings.getConf("switch_sound_order_cancel_client", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_21, false, "Play");
                    }else{
                        PlaySound(R.raw.a5, false, "Play");
                    }
                }
                break;
            case "switch_sound_order_complete":
                if (VarApplication.ds_main_settings.getConf("switch_sound_order_complete", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_39, false, "Play");
                    }else{
                        PlaySound(R.raw.zp, false, "Play");
                    }
                }
                break;
            case "switch_sound_order_ride":
                if (VarApplication.ds_main_settings.getConf("switch_sound_order_ride", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_15, false, "Play");
                    }else{
                        PlaySound(R.raw.zp, false, "Play");
                    }
                }
                break;
            case "switch_sound_connect":
                if (VarApplication.ds_main_settings.getConf("switch_sound_connect", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_1, false, "Play");
                    }else{
                        PlaySound(R.raw.s_1, false, "Play");
                    }
                }
                break;
            case "switch_sound_disconnect":
                if (VarApplication.ds_main_settings.getConf("switch_sound_disconnect", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_48, false, "Play");
                    }else{
                        PlaySound(R.raw.s_2, false, "Play");
                    }
                }
                break;
            case "switch_sound_first":
                if (VarApplication.ds_main_settings.getConf("switch_sound_first", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_3, false, "Play");
                    }else{
                        PlaySound(R.raw.s_3, false, "Play");
                    }
                }
                break;
            case "switch_sound_second":
                if (VarApplication.ds_main_settings.getConf("switch_sound_second", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_4, false, "Play");
                    }else{
                        PlaySound(R.raw.s_4, false, "Play");
                    }
                }
                break;
            case "switch_sound_robo":
                if (VarApplication.ds_main_settings.getConf("switch_sound_robo", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_13, false, "Play");
                    }else{
                        PlaySound(R.raw.s_7, false, "Play");
                    }
                }
                break;
            case "switch_sound_robo_ok":
                if (VarApplication.ds_main_settings.getConf("switch_sound_robo_ok", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_14, false, "Play");
                    }else{
                        PlaySound(R.raw.s_7, false, "Play");
                    }
                }
                break;
            case "switch_sound_order_change":
                if (VarApplication.ds_main_settings.getConf("switch_sound_order_change", true)) {
                    if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                        PlaySound(R.raw.g_46, false, "Play");
                    }else{
                        PlaySound(R.raw.zp, false, "Play");
                    }
                }
                break;
        }
    }
    // sound_queue and sound_queue_loop are parallel lists: index i of each describes the same
    // pending clip. say_queue holds texts spoken after clips complete.
    private static ArrayList<String> say_queue = new ArrayList<>();
    private static ArrayList<Integer> sound_queue = new ArrayList<>();
    private static ArrayList<Boolean> sound_queue_loop = new ArrayList<>();
    private static long sound_queue_timestamp = 0;
    // In seconds; PlayQueue clears play_order_sound once this long has passed since the last
    // looping start.
    private static int sound_queue_timeout = 60; //1 Минута
    // Plays the head of the sound queue when mPlayer is free; PlaySound only enqueues, so playback
    // starts only when PlayQueue runs.
    public static void PlayQueue(){
        if ((new Date().getTime() - sound_queue_timestamp) > (sound_queue_timeout * 1000)) //Если прошло больше 1 мин
        {
            VarApplication.play_order_sound=false; //Отключаем режим проигрывания заказа
        }

        if (sound_queue.size()>0)
        {

            try{
                // A non-null player means a clip is still running, so the head waits for the next
                // call.
                if (mPlayer!=null) {return;}   //ЗНАЧИТ ЖДЕМ
            }catch (Exception e){e.printStackTrace();}
            StopSound("PlayQueue");
            log("*** Var App PlayQueue: ");
            try{
                VarApplication.vibrate(200);
                mPlayer = MediaPlayer.create(VarApplication.context, sound_queue.get(0));
                // A looping clip never fires the completion listener, so the queue waits behind it
                // until StopSound releases the player.
                if (sound_queue_loop.size()>0 && sound_queue_loop.get(0)) { //Проверяем looping
                    sound_queue_timestamp = new Date().getTime(); //Помечаем время
                    VarApplication.play_order_sound=true;
                    mPlayer.setLooping(true);
                }else{
                    mPlayer.setLooping(false);
                }
                // On completion one queued text is spoken, the player is released and cleared, and
                // PlayQueue runs again for the next clip.
                mPlayer.setOnCompletionListener(mp -> {
                        if (say_queue.size()>0) {
                            NotificationService.mTTS.speak(say_queue.get(0), TextToSpeech.QUEUE_ADD, null);
                            say_queue.remove(0);
                        }
                        try {
                            mPlayer.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mPlayer = null;
                        PlayQueue();
                });
                mPlayer.start();

                // The head is removed after start, from both parallel lists, so their indexes stay
                // aligned.
                if (sound_queue.size()>0) {sound_queue.remove(0);}
                if (sound_queue_loop.size()>0) {sound_queue_loop.remove(0);}
            }catch (Exception e){e.printStackTrace();}

        }
    }
    // Adds a clip and its loop flag to the queue unless the same resource id is already waiting;
    // for a queue holding one clip, a second request for it is ignored.
    public static void PlaySound(int id, boolean play_loop, String call_from) {
        log("*** Var App PlaySound: " + id +" From: "+call_from);
        boolean already_queued=false;
        for (int i=0; i<sound_queue.size(); i++){
            if (sound_queue.get(i)==id)
            {
                already_queued=true;
            }
        }
        if (!already_queued)
        {
            sound_queue.add(id);
            sound_queue_loop.add(play_loop);
        }
    }

    // Bypasses the queue: stops whatever plays, stamps the time the 60-second timeout counts from,
    // vibrates, and loops the clip until StopSound. While it holds mPlayer, PlayQueue waits.
    public static void PlayOrderSound(int id) {
        StopSound("PlayOrderSound");

        sound_queue_timestamp = new Date().getTime();
        VarApplication.play_order_sound=true;

        try{ VarApplication.vibrate(200);}catch (Exception e){ e.printStackTrace();}
       try {
           mPlayer = MediaPlayer.create(VarApplication.context, id);
           mPlayer.setLooping(true);
           mPlayer.start();
           log("*** Var App PlayOrderSound started: "+id);
       }catch (Exception e){e.printStackTrace();}

    }

    // Stops and releases mPlayer and clears the order-sound flag; with no player it returns early
    // and leaves the flag as it was.
    public static void StopSound(String call_from) {
        log("*** StopSound from "+call_from);
        if (mPlayer == null) {return;}
        try {
            if (mPlayer.isPlaying()) mPlayer.stop();
            try {
                mPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        VarApplication.play_order_sound = false;
    }
    //END AUDIO

    //IO
    public static void vibrate(long milliseconds) {
        // Vibrates only when switch_vibrate is on, which defaults to off; any exception is logged
        // and printed.
        try {
            if (VarApplication.ds_main_settings.getConf("switch_vibrate", false)) {
                if (vibrator == null) {
                    vibrator = (Vibrator) VarApplication.context.getSystemService(Context.VIBRATOR_SERVICE);
                }
                vibrator.vibrate(milliseconds);
            }
        }catch (Exception e){
            log("Vibrator Exception");
            e.printStackTrace();
        }

    }
    //END IO

    @Override
    public void onCreate() {
        // The first log entry is appended rather than inserted at the front, since the list is
        // still empty here.
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        ObjectModel debug_msg = new ObjectModel();
        debug_msg.set_data("time", now.format("%M:%S"));
        debug_msg.set_data("text", "Init...");
        VarApplication.array_logs.add(debug_msg);

        VarApplication.log("onCreate VarApplication");
        super.onCreate();
        VarApplication.log("VarApplication init ACRA");
        // ACRA is set up after super.onCreate and before the data sources, so crashes during the
        // rest of startup are reported.
        ACRA.init(this);

        VarApplication.log("VarApplication init Resources");
        // Must come before anything that reads api_id or action_prefix.
        initResources(this);
        VarApplication.log("api_id="+api_id);
        VarApplication.log("VarApplication init DataSources");
        // Every data source is created and then opened before any read; settings come first
        // because almost every later step reads them.
        VarApplication.ds_main_settings = new DataSourceMainSettings(this);
        VarApplication.ds_list = new DataSourceList(this);
        VarApplication.ds_parks = new DataSourceParks(this);
        VarApplication.ds_zones = new DataSourceZones(this);
        VarApplication.ds_track = new DataSourceGPSTrack(this);
        VarApplication.ds_tracker = new DataSourceGPSPoints(this);
        VarApplication.ds_tarif_cost = new DataSourceTariffCost(this);
        VarApplication.ds_tarif_add = new DataSourceTariffAdd(this);
        VarApplication.ds_tarif = new DataSourceTariffList(this);
        VarApplication.ds_balance = new DataSourceBalance(this);
        VarApplication.ds_objects = new DataSourceObject(this);
        VarApplication.log("VarApplication open DataSources");
        VarApplication.ds_main_settings.open();
        VarApplication.ds_list.open();
        VarApplication.ds_parks.open();
        VarApplication.ds_zones.open();
        VarApplication.ds_track.open();
        VarApplication.ds_tracker.open();
        VarApplication.ds_tarif_add.open();
        VarApplication.ds_tarif_cost.open();
        VarApplication.ds_tarif.open();
        VarApplication.ds_balance.open();
        VarApplication.ds_objects.open();

        VarApplication.log("VarApplication Read Configuration");
        // These values are written right after loading, so the stored ones are replaced on every
        // start. A saved last_order_status_id of 0 makes the first addOrder after start see a
        // status change and play its sound.
        VarApplication.ds_main_settings.loadAll();
        VarApplication.ds_main_settings.saveStr("socket_io", "true");
        VarApplication.ds_main_settings.saveStr("gps_coefficient", "1");
        VarApplication.ds_main_settings.saveStr("error_type", "0");

        VarApplication.ds_main_settings.saveStr("start_random", String.valueOf(Math.round(Math.random())));
        VarApplication.ds_main_settings.saveStr("last_order_status_id", "0");

        //Чат
        VarApplication.initChatGroups();

        // Both display flags default to off when their settings are absent.
        show_tarif = VarApplication.ds_main_settings.getConf("show_tarif", false);
        show_gps = VarApplication.ds_main_settings.getConf("show_gps", false);

        NAVI = NAVI_OFF;
        //ПОИСК Мой стоянки
        VarApplication.all_parks = VarApplication.ds_parks.getAllParks();
        // With a saved city its parks are loaded directly; otherwise getMyPark tries to find the
        // city, and returns null while there is no GPS fix yet.
        gps_city_id = VarApplication.ds_main_settings.getConf("gps_city_id",0);
        if (gps_city_id>0) {
            current_parks = getCityParks(gps_city_id); //Сохраняем стоянки
        }else{
            getMyPark();
        }
        // Read after park detection and used by initMyTariffs for the park-based cost choice.
        gps_park_id = VarApplication.ds_main_settings.getConf("gps_park_id",0); //Стоянка отмеченная пользователем

        initMyTariffs();

        // Lists every stored track in the debug log at startup.
        log(ds_track.getAllTracks().toString());
        //ТРЕКИ
        current_track = getCurrentTrack();
        // Loaded once here; getSummaryTrack only reloads it while it is null.
        summary_track = getSummaryTrack();
        // An unfinished trip restores the tariff saved on its track, and setTariffCost then picks
        // the cost row for the current location whether or not the stored cost loaded.
        if (current_track.getTrack_status() != NotificationService.TAXO_FREERIDE){
            VarApplication.current_tariff = VarApplication.ds_tarif.getTarif(current_track.getTarif_id());
            if (VarApplication.current_tariff != null){
                ObjectTarifCost tarif_cost = VarApplication.ds_tarif_cost.getTarif(String.valueOf(VarApplication.current_tariff.getId()));
                VarApplication.current_tariff_cost = tarif_cost;
                if (tarif_cost==null) {
                    debug_tax("Не удалось загрузить тариф");
                    setTariffCost("onCreate");
                }else{
                    current_track.setTarif_cost(tarif_cost);
                    setTariffCost("onCreate");
                }
                debug_tax("Устанавливаем тариф из незавершенной поездки");
            }
        }
        // Replaces the ids from initMyTariffs; an empty setting splits into one empty string,
        // which matches no id.
        my_tariffs_ids = VarApplication.ds_main_settings.getConf("my_tariffs_ids", "").split("-");
        my_options_ids = VarApplication.ds_main_settings.getConf("my_options_ids", "").split("-");
        // Tracks already sent are removed at startup.
        VarApplication.ds_track.deleteSendedTracks(); //Удаляем отправленные треки
        // The last order is restored only when a positive id was saved; addOrder and deleteOrder
        // set it back to 0 on completion or cancellation.
        if (VarApplication.ds_main_settings.getConf("last_order_id", 0)>0) {
            VarApplication.lastOrder = VarApplication.ds_objects.getObjects("last_order",
                    VarApplication.ds_main_settings.getConf("last_order_id", "0"));
        }

        //Заказы в очереди
        List<ObjectModel> list_queue = VarApplication.ds_objects.getAllObjects("orders_queue");
        // Each saved queue row is put back into orders_queue, and the queue screen is told when a
        // context exists.
        for (int i=0; i<list_queue.size(); i++){
            VarApplication.addOrderQueue(list_queue.get(i)); //Add To DB
        }

        final TelephonyManager tm =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // MainNumber starts as the saved prefix setting, "+" by default; MainIMEI is left empty.
        MainNumber = VarApplication.ds_main_settings.getConf("prefix", "+");
        MainOperator = tm.getSimOperatorName();
        MainIMEI = "";
        MainBRAND = Build.BRAND;
        MainMANUFACTURER = Build.MANUFACTURER;
        MainMODEL = Build.MODEL;
        MainPRODUCT = Build.PRODUCT;
        MainDEVICE = Build.DEVICE;
        MainDISPLAY = Build.DISPLAY;
        try {
            // A new version name is saved and resets need_update to 0, so an update prompt for an
            // older version does not persist.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            MainVer = pInfo.versionName;

            if (!VarApplication.ds_main_settings.getConf("main_ver", "").equals(MainVer)){
                VarApplication.ds_main_settings.saveStr("main_ver", MainVer);
                VarApplication.ds_main_settings.saveStr("need_update", 0);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Used when the package lookup fails, so MainVer is never left empty after startup.
            VarApplication.MainVer = "0.00";
            e.printStackTrace();
        }
    }

}
