/*
 * Shows a whole number on seven FlipmeterSpinner children, one decimal digit each. setValue looks
 * each spinner up by id on every call and walks the id table from the units end upward, peeling
 * off one digit per spinner.
 */
package elletra.taxidriver.flipdigit.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import elletra.economl.viewer.R;

/**
 * The odometer of the overlay widget: seven FlipmeterSpinners, one decimal digit each, from the
 * millions (1000k) down to the units (1).
 */
public class Flipmeter extends LinearLayout {

    private static final int[] SPINNERS = {
            R.id.widget_flipmeter_spinner_1000k, R.id.widget_flipmeter_spinner_100k,
            R.id.widget_flipmeter_spinner_10k, R.id.widget_flipmeter_spinner_1k,
            R.id.widget_flipmeter_spinner_100, R.id.widget_flipmeter_spinner_10,
            R.id.widget_flipmeter_spinner_1};

    public Flipmeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows value (hundredths: 12346 for 123.46) across the spinners; digits above the millions
     * are dropped. FlipDigit has no animation, so animate changes nothing.
     */
    public void setValue(int value, boolean animate) {
        // Goes from the last id (units) to the first, taking value % 10 and then dividing by 10.
        // For example, 12346 gives 6, 4, 3, 2, 1, 0, 0 from the units upward, so the spinners read
        // 0012346.
        for (int i = SPINNERS.length - 1; i >= 0; i--) {
            FlipmeterSpinner spinner = findViewById(SPINNERS[i]);
            // A spinner missing from the layout is skipped, but value is still divided, so the
            // remaining digits keep their places.
            if (spinner != null) spinner.setDigit(value % 10);
            value /= 10;
        }
    }
}
