// The start command (README): plays the host's part. Starts the dispatch stand-in, boots the application under
// Robolectric with the account a login leaves, launches ActivityMain, lets its main looper run for -Dseconds
// (default 10), prints the app's log and saves a screenshot of the main screen to -Dscreenshot
// (default target/main-screen.png).
//   mvn -B test -Dtest=Launcher -Dseconds=10
package elletra.taxidriver.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        DispatchServer server = new DispatchServer(0).start();
        Host.login(server);
        Host host = new Host().start();
        host.run(Long.getLong("seconds", 10) * 1000);

        View screen = host.main.get().getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        host.stop();
        server.stop();
    }
}
