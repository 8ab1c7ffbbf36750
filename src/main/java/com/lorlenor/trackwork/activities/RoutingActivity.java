/*
 * Lets the user build or edit a route on an osmdroid map as an ordered list of points, each drawn
 * as a draggable marker, with optional named points of interest keyed by point index. Points come
 * from intent extras, from a GPX file parsed by GpxViewer, or from taps on the centre crosshair,
 * and marker drags move, insert or delete points according to the selected long-click mode.
 * mTrkGeoPoints, mTrkPois and mMarkers share one index space, so each edit updates all three
 * before refreshOverlays or drawPoints redraws the map. Results leave either as intent extras
 * handed back to the caller or as a GPX file written in the background by TrackSaver.
 */
package com.lorlenor.trackwork.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.dialogs.DialogBase;
import com.lorlenor.trackwork.dialogs.SelectObjectsDialog;
import com.lorlenor.trackwork.dialogs.TrackCheckingDialog;
import com.lorlenor.trackwork.dialogs.TrackPointDialog;
import com.lorlenor.trackwork.dialogs.TrackSelectDialog;
import com.lorlenor.trackwork.tools.GpxNavigator;
import com.lorlenor.trackwork.tools.GpxRecorder;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.IconFactory;
import com.lorlenor.trackwork.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.xml.sax.SAXException;

