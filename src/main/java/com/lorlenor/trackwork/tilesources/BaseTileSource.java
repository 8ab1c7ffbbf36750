/*
 * Supplies map tiles to osmdroid both as a tile source and as an archive it reads from, either
 * over HTTP with an on-disk cache or, in subclasses, from local storage. getInputStream(long,
 * format) picks one of three paths: raw bytes are returned unchanged when no overlay, output
 * format or resize is needed, otherwise the tile is drawn onto a 256-pixel canvas, overlay URLs
 * and an optional chained overlay source are painted on top, and the result is recompressed. Cache
 * reads, downloads and recompression all reuse the instance's mOutput buffer, so calls on one
 * instance have to run one at a time. Subclasses supply URLs, headers and offline streams by
 * overriding the protected hooks that return null here.
 */
package com.lorlenor.trackwork.tilesources;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorlenor.trackwork.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;

public class BaseTileSource implements IArchiveFile, ITileSource {
    public static final int IMAGE_SIZE_DEFAULT = 256;
    /**
     * Another source whose tile for the same index is painted over this one's, and which close()
     * closes in turn.
     */
    private BaseTileSource mOverlayTileSource;
    private Listener mListener;
    /**
     * Kept as a field only for the duration of downloadByteArray, which disconnects it in its
     * finally block.
     */
    private HttpURLConnection mConnection;
    /**
     * Shared output buffer: every loader resets it before filling it and hands out a copy via
     * toByteArray, so its contents are only valid until the next call.
     */
    private ByteArrayOutputStream mOutput;
    private byte[] mBuffer;
    private String[] mBaseUrls;
    protected int mMinZoom;
    protected int mMaxZoom;
    protected int mImageSize;
    protected double mDefltLat;
    protected double mDefltLon;
    private int mDefltZoom;
    private int mCurrZoom;
    private String mName;
    private String mCopyrightNotice;
    private String mCachePath;
    /**
     * Number of download attempts per tile; the default 0 still allows one attempt, because the
     * first failure drops the count to -1 and rethrows.
     */
    private int mRepeat;

    public BaseTileSource(String name) {
        super();

        mName = name;
        // Read buffer used only by downloadByteArray; mOutput starts at the same capacity and
        // grows as needed.
        mBuffer = new byte[65536];
        mOutput = new ByteArrayOutputStream(65536);
    }

    public BaseTileSource(String name, String cachePath, int minZoom, int maxZoom, double defltLat, double defltLon, int defltZoom, int imageSize, String... baseUrls) {
        this(name);
        mCachePath = cachePath;
        mMinZoom = minZoom;
        mMaxZoom = maxZoom;
        mDefltLat = defltLat;
        mDefltLon = defltLon;
        mDefltZoom = defltZoom;
        mImageSize = imageSize;
        mBaseUrls = baseUrls;
    }

    private boolean isLayer() {
        // Sources whose name contains "layer" are treated as transparent layers: no white
        // background is drawn and the rebuilt tile is compressed to WEBP, which keeps the alpha
        // channel.
        return mName.contains("layer");
    }

