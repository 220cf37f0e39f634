/*
 * One digit cell that inflates its own layout into itself, then hands itself and its id to a
 * FlipDigit. The FlipDigit draws the digit in the current theme and starts at 0; setDigit just
 * forwards to it.
 */
package elletra.taxidriver.flipdigit.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import elletra.economl.viewer.R;

/**
 * One digit position of the odometer: the flipmeter_spinner layout (image0 to image9) driven by a
 * FlipDigit in the chosen digit theme.
 */
public class FlipmeterSpinner extends FrameLayout {

    private final FlipDigit digit;

    public FlipmeterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.flipmeter_spinner, this);
        // The layout is inflated before the FlipDigit is built on this view, and the theme is set
        // before the first digit is shown.
        digit = new FlipDigit(context, getId(), this);
        digit.setDigitTheme();
        digit.setDigit(0);
    }

    public void setDigit(int value) {
        digit.setDigit(value);
    }
}
