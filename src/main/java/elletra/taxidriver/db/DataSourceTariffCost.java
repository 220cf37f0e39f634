/*
 * Reads tariff price rows from tariff_costs into ObjectTarifCost objects, selected by tariff id,
 * either all of them or only the first. open() must run first, and both readers map columns
 * through cursorToObjectTarifCost.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.objects.ObjectTarifCost;

import java.util.ArrayList;
import java.util.List;

/**
 * Tariff price rows (table tariff_costs), written by the configuration download and only read
 * here.
 */
public class DataSourceTariffCost {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceTariffCost(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }

    public List<ObjectTarifCost> getAllCostByTarif(int tariffId) {
        List<ObjectTarifCost> list = new ArrayList<>();
        // A tariff can have several price rows, for example one per park_id; they come back in id
        // order, and an unknown tariff gives an empty list.
        Cursor cursor = database.query("tariff_costs", null, "tariff_id = ?", new String[]{String.valueOf(tariffId)}, null, null, "id");
        while (cursor.moveToNext()) {
            list.add(cursorToObjectTarifCost(cursor));
        }
        cursor.close();
        return list;
    }

    // The first price row of the tariff with this id, or null.
    public ObjectTarifCost getTarif(String tariffId) {
        // park_id and def play no part in the choice: if this tariff has rows with ids 12 and 7,
        // the row with id 7 is returned.
        Cursor cursor = database.query("tariff_costs", null, "tariff_id = ?", new String[]{tariffId}, null, null, "id", "1");
        ObjectTarifCost result = cursor.moveToFirst() ? cursorToObjectTarifCost(cursor) : null;
        cursor.close();
        return result;
    }

    private ObjectTarifCost cursorToObjectTarifCost(Cursor cursor) {
        ObjectTarifCost cost = new ObjectTarifCost();
        cost.setId(DBHelper.getInt(cursor, "id"));
        cost.setTariff_id(DBHelper.getInt(cursor, "tariff_id"));
        cost.setPark_id(DBHelper.getInt(cursor, "park_id"));
        cost.setPosadka_cost(DBHelper.getDouble(cursor, "posadka_cost"));
        cost.setKm_cost(DBHelper.getDouble(cursor, "km_cost"));
        cost.setFree_km(DBHelper.getDouble(cursor, "free_km"));
        // Wait times, timeouts and speeds are read as whole numbers, and prices and kilometres as
        // decimals, matching the column types.
        cost.setFree_wait_time(DBHelper.getInt(cursor, "free_wait_time"));
        cost.setWait_time_cost(DBHelper.getDouble(cursor, "wait_time_cost"));
        cost.setWait_timeout(DBHelper.getInt(cursor, "wait_timeout"));
        cost.setMin_speed(DBHelper.getInt(cursor, "min_speed"));
        cost.setDef(DBHelper.getInt(cursor, "def"));
        return cost;
    }
}
