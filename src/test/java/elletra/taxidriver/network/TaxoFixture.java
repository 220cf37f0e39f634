package elletra.taxidriver.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import elletra.taxidriver.db.DBHelper;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static elletra.taxidriver.main.VarApplication.*;
import static elletra.taxidriver.network.NotificationService.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app after a login and the configuration download: parks 5 (west) and 6 (east) of city 1, zone 9 (+50) in
 * park 6, tariffs 1 (mine) and 2 with cost rows, an add-on of tariff 2; GPS fixes go to its LocationManager.
 */
public class TaxoFixture {
    /**
     * Every point sits at LAT, inside the 55.70–55.80 band of the areas. WEST 37.55 is in park 5
     * (37.50–37.60). EAST 37.65 is in park 6 (37.60–37.70) and in zone 9 (37.62–37.68). OUT 37.80
     * is in neither park.
     */
    public static final double LAT = 55.75, WEST = 37.55, EAST = 37.65, OUT = 37.80;
    public DispatchServer server;
    public Host host;
    /**
     * Advanced by one second per fix, so each fix carries a later elapsed-realtime stamp than the
     * one before.
     */
    private long nanos;

    // What a login (online: at the stand-in) and the download leave; launch() then starts the app
    public TaxoFixture prepare(boolean online) throws Exception {
        clear();
        // Offline, server stays null; launch() and stop() check it.
        if (online) Host.login(server = new DispatchServer(0).start());
        SQLiteDatabase db = db();
        db.execSQL("INSERT INTO parks (id, park_id, city_id, name, area) VALUES (1, 5, 1, 'Запад', ?), (2, 6, 1, 'Восток', ?)",
                new String[]{area(37.50, 37.60), area(37.60, 37.70)});
        db.execSQL("INSERT INTO zones (id, park_id, city_id, name, area, add_summ) VALUES (9, 6, 1, 'Вокзал', ?, 50)", new String[]{area(37.62, 37.68)});
        db.execSQL("INSERT INTO tariffs (id, name, position) VALUES (1, 'Эконом', 1), (2, 'Комфорт', 2)");
        // id, tariff, park, boarding, per km, free km, free wait s, per minute, wait timeout s, min speed
        String costs = "11,1,0,100,20,1,0,60,0,5 12,1,5,120,20,1,0,60,0,5 13,1,-1,300,30,0,0,60,0,5 14,1,6,130,20,1,3,60,1,5"
                + " 21,2,0,150,25,1,0,60,0,5 22,2,5,170,25,1,0,60,0,5 23,2,-1,400,40,0,0,60,0,5";
        // Each row is split into the ten listed values plus a trailing 0. Example:
        // "14,1,6,130,20,1,3,60,1,5" is tariff 1 in park 6 with boarding 130, 20 per km, 1 free
        // km, 3 s free wait, 60 per minute, a 1 s wait timeout and minimum speed 5.
        for (String c : costs.split(" ")) db.execSQL("INSERT INTO tariff_costs VALUES (?,?,?,?,?,?,?,?,?,?,0)", c.split(","));
        // The add-on runs from an hour ago to an hour ahead, so it covers the test's run time.
        db.execSQL("INSERT INTO tariff_add (id, tariff_id, start_time, end_time) VALUES (50, 2, ?, ?)", new String[]{hhmm(-60), hhmm(60)});
        ds_main_settings.saveStr("currency", "руб");
        ds_main_settings.saveStr("my_tariffs_ids", "1-2");
        ds_main_settings.saveStr("my_tariff", 1);
        ds_main_settings.saveStr("sendgpstimenobase", 0);
        ds_main_settings.saveStr("open_taxometer", "1");
        return this;
    }

    // The app starts again with the downloaded configuration; the main screen is launched
    public TaxoFixture launch() {
        RuntimeEnvironment.getApplication().onCreate();
        host = new Host().start();
        if (server != null) until(() -> ds_main_settings.getConf("sock_authorized", "0").equals("1"));
        return this;
    }

    public void stop() throws Exception {
        if (host != null) host.stop();
        if (server != null) server.stop();
        clear();
    }

    public static SQLiteDatabase db() {
        return DBHelper.get(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    // 55.70 to 55.80 north, lng1 to lng2 east
    static String area(double lng1, double lng2) {
        // Four corners as latitude,longitude pairs; area(37.50, 37.60) is park 5's rectangle.
        return "[[[55.70," + lng1 + "],[55.80," + lng1 + "],[55.80," + lng2 + "],[55.70," + lng2 + "]]]";
    }

    // The time of day minutes from now, "HH:mm"
    public static String hhmm(int minutes) {
        // The 60000L makes the product a long before it is added to the clock.
        return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    // Runs the app until the condition holds, at most 20 s
    public void until(BooleanSupplier condition) {
        assertTrue(host.runUntil(condition, 20000));
    }

    // Gives the service's LocationManager a fix (accuracy m, speed km/h) and waits until the service has it
    public void fix(double lat, double lng, float accuracy, float kmh) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // Location speed is in m/s, so 36 km/h becomes 10.
        l.setSpeed(kmh / 3.6f);
        l.setAltitude(151.6);
        l.setBearing(90.4f);
        l.setElapsedRealtimeNanos(nanos += 1_000_000_000L);
        shadowOf((LocationManager) host.service.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Exact double comparison holds because the same values are read back unchanged.
        until(() -> gpsLastLocation != null && gpsLastLocation.getLatitude() == lat && gpsLastLocation.getLongitude() == lng);
    }

    // Runs until the clock's second has changed (system track ids and point intervals count seconds)
    public void nextSecond() {
        long second = System.currentTimeMillis() / 1000;
        // Waits on the wall clock, stepping the app until the whole second changes.
        until(() -> System.currentTimeMillis() / 1000 > second);
    }

    // The next driver_gps from park (0 intercity) with the cost row: the pass that sent it is complete
    public Object[] gpsFrom(int park, int costRow) throws Exception {
        Object[] gps;
        do {
            // Events from another park (index 11) or cost row (index 8) are skipped; each await
            // can wait 30 s, and a null ends the loop, so the assertion fails.
            gps = server.await("driver_gps", 30000);
        } while (gps != null && (((Number) gps[11]).intValue() != park || ((Number) gps[8]).intValue() != costRow));
        assertNotNull("driver_gps from park " + park, gps);
        return gps;
    }

    // The static state the app keeps between runs in one JVM
    public static void clear() {
        // The chained assignment zeroes TAXO_STATE, GPS and gpsBearing together.
        TAXO_STATE = GPS = gpsBearing = 0;
        gpsLastLocation = null;
        // The next run treats its first fix as the first again.
        gpsFirstFix = true;
        gpsPointSaveTime = 0;
        context = null;
        current_track = summary_track = null;
        lastOrder = null;
        all_zones = null;
        current_park = last_park = null;
        order_zones.clear();
        options.clear();
        last_city_id = 0;
        ignore_gorod = false;
    }
}
