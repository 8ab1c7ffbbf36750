/*
 * Downloads a URL into a local file as an AsyncProcess and reports progress and the outcome
 * through its nested Listener, which FileCopier and FileZipper also use. doInBackground first asks
 * Utils for the remote length to use as the progress total. It then streams the URL into
 * mDownloadFile with this object's progress and cancel callbacks, and an IOException becomes the
 * returned result. onPostExecute turns that result into onSuccess or onError.
 */
package com.lorlenor.trackwork.tools;

import android.content.Context;
import android.util.Log;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.io.IOException;

public class FileDownloader extends AsyncProcess<Void, Integer, Exception> {
    private static final String TAG = "FileDownloader";

    private Context mContext;
    private boolean mIsRunning;
    private Listener mListener;
    private String mUrl;
    private String mDownloadFile;
    private int mFileLength;
    private int mProgressCounter;

    // classes implementing the Listener interface will be able to update UI after download
    public interface Listener {
        /**
         * totalSteps is the length read before the transfer, and step is the running counter that
         * grows by 1024 per progress callback.
         */
        void updateProgress(int totalSteps, int step);
        void onBackgroundSuccess();
        void onSuccess(String filename);
        void onError(String reason);
    }

    public FileDownloader(Context context, Listener listener, String url, String download) {
        mContext = context;
        mListener = listener;
        mUrl = url;
        mDownloadFile = download;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    protected Exception doInBackground(Void parm) {
        Exception result = null;

        mIsRunning = true;
        try {
            mFileLength = Utils.getUrlFileLength(mUrl);
            Utils.copyUrlFile(mUrl, mDownloadFile, 1,
                    this::publishProgress, this::isCancelled);
        } catch (IOException e) {
            result = e;
        } finally {
            // This also runs after an IOException, so a cancelled download's partial file is
            // deleted in either case.
            if (isCancelled()) // clean up possible partial results
                new File(mDownloadFile).delete();

            mIsRunning = false;
        }

        return result;
    }

    // progress callback for Utils.copyUrlFile - converts progress variables to an array of Integers
    private void publishProgress() {
        // After n callbacks the step is n times 1024, e.g. 2048 after two.
        mProgressCounter += 1024;
        publishProgress(mFileLength, mProgressCounter);
    }

    // update UI with latest progress
    @Override
    protected void onProgressUpdate(Integer... progress) {
        mListener.updateProgress(progress[0], progress[1]);
    }

    @Override
    protected void onPostExecute(Exception result) {
        super.onPostExecute(result);

        if (result == null) {
            mListener.onSuccess(null);
        } else {
            // A Utils.WriteException selects the write-error text and any other exception the
            // general download-error text; either is logged with the exception before onError.
            String message = mContext.getResources().getString(
                    (result instanceof Utils.WriteException) ? R.string.message_download_write_error :
                            R.string.message_download_error);
            Log.e(TAG, message, result);

            mListener.onError(message);
        }
    }
}
