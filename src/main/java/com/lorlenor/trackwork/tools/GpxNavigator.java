/*
 * Guides a user along a track parsed from a GPX file, acting as the GPS LocationListener.
 * startNavigation opens the file or content URI and starts text-to-speech. Once TTS is ready it
 * parses the stream with GpxViewer, whose post-runnable then registers for GPS updates. Each fix
 * in onLocationChanged finds the nearest track point across all tracks and tests whether the user
 * lies on the segment before or after it. It then reports through speakAndNotify (tone, speech and
 * a second notification) and broadcastAndNotify (local broadcast plus progress in the caller's
 * notification). mOnRoute and mLocationChangedCounter carry state between fixes, so on/off-route
 * messages are spoken only on change and reaching the finish ends navigation.
 */
package com.lorlenor.trackwork.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.osmdroid.util.GeoPoint;

public class GpxNavigator implements LocationListener {

    /**
     * Maneuver type codes held in a point's maneuverType. getDirection folds twelve of them into
     * STRAIGHT, RIGHT or LEFT; every other code maps to -1 and is never spoken as a turn.
     */
    public final static int NONE = 0;
    public final static int STRAIGHT = 1;
    public final static int SLIGHT_LEFT = 3;
    public final static int LEFT = 4;
    public final static int SHARP_LEFT = 5;
    public final static int SLIGHT_RIGHT = 6;
    public final static int RIGHT = 7;
    public final static int SHARP_RIGHT = 8;
    public final static int STAY_LEFT = 9;
    public final static int STAY_RIGHT = 10;
    public final static int STAY_STRAIGHT = 11;
    public final static int UTURN = 12;
    public final static int UTURN_LEFT = 13;
    public final static int UTURN_RIGHT = 14;
    public final static int EXIT_LEFT = 15;
    public final static int EXIT_RIGHT = 16;
    public final static int RAMP_LEFT = 17;
    public final static int RAMP_RIGHT = 18;
    public final static int RAMP_STRAIGHT = 19;
    public final static int MERGE_LEFT = 20;
    public final static int MERGE_RIGHT = 21;
    public final static int MERGE_STRAIGHT = 22;
    public final static int ENTERING = 23;
    public final static int DESTINATION = 24;
    public final static int DESTINATION_LEFT = 25;
    public final static int DESTINATION_RIGHT = 26;
    public final static int ROUNDABOUT1 = 27;
    public final static int ROUNDABOUT2 = 28;
    public final static int ROUNDABOUT3 = 29;
    public final static int ROUNDABOUT4 = 30;
    public final static int ROUNDABOUT5 = 31;
    public final static int ROUNDABOUT6 = 32;
    public final static int ROUNDABOUT7 = 33;
    public final static int ROUNDABOUT8 = 34;
    public final static int TRANSIT_TAKE = 35;
    public final static int TRANSIT_TRANSFER = 36;
    public final static int TRANSIT_ENTER = 37;
    public final static int TRANSIT_EXIT = 38;
    public final static int TRANSIT_REMAIN_ON = 39;
    public final static int BECOMES = 2;

    /**
     * The action and extra keys of the intent built in broadcastAndNotify. It is sent through
     * LocalBroadcastManager, so only receivers registered in this app's process get it.
     */
    public final static String NAVIGATION_ACTION = "com.lorlenor.trackwork.NAVIGATION_ACTION";
    public final static String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";
    public final static String EXTRA_ROUTE_TYPE = "EXTRA_ROUTE_TYPE";
    public final static String EXTRA_ROUTE_ON = "EXTRA_ROUTE_ON";
    public final static String EXTRA_TRK = "EXTRA_TRK";
    public final static String EXTRA_ALTITUDE = "EXTRA_ALTITUDE";
    public final static String EXTRA_SPEED = "EXTRA_SPEED";
    public final static String EXTRA_TIME = "EXTRA_TIME";
    public final static String EXTRA_TOTAL_TIME = "EXTRA_TOTAL_TIME";
    public final static String EXTRA_DISTANCE = "EXTRA_DISTANCE";
    public final static String EXTRA_TOTAL_DISTANCE = "EXTRA_TOTAL_DISTANCE";
    public final static String EXTRA_ASCENT = "EXTRA_ASCENT";
    public final static String EXTRA_TOTAL_ASCENT = "EXTRA_TOTAL_ASCENT";
    public final static String EXTRA_COLOR = "EXTRA_COLOR";

