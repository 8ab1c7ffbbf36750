// Stand-in server, not part of the app: draws the map tiles that the online map sources (and the map archives)
// would fetch from tile servers. Each 256x256 tile is computed from z/x/y: terrain colours and contour lines from
// StandIn.elevation, the places of places.csv as dots, and the text "z/x/y"; overlay tiles are transparent lines.
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers .../z/x/y tile requests by drawing each 256-pixel tile rather than returning real map
 * imagery. The tile shows terrain bands and 100-unit contour lines from StandIn.elevation, places
 * as coloured dots, a border and the z/x/y label in block digits. Out-of-range tiles get a 404.
 * Overlay tiles are transparent lines only, chosen by words in the host or address.
 */
final class Tiles {
    static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)(?:@2x)?(?:\\.(png|jpe?g|webp|pbf))?$");
    private static final String[] OVERLAY_WORDS = {"layer", "overlay", "trail", "hiking", "hillshad", "contour", "lines"};

    // 3x5 pixel glyphs of 0-9 and "/", rows top down
    private static final String[] GLYPHS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111", "001001010100100"};

    private Tiles() {}

    static boolean isTile(String path) {
        return TILE.matcher(path).matches();
    }

    static void serve(HttpExchange ex) throws IOException {
        Matcher m = TILE.matcher(ex.getRequestURI().getPath().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            StandIn.send(ex, 404, "text/plain", "not a tile\n");
            return;
        }
        int z = Integer.parseInt(m.group(1)), a = Integer.parseInt(m.group(2)), b = Integer.parseInt(m.group(3));
        if (z > 22 || a >= (1 << z) || b >= (1 << z)) {
            StandIn.send(ex, 404, "text/plain", "no such tile " + z + "/" + a + "/" + b + "\n");
            return;
        }
        // A .pbf or @2x request still gets a 256-pixel PNG or JPEG raster here, unlike public tile
        // servers, which answer @2x with a double-size image and .pbf with a vector tile.
        boolean jpeg = m.group(4) != null && m.group(4).startsWith("jp");
        boolean overlay = isOverlay(StandIn.host(ex) + ex.getRequestURI());
        byte[] tile = draw(z, a, b, z + "/" + a + "/" + b, overlay, jpeg);
        StandIn.send(ex, 200, jpeg ? "image/jpeg" : "image/png", tile);
    }

    /** Overlay tiles (transparent, lines only) for addresses or names naming a layer or trails. */
    static boolean isOverlay(String where) {
        for (String w : OVERLAY_WORDS) if (where.toLowerCase(Locale.ROOT).contains(w)) return true;
        return false;
    }

    /** The tile z/x/y as PNG (JPEG when jpeg), labelled with label. */
    static byte[] draw(int z, int x, int y, String label, boolean overlay, boolean jpeg) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, overlay && !jpeg ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        double[] prev = new double[256];
        for (int py = 0; py < 256; py++) {
            double lat = lat(y + (py + 0.5) / 256, z);
            double left = 0;
            for (int px = 0; px < 256; px++) {
                double e = StandIn.elevation(lat, lon(x + (px + 0.5) / 256, z));
                boolean contour = px > 0 && py > 0 && (Math.floor(e / 100) != Math.floor(left / 100) || Math.floor(e / 100) != Math.floor(prev[px] / 100));
                int rgb;
                if (overlay) {
                    rgb = contour ? 0xFFC04000 : 0x00000000;
                } else {
                    double t = Math.floor(Math.max(0, Math.min(1, (e - 300) / 1400)) * 12) / 12;
                    rgb = contour ? 0x8B5A2B : new Color((int) (90 + 150 * t), (int) (170 + 40 * t), (int) (90 + 140 * t)).getRGB() & 0xFFFFFF;
                }
                img.setRGB(px, py, rgb);
                prev[px] = e;
                left = e;
            }
        }
        Graphics2D g = img.createGraphics();
        for (StandIn.Place p : StandIn.places()) {
            double px = (lonToX(p.lon(), z) - x) * 256, py = (latToY(p.lat(), z) - y) * 256;
            if (px < -4 || py < -4 || px > 260 || py > 260) continue;
            g.setColor(p.type().equals("peak") ? Color.RED : p.type().contains("village") || p.type().equals("town") ? Color.BLACK : Color.BLUE);
            g.fillOval((int) px - 4, (int) py - 4, 8, 8);
        }
        g.setColor(overlay ? new Color(200, 0, 160) : new Color(60, 60, 60));
        g.drawRect(0, 0, 255, 255);
        int scale = 4, width = label.length() * 4 * scale;
        int x0 = (256 - width) / 2, y0 = 256 / 2 - 3 * scale;
        if (!overlay) {
            g.setColor(Color.WHITE);
            g.fillRect(x0 - scale, y0 - scale, width + scale, 7 * scale);
        }
        g.setColor(overlay ? new Color(200, 0, 160) : Color.BLACK);
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            String glyph = c == '/' ? GLYPHS[10] : Character.isDigit(c) ? GLYPHS[c - '0'] : null;
            if (glyph == null) continue;
            for (int k = 0; k < 15; k++) {
                if (glyph.charAt(k) == '1') g.fillRect(x0 + (i * 4 + k % 3) * scale, y0 + (k / 3) * scale, scale, scale);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, jpeg ? "jpg" : "png", out);
        return out.toByteArray();
    }

    // Web Mercator tile coordinates (fractions allowed)
    static double lon(double x, int z) {
        return x / (1 << z) * 360 - 180;
    }

    static double lat(double y, int z) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / (1 << z)))));
    }

    static double lonToX(double lon, int z) {
        return (lon + 180) / 360 * (1 << z);
    }

    static double latToY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z);
    }
}
