/*
 * Builds an osmdroid map view from the stored map type and file, choosing between a Mapsforge
 * vector file with a render theme and a tile source from TileSourceFactory, optionally with an
 * overlay source. The constructor only works out the tile cache path, and setMapView must run
 * before any other method, because it creates mTileSource and the tile provider that the location,
 * magnification and close methods use. The location methods clamp zoom to the source's range and
 * fall back to the source's default view when the map does not cover the requested centre.
 * closeMapView releases the view cache, the source and the providers.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tilesources.BaseTileSource;
import com.lorlenor.trackwork.tilesources.TileSourceFactory;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.StreamRenderTheme;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

public class MapViewHelper {


    /**
     * Compared with endsWith, so any file name ending in these letters counts as Mapsforge when
     * MapsPagerActivity checks the stored map.
     */
    public static final String SUFFIX_MAPSFORGE = "map";
    /**
     * Separates the map-name fragment from the theme asset path in each R.array.map_themes entry.
     */
    public static final String DELIMITER_MAP_THEME = ";";

    private MapView mMapView;
    private Activity mActivity;
    private String mMapType;
    private String mMapFile;
    private String mMapTypeOverlay;
    private String mMapFileOverlay;
    private String mTilesCachePath;

    /**
     * Stays null until setMapView runs, so getters and location methods return or use nothing
     * useful before that call.
     */
    private ITileSource mTileSource;
    /**
     * Only set on the BaseTileSource path of setMapView; it stays null for Mapsforge maps, which
     * closeMapView allows for.
     */
    private MapTileModuleProviderBase mModuleProviderBase;
    private MapTileProviderArray mProviderArray;


    public MapViewHelper(Activity activity, MapView mapView, String mapType, String mapFile, String mapTypeOverlay, String mapFileOverlay) {
        mActivity = activity;
        mMapView = mapView;
        mMapType = mapType;
        mMapFile = mapFile;
        mMapTypeOverlay = mapTypeOverlay;
        mMapFileOverlay = mapFileOverlay;
        // An empty overlay type is turned into null, so the overlay step in setMapView treats it
        // as no overlay.
        if (mMapTypeOverlay != null && mMapTypeOverlay.isEmpty()) mMapTypeOverlay = null;

        // Setup path to tile cache
        mTilesCachePath = mActivity.getResources().getString(R.string.directory_tiles);
        // The resource path holds placeholders that are swapped for the external cache directory
        // and the chosen external files directory.
        mTilesCachePath = mTilesCachePath.replace("%cache", mActivity.getExternalCacheDir().toString());
        File[] files = mActivity.getExternalFilesDirs(null);
        String extStoragePrefKey = mActivity.getResources().getString(R.string.prefer_download_i_storage);
        // -1 means the user has not chosen a storage location.
        int storageIndex = PreferenceManager.getDefaultSharedPreferences(mActivity).getInt(extStoragePrefKey, -1);
        // With no choice, the second external files directory is preferred when present: two
        // entries with a non-null second give index 1, and a single entry or a null second gives
        // 0.
        if (storageIndex == -1) storageIndex = files.length == 1 || files[1] == null ? 0 : 1;
        mTilesCachePath = mTilesCachePath.replace("%files", files[storageIndex].toString());
    }


    public ITileSource getTileSource() { return mTileSource; }


    public BaseTileSource getBaseTileSource() {
        return mTileSource instanceof BaseTileSource ? (BaseTileSource) mTileSource : null;
    }


    /**
     * Returns 0 on success, 1 when the main map could not be opened and 2 when only the overlay
     * failed; on failure a toast is shown and a fallback source is used if none was created.
     */
    public int setMapView(int preferMagnification) {
        int result = 0;

        // Only an offline file ending in ".map" goes the Mapsforge way; every other type and file
        // is handed to TileSourceFactory.
        if (mMapType.equals("OFFLINE_MAP") && mMapFile.endsWith(".map")) {
            MapsForgeTileSource.createInstance(mActivity.getApplication());
            File[] files = { new File(mMapFile) };
            try {
                // Setup rendering theme
                StreamRenderTheme theme = null;
                String[] mapThemes = mActivity.getResources().getStringArray(R.array.map_themes);
                String mapName = Utils.extractFilenameWoExt(mMapFile);
                String mapTheme = null;

                // Look if theme exists in map name
                for (String mt : mapThemes) {
                    // An entry "abc;dir/t.xml" gives fragment "abc" and theme "dir/t.xml".
                    String[] arr = mt.split(DELIMITER_MAP_THEME);
                    // The first entry whose fragment occurs anywhere in the map's file name wins,
                    // so array order decides between overlapping fragments.
                    if (mapName.contains(arr[0])) {
                        mapTheme = arr[1];
                        break;
                    }
                }

                // If no map theme was found by name use default
                if (mapTheme == null) {
                    String themePrefKey = mActivity.getResources().getString(R.string.prefer_maptheme);
                    String themeDefault = mActivity.getResources().getString(R.string.prefer_maptheme_default);
                    mapTheme = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(themePrefKey, themeDefault);
                }
                String themeName = Utils.extractFilenameWithExt(mapTheme);
                String themeNamePretty = Utils.extractFilenameWoExt(mapTheme);

                // Set theme stream
                String themeFolder = mapTheme.replace(themeName, "");
                try {
                    InputStream themeStream = mActivity.getAssets().open(mapTheme);
                    theme = new StreamRenderTheme(themeFolder, themeStream);
                } catch (IOException e) { /* Not found, nothing happens */ }

                // Set tile source with theme
                mTileSource = MapsForgeTileSource.createFromFiles(files, theme, themeNamePretty);

            } catch (MapFileException e) {
                result = 1;
            }

        } else {
            try {
                mTileSource = new TileSourceFactory().getTileSource(mMapType, mMapFile, mTilesCachePath);
            } catch (SQLiteException e) {
                result = 1;
            }
        }

        // Look for overlay
        if (result == 0 && mMapTypeOverlay != null && mTileSource instanceof BaseTileSource) {
            try {
                BaseTileSource tileSourceOverlay = new TileSourceFactory().getTileSource(mMapTypeOverlay, mMapFileOverlay, mTilesCachePath);
                BaseTileSource baseTileSource = (BaseTileSource) mTileSource;
                baseTileSource.setOverlayTileSource(tileSourceOverlay);
            } catch (SQLiteException e) {
                result = 2;
            }
        }

        if (result > 0) {
            // Result 1 names the main map file in the message, result 2 the overlay file.
            String mapFileErr = (result == 1 ? mMapFile : mMapFileOverlay)
                                + ": " + mActivity.getResources().getString(R.string.message_offline_map_error);
            Utils.toastNegative(mActivity, mapFileErr, null);

            // The factory is asked for an empty type to get a fallback source, so the view still
            // has a source after the main map failed.
            if (mTileSource == null) mTileSource = new TileSourceFactory().getTileSource("", null, mTilesCachePath);
        }

        // Add copyright notice
        if (mTileSource instanceof BaseTileSource) {
            BaseTileSource baseTileSource = (BaseTileSource) mTileSource;
            String mapName = Utils.getTileSourceName(mActivity, mMapType, mMapFile, true);
            baseTileSource.setCopyrightNotice(mapName);

            // Setup modular provider array
            BaseTileSource[] baseTileSources = { baseTileSource };
            // The source is served through a file archive module wrapped in a provider array, the
            // pair that closeMapView later detaches.
            mModuleProviderBase = new MapTileFileArchiveProvider(new SimpleRegisterReceiver(mActivity), mTileSource, baseTileSources);
            MapTileModuleProviderBase[] mapTileProviders = { mModuleProviderBase };
            mProviderArray = new MapTileProviderArray(mTileSource, null, mapTileProviders);

        } else {
            // Any source that is not a BaseTileSource is cast to MapsForgeTileSource here, relying
            // on the Mapsforge branch above being the only other way to set it.
            mProviderArray = new MapsForgeTileProvider(new SimpleRegisterReceiver(mActivity), (MapsForgeTileSource) mTileSource, null);
        }

        // Setup MapView
        mMapView.setTileProvider(mProviderArray);
        // Tiles come only from local files or the cache, never from the network.
        mMapView.setUseDataConnection(false);
        mMapView.setMultiTouchControls(true);
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // Lets fractional zoom reach just below the next level, e.g. maximum 17 gives 17.99, so
        // tiles of level 17 are shown stretched.
        mMapView.setMaxZoomLevel(mTileSource.getMaximumZoomLevel() + 0.99);
        setMagnification(preferMagnification);

        return result;
    }


    /**
     * 0 keeps tiles at pixel size, 1 scales them to screen density, 2 scales to density and
     * doubles them; other values leave the current scaling unchanged, and Mapsforge maps are
     * always unscaled.
     */
    public void setMagnification(int preferMagnification) {
        if (mTileSource instanceof BaseTileSource) {
            switch (preferMagnification) {
                case 0:
                    mMapView.setTilesScaledToDpi(false);
                    mMapView.setTilesScaleFactor(1.f);
                    break;

                case 1:
                    mMapView.setTilesScaledToDpi(true);
                    mMapView.setTilesScaleFactor(1.f);
                    break;

                case 2:
                    mMapView.setTilesScaledToDpi(true);
                    mMapView.setTilesScaleFactor(2.f);
                    break;
            }

        } else {
            mMapView.setTilesScaledToDpi(false);
            mMapView.setTilesScaleFactor(1.f);
        }
    }


    public void setLocation(double zoom, IGeoPoint center) {
        // With minimum 0 and maximum 18, zoom 19.5 becomes 18.99 while 18.5 is kept; when maximum
        // does not exceed minimum no clamping happens.
        double minZoom = mTileSource.getMinimumZoomLevel();
        double maxZoom = mTileSource.getMaximumZoomLevel();
        // Keep zoom just below the level above the maximum, as the view allows
        if (maxZoom > minZoom && zoom >= maxZoom + 1) zoom = maxZoom + 0.99;

        mMapView.getController().setZoom(zoom);
        if (center != null) {
            mMapView.getController().setCenter(center);
        }
    }


    /**
     * Uses the source's own default zoom and centre, or for Mapsforge the bounds of the map file.
     */
    public void setLocationDeflt() {
        if (mTileSource instanceof BaseTileSource) {
            setLocation(((BaseTileSource) mTileSource).getDefltZoom(), ((BaseTileSource) mTileSource).getDefltCenter());

        } else {
            // Special care for Mapsforge to have MapView ready first, then zoom to map bounds
            mMapView.post(() -> {
                mMapView.zoomToBoundingBox( ((MapsForgeTileSource) mTileSource).getBoundsOsmdroid(), false);
                // Runs after the box fit and sets the zoom to 9, replacing the level the fit
                // chose.
                mMapView.getController().setZoom( 9.0 );
            });
        }
    }


    /**
     * A negative zoom stands for no stored position and goes straight to the default view;
     * otherwise zoom is clamped to the view's limits before use.
     */
    public void setLocationValid(double zoom, IGeoPoint center) {
        if (zoom < 0) {
            setLocationDeflt();

        } else {
            if (zoom < mMapView.getMinZoomLevel()) {
                setLocation(mMapView.getMinZoomLevel(), center);

            } else if (zoom > mMapView.getMaxZoomLevel()) {
                setLocation(mMapView.getMaxZoomLevel(), center);

            } else {
                setLocation(zoom, center);
            }

            // Check if map does not cover current center coordinate, indicated by empty tile
            if (mTileSource instanceof BaseTileSource) {
                ((BaseTileSource) mTileSource).setListener((s) -> {
                    if (s == null) mActivity.runOnUiThread(() -> setLocationDeflt());
                });

            } else if (mTileSource instanceof MapsForgeTileSource) {
                // Zoom is truncated to a whole tile level, e.g. 12.7 renders the level-12 tile
                // containing the centre.
                int zoomLevel = (int) zoom;
                long tileIndex = MapTileIndex.getTileIndex(zoomLevel,
                        GpsUtils.lonToX(center.getLongitude(), zoomLevel),
                        GpsUtils.latToY(center.getLatitude(), zoomLevel));

                Drawable drawable = ((MapsForgeTileSource) mTileSource).renderTile(tileIndex);
                // A tile that cannot be rendered counts as outside the map.
                if (drawable == null) { setLocationDeflt(); return; }

                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // Every pixel is compared with the top-left one, and the scan returns as soon as
                // one differs, meaning the tile has content.
                int firstPixel = bitmap.getPixel(0, 0);

                for (int i=0; i<bitmap.getWidth(); i++) {
                    for (int j = 0; j < bitmap.getHeight(); j++) {
                        if (bitmap.getPixel(i, j) != firstPixel) return;
                    }
                }

                // All pixel have same color
                setLocationDeflt();
            }
        }
    }


    /**
     * Clears overlays and cached tiles first, then closes or disposes the source by its type, then
     * detaches the providers; each step skips null members, so it can run even if setMapView never
     * did.
     */
    public void closeMapView() {
        if (mMapView != null) {
            // Clear overlays
            mMapView.getOverlays().clear();
            mMapView.getTileProvider().clearTileCache();
            System.gc();
        }

        if (mTileSource != null) {
            if (mTileSource instanceof BaseTileSource) ((BaseTileSource) mTileSource).close();
            else ((MapsForgeTileSource) mTileSource).dispose();
        }

        if (mProviderArray != null) mProviderArray.detach();
        if (mModuleProviderBase != null) mModuleProviderBase.detach();
    }
}
