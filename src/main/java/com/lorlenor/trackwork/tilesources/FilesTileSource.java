/*
 * Serves tiles offline from a directory tree laid out as zoom/x/y image files under the map path.
 * The constructor scans the zoom directories to set the zoom range and a default center, and
 * getTileInputStream reads the exact file or, when it is missing, cuts and enlarges the matching
 * part of a tile one or two levels lower. Since isOnlineTileSource returns false, BaseTileSource's
 * getInputStream reaches this class through its offline branches.
 */
package com.lorlenor.trackwork.tilesources;

import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.util.MapTileIndex;

public class FilesTileSource extends BaseTileSource {
    private String mMapFile;

    public FilesTileSource(String mapFile) throws SQLiteException {
        super(Utils.extractFilenameWithExt(mapFile));
        mMapFile = mapFile;
        setDefltValues();
    }

    /**
     * Any failure while scanning, such as a missing directory or a non-numeric entry name, is
     * rethrown as SQLiteException, so callers handle one exception type. The 100/0 starting values
     * let the first zoom directory set both bounds.
     */
    private void setDefltValues() throws SQLiteException {
        try {
            mMinZoom = 100;
            mMaxZoom = 0;

            // Entries whose names start with "x_" are skipped, so they are not parsed as zoom
            // levels.
            FilenameFilter filenameFilter = (dir, name) -> !name.startsWith("x_");
            File file = new File(mMapFile);
            File[] zooms = file.listFiles(filenameFilter);
            int zoom;

            for (File zoomFile : zooms) {
                zoom = Integer.parseInt(zoomFile.getName());
                mMaxZoom = zoom > mMaxZoom ? zoom : mMaxZoom;
                mMinZoom = zoom < mMinZoom ? zoom : mMinZoom;
            }

            // The default center is the middle entry of the directory listing at the lowest zoom,
            // e.g. index 2 of five x directories, then the middle y inside it; listing order is
            // used as returned, not sorted.
            String[] names = new File(mMapFile + "/" + mMinZoom).list();
            int x = Integer.parseInt(names[names.length / 2]);

            names = new File(mMapFile + "/" + mMinZoom + "/" + x).list();
            int y = Integer.parseInt(names[names.length / 2]);

            mDefltLat = GpsUtils.yToLat(y, mMinZoom);
            mDefltLon = GpsUtils.xToLon(x, mMinZoom);
        } catch (Exception e) {
            throw new SQLiteException();
        }
    }

    /**
     * Opens at the lowest zoom found on disk instead of a configured default.
     */
    public int getDefltZoom() {
        return mMinZoom;
    }

    public InputStream getTileInputStream(long pMapTileIndex) throws IllegalStateException {
        InputStream is = null;
        int zoom = MapTileIndex.getZoom(pMapTileIndex);
        int x = MapTileIndex.getX(pMapTileIndex);
        int y = MapTileIndex.getY(pMapTileIndex);
        String filename = mMapFile + "/" + zoom + "/" + x + "/" + y;

        try {
            File file = new File(filename);

            if (file.exists())
                is = new FileInputStream(filename);
            else {
                // Fall back to a lower zoom level and cut the matching part out of that tile
                for (int l = 1; l <= 2; l++) {
                    // For tile 12/2201/1343, l = 1 gives f = 2 and parent 11/1100/671 with
                    // quadrant (1, 1); l = 2 gives f = 4, parent 10/550/335 and quadrant (1, 3).
                    int zoomEff = zoom - l, f = 1 << l;
                    int xEff = x / f, yEff = y / f;
                    filename = mMapFile + "/" + zoomEff + "/" + xEff + "/" + yEff;
                    file = new File(filename);

                    if (file.exists()) {
                        Bitmap bmpSrc;
                        try (FileInputStream fis = new FileInputStream(filename)) {
                            bmpSrc = BitmapFactory.decodeStream(fis);
                        }
                        // A file that is no image gives no tile
                        if (bmpSrc == null) break;

                        int xt = MapTileIndex.getX(pMapTileIndex) % f;
                        int yt = MapTileIndex.getY(pMapTileIndex) % f;
                        int dx = bmpSrc.getWidth() / f;
                        int dy = bmpSrc.getHeight() / f, size = mImageSize == 0 ? IMAGE_SIZE_DEFAULT : mImageSize;

                        // The cut piece, 1/f of the parent in each direction (128 pixels of a 256
                        // tile at f = 2), is scaled up to the tile size without filtering.
                        Bitmap tmp = Bitmap.createScaledBitmap(Bitmap.createBitmap(bmpSrc, dx * xt, dy * yt, dx, dy), size, size, false);

                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        tmp.compress(CompressFormat.PNG, 0, os);
                        is = new ByteArrayInputStream(os.toByteArray());
                        break;
                    } else
                        is = null;
                }
            }
        } catch (IOException e) {
            is = null;
        }

        // Null when neither the exact tile nor either of the two lower levels exists, when the
        // parent file does not decode, or on an IOException.
        return is;
    }

    public void close() {
        super.close();
    }

    public boolean isOnlineTileSource() {
        return false;
    }
}
