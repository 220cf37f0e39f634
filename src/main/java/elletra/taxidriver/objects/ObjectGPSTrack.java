/*
 * Mutable record of one GPS track or track piece, filled through setters and read back through
 * getters. It holds times, distances, a cost breakdown and the tariff in use. getSumTax adds the
 * cost parts into the taximeter total, getSumCost prefers a fixed order cost over that total, and
 * toString turns the result into one summary line. getZonesSumm reads the shared
 * VarApplication.order_zones map rather than any field here, so it reflects the current order's
 * zones, not the stored zones_cost.
 */
package elletra.taxidriver.objects;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;

/**
 * One track record: an open segment (sended 2), a section summary (sended 3), or a finished
 * track waiting to be sent (0) or sent (1). Times are Unix seconds, distances km, speeds km/h.
 */
public class ObjectGPSTrack {
    /**
     * Stays 0 until setId is called; nothing in this class assigns it otherwise.
     */
    private long id;
    /**
     * Kept as text with a "0" default rather than null, so it is never null unless set to null.
     */
    private String system_track_id = "0";
    private int track_status = 0; // 0 free ride, 1 taximeter, 2 pause, 3 accepted, 4 arrived, 5 stopped
    private int order_id = 0;
    private int order_status = 0;
    private int car_id = 0;
    private int driver_id = 0;
    private long start_time = 0;
    private long end_time = 0;
    private double speed_avg = 0;
    /**
     * Whole km/h, unlike the double speed_avg.
     */
    private int max_speed = 0;
    /**
     * road_time and wait_time are seconds; toString prints them through Utils.formatSeconds as
     * HH:MM:SS.
     */
    private long road_time = 0;
    private long wait_time = 0;
    private long all_time = 0;
    /**
     * Kilometres; toString shows one decimal, so 12.345 appears as 12.3.
     */
    private double distance = 0;
    private double distance_gorod = 0;
    private double distance_zagorod = 0;
    private double cost = 0; // fixed cost taken from the order
    /**
     * Stored separately from the parts: getSumTax does not read it and recomputes the total from
     * the parts instead.
     */
    private double cost_tax = 0;
    /**
     * start_cost through back_cost are the parts getSumTax adds, and action_cost and bn_cost are
     * the parts it subtracts.
     */
    private double start_cost = 0;
    private double add_cost = 0;
    private double road_cost = 0;
    private double wait_cost = 0;
    private double zones_cost = 0;
    private double add_btn_cost = 0;
    private double back_cost = 0;
    private double action_cost = 0;
    private double bn_cost = 0;
    private int tarif_id = 0;
    private int tarif_cost_id = 0;
    private int sended = 0; // 0 will be sent, 1 sent, 2 current segment, 3 summary track
    /**
     * Unlike the other fields it has no default, so getGeometry returns null until setGeometry is
     * called.
     */
    private String geometry;
    private ObjectTarifCost tarif_cost; // not stored; set again when a track is restored

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSystem_track_id() {
        return system_track_id;
    }

    public void setSystem_track_id(String system_track_id) {
        this.system_track_id = system_track_id;
    }

    public int getTrack_status() {
        return track_status;
    }

