/*
 * String map with typed readers. add_json copies JSON keys in as text and set_data puts single
 * values. The get_data overloads read values back as String, int or double with a fallback, and
 * to_json_str writes the map out. The LinkedHashMap keeps first-insertion order, so the output
 * lists keys in the order they first arrived.
 */
package elletra.taxidriver.objects;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A key/value record (orders, chat messages and groups, cars, cities, log lines). Values are kept
 * as text and converted on read; a missing key or a value that does not parse gives the default.
 */
public class ObjectModel {
    private final LinkedHashMap<String, String> data = new LinkedHashMap<>();

    // "" when the key is missing.
    public String get_data(String key) {
        return get_data(key, "");
    }

    public String get_data(String key, String def) {
        String value = data.get(key);
        return value == null ? def : value;
    }

    public int get_data(String key, int def) {
        try {
            // trim lets " 42 " read as 42. A missing key makes trim throw on null and falls to
            // def, and so does "4.5", which is not an int.
            return Integer.parseInt(data.get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    // A decimal comma is read as a dot: "12,5" gives 12.5.
    public double get_data(String key, double def) {
        try {
            // Only commas are replaced, so "1,234.5" becomes "1.234.5", fails to parse and gives
            // def.
            return Double.parseDouble(data.get(key).trim().replace(",", "."));
        } catch (Exception e) {
            return def;
        }
    }

    public void set_data(String key, String value) {
        // Overwriting a key keeps its original position in the order. A null value reads back
        // through get_data as the default.
        data.put(key, value);
    }

    public void set_data(String key, int value) {
        data.put(key, String.valueOf(value));
    }

    // Copies every key of the JSON text; false when the text is not a JSON object.
    public boolean add_json_str(String json) {
        // Keys already present are overwritten and the rest are kept, so successive calls merge
        // records.
        try {
            add_json(new JSONObject(json));
            return true;
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Copies every key of the object, nested values as their JSON text.
    public void add_json(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString stores numbers and booleans as their text (5 becomes "5"), which the typed
            // get_data readers parse back.
            data.put(key, json.optString(key));
        }
    }

    // The record as JSON text, as DataSourceObject stores it.
    public String to_json_str() {
        // Every value is written as a JSON string, so a number read in as 5 goes out as "5".
        return new JSONObject(data).toString();
    }

    // Order text: address, then cost, distance and status when the order has them.
    @Override
    public String toString() {
        // A missing address gives "", so the text then starts with a newline; an empty-string
        // value counts as missing for each of the three lines.
        String text = get_data("adres");
        if (!get_data("cost").equals("")) text += "\nСтоимость: " + get_data("cost");
        if (!get_data("distance").equals("")) text += "\nРасстояние: " + get_data("distance") + " км";
        if (!get_data("status").equals("")) text += "\nСтатус: " + get_data("status");
        return text;
    }
}
