/*
 * Saves ObjectModels as JSON text in the objects table and rebuilds models from that text when
 * reading. Each row is keyed by a group name together with the model's "id" value. Adding,
 * updating and deleting all find the row by that key, so a model must keep its id between calls.
 * open() must run first.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.objects.ObjectModel;

import java.util.ArrayList;
import java.util.List;

/**
 * ObjectModels kept as JSON text under a group name ("last_order", "orders_queue") and the
 * model's "id". Adding a model with an id already stored in the group replaces it.
 */
public class DataSourceObject {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceObject(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }

    public void addObject(String group, ObjectModel model) {
        ContentValues values = new ContentValues();
        values.put("group_name", group);
        // A model without an id is keyed "0", so every such model in one group lands on the same
        // row and the last one added wins.
        values.put("id", model.get_data("id", "0"));
        values.put("data", model.to_json_str());
        // The key is the table's primary key, so REPLACE deletes the old row and inserts the new
        // one.
        database.insertWithOnConflict("objects", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateObject(String group, ObjectModel model) {
        ContentValues values = new ContentValues();
        values.put("data", model.to_json_str());
        // Only data changes; when no row has this key, nothing is written and no row is added.
        database.update("objects", values, "group_name = ? AND id = ?", new String[]{group, model.get_data("id", "0")});
    }

    public void deleteObject(String group, ObjectModel model) {
        database.delete("objects", "group_name = ? AND id = ?", new String[]{group, model.get_data("id", "0")});
    }

    // Null when the group holds no model with this id.
    public ObjectModel getObjects(String group, String id) {
        List<ObjectModel> list = query("group_name = ? AND id = ?", new String[]{group, id});
        // The key is the primary key, so at most one row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<ObjectModel> getAllObjects(String group) {
        return query("group_name = ?", new String[]{group});
    }

    private List<ObjectModel> query(String selection, String[] args) {
        List<ObjectModel> list = new ArrayList<>();
        // Rows come back in rowid order; a replaced model gets a new row, so it can move behind
        // models added after it.
        Cursor cursor = database.query("objects", new String[]{"data"}, selection, args, null, null, "rowid");
        while (cursor.moveToNext()) {
            ObjectModel model = new ObjectModel();
            // Each row becomes a fresh ObjectModel filled from the stored JSON text.
            model.add_json_str(cursor.getString(0));
            list.add(model);
        }
        cursor.close();
        return list;
    }
}