    /**
     * There is no range check; getStatusText passes the stored value straight to
     * NotificationService.StateName.
     */
    public void setTrack_status(int track_status) {
        this.track_status = track_status;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public int getOrder_status() {
        return order_status;
    }

    public void setOrder_status(int order_status) {
        this.order_status = order_status;
    }

    public int getCar_id() {
        return car_id;
    }

    public void setCar_id(int car_id) {
        this.car_id = car_id;
    }

    public int getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(int driver_id) {
        this.driver_id = driver_id;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public double getSpeed_avg() {
        return speed_avg;
    }

    public void setSpeed_avg(double speed_avg) {
        this.speed_avg = speed_avg;
    }

    public int getMax_speed() {
        return max_speed;
    }

    public void setMax_speed(int max_speed) {
        this.max_speed = max_speed;
    }

    public long getRoad_time() {
        return road_time;
    }

    public void setRoad_time(long road_time) {
        this.road_time = road_time;
    }

    public long getWait_time() {
        return wait_time;
    }

    public void setWait_time(long wait_time) {
        this.wait_time = wait_time;
    }

    public long getAll_time() {
        return all_time;
    }

    public void setAll_time(long all_time) {
        this.all_time = all_time;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance_gorod() {
        return distance_gorod;
    }

    public void setDistance_gorod(double distance_gorod) {
        this.distance_gorod = distance_gorod;
    }

    public double getDistance_zagorod() {
        return distance_zagorod;
    }

    public void setDistance_zagorod(double distance_zagorod) {
        this.distance_zagorod = distance_zagorod;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getCost_tax() {
        return cost_tax;
    }

    public void setCost_tax(double cost_tax) {
        this.cost_tax = cost_tax;
    }

    public double getStart_cost() {
        return start_cost;
    }

    public void setStart_cost(double start_cost) {
        this.start_cost = start_cost;
    }

    public double getAdd_cost() {
        return add_cost;
    }

    public void setAdd_cost(double add_cost) {
        this.add_cost = add_cost;
    }

    public double getRoad_cost() {
        return road_cost;
    }

    public void setRoad_cost(double road_cost) {
        this.road_cost = road_cost;
    }

    public double getWait_cost() {
        return wait_cost;
    }

    public void setWait_cost(double wait_cost) {
        this.wait_cost = wait_cost;
    }

    public double getZones_cost() {
        return zones_cost;
    }

    public void setZones_cost(double zones_cost) {
        this.zones_cost = zones_cost;
    }

    public double getAdd_btn_cost() {
        return add_btn_cost;
    }

    public void setAdd_btn_cost(double add_btn_cost) {
        this.add_btn_cost = add_btn_cost;
    }

    public double getBack_cost() {
        return back_cost;
    }

    public void setBack_cost(double back_cost) {
        this.back_cost = back_cost;
    }

    public double getAction_cost() {
        return action_cost;
    }

    public void setAction_cost(double action_cost) {
        this.action_cost = action_cost;
    }

    public double getBn_cost() {
        return bn_cost;
    }

    public void setBn_cost(double bn_cost) {
        this.bn_cost = bn_cost;
    }

    public int getTarif_id() {
        return tarif_id;
    }

    public void setTarif_id(int tarif_id) {
        this.tarif_id = tarif_id;
    }

    public int getTarif_cost_id() {
        return tarif_cost_id;
    }

    public void setTarif_cost_id(int tarif_cost_id) {
        this.tarif_cost_id = tarif_cost_id;
    }

    public int getSended() {
        return sended;
    }

    /**
     * Any int is stored, including values outside 0..3.
     */
    public void setSended(int sended) {
        this.sended = sended;
    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public ObjectTarifCost getTarif_cost() {
        return tarif_cost;
    }

    public void setTarif_cost(ObjectTarifCost tarif_cost) {
        this.tarif_cost = tarif_cost;
    }

    // Sum of the surcharges of the zones entered during the order.
    public double getZonesSumm() {
        // An empty map gives 0. The sum follows the map at the moment of the call, so two calls
        // can differ while the order's zones change.
        double summ = 0;
        for (ObjectZone zone : VarApplication.order_zones.values()) {
            summ += zone.getAdd_summ();
        }
        return summ;
    }

    // Taximeter sum, the same formula as NotificationService.getTaxCost(): start + add + road +
    // wait + zones + button + back, minus action and bn, not below 0, rounded to a whole number.
    public double getSumTax() {
        // Example: start 50, road 120.4, wait 10 and action 20, with the other parts 0, give
        // 160.4, which is returned as 160.
        double summ = start_cost + add_cost + road_cost + wait_cost + zones_cost + add_btn_cost + back_cost
                - action_cost - bn_cost;
        // Subtractions larger than the added parts clamp to 0: parts of 30 with an action of 50
        // give 0, not -20.
        if (summ < 0) summ = 0;
        // Math.round rounds halves up (160.5 gives 161) and returns a long, which widens back to
        // double here.
        return Math.round(summ);
    }

    // The fare: the order's fixed cost when it has one, else the taximeter sum.
    public double getSumCost() {
        // A cost of 0 or below falls back to the taximeter. Cost 0 returns getSumTax(), while cost
        // 350 returns 350 whatever the parts hold.
        return cost > 0 ? cost : getSumTax();
    }

    public String getStatusText() {
        return NotificationService.StateName(track_status);
    }

    @Override
    public String toString() {
        // Example: distance 12.34, fare 160, road_time 754 and wait_time 65 give "12.3 км, 160.00,
        // в пути 00:12:34, ожидание 00:01:05". The decimal separator follows the default locale.
        return Utils.formatdist_short.format(distance) + " км, " + Utils.formatmoney.format(getSumCost())
                + ", в пути " + Utils.formatSeconds(road_time) + ", ожидание " + Utils.formatSeconds(wait_time);
    }
}
