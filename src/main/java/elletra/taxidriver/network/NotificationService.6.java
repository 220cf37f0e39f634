package elletra.taxidriver.network;
import android.app.Service;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.speech.tts.TextToSpeech;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectHistoryStatistics;
import elletra.taxidriver.objects.ObjectModel;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service that also listens for text-to-speech init, location updates and GPS status. The socket
 * and all state it uses are static, so the static helpers below work without a service instance.
 */
public class NotificationService extends Service implements TextToSpeech.OnInitListener, LocationListener, GpsStatus.Listener {

    /**
     * Shared by every emit and HTTP helper. Each helper returns at once, without queuing or
     * retrying, when this is null or not connected.
     */
    private static Socket mSocket;

    public static int TAXO_STATE = 0;  // 1 = on, 0 = off


    /**
     * Same pattern for every emit: send only while connected, and bump the sent-command counter
     * just before the emit, so the counter counts attempted sends, not dropped calls.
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

    /**
     * Coordinates go as two separate string arguments of one event, not as one JSON payload.
     */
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
         * Fare from the current track's parts: start + add + road + wait + zones + button + back,
         * minus action and bn discounts. Clamped to 0 and rounded to a whole number. For example,
         * 100 + 250.4 + 30 − 50 = 330.4 gives 330. Returns 0 when there is no current track.
         */
        public static double getTaxCost() {
            double dist = 0;
            if(VarApplication.current_track != null) {
                dist = VarApplication.current_track.getStart_cost()
                        + VarApplication.current_track.getAdd_cost()
                        + VarApplication.current_track.getRoad_cost()
                        + VarApplication.current_track.getWait_cost()
                        + VarApplication.current_track.getZones_cost()
                        + VarApplication.current_track.getAdd_btn_cost()
                        + VarApplication.current_track.getBack_cost()
                        - VarApplication.current_track.getAction_cost()
                        - VarApplication.current_track.getBn_cost();
                // Discounts can exceed the charges, so the result never goes negative.
                if(dist < 0) dist=0;
                return Math.round(dist);
            } else return 0;
        }


