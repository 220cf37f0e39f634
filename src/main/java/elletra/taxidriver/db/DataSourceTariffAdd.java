/*
 * Reads every row of tariff_add into ObjectTarifAdd objects, ordered by id. open() must run first,
 * and the start and end times are kept as the stored text without parsing.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.objects.ObjectTarifAdd;

import java.util.ArrayList;

/**
 * Time-of-day add-on tariffs (table tariff_add), written by the configuration download and only
 * read here.
 */
public class DataSourceTariffAdd {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceTariffAdd(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }

    public ArrayList<ObjectTarifAdd> getAllAddTarif() {
        ArrayList<ObjectTarifAdd> list = new ArrayList<>();
        // Ordered by id; an empty table gives an empty list rather than null.
        Cursor cursor = database.query("tariff_add", null, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            list.add(cursorToObjectTarifAdd(cursor));
        }
        cursor.close();
        return list;
    }

    private ObjectTarifAdd cursorToObjectTarifAdd(Cursor cursor) {
        ObjectTarifAdd add = new ObjectTarifAdd();
        add.setId(DBHelper.getInt(cursor, "id"));
        // tariff_id links the add-on to a tariff; nothing here checks that the tariff exists.
        add.setTariff_id(DBHelper.getInt(cursor, "tariff_id"));
        add.setName(DBHelper.getString(cursor, "name"));
        add.setStart_time(DBHelper.getString(cursor, "start_time"));
        add.setEnd_time(DBHelper.getString(cursor, "end_time"));
        return add;
    }
}
