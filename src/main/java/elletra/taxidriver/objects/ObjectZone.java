/*
 * Mutable bean for one zone, filled through setters. area holds the zone's shape as text. add_summ
 * is a double starting at 0, so a zone whose surcharge is never set reads as no extra charge. The
 * zone refers to both its park and its city by id.
 */
package elletra.taxidriver.objects;

/**
 * A zone of a park (table zones); entering it during an order adds add_summ to the fare.
 */
public class ObjectZone {
    private int id;
    private int park_id;
    private int city_id;
    private String name = "";
    /**
     * Empty until set; a zone with "" here has no shape.
     */
    private String area = "";
    private double add_summ = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPark_id() {
        return park_id;
    }

    public void setPark_id(int park_id) {
        this.park_id = park_id;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public double getAdd_summ() {
        return add_summ;
    }

    public void setAdd_summ(double add_summ) {
        this.add_summ = add_summ;
    }
}
