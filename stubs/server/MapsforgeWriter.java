// Stand-in server, not part of the app: writes a small mapsforge binary map file (format version 3, the public
// "Specification: Mapsforge Binary Map File Format") for the vector map downloads, since no map writer is served:
// one sub-file (base zoom 12, zooms 0-21), the places inside a bounding box as POIs and the stand-in's way network
// (StandIn.ways) as ways.
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MapsforgeWriter {
    private static final int BASE_ZOOM = 12, MIN_ZOOM = 0, MAX_ZOOM = 21;
    private static final Map<String, String> POI_TAGS = Map.ofEntries(
            Map.entry("peak", "natural=peak"), Map.entry("village", "place=village"), Map.entry("town", "place=town"),
            Map.entry("hut", "tourism=alpine_hut"), Map.entry("saddle", "natural=saddle"), Map.entry("viewpoint", "tourism=viewpoint"),
            Map.entry("spring", "natural=spring"), Map.entry("drinking_water", "amenity=drinking_water"),
            Map.entry("shelter_hut", "tourism=wilderness_hut"), Map.entry("shelter", "amenity=shelter"), Map.entry("parking", "amenity=parking"),
            Map.entry("restaurant", "amenity=restaurant"), Map.entry("pub", "amenity=pub"), Map.entry("hotel", "tourism=hotel"),
            Map.entry("castle", "historic=castle"));
    private static final List<String> WAY_TAGS = List.of("highway=path", "highway=track", "highway=secondary");

    private MapsforgeWriter() {}

    /** The .map file of the box minLat, minLon, maxLat, maxLon (degrees). */
    static byte[] write(double minLat, double minLon, double maxLat, double maxLon, long date) {
        List<String> poiTags = new ArrayList<>(POI_TAGS.values().stream().sorted().toList());
        int left = (int) Tiles.lonToX(minLon, BASE_ZOOM), right = (int) Tiles.lonToX(maxLon, BASE_ZOOM);
        int top = (int) Tiles.latToY(maxLat, BASE_ZOOM), bottom = (int) Tiles.latToY(minLat, BASE_ZOOM);
        int tiles = (right - left + 1) * (bottom - top + 1);

        // sub-file: tile index (5 bytes per tile, offsets from the sub-file start), then each tile's data
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long[] offsets = new long[tiles];
        int i = 0;
        for (int ty = top; ty <= bottom; ty++) {
            for (int tx = left; tx <= right; tx++) {
                offsets[i++] = tiles * 5L + data.size();
                byte[] tile = tile(tx, ty, poiTags);
                data.write(tile, 0, tile.length);
            }
        }
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        for (long offset : offsets) {
            for (int shift = 32; shift >= 0; shift -= 8) sub.write((int) (offset >> shift));
        }
        sub.writeBytes(data.toByteArray());

        byte[] header = header(minLat, minLon, maxLat, maxLon, date, poiTags, 0, 0);
        long fileSize = header.length + sub.size();
        header = header(minLat, minLon, maxLat, maxLon, date, poiTags, header.length, fileSize);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(header);
        file.writeBytes(sub.toByteArray());
        return file.toByteArray();
    }

    private static byte[] header(double minLat, double minLon, double maxLat, double maxLon, long date, List<String> poiTags,
                                 long subStart, long fileSize) {
        Out h = new Out();
        h.int4(3);                              // file version
        h.long8(fileSize);
        h.long8(date);
        h.int4(micro(minLat)); h.int4(micro(minLon)); h.int4(micro(maxLat)); h.int4(micro(maxLon));
        h.short2(256);                          // tile size
        h.string("Mercator");
        h.write(0x40 | 0x20 | 0x04);            // start position, start zoom, created by
        h.int4(micro((minLat + maxLat) / 2)); h.int4(micro((minLon + maxLon) / 2));
        h.write(BASE_ZOOM);
        h.string("stand-in server");
        h.short2(poiTags.size());
        poiTags.forEach(h::string);
        h.short2(WAY_TAGS.size());
        WAY_TAGS.forEach(h::string);
        h.write(1);                             // one zoom interval
        h.write(BASE_ZOOM); h.write(MIN_ZOOM); h.write(MAX_ZOOM);
        h.long8(subStart);
        h.long8(fileSize - subStart);
        Out all = new Out();
        all.writeBytes("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        all.int4(h.size());                     // header size after this field
        all.writeBytes(h.toByteArray());
        return all.toByteArray();
    }

    /** One tile: zoom table (all objects from the lowest zoom on), first way offset, POIs, ways. */
    private static byte[] tile(int tx, int ty, List<String> poiTags) {
        double north = Tiles.lat(ty, BASE_ZOOM), south = Tiles.lat(ty + 1, BASE_ZOOM);
        double west = Tiles.lon(tx, BASE_ZOOM), east = Tiles.lon(tx + 1, BASE_ZOOM);
        int topLat = micro(north), leftLon = micro(west);
        Out pois = new Out();
        int poiCount = 0;
        for (StandIn.Place p : StandIn.places()) {
            String tag = POI_TAGS.get(p.type());
            if (tag == null || p.lat() > north || p.lat() <= south || p.lon() < west || p.lon() >= east) continue;
            poiCount++;
            pois.vbeS(micro(p.lat()) - topLat);
            pois.vbeS(micro(p.lon()) - leftLon);
            pois.write(5 << 4 | 1);             // layer 0, one tag
            pois.vbeU(poiTags.indexOf(tag));
            boolean ele = p.type().equals("peak");
            pois.write(0x80 | (ele ? 0x20 : 0));
            pois.string(p.name());
            if (ele) pois.vbeS((int) Math.round(StandIn.elevation(p.lat(), p.lon())));
        }
        Out ways = new Out();
        int wayCount = 0;
        for (StandIn.Place[] w : StandIn.ways()) {
            StandIn.Place a = w[0], b = w[1];
            if (Math.max(a.lat(), b.lat()) < south || Math.min(a.lat(), b.lat()) > north
                    || Math.max(a.lon(), b.lon()) < west || Math.min(a.lon(), b.lon()) > east) continue;
            wayCount++;
            boolean road = a.type().matches("village|town") && b.type().matches("village|town");
            boolean track = !road && (a.type().matches("village|town|parking|hut") || b.type().matches("village|town|parking|hut"));
            Out way = new Out();
            way.short2(0xFFFF);                 // in all 16 sub tiles
            way.write(5 << 4 | 1);
            way.vbeU(WAY_TAGS.indexOf(road ? "highway=secondary" : track ? "highway=track" : "highway=path"));
            way.write(0x80);                    // name, one block, single delta
            way.string(a.name() + " - " + b.name());
            way.vbeU(1);                        // one coordinate block
            int nodes = 5;
            way.vbeU(nodes);
            int lastLat = topLat, lastLon = leftLon;
            for (int k = 0; k < nodes; k++) {
                double f = k / (nodes - 1.0), bend = 0.002 * Math.sin(f * Math.PI);
                int lat = micro(a.lat() + (b.lat() - a.lat()) * f + bend), lon = micro(a.lon() + (b.lon() - a.lon()) * f);
                way.vbeS(lat - lastLat);
                way.vbeS(lon - lastLon);
                lastLat = lat;
                lastLon = lon;
            }
            ways.vbeU(way.size());
            ways.writeBytes(way.toByteArray());
        }
        Out tile = new Out();
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            tile.vbeU(z == MIN_ZOOM ? poiCount : 0);
            tile.vbeU(z == MIN_ZOOM ? wayCount : 0);
        }
        tile.vbeU(pois.size());
        tile.writeBytes(pois.toByteArray());
        tile.writeBytes(ways.toByteArray());
        return tile.toByteArray();
    }

    private static int micro(double degrees) {
        return (int) (degrees * 1_000_000);
    }

    /** Big endian fixed fields, variable byte numbers and strings of the format. */
    private static final class Out extends ByteArrayOutputStream {
        void int4(int v) { for (int s = 24; s >= 0; s -= 8) write(v >> s); }
        void long8(long v) { for (int s = 56; s >= 0; s -= 8) write((int) (v >> s)); }
        void short2(int v) { write(v >> 8); write(v); }
        void vbeU(int v) {
            while ((v & ~0x7F) != 0) { write(v & 0x7F | 0x80); v >>>= 7; }
            write(v);
        }
        void vbeS(int v) {
            int abs = Math.abs(v);
            while ((abs & ~0x3F) != 0) { write(abs & 0x7F | 0x80); abs >>>= 7; }
            write(abs | (v < 0 ? 0x40 : 0));
        }
        void string(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            vbeU(b.length);
            writeBytes(b);
        }
    }
}
