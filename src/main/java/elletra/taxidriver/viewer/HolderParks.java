/*
 * Keeps two lists in step with VarApplication: all cities, and the parks of current_city_id. The
 * constructor binds both adapters to their ListViews and fills them once. After current_city_id
 * changes, update must be called to refill both lists.
 */
package elletra.taxidriver.viewer;

import android.widget.ListView;

import elletra.economl.viewer.R;
import elletra.taxidriver.array_adapters.ArrayAdapterListCities;
import elletra.taxidriver.array_adapters.ArrayAdapterListPark;
import elletra.taxidriver.main.VarApplication;

import java.util.ArrayList;

/**
 * The cities and the parks of the chosen city. A tapped city sets current_city_id and calls update
 * (ArrayAdapterListCities); a tapped park is shown on START_VIEW_PARK.
 */
public class HolderParks {
    /**
     * Starts at the GPS city, read once when the holder is created. Later GPS changes do not move
     * it.
     */
    public int current_city_id = VarApplication.gps_city_id;
    private final ArrayAdapterListCities cities;
    private final ArrayAdapterListPark parks;

    public HolderParks(ActivityMain a) {
        cities = new ArrayAdapterListCities(a, R.layout.city_layout, new ArrayList<>());
        parks = new ArrayAdapterListPark(a, R.layout.park_layout, new ArrayList<>());
        ((ListView) a.findViewById(R.id.listCities)).setAdapter(cities);
        ((ListView) a.findViewById(R.id.listParks)).setAdapter(parks);
        update();
    }

    /**
     * Both lists are cleared before being filled, so repeated calls replace the entries rather
     * than append to them.
     */
    public void update() {
        cities.clear();
        cities.addAll(VarApplication.cities);
        parks.clear();
        parks.addAll(VarApplication.getCityParks(current_city_id));
    }
}
