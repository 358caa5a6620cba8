/*
 * Loads country polygons from a binary stream and answers whether a point lies on land while
 * staying at least a given radius from every ring edge. The stream holds big-endian ints and
 * doubles: a polygon count, then a ring count for each polygon, then a point count for each ring
 * followed by that many longitude, latitude pairs. The first ring of each polygon is its outer
 * boundary and any later rings are holes. Longitudes are unwrapped against a reference before use,
 * so an edge spanning the 180° meridian is taken the short way.
 */
package ru.syratro.roadair;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class OfflineCountryMask {
    /**
     * Indexed by polygon, then ring, then a flat array where values[2k] is a longitude and
     * values[2k+1] its latitude.
     */
    private final double[][][] polygons;

    OfflineCountryMask(InputStream input) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(input))) {
            int polygonCount = data.readInt();
            // Counts outside 1..10,000 reject the stream before anything is allocated.
            if (polygonCount < 1 || polygonCount > 10_000) throw new IOException();
            polygons = new double[polygonCount][][];
            for (int polygon = 0; polygon < polygonCount; polygon++) {
                int ringCount = data.readInt();
                if (ringCount < 1 || ringCount > 10_000) throw new IOException();
                polygons[polygon] = new double[ringCount][];
                for (int ring = 0; ring < ringCount; ring++) {
                    int points = data.readInt();
                    // A closed ring has at least the three distinct vertices of a triangle.
                    if (points < 4 || points > 1_000_000) throw new IOException();
                    // Points are capped at 1,000,000, so points * 2 stays far below int overflow.
                    double[] values = new double[points * 2];
                    for (int index = 0; index < values.length; index++) values[index] = data.readDouble();
                    polygons[polygon][ring] = values;
                }
            }
        }
    }

    /**
     * Shifts longitude by whole turns until it lies within 180 of origin; for example,
     * relative(-179, 170) adds 360 once and returns 181.
     */
    static double relative(double longitude, double origin) {
        while (longitude - origin > 180.0) longitude -= 360.0;
        while (longitude - origin < -180.0) longitude += 360.0;
        return longitude;
    }

    static boolean inRing(double[] ring, double longitude, double latitude) {
        boolean inside = false;
        // The test point is unwrapped against the first vertex, and each later vertex against the
        // one before it, so a ring crossing the meridian stays continuous.
        double pointLongitude = relative(longitude, ring[0]);
        double previousLongitude = ring[0];
        double previousLatitude = ring[1];
        for (int index = 2; index < ring.length; index += 2) {
            double currentLongitude = relative(ring[index], previousLongitude);
            double currentLatitude = ring[index + 1];
            // Even-odd ray cast: an edge that straddles the point's latitude flips inside when its
            // crossing longitude lies east of the point. An edge whose ends share a latitude fails
            // the straddle test, so the division never has a zero denominator.
            if (previousLatitude > latitude != currentLatitude > latitude &&
                pointLongitude < (currentLongitude - previousLongitude) *
                    (latitude - previousLatitude) / (currentLatitude - previousLatitude) +
                    previousLongitude) inside = !inside;
            previousLongitude = currentLongitude;
            previousLatitude = currentLatitude;
        }
        return inside;
    }

    boolean allowed(double longitude, double latitude, double radiusMeters) {
        // Non-finite or out-of-range coordinates, and radii outside (0, 10,000] metres, return
        // false.
        if (!Double.isFinite(longitude) || !Double.isFinite(latitude) ||
            longitude < -180 || longitude > 180 ||
            latitude < -90 || latitude > 90 ||
            !Double.isFinite(radiusMeters) ||
            radiusMeters <= 0 || radiusMeters > 10_000) return false;
        boolean onLand = false;
        for (double[][] polygon : polygons) {
            // A point counts as land when it lies inside some outer ring and inside none of that
            // polygon's holes.
            if (!inRing(polygon[0], longitude, latitude)) continue;
            boolean hole = false;
            for (int ring = 1; ring < polygon.length && !hole; ring++)
                hole = inRing(polygon[ring], longitude, latitude);
            if (!hole) { onLand = true; break; }
        }
        if (!onLand) return false;
        // Reject points whose radius reaches any ring edge.
        double metersPerLongitude = 111_195.0 * Math.cos(Math.PI * latitude / 180);
        for (double[][] polygon : polygons) for (double[] ring : polygon) {
            for (int index = 2; index < ring.length; index += 2) {
                double startX = (relative(ring[index - 2], longitude) - longitude) * metersPerLongitude;
                double startY = (ring[index - 1] - latitude) * 111_195.0;
                double endX = (relative(ring[index], longitude) - longitude) * metersPerLongitude;
                double endY = (ring[index + 1] - latitude) * 111_195.0;
                double deltaX = endX - startX;
                double deltaY = endY - startY;
                double lengthSquared = deltaX * deltaX + deltaY * deltaY;
                // Projects the point, which is now the origin, onto the segment, clamping the
                // ratio to [0, 1] so the nearest point stays on the segment; a zero-length segment
                // uses its start.
                double ratio = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1,
                    -(startX * deltaX + startY * deltaY) / lengthSquared));
                // Distance from the point to the nearest spot on this edge.
                if (Math.hypot(startX + ratio * deltaX,
                    startY + ratio * deltaY) <= radiusMeters) return false;
            }
        }
        return true;
    }
}
