/*
 * Keeps an ordered list of map layers for an osmdroid MapView, made of GPX file items and
 * GpxProvider or GpxViewer layers, and puts them on the map. importGpx opens a file from app
 * assets, a plain path or a content Uri, and may register the item. It then hands the stream to a
 * GpxViewer, whose completion callback removes the overlays of a replaced item, records overlay
 * position, overlay count, track point count and first track colour, and may render elevation
 * profile bitmaps. Query methods filter the shared list by excluded names, track point count and
 * the route-request flag. Dialog helpers send names, colours and enabled flags in reversed order,
 * and processTrackCheckings reverses the result back before applying it and redrawing through
 * setOverlays.
 */
package com.lorlenor.trackwork.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.graphics.ColorUtils;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.dialogs.SelectObjectsDialog;
import com.lorlenor.trackwork.dialogs.TrackCheckingDialog;
import com.lorlenor.trackwork.dialogs.TrackSelectDialog;
import com.lorlenor.trackwork.tools.GpxDrawer;
import com.lorlenor.trackwork.tools.GpxProvider;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

/**
 * This class manages gpx layers
 */
public class MapGpxManager implements SelectObjectsDialog.Listener {
    /**
     * Interface LayerItem
     */
    public interface LayerItem {
        /**
         * Layers returning true are skipped by getLayers(String[]) and getPoiLayers, kept by
         * getTrkLayers whatever their point count, and cast to GpxProvider by getRouteGpxProvider.
         */
        boolean isRouteRequest();
        String getName();
        void setName(String name);
        void setEnabled(boolean enabled);
        boolean isEnabled();
        /**
         * Name filters compare this value by exact string equality.
         */
        String getGpxFile();
        Uri getGpxUri();
        /**
         * Zero marks a layer as a POI layer in getPoiLayers, as long as it is not a route request.
         */
        int getNumOfTrkGeoPoints();
        /**
         * Used as the colour entry shown in the track dialogs.
         */
        Integer getColor();
        /**
         * setOverlays calls this for enabled layers that are neither GpxItems nor route requests.
         */
        LayerItem draw();
        List<GpxViewer.TrkPoi> getTrkPois();
    }

    /**
     * Class GpxItem to store properties of gpx file
     */
    public static class GpxItem implements LayerItem {
        /**
         * Position in the map view's overlay list of this item's first overlay; -1 until the
         * viewer callback records it, and reset to -1 by setOverlays.
         */
        public int overlayIndex;
        /**
         * Count of consecutive overlays starting at overlayIndex; importGpx removes exactly this
         * many when the item is passed as previousItem.
         */
        public int overlayNumber;
        public String gpxFile;
        /**
         * When set and the file is not an asset, importGpx opens it through the content resolver
         * instead of as a file path.
         */
        public Uri gpxUri;
        /**
         * Passed to the viewer as the default POI type.
         */
        public String type;

        public String name;
        public boolean isEnabled;
        public boolean drawArrows;
        public boolean drawWayPoints;
        /**
         * Requested track colour passed to the viewer; it may differ from color0, which is read
         * back after parsing.
         */
        public Integer color;

        /**
         * Stays 0 until the viewer callback runs, so a file still parsing is treated as a POI
         * layer.
         */
        public int numOfTrkGeoPoints;
        /**
         * Colour of the first parsed track; set only when at least one track point was found,
         * otherwise null.
         */
        public Integer color0;
        /**
         * When null, importGpx drops an existing item with the same base name before adding this
         * one; when set, as for POI files, items with duplicate names are kept.
         */
        public BoundingBox boundingBox;
        /**
         * One slot per track in viewer order; a slot stays null if that track has no altitude or
         * its bitmap is not rendered yet.
         */
        public List<Bitmap> profileBitmaps;

        public GpxItem(String filename, Integer color) {
            this.gpxFile = filename;
            this.name = Utils.extractFilenameWoExt(filename);
            this.isEnabled = true;
            this.drawArrows = true;
            this.drawWayPoints = true;
            this.color = color;
            // -1 marks an item whose overlays have not been recorded yet.
            this.overlayIndex = -1;
        }

