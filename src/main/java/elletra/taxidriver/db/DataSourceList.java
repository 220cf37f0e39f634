/*
 * Opens the shared database for the list table; open() must run before database is used, and no
 * method here reads or writes the table.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Lists kept by name (table list). Nothing in the app reads or writes them yet.
 */
public class DataSourceList {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceList(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }
}
