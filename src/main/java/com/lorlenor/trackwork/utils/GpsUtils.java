/*
 * Converts between degrees, Web Mercator metres and map tile numbers, and encodes tile quadkeys.
 * It also converts metres to imperial units and estimates travel time for a route leg from its
 * length, ascent and route type.
 */
package com.lorlenor.trackwork.utils;

public class GpsUtils {

    public static final String UNITS_METRIC = "UNITS_METRIC";
    public static final String UNITS_IMPER = "UNITS_IMPER";

    protected static final char NUM_CHAR[] = {'0', '1', '2', '3'};

    /**
     * Scales longitude so that ±180 maps to ±20037508.34, half the Web Mercator world width; for
     * example, 90 gives 10018754.17.
     */
    public static double lonToMercator(double lon) {
        return lon * 20037508.34 / 180;
    }

    /**
     * 0 gives 0; ±90 degrees make the logarithm's argument infinite or zero and yield infinities.
     */
    public static double latToMercator(double lat) {
        lat = Math.toRadians(lat);
        return Math.log((1 + Math.sin(lat)) / (1 - Math.sin(lat))) * 20037508.34 / 2 / Math.PI;
    }

    /**
     * Fills one digit per zoom level from the last position backwards, each digit being the x bit
     * plus twice the y bit. For example, x=3, y=5, zoom 3 gives "213", and zoom 0 gives an empty
     * string.
     */
    public static String encodeQuadTree(int tilex, int tiley, int zoom) {
        char[] tileNum = new char[zoom];
        for (int i = zoom - 1; i >= 0; i--) {
            int num = (tilex % 2) | ((tiley % 2) << 1);
            tileNum[i] = NUM_CHAR[num];
            tilex >>= 1;
            tiley >>= 1;
        }
        return new String(tileNum);
    }

    /**
     * Tile column at a zoom level; for example, longitude 0 at zoom 1 gives 1.
     */
    public static int lonToX(double lon, int zoom) {
        return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
    }

    /**
     * Tile row counted from the north; latitude 0 at zoom z gives 2^(z-1).
     */
    public static int latToY(double lat, int zoom) {
        return (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom));
    }

    /**
     * Longitude of the tile's western edge, the inverse of lonToX; for example, x=1 at zoom 1
     * gives 0.
     */
    public static double xToLon(int x, int zoom) {
        return x / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    /**
     * Latitude of the tile's northern edge; y=0 gives about 85.0511, the Web Mercator limit.
     */
    public static double yToLat(int y, int zoom) {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    // 1 km = 0.62137 mile
    public static double mToMi(double length) {
        return length * 0.001 * 0.62137;
    }

    // 1 m = 3.2808399 ft
    public static double mToFt(double length) {
        return length * 3.2808399;
    }

    /**
     * Road, bicycle, hiking and run each derive a speed from incline = 100·ascent/length. Bicycle,
     * hiking and run switch to a fixed vertical rate beyond their incline limits. An unknown type
     * leaves both at 0 and returns 0.
     */
    public static long calculateTime(final String routePointType, final double length,
                                     final double ascent) {
        double speed = 0, ascentVario = 0;
        double incline = 100 * ascent / length;
        // incline is computed before this check, but a zero length returns 0 before the resulting
        // NaN or infinity is used.
        if (length == 0) {
            return 0;
        }

        if ("ROUTE_ROAD".equals(routePointType)) {
            speed = 30 - 1.3 * incline;
            if (speed > 60) {
                speed = 60;
            } else if (speed < 1) {
                speed = 1;
            }
        } else if ("ROUTE_BICYCLE".equals(routePointType)) {
            if (incline < -20) {
                ascentVario = -0.2666666805744171;
            } else if (12 < incline) {
                ascentVario = 0.13333334028720856;
            } else {
                speed = 20 - 1.3 * incline;
                if (speed > 35) {
                    speed = 35;
                }
            }
        } else if ("ROUTE_HIKING".equals(routePointType)) {
            if (incline < -20) {
                ascentVario = -0.1666666716337204;
            } else if (10 < incline) {
                ascentVario = 0.10000000149011612;
            } else {
                speed = 4 - 0.1 * incline;
                if (speed > 5.5) {
                    speed = 5.5;
                }
            }
        } else if ("ROUTE_RUN".equals(routePointType)) {
            if (incline < -20) {
                ascentVario = -0.25;
            } else if (10 < incline) {
                ascentVario = 0.15000000596046448;
            } else {
                speed = 11 - 0.4 * incline;
                if (speed > 13) {
                    speed = 13;
                }
            }
        }

        // Speeds inside the other ranges stay positive: bicycle at incline 12 gives 4.4, hiking at
        // 10 gives 3, run at 10 gives 7. For example, hiking with length 2 and ascent 0 gives
        // speed 4 and round(3600·2/4)=1800.
        if (speed > 0) {
            return Math.round(3600 * length / speed); // sec
        } else if (ascentVario != 0) {
            return Math.round(1000 * ascent / ascentVario); // sec
        }

        return 0;
    }
}
