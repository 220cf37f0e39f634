/*
 * Tests VarApplication's start-up side effects under Robolectric. One is the debug log, written
 * while the debug_driver setting is "1" and deleted when the service ends with it at "0". The
 * other is the ACRA crash reporting that the application configures. A Host runs the app and its
 * service; a test creates it and tearDown stops it unless the test already has.
 */
package elletra.taxidriver.main;

import elletra.economl.viewer.R;
import elletra.taxidriver.standin.Host;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ReportingInteractionMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VarApplicationTest {

    private Host host;

    @After
    public void tearDown() {
        // Skipped when the test stopped the host itself and cleared the field.
        if (host != null) host.stop();
    }

    @Test
    public void debugDriverAppendsTimestampedLinesToTheDayFileAndOffRemovesTheFolder() throws Exception {
        host = new Host();
        File dir = new File(host.app.getFilesDir(), "elletra/debug");
        // Day files are named by month and day, so this is the file the run should append to.
        File today = new File(dir, new SimpleDateFormat("MM-dd").format(new Date()) + ".txt");
        dir.mkdirs();
        // Lines written before start show that the log appends to an existing day file rather than
        // replacing it.
        Files.write(today.toPath(), "08:00:00 earlier\n".getBytes());
        // A file for another day, so the check after stop shows that every day's file goes, not
        // only today's.
        Files.write(new File(dir, "01-01.txt").toPath(), "08:00:00 older\n".getBytes());
        // Set before start so logging is on from the service's first line.
        VarApplication.ds_main_settings.saveStr("debug_driver", "1");
        host.start();

        List<String> lines = Files.readAllLines(today.toPath());
        assertEquals("08:00:00 earlier", lines.get(0));
        // Every line, old and new, must begin with an HH:mm:ss time and a space.
        for (String line : lines) assertTrue(line, line.matches("\\d\\d:\\d\\d:\\d\\d .+"));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith(" --> Service :: startTimer()")));

        VarApplication.ds_main_settings.saveStr("debug_driver", "0");
        // Stopped with the setting at "0", so the service's closing log write is what removes the
        // folder.
        host.stop();   // the service logs its end: the folder goes, with every day's file
        // Cleared so tearDown does not stop the host a second time.
        host = null;
        assertFalse(dir.exists());
    }

    @Test
    public void acraStartsWithTheAnnotationsToastAndFormPost() {
        // VarApplication.onCreate has run: Robolectric created the application for this test.
        ACRAConfiguration config = ACRA.getConfig();
        assertEquals(ReportingInteractionMode.TOAST, config.mode());
        assertEquals(R.string.crash_toast_text, config.resToastText());
        // Checks that the id resolves to a non-empty string, not only that the id matches.
        assertFalse(RuntimeEnvironment.getApplication().getString(config.resToastText()).isEmpty());
        assertEquals("https://crash.taxiapp.example/submit.php", config.formUri());
    }

    @Test
    public void aReportedExceptionIsWrittenAndSentOnceWithoutTheSenderFailing() throws Exception {
        // The sender's own uncaught errors are recorded here instead of being reported by ACRA again.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler acra = Thread.getDefaultUncaughtExceptionHandler();
        // Swaps in a recorder so failures on the sender's threads land in errors; the finally puts
        // ACRA's handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            // false asks ACRA to report without ending the app, so the test keeps running.
            ACRA.getErrorReporter().handleException(new IllegalStateException("driver_order_delete 731a"), false);
            // Waits up to 30 s, checking every 100 ms, for ACRA's SendWorker threads to finish, so
            // the file count below is read after sending was tried.
            long end = System.currentTimeMillis() + 30000;
            while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().equals("org.acra.SendWorker"))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(acra);
        }
        // An empty list prints as "[]"; any thrown error would appear in the failure text.
        assertEquals("[]", errors.toString());
        // The form address can't be reached from here: the one report stays for a later send.
        String[] reports = RuntimeEnvironment.getApplication().getFilesDir().list((d, name) -> name.endsWith(".stacktrace"));
        // Exactly one file: the report was written once and kept after the send failed.
        assertEquals(1, reports.length);
    }
}
