// Stand-in server, not part of the app: answers on 127.0.0.1:80 (HTTP) and :443 (HTTPS) for every outside
// service the app calls (tile servers, map downloads, elevation service, live tracking, the data server, FRM POIs;
// ProviderServices adds address search, OSM POIs, GeoNames and routing), computing each answer from the request,
// from places.csv and from the terrain function elevation(). Runs and tests reach it through the real host names
// (hosts file and trust store made by with-standin.sh).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    /** One entry of places.csv. */
    public record Place(String name, String type, double lat, double lon) {}

    /** One live tracking fix as received. */
    public record Fix(String token, double lat, double lon, long time, double alt, String url) {}

    private record Route(String host, String prefix, HttpHandler handler) {}

    private static final List<Route> ROUTES = new CopyOnWriteArrayList<>();
    private static final List<Place> PLACES = new ArrayList<>();
    private static final Map<Integer, String> CATEGORIES = new LinkedHashMap<>();
    private static final List<Fix> FIXES = new CopyOnWriteArrayList<>();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Integer> FAILS = new ConcurrentHashMap<>();
    private static Path dataDir = Path.of("stubs", "server");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?");

    // ---- API for the handler files ----

    /** Serves requests for host ("*" for any host) whose path starts with pathPrefix; the longest prefix wins. */
    public static void handle(String host, String pathPrefix, HttpHandler h) {
        ROUTES.add(new Route(host.toLowerCase(Locale.ROOT), pathPrefix, h));
    }

    /** The decoded query parameters (the last value of a repeated name). */
    public static Map<String, String> query(HttpExchange ex) {
        return parseParams(ex.getRequestURI().getRawQuery());
    }

    public static Map<String, String> parseParams(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    public static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        send(ex, code, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The request's host name without port, lower case. */
    public static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) return "";
        return host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
    }

    /** The folder of the data files (places.csv, categories.csv), as given to main. */
    public static Path dataDir() {
        return dataDir;
    }

    public static List<Place> places() {
        return Collections.unmodifiableList(PLACES);
    }

    public static List<Place> places(String type) {
        return PLACES.stream().filter(p -> p.type().equals(type)).toList();
    }

    /** Smooth terrain in meters: rolling hills, a summit about 1100 m over them at each peak place, valleys at villages. */
    public static double elevation(double lat, double lon) {
        double base = 450 + 60 * Math.sin(lat * 97) * Math.cos(lon * 71) + 40 * Math.sin(lon * 233 + lat * 41);
        double low = 1, valley = 1;
        for (Place p : PLACES) {
            boolean peak = p.type().equals("peak");
            if (!peak && !p.type().equals("village") && !p.type().equals("town")) continue;
            double dy = (lat - p.lat()) * 111_200, dx = (lon - p.lon()) * 111_200 * Math.cos(Math.toRadians(p.lat()));
            double g = Math.exp(-(dx * dx + dy * dy) / (2 * 900.0 * 900.0));
            if (peak) low *= 1 - g;
            else valley *= 1 - 0.9 * g;
        }
        return base + 1150 * (1 - low) * valley;
    }

    /** Distance in meters. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A small way network: each place joined to its two nearest places (each pair once). */
    public static List<Place[]> ways() {
        List<Place[]> ways = new ArrayList<>();
        for (Place p : PLACES) {
            if (p.type().equals("area")) continue;
            PLACES.stream().filter(q -> q != p && !q.type().equals("area"))
                    .sorted((a, b) -> Double.compare(distance(p.lat(), p.lon(), a.lat(), a.lon()), distance(p.lat(), p.lon(), b.lat(), b.lon())))
                    .limit(2)
                    .forEach(q -> {
                        if (ways.stream().noneMatch(w -> w[0] == q && w[1] == p || w[0] == p && w[1] == q)) ways.add(new Place[] {p, q});
                    });
        }
        return ways;
    }

    /** Lower case ASCII name with "_" between words: "Veľký Rozsutec" gives "velky_rozsutec". */
    public static String slug(String name) {
        return java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    public static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A GPX 1.1 document of the places as way points with their elevation. */
    public static String gpxOfPlaces(List<Place> places) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"stand-in\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        for (Place p : places) {
            sb.append(String.format(Locale.US, "<wpt lat=\"%.5f\" lon=\"%.5f\"><ele>%.1f</ele><name>%s</name><type>%s</type></wpt>\n",
                    p.lat(), p.lon(), elevation(p.lat(), p.lon()), xml(p.name()), p.type()));
        }
        return sb.append("</gpx>\n").toString();
    }

    /** Place type of an FRM POI subcategory id: categories.csv, else a type picked by the id. */
    public static String categoryType(int id) {
        if (CATEGORIES.containsKey(id)) return CATEGORIES.get(id);
        List<String> types = PLACES.stream().map(Place::type).distinct().sorted().toList();
        return types.get(Math.floorMod(id, types.size()));
    }

    // ---- services that live here ----

    /** Elevation service: POST [[lat, lon], ...] gives [ele, ...]; POST {"locations": [{"latitude": .., "longitude": ..}, ..]}
     *  or GET ?locations=lat,lon|lat,lon gives {"results": [{"latitude": .., "longitude": .., "elevation": ..}, ..]}. */
    static void elevationService(HttpExchange ex) throws IOException {
        String body = "POST".equals(ex.getRequestMethod()) ? body(ex).trim() : "";
        List<double[]> points = new ArrayList<>();
        boolean array = body.startsWith("[");
        if (array) {
            Matcher m = NUMBER.matcher(body);
            while (m.find()) {
                double lat = Double.parseDouble(m.group());
                if (!m.find()) break;
                points.add(new double[] {lat, Double.parseDouble(m.group())});
            }
        } else if (body.contains("latitude")) {
            Matcher lat = Pattern.compile("\"latitude\"\\s*:\\s*(" + NUMBER + ")").matcher(body);
            Matcher lon = Pattern.compile("\"longitude\"\\s*:\\s*(" + NUMBER + ")").matcher(body);
            while (lat.find() && lon.find()) {
                points.add(new double[] {Double.parseDouble(lat.group(1)), Double.parseDouble(lon.group(1))});
            }
        } else if (query(ex).containsKey("locations")) {
            for (String loc : query(ex).get("locations").split("\\|")) {
                String[] ll = loc.split(",");
                if (ll.length == 2) points.add(new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())});
            }
        }
        if (points.isEmpty()) {
            send(ex, 400, "application/json", "{\"error\": \"no locations\"}");
            return;
        }
        StringBuilder sb = new StringBuilder(array ? "[" : "{\"results\": [");
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            // Heights come from the synthetic elevation() terrain, rounded to 0.1 m, not from
            // measured ground. Answers agree with each other and with the GPX and map data built
            // from places.csv, but not with the real service's numbers for the same point.
            double e = Math.round(elevation(p[0], p[1]) * 10) / 10.0;
            if (i > 0) sb.append(", ");
            sb.append(array ? String.format(Locale.US, "%.1f", e)
                    : String.format(Locale.US, "{\"latitude\": %.6f, \"longitude\": %.6f, \"elevation\": %.1f}", p[0], p[1], e));
        }
        send(ex, 200, "application/json", sb.append(array ? "]" : "]}").toString());
    }

    /** Live tracking: records the fix of a GET with lat and lon parameters (token: id, token, key or the last path part). */
    static void liveTracking(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String token = first(q, "id", "token", "key", "deviceid", "device");
        if (token == null) {
            String[] parts = ex.getRequestURI().getPath().split("/");
            token = parts.length == 0 ? "" : parts[parts.length - 1];
        }
        if (first(q, "lat", "latitude") == null || first(q, "lon", "lng", "longitude") == null) {
            send(ex, 400, "text/plain", "lat and lon needed\n");
            return;
        }
        String time = first(q, "timestamp", "time", "t");
        String alt = first(q, "altitude", "alt", "ele");
        FIXES.add(new Fix(token, Double.parseDouble(first(q, "lat", "latitude")), Double.parseDouble(first(q, "lon", "lng", "longitude")),
                time == null ? System.currentTimeMillis() : (long) Double.parseDouble(time), alt == null ? Double.NaN : Double.parseDouble(alt),
                (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host(ex) + ex.getRequestURI()));
        send(ex, 200, "text/plain", "OK\n");
    }

    private static String first(Map<String, String> q, String... names) {
        for (String n : names) if (q.containsKey(n)) return q.get(n);
        return null;
    }

    /** Test controls on every host: /standin/ping, /standin/live[?token=T][&clear=1] (CSV of the fixes),
     *  /standin/requests[?clear=1] (one line per request served), /standin/fail?host=H&count=N (the next N requests to H get 503). */
    static void control(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.equals("/standin/ping")) {
            send(ex, 200, "text/plain", "ok\n");
        } else if (path.equals("/standin/live")) {
            StringBuilder sb = new StringBuilder("token,lat,lon,time,alt,url\n");
            for (Fix f : FIXES) {
                if (q.containsKey("token") && !q.get("token").equals(f.token())) continue;
                sb.append(String.format(Locale.US, "%s,%.6f,%.6f,%d,%.1f,%s%n", f.token(), f.lat(), f.lon(), f.time(), f.alt(), f.url()));
            }
            if (q.containsKey("clear")) FIXES.clear();
            send(ex, 200, "text/csv", sb.toString());
        } else if (path.equals("/standin/requests")) {
            String text;
            synchronized (REQUESTS) {
                text = String.join("\n", REQUESTS) + "\n";
                if (q.containsKey("clear")) REQUESTS.clear();
            }
            send(ex, 200, "text/plain", text);
        } else if (path.equals("/standin/fail") && q.containsKey("host")) {
            FAILS.put(q.get("host").toLowerCase(Locale.ROOT), Integer.parseInt(q.getOrDefault("count", "1")));
            send(ex, 200, "text/plain", "ok\n");
        } else {
            send(ex, 404, "text/plain", "unknown control " + path + "\n");
        }
    }

    /** Requests no registered prefix claims: picked by the shape of the request. */
    static void byShape(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        Map<String, String> q = query(ex);
        if (Tiles.isTile(path)) {
            Tiles.serve(ex);
        } else if (q.containsKey("subcategory_id")) {
            DataServer.frmPois(ex);
        } else if (q.containsKey("lat") && (q.containsKey("lon") || q.containsKey("lng"))) {
            liveTracking(ex);
        } else if (path.contains("elevation") || path.contains("lookup") || "POST".equals(ex.getRequestMethod())) {
            elevationService(ex);
        } else if (MapDownloads.isDownload(path, q)) {
            MapDownloads.serve(ex);
        } else {
            send(ex, 404, "text/plain", "stand-in: nothing here for " + host(ex) + ex.getRequestURI() + "\n");
        }
    }

    // ---- server ----

    static void dispatch(HttpExchange ex) {
        try {
            String host = host(ex), path = ex.getRequestURI().getPath();
            if (!path.startsWith("/standin/")) REQUESTS.add(ex.getRequestMethod() + " " + host + ex.getRequestURI());
            Integer fails = FAILS.get(host);
            if (fails != null && fails > 0 && !path.startsWith("/standin/")) {
                FAILS.put(host, fails - 1);
                // This 503 is an injected failure, not a real outage. The per-host count falls by
                // one on each request until it reaches zero, after which the host is routed
                // normally again.
                send(ex, 503, "text/plain", "stand-in: failure asked for by /standin/fail\n");
                return;
            }
            Route best = null;
            for (Route r : ROUTES) {
                // Routes match the Host header the client sent, not the address it connected to.
                // Every real host name pointed here by the hosts file lands on this one server.
                if (!(r.host().equals(host) || r.host().equals("*")) || !path.startsWith(r.prefix())) continue;
                if (best == null || r.prefix().length() > best.prefix().length()
                        || r.prefix().length() == best.prefix().length() && best.host().equals("*")) best = r;
            }
            if (best == null) send(ex, 404, "text/plain", "stand-in: no handler\n");
            else best.handler().handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", "stand-in error: " + e + "\n");
            } catch (Exception ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    static void load(Path dir) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("places.csv"))) {
            String[] f = line.split(",");
            if (line.startsWith("#") || f.length < 4) continue;
            PLACES.add(new Place(f[0].trim(), f[1].trim(), Double.parseDouble(f[2]), Double.parseDouble(f[3])));
        }
        for (String line : Files.readAllLines(dir.resolve("categories.csv"))) {
            String[] f = line.split(",");
            if (line.startsWith("#") || f.length < 2) continue;
            CATEGORIES.put(Integer.parseInt(f[0].trim()), f[1].trim());
        }
    }

    /** args: key store (PKCS12), its password, data folder (places.csv), file written once both servers listen. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String keyStore = args.length > 0 ? args[0] : "target/standin/server.p12";
        char[] password = (args.length > 1 ? args[1] : "standin").toCharArray();
        if (args.length > 2) dataDir = Path.of(args[2]);
        load(dataDir);

        // This catch-all route claims every path on every host name. A request that no named
        // handler takes is answered by whatever byShape guesses from its path, query and method.
        // So a URL that the real service for that host would not serve can still succeed here.
        handle("*", "/", StandIn::byShape);
        // The /standin/ control paths answer on every host, though no real service has them.
        // dispatch neither logs nor fails them, so a test can read the log or arm a failure
        // without changing either.
        handle("*", "/standin/", StandIn::control);
        handle("backend.freemap.sk", "/geotools/elevation", StandIn::elevationService);
        handle("backend.freemap.sk", "/tracking/track/", StandIn::liveTracking);
        DataServer.register();
        MapDownloads.register();
        ProviderServices.register();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // STANDIN_IP picks another loopback address, so that several checkouts can each run one.
        String ip = System.getenv().getOrDefault("STANDIN_IP", "127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", StandIn::dispatch);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stand-in listening on " + ip + ":80 and :443 with " + PLACES.size() + " places");
        if (args.length > 3) Files.writeString(Path.of(args[3]), "ready\n");
    }
}