        public GpxItem(String filename, Uri uri, Integer color) {
            this(filename, color);
            this.gpxUri = uri;
        }
        /**
         * A GpxItem is never the route layer.
         */
        @Override public boolean isRouteRequest() { return false; }
        @Override public void setName(String name){
            this.name = name;
        };
        @Override public String getName(){
            return name;
        };
        @Override public void setEnabled(boolean isEnabled) { this.isEnabled = isEnabled; };
        @Override public boolean isEnabled() { return isEnabled; };
        @Override public String getGpxFile() { return gpxFile; }
        @Override public Uri getGpxUri() { return gpxUri; }
        @Override public int getNumOfTrkGeoPoints() { return numOfTrkGeoPoints; }
        /**
         * Returns color0, not the requested color, so dialogs show null until parsing has found a
         * track point.
         */
        @Override public Integer getColor() { return color0; }

        /**
         * No drawing happens here; setOverlays redraws GpxItems through importGpx instead.
         */
        @Override public LayerItem draw() { return this; }
        @Override public List<GpxViewer.TrkPoi> getTrkPois() { return null; }
    }

    /**
     * 102 of 255 gives the profile fill about 40 percent opacity.
     */
    public static final int PROFILE_ALPHA = 102;
    public static final int PROFILE_LINE_WIDTH = 12;
    public static final int PROFILE_BACKGROUND_COLOR = Color.TRANSPARENT;

    private MapActivityBase mMapActivity;
    private MapView mMapView;
    private List<LayerItem> mLayers;
    /**
     * Run when an import has finished and found track points, and after removeLayer.
     */
    private Runnable mImportPostRunnable;
    /**
     * Last scroll name other than "*" given to importGpx; reset by clear.
     */
    private String mScrollName;

    public MapGpxManager(MapActivityBase activity, MapView mapView) {
        mMapActivity = activity;
        mMapView = mapView;
        mLayers = new ArrayList<LayerItem>();
    }

    /**
     * Empties only the list and the scroll name; overlays already on the map view are not touched
     * here.
     */
    public void clear() {
        mScrollName = null;
        mLayers.clear();
    }


    public List<LayerItem> getLayers() {
        // Returns the live list, so callers that change it change the manager's state.
        return mLayers;
    }

    /**
     * Keeps non-route layers whose file matches no non-null entry; a null array excludes nothing.
     * Example: with ["a.gpx", null] and layers a.gpx and b.gpx, only b.gpx is returned.
     */
    public List<LayerItem> getLayers(String[] namerequest) {
        List<LayerItem> subLayers = new ArrayList<>();
        for (LayerItem layer : mLayers) {
            boolean namefound = false;
            if (!layer.isRouteRequest()) {
                if (namerequest != null) {
                    for (int i = 0; i < namerequest.length; i++) {
                        if (namerequest[i] != null) {
                            if (namerequest[i].equals(layer.getGpxFile())) {
                                namefound = true;
                                break;
                            }
                        }
                    }
                }
                if (!namefound) {
                    subLayers.add(layer);
                }
            }
        }
        return subLayers;
    }

    /**
     * Route-request layers pass whatever their point count, but can still be excluded by name.
     * Example with minNumOfGeoPoints 2: a track with 1 point is dropped, a route request with 0
     * points is kept.
     */
    public List<LayerItem> getTrkLayers(String[] namerequest, int minNumOfGeoPoints) {
        List<LayerItem> subLayers = new ArrayList<>();
        for (LayerItem layer : mLayers) {
            boolean namefound = false;
            if (namerequest != null) {
                for (int i = 0; i < namerequest.length; i++) {
                    if (namerequest[i]!=null) {
                        if (namerequest[i].equals(layer.getGpxFile())) {
                            namefound = true;
                            break;
                        }
                    }
                }
            }
            if ((!namefound) && (layer.getNumOfTrkGeoPoints() >= minNumOfGeoPoints || layer.isRouteRequest())) {
                subLayers.add(layer);
            }
        }
        return subLayers;
    }

