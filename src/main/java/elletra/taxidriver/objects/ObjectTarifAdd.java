/*
 * Mutable bean for one tariff add-on, filled through setters. The times stay "HH:mm" text and are
 * compared elsewhere. active is the one field meant to change after loading. toString() returns
 * only the name, so a list shows an add-on by its name alone.
 */
package elletra.taxidriver.objects;

/**
 * A time-of-day add-on of a tariff (table tariff_add): active from start_time to end_time
 * ("HH:mm"), the window may pass midnight. active is set by VarApplication.checkAddTariff().
 */
public class ObjectTarifAdd {
    private int id;
    private int tariff_id;
    private String name = "";
    /**
     * Both times start at "00:00", so an add-on whose times are never set has start equal to end.
     */
    private String start_time = "00:00";
    private String end_time = "00:00";
    /**
     * Starts false, so an add-on counts as inactive until checkAddTariff() sets it.
     */
    private boolean active = false;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return name;
    }
}
