/*
 * Mutable bean for one tariff price row, filled through setters and read through getters, with no
 * logic of its own. Amounts are doubles and times are ints. Every field defaults to zero until
 * set, so an unfilled row reads as zero costs and zero limits.
 */
package elletra.taxidriver.objects;

/**
 * One price row of a tariff (table tariff_costs). park_id tells where it applies: a park id, 0 the
 * city, -1 intercity. free_wait_time and wait_timeout are seconds, wait_time_cost is per minute.
 */
public class ObjectTarifCost {
    private int id;
    private int tariff_id;
    /**
     * Compare against 0 and -1 before treating the value as a real park id, since those two values
     * name the city row and the intercity row.
     */
    private int park_id;
    private double posadka_cost;
    /**
     * A double, so fractional rates such as 12.5 per km are kept exactly as sent.
     */
    private double km_cost;
    /**
     * A double as well, so a free distance such as 1.5 km is possible.
     */
    private double free_km;
    /**
     * Seconds, while wait_time_cost is per minute: with free_wait_time 180 and 300 seconds waited,
     * 120 seconds are billable, which is 2 minutes at wait_time_cost.
     */
    private int free_wait_time;
    private double wait_time_cost;
    /**
     * Seconds as well, the same unit as free_wait_time.
     */
    private int wait_timeout;
    private int min_speed;
    private int def;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTariff_id() {
        return tariff_id;
    }

    public void setTariff_id(int tariff_id) {
        this.tariff_id = tariff_id;
    }

    public int getPark_id() {
        return park_id;
    }

    public void setPark_id(int park_id) {
        this.park_id = park_id;
    }

    public double getPosadka_cost() {
        return posadka_cost;
    }

    public void setPosadka_cost(double posadka_cost) {
        this.posadka_cost = posadka_cost;
    }

    public double getKm_cost() {
        return km_cost;
    }

    public void setKm_cost(double km_cost) {
        this.km_cost = km_cost;
    }

    public double getFree_km() {
        return free_km;
    }

    public void setFree_km(double free_km) {
        this.free_km = free_km;
    }

    public int getFree_wait_time() {
        return free_wait_time;
    }

    public void setFree_wait_time(int free_wait_time) {
        this.free_wait_time = free_wait_time;
    }

    public double getWait_time_cost() {
        return wait_time_cost;
    }

    public void setWait_time_cost(double wait_time_cost) {
        this.wait_time_cost = wait_time_cost;
    }

    public int getWait_timeout() {
        return wait_timeout;
    }

    public void setWait_timeout(int wait_timeout) {
        this.wait_timeout = wait_timeout;
    }

    public int getMin_speed() {
        return min_speed;
    }

    public void setMin_speed(int min_speed) {
        this.min_speed = min_speed;
    }

    public int getDef() {
        return def;
    }

    public void setDef(int def) {
        this.def = def;
    }
}