    /**
     * Values of the navigation-voice preference parsed in the constructor. NAVIG_BEEP_VOICE
     * enables both tone and speech. Any other number enables neither, yet speakAndNotify still
     * posts the second notification.
     */
    private final static int NAVIG_BEEP = 1;
    private final static int NAVIG_VOICE = 2;
    private final static int NAVIG_BEEP_VOICE = 3;

    /**
     * Passed to requestLocationUpdates as the minimum interval (converted to 3000 ms) and the
     * minimum movement between fixes.
     */
    private static final int ALERT_INTERVAL = 3; // seconds
    private static final int ALERT_DISTANCE = 10; // meters
    /**
     * DISTANCE_MAX1 is the 50 m radius for announcing waypoints and track points, and for the
     * finish. Both values are also the off-route thresholds checked on the first fix only.
     */
    private static final int DISTANCE_MAX1 = 50;
    private static final int DISTANCE_MAX2 = 500;
    /**
     * A fix counts as on a segment when the path via the fix is shorter than 1.3 times the
     * segment. Example: with a 100 m segment, legs of 60 m + 65 m = 125 m pass (limit 130 m), but
     * 70 m + 70 m = 140 m fail.
     */
    private static final double DISTANCE_FACTOR = 1.3; // maximal error in the GPX recording

    /**
     * Select the tone in speakAndNotify: a short beep for normal news, a longer ringback for
     * alerts.
     */
    private static final int BEEP_NORMAL = 1;
    private static final int BEEP_ALERT = 2;

    private Context mContext;
    private int mNotificationId;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    private LocationManager mLocationManager;
    private GpxViewer mGpxViewer;
    /**
     * Set as a side effect of getCurrTrkptIndex to the track holding the nearest point.
     * broadcastAndNotify uses it to pick the per-track totals and colour.
     */
    private int mCurrTrkIndex;
    /**
     * Nearest track point from the latest fix. speakAndNotify and broadcastAndNotify read its
     * distance, so both run only after onLocationChanged has set it.
     */
    private GpxViewer.TrkGeoPoint mCurrTrkpt;
    private TextToSpeech mTextToSpeech;
    /**
     * Stays null until TTS initialises successfully; until then speakAndNotify reads messages from
     * the default resources.
     */
    private Locale mTtsLocale;
    private int mNavigVoice;
    private String mGpxFile;

    /**
     * Counts handled fixes. A value of 1 selects the first-fix distance check, and more than 15 is
     * needed before the finish can trigger. -1 marks the finish as announced, and the next fix
     * then stops navigation.
     */
    private int mLocationChangedCounter;
    /**
     * Tri-state: null before the first on/off decision, so that decision is always spoken. After
     * that, only a change between true and false is spoken.
     */
    private Boolean mOnRoute;

    /**
     * A second notification with its own random id, separate from the caller's progress
     * notification, so messages and progress are shown side by side.
     */
    private int mSecondNotificationId;
    private NotificationCompat.Builder mSecondNotificationBuilder;
    private NotificationManager mSecondNotificationManager;

    /**
     * Keeps the caller's notification parts for route progress. It builds the second notification
     * on the "GpxNavigator" channel, which is created only on Android O and later, where channels
     * exist. Integer.parseInt throws NumberFormatException if the stored voice preference is not a
     * number.
     */
    public GpxNavigator(Context context, int notificationId, NotificationManager notificationManager,
                        NotificationCompat.Builder notificationBuilder) {
        mContext = context;
        mNotificationId = notificationId;
        mNotificationManager = notificationManager;
        mNotificationBuilder = notificationBuilder;

        Random rand = new Random();
        mSecondNotificationId = rand.nextInt();

        mSecondNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("GpxNavigator", mContext.getResources().getString(R.string.label_navigation),
                    NotificationManager.IMPORTANCE_LOW);
            mSecondNotificationManager.createNotificationChannel(mChannel);
        }
        mSecondNotificationBuilder = new NotificationCompat.Builder(mContext, "GpxNavigator");

        mSecondNotificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mContext.getText(R.string.label_navigation))
                .setChannelId("GpxNavigator")
                .setSound(null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mNavigVoice = Integer.parseInt(prefs.getString(mContext.getResources().getString(R.string.prefer_navigation_voice),
                mContext.getResources().getString(R.string.prefer_navigation_voice_default)));

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Linear scan over every point of every track, so each fix costs time proportional to the
     * total point count. The strict < keeps the first of equally near points. Returns the index
     * within that point's own track and sets mCurrTrkIndex to the track. Returns -1, leaving
     * mCurrTrkIndex unchanged, when no track has points.
     */
    private int getCurrTrkptIndex(Location location) {
        List<List<GpxViewer.TrkGeoPoint>> tracks = mGpxViewer.getTrkGeoPoints();
        GeoPoint point = new GeoPoint(location);
        Double currDist = null;
        Double dist;
        int trkptIndex = -1;

        for (int t = 0; t < tracks.size(); t++) {
            for (int tp = 0; tp < tracks.get(t).size(); tp++) {
                dist = point.distanceToAsDouble(tracks.get(t).get(tp));
                if (currDist == null || dist < currDist) {
                    currDist = dist;
                    trkptIndex = tp;
                    mCurrTrkIndex = t;
                }
            }
        }

        return trkptIndex;
    }

    /**
     * Same nearest-point scan over the track POIs; returns null when the list is empty, and the
     * earliest of equidistant POIs otherwise.
     */
    private GpxViewer.TrkPoi getCurrTrackPoint(Location location) {
        List<GpxViewer.TrkPoi> trkPois = mGpxViewer.getTrkPois();
        GeoPoint point = new GeoPoint(location);
        Double currDist = null;
        Double dist;
        GpxViewer.TrkPoi currTrackPoint = null;

        for (GpxViewer.TrkPoi tp : trkPois) {
            dist = point.distanceToAsDouble(new GeoPoint(tp.lat, tp.lon));
            if (currDist == null || dist < currDist) {
                currDist = dist;
                currTrackPoint = tp;
            }
        }

        return currTrackPoint;
    }

    /**
     * Same nearest-point scan over the waypoints; returns null when there are none.
     */
    private GpxViewer.TrkPoi getCurrWayPoint(Location location) {
        List<GpxViewer.TrkPoi> wayPoints = mGpxViewer.getWayPoints();
        GeoPoint point = new GeoPoint(location);
        Double currDist = null;
        Double dist;
        GpxViewer.TrkPoi currWayPoint = null;

        for (GpxViewer.TrkPoi wp : wayPoints) {
            dist = point.distanceToAsDouble(new GeoPoint(wp.lat, wp.lon));
            if (currDist == null || dist < currDist) {
                currDist = dist;
                currWayPoint = wp;
            }
        }

        return currWayPoint;
    }

    /**
     * arg1 is substituted into the message resource with String.format; alertType picks the tone.
     * The notification title also needs mCurrTrkpt to be set.
     */
    private void speakAndNotify(int stringId, String arg1, int alertType) {
        // beeping signal
        if (mNavigVoice == NAVIG_BEEP || mNavigVoice == NAVIG_BEEP_VOICE) {
            if (alertType == BEEP_NORMAL)
                Utils.playTone(ToneGenerator.TONE_CDMA_ONE_MIN_BEEP);
            else if (alertType == BEEP_ALERT)
                Utils.playTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
        }

        // navigation through Text-To-Speech
        if (mNavigVoice == NAVIG_VOICE || mNavigVoice == NAVIG_BEEP_VOICE) {
            Context context = mContext;
            // The TTS language can differ from the UI language, for example after the US fallback.
            // The spoken text is therefore read through a context configured with the TTS locale,
            // so the words match the voice.
            if (mTtsLocale != null) {
                // read the message from the resources of the TTS language
                Configuration overrideConf = new Configuration(this.mContext.getResources().getConfiguration());
                overrideConf.setLocale(mTtsLocale);
                context = mContext.createConfigurationContext(overrideConf);
            }
            String ttsMessage = context.getResources().getString(stringId);
            ttsMessage = String.format(Locale.getDefault(), ttsMessage, arg1);
            // QUEUE_FLUSH drops any utterance still queued, so the newest message is spoken at
            // once instead of after stale ones.
            mTextToSpeech.speak(ttsMessage, TextToSpeech.QUEUE_FLUSH, null, null);
        }

        // Distance along the track in kilometres with one decimal; for example, 12345 m becomes
        // "km 12.3 / ".
        String formatedDistance = String.format(Locale.getDefault(), "km %.1f / ",
                mCurrTrkpt.getDistance() * 0.001) ;
        // the distance on the route is not shown when being away from the route
        if (stringId == R.string.tts_you_are_more_than_x_meters_from_your_route) {
            formatedDistance = "";
        }
        // Title carries the distance and the current clock time (HH:mm), so the user can tell when
        // the last message arrived. The content text is formatted from the default-locale
        // resources, not the TTS ones.
        mSecondNotificationBuilder.setContentTitle(mContext.getResources().getString(R.string.label_navigation)
                + "  " + formatedDistance +
                new SimpleDateFormat("HH:mm").format(new Date()));
        mSecondNotificationBuilder.setContentText(String.format(Locale.getDefault(),
                mContext.getResources().getString(stringId), arg1));
        mSecondNotificationBuilder.setSound(null);
        mSecondNotificationManager.notify(mSecondNotificationId,
                mSecondNotificationBuilder.build());

    }

    /**
     * Reads mCurrTrkIndex and mCurrTrkpt as left by the latest fix. Every call broadcasts, but
     * only on-route calls update the caller's progress notification.
     */
    private void broadcastAndNotify(Location location, boolean onRoute) {
        // broadcast
        Intent intent = new Intent(NAVIGATION_ACTION);
        intent.putExtra(EXTRA_GPX_FILE, mGpxFile);
        intent.putExtra(EXTRA_ROUTE_TYPE, mGpxViewer.getRouteType(mCurrTrkIndex));
        intent.putExtra(EXTRA_ROUTE_ON, onRoute);
        intent.putExtra(EXTRA_TRK, mCurrTrkIndex);
        intent.putExtra(EXTRA_ALTITUDE, location.getAltitude());
        intent.putExtra(EXTRA_SPEED, location.getSpeed());
        // Time from the track's start, as EXTRA_DISTANCE and EXTRA_ASCENT are from its start.
        intent.putExtra(EXTRA_TIME, mCurrTrkpt.getTime() - mGpxViewer.getTrkGeoPoints().get(mCurrTrkIndex).get(0).getTime());
        intent.putExtra(EXTRA_TOTAL_TIME, mGpxViewer.getTotalOrCalculatedTime(mCurrTrkIndex));
        intent.putExtra(EXTRA_DISTANCE, mCurrTrkpt.getDistance());
        intent.putExtra(EXTRA_TOTAL_DISTANCE, mGpxViewer.getTotalDistance(mCurrTrkIndex));
        intent.putExtra(EXTRA_ASCENT, mCurrTrkpt.getAscent());
        intent.putExtra(EXTRA_TOTAL_ASCENT, mGpxViewer.getTotalAscent(mCurrTrkIndex));
        // The current track's colour, taken from the track properties at the same index as the
        // track points.
        int col = mGpxViewer.getTrkProperties().get(mCurrTrkIndex).color;
        intent.putExtra(EXTRA_COLOR, col);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // Off-route fixes skip this block, so the notification keeps its last on-route distance
        // and progress.
        if (onRoute) {
            mNotificationBuilder.setContentTitle(mContext.getResources().getString(R.string.label_navigation) + "  " +
                    String.format(Locale.getDefault(), "km %.1f", mCurrTrkpt.getDistance() * 0.001)
                    + " / " + String.format(Locale.getDefault(), "%.1f km",
                    mGpxViewer.getTotalDistance(mCurrTrkIndex) * 0.001));
            // Progress maximum is the track length in metres and the current value is the distance
            // covered, both truncated to int; for example, 12345.7 of 20000.2 becomes 12345/20000.
            mNotificationBuilder.setProgress((int) mGpxViewer.getTotalDistance(mCurrTrkIndex),
                    (int) mCurrTrkpt.getDistance(), false);
            mNotificationBuilder.setSound(null);
            mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
        }
    }

    public String getGpxFile() {
        return mGpxFile;
    }

    /**
     * The stream is opened synchronously, so a missing file or a denied URI throws to the caller
     * before anything starts. Parsing waits for the asynchronous TTS init. Returns true whenever
     * no exception is thrown, even if TTS later fails. The stream passes to GpxViewer on success
     * and is closed here on a TTS error.
     */
    public boolean startNavigation(String gpxFile, Uri gpxUri) throws IOException, SecurityException {
        mGpxFile = gpxFile;
        final InputStream inputStream;
        if (gpxUri == null) {
            inputStream = new FileInputStream(mGpxFile);
        } else {
            inputStream = mContext.getContentResolver().openInputStream(gpxUri);
        }

        mSecondNotificationManager.notify(mSecondNotificationId,
                mSecondNotificationBuilder.build());

        mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.ERROR) {
                    Utils.toastNegative(mContext, R.string.message_tts_error, null);
                    // The stream goes to no parser, so it is closed here.
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                        // nothing more to release
                    }
                } else {
                    // Slovak is used when the app_lang resource is "sk", otherwise US English. A
                    // negative setLanguage result means the language is missing or unsupported, so
                    // US is tried next. If that also fails, a toast is shown and navigation still
                    // goes on.
                    mTtsLocale = Locale.US;
                    if (mContext.getResources().getString(R.string.app_lang).equals("sk")) {
                        mTtsLocale = new Locale("sk", "SK");
                    }
                    int res = mTextToSpeech.setLanguage(mTtsLocale);
                    if (res < 0) {
                        mTtsLocale = Locale.US;
                        res = mTextToSpeech.setLanguage(mTtsLocale);
                        if (res < 0) {
                            Utils.toastNegative(mContext, R.string.message_tts_missing_language, null);
                        }
                    }

                    // GPS updates are requested only in the runnable set here, which runs after
                    // execute has handled the stream, so fixes start once the tracks are available
                    // to onLocationChanged.
                    mGpxViewer = new GpxViewer(mContext, null, null, null);
                    mGpxViewer.setPostRunnable(() -> {
                        // requestLocationUpdates throws SecurityException without location
                        // permission; that happens inside this callback, not in startNavigation.
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                ALERT_INTERVAL * 1000, ALERT_DISTANCE, GpxNavigator.this); // the last argument is the listener
                        Log.d("GpxNavigator", "startNavigation() gpxFile: " + mGpxFile);
                    }).execute(inputStream);
                }
            }
        });

        return true;
    }

    /**
     * Removes this listener and releases TTS. mTextToSpeech is null if startNavigation was never
     * called, hence the check.
     */
    public void stopNavigation() {
        mLocationManager.removeUpdates(this);
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Set to -1 after the finish announcement, so the next fix ends navigation instead of
        // repeating the message.
        if (mLocationChangedCounter == -1) {
            stopNavigation();
            return;
        }
        ++mLocationChangedCounter;

        GeoPoint point = new GeoPoint(location);
        int currTrkptIndex = getCurrTrkptIndex(location);
        // -1: the file has no track points, so there is no route to navigate on.
        if (currTrkptIndex == -1) {
            return;
        }
        List<GpxViewer.TrkGeoPoint> geoPoints = mGpxViewer.getTrkGeoPoints().get(mCurrTrkIndex);
        mCurrTrkpt = geoPoints.get(currTrkptIndex);

        // First fix only: 600 m from the nearest point reports "500", and 120 m reports "50". Both
        // return before mOnRoute is set, so it stays null.
        if (mLocationChangedCounter == 1) {
            if (mCurrTrkpt.distanceToAsDouble(point) > DISTANCE_MAX2) {
                // distance from your route - too long
                speakAndNotify(R.string.tts_you_are_more_than_x_meters_from_your_route, String.valueOf(DISTANCE_MAX2), BEEP_ALERT);
                broadcastAndNotify(location, false);
                return;
            } else if (mCurrTrkpt.distanceToAsDouble(point) > DISTANCE_MAX1) {
                // distance from your route - wrong route
                speakAndNotify(R.string.tts_you_are_more_than_x_meters_from_your_route, String.valueOf(DISTANCE_MAX1), BEEP_ALERT);
                broadcastAndNotify(location, false);
                return;
            }
        }

        // you are just before the finish
        if (mLocationChangedCounter > 15 && (currTrkptIndex == geoPoints.size() - 1) && mCurrTrkpt.distanceToAsDouble(point) < DISTANCE_MAX1) {
            // Needs at least 16 fixes and a position within 50 m of the current track's last
            // point, so a route starting near its own end does not finish at once.
            mLocationChangedCounter = -1; // stop an infinite digging into this case
            speakAndNotify(R.string.tts_you_are_just_before_the_finish, null, BEEP_NORMAL);
            broadcastAndNotify(location, true);
            return;
        }

        // Each flag tests the segment to a neighbouring point with the DISTANCE_FACTOR rule. The
        // first point has no previous segment and the last point has no next one, so only one side
        // can pass there.
        boolean prevOnRoute;
        boolean nextOnRoute;

        if (currTrkptIndex > 0) {
            GpxViewer.TrkGeoPoint prevTrkgeoPoint = geoPoints.get(currTrkptIndex - 1);
            prevOnRoute = mCurrTrkpt.distanceToAsDouble(point) + point.distanceToAsDouble(prevTrkgeoPoint) < mCurrTrkpt.distanceToAsDouble(prevTrkgeoPoint) * DISTANCE_FACTOR;
        } else {
            prevOnRoute = false;
        }
        if (currTrkptIndex < geoPoints.size() - 1) {
            GpxViewer.TrkGeoPoint nextTrkgeoPoint = geoPoints.get(currTrkptIndex + 1);
            nextOnRoute = mCurrTrkpt.distanceToAsDouble(point) + point.distanceToAsDouble(nextTrkgeoPoint) < mCurrTrkpt.distanceToAsDouble(nextTrkgeoPoint) * DISTANCE_FACTOR;
        } else {
            nextOnRoute = false;
        }

        // not on your route
        if (!prevOnRoute && !nextOnRoute) {
            // Speaks only on the first decision (null) or when switching from on route to off
            // route; later off-route fixes only broadcast.
            if (mOnRoute == null || mOnRoute) {
                // You are not on your route
                speakAndNotify(R.string.tts_you_are_not_on_your_route, null, BEEP_ALERT);
            }
            mOnRoute = false;
            broadcastAndNotify(location, false);
            return;
        }

        // on your route OK
        if (mOnRoute == null || !mOnRoute) {
            // Symmetric to the off-route case: the message is spoken only when entering the route
            // or on the first decision.
            speakAndNotify(R.string.tts_you_are_on_your_route, null, BEEP_NORMAL);
        }
        mOnRoute = true;

        // you are approaching TrkPoi point
        // WayPoints
        GpxViewer.TrkPoi currWayPoint = getCurrWayPoint(location);
        // Only the single nearest waypoint is examined. maneuverType >= 0 means it has not been
        // handled; -1 marks it done.
        if (currWayPoint != null && currWayPoint.maneuverType >= 0) {
            GeoPoint wayPointGeoPoint = new GeoPoint(currWayPoint.lat, currWayPoint.lon);
            double distance = wayPointGeoPoint.distanceToAsDouble(point);
            if (distance < DISTANCE_MAX1) {
                Integer directionStringId = null;
                // Codes that getDirection does not fold leave directionStringId null.
                if (getDirection(currWayPoint.maneuverType) == STRAIGHT) {
                    directionStringId = R.string.tts_after_x_meters_stay_straight;
                } else if (getDirection(currWayPoint.maneuverType) == RIGHT) {
                    directionStringId = R.string.tts_after_x_meters_turn_right;
                } else if (getDirection(currWayPoint.maneuverType) == LEFT) {
                    directionStringId = R.string.tts_after_x_meters_turn_left;
                }
                currWayPoint.maneuverType = -1; // do it once only : mark maneuverType as used
                // With no spoken direction the waypoint is still marked used, and the flow falls
                // through to the track-point check.
                if (directionStringId != null) {
                    speakAndNotify(directionStringId, String.valueOf(DISTANCE_MAX1), BEEP_ALERT);
                    broadcastAndNotify(location, true);
                    return;
                }
            }
        }

        // Like waypoints, the nearest track POI is announced once by name within 50 m and then
        // marked used.
        GpxViewer.TrkPoi currTrackPoint = getCurrTrackPoint(location);
        if (currTrackPoint != null && currTrackPoint.trkpt > 0 && currTrackPoint.maneuverType >= 0) { // do not read 'start'
            GeoPoint trackPointGeoPoint = new GeoPoint(currTrackPoint.lat, currTrackPoint.lon);
            double distance = trackPointGeoPoint.distanceToAsDouble(point);
            if (distance < DISTANCE_MAX1) {
                currTrackPoint.maneuverType = -1; // do it once only : mark maneuverType as used
                speakAndNotify(R.string.tts_you_are_approaching_track_point_x,
                        currTrackPoint.name, BEEP_NORMAL);
                broadcastAndNotify(location, true);
                return;
            }
        }

        // you are on your route
        broadcastAndNotify(location, true);
    }

    /**
     * Provider status and enable/disable events have no effect on navigation, so these callbacks
     * are empty.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Example: SLIGHT_LEFT (3) folds to LEFT and gives "LEFT"; UTURN (12) folds to -1 and gives an
     * empty string.
     */
    public static String getTextDirection(int maneuverType) {
        if (getDirection(maneuverType) == STRAIGHT) {
            return "STRAIGHT";
        } else if (getDirection(maneuverType) == RIGHT) {
            return "RIGHT";
        } else if (getDirection(maneuverType) == LEFT) {
            return "LEFT";
        }
        return "";
    }

    /**
     * Case-insensitive through toUpperCase in the default locale; accepts full words or the
     * letters S, R and L. Anything else returns -1, the same marker onLocationChanged treats as
     * handled, so such points are never announced. A null argument throws NullPointerException.
     */
    public static int getManeuverType(String textDirection) {
        if (textDirection.toUpperCase().equals("STRAIGHT")) {
            return STRAIGHT;
        } else if (textDirection.toUpperCase().equals("S")) {
            return STRAIGHT;
        } else if (textDirection.toUpperCase().equals("RIGHT")) {
            return RIGHT;
        } else if (textDirection.toUpperCase().equals("R")) {
            return RIGHT;
        } else if (textDirection.toUpperCase().equals("LEFT")) {
            return LEFT;
        } else if (textDirection.toUpperCase().equals("L")) {
            return LEFT;
        }
        return -1;
    }

    /**
     * Example: EXIT_RIGHT (16) returns RIGHT (7), and STAY_STRAIGHT (11) returns STRAIGHT (1).
     * U-turns, ramps, merges, roundabouts, transit and destination codes return -1.
     */
    public static int getDirection(int maneuverType) {
        if (maneuverType == STRAIGHT) {
            return STRAIGHT;
        } else if (maneuverType == STAY_STRAIGHT) {
            return STRAIGHT;
        } else if (maneuverType == RIGHT) {
            return RIGHT;
        } else if (maneuverType == SLIGHT_RIGHT) {
            return RIGHT;
        } else if (maneuverType == SHARP_RIGHT) {
            return RIGHT;
        } else if (maneuverType == STAY_RIGHT) {
            return RIGHT;
        } else if (maneuverType == EXIT_RIGHT) {
            return RIGHT;
        } else if (maneuverType == LEFT) {
            return LEFT;
        } else if (maneuverType == SLIGHT_LEFT) {
            return LEFT;
        } else if (maneuverType == SHARP_LEFT) {
            return LEFT;
        } else if (maneuverType == STAY_LEFT) {
            return LEFT;
        } else if (maneuverType == EXIT_LEFT) {
            return LEFT;
        }
        return -1;
    }

 }
