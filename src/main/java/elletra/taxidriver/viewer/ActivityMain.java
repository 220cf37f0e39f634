/*
 * Main screen that ties the layout to the shared state in VarApplication and to
 * NotificationService. onCreate sets instance, wires the tab buttons, builds the five holders and
 * the list adapters, and draws the current state. Only then does it start the service, whose start
 * broadcast in turn starts the socket connection. Each ABR_ override calls super first, then
 * redraws from VarApplication or the saved settings the part that broadcast concerns. The holders
 * are static fields, so other classes reach them through the class; each onCreate replaces them
 * with ones bound to the newest screen.
 */
package elletra.taxidriver.viewer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import elletra.economl.viewer.R;
import elletra.taxidriver.array_adapters.ArrayAdapterListCars;
import elletra.taxidriver.array_adapters.ArrayAdapterListHistory;
import elletra.taxidriver.array_adapters.ArrayAdapterListHistoryStatistics;
import elletra.taxidriver.array_adapters.ArrayAdapterListOrder;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NetworkDCC;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectCar;
import elletra.taxidriver.objects.ObjectModel;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The launcher screen. It starts NotificationService, shows the current order with its buttons and
 * one panel at a time (orders, taxometer, parks, chat, history, cars), and turns the broadcasts of
 * BaseActivity into visible changes. The holders own their parts of the layout.
 */
public class ActivityMain extends BaseActivity {

    /**
     * Ties requestLocationPermissions to onRequestPermissionsResult; results carrying any other
     * code are ignored.
     */
    private static final int REQUEST_LOCATION = 1;

    // Set in onCreate, before the service is started: its onCreate asks for the permissions here.
    private static ActivityMain instance;
    // True between onResume and onPause; the service opens screens itself while this is false.
    public static boolean isVisible = false;

    public static HolderTaxometer holderTaxometer;
    public static HolderButtons holderButtons;
    public static HolderParks holderParks;
    public static HolderChat holderChat;
    public static HolderCheck holderCheck;

    private TextView textOrder, textBalance, textHistory;
    private ListView listCars;
    private ArrayAdapterListOrder adapterOnline, adapterOntime, adapterQueue;
    private ArrayAdapterListHistory adapterHistory;
    private ArrayAdapterListHistoryStatistics adapterStatistics;
    /**
     * showPanel compares view ids rather than positions, so the order of this array does not
     * matter.
     */
    private View[] panels;

    /**
     * Null until the first onCreate has run.
     */
    public static ActivityMain getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        updateTitle();

        textOrder = findViewById(R.id.textOrder);
        textBalance = findViewById(R.id.textBalance);
        textHistory = findViewById(R.id.textHistory);
        listCars = findViewById(R.id.listCars);
        panels = new View[]{findViewById(R.id.layoutOrders), findViewById(R.id.layoutTaxometer),
                findViewById(R.id.layoutParks), findViewById(R.id.layoutChat),
                findViewById(R.id.layoutHistory), findViewById(R.id.layoutCars)};
        // Four panels switch on a plain tab; chat and history get their own listeners because they
        // do more than switch panels.
        tab(R.id.btnTabOrders, R.id.layoutOrders);
        tab(R.id.btnTabTaxometer, R.id.layoutTaxometer);
        tab(R.id.btnTabParks, R.id.layoutParks);
        tab(R.id.btnTabCars, R.id.layoutCars);
        findViewById(R.id.btnTabChat).setOnClickListener(v -> holderChat.show());
        // Opening the history asks the server for it; the lists fill on HISTORY_CHANGE and
        // HISTORY_STATISTICS_CHANGE.
        findViewById(R.id.btnTabHistory).setOnClickListener(v -> {
            showPanel(R.id.layoutHistory);
            // client_id falls back to 0 when it is not saved; "day" is the period asked for.
            NotificationService.getHistory(VarApplication.ds_main_settings.getConf("client_id", 0), "day");
            NotificationService.getHistoryStatistics(VarApplication.ds_main_settings.getConf("client_id", 0));
        });

        // The holders look up their views in their constructors, so they must be built after
        // setContentView. They must also be built before showOrder, which calls holderButtons.
        holderTaxometer = new HolderTaxometer(this);
        holderButtons = new HolderButtons(this);
        holderParks = new HolderParks(this);
        holderChat = new HolderChat(this);
        holderCheck = new HolderCheck(this);

