/*
 * Immutable pair of a server name and its city name, set once in the constructor; it has no
 * setters, so a different server needs a new instance.
 */
package elletra.taxidriver.objects;

/**
 * A taxi service server and its city.
 */
public class ObjectServer {
    private final String name;
    private final String city_name;

    public ObjectServer(String name, String city_name) {
        this.name = name;
        this.city_name = city_name;
    }

    public String getName() {
        return name;
    }

    public String getCity_name() {
        return city_name;
    }
}
