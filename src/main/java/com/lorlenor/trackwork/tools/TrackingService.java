/*
 * Records a GPS track into a GPX file from a foreground service. Each start command reads the file
 * path, an altitude correction (0 when absent) and an optional live-track URL. It posts a
 * low-importance notification that opens the map screen and gives that notification's id, manager
 * and builder to a GpxRecorder, so recording updates the same notification. XML, file or
 * permission errors show a toast and stop the service.
 */
package com.lorlenor.trackwork.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.Utils;

import java.io.IOException;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class TrackingService extends Service {

    public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";
    public static final String EXTRA_ALTITUDE_CORRECTION = "EXTRA_ALTITUDE_CORRECTION";
    public static final String EXTRA_LIVE_TRACK_URL = "EXTRA_LIVE_TRACK_URL";

    private GpxRecorder mGpxRecorder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes no intent, so there is no file to record into.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        String gpxFile = intent.getStringExtra(EXTRA_GPX_FILE);
        double altitudeCorrection = intent.getDoubleExtra(EXTRA_ALTITUDE_CORRECTION, 0);
        // Null when the extra is missing; it is passed on unchanged.
        String liveTrackUrl = intent.getStringExtra(EXTRA_LIVE_TRACK_URL);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
            new Intent(this, Utils.getMapClass(this)),
            PendingIntent.FLAG_IMMUTABLE);

        Random rand = new Random();
        int notificationId = rand.nextInt();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel id literal appears three times here, and all three must match for
            // the notification to use this channel.
            String channelId = "TrekingService";
            String channelName = getResources().getString(R.string.label_tracking);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "TrekingService");
        notificationBuilder
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getText(R.string.label_tracking))
            .setChannelId("TrekingService")
            .setSound(null)
            .setContentIntent(pendingIntent);
        // The service enters the foreground before the recorder is created or tracking starts.
        startForeground(notificationId, notificationBuilder.build());

        try {
            mGpxRecorder = new GpxRecorder(this, notificationId, notificationManager, notificationBuilder);
            // createTrack runs first and startTracking is called on the object it returns, so a
            // failure while creating the track stops before tracking begins.
            mGpxRecorder.createTrack(gpxFile, null)
                .startTracking(gpxFile, altitudeCorrection, liveTrackUrl);
        } catch (ParserConfigurationException | TransformerException | IOException e) {
            Utils.toastNegative(this, gpxFile + ": " +
                getResources().getString(R.string.message_gpx_error), e);

            stopSelf();
            return Service.START_NOT_STICKY;
        } catch (SecurityException e) {
            Utils.toastNegative(this, R.string.message_location_not_permitted, e);

            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // A restart after the system kills the service comes with a null intent, which the first
        // check turns into a stop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing true removes the notification along with the foreground state.
        stopForeground(true);
        // Null when the recorder constructor threw or no intent came.
        if (mGpxRecorder != null) {
            mGpxRecorder.stopTracking();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
