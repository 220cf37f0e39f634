/*
 * Shows one decimal digit using ten stacked ImageViews, one per value, by hiding all of them and
 * making only the matching one visible. The constructor finds the ten views inside the given view.
 * setDigitTheme then loads their images from one of seven drawable sets chosen by the
 * digit_template setting, and setDigit switches which view is shown. This class sets the images
 * only in setDigitTheme, so before it runs each view shows whatever its layout declares. Calling
 * setDigitTheme again swaps the images without changing which digit is visible.
 */
package elletra.taxidriver.flipdigit.lib;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;

/**
 * Package-private, so only code in the flipdigit.lib package can create one.
 */
class FlipDigit {

    private final Context context;
    private final int id;
    /**
     * imageN displays digit N; setDigit and setDigitTheme both keep the field number equal to the
     * digit.
     */
    private final ImageView image0;
    private final ImageView image1;
    private final ImageView image2;
    private final ImageView image3;
    private final ImageView image4;
    private final ImageView image5;
    private final ImageView image6;
    private final ImageView image7;
    private final ImageView image8;
    private final ImageView image9;

    /**
     * view must contain image0 through image9. A missing id leaves that field null, and setDigit
     * or setDigitTheme then throw NullPointerException.
     */
    public FlipDigit(Context context, int id, View view) {
        this.context = context;
        this.id = id;
        this.image0 = view.findViewById(R.id.image0);
        this.image1 = view.findViewById(R.id.image1);
        this.image2 = view.findViewById(R.id.image2);
        this.image3 = view.findViewById(R.id.image3);
        this.image4 = view.findViewById(R.id.image4);
        this.image5 = view.findViewById(R.id.image5);
        this.image6 = view.findViewById(R.id.image6);
        this.image7 = view.findViewById(R.id.image7);
        this.image8 = view.findViewById(R.id.image8);
        this.image9 = view.findViewById(R.id.image9);
        // Runs only after all ten fields are assigned, because init reads image0.
        init();
    }

