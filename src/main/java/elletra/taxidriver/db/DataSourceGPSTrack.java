/*
 * Stores the ObjectGPSTrack records of drives in the tracks table and reads them back. Each row's
 * sended state is what the other readers and deleters select on. A record is written whole by
 * createTrack or updateTrack through toValues and read back through cursorToTrack; the single-row
 * readers always return the newest matching row. open() must be called first. The id and counter
 * columns are never written from the object: SQLite assigns the id, and counter starts at its
 * default of 0 and changes only through inc_counter.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.objects.ObjectGPSTrack;

import java.util.ArrayList;

/**
 * Track records (ObjectGPSTrack), one row per segment or section. The sended column tells them
 * apart: 2 the open segment, 3 the open section, 0 waiting to be sent, 1 sent. counter counts
 * the send attempts.
 */
public class DataSourceGPSTrack {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceGPSTrack(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }

    // Stores the track and returns it read back with its new id. The tariff cost object is not a
    // column, so it is carried over to the returned object.
    public ObjectGPSTrack createTrack(ObjectGPSTrack track) {
        // toValues leaves out id, so insert assigns a fresh autoincrement id and returns it as the
        // new row id.
        long id = database.insert("tracks", null, toValues(track));
        // Reading the row back gives the caller an object carrying the assigned id, which
        // updateTrack and deleteTrack need later.
        ObjectGPSTrack created = getTrack("id = ?", new String[]{String.valueOf(id)});
        // cursorToTrack builds a fresh object without the tariff cost, so without this line the
        // returned track would lose it.
        created.setTarif_cost(track.getTarif_cost());
        return created;
    }

    // True when the track's row was found and written.
    public boolean updateTrack(ObjectGPSTrack track) {
        // Every column from toValues is overwritten, sended included, so a state change means
        // setting sended on the object before calling this; an id not in the table updates 0 rows
        // and gives false.
        return database.update("tracks", toValues(track), "id = ?", new String[]{String.valueOf(track.getId())}) > 0;
    }

    public void deleteTrack(long trackId) {
        database.delete("tracks", "id = ?", new String[]{String.valueOf(trackId)});
    }

    // Removes the tracks already sent (sended 1).
    public void deleteSendedTracks() {
        // Rows in states 0, 2 and 3 stay.
        database.delete("tracks", "sended = ?", new String[]{"1"});
    }

    public void inc_counter(String trackId) {
        // The increment runs in SQL, so it needs no read of the row first and touches no other
        // column; an id with no row changes nothing.
        database.execSQL("UPDATE tracks SET counter = counter + 1 WHERE id = ?", new Object[]{trackId});
    }

    // The newest open segment (sended 2), or null.
    public ObjectGPSTrack getLastTrack() {
        return getTrack("sended = ?", new String[]{"2"});
    }

    // The newest open section (sended 3), or null.
    public ObjectGPSTrack getLastSumTrack() {
        return getTrack("sended = ?", new String[]{"3"});
    }

    public ArrayList<ObjectGPSTrack> getAllTracks() {
        ArrayList<ObjectGPSTrack> tracks = new ArrayList<>();
        // Oldest first, by id; every state is included, open ones too.
        Cursor cursor = database.query("tracks", null, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            tracks.add(cursorToTrack(cursor));
        }
        cursor.close();
        return tracks;
    }

    private ObjectGPSTrack getTrack(String selection, String[] args) {
        // Ordering by id descending with limit 1 picks the matching row inserted last: of two open
        // segments with ids 4 and 9, it returns 9.
        Cursor cursor = database.query("tracks", null, selection, args, null, null, "id DESC", "1");
        // Null when nothing matches; the cursor is closed either way.
        ObjectGPSTrack track = cursor.moveToFirst() ? cursorToTrack(cursor) : null;
        cursor.close();
        return track;
    }

