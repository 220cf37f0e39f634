/*
 * Shared static formatters and helpers that turn times, durations, coordinates and numbers into
 * display text. The DecimalFormat fields are single shared instances used with the default locale.
 * Date parsing and formatting build a new SimpleDateFormat with Locale.US on each call, so their
 * digits do not change with the device language.
 */
package elletra.taxidriver.main;

import android.content.Context;
import android.location.Location;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Number formats and small text helpers. The formats use the default locale, so the decimal
 * separator may be a comma; callers that send numbers replace it.
 */
public class Utils {

    /**
     * "0.00" always shows two decimals and at least one integer digit, with DecimalFormat's
     * default HALF_EVEN rounding: 5 gives 5.00 and 0.456 gives 0.46.
     */
    public static DecimalFormat formatmoney = new DecimalFormat("0.00");
    public static DecimalFormat formatshortmoney = new DecimalFormat("0");
    public static DecimalFormat formatdist = new DecimalFormat("0.00");
    public static DecimalFormat formatdist_short = new DecimalFormat("0.0");
    /**
     * Six fixed decimals: 55.1 gives 55.100000, with the locale's separator.
     */
    public static DecimalFormat formatgpssend = new DecimalFormat("0.000000");

    // Chat time stamps are "yyyy-MM-dd HH:mm:ss".
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String getDateTime() {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date());
    }

    // "2024-05-01 14:03:27" gives "14:03"; text that does not parse is shown as it is.
    public static CharSequence getShortTime2(String datetime) {
        try {
            // parse throws on text that does not match the pattern, and the catch then returns the
            // input unchanged.
            Date date = new SimpleDateFormat(DATE_TIME, Locale.US).parse(datetime);
            return new SimpleDateFormat("HH:mm", Locale.US).format(date);
        } catch (Exception e) {
            return datetime;
        }
    }

    // Epoch milliseconds as text, like the other last_message_time values.
    public static String getTimeStamp() {
        return String.valueOf(new Date().getTime());
    }

    // 75 seconds give "1:15".
    public static String getMinutes(int seconds) {
        // Minutes are not capped at 60: 3700 seconds give "61:40".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    // Queue time in minutes: 15 gives "15 мин", 75 gives "1 ч 15 мин".
    public static String minToStr(int minutes) {
        if (minutes < 60) return minutes + " мин";
        // Minutes after the hours are not padded: 125 gives "2 ч 5 мин".
        return (minutes / 60) + " ч " + (minutes % 60) + " мин";
    }

    // 3725 seconds give "01:02:05".
    public static String formatSeconds(long seconds) {
        // Hours are not capped at 24: 90000 seconds give "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    // Maps x linearly from inMin..inMax onto outMin..outMax.
    public static float map(float x, float inMin, float inMax, float outMin, float outMax) {
        // There is no clamping, so an x outside the input range maps outside the output range. For
        // example, map(5, 0, 10, 100, 200) gives 150 and map(15, 0, 10, 100, 200) gives 250.
        return (x - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    public static String getLocationText(Location location) {
        // Prints the full double values of Location, unrounded and unlike formatgpssend.
        return location == null ? "Нет координат" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    public static CharSequence getLocationTitle(Context context) {
        // The time uses the default locale's date-time style, so its form follows the device
        // settings.
        return "Координаты обновлены: " + DateFormat.getDateTimeInstance().format(new Date());
    }
}
