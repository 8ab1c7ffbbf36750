package com.lorlenor.trackwork.tilesources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.MapTileIndex;

// class for extracting tiles from sqlitedb and mbtiles files
public class SQLiteTileSource extends BaseTileSource {
    private SQLiteDatabase mDatabase;
    private String mMapFile;
    private String mMapFileExt;

    public static final String SUFFIX_RMAPS = "sqlitedb";
    public static final String SUFFIX_MBTILES = "mbtiles";

    /**
     * Opens the file read-only, then reads its zoom range and a default position. Any query
     * failure is logged and rethrown, so no instance is created for a file without readable tiles.
     */
    public SQLiteTileSource(String mapFile) throws SQLiteException {
        super(Utils.extractFilenameWithExt(mapFile));

        mMapFile = mapFile;
        mMapFileExt = Utils.extractExtension(mapFile);
        // NO_LOCALIZED_COLLATORS skips the locale setup Android would otherwise run on open. That
        // setup writes an android_metadata table, which a read-only map file cannot receive.
        mDatabase = SQLiteDatabase.openDatabase(mMapFile,
                null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        // setDefltLatLon queries tiles at the minimum zoom level, so the zoom range must be read
        // first. A failure closes the database before it is rethrown.
        try {
            setMinMaxZoom();
            setDefltLatLon();
        } catch (RuntimeException e) {
            mDatabase.close();
            throw e;
        }
    }

    private void setMinMaxZoom() throws SQLiteException{
        Cursor cursor = null;

        // The extension is compared exactly, so any other extension, including "MBTILES" in
        // capitals, is read with the rmaps schema.
        try {
            // use extension to determine type of db lookup
            if (mMapFileExt.equals(SUFFIX_MBTILES)) {
                String[] columns = { "min(zoom_level)", "max(zoom_level)" };

                // get info from tiles table
                cursor = mDatabase.query("tiles", columns, null, null, null, null, null);
                if (cursor.getCount() == 0)
                    throw new SQLiteException();

                cursor.moveToFirst();
                mMinZoom = cursor.getInt(0);
                mMaxZoom = cursor.getInt(1);
            } else {
                // rmaps stores an inverted zoom (stored z = 17 - zoom). The stored maximum
                // therefore gives the minimum zoom and vice versa: stored minzoom 2 and maxzoom 7
                // give a range of 10 to 15.
                String[] columns = { "maxzoom", "minzoom" };

                // get info from info table (and convert zoom) for rmaps
                cursor = mDatabase.query("info", columns, null, null, null, null, null);
                if (cursor.getCount() == 0)
                    throw new SQLiteException();

                cursor.moveToFirst();
                mMinZoom = 17 - cursor.getInt(0);
                mMaxZoom = 17 - cursor.getInt(1);
            }
        } catch (SQLiteException e) {
            // Logged here, then rethrown so the constructor fails; the cursor is still closed in
            // finally.
            Log.e(toString(), "Error querying db: " + mMapFile, e);
            throw e;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void setDefltLatLon() throws SQLiteException {
        int minZoom = getMinimumZoomLevel();
        // Uses the first tile at the minimum zoom: the lowest column, and within it the topmost
        // row in osmdroid terms.
        List<Integer> xyLst = getFirstXY(minZoom);

        // add 1 to x, y to use southwest tile for setting latitude/longitude
        int minX = xyLst.get(0);
        // Both indexes move one step before conversion, so the first tile (5, 9) at zoom 4 gives
        // the position of index (6, 10).
        ++minX;
        int minY = xyLst.get(1);
        ++minY;

        mDefltLat = GpsUtils.yToLat(minY, minZoom);
        mDefltLon = GpsUtils.xToLon(minX, minZoom);
    }

    // get the min/max x, y values for a given zoom level
    private List<Integer> getMinMaxXY(int zoom) throws SQLiteException {
        List<Integer> xyLst;
        Cursor cursor = null;

        try {
            xyLst = new ArrayList<Integer>();

            // use extension to determine type of db lookup
            if (mMapFileExt.equals(SUFFIX_MBTILES)) {
                String[] columns = { "min(tile_column)", "max(tile_column)", "min(tile_row)", "max(tile_row)" };
                String[] args = { String.valueOf(zoom) };

                // get info from tiles table
                cursor = mDatabase.query("tiles", columns, "zoom_level=?", args,
                        null, null, null);
                if (cursor.getCount() == 0)
                    throw new SQLiteException();

                cursor.moveToFirst();
                xyLst.add(cursor.getInt(0));
                xyLst.add(cursor.getInt(1));

                // reverse y for proper osmdroid calc (0 at top for osmdroid vs. bottom for mbtiles)
                int minY = (1 << zoom) - cursor.getInt(3) - 1;
                int maxY = (1 << zoom) - cursor.getInt(2) - 1;

                xyLst.add(minY);
                xyLst.add(maxY);
            } else {
                String[] columns = { "min(x)", "max(x)", "min(y)", "max(y)" };

                // convert zoom level for rmaps
                String[] args = { String.valueOf(17 - zoom) };

                // get info from tiles table
                cursor = mDatabase.query("tiles", columns, "z=?", args,
                        null, null, null);
                if (cursor.getCount() == 0)
                    throw new SQLiteException();

                cursor.moveToFirst();
                xyLst.add(cursor.getInt(0));
                xyLst.add(cursor.getInt(1));
                xyLst.add(cursor.getInt(2));
                xyLst.add(cursor.getInt(3));
            }
        } catch (SQLiteException e) {
            Log.e(toString(), "Error querying db: " + mMapFile, e);
            throw e;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return xyLst;
    }

    // get the first x, y values for a given zoom level
    private List<Integer> getFirstXY(int zoom) throws SQLiteException, IllegalStateException {
        List<Integer> xyLst;
        Cursor cursor = null;

        try {
            xyLst = new ArrayList<Integer>();

            // use extension to determine type of db lookup
            if (mMapFileExt.equals(SUFFIX_MBTILES)) {
                String[] columns = new String[] { "tile_column", "tile_row" };
                String[] args = { String.valueOf(zoom) };

                // get info from tiles table
                cursor = mDatabase.query("tiles", columns, "zoom_level=?", args,
                        null, null, "tile_column, tile_row DESC", "1");
                if (cursor.getCount() == 0)
                    throw new SQLiteException();

                cursor.moveToFirst();
                xyLst.add(cursor.getInt(0));
                // Flip to osmdroid's top origin. At zoom 3 there are 8 rows, so stored row 6
                // becomes y 1.
                int y = (1 << zoom) - cursor.getInt(1) - 1;
                xyLst.add(y);
            } else {
                String[] columns = new String[] { "x", "y" };

                // convert zoom level for rmaps
                String[] args = { String.valueOf(17 - zoom) };

                // get info from tiles table
                cursor = mDatabase.query("tiles", columns, "z=?", args,
                        null, null, "x, y", "1");
                if (cursor.getCount() == 0)
                    throw new SQLiteException();

                cursor.moveToFirst();
                xyLst.add(cursor.getInt(0));
                xyLst.add(cursor.getInt(1));
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(toString(), "Error querying db: " + mMapFile, e);
            throw e;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return xyLst;
    }

    // return true if provided file has suffix associated with SQLiteTileSource
    public static boolean isSQLiteTileSource(String filename) {
        // The suffix check is case-sensitive and needs the dot, so "map.MBTILES" returns false.
        return filename.endsWith("." + SUFFIX_MBTILES) || filename.endsWith("." + SUFFIX_RMAPS);
    }

    // overrides getDefltZoom in BaseTileSource
    @Override
    public int getDefltZoom() {
        // for dealing with multiple resolutions in a map file, get zoom from database
        return getMinimumZoomLevel();
    }

    @Override
    public boolean isOnlineTileSource () {
        return false;
    }

    @Override
    public InputStream getTileInputStream(final long pMapTileIndex) throws IllegalStateException {
        int zoom = MapTileIndex.getZoom(pMapTileIndex);
        int x = MapTileIndex.getX(pMapTileIndex);
        int y = MapTileIndex.getY(pMapTileIndex);
        Cursor cursor = null;

        // use extension to determine type of db lookup
        if (mMapFileExt.equals(SUFFIX_MBTILES)) {
            String[] columns = new String[] { "tile_data" };

            // reverse y for proper osmdroid calc (0 at top for osmdroid vs. bottom for mbtiles)
            y = (1 << zoom) - y - 1;

            // The row is now in mbtiles bottom-origin form: at zoom 2, osmdroid y 0 queries
            // tile_row 3. The rmaps branch passes y unchanged.
            String[] args = { String.valueOf(x), String.valueOf(y), String.valueOf(zoom) };

            // get tile from tiles table
            cursor = mDatabase.query("tiles", columns, "tile_column=? AND tile_row=? AND zoom_level=?",
                    args, null, null, null);
        } else {
            String[] columns = new String[] { "image" };

            // convert zoom level for rmaps
            String[] args = { String.valueOf(x), String.valueOf(y),
                    String.valueOf(17 - zoom) };

            // get tile from tiles table
            cursor = mDatabase.query("tiles", columns, "x=? AND y=? AND z=?",
                    args, null, null, null);
        }

        // Stays null when no tile matches the index; a corrupt database also yields null.
        InputStream tileInputStream = null;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                byte [] blob = cursor.getBlob(0);
                // The stream wraps the byte array returned by getBlob, so it stays readable after
                // the cursor is closed below.
                tileInputStream = new ByteArrayInputStream(blob);
            }
        } catch (SQLiteDatabaseCorruptException sqe) {
            // corrupt database - just abort the read attempt
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return tileInputStream;
    }

    @Override
    public void close() {
        // Parent cleanup runs first, then the database handle is released.
        super.close();

        if (mDatabase != null)
            mDatabase.close();
    }
}
