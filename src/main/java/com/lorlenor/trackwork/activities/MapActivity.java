/*
 * Shows the main osmdroid map screen and ties it to GPS following, track recording, route
 * navigation and GPX layers. onCreate reads the map preferences, builds the map through
 * MapViewHelper and setMapView, adds the three base overlays and hands GPX layers to
 * MapGpxManager. onResume rebuilds the map when settings changed, starts a one-second UI timer and
 * registers local broadcast receivers for the tracking and navigation services; onPause releases
 * those and saves the map position and GPS state to shared preferences. mTrackFile and mNavigFile
 * are the shared state: the service start methods set them, the stop methods clear them, and the
 * GPS button, menu items and receivers all branch on them. Dialog listener callbacks and activity
 * results feed the chosen tracks back into routing, navigation or import.
 */
package com.lorlenor.trackwork.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.dialogs.DialogBase;
import com.lorlenor.trackwork.dialogs.SelectObjectsDialog;
import com.lorlenor.trackwork.dialogs.TrackCheckingDialog;
import com.lorlenor.trackwork.dialogs.TrackPointDialog;
import com.lorlenor.trackwork.dialogs.TrackSelectDialog;
import com.lorlenor.trackwork.tools.GpxProvider;
import com.lorlenor.trackwork.tools.GpxRecorder;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.tools.NavigationService;
import com.lorlenor.trackwork.tools.TrackingService;
import com.lorlenor.trackwork.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.xml.sax.SAXException;

/**
 * Besides the map screen itself, this class receives heading changes from the sensors, and answers
 * from the track point, track checking and track select dialogs. It also gets route progress and
 * profile callbacks from GpxViewer.
 */
public class MapActivity extends MapActivityBase implements SensorEventListener, TrackPointDialog.Listener, TrackCheckingDialog.Listener, TrackSelectDialog.Listener, GpxViewer.OnRouteProgressUpdateListener {
    public static final String MAPORIENTATION_NORTH = "MAPORIENTATION_NORTH";
    public static final String MAPORIENTATION_FORWARD = "MAPORIENTATION_FORWARD";
    public static final String MAPORIENTATION_COMPASS = "MAPORIENTATION_COMPASS";
    public static final String OFFLINE_MAP = "OFFLINE_MAP";
    public static final String EXTRA_GPX_FILES = "EXTRA_GPX_FILES";
    public static final String EXTRA_SCROLL_NAME = "EXTRA_SCROLL_NAME";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    /**
     * Period in milliseconds of the timer in startUiUpdate, so altitude, map rotation and the tile
     * source label refresh once a second.
     */
    private static final int UI_UPDATE_PERIOD = 1000;
    /**
     * Number of UI timer ticks during which automatic map rotation is skipped after a long press
     * on the GPS button; with a one-second period, 10 ticks keep the map north-up for about ten
     * seconds.
     */
    private static final int DISABELED_MAP_ROTATION_NUMBER = 10;
    /**
     * Request codes for startActivityForResult, checked in onActivityResult; the TRACK_REQUEST_*
     * values below reuse the same numbers but travel only through the track select dialog, so the
     * two sets never meet.
     */
    private static final int REQUEST_IMPORT = 1;
    private static final int REQUEST_ROUTING = 2;
    public static final int TRACK_REQUEST_EDIT = 1;
    public static final int TRACK_REQUEST_NAVIG = 2;
    /**
     * Color given to the recorded file each time the tracking receiver redraws it.
     */
    public static final int TRACK_COLOR_RECORDED = Color.RED;

