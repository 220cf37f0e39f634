/*
 * Copies one car's JSON object into fixed string fields at construction and exposes them
 * read-only. NetworkDCC builds these from the cars array of a driver_get reply.
 */
package elletra.taxidriver.objects;

import org.json.JSONObject;

/**
 * A car of the driver, one element of the "cars" array of the dispatch server's driver_get reply.
 * All fields are text as the server sends them; a missing mark reads as "null".
 */
public class ObjectCar {
    private final String id;
    private final String ch;      // channel, "0" while the car waits for activation
    private final String poz;     // position in the channel
    private final String status;  // park status code "1".."10"
    private final String cause;   // shown for status "4"
    private final String carnr;
    private final String mark;
    private final String model;

    public ObjectCar(JSONObject car) {
        // optString turns a present non-string value into its text (5 becomes "5") and a missing
        // key into "", so these fields are not null.
        id = car.optString("id");
        // A missing ch defaults to "0", the waiting-for-activation value, rather than "".
        ch = car.optString("ch", "0");
        poz = car.optString("poz");
        status = car.optString("status");
        cause = car.optString("cause");
        carnr = car.optString("carnr");
        // The fallback is the text "null", not a null reference, so getMark never returns null.
        mark = car.optString("mark", "null");
        model = car.optString("model");
    }

    public String getId() {
        return id;
    }

    public String getCh() {
        return ch;
    }

    public String getPoz() {
        return poz;
    }

    public String getStatus() {
        return status;
    }

    public String getCause() {
        return cause;
    }

    public String getCarnr() {
        return carnr;
    }

    public String getMark() {
        return mark;
    }

    public String getModel() {
        return model;
    }
}
