/*
 * Reads rows of the parks table into ObjectPark objects, either all of them or the one with a
 * given server park id. open() must run first; both readers share cursorToObjectPark for the
 * column mapping.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.objects.ObjectPark;

import java.util.ArrayList;

/**
 * Parks (table parks), written by the configuration download and only read here.
 */
public class DataSourceParks {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceParks(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }

    public ArrayList<ObjectPark> getAllParks() {
        ArrayList<ObjectPark> list = new ArrayList<>();
        // Ordered by the local id; an empty table gives an empty list.
        Cursor cursor = database.query("parks", null, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            list.add(cursorToObjectPark(cursor));
        }
        cursor.close();
        return list;
    }

    // The park with this server park id, or null.
    public ObjectPark getPark(String parkId) {
        // With id order and limit 1, when several rows share a park_id, the one with the lowest id
        // is returned.
        Cursor cursor = database.query("parks", null, "park_id = ?", new String[]{parkId}, null, null, "id", "1");
        ObjectPark result = cursor.moveToFirst() ? cursorToObjectPark(cursor) : null;
        cursor.close();
        return result;
    }

    private ObjectPark cursorToObjectPark(Cursor cursor) {
        ObjectPark park = new ObjectPark();
        // NULL numbers read as 0 and NULL text as "" through the DBHelper readers.
        park.setId(DBHelper.getInt(cursor, "id"));
        park.setPark_id(DBHelper.getInt(cursor, "park_id"));
        park.setCity_id(DBHelper.getInt(cursor, "city_id"));
        park.setName(DBHelper.getString(cursor, "name"));
        park.setColor(DBHelper.getString(cursor, "color"));
        park.setArea(DBHelper.getString(cursor, "area"));
        return park;
    }
}