        // Lists are drawn from copies, refreshed on the main thread by the broadcasts below.
        adapterOnline = new ArrayAdapterListOrder(this, new ArrayList<>());
        adapterOntime = new ArrayAdapterListOrder(this, new ArrayList<>());
        adapterQueue = new ArrayAdapterListOrder(this, new ArrayList<>());
        adapterHistory = new ArrayAdapterListHistory(this, R.layout.fragment_order, new ArrayList<>());
        adapterStatistics = new ArrayAdapterListHistoryStatistics(this, R.layout.holder_history_statistics, new ArrayList<>());
        ListView listOnline = findViewById(R.id.listOnline);
        listOnline.setAdapter(adapterOnline);
        // Maps the tapped row to its order through the adapter, so the dialog gets the order as
        // drawn.
        listOnline.setOnItemClickListener((parent, view, position, id) -> openOrder(adapterOnline.getItem(position)));
        ListView listOntime = findViewById(R.id.listOntime);
        listOntime.setAdapter(adapterOntime);
        listOntime.setOnItemClickListener((parent, view, position, id) -> openOrder(adapterOntime.getItem(position)));
        ((ListView) findViewById(R.id.listQueue)).setAdapter(adapterQueue);
        ((ListView) findViewById(R.id.listHistory)).setAdapter(adapterHistory);
        ((ListView) findViewById(R.id.listHistoryStatistics)).setAdapter(adapterStatistics);
        // A tapped car becomes the driver's car.
        listCars.setOnItemClickListener((parent, view, position, id) -> {
            ObjectCar car = (ObjectCar) parent.getItemAtPosition(position);
            // The car id is kept as text and parsed for the emit, so an id that is not a number
            // throws here. It is saved under two keys, and showCars rebuilds the list so that the
            // new choice is marked.
            NotificationService.emit_set_car(Integer.parseInt(car.getId()));
            VarApplication.ds_main_settings.saveStr("car_id", car.getId());
            VarApplication.ds_main_settings.saveStr("selected_car_id", car.getId());
            showCars();
        });

