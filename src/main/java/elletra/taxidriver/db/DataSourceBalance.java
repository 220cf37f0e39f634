/*
 * Opens the shared database for the balance table; open() must run before database is used, and no
 * method here reads or writes the table.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Balance entries (table balance). Nothing in the app reads or writes them yet.
 */
public class DataSourceBalance {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceBalance(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }
}
