package elletra.taxidriver.network;

import android.content.Intent;
import android.view.View;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndDebugTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DispatchServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new DispatchServer(0).start();
        Host.login(server);
        // This is saved before the host starts, so the log line from the timer's start is written;
        // the upload check below depends on it.
        VarApplication.ds_main_settings.saveStr("debug_driver", "1");
        host = new Host().start();
        server.await("driver_join", 20000);
        assertTrue(host.runUntil(() -> VarApplication.SERVER == 1, 20000));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        server.stop();
        // SERVER is a static that lives on through the process, so it goes back to 0 for the next
        // test.
        VarApplication.SERVER = 0;
    }

    private File update(String text) throws Exception {
        // The text serves as the update's body, so installed() can compare what was served with
        // what was saved.
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        server.setUpdate(file);
        return file;
    }

    // the intents handed to the system's installer
    private List<Intent> installs() {
        List<Intent> list = new ArrayList<>();
        // Keeps only the intents the host handed out with ACTION_INSTALL_PACKAGE, so other intents
        // are left out of the count.
        for (Intent i : host.handed) if (Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())) list.add(i);
        return list;
    }

    private String installed() throws Exception {
        // Reads the saved update.apk as text, to compare it with the body the server served.
        return new String(Files.readAllBytes(new File(host.app.getFilesDir(), "update.apk").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void updatesAreOfferedAndInstalledAndTheDebugLogIsUploaded() throws Exception {
        View button = host.main.get().findViewById(R.id.btnUpdate);
        // offered while the screen is behind: the button shows on the return
        host.main.pause();
        server.emit("need_update");
        assertTrue(host.runUntil(() -> VarApplication.ds_main_settings.getConf("need_update", 0) == 1, 30000));
        host.main.resume();
        assertEquals(View.VISIBLE, button.getVisibility());

        update("version 7.10");
        button.performClick();
        // The click downloads the update and hands one install intent with a content URI to the
        // system.
        assertTrue(host.runUntil(() -> installs().size() == 1, 20000));
        assertEquals("content", installs().get(0).getData().getScheme());
        assertEquals("version 7.10", installed());

        update("version 7.11");
        // update_now installs without any click, so the count of install intents goes to 2.
        server.emit("update_now");
        assertTrue(host.runUntil(() -> installs().size() == 2, 20000));
        assertEquals("version 7.11", installed());

        // the day's log, written while debug_driver is on
        server.emit("need_upload_debug");
        Object[] upload = server.await("/api/driver/upload_debug/7", 20000);
        // The log file is named by today's month and day, so the test expects the date not to
        // change between the write and the check.
        File log = new File(host.app.getFilesDir(), "elletra/debug/" + new SimpleDateFormat("MM-dd").format(new Date()) + ".txt");
        assertTrue(upload[0].toString().contains("--> Service :: startTimer()"));
        // The upload must be a prefix of the log file, because the file may grow after the upload.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).startsWith(upload[0].toString()));
    }
}