    /**
     * Returns null when the cache file is missing or unreadable, which downloadCachedByteArray
     * treats as a cache miss.
     */
    private byte[] loadByteArray(String url) {
        Log.d(this.toString(), "Loading byte array from cache: " + url);

        try (FileInputStream is = new FileInputStream(url)) {
            mOutput.reset();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) != -1) mOutput.write(buffer, 0, n);
        } catch (IOException e) {
            Log.w(this.toString(), "Error getting tile form cache: " + url);
            return null;
        }

        return mOutput.toByteArray();
    }

    /**
     * Failures are only logged, so a tile that was downloaded is still returned even if it cannot
     * be written to the cache.
     */
    private void saveByteArray(String url, byte[] buffer) {
        try {
            Log.d(this.toString(), "Saving byte array to cache: " + url);

            try (ByteArrayInputStream is = new ByteArrayInputStream(buffer);
                 FileOutputStream fos = new FileOutputStream(url)) {
                byte[] bytes = new byte[1024];
                int n;

                while ((n = is.read(bytes)) != -1) fos.write(bytes, 0, n);
            }
        } catch (IOException e) {
            Log.e(this.toString(), "Error saving tile to cache: " + url, e);
        }
    }

    private void addRequestProperties(HttpURLConnection connection) throws IOException {
        if (getHeaders() != null) {
            for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * Returns null for 404 and 400, which callers treat as "no such tile" without retrying; any
     * other non-200 code, and any RuntimeException from the connection, becomes an IOException so
     * the retry loop in downloadCachedByteArray tries again.
     */
    private byte[] downloadByteArray(String url) throws IOException {
        InputStream is = null;
        int responseCode = -1;
        Log.d(this.toString(), "Downloading byte array from URL: " + url);

        try {
            mConnection = (HttpURLConnection) new URL(url).openConnection();
            mConnection.setRequestMethod("GET");
            // Two-second connect and read timeouts keep one slow tile from stalling the loader; a
            // timeout surfaces as an IOException and so counts as a failed attempt.
            mConnection.setConnectTimeout(2000);
            mConnection.setReadTimeout(2000);
            mConnection.setDoInput(true);
            addRequestProperties(mConnection);
            responseCode = mConnection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    Log.e(this.toString(), "HTTP connection failed to URL: " + url + " / HTTP error code: " + responseCode);
                    return null;
                }

                throw new IOException("HTTP connection failed to URL: " + url + " / HTTP error code: " + responseCode);
            }

            is = new BufferedInputStream(mConnection.getInputStream());
            mOutput.reset();
            int len = 0;

            int n;
            while ((n = is.read(mBuffer)) != -1) {
                mOutput.write(mBuffer, 0, n);
                len += n;
            }
            Log.i(this.toString(), "Downloaded byte array size: " + len);
        } catch (RuntimeException e) {
            throw new IOException("HTTP connection failed to URL: " + url + " / HTTP error code: unknown");
        } finally {
            if (is != null) is.close();

            if (mConnection != null) mConnection.disconnect();
        }

        return mOutput.toByteArray();
    }

    /**
     * Cache files live at cachePath + name + "/z/x/y/tile_idx", idx 0 being the base tile and i +
     * 1 the i-th overlay; e.g. cachePath "/c/", name "osm", tile 12/2200/1343, idx 0 gives
     * "/c/osm/12/2200/1343/tile_0". cachePath is concatenated directly, so it must end with a
     * separator.
     */
    private byte[] downloadCachedByteArray(long pMapTileIndex, String url, int idx) throws IOException {
        byte[] res;
        String dstUrl = null;

        if (mCachePath != null) {
            dstUrl = mCachePath + mName + "/" + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/tile_" + idx;
            res = loadByteArray(dstUrl);
            if (res != null) return res;
        }

        // With mRepeat 3, a tile is tried up to three times with a 3-second pause after each of
        // the first two failures, and the third failure is thrown to the caller.
        int count = mRepeat;

        do {
            try {
                res = downloadByteArray(url);
                break;
            } catch (IOException e) {
                count--;
                if (count <= 0) throw e;
                Log.e(this.toString(), e.getMessage(), e);
                Utils.sleep(3000L);
            }
        } while (true);

        // A null here means the server answered 404 or 400; nothing is cached, so a later call
        // asks the server again.
        if (res == null) return null;

        if (dstUrl != null) {
            // Cuts off "/tile_idx" so the z/x/y directories can be created before the file is
            // written.
            String dstPath = dstUrl.substring(0, dstUrl.lastIndexOf("/"));
            File destination = new File(dstPath);
            if (!destination.exists()) destination.mkdirs();
            saveByteArray(dstUrl, res);
        }

        return res;
    }

    private Bitmap downloadCachedBitmap(long pMapTileIndex, String url, int idx) throws IOException {
        byte[] res = downloadCachedByteArray(pMapTileIndex, url, idx);
        if (res == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(res, 0, res.length);
        // Bytes that do not decode as an image raise ProtocolException, an IOException, so callers
        // handle it like a failed download.
        if (bitmap == null) throw new ProtocolException("Decoding bitmap failed!");
        return bitmap;
    }

    private boolean isOverlayed(long pMapTileIndex) throws IOException {
        // Calls getTileOverlayUrlStrings, so a subclass that builds URLs there pays that cost once
        // for the check and again when drawing.
        return getTileOverlayUrlStrings(pMapTileIndex) != null || mOverlayTileSource != null;
    }

    protected Map<String, String> getHeaders() throws IOException {
        return null;
    }

    protected String getBaseUrl() {
        // Picks one of the configured hosts at random for each call; it needs at least one base
        // URL, which the one-argument constructor does not set.
        return mBaseUrls[new Random().nextInt(mBaseUrls.length)];
    }

    protected InputStream getTileInputStream(long pMapTileIndex) {
        return null;
    }

    protected String[] getTileOverlayUrlStrings(long pMapTileIndex) throws IOException {
        return null;
    }

    protected String getTileUrlString(long pMapTileIndex) throws IOException {
        return null;
    }

    public boolean isOnlineTileSource() {
        return true;
    }

    public String getCachePath() {
        return mCachePath;
    }

    public void setCachePath(String cachePath) {
        mCachePath = cachePath;
    }

    public void setRepeat(int repeat) {
        mRepeat = repeat;
    }

    public int getDefltZoom() {
        return mDefltZoom;
    }

    public int getCurrZoom() {
        return mCurrZoom;
    }

    public void setCurrZoom(int currZoom) {
        this.mCurrZoom = currZoom;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setOverlayTileSource(BaseTileSource overlayTileSource) {
        mOverlayTileSource = overlayTileSource;
    }

    public IGeoPoint getDefltCenter() {
        return new GeoPoint(mDefltLat, mDefltLon);
    }

    /**
     * osmdroid's entry point: every error is logged and null returned, and the listener, if set,
     * is told about the first result (even a null one) exactly once and then cleared.
     */
    public InputStream getInputStream(ITileSource aTileSource, long pMapTileIndex) {
        InputStream is = null;

        try {
            is = getInputStream(pMapTileIndex, null);

            if (mListener != null) {
                mListener.onFirstTile(is);
                mListener = null;
            }
        } catch (IOException | IllegalStateException e) {
            Log.e(this.toString(), "Error getting tile: " + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex), e);

            if (mListener != null) {
                mListener.onFirstTile(is);
                mListener = null;
            }
        }

        return is;
    }

    /**
     * mImageSize changes the chosen path: if a source built with size 512 decodes a 512-pixel
     * tile, mImageSize stays 512 and the tile is downsized to 256 each time, but if the tile turns
     * out to be 256 pixels, mImageSize becomes 256 and later calls without overlays or format take
     * the raw-bytes path.
     */
    public InputStream getInputStream(long pMapTileIndex, CompressFormat format) throws IOException, IllegalStateException {
        Log.d(this.toString(), "Getting tile: " + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex));
        // Records the zoom of the most recent request, read back through getCurrZoom.
        mCurrZoom = MapTileIndex.getZoom(pMapTileIndex);
        InputStream is;

        // The raw path is only taken when nothing would change the bytes: no output format
        // requested, no overlays, and the stored image size is already 256.
        if (isOnlineTileSource() && format == null && !isOverlayed(pMapTileIndex) && mImageSize == IMAGE_SIZE_DEFAULT) {
            // Online source If we do not need to change the tile image
            byte[] res = downloadCachedByteArray(pMapTileIndex, getTileUrlString(pMapTileIndex), 0);
            if (res == null) return null;
            is = new ByteArrayInputStream(res);
        } else if (!isOnlineTileSource() && !isOverlayed(pMapTileIndex) && mImageSize == IMAGE_SIZE_DEFAULT) {
            // Offline source If we do not need to change the tile image
            is = getTileInputStream(pMapTileIndex);
        } else {
            // Needs to modify the tile image
            Bitmap bitmap;
            // The canvas is always 256x256, whatever the source tile size, so every rebuilt tile
            // comes out at the default size.
            Bitmap tmp = Bitmap.createBitmap(IMAGE_SIZE_DEFAULT, IMAGE_SIZE_DEFAULT, Config.ARGB_8888);
            Canvas cv = new Canvas(tmp);

            if (!isLayer()) cv.drawColor(Color.WHITE);

            if (isOnlineTileSource())
                bitmap = downloadCachedBitmap(pMapTileIndex, getTileUrlString(pMapTileIndex), 0);
            else {
                InputStream tileIs = getTileInputStream(pMapTileIndex);
                bitmap = tileIs != null ? BitmapFactory.decodeStream(tileIs) : null;
            }

            // A missing base tile yields null even if overlays exist, so overlays are never drawn
            // on an empty background.
            if (bitmap == null) return null;

            // Larger source tiles are scaled down to 256 before drawing; smaller ones are drawn
            // unscaled in the top-left corner.
            mImageSize = bitmap.getHeight();
            if (mImageSize > IMAGE_SIZE_DEFAULT)
                bitmap = Utils.downsizeBitmap(IMAGE_SIZE_DEFAULT, bitmap);
            cv.drawBitmap(bitmap, 0, 0, null);

            String[] overlayUrls = getTileOverlayUrlStrings(pMapTileIndex);
            if (overlayUrls != null)
                for (int i = 0; i < overlayUrls.length; i++) {
                    String overlayUrl = overlayUrls[i];
                    // Overlay i is cached as tile_(i + 1); a missing overlay (null) is just
                    // skipped while the others are still drawn.
                    bitmap = downloadCachedBitmap(pMapTileIndex, overlayUrl, i + 1);
                    if (bitmap != null) cv.drawBitmap(bitmap, 0, 0, null);
                }

            if (mOverlayTileSource != null) {
                is = mOverlayTileSource.getInputStream(null, pMapTileIndex);
                if (is != null)
                    cv.drawBitmap(BitmapFactory.decodeStream(is), 0, 0, null);
            }

            mOutput.reset();

            // No format or JPEG gives JPEG at quality 70 (WEBP for layers); any other format gives
            // PNG, which is lossless, so its quality argument has no effect.
            if (format == null || format == CompressFormat.JPEG) {
                if (isLayer())
                    tmp.compress(CompressFormat.WEBP, 70, mOutput);
                else
                    tmp.compress(CompressFormat.JPEG, 70, mOutput);
            } else
                tmp.compress(CompressFormat.PNG, 0, mOutput);

            is = new ByteArrayInputStream(mOutput.toByteArray());
        }

        return is;
    }

    public void saveTile(long pMapTileIndex) throws IOException, IllegalStateException {
        Log.d(this.toString(), "Saving tile: " + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex));

        // Saving only fills the cache, overlay i under tile_(i + 1) as getInputStream reads it. It
        // stops when the base tile does not exist.
        if (downloadCachedByteArray(pMapTileIndex, getTileUrlString(pMapTileIndex), 0) == null) return;

        String[] overlayUrls = getTileOverlayUrlStrings(pMapTileIndex);
        if (overlayUrls != null)
            for (int i = 0; i < overlayUrls.length; i++)
                downloadCachedByteArray(pMapTileIndex, overlayUrls[i], i + 1);
    }

    public void init(File pFile) throws Exception {
    }

    public Set<String> getTileSources() {
        return Collections.emptySet();
    }

    public String toString() {
        return mName;
    }

    public int ordinal() {
        return -1;
    }

    /**
     * Closes the chained overlay source as well, so closing the top of a chain closes all of it.
     */
    public void close() {
        if (mOverlayTileSource != null) mOverlayTileSource.close();
    }

    public String name() {
        return mName;
    }

    public String getTileRelativeFilenameString(long pMapTileIndex) {
        return null;
    }

    public Drawable getDrawable(final InputStream aFileInputStream) {
        Bitmap bmp = BitmapFactory.decodeStream(aFileInputStream);
        // Returns null rather than a drawable when the stream does not decode as an image.
        return bmp != null ? new ReusableBitmapDrawable(bmp) : null;
    }

    public Drawable getDrawable(final String aFilePath) throws BitmapTileSourceBase.LowMemoryException {
        return null;
    }

    public int getMinimumZoomLevel() {
        return mMinZoom;
    }

    public int getMaximumZoomLevel() {
        return mMaxZoom;
    }

    public int getTileSizePixels() {
        // A size of 0 means none was given, as with the one-argument constructor, and is reported
        // as the 256-pixel default.
        return mImageSize == 0 ? IMAGE_SIZE_DEFAULT : mImageSize;
    }

    public void setCopyrightNotice(String pCopyrightNotice) {
        mCopyrightNotice = pCopyrightNotice;
    }

    public String getCopyrightNotice() {
        return mCopyrightNotice;
    }

    public void setIgnoreTileSource(boolean ignoreTileSource) {

    }

    /**
     * Callback told once about the first tile served through the osmdroid entry point, successful
     * or not.
     */
    public interface Listener {

        void onFirstTile(InputStream is);
    }
}
