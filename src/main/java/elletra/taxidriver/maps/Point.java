/*
 * An immutable latitude/longitude pair; Polygon.contains uses lng as the horizontal axis and lat
 * as the vertical one.
 */
package elletra.taxidriver.maps;

public class Point {
    public final double lat;
    public final double lng;

    public Point(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
