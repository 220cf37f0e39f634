/*
 * Point-in-polygon test over a vertex list assembled with Builder. contains() casts a ray from the
 * point along increasing latitude and toggles inside at each edge it crosses.
 */
package elletra.taxidriver.maps;

import java.util.ArrayList;

public class Polygon {

    private final ArrayList<Point> vertices;

    private Polygon(ArrayList<Point> vertices) {
        this.vertices = vertices;
    }

    // Ray casting: a ray from the point crosses the outline an odd number of times when inside.
    public boolean contains(Point p) {
        boolean inside = false;
        // j trails i by one, starting at the last vertex, so the pairs cover every edge, including
        // the closing edge from the last vertex back to the first. An empty polygon skips the loop
        // and contains nothing.
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            Point a = vertices.get(i);
            Point b = vertices.get(j);
            // The first test keeps only edges that straddle p's longitude, which also excludes
            // horizontal edges and their division by zero. The second test asks whether the
            // crossing lies at a larger latitude than p.
            if ((a.lng > p.lng) != (b.lng > p.lng)
                    && p.lat < (b.lat - a.lat) * (p.lng - a.lng) / (b.lng - a.lng) + a.lat) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {
        private final ArrayList<Point> vertices = new ArrayList<>();

        public Builder addVertex(Point point) {
            vertices.add(point);
            return this;
        }

        public Polygon build() {
            return new Polygon(vertices);
        }
    }
}
