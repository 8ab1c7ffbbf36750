// Stand-in server, not part of the app: the map download server. NAME.zip is a raster archive holding the tile
// folder "#NAME/z/x/y" (PNG tiles drawn by Tiles, the layout FilesTileSource reads); NAME.mbtiles and NAME.sqlitedb
// (RMaps) hold the same tiles in SQLite files written by SqliteWriter; NAME.map is a mapsforge file written by
// MapsforgeWriter; NAME.map.zip, or a .zip with "vector" or "mapsforge" in its path, holds NAME.map; "?file=NAME"
// gives NAME.map. The "area" place of places.csv that NAME begins with sets the map's box, else all places do.
// A page (a path ending in "/", a name without an ending, .html or .php) lists each area's archives with their sizes.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class MapDownloads {
    private static final int MIN_ZOOM = 10, MAX_ZOOM = 13;
    private static final long MAP_DATE = 1_700_000_000_000L;
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

    private MapDownloads() {}

    static void register() {
        StandIn.handle(DataServer.HOST, "/maps/", MapDownloads::serve);
        for (String host : new String[] {"mirror." + DataServer.HOST, "download.mapsforge.org", "www.openandromaps.org"}) {
            StandIn.handle(host, "/", MapDownloads::serve);
        }
    }

    static boolean isDownload(String path, Map<String, String> q) {
        return path.matches(".*(/|\\.zip|\\.map|\\.mbtiles|\\.sqlitedb|\\.html?|\\.php)$") || q.containsKey("file");
    }

    /** Archives by their name's ending; a name without an ending (or .html, .php) gets the page, others 404. */
    static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandIn.query(ex);
        String name = q.containsKey("file") ? q.get("file") + ".map" : path.substring(path.lastIndexOf('/') + 1);
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".zip")) {
            String vector = lower.endsWith(".map.zip") || path.contains("vector") || path.contains("mapsforge") ? "v:" : "";
            StandIn.send(ex, 200, "application/zip", archive(vector + name));
        } else if (lower.matches(".*\\.(map|mbtiles|sqlitedb)$")) {
            StandIn.send(ex, 200, "application/octet-stream", archive(name));
        } else if (!name.contains(".") || lower.matches(".*\\.(html?|php)$")) {
            page(ex, path.substring(0, path.lastIndexOf('/') + 1));
        } else {
            StandIn.send(ex, 404, "text/plain", "no map " + name + "\n");
        }
    }

    /** "a.map": the map file; "v:a.zip" or "v:a.map.zip": a zip with a.map; "a.zip": a zip with the folder "#a". */
    static byte[] archive(String key) throws IOException {
        byte[] cached = CACHE.get(key);
        if (cached != null) return cached;
        boolean vector = key.startsWith("v:");
        String name = key.replaceFirst("^v:", "");
        String base = name.replaceFirst("(?i)\\.zip$", "").replaceFirst("(?i)\\.(map|mbtiles|sqlitedb)$", "");
        double[] box = box(base);
        byte[] result;
        boolean overlay = Tiles.isOverlay(base);
        if (name.toLowerCase(Locale.ROOT).endsWith(".map")) {
            result = MapsforgeWriter.write(box[0], box[1], box[2], box[3], MAP_DATE);
        } else if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            boolean rmaps = name.toLowerCase(Locale.ROOT).endsWith(".sqlitedb");
            List<Object[]> tiles = new ArrayList<>();
            for (int[] t : tiles(box)) {
                byte[] png = Tiles.draw(t[0], t[1], t[2], t[0] + "/" + t[1] + "/" + t[2], overlay, false);
                // mbtiles counts rows from the bottom; RMaps stores 17 - zoom
                tiles.add(rmaps ? new Object[] {(long) t[1], (long) t[2], 17L - t[0], 0L, png}
                        : new Object[] {(long) t[0], (long) t[1], (1L << t[0]) - 1 - t[2], png});
            }
            result = SqliteWriter.write(rmaps
                    ? List.of(new SqliteWriter.Table("tiles", "CREATE TABLE tiles (x int, y int, z int, s int, image blob)", tiles),
                        new SqliteWriter.Table("info", "CREATE TABLE info (maxzoom int, minzoom int)",
                            List.<Object[]>of(new Object[] {17L - MIN_ZOOM, 17L - MAX_ZOOM})))
                    : List.of(new SqliteWriter.Table("metadata", "CREATE TABLE metadata (name text, value text)",
                            List.of(new Object[] {"name", base}, new Object[] {"format", "png"}, new Object[] {"minzoom", "" + MIN_ZOOM},
                                new Object[] {"maxzoom", "" + MAX_ZOOM}, new Object[] {"type", overlay ? "overlay" : "baselayer"})),
                        new SqliteWriter.Table("tiles", "CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)",
                            tiles)));
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                if (vector) {
                    zip.putNextEntry(new ZipEntry(base + ".map"));
                    zip.write(archive(base + ".map"));
                } else {
                    for (int[] t : tiles(box)) {
                        zip.putNextEntry(new ZipEntry("#" + base + "/" + t[0] + "/" + t[1] + "/" + t[2]));
                        zip.write(Tiles.draw(t[0], t[1], t[2], t[0] + "/" + t[1] + "/" + t[2], overlay, false));
                    }
                }
            }
            result = bytes.toByteArray();
        }
        CACHE.put(key, result);
        return result;
    }

    /** z, x, y of the tiles (top-origin rows) covering box at each zoom of the archives. */
    static List<int[]> tiles(double[] box) {
        List<int[]> tiles = new ArrayList<>();
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            int left = (int) Tiles.lonToX(box[1], z), right = (int) Tiles.lonToX(box[3], z);
            int top = (int) Tiles.latToY(box[2], z), bottom = (int) Tiles.latToY(box[0], z);
            for (int x = left; x <= right; x++) {
                for (int y = top; y <= bottom; y++) tiles.add(new int[] {z, x, y});
            }
        }
        return tiles;
    }

    /** minLat, minLon, maxLat, maxLon of the area whose name begins base ("mala_fatra_topo": Malá Fatra), else of all places. */
    static double[] box(String base) {
        for (StandIn.Place p : StandIn.places("area")) {
            if (StandIn.slug(base).startsWith(StandIn.slug(p.name()))) {
                return new double[] {p.lat() - 0.04, p.lon() - 0.06, p.lat() + 0.04, p.lon() + 0.06};
            }
        }
        double[] box = {90, 180, -90, -180};
        for (StandIn.Place p : StandIn.places()) {
            box[0] = Math.min(box[0], p.lat() - 0.01);
            box[1] = Math.min(box[1], p.lon() - 0.01);
            box[2] = Math.max(box[2], p.lat() + 0.01);
            box[3] = Math.max(box[3], p.lon() + 0.01);
        }
        return box;
    }

    /** A page listing for each area its raster archive, map file and zipped map file under dir. */
    static void page(HttpExchange ex, String dir) throws IOException {
        String root = (ex instanceof HttpsExchange ? "https://" : "http://") + StandIn.host(ex) + dir;
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Maps</title></head><body>\n<h1>Maps</h1>\n<ul>\n");
        for (StandIn.Place p : StandIn.places("area")) {
            String slug = StandIn.slug(p.name());
            sb.append("<li>").append(StandIn.xml(p.name()));
            for (String[] file : new String[][] {{slug + ".zip", slug + ".zip", "raster"}, {slug + ".map", slug + ".map", "vector"},
                    {slug + ".map.zip", "v:" + slug + ".map.zip", "vector, zipped"}}) {
                sb.append(String.format(Locale.US, " <a href=\"%s%s\">%s</a> (%s, %d kB)", root, file[0], file[0], file[2],
                        (archive(file[1]).length + 1023) / 1024));
            }
            sb.append("</li>\n");
        }
        StandIn.send(ex, 200, "text/html", sb.append("</ul>\n</body></html>\n").toString());
    }
}