    /**
     * Includes GpxItems whose parsing has not finished yet, because their point count is still 0.
     */
    public List<LayerItem> getPoiLayers() {
        List<LayerItem> subLayers = new ArrayList<>();
        for (LayerItem layer : mLayers) {
            if (layer.getNumOfTrkGeoPoints() == 0 && !layer.isRouteRequest()) {
                subLayers.add(layer);
            }
        }
        return subLayers;
    }

    /**
     * Compares names after extractFilenameWoExt on both sides rather than full paths, and returns
     * the first match or null.
     */
    public GpxItem getGpxItem(String gpxFile) {
        String filename = Utils.extractFilenameWoExt(gpxFile);
        for (LayerItem layer : mLayers) {
            if (layer instanceof GpxItem) {
                if (Utils.extractFilenameWoExt(((GpxItem)layer).gpxFile).equals(filename)) return (GpxItem)layer;
            }
        }
        return null;
    }

    /**
     * Takes the first GpxItem in list order that has a profile list; null if none has one.
     */
    public List<Bitmap> getProfileBitmaps() {
        List<Bitmap> profileBitmaps = null;
        for (GpxItem item : getTrkGpxItems(null, 0)) {
            if (item.profileBitmaps != null) {
                profileBitmaps = item.profileBitmaps;
                break;
            }
        }
        return profileBitmaps;
    }

    /**
     * Like getTrkLayers but limited to GpxItems, with no exemption for route requests; a minimum
     * of 0 admits every GpxItem that is not excluded.
     */
    public List<GpxItem> getTrkGpxItems(String[] namerequest, int minNumOfGeoPoints) {
        List<GpxItem> subItems = new ArrayList<>();
        for (LayerItem layer : mLayers) {
            if (!(layer instanceof GpxItem)) continue;
            boolean namefound = false;
            if (namerequest != null) {
                for (int i = 0; i < namerequest.length; i++) {
                    if (namerequest[i]!=null) {
                        if (namerequest[i].equals(layer.getGpxFile())) {
                            namefound = true;
                            break;
                        }
                    }
                }
            }
            if ((!namefound) && (layer.getNumOfTrkGeoPoints() >= minNumOfGeoPoints)) {
                subItems.add((GpxItem)layer);
            }
        }
        return subItems;
    }

    /**
     * Returns the first route-request layer, cast to GpxProvider, or null when there is none.
     */
    public GpxProvider getRouteGpxProvider() {
        for (LayerItem layer : mLayers) {
            if (layer.isRouteRequest()) {
                 return (GpxProvider)layer;
            }
        }
        return null;
    }

    public void removeGpxItem(String gpxFile) {
        // Removes nothing when no item matches; unlike removeLayer, it does not run the import
        // callback.
        mLayers.remove(getGpxItem(gpxFile));
    }

    public void removeLayer(LayerItem layer) {
        mLayers.remove(layer);
        // Lets listeners refresh after a layer is dropped.
        if (mImportPostRunnable != null) mImportPostRunnable.run();
    }

    public void setImportPostRunnable(Runnable postRunnable) {
        mImportPostRunnable = postRunnable;
    }

    public void addGpxProvider(GpxProvider provider) {
        mLayers.add(provider);
    }

    public void removeRouteGpxProvider() {
        mLayers.remove(getRouteGpxProvider());
    }

    /**
     * Must follow setBaseOverlays, as in processTrackCheckings and clearPois, because GpxItems are
     * parsed again from their source and their overlays added anew. addToMapGpxLayers is false, so
     * the list is left unchanged.
     */
    public void setOverlays() {
        for (LayerItem layer : mLayers) {
            if (layer instanceof GpxItem) {
                GpxItem item = (GpxItem)layer;
                // Cleared before re-import so disabled items do not keep stale overlay positions.
                item.overlayIndex = -1;
                item.overlayNumber = 0;
                if (item.isEnabled) {
                    importGpx(item, null, null, false, false, false, true);
                }
            } else {
                if (layer.isEnabled() && (!layer.isRouteRequest())) {
                    layer.draw();
                }
            }
        }
    }

