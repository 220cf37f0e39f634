/*
 * Writes GPS fixes into the points table and reads them back, either as map points or as speed
 * figures. A read selects one segment by its local track id or a whole section by its system track
 * id. open() must be called first, since every method uses the database it sets. The public
 * readers all go through two helpers: one lists coordinates in insert order, the other runs a
 * single SQL aggregate.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * GPS points, keyed by the local id of their segment (track_id) and by the system track id that
 * the segments of one section share. Speeds are stored in km/h.
 */
public class DataSourceGPSPoints {
    private final Context context;
    private SQLiteDatabase database;

    public DataSourceGPSPoints(Context context) {
        this.context = context;
    }

    public void open() {
        database = DBHelper.get(context).getWritableDatabase();
    }

    public void createPoint(long trackId, String systemTrackId, Location location) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("system_track_id", systemTrackId);
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        // Location speed is in metres per second; multiplying by 3.6 gives km/h, rounded to a
        // whole number, so 12.5 m/s is stored as 45.
        values.put("speed", Math.round(location.getSpeed() * 3.6f));
        database.insert("points", null, values);
    }

    // The points of one segment, in the order they were written.
    public ArrayList<GeoPoint> getPoints(long trackId) {
        return points("track_id = ?", String.valueOf(trackId));
    }

    // The points of every segment of a section, in the order they were written.
    public ArrayList<GeoPoint> getTrackPoints(String systemTrackId) {
        return points("system_track_id = ?", systemTrackId);
    }

    public int getMaxSpeed(long trackId) {
        return (int) number("MAX(speed)", "track_id = ?", String.valueOf(trackId));
    }

    public double getSpeedAvg(long trackId) {
        return number("AVG(speed)", "track_id = ?", String.valueOf(trackId));
    }

    public int getTrackMaxSpeed(String systemTrackId) {
        return (int) number("MAX(speed)", "system_track_id = ?", systemTrackId);
    }

    public double getTrackSpeedAvg(String systemTrackId) {
        return number("AVG(speed)", "system_track_id = ?", systemTrackId);
    }

    // Deletes the points of one segment.
    public void deleteTracker(long trackId) {
        database.delete("points", "track_id = ?", new String[]{String.valueOf(trackId)});
    }

    // Deletes the points of a whole section.
    public void deleteTrack(String systemTrackId) {
        database.delete("points", "system_track_id = ?", new String[]{systemTrackId});
    }

    private ArrayList<GeoPoint> points(String selection, String arg) {
        ArrayList<GeoPoint> list = new ArrayList<>();
        // Ordering by the autoincrement id is what gives insert order; the coordinates come back
        // by position, latitude first.
        Cursor cursor = database.query("points", new String[]{"latitude", "longitude"}, selection, new String[]{arg}, null, null, "id");
        while (cursor.moveToNext()) {
            list.add(new GeoPoint(cursor.getDouble(0), cursor.getDouble(1)));
        }
        cursor.close();
        return list;
    }

    // An aggregate over the selected points; 0 when there are none.
    private double number(String aggregate, String selection, String arg) {
        // Only the fixed aggregate and selection strings from this class are concatenated; the id
        // itself is bound as an argument.
        Cursor cursor = database.rawQuery("SELECT " + aggregate + " FROM points WHERE " + selection, new String[]{arg});
        // MAX and AVG over no rows still return one row holding NULL, and getDouble reads that as
        // 0, so an empty segment gives 0. AVG of speeds 30 and 45 gives 37.5, while the MAX
        // callers' cast to int loses nothing because stored speeds are whole numbers.
        double value = cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        cursor.close();
        return value;
    }
}
