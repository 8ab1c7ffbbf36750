/*
 * Runs GPX navigation as a foreground service. Each start command reads the track as a file path
 * or a Uri and posts a low-importance notification that opens the map screen. It then hands that
 * notification's id, manager and builder to a GpxNavigator, which updates the same notification. A
 * failed start shows a toast and stops the service. onDestroy removes the notification and stops
 * the navigator.
 */
package com.lorlenor.trackwork.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.Utils;

import java.io.IOException;
import java.util.Random;

public class NavigationService extends Service {

    /**
     * Extra holding the GPX path; EXTRA_GPX_URI holds a Uri. Both are passed on, and a missing one
     * arrives as null.
     */
    public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";
    public static final String EXTRA_GPX_URI = "EXTRA_GPX_URI";

    private GpxNavigator mGpxNavigator;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes no intent, so there is no file to navigate.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        String gpxFile = intent.getStringExtra(EXTRA_GPX_FILE);
        Uri gpxUri = intent.getParcelableExtra(EXTRA_GPX_URI);

        // Tapping the notification opens the map activity. Android 12 and later require an
        // explicit mutability flag on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
            new Intent(this, Utils.getMapClass(this)),
            PendingIntent.FLAG_IMMUTABLE);

        Random rand = new Random();
        int notificationId = rand.nextInt();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android 8 (API 26); older versions use the builder
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = NavigationService.class.getSimpleName();
            String channelName = getResources().getString(R.string.label_navigation);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NavigationService.class.getSimpleName());
        notificationBuilder
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getText(R.string.label_navigation))
            .setChannelId(NavigationService.class.getSimpleName())
            .setSound(null)
            .setContentIntent(pendingIntent);
        // The service enters the foreground before the navigator is created, so it already runs in
        // the foreground while navigation is set up.
        startForeground(notificationId, notificationBuilder.build());

        try {
            mGpxNavigator = new GpxNavigator(this, notificationId, notificationManager, notificationBuilder);
            mGpxNavigator.startNavigation(gpxFile, gpxUri);
        } catch (IOException e) {
            Utils.toastNegative(this, gpxFile + ": " +
                getResources().getString(R.string.message_gpx_error), e);

            // A file or permission failure stops the service and returns START_NOT_STICKY so the
            // system does not restart it.
            stopSelf();
            return Service.START_NOT_STICKY;
        } catch (SecurityException e) {
            Utils.toastNegative(this, R.string.message_location_not_permitted, e);

            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Asks the system to restart the service if it is killed. Such a restart comes with a null
        // intent, which the first check turns into a stop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing true removes the notification along with the foreground state.
        stopForeground(true);
        // Null when the service stopped before the navigator was made.
        if (mGpxNavigator != null) {
            mGpxNavigator.stopNavigation();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

}
