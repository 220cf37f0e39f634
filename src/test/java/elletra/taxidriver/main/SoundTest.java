/*
 * Tests the VarApplication sound queue end to end under Robolectric. Every MediaPlayer the app
 * creates is recorded and identified by its raw resource, while Host advances time so the app's
 * timer can work through the queue. setUp clears the three static queues so no sound from an
 * earlier test plays first. tearDown stops sound and resets the order-sound flag and vibrator.
 * drained waits until enough players exist and none is current, then runs 1.5 s more to show
 * nothing else starts.
 */
package elletra.taxidriver.main;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import elletra.economl.viewer.R;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.standin.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private Host host;
    /**
     * played locks the list while iterating, as a synchronized list requires for iteration.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // Every res/raw sound lasts 300 ms on this host; players are recorded as the app creates them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String queue : new String[]{"sound_queue", "sound_queue_loop", "say_queue"}) {
            // The queues are private statics reached by reflection. Without clearing them, sounds
            // left over from an earlier test would play first.
            ReflectionHelpers.<List<?>>getStaticField(VarApplication.class, queue).clear();
        }
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
        VarApplication.StopSound("test");
        VarApplication.play_order_sound = false;
        VarApplication.vibrator = null;
    }

    private List<Integer> played() {
        List<Integer> ids = new ArrayList<>();
        synchronized (players) {
            for (MediaPlayer p : players) ids.add(shadowOf(p).getSourceResId());
        }
        return ids;
    }

    private void drained(int count) {
        // Waits at most 30000. A null mPlayer means nothing in the queue is playing.
        assertTrue(host.runUntil(() -> players.size() >= count && VarApplication.mPlayer == null, 30000));
        host.run(1500);   // a timer tick or more: nothing else plays
    }

    @Test
    public void orderSoundLoopsThenQueuedSoundsPlayOneByOneAndSpeechFollows() {
        host = new Host().start();
        // TTS readiness is simulated: Russian is marked available, then the init listener is
        // called with SUCCESS, and the app picks Russian.
        ShadowTextToSpeech tts = shadowOf(NotificationService.mTTS);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("ru", tts.getCurrentLanguage().getLanguage());

        VarApplication.Play("switch_sound_order");
        VarApplication.Say("Ленина/1");
        VarApplication.Play("switch_sound_online");
        VarApplication.Play("switch_sound_connect");
        VarApplication.Play("switch_sound_online");   // already queued: not added again
        // While play_order_sound holds, only the looping order sound plays; queued sounds and
        // speech wait behind it.
        host.run(1500);
        assertEquals(Arrays.asList(R.raw.g_8), played());
        assertTrue(VarApplication.mPlayer.isLooping() && VarApplication.play_order_sound);

        // Stopping the order sound releases the queue: g_7 for switch_sound_online, then g_1 for
        // connect, since the duplicate online request was dropped. Speech comes last, with the
        // slash spoken as a space.
        VarApplication.StopSound("order taken");
        assertFalse(VarApplication.play_order_sound);
        drained(3);
        assertEquals(Arrays.asList(R.raw.g_8, R.raw.g_7, R.raw.g_1), played());
        assertEquals(Arrays.asList("Ленина 1"), tts.getSpokenTextList());
    }

    @Test
    public void soundChoiceFollowsTheSwitchesAndVibration() {
        VarApplication.ds_main_settings.saveStr("switch_sound", "0");
        VarApplication.ds_main_settings.saveStr("switch_sound_order_ride", "0");
        VarApplication.ds_main_settings.saveStr("switch_vibrate", "1");
        host = new Host().start();
        // With switch_sound off, the online sound plays s_7. The order_ride request is dropped
        // because its switch is off, status 12 plays a5 and status 17 plays nothing, so exactly
        // two players appear.
        VarApplication.Play("switch_sound_online");        // alternate sound
        VarApplication.Play("switch_sound_order_ride");    // its own switch is off
        VarApplication.PlayStatus(12);                     // driver cancel: no switch of its own
        VarApplication.PlayStatus(17);                     // no sound
        drained(2);
        assertEquals(Arrays.asList(R.raw.s_7, R.raw.a5), played());
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is on, so the vibrator was last asked for 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        // The order sound loops; play_order_sound drops once 60 s have passed since it started.
        VarApplication.ds_main_settings.saveStr("switch_sound", "1");
        VarApplication.ds_main_settings.saveStr("switch_vibrate", "0");
        ShadowVibrator.reset();
        // The order sound starts at once as the third player. With switch_vibrate now off, the
        // vibrator stays at 0.
        VarApplication.Play("switch_sound_order");
        assertEquals(R.raw.g_8, played().get(2).intValue());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        // Backdating the start by 61 s puts it past the 60 s limit, so a timer tick clears
        // play_order_sound while the player keeps playing.
        ReflectionHelpers.setStaticField(VarApplication.class, "sound_queue_timestamp", System.currentTimeMillis() - 61000);
        assertTrue(host.runUntil(() -> !VarApplication.play_order_sound, 30000));
        assertTrue(VarApplication.mPlayer.isPlaying());
    }
}
