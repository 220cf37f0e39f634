/*
 * Reads the zones of one city from the zones table into ObjectZone objects, ordered by id. open()
 * must run first; a city with no zones gives an empty list.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.objects.ObjectZone;

import java.util.ArrayList;

/**
 * Zones (table zones), written by the configuration download and only read here.
 */
public class DataSourceZones {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceZones(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }

    public ArrayList<ObjectZone> getCityZones(int cityId) {
        ArrayList<ObjectZone> list = new ArrayList<>();
        // Zones of every park in the city are returned together; park_id is only copied onto each
        // object.
        Cursor cursor = database.query("zones", null, "city_id = ?", new String[]{String.valueOf(cityId)}, null, null, "id");
        while (cursor.moveToNext()) {
            list.add(cursorToObjectZone(cursor));
        }
        cursor.close();
        return list;
    }

    private ObjectZone cursorToObjectZone(Cursor cursor) {
        ObjectZone zone = new ObjectZone();
        zone.setId(DBHelper.getInt(cursor, "id"));
        zone.setPark_id(DBHelper.getInt(cursor, "park_id"));
        zone.setCity_id(DBHelper.getInt(cursor, "city_id"));
        zone.setName(DBHelper.getString(cursor, "name"));
        zone.setArea(DBHelper.getString(cursor, "area"));
        // add_summ is read as a decimal, with NULL giving 0.
        zone.setAdd_summ(DBHelper.getDouble(cursor, "add_summ"));
        return zone;
    }
}
