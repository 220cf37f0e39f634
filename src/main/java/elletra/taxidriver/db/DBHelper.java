/*
 * Holds the single SQLite database and the schema it is created with. get() keeps one helper bound
 * to the application context, and each data source calls getWritableDatabase() on it, so all of
 * them share one connection. The static column readers let those classes turn cursor rows into
 * objects by column name.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's single SQLite database. Every data source opens it through get(), so all of them
 * share one connection. One table per data source.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "taxidriver.db";
    /**
     * onCreate runs only for a database file that does not exist yet, so an existing file keeps
     * the tables it was made with, whatever SCHEMA later says.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each statement runs once, in order, inside onCreate; the table and column names here are the
     * ones the data source classes query by name.
     */
    private static final String[] SCHEMA = {
            //DataSourceMainSettings
            "CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)",
            //DataSourceList
            "CREATE TABLE list (name TEXT, data TEXT)",
            //DataSourceBalance
            "CREATE TABLE balance (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, plus TEXT, minus TEXT, adres TEXT)",
            //DataSourceParks
            "CREATE TABLE parks (id INTEGER PRIMARY KEY, park_id INTEGER, city_id INTEGER, name TEXT,"
                    + " color TEXT, area TEXT)",
            //DataSourceZones
            "CREATE TABLE zones (id INTEGER PRIMARY KEY, park_id INTEGER, city_id INTEGER, name TEXT,"
                    + " area TEXT, add_summ REAL)",
            //DataSourceGPSTrack
            "CREATE TABLE tracks (id INTEGER PRIMARY KEY AUTOINCREMENT, system_track_id TEXT,"
                    + " track_status INTEGER, order_id INTEGER, order_status INTEGER, car_id INTEGER,"
                    + " driver_id INTEGER, start_time INTEGER, end_time INTEGER, speed_avg REAL,"
                    + " max_speed INTEGER, road_time INTEGER, wait_time INTEGER, all_time INTEGER,"
                    + " distance REAL, distance_gorod REAL, distance_zagorod REAL, cost REAL, cost_tax REAL,"
                    + " start_cost REAL, add_cost REAL, road_cost REAL, wait_cost REAL, zones_cost REAL,"
                    + " add_btn_cost REAL, back_cost REAL, action_cost REAL, bn_cost REAL, tarif_id INTEGER,"
                    + " tarif_cost_id INTEGER, sended INTEGER, geometry TEXT, counter INTEGER DEFAULT 0)",
            //DataSourceGPSPoints
            "CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER,"
                    + " system_track_id TEXT, latitude REAL, longitude REAL, speed INTEGER)",
            //DataSourceTariffCost
            "CREATE TABLE tariff_costs (id INTEGER PRIMARY KEY, tariff_id INTEGER, park_id INTEGER,"
                    + " posadka_cost REAL, km_cost REAL, free_km REAL, free_wait_time INTEGER,"
                    + " wait_time_cost REAL, wait_timeout INTEGER, min_speed INTEGER, def INTEGER)",
            //DataSourceTariffAdd
            "CREATE TABLE tariff_add (id INTEGER PRIMARY KEY, tariff_id INTEGER, name TEXT,"
                    + " start_time TEXT, end_time TEXT)",
            //DataSourceTariffList
            "CREATE TABLE tariffs (id INTEGER PRIMARY KEY, name TEXT, city_id INTEGER, type_id INTEGER,"
                    + " position INTEGER, free_km REAL, free_wait_time INTEGER, km_cost REAL, min_speed INTEGER,"
                    + " posadka_cost REAL, wait_time_cost REAL, def INTEGER, tarif_id INTEGER, group_id INTEGER,"
                    + " zagorod INTEGER)",
            //DataSourceObject
            "CREATE TABLE objects (group_name TEXT, id TEXT, data TEXT, PRIMARY KEY (group_name, id))"
    };

    /**
     * The shared helper; get() builds a new one only when called with a different application
     * context.
     */
    private static DBHelper instance;
    private final Context context;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // One helper per application context, so every data source writes through the same connection.
    public static synchronized DBHelper get(Context context) {
        // getApplicationContext() can return null for a context not attached to an application, so
        // the given context is used then; an Activity passed in still maps to the long-lived
        // application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The comparison is by identity, so calls from any Activity of the same app get the same
        // helper back.
        if (instance == null || instance.context != app) instance = new DBHelper(app);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if one statement throws, none of
        // the tables are kept.
        for (String sql : SCHEMA) db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Column readers by name; a NULL reads as 0 or "".
    static int getInt(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the
        // cursor, so every query passed here must select the columns asked for; a query with null
        // columns selects them all.
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    static double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    static String getString(Cursor c, String column) {
        // Cursor.getString gives null for a NULL cell; mapping it to "" lets callers use the text
        // without null checks.
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }
}
