/*
 * Tests the chat end to end. Groups, members and messages arrive as server events or through
 * NotificationService.addChatMassage, go into VarApplication's static lists, and are shown through
 * the main screen's list adapters. setUp resets that static chat state, and each test stores the
 * chat settings it needs before starting the host. Sounds and speech are observed through the log
 * lines the app writes under LOG_TAG, and audio through Robolectric's media player shadows.
 */
package elletra.taxidriver.network;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.array_adapters.ArrayAdapterListChat;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;
import elletra.taxidriver.viewer.ActivityMain;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private DispatchServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0).start();
        Host.login(server);
        // The static lists survive between tests in one run, so groups, fixed messages and the
        // unread count start fresh here.
        VarApplication.initChatGroups();
        VarApplication.chatFixedMessages.clear();
        VarApplication.new_message_count = 0;
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.stop();
        server.stop();
    }

    /**
     * Called only once the test's settings are stored; waits until the host has joined the server.
     */
    private ActivityMain connect() {
        host = new Host().start();
        assertTrue(host.joined());
        return host.main.get();
    }

    /**
     * Adds a group straight to the static list, without the server.
     */
    private static void group(String id, String type) {
        ObjectModel g = new ObjectModel();
        g.set_data("id", id);
        g.set_data("type", type);
        g.set_data("name", "Группа " + id);
        VarApplication.chatGroups.add(g);
    }

    /**
     * The fixed datetime is why message rows show 10:07; payload carries the image link, the
     * coordinates or the audio link, depending on type.
     */
    private static JSONObject msg(int client_id, String group_id, String type, String text, String payload) throws Exception {
        return new JSONObject().put("client_id", client_id).put("group_id", group_id).put("payload_type", type)
                .put("message", text).put("payload", payload).put("datetime", "2026-01-05 10:07:00");
    }

    /**
     * Builds a fresh row view from the list's adapter; clicks on it still reach the listeners the
     * adapter sets.
     */
    private static View row(ActivityMain main, int list, int position) {
        ListView view = main.findViewById(list);
        return view.getAdapter().getView(position, null, view);
    }

    // The texts of the row's views, joined by "|".
    private static String text(View row, int... ids) {
        // Needs at least one id; e.g. name and unread give "Группа 5|3".
        String s = ((TextView) row.findViewById(ids[0])).getText().toString();
        for (int i = 1; i < ids.length; i++) s += "|" + ((TextView) row.findViewById(ids[i])).getText();
        return s;
    }

    @Test
    public void driverReadsAndWritesInChat() throws Exception {
        VarApplication.ds_main_settings.saveStr("chat", 1);
        VarApplication.ds_main_settings.saveStr("switch_chat", true);
        server.addRoom(new JSONObject().put("id", 5).put("name", "Группа 5").put("type", "drivers"));
        ActivityMain main = connect();
        // Waits until the server's room has reached the group list.
        assertTrue(host.runUntil(() -> ((ListView) main.findViewById(R.id.listChatGroups)).getCount() == 1, 30000));
        // The member's ch and poz later show as the sender "2-15".
        server.emit("chat_add_client_to_group", new JSONObject().put("client_id", 9).put("nickname", "Иван").put("ch", "2").put("poz", "15"));
        String image = "https://localhost:" + server.port() + "/images/chat/a1.png";
        // The server serves these bytes, read from an app drawable, as the chat image.
        server.addImage("/images/chat/a1.png", Files.readAllBytes(new File("src/main/res/drawable/online.png").toPath()));
        server.emit("chat_send_message", msg(9, "5", "text", "Привет", ""));
        server.emit("chat_send_message", msg(9, "5", "image", "Фото", image));
        server.emit("chat_send_message", msg(9, "5", "geoposition", "Я здесь", "54.19,37.61"));
        assertTrue(host.runUntil(() -> VarApplication.chatMessages.size() == 3, 30000));
        // The mail icon marks unread messages while the chat is not open.
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageMail).getVisibility());

        // The widget's chat button opens the chat and brings the screen to the front.
        host.main.pause();
        // The screen is paused first, so the widget button in the service's menuView has to bring
        // it back.
        host.service.get().menuView.findViewById(R.id.btn_chat).performClick();
        Intent front = shadowOf(host.app).getNextStartedActivity();
        // Masks the flags so only the reorder flag is checked; others may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        host.main.resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutChat).getVisibility());
        // Opening the chat clears the mail icon.
        assertEquals(View.GONE, main.findViewById(R.id.imageMail).getVisibility());
        View g = row(main, R.id.listChatGroups, 0);
        // Three unread messages, with the last message's text and the member's nickname.
        assertEquals("Группа 5|3|Я здесь|Иван", text(g, R.id.name, R.id.unread, R.id.text, R.id.nick));
        assertEquals("Иван", text(row(main, R.id.listChatMembers, 0), R.id.type_text));

        assertEquals(View.VISIBLE, g.findViewById(R.id.unread).getVisibility());
        ((ListView) main.findViewById(R.id.listChatGroups)).performItemClick(g, 0, 0);
        // The row is rebuilt after the click, and its unread badge is now hidden.
        assertEquals(View.GONE, row(main, R.id.listChatGroups, 0).findViewById(R.id.unread).getVisibility());
        assertEquals("Иван|2-15|Привет|10:07", text(row(main, R.id.listChatMessages, 0), R.id.name, R.id.sender, R.id.text, R.id.datetime));
        // The image is fetched once, kept on disk and drawn from there afterwards.
        ImageView fetched = row(main, R.id.listChatMessages, 1).findViewById(R.id.image_msg);
        File kept = new File(main.getFilesDir(), "elletra/chat/5/a1.png");
        // Polled until both the kept file and the drawable exist, since the image loads in the
        // background.
        assertTrue(host.runUntil(() -> kept.exists() && fetched.getDrawable() != null, 30000));
        // A new row, built after the image was kept, draws it again.
        assertNotNull(((ImageView) row(main, R.id.listChatMessages, 1).findViewById(R.id.image_msg)).getDrawable());
        // Still one request: the second drawing came from the file.
        assertEquals(1, server.received("/images/chat/a1.png").size());
        // A tapped place is shown.
        row(main, R.id.listChatMessages, 2).findViewById(R.id.lay_chat_item).performClick();
        // String.valueOf turns a missing toast into "null", so the lambda never throws while
        // polling.
        assertTrue(host.runUntil(() -> "54.19,37.61".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 30000));

        // A voice message loads off the UI thread; tapped again, the first playing ends with its timer; one
        // that can't be loaded shows play again.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow in creation order, so players.get(0) belongs to the voice
        // message.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The first link gets a 60-second clip; the second fails with IOException when its source
        // is set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://localhost/v.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://localhost/lost.mp3"), new IOException("lost"));
        server.emit("chat_send_message", msg(9, "5", "audio", "Голос", "https://localhost/v.mp3"));
        server.emit("chat_send_message", msg(9, "5", "audio", "Потерян", "https://localhost/lost.mp3"));
        assertTrue(host.runUntil(() -> VarApplication.chatMessages.size() == 5, 30000));
        View voice = row(main, R.id.listChatMessages, 3);
        voice.findViewById(R.id.lay_chat_item).performClick();
        // Still PREPARING right after the tap, which shows the load does not finish on the UI
        // thread.
        assertEquals(ShadowMediaPlayer.State.PREPARING, players.get(0).getState());
        assertTrue(host.runUntil(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 30000));
        ArrayAdapterListChat chat = (ArrayAdapterListChat) ((ListView) main.findViewById(R.id.listChatMessages)).getAdapter();
        // Kept so that, after the second tap, the test can check this timer was cancelled.
        Timer first = chat.play_timer;
        voice.findViewById(R.id.lay_chat_item).performClick();
        // The second tap ends the first player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // A cancelled java.util.Timer rejects new tasks with IllegalStateException, which is how
        // the cancel is seen.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() {} }, 0));
        voice.findViewById(R.id.btn_audio_pause).performClick();
        View lost = row(main, R.id.listChatMessages, 4);
        lost.findViewById(R.id.lay_chat_item).performClick();
        // After the failed load, play shows again and pause is hidden.
        assertEquals(View.VISIBLE, lost.findViewById(R.id.btn_audio_play).getVisibility());
        assertEquals(View.GONE, lost.findViewById(R.id.btn_audio_pause).getVisibility());

        ((EditText) main.findViewById(R.id.editChatMessage)).setText("Еду");
        main.findViewById(R.id.btnChatSend).performClick();
        // The event's first argument is the message as JSON text.
        JSONObject sent = new JSONObject((String) server.await("driver_chat_send_message", 30000)[0]);
        assertEquals("5|Еду|text", sent.getString("group_id") + "|" + sent.getString("message") + "|" + sent.getString("payload_type"));
    }

    @Test
    public void debugGroupsHoldDebugLines() {
        VarApplication.ds_main_settings.saveStr("debug_screen", 1);
        // Called again because setUp built the groups before debug_screen was set.
        VarApplication.initChatGroups();   // as the start does with this setting
        ActivityMain main = connect();
        main.findViewById(R.id.btnTabChat).performClick();
        String[] lines = {"--> Service ::  Запуск после аварийного завершения сервиса", "SIO: connect", "GPS: get from PlayServices"};
        // Each of the first three groups opens with its own debug line; a null view still selects
        // by position.
        for (int i = 0; i < 3; i++) {
            ((ListView) main.findViewById(R.id.listChatGroups)).performItemClick(null, i, 0);
            assertEquals(lines[i], text(row(main, R.id.listChatMessages, 0), R.id.text));
        }
    }

    // Sounds asked for and phrases queued for speech since the last call.
    private static String heard() {
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(VarApplication.LOG_TAG)) {
            // The word at index 4 of a PlaySound line, e.g. "*** Var App PlaySound: <id> From:
            // addChatMassage", is the sound's resource id.
            if (item.msg.endsWith("From: addChatMassage")) s.append(item.msg.split(" ")[4]).append(' ');
            if (item.msg.startsWith("SAY: ")) s.append(item.msg).append(' ');
        }
        // Reset so the next call hears only what the next message caused.
        ShadowLog.reset();
        // Trimmed, so nothing heard gives "" and a sound with speech gives "<id> SAY: <text>".
        return s.toString().trim();
    }

    private static String add(int client_id, String group_id, String type, String text) throws Exception {
        ObjectModel m = new ObjectModel();
        // Every message gets the audio link as its payload; only audio messages use it.
        m.add_json(msg(client_id, group_id, type, text, "https://localhost/a.mp3"));
        // Messages here pass true; the fixed messages below pass false.
        NotificationService.addChatMassage(m, true);
        return heard();
    }

    @Test
    public void soundSpeechUnreadAndFixedFollowGroupAndSettings() throws Exception {
        // Gives the static code a context, since this test starts no host.
        VarApplication.context = RuntimeEnvironment.getApplication();
        VarApplication.ds_main_settings.saveStr("chat", 1);
        VarApplication.ds_main_settings.saveStr("switch_chat", true);
        group("1", "public");
        group("3", "private");
        group("4", "base");
        // Expected results: g_5 for a public group and g_6 for private and base ones, each
        // followed by the spoken text.
        String g5 = R.raw.g_5 + " SAY: ", g6 = R.raw.g_6 + " SAY: ";
        ShadowLog.reset();

        assertEquals(g5 + "Всем", add(9, "1", "text", "Всем"));
        ObjectModel counted = VarApplication.getModelBy(VarApplication.chatGroups, "id", "1", false);
        // The group is marked unread and its last message time is set.
        assertTrue(counted.get_data("read", 1) == 0 && counted.get_data("last_message_time", 0.0) > 0);
        VarApplication.ds_main_settings.saveStr("switch_sound", false);
        // With switch_sound off, a public message plays s_5 instead of g_5 and is still spoken.
        assertEquals(R.raw.s_5 + " SAY: Тихо", add(9, "1", "text", "Тихо"));
        VarApplication.ds_main_settings.saveStr("switch_sound", true);
        // client 7 counts as the driver's own.
        assertEquals("", add(7, "1", "text", "Моё"));   // own: counted, not sounded or spoken
        // With chat off a public message is kept and counted, silently and without a refresh.
        VarApplication.ds_main_settings.saveStr("chat", 0);
        int updates = Host.broadcasts(BaseActivity.UPDATE_CHAT);
        assertEquals("", add(9, "1", "text", "Выкл"));
        // No chat refresh broadcast is sent while chat is off.
        assertEquals(updates, Host.broadcasts(BaseActivity.UPDATE_CHAT));
        // Four public messages so far (Всем, Тихо, Моё and Выкл) are all counted, including the
        // own one and the one received with chat off.
        assertEquals(4, counted.get_data("unread", 0));
        assertEquals(4, VarApplication.new_message_count);
        assertEquals(4, VarApplication.chatMessages.size());

        // Private and base groups sound whatever the chat setting; base also notifies.
        assertEquals(g6 + "Лично", add(9, "3", "text", "Лично"));
        assertEquals(g6 + "Диспетчер", add(1, "4", "text", "Диспетчер"));
        // Only the base group's message raised this broadcast.
        assertEquals(1, Host.broadcasts(BaseActivity.INFO_CHAT_DISPETCHER));
        VarApplication.ds_main_settings.saveStr("switch_sound_chat", false);
        VarApplication.ds_main_settings.saveStr("switch_say_chat", false);
        // With chat sound and chat speech both off, nothing is heard, even in a private group.
        assertEquals("", add(9, "3", "text", "Без звука"));
        VarApplication.ds_main_settings.saveStr("switch_say_chat", true);

        // Audio gets no notification sound and is played when switched on.
        final ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://localhost/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        VarApplication.ds_main_settings.saveStr("switch_sound_chat", true);
        // Audio gets no notification sound, and with playing off no player is created.
        assertEquals("", add(9, "3", "audio", ""));
        assertNull(played[0]);
        VarApplication.ds_main_settings.saveStr("switch_play_chat_messages", true);
        add(9, "3", "audio", "");
        assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());

        // One fixed message a group: the newer replaces the older.
        for (String[] f : new String[][]{{"4", "Старое"}, {"4", "Новое"}, {"3", "Другое"}}) {
            ObjectModel m = new ObjectModel();
            // "fixed" marks the message to pin for its group.
            m.add_json(msg(1, f[0], "text", f[1], "").put("fixed", 1));
            NotificationService.addChatMassage(m, false);
        }
        // Group 4's two messages leave a single entry, and group 3 adds the second.
        assertEquals(2, VarApplication.chatFixedMessages.size());
        // Group 4's entry, now the newer text, stays first.
        assertEquals("Новое", VarApplication.chatFixedMessages.get(0).get_data("message"));
        assertEquals("Другое", VarApplication.chatFixedMessages.get(1).get_data("message"));
    }
}
