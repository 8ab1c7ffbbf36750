/*
 * Hosts a FileSelectFragment that lets the user pick a file or folder and returns the choice to
 * the caller as an activity result. Of the EXTRA_ keys, this class reads only the title and help
 * id when starting, and writes EXTRA_FILE and EXTRA_URI back; the MODE_ and SORT_ constants are
 * not read here. When the fragment reports a choice through processResult, both values go into the
 * launching intent, which becomes the result before the activity finishes.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.fragments.FileSelectFragment;

public class FileSelectActivity extends ActivityBase
        implements FileSelectFragment.Listener {

   public static final String EXTRA_MODE = "EXTRA_MODE";
   public static final String EXTRA_ROOT_PATH = "EXTRA_ROOT_PATH";
   public static final String EXTRA_MENU = "EXTRA_MENU";
   public static final String EXTRA_TITLE = "EXTRA_TITLE";
   public static final String EXTRA_HELP_ID = "EXTRA_HELP_ID";
   public static final String EXTRA_SORT = "EXTRA_SORT";
   public static final String EXTRA_FILE_FILTER = "EXTRA_FILE_FILTER";
   public static final String EXTRA_FILE_PREFER = "EXTRA_FILE_PREFER";
   public static final String EXTRA_FILE = "EXTRA_FILE";
   public static final String EXTRA_FILE_SECOND = "EXTRA_FILE_SECOND";
   public static final String EXTRA_URI = "EXTRA_URI";
   public static final int MODE_FILE_READ = 1;
   public static final int MODE_FILE_WRITE = 2;
   public static final int MODE_FOLDER_READ = 3;
   public static final int MODE_FOLDER_WRITE = 4;
   public static final int MODE_FILE_COPY = 5;

   public static final int SORT_NAME = 1;
   public static final int SORT_TIME = 2;
   public static final int SORT_BUTTONS = 100;

   private FileSelectFragment mFileSelectFragment;

   @Override
   public void processResult(String file, Uri uri) {

      // The incoming intent is reused as the result, so the caller gets back its own extras
      // alongside the chosen file and URI, each stored as passed.
      getIntent().putExtra(EXTRA_FILE, file);
      getIntent().putExtra(EXTRA_URI, uri);
      setResult(Activity.RESULT_OK, getIntent());
      finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity);

      ActionBar actionBar = getSupportActionBar();
      actionBar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));

      // -1 marks no help id, in which case the help view keeps its existing content.
      int helpId = getIntent().getIntExtra(EXTRA_HELP_ID, -1);
      if (helpId != -1) {
         mHelpTextView.setText(helpId);
      }

      // The fragment delivers the chosen file through processResult, which sets the result and
      // finishes. After a configuration change the restored fragment is taken over.
      mFileSelectFragment = new FileSelectFragment();
      FragmentManager fragmentManager = getSupportFragmentManager();
      if (savedInstanceState == null) {
         FragmentTransaction ft = fragmentManager.beginTransaction();
         ft.add(R.id.fragment, mFileSelectFragment);
         ft.commit();
      } else {
         mFileSelectFragment = (FileSelectFragment) fragmentManager.findFragmentById(R.id.fragment);
      }
   }

   @Override
   public void onBackPressed() {
      // Back presses are handled in order: an open help panel closes first, then the fragment may
      // consume the press, and only otherwise does the activity handle it.
      if (closeHelp())
         return;

      if (mFileSelectFragment.onBackPressed())
         return;

      super.onBackPressed();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // no options menu
      return true;
   }

}
