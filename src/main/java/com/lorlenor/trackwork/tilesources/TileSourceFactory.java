/*
 * Maps a map-type string to a BaseTileSource: getTileSource sends OFFLINE_MAP to a database or
 * folder source and routes every other type through the switch in getOnlineTileSource. Online
 * sources share one default center, zoom and tile size. They build each tile's address with
 * Utils.getTileUrl, from a template that getBaseUrl chooses.
 */
package com.lorlenor.trackwork.tilesources;

import android.database.sqlite.SQLiteException;

import com.lorlenor.trackwork.utils.Utils;

/**
 * Builds the tile source for a map type: an online key of R.array.online_maptypes, or
 * "OFFLINE_MAP" with a .mbtiles/.sqlitedb file or a "#name" tile folder. Any other type gives the
 * default online source. Online sources are named by their key, so a source can be rebuilt from
 * name(); keys holding "layer" are transparent overlays.
 */
public class TileSourceFactory {
    public static final String OFFLINE_MAP = "OFFLINE_MAP";
    /**
     * Name of the fallback source, so an empty or unknown key comes back from name() as
     * OSM_MAPNIK.
     */
    public static final String DEFAULT_MAP = "OSM_MAPNIK";

    // Default position and zoom of online maps (Terchova, Mala Fatra)
    private static final double DEFLT_LAT = 49.2590;
    private static final double DEFLT_LON = 19.0360;
    private static final int DEFLT_ZOOM = 13;

    /**
     * Online source whose URL templates hold %%z, %%x and %%y. One template is picked at random
     * for each tile.
     */
    private static class OnlineTileSource extends BaseTileSource {
        /**
         * Every online source gets the default center and zoom and the default tile image size;
         * only name, cache path, zoom range and templates differ between them.
         */
        OnlineTileSource(String name, String cachePath, int minZoom, int maxZoom, String... baseUrls) {
            super(name, cachePath, minZoom, maxZoom, DEFLT_LAT, DEFLT_LON, DEFLT_ZOOM, IMAGE_SIZE_DEFAULT, baseUrls);
        }

        @Override
        protected String getTileUrlString(long pMapTileIndex) {
            // getBaseUrl supplies one of the templates, and Utils.getTileUrl fills it in from the
            // long tile index.
            return Utils.getTileUrl(getBaseUrl(), pMapTileIndex);
        }
    }

    private BaseTileSource getOnlineTileSource(String mapType, String cachePath) {
        // Known keys keep their own key as name, so name() rebuilds the same source; each entry
        // has its own max zoom, from 17 to 20.
        switch (mapType) {
            case "OPEN_TOPO":
                return new OnlineTileSource(mapType, cachePath, 0, 17,
                        "https://a.tile.opentopomap.org/%%z/%%x/%%y.png",
                        "https://b.tile.opentopomap.org/%%z/%%x/%%y.png",
                        "https://c.tile.opentopomap.org/%%z/%%x/%%y.png");
            case "CYCLOSM":
                return new OnlineTileSource(mapType, cachePath, 0, 20,
                        "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/%%z/%%x/%%y.png",
                        "https://b.tile-cyclosm.openstreetmap.fr/cyclosm/%%z/%%x/%%y.png",
                        "https://c.tile-cyclosm.openstreetmap.fr/cyclosm/%%z/%%x/%%y.png");
            case "FREEMAP_OUTDOOR":
                return new OnlineTileSource(mapType, cachePath, 0, 19,
                        "https://outdoor.tiles.freemap.sk/%%z/%%x/%%y");
            case "HIKING_layer":
                return new OnlineTileSource(mapType, cachePath, 0, 18,
                        "https://tile.waymarkedtrails.org/hiking/%%z/%%x/%%y.png");
            case "CYCLING_layer":
                return new OnlineTileSource(mapType, cachePath, 0, 18,
                        "https://tile.waymarkedtrails.org/cycling/%%z/%%x/%%y.png");
            // Also reached for "" and for any key not listed above, all of them giving the same
            // source.
            default:
                return new OnlineTileSource(DEFAULT_MAP, cachePath, 0, 19,
                        "https://tile.openstreetmap.org/%%z/%%x/%%y.png");
        }
    }

    /**
     * @param mapType online key, "OFFLINE_MAP", or "" for the default source
     * @param mapFile offline map file or "#name" folder, used with "OFFLINE_MAP" only
     * @param cachePath tile cache folder of online sources, ending with a separator, or null
     * @return the tile source; an empty or unknown type gives the default online source
     * @throws SQLiteException when the offline map can't be opened
     */
    public BaseTileSource getTileSource(String mapType, String mapFile, String cachePath) throws SQLiteException {
        // Only the exact OFFLINE_MAP string selects an offline source; null and unknown types go
        // online.
        if (OFFLINE_MAP.equals(mapType)) {
            // A null file is reported as SQLiteException, so callers handle it with the same catch
            // as an offline map that can't be opened.
            if (mapFile == null) throw new SQLiteException("No offline map file");
            // A file that isSQLiteTileSource accepts opens as a database; anything else, such as a
            // "#name" folder, becomes a FilesTileSource.
            if (SQLiteTileSource.isSQLiteTileSource(mapFile)) return new SQLiteTileSource(mapFile);
            return new FilesTileSource(mapFile);
        }

        // null becomes "" because a switch on a null String throws NullPointerException; "" then
        // falls to the default case.
        return getOnlineTileSource(mapType == null ? "" : mapType, cachePath);
    }
}
