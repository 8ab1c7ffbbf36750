/*
 * Downloads map tiles covering a latitude/longitude box over a range of zoom levels, in the
 * background, and writes them as a single JPEG image, an MBTiles or RMaps SQLite database, a
 * zoom/x/y directory tree, or, with no map file, only into the tile source's cache. runAcrossMap
 * walks every tile of every zoom and hands each one to a TileRunnable chosen by createMap for the
 * output format; a ZoomRunnable can prepare per-zoom state first. onPreExecute counts the tiles,
 * takes a wake lock and posts a notification; doInBackground runs createMap; onProgressUpdate and
 * onPostExecute update that notification and the listener. The tile counters and the open database
 * or bitmap are fields shared between the walk and these callbacks.
 */
package com.lorlenor.trackwork.tools;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tilesources.BaseTileSource;
import com.lorlenor.trackwork.tilesources.TileSourceFactory;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class MapCreator extends AsyncProcess<Void, Integer, Exception> {

    public static final String MAPFORMAT_FILES  = "MAPFORMAT_FILES";
    public static final String MAPFORMAT_MBTILES  = "MAPFORMAT_MBTILES";
    public static final String MAPFORMAT_RMAPS  = "MAPFORMAT_RMAPS";
    public static final String MAPFORMAT_JPG  = "MAPFORMAT_JPG";

    /**
     * Passed to the tile source's setRepeat and also used by onProgressUpdate as the
     * remaining-tile count below which the notification shows the total as done.
     */
    private static final int REPEAT = 10;

    private Activity mActivity;
    private FileDownloader.Listener mListener;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private int mNotificationId;

    private PowerManager.WakeLock mWakeLock;

    private String mMapFile;
    private String mMapFormat;
    private BaseTileSource mTileSource;

    private int mZoomMin;
    private int mZoomMaxNat;
    private double mLatFrom;
    private double mLatTo;
    private double mLonFrom;
    private double mLonTo;
    private boolean mAlignMargins;

    private SQLiteDatabase mDatabase;

    // only JPG
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private int mImageSize;

    private boolean mIsRunning;

    private int mDownloadedNumberOfTiles;
    /**
     * Filled by getNumberOfTiles before the walk starts; the progress callbacks compare it with
     * mDownloadedNumberOfTiles, which each TileRunnable increments before fetching its tile.
     */
    private int mNumberOfTiles;

    public MapCreator(Activity activity, FileDownloader.Listener listener, String mapFile, String mapFormat, BaseTileSource tileSource, int zoomMin, int zoomMaxNat, double latFrom, double latTo, double lonFrom, double lonTo, boolean alignMargins) {
        mActivity = activity;
        mListener = listener;
        mMapFile = mapFile;
        mMapFormat = mapFormat;
        // A fresh tile source is built from the given one's name and cache path rather than using
        // the passed instance; createMap closes this copy when the walk ends.
        mTileSource = new TileSourceFactory().getTileSource(tileSource.name(), null, tileSource.getCachePath());
        mTileSource.setRepeat(REPEAT);
        mZoomMin = zoomMin;
        mZoomMaxNat = zoomMaxNat;
        mLatFrom = latFrom;
        mLatTo = latTo;
        mLonFrom = lonFrom;
        mLonTo = lonTo;
        mAlignMargins = alignMargins;
        mImageSize = mTileSource.getTileSizePixels();
    }

    /**
     * Visits tiles in ascending zoom, then x, then y, and stops at the first tile after which the
     * task is cancelled. Bounds are inclusive. North latitude (mLatTo) gives the smallest y,
     * because tile y grows southward.
     */
    private void runAcrossMap(ZoomRunnable zr, TileRunnable tr) throws IOException, SQLiteException {
        int xMin = GpsUtils.lonToX(mLonFrom, mZoomMin);
        int xMax = GpsUtils.lonToX(mLonTo, mZoomMin);
        int yMin = GpsUtils.latToY(mLatTo, mZoomMin);
        int yMax = GpsUtils.latToY(mLatFrom, mZoomMin);

        // With aligned margins each zoom covers exactly the children of the tiles found at
        // mZoomMin. For example, mZoomMin 10, x 5..6, at zoom 12 fct is 4, giving x 20..27.
        // Without alignment the range is recomputed from the coordinates, so it can be narrower.
        for (int zoom = mZoomMin; zoom <= mZoomMaxNat; zoom++) {
            int fct = 1 << (zoom - mZoomMin);
            int xMinZoom = xMin * fct;
            int xMaxZoom = xMax * fct + fct - 1;
            int yMinZoom = yMin * fct;
            int yMaxZoom = yMax * fct + fct - 1;
            if (!mAlignMargins) {
                xMinZoom = GpsUtils.lonToX(mLonFrom, zoom);
                xMaxZoom = GpsUtils.lonToX(mLonTo, zoom);
                yMinZoom = GpsUtils.latToY(mLatTo, zoom);
                yMaxZoom = GpsUtils.latToY(mLatFrom, zoom);
            }
            if (zr != null) {
                zr.run(xMinZoom, xMaxZoom, yMinZoom, yMaxZoom);
            }
            for (int x = xMinZoom; x <= xMaxZoom; x++) {
                for (int y = yMinZoom; y <= yMaxZoom; y++) {
                    tr.run(x,y,zoom);
                    if(isCancelled()) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Any existing file or directory at mMapFile is removed first, for every format.
     * MAPFORMAT_FILES then gets no database, so mDatabase stays null and the SQL runner writes
     * loose files.
     */
    private void createDatabase() throws  SQLiteException {
        Utils.deleteFileOrDir(mMapFile);
        if (mMapFormat.equals(MapCreator.MAPFORMAT_MBTILES)) {
            try {
                mDatabase = SQLiteDatabase.openOrCreateDatabase(mMapFile, null);
            } catch (SQLiteException e) {
                // Wrapping the failure in SQLiteCreateException lets onPostExecute report a failed
                // open as a download error, not a write error.
                throw new SQLiteCreateException(mActivity.getResources().getString(R.string.message_download_error), e);
            }
            mDatabase.execSQL("CREATE TABLE metadata (name, value);");
            mDatabase.execSQL("CREATE TABLE tiles (zoom_level INT, tile_column INT, tile_row INT, tile_data BLOB);");
            mDatabase.execSQL("CREATE INDEX tiles_idx ON tiles (zoom_level, tile_column, tile_row);");
            // Locale.US keeps the decimal point a dot whatever the device locale, and bounds are
            // rounded to three decimals in lon,lat order.
            mDatabase.execSQL(String.format(Locale.US, "INSERT INTO metadata VALUES ('bounds', '%.3f,%.3f,%.3f,%.3f');", mLonFrom, mLatFrom, mLonTo, mLatTo));
            // The name is passed as a bound argument, so quotes in the file name cannot break the
            // statement.
            mDatabase.execSQL("INSERT INTO metadata VALUES ('name', ?);", new Object[]{Utils.extractFilenameWoExt(mMapFile)});
            mDatabase.execSQL(String.format(Locale.US, "INSERT INTO metadata VALUES ('type', 'baselayer');"));
            mDatabase.execSQL(String.format(Locale.US, "INSERT INTO metadata VALUES ('version', '1.0');"));
            mDatabase.execSQL(String.format(Locale.US, "INSERT INTO metadata VALUES ('description', 'created by %s');", mActivity.getResources().getString(R.string.app_name)));
            // Declared as JPEG because DownloadSqlRunner asks the tile source for JPEG-compressed
            // tiles.
            mDatabase.execSQL(String.format(Locale.US, "INSERT INTO metadata VALUES ('format', '%s');", Bitmap.CompressFormat.JPEG.name()));
        } else if (mMapFormat.equals(MapCreator.MAPFORMAT_RMAPS)) {
            try {
                mDatabase = SQLiteDatabase.openOrCreateDatabase(mMapFile, null);
            } catch (SQLiteException e) {
                throw new SQLiteCreateException(mActivity.getResources().getString(R.string.message_download_error), e);
            }
            mDatabase.execSQL("CREATE TABLE info (minzoom, maxzoom);");
            mDatabase.execSQL("CREATE TABLE tiles (z INT, x INT, y INT, s INT, image BLOB);");
            mDatabase.execSQL("CREATE INDEX tiles_idx ON tiles (z, x, y);");
            // RMaps stores zoom inverted as 17 minus zoom, so the bounds swap. Zooms 10..15 are
            // stored as minzoom 2 and maxzoom 7.
            mDatabase.execSQL(String.format(Locale.US, "INSERT INTO info VALUES ('%d', '%d');", 17 - mZoomMaxNat, 17 - mZoomMin));
        }
    }

    /**
     * mIsRunning brackets the whole run so cancel knows whether to post a cancelled notification.
     */
    private void createMap() throws IOException, SQLiteException {
        mIsRunning = true;
        try {

            if (MapCreator.MAPFORMAT_JPG.equals(mMapFormat)) {
                // A new bitmap is made for each zoom, replacing the previous one, so only the
                // mZoomMaxNat image reaches the file.
                runAcrossMap(new CreateBitmapRunner(), new DownloadJpgRunner());
                if(mBitmap != null) {
                    try (FileOutputStream fos = new FileOutputStream(mMapFile)) {
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    }
                }
            } else if (mMapFile != null) {
                createDatabase();
                runAcrossMap(null, new DownloadSqlRunner());
            } else {
                // no map file, only fill the tile cache
                runAcrossMap(null, new SaveTilesRunner());
            }
        } finally {
            // Cleanup runs on success, failure and cancellation alike; a cancelled run deletes
            // whatever was written to mMapFile.
            if(mDatabase != null) {
                mDatabase.close();
            }
            mTileSource.close();
            if(isCancelled()) {
                Utils.deleteFileOrDir(mMapFile);
            }
            mIsRunning = false;
        }
    }

    /**
     * Rough estimate from screen size, not from coordinates: tiles across and down plus a margin
     * of two, multiplied by 4 at each further zoom. For 1080x1920 from zoom 10 to 12,
     * (4+2)*(7+2)=54, then 216 and 864, giving 1134 in all or 864 at the top zoom only.
     */
    public static int getNumberOfTiles(int fromZoom, int toZoom, int mapWidth, int mapHeight, boolean onlyAtMaxZoom) {
        int count = (mapWidth/256+2) * (mapHeight/256+2);
        int allCount = count;
        for (int zoom = fromZoom+1; zoom <= toZoom; zoom++) {
            count *= 4;
            allCount += count;
        }
        return onlyAtMaxZoom ? count : allCount;
    }

    /**
     * Takes the visible area of the map view: its top-left pixel gives the north and west edges,
     * its bottom-right pixel the south and east edges.
     */
    public MapCreator setMapBorders(MapView mapView) {
        Projection projection = mapView.getProjection();
        IGeoPoint topLeft = projection.fromPixels(0,0);
        mLatTo = topLeft.getLatitude();
        mLonFrom = topLeft.getLongitude();
        IGeoPoint bottomRight = projection.fromPixels(mapView.getWidth(),mapView.getHeight());
        mLatFrom = bottomRight.getLatitude();
        mLonTo = bottomRight.getLongitude();
        return this;
    }

    public MapCreator setMapBorders(GpxViewer gpxViewer) {
        mLatFrom = gpxViewer.getMinLat();
        mLatTo = gpxViewer.getMaxLat();
        mLonFrom = gpxViewer.getMinLon();
        mLonTo = gpxViewer.getMaxLon();
        return this;
    }

    /**
     * Returns the box as a closed ring of five points that starts and ends at the north-west
     * corner (mLatTo, mLonFrom) and visits the other three corners in between.
     */
    public List<GpxViewer.TrkGeoPoint> getMapCorners() {
        List<GpxViewer.TrkGeoPoint> trkGeoPointList = new ArrayList<>();
        trkGeoPointList.add(new GpxViewer.TrkGeoPoint(mLatTo, mLonFrom));
        trkGeoPointList.add(new GpxViewer.TrkGeoPoint(mLatTo, mLonTo));
        trkGeoPointList.add(new GpxViewer.TrkGeoPoint(mLatFrom, mLonTo));
        trkGeoPointList.add(new GpxViewer.TrkGeoPoint(mLatFrom, mLonFrom));
        trkGeoPointList.add(new GpxViewer.TrkGeoPoint(mLatTo, mLonFrom));
        return trkGeoPointList;
    }

    /**
     * Counts exactly by running the same walk with a counting callback, so the figure matches what
     * createMap will visit for the current borders and mAlignMargins.
     */
    public int getNumberOfTiles() {
        mNumberOfTiles = 0;
        try {
            runAcrossMap(null, (x, y, zoom) -> {
                mNumberOfTiles++;
            });
        } catch (IOException e) {
            // counting only, nothing is read
        }
        return mNumberOfTiles;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * mWakeLock and the notification objects are set in onPreExecute, so this expects the task to
     * have started. The delay lets the last progress notification settle before the title changes
     * to cancelled.
     */
    public void cancel() {
        cancel(true);
        if(mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if(mIsRunning) {
            Utils.sleep(MapDownloader.DELAY_FOR_NOTIFICATION);
            mNotificationBuilder.setContentTitle(mActivity.getResources().getString(R.string.message_download_canceled)).setSound(null);
            mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mActivity instanceof Activity) {
            //noinspection WrongConstant
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        // Must run before the walk so progress has a total to show.
        getNumberOfTiles();
        PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MapCreator:DownloadWakeLock");
        mWakeLock.acquire();
        // A random id keeps this run's notification apart from others posted on the same channel.
        mNotificationId = new Random().nextInt();
        mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "MapCreator";
        // Notification channels exist only from Android O on; older versions ignore the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, mActivity.getResources().getString(R.string.label_download_map), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationBuilder = new NotificationCompat.Builder(mActivity, channelId)
             .setSmallIcon(R.drawable.ic_launcher)
             .setContentTitle(mActivity.getText(R.string.label_download_map))
             .setChannelId(channelId)
             .setSound(null);
        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
    }

    @Override
    protected Exception doInBackground(Void unused) {
        try {
            createMap();
        } catch (IOException | SQLiteException e) {
            return e;
        }
        // Reached when createMap threw nothing; a cancelled walk also returns normally and is no
        // success.
        if (!isCancelled())
            mListener.onBackgroundSuccess();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... nothing) {
        // Shows "done/total". When fewer than REPEAT tiles remain it shows the total twice, so 95
        // of 100 displays as "100/100", while the progress bar still gets the real count.
        String contentText = String.format(Locale.getDefault(), "%d/%d", mDownloadedNumberOfTiles , mNumberOfTiles);
        int contentLeft = mNumberOfTiles - mDownloadedNumberOfTiles;
        if(contentLeft < REPEAT) {
            contentText = String.format(Locale.getDefault(), "%d/%d", mNumberOfTiles, mNumberOfTiles);
        }
        mNotificationBuilder.setContentText(contentText).setProgress(mNumberOfTiles, mDownloadedNumberOfTiles, false).setSound(null);
        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
        mListener.updateProgress(mNumberOfTiles, mDownloadedNumberOfTiles);
    }

    @Override
    protected void onPostExecute(Exception exception) {
        super.onPostExecute(exception);
        // Released here as well as in cancel, guarded by isHeld so it is never released twice.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        String message;
        Utils.sleep(MapDownloader.DELAY_FOR_NOTIFICATION);
        if (exception == null) {
            message = mActivity.getResources().getString(R.string.message_download_map_success);
            mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(message);
            mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
            Utils.playNotification(mActivity);
            mListener.onSuccess(message);
        } else {
            // The checks run from specific to general. SQLiteCreateException must come before
            // SQLiteException, its superclass, so a failed open reads as a download error and a
            // failed insert as a write error.
            if (exception instanceof Utils.WriteException) {
                message = mActivity.getResources().getString(R.string.message_download_write_error);
            } else if (exception instanceof IOException) {
                message = mActivity.getResources().getString(R.string.message_download_error);
            } else if (exception instanceof SQLiteCreateException) {
                message = mActivity.getResources().getString(R.string.message_download_error);
            } else if (exception instanceof SQLiteException) {
                message = mActivity.getResources().getString(R.string.message_download_write_error);
            } else {
                message = null;
            }
            Log.e(MapCreator.class.getSimpleName(), message ,exception);
            mNotificationBuilder.setSmallIcon(R.drawable.ic_alert).setContentTitle(message);
            mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
            Utils.playNotification(mActivity);
            mListener.onError(message);
        }
    }

    /**
     * Marks a failure to open or create the output database and keeps the original
     * SQLiteException, which getCause returns.
     */
    private class SQLiteCreateException extends SQLiteException {

        private SQLiteException cause;

        private SQLiteCreateException(String error, SQLiteException cause) {
            super(error);
            this.cause = cause;
        }

        @Override
        public SQLiteException getCause() {
            return cause;
        }
    }

    /**
     * Called once per zoom, before that zoom's tiles, with the inclusive tile bounds.
     */
    private interface ZoomRunnable {
        void run(int xMin, int xMax, int yMin, int yMax);
    }

    /**
     * Called once per tile. An exception ends the walk and becomes the task's result.
     */
    private interface TileRunnable {
        void run(int xTile, int yTile, int zoom) throws IOException, SQLiteException;
    }

    /**
     * Draws each tile onto the current zoom's bitmap at its offset from that zoom's first tile.
     */
    private class DownloadJpgRunner implements TileRunnable {

        /**
         * The first tile visited at each zoom has the smallest x and y of that zoom's range, so
         * drawing offsets start at 0 on each zoom's bitmap.
         */
        private int xFrom = -1;
        private int yFrom = -1;
        private int zoomFrom = -1;

        @Override
        public void run(int xTile, int yTile, int zoom) throws IOException {
            // Counted before fetching, so tiles that are skipped or fail still advance progress.
            mDownloadedNumberOfTiles++;
            if (zoom != zoomFrom) {
                zoomFrom = zoom;
                xFrom = xTile;
                yFrom = yTile;
            }
            InputStream inputStream = null;
            try {
                inputStream = mTileSource.getInputStream(MapTileIndex.getTileIndex(zoom, xTile, yTile), null);
                // A missing tile is skipped and leaves its area of the bitmap blank.
                if (inputStream == null) return;
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap == null) {
                    // Undecodable data aborts the whole map as an IOException rather than drawing
                    // a hole.
                    throw new ProtocolException();
                }
                // The offset is the tile distance times the tile size: with xFrom 20, xTile 22 and
                // 256-pixel tiles, the tile lands at x 512.
                mCanvas.drawBitmap(bitmap, (xTile - xFrom) * mImageSize, (yTile - yFrom) * mImageSize, null);
                publishProgress((Integer) null);
            } finally {
                if(inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    /**
     * Despite its name, also writes MAPFORMAT_FILES output, since that format takes the same route
     * through createMap.
     */
    private class DownloadSqlRunner implements TileRunnable {

        /**
         * Reused across tiles for the database formats; the files branch reads with its own
         * buffer.
         */
        private byte[] buffer = new byte[1024];

        @Override
        public void run(int xTile, int yTile, int zoom) throws IOException {
            mDownloadedNumberOfTiles++;
            InputStream inputStream = null;
            ByteArrayOutputStream baos = null;
            try {
                inputStream = mTileSource.getInputStream(MapTileIndex.getTileIndex(zoom, xTile, yTile), Bitmap.CompressFormat.JPEG);
                if (inputStream == null) return;
                if (mMapFormat.equals(MAPFORMAT_FILES)) {
                    // Each tile goes to mMapFile/zoom/x/y, with the y value as a bare file name
                    // without extension.
                    String pathname = mMapFile + "/" + zoom + "/" + xTile + "/";
                    File dir = new File(pathname);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    String filename = pathname + yTile;
                    try (FileOutputStream fos = new FileOutputStream(filename)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    }
                } else {
                    // Database formats need the whole tile as one byte array for the BLOB column.
                    baos = new ByteArrayOutputStream();
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                }
                // MBTiles rows count from the south, so y is flipped: at zoom 2 tile y 0 is stored
                // as row 3. insert returns -1 on failure, which is turned into an exception to
                // stop the walk.
                if(mMapFormat.equals(MAPFORMAT_MBTILES)) {
                    ContentValues cv = new ContentValues();
                    cv.put("tile_column", xTile);
                    cv.put("tile_row", (1 << zoom) - yTile - 1);
                    cv.put("zoom_level", zoom);
                    cv.put("tile_data", baos.toByteArray());
                    if (mDatabase.insert("tiles", null, cv) == -1) {
                        throw new SQLiteException();
                    }
                } else if(mMapFormat.equals(MAPFORMAT_RMAPS)) {
                    ContentValues cv = new ContentValues();
                    cv.put("x", xTile);
                    cv.put("y", yTile);
                    // Same inverted zoom as the info row written by createDatabase.
                    cv.put("z", 17 - zoom);
                    cv.put("s", 0);
                    cv.put("image", baos.toByteArray());
                    if (mDatabase.insert("tiles", null, cv) == -1) {
                        throw new SQLiteException();
                    }
                }
                publishProgress((Integer) null);
            } finally {
                if(inputStream != null) {
                    inputStream.close();
                }
                if(baos != null) {
                    baos.close();
                }
            }
        }
    }
    /**
     * Used when there is no map file: asks the tile source to save each tile, which fills its
     * cache without building any output.
     */
    private class SaveTilesRunner implements TileRunnable {

        @Override
        public void run(int xTile, int yTile, int zoom) throws IOException {
            mDownloadedNumberOfTiles++;
            mTileSource.saveTile(MapTileIndex.getTileIndex(zoom, xTile, yTile));
            publishProgress((Integer) null);
        }
    }

    /**
     * Sizes one bitmap to the whole tile range of the zoom. ARGB_8888 takes 4 bytes per pixel, so
     * 8 by 8 tiles of 256 pixels make a 2048x2048 image of 16 MiB.
     */
    private class CreateBitmapRunner implements ZoomRunnable {

        @Override
        public void run(int xMin, int xMax, int yMin, int yMax) {
            // tile bounds are inclusive
            mBitmap = Bitmap.createBitmap((xMax - xMin + 1) * mImageSize, (yMax - yMin + 1) * mImageSize, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }
}
