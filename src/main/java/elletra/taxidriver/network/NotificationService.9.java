package elletra.taxidriver.network;

import android.app.Service;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import io.socket.client.Socket;
import java.util.TimerTask;

public class NotificationService extends Service implements TextToSpeech.OnInitListener, LocationListener, GpsStatus.Listener {

    public static int TAXO_STATE = 0;

    /**
     * Time of the last tick in epoch seconds. 0 means there has been no tick yet.
     */
    public static long gpsLastTime = 0;
    public static Location gpsLastLocation = null;
    private static long gpsTime = 0;
    private static long gpsProtectTime = 0;
    private static long gpsProtectTimeout = 15;
    public static int minSpeed = 3;
    public static int gpsSpeed = 0;

    private static Socket mSocket;

    RelativeLayout menuView;
    private Button btn_online;
    private Button btn_park_list;
    private Button btn_park_ready;
    private Button btn_park_coffe;
    private Button btn_park_uncoffe;
    private Button btn_park_home;
    private Button btn_park_busy;
    private ImageView btn_taxo_move;
    private ImageView btn_taxo_start;
    private ImageView btn_taxo_stop;
    private ImageView btn_taxo_pause;
    private ImageView btn_taxo_reset;

    /**
     * This only ever makes buttons visible and never hides them, so hideButtons must run first or
     * buttons from an earlier state stay shown.
     */
    public void showButtons() {
        // With an active order the stop button is not offered, so the order has to be finished
        // some other way. States above 2 show no taximeter buttons at all.
        switch (TAXO_STATE) {
            case 0:
                if (VarApplication.lastOrder == null) {
                    if (VarApplication.ds_main_settings.getConf("open_taxometer", "0").equals("1"))
                        btn_taxo_start.setVisibility(View.VISIBLE);
                } else
                    btn_taxo_start.setVisibility(View.VISIBLE);
                break;
            case 1:
                if (VarApplication.lastOrder == null) {
                    btn_taxo_stop.setVisibility(View.VISIBLE);
                }
                btn_taxo_pause.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (VarApplication.lastOrder == null) {
                    btn_taxo_stop.setVisibility(View.VISIBLE);
                }
                btn_taxo_start.setVisibility(View.VISIBLE);
                break;
        }

        // A negative inQueueID shows no parking buttons. With inQueueID 1 and an active order,
        // nothing is shown either.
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
        // The move button follows the menu's visibility instead of being hidden.
        btn_taxo_move.setVisibility(menuView.getVisibility());
    }

