/*
 * Runs the startup splash. It compares the last recorded app version with the current one and, in
 * the background, rebuilds the POI directory when the version is new or the directory is empty. It
 * then waits about a second before moving on. Back on the UI thread it saves the new version,
 * opens WmMapActivity, shows the newsletter for the case, and either requests a review or
 * finishes. An error skips all of that: it shows a toast and finishes without opening the map.
 */
package com.lorlenor.trackwork.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WmMainActivity extends ActivityBase {
    private int mCurrVer;
    private int mLastVer;
    private boolean mIsNewVer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        // versions[0] is the last recorded version and versions[1] the current one. A last version
        // of -1 is handled separately below.
        int[] versions = InitActivity.getVersions(this);
        mLastVer = versions[0];
        mCurrVer = versions[1];
        mIsNewVer = mCurrVer > mLastVer;

        new AsyncInit().execute(null);
    }

    private class AsyncInit extends AsyncProcess<Void, Void, Exception> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Animation animIn = AnimationUtils.loadAnimation(WmMainActivity.this, R.anim.fade_in_1s);
            ImageView introImageView = findViewById(R.id.introImageView);
            introImageView.startAnimation(animIn);
            introImageView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Exception doInBackground(Void params) {
            // An empty def_poi_frm resource turns off the POI step entirely.
            if (!getResources().getString(R.string.def_poi_frm).isEmpty()) {
                String directory = getExternalFilesDir(null)
                        + getResources().getString(R.string.directory_pois);

                if (mIsNewVer || Utils.isDirEmpty(directory)) {
                    try {
                        // The directory is deleted and recreated so files from an older version
                        // are not mixed with the new download.
                        Utils.deleteFileOrDir(directory);
                        new File(directory).mkdirs();

                        String frm = getResources().getString(R.string.def_poi_frm);
                        InitActivity.downloadFrmPois(WmMainActivity.this, directory, frm);
                    } catch (IOException | ParserConfigurationException | SAXException e) {
                        Log.e("WmMainActivity", getResources().getString(R.string.message_download_poi_error), e);
                        // The exception is returned rather than thrown so onPostExecute can report
                        // it on the UI thread.
                        return e;
                    }
                }
            }

            // Keeps the fade-in splash visible for at least about one second, even when no
            // download ran.
            Utils.sleep(1000);
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);

            if (exception != null) {
                Utils.toastNegative(WmMainActivity.this, R.string.message_init_error, exception);
                finish();
                return;
            }

            // The version is saved only after a successful init, so a failed POI download is
            // retried on the next launch.
            if (mIsNewVer) {
                String defLastVer = getResources().getString(R.string.prefer_lastver);
                mSharedPrefs.edit().putInt(defLastVer, mCurrVer).apply();
            }

            Intent intent = new Intent(WmMainActivity.this, WmMapActivity.class);
            startActivity(intent);

            // Traced cases: last -1 gives only newsletter 0; last 3 and current 4 give newsletter
            // null, then newsletter 4, then the review request; last 4 and current 4 give
            // newsletter null, then finish.
            if (mLastVer > -1) {
                InitActivity.showNewsLetter(WmMainActivity.this, null);
            }

            if (mLastVer == -1) {
                InitActivity.showNewsLetter(WmMainActivity.this, 0);
            } else if (mCurrVer > mLastVer) {
                InitActivity.showNewsLetter(WmMainActivity.this, mCurrVer);
            }

            // Request a review
            if (mLastVer > -1 && mCurrVer > mLastVer) {
                InitActivity.showReviewRequestAndFinish(WmMainActivity.this);
            } else {
                finish();
            }
        }
    }
}
