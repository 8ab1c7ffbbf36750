/*
 * Copies one file to a plain path or to a content Uri as a cancellable AsyncProcess, can delete
 * the source afterwards, and reports progress and the outcome through a FileDownloader.Listener.
 * doInBackground opens both streams and hands them to Utils.copy with this object's progress and
 * cancel callbacks. Any IOException is returned as the result instead of being thrown.
 * onProgressUpdate and onPostExecute turn that progress and result into listener calls, and
 * mIsRunning is true only while doInBackground runs.
 */
package com.lorlenor.trackwork.tools;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier extends AsyncProcess<Void, Integer, Exception> {
    private static final String TAG = "FileCopier";

    private Context mContext;
    private boolean mIsRunning;
    private FileDownloader.Listener mListener;
    private String mSourceFile;
    private String mTargetFile;
    /**
     * When non-null, the output is opened through the content resolver and mTargetFile is not
     * written; the cancel cleanup passes both values to Utils.deleteFileOrDocument.
     */
    private Uri mTargetUri;
    private boolean mMove;
    private int mFileLength;
    private int mProgressCounter;

    // constructor using File or Uri for target and optional move
    public FileCopier(Context context, FileDownloader.Listener listener, String source,
                      String targetFile, Uri targetUri, boolean move) {
        mContext = context;
        mListener = listener;
        mSourceFile = source;
        mTargetFile = targetFile;
        mTargetUri = targetUri;
        mMove = move;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void cancel() {
        // Passes true to the inherited cancel; Utils.copy is given isCancelled as its stop check.
        cancel(true);
    }

    @Override
    protected Exception doInBackground(Void parm) {
        Exception result = null;

        mIsRunning = true;
        try {
            // The source length becomes the total in every progress update.
            mFileLength = (int)new File(mSourceFile).length();
            try (InputStream in = new FileInputStream(mSourceFile);
                 OutputStream out = mTargetUri == null ? new FileOutputStream(mTargetFile) :
                         mContext.getContentResolver().openOutputStream(mTargetUri)) {
                Utils.copy(in, out, 1,
                        this::publishProgress, this::isCancelled);
            }

            // Reached when the copy returned without throwing, which it also does when cancelled:
            // only a complete copy removes the source.
            if (mMove && !isCancelled())
                // may leave source files around if errors occurred
                Utils.deleteFileOrDir(mSourceFile);
        } catch (IOException e) {
            result = e;
        } finally {
            // This also runs after a caught IOException, so a cancelled copy's partial target is
            // removed on every path, and mIsRunning is cleared last.
            if (isCancelled()) // clean up possible partial results
                Utils.deleteFileOrDocument(mContext, mTargetFile, mTargetUri);

            mIsRunning = false;
        }

        return result;
    }

    // progress callback for Utils.copy - converts progress variables to an array of Integers
    private void publishProgress() {
        // Each callback counts as 1024 more units against mFileLength; after three callbacks the
        // listener sees step 3072.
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

        // A null result means no IOException was caught; onSuccess gets null because no file name
        // is passed on.
        if (result == null) {
            mListener.onSuccess(null);
        } else {
            String message = mContext.getResources().
                    getString(R.string.message_file_copy_error);
            Log.e(TAG, message, result);

            mListener.onError(message);
        }
    }
}
