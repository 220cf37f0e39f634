/*
 * Mutable bean for one park, filled field by field through setters and read back through getters.
 * Every text field starts non-null, so a partly filled park can still be shown and parsed.
 * toString() is what a list displays: the name, then counter in parentheses, so a park named North
 * with counter 3 shows as "North (3)". counter and flag can only be set.
 */
package elletra.taxidriver.objects;

/**
 * A park (taxi stand) of a city (table parks). area is the JSON polygon, color is hex without '#'.
 * stock (JSON array of the cars in its queue), counter and flag come from the server at run time.
 */
public class ObjectPark {
    private int id;
    private int park_id;
    private int city_id;
    private String name = "";
    /**
     * Starts as white, so a park whose color is never set still has a usable hex value.
     */
    private String color = "FFFFFF";
    private String area = "";
    /**
     * Stays "" until the server sends a queue; ActivityMain reads "" as an empty queue.
     */
    private String stock = "";
    private int counter = 0;
    private int flag = 0;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        //название стоянки и число машин в очереди
        return name + " (" + counter + ")";
    }
}