/**
 * Receives callbacks from TrackPointDialog (point naming), TrackCheckingDialog (map layer toggles)
 * and TrackSelectDialog (choosing which track or waypoint set of a GPX file to edit).
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "SameReturnValue"})
public class RoutingActivity extends MapActivityBase implements TrackPointDialog.Listener,
        TrackCheckingDialog.Listener, TrackSelectDialog.Listener {
    // The same extras serve as input when the activity starts and as output on the intent passed
    // back to setResult.
    public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";
    public static final String EXTRA_GPX_URI = "EXTRA_GPX_URI";
    public static final String EXTRA_MODE = "EXTRA_MODE";
    // Filled only after TrackSaver has written the file, so the caller can tell a saved result
    // from a plain point list.
    public static final String EXTRA_GPX_FILE_NEW = "EXTRA_GPX_FILE_NEW";
    public static final String EXTRA_GPX_URI_NEW = "EXTRA_GPX_URI_NEW";
    public static final String EXTRA_CENTER = "EXTRA_CENTER";
    public static final String EXTRA_CENTER_LOCATION = "EXTRA_CENTER_LOCATION";
    public static final String EXTRA_ZOOM = "EXTRA_ZOOM";
    public static final String EXTRA_TRK_GEO_POINTS = "EXTRA_TRK_GEO_POINTS";
    public static final String EXTRA_TRK_POIS = "EXTRA_TRK_POIS";
    public static final String EXTRA_COLOR = "EXTRA_COLOR";
    public static final String EXTRA_ROUTE_TYPE = "EXTRA_ROUTE_TYPE";
    public static final String EXTRA_OBTAIN_ELEVATIONS = "EXTRA_OBTAIN_ELEVATIONS";

    // MODE_ROUTING shows the bottom toolbar and the routing menu; MODE_EDIT_TRK hides the toolbar
    // and inflates the edit menu instead.
    public static final int MODE_ROUTING = 0;
    public static final int MODE_EDIT_TRK = 1;

    // Used for the line and point icons whenever mColor is null.
    public static final int TRACK_COLOR_EDITED = Color.RED;

    // Request codes for the two GpxSelectActivity launches, told apart in onActivityResult.
    private static final int REQUEST_IMPORT = 1;
    private static final int REQUEST_SAVE = 2;

    // mPrimeMode stays 0 while the route is drawn freely without a loaded file; PRIME_MODE_TRK
    // edits one track of a file, PRIME_MODE_WPT edits waypoints over a fixed track line,
    // PRIME_MODE_POI edits a file that holds only points of interest.
    private static final int PRIME_MODE_TRK = 1;
    private static final int PRIME_MODE_WPT = 2;
    private static final int PRIME_MODE_POI = 3;

    private ViewGroup mOptionsLayout;
    private TextView mMoveTextView;
    private TextView mInsertTextView;
    private TextView mDeleteTextView;

    // Editable points in route order; index i here matches marker i in mMarkers and key i in
    // mTrkPois.
    private List<GpxViewer.TrkGeoPoint> mTrkGeoPoints;
    // Points of interest keyed by the index of the point they sit on; a TreeMap so values come out
    // in route order when saved.
    private Map<Integer, GpxViewer.TrkPoi> mTrkPois;
    // One marker per entry of mTrkGeoPoints; each marker's listeners hold its index, so they are
    // rebuilt by setMarker whenever indices shift.
    private List<Marker> mMarkers;

    // 0 drags move a point, 1 drags insert a new point, 2 pressing a marker deletes its point.
    private int mLongClickMode;
    private ImageButton mGpsButton;
    private ImageButton mRouteButton;
    private ImageButton mSaveButton;
    private ImageView mCenterImageView;
    private ImageView mCenterImageButton;
    private TextView mLengthTextView;
    private String mUnits;
    private TextView mSlopeTextView;
    private TextView mGetSlopeTextView;
    private Polyline mTrackOverlay;

    // Null means no colour was chosen, so getColor falls back to TRACK_COLOR_EDITED and TrackSaver
    // keeps the track's stored colour.
    private Integer mColor;
    private Drawable mPointIcon;

    private boolean mAdvanced;

    private int mMode;
    private Uri mGpxUri;
    private String mGpxFile;

    private GpxViewer mGpxViewer;
    // Decides how drawPoints lays out overlays and which branch TrackSaver uses to assemble the
    // file.
    private int mPrimeMode;
    // Index into mGpxViewer's track list of the track being edited, or, in waypoint mode, of the
    // track drawn beneath the waypoints.
    private int mPrimeTrk;
    private GeoPoint mCenterLocation;
    // Set by any edit and cleared when a new track becomes the prime one; gates the save prompt on
    // exit and the OK menu item.
    private boolean mIsChange;

    // Opens the file picker in save mode; its result comes back as REQUEST_SAVE and starts
    // TrackSaver.
    private void callGpxSelectActivity() {
        Intent intent = new Intent(this, GpxSelectActivity.class);
        intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.label_save_exit_gpx));
        intent.putExtra("EXTRA_HELP_ID", R.string.help_routing_save);
        intent.putExtra("EXTRA_FILE_FILTER", new String[]{"gpx"});
        intent.putExtra("EXTRA_FILE_PREFER", getResources().getString(R.string.prefer_gpxfile));
        intent.putExtra("EXTRA_ROOT_PATH", getResources().getString(R.string.directory_track_files));
        intent.putExtra("EXTRA_MODE", 2);
        intent.putExtra("EXTRA_SAVE", true);
        // Pre-ticks saving as points of interest when the loaded file had no track points, so a
        // POI-only file is written back in the same form.
        intent.putExtra("EXTRA_SAVE_AS_POIS", mGpxViewer != null && mGpxViewer.getTrkGeoPoints().size() == 0);
        intent.putExtra("EXTRA_ELEVATION_PROFILE", true);
        // Offers the route type of the file's first track as the default, or an empty string when
        // no file was loaded.
        intent.putExtra("EXTRA_ROUTE_TYPE", mGpxViewer != null? mGpxViewer.getRouteType(0): "");
        startActivityForResult(intent, REQUEST_SAVE);
    }

    private int getColor() {
        return mColor == null ? TRACK_COLOR_EDITED : mColor;
    }

    // Rebuilds the point icon every time, since the icon is tinted with getColor and would
    // otherwise keep the old colour; passing null still yields a red icon.
    private void setColor(Integer color) {
        this.mColor = color;
        mPointIcon = Utils.getColoredDrawable(this, R.drawable.ic_point, getColor());
    }

    // A negative mode hides the move/insert/delete bar; 0, 1 or 2 shows it and marks the chosen
    // option with the point icon while the others get an empty radio icon.
    private void setLongClickButtons(int mode) {
        if (mode < 0) {
            mOptionsLayout.setVisibility(View.GONE);
        } else {
            mOptionsLayout.setVisibility(View.VISIBLE);
            // Each option stores its mode and calls back into this method so the icons are redrawn
            // immediately.
            mMoveTextView.setOnClickListener(view -> {
            	mLongClickMode = 0;
            	setLongClickButtons(mLongClickMode);
	        });
            mInsertTextView.setOnClickListener(view -> {
            	mLongClickMode = 1;
            	setLongClickButtons(mLongClickMode);
            });
	        mDeleteTextView.setOnClickListener(view -> {
	        	mLongClickMode = 2;
		        setLongClickButtons(mLongClickMode);
	        });
        }
        // All three are reset first so only the option matching mode ends up with the point icon.
        mMoveTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked, 0, 0, 0);
        mInsertTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked, 0, 0, 0);
        mDeleteTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_button_unchecked, 0, 0, 0);

        switch (mode) {
        case 0:
            mMoveTextView.setCompoundDrawablesWithIntrinsicBounds(mPointIcon, null, null, null);
            break;
        case 1:
            mInsertTextView.setCompoundDrawablesWithIntrinsicBounds(mPointIcon, null, null, null);
            break;
        case 2:
            mDeleteTextView.setCompoundDrawablesWithIntrinsicBounds(mPointIcon, null, null, null);
            break;
        }
    }

    // Opens the GPX source (a content Uri takes precedence over the plain path) and parses it
    // asynchronously; the post runnable then decides what to edit based on what the file
    // contained.
    private void importGpx(String gpxFile, Uri gpxUri, Boolean zoomToBoundingBox) {
        InputStream inputStream;
        try {
            if (gpxUri == null) {
                inputStream = new FileInputStream(gpxFile);
            } else {
                inputStream = getContentResolver().openInputStream(gpxUri);
            }
        } catch (IOException e) {
            // A file that cannot be opened ends here with a toast and leaves the current route
            // untouched.
            Utils.toastNegative(this,gpxFile + ": " + getResources().getString(R.string.message_gpx_error), e);
            return;
        }
        (mGpxViewer = new GpxViewer(this, null, null,
                Utils.extractFilenameWoExt(gpxFile)))
                .setFilteredDistanceAccordingToMaxZoom(mMapView)
                .setTrackColor(mColor)
        .setPostRunnable(() -> {
	        // Runs after parsing completes; a file with neither track points nor points of
	        // interest is rejected and nothing is drawn.
	        if (mGpxViewer.getTrkGeoPoints().size() == 0 && mGpxViewer.getTrkPois().size() == 0) {
		        Utils.toastNegative(this, gpxFile + ": " + getResources().getString(R.string.message_gpx_no_data), null);
		        return;
	        }
	        // No tracks but some points of interest means a POI-only file, so its points become
	        // markers directly without a selection dialog.
	        if (mGpxViewer.getTrkGeoPoints().size() == 0) { //editing wpt
		        mPrimeMode = PRIME_MODE_POI;
		        drawPoints(mGpxViewer.getTrkPois(), null, zoomToBoundingBox);
		        return;
	        }
	        // A single track is loaded at once unless the advanced preference is on, in which case
	        // the dialog also offers its waypoints.
	        if (mGpxViewer.getTrkProperties().size() == 1 && !mAdvanced) {
		        processTrack(0, 0, true);
	        } else {
		        // Dialog rows are all tracks first, then (advanced mode, empty route only) one
		        // waypoint row per track, so a chosen position at or beyond the track count
		        // selects waypoints in processTrack.
		        ArrayList<String> trkNames = new ArrayList<>();
		        ArrayList<Integer> trkColors = new ArrayList<>();
		        int i = 0;
		        for (GpxViewer.TrkProperties trk : mGpxViewer.getTrkProperties()) {
			        // Unnamed tracks get a numbered label, e.g. the third unnamed track shows as
			        // "track 2".
			        if (trk.name.isEmpty())
				        trkNames.add("track " + i);
			        else
				        trkNames.add(trk.name);
			        trkColors.add(trk.color);
			        i++;
		        }
		        i = 0;
		        if (mTrkGeoPoints.size() == 0 && mAdvanced) {
			        for (GpxViewer.TrkProperties trk : mGpxViewer.getTrkProperties()) {
				        if (trk.name.isEmpty())
					        trkNames.add("way points " + i);
				        else
					        trkNames.add("way points " + trk.name);
				        trkColors.add(trk.color);
				        i++;
			        }
		        }

		        TrackSelectDialog dialog = new TrackSelectDialog();
		        Bundle bundle = new Bundle();
		        bundle.putString("EXTRA_TITLE", getResources().getString(R.string.label_track_select));
		        bundle.putStringArrayList("EXTRA_TRACK_NAMES", trkNames);
		        bundle.putIntegerArrayList("EXTRA_TRACK_COLORS", trkColors);
		        // The add-track button is offered only when the current route is empty, because
		        // processTrackSelectButton starts a fresh empty track.
		        if (mTrkGeoPoints.size() == 0)
			        bundle.putString("EXTRA_TRACK_BUTTON", getResources().getString(R.string.button_add_track));
		        dialog.setArguments(bundle);
		        dialog.show(getSupportFragmentManager(), "TrackSelectFragment");
	        }
        }).execute(inputStream);
    }

    // With position null the marker is placed on the stored point at index; a given position is
    // used instead, as for the drag clone.
    private void setMarker(Marker marker, GeoPoint position, int index) {
        marker.setPosition(position == null ? mTrkGeoPoints.get(index) : position);
        GpxViewer.TrkPoi poi = mTrkPois.get(index);
        float anchorU = 0.5f;
        float anchorV = 0.5f;
        // Plain points get the tinted dot centred on the location; points of interest get a
        // type-specific pin whose anchor comes from IconFactory so its tip lands on the location.
        if (poi == null) {
            marker.setIcon(mPointIcon);
        } else {
        	// Pins whose type starts with "way_point" are passed a null colour instead of the
        	// track colour.
        	marker.setIcon(IconFactory.getPin(this, poi.type, poi.type.startsWith("way_point")? null: getColor()));
            anchorU = IconFactory.getAnchorU(poi.type);
            anchorV = IconFactory.getAnchorV(poi.type);
        }
        marker.setAnchor(anchorU, anchorV);

        marker.setDraggable(true);
        // Fresh listeners bind the current index, which is why resetMarkers must run after any
        // insertion or deletion.
        marker.setOnMarkerClickListener(new OnMarkerClickListener(index));
        marker.setOnMarkerDragListener(new OnMarkerDragListener(index));
    }

    // Removes the point at index from all three parallel structures; a point of interest sitting
    // on that point is dropped, and those after it move down by one both in the key and in their
    // trkpt field.
    private void deletePoint(int index) {
        Map<Integer, GpxViewer.TrkPoi> poisUpdated = new TreeMap<>();
        for (Map.Entry<Integer, GpxViewer.TrkPoi> entry : mTrkPois.entrySet()) {
            // Example: with POIs on keys 1, 4 and 6 and index 4, the result has keys 1 and 5 (the
            // old 6) and the one on 4 is gone.
            if (entry.getKey() < index) {
                poisUpdated.put(entry.getKey(), entry.getValue());
            } else if (entry.getKey() > index) {
                entry.getValue().trkpt--;
                poisUpdated.put(entry.getKey() - 1, entry.getValue());
            }
        }
        mTrkGeoPoints.remove(index);
        mTrkPois = poisUpdated;

        // Only the list entry is removed; callers take the marker off the map and call
        // refreshOverlays to renumber listeners.
        mMarkers.remove(index);
    }

    // Inserts a new point at index with the marker's position; POIs at or before index keep their
    // key, later ones shift up by one.
    private void insertPoint(int index, Marker marker) {
        Map<Integer, GpxViewer.TrkPoi> poisUpdated = new TreeMap<>();
        for (Map.Entry<Integer, GpxViewer.TrkPoi> entry : mTrkPois.entrySet()) {
            // Using <= keeps a POI on index with the point that now sits there, which is the newly
            // inserted point holding the old location.
            if (entry.getKey() <= index) {
                poisUpdated.put(entry.getKey(), entry.getValue());
            } else {
                entry.getValue().trkpt++;
                poisUpdated.put(entry.getKey() + 1, entry.getValue());
            }
        }
        mTrkGeoPoints.add(index, new GpxViewer.TrkGeoPoint(marker.getPosition(), false));
        mTrkPois = poisUpdated;

        mMarkers.add(index, marker);

    }

    // Builds a fresh line over trkPoints, 10 dp wide in the current colour; callers replace the
    // old overlay with it rather than updating it.
    private Polyline getTrackOverlay(List<GpxViewer.TrkGeoPoint> trkPoints) {
        Polyline polyline = new Polyline();
        polyline.getOutlinePaint().setColor(getColor());
        polyline.getOutlinePaint().setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics()));
        // The raw cast lets the TrkGeoPoint list be passed where osmdroid expects GeoPoints.
        polyline.setPoints((List) trkPoints);
        return polyline;
    }

    // Clears every overlay and redraws from scratch, appending newTrkPoints and newTrkPois after
    // any points already in mTrkGeoPoints; zoomToBoundingBox null means no zoom, true zooms now,
    // false zooms after the map's first layout.
    private void drawPoints(List<GpxViewer.TrkPoi> newTrkPois, List<GpxViewer.TrkGeoPoint> newTrkPoints,
                            Boolean zoomToBoundingBox) {

        mMapView.getOverlays().clear();

        BoundingBox boundingBox = null;
        // In waypoint mode the given points only form a fixed line and set the zoom box; they are
        // then discarded so that only the waypoints become editable points.
        if (mPrimeMode == PRIME_MODE_WPT && newTrkPoints != null) {
            mTrackOverlay = getTrackOverlay(newTrkPoints);
            mMapView.getOverlays().add(mTrackOverlay);
	        GpxViewer gpxViewer = new GpxViewer(this, null, null, null);
	        List<List<GpxViewer.TrkGeoPoint>> trkGeoPoints = new ArrayList<>();
	        trkGeoPoints.add(newTrkPoints);
	        gpxViewer.setTrkGeoPoints(trkGeoPoints);
	        boundingBox = gpxViewer.getBoundingBox();
            newTrkPoints = null;
        }

        if (newTrkPoints == null) newTrkPoints = new ArrayList<>();
        if (newTrkPois != null) {
            for (GpxViewer.TrkPoi poi : newTrkPois) {
                // A POI not attached to any track point gets its own point at its coordinates,
                // stored as the last of the new points on track 0, segment 0.
                if (poi.trkpt < 0) {
                    newTrkPoints.add(new GpxViewer.TrkGeoPoint(poi.lat, poi.lon));
                    poi.trkpt = newTrkPoints.size() - 1;
                    poi.trkseg = 0;
                    poi.trk = 0;
                }
                // Offsets the POI index by the points already present, because newTrkPoints are
                // appended after them below; e.g. 5 existing points turn trkpt 2 into key 7.
                poi.trkpt += mTrkGeoPoints.size();
                mTrkPois.put(poi.trkpt, poi);
            }
        }
        mTrkGeoPoints.addAll(newTrkPoints);

        mMarkers.clear();
        for (int i = 0; i < mTrkGeoPoints.size(); i++) {
            Marker marker = new Marker(mMapView);
            setMarker(marker, null, i);
            mMarkers.add(marker);
        }
        // The route line is drawn only when editing freely or editing a track; in waypoint mode
        // the fixed line was already added above and POI mode has no line.
        if (mPrimeMode == 0 || mPrimeMode == PRIME_MODE_TRK) {
            mTrackOverlay = getTrackOverlay(mTrkGeoPoints);
            mMapView.getOverlays().add(mTrackOverlay);
        }

        // Plain points are added before POI markers so the pins are drawn on top of the dots.
        for (int i = 0; i < mMarkers.size(); i++) {
            if (mTrkPois.get(i) == null)
                mMapView.getOverlays().add(mMarkers.get(i));
        }
        for (int i = 0; i < mMarkers.size(); i++) {
            if (mTrkPois.get(i) != null)
                mMapView.getOverlays().add(mMarkers.get(i));
        }

        // Zoom is skipped when there is nothing to frame: no points and no waypoint-mode line.
        if (mTrkGeoPoints.size() > 0 || boundingBox != null) {
	        if (boundingBox == null) {
		        GpxViewer gpxViewer = new GpxViewer(this, null, null, null);
		        List<List<GpxViewer.TrkGeoPoint>> trkGeoPoints = new ArrayList<>();
		        trkGeoPoints.add(mTrkGeoPoints);
		        gpxViewer.setTrkGeoPoints(trkGeoPoints);
		        boundingBox = gpxViewer.getBoundingBox();
	        }

	        if (zoomToBoundingBox == null) {
		        mMapView.invalidate();
	        } else if (zoomToBoundingBox) {
		        mMapView.zoomToBoundingBox(boundingBox, false);
		        mMapView.invalidate();
	        } else {
		        final BoundingBox b = boundingBox;
		        // When the map has no size yet, zooming is postponed until its first layout, as
		        // when drawPoints runs from onCreate.
		        mMapView.addOnFirstLayoutListener((v, left, top, right, bottom) -> {
			        mMapView.zoomToBoundingBox(b, false);
			        mMapView.invalidate();
		        });
	        }
        } else {
            mMapView.invalidate();
        }
        // Invalidating the menu lets onPrepareOptionsMenu recompute buttons from the new overlay
        // count and point count.
        showLength();
        invalidateOptionsMenu();
    }

    // Sums the great-circle distance in metres between consecutive points and formats it in the
    // preferred units; fewer than two points clears the text.
    private void showLength() {
        if (mTrkGeoPoints.size() < 2) {
            mLengthTextView.setText(null);
        } else {
            double length = 0;
            for (int i = 1; i < mTrkGeoPoints.size(); i++) {
                length += mTrkGeoPoints.get(i).distanceToAsDouble(mTrkGeoPoints.get(i - 1));
            }
            mLengthTextView.setText(Utils.getFormattedKmMi(this, mUnits, length));
        }
    }

    // Computes the height difference and slope of the last leg of the route, fetching elevations
    // in the background.
    private class SlopeGetter extends AsyncProcess<Void, Void, Double[]> {
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar(R.string.progress_getting_elevations);
        }

        @Override
        protected Double[] doInBackground(Void v) {
            // With fewer than two points there is no leg; null makes onPostExecute clear the text
            // without a toast.
            if (mTrkGeoPoints.size() < 2) {
                return null;
            }
            List<List<GpxViewer.TrkGeoPoint>> trkGeoPoints = new ArrayList<>();
            trkGeoPoints.add(new ArrayList<>());
            // Copies of the last two points are used so that elevations written by
            // obtainElevations do not touch the route itself.
            GpxViewer.TrkGeoPoint trkGeoPoint1 = new GpxViewer.TrkGeoPoint(
                    mTrkGeoPoints.get(mTrkGeoPoints.size() - 1), false);
            GpxViewer.TrkGeoPoint trkGeoPoint2 = new GpxViewer.TrkGeoPoint(
                    mTrkGeoPoints.get(mTrkGeoPoints.size() - 2), false);
            trkGeoPoints.get(0).add(trkGeoPoint1);
            trkGeoPoints.get(0).add(trkGeoPoint2);
            GpxRecorder gpxRecorder = new GpxRecorder(RoutingActivity.this, trkGeoPoints, null, null, false);
            try {
                gpxRecorder.obtainElevations();
            } catch (IOException e) {
                return null;
            }
            // Elevation is absolute, so the slope is reported without sign; the horizontal
            // distance is in metres.
            double elevation = Math.abs(trkGeoPoint1.getAltitude() - trkGeoPoint2.getAltitude());
            double horizontal = trkGeoPoint1.distanceToAsDouble(trkGeoPoint2);
            return new Double[] {elevation, horizontal};
        }

        @Override
        protected void onPostExecute(Double[] elev_hor) {
            super.onPostExecute(elev_hor);
            hideProgressBar();
            if (elev_hor == null) {
            	mSlopeTextView.setText(null);
	            // The error toast appears only when a leg existed, i.e. when null came from a
	            // failed elevation lookup.
	            if (mTrkGeoPoints.size() >= 2) {	
		            Utils.toastNegative(RoutingActivity.this, R.string.message_getting_elevations_error, null);
	            }
                return;
            }
            double elevation = elev_hor[0];
            double horizontal = elev_hor[1];
            String elevationStr;
            String slopeStr;
            if (mUnits.equals("UNITS_METRIC")) {
                elevationStr = String.format(Locale.getDefault(),
                        getResources().getString(R.string.format_meter), elevation);
            } else {
                elevationStr = String.format(Locale.getDefault(),
                        getResources().getString(R.string.format_feet), GpsUtils.mToFt(elevation));
            }
            // Steep legs are shown in degrees, gentler ones in percent; e.g. 10 m over 100 m is
            // about 5.7 degrees and shows as 10 %, while 30 m over 50 m is about 31 degrees and
            // shows in degrees.
            Double slopeDeg = Math.toDegrees(Math.atan2(elevation, horizontal));
            if (slopeDeg < 25) {
                Double slopePerc = elevation * 100 / horizontal;
                slopeStr = String.format(Locale.getDefault(),
                        getResources().getString(R.string.format_perc), slopePerc);
            } else {
                slopeStr = String.format(Locale.getDefault(),
                        getResources().getString(R.string.format_deg), slopeDeg);
            }
            mSlopeTextView.setText(String.format("%s  %s", elevationStr, slopeStr));
        }
    }

    // Re-applies position, icon and index-bound listeners to every marker, needed after any change
    // in indices or icons.
    private void resetMarkers() {
        for (int i = 0; i < mMarkers.size(); i++) {
            setMarker(mMarkers.get(i), null, i);
        }
    }

    // Updates markers and swaps the route line in place at its overlay position so the draw order
    // of the other overlays is kept.
    private void refreshOverlays() {
        resetMarkers();

        if (mPrimeMode == 0 || mPrimeMode == PRIME_MODE_TRK) {
            // A null line means none has been drawn yet, so a new one is appended instead of
            // replacing an index that would be -1.
            if (mTrackOverlay == null) {
                mTrackOverlay = getTrackOverlay(mTrkGeoPoints);
                mMapView.getOverlays().add(mTrackOverlay);
            } else {
                int i = mMapView.getOverlays().indexOf(mTrackOverlay);
                mTrackOverlay = getTrackOverlay(mTrkGeoPoints);
                mMapView.getOverlays().set(i, mTrackOverlay);
            }
            showLength();
        }
        mMapView.invalidate();
        invalidateOptionsMenu();
    }

    // On leaving, offers to save only if something changed and the route either has at most one
    // point, has ten or more points, or comes from a loaded file; e.g. five freely placed points
    // finish without asking.
    private void finishWithSaveDialog() {
        if (mIsChange && (1 >= mTrkGeoPoints.size() || mTrkGeoPoints.size() >= 10 || mPrimeMode != 0)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.message_route_save)
                    .setPositiveButton(R.string.button_save, (dialog, which) -> {
	                    try {
		                    // Saves to a new file in the app's TrackFiles folder with elevations,
		                    // and records it as the preferred GPX file.
		                    String gpxFile = Utils.getAppDataFile(this, "/TrackFiles/", null, "gpx");
		                    // Falls back to the default route type when no file was loaded or its
		                    // first track has none.
		                    String routeType = mGpxViewer != null && !mGpxViewer.getRouteType(0).isEmpty() ?
				                    mGpxViewer.getRouteType(0): getResources().getString(R.string.prefer_route_type_default);
		                    // A single point is saved as a point of interest rather than as a
		                    // one-point track.
		                    TrackSaver routeSaver = new TrackSaver(gpxFile, null,
				                    mTrkGeoPoints.size() == 1, true, routeType);
                            routeSaver.execute(null);
		                    String gpxFileKey = getResources().getString(R.string.prefer_gpxfile);
                            mSharedPrefs.edit().putString(gpxFileKey, gpxFile).apply();
	                    } catch (IOException e) {
		                    Utils.toastNegative(this, getResources().getString(R.string.message_gpx_saving_error), e);
	                    }
                    })
                    .setNegativeButton(R.string.button_dont_save, (dialog, which) -> finish())
                    .setNeutralButton(R.string.button_cancel, (dialog, which) -> { })
                    .show();
        } else {
            finish();
        }
    }

    // Opens the point dialog for the marker's index, pre-filled with its coordinates and any
    // existing name, type and photo.
    private class OnMarkerClickListener implements Marker.OnMarkerClickListener {
        int index;

        public OnMarkerClickListener(int index) {
            this.index = index;
        }

        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            DialogFragment dialog = new TrackPointDialog();
            Bundle args = new Bundle();
            GpxViewer.TrkPoi trkPoi = mTrkPois.get(index);
            if (trkPoi != null) {
                // Outside waypoint mode the dialog receives name and type joined by a percent
                // sign; in waypoint mode only the name is passed.
                if (!trkPoi.type.isEmpty() && mPrimeMode != PRIME_MODE_WPT) {
                    args.putString("EXTRA_NAME", trkPoi.name+"%"+trkPoi.type);
                } else {
	                args.putString("EXTRA_NAME", trkPoi.name);
                }
                // The photo is passed as path and file name concatenated, and only when either
                // part is non-empty.
                if (!trkPoi.photoPath.isEmpty() || !trkPoi.photo.isEmpty()) {
                    args.putString("EXTRA_PHOTO", trkPoi.photoPath + trkPoi.photo);
                }
            }
            args.putInt("EXTRA_INDEX", index);
            args.putDouble("EXTRA_LAT", mTrkGeoPoints.get(index).getLatitude());
            args.putDouble("EXTRA_LON", mTrkGeoPoints.get(index).getLongitude());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(),"TrackPointFragment");
            return true;
        }
    }

    // Writes the GPX file in the background and returns any failure as a result instead of
    // throwing, so onPostExecute can report it on the UI thread.
    private class TrackSaver extends AsyncProcess<Void, Void, Exception> {
        private String gpxFile;
        private Uri gpxUri;
        private boolean saveAsPois;
        private boolean elevations;
        private String routeType;

        /**
         * Marks an elevation lookup failure, which still lets the file be saved without
         * elevations.
         */
        private class ObtainElevationException extends IOException {
            private ObtainElevationException(IOException e) {
                super(e);
            }
        }

        private TrackSaver(String gpxFile, Uri gpxUri, boolean saveAsPois, boolean elevations, String routeType) {
            this.gpxFile = gpxFile;
            this.gpxUri = gpxUri;
            this.saveAsPois = saveAsPois;
            this.elevations = elevations;
            this.routeType = routeType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar(R.string.progress_saving_gpx);
        }

        @Override
        protected Exception doInBackground(Void v) {
            List<List<GpxViewer.TrkGeoPoint>> tracks;
            List<GpxViewer.TrkProperties> trkProperties;
            List<GpxViewer.TrkPoi> trkPois;

            // Free drawing, POI editing or a points-only save writes the route as one track in the
            // current colour with every POI moved to track 0.
            if ((mPrimeMode != PRIME_MODE_TRK && mPrimeMode != PRIME_MODE_WPT) || saveAsPois) {
                tracks = new ArrayList<>();
                tracks.add(mTrkGeoPoints);
                trkProperties = new ArrayList<>();
                trkProperties.add(new GpxViewer.TrkProperties(getColor()));
                trkProperties.get(0).routeType = routeType;
                trkPois = new ArrayList<>(mTrkPois.values());
                for (GpxViewer.TrkPoi poi: trkPois) {
                    poi.trk = 0;
                }
            } else {
                // Track and waypoint modes rewrite the loaded file's own track list, so other
                // tracks in the file are written back unchanged.
                tracks = mGpxViewer.getTrkGeoPoints();
                trkProperties = mGpxViewer.getTrkProperties();
                trkPois = new ArrayList<>(mTrkPois.values());
                if (mPrimeMode == PRIME_MODE_TRK) {
	                // The edited points replace the prime track in the viewer's list; its colour
	                // changes only if one was explicitly chosen.
	                tracks.set(mPrimeTrk, mTrkGeoPoints);
	                if (mColor != null) {
		                trkProperties.get(mPrimeTrk).color = mColor;
	                }
	                trkProperties.get(mPrimeTrk).routeType = routeType;
	                for (GpxViewer.TrkPoi poi: trkPois) {
		                poi.trk = mPrimeTrk;
	                }
	                // POIs of other tracks and the file's standalone waypoints are carried over so
	                // editing one track loses nothing else.
	                for (GpxViewer.TrkPoi poi: mGpxViewer.getTrkPois()) {
		                if (poi.trk != mPrimeTrk) {
			                trkPois.add(poi);
		                }
	                }
	                trkPois.addAll(mGpxViewer.getWayPoints());
                } else if (mPrimeMode == PRIME_MODE_WPT) {
	                // Edited waypoints are turned back into standalone ones. lat and lon are read
	                // through the point index each one is keyed by, which stays valid after trkpt is
	                // reset to -1, so a failed save can be retried.
	                for (Map.Entry<Integer, GpxViewer.TrkPoi> entry: mTrkPois.entrySet()) {
		                GpxViewer.TrkPoi poi = entry.getValue();
		                poi.lat = mTrkGeoPoints.get(entry.getKey()).getLatitude();
		                poi.lon = mTrkGeoPoints.get(entry.getKey()).getLongitude();
		                poi.trkpt = -1;
	                }
	                trkPois.addAll(mGpxViewer.getTrkPois());
                }
            }

            // The file is created first, elevations are filled in if requested, and it is then
            // written again; any create or write error aborts with that exception.
            GpxRecorder gpxRecorder = new GpxRecorder(RoutingActivity.this, tracks, trkProperties, trkPois, saveAsPois);
            try {
                gpxRecorder.createTrack(gpxFile, gpxUri);
            } catch (IOException | ParserConfigurationException | TransformerException e) {
                return e;
            }

            ObtainElevationException obtainElevationException = null;
            if (!saveAsPois && elevations) {
                try {
                    gpxRecorder.obtainElevations();
                } catch (IOException e) {
                    obtainElevationException = new ObtainElevationException(e);
                }
            }

            try {
                gpxRecorder.saveTrack(gpxFile, gpxUri);
            } catch (IOException | SAXException | ParserConfigurationException | TransformerException e) {
                return e;
            }
            // Null on full success, or the elevation error when only that step failed, which
            // onPostExecute reports but still treats as saved.
            return obtainElevationException;
        }

        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            hideProgressBar();
            // An elevation failure shows its own toast and falls through to return the result; any
            // other error stops here without finishing.
            if (result instanceof ObtainElevationException) {
                Utils.toastNegative(RoutingActivity.this, R.string.message_gpx_saving_elevations_error, result);
            } else if (result != null) {
                Utils.toastNegative(RoutingActivity.this, gpxFile+": "+
		                getResources().getString(R.string.message_gpx_saving_error), result);
                return;
            }
	        // The saved points and POIs are also returned as extras alongside the new file path
	        // and Uri.
	        getIntent().putParcelableArrayListExtra(EXTRA_TRK_POIS, new ArrayList<>(mTrkPois.values()));
	        getIntent().putParcelableArrayListExtra(EXTRA_TRK_GEO_POINTS, (ArrayList<? extends Parcelable>) mTrkGeoPoints);
            getIntent().putExtra(EXTRA_GPX_FILE_NEW, gpxFile);
            getIntent().putExtra(EXTRA_GPX_URI_NEW, gpxUri);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    // Returns the points so the caller can compute a route of the chosen type; the file extra is
    // explicitly cleared so the result is not read as a saved file.
    private void setResultToFindRoute(String routeType, boolean obtainElevations) {
	    getIntent().putExtra(EXTRA_GPX_FILE, (String) null);
		getIntent().putParcelableArrayListExtra(EXTRA_TRK_GEO_POINTS, (ArrayList<? extends Parcelable>) mTrkGeoPoints);
		getIntent().putExtra(EXTRA_ROUTE_TYPE, routeType);
		getIntent().putExtra(EXTRA_OBTAIN_ELEVATIONS, obtainElevations);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    //  ************************************* Map position and gestures handlers  *************************************

    private class OnMarkerDragListener implements Marker.OnMarkerDragListener {
        /**
         * Index of the marker this listener belongs to, fixed at creation and refreshed only
         * through setMarker.
         */
        int index;
        /**
         * A copy left at the original position while dragging; in insert mode it becomes the
         * inserted point.
         */
        Marker clonedMarker;
        /**
         * -1 until the first drag movement, then the index of the point that receives the drop
         * position.
         */
        int draggedIndex;
        Drawable icon;
        float anchorU;
        float anchorV;

        public OnMarkerDragListener(int index) {
            this.index = index;
        }

        /**
         * In delete mode pressing a marker removes its point at once; otherwise the marker
         * switches to the drag icon anchored at its bottom-right corner and the clone shows the
         * original spot.
         */
        @Override
        public void onMarkerDragStart(Marker marker) {
            if (mLongClickMode == 2) {
                deletePoint(index);
                mMapView.getOverlays().remove(marker);
                refreshOverlays();
                mIsChange = true;
                return;
            }
            clonedMarker = new Marker(mMapView);
            setMarker(clonedMarker, marker.getPosition(), index);
            // A mutated copy of the drawable so the clone's icon does not share state with other
            // markers' icons.
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_point, null).getConstantState().newDrawable().mutate();
            clonedMarker.setIcon(drawable);
            clonedMarker.setAnchor(0.5f, 0.5f);
            marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.center_dragged, null));
            marker.setAnchor(1.0f, 1.0f);
            // The crosshair is hidden during the drag; onMarkerDragEnd shows it again only if its
            // toggle is selected.
            mCenterImageView.setVisibility(View.GONE);
            draggedIndex = -1;
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            if (mLongClickMode == 2) {
                return;
            }
            // Work is done only on the first movement: the clone is shown and, in insert mode, the
            // next marker is shown as a plain dot.
            if (draggedIndex == -1) {
                draggedIndex = index;
                mMapView.getOverlays().add(clonedMarker);
                if (mLongClickMode == 1) {
                    if (index < mMarkers.size() - 1) {
                        Marker next = mMarkers.get(index + 1);
                        next.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_point, null).getConstantState().newDrawable().mutate());
                        next.setAnchor(0.5f, 0.5f);
                    }
                }
                mMapView.invalidate();
            }
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // Move mode drops the clone; insert mode inserts the clone at index, and the dragged
            // point now one index later takes the drop position.
            if (mLongClickMode == 0 && draggedIndex > -1) {
                mMapView.getOverlays().remove(clonedMarker);
            } else if (mLongClickMode == 1  && draggedIndex > -1) {
                insertPoint(index, clonedMarker);
                draggedIndex++;
            } else if (mLongClickMode == 2) {
                return;
            }

            // A press without movement only restores every marker's normal icon.
            if (draggedIndex == -1) {
                resetMarkers();
                mMapView.invalidate();
            } else {

                // The drag icon is anchored at its bottom-right corner, so its visual centre is
                // half the bitmap up and left of the marker position; e.g. a 48 by 48 icon at
                // pixel (200, 300) gives (176, 276).
                BitmapDrawable draggedIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.center_dragged, null);

                double bmpHeight = draggedIcon.getBitmap().getHeight();
                double bmpWidth = draggedIcon.getBitmap().getWidth();
                GeoPoint position = marker.getPosition();
                Point point = mMapView.getProjection().toPixels(position, null);
                point.set((int) Math.round(point.x - bmpWidth / 2.), (int) Math.round(point.y - bmpHeight / 2.));
                position = (GeoPoint) mMapView.getProjection().fromPixels(point.x, point.y);
                marker.setPosition(position);

                // Moves the stored point, not only the marker, so length, saving and later redraws
                // all use the new location.
                mTrkGeoPoints.get(draggedIndex).setCoords(position.getLatitude(), position.getLongitude());
                refreshOverlays();
                mIsChange = true;
            }
            
            if (mCenterImageButton.isSelected()) {
            	mCenterImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * Dialogs listeners
     */
    
    @Override
    public void processTrackSelectButton(int id) {
        // Starts a new empty track in the loaded file and makes it the prime track, taking its
        // route type from the first track.
        setColor(TRACK_COLOR_EDITED);
        GpxViewer.TrkProperties trkProperties = new GpxViewer.TrkProperties(getColor());
        mGpxViewer.getTrkProperties().add(trkProperties);
        mGpxViewer.getTrkGeoPoints().add(new ArrayList<>());
        mPrimeMode = PRIME_MODE_TRK;
        mPrimeTrk = mGpxViewer.getTrkProperties().size() - 1;
        trkProperties.routeType = mGpxViewer.getRouteType(0);
    }

    @Override
    public void processTrack(int requestCode, int position, Boolean zoomToBoundingBox) {
    	int size = mGpxViewer.getTrkProperties().size();
        if (position < size) {
        	// An empty track is refused with a toast and nothing changes.
        	if (mGpxViewer.getTrkGeoPoints().get(position).size() == 0) {
	            Utils.toastNegative(this, mGpxViewer.getGpxFile() + ": " +
			            getResources().getString(R.string.message_gpx_no_data), null);
            	return;
            }
            // On an empty route the chosen track becomes the prime track in its own colour;
            // otherwise its points are appended to the current route, which counts as a change.
            if (mTrkGeoPoints.size() == 0) {
                setColor(mGpxViewer.getTrkProperties().get(position).color);
                mPrimeMode = PRIME_MODE_TRK;
                mPrimeTrk = position;
                mIsChange = false;
            } else {
                mIsChange = true;
            }
            drawPoints(mGpxViewer.getTrkPois(position), mGpxViewer.getTrkGeoPoints().get(position), zoomToBoundingBox);
        } else if (position > size - 1) {
            mPrimeMode = PRIME_MODE_WPT;
            mPrimeTrk = position - size;
            mIsChange = false;
            drawPoints(mGpxViewer.getWayPoints(), mGpxViewer.getTrkGeoPoints().get(mPrimeTrk), zoomToBoundingBox);
        }
    }

    // Clears the route, its points of interest, the extra map layers and the chosen colour, then
    // draws an empty map.
    @Override
    public void processTrackCheckingsButton() {
        mMapGpxManager.clear();
        mTrkGeoPoints.clear();
        mTrkPois.clear();
        setColor(null);
        mIsChange = false;
        drawPoints(null, null, null);
    }

    @Override
    public void processTrackCheckings(List<Integer> trackLayers) {
        mMapGpxManager.processTrackCheckings(trackLayers, mMapGpxManager.getLayers(null));
    }

    @Override
    public void processTrackPoint(GpxViewer.TrkPoi trkPoi) {
        // An empty name removes the point of interest from an existing point but keeps the point
        // itself.
        if (trkPoi.name.isEmpty()) {
            if (trkPoi.trkpt != -1) {
                mTrkPois.remove(trkPoi.trkpt);
                setMarker(mMarkers.get(trkPoi.trkpt), null, trkPoi.trkpt);
                mMapView.invalidate();
                mIsChange = true;
            }
            return;
        }
        // A point made from the crosshair long-click has no index yet, so a new point is appended
        // at the map centre on track 0.
        if (trkPoi.trkpt == -1) {
            mTrkGeoPoints.add(new GpxViewer.TrkGeoPoint((GeoPoint) mMapView.getMapCenter(), false));
            trkPoi.trkpt = mTrkGeoPoints.size() - 1;
            trkPoi.trkseg = 0;
            trkPoi.trk = 0;
        }

        // In waypoint mode the typed name is converted to a maneuver, the name is replaced by that
        // maneuver's standard text and the type is built from it.
        if (mPrimeMode == PRIME_MODE_WPT) {
            trkPoi.maneuverType = GpxNavigator.getManeuverType(trkPoi.name);
            trkPoi.name = GpxNavigator.getTextDirection(trkPoi.maneuverType);
            trkPoi.type = "way_point_" + trkPoi.name;
        }

        GpxViewer.TrkPoi existingTrkPoi = mTrkPois.get(trkPoi.trkpt);
        // An existing POI is updated field by field so the object already held in the map keeps
        // its identity.
        if (existingTrkPoi == null) {
            mTrkPois.put(trkPoi.trkpt, trkPoi);
        } else {
            existingTrkPoi.lat = trkPoi.lat;
            existingTrkPoi.lon = trkPoi.lon;
            existingTrkPoi.name = trkPoi.name;
            existingTrkPoi.type = trkPoi.type;
            existingTrkPoi.photo = trkPoi.photo;
            existingTrkPoi.photoPath = trkPoi.photoPath;
            existingTrkPoi.maneuverType = trkPoi.maneuverType;
            trkPoi = existingTrkPoi;
        }

        Marker marker;
        // A new index gets a new marker; an existing marker is taken off the map and added again
        // below so it is drawn on top.
        if (trkPoi.trkpt >= mMarkers.size()) {
            marker = new Marker(mMapView);
            mMarkers.add(trkPoi.trkpt, marker);
        } else {
            marker = mMarkers.get(trkPoi.trkpt);
            marker.remove(mMapView);
        }
        setMarker(marker, null, trkPoi.trkpt);
        mMapView.getOverlays().add(marker);
        refreshOverlays();
        mIsChange = true;
    }

    /*
     * Activity inherited methods
     */

    @Override
    public void setBaseOverlays() {
        drawPoints(null, null, null);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing);

        // Reads map and display preferences, then the intent extras that seed the route, colour,
        // file and map position.
        mAdvanced = mSharedPrefs.getBoolean(getResources().getString(R.string.prefer_advanced), false);
        String defMapSource = mSharedPrefs.getString(getResources().getString(R.string.prefer_maptype),
                getResources().getString(R.string.prefer_maptype_default));
        String defMapFile = mSharedPrefs.getString(getResources().getString(R.string.prefer_mapfile), null);
        String defOverlaySource = mSharedPrefs.getString(getResources().getString(R.string.prefer_maptype_overlay), null);
        String defOverlayFile = mSharedPrefs.getString(getResources().getString(R.string.prefer_mapfile_overlay), null);

        String title = getIntent().getStringExtra("EXTRA_TITLE");
        mMode = getIntent().getIntExtra(EXTRA_MODE, 0);
        IGeoPoint center = getIntent().getParcelableExtra(EXTRA_CENTER);
        mCenterLocation = getIntent().getParcelableExtra(EXTRA_CENTER_LOCATION);
        double zoom = getIntent().getDoubleExtra(EXTRA_ZOOM, 1.);
        mTrkGeoPoints = getIntent().getParcelableArrayListExtra(EXTRA_TRK_GEO_POINTS);
        if (mTrkGeoPoints == null) {
            mTrkGeoPoints = new ArrayList<>();
        }
        List<GpxViewer.TrkPoi> trkPois = getIntent().getParcelableArrayListExtra(EXTRA_TRK_POIS);
        mTrkPois = new TreeMap<>();
        if (trkPois != null)
            for (GpxViewer.TrkPoi trkPoi: trkPois) {
                // POIs from the intent are keyed by their own trkpt, so they must already refer to
                // indices in the passed point list.
                mTrkPois.put(trkPoi.trkpt, trkPoi);
            }
        mMarkers = new ArrayList<>();
        mGpxFile = getIntent().getStringExtra(EXTRA_GPX_FILE);
        mGpxUri = getIntent().getParcelableExtra(EXTRA_GPX_URI);
        // Without a colour extra the icon is built in the default colour and mColor is then reset
        // to null, so saving keeps a track's stored colour.
        if (getIntent().hasExtra(EXTRA_COLOR)) {
            setColor(getIntent().getIntExtra(EXTRA_COLOR, 0));
        } else {
            setColor(TRACK_COLOR_EDITED);
            mColor = null;
        }
        if (title == null) {
            getSupportActionBar().setTitle(R.string.label_routing);
        } else {
            getSupportActionBar().setTitle(title);
        }
        mHelpTextView.setText(R.string.help_routing);

        mOptionsLayout = findViewById(R.id.optionsLayout);
        mMoveTextView = findViewById(R.id.moveTextView);
        mInsertTextView = findViewById(R.id.insertTextView);
        mDeleteTextView = findViewById(R.id.deleteTextView);
        mCenterImageButton = findViewById(R.id.centerImageButton);
        mLengthTextView = findViewById(R.id.lengthTextView);
        mSlopeTextView = findViewById(R.id.slopeTextView);
        mGetSlopeTextView = findViewById(R.id.getSlopeTextView);
        TextView sourceTextView = findViewById(R.id.sourceTextView);

        String preference =  getResources().getString(R.string.prefer_units);
        mUnits = mSharedPrefs.getString(preference, "UNITS_METRIC");
        
        // Toggles the crosshair that marks where the next point is placed.
        mCenterImageButton.setOnClickListener( view -> {
				mCenterImageButton.setSelected(!mCenterImageButton.isSelected());
				if (mCenterImageButton.isSelected()) {
					mCenterImageView.setVisibility(View.VISIBLE);
				} else {
					mCenterImageView.setVisibility(View.GONE);
				}
		});
            
        mGetSlopeTextView.setOnClickListener(view -> new SlopeGetter().execute(null));

        mMapView = findViewById(R.id.mapView);
        String magnificationStr = mSharedPrefs.getString(getResources().getString(R.string.prefer_magnification),
                getResources().getString(R.string.prefer_magnification_default));
        // The magnification preference is stored as a string and must parse as an integer.
        int magnification = Integer.parseInt(magnificationStr);

        mMapViewHelper = new MapViewHelper(this, mMapView, defMapSource, defMapFile, defOverlaySource, defOverlayFile);
	    int mapError = mMapViewHelper.setMapView(magnification);
	    // A positive error code from setMapView marks the map as failed, which only changes the
	    // colour of the source notice.
	    boolean isMapError = (mapError > 0);
        mMapViewHelper.setLocation(zoom,center);

        mMapGpxManager = new MapGpxManager(this, mMapView);
        // false postpones zooming to the first layout, because the map has no size yet during
        // onCreate.
        drawPoints(null, null, false);
        if (mGpxFile != null) {
            // The file is imported only once the map is laid out, and the map is then zoomed to
            // its contents.
            mMapView.addOnFirstLayoutListener((v, left, top, right, bottom) -> importGpx(mGpxFile, mGpxUri, true));
        }

	    sourceTextView.setText(mMapViewHelper.getTileSource().getCopyrightNotice());
        sourceTextView.setTextColor(Utils.getTileSourceColor(isMapError, defMapSource));

        mCenterImageView = findViewById(R.id.centerImageView);
        mCenterImageView.setOnClickListener(view -> {
        	// Waypoint and POI modes allow no free points, so a tap opens the point dialog as the
        	// long-click does.
        	if (mPrimeMode == PRIME_MODE_WPT || mPrimeMode == PRIME_MODE_POI) {
        		mCenterImageView.performLongClick();
        		return;
	        }
            // A tap appends a plain point at the map centre and shows its marker straight away.
            mTrkGeoPoints.add(new GpxViewer.TrkGeoPoint((GeoPoint) mMapView.getMapCenter(), false));
            Marker marker = new Marker(mMapView);
            setMarker(marker, null, mTrkGeoPoints.size() - 1);
            mMarkers.add(marker);
            mMapView.getOverlays().add(marker);
            refreshOverlays();
            mIsChange = true;
        });
        mCenterImageView.setOnLongClickListener(view -> {
	        DialogFragment dialog = new TrackPointDialog();
	        dialog.show(getSupportFragmentManager(),"TrackPointFragment");
	        return true;
        });

        // In edit mode the bottom toolbar is hidden and its buttons are never wired, which is why
        // onPrepareOptionsMenu touches them only in routing mode.
        if (mMode == MODE_EDIT_TRK) {
            findViewById(R.id.toolbarBottomLayout).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.importButton).setOnClickListener( view -> {
                Intent intent = new Intent(this, GpxSelectActivity.class);
                intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.label_import_gpx));
                intent.putExtra("EXTRA_HELP_ID", R.string.help_routing_import);
                intent.putExtra("EXTRA_FILE_FILTER", new String[]{"gpx"});
                intent.putExtra("EXTRA_FILE_PREFER", getResources().getString(R.string.prefer_gpxfile));
                intent.putExtra("EXTRA_ROOT_PATH", getResources().getString(R.string.directory_track_files));
                startActivityForResult(intent, REQUEST_IMPORT);
            });

            findViewById(R.id.poiButton).setOnClickListener(view -> {
                DialogFragment dialog = new SelectObjectsDialog();
                dialog.show(getSupportFragmentManager(), "SelectObjectsFragment");
            });
            
            mGpsButton = findViewById(R.id.gpsButton);
            mGpsButton.setOnClickListener(view -> mMapView.getController().animateTo(mCenterLocation));
            mRouteButton = findViewById(R.id.routeButton);
            // Offers road, bicycle, hiking and running routing; each choice returns the points to
            // the caller with the elevation-profile checkbox value.
            mRouteButton.setOnClickListener(view -> {
	            LayoutInflater inflater = getLayoutInflater();
	            View dialogView = inflater.inflate(R.layout.dialog_routing_route, null);
	            AlertDialog dialog = new AlertDialog.Builder(this, R.style.TrackDialog)
			            .setView(dialogView)
			            .show();
	            DialogBase.setDialog(dialog);
	            TextView titleView = dialogView.findViewById(R.id.titleTextView);
	            titleView.setText(R.string.label_routing_find);
	            titleView.setTextColor(Color.BLUE);
	            TextView messageView = dialogView.findViewById(R.id.messageTextView);
	            messageView.setText(R.string.help_getting_route_elevations);
	            CheckBox profileCheckBox = dialogView.findViewById(R.id.profileCheckBox);
	            profileCheckBox.setChecked(true);
	            dialogView.findViewById(R.id.roadButton).setOnClickListener(button -> {
					setResultToFindRoute("ROUTE_ROAD", profileCheckBox.isChecked());
		            dialog.dismiss();
				});
	            dialogView.findViewById(R.id.mtbButton).setOnClickListener(button -> {
		            setResultToFindRoute("ROUTE_BICYCLE", profileCheckBox.isChecked());
		            dialog.dismiss();
	            });
	            dialogView.findViewById(R.id.hikeButton).setOnClickListener(button -> {
	            	setResultToFindRoute("ROUTE_HIKING", profileCheckBox.isChecked());
	            	dialog.dismiss();
	            });
	            dialogView.findViewById(R.id.runButton).setOnClickListener(button -> {
	            	setResultToFindRoute("ROUTE_RUN", profileCheckBox.isChecked());
	            	dialog.dismiss();
	            });
	            dialogView.findViewById(R.id.cancelButton).setOnClickListener(button -> dialog.dismiss());
            });

	        mSaveButton = findViewById(R.id.saveButton);
	        mSaveButton.setOnClickListener(view -> callGpxSelectActivity());
        }
    }

    // Inflates the menu for the current mode; onPrepareOptionsMenu assumes the remove-last and
    // map-layers items exist in both menus.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        switch (mMode) {
        case MODE_EDIT_TRK:
            getMenuInflater().inflate(R.menu.options_edit_trk, menu);
            break;
        case MODE_ROUTING:
	        getMenuInflater().inflate(R.menu.options_routing, menu);
	        break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem removeLast = menu.findItem(R.id.action_routing_remove_last);
        removeLast.setVisible(mTrkGeoPoints.size() > 0);
        // A single overlay means only the empty route line is on the map, so the crosshair is
        // shown and the move/insert/delete bar is hidden.
        if (mMapView.getOverlays().size() == 1) {
            mCenterImageView.setVisibility(View.VISIBLE);
            setLongClickButtons(-1);
        } else {
            setLongClickButtons(mLongClickMode);
        }
        mCenterImageButton.setSelected(mCenterImageView.getVisibility() == View.VISIBLE);
        // With at most the line and one marker there is no leg to measure, so the slope control is
        // hidden and its text cleared.
        if (mMapView.getOverlays().size() <= 2) {
            mGetSlopeTextView.setVisibility(View.INVISIBLE);
            mSlopeTextView.setText(null);
        } else {
            mGetSlopeTextView.setVisibility(View.VISIBLE);
        }
        if (mMode == MODE_ROUTING) {
            if (mCenterLocation != null) {
                mGpsButton.setVisibility(View.VISIBLE);
            } else {
                mGpsButton.setVisibility(View.INVISIBLE);
            }
        }
        if (mMode == MODE_ROUTING) {
            if (mTrkGeoPoints.size() > 1) {
                mRouteButton.setVisibility(View.VISIBLE);
            } else {
                mRouteButton.setVisibility(View.INVISIBLE);
            }
        }
	    if (mMode == MODE_ROUTING) {
		    if (mTrkGeoPoints.size() > 0) {
			    mSaveButton.setVisibility(View.VISIBLE);
		    } else {
			    mSaveButton.setVisibility(View.INVISIBLE);
		    }
	    }
        // The layers item appears only when the map holds more than one overlay.
        menu.findItem(R.id.action_map_layers).setVisible(mMapView.getOverlays().size() > 1);
        MenuItem menuItem = menu.findItem(R.id.action_ok);
        // OK is offered only after a change and with at least two points; the item exists only in
        // the menu that defines it.
        if (menuItem != null) menuItem.setVisible(mIsChange && mTrkGeoPoints.size() > 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithSaveDialog();
        } else if (item.getItemId() == R.id.action_routing_remove_last) {
            // Removes the last point and recentres on the new last point, which is at size - 2
            // once the removal is done.
            int size = mMarkers.size();
            if (size > 0) {
                Marker marker = mMarkers.get(size - 1);
                deletePoint(size - 1);
                mMapView.getOverlays().remove(marker);
                if (size > 1) {
                    mMapView.getController().setCenter(mTrkGeoPoints.get(size - 2));
                }
                refreshOverlays();
                mIsChange = true;
            }
        } else if (item.getItemId() == R.id.action_map_layers) {
            mMapGpxManager.callTrackCheckingFragment(null, mMapGpxManager.getLayers(null));
        } else if (item.getItemId() == R.id.action_ok) {
            // Returns points and POIs to the caller without writing a file.
            getIntent().putParcelableArrayListExtra(EXTRA_TRK_POIS, new ArrayList<>(mTrkPois.values()));
	        getIntent().putParcelableArrayListExtra(EXTRA_TRK_GEO_POINTS, (ArrayList<? extends Parcelable>) mTrkGeoPoints);
            setResult(RESULT_OK, getIntent());
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled pickers change nothing.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_IMPORT) {
	        String gpxFile = intent.getStringExtra("EXTRA_FILE");
	        Uri gpxUri = intent.getParcelableExtra("EXTRA_URI");
	        if (intent.hasExtra("EXTRA_COLOR")) {
		        setColor(intent.getIntExtra("EXTRA_COLOR", 0));
	        }
	        importGpx(gpxFile, gpxUri,true);
        } else if (requestCode == REQUEST_SAVE) {
            String gpxFile = intent.getStringExtra("EXTRA_FILE");
            Uri gpxUri = intent.getParcelableExtra("EXTRA_URI");
            // A colour chosen in the save dialog replaces the current one before saving, so the
            // saved track and its icons use it.
            if (intent.hasExtra("EXTRA_COLOR")) {
                setColor(intent.getIntExtra("EXTRA_COLOR", 0));
            }
            boolean saveAsPois = intent.getBooleanExtra("EXTRA_SAVE_AS_POIS", false);
            boolean elevationProfile = intent.getBooleanExtra("EXTRA_ELEVATION_PROFILE", false);
            // A single point outside waypoint mode is always saved as a point of interest,
            // whatever the dialog returned.
            if (mTrkGeoPoints.size() == 1 && mPrimeMode != PRIME_MODE_WPT) {
                saveAsPois = true;
            }
            String routeType = intent.getStringExtra("EXTRA_ROUTE_TYPE");
            TrackSaver trackSaver = new TrackSaver(gpxFile, gpxUri, saveAsPois, elevationProfile, routeType);
            trackSaver.execute(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the help panel if it is open; only otherwise does it lead to the save
        // prompt or finish.
        if (closeHelp()) return;
        finishWithSaveDialog();
    }
}
