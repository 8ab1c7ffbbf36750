/*
 * Shows the settings layout and changes how launches from it are made: a launch of
 * SelectOnlineActivity is started for a result, and a RESULT_OK answer then closes settings as
 * well. Any other intent starts normally, and the ok action stays hidden.
 */
package com.lorlenor.trackwork.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.lorlenor.trackwork.R;

public class SettingsActivity extends ActivityBase
{
    /**
     * Request codes checked in onActivityResult; a RESULT_OK answer for either one finishes this
     * activity.
     */
    private static final int REQUEST_ONLINE_SELECT = 1;
    private static final int REQUEST_OFFLINE_SELECT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // set window title
        getSupportActionBar().setTitle(R.string.label_settings);
    }

    @Override
    public void startActivity(Intent intent)
    {
        // Class.toString() gives "class com.lorlenor.trackwork.activities.SelectOnlineActivity",
        // which ends with the fully qualified component name. Launching that activity for a result
        // lets its answer close settings.
        if (SelectOnlineActivity.class.toString().endsWith(intent.getComponent().getClassName()))
        {
            //  Open SelectOnlineActivity
            super.startActivityForResult(intent, REQUEST_ONLINE_SELECT);
        }
        else
        {
            // Any other target is started without waiting for a result.
            super.startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or non-OK answer leaves settings open.
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQUEST_ONLINE_SELECT)
        {
            finish();
        }
        else if (requestCode == REQUEST_OFFLINE_SELECT)
        {
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Settings offer no ok action.
        menu.findItem(R.id.action_ok).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }
}
