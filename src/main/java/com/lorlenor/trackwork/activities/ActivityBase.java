/*
 * Base activity that, once a subclass sets its layout, wires an optional toolbar with an up
 * button, lays a progress banner and spinner over the content frame, and picks up an optional help
 * text view. The help menu item and the back key toggle or close that help text, and the menu icon
 * follows its visibility. Progress display is counted, so nested show and hide pairs keep the
 * overlay up until the outermost hide. The overlay views exist only after setContentView, so
 * progress calls must come after it.
 */
package com.lorlenor.trackwork.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;

/**
 * Base activity with toolbar, help text and progress overlay handling
 */
public class ActivityBase extends AppCompatActivity {
    protected TextView mHelpTextView;

    private ProgressBar mProgressBar;
    private TextView mProgressTextView;
    /**
     * Number of showProgressBar calls not yet matched by hideProgressBar; the overlay is visible
     * while this is above zero.
     */
    private int mProgressDeepness;

    protected SharedPreferences mSharedPrefs;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Layouts without a view of this id keep no action bar from here and get no up button.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Both views are added to the content frame after the inflated layout, so they are drawn
        // over it. The banner's 160 left padding leaves room for the 100 wide spinner placed 20
        // from the start edge.
        ContentFrameLayout container = findViewById(android.R.id.content);
        mProgressTextView = new TextView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 140);
        params.gravity = Gravity.CENTER;
        container.addView(mProgressTextView, params);
        mProgressTextView.setPadding(160, 0, 0, 0);
        mProgressTextView.setGravity(Gravity.CENTER_VERTICAL);
        mProgressTextView.setBackgroundResource(R.color.olive);
        mProgressTextView.setTextColor(Color.BLACK);
        mProgressTextView.setTextSize(18);
        mProgressTextView.setVisibility(View.GONE);

        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        params = new FrameLayout.LayoutParams(100, 100);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMarginStart(20);
        container.addView(mProgressBar, params);
        mProgressBar.setBackgroundResource(R.color.olive);
        mProgressBar.setVisibility(View.GONE);

        // Help
        mHelpTextView = findViewById(R.id.helpTextView);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_common, menu);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null && menu.findItem(R.id.action_help) != null) {
            if (mHelpTextView == null) {
                // A layout without a help text view gets no help item.
                menu.findItem(R.id.action_help).setVisible(false);
            } else {
                // The icon shows help while the text is hidden and a collapse arrow while it is
                // shown.
                menu.findItem(R.id.action_help).setIcon(
                        mHelpTextView.getVisibility() == View.GONE ? R.drawable.ic_help
                                : R.drawable.ic_expand_less);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up simply finishes this activity rather than navigating to a declared parent.
            finish();
        } else if (id == R.id.action_help) {
            mHelpTextView.setVisibility(
                    mHelpTextView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            // Tapping the help text also hides it and restores this item's help icon.
            mHelpTextView.setOnClickListener(view -> {
                mHelpTextView.setVisibility(View.GONE);
                item.setIcon(R.drawable.ic_help);
            });
            item.setIcon(
                    mHelpTextView.getVisibility() == View.GONE ? R.drawable.ic_help
                            : R.drawable.ic_expand_less);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override public void onBackPressed() {
        // Back closes open help first; normal back handling runs only when no help was visible.
        if (closeHelp()) {
            return;
        }
        super.onBackPressed();
    }

    public boolean closeHelp() {
        if (mHelpTextView != null && mHelpTextView.getVisibility() == View.VISIBLE) {
            mHelpTextView.setVisibility(View.GONE);
            // Rebuilding the menu lets onPrepareOptionsMenu reset the help icon.
            invalidateOptionsMenu();
            return true;
        }
        return false;
    }

    public void showProgressBar(Integer messageId) {
        // Only the outermost call shows the overlay and sets its text; the messageId of a nested
        // call is ignored. Example: show(A) then show(B) leaves text A with a count of 2.
        if (mProgressDeepness == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressTextView.setVisibility(View.VISIBLE);
            if (messageId != null) {
                mProgressTextView.setText(getResources().getString(messageId));
            }
        }
        mProgressDeepness++;
    }

    public void hideProgressBar() {
        // Example: from a count of 2, the first hide leaves 1 and the overlay stays; the second
        // reaches 0 and hides it.
        if (--mProgressDeepness == 0) {
            mProgressBar.setVisibility(View.GONE);
            mProgressTextView.setVisibility(View.GONE);
        }
    }
}