    /**
     * Modify track and bookmark layers
     * @param currentItem current gpx item to import
     * @param previousItem previous gpx item to unimport
     * @param scrollName bookmark object to scroll
     * @param addToMapGpxLayers should be gpx item added to layer list?
     * @param addToProfile should refresh profile view
     * @param drawProfile should profile be drawn
     */
    public void importGpx(final GpxItem currentItem, final GpxItem previousItem, final String scrollName, final boolean addToMapGpxLayers, final boolean addToProfile, final boolean drawProfile, final boolean checkTurns) {
        Log.d("MapGpxManager","Parsing: "+currentItem.gpxFile);
        final InputStream inputStream;
        try {
            if (currentItem.gpxFile.startsWith("file:///android_asset/")) {
                String assetFile = currentItem.gpxFile.replace("file:///android_asset/", "");
                inputStream = mMapActivity.getAssets().open(assetFile);
            } else 	if (currentItem.gpxUri == null) {
                inputStream = new FileInputStream(currentItem.gpxFile);
            } else {
                inputStream = mMapActivity.getContentResolver().openInputStream(currentItem.gpxUri);
            }
        } catch (java.io.IOException e) {
            Utils.toastNegative(mMapActivity, currentItem.gpxFile + ": " + mMapActivity.getResources().getString(R.string.message_gpx_error), e);
            return;
        } catch(SecurityException e) {
            Utils.toastNegative(mMapActivity, currentItem.gpxFile + ": " + mMapActivity.getResources().getString(R.string.message_gpx_error), e);
            return;
        }
        if (addToMapGpxLayers) {
            // Removes an earlier item with the same base name, so re-importing a file replaces its
            // list entry instead of duplicating it.
            if (currentItem.boundingBox == null) removeGpxItem(currentItem.gpxFile);
            mLayers.add(currentItem);
        }

        // The "*" value still reaches the viewer below but is never stored.
        if ((scrollName != null) && (!scrollName.equals("*"))) {
            mScrollName = scrollName;
        }

        final GpxViewer gpxViewer = new GpxViewer(mMapActivity, mMapView, scrollName, Utils.extractFilenameWoExt(currentItem.gpxFile));
        gpxViewer
                .setDrawArrows(currentItem.drawArrows)
                .setDefaultPoiType(currentItem.type)
                .setTrackColor(currentItem.color)
                .setTrackColor1(currentItem.color)
                .setBoundingBox(currentItem.boundingBox)
                .setPostRunnable(() -> {
                    if (previousItem != null) {
                        // Each removal at the same index shifts the next overlay into that slot,
                        // so overlayNumber removals clear the whole block; decrOverlayIndex is
                        // called once per removal for the new viewer.
                        for (int i = 0; i < previousItem.overlayNumber; i++) {
                            mMapView.getOverlays().remove(previousItem.overlayIndex);
                            gpxViewer.decrOverlayIndex();
                        }
                    } else {
                        // With nothing replaced, only the options menu is refreshed.
                        mMapActivity.invalidateOptionsMenu();
                    }
                    currentItem.overlayIndex = gpxViewer.getOverlayIndex();
                    currentItem.overlayNumber = gpxViewer.getOverlayNumber();
                    currentItem.numOfTrkGeoPoints = gpxViewer.getNumOfTrkGeoPoints();
                    // Files with no track points skip the colour, profile and import callback.
                    if (currentItem.numOfTrkGeoPoints > 0) {
                        currentItem.color0 = gpxViewer.getTrkProperties().get(0).color;
                        if (addToProfile) {
                            if (mMapActivity instanceof MapActivity) {
                                ((MapActivity) mMapActivity).onUpdateRouteProgress(currentItem.gpxFile, currentItem.color0, 0, 100., 0.);
                            }
                        }
                        // Profile rendering is limited to the full MapActivity because drawProfile
                        // casts to it.
                        if (drawProfile) {
                            if (mMapActivity instanceof MapActivity) {
                                drawProfile(gpxViewer, currentItem, addToProfile);
                            }
                        }
                        if (mImportPostRunnable != null) mImportPostRunnable.run();
                    }
                })
                .execute(inputStream);
    }

