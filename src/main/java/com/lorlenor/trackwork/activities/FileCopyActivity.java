/*
 * Reuses the file selection screen unchanged except for a progress-coloured action bar, applied
 * after FileSelectActivity has set up its layout and fragment, and no options menu.
 */
package com.lorlenor.trackwork.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;

import com.lorlenor.trackwork.R;

public class FileCopyActivity extends FileSelectActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      ActionBar actionBar = getSupportActionBar();
      actionBar.setBackgroundDrawable(
              new ColorDrawable(
                      getResources().getColor(R.color.progress, null)));
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // no options menu
      return true;
   }
}
