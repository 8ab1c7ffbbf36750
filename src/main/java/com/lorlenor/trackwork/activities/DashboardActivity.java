/*
 * Shows a live dashboard of altitude, speed, distance, time and ascent, plus the distance, time
 * and ascent left to a route finish. Values arrive through two local broadcasts, one for tracking
 * and one for navigation, which overwrite nullable fields; showTrackingValues or
 * showNavigationValues then formats them into text views. The units, metric or imperial, come from
 * preferences. When the intent carries a GPX file path, a GpxViewer task fills the same tracking
 * fields from its post-run callback. A timer reads the last GPS fix every few seconds on the UI
 * thread to update current speed, and onDestroy cancels the timer and unregisters both receivers.
 */
package com.lorlenor.trackwork.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardActivity extends ActivityBase {

   public static final String EXTRA_ALTITUDE = "EXTRA_ALTITUDE";
   public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";

   /**
    * Seconds between speed updates; it is multiplied by 1000 when scheduling because Timer periods
    * are in milliseconds.
    */
   private static final int SPEED_MEASUREMENT_INTERVAL = 3; // s

   private LocationManager mLocationManager;
   private BroadcastReceiver mTrackingReceiver;
   private BroadcastReceiver mNavigationReceiver;

   private TextView mAltitudeTextView;
   private TextView mMaxAltitudeTextView;
   private TextView mSpeedTextView;
   private TextView mAvgSpeedTextView;
   private TextView mMaxSpeedTextView;
   private TextView mDistanceTextView;
   private TextView mTotalTimeTextView;
   private TextView mAscentTextView;

   private TextView mFinishTitleTextView;
   private TextView mFinishDistanceTextView;
   private TextView mFinishTimeTextView;
   private TextView mFinishAscentTextView;

   /**
    * Boxed so that null means no value has arrived yet, and the show methods skip any null field.
    * mAltitude is set in onCreate from the intent, defaulting to 0, so only the other five start
    * out null.
    */
   private Double mAltitude;
   private Double mMaxAltitude;
   private Double mMaxSpeed;
   private Double mDistance;
   private Long mTotalTime;
   private Double mAscent;

   /**
    * Filled only by the navigation receiver and shown only by showNavigationValues.
    */
   private String mRouteType;
   private Double mFinishDistance;
   private Long mFinishTime;
   private Double mFinishAscent;

   /**
    * Picks the finish title colour and whether the finish values are redrawn.
    */
   private boolean mRouteOn;

   /**
    * The show methods compare against "UNITS_METRIC" only, so any other value is formatted as
    * imperial.
    */
   private String mUnits;

   private Timer mSpeedMeasurementTimer;

   /**
    * Fix from the previous timer tick; null until the first tick finds a location.
    */
   private GpxViewer.TrkGeoPoint mPrevTrkGeoPoint;


   /**
    * Rounds to whole units, for example 1234.6 m gives "1235 m". Ascent is also displayed through
    * this method.
    */
   public static void showAltitude(double altitude, TextView vAltitudeTextView, String units) {
      if (units.equals("UNITS_METRIC")) {
         vAltitudeTextView.setText(String.format(Locale.getDefault(), "%.0f m", altitude));
      } else {
         vAltitudeTextView.setText(String.format(Locale.getDefault(), "%.0f ft", GpsUtils.mToFt(altitude)));
      }
   }


   /**
    * Average speed, with distance in metres and pastTime in milliseconds. It returns null on zero
    * time, so nothing is divided by zero and the view keeps its old text. For example, 5000 m over
    * 1,800,000 ms is 1800 s, which is 2.78 m/s or 10.0 km/h.
    */
   public static Double showSpeed(double distance, long pastTime, TextView vAvgSpeedTextView, String units) {
      if (pastTime == 0)
         return null;

      double speedMetersPerSec = distance / (pastTime * 0.001);
      double speedKph = speedMetersPerSec * 3.6;
      double speedValue;

      // For imperial, kph * 1e3 is metres per hour, handed to the same mToMi conversion that
      // showDistance applies to metres.
      if (units.equals("UNITS_METRIC"))
         speedValue = speedKph;
      else
         speedValue = GpsUtils.mToMi(speedKph * 1e3);

      vAvgSpeedTextView.setText(String.format(Locale.getDefault(), "%.1f", speedValue));

      return speedMetersPerSec;
   }


   /**
    * Current speed, in metres per second. Readings below 1 km/h or 1 mph display as 0. Below 10
    * the value gets one decimal and above it none, so 2.5 m/s shows "9.0" and 3 m/s (10.8 km/h)
    * shows "11".
    */
   public static void showSpeed(double speedMetersPerSec, TextView vSpeedTextView, String units) {
      double speedKph = speedMetersPerSec * 3.6;
      double speedValue;

      if (units.equals("UNITS_METRIC"))
         speedValue = speedKph;
      else
         speedValue = GpsUtils.mToMi(speedKph * 1e3);

      if (speedValue < 1)
         speedValue = 0;

      String formatStr;
      if (speedValue < 10)
         formatStr = "%.1f";
      else
         formatStr = "%.0f";

      vSpeedTextView.setText(String.format(Locale.getDefault(), formatStr, speedValue));
   }


   public static void showMaxSpeed(double maxSpeed, TextView vMaxSpeedTextView, String units) {
      // A zero maximum leaves the view's previous text untouched.
      if (maxSpeed == 0)
         return;

      double maxSpeedKph = maxSpeed * 3.6;
      double maxSpeedValue;

      if (units.equals("UNITS_METRIC"))
         maxSpeedValue = maxSpeedKph;
      else
         maxSpeedValue = GpsUtils.mToMi(maxSpeedKph * 1e3);

      vMaxSpeedTextView.setText(String.format(Locale.getDefault(), "%.1f", maxSpeedValue));
   }


   /**
    * Takes metres and shows one decimal, so 12345 m in metric gives "12.3 km".
    */
   public static void showDistance(double distance, TextView vDistanceTextView, String units) {

      if (units.equals("UNITS_METRIC"))
         vDistanceTextView.setText(String.format(Locale.getDefault(), "%.1f km", distance * 0.001));
      else
         vDistanceTextView.setText(String.format(Locale.getDefault(), "%.1f mi", GpsUtils.mToMi(distance)));
   }


   /**
    * totalTime is the same millisecond value that showSpeed divides by.
    */
   public static void showTotalTime(long totalTime, TextView vTotalTimeTextView) {
      vTotalTimeTextView.setText(Utils.getHoursMinsString(totalTime));
   }


   /**
    * Each view is redrawn only when the fields it needs are non-null, so partial data leaves the
    * other views as they were.
    */
   private void showTrackingValues() {
      if (null != mAltitude) {
         showAltitude(mAltitude, mAltitudeTextView, mUnits);
      }

      // Shows the larger of the current altitude and the recorded maximum, so a new high appears
      // before the source's maximum catches up.
      if (null != mAltitude && null != mMaxAltitude) {
         double currentMaxAltitude;
         if (mAltitude < mMaxAltitude)
            currentMaxAltitude = mMaxAltitude;
         else
            currentMaxAltitude = mAltitude;

         showAltitude(currentMaxAltitude, mMaxAltitudeTextView, mUnits);
      }

      // The average feeds the max-speed step, so max speed is shown only once distance and a
      // non-zero total time exist.
      Double averageSpeedMetersPerSec = null;
      if (null != mDistance && null != mTotalTime) {
         averageSpeedMetersPerSec = showSpeed(mDistance, mTotalTime, mAvgSpeedTextView, mUnits);
      }

      Double maxSpeedMetersPerSec;
      // Shows the larger of the average and the recorded maximum. For example, an average of 3 m/s
      // with a max of 2.5 m/s displays 3 m/s.
      if (null != averageSpeedMetersPerSec && null != mMaxSpeed) {
         if (averageSpeedMetersPerSec < mMaxSpeed)
            maxSpeedMetersPerSec = mMaxSpeed;
         else
            maxSpeedMetersPerSec = averageSpeedMetersPerSec;
         showMaxSpeed(maxSpeedMetersPerSec, mMaxSpeedTextView, mUnits);
      }

      if (null != mDistance) {
         showDistance(mDistance, mDistanceTextView, mUnits);
      }

      if (null != mTotalTime) {
         showTotalTime(mTotalTime, mTotalTimeTextView);
      }

      if (null != mAscent) {
         showAltitude(mAscent, mAscentTextView, mUnits);
      }
   }


   private void showNavigationValues() {
      String routeTypeName = Utils.getRouteTypeName(this, mRouteType);
      String title = routeTypeName + " -> " + "FINISH";
      mFinishTitleTextView.setText(title);

      // Altitude is drawn here only while mMaxAltitude is still null, meaning no tracking
      // broadcast or GPX result has arrived. Once it has, showTrackingValues already draws it.
      if (null != mAltitude && null == mMaxAltitude) {
         showAltitude(mAltitude, mAltitudeTextView, mUnits);
      }

      // When the route is off, the title turns red and the finish views keep whatever they last
      // showed.
      if (mRouteOn) {
         mFinishTitleTextView.setBackgroundResource(R.color.olive_dark);

         if (null != mFinishDistance) {
            showDistance(mFinishDistance, mFinishDistanceTextView, mUnits);
         }

         if (null != mFinishTime) {
            showTotalTime(mFinishTime, mFinishTimeTextView);
         }

         if (null != mFinishAscent) {
            showAltitude(mFinishAscent, mFinishAscentTextView, mUnits);
         }
      } else {
         mFinishTitleTextView.setBackgroundResource(R.color.red_plus);
      }
   }


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_dashboard);

      // keep screen on
      String preferKey = getResources().getString(R.string.prefer_sleep);
      // The preference defaults to true, so the screen is kept on only when sleeping is explicitly
      // disabled.
      boolean preferSleepScreen = mSharedPrefs.getBoolean(preferKey, true);
      if (!preferSleepScreen) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      ActionBar actionBar = getSupportActionBar();
      actionBar.setTitle(R.string.app_name);

      mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

      mAltitudeTextView = findViewById(R.id.altitudeTextView);
      mMaxAltitudeTextView = findViewById(R.id.maxAltitudeTextView);
      mSpeedTextView = findViewById(R.id.speedTextView);
      mAvgSpeedTextView = findViewById(R.id.avgSpeedTextView);
      mMaxSpeedTextView = findViewById(R.id.maxSpeedTextView);
      mDistanceTextView = findViewById(R.id.distanceTextView);
      mTotalTimeTextView = findViewById(R.id.totalTimeTextView);
      mAscentTextView = findViewById(R.id.ascentTextView);
      mFinishTitleTextView = findViewById(R.id.finishTitleTextView);
      mFinishDistanceTextView = findViewById(R.id.finishDistanceTextView);
      mFinishTimeTextView = findViewById(R.id.finishTimeTextView);
      mFinishAscentTextView = findViewById(R.id.finishAscentTextView);

      // default mUnits from preferences
      preferKey = getResources().getString(R.string.prefer_units);
      mUnits = mSharedPrefs.getString(preferKey, "UNITS_METRIC");
      // Only "UNITS_IMPER" relabels the three speed units to mph; otherwise the labels stay as the
      // layout defines them.
      if (mUnits.equals("UNITS_IMPER")) {
         TextView avgSpeedLabelTextView = findViewById(R.id.avgSpeedLabelTextView);
         avgSpeedLabelTextView.setText("mph");

         TextView speedLabelTextView = findViewById(R.id.speedLabelTextView);
         speedLabelTextView.setText("mph");

         TextView maxSpeedLabelTextView = findViewById(R.id.maxSpeedLabelTextView);
         maxSpeedLabelTextView.setText("mph");
      }

      mAltitude = getIntent().getDoubleExtra(EXTRA_ALTITUDE, 0);

      String gpxFile = getIntent().getStringExtra(EXTRA_GPX_FILE);
      // A GPX path in the intent means a recorded track is analysed instead of, or before, live
      // values arrive.
      boolean computeGpxAnalysis = (gpxFile != null);
      if (computeGpxAnalysis) {

         FileInputStream fi;
         try {
            fi = new FileInputStream(gpxFile);
         } catch (IOException e) {
            // Returning here ends onCreate early, so neither broadcast receiver nor the speed
            // timer is set up for this instance.
            Utils.toastNegative(this, gpxFile + ": " + getResources().getString(R.string.message_gpx_error), e);
            return;
         }

         GpxViewer task = new GpxViewer(this, null, null, Utils.extractFilenameWoExt(gpxFile));
         // Runs when the task completes. Every getter is called with index 0, and the redraw
         // follows so the parsed totals appear.
         task.setPostRunnable(() -> {

            mMaxAltitude = task.getMaxAltitude(0);
            mMaxSpeed = task.getMaxSpeed(0);
            mDistance = task.getTotalDistance(0);
            mTotalTime = task.getTotalTime(0);
            mAscent = task.getTotalAscent(0);

            showTrackingValues();
         });
         task.execute(fi);
      }

      // Each broadcast overwrites all six tracking fields, and a missing extra becomes 0, so after
      // the first one none of them is null.
      mTrackingReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {

            mAltitude = intent.getDoubleExtra("EXTRA_ALTITUDE", 0.0d);
            mMaxAltitude = intent.getDoubleExtra("EXTRA_MAX_ALTITUDE", 0.0d);
            mMaxSpeed = intent.getDoubleExtra("EXTRA_MAX_SPEED", 0.0d);
            mDistance = intent.getDoubleExtra("EXTRA_DISTANCE", 0.0d);
            mTotalTime = intent.getLongExtra("EXTRA_TOTAL_TIME", 0);
            mAscent = intent.getDoubleExtra("EXTRA_ASCENT", 0.0d);

            showTrackingValues();
         }
      };
      // LocalBroadcastManager delivers only broadcasts sent inside this app's process with this
      // action.
      LocalBroadcastManager.getInstance(this).registerReceiver(
              mTrackingReceiver,
              new IntentFilter(
                      "com.lorlenor.trackwork.TRACKING_ACTION"));

      // The intent carries totals and progress measured from the start; the remaining amounts are
      // derived below.
      mNavigationReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            mRouteType = intent.getStringExtra("EXTRA_ROUTE_TYPE");
            mRouteOn = intent.getBooleanExtra("EXTRA_ROUTE_ON", false);

            long timeFromStart = intent.getLongExtra("EXTRA_TIME", 0);
            long totalTimeFromStart = intent.getLongExtra("EXTRA_TOTAL_TIME", 0);
            double distanceFromStart = intent.getDoubleExtra("EXTRA_DISTANCE", 0);
            double totalDistanceFromStart = intent.getDoubleExtra("EXTRA_TOTAL_DISTANCE", 0);
            double ascentFromStart = intent.getDoubleExtra("EXTRA_ASCENT", 0);
            double totalAscentFromStart = intent.getDoubleExtra("EXTRA_TOTAL_ASCENT", 0);

            // convert the values from start to the values from now to finish
            mFinishTime = totalTimeFromStart - timeFromStart;
            // For example, a total of 10000 m with 4000 m covered leaves 6000 m to the finish;
            // time and ascent are derived the same way.
            mFinishDistance = totalDistanceFromStart - distanceFromStart;
            mFinishAscent = totalAscentFromStart - ascentFromStart;

            showNavigationValues();
         }
      };
      LocalBroadcastManager.getInstance(this).registerReceiver(
              mNavigationReceiver,
              new IntentFilter(
                      "com.lorlenor.trackwork.NAVIGATION_ACTION"));

      // The timer is created only when the location service was obtained, and onDestroy checks for
      // that.
      if (mLocationManager != null) {
         // must be run from thread with Looper
         TimerTask displaySpeedTask = new TimerTask() {
            @Override
            public void run() {
               runOnUiThread(() -> {
                  Location lastKnownLocation;
                  try {
                     // A tick with no GPS fix or no location permission does nothing and leaves
                     // mPrevTrkGeoPoint unchanged.
                     lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                     if (lastKnownLocation == null)
                        return;
                  } catch (SecurityException e) {
                     return;
                  }

                  GpxViewer.TrkGeoPoint currentTrkGeoPoint = new GpxViewer.TrkGeoPoint(
                          lastKnownLocation,
                          0
                  );

                  // The first fix is only stored, so speed appears from the second tick on. The
                  // value displayed is the fix's own reported speed in metres per second.
                  if (null != mPrevTrkGeoPoint) {
                     double calcDistance = currentTrkGeoPoint.distanceToAsDouble(mPrevTrkGeoPoint);
                     long calcMsTime = currentTrkGeoPoint.getTime() - mPrevTrkGeoPoint.getTime();
                     double locSpeed = lastKnownLocation.getSpeed();
                     showSpeed(locSpeed, mSpeedTextView, mUnits);
                  }

                  // Kept for the next tick's comparison.
                  mPrevTrkGeoPoint = currentTrkGeoPoint;
               });
            }
         };
         mSpeedMeasurementTimer = new Timer();
         // The first run is immediate, then one follows every 3000 ms on the timer's own thread,
         // which hands the work to the UI thread.
         mSpeedMeasurementTimer.schedule(displaySpeedTask, 0L, SPEED_MEASUREMENT_INTERVAL * 1000);
      }
   }


   @Override
   protected void onDestroy() {
      super.onDestroy();

      if (mSpeedMeasurementTimer != null) {
         // Stops further ticks from touching views after the activity is gone.
         mSpeedMeasurementTimer.cancel();
      }

      try {
         // The catch swallows IllegalArgumentException, so a failure on either call does not crash
         // teardown.
         LocalBroadcastManager.getInstance(this).unregisterReceiver(mTrackingReceiver);
         LocalBroadcastManager.getInstance(this).unregisterReceiver(mNavigationReceiver);
      } catch (IllegalArgumentException e) {
         // receiver was not registered
      }
   }

}
