/*
 * Checks how tariffs, their cost rows and timed add-ons are chosen and shown, working on the
 * static state that VarApplication exposes. Each test first has the fixture prepare data and
 * launch the main screen. It then either reads the statics and the rows the screen's adapters
 * build, or sets inputs such as gps_park_id and calls the recomputing methods itself before
 * asserting. The area test calls isInside alone, on rings given as text.
 */
package elletra.taxidriver.main;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.maps.Point;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.network.TaxoFixture;
import elletra.taxidriver.objects.ObjectOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static elletra.taxidriver.main.VarApplication.*;
import static elletra.taxidriver.network.TaxoFixture.db;
import static elletra.taxidriver.network.TaxoFixture.hhmm;
import static org.junit.Assert.*;

/** Tariffs, their cost rows and add-ons, and the park areas. */
@RunWith(RobolectricTestRunner.class)
public class TariffTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own fixture, and tearDown
     * stops it whatever the test did.
     */
    private final TaxoFixture f = new TaxoFixture();

    @After
    public void tearDown() throws Exception {
        f.stop();
    }

    /**
     * Throws ClassCastException if the view under id is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void myTariffsOnThePanelAndChosen() throws Exception {
        f.prepare(false);
        // Added between prepare and launch so the options list is filled when the screen is built.
        options.add(new ObjectOption(1, "Детское кресло", "150"));
        f.launch();
        assertEquals("[Эконом, Комфорт]", my_tariffs.toString());
        assertEquals("Эконом", current_tariff.getName());
        // out of town: the intercity rows, for the list's prices too
        assertEquals(13, current_tariff_cost.getId());
        assertEquals(5, NotificationService.minSpeed);
        View screen = f.host.main.get().getWindow().getDecorView();
        ListView tariffs = screen.findViewById(R.id.listTariffs);
        // Builds the row for position 1 afresh from the adapter, so the check does not depend on
        // which rows the list has laid out.
        View komfort = tariffs.getAdapter().getView(1, null, tariffs);
        assertEquals("Комфорт", text(komfort, R.id.name));
        // The trailing newline is part of the cost text the adapter writes.
        assertEquals("от 400.00 руб\n", text(komfort, R.id.cost));
        ListView list = screen.findViewById(R.id.listOptions);
        assertEquals("150 руб", text(list.getAdapter().getView(0, null, list), R.id.cost));

        // Position 1 with id 1 goes through the list's item listener as a tap on the second row
        // would.
        tariffs.performItemClick(komfort, 1, 1);
        assertEquals(23, current_tariff_cost.getId());
        // The chosen cost row is saved as text, so it is compared with "23", not 23.
        assertEquals("23", ds_main_settings.getConf("selectedTar", ""));
        assertEquals("Тариф: Комфорт", text(screen, R.id.textTariff));
        // its add-on of this hour shows
        String addOn = "Надбавка " + add_tariffs.get(0).getStart_time() + "-" + add_tariffs.get(0).getEnd_time();
        // Polled with until rather than asserted at once, because the add-on line need not be set
        // by the time the click returns; addOn is fixed before the wait.
        f.until(() -> text(screen, R.id.textTariffAdd).equals(addOn));
    }

    @Test
    public void costRowOfParkCityOrIntercity() throws Exception {
        f.prepare(false).launch();
        // park, ignore_gorod, row: a park's row, else the city's, out of town or ignoring parks the intercity one
        int[][] cases = {{5, 0, 12}, {7, 0, 11}, {5, 1, 13}};
        // Each case sets both statics before recomputing, so no value carries over from the
        // previous case.
        for (int[] c : cases) {
            gps_park_id = c[0];
            ignore_gorod = c[1] == 1;
            // Example: park 5 with ignore_gorod true gives row 13, not the park's own 12.
            setTariffCost("test");
            // The message names the park so a failure shows the case; the first and third cases
            // share park 5 and differ only by the flag.
            assertEquals("park " + c[0], c[2], current_tariff_cost.getId());
        }
    }

    @Test
    public void addOnWindowsByTimeOfDay() throws Exception {
        f.prepare(false).launch();
        String minute;
        // The windows are placed relative to the current minute, so the set-up repeats until the
        // minute read before it equals the one read after; otherwise a window meant to hold now
        // could miss it.
        do {
            minute = hhmm(0);
            // Clears every add-on row first, so ids 1 to 4 below are the only ones and repeated
            // passes do not collide.
            db().delete("tariff_add", null, null);
            // tariff 1, minutes from now: from the next minute; over midnight without now, with now; today with now
            int[][] windows = {{1, 120}, {60, -60}, {120, 60}, {-60, 60}};
            for (int i = 0; i < 4; i++) {
                // i + 1 gives ids 1 to 4 in the order of windows, all for tariff 1.
                db().execSQL("INSERT INTO tariff_add (id, tariff_id, start_time, end_time) VALUES (?, 1, ?, ?)",
                        new Object[]{i + 1, hhmm(windows[i][0]), hhmm(windows[i][1])});
            }
            // Reloads the tariffs and their add-ons from the rows just written; checkAddTariff
            // then marks the active ones.
            initMyTariffs();
            checkAddTariff();
        } while (!minute.equals(hhmm(0)));
        // Window 1 starts at the next minute, so now lies just outside it.
        assertFalse(add_tariffs.get(0).isActive());
        // Window 2 wraps past midnight from now+60 to now-60, covering every minute except the two
        // hours around now.
        assertFalse(add_tariffs.get(1).isActive());
        // Window 3 runs from now+120 round to now+60, wraps too and holds now.
        assertTrue(add_tariffs.get(2).isActive());
        // the first active one is taken; later ones are not looked at
        assertEquals(3, current_tariff_add.getId());
        // Window 4 holds now, yet it stays unmarked.
        assertFalse(add_tariffs.get(3).isActive());
    }

    @Test
    public void areaIsTheOuterRingLatitudeFirst() {
        // an L with its notch at the north-east; the second ring (a hole) is ignored
        String l = "[[[0,0],[0,4],[2,4],[2,2],[4,2],[4,0]],[[1,1],[1,1.5],[1.5,1.5],[1.5,1]]]";
        // (1.2, 1.2) lies in the second ring and still counts as inside, since only the outer ring
        // is used.
        assertTrue(isInside(l, new Point(1, 3)) && isInside(l, new Point(3, 1)) && isInside(l, new Point(1.2, 1.2)));
        // (3, 3) sits in the notch and (5, 1) lies past the edge; assertFalse over || needs both
        // to be false.
        assertFalse(isInside(l, new Point(3, 3)) || isInside(l, new Point(5, 1)));
        // [lat, lng]: the strip 0..1 north, 0..4 east
        assertTrue(isInside("[[[0,0],[0,4],[1,4],[1,0]]]", new Point(0.5, 3)));
        // Empty text and an unclosed ring both give false instead of throwing.
        assertFalse(isInside("", new Point(1, 1)) || isInside("[[[0,0],[0,4]", new Point(1, 1)));
    }
}
