/*
 * Loads a GPX document into per-track point lists, per-track statistics and points of interest,
 * then draws them on an osmdroid map as polylines, arrow icons and markers with pop-up bubbles. As
 * an asynchronous process, onPreExecute shows a progress bar, doInBackground runs parseGpx on the
 * stream, and onPostExecute either reports the failure or calls draw (or only the post runnable
 * when there is no map). parseGpx fills the shared lists and the min/max bounds that
 * getBoundingBox, the per-track getters and the bubble class read later. The chained setters must
 * run before execution for color, filter distance and bounding box to affect parsing.
 */
package com.lorlenor.trackwork.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.ActivityBase;
import com.lorlenor.trackwork.activities.MainPagerActivity;
import com.lorlenor.trackwork.activities.MapGpxManager;
import com.lorlenor.trackwork.activities.WebViewActivity;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.IconFactory;
import com.lorlenor.trackwork.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs as an AsyncProcess whose input is the GPX stream and whose result is the exception thrown
 * while parsing, or null on success; as a MapGpxManager.LayerItem it exposes its name, enabled
 * flag and file to that manager.
 */
public class GpxViewer extends AsyncProcess<InputStream, Void, Exception> implements MapGpxManager.LayerItem {

    /**
     * The quoted T and Z are literals, so only timestamps of exactly this shape parse; one with
     * fractional seconds fails at the dot and leaves the point's time at -1.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";       // ISO 8601
    /**
     * Meters; a plain track point closer than this to the last kept point is dropped during
     * parsing.
     */
    public static final double FILTERED_DISTANCE = 10;                          // Distance to filter a trk point
    /**
     * Chosen by the constructor instead of the 10 m value whenever a MapView is given.
     */
    public static final double FILTERED_DISTANCE_TO_MAP = 20;                   // ... when drawn to a map
    /**
     * Fraction of the span added on each side: a latitude span of 0.5 degrees gains 0.05 degrees
     * at the top and at the bottom.
     */
    public static final double DELTA_BOUNDING_BOX = 0.1;                        // 10% to add to zoomToBoundingBox()
    /**
     * Absolute degrees added on every side when all points share one latitude and one longitude,
     * so the box never has zero size.
     */
    public static final double DELTA_BOUNDING_BOX_REL = 0.1;                    // Margin if the bounding box is a single point
    public static final float TRACK_WIDTH = 10;                                 // Default track width
    public static final int TRACK_COLOR = Color.CYAN;                           // Default track color
    public static final int TRACK_COLOR1 = Color.YELLOW;                        // Default track color1
    /**
     * Meters of kept-point distance accumulated before the next point is flagged as an arrow
     * point.
     */
    public static final int ARROW_DISTANCE = 2000;                              // Distance between arrows
    /**
     * Seconds; compared against millisecond deltas after multiplying by 1000, so a gap of 240000
     * ms or more is treated as a break.
     */
    public static final int BREAK_TIME = 4 * 60;                                // Time break between 2 trkpt > 4 min

    /**
     * Name given to the last point of a segment that has neither a name nor a link; getTrkPois
     * filters it out and draw skips it when its type is empty.
     */
    public static final String FINISH = "FINISH";                               // Name flag to classify finish trk point

    private Context mContext;
    private MapView mMapView;
    /**
     * Position in the map's overlay list of the first overlay added by the latest draw;
     * decrOverlayIndex lowers it by one.
     */
    private int mOverlayIndex;
    /**
     * Incremented once for every overlay that draw adds: two polylines and one arrow overlay per
     * track, plus one marker per drawn POI and waypoint.
     */
    private int mOverlayNumber;
    private int mTrackColor;
    private int mTrackColor1;
    private float mTrackWidth;
    private String mDefaultPoiType;
    private String mName;
    /**
     * "*" makes draw zoom to all data; any other non-null value selects a POI to center on; null
     * does neither.
     */
    private String mScrollName;
    private String mGpxFile;
    /**
     * "UNITS_METRIC" selects kilometers and meters in the texts; any other value selects miles and
     * feet.
     */
    private String mUnits;
    /**
     * One list per trk element; all trkseg elements of a trk are appended into the same list after
     * distance filtering.
     */
    private List<List<TrkGeoPoint>> mTrkGeoPoints;
    /**
     * Index-aligned with mTrkGeoPoints, and TrkPoi.trk indexes into both.
     */
    private List<TrkProperties> mTrkProperties;
    /**
     * Track POIs in parse order, followed by the wpt elements whose type does not start with
     * "way_point".
     */
    private List<TrkPoi> mTrkPois;
    /**
     * Waypoints whose type starts with "way_point"; they do not widen the bounds and are drawn
     * only in advanced mode.
     */
    private List<TrkPoi> mWayPoints;
    private double mMinLat;
    private double mMaxLat;
    private double mMinLon;
    private double mMaxLon;
    /**
     * Meters; read by parseGpx, so it must be set before the process runs.
     */
    private double mFilteredDistance;
    private boolean mDrawArrows;
    private boolean mAdvanced;
    private boolean mIsEnabled;
    /**
     * Set once a caller supplies an explicit color; from then on colors in the file's track
     * extensions are ignored.
     */
    private boolean mIsChangedColor;
    /**
     * When set, wpt POIs outside it are discarded during parsing and draw neither zooms nor
     * scrolls.
     */
    private BoundingBox mBoundingBox;
    private Runnable mPostRunnable; // Runnable to be executed after draw()
    private SimpleDateFormat mDateFormat;

    /**
     * Implemented by the Context when it wants route updates; onUpdateRouteProgress is called from
     * MarkerWindow.onOpen for track POIs.
     */
    public interface OnRouteProgressUpdateListener {
        void onUpdateRouteProgress(String gpxFile, Integer color, int trk, double totalDist, double actualDist);
        void onDrawProfile(Bitmap bitmap);
    }

    // For parsing gpx-file
    private static String getValue(Element element, String item) {
        // getElementsByTagName searches all descendants, so this returns the text of the first
        // matching element at any depth in document order.
        NodeList nodes = element.getElementsByTagName(item);
        if (nodes.getLength() == 0) {
            // An empty string rather than null, so callers test with isEmpty.
            return "";
        } else {
            return nodes.item(0).getTextContent();
        }
    }

    // For parsing gpx-file
    private static String getValue(NodeList nodes, String item) {
        // Reads only from the first element of the list; callers check getLength() > 0 first,
        // because item(0) of an empty list is null.
        return getValue((Element) nodes.item(0), item);
    }

    /**
     * Extreme sentinels so the first setMinMax call replaces both minimum and maximum of each
     * axis.
     */
    private void initMinMax() {
        mMinLat = Double.MAX_VALUE;
        mMaxLat = -Double.MAX_VALUE;
        mMinLon = Double.MAX_VALUE;
        mMaxLon = -Double.MAX_VALUE;
    }

    /**
     * Widens the bounds to include the point; each axis is handled independently.
     */
    private void setMinMax(double lat, double lon) {
        if (lat < mMinLat) {
            mMinLat = lat;
        }
        if (lat > mMaxLat) {
            mMaxLat = lat;
        }
        if (lon < mMinLon) {
            mMinLon = lon;
        }
        if (lon > mMaxLon) {
            mMaxLon = lon;
        }
    }

    // Used by MapGpxManager (LayerItem)
    public void setName(String name) {
        mName = name;
    }

    // Used by MapGpxManager (LayerItem)
    public String getName() {
        return mName;
    }

    // Used by MapGpxManager (LayerItem)
    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    // Used by MapGpxManager (LayerItem)
    public boolean isEnabled() {
        return mIsEnabled;
    }

    public GpxViewer setScrollName(String scrollName) {
        mScrollName = scrollName;
        return this;
    }