    private void drawProfile(GpxViewer gpxViewer, GpxItem currentItem, boolean addToProfile) {
        // Filled with one null per track before any drawer starts, so each callback's set(number)
        // is in range whatever order the drawers finish in.
        currentItem.profileBitmaps = new  ArrayList<>();
        for (int index=0; index < gpxViewer.getTrkGeoPoints().size(); index++) {
            currentItem.profileBitmaps.add(null);
            // Tracks whose first point has no altitude get no profile; if that is track 0, the
            // shown profile is cleared.
            if (!gpxViewer.getTrkGeoPoints().get(index).get(0).isAltitude()) {
                if (index == 0) {
                    ((MapActivity)mMapActivity).clearProfile();
                }
                continue;
            }
            final int number=index;
            // Each drawer uses its track's colour, with the fill at PROFILE_ALPHA.
            final int color = gpxViewer.getTrkProperties().get(index).color;
            final GpxDrawer gpxDrawer = new GpxDrawer(mMapActivity, gpxViewer.getTrkGeoPoints().get(index), false, false);
            gpxDrawer
                    .setLineWidth(PROFILE_LINE_WIDTH)
                    .setColors(color, ColorUtils.setAlphaComponent(color, PROFILE_ALPHA), PROFILE_BACKGROUND_COLOR)
                    .setPostRunnable(() -> {
                        int[] marginParams = GpxDrawer.getMarginParams();
                        Bitmap fullBitmap = gpxDrawer.getEleBitmap();
                        // Crops to x=m0, y=m1, width minus m2, height minus m3. Example: 1000x400
                        // with margins {20,10,40,30} gives 960x370 at (20,10); the crop stays
                        // inside only if m0 ≤ m2 and m1 ≤ m3.
                        Bitmap bitmap = Bitmap.createBitmap(fullBitmap, marginParams[0], marginParams[1], fullBitmap.getWidth()-marginParams[2],fullBitmap.getHeight()-marginParams[3]);
                        currentItem.profileBitmaps.set(number, bitmap);
                        // Only the first track's bitmap is shown and reported as route progress.
                        if (number == 0) {
                            ((MapActivity) mMapActivity).onDrawProfile(bitmap);
                            if (addToProfile) {
                                ((MapActivity) mMapActivity).onUpdateRouteProgress(currentItem.gpxFile, color, 0, 100., 0.);
                            }
                        }
                    })
                    .execute();
        }
    }

    public void callTrackCheckingFragment(String naviggpxfile, List<LayerItem> subLayers) {
        // Enabled flags are sent as 1 or 0, one entry per layer, next to names and colours at the
        // same positions.
        ArrayList<Integer> checkings = new ArrayList<Integer>();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (LayerItem layer : subLayers) {
            checkings.add(layer.isEnabled() ? 1 : 0);
            names.add(layer.getName());
            colors.add(layer.getColor());
        }
        // The three lists are reversed alike, so the dialog lists the last added layer first;
        // processTrackCheckings depends on this order.
        Collections.reverse(checkings);
        Collections.reverse(names);
        Collections.reverse(colors);
        TrackCheckingDialog trackCheckingDialog = new TrackCheckingDialog();
        Bundle bundle = new Bundle();
        if (mMapActivity instanceof MapActivity) {
            bundle.putString("EXTRA_TITLE", mMapActivity.getResources().getString(R.string.label_gpx_layers));
        } else {
            bundle.putString("EXTRA_TITLE", mMapActivity.getResources().getString(R.string.label_gpx_objects));
        }
        bundle.putString("EXTRA_TRACK_BUTTON", mMapActivity.getResources().getString(R.string.button_clear_map));
        bundle.putIntegerArrayList("EXTRA_TRACK_CHECKINGS", checkings);
        bundle.putStringArrayList("EXTRA_TRACK_NAMES", names);
        bundle.putIntegerArrayList("EXTRA_TRACK_COLORS", colors);
        // The navigation file is sent as its base name, without path or extension.
        if (naviggpxfile != null) bundle.putString("EXTRA_GPX_FILE_NAVIG", Utils.extractFilenameWoExt(naviggpxfile));
        trackCheckingDialog.setArguments(bundle);
        trackCheckingDialog.show(mMapActivity.getSupportFragmentManager(), "TrackCheckingFragment");
    }

