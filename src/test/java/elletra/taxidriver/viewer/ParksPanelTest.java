/*
 * Runs the main screen against a DispatchServer on a free port and checks it through its views.
 * setUp writes the login settings, seeds three parks in two cities into the database and into
 * VarApplication's static lists, launches the app through Host, and waits until it has joined the
 * socket. The tests click tabs and rows, push socket events or queue cars on the server, then poll
 * with runUntil until the views show the result, because the app handles socket events on its own
 * threads. tearDown stops host then server and resets the static VarApplication state the test and
 * the connection changed.
 */
package elletra.taxidriver.viewer;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.db.DBHelper;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.ParkQueueTest;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.standin.DispatchServer;
import elletra.taxidriver.standin.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The parks panel and the car selection of the main screen, through the running app and the
// dispatch stand-in.
@RunWith(RobolectricTestRunner.class)
public class ParksPanelTest {

    private DispatchServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the connector pick a free port, and Host.login stores server.port(), so
        // login must come after start(): only a started connector has a real local port.
        server = new DispatchServer(0).start();
        Host.login(server);
        // What the configuration download leaves: cities 1 and 2 with their parks; mob_whoonqueue on
        SQLiteDatabase db = DBHelper.get(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The third argument matches the city the test expects: city 1 lists P1 and P2, city 2
        // lists P3. The jparks payload below is keyed by 5 and 6, the second arguments of P1 and
        // P2.
        db.insert("parks", null, ParkQueueTest.park(1, 5, 1, "P1"));
        db.insert("parks", null, ParkQueueTest.park(2, 6, 1, "P2"));
        db.insert("parks", null, ParkQueueTest.park(3, 7, 2, "P3"));
        // The static list is refreshed only after all three inserts, so that it holds every seeded
        // park before the app launches.
        VarApplication.all_parks = VarApplication.ds_parks.getAllParks();
        VarApplication.cities.add(city(1, "Город"));
        VarApplication.cities.add(city(2, "Посёлок"));
        VarApplication.ds_main_settings.saveStr("mob_whoonqueue", "1");
        // The app starts only after every setting above is written, so it connects with them on
        // its first run.
        host = new Host().start();
        // server.emit sends on the socket that connected, so setUp fails here if the app never
        // joins, not later inside a test.
        assertTrue("joined", host.joined());
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        server.stop();
        // These lists are static and outlive the test, so the next setUp's two cities and the
        // penalty test's car list start from empty.
        VarApplication.cities.clear();
        VarApplication.carList.clear();
        VarApplication.inQueueID = 0;
        VarApplication.SERVER = 0;   // left at 1 by the connection
    }

    private static ObjectModel city(int id, String name) {
        ObjectModel m = new ObjectModel();
        m.set_data("id", id);
        m.set_data("name", name);
        return m;
    }

    /**
     * Each call builds a fresh row from the adapter with no recycled view, so it shows the
     * adapter's data at the moment of the call; that is what lets runUntil poll a row for a
     * change.
     */
    private View row(int list, int position) {
        ListView view = host.main.get().findViewById(list);
        return view.getAdapter().getView(position, null, view);
    }