    public static void addChatMassage(ObjectModel message, Boolean sound) {
        // The counter and chat list are updated before any filtering, so messages from muted chats
        // still count as new.
        VarApplication.new_message_count++;

        VarApplication.chatMessages.add(message);

        if (message.get_data("fixed", 0) == 1)
            VarApplication.addFixedMessage(message);

        int isMine = 0;

        if (message.get_data("client_id", 0) == VarApplication.ds_main_settings.getConf("client_id", -1))
            isMine = 1;

        // If the group is unknown, unread counts and notification sounds are skipped, but audio
        // playback, speech and the update broadcast still happen.
        ObjectModel chatGroup = VarApplication.getModelBy(VarApplication.chatGroups, "id", message.get_data("group_id", "0"), false);

        if (chatGroup != null) {
            chatGroup.set_data("last_message_time", Utils.getTimeStamp());
            chatGroup.set_data("read", 0);
            chatGroup.set_data("unread", chatGroup.get_data("unread", 0) + 1);
            VarApplication.setModelBy(VarApplication.chatGroups, "id", message.get_data("group_id", "0"), chatGroup);

            if (chatGroup.get_data("type", "").equals("public") || chatGroup.get_data("type", "").equals("drivers")) {
                if (isMine != 1) {
                    if (VarApplication.ds_main_settings.getConf("chat", 0) == 0)
                        return;

                    if (!VarApplication.ds_main_settings.getConf("switch_chat", false))
                        return;

                    // Audio messages get no notification sound, because they may be played in full
                    // below.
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
                    // Messages in the dispatcher group also raise a separate notice before any
                    // sound.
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

        if (message.get_data("payload_type", "").equals("audio")) {
            if (isMine == 0) {
                if (VarApplication.ds_main_settings.getConf("switch_play_chat_messages", false)) {
                    // Each audio message replaces the shared player. prepare() runs synchronously
                    // on the calling thread, and any failure is only logged.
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
                // Your own text messages are never spoken, but they do still go into the list and
                // the counter.
                if (isMine == 0)
                    VarApplication.Say(message.get_data("message", ""));
            }
        }

        BaseActivity.sendUpdateChat(VarApplication.context, sound);
    }


    private static MediaPlayer mediaPlayer;

    private static void CalculateTaxTime() {
        long currentTime = System.currentTimeMillis() / 1000;

        // gpsTime is the number of seconds since the previous tick, and the first tick adds
        // nothing. For example, a last tick at 1000 and now 1003 gives 3 seconds.
        if (gpsLastTime > 0)
            gpsTime = currentTime - gpsLastTime;
        else
            gpsTime = 0;

        gpsLastTime = currentTime;

        // Once arrived at the current order, time is counted as waiting even while moving
        boolean wait_time_order = false;

        // All three checks must pass: an order exists, the add_time_wait setting is on, and the
        // track belongs to this order with status "arrive". Only then is speed ignored and the
        // time treated as waiting.
        if (VarApplication.lastOrder != null && VarApplication.ds_main_settings.getConf("add_time_wait", 0) == 1)
            if (VarApplication.lastOrder.get_data("id", 0) == VarApplication.current_track.getOrder_id())
                if (VarApplication.lastOrder.get_data("status", "").equals("arrive"))
                    wait_time_order = true;

        if (gpsSpeed >= minSpeed && !wait_time_order) {
            // Any tick at or above minSpeed restarts the free-waiting allowance, so a short move
            // before stopping again grants the full grace period anew.
            VarApplication.wait_timeout = 0;

            if (VarApplication.summary_track != null && VarApplication.summary_track.getTrack_status() == 1) {
                VarApplication.current_track.setRoad_time(VarApplication.current_track.getRoad_time() + gpsTime);
                VarApplication.summary_track.setRoad_time(VarApplication.summary_track.getRoad_time() + gpsTime);
            }
        } else {
            if (VarApplication.summary_track != null && VarApplication.summary_track.getTrack_status() == 1) {
                // Time stopped or slow is billed as waiting only after the idle seconds exceed the
                // tariff's wait_timeout, and the test is strict. With a tariff value of 60 and
                // 3-second ticks, wait_timeout climbs 0, 3, … 63, and only the tick after it
                // reaches 63 is billed. With no tariff loaded, waiting is never billed and only
                // the counter grows.
                if (VarApplication.current_tariff_cost != null &&  VarApplication.wait_timeout > VarApplication.current_tariff_cost.getWait_timeout()) {

                    VarApplication.current_track.setWait_time(VarApplication.current_track.getWait_time() + gpsTime);
                    VarApplication.summary_track.setWait_time(VarApplication.summary_track.getWait_time() + gpsTime);

                    addCostWait(gpsTime);
                } else {
                    VarApplication.log("wait timeout");
                    VarApplication.wait_timeout += (int) gpsTime;
                }
            }
        }

        // All_time takes every tick of a running track, whether it went to road time or wait time,
        // so it is at least their sum.
        if (VarApplication.summary_track != null && VarApplication.summary_track.getTrack_status() == 1) {
            VarApplication.current_track.setAll_time(VarApplication.current_track.getAll_time() + gpsTime);
            VarApplication.summary_track.setAll_time(VarApplication.summary_track.getAll_time() + gpsTime);
        }

        gpsProtectTime += gpsTime;

        // Saving happens once more than 15 seconds have piled up, so at least 16 on whole-second
        // ticks. The counter is reset to zero and any excess is dropped.
        if (gpsProtectTime > gpsProtectTimeout) {
            gpsProtectTime = 0;

            if (gpsLastLocation != null) {
                VarApplication.ds_main_settings.saveStr("last_la", gpsLastLocation.getLatitude());
                VarApplication.ds_main_settings.saveStr("last_lo", gpsLastLocation.getLongitude());
            }

            SaveCurrentTrackToDatabase(2);

            // The summary is saved only after it has a positive id, has not been sent, and the
            // current track is not in status 0.
            if (VarApplication.summary_track != null && VarApplication.current_track.getTrack_status() != 0 && VarApplication.summary_track.getSended() != 1 && VarApplication.summary_track.getId() > 0)
                SaveSummaryTrackToDatabase(3);
        }

        // The taximeter update is broadcast on every tick, even when no track is running.
        sendTaxometerUpdate(VarApplication.context);
    }


    /**
     * Display labels for the same 0..5 codes used by getTrackStatusEnum.
     */
    public static String StateName(int name_id) {
        switch (name_id) {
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

    public static String getTrackStatusEnum(int status_id) {
        switch (status_id) {
            case 0:
                return "free";
            // Running (1) and paused (2) both count as "ride". Codes that are not known fall back
            // to "free".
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


    class PlayTimerTask extends TimerTask {
        @Override
        public void run() {
            VarApplication.PlayQueue();
        }
    }

    static class TaxTimerTask extends TimerTask {
        @Override
        public void run() {
            CalculateTaxTime();
        }
    }

    static class TaxWaitTimerTask extends TimerTask {
        @Override
        public void run() {
            CalculateTaxWaitTime();
        }
    }

    static class ReconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            // The counters go up on every run, even while disconnected. The join is sent again
            // only when the socket is connected.
            VarApplication.sock_connect_count++;
            VarApplication.cmd_count_rx++;
            VarApplication.cmd_count_tx++;

            if (mSocket != null)
                if (mSocket.connected())
                    mSocket.emit("driver_join", VarApplication.ds_main_settings.getConf("client_key", ""), VarApplication.MainVer, VarApplication.MainOperator, VarApplication.MainMODEL);
        }
    }
}
