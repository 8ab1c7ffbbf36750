/*
 * Hides up navigation on the map screen. Back first closes the help panel if it is open; otherwise
 * it takes two presses within two seconds to exit.
 */
package com.lorlenor.trackwork.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.lorlenor.trackwork.R;

public class WmMapActivity extends MapActivity {
    private long mPrevBackKeyTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onBackPressed() {
        if (closeHelp()) return;

        // Press two times to exit.
        if (System.currentTimeMillis() - mPrevBackKeyTime > 2000L) {
            mPrevBackKeyTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.message_click_again, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }
}
