/*
 * Downloads a map file from a URL on a worker thread and shows progress in a status notification
 * and through a listener. When the target path ends in ".zip", it also unpacks the archive.
 * onPreExecute posts the notification whose id, manager and builder every later update reuses, so
 * it must run first, and AsyncProcess.execute calls it first. The worker fills mMapFileLength,
 * mProgressCounter and mState, and each progress update carries all three to the main thread. On
 * success the path switches to the newest ".map" in the zip's folder; on failure or cancel,
 * partial files are deleted.
 */
package com.lorlenor.trackwork.tools;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

public class MapDownloader extends AsyncProcess<Void, Integer, Exception> {

    /**
     * Milliseconds to pause before some notification updates; cancel(), onProgressUpdate and
     * onPostExecute block their own thread for this long.
     */
    public static final long DELAY_FOR_NOTIFICATION = 500;

    private Activity mActivity;

    private FileDownloader.Listener mListener;

    private String mUrl;
    /**
     * Target path of the download; after a successful unzip it points at the extracted ".map"
     * file, which onPostExecute checks for "layer".
     */
    private String mMapFile;

    private boolean mIsRunning;

    /**
     * Maximum for the progress bar: the remote length while downloading, then an estimate of the
     * unpacked size.
     */
    private int mMapFileLength;
    private int mProgressCounter;

    /**
     * Phase sent with each update: 0 downloading, 1 unzip starting, 2 unzipping. The catch and
     * finally blocks use a nonzero value to also delete the ".map".
     */
    private int mState;

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    private int mNotificationId;

    public MapDownloader(Activity activity, final FileDownloader.Listener listener, String url,
                         String mapFile) {
        mActivity = activity;
        mListener = listener;
        mUrl = url;
        mMapFile = mapFile;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Sets the flag the worker polls. AsyncProcess then skips onPostExecute, so the canceled title
     * set here is the last notification update. If the task has already ended, the notification is
     * left as it is.
     */
    public void cancel() {
        cancel(true);
        if (mIsRunning) {
            Utils.sleep(DELAY_FOR_NOTIFICATION);
            mNotificationBuilder
                .setContentTitle(mActivity.getResources().getString(R.string.message_download_canceled))
                .setSound(null);
            mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mNotificationId = new Random().nextInt();

        mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = MapDownloader.class.getSimpleName();
            String channelName = mActivity.getResources().getString(R.string.label_download_map);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationBuilder = new NotificationCompat.Builder(mActivity, MapDownloader.class.getSimpleName());
        mNotificationBuilder
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(mActivity.getText(R.string.label_download_map))
            .setChannelId(MapDownloader.class.getSimpleName())
            .setSound(null);
        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
    }

    @Override
    protected Exception doInBackground(Void v) {
        mIsRunning = true;

        try {
            mMapFileLength = Utils.getUrlFileLength(mUrl);

            // The copy polls isCancelled, so a cancel stops it and leads to the finally block.
            Utils.copyUrlFile(mUrl, mMapFile, 100, this::publishProgress, this::isCancelled);

            if (mMapFile.endsWith(".zip") && !isCancelled()) {
                File mapFileZip = new File(mMapFile);

                // UnZip file
                mState++;
                // Calls the no-argument overload, which Java picks over the varargs one. The
                // counter advances and the "UnZip..." phase (state 1) is shown.
                publishProgress();
                // Unzip progress is measured against 1.3 times the archive size. For example, a
                // 10,000,000-byte zip gives a maximum of 13,000,000, and the counter restarts at
                // 0.
                mMapFileLength = (int) (mapFileZip.length() * 1.3);
                mProgressCounter = 0;

                mState++;
                Utils.unzipFile(mapFileZip, mapFileZip.getParentFile(), 100,
                    this::publishProgress, this::isCancelled);

                // A cancelled unzip leaves mMapFile on the zip, so finally removes only this
                // download and no older map.
                if (isCancelled()) return null;

                // The most recently modified ".map" in the archive's folder is taken as the
                // unpacked map.
                File mapFile = Utils.getLastModifiedFileOrDir(mapFileZip.getParentFile(), ".map");
                mMapFile = mapFile.getPath();
                mapFileZip.delete();
            }
        } catch (IOException e) {
            // Removes the partial archive and, once unzipping has begun, a ".map" with the same
            // base name, so no half-written file stays behind and an older map outlives a failed
            // download.
            new File(mMapFile).delete();
            if (mState > 0) new File(mMapFile.replace(".zip", ".map")).delete();

            return e;
        } finally {
            // Runs after the catch's return as well. A cancel during the copy deletes the partial
            // download here.
            if (isCancelled()) {
                new File(mMapFile).delete();
                if (mState > 0) new File(mMapFile.replace(".zip", ".map")).delete();
            }

            mIsRunning = false;
        }

        return null;
    }

    /**
     * Each call counts a fixed 102,400 bytes rather than a measured amount. For example, a
     * 1,024,000-byte file shows 50.0% after five calls.
     */
    private void publishProgress() {
        mProgressCounter += 102400;
        publishProgress(mMapFileLength, mProgressCounter, mState);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        String message = "";
        String percent = "";

        // A length of zero or less leaves the percent empty. Shown values of 99.x and any counter
        // past the maximum both display as 100.0%, since the fixed steps can overshoot the total.
        if (progress[0] > 0) {
            percent = String.format(Locale.getDefault(), "%.1f%%",
                progress[1] * 100F / progress[0]);

            if (percent.startsWith("99") || progress[1] > progress[0]) {
                percent = String.format(Locale.getDefault(), "%.1f%%", 100F);
            }
        }

        // The state travels with the update, since the worker may have moved on meanwhile.
        if (progress[2] == 0) {
            message = percent;
        } else if (progress[2] == 1) {
            Utils.sleep(DELAY_FOR_NOTIFICATION);
            message = "UnZip...";
        } else if (progress[2] == 2) {
            message = "UnZip " + percent;
        }

        mNotificationBuilder
            .setContentText(message)
            .setProgress(progress[0], progress[1], false)
            .setSound(null);
        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());

        mListener.updateProgress(progress[0], progress[1]);
    }

    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);

        Utils.sleep(DELAY_FOR_NOTIFICATION);

        if (e == null) {
            String toastSuccess = mActivity.getResources().getString(R.string.message_download_map_success);
            // Any final path containing "layer" picks the layer wording.
            if (mMapFile.contains("layer")) {
                toastSuccess = mActivity.getResources().getString(R.string.message_download_layer_success);
            }

            mNotificationBuilder
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(toastSuccess)
                .setContentText(mState == 0 ? String.format(Locale.getDefault(), "%.1f%%", 100F) : "UnZip 100%")
                .setProgress(mMapFileLength, mMapFileLength, false);
            mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());

            Utils.playNotification(mActivity);

            mListener.updateProgress(100, 100);
            mListener.onSuccess(toastSuccess);
        } else {
            String toastError = mActivity.getResources().getString(R.string.message_download_error);
            // Utils.WriteException gets the write-error text and any other exception gets the
            // generic text; the exception is logged either way.
            if (e instanceof Utils.WriteException) {
                toastError = mActivity.getResources().getString(R.string.message_download_write_error);
            }

            Log.e(MapDownloader.class.getSimpleName(), toastError, e);

            mNotificationBuilder
                .setSmallIcon(R.drawable.ic_alert)
                .setContentTitle(toastError);
            mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());

            Utils.playNotification(mActivity);

            mListener.onError(toastError);
        }
    }

}