    /**
     * A list that has never been filled has no adapter, so it counts as 0 rather than throwing.
     */
    private int count(int list) {
        ListView view = host.main.get().findViewById(list);
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    @Test
    public void parksPanelShowsCitiesParksAndQueues() throws Exception {
        host.main.get().findViewById(R.id.btnTabParks).performClick();
        assertEquals(View.VISIBLE, host.main.get().findViewById(R.id.layoutParks).getVisibility());
        // The two cities added in setUp.
        assertEquals(2, count(R.id.listCities));
        ((TextView) row(R.id.listCities, 0).findViewById(R.id.city_name)).performClick();
        // Clicking the name in city row 0 selects city 1, and the park list then shows its two
        // parks, P1 and P2.
        assertEquals(1, ActivityMain.holderParks.current_city_id);
        assertEquals(2, count(R.id.listParks));

        // Key 5 gets two cars, in order A30 then A12. Car 12 and plate A12 are the car_id and
        // account_title Host.login wrote. Key 6 gets an empty queue.
        server.emit("jparks", ParkQueueTest.pack("{\"5\":[{\"i\":30,\"c\":\"1\",\"p\":\"A30\",\"t\":\"4\",\"s\":\"1\"},"
                + "{\"i\":12,\"c\":\"1\",\"p\":\"A12\",\"t\":\"2\",\"s\":\"1\"}],\"6\":[]}"));
        // The header becomes the park name plus its queue length, "P1" with 2 cars giving "P1
        // (2)". The event is handled off the main thread, so the test polls for up to 15 s.
        assertTrue(host.runUntil(() -> ((TextView) row(R.id.listParks, 0).findViewById(R.id.park)).getText().toString().equals("P1 (2)"), 15000));
        View p1 = row(R.id.listParks, 0);
        LinearLayout queue = p1.findViewById(R.id.queue);
        assertEquals(2, queue.getChildCount());
        // A car that is not the driver's own keeps black text. The second child is car 12, the
        // logged-in car, hence yellow.
        assertEquals(Color.BLACK, ((TextView) queue.getChildAt(0)).getCurrentTextColor());
        assertEquals("own car", Color.YELLOW, ((TextView) queue.getChildAt(1)).getCurrentTextColor());

        ((TextView) row(R.id.listCities, 1).findViewById(R.id.city_name)).performClick();
        // City 2's only park is P3, and no queue was sent for it, so it shows a count of 0.
        assertEquals("P3 (0)", ((TextView) row(R.id.listParks, 0).findViewById(R.id.park)).getText().toString());
        ((TextView) row(R.id.listCities, 0).findViewById(R.id.city_name)).performClick();
        // City 1 is selected again so that row 0 is P1 before its queue strip is tapped.
        row(R.id.listParks, 0).findViewById(R.id.queue).performClick();
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("P1", shadowOf(dialog).getTitle().toString());
        // The dialog lists the plates numbered in queue order, one per line, each ending in a
        // newline.
        assertEquals("1. A30\n2. A12\n", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void carSelectionListsTheCarsAndSetsTheTapped() throws Exception {
        // Car 12 is the car Host.login stored. Car 14 has status 4 and a cause, so its row should
        // show the penalty label and the cause text.
        server.addCar(new JSONObject("{\"id\":\"12\",\"ch\":\"1\",\"poz\":\"3\",\"status\":\"1\",\"cause\":\"\",\"carnr\":\"А123АА\",\"mark\":\"Lada\",\"model\":\"Vesta\"}"));
        server.addCar(new JSONObject("{\"id\":\"14\",\"ch\":\"1\",\"poz\":\"4\",\"status\":\"4\",\"cause\":\"Опоздание\",\"carnr\":\"В456ВВ\",\"mark\":\"Kia\",\"model\":\"Rio\"}"));
        // This event makes the app fetch the cars over HTTPS. The server answers
        // /api/driver/driver_get with the two cars added above.
        server.emit("need_car_select");
        assertTrue(host.runUntil(() -> count(R.id.listCars) == 2, 30000));
        assertEquals(1, server.received("/api/driver/driver_get").size());
        assertEquals(View.VISIBLE, host.main.get().findViewById(R.id.layoutCars).getVisibility());
        View second = row(R.id.listCars, 1);
        assertEquals("В456ВВ", ((TextView) second.findViewById(R.id.carnr)).getText().toString());
        assertEquals("Оштрафован", ((TextView) second.findViewById(R.id.status)).getText().toString());
        assertEquals("Опоздание", ((TextView) second.findViewById(R.id.cause)).getText().toString());

        ListView cars = host.main.get().findViewById(R.id.listCars);
        cars.performItemClick(second, 1, 1);
        // await takes the first driver_set_car not taken before. The app must send the id as the
        // number 14, since it is compared with a boxed Integer.
        assertEquals(14, server.await("driver_set_car", 30000)[0]);
        // After the tap, both settings hold the id as the string "14".
        assertEquals("14", VarApplication.ds_main_settings.getConf("car_id", ""));
        assertEquals("14", VarApplication.ds_main_settings.getConf("selected_car_id", ""));

        // a penalty asks for the cars again and shows them
        host.main.get().showPanel(R.id.layoutOrders);
        VarApplication.carList.clear();
        server.emit("driver_penalty");
        assertTrue(host.runUntil(() -> host.main.get().findViewById(R.id.layoutCars).getVisibility() == View.VISIBLE
                && count(R.id.listCars) == 2, 30000));
        // More than one request, because the first driver_get came from need_car_select.
        assertTrue(server.received("/api/driver/driver_get").size() > 1);
    }
}
