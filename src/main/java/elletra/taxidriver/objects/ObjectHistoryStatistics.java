/*
 * Holds one period's order count, cost and distance, filled from one element of a JSON reply by
 * add_data and read back through getters.
 */
package elletra.taxidriver.objects;

import org.json.JSONObject;

/**
 * Order statistics for one period, an element of the driver_history_statistics reply:
 * {"period":"...","count":N,"cost":X,"distance":Y} (cost in money, distance in km).
 */
public class ObjectHistoryStatistics {
    private String period = "";
    private int count = 0;
    private double cost = 0;
    private double distance = 0;

    /**
     * Each key that is present and parses overwrites its field, and any other key keeps the old
     * value. Repeated calls therefore merge rather than add: count 3 followed by a reply without
     * count stays 3.
     */
    public void add_data(JSONObject json) {
        period = json.optString("period", period);
        count = json.optInt("count", count);
        cost = json.optDouble("cost", cost);
        distance = json.optDouble("distance", distance);
    }

    public String getPeriod() {
        return period;
    }

    public int getCount() {
        return count;
    }

    public double getCost() {
        return cost;
    }

    public double getDistance() {
        return distance;
    }
}