    /**
     * Out-of-range input is clamped rather than rejected: -3 shows 0 and 12 shows 9.
     */
    public void setDigit(int digit) {
        if (digit < 0) digit = 0;
        if (digit > 9) digit = 9;
        // Every view is hidden first, so the digit shown before this call disappears whatever it
        // was.
        this.image0.setVisibility(View.GONE);
        this.image1.setVisibility(View.GONE);
        this.image2.setVisibility(View.GONE);
        this.image3.setVisibility(View.GONE);
        this.image4.setVisibility(View.GONE);
        this.image5.setVisibility(View.GONE);
        this.image6.setVisibility(View.GONE);
        this.image7.setVisibility(View.GONE);
        this.image8.setVisibility(View.GONE);
        this.image9.setVisibility(View.GONE);
        // After clamping, digit lies between 0 and 9, so exactly one case matches and exactly one
        // view ends up visible.
        switch (digit) {
            case 0:
                this.image0.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.image1.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.image2.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.image3.setVisibility(View.VISIBLE);
                break;
            case 4:
                this.image4.setVisibility(View.VISIBLE);
                break;
            case 5:
                this.image5.setVisibility(View.VISIBLE);
                break;
            case 6:
                this.image6.setVisibility(View.VISIBLE);
                break;
            case 7:
                this.image7.setVisibility(View.VISIBLE);
                break;
            case 8:
                this.image8.setVisibility(View.VISIBLE);
                break;
            case 9:
                this.image9.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Tags image0 with 0; no other image gets a tag here.
     */
    private void init() {
        image0.setTag(0);
    }

    public void setDigitTheme() {
        // Reads digit_template with a default of 1, so an unset setting picks the first set. A
        // value outside 1 to 7 matches no case and leaves all ten images as they were.
        switch (VarApplication.ds_main_settings.getConf("digit_template", 1)) {
            case 1:
                image0.setImageResource(R.drawable.digit_c1_0);
                image1.setImageResource(R.drawable.digit_c1_1);
                image2.setImageResource(R.drawable.digit_c1_2);
                image3.setImageResource(R.drawable.digit_c1_3);
                image4.setImageResource(R.drawable.digit_c1_4);
                image5.setImageResource(R.drawable.digit_c1_5);
                image6.setImageResource(R.drawable.digit_c1_6);
                image7.setImageResource(R.drawable.digit_c1_7);
                image8.setImageResource(R.drawable.digit_c1_8);
                image9.setImageResource(R.drawable.digit_c1_9);
                break;
            // Templates 2 and 3 load the c2 and c3 images, matching their numbers.
            case 2:
                image0.setImageResource(R.drawable.digit_c2_0);
                image1.setImageResource(R.drawable.digit_c2_1);
                image2.setImageResource(R.drawable.digit_c2_2);
                image3.setImageResource(R.drawable.digit_c2_3);
                image4.setImageResource(R.drawable.digit_c2_4);
                image5.setImageResource(R.drawable.digit_c2_5);
                image6.setImageResource(R.drawable.digit_c2_6);
                image7.setImageResource(R.drawable.digit_c2_7);
                image8.setImageResource(R.drawable.digit_c2_8);
                image9.setImageResource(R.drawable.digit_c2_9);
                break;
            case 3:
                image0.setImageResource(R.drawable.digit_c3_0);
                image1.setImageResource(R.drawable.digit_c3_1);
                image2.setImageResource(R.drawable.digit_c3_2);
                image3.setImageResource(R.drawable.digit_c3_3);
                image4.setImageResource(R.drawable.digit_c3_4);
                image5.setImageResource(R.drawable.digit_c3_5);
                image6.setImageResource(R.drawable.digit_c3_6);
                image7.setImageResource(R.drawable.digit_c3_7);
                image8.setImageResource(R.drawable.digit_c3_8);
                image9.setImageResource(R.drawable.digit_c3_9);
                break;
            // From here the template number and the drawable set differ: template 4 loads the c7
            // images, 5 loads c4, 6 loads c5 and 7 loads c6.
            case 4:
                image0.setImageResource(R.drawable.digit_c7_0);
                image1.setImageResource(R.drawable.digit_c7_1);
                image2.setImageResource(R.drawable.digit_c7_2);
                image3.setImageResource(R.drawable.digit_c7_3);
                image4.setImageResource(R.drawable.digit_c7_4);
                image5.setImageResource(R.drawable.digit_c7_5);
                image6.setImageResource(R.drawable.digit_c7_6);
                image7.setImageResource(R.drawable.digit_c7_7);
                image8.setImageResource(R.drawable.digit_c7_8);
                image9.setImageResource(R.drawable.digit_c7_9);
                break;
            case 5:
                image0.setImageResource(R.drawable.digit_c4_0);
                image1.setImageResource(R.drawable.digit_c4_1);
                image2.setImageResource(R.drawable.digit_c4_2);
                image3.setImageResource(R.drawable.digit_c4_3);
                image4.setImageResource(R.drawable.digit_c4_4);
                image5.setImageResource(R.drawable.digit_c4_5);
                image6.setImageResource(R.drawable.digit_c4_6);
                image7.setImageResource(R.drawable.digit_c4_7);
                image8.setImageResource(R.drawable.digit_c4_8);
                image9.setImageResource(R.drawable.digit_c4_9);
                break;
            case 6:
                image0.setImageResource(R.drawable.digit_c5_0);
                image1.setImageResource(R.drawable.digit_c5_1);
                image2.setImageResource(R.drawable.digit_c5_2);
                image3.setImageResource(R.drawable.digit_c5_3);
                image4.setImageResource(R.drawable.digit_c5_4);
                image5.setImageResource(R.drawable.digit_c5_5);
                image6.setImageResource(R.drawable.digit_c5_6);
                image7.setImageResource(R.drawable.digit_c5_7);
                image8.setImageResource(R.drawable.digit_c5_8);
                image9.setImageResource(R.drawable.digit_c5_9);
                break;
            case 7:
                image0.setImageResource(R.drawable.digit_c6_0);
                image1.setImageResource(R.drawable.digit_c6_1);
                image2.setImageResource(R.drawable.digit_c6_2);
                image3.setImageResource(R.drawable.digit_c6_3);
                image4.setImageResource(R.drawable.digit_c6_4);
                image5.setImageResource(R.drawable.digit_c6_5);
                image6.setImageResource(R.drawable.digit_c6_6);
                image7.setImageResource(R.drawable.digit_c6_7);
                image8.setImageResource(R.drawable.digit_c6_8);
                image9.setImageResource(R.drawable.digit_c6_9);
                break;
        }
    }

}
