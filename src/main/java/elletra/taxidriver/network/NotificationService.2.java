package elletra.taxidriver.network;
import android.app.Service;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.speech.tts.TextToSpeech;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.CompressString;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectTarif;
import elletra.taxidriver.viewer.ActivityMain;
import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground-independent holder of the socket event handlers. Each handler bumps cmd_count_rx and
 * stamps cmd_last_rx with the wall-clock time in milliseconds, so those two values track the last
 * command received from the server.
 */
public class NotificationService extends Service implements TextToSpeech.OnInitListener, LocationListener, GpsStatus.Listener {

    /**
     * Latest local GPS fix. onJparks writes it over the server's coordinates for this driver's own
     * car. It stays null until a fix arrives, and then the server's coordinates are kept.
     */
    public static Location gpsLastLocation;
    /**
     * Taxometer state. Only 1 and 2 are treated as "running" by onCallRobo; 0 is the initial
     * value.
     */
    public static int TAXO_STATE = 0;

    /**
     * Auto-dial progress for the current order. The status code picks the text shown to the
     * driver, and codes 11, 12 and 17 are the failed outcomes shown as a snackbar.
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
                // Events for any order other than lastOrder are dropped, including when there is
                // no current order at all.
                if (VarApplication.lastOrder == null) {
                    return;
                }
                // A lastOrder without an "id" reads as 0, so it never matches a real order_id.
                if (order_id != (VarApplication.lastOrder.get_data("id", 0))) {
                    return;
                }
                int robo_status = obj.getInt("status");

                // An unlisted status leaves these empty. The status is still stored and the
                // message and status broadcasts are still sent.
                String msg = "";
                String title = "";
                String snackbar = "0";

                VarApplication.log("ROBO status: " + robo_status);
                switch (robo_status) {
                    case 8:
                        msg = "Звоним клиенту...";
                        title = "НАБОР";
                        break;

                    case 9:
                        msg = "Клиент ответил...";
                        title = "РАЗГОВОР";
                        break;

                    case 10:
                        msg = "Клиент проинформирован";
                        title = "ПРИГЛАСИЛИ";
                        // Automatic taxometer start runs only when autotax is 1 and main_autotax
                        // is 2.
                        if (VarApplication.ds_main_settings.getConf("autotax", 0) == 1) {
                            if (VarApplication.ds_main_settings.getConf("main_autotax", 0) == 2) {
                                if (TAXO_STATE == 1 || TAXO_STATE == 2) { // taxometer already on: only bring the screen up
                                    if (!ActivityMain.isVisible) {
                                        // запустить в фоне
                                        Intent ai = new Intent(VarApplication.context, ActivityMain.class);
                                        ai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        VarApplication.context.startActivity(ai);
                                    }
                                } else {
                                    // получить тариф
                                    ObjectTarif tmp = VarApplication.ds_tarif.getTarif(VarApplication.lastOrder.get_data("tariff", 0));
                                    // An unknown tariff id leaves current_tariff unchanged, but
                                    // the taxometer is still started below.
                                    if (tmp != null) {
                                        VarApplication.current_tariff = tmp;
                                        VarApplication.ds_main_settings.saveStr("current_tariff", "" + VarApplication.current_tariff.getId());
                                        VarApplication.setTariffCost("setOnClickListener");
                                    }
                                    // включить панель таксометра
                                    TAXO_Start();

                                    // FLAG_ACTIVITY_NEW_TASK is required because this starts an
                                    // activity from a non-activity context.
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

                // The event title is stored on the order so the order screen can show the last
                // robo step after the status broadcast.
                VarApplication.lastOrder.set_data("robo_status", robo_status);
                VarApplication.lastOrder.set_data("robo_event", title);

                // Message text goes through settings; sendMessageAction only signals that it
                // changed.
                VarApplication.ds_main_settings.saveStr("error_title", "Автодозвон");
                VarApplication.ds_main_settings.saveStr("error_msg", msg);
                VarApplication.ds_main_settings.saveStr("error_type", snackbar);

                BaseActivity.sendMessageAction(VarApplication.context);
                BaseActivity.sendOrderStatusAction(VarApplication.context);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener onOrderDelete = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_order_delete");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            // The payload is the bare order id. A non-numeric value throws NumberFormatException,
            // which is not caught here.
            String _id = args[0].toString();
            VarApplication.log("SIO :: onOrderDelete   order_id=" + _id);

            VarApplication.deleteOrder(Integer.parseInt(_id), 0);
        }
    };

    /**
     * The order of the two blocks matters. With a current order, the newly accepted selectedOrder
     * is queued; without one, it becomes the current order. If neither is set, only the broadcast
     * is sent.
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


            if (VarApplication.lastOrder == null && VarApplication.selectedOrder != null) {
                VarApplication.lastOrder = VarApplication.selectedOrder;
                VarApplication.selectedOrder = null;
            }

            // Status id 4 pairs with "accept"; arrive, ride and complete use 5, 11 and 7.
            if (VarApplication.lastOrder != null) {
                VarApplication.lastOrder.set_data("status", "accept");
                VarApplication.lastOrder.set_data("status_id", "4");
            }

            if (VarApplication.context != null) {
                BaseActivity.sendOrderStatusAction(VarApplication.context);
            }
        }
    };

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

            // The status broadcast is sent even when there is no current order.
            BaseActivity.sendOrderStatusAction(VarApplication.context);
        }
    };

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
     * Park snapshot: a base64-compressed JSON object keyed by park id, each value an array of cars
     * in queue order.
     */
    private Emitter.Listener onJparks = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: jparks");
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            // The map list is rebuilt from each snapshot, so cars absent from it disappear.
            VarApplication.array_cars.clear();
            int old_PARK_ID = VarApplication.inQueueID;
            try {
                String input = CompressString.decompressBase64(args[0].toString());
                JSONObject jObject = new JSONObject(input);
                JSONArray jArray_car = null;

                // These are reset before the scan, so if this driver's car is not found the driver
                // counts as out of every queue. If an exception occurs mid-scan, only inQueueID is
                // reset again; inQueue and inQueueT keep whatever was already set.
                VarApplication.inQueueID = 0;
                VarApplication.inQueue = 0;
                VarApplication.inQueueT = 0;
                int sumCars = 0;

                // A non-numeric park key makes Integer.parseInt throw, which ends the whole scan
                // in the outer catch.
                for (int p = 0; p < jObject.length(); p++) {
                    String PARK_ID = jObject.names().get(p).toString();
                    // Position is 1-based within its park, e.g. the third array element is
                    // position 3.
                    int POSITION = 0;

                    jArray_car = jObject.getJSONArray(PARK_ID);
                    String cCount = String.valueOf(jArray_car.length());

                    String whoPark = "";

                    // The raw car list is passed on only when mob_whoonqueue is "1"; otherwise an
                    // empty string is passed.
                    if (VarApplication.ds_main_settings.getConf("mob_whoonqueue", "0").equals("1")) {
                        whoPark = jArray_car.toString();
                    }

                    for (int i = 0; i < jArray_car.length(); i++) {
                        sumCars++;
                        POSITION++;

                        JSONObject array_item;
                        array_item = jArray_car.getJSONObject(i);

                        // select my car params on server
                        if (array_item != null) {
                            try {
                                if (!array_item.isNull("i")) {
                                    int id = array_item.getInt("i");
                                    if (id == VarApplication.ds_main_settings.getConf("car_id", 0)) {
                                        VarApplication.inQueueID = Integer.parseInt(PARK_ID);
                                        VarApplication.inQueue = POSITION;
                                        VarApplication.inQueueT = Integer.parseInt(array_item.getString("t"));
                                        VarApplication.inStatus = Integer.parseInt(array_item.getString("s"));

                                        // The first/second-place sound plays only in park status 1
                                        // with park_on set. On a repeated snapshot at the same
                                        // place it replays only if switch_sound_repeat is on
                                        // (default true).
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
                                        // This is updated only when the own car is found, so
                                        // leaving a queue keeps the old value.
                                        VarApplication.last_position = POSITION;

                                        // With NAVI 1, continue also skips adding the own car to
                                        // the map list below.
                                        if (VarApplication.NAVI == 1) {
                                            continue;
                                        }

                                        // own car takes the position from the local GPS fix
                                        if (gpsLastLocation != null) {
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
                                // Cars without a positive latitude are not drawn. Any missing or
                                // malformed field drops just that car.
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

                    // Park ids 0 and 1 get no counter update.
                    if (Integer.parseInt(PARK_ID) > 1) {
                        VarApplication.updateParkCounter(PARK_ID, cCount, whoPark, "0");
                    }

                }

                // The count covers cars in all parks, not just this driver's park.
                if (VarApplication.ds_main_settings.getConf("show_online_users", "0").equals("1")) {
                    VarApplication.whoonline_count = String.valueOf(sumCars);
                }

            } catch (Exception e) {
                VarApplication.log("onJparks Exception inQueueID = 0");
                VarApplication.inQueueID = 0;
                e.printStackTrace();
            }

            // Both broadcasts run even after a parse failure, so the UI shows the reset queue
            // state.
            sendTaxometerUpdateBut(VarApplication.context);
            BaseActivity.sendParkAction(VarApplication.context);
        }
    };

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
            new DownloadNewVersion().execute();
        }
    };

    private Emitter.Listener onNeedUploadDebug = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: need_upload_debug");
            ActivityMain.getInstance().uploadFile();
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
        }
    };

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
     * Server-pushed car state: park id, park status and penalty ids.
     */
    private Emitter.Listener onCarStatus = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            VarApplication.debug_sio("SIO: driver_car_status");
            int old_inStatus = VarApplication.inStatus;
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_last_rx = new java.util.Date().getTime();
            // A parse failure resets inQueueID to 0, but fields read before the failing key keep
            // their new values.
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