    /**
     * Stores the given list itself and widens the bounds by each point without resetting them
     * first, so earlier bounds are kept.
     */
    public GpxViewer setTrkGeoPoints(List<List<TrkGeoPoint>> trkGeoPoints) {
        mTrkGeoPoints = trkGeoPoints;
        for (List<TrkGeoPoint> trkSegPoints : mTrkGeoPoints) {
            // Support min/max
            for (TrkGeoPoint trkPoint : trkSegPoints) {
                setMinMax(trkPoint.getLatitude(), trkPoint.getLongitude());
            }
        }
        return this;
    }

    public GpxViewer setTrkProperties(List<TrkProperties> trkProperties) {
        mTrkProperties = trkProperties;
        return this;
    }

    /**
     * Like setTrkGeoPoints, the bounds are widened by every POI position on top of what was there
     * before.
     */
    public GpxViewer setTrkPois(List<TrkPoi> trkPois) {
        mTrkPois = trkPois;
        for (TrkPoi poi : mTrkPois) {
            // Support min/max
            setMinMax(poi.lat, poi.lon);
        }
        return this;
    }

    public List<List<TrkGeoPoint>> getTrkGeoPoints() {
        return mTrkGeoPoints;
    }

    /**
     * Counts only the first track's kept points; 0 when there is no track.
     */
    public int getNumOfTrkGeoPoints() {
        if (mTrkGeoPoints.size() > 0) {
            return mTrkGeoPoints.get(0).size();
        }

        return 0;
    }

    public List<TrkProperties> getTrkProperties() {
        return mTrkProperties;
    }

    /**
     * Returns a fresh list of every POI except the FINISH sentinels, across all tracks and
     * waypoints.
     */
    public List<TrkPoi> getTrkPois() {
        List<TrkPoi> onlyNameTrkPois = new ArrayList<>();

        for (TrkPoi poi : mTrkPois) {
            if (!poi.name.equals(FINISH)) {
                onlyNameTrkPois.add(poi);
            }
        }

        return onlyNameTrkPois;
    }

    /**
     * Walks POIs in parse order, skipping other tracks and stopping at the first FINISH of the
     * given track: for track 1 with POIs A, B, FINISH, C the result is A, B.
     */
    public List<TrkPoi> getTrkPois(int trk) {
        List<TrkPoi> onlyNameTrkPois = new ArrayList<>();

        for (TrkPoi poi : mTrkPois) {
            if (poi.trk != trk) {
                continue;
            }
            if (poi.name.equals(FINISH)) {
                break;
            }
            onlyNameTrkPois.add(poi);
        }

        return onlyNameTrkPois;
    }

    /**
     * trkpt is the index in the filtered point list of that track, so this finds the POI drawn at
     * that point; null when none matches.
     */
    public TrkPoi getTrkPoi(int trk, int trkpt) {
        for (TrkPoi poi : mTrkPois) {
            if (poi.trk == trk && poi.trkpt == trkpt) {
                return poi;
            }
        }

        return null;
    }

    public List<TrkPoi> getWayPoints() { return mWayPoints; }

    public double getMinLat() {
        return mMinLat;
    }

    public double getMaxLat() {
        return mMaxLat;
    }

    public double getMinLon() {
        return mMinLon;
    }

    public double getMaxLon() {
        return mMaxLon;
    }

    /**
     * Builds the box in north, east, south, west order; for latitudes 47.0 to 47.5 and longitudes
     * 8.0 to 9.0 the margins are 0.05 and 0.1, giving north 47.55, east 9.1, south 46.95, west
     * 7.9.
     */
    public BoundingBox getBoundingBox() {
        if (mMaxLat != mMinLat || mMaxLon != mMinLon) {
            double deltaLat = (mMaxLat - mMinLat) * DELTA_BOUNDING_BOX;
            double deltaLon = (mMaxLon - mMinLon) * DELTA_BOUNDING_BOX;
            return new BoundingBox(mMaxLat + deltaLat, mMaxLon + deltaLon, mMinLat - deltaLat, mMinLon - deltaLon);
        }
        // Single-point case: a fixed margin of 0.1 degrees on every side.
        return new BoundingBox(mMaxLat + DELTA_BOUNDING_BOX_REL,
                               mMaxLon + DELTA_BOUNDING_BOX_REL,
                               mMinLat - DELTA_BOUNDING_BOX_REL,
                               mMinLon - DELTA_BOUNDING_BOX_REL);
    }

    // Used by MapGpxManager (LayerItem)
    public String getGpxFile() {
        return mGpxFile;
    }

    /**
     * The last point's cumulative distance in meters, since each point stores its distance from
     * the start of its track; 0 for an out-of-range index or an empty track.
     */
    public double getTotalDistance(int trk) {
        if (trk >= 0 && trk <= mTrkGeoPoints.size() - 1) {
            List<TrkGeoPoint> trkGeoPoints = mTrkGeoPoints.get(trk);
            if (trkGeoPoints.size() == 0) {
                return 0;
            }
            return trkGeoPoints.get(trkGeoPoints.size() - 1).getDistance();
        }
        return 0;
    }

    public String getRouteType(int trk) {
        // This and the following per-track getters return the parsed value, or an empty or zero
        // default when the index is outside the properties list.
        if (trk >= 0 && trk <= mTrkProperties.size() - 1) {
            return mTrkProperties.get(trk).routeType;
        }
        return "";
    }

    public double getTotalAscent(int trk) {
        if (trk >= 0 && trk <= mTrkProperties.size() - 1) {
            return mTrkProperties.get(trk).totalAscent;
        }
        return 0;
    }

    public double getTotalDescent(int trk) {
        if (trk >= 0 && trk <= mTrkProperties.size() - 1) {
            return mTrkProperties.get(trk).totalDescent;
        }
        return 0;
    }

    public long getTotalTime(int trk) {
        if (trk >= 0 && trk <= mTrkProperties.size() - 1) {
            return mTrkProperties.get(trk).totalTime;
        }
        return 0;
    }

    public long getCalculatedTime(int trk) {
        if (trk >= 0 && trk <= mTrkProperties.size() - 1) {
            return mTrkProperties.get(trk).calculatedTime;
        }
        return 0;
    }

    public long getTotalOrCalculatedTime(int trk) {
        // Prefers the time from the file's timestamps and falls back to the time computed from
        // route type; totalTime 0 with calculatedTime 3600000 yields 3600000.
        return getTotalTime(trk) > 0 ? getTotalTime(trk) : getCalculatedTime(trk);
    }

    public double getMaxSpeed(int trk) {
        if (trk >= 0 && trk <= mTrkProperties.size() - 1) {
            return mTrkProperties.get(trk).maxSpeed;
        }
        return 0;
    }

    public double getMaxAltitude(int trk) {
        if (trk >= 0 && trk <= mTrkProperties.size() - 1) {
            return mTrkProperties.get(trk).maxAltitude;
        }
        return 0;
    }

    public int getOverlayIndex() {
        return mOverlayIndex;
    }

    /**
     * Moves this viewer's first overlay index down by one.
     */
    public void decrOverlayIndex() {
        --mOverlayIndex;
    }

    public int getOverlayNumber() {
        return mOverlayNumber;
    }

    public GpxViewer setDefaultPoiType(String poiType) {
        mDefaultPoiType = poiType;
        return this;
    }

    public GpxViewer setDrawArrows(boolean drawArrows) {
        mDrawArrows = drawArrows;
        return this;
    }

    public GpxViewer setTrackColor(Integer color) {
        // A null color keeps the current color and does not mark the color as explicitly changed.
        if (color != null) {
            mTrackColor = color;
            mIsChangedColor = true;
        }
        return this;
    }

    public GpxViewer setTrackColor1(Integer color) {
        if (color != null) {
            mTrackColor1 = color;
            mIsChangedColor = true;
        }
        return this;
    }

    public GpxViewer setTrackWidth(float width) {
        mTrackWidth = width;
        return this;
    }

    public GpxViewer setFilteredDistance(double filteredDistance) {
        mFilteredDistance = filteredDistance;
        return this;
    }

