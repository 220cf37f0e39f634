/*
 * Keeps the app's settings as text rows keyed by name in the settings table. VarApplication.conf
 * is an in-memory copy: loadAll fills it and saveStr updates it. open() must run before any other
 * call, and every getConf reads the table through get(), not the in-memory copy.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.main.VarApplication;

/**
 * Settings as text in a key/value table. The typed getConf overloads parse the stored text and
 * give the default when the key is missing or does not parse. saveStr stores text and keeps
 * VarApplication.conf in step.
 */
public class DataSourceMainSettings {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceMainSettings(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }

    // Fills VarApplication.conf with every stored setting.
    public void loadAll() {
        Cursor cursor = database.query("settings", new String[]{"name", "value"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // A NULL value is put into conf as "", so the copy never holds null for a key that
            // exists.
            VarApplication.conf.put(cursor.getString(0), cursor.getString(1) == null ? "" : cursor.getString(1));
        }
        cursor.close();
    }

    // The stored text, or null when the key is missing.
    private String get(String key) {
        Cursor cursor = database.query("settings", new String[]{"value"}, "name = ?", new String[]{key}, null, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    public String getConf(String key, String def) {
        String value = get(key);
        // A stored empty string is returned as is; only a missing key gives def.
        return value == null ? def : value;
    }

    public int getConf(String key, int def) {
        try {
            // For a missing key, get returns null and trim throws, and the catch turns that into
            // def, as it does for unparsable text: " 42 " gives 42, and "4.5" gives def.
            return Integer.parseInt(get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public float getConf(String key, float def) {
        try {
            // A comma is read as the decimal point, so "3,5" gives 3.5.
            return Float.parseFloat(get(key).trim().replace(",", "."));
        } catch (Exception e) {
            return def;
        }
    }

    // "true"/"1" are true and "false"/"0" false; anything else gives def.
    public boolean getConf(String key, boolean def) {
        String value = get(key);
        if (value == null) return def;
        value = value.trim();
        // Case is ignored only for the words: "TRUE" is true, while "yes" or "2" give def.
        if (value.equalsIgnoreCase("true") || value.equals("1")) return true;
        if (value.equalsIgnoreCase("false") || value.equals("0")) return false;
        return def;
    }

    public void saveStr(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);
        // name is the primary key, so saving an existing key replaces its row instead of adding
        // one.
        database.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // conf is put after the write, so both hold the same text for this key.
        VarApplication.conf.put(key, value);
    }

    public void saveStr(String key, int value) {
        saveStr(key, String.valueOf(value));
    }

    public void saveStr(String key, boolean value) {
        // Stores "true" or "false", which getConf(key, boolean) reads back.
        saveStr(key, String.valueOf(value));
    }

    public void saveStr(String key, double value) {
        // Stores Java's decimal form, so 2.0 becomes "2.0": getConf(key, float) reads it back, but
        // getConf(key, int) gives def for it.
        saveStr(key, String.valueOf(value));
    }
}
