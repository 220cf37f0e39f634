/*
 * Wraps Toast so that each new message cancels the one still on screen instead of waiting behind
 * it. makeText and setGravity only store arguments. show() builds the real Toast later, and the
 * static current field carries the last shown Toast across all instances.
 */
package elletra.taxidriver.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A Toast that replaces the one shown before it instead of queuing behind it. The Toast is made and
 * shown on the main thread, whichever thread calls show() (the service's timers do).
 */
public class Boast {

    /**
     * Shared by every Boast and only touched inside the show Runnable, which always runs on the
     * main thread.
     */
    private static Toast current;
    private final Context context;
    private final CharSequence text;
    private final int duration;
    private int[] gravity;

    private Boast(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(context, text, duration);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = new int[]{gravity, xOffset, yOffset};
    }

    public void show() {
        Runnable show = () -> {
            Toast toast = Toast.makeText(context, text, duration);
            if (gravity != null) toast.setGravity(gravity[0], gravity[1], gravity[2]);
            // The previous toast is cancelled before the new one is shown, so rapid calls replace
            // each other rather than queue.
            if (current != null) current.cancel();
            current = toast;
            toast.show();
        };
        // Runs at once when already on the main thread; otherwise the Runnable is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }
}