    /**
     * Coarser filtering for maps with a low maximum zoom: a maximum zoom of 15 gives 10 + (17 -
     * 15) * 10 = 30 m, while 17 or more gives 10 m.
     */
    public GpxViewer setFilteredDistanceAccordingToMaxZoom(MapView mapView) {
        if (mapView == null) {
            // A null argument falls back to the viewer's own map.
            mapView = mMapView;
        }
        if (mapView.getMaxZoomLevel() < 17) {
            mFilteredDistance = FILTERED_DISTANCE + (17 - mapView.getMaxZoomLevel()) * 10;
        } else {
            mFilteredDistance = FILTERED_DISTANCE;
        }
        return this;
    }

    public GpxViewer setBoundingBox(BoundingBox boundingBox) {
        mBoundingBox = boundingBox;
        return this;
    }

    /**
     * Run at the end of draw, or directly in onPostExecute when there is no map; a parse failure
     * skips it.
     */
    public GpxViewer setPostRunnable(Runnable postRunnable) {
        mPostRunnable = postRunnable;
        return this;
    }

    /**
     * mapView may be null for parsing without drawing, in which case the smaller filter distance
     * applies.
     */
    public GpxViewer(Context context, MapView mapView, String scrollName, String fileName) {
        mContext = context;
        mMapView = mapView;
        mScrollName = scrollName;
        mGpxFile = fileName;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Advanced mode decides whether draw shows the way_point waypoints.
        mAdvanced = prefs.getBoolean(mContext.getResources().getString(R.string.prefer_advanced), false);
        mUnits = prefs.getString(mContext.getResources().getString(R.string.prefer_units), "UNITS_METRIC");

        // The lists start empty and the bounds start at their sentinels, so getters work before
        // any parse.
        mIsEnabled = true;

        mTrkGeoPoints = new ArrayList<>();
        mTrkProperties = new ArrayList<>();
        mTrkPois = new ArrayList<>();
        mWayPoints = new ArrayList<>();

        initMinMax();
        mDrawArrows = true;

        mDateFormat = new SimpleDateFormat(DATE_FORMAT);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        mTrackColor = TRACK_COLOR;
        mTrackColor1 = TRACK_COLOR1;
        mTrackWidth = TRACK_WIDTH;
        // 10 m without a map, 20 m with one; either can be overridden by the setters before
        // execution.
        mFilteredDistance = (mMapView  == null ? FILTERED_DISTANCE : FILTERED_DISTANCE_TO_MAP);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Description of the following POIs of the same track
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private String createPoiDescr(TrkPoi pickedPoi) {
        // Waypoints have no track, so they get no list.
        if (pickedPoi.trk == -1) {
            return "";
        }
        StringBuilder strBuilderCmt = new StringBuilder(256);
        for (TrkPoi poi : mTrkPois) {
            // Skip "_rg" and "_lf" typed POIs
            if (!poi.type.endsWith("_rg") && !poi.type.endsWith("_lf") &&
                    poi.trk == pickedPoi.trk && poi.distance > pickedPoi.distance) {
                // The separator goes only between entries; onOpen turns each "|" into a line
                // break.
                if (!strBuilderCmt.toString().isEmpty()) {
                    strBuilderCmt.append("|");
                }
                String name = poi.name;
                // A POI without a name is listed by its first link's text.
                if (name.isEmpty() && poi.links.size() > 0) {
                    name = poi.links.get(0).getValue();
                }
                String distance;
                // Pads the name to 22 characters before turning spaces into non-breaking entities,
                // so the padding survives HTML whitespace collapsing and the distances line up.
                name = String.format(Locale.getDefault(),"%-22s", name).replace(" ", "&#160;");
                // "pin_alert" POIs are wrapped in a red font tag that is closed after the
                // distance.
                if (poi.type.equals("pin_alert")) {
                    strBuilderCmt.append("<font color=red>");
                }
                strBuilderCmt.append(name + " ");
                if (mUnits.equals("UNITS_METRIC")) {
                    distance = String.format(Locale.getDefault(),
                            mContext.getResources().getString(R.string.format_km3_0),
                            (poi.distance - pickedPoi.distance) * 0.001);
                } else {
                    distance = String.format(Locale.getDefault(),
                            mContext.getResources().getString(R.string.format_mile3_0),
                            GpsUtils.mToMi(poi.distance - pickedPoi.distance));
                }
                strBuilderCmt.append(distance.replace(" ", "&#160;"));
                if (poi.type.equals("pin_alert")) {
                    strBuilderCmt.append("</font>");
                }
            }
        }
        return strBuilderCmt.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Data format
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static class TrkGeoPoint extends GeoPoint {
        private boolean mIsArrowPoint;
        private boolean mIsAltitude;
        private long mTime;                 // Time in ms
        private double mDistance;           // Distance to beginning of the track
        private double mAscent;             // Ascent to beginning of the track

        /**
         * A time of -1 marks it as unknown.
         */
        public TrkGeoPoint(double latitude, double longitude) {
            super(latitude, longitude);
            mTime = -1;
        }

        /**
         * A live fix: altitude shifted by the given correction in the location's units, time taken
         * from the current clock.
         */
        public TrkGeoPoint(Location location, double correction) {
            super(location.getLatitude(), location.getLongitude());
            setAltitude(location.getAltitude() + correction);
            mIsAltitude = true;
            mTime = System.currentTimeMillis();
        }

        /**
         * Reads lat and lon attributes and the optional ele and time children; a non-numeric
         * coordinate or elevation throws NumberFormatException, while an unparseable time only
         * leaves mTime at -1.
         */
        public TrkGeoPoint(Element trkPt) throws NumberFormatException {
            super(Double.parseDouble(trkPt.getAttributes().getNamedItem("lat").getTextContent()),
                  Double.parseDouble(trkPt.getAttributes().getNamedItem("lon").getTextContent()));

            String altitude = getValue(trkPt, "ele");
            if (!altitude.isEmpty()) {
                setAltitude(Double.parseDouble(altitude));
                mIsAltitude = true;
            }

            mTime = -1;
            String trkPtTime = getValue(trkPt, "time");
            if (!trkPtTime.isEmpty()) {
                try {
                    // A new formatter per point, set to GMT so the literal Z is read as UTC.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date date = dateFormat.parse(trkPtTime);
                    mTime = date.getTime();
                } catch (ParseException ex) {
                    // Ignore
                }
            }
        }

        public TrkGeoPoint(GeoPoint geoPoint, boolean isAltitude) {
            super(geoPoint);
            mIsAltitude = isAltitude;
            mTime = -1;
        }

        /**
         * Any altitude set through this override marks the point as having an altitude.
         */
        @Override
        public void setAltitude(double altitude) {
            super.setAltitude(altitude);
            mIsAltitude = true;
        }

        public void setIsArrowPoint() {
            mIsArrowPoint = true;
        }

        public boolean isArrowPoint() {
            return mIsArrowPoint;
        }

        public boolean isAltitude() {
            return mIsAltitude;
        }

        public void setTime(long time) {
            mTime = time;
        }

        public long getTime() {
            return mTime;
        }

        public void setDistance(double distance) { mDistance = distance; }

        public double getDistance() {
            return mDistance;
        }

        public void setAscent(double ascent) {
            mAscent = ascent;
        }

        public double getAscent() {
            return mAscent;
        }

        public static final Parcelable.Creator<TrkGeoPoint> CREATOR = new Parcelable.Creator<TrkGeoPoint>() {
            public TrkGeoPoint createFromParcel(Parcel in) {
                return new TrkGeoPoint(in);
            }

            public TrkGeoPoint[] newArray(int size) {
                return new TrkGeoPoint[size];
            }
        };

        /**
         * Reads in exactly the order writeToParcel writes: the GeoPoint's three doubles, then the
         * arrow flag, time, distance and ascent.
         */
        private TrkGeoPoint(Parcel in) {
            super(in.readDouble(), in.readDouble(), in.readDouble());
            mIsArrowPoint = in.readByte() != 0;
            mTime = in.readLong();
            mDistance = in.readDouble();
            mAscent = in.readDouble();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The superclass fields must come first, matching the three doubles read back in the
            // Parcel constructor.
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (mIsArrowPoint ? 1 : 0));
            dest.writeLong(mTime);
            dest.writeDouble(mDistance);
            dest.writeDouble(mAscent);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Per-track metadata from the trk element and its extensions, plus statistics that parseGpx
     * accumulates point by point.
     */
    public static class TrkProperties {
        public Integer color;
        public boolean arrows;
        public String num;              // Supports <num> tag
        public String name;             // Supports <name> tag
        public String text;             // Supports <text> tag
        public String profile;          // Supports <profile> tag
        public String photo;            // Supports <photo> tag
        public String gpxFile;          // Supports <gpxfile> tag

        // From <extensions>
        public String distanceText;
        public String ascentText;
        public String timeText;
        public String routeType;

        // For gpx-file and gpxViewer
        public double totalAscent;
        public double totalDescent;
        public long totalTime;          // From gpx-file in mS
        public long calculatedTime;     // For gpxViewer in mS
        public double maxSpeed;
        public double maxAltitude;

        /**
         * Every string starts empty so callers test isEmpty instead of null; arrows default to on.
         */
        public TrkProperties(Integer color) {
            this.color = color;
            arrows = true;
            num = "";
            name = "";
            text = "";
            profile = "";
            photo = "";
            gpxFile = "";
            distanceText = "";
            ascentText = "";
            timeText = "";
            routeType = "";
        }

        /**
         * getValue(trk, "name") searches at any depth, so a trk without its own name can pick up a
         * nested name element.
         */
        public TrkProperties(Element trk, Integer color, boolean isChangedColorFile) {
            this(color);
            name = getValue(trk, "name");
            // Metadata
            NodeList extensions = trk.getElementsByTagName("extensions");
            if (extensions.getLength() > 0) {
                // Color from file only if the track color wasn't set explicitly
                String colorString = getValue(extensions, "color");
                // The extension color applies only when the caller did not set a color; otherwise
                // the passed color is kept.
                if (!colorString.isEmpty() && !isChangedColorFile) {
                    try {
                        // The value is tried as given and then with a leading "#", so "FF0000"
                        // fails first and "#FF0000" parses; if both fail the passed color stays.
                        this.color = Color.parseColor(colorString);
                    } catch (IllegalArgumentException ex) {
                        try {
                            this.color = Color.parseColor("#" + colorString);
                        } catch (IllegalArgumentException ex1) {
                            // Ignore
                        }
                    }
                }
                // Any value other than the exact text "false", including a missing one, keeps
                // arrows on.
                arrows = !getValue(extensions, "arrows").equals("false");
                num = getValue(extensions, "num");
                text = getValue(extensions, "text");
                profile = getValue(extensions, "profile");
                photo = getValue(extensions, "photo");
                gpxFile = getValue(extensions, "gpxfile");
                distanceText = getValue(extensions, "dist");
                ascentText = getValue(extensions, "ele");
                timeText = getValue(extensions, "time");
                routeType = getValue(extensions, "routetype");
            }
        }
    }

    /**
     * Serves both as a track POI, with trk, trkseg and trkpt set, and as a wpt waypoint, where
     * those stay -1; it is passed around as a Parcelable.
     */
    public static class TrkPoi implements Parcelable {
        public String name;
        public String type;
        public boolean isSelected;
        public double lat;
        public double lon;
        public String cmt;
        public String desc;
        public List<Map.Entry<String, String>> links;        // Key = href, Value = text
        public String num;                                   // Supports <num> tag
        public String title;                                 // Supports <title> tag
        public String text;                                  // Supports <text> tag
        public String photoPath;                             // Supports <photo-path> tag
        public String photo;                                 // Supports <photo> tag
        public int maneuverType;                             // Supports <maneuver-type> tag
        public Bitmap bitmap;

        // For gpxViewer
        public long time;                   // Time in ms
        public double distance;             // In meter
        public double ascent;               // In meter
        public double descent;              // In meter

        public int trk;                     // Nr. of different trk (belonging trk if available, elsewhere -1)
        public int trkseg;                  // -1 if not available
        public int trkpt;                   // -1 if not available

        /**
         * desc stays null here; MarkerWindow.onOpen treats null as a request to build the
         * description from the following POIs.
         */
        public TrkPoi() {
            name = "";
            type = "";
            cmt = "";
            links = new ArrayList<>();
            num = "";
            title = "";
            text = "";
            photoPath = "";
            photo = "";
            trk = -1;
            trkseg = -1;
            trkpt = -1;
        }

        /**
         * isFinish marks the last point of a segment; only then can an unnamed, linkless point be
         * named FINISH.
         */
        public TrkPoi(Element poi, boolean isFinish) throws NumberFormatException {
            this();
            // Attributes
            NodeList nameNodes = poi.getElementsByTagName("name");
            NodeList linkNodes = poi.getElementsByTagName("link");
            if (nameNodes.getLength() > 0) {
                name = nameNodes.item(0).getTextContent();
            }
            if (name.isEmpty() && linkNodes.getLength() == 0 && isFinish) {
                name = FINISH;
            }
            type = getValue(poi, "type");
            // A missing lat or lon attribute makes getNamedItem return null; a non-numeric value
            // throws NumberFormatException.
            lat = Double.parseDouble(poi.getAttributes().getNamedItem("lat").getTextContent());
            lon = Double.parseDouble(poi.getAttributes().getNamedItem("lon").getTextContent());
            cmt = getValue(poi, "cmt");
            String poiDesc = getValue(poi, "desc");
            // An empty desc in the file also leaves desc null, so such POIs get the generated
            // description.
            if (!poiDesc.isEmpty()) {
                desc = poiDesc;
            }
            // Each link becomes an entry keyed by its href with its text child as value; onOpen
            // lists the values and opens the keys.
            if (linkNodes.getLength() > 0) {
                links = new ArrayList<>();
                for (int i = 0; i < linkNodes.getLength(); i++) {
                    String key = linkNodes.item(i).getAttributes().getNamedItem("href").getTextContent();
                    String value = getValue((Element) linkNodes.item(i), "text");
                    links.add(new AbstractMap.SimpleEntry<>(key, value));
                }
            }
            // Extensions
            NodeList extensions = poi.getElementsByTagName("extensions");
            if (extensions.getLength() > 0) {
                num = getValue(extensions, "num");
                title = getValue(extensions, "title");
                text = getValue(extensions, "text");
                photoPath = getValue(extensions, "photo-path");
                photo = getValue(extensions, "photo");
                String maneuverTypeStr = getValue(extensions, "maneuver-type");
                // A non-integer maneuver-type throws NumberFormatException out of the constructor
                // and so out of parseGpx.
                if (!maneuverTypeStr.isEmpty()) {
                    maneuverType = Integer.parseInt(maneuverTypeStr);
                }
            }
        }

        /**
         * Constructor for track POIs: time, distance, ascent and descent are the values reached at
         * this point, and trackPoint is its index in the filtered point list.
         */
        public TrkPoi(Element trkPt, long time, double distance, double ascent, double descent,
                int track, int trackSegm, int trackPoint, boolean isFinish) throws NumberFormatException {
            this(trkPt, isFinish);
            this.time = time;
            this.distance = distance;
            this.ascent = ascent;
            this.descent = descent;
            this.trk = track;
            this.trkseg = trackSegm;
            this.trkpt = trackPoint;
        }

        /**
         * True only when there is a name and nothing else; track POIs have trk >= 0, so they never
         * qualify.
         */
        public boolean isOnlyName() {
            // True if there is nothing but a name to show
            if (!name.isEmpty() && trk == -1 && time == 0 && distance == 0 && photo.isEmpty() && cmt.isEmpty() &&
                    (desc == null || desc.isEmpty()) && (links.size() == 0)) {
                return true;
            }
            return false;
        }

        public static final Parcelable.Creator<TrkPoi> CREATOR = new Parcelable.Creator<TrkPoi>() {
            public TrkPoi createFromParcel(Parcel in) {
                return new TrkPoi(in);
            }

            public TrkPoi[] newArray(int size) {
                return new TrkPoi[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order must mirror writeToParcel exactly.
         */
        private TrkPoi(Parcel in) {
            name = in.readString();
            type = in.readString();
            lat = in.readDouble();
            lon = in.readDouble();
            cmt = in.readString();
            desc = in.readString();
            links = in.readArrayList(ArrayList.class.getClassLoader());
            num = in.readString();
            title = in.readString();
            text = in.readString();
            photoPath = in.readString();
            photo = in.readString();
            time = in.readLong();
            distance = in.readDouble();
            ascent = in.readDouble();
            descent = in.readDouble();
            trk = in.readInt();
            trkseg = in.readInt();
            trkpt = in.readInt();
            bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name);
            out.writeString(type);
            out.writeDouble(lat);
            out.writeDouble(lon);
            out.writeString(cmt);
            out.writeString(desc);
            out.writeList(links);
            out.writeString(num);
            out.writeString(title);
            out.writeString(text);
            out.writeString(photoPath);
            out.writeString(photo);
            out.writeLong(time);
            out.writeDouble(distance);
            out.writeDouble(ascent);
            out.writeDouble(descent);
            out.writeInt(trk);
            out.writeInt(trkseg);
            out.writeInt(trkpt);
            // The bitmap is written last, matching its position in the Parcel constructor.
            out.writeParcelable(bitmap, flags);
        }
    }

    // Used by MapGpxManager (LayerItem)
    public Integer getColor() {
        // Always null here.
        return null;
    }

    // Used by MapGpxManager (LayerItem)
    public Uri getGpxUri() {
        // Always null here.
        return null;
    }

    // Used by MapGpxManager (LayerItem)
    public boolean isRouteRequest() {
        // Always false here.
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Location overlay (always the topmost overlay)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static Overlay removeLocationOverlay(MapView mapView) {
        Overlay locationOverlay = null;

        if (mapView.getOverlays().size() > 0) {
            Overlay overlay = mapView.getOverlays().get(mapView.getOverlays().size() - 1);
            if (overlay instanceof MyLocationNewOverlay) {
                mapView.getOverlays().remove(overlay);
                locationOverlay = overlay;
            }
        }

        return locationOverlay;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Process GPX
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void parseGpx(InputStream gpxInputStream) throws IOException, ParserConfigurationException, SAXException, NumberFormatException {

        // Holds the lock on the GpxRecorder class object for the whole parse, so it never overlaps
        // another block synchronized on that same object.
        synchronized (GpxRecorder.class) {

            try {

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Don't resolve external entities
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ex) {
                    // Not supported by this parser
                }
                // The whole document is parsed into a DOM before any state is touched.
                Element gpxElement = factory.newDocumentBuilder().parse(gpxInputStream).getDocumentElement();

                // Clearing happens only after parsing succeeded, so a malformed file throws before
                // the previous data is discarded.
                mTrkGeoPoints.clear();
                mTrkPois.clear();
                mWayPoints.clear();
                mTrkProperties.clear();

                // Bounds restart from the sentinels, so values widened by earlier setter calls are
                // dropped.
                initMinMax();

                // Trk/trkseg
                NodeList trkNodes = gpxElement.getElementsByTagName("trk");
                for (int i = 0; i < trkNodes.getLength(); i++) {

                    Element trkElement = (Element) trkNodes.item(i);

                    // First track uses mTrackColor, the others mTrackColor1
                    Integer trackColor = (i == 0 ? mTrackColor : mTrackColor1);

                    // Passing mIsChangedColor lets an explicit caller color win over a color from
                    // the file.
                    TrkProperties trkProperties = new TrkProperties(trkElement, trackColor, mIsChangedColor);
                    mTrkProperties.add(trkProperties);

                    List<TrkGeoPoint> trkGeoPoints = new ArrayList<>();
                    // Added before filling, so list index i lines up with mTrkProperties and with
                    // TrkPoi.trk.
                    mTrkGeoPoints.add(trkGeoPoints);

                    NodeList trksegNodes = trkElement.getElementsByTagName("trkseg");

                    // Distance since the last arrow, not since the start; reset whenever an arrow
                    // is placed.
                    double totalDistance = 0; // Used for arrows

                    // Trkpt
                    for (int j = 0; j < trksegNodes.getLength(); j++) {

                        // Segments are appended into one list, so the first point of segment j > 0
                        // is measured against the last kept point of the previous segment.
                        NodeList trkptNodes  = ((Element)trksegNodes.item(j)).getElementsByTagName("trkpt");

                        for (int k = 0; k < trkptNodes.getLength(); k++) {

                            Element trkPt = (Element)trkptNodes.item(k);
                            // The last kept point, which after filtering can be several parsed
                            // points back.
                            TrkGeoPoint trkGeoPtLast = null;
                            if (trkGeoPoints.size() > 0) {
                                trkGeoPtLast = trkGeoPoints.get(trkGeoPoints.size() - 1);
                            }

                            // Analyze trkPt features and set flags
                            boolean isTrkPoi = false;
                            NodeList trkPtNameNodes = trkPt.getElementsByTagName("name");
                            NodeList trkPtLinkNodes = trkPt.getElementsByTagName("link");
                            NodeList trkPtTypeNodes = trkPt.getElementsByTagName("type");
                            // k is segment-relative, so the first and last point of every segment
                            // becomes a POI, as does any point with a name, link or type.
                            if (trkPtNameNodes.getLength() > 0 || trkPtLinkNodes.getLength() > 0 || trkPtTypeNodes.getLength() > 0 ||
                                    (k == 0 || k == trkptNodes.getLength() - 1)) { // Start and finish is always a poi
                                isTrkPoi = true;
                            }

                            TrkGeoPoint actTrkGeoPt = new TrkGeoPoint(trkPt);
                            // For timestamp
                            if (trkGeoPtLast == null && actTrkGeoPt.getTime() < 0) {
                                // The track's first point gets time 0 when the file has none, so
                                // calculated times and elapsed times count from zero.
                                actTrkGeoPt.setTime(0);
                            }

                            // Skip points too close to the last one unless they are POIs
                            double actDistance = 0;
                            if (trkGeoPtLast != null) {
                                actDistance = actTrkGeoPt.distanceToAsDouble(trkGeoPtLast);
                                // With a 20 m filter, a plain point 12 m from the last kept one is
                                // skipped, and the next point is measured from that same kept
                                // point.
                                if (!isTrkPoi && actDistance < mFilteredDistance) {
                                    continue;
                                }
                                totalDistance += actDistance;
                                actTrkGeoPt.setDistance(trkGeoPtLast.getDistance() + actDistance);
                            }
                            trkGeoPoints.add(actTrkGeoPt);

                            setMinMax(actTrkGeoPt.getLatitude(), actTrkGeoPt.getLongitude());

                            // Arrows
                            if (totalDistance > ARROW_DISTANCE) {
                                actTrkGeoPt.setIsArrowPoint();
                                totalDistance = 0;
                            }

                            // Ascent/descent and time calculation
                            double differenceAltitude = 0;
                            if (trkGeoPtLast != null) {
                                // Rises add to totalAscent and drops are subtracted from
                                // totalDescent so it stays positive: 500, 520, 510 m gives ascent
                                // 20 and descent 10.
                                differenceAltitude = actTrkGeoPt.getAltitude() - trkGeoPtLast.getAltitude();
                                if (differenceAltitude > 0) {
                                    trkProperties.totalAscent += differenceAltitude;
                                } else {
                                    trkProperties.totalDescent -= differenceAltitude;
                                }
                                // Each point stores the ascent reached so far, which the bubble
                                // summary subtracts from the track total.
                                actTrkGeoPt.setAscent(trkProperties.totalAscent);
                            }

                            long deltaTime = 0;
                            if (trkGeoPtLast != null) {
                                // A positive time means the file supplied one; the step still
                                // feeds the speed check even when it is a break.
                                if (actTrkGeoPt.getTime() > 0) {
                                    deltaTime = actTrkGeoPt.getTime() - trkGeoPtLast.getTime(); // mS
                                    // Breaks of BREAK_TIME or longer don't count to the total time
                                    if (deltaTime < BREAK_TIME * 1000) {
                                        trkProperties.totalTime += deltaTime;
                                    }
                                } else {
                                    // No time in file: calculate it
                                    deltaTime = GpsUtils.calculateTime(trkProperties.routeType, actDistance, differenceAltitude);
                                    trkProperties.calculatedTime += deltaTime;
                                    actTrkGeoPt.setTime(trkProperties.calculatedTime);
                                }
                            }

                            // Max. altitude
                            if (actTrkGeoPt.getAltitude() > trkProperties.maxAltitude) {
                                trkProperties.maxAltitude = actTrkGeoPt.getAltitude();
                            }

                            // Speed
                            if (trkGeoPtLast != null && deltaTime > 0) {
                                // Meters per second: 50 m in 10000 ms gives 5 m/s.
                                double speed = actDistance / (deltaTime * 0.001);
                                if (speed > trkProperties.maxSpeed) {
                                    trkProperties.maxSpeed = speed;
                                }
                            }

                            if (isTrkPoi) {
                                // trkpt is set to the index just added to the filtered list, which
                                // is what getTrkPoi and the bubble use; isFinish is true only for
                                // a segment's last point.
                                mTrkPois.add(new TrkPoi(trkPt, actTrkGeoPt.getTime(),actTrkGeoPt.getDistance(),
                                                        trkProperties.totalAscent, trkProperties.totalDescent,
                                                        i, j, trkGeoPoints.size() - 1, k == trkptNodes.getLength() - 1));
                            }
                        }
                    }
                }

                // Wpt
                NodeList wpNodes = gpxElement.getElementsByTagName("wpt");
                // wpt elements are collected at any depth after all tracks.
                for (int i = 0; i < wpNodes.getLength(); i++) {
                    Element wpElement = (Element) wpNodes.item(i);
                    TrkPoi wp = new TrkPoi(wpElement, false);
                    // Waypoints typed "way_point..." bypass the bounding-box filter and do not
                    // widen the bounds.
                    if (wp.type.startsWith("way_point")) {
                        mWayPoints.add(wp);
                    } else if (mBoundingBox == null || mBoundingBox.contains(wp.lat, wp.lon)) {
                        mTrkPois.add(wp);
                        setMinMax(wp.lat, wp.lon);
                    }
                }

            } finally {
                // Close stream
                try {
                    // The stream is closed on success and failure alike, so callers do not close
                    // it.
                    gpxInputStream.close();
                } catch (IOException ex) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Needs mMapView to be non-null. Adds, in order, two polylines and one arrow overlay per
     * track, then POI markers, then advanced-mode waypoints, then puts the location overlay back
     * on top, centers the map and runs the post runnable.
     */
    @Override
    public GpxViewer draw() {

        // Tracks
        if (mTrkGeoPoints.size() == 0 || (mTrkGeoPoints.size() == 1 && mTrkGeoPoints.get(0).size() == 0)) {
            // Nothing to draw without track points and POIs
            if (mTrkPois.size() == 0) {
                return this;
            }
        }

        // Close open info windows
        MarkerInfoWindow.closeAllInfoWindowsOn(mMapView);

        // Taken off now and added back at the end so the location overlay stays above this
        // viewer's overlays.
        Overlay locationOverlay = removeLocationOverlay(mMapView);  // Add at the end

        // The overlays added below start at this index, which callers read through
        // getOverlayIndex.
        mOverlayIndex = mMapView.getOverlays().size();
        int trackNumber = 0;
        for (List<TrkGeoPoint> trkGeoPoints : mTrkGeoPoints) {

            // A null track color falls back to the defaults and is written back, so markers and
            // bubbles later use the same color.
            Integer trackColor = mTrkProperties.get(trackNumber).color;
            if (trackColor == null) {
                trackColor = (trackNumber == 0 ? mTrackColor : mTrackColor1);
            }
            mTrkProperties.get(trackNumber).color = trackColor;

            // Background
            Polyline polyline = new Polyline();
            // Raw cast because a List of TrkGeoPoint is not a List of GeoPoint to the compiler,
            // although every element is a GeoPoint.
            polyline.setPoints((List) trkGeoPoints);
            polyline.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
            // A black stroke under a colored one 4 dp narrower draws a 2 dp outline on each side:
            // width 10 dp gives black 10 dp and color 6 dp.
            polyline.getOutlinePaint().setColor(Color.BLACK);
            // dp to px
            polyline.getOutlinePaint().setStrokeWidth(TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, mTrackWidth,
                                    mContext.getResources().getDisplayMetrics()));
            mMapView.getOverlays().add(polyline);
            mOverlayNumber++;

            // Polyline
            polyline = new Polyline();
            polyline.setPoints((List) trkGeoPoints);
            polyline.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
            polyline.getOutlinePaint().setColor(trackColor);
            // dp to px
            polyline.getOutlinePaint().setStrokeWidth(TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, mTrackWidth - 4,
                                    mContext.getResources().getDisplayMetrics()));
            mMapView.getOverlays().add(polyline);
            mOverlayNumber++;

            // Arrows
            ArrayList<OverlayItem> items = new ArrayList<>();
            // The arrow image is decoded once per track and reused for every arrow point.
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow_up);
            int trkPtNumber = 0;
            for (TrkGeoPoint trkGeoPt : trkGeoPoints) {
                // An arrow needs a following point for its bearing, so the last point never gets
                // one; both the viewer flag and the track's arrows flag must be on.
                if (trkGeoPt.isArrowPoint() && mDrawArrows && mTrkProperties.get(trackNumber).arrows &&
                    (trkGeoPoints.size() - 1) > trkPtNumber) {

                    // Each arrow is a fresh bitmap: the canvas is rotated by the bearing around
                    // the image center and the icon is drawn through a black multiply filter.
                    Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
                    Canvas canvas = new Canvas(bmOverlay);
                    // bmOverlay is the final rotated icon bitmap
                    canvas.rotate((float) trkGeoPt.bearingTo(trkGeoPoints.get(trkPtNumber + 1)),
                                  bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    canvas.drawBitmap(bitmap, 0, 0, paint);

                    OverlayItem arrowItem = new OverlayItem("", "", trkGeoPt);
                    arrowItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);    // Rotate from central point
                    arrowItem.setMarker(new BitmapDrawable(mContext.getResources(), bmOverlay));

                    items.add(arrowItem);
                }
                trkPtNumber++;
            }
            // No gesture listener is passed, so arrows only display.
            ItemizedIconOverlay overlayArrows = new ItemizedIconOverlay<>(mContext, items, null);
            mMapView.getOverlays().add(overlayArrows);
            mOverlayNumber++;

            trackNumber++;
        }

        // Start and point of interests (POIs) - as markers
        for (int i = 0; i < mTrkPois.size(); i++) {

            TrkPoi trkPoi = mTrkPois.get(i);

            GeoPoint geoPoint = new GeoPoint(trkPoi.lat, trkPoi.lon);
            // "void" POIs and unnamed FINISH points without a type get no marker.
            if (trkPoi.type.equals("void") || (trkPoi.type.isEmpty() && trkPoi.name.equals(FINISH))) {
                continue;
            }

            Marker mapPoi = new Marker(mMapView);
            mapPoi.setPosition(geoPoint);
            // Takes over the color from track
            String type = trkPoi.type.isEmpty() ? mDefaultPoiType : trkPoi.type;
            Drawable markerIcon = IconFactory.getPin(mContext, type, trkPoi.trk == -1 ? null : mTrkProperties.get(trkPoi.trk).color);
            mapPoi.setIcon(markerIcon);
            mapPoi.setAnchor(IconFactory.getAnchorU(type), IconFactory.getAnchorV(type));

            // Only POIs with more than a name get the related object and the custom bubble.
            if (trkPoi.isOnlyName()) { // If only name available -> No InfoWindow behavior
                mapPoi.setTitle(trkPoi.name);
            } else {
                mapPoi.setTitle(trkPoi.name);
                // Own marker behavior
                mapPoi.setRelatedObject(trkPoi);
                // Show InfoWindow
                mapPoi.setInfoWindow(new MarkerWindow(mMapView));
            }

            mMapView.getOverlays().add(mapPoi);
            mOverlayNumber++;
        }

        // Waypoints only for advanced
        if (mAdvanced) {
            for (int i = 0; i < mWayPoints.size(); i++) {

                TrkPoi wp = mWayPoints.get(i);
                GeoPoint geoPoint = new GeoPoint(wp.lat, wp.lon);

                Marker mapPoi = new Marker(mMapView);
                mapPoi.setPosition(geoPoint);
                Drawable markerIcon = IconFactory.getPin(mContext, wp.type, null);
                mapPoi.setIcon(markerIcon);
                mapPoi.setAnchor(IconFactory.getAnchorU(wp.type), IconFactory.getAnchorV(wp.type));
                mapPoi.setTitle(wp.name);

                mMapView.getOverlays().add(mapPoi);
                mOverlayNumber++;
            }
        }

        if (locationOverlay != null) {
            mMapView.getOverlays().add(locationOverlay);
        }

        // Zoom to all ("*") or scroll to a specific POI
        if (mBoundingBox == null) {
            // "*" fits all data into view without animation.
            if (mScrollName != null && mScrollName.equals("*") &&
                (mTrkGeoPoints.size() > 0 || mTrkPois.size() > 0)) {
                mMapView.zoomToBoundingBox(getBoundingBox(), false);
            } else if (mScrollName != null && mTrkPois.size() > 0) {
                // Centers on the first POI whose num equals the scroll name, or, for POIs without
                // num, whose name starts with it or whose type contains it; an empty scroll name
                // matches the first POI without num and uses the start zoom.
                TrkPoi firstPoi = mTrkPois.get(0);                       // Fallback if no POI matches
                for (TrkPoi poi : mTrkPois) {
                    if (poi.num.isEmpty() ?
                        // Without <num> tag match by name or type
                        (poi.name.startsWith(mScrollName) || poi.type.contains(mScrollName)) :
                        poi.num.equals(mScrollName)) {
                        firstPoi = poi;
                        break;
                    }
                }
                int zoomLevelId = R.string.start_zoom;
                if (!mScrollName.isEmpty()) {
                    zoomLevelId = R.string.scroll_zoom;
                }
                // The zoom level is stored as a string resource and parsed as an integer.
                mMapView.getController().setZoom((double) Integer.parseInt(mContext.getResources().getString(zoomLevelId)));
                mMapView.getController().setCenter(new GeoPoint(firstPoi.lat, firstPoi.lon));
            }
        }

        mMapView.invalidate();

        // Runs after the overlays and camera are set, so it can rely on the drawn state.
        if (mPostRunnable != null) {
            mPostRunnable.run();
        }

        return this;
    }

    /**
     * Bubble for rich POIs; onOpen fills the layout's views from the TrkPoi stored as the marker's
     * related object.
     */
    private class MarkerWindow extends MarkerInfoWindow {

        public MarkerWindow(MapView mapView) {
            super(R.layout.bonuspack_bubble_plus, mapView);
        }

        @Override
        public void onOpen(Object item) {
            // The base class fills the common bubble fields before this adds the POI details.
            super.onOpen(item);

            Marker marker = (Marker) item;
            final TrkPoi poi = (TrkPoi) marker.getRelatedObject();
            // Markers without a related object keep the base bubble.
            if (poi == null)
                return;

            TextView subDescriptionView = mView.findViewById(R.id.bubble_subdescription);
            TextView descriptionView = mView.findViewById(R.id.bubble_description);
            TextView distanceView = mView.findViewById(R.id.bubble_km);
            ImageButton navigateButton = mView.findViewById(R.id.bubble_navigate);
            TextView summaryView = mView.findViewById(R.id.bubble_summary);

            TextView titleView = mView.findViewById(R.id.bubble_title);
            View titleLineView = mView.findViewById(R.id.bubble_titleline);
            ImageView photoView = mView.findViewById(R.id.bubble_photo);
            ImageView bitmapView = mView.findViewById(R.id.bubble_bitmap);

            ListView linksListView = mView.findViewById(R.id.linkListView);

            // Waypoints: the distance label's background comes from the type suffix "_cyan" or
            // "_yell", otherwise olive.
            if (poi.trk == -1) {
                if (poi.type.endsWith("_cyan")) {
                    distanceView.setBackgroundColor(Color.CYAN);
                } else if (poi.type.endsWith("_yell")) {
                    distanceView.setBackgroundColor(Color.YELLOW);
                } else {
                    distanceView.setBackgroundColor(mContext.getResources().getColor(R.color.olive, null));
                }
                if (!poi.links.isEmpty() && poi.links.get(0).getValue().toLowerCase().endsWith("ta3")) {
                    // No navigation button if the first link text ends with "ta3"
                    navigateButton.setVisibility(View.GONE);
                }
            } else {
                // Track POIs: background in the track color with a contrasting text color.
                int trkColor = mTrkProperties.get(poi.trk).color;
                distanceView.setBackgroundColor(trkColor);
                distanceView.setTextColor(Utils.getContrastColor(trkColor));
                // Distance 0 is the track's first kept point.
                if (poi.distance == 0) {
                    distanceView.setText("START");
                } else if (poi.time == 0) {
                    if (mUnits.equals("UNITS_METRIC")) {
                        distanceView.setText(String.format(Locale.getDefault(), mContext.getResources().getString(R.string.format_km),
                                poi.distance * 0.001));
                    } else {
                        distanceView.setText(String.format(Locale.getDefault(), mContext.getResources().getString(R.string.format_mile),
                                GpsUtils.mToMi(poi.distance)));
                    }
                } else if (poi.time > 0) {
                    // Elapsed time from the track's first point: 5400000 ms gives 1 hour and 30
                    // minutes.
                    long time = poi.time - mTrkGeoPoints.get(poi.trk).get(0).getTime();     // Time since start
                    long hr = time / (3600 * 1000);
                    long min = time % (3600 * 1000) / (60 * 1000);
                    if (mUnits.equals("UNITS_METRIC")) {
                        distanceView.setText(String.format(Locale.getDefault(), mContext.getResources().getString(R.string.format_km_time),
                                poi.distance * 0.001, hr, min));
                    } else {
                        distanceView.setText(String.format(Locale.getDefault(), mContext.getResources().getString(R.string.format_mile_time),
                                GpsUtils.mToMi(poi.distance), hr, min));
                    }
                }
            }

            // Bubble title and title line
            if (!poi.name.isEmpty()) {
                titleView.setVisibility(View.VISIBLE);
                titleLineView.setVisibility(View.VISIBLE);
            }

            // Starting navigation
            navigateButton.setOnClickListener(v -> {
                new AlertDialog.Builder(mContext)
                        .setTitle("Navigation")
                        .setMessage(R.string.message_navigation_info)
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> Utils.navigate(mContext, poi.lat, poi.lon))
                        .setNegativeButton(R.string.button_cancel, (dialog, which) -> {/* Do nothing */})
                        .show();
            });

            // Display image
            String picturePath = "";
            // Only when the photo view is still hidden, so it is loaded once per bubble view; an
            // empty photoPath means "Assets/imgs/" and "Assets/" is stripped before opening from
            // assets, so photo "a.jpg" opens "imgs/a.jpg".
            if (photoView.getVisibility() == View.GONE && !poi.photo.isEmpty()) {
                photoView.setVisibility(View.VISIBLE);
                Bitmap bitmap;
                try {
                    if (poi.photoPath.isEmpty() || poi.photoPath.startsWith("Assets/")) { // Photo from assets
                        picturePath = (poi.photoPath.isEmpty() ? "Assets/imgs/" : poi.photoPath) + poi.photo;
                        try (InputStream assetStream = mContext.getAssets().open(picturePath.replace("Assets/", ""))) {
                            bitmap = BitmapFactory.decodeStream(assetStream);
                        }
                        if (bitmap != null) {
                            photoView.setImageBitmap(bitmap);
                        }
                    } else {
                        // Any other path is read from the file system by concatenating path and
                        // photo name.
                        picturePath = poi.photoPath + poi.photo;
                        // Photo from file
                        bitmap = Utils.decodeAndRotateBitmap(picturePath);
                        if (bitmap != null) {
                            photoView.setImageBitmap(bitmap);
                        }
                    }
                } catch (IOException ex) {
                    // An asset that cannot be opened is reported with its path.
                    Utils.toastNegative(mContext, picturePath + ": " + mContext.getResources().getString(R.string.message_image_error), ex);
                }
            }
            // Display bitmap
            if (bitmapView.getVisibility() == View.GONE && poi.bitmap != null) {
                bitmapView.setImageBitmap(poi.bitmap);
                bitmapView.setVisibility(View.VISIBLE);
            }

            // Display sub
            if (!poi.cmt.isEmpty()) {
                subDescriptionView.setVisibility(View.VISIBLE);
                // Pipes in the comment become HTML line breaks.
                subDescriptionView.setText(Html.fromHtml(poi.cmt.replace("|", "<br>")));
            }

            // POIs for actual trackPt
            String cmt = poi.desc;
            // A null desc means the description is generated from the later POIs on the same
            // track.
            if (cmt == null) {
                cmt = createPoiDescr(poi);
            }

            // Display description
            if (!cmt.isEmpty()) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(Html.fromHtml(cmt.replace("|", "<br>")));
            }

            // Display summary (remaining path to finish)
            if (poi.trkpt > -1) {
                String summary;
                summary = "" + Utils.getRouteTypeName(mContext, getRouteType(poi.trk));
                summary += " -> " + FINISH + " ";
                long totalTime = getTotalOrCalculatedTime(poi.trk);
                // Relies on the track's first point having a time, which parsing guarantees by
                // setting it to 0 when absent.
                long deltaTime = poi.time - mTrkGeoPoints.get(poi.trk).get(0).getTime();     // Time since start
                totalTime -= deltaTime;
                if (totalTime != 0) {
                    summary += Utils.getHoursMinsString(totalTime);
                }
                summary += "\n";
                double ascentDistance = getTotalAscent(poi.trk) - poi.ascent;
                if (ascentDistance != 0) {
                    if (mUnits.equals("UNITS_METRIC")) {
                        summary += "+" + String.format(Locale.getDefault(), mContext.getResources().getString(R.string.format_meter), ascentDistance);
                    } else {
                        summary += "+" + String.format(Locale.getDefault(), mContext.getResources().getString(R.string.format_feet), GpsUtils.mToFt(ascentDistance));
                    }
                    summary += "  ";
                }
                double descentDistance = getTotalDescent(poi.trk) - poi.descent;
                if (descentDistance != 0) {
                    if (mUnits.equals("UNITS_METRIC")) {
                        summary += "-" + String.format(Locale.getDefault(), mContext.getResources().getString(R.string.format_meter), descentDistance);
                    } else {
                        summary += "-" + String.format(Locale.getDefault(), mContext.getResources().getString(R.string.format_feet), GpsUtils.mToFt(descentDistance));
                    }
                }
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setText(summary);
            }

            // Display links
            if (linksListView.getVisibility() == View.GONE) {
                // Resource 0 because getView inflates item_link itself; each row shows the link
                // text.
                linksListView.setAdapter(new ArrayAdapter<Map.Entry<String, String>>(mContext, 0, poi.links) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_link, parent, false);
                        }
                        Map.Entry<String, String> item = getItem(position);
                        ((TextView) convertView.findViewById(R.id.linkTextView)).setText(item.getValue());
                        return convertView;
                    }
                });

                // An href containing "xml=" opens the part after its last "xml=": a .html value
                // opens an asset page whose region lies between "reg=" and the last "&", so
                // "reg=alps&xml=page.html" opens a_alps/html/page.html; other values go to
                // MainPagerActivity; hrefs without "xml=" open in WebViewActivity.
                linksListView.setOnItemClickListener((parent, view, position, id) -> {
                    String link = poi.links.get(position).getKey();                         // Link href
                    int indexXml = link.lastIndexOf("xml=");
                    if (indexXml > -1) { // If load xml-file
                        indexXml += "xml=".length();
                        String htmlFile = link.substring(indexXml);
                        if (htmlFile.endsWith(".html")) { // ... as html from assets folder
                            int indexReg = link.lastIndexOf("reg=");
                            if (indexReg > -1) {
                                indexReg += "reg=".length();
                                String region = link.substring(indexReg, link.lastIndexOf("&"));
                                String url = "file:///android_asset/a_" + region + "/html/" + htmlFile;
                                Intent intent = new Intent(mContext, WebViewActivity.class);
                                intent.putExtra("EXTRA_TITLE", !poi.title.isEmpty() ? poi.title : poi.name);
                                intent.putExtra("EXTRA_URL", url);
                                mContext.startActivity(intent);
                            }
                        } else { // ... in MainPagerActivity
                            Intent i = new Intent(mContext, MainPagerActivity.class);
                            i.putExtra("EXTRA_HTML", htmlFile);
                            // Brings an existing MainPagerActivity forward instead of stacking a
                            // new one.
                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            mContext.startActivity(i);
                        }
                    } else { // Link to webview
                        Intent intent = new Intent(mContext, WebViewActivity.class);
                        intent.putExtra("EXTRA_TITLE", !poi.title.isEmpty() ? poi.title : poi.name);
                        intent.putExtra("EXTRA_URL", link);
                        mContext.startActivity(intent);
                    }
                });

                linksListView.setVisibility(View.VISIBLE);
            }

            // Update route progress view
            if (poi.trk >= 0 && mContext instanceof OnRouteProgressUpdateListener) {
                ((OnRouteProgressUpdateListener) mContext).onUpdateRouteProgress(mGpxFile, mTrkProperties.get(poi.trk).color, poi.trk, getTotalDistance(poi.trk), poi.distance);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Only an ActivityBase context shows the loading progress bar.
        if (mContext instanceof ActivityBase) {
            ((ActivityBase) mContext).showProgressBar(R.string.progress_loading_gpx);
        }
    }

    /**
     * Exceptions are returned instead of thrown so onPostExecute can report them; a null stream
     * skips parsing and counts as success, drawing whatever data is already held.
     */
    @Override
    protected Exception doInBackground(InputStream gpxInputStream) {

        if (gpxInputStream != null) {
            try {
                parseGpx(gpxInputStream);
            } catch (Exception ex) {
                return ex;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception result) {
        super.onPostExecute(result);

        if (mContext instanceof ActivityBase) {
            ((ActivityBase) mContext).hideProgressBar();
        }

        // On failure the user sees a toast and the error is logged; nothing is drawn and the post
        // runnable is not run.
        if (result != null) {
            Utils.toastNegative(mContext, mGpxFile + ": " + mContext.getResources().getString(R.string.message_gpx_error), result);
            Log.e("GpxViewer", mContext.getResources().getString(R.string.message_gpx_error), result);
        } else {
             // Without a map the post runnable still runs, so callers using the viewer only for
             // parsing get their continuation.
             if (mMapView != null) {
                 draw();
             } else {
                 if (mPostRunnable != null) {
                     mPostRunnable.run();
                 }
             }
        }
    }
}
