/*
 * Hosts SelectOnlineFragment for choosing the online map type, with its own title and help text.
 * onCreate adds the fragment into the R.id.fragment container, and preparing the menu hides the ok
 * action.
 */
package com.lorlenor.trackwork.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.fragments.SelectOnlineFragment;

public class SelectOnlineActivity extends ActivityBase
{
    private SelectOnlineFragment mSelectOnlineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity);

        // set window title
        getSupportActionBar().setTitle(R.string.prefer_maptype_title);

        // set help text
        mHelpTextView.setText(R.string.help_select_online_map);

        mSelectOnlineFragment = new SelectOnlineFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.fragment, mSelectOnlineFragment).commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The ok action is hidden each time the menu is prepared, so this screen shows no confirm
        // button.
        MenuItem item = menu.findItem(R.id.action_ok);
        item.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }
}