    /**
     * layers must be the same list, in the same order, that was passed to
     * callTrackCheckingFragment. Example: layers [A,B,C] shown as C,B,A with checks [0,1,1]
     * reverse to [1,1,0], so A and B are enabled and C is disabled.
     */
    public void processTrackCheckings(List<Integer> checkings, List<LayerItem> layers) {
        // Reverses the caller's list in place.
        Collections.reverse(checkings);
        int index = 0;
        for (LayerItem layer : layers) {
            layer.setEnabled(checkings.get(index++) == 1);
        }
        mMapActivity.setBaseOverlays();
        setOverlays();
    }

    /**
     * Only NAVIG and EDIT requests add a button, and only NAVIG adds help text; the default title
     * is the navigation one.
     */
    public void callTrackSelectFragment(int request, List<LayerItem> subLayers) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (LayerItem layer : subLayers) {
            names.add(layer.getName());
            colors.add(layer.getColor());
        }
        // Names and colours reach the dialog reversed, so any position chosen there maps to
        // subLayers index size-1-position.
        Collections.reverse(names);
        Collections.reverse(colors);
        TrackSelectDialog trackSelectDialog = new TrackSelectDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_REQUEST", request);
        int titleId = R.string.label_gpx_select_to_navigate;
        if(request == MapActivity.TRACK_REQUEST_EDIT) titleId = R.string.label_gpx_select_to_edit;
        bundle.putString("EXTRA_TITLE", mMapActivity.getResources().getString(titleId));
        if (request == MapActivity.TRACK_REQUEST_NAVIG) {
            bundle.putString("EXTRA_HELP", mMapActivity.getResources().getString(R.string.help_gpx_navigation));
            bundle.putString("EXTRA_TRACK_BUTTON", mMapActivity.getResources().getString(R.string.button_no_navigation));
        }
        if (request == MapActivity.TRACK_REQUEST_EDIT) {
            bundle.putString("EXTRA_TRACK_BUTTON", mMapActivity.getResources().getString(R.string.button_new_route));
        }
        bundle.putStringArrayList("EXTRA_TRACK_NAMES", names);
        bundle.putIntegerArrayList("EXTRA_TRACK_COLORS", colors);
        trackSelectDialog.setArguments(bundle);
        trackSelectDialog.show(mMapActivity.getSupportFragmentManager(), "TrackSelectFragment");
    }

    @Override
    public void processFrmPois(List<String> urls, List<String> types, List<String> names) {
        // Zooms in to at least level 10 before adding POIs; higher zoom levels are kept.
        if (mMapView.getZoomLevelDouble() < 10.0) {
            mMapView.getController().setZoom(10.0);
        }
        // urls, types and names are parallel lists; types and names must be at least as long as
        // urls.
        for (int pointIndex = 0; pointIndex < urls.size(); pointIndex++) {
            GpxItem item = new GpxItem(urls.get(pointIndex), null);
            item.name = "["+names.get(pointIndex)+"]";
            item.type = types.get(pointIndex);
            // Every item gets the current view's bounding box, which also stops importGpx from
            // removing same-named items.
            item.boundingBox = mMapView.getBoundingBox();
            importGpx(item, null, "*", true, false, false, true);
        }
    }

    @Override
    public void processOsmPois(List<String> osmids) {
        if (mMapView.getZoomLevelDouble() < 10.0) {
            mMapView.getController().setZoom(10.0);
        }
        String gpxFile = null;
        try {
            // The id list text becomes the file name, for example "[12, 34]" becomes "12_34". If
            // the file lookup fails, gpxFile stays null and the provider is still created.
            gpxFile = Utils.getAppDataFile(mMapActivity, "/TrackFiles/", osmids.toString().replace("[","").replace(", ","_").replace(" ","").replace("]",""), "gpx");
        } catch (IOException e) {}
        GpxProvider gpxProvider = new GpxProvider(mMapActivity, mMapView, gpxFile);
        gpxProvider.setName(osmids.toString());
        gpxProvider.setGpxRequest(new GpxProvider.OsmPoiRequest(osmids))
            .setPostRunnable(() -> {
                mMapActivity.invalidateOptionsMenu();
            });
        gpxProvider.execute(null);
        // The provider joins the layer list as soon as execute has been called.
        mLayers.add(gpxProvider);
    }

    @Override
    public void processGeoNames() {
        if (mMapView.getZoomLevelDouble() < 10.0) {
            mMapView.getController().setZoom(10.0);
        }

        // No file is passed, so this provider has no local GPX path.
        GpxProvider gpxProvider = new GpxProvider(mMapActivity, mMapView,null);
        gpxProvider.setName(mMapActivity.getResources().getString(R.string.textview_objects_geonames));
        gpxProvider.setGpxRequest(new GpxProvider.GeoNamesRequest())
                .setPostRunnable(() -> {
                    mMapActivity.invalidateOptionsMenu();
                });
        gpxProvider.execute(null);
        mLayers.add(gpxProvider);
    }

    @Override
    public void processTa3() {
        // The resource URL serves as the file name; the item joins the list with scroll name "*".
        GpxItem item = new GpxItem(mMapActivity.getResources().getString(R.string.url_menu_ta3), null);
        item.name = "["+mMapActivity.getResources().getString(R.string.textview_objects_ta3)+"]";
        item.type = "ic_point_yell";
        importGpx(item, null, "*", true, false, false, true);
    }

    @Override
    public void processSkiTa3() {
        GpxItem item = new GpxItem(mMapActivity.getResources().getString(R.string.url_menu_skita3), null);
        item.name = "["+mMapActivity.getResources().getString(R.string.textview_objects_skita3)+"]";
        item.type = "ic_point_cyan";
        importGpx(item, null, "*", true, false, false, true);
    }

    @Override
    public void clearPois() {
        // Iterates over the copy from getPoiLayers, so removing from mLayers inside the loop is
        // allowed.
        for (LayerItem layer : getPoiLayers()) {
            mLayers.remove(layer);
        }
        // The map is rebuilt so removed POIs vanish and remaining layers are drawn again.
        mMapActivity.setBaseOverlays();
        setOverlays();
    }

    @Override
    public void processGpsObject(double latitude, double longitude) {
        // Formats with five decimals in the default locale, for example 48.1234567 and 17.1 become
        // "48.12346 17.10000".
        String message = String.format("%.5f %.5f", latitude, longitude);
        GpxViewer.TrkPoi trkPoi = new GpxViewer.TrkPoi();
        trkPoi.lat = latitude;
        trkPoi.lon = longitude;
        trkPoi.name = message;
        trkPoi.type = "pin";
        List<GpxViewer.TrkPoi> trkPois = new ArrayList<>();
        trkPois.add(trkPoi);
        // Passed "" as scroll name, where processFoundObjects passes "*".
        GpxViewer gpxViewer = new GpxViewer(mMapActivity, mMapView, "", null);
        gpxViewer.setName(message);
        gpxViewer
                .setTrkPois(trkPois)
                .setPostRunnable(() -> {
                    mMapActivity.invalidateOptionsMenu();
                })
                .draw();
        // setScrollName(null) is called only after draw, and its result is stored as the layer.
        mLayers.add(gpxViewer.setScrollName(null));
    }

    @Override
    public void processFoundObjects(String message, List<GpxViewer.TrkPoi> trkPois) {
        // Draws the given points right away without parsing a file and adds them as one layer
        // named by message.
        GpxViewer gpxViewer = new GpxViewer(mMapActivity, mMapView, "*", null);
        gpxViewer.setName(message);
        gpxViewer
                .setTrkPois(trkPois)
                .setPostRunnable(() -> {
                    mMapActivity.invalidateOptionsMenu();
                })
                .draw();
        mLayers.add(gpxViewer.setScrollName(null));
    }

}
