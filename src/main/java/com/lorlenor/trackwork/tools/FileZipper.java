/*
 * Writes a file or a whole directory into a zip archive at a plain path or a content Uri as a
 * cancellable AsyncProcess and reports through a FileDownloader.Listener. doInBackground measures
 * the source's total size for the progress total and wraps the opened output in a ZipOutputStream.
 * It then hands that stream to Utils.zipFileOrDir with this object's progress and cancel
 * callbacks. The archive is closed in the finally block before any cancel cleanup, and the
 * resulting exception or null decides what onPostExecute reports.
 */
package com.lorlenor.trackwork.tools;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class FileZipper extends AsyncProcess<Void, Integer, Exception> {
    private static final String TAG = "FileZipper";

    private Context mContext;
    private boolean mIsRunning;
    private FileDownloader.Listener mListener;
    private String mSourceFile;
    private String mTargetFile;
    private Uri mTargetUri;
    private int mFileLength;
    private int mProgressCounter;

    public FileZipper(Context context, FileDownloader.Listener listener, String source,
                         String targetFile, Uri targetUri) {
        mContext = context;
        mListener = listener;
        mSourceFile = source;
        mTargetFile = targetFile;
        mTargetUri = targetUri;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void cancel() {
        cancel(true);
    }

    @Override
    protected Exception doInBackground(Void parm) {
        Exception result = null;
        ZipOutputStream zipOut = null;

        mIsRunning = true;
        try {
            // determine zip target
            mFileLength = (int)Utils.getFileOrDirSize(mSourceFile);
            OutputStream out = mTargetUri == null ? new FileOutputStream(mTargetFile) :
                    mContext.getContentResolver().openOutputStream(mTargetUri);
            zipOut = new ZipOutputStream(out);

            // zip source dir (or file) to archive
            File sourceFile = new File(mSourceFile);
            // The source's own name is passed as the starting entry name, and the same progress
            // and cancel callbacks are passed as in the other tools.
            Utils.zipFileOrDir(sourceFile, sourceFile.getName(), zipOut, 1,
                    this::publishProgress, this::isCancelled);
        } catch (IOException e) {
            result = e;
        } finally {
            try {
                // zipOut stays null when opening the output failed, so there is nothing to close
                // then; a failed close replaces any earlier exception as the result, because
                // closing a ZipOutputStream finishes the archive.
                if (zipOut != null)
                    zipOut.close();
            } catch (IOException e) {
                result = e;
            }

            // The cleanup comes after the close, so a cancelled archive is deleted only once its
            // stream is closed.
            if (isCancelled()) // clean up possible partial results
                Utils.deleteFileOrDocument(mContext, mTargetFile, mTargetUri);

            mIsRunning = false;
        }

        return result;
    }

    // progress callback for Utils.zipFileOrDir - converts progress variables to an array of Integers
    private void publishProgress() {
        // Each callback adds 1024 to the counter, so three callbacks report step 3072 of the total
        // size.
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
            // Zip failures reuse the file-copy error text.
            String message = mContext.getResources().
                    getString(R.string.message_file_copy_error);
            Log.e(TAG, message, result);

            mListener.onError(message);
        }
    }
}