    private ContentValues toValues(ObjectGPSTrack track) {
        ContentValues values = new ContentValues();
        // The keys here must match the tracks columns in DBHelper, since a key for a missing
        // column makes the write fail.
        values.put("system_track_id", track.getSystem_track_id());
        values.put("track_status", track.getTrack_status());
        values.put("order_id", track.getOrder_id());
        values.put("order_status", track.getOrder_status());
        values.put("car_id", track.getCar_id());
        values.put("driver_id", track.getDriver_id());
        values.put("start_time", track.getStart_time());
        values.put("end_time", track.getEnd_time());
        values.put("speed_avg", track.getSpeed_avg());
        values.put("max_speed", track.getMax_speed());
        values.put("road_time", track.getRoad_time());
        values.put("wait_time", track.getWait_time());
        values.put("all_time", track.getAll_time());
        values.put("distance", track.getDistance());
        values.put("distance_gorod", track.getDistance_gorod());
        values.put("distance_zagorod", track.getDistance_zagorod());
        values.put("cost", track.getCost());
        values.put("cost_tax", track.getCost_tax());
        values.put("start_cost", track.getStart_cost());
        values.put("add_cost", track.getAdd_cost());
        values.put("road_cost", track.getRoad_cost());
        values.put("wait_cost", track.getWait_cost());
        values.put("zones_cost", track.getZones_cost());
        values.put("add_btn_cost", track.getAdd_btn_cost());
        values.put("back_cost", track.getBack_cost());
        values.put("action_cost", track.getAction_cost());
        values.put("bn_cost", track.getBn_cost());
        values.put("tarif_id", track.getTarif_id());
        values.put("tarif_cost_id", track.getTarif_cost_id());
        // sended carries the state that getLastTrack, getLastSumTrack and deleteSendedTracks
        // select on.
        values.put("sended", track.getSended());
        values.put("geometry", track.getGeometry());
        return values;
    }

    private ObjectGPSTrack cursorToTrack(Cursor cursor) {
        ObjectGPSTrack track = new ObjectGPSTrack();
        // counter is not read, so the object never carries the send-attempt count.
        track.setId(DBHelper.getLong(cursor, "id"));
        track.setSystem_track_id(DBHelper.getString(cursor, "system_track_id"));
        track.setTrack_status(DBHelper.getInt(cursor, "track_status"));
        track.setOrder_id(DBHelper.getInt(cursor, "order_id"));
        track.setOrder_status(DBHelper.getInt(cursor, "order_status"));
        track.setCar_id(DBHelper.getInt(cursor, "car_id"));
        track.setDriver_id(DBHelper.getInt(cursor, "driver_id"));
        track.setStart_time(DBHelper.getLong(cursor, "start_time"));
        track.setEnd_time(DBHelper.getLong(cursor, "end_time"));
        track.setSpeed_avg(DBHelper.getDouble(cursor, "speed_avg"));
        track.setMax_speed(DBHelper.getInt(cursor, "max_speed"));
        track.setRoad_time(DBHelper.getLong(cursor, "road_time"));
        track.setWait_time(DBHelper.getLong(cursor, "wait_time"));
        track.setAll_time(DBHelper.getLong(cursor, "all_time"));
        track.setDistance(DBHelper.getDouble(cursor, "distance"));
        track.setDistance_gorod(DBHelper.getDouble(cursor, "distance_gorod"));
        track.setDistance_zagorod(DBHelper.getDouble(cursor, "distance_zagorod"));
        track.setCost(DBHelper.getDouble(cursor, "cost"));
        track.setCost_tax(DBHelper.getDouble(cursor, "cost_tax"));
        track.setStart_cost(DBHelper.getDouble(cursor, "start_cost"));
        track.setAdd_cost(DBHelper.getDouble(cursor, "add_cost"));
        track.setRoad_cost(DBHelper.getDouble(cursor, "road_cost"));
        track.setWait_cost(DBHelper.getDouble(cursor, "wait_cost"));
        track.setZones_cost(DBHelper.getDouble(cursor, "zones_cost"));
        track.setAdd_btn_cost(DBHelper.getDouble(cursor, "add_btn_cost"));
        track.setBack_cost(DBHelper.getDouble(cursor, "back_cost"));
        track.setAction_cost(DBHelper.getDouble(cursor, "action_cost"));
        track.setBn_cost(DBHelper.getDouble(cursor, "bn_cost"));
        track.setTarif_id(DBHelper.getInt(cursor, "tarif_id"));
        track.setTarif_cost_id(DBHelper.getInt(cursor, "tarif_cost_id"));
        track.setSended(DBHelper.getInt(cursor, "sended"));
        // geometry is read directly rather than through DBHelper.getString, so a NULL stays null
        // here instead of becoming "".
        track.setGeometry(cursor.getString(cursor.getColumnIndexOrThrow("geometry")));
        return track;
    }
}
