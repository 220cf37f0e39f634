/*
 * Reads tariffs from the tariffs table into ObjectTarif objects, either the full list in display
 * order or one by its row id. open() must run first, and both readers map columns through
 * cursorToObjectTarif.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.objects.ObjectTarif;

import java.util.ArrayList;

/**
 * Tariffs (table tariffs), written by the configuration download and only read here.
 */
public class DataSourceTariffList {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceTariffList(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }

    public ArrayList<ObjectTarif> getAllTarif() {
        ArrayList<ObjectTarif> list = new ArrayList<>();
        // Sorted by position, with id breaking ties: positions 2, 1, 1 on ids 5, 7, 3 come back as
        // ids 3, 7, 5.
        Cursor cursor = database.query("tariffs", null, null, null, null, null, "position, id");
        while (cursor.moveToNext()) {
            list.add(cursorToObjectTarif(cursor));
        }
        cursor.close();
        return list;
    }

    // The tariff with this id, or null.
    public ObjectTarif getTarif(int tariffId) {
        // The lookup is by the row id column, not by tarif_id; id is the primary key, so at most
        // one row matches.
        Cursor cursor = database.query("tariffs", null, "id = ?", new String[]{String.valueOf(tariffId)}, null, null, "id", "1");
        ObjectTarif result = cursor.moveToFirst() ? cursorToObjectTarif(cursor) : null;
        cursor.close();
        return result;
    }

    private ObjectTarif cursorToObjectTarif(Cursor cursor) {
        ObjectTarif tarif = new ObjectTarif();
        // id is read as a long here, while getTarif takes an int id.
        tarif.setId(DBHelper.getLong(cursor, "id"));
        tarif.setName(DBHelper.getString(cursor, "name"));
        tarif.setCity_id(DBHelper.getInt(cursor, "city_id"));
        tarif.setType_id(DBHelper.getInt(cursor, "type_id"));
        tarif.setPosition(DBHelper.getInt(cursor, "position"));
        tarif.setFree_km(DBHelper.getDouble(cursor, "free_km"));
        tarif.setFree_wait_time(DBHelper.getInt(cursor, "free_wait_time"));
        tarif.setKm_cost(DBHelper.getDouble(cursor, "km_cost"));
        tarif.setMin_speed(DBHelper.getInt(cursor, "min_speed"));
        tarif.setPosadka_cost(DBHelper.getDouble(cursor, "posadka_cost"));
        tarif.setWait_time_cost(DBHelper.getDouble(cursor, "wait_time_cost"));
        tarif.setDef(DBHelper.getInt(cursor, "def"));
        tarif.setTarif_id(DBHelper.getInt(cursor, "tarif_id"));
        tarif.setGroup_id(DBHelper.getInt(cursor, "group_id"));
        // zagorod is read as an int like the other flags, with NULL giving 0.
        tarif.setZagorod(DBHelper.getInt(cursor, "zagorod"));
        return tarif;
    }
}
