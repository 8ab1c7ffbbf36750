/*
 * Base fragment that gives subclasses the app's default SharedPreferences in mSharedPrefs, loaded
 * in onCreate and so usable only from then on.
 */
package com.lorlenor.trackwork.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

public class FragmentBase extends Fragment {
    protected SharedPreferences mSharedPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
}