    /**
     * Uploads a GPS track over HTTPS on a new thread. It still requires the socket to be
     * connected, so offline tracks stay in local storage for a later call. Every failure is only
     * printed.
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
                        // The local track is deleted only after HTTP 200 and error 0, using the
                        // track_id the server sends back. On any other reply the track is kept.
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
     * Loads order history for a client and period on a worker thread, then broadcasts a change.
     */
    public static void getHistory(final int client_id, final String period) {
        if(mSocket != null && mSocket.connected()) {
            // Cleared on the calling thread before the request. If the request fails, the list
            // stays empty and no change is broadcast.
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
                                // Sent only after the whole list is filled and showHistoryText is
                                // set, so listeners see a complete result.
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
     * Same flow as getHistory, filling showHistoryStatistics. A non-200 reply is logged with its
     * code.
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
                                ObjectHistoryStatistics e = new ObjectHistoryStatistics();
                                e.add_data(jObj);
                                VarApplication.showHistoryStatistics.add(e);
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
         * Adds waiting cost for real_wait seconds at the per-minute tariff rate. It does nothing
         * unless the taximeter is on, a tariff is set, the back percent has not been applied, and
         * the summary track has status 1.
         */
        private static void addCostWait(long real_wait) {
            if (NotificationService.TAXO_STATE == 1) {
                if (VarApplication.current_tariff_cost == null) return;
                // Once addBackPercent has set this flag, wait and road charges stop growing, so
                // the back cost stays a fixed share of the earlier sum.
                if (VarApplication.ds_main_settings.getConf("taxo_back", false)) return;
                if (VarApplication.summary_track != null && VarApplication.summary_track.getTarif_cost() != null) {
                    if (VarApplication.summary_track.getTrack_status() != 1) return;
                    double wait = VarApplication.current_tariff_cost.getWait_time_cost(); //За минуту
                    double free = VarApplication.summary_track.getTarif_cost().getFree_wait_time(); // Бесплатное ожидание в сек
                    double wait_summ = VarApplication.summary_track.getWait_time();
                    // Billing starts only after the summary's accumulated wait time passes the
                    // free wait. The whole increment is then charged, including the part that was
                    // still within the free time.
                    double ww = wait_summ - free;
                    if (ww > 0) {
                        // Converts the per-minute rate to per second. For example, 6 per minute
                        // and 10 s gives 10 × 0.1 = 1.
                        double add_wait = real_wait * (wait / 60);
                        // The same amount goes to both current and summary tracks, in both the
                        // wait part and cost_tax, so their totals stay in step.
                        VarApplication.current_track.setWait_cost(VarApplication.current_track.getWait_cost() + add_wait);
                        VarApplication.current_track.setCost_tax(VarApplication.current_track.getCost_tax()+add_wait);
                        VarApplication.summary_track.setWait_cost(VarApplication.summary_track.getWait_cost() + add_wait);
                        VarApplication.summary_track.setCost_tax(VarApplication.summary_track.getCost_tax()+add_wait);
                    }
                }
            }
        }

        /**
         * Road counterpart of addCostWait. It is an instance method, unlike the other cost
         * helpers, and has the same gating.
         */
        private void addCostRoad(float km) {
            if (NotificationService.TAXO_STATE == 1) {
                if (VarApplication.current_tariff_cost == null) return;
                if (VarApplication.ds_main_settings.getConf("taxo_back", false)) return;
                if (VarApplication.summary_track != null && VarApplication.summary_track.getTarif_cost() != null) {
                    if (VarApplication.summary_track.getTrack_status() != 1) return;
                    // Free kilometres are checked against the summary track's total distance, not
                    // against this km step.
                    double d_after = VarApplication.summary_track.getDistance() - VarApplication.summary_track.getTarif_cost().getFree_km();
                    if (d_after > 0) {
                        // For example, 0.5 km at 20 per km adds 10.
                        double dd = (double) km * VarApplication.current_tariff_cost.getKm_cost();
                        VarApplication.current_track.setRoad_cost(VarApplication.current_track.getRoad_cost() + dd);
                        VarApplication.current_track.setCost_tax(VarApplication.current_track.getCost_tax()+dd);
                        VarApplication.summary_track.setRoad_cost(VarApplication.summary_track.getRoad_cost() + dd);
                        VarApplication.summary_track.setCost_tax(VarApplication.summary_track.getCost_tax()+dd);
                    }
                }
            }
        }

        /**
         * Sets, rather than adds, the back cost as a percent of each track's own getSumTax. For
         * example, 20% of 500 gives 100. A repeat call replaces the value.
         */
        public static void addBackPercent(int percent) {
            if (NotificationService.TAXO_STATE == 1) {
                if (VarApplication.summary_track != null) {
                    if (VarApplication.summary_track.getTrack_status() != 1) return;
                    VarApplication.current_track.setBack_cost(percent * ((double) VarApplication.current_track.getSumTax() / 100));
                    VarApplication.summary_track.setBack_cost(percent * ((double) VarApplication.summary_track.getSumTax() / 100));
                    // Stored in settings so the freeze on wait and road charges persists, not just
                    // in memory.
                    VarApplication.ds_main_settings.saveStr("taxo_back",true);
                }
            }
        }

        /**
         * Accumulates a manual surcharge on both tracks. Repeated calls add up.
         */
        public static void addBtnCost(double summ) {
            if (NotificationService.TAXO_STATE == 1) {
                if (VarApplication.summary_track != null) {
                    if (VarApplication.summary_track.getTrack_status() != 1) return;
                    VarApplication.current_track.setAdd_btn_cost(VarApplication.current_track.getAdd_btn_cost() + summ);
                    VarApplication.summary_track.setAdd_btn_cost(VarApplication.summary_track.getAdd_btn_cost() + summ);

                }
            }
        }


    /**
     * Zeroes the order link, every cost part, distances and times. Track status is left as it is.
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
     * Copies order data into the track, or recomputes cost_tax from the tariff when the fare is
     * not taken from the order.
     */
    private static void set_track_cost(ObjectGPSTrack track) {
        if(VarApplication.lastOrder != null) {
            track.setOrder_id(VarApplication.lastOrder.get_data("id",0));
            track.setOrder_status(VarApplication.lastOrder.get_data("status_id",0));
            // Status 1 with thecity 0 takes the order's fixed cost and distances unchanged.
            // cost_tax is not recomputed in this branch.
            if(track.getTrack_status() == 1 && (VarApplication.lastOrder.get_data("thecity",1) == 0)) {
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
                // The order parts are set first, so that when the track is the current track they
                // feed into getTaxCost. getTaxCost always reads VarApplication.current_track, not
                // the track passed in.
                if(track.getTrack_status() == 1) {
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
}