        // First draw, from whatever VarApplication already holds before any broadcast comes in.
        showOrder();
        showOrders();
        showBalance();
        // Started last, so instance and the holders already exist when the service calls back into
        // this screen.
        startService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // need_update may have come while the screen was behind
        holderButtons.show(false);
    }

    @Override
    protected void onPause() {
        // Cleared before super so that the service stops relying on this screen as soon as it
        // leaves the front.
        isVisible = false;
        super.onPause();
    }

    public void requestLocationPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) return;
        // The service's GPS start checks for fine location itself.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                NotificationService.StartGPS();
                return;
            }
        }
    }

    // Shows one panel and hides the others.
    public void showPanel(int id) {
        // For example, showPanel(R.id.layoutHistory) shows the history and sets the other five to
        // GONE; an id not in panels hides all six.
        for (View panel : panels) panel.setVisibility(panel.getId() == id ? View.VISIBLE : View.GONE);
    }

    private void tab(int button, int panel) {
        findViewById(button).setOnClickListener(v -> showPanel(panel));
    }

    private void openOrder(ObjectModel order) {
        Intent intent = new Intent(this, ActivityDialog.class);
        // The order id defaults to 0 if the order has no "id"; the text is the order's toString().
        intent.putExtra("order_id", order.get_data("id", 0));
        intent.putExtra("text", order.toString());
        startActivity(intent);
    }

    // The current order and the order offered to the driver, if any.
    private void showOrder() {
        // A fixed placeholder text stands in when there is no lastOrder.
        String text = VarApplication.lastOrder != null ? VarApplication.lastOrder.toString() : "Нет заказа";
        // robo_event is added on its own line only when it is non-empty.
        if (VarApplication.lastOrder != null && !VarApplication.lastOrder.get_data("robo_event", "").equals("")) {
            text += "\n" + VarApplication.lastOrder.get_data("robo_event", "");
        }
        if (VarApplication.selectedOrder != null) text += "\nПредложен: " + VarApplication.selectedOrder;
        textOrder.setText(text);
        // The buttons depend on lastOrder, so they are redrawn each time the order text is.
        holderButtons.show(false);
    }

    private void showOrders() {
        // Each list is refilled from the values of its map, so the shown order follows that map's
        // iteration order.
        adapterOnline.clear();
        adapterOnline.addAll(VarApplication.orders_online.values());
        adapterOntime.clear();
        adapterOntime.addAll(VarApplication.orders_ontime.values());
        adapterQueue.clear();
        adapterQueue.addAll(VarApplication.orders_queue.values());
    }

    private void showBalance() {
        // The balance defaults to "0" and the currency to "", so with balance "250" and currency
        // "RUB" the label ends in "250 RUB".
        textBalance.setText("Баланс: " + VarApplication.ds_main_settings.getConf("balance", "0") + " "
                + VarApplication.ds_main_settings.getConf("currency", ""));
    }

    // A new adapter each time: it reads selected_car_id only when built.
    private void showCars() {
        // Built from a copy of carList, so later changes to carList do not show until the next
        // showCars.
        listCars.setAdapter(new ArrayAdapterListCars(this, R.layout.row_car, new ArrayList<>(VarApplication.carList)));
        showPanel(R.id.layoutCars);
    }

    @Override
    protected void ABR_ServiceStarted(Context _context, Intent intent) {
        super.ABR_ServiceStarted(_context, intent);
        // The socket is started only once the service reports that it is running.
        NotificationService.StartSIO();
    }

    @Override
    protected void ABR_Connect(Context _context, Intent intent) {
        super.ABR_Connect(_context, intent);
        updateTitle();
    }

    @Override
    protected void ABR_Disconnect(Context _context, Intent intent) {
        super.ABR_Disconnect(_context, intent);
        updateTitle();
    }

    @Override
    protected void ABR_GpsEnable(Context _context, Intent intent) {
        super.ABR_GpsEnable(_context, intent);
        updateTitle();
    }

    @Override
    protected void ABR_GpsDisable(Context _context, Intent intent) {
        super.ABR_GpsDisable(_context, intent);
        updateTitle();
    }

    @Override
    protected void ABR_GpsLocation(Context _context, Intent intent) {
        super.ABR_GpsLocation(_context, intent);
        updateTitle();
        // The taxometer is redrawn on every location fix, not only the title.
        holderTaxometer.update();
    }

    @Override
    protected void ABR_Park(Context _context, Intent intent) {
        super.ABR_Park(_context, intent);
        updateTitle();
        // The parks list is redrawn along with the title, since both show park state.
        holderParks.update();
    }

    @Override
    protected void ABR_OrderStatus(Context _context, Intent intent) {
        super.ABR_OrderStatus(_context, intent);
        showOrder();
    }

    // The service opens the dialog itself while this screen is not visible.
    @Override
    protected void ABR_Online(Context _context, Intent intent) {
        super.ABR_Online(_context, intent);
        if (!isVisible) return;
        Intent dialog = new Intent(this, ActivityDialog.class);
        // The broadcast's "order_text" extra is passed on as "text", which is the name
        // ActivityDialog reads.
        dialog.putExtra("order_id", intent.getIntExtra("order_id", 0));
        dialog.putExtra("text", intent.getStringExtra("order_text"));
        startActivity(dialog);
    }

    @Override
    protected void ABR_Update_Orders_Online(Context _context, Intent intent) {
        super.ABR_Update_Orders_Online(_context, intent);
        showOrders();
        ((TextView) findViewById(R.id.textOnlineOrders)).setText("Онлайн заказы: " + intent.getStringExtra("count"));
    }

    @Override
    protected void ABR_Update_Orders_Queue(Context _context, Intent intent) {
        super.ABR_Update_Orders_Queue(_context, intent);
        // showOrders refills all three lists, so a queue change also redraws the online and
        // on-time lists.
        showOrders();
    }

    // error_type "1" asks for a dialog; anything else is a short message.
    @Override
    protected void ABR_Message(Context _context, Intent intent) {
        super.ABR_Message(_context, intent);
        String title = VarApplication.ds_main_settings.getConf("error_title", "");
        String msg = VarApplication.ds_main_settings.getConf("error_msg", "");
        // error_type defaults to "0", so a missing type gives the short message.
        if (VarApplication.ds_main_settings.getConf("error_type", "0").equals("1")) {
            showMessageEx(title, msg);
        } else {
            showMessage(title + "\n" + msg);
        }
    }

    @Override
    protected void ABR_InfoChatDispetcher(Context _context, Intent intent) {
        super.ABR_InfoChatDispetcher(_context, intent);
        showMessage(intent.getStringExtra("text"));
    }

    @Override
    protected void ABR_TechState(Context _context, Intent intent) {
        super.ABR_TechState(_context, intent);
        showMessage(VarApplication.ds_main_settings.getConf("tech_state", ""));
    }

    @Override
    protected void ABR_InfoMytarif(Context _context, Intent intent) {
        super.ABR_InfoMytarif(_context, intent);
        showMessage(intent.getStringExtra("tariff"));
    }

    @Override
    protected void ABR_GeoPosition(Context _context, Intent intent) {
        super.ABR_GeoPosition(_context, intent);
        showMessage(intent.getStringExtra("position"));
    }

    @Override
    protected void ABR_InfoTaxometer(Context _context, Intent intent) {
        super.ABR_InfoTaxometer(_context, intent);
        // Sent on a tariff change and on start, pause and stop: the add-on of the hour is checked then
        VarApplication.checkAddTariff();
        holderTaxometer.update();
    }

    @Override
    protected void ABR_TarifChange(Context _context, Intent intent) {
        super.ABR_TarifChange(_context, intent);
        holderTaxometer.update();
    }

    @Override
    protected void ABR_UpdateZones(Context _context, Intent intent) {
        super.ABR_UpdateZones(_context, intent);
        holderTaxometer.update();
    }

    // The lists and the mail icon of the title.
    @Override
    protected void ABR_UpdateChat(Context _context, Intent intent) {
        super.ABR_UpdateChat(_context, intent);
        holderChat.update();
        updateTitle();
    }

    // temp_park is the park tapped in the parks list; its stock holds the cars in its queue.
    @Override
    protected void ABR_StartViewPark(Context _context, Intent intent) {
        super.ABR_StartViewPark(_context, intent);
        String stock = VarApplication.temp_park.getStock();
        String cars = "";
        try {
            // Stock is "" or a JSON array of cars, each with its label in "p".
            JSONArray queue = new JSONArray(stock.equals("") ? "[]" : stock);
            for (int i = 0; i < queue.length(); i++) {
                // For example, stock [{"p":"A1"},{"p":"B2"}] gives "1. A1" and "2. B2" on separate
                // lines; a car without "p" adds an empty label.
                cars += (i + 1) + ". " + queue.getJSONObject(i).optString("p") + "\n";
            }
        } catch (Exception e) {
            // On malformed JSON the lines built so far are kept; if there are none, the
            // empty-queue text is shown.
            e.printStackTrace();
        }
        showMessageEx(VarApplication.temp_park.getName(), cars.equals("") ? "Очередь пуста" : cars);
    }

    @Override
    protected void ABR_NeedCarSelect(Context _context, Intent intent) {
        super.ABR_NeedCarSelect(_context, intent);
        // Asks the server for the driver's data with no parameters. showCars draws the list
        // already held, and ABR_DriverGet redraws it.
        NetworkDCC.api("driver_get", null);
        showCars();
    }

    @Override
    protected void ABR_DriverGet(Context _context, Intent intent) {
        super.ABR_DriverGet(_context, intent);
        showCars();
    }

    @Override
    protected void ABR_HistoryChange(Context _context, Intent intent) {
        super.ABR_HistoryChange(_context, intent);
        // Both the text and the list read VarApplication fields that the service fills before
        // broadcasting.
        textHistory.setText(VarApplication.showHistoryText);
        adapterHistory.clear();
        adapterHistory.addAll(VarApplication.showHistory);
    }

    @Override
    protected void ABR_HistoryStatisticsChange(Context _context, Intent intent) {
        super.ABR_HistoryStatisticsChange(_context, intent);
        adapterStatistics.clear();
        // Statistics come in their own broadcast, separate from the history list, so each list is
        // refilled on its own.
        adapterStatistics.addAll(VarApplication.showHistoryStatistics);
    }

    @Override
    protected void ABR_BalanceChange(Context _context, Intent intent) {
        super.ABR_BalanceChange(_context, intent);
        showBalance();
    }
}
