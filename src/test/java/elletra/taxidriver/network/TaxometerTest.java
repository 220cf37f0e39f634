package elletra.taxidriver.network;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static elletra.taxidriver.main.VarApplication.*;
import static elletra.taxidriver.network.NotificationService.*;
import static elletra.taxidriver.network.TaxoFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** GPS, geofencing, the taxometer and tracks, through the running service. */
@RunWith(RobolectricTestRunner.class)
public class TaxometerTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own fixture.
     */
    private final TaxoFixture f = new TaxoFixture();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so the service does not carry into the
        // next test.
        f.stop();
    }

    private View main(int id) {
        return f.host.main.get().findViewById(id);
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // A view of the overlay widget
    private View widget(int id) {
        // Searches every view that Robolectric's window manager shadow holds for the service and
        // returns the first one that contains the id; it returns null while the overlay is not
        // added.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(f.host.service.get().getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v.findViewById(id) != null) return v.findViewById(id);
        return null;
    }

    private static boolean locked() {
        // Reads the last wake lock that Robolectric recorded, so this check expects the service to
        // have created one already.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private static ObjectGPSTrack stored(long id) {
        // Does a linear search of all stored tracks and returns null when the id is gone; the
        // tests use that null to prove a track was deleted.
        for (ObjectGPSTrack t : ds_track.getAllTracks()) if (t.getId() == id) return t;
        return null;
    }

    @Test
    public void gpsFixesSetStateTitleDistanceAndPoints() throws Exception {
        f.prepare(false).launch();
        // Setting sendgpstimeroad to 0 lets a point be stored on any qualifying fix once the clock
        // has moved on.
        ds_main_settings.saveStr("sendgpstimeroad", 0);
        LocationManager lm = (LocationManager) f.host.service.get().getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder sats = new GnssStatus.Builder();
        // Adds three GPS satellites, numbered 1 to 3; the usedInFix argument is true only for
        // numbers 1 and 2, which is why the wait below expects 3 visible satellites and 2 used in
        // the fix.
        for (int i = 1; i <= 3; i++) sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 40, 90, true, true, i < 3, false, 0, false, 0);
        shadowOf(lm).simulateGnssStatus(sats.build());
        f.until(() -> gpsSatellites == 3 && gpsSatellitesFix == 2);

        f.fix(LAT, OUT, 5, 36);
        // The last argument of fix comes back as gpsSpeed 36; the altitude 152 and the bearing 90
        // are values the fixture supplies.
        assertArrayEquals(new int[]{36, 152, 90}, new int[]{gpsSpeed, gpsAltitude, gpsBearing});
        f.until(() -> text(main(R.id.textGPS)).equals("5м"));
        // These baselines let the later assertions measure only what each new fix adds.
        long id = current_track.getId();
        int points = ds_tracker.getPoints(id).size();
        double km = current_track.getDistance();
        assertTrue("first fix saved", points > 0);
        // below the intercity row's 5 km/h: no distance, no point before sendgpstime (60 s)
        f.fix(LAT, OUT + 0.002, 40, 4);
        // After the slow fix the title falls back to the satellite count, which still holds the
        // 3/2 set above.
        f.until(() -> text(main(R.id.textGPS)).equals("sat 3/2"));
        assertEquals(km, current_track.getDistance(), 0);
        // at 5 km/h: the distance, and a point once more than sendgpstimeroad (0) s have passed
        f.nextSecond();
        f.fix(LAT, OUT + 0.004, 5, 5);
        // 0.002° of longitude at latitude 55.75 is about 0.002 × 111.32 × cos 55.75° ≈ 0.125 km.
        assertEquals(km + 0.125, current_track.getDistance(), 0.002);
        assertEquals(points + 1, ds_tracker.getPoints(id).size());
        // more than 0.3 km from the last fix marks that one bad, until the next fix
        f.fix(LAT, OUT + 0.014, 5, 5);
        // The jump of 0.01° is about 0.63 km, which is more than 0.3 km, so the previous fix at
        // OUT + 0.004 is kept as the bad location. The ternary gives 0 when the flag is not set,
        // so a missing flag fails this assertion.
        assertEquals(OUT + 0.004, gpsLastLocation_bad ? gpsLastLocationBad.getLongitude() : 0, 0);
        // These are twenty standing fixes, each about 11 m further north; they clear the bad flag.
        // Only these twenty stay in location_points, with the oldest first.
        for (int i = 1; i <= 20; i++) f.fix(LAT + i * 0.0001, OUT, 5, 0);
        assertFalse(gpsLastLocation_bad);
        assertEquals(20, location_points.size());
        assertEquals(LAT + 0.0001, location_points.get(0).getLatitude(), 1e-9);

        // Turning the GPS provider off and back on must switch the title between the off text and
        // the on text.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        f.until(() -> text(main(R.id.textGPS)).equals(main(R.id.textGPS).getContext().getString(R.string.t_gps_off)));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        f.until(() -> text(main(R.id.textGPS)).equals(main(R.id.textGPS).getContext().getString(R.string.t_gps_on)));
    }

    @Test
    public void geofencingParksZonesAndIntercity() throws Exception {
        // Fixes the position in the west zone so that the first report names park 5.
        f.prepare(true).launch();
        f.fix(LAT, WEST, 5, 0);
        Object[] gps = f.gpsFrom(5, 12);
        // The report's first eight values are the coordinates formatted to six decimals, the
        // altitude 152, four zeros and a 1.
        assertArrayEquals(new Object[]{"55.750000", "37.550000", 152, 0, 0, 0, 0, 1}, Arrays.copyOf(gps, 8));
        // told from the wait timer's thread
        f.until(() -> "По городу: Запад".equals(ShadowToast.getTextOfLatestToast()));
        // The position resolves to city 1, which has two parks, and park id 5 is kept in the
        // settings.
        assertEquals(1, gps_city_id);
        assertEquals(2, current_parks.size());
        assertEquals("5", ds_main_settings.getConf("gps_park_id", ""));
        // a zone from a later download, listed first in its city, doesn't take the place of the one entered
        db().execSQL("INSERT INTO zones (id, park_id, city_id, name, area, add_summ) VALUES (8, 5, 1, 'Рынок', ?, 10)", new String[]{area(37.50, 37.52)});

        // riding into park 6 and its zone: the segment splits onto the park's row, the zone adds 50
        TAXO_Start();
        // The ride's first segment id is kept so the test can show that entering park 6 opens a
        // new current track.
        long ride = current_track.getId();
        f.fix(LAT, EAST, 5, 0);
        // Element 6 of the report sent after this fix must be 1.
        assertEquals(1, f.gpsFrom(6, 14)[6]);
        assertNotEquals(ride, current_track.getId());
        assertEquals(50, summary_track.getZones_cost(), 0);

        // out of all parks: the intercity row, the city's parks dropped, once
        f.fix(LAT, OUT, 5, 0);
        f.gpsFrom(0, 13);
        assertTrue(current_parks.isEmpty());
        f.until(() -> "Переключаем на межгород".equals(ShadowToast.getTextOfLatestToast()));
        long out = current_track.getId();
        // A second report sent while still outside every park keeps the same track, so the switch
        // to intercity happens only once.
        f.gpsFrom(0, 13);
        assertEquals(out, current_track.getId());
    }

    @Test
    public void rideFromPanelAndWidgetEndsWithCheck() throws Exception {
        f.prepare(true);
        // switch_widget is saved before launch, so the overlay exists from the service's start.
        ds_main_settings.saveStr("switch_widget", true);
        f.launch();
        f.fix(LAT, WEST, 5, 0);
        f.gpsFrom(5, 12);
        main(R.id.btnTaxoStart).performClick();
        // The panel's start button must send driver_tax_on with two "0" arguments.
        assertArrayEquals(new Object[]{"0", "0"}, f.server.await("driver_tax_on", 30000));
        // State 1 (riding) holds the wake lock; the pause (2) and the stop (0) below must release
        // it.
        assertTrue(TAXO_STATE == 1 && locked());
        // standing: waiting from the first second (timeout 0), 60 a minute
        f.until(() -> !text(widget(R.id.wait)).equals("00:00:00"));
        widget(R.id.btn_taxo_pause).performClick();
        assertTrue(TAXO_STATE == 2 && !locked());
        ObjectGPSTrack ride = summary_track;
        // Lets the host run once so that the panel shows the paused sum before it is read.
        f.host.run(0);
        assertEquals(Math.round(ride.getSumCost()) + ".00 руб", text(main(R.id.textSum)));
        assertEquals(View.VISIBLE, widget(R.id.btn_taxo_start).getVisibility());
        widget(R.id.btn_taxo_start).performClick();
        assertTrue(TAXO_STATE == 1 && locked());

        // The check card's parent stays hidden until the ride is stopped.
        View check = (View) widget(R.id.check).getParent();
        assertEquals(View.GONE, check.getVisibility());
        main(R.id.btnTaxoStop).performClick();
        assertTrue(TAXO_STATE == 0 && !locked());
        // The final sum must equal 120 plus the waiting cost, within half a unit, so that the
        // rounding to whole units still matches.
        assertEquals(120 + ride.getWait_cost(), ride.getSumCost(), 0.5);
        String sum = Math.round(ride.getSumCost()) + ".00";
        // The off event carries the same rounded sum as a compact object with order 0 and tariff
        // 1.
        assertEquals("{order_id:0,tarif_id:1,cost:" + sum + "}", f.server.await("driver_tax_off", 30000)[0]);
        // After the stop the check shows both on the main screen and in the widget, and it starts
        // with the total line.
        f.until(() -> main(R.id.layoutCheck).getVisibility() == View.VISIBLE);
        assertTrue(text(main(R.id.textCheck)).startsWith("Итого: " + sum + " руб"));
        assertEquals(View.VISIBLE, check.getVisibility());
    }

    @Test
    public void roadAfterFreeKmWaitAfterTimeoutAndFreeWait() throws Exception {
        f.prepare(false).launch();
        // park 6 row: 20 a km after 1 free km; waiting after 1 s, 3 s free, 60 a minute
        f.fix(55.71, 37.605, 5, 0);
        // This position selects tariff cost row 14; the ride starts only once that row is current.
        f.until(() -> current_tariff_cost.getId() == 14);
        TAXO_Start();
        double step = 0;
        for (int i = 1; i <= 5; i++) {
            Location last = new Location(gpsLastLocation);
            // Each step is 0.0025° of latitude, about 0.278 km, at speed 30. After the fifth step,
            // step holds the length of the last one in km.
            f.fix(55.71 + i * 0.0025, 37.605, 5, 30);
            step = last.distanceTo(gpsLastLocation) / 1000;
        }
        // 1.39 km: the two steps ending past 1 km are charged whole
        assertEquals(1.39, summary_track.getDistance(), 0.01);
        // the panel follows the ride
        f.until(() -> text(main(R.id.textDistance)).equals(main(R.id.textDistance).getContext()
                .getString(R.string.main_km, Utils.formatdist_short.format(summary_track.getDistance()))));
        // With equal steps, the road cost is 2 steps × 0.278 × 20 ≈ 11.1. The summary and the
        // single segment must both carry it.
        double road = 2 * step * 20;
        assertEquals(road, summary_track.getRoad_cost(), 0.01);
        assertEquals(road, current_track.getRoad_cost(), 0.01);

        // This standing fix, about 10 m from the last one, starts the waiting.
        f.fix(55.7226, 37.605, 5, 0);
        f.until(() -> summary_track.getWait_time() >= 5);
        f.until(() -> text(main(R.id.textSum)).equals(Utils.formatmoney.format(summary_track.getSumTax()) + " руб")
                && text(main(R.id.textTimes)).contains("Ожидание " + Utils.formatSeconds(summary_track.getWait_time())));
        TAXO_Pause();
        ObjectGPSTrack t = summary_track;
        // The total time is more than waiting plus road, because time counted as neither still
        // adds to it.
        assertTrue(t.getAll_time() > t.getWait_time() + t.getRoad_time());
        // With 3 free seconds at 60 a minute, waiting costs about one unit per second after the
        // free part. For example, 5 s of waiting gives a cost from 2 up to, but not including, 5.
        assertTrue(t.getWait_cost() >= t.getWait_time() - 3 && t.getWait_cost() < t.getWait_time());
        // The taxometer cost here is only the waiting cost plus the road cost.
        assertEquals(t.getWait_cost() + road, t.getCost_tax(), 0.01);
    }

    @Test
    public void fareSumButtonCostAndBackPercent() throws Exception {
        f.prepare(false).launch();
        f.fix(LAT, OUT, 5, 30);
        TAXO_Start();
        addBtnCost(30);
        addBtnCost(20.4);
        // 300 boarding + 50.4, rounded
        assertEquals(350, getTaxCost(), 0);
        // 20 % of the sum, and road charges stop
        addBackPercent(20);
        // 0.02° of longitude is about 1.25 km, which passes 1 km, yet after addBackPercent the
        // road cost stays 0.
        f.fix(LAT, OUT + 0.02, 5, 30);
        assertTrue(current_track.getDistance() > 1 && current_track.getRoad_cost() == 0);
        // 350 plus 20 % gives 420.
        assertEquals(420, getTaxCost(), 0);
        current_track.setAction_cost(500);
        // Once the segment's action cost (500) is above the sum, getTaxCost returns 0.
        assertEquals(0, getTaxCost(), 0);
    }

    // The next n tracks the stand-in's tracker received, by id
    private Map<Long, JSONObject> uploads(int n) throws Exception {
        // The uploads are keyed by track_id, so the order in which they arrive does not matter;
        // two uploads of the same track would collapse into one entry.
        Map<Long, JSONObject> got = new HashMap<>();
        for (int i = 0; i < n; i++) {
            JSONObject t = (JSONObject) f.server.await("/api/cars/tracker", 30000)[0];
            got.put(t.getLong("track_id"), t);
        }
        return got;
    }

    // The sended state the tracks list shows for a track
    private String listed(long id) {
        ListView list = (ListView) main(R.id.listTracks);
        for (int i = 0; i < list.getCount(); i++) {
            if (((ObjectGPSTrack) list.getItemAtPosition(i)).getId() == id)
                return text(list.getAdapter().getView(i, null, list).findViewById(R.id.sender));
        }
        return null;
    }

    @Test
    public void tracksUploadedDeletedAndListed() throws Exception {
        f.prepare(true);
        // left from the last run: one sent, two to send
        ObjectGPSTrack sent = new ObjectGPSTrack();
        // sended 1 marks this track as already sent, so launch must delete it. The other two start
        // unsent.
        sent.setSended(1);
        long gone = ds_track.createTrack(sent).getId(), named = ds_track.createTrack(new ObjectGPSTrack()).getId(),
                waiting = ds_track.createTrack(new ObjectGPSTrack()).getId();
        f.launch();
        assertNull(stored(gone));
        assertEquals("Будет отправлен", listed(waiting));
        assertEquals("Текущий трек", listed(current_track.getId()));
        // The server naming a track by id makes the service handle that track until it is gone
        // from storage.
        f.server.emit("driver_gps_tracker", String.valueOf(named));
        f.until(() -> stored(named) == null);

        f.fix(LAT, WEST, 5, 0);
        f.gpsFrom(5, 12);
        long free = current_track.getId();
        // Starting the ride closes the free track, so two uploads follow: that free track and the
        // one left waiting from before.
        main(R.id.btnTaxoStart).performClick();
        Map<Long, JSONObject> got = uploads(2);
        assertEquals("free", got.get(free).getString("track_status"));
        assertTrue(got.containsKey(waiting));
        // After those uploads only the ride's summary and its segment remain stored.
        f.until(() -> ds_track.getAllTracks().size() == 2);
        long ride = summary_track.getId(), segment = current_track.getId();
        assertEquals("Суммарный трек", listed(ride));

        main(R.id.btnTaxoStop).performClick();
        got = uploads(2);
        // On the stop, the summary is sent with status taxoff and the car id 12, and the segment
        // with status ride.
        assertEquals("taxoff", got.get(ride).getString("track_status"));
        assertEquals("12", got.get(ride).getString("car_id"));
        assertEquals("ride", got.get(segment).getString("track_status"));
        f.until(() -> ds_track.getAllTracks().size() == 1);
        // The one track left is the new free track, and its sended flag is 2.
        assertEquals(2, ds_track.getAllTracks().get(0).getSended());
    }

    @Test
    public void segmentsAndSections() throws Exception {
        f.prepare(false).launch();
        f.fix(LAT, OUT, 5, 36);
        ObjectGPSTrack free = current_track;
        // newTrack with the current state, 0, keeps the same free track object.
        newTrack(0);
        assertSame("a free ride grows", free, current_track);

        // The clock moves a second before each state change.
        f.nextSecond();
        newTrack(1);
        ObjectGPSTrack seg = current_track, sec = summary_track, closed = stored(free.getId());
        // the first fix is stored twice (first fix, then the interval from 0); the points go with the segment
        GeoPoint p = new GeoPoint(LAT, OUT);
        String twice = PolylineEncoder.encode(new ArrayList<>(Arrays.asList(p, p)), 1);
        // The closed free track is stored unsent, with its points encoded into geometry and
        // removed from the tracker.
        assertEquals(0, closed.getSended());
        assertEquals(twice, closed.getGeometry());
        assertTrue(ds_tracker.getPoints(free.getId()).isEmpty());
        // The ride opens a new system id, which the segment and the section share. The section is
        // stored with sended 3 and a boarding of 300.
        assertNotEquals(free.getSystem_track_id(), sec.getSystem_track_id());
        assertEquals(seg.getSystem_track_id(), sec.getSystem_track_id());
        assertEquals(3, stored(sec.getId()).getSended());
        assertEquals(300, sec.getStart_cost(), 0);
        newTrack(1);
        assertSame("same state and tariff", seg, current_track);

        // a tariff change alone splits the segment in the section; a ride's points stay
        current_tariff = ds_tarif.getTarif(2);
        setTariffCost("test");
        newTrack(1);
        assertEquals(23, current_track.getTarif_cost_id());
        assertSame(sec, summary_track);
        // The segment that was closed by the tariff change keeps its one point.
        assertEquals(1, ds_tracker.getPoints(seg.getId()).size());

        f.nextSecond();
        newTrack(0);
        closed = stored(sec.getId());
        // The closed section is stored with track status 5, unsent, with the maximum speed 36 from
        // the first fix and the same geometry; its points are removed.
        assertArrayEquals(new int[]{5, 0, 36}, new int[]{closed.getTrack_status(), closed.getSended(), closed.getMax_speed()});
        assertEquals(twice, closed.getGeometry());
        assertTrue(ds_tracker.getTrackPoints(sec.getSystem_track_id()).isEmpty());
        assertNotEquals(sec.getSystem_track_id(), current_track.getSystem_track_id());

        // an order from another city: accepting opens an id the ride keeps; no boarding, the order's cost
        lastOrder = new ObjectModel();
        // Order 77 has thecity 0 and a cost of 500.
        lastOrder.add_json_str("{\"id\":77,\"thecity\":0,\"cost\":500}");
        f.nextSecond();
        // State 3 (accepting the order) opens the system id that the ride keeps.
        newTrack(3);
        String accepted = current_track.getSystem_track_id();
        newTrack(1);
        assertEquals(accepted, summary_track.getSystem_track_id());
        assertEquals(0, summary_track.getStart_cost(), 0);
        assertEquals(77, current_track.getOrder_id());
        // The segment is tied to order 77 and its sum is the order's cost, 500.
        assertEquals(500, current_track.getSumCost(), 0);
    }
}