            // A negative park with status 4 means a penalty. switch_sound chooses between the two
            // penalty sounds.
            if (VarApplication.inQueueID < 0 && (VarApplication.inStatus == 4)) { // penalty
                if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                    VarApplication.PlaySound(R.raw.g_24, false, "onCarStatus");
                } else {
                    VarApplication.PlaySound(R.raw.s_penalty, false, "onCarStatus");

                }

                // The titles stay empty when the penalty or cause id is unknown. The fallback text
                // applies only when the record lacks a name.
                String t1 = "";
                ObjectModel penalty = VarApplication.getPenalty(VarApplication.penalty_id);
                if (penalty != null) {
                    t1 = penalty.get_data("name", "Вы оштрафованы");
                }

                String t2 = "";
                ObjectModel cause = VarApplication.getCause(VarApplication.penalty_cause_id);
                if (cause != null) {
                    t2 = cause.get_data("name", "Вы оштрафованы");
                }

                show_message(t1, t2, true);
            }

            // Home (park 0, status 3) is edge-triggered. The sound plays once on entry, and the
            // flag clears on any other state so the next entry plays again.
            if (VarApplication.inQueueID == 0 && (VarApplication.inStatus == 3) && !VarApplication.inHome) { // Home
                VarApplication.inHome = true;
                if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                    VarApplication.PlaySound(R.raw.s_home, false, "onCarStatus");
                } else {
                    VarApplication.PlaySound(R.raw.s_home, false, "onCarStatus");

                }
            } else {
                VarApplication.inHome = false;
            }

            // Busy (park 0, status 5) follows the same once-per-entry rule as home.
            if (VarApplication.inQueueID == 0 && (VarApplication.inStatus == 5) && !VarApplication.inBusy) { // Busy
                VarApplication.inBusy = true;
                if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                    VarApplication.PlaySound(R.raw.s_busy, false, "onCarStatus");
                } else {
                    VarApplication.PlaySound(R.raw.s_busy, false, "onCarStatus");
                }
            } else {
                VarApplication.inBusy = false;
            }

            BaseActivity.sendParkAction(VarApplication.context);
            sendTaxometerUpdateBut(VarApplication.context);

        }
    };

    /**
     * A penalty refreshes driver data from the server and then asks the UI to prompt car
     * selection.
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
     * Tech id and state are stored as strings; a missing key skips both saves and the broadcast.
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



}
