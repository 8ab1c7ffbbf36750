/*
 * Holds the osmdroid map view, GPX manager and helper for subclasses, and closes the map view
 * through the helper when the activity is destroyed.
 */
package com.lorlenor.trackwork.activities;

import org.osmdroid.views.MapView;

public class MapActivityBase extends ActivityBase {

    protected MapView mMapView;
    protected MapGpxManager mMapGpxManager;
    protected MapViewHelper mMapViewHelper;

    public MapGpxManager getMapGpxManager() {
        return mMapGpxManager;
    }

    protected void setBaseOverlays() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapViewHelper.closeMapView();
    }

}
