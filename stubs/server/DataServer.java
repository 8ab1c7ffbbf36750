// Stand-in server, not part of the app: the app's data server (maps-data.example), asked by InitActivity for a
// region's trails when the assets lack them, and the FRM POI service (url_freemap_pois + subcategory_id=ID&format=gpx).
// Trails are computed from places.csv: one per peak, from the nearest village or town up to the peak.
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DataServer {
    static final String HOST = "maps-data.example";
    private static final Pattern FILE = Pattern.compile("^/?(.*?)(xml|gps)/([^/]+)\\.(xml|gpx)$");
    private static final int TRACK_POINTS = 25;

    private DataServer() {}

    static void register() {
        StandIn.handle(HOST, "/", DataServer::serve);
        StandIn.handle("www.freemap.sk", "/api/0.1/poi/list", DataServer::frmPois);
    }

    /** /REGxml/menu.xml: the trails; /xslt_andr.php?xml=REGxml/NAME.xml: a trail's (or menu's) HTML page;
     *  /REGgps/NAME.gpx, menu.gpx, pois.gpx: a trail's track, the trail ends, all places. */
    static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/xslt_andr.php")) {
            Matcher m = FILE.matcher(StandIn.query(ex).getOrDefault("xml", ""));
            if (m.matches()) {
                html(ex, m.group(1), m.group(3));
                return;
            }
        } else {
            Matcher m = FILE.matcher(path);
            if (m.matches() && m.group(2).equals("xml") && m.group(3).equals("menu")) {
                menu(ex, m.group(1));
                return;
            } else if (m.matches() && m.group(2).equals("gps")) {
                gpx(ex, m.group(3));
                return;
            }
        }
        StandIn.send(ex, 404, "text/plain", "no data " + ex.getRequestURI() + "\n");
    }

    static List<StandIn.Place> trails() {
        return StandIn.places("peak");
    }

    static StandIn.Place start(StandIn.Place peak) {
        return StandIn.places().stream().filter(p -> p.type().equals("village") || p.type().equals("town"))
                .min(Comparator.comparingDouble(p -> StandIn.distance(p.lat(), p.lon(), peak.lat(), peak.lon()))).orElseThrow();
    }

    static StandIn.Place trail(String name) {
        return trails().stream().filter(p -> StandIn.slug(p.name()).equals(name)).findFirst().orElse(null);
    }

    static void menu(HttpExchange ex, String region) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<menu>\n");
        int n = 1;
        for (StandIn.Place p : trails()) {
            sb.append("<polozka><region>").append(StandIn.xml(region)).append("</region><xml>").append(StandIn.slug(p.name()))
                    .append("</xml><nazov>").append(StandIn.xml(start(p).name() + " - " + p.name())).append("</nazov><cislo>")
                    .append(n++).append("</cislo></polozka>\n");
        }
        StandIn.send(ex, 200, "text/xml", sb.append("</menu>\n").toString());
    }

    static void html(HttpExchange ex, String region, String name) throws IOException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">");
        StandIn.Place peak = trail(name);
        if (name.equals("menu")) {
            sb.append("<title>").append(StandIn.xml(region)).append("</title></head><body><ul>\n");
            for (StandIn.Place p : trails()) {
                sb.append("<li><a href=\"").append(StandIn.slug(p.name())).append(".html\">").append(StandIn.xml(start(p).name() + " - " + p.name()))
                        .append("</a></li>\n");
            }
            sb.append("</ul>");
        } else if (peak != null) {
            double[][] track = track(peak);
            double length = 0, ascent = 0;
            for (int i = 1; i < track.length; i++) {
                length += StandIn.distance(track[i - 1][0], track[i - 1][1], track[i][0], track[i][1]);
                ascent += Math.max(0, track[i][2] - track[i - 1][2]);
            }
            sb.append("<title>").append(StandIn.xml(peak.name())).append("</title></head><body><h1>").append(StandIn.xml(start(peak).name()
                    + " - " + peak.name())).append("</h1>\n").append(String.format(Locale.US, "<p>%.1f km, %.0f m</p>", length / 1000, ascent));
        } else {
            StandIn.send(ex, 404, "text/plain", "no trail " + name + "\n");
            return;
        }
        StandIn.send(ex, 200, "text/html", sb.append("\n</body></html>\n").toString());
    }

    /** lat, lon, ele of the trail's track points. */
    static double[][] track(StandIn.Place peak) {
        StandIn.Place start = start(peak);
        double[][] track = new double[TRACK_POINTS][];
        for (int i = 0; i < TRACK_POINTS; i++) {
            double f = i / (TRACK_POINTS - 1.0), bend = 0.003 * Math.sin(f * Math.PI);
            double lat = start.lat() + (peak.lat() - start.lat()) * f + bend, lon = start.lon() + (peak.lon() - start.lon()) * f;
            track[i] = new double[] {lat, lon, StandIn.elevation(lat, lon)};
        }
        return track;
    }

    static void gpx(HttpExchange ex, String name) throws IOException {
        StandIn.Place peak = trail(name);
        if (name.equals("pois")) {
            StandIn.send(ex, 200, "application/gpx+xml", StandIn.gpxOfPlaces(StandIn.places().stream().filter(p -> !p.type().equals("area")).toList()));
        } else if (name.equals("menu")) {
            StandIn.send(ex, 200, "application/gpx+xml", StandIn.gpxOfPlaces(trails()));
        } else if (peak != null) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<gpx version=\"1.1\" creator=\"stand-in\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>")
                    .append(StandIn.xml(start(peak).name() + " - " + peak.name())).append("</name><trkseg>\n");
            for (double[] p : track(peak)) {
                sb.append(String.format(Locale.US, "<trkpt lat=\"%.5f\" lon=\"%.5f\"><ele>%.1f</ele></trkpt>\n", p[0], p[1], p[2]));
            }
            StandIn.send(ex, 200, "application/gpx+xml", sb.append("</trkseg></trk>\n</gpx>\n").toString());
        } else {
            StandIn.send(ex, 404, "text/plain", "no track " + name + "\n");
        }
    }

    /** FRM POIs of one subcategory as GPX way points. */
    static void frmPois(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIn.query(ex);
        int id;
        try {
            id = Integer.parseInt(q.getOrDefault("subcategory_id", "").trim());
        } catch (NumberFormatException e) {
            StandIn.send(ex, 400, "text/plain", "subcategory_id must be a number\n");
            return;
        }
        StandIn.send(ex, 200, "application/gpx+xml", StandIn.gpxOfPlaces(StandIn.places(StandIn.categoryType(id))));
    }
}
