/*
 * Converts dp to device pixels with rounding; for example, 10 dp at density 1.5 gives 15.
 */
package elletra.taxidriver.main;

import android.content.Context;

public class LibHelper {

    // dp to pixels of the screen's density.
    public static int getDRA(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
