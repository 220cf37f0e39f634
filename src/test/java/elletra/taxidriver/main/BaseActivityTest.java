/*
 * Exercises BaseActivity under Robolectric through Host in three areas. It checks SMS sending with
 * its sent and delivered toasts, the lang preference fixing the locale across configuration
 * changes, and getPrefs reading the perf settings. The JVM default locale and the VarApplication
 * perf values are static, so changes to them would leak into other tests. tearDown therefore stops
 * the host and restores the locale and the three perf values these tests touch.
 */
package elletra.taxidriver.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import elletra.taxidriver.standin.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Captured when the test object is built, so tearDown can restore the default after the lang
     * test changes it.
     */
    private final Locale locale = Locale.getDefault();
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
        Locale.setDefault(locale);
        VarApplication.perf_online_dialog_time = 7000;
        VarApplication.perf_chat_dialog_time = 5000;
        VarApplication.perf_sound_taxo_gps_off = 1;
    }

    @Test
    public void smsGoesInPartsAndItsResultsShow() throws Exception {
        // The phone's SMS service (absent under Robolectric; divideMessage asks it for the subscription)
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        host = new Host().start();
        String text = "Водитель выехал к вам: белая Лада Веста А123ВС, ожидайте у третьего подъезда, пожалуйста";
        BaseActivity.sendSMS("+79990001122", text);

        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+79990001122", sms.getDestinationAddress());
        // The text is longer than one SMS, so it is split into two parts that rejoin to the
        // original text.
        assertEquals(2, sms.getParts().size());
        assertEquals(text, String.join("", sms.getParts()));
        // Only the second part's intents are fired. After each send, host.run lets the result be
        // handled before the latest toast is read.
        PendingIntent sent = sms.getSentIntents().get(1);
        PendingIntent delivered = sms.getDeliveryIntents().get(1);
        sent.send(host.app, Activity.RESULT_OK, null);
        host.run(100);
        assertEquals("SMS отправлено", ShadowToast.getTextOfLatestToast());
        delivered.send(host.app, Activity.RESULT_OK, null);
        host.run(100);
        assertEquals("SMS доставлено", ShadowToast.getTextOfLatestToast());
        // A cancelled delivery result gives the failure toast instead.
        delivered.send(host.app, Activity.RESULT_CANCELED, null);
        host.run(100);
        assertEquals("SMS не доставлено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void langPreferenceSetsTheScreenLocaleAcrossConfigurationChanges() {
        host = new Host();
        // The preference is written before start, so the activity reads it while it is being
        // created.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("lang", "ru").commit();
        host.start();
        assertEquals("ru", host.main.get().getResources().getConfiguration().locale.getLanguage());

        Configuration rotated = new Configuration(host.main.get().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The new configuration asks for German in landscape. Both the activity's locale and the
        // JVM default must still be Russian afterwards.
        rotated.setLocale(Locale.GERMAN);
        host.main.configurationChange(rotated);
        assertEquals("ru", host.main.get().getResources().getConfiguration().locale.getLanguage());
        assertEquals("ru", Locale.getDefault().getLanguage());
    }

    @Test
    public void getPrefsReadsPerfPreferencesUntilOneDoesNotParse() {
        host = new Host().start();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("perf_online_dialog_time", "9000")
                .putString("perf_chat_dialog_time", "5 c").putString("perf_sound_taxo_gps_off", "0").commit();
        // "9000" parses and is stored. "5 c" does not, so perf_chat_dialog_time keeps 5000 and
        // reading stops there. That leaves perf_sound_taxo_gps_off at 1 even though its preference
        // is "0".
        host.main.get().getPrefs("settings");
        assertEquals(9000, VarApplication.perf_online_dialog_time);
        assertEquals(5000, VarApplication.perf_chat_dialog_time);
        assertEquals(1, VarApplication.perf_sound_taxo_gps_off);
    }
}