    private String mMapType;
    private String mMapFile;
    private String mMapFileOverlay;
    /**
     * Path of the GPX file being recorded, set by startTracking or restored from preferences and
     * cleared by stopTracking; many button, menu and receiver checks test it for null.
     */
    private String mTrackFile;
    /**
     * Path of the track being navigated, set by startNavigation or restored from preferences and
     * cleared by stopGps; null means no navigation service is treated as running.
     */
    private String mNavigFile;
    private Uri mNavigUri;
    private String mUnits;
    private String mMapOrientation;
    private String mMapTheme;
    private String mMapTypeOverlay;
    private String mTitle;
    private int mMagnification;
    /**
     * Result of MapViewHelper.setMapView; a value above zero makes onResume rebuild the map on
     * every resume and changes the color of the tile source label.
     */
    private int mMapError;
    private MyLocationNewOverlay mMyLocationOverlay;
    private CompassOverlay mCompassOverlay;
    private ScaleBarOverlay mScaleOverlay;
    private LocationManager mLocationManager;
    private Timer mUiTimer;
    private BroadcastReceiver mTrackingReceiver;
    private BroadcastReceiver mNavigationReceiver;
    private TextView mAltitudeTextView;
    private TextView mSourceTextView;
    private ImageButton mGpsButton;
    private ImageButton mMapsButton;
    private ImageButton mTrackingButton;
    private ProgressBar mRouteProgressBar;
    private ImageView mProfileImageView;
    private boolean mDrawTrackingLine;
    /**
     * Requested screen orientation saved when GPS starts; null means the orientation is not locked
     * here, which keeps repeated startGps calls from overwriting the first saved value.
     */
    private Integer mSavedScreenOrientation;
    private double mAltitudeCorrection;
    private double mAltitude;
    private boolean mIsGpsOn;
    /**
     * Counts down once per UI tick after a long press; automatic rotation resumes when it reaches
     * zero.
     */
    private int mDisabledMapRotationCounter;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    /**
     * Latest compass heading in degrees, from -180 to 180, written by onSensorChanged and read by
     * the UI timer in compass mode.
     */
    private float mAzimuth;
    /**
     * Last raw accelerometer and magnetometer readings; both must be present before a heading can
     * be computed.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;

    /**
     * Imports the GPX document an incoming intent points to, from onCreate or onNewIntent. The
     * display name comes from DocumentFile, and "import.gpx" is used when the provider reports
     * none. Waypoints of such imports are not drawn, and an intent without data is ignored.
     */
    private void importGpx(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            DocumentFile file = DocumentFile.fromSingleUri(MapActivity.this, uri);
            String name = file.getName();
            if (name == null) {
                name = "import.gpx";
            }
            MapGpxManager.GpxItem gpxItem = new MapGpxManager.GpxItem(name, uri, null);
            gpxItem.drawWayPoints = false;
            mMapGpxManager.importGpx(gpxItem, null, "*", true, false, true, true);
        }
    }

    private void setMapView() {
        mMapView = findViewById(R.id.mapView);
        // A new MapViewHelper is built from the current map fields on each call, so settings read
        // in onResume take effect when the map is rebuilt.
        mMapViewHelper = new MapViewHelper(MapActivity.this, mMapView,
                mMapType, mMapFile, mMapTypeOverlay, mMapFileOverlay);
        // The previous map state is closed before the new source is set, because this method also
        // runs again from onResume when settings change.
        mMapViewHelper.closeMapView();
        mMapError = mMapViewHelper.setMapView(mMagnification);

        // A new compass overlay is created for each map build and drawn at offset (30, 78); it is
        // only enabled when the device reports a magnetic field sensor, so devices without one
        // show no working compass.
        mCompassOverlay = new CompassOverlay(MapActivity.this, new InternalCompassOrientationProvider(this), mMapView);
        mCompassOverlay.setCompassCenter(30f, 78f);
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)!=null) {
            mCompassOverlay.enableCompass();
        }

        mScaleOverlay = new ScaleBarOverlay(mMapView);
        // The scale bar offset of 8 by 54 dp and the 15 dp text size are converted to pixels with
        // the screen density; for example 8 dp becomes 16 px at density 2.0.
        mScaleOverlay.setScaleBarOffset((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources().getDisplayMetrics()));
        mScaleOverlay.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

        // The location overlay is created only once and kept across later map rebuilds, so its
        // enabled state carries over. It is disabled right after creation, so GPS stays off until
        // startGps or restoreGps turns it on. setDirectionArrow gets the person bitmap for a
        // position without movement and the arrow for a moving one.
        if (mMyLocationOverlay == null) {
            mMyLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(MapActivity.this), mMapView);
            disableGps();
            BitmapDrawable personMarker = (BitmapDrawable)ResourcesCompat.getDrawable(getResources(), R.drawable.person, null);
            BitmapDrawable directionArrowIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.location_arrow, null);
            mMyLocationOverlay.setDirectionArrow(personMarker.getBitmap(), directionArrowIcon.getBitmap());
            mMyLocationOverlay.setDrawAccuracyEnabled(true);
        }
    }

    /**
     * Stores zoom and map center as floats under resource-named keys so restoreMapLocation can
     * reopen the map where it was left; onPause calls it.
     */
    private void saveMapLocation() {
        String DEFAULT_LAT = getResources().getString(R.string.prefer_default_lat);
        String DEFAULT_LON = getResources().getString(R.string.prefer_default_lon);
        String DEFAULT_ZOOM = getResources().getString(R.string.prefer_default_zoom);
        mSharedPrefs.edit()
                .putFloat(DEFAULT_ZOOM, (float)mMapView.getZoomLevelDouble())
                .putFloat(DEFAULT_LAT, (float)mMapView.getMapCenter().getLatitude())
                .putFloat(DEFAULT_LON, (float)mMapView.getMapCenter().getLongitude())
                .apply();
    }

    private void restoreMapLocation() {
        String DEFAULT_ZOOM = getResources().getString(R.string.prefer_default_zoom);
        String DEFAULT_LAT = getResources().getString(R.string.prefer_default_lat);
        String DEFAULT_LON = getResources().getString(R.string.prefer_default_lon);

        // When nothing has been saved yet, the zoom reads as -1 and the center as (0, 0); these
        // values go unchanged to MapViewHelper.setLocationValid.
        double zoom = mSharedPrefs.getFloat(DEFAULT_ZOOM,-1);
        double latitude = mSharedPrefs.getFloat(DEFAULT_LAT,0);
        double longitude = mSharedPrefs.getFloat(DEFAULT_LON,0);
        GeoPoint center = new GeoPoint(latitude, longitude);
        mMapViewHelper.setLocationValid(zoom, center);
    }

    /**
     * Persists whether GPS following is on; restoreGps reads it back on the next resume.
     */
    private void saveGps() {
        String IS_GPS_ON = getResources().getString(R.string.prefer_is_gps_on);
        mSharedPrefs.edit().putBoolean(IS_GPS_ON, mIsGpsOn).apply();
    }

    /**
     * Persists the navigation file, its URI as a string and the recording file; a null field reads
     * back as null in restoreGpsServices, so a stopped service stays stopped after a restart.
     */
    private void saveGpsServices() {
        String NAVIG_FILE = getResources().getString(R.string.prefer_navigation_file);
        String NAVIG_URI = getResources().getString(R.string.prefer_navigation_uri);
        String TRACK_FILE = getResources().getString(R.string.prefer_tracking_file);
        mSharedPrefs.edit()
                .putString(NAVIG_FILE, mNavigFile)
                .putString(NAVIG_URI, (mNavigUri == null) ? null : mNavigUri.toString())
                .putString(TRACK_FILE, mTrackFile)
                .apply();
    }

    private void restoreGps() {
        String IS_GPS_ON = getResources().getString(R.string.prefer_is_gps_on);
        // The assignment inside the condition both restores mIsGpsOn and decides whether to
        // restart GPS. Passing false skips the track selection and recentering, so resuming does
        // not move the map.
        if (mIsGpsOn = mSharedPrefs.getBoolean(IS_GPS_ON, false)) {
            startGps(false);
        }
        setGpsButton();
    }

    /**
     * Restores the navigation and tracking state saved by saveGpsServices; the tracking button
     * shows its stop icon whenever a recording file was saved.
     */
    private void restoreGpsServices() {
        String NAVIG_FILE = getResources().getString(R.string.prefer_navigation_file);
        String NAVIG_URI = getResources().getString(R.string.prefer_navigation_uri);
        String TRACK_FILE = getResources().getString(R.string.prefer_tracking_file);
        mNavigFile = mSharedPrefs.getString(NAVIG_FILE, null);
        String navigUriString = mSharedPrefs.getString(NAVIG_URI, null);
        mNavigUri = (navigUriString == null) ? null : Uri.parse(navigUriString);
        if ((mTrackFile = mSharedPrefs.getString(TRACK_FILE, null)) != null) {
            mTrackingButton.setImageResource(R.drawable.btn_tracking_stop);
        }

        // Import navigation file if it is not loaded yet
        if (mNavigFile != null && mMapGpxManager.getGpxItem(mNavigFile) == null) {
            mMapGpxManager.importGpx(new MapGpxManager.GpxItem(mNavigFile, mNavigUri, null), null, "*", true, false, true, true);
        }
        // The button and the menu are refreshed last because both depend on the mNavigFile and
        // mTrackFile values just read.
        setGpsButton();
        invalidateOptionsMenu();
    }

    /**
     * Returns false and shows a toast when there is no location service or the GPS provider is
     * switched off; callers start GPS or tracking only on true.
     */
    private boolean checkGps() {
        if (mLocationManager == null) {
            Utils.toastNegative(MapActivity.this, R.string.message_location_not_available, null);
            return false;
        }
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Utils.toastNegative(MapActivity.this, R.string.message_switch_gps, null);
            return false;
        }
        return true;
    }

    /**
     * Records the chosen file as the navigation target, resets the progress bar to 0 and starts
     * NavigationService as a foreground service with the file and URI extras. Progress then
     * arrives through mNavigationReceiver.
     */
    private void startNavigation(String gpxFile, Uri gpxUri) {
        mRouteProgressBar.setVisibility(View.VISIBLE);
        mRouteProgressBar.setProgress(0);
        mNavigFile = gpxFile;
        mNavigUri = gpxUri;
        Intent i = new Intent(MapActivity.this, NavigationService.class);
        i.putExtra("EXTRA_GPX_FILE", mNavigFile);
        i.putExtra("EXTRA_GPX_URI", mNavigUri);
        ContextCompat.startForegroundService(MapActivity.this, i);
        setGpsButton();
        invalidateOptionsMenu();
    }

    /**
     * Returns true when the fine location permission was missing and has just been requested; the
     * caller then skips its action, and onRequestPermissionsResult repeats it with the same
     * request code once the permission is granted. Returns false when the permission is already
     * granted.
     */
    private boolean requestLocationAccess(int requestCode) {
        String[] permissions = null;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        if (permissions!=null) {
            requestPermissions(permissions, requestCode);
            return true;
        }
        return false;
    }

    /**
     * Turns on position updates and following, and locks the screen orientation; the earlier
     * requested orientation is kept for stopGps.
     */
    private void startGps(boolean setLocation) {
        enableGps();
        if (mSavedScreenOrientation == null) {
            mSavedScreenOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        mIsGpsOn = true;
        // When the user started GPS (setLocation true) and no navigation is running, up to five
        // track items are offered in the track select dialog with TRACK_REQUEST_NAVIG. The choice
        // comes back in processTrack, which starts navigation.
        if (mNavigFile==null && setLocation) {
            List<MapGpxManager.GpxItem> items = getTrkGpxItems(5);
            if (items.size()>0) {
                List<MapGpxManager.LayerItem> trkLayers = new ArrayList<>();
                trkLayers.addAll(items);
                mMapGpxManager.callTrackSelectFragment(TRACK_REQUEST_NAVIG, trkLayers);
            }
        }
        if (setLocation) {
            // Asks MapViewHelper for zoom level 14 with a null center, only for user-started GPS.
            mMapViewHelper.setLocation(14,null);
        }
        setGpsButton();
    }

    /**
     * Undoes startGps. It stops following and restores the saved orientation once. If navigating,
     * it stops NavigationService and hides the progress bar. Then it turns the map back to north.
     */
    private void stopGps() {
        disableGps();
        if (mSavedScreenOrientation != null) {
            setRequestedOrientation(mSavedScreenOrientation);
            mSavedScreenOrientation = null;
        }
        mIsGpsOn = false;
        if (mNavigFile != null) {
            stopService(new Intent(MapActivity.this, NavigationService.class));
            mNavigFile = null;
            mRouteProgressBar.setVisibility(View.GONE);
        }
        Utils.rotateMap(MapActivity.this, mMapView, 0f, 0f, false);
        setGpsButton();
        invalidateOptionsMenu();
    }

    /**
     * Picks the button icon from two facts: whether GPS is on, and whether any track items are
     * loaded (up to five are checked). Off with no tracks shows the plain GPS icon, and on with no
     * tracks the GPS-off icon. Off with tracks shows the navigation icon. On with tracks shows the
     * navigation-off icon while navigating and the GPS-off icon otherwise. The four branches cover
     * every combination, since the count is never negative.
     */
    private void setGpsButton() {
        List<MapGpxManager.GpxItem> navigFiles = getTrkGpxItems(5);
        int gpsNavigFiles = navigFiles.size();
        if (!mIsGpsOn & gpsNavigFiles==0) {
            mGpsButton.setImageResource(R.drawable.btn_gps);
        } else if (mIsGpsOn & gpsNavigFiles==0) {
            mGpsButton.setImageResource(R.drawable.btn_gps_off);
        } else if (!mIsGpsOn & gpsNavigFiles>0) {
            mGpsButton.setImageResource(R.drawable.btn_navig);
        } else if (mIsGpsOn & gpsNavigFiles>0) {
            if (mNavigFile == null) {
                mGpsButton.setImageResource(R.drawable.btn_gps_off);
            } else {
                mGpsButton.setImageResource(R.drawable.btn_navig_off);
            }
        }
    }

    /**
     * Position updates and following are always switched together; disableGps mirrors this.
     */
    private void enableGps() {
        mMyLocationOverlay.enableMyLocation();
        mMyLocationOverlay.enableFollowLocation();
    }

    private void disableGps() {
        mMyLocationOverlay.disableMyLocation();
        mMyLocationOverlay.disableFollowLocation();
    }

    /**
     * When GPS is on and a recording runs, GPS is stopped and at once restarted. Navigation ends,
     * tracking keeps a location source, and the user is offered tracks again.
     */
    private void clickGps() {
        if (!mIsGpsOn) {
            if (checkGps()) {
                startGps(true);
            }
        } else {
            stopGps();
            if (mTrackFile != null) {
                startGps(true);
            }
        }
    }

    /**
     * Creates a new GPX file in the app's TrackFiles directory and stores it as the last GPX file
     * preference. If creating the file fails, a toast is shown and neither the service nor GPS is
     * started.
     */
    private void startTracking(String liveTrackUrl, String liveTrackToken) {
        try {
            mTrackFile = Utils.getAppDataFile(MapActivity.this, "/TrackFiles/", null, "gpx");
            mSharedPrefs.edit().putString(getResources().getString(R.string.prefer_gpxfile), mTrackFile).apply();
        } catch (IOException e) {
            Utils.toastNegative(MapActivity.this, getResources().getString(R.string.message_gpx_error), e);
            return;
        }

        String liveTrackingUrl = null;
        // Live tracking is used only when both URL and token are given. The service gets their
        // plain concatenation, e.g. URL "A/" and token "B" give "A/B", while both parts are saved
        // separately to fill the dialog next time. Without them the live URL extra stays null.
        if (liveTrackUrl!=null && liveTrackToken!=null) {
            liveTrackingUrl = liveTrackUrl + liveTrackToken;
            mSharedPrefs.edit()
                    .putString(getResources().getString(R.string.prefer_tracking_url), liveTrackUrl)
                    .putString(getResources().getString(R.string.prefer_tracking_token), liveTrackToken)
                    .apply();
        }
        // TrackingService gets the file, the altitude correction and the live URL; GPS is then
        // turned on without recentering the map.
        Intent i = new Intent(MapActivity.this, TrackingService.class);
        i.putExtra("EXTRA_GPX_FILE", mTrackFile);
        i.putExtra("EXTRA_ALTITUDE_CORRECTION", mAltitudeCorrection);
        i.putExtra("EXTRA_LIVE_TRACK_URL", liveTrackingUrl);
        ContextCompat.startForegroundService(MapActivity.this, i);
        startGps(false);
        mTrackingButton.setImageResource(R.drawable.btn_tracking_stop);
    }

    /**
     * Stops the service and clears mTrackFile, so menu items, the GPS button logic and the
     * tracking receiver all see tracking as off.
     */
    private void stopTracking() {
        stopService(new Intent(MapActivity.this, TrackingService.class));
        mTrackFile = null;
        mTrackingButton.setImageResource(R.drawable.btn_tracking_start);
        invalidateOptionsMenu();
    }

    /**
     * With no recording running, it checks GPS and shows the start dialog; otherwise it shows the
     * stop dialog. Both dialogs share the same help toggle behavior.
     */
    private void clickTracking() {
        if (mTrackFile == null) {
            if (checkGps()) {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_tracking_start, null);
                final AlertDialog d = new AlertDialog.Builder(MapActivity.this, R.style.TrackDialog)
                        .setView(dialogView)
                        .show();
                DialogBase.setDialog(d);
                TextView labelTextView = dialogView.findViewById(R.id.titleTextView);
                labelTextView.setText(R.string.label_tracking);
                ImageButton helpButton = dialogView.findViewById(R.id.helpButton);
                helpButton.setVisibility(View.VISIBLE);
                // Each press toggles the help text, and the icon shows expand-less while the text
                // is visible; tapping the text itself hides it and resets the icon.
                helpButton.setOnClickListener(v -> {
                    TextView helpTextView = dialogView.findViewById(R.id.helpTextView);
                    helpTextView.setText(R.string.help_tracking_more);
                    helpTextView.setVisibility((helpTextView.getVisibility()==View.GONE) ? View.VISIBLE : View.GONE);
                    helpTextView.setOnClickListener(view -> {
                        helpTextView.setVisibility(View.GONE);
                        helpButton.setImageResource(R.drawable.ic_help);
                    });
                    helpButton.setImageResource((helpTextView.getVisibility()==View.GONE) ? R.drawable.ic_help : R.drawable.ic_expand_less);
                });
                EditText urlEditText = dialogView.findViewById(R.id.urlEditText);
                String TRACKING_URL = getResources().getString(R.string.prefer_tracking_url);
                String TRACKING_URL_DEFAULT = getResources().getString(R.string.url_live_tracking);
                // The URL field is filled from the saved preference or else the default resource;
                // the token field from the last saved token, empty when none was saved.
                urlEditText.setText(mSharedPrefs.getString(TRACKING_URL, TRACKING_URL_DEFAULT));

                EditText tokenEditText = dialogView.findViewById(R.id.tokenEditText);
                String TRACKING_TOKEN = getResources().getString(R.string.prefer_tracking_token);
                tokenEditText.setText(mSharedPrefs.getString(TRACKING_TOKEN, null));

                // Plain recording without live upload.
                dialogView.findViewById(R.id.startButton).setOnClickListener(v -> {
                    startTracking(null, null);
                    d.dismiss();
                });
                dialogView.findViewById(R.id.startLiveButton).setOnClickListener(v -> {
                    String liveTrackUrl = ((EditText) dialogView.findViewById(R.id.urlEditText)).getText().toString();
                    String liveTrackToken = ((EditText) dialogView.findViewById(R.id.tokenEditText)).getText().toString();
                    // Both fields must be non-empty for live tracking; otherwise a toast is shown
                    // and the dialog stays open.
                    if (liveTrackUrl.isEmpty() || liveTrackToken.isEmpty()) {
                        Utils.toastNegative(MapActivity.this, R.string.message_tracking_url_mandatory, null);
                        return;
                    }
                    startTracking(liveTrackUrl, liveTrackToken);
                    d.dismiss();
                });
                dialogView.findViewById(R.id.cancelButton).setOnClickListener(v -> d.dismiss());
            }
        } else {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_tracking_stop, null);
            final AlertDialog d = new AlertDialog.Builder(MapActivity.this, R.style.TrackDialog)
                    .setView(dialogView)
                    .show();
            DialogBase.setDialog(d);
            TextView labelTextView = dialogView.findViewById(R.id.titleTextView);
            labelTextView.setText(R.string.label_tracking);
            ImageButton helpButton = dialogView.findViewById(R.id.helpButton);
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(view -> {
                TextView helpTextView = dialogView.findViewById(R.id.helpTextView);
                helpTextView.setText(R.string.help_tracking_more);
                helpTextView.setVisibility((helpTextView.getVisibility()==View.GONE) ? View.VISIBLE : View.GONE);
                helpTextView.setOnClickListener(v -> {
                    helpTextView.setVisibility(View.GONE);
                    helpButton.setImageResource(R.drawable.ic_help);
                });
                helpButton.setImageResource((helpTextView.getVisibility()==View.GONE) ? R.drawable.ic_help : R.drawable.ic_expand_less);
            });
            // Stopping ends only the recording; GPS following stays as it is.
            dialogView.findViewById(R.id.stopButton).setOnClickListener(v -> {
                stopTracking();
                d.dismiss();
            });
            dialogView.findViewById(R.id.cancelButton).setOnClickListener(v -> d.dismiss());
        }
    }

    /**
     * Schedules a task every UI_UPDATE_PERIOD, starting immediately. The work is posted to the UI
     * thread because Timer runs its tasks on its own background thread, and views may only be
     * touched from the UI thread.
     */
    private void startUiUpdate() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(()->{
                    Location location = null;
                    if (mIsGpsOn) {
                        location = getLastKnownLocation();
                    }
                    if (location != null) {
                        ((View)mAltitudeTextView.getParent()).setVisibility(View.VISIBLE);
                        // Example: a GPS altitude of 420.0 with a correction of -35.0 shows 385.0;
                        // the altitude row is hidden while GPS is off or no fix is known.
                        mAltitude = location.getAltitude() + mAltitudeCorrection;
                        DashboardActivity.showAltitude(mAltitude, mAltitudeTextView, mUnits);
                    } else {
                        ((View)mAltitudeTextView.getParent()).setVisibility(View.GONE);
                    }
                    // Rotation is only applied when the long-press pause has run out; otherwise
                    // the tick just counts the pause down.
                    if (mDisabledMapRotationCounter == 0) {
                        if (mMapOrientation.equals(MAPORIENTATION_FORWARD)) {
                            if (location != null) {
                                // A bearing of exactly 0 is skipped because Location reports 0
                                // when it has no bearing, which would snap the map north on every
                                // tick. Rotating by the negative bearing keeps the direction of
                                // travel pointing up.
                                if (location.getBearing() != 0.0f) {
                                    Utils.rotateMap(MapActivity.this, mMapView, 5f, -location.getBearing(), false);
                                }
                            }
                        } else if (mMapOrientation.equals(MAPORIENTATION_COMPASS)) {
                            // Compass mode rotates by the negative azimuth so that the map's north
                            // matches the device's heading.
                            Utils.rotateMap(MapActivity.this, mMapView, 5f, -mAzimuth, true);
                        }
                    } else {
                        mDisabledMapRotationCounter--;
                    }
                    ITileSource tileSource = mMapViewHelper.getTileSource();
                    double zoom = mMapView.getZoomLevelDouble();
                    // Shows the tile source notice followed by the zoom with one decimal, e.g.
                    // zoom 13.46 appears as 13.5 (the decimal sign follows the default locale).
                    String tileSourceString = tileSource.getCopyrightNotice() + " " + String.format("%.1f", zoom);
                    mSourceTextView.setText(tileSourceString);
                    mSourceTextView.setTextColor(Utils.getTileSourceColor(mMapError > 0, mMapType));
                    // The menu is invalidated on each tick, so item visibility follows tracking,
                    // navigation and the overlay count within a second.
                    invalidateOptionsMenu();
                });
            }
        };
        // A new Timer is made on each resume because onPause cancels the old one, and a cancelled
        // Timer cannot schedule again.
        mUiTimer = new Timer();
        mUiTimer.schedule(task, 0, UI_UPDATE_PERIOD);
    }

    /**
     * Returns the last fix of the GPS provider. When the permission is missing, the
     * SecurityException leads to a toast and null, so callers treat it like no fix.
     */
    private Location getLastKnownLocation() {
        try {
            return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Utils.toastNegative(MapActivity.this, R.string.message_location_not_permitted, e);
            return null;
        }
    }

    /**
     * Opens RoutingActivity with the map center, the zoom and, if GPS is on and a fix exists, the
     * current position. With a layer, its color is sent. A file-backed layer also sends its file
     * and URI and becomes the last GPX file preference, while a route-request layer is cast to
     * GpxProvider and sends its route waypoints instead. The result is handled in onActivityResult
     * under REQUEST_ROUTING.
     */
    private void callRouting(MapGpxManager.LayerItem layer) {
        Intent i = new Intent(MapActivity.this, RoutingActivity.class);
        i.putExtra("EXTRA_MODE", 0);
        i.putExtra("EXTRA_CENTER", (Parcelable) mMapView.getMapCenter());
        Location location = null;
        if (mIsGpsOn) {
            location = getLastKnownLocation();
        }
        if (location != null) {
            i.putExtra("EXTRA_CENTER_LOCATION",
                    (Parcelable) new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
        i.putExtra("EXTRA_ZOOM", mMapView.getZoomLevelDouble());
        if (layer != null) {
            i.putExtra("EXTRA_COLOR", layer.getColor());
            if (!layer.isRouteRequest()) {
                i.putExtra("EXTRA_GPX_FILE", layer.getGpxFile());
                i.putExtra("EXTRA_GPX_URI", layer.getGpxUri());
                String GPXFILE = getResources().getString(R.string.prefer_gpxfile);
                mSharedPrefs.edit().putString(GPXFILE,layer.getGpxFile()).apply();
            } else {
                i.putParcelableArrayListExtra("EXTRA_TRK_GEO_POINTS",
                        ((GpxProvider)layer).getRouteWayPoints());
            }
        }
        startActivityForResult(i, REQUEST_ROUTING);
    }

    /**
     * Shared by the navigation broadcast and the GpxViewer callback. An optional color tints the
     * bar, the bar is then set from total and distance, and the profile bitmap for the track index
     * is shown.
     */
    private void updateProgress(String gpxFile, Integer color, int index, double total, double distance) {
        if (color != null) {
            mRouteProgressBar.setProgressTintList(ColorStateList.valueOf(color));
        }
        // Show at least 1% of progress.
        if (distance < 0.01*total) {
            distance = 0.01*total;
        }
        mRouteProgressBar.setVisibility(View.VISIBLE);
        // Example: total 5000 and distance 20 give a floor of 50, so the bar shows 50 of 5000;
        // both values are cast to int, dropping fractions.
        mRouteProgressBar.setMax((int) total);
        mRouteProgressBar.setProgress((int) distance);

        List<Bitmap> bitmaps = null;
        MapGpxManager.GpxItem gpxItem = mMapGpxManager.getGpxItem(gpxFile);
        if (gpxItem != null) {
            bitmaps = gpxItem.profileBitmaps;
        }
        // The profile image is cleared in these cases: the item is not loaded, it has no bitmaps,
        // the index is past the list, or that entry is null.
        if (bitmaps!= null && bitmaps.size()>index && bitmaps.get(index)!=null) {
            mProfileImageView.setImageBitmap(bitmaps.get(index));
        } else {
            mProfileImageView.setImageBitmap(null);
        }
    }

    /**
     * Both helpers pass the current recording file, null when not recording, as the only array
     * entry together with the limit; callers use the size of the result to decide whether tracks
     * are loaded.
     */
    private List<MapGpxManager.GpxItem> getTrkGpxItems(int maxItems) {
        return mMapGpxManager.getTrkGpxItems(new String[]{mTrackFile}, maxItems);
    }

    private List<MapGpxManager.LayerItem> getTrkLayers(int maxLayers) {
        return mMapGpxManager.getTrkLayers(new String[]{mTrackFile}, maxLayers);
    }

    //------------------------------ Public methods ------------------------------

    public void clearProfile() {
        // Called from outside to remove the elevation profile shown under the map.
        mProfileImageView.setImageBitmap(null);
    }

    @Override
    public void setBaseOverlays() {
        // Removes every overlay, GPX layers included, and adds back compass, scale bar and
        // location in that fixed order. Callers that keep the layers follow up with
        // mMapGpxManager.setOverlays, and onPrepareOptionsMenu relies on these three base
        // overlays.
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(mCompassOverlay);
        mMapView.getOverlays().add(mScaleOverlay);
        mMapView.getOverlays().add(mMyLocationOverlay);
        mMapView.invalidate();
        invalidateOptionsMenu();
    }

    //------------------------------ Android lifecycle methods ------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        //Get map setting
        String MAP_TYPE_DEFAULT = getResources().getString(R.string.prefer_maptype_default);
        // Map type, file and theme are read with defaults and written back at once, so the empty
        // defaults used in onResume still find these values.
        mMapType = mSharedPrefs.getString(getResources().getString(R.string.prefer_maptype),
                MAP_TYPE_DEFAULT);
        String MAP_FILE_DEFAULT = getResources().getString(R.string.prefer_mapfile_default);
        mMapFile = mSharedPrefs.getString(getResources().getString(R.string.prefer_mapfile), "");
        // An empty saved map file is replaced by the default file name inside the app's external
        // maps directory, but only when a default name is configured.
        if (mMapFile.isEmpty() && !MAP_FILE_DEFAULT.isEmpty()) {
            mMapFile = getExternalFilesDir(null) + getResources().getString(R.string.directory_maps) +
                    MAP_FILE_DEFAULT;
        }
        String MAP_THEME_DEFAULT = getResources().getString(R.string.prefer_maptheme_default);
        mMapTheme = mSharedPrefs.getString(getResources().getString(R.string.prefer_maptheme),
                MAP_THEME_DEFAULT);
        mSharedPrefs.edit()
                .putString(getResources().getString(R.string.prefer_maptype), mMapType)
                .putString(getResources().getString(R.string.prefer_mapfile), mMapFile)
                .putString(getResources().getString(R.string.prefer_maptheme), mMapTheme)
                .apply();

        // The caller may set the action bar title; otherwise the app name is used.
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        if (mTitle == null) {
            mTitle = getResources().getString(R.string.app_name);
        }
        List<String> importFiles = getIntent().getStringArrayListExtra(EXTRA_GPX_FILES);
        final String importScroll = getIntent().getStringExtra(EXTRA_SCROLL_NAME);

        getSupportActionBar().setTitle(mTitle);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Either sensor can be null on devices that lack it; registerListener is only reached in
        // compass mode.
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mHelpTextView.setText(R.string.help_map);
        mAltitudeTextView = findViewById(R.id.altitudeTextView);
        mSourceTextView = findViewById(R.id.sourceTextView);
        mGpsButton = findViewById(R.id.gpsButton);
        mMapsButton = findViewById(R.id.downloadButton);
        mTrackingButton = findViewById(R.id.trackingButton);
        mRouteProgressBar = findViewById(R.id.routeProgressBar);
        mProfileImageView = findViewById(R.id.profileImageView);

        //Set click events
        mGpsButton.setOnClickListener(v -> {
            // Request code 1 marks the GPS button; if the permission must be asked for first, the
            // click is repeated from onRequestPermissionsResult.
            if (!requestLocationAccess(1)) {
                clickGps();
            }
        });
        mGpsButton.setOnLongClickListener(v -> {
            // A long press restarts position following when GPS is on, bringing the map back to
            // the position. It also pauses automatic rotation for DISABELED_MAP_ROTATION_NUMBER
            // ticks and turns the map north.
            if (mIsGpsOn) {
                disableGps();
                enableGps();
            }
            mDisabledMapRotationCounter = DISABELED_MAP_ROTATION_NUMBER;
            Utils.rotateMap(MapActivity.this, mMapView, 0f, 0f, false);
            return true;
        });
        mMapsButton.setOnClickListener(v -> {
            Intent i = new Intent(MapActivity.this, MapsPagerActivity.class);
            i.putExtra("EXTRA_CENTER", (Parcelable) mMapView.getMapCenter());
            i.putExtra("EXTRA_ZOOM", mMapView.getZoomLevelDouble());
            // The file of the first track item, if any, is passed on to the maps screen.
            List<MapGpxManager.GpxItem> activeNavigItems = getTrkGpxItems(1);
            if (activeNavigItems.size()>0) {
                i.putExtra("EXTRA_GPX_FILE", activeNavigItems.get(0).gpxFile);
            }
            startActivity(i);
        });
        findViewById(R.id.routingButton).setOnClickListener(v -> {
            List<MapGpxManager.LayerItem> layerItems = getTrkLayers(1);
            // Routing starts empty when no track layers are loaded; otherwise the user picks a
            // layer in the track select dialog, and the answer comes back through processTrack or
            // processTrackSelectButton with TRACK_REQUEST_EDIT.
            if (layerItems.size()==0) {
                callRouting(null);
            } else {
                mMapGpxManager.callTrackSelectFragment(TRACK_REQUEST_EDIT, layerItems);
            }
        });
        findViewById(R.id.importButton).setOnClickListener(v -> {
            Intent i = new Intent(MapActivity.this, GpxSelectActivity.class);
            i.putExtra("EXTRA_TITLE", getResources().getString(R.string.label_import_gpx));
            i.putExtra("EXTRA_HELP_ID", R.string.help_import);
            i.putExtra("EXTRA_FILE_FILTER", new String[]{"gpx", "zip"});
            i.putExtra("EXTRA_FILE_PREFER", getResources().getString(R.string.prefer_gpxfile));
            i.putExtra("EXTRA_ROOT_PATH", getResources().getString(R.string.directory_track_files));
            i.putExtra("EXTRA_IMPORT", true);
            // EXTRA_CLEAR_ALL tells the import screen whether tracks are loaded; the same extra on
            // the result makes onActivityResult remove them instead of importing.
            i.putExtra("EXTRA_CLEAR_ALL", getTrkGpxItems(1).size()>0);
            startActivityForResult(i, REQUEST_IMPORT);
        });
        findViewById(R.id.poiButton).setOnClickListener(v ->
                new SelectObjectsDialog().show(getSupportFragmentManager(), "SelectObjectsFragment")
        );
        mTrackingButton.setOnClickListener(view -> {
            // Request code 2 marks the tracking button, replayed after a permission grant.
            if (!requestLocationAccess(2)) {
                clickTracking();
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(v ->
                startActivity(new Intent(MapActivity.this, SettingsActivity.class))
        );
        // A long press opens SelectOnlineActivity instead of the settings.
        findViewById(R.id.settingsButton).setOnLongClickListener(v -> {
            startActivity(new Intent(MapActivity.this, SelectOnlineActivity.class));
            return true;
        });

        //Get map magnification
        String MAGNIFICATION = getResources().getString(R.string.prefer_magnification);
        String MAGNIFICATION_DEFAULT = getResources().getString(R.string.prefer_magnification_default);
        // The magnification preference is stored as a string and parsed to an int before
        // setMapView, which uses it.
        mMagnification = Integer.parseInt(mSharedPrefs.getString(MAGNIFICATION, MAGNIFICATION_DEFAULT));

        // Order matters here. The map view and base overlays must exist before restoreMapLocation
        // and before MapGpxManager, which is given the map view. The saved location is skipped
        // when a scroll target was passed in, so the import can scroll there.
        setMapView();
        setBaseOverlays();
        if (importScroll == null) {
            restoreMapLocation();
        }

        mMapGpxManager = new MapGpxManager(this, mMapView);
        // After every import the GPS button is refreshed, since its icon depends on how many
        // tracks are loaded.
        mMapGpxManager.setImportPostRunnable(() -> {
            setGpsButton();
        });

        if (importFiles!= null) {
            // Imports wait for the first layout so the map has its size before scrolling; only the
            // last file in the list gets the scroll name.
            mMapView.addOnFirstLayoutListener((v, left, top, right, bottom) -> {
                for (int i=0;i<importFiles.size();i++) {
                    String importFile = importFiles.get(i);
                    String scrollName = (i==importFiles.size()-1) ? importScroll : null;
                    MapGpxManager.GpxItem gpxItem = new MapGpxManager.GpxItem(importFile, null);
                    gpxItem.drawWayPoints = false;
                    // Each translator entry has the form key|value; the pipe is escaped because
                    // split takes a regular expression. An item whose name equals a key is renamed
                    // to its value, e.g. the entry "a|Alpha" renames an item named "a" to "Alpha".
                    String[] importTranslations = getResources().getStringArray(R.array.gpx_translator_items);
                    Map<String, String> importMap = new HashMap<>();
                    for (int ii=0;ii<importTranslations.length;ii++) {
                        String[] strings = importTranslations[ii].split("\\|");
                        importMap.put(strings[0], strings[1]);
                    }
                    String translated = importMap.get(gpxItem.name);
                    if (translated!=null) {
                        gpxItem.name = translated;
                    }
                    mMapGpxManager.importGpx(gpxItem, null, scrollName, true, false, true, true);
                }
            });
        }

        if (getIntent().getData()!= null) {
            // A view intent carrying data is imported the same way after the first layout.
            mMapView.addOnFirstLayoutListener((v, left, top, right, bottom) -> {
                importGpx(getIntent());
            });
        }
        // Restored last, because it needs the GPX manager and may import the navigation file.
        restoreGpsServices();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check Maps dialog
        String DOWNLOAD_IS_READ_VISIBLE = getResources().getString(R.string.prefer_download_is_read);
        boolean DOWNLOAD_IS_READ_VISIBLE_DEFAULT = getResources().getBoolean(R.bool.prefer_download_is_read_default);
        // The maps button shows an alert icon until the download information has been read.
        boolean isDownloadRead = mSharedPrefs.getBoolean(DOWNLOAD_IS_READ_VISIBLE, DOWNLOAD_IS_READ_VISIBLE_DEFAULT);
        if (!isDownloadRead) {
            mMapsButton.setImageResource(R.drawable.btn_maps_alert);
        } else {
            mMapsButton.setImageResource(R.drawable.btn_maps);
        }

        //Reset rotation
        mMapView.setMapOrientation(0f);
        //Read map settings
        String oldMapType = mMapType;
        // The previous values are kept to detect which map settings changed while the activity was
        // in the background.
        String oldMapFile = mMapFile;
        String oldMapTheme = mMapTheme;
        String oldMapTypeOverlay = mMapTypeOverlay;
        String oldMapFileOverlay = mMapFileOverlay;
        // These reads use empty defaults; onCreate already stored the type, file and theme, so on
        // first run only the two overlay values can be empty.
        mMapType = mSharedPrefs.getString(getResources().getString(R.string.prefer_maptype), "");
        mMapFile = mSharedPrefs.getString(getResources().getString(R.string.prefer_mapfile), "");
        mMapTheme = mSharedPrefs.getString(getResources().getString(R.string.prefer_maptheme), "");
        mMapTypeOverlay = mSharedPrefs.getString(getResources().getString(R.string.prefer_maptype_overlay), "");
        mMapFileOverlay = mSharedPrefs.getString(getResources().getString(R.string.prefer_mapfile_overlay), "");

        //Set other map settings
        String MAP_ORIENTATION = getResources().getString(R.string.prefer_maporientation);
        String MAP_ORIENTATION_DEFAULT = getResources().getString(R.string.prefer_maporientation_default);
        mMapOrientation = mSharedPrefs.getString(MAP_ORIENTATION, MAP_ORIENTATION_DEFAULT);

        //Handle map magnification
        int oldMagnification = mMagnification;
        String MAGNIFICATION = getResources().getString(R.string.prefer_magnification);
        String MAGNIFICATION_DEFAULT = getResources().getString(R.string.prefer_magnification_default);
        mMagnification = Integer.parseInt(mSharedPrefs.getString(MAGNIFICATION, MAGNIFICATION_DEFAULT));

        String TRACKING_LINE = getResources().getString(R.string.prefer_tracking_line);
        // The recorded track is drawn by default when the preference is missing.
        mDrawTrackingLine = mSharedPrefs.getBoolean(TRACKING_LINE, true);

        String ELEVATION_CORRECTION = getResources().getString(R.string.prefer_elevation_correction);
        // The correction starts from the resource default and is replaced by the saved string. An
        // empty or non-numeric preference throws NumberFormatException, which leaves the default
        // in place.
        mAltitudeCorrection = Double.parseDouble(getResources().getString(R.string.prefer_elevation_correction_default));
        try {
            mAltitudeCorrection = Double.parseDouble(mSharedPrefs.getString(ELEVATION_CORRECTION, ""));
        } catch (NumberFormatException e) {/*Keep the default correction*/}

        String UNITS = getResources().getString(R.string.prefer_units);
        // Metric units are the fallback.
        mUnits = mSharedPrefs.getString(UNITS, "UNITS_METRIC");

        boolean isMapChanged = false;
        // A change of any map source or theme, or an error from the last build, rebuilds the map
        // in order: the view, the base overlays, the saved location, and then the GPX layers
        // again.
        if (!mMapType.equals(oldMapType) || !mMapFile.equals(oldMapFile) ||
                !mMapTheme.equals(oldMapTheme) ||
                !mMapTypeOverlay.equals(oldMapTypeOverlay) ||
                !mMapFileOverlay.equals(oldMapFileOverlay) ||
                 mMapError > 0)
        {
            setMapView();
            setBaseOverlays();
            restoreMapLocation();
            mMapGpxManager.setOverlays();
            isMapChanged = true;
        }
        // Magnification is applied on its own only when no rebuild happened, since setMapView
        // already uses the new value.
        if (mMagnification != oldMagnification && !isMapChanged) {
            mMapViewHelper.setMagnification(mMagnification);
        }

        String SLEEP = getResources().getString(R.string.prefer_sleep);
        // The screen is kept on when the sleep preference is switched off.
        mMapView.setKeepScreenOn(!mSharedPrefs.getBoolean(SLEEP, true));

        // GPS state is restored before the UI timer starts, so the first tick already sees it.
        restoreGps();
        startUiUpdate();

        // Redraws the recording file each time the tracking service broadcasts. It returns early
        // in three cases: nothing is being recorded, the tracking line is switched off (only the
        // menu is refreshed), or the old layer or its overlay is disabled, so a hidden track stays
        // hidden.
        mTrackingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mTrackFile == null) {
                    return;
                }
                if (!mDrawTrackingLine) {
                    invalidateOptionsMenu();
                    return;
                }
                MapGpxManager.GpxItem oldGpxItem = mMapGpxManager.getGpxItem(mTrackFile);
                if (oldGpxItem != null)  {
                    if (!oldGpxItem.isEnabled) {
                        return;
                    }
                    if (oldGpxItem.overlayIndex > -1) {
                        Overlay overlay = mMapView.getOverlays().get(oldGpxItem.overlayIndex);
                        if (!overlay.isEnabled()) {
                            return;
                        }
                    }
                }
                // The file is imported again as a new item with arrows off, passing the old item
                // so it is replaced rather than added twice.
                MapGpxManager.GpxItem gpxItem = new MapGpxManager.GpxItem(mTrackFile, TRACK_COLOR_RECORDED);
                gpxItem.drawArrows = false;
                mMapGpxManager.importGpx(gpxItem, oldGpxItem, null, true, false, false, false);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mTrackingReceiver,
                new IntentFilter("com.lorlenor.trackwork.TRACKING_ACTION"));
        // Called once by hand with a null intent so the track is drawn right away without waiting
        // for the next broadcast; the body never reads the intent.
        mTrackingReceiver.onReceive(this, null);

        // Turns navigation broadcasts into progress bar and profile updates; broadcasts are
        // ignored while no navigation file is set.
        mNavigationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mNavigFile == null) {
                    return;
                }
                // Missing extras default to zero, e.g. a missing total gives a bar with maximum 0.
                int index = intent.getIntExtra("EXTRA_TRK", 0);
                double distance = intent.getDoubleExtra("EXTRA_DISTANCE", 0.0);
                double total = intent.getDoubleExtra("EXTRA_TOTAL_DISTANCE", 0.0);
                // The layer's own color wins. The color sent by the service is used only when the
                // layer has none, or when the layer has been removed from the map.
                MapGpxManager.GpxItem navigGpxItem = mMapGpxManager.getGpxItem(mNavigFile);
                Integer color = (navigGpxItem == null) ? null : navigGpxItem.color;
                if (color == null) {
                    color = intent.getIntExtra("EXTRA_COLOR", 0);
                }
                updateProgress(mNavigFile, color, index, total, distance);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mNavigationReceiver,
                new IntentFilter("com.lorlenor.trackwork.NAVIGATION_ACTION"));

        // Sensor listeners are registered only in compass mode; onPause unregisters every sensor
        // for this listener.
        if (mMapOrientation.equals(MAPORIENTATION_COMPASS)) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new GPX intent reaching the running activity is imported at once, without waiting for
        // layout.
        importGpx(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied fine location permission ends the method with a toast.
        for (int i=0;i<permissions.length;i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Utils.toastNegative(MapActivity.this, R.string.message_location_not_permitted, null);
                    return;
                }
            }
        }
        // Otherwise the click that asked for the permission is replayed by its request code, and
        // GPS and service state are saved right away.
        if (requestCode == 1) {
            clickGps();
            saveGps();
            saveGpsServices();
        } else if (requestCode == 2) {
            clickTracking();
            saveGps();
            saveGpsServices();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_map, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shelter and water items appear only when the def_poi_frm resource is non-empty.
        menu.findItem(R.id.action_map_shelters).setVisible(!getResources().getString(R.string.def_poi_frm).isEmpty());
        menu.findItem(R.id.action_map_water).setVisible(!getResources().getString(R.string.def_poi_frm).isEmpty());
        // Track point is offered only while recording; the dashboard while recording or
        // navigating.
        menu.findItem(R.id.action_map_trackpoint).setVisible(mTrackFile != null);
        menu.findItem(R.id.action_map_dashboard).setVisible(mTrackFile != null  || mNavigFile != null);
        MenuItem menuItem = menu.findItem(R.id.action_map_hide_layers);
        // Hide layers is shown only when there are more overlays than the three base ones. Its
        // icon shows the enabled state of the overlay at position 2, the first position the hide
        // loop toggles.
        menuItem.setVisible(mMapView.getOverlays().size()>3);
        if (menuItem.isVisible()) {
            Overlay overlay = mMapView.getOverlays().get(2);
            if (overlay.isEnabled()) {
                menuItem.setIcon(R.drawable.ic_remove_light);
            } else {
                menuItem.setIcon(R.drawable.ic_add_light);
            }
        }
        MenuItem layersMenuItem = menu.findItem(R.id.action_map_layers);
        // The layers item appears when any layer besides the recording file is listed; its icon
        // turns red while navigating.
        layersMenuItem.setVisible(mMapGpxManager.getLayers(new String[]{mTrackFile}).size()>0);
        if (mNavigFile == null) {
            layersMenuItem.setIcon(R.drawable.ic_layers_light);
        } else {
            layersMenuItem.setIcon(R.drawable.ic_layers_red);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home returns RESULT_OK with the launching intent, as onBackPressed does.
            setResult(RESULT_OK, getIntent());
            finish();
        } else if (item.getItemId() == R.id.action_map_shelters) {
            //Show FRM shelters
            List<String> files = new ArrayList<>();
            List<String> icons = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Two POI files from the POI directory are paired by position with an icon name and a
            // display name in English or the other app language, so processFrmPois receives three
            // lists of equal length.
            files.add(getExternalFilesDir(null) + getResources().getString(R.string.directory_pois) + "FRM_47.gpx");
            files.add(getExternalFilesDir(null) + getResources().getString(R.string.directory_pois) + "FRM_46.gpx");
            icons.add("pin_shelter");
            icons.add("pin_shelter");
            if (getResources().getString(R.string.app_lang).equals("en")) {
                names.add( "Shelter");
                names.add( "Shelter Hut");
            } else {
                names.add( "Prístrešok");
                names.add( "Útulňa");
            }
            mMapGpxManager.processFrmPois(files, icons, names);
        } else if (item.getItemId() == R.id.action_map_water) {
            //Show water sources
            List<String> files = new ArrayList<>();
            List<String> icons = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Same pattern as the shelters: two files, one icon each and names chosen by the app
            // language.
            files.add(getExternalFilesDir(null) + getResources().getString(R.string.directory_pois) + "FRM_151.gpx");
            files.add(getExternalFilesDir(null) + getResources().getString(R.string.directory_pois) + "FRM_43.gpx");
            icons.add("pin_water");
            icons.add("pin_water");
            if (getResources().getString(R.string.app_lang).equals("en")) {
                names.add( "Drinking Water");
                names.add( "Spring");
            } else {
                names.add( "Pitná voda");
                names.add( "Prameň");
            }
            mMapGpxManager.processFrmPois(files, icons, names);
        } else if (item.getItemId() == R.id.action_map_trackpoint) {
            new TrackPointDialog().show(getSupportFragmentManager(),"TrackPointFragment");
        } else if (item.getItemId() == R.id.action_map_dashboard) {
            // The dashboard gets the last altitude computed by the UI timer and the recording
            // file.
            Intent i = new Intent(MapActivity.this, DashboardActivity.class);
            i.putExtra("EXTRA_ALTITUDE", mAltitude);
            i.putExtra("EXTRA_GPX_FILE", mTrackFile);
            startActivity(i);
        } else if (item.getItemId() == R.id.action_map_hide_layers) {
            // All overlays from position 2 up to, but not including, the last one are switched
            // together, based on the current state of position 2; the profile image hides and
            // shows with them.
            List<Overlay> overlays = mMapView.getOverlays();
            if (overlays.get(2).isEnabled()) {
                for (int i = 2; i < mMapView.getOverlays().size()-1; i++) {
                    Overlay layer = mMapView.getOverlays().get(i);
                    layer.setEnabled(false);
                }
                mProfileImageView.setVisibility(View.GONE);
            } else {
                for (int i = 2; i < mMapView.getOverlays().size()-1; i++) {
                    Overlay layer = mMapView.getOverlays().get(i);
                    layer.setEnabled(true);
                }
                mProfileImageView.setVisibility(View.VISIBLE);
            }
            mMapView.invalidate();
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.action_map_layers) {
            // The checking dialog gets the navigation file and all layers except the recording
            // file; the result returns in processTrackCheckings.
            mMapGpxManager.callTrackCheckingFragment(mNavigFile, mMapGpxManager.getLayers(new String[]{mTrackFile}));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_IMPORT) {
            // A clear-all result removes the loaded track items and the route provider, rebuilds
            // the overlays, hides progress and clears the profile, with no import.
            if (intent.getBooleanExtra("EXTRA_CLEAR_ALL", false)) {
                List<MapGpxManager.GpxItem> gpxItems = getTrkGpxItems(1);
                for (MapGpxManager.GpxItem gpxItem : gpxItems) {
                    mMapGpxManager.removeLayer(gpxItem);
                }
                mMapGpxManager.removeRouteGpxProvider();
                setBaseOverlays();
                mMapGpxManager.setOverlays();
                mRouteProgressBar.setVisibility(View.GONE);
                mProfileImageView.setImageBitmap(null);
                return;
            }
            String importFile = intent.getStringExtra("EXTRA_FILE");
            Uri importUri = intent.getParcelableExtra("EXTRA_URI");
            MapGpxManager.GpxItem oldGpxItem = mMapGpxManager.getGpxItem(importFile);
            if (oldGpxItem != null) {
                Utils.toastNegative(MapActivity.this, R.string.message_gpx_already_imported, null);
            }
            Integer color = null;
            // A color is passed only when the result carries one; otherwise null goes to the new
            // item.
            if (intent.hasExtra("EXTRA_COLOR")) {
                color = intent.getIntExtra("EXTRA_COLOR", 0);
            }
            mMapGpxManager.importGpx(new MapGpxManager.GpxItem(importFile, importUri, color),
                    null, "*", true, false, getTrkGpxItems(1).size()==0, true);
        } else if (requestCode == REQUEST_ROUTING) {
            //Check routing file
            String newFile = intent.getStringExtra("EXTRA_GPX_FILE_NEW");
            Uri newUri = intent.getParcelableExtra("EXTRA_GPX_URI_NEW");
            // Without a new file, the route comes back as points. Any earlier route provider is
            // removed first, and a new GPX file is made to hold the result.
            if (newFile == null) { // Route is not in GPX file.
                // Remove old provider
                if (mMapGpxManager.getRouteGpxProvider() != null) {
                    mMapGpxManager.removeRouteGpxProvider();
                    setBaseOverlays();
                    mMapGpxManager.setOverlays();
                }

                ArrayList<GeoPoint> geoPoints = intent.getParcelableArrayListExtra("EXTRA_TRK_GEO_POINTS");
                String routeType = intent.getStringExtra("EXTRA_ROUTE_TYPE");
                boolean obtainElevations = intent.getBooleanExtra("EXTRA_OBTAIN_ELEVATIONS", false);
                //Save gpx file to app specific directory
                String gpxFile = null;
                try {
                    // On failure the toast shows a null file name, since the assignment never
                    // happened, and nothing is imported.
                    gpxFile = Utils.getAppDataFile(MapActivity.this, "/TrackFiles/", null, "gpx");
                } catch (IOException e) {
                    Utils.toastNegative(MapActivity.this,
                            gpxFile + ": " + getResources().getString(R.string.message_gpx_saving_error), e);
                    return;
                }
                String GPXFILE = getResources().getString(R.string.prefer_gpxfile);
                mSharedPrefs.edit().putString(GPXFILE, gpxFile).apply();
                //Get route and progress bar
                GpxProvider gpxProvider = new GpxProvider(MapActivity.this, mMapView, gpxFile);
                String routeName = getResources().getString(R.string.label_routing);
                gpxProvider.setName(routeName);
                gpxProvider.setGpxRequest(new GpxProvider.RouteRequest(routeType, geoPoints, obtainElevations))
                        .setPostRunnable(() -> {
                            String routeGpxFile = gpxProvider.getGpxFile();
                            MapGpxManager.GpxItem oldGpxItem = mMapGpxManager.getGpxItem(routeGpxFile);
                            if (oldGpxItem != null) {
                                mMapGpxManager.removeGpxItem(routeGpxFile);
                                setBaseOverlays();
                                mMapGpxManager.setOverlays();
                            }
                            mMapGpxManager.importGpx(new MapGpxManager.GpxItem(routeGpxFile, null), null,
                                    "*", true, false, getTrkGpxItems(1).size()==0, true);
                        })
                        .execute(null);
                // The provider is registered with the manager right after its work has been
                // started.
                mMapGpxManager.addGpxProvider(gpxProvider);
            } else { // Route is in imported GPX file.
                //Check and remove old route if exists
                String oldGpxFile = intent.getStringExtra("EXTRA_GPX_FILE");
                if (oldGpxFile != null) {
                    MapGpxManager.GpxItem oldGpxItem = mMapGpxManager.getGpxItem(oldGpxFile);
                    if (oldGpxItem != null) {
                        mMapGpxManager.removeGpxItem(oldGpxFile);
                        setBaseOverlays();
                        mMapGpxManager.setOverlays();
                    }
                }
                mMapGpxManager.importGpx(new MapGpxManager.GpxItem(newFile, newUri, null),
                        null, "*", true, false, getTrkGpxItems(1).size()==0, true);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the map file, cancels the UI timer, releases both receivers and the sensors, and
        // saves map position and GPS state. GPS is switched off only when neither recording nor
        // navigation is active, so those keep their location updates.
        super.onPause();
        mSharedPrefs.edit()
                .putString(getResources().getString(R.string.prefer_mapfile), mMapFile)
                .apply();
        if (mUiTimer != null) {
            mUiTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTrackingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNavigationReceiver);
        mSensorManager.unregisterListener(this);
        saveMapLocation();
        saveGps();
        saveGpsServices();
        if (mTrackFile == null && mNavigFile == null) {
            disableGps();
        }
    }

    @Override
    public void onBackPressed() {
        // An open help text is closed first, and the press goes no further.
        if (closeHelp()) {
            return;
        }
        setResult(RESULT_OK, getIntent());
        super.onBackPressed();
    }

    //------------------------------ Implement SensorEventListener ------------------------------

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned because the framework may reuse a SensorEvent's array for
            // later events.
            mGravity = event.values.clone();
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values.clone();
        }
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // getRotationMatrix returns false, for example in free fall; the previous azimuth is
            // then kept.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // orientation[0] is the azimuth in radians from -π to π; for example π/2 becomes
                // 90 degrees.
                mAzimuth = (float) Math.toDegrees(orientation[0]);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    //------------------------------ Implement TrackPointDialog.Listener ------------------------------
    @Override
    public void processTrackPoint(GpxViewer.TrkPoi trkPoi) {
        try {
            // Appends the point to the current recording file, which the menu only offers while
            // recording. IO and XML errors end in a toast.
            new GpxRecorder(MapActivity.this).addTrkPoi(trkPoi, mTrackFile, null);
            Log.d("MapActivity","Track point added to: " + mTrackFile);
        } catch (IOException | SAXException | ParserConfigurationException | TransformerException e) {
            Utils.toastNegative(MapActivity.this, mTrackFile + ": " + getResources().getString(R.string.message_gpx_error), e);
        }
    }

    //------------------------------ Implement TrackCheckingDialog.Listener ------------------------------
    @Override
    public void processTrackCheckingsButton() {
        // Clears every managed layer and resets the overlays, the progress bar and the profile
        // image.
        mMapGpxManager.clear();
        setBaseOverlays();
        mRouteProgressBar.setVisibility(View.GONE);
        mProfileImageView.setImageBitmap(null);
    }

    @Override
    public void processTrackCheckings(List<Integer> activeLayerIndexes) {
        // The chosen indexes refer to the layer list without the recording file, the same list the
        // dialog was shown.
        mMapGpxManager.processTrackCheckings(activeLayerIndexes, mMapGpxManager.getLayers(new String[]{mTrackFile}));
    }

    //------------------------------ Implement TrackSelectDialog.Listener ------------------------------

    @Override
    public void processTrackSelectButton(int requestCode) {
        // The empty-route button of the select dialog starts routing without a track; for
        // navigation it does nothing.
        if (requestCode == TRACK_REQUEST_EDIT) {
            callRouting(null);
        }
    }

    @Override
    public void processTrack(int requestCode, int index, Boolean obtainElevations) {
        // The index counts over the reversed list, e.g. layers [A, B, C] reversed give [C, B, A],
        // so index 0 selects C. The list is fetched with the same limit as when the dialog was
        // opened.
        if (requestCode == TRACK_REQUEST_EDIT) {
            List<MapGpxManager.LayerItem> importList = getTrkLayers(1);
            Collections.reverse(importList);
            MapGpxManager.LayerItem layerItem = importList.get(index);
            callRouting(layerItem);
        } else if (requestCode == TRACK_REQUEST_NAVIG) {
            List<MapGpxManager.GpxItem> importList = getTrkGpxItems(5);
            Collections.reverse(importList);
            MapGpxManager.GpxItem gpxItem = importList.get(index);
            startNavigation(gpxItem.gpxFile, gpxItem.gpxUri);
        }
    }

    //------------------------------ Implement GpxViewer.OnRouteProgressUpdateListener ------------------------------

    @Override
    public void onUpdateRouteProgress(String gpxFile, Integer color, int index, double total, double distance) {
        // Viewer progress is shown only while no navigation runs, so it never competes with the
        // service broadcasts.
        if (mNavigFile==null) {
            updateProgress(gpxFile, color, index, total, distance);
        }
    }

    @Override
    public void onDrawProfile(Bitmap bitmap) {
        // Shows the bitmap and makes the image visible even after hide layers set it to gone.
        mProfileImageView.setImageBitmap(bitmap);
        mProfileImageView.setVisibility(View.VISIBLE);
    }
}
