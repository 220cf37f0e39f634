/*
 * Static fields, so every reader sees the last values written; both stay 0 until set.
 */
package elletra.taxidriver.main;

// Screen size in pixels, set by the service (height without the status bar).
public class ScreenUtils {
    public static int width;
    public static int height;
}
