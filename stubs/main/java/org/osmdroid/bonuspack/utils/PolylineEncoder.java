// Stand-in for org.osmdroid.bonuspack.utils.PolylineEncoder of the osmdroid bonus pack, which is not
// served: it encodes the standard encoded polyline format (precision 1 = 1e5).
package org.osmdroid.bonuspack.utils;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class PolylineEncoder {

    public static String encode(ArrayList<GeoPoint> points, int precision) {
        double factor = 1e5 * precision;
        StringBuilder result = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (GeoPoint point : points) {
            long lat = Math.round(point.getLatitude() * factor);
            long lng = Math.round(point.getLongitude() * factor);
            encodeValue(lat - lastLat, result);
            encodeValue(lng - lastLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    // Zig-zag the signed delta, then emit 5-bit chunks, low first, each + 63, 0x20 on all but the last.
    private static void encodeValue(long value, StringBuilder result) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            result.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        result.append((char) (value + 63));
    }
}
