/*
 * Lets the user pick a GPX file and then, by mode, either returns it to the calling screen as a
 * result, shows its statistics and elevation profile in place, or hands it to ShareActivity.
 * Intent extras switch on the import, save and clear-all sections in onCreate, and the same
 * calling intent is filled with the user's choices and returned as the result. FileSelectFragment
 * reports the chosen file through processResult, which branches on mAction. For the profile,
 * GpxViewer parses the file, then showProfile fills the statistics, swaps the file list for the
 * profile layout and has GpxDrawer render the elevation bitmap. Back and Home undo that swap
 * before they leave the screen.
 */
package com.lorlenor.trackwork.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.fragments.FileSelectFragment;
import com.lorlenor.trackwork.tools.GpxDrawer;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the FileSelectFragment listener, so processResult runs once the fragment has a path, and
 * a Uri when the file came from a content provider.
 */
public class GpxSelectActivity extends ActivityBase implements FileSelectFragment.Listener {

    /**
     * Extra keys that the caller sets to choose this screen's modes and that processResult writes
     * back onto the same intent, so the caller reads both in and out values under one set of
     * names.
     */
    public static final String EXTRA_COLOR = "EXTRA_COLOR";
    public static final String EXTRA_SAVE = "EXTRA_SAVE";
    public static final String EXTRA_SAVE_AS_POIS = "EXTRA_SAVE_AS_POIS";
    public static final String EXTRA_ELEVATION_PROFILE = "EXTRA_ELEVATION_PROFILE";
    public static final String EXTRA_ROUTE_TYPE = "EXTRA_ROUTE_TYPE";
    public static final String EXTRA_IMPORT = "EXTRA_IMPORT";
    public static final String EXTRA_CLEAR_ALL = "EXTRA_CLEAR_ALL";

    /**
     * Spinner entries, each fed to Color.parseColor. Index 0 is the row background and also means
     * no explicit color: processResult maps it to null, and showProfile then falls back to the
     * track's own color.
     */
    private static final String[] COLORS = {
            "#E9EEDA",
            "magenta",
            "red",
            "blue",
            "green",
            "cyan",
            "yellow",
            "#FF7000",
            "white",
            "gray",
            "black"};

    /**
     * Read once from shared preferences; in save mode it only decides whether the POIs checkbox is
     * visible.
     */
    private boolean mAdvanced;
    /**
     * Selects the processResult branch: 0 returns the file to the caller, 1 shows the profile, 2
     * shares. It stays 0 unless the import section's buttons change it, so outside import mode a
     * picked file is always returned.
     */
    private int mAction;

    private Spinner mColorSpinner;
    private ImageView mEleImageView;
    private ViewGroup mProfileLayout;

    private TextView mFileTextView;
    private TextView mDateTextView;
    private TextView mDistTextView;
    private TextView mTimeTextView;
    private TextView mSpeedTextView;
    private TextView mAscentTextView;
    private TextView mDescentTextView;

    private TextView mMapTextView;
    private TextView mProfileTextView;
    private TextView mShareTextView;

    private TextView mRoadTextView;
    private TextView mMtbTextView;
    private TextView mHikeTextView;
    private TextView mRunTextView;

    private CheckBox mPoisCheckBox;
    private CheckBox mEleCheckBox;

    /**
     * Stays null unless the save section is shown, which processResult relies on before it stores
     * the preference.
     */
    private String mRouteType;

    /**
     * The file list, removed while the profile is shown and added back when the profile is closed.
     */
    private FileSelectFragment mFileSelectFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gpx_select);

        // Defaults to false when the preference was never set.
        mAdvanced = mSharedPrefs.getBoolean(
                getResources().getString(R.string.prefer_advanced),
                false);

        getSupportActionBar().setTitle(getIntent().getStringExtra("EXTRA_TITLE"));
        // The -1 sentinel means the caller gave no help resource, so the generic GPX selection
        // help is shown.
        int resId = getIntent().getIntExtra("EXTRA_HELP_ID", -1);
        if (resId == -1) {
            mHelpTextView.setText(R.string.help_select_gpx);
        } else {
            mHelpTextView.setText(resId);
        }

        mEleImageView = findViewById(R.id.eleImageView);
        mProfileLayout = findViewById(R.id.profileLayout);
        mFileTextView = findViewById(R.id.fileTextView);
        mDateTextView = findViewById(R.id.dateTextView);
        mDistTextView = findViewById(R.id.distTextView);
        mAscentTextView = findViewById(R.id.ascentTextView);
        mDescentTextView = findViewById(R.id.descentTextView);
        mTimeTextView = findViewById(R.id.timeTextView);
        mSpeedTextView = findViewById(R.id.speedTextView);
        mMapTextView = findViewById(R.id.mapTextView);
        mProfileTextView = findViewById(R.id.profileTextView);
        mShareTextView = findViewById(R.id.shareTextView);
        mRoadTextView = findViewById(R.id.roadTextView);
        mMtbTextView = findViewById(R.id.mtbTextView);
        mHikeTextView = findViewById(R.id.hikeTextView);
        mRunTextView = findViewById(R.id.runTextView);
        mPoisCheckBox = findViewById(R.id.poisCheckBox);
        mEleCheckBox = findViewById(R.id.eleCheckBox);


        // The map option is highlighted at the start to match mAction's default of 0; each button
        // re-highlights only itself and sets the matching action code.
        if (getIntent().getBooleanExtra(EXTRA_IMPORT, false)) {
            findViewById(R.id.importLayout).setVisibility(View.VISIBLE);
            mMapTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
            mMapTextView.setOnClickListener(view -> {
                mMapTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
                mProfileTextView.setBackgroundColor(Color.WHITE);
                mShareTextView.setBackgroundColor(Color.WHITE);
                mAction = 0;
            });

            mProfileTextView.setOnClickListener(view -> {
                mMapTextView.setBackgroundColor(Color.WHITE);
                mProfileTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
                mShareTextView.setBackgroundColor(Color.WHITE);
                mAction = 1;
            });

            mShareTextView.setOnClickListener(view -> {
                mMapTextView.setBackgroundColor(Color.WHITE);
                mProfileTextView.setBackgroundColor(Color.WHITE);
                mShareTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
                mAction = 2;
            });
        }
        // Save mode hides the import section, so even if import was also requested the action
        // stays at map (0).
        if (getIntent().getBooleanExtra(EXTRA_SAVE, false)) {
            findViewById(R.id.importLayout).setVisibility(View.GONE);
            findViewById(R.id.routeTypeLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.saveLayout).setVisibility(View.VISIBLE);

            mPoisCheckBox.setChecked(getIntent().getBooleanExtra(EXTRA_SAVE_AS_POIS, false));
            // INVISIBLE rather than GONE keeps the checkbox's space in the layout when advanced
            // mode is off.
            mPoisCheckBox.setVisibility(mAdvanced ? View.VISIBLE : View.INVISIBLE);

            mEleCheckBox.setChecked(getIntent().getBooleanExtra(EXTRA_ELEVATION_PROFILE, false));

            // An empty or missing extra falls back to the stored preference, and then to the
            // resource default, e.g. no extra and no saved value gives prefer_route_type_default.
            mRouteType = getIntent().getStringExtra(EXTRA_ROUTE_TYPE);
            if (mRouteType == null || mRouteType.isEmpty()) {
                String prefRouteType = getResources().getString(R.string.prefer_route_type);
                String defRouteType = getResources().getString(R.string.prefer_route_type_default);
                mRouteType = mSharedPrefs.getString(prefRouteType, defRouteType);
            }

            // Only the four known codes get a highlight; any other stored value leaves all four
            // buttons white, but it is still returned unchanged.
            if ("ROUTE_ROAD".equals(mRouteType)) {
                mRoadTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
            } else if ("ROUTE_BICYCLE".equals(mRouteType)) {
                mMtbTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
            } else if ("ROUTE_HIKING".equals(mRouteType)) {
                mHikeTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
            } else if ("ROUTE_RUN".equals(mRouteType)) {
                mRunTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
            }

            // Each route button highlights itself, clears the other three and stores its code, so
            // exactly one code is held after a click.
            mRoadTextView.setOnClickListener(view -> {
                mRoadTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
                mMtbTextView.setBackgroundColor(Color.WHITE);
                mHikeTextView.setBackgroundColor(Color.WHITE);
                mRunTextView.setBackgroundColor(Color.WHITE);
                mRouteType = "ROUTE_ROAD";
            });
            mMtbTextView.setOnClickListener(view -> {
                mRoadTextView.setBackgroundColor(Color.WHITE);
                mMtbTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
                mHikeTextView.setBackgroundColor(Color.WHITE);
                mRunTextView.setBackgroundColor(Color.WHITE);
                mRouteType = "ROUTE_BICYCLE";
            });
            mHikeTextView.setOnClickListener(view -> {
                mRoadTextView.setBackgroundColor(Color.WHITE);
                mMtbTextView.setBackgroundColor(Color.WHITE);
                mHikeTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
                mRunTextView.setBackgroundColor(Color.WHITE);
                mRouteType = "ROUTE_HIKING";
            });
            mRunTextView.setOnClickListener(view -> {
                mRoadTextView.setBackgroundColor(Color.WHITE);
                mMtbTextView.setBackgroundColor(Color.WHITE);
                mHikeTextView.setBackgroundColor(Color.WHITE);
                mRunTextView.setBackgroundColor(getResources().getColor(R.color.olive_light, null));
                mRouteType = "ROUTE_RUN";
            });
        }

        mColorSpinner = findViewById(R.id.colorSpinner);
        // The adapter draws each color as a swatch, so the spinner shows colors rather than the
        // strings.
        mColorSpinner.setAdapter(new ColorAdapter(this));

        // The clear button returns the untouched calling intent, which still carries
        // EXTRA_CLEAR_ALL as true, so the caller can tell it apart from a file result.
        if (getIntent().getBooleanExtra(EXTRA_CLEAR_ALL, false)) {
            TextView centerTextView = findViewById(R.id.centerTextView);
            centerTextView.setVisibility(View.VISIBLE);
            centerTextView.setText(R.string.button_clear_map);
            centerTextView.setOnClickListener(view -> {
                setResult(RESULT_OK, getIntent());
                finish();
            });
        } else {
            // Without clear-all there are no buttons to show, so the whole bar is hidden.
            findViewById(R.id.buttonsLayout).setVisibility(View.GONE);
        }

        // This single fragment instance is reused whenever the profile view is closed. After a
        // configuration change the restored one is taken over; there is none if the profile was
        // shown.
        mFileSelectFragment = (FileSelectFragment) getSupportFragmentManager().findFragmentById(R.id.fileSelectFragment);
        if (mFileSelectFragment == null) {
            mFileSelectFragment = new FileSelectFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fileSelectFragment, mFileSelectFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // While the profile is shown, Home closes it and goes back to the file list instead of
            // leaving: orientation is freed again, the bitmap is dropped, and the same fragment
            // instance is added back.
            if (mProfileLayout.getVisibility() == View.VISIBLE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                mEleImageView.setImageResource(0);
                mProfileLayout.setVisibility(View.GONE);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fileSelectFragment, mFileSelectFragment)
                        .commit();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The help overlay from the base class is closed first, then the profile, then the
        // fragment gets a chance to handle back (e.g. going up a folder), and only if none of them
        // took it does the activity go back.
        if (closeHelp()) return;
        if (mProfileLayout.getVisibility() == View.VISIBLE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mEleImageView.setImageResource(0);
            mProfileLayout.setVisibility(View.GONE);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fileSelectFragment, mFileSelectFragment)
                    .commit();
            return;
        }
        if (mFileSelectFragment.onBackPressed()) return;

        super.onBackPressed();
    }

    @Override
    public void processResult(String path, Uri uri) {
        // Position 0 is the placeholder entry, so color stays null and no color extra is sent;
        // e.g. position 3 parses "blue".
        int position = mColorSpinner.getSelectedItemPosition();
        Integer color = null;
        if (position != 0) {
            color = Color.parseColor(COLORS[position]);
        }

        switch (mAction) {
            case 0: // save to map
                // Reset to false so a caller that started this screen with clear-all set does not
                // read the file result as a clear request.
                getIntent().putExtra(EXTRA_CLEAR_ALL, false);
                getIntent().putExtra("EXTRA_FILE", path);
                getIntent().putExtra("EXTRA_URI", uri);
                if (color != null) {
                    getIntent().putExtra(EXTRA_COLOR, color);
                }
                getIntent().putExtra(EXTRA_SAVE_AS_POIS, mPoisCheckBox.isChecked());
                getIntent().putExtra(EXTRA_ELEVATION_PROFILE, mEleCheckBox.isChecked());
                // Outside save mode this puts a null route type into the result.
                getIntent().putExtra(EXTRA_ROUTE_TYPE, mRouteType);
                setResult(RESULT_OK, getIntent());

                // storing setting
                String prefRouteType = getResources().getString(R.string.prefer_route_type);
                // The chosen route type becomes the default for the next save. Without save mode
                // there is none, and the stored one is kept.
                if (mRouteType != null) {
                    mSharedPrefs.edit().putString(prefRouteType, mRouteType).apply();
                }

                finish();
                break;

            case 1: // show profile
                InputStream inputStream;
                try {
                    // A null Uri means a plain file path, which is opened directly; otherwise the
                    // content resolver opens the Uri. FileNotFoundException from either is an
                    // IOException and ends in the error toast.
                    if (uri == null) {
                        inputStream = new FileInputStream(path);
                    } else {
                        inputStream = getContentResolver().openInputStream(uri);
                    }
                } catch (IOException e) {
                    Utils.toastNegative(this, path
                            + ": " + getResources().getString(R.string.message_gpx_error), e);
                    return;
                }
                // The file name without extension is passed to the viewer, which then parses the
                // stream handed to execute.
                GpxViewer gpxViewer = new GpxViewer(this, null, null,
                        Utils.extractFilenameWoExt(path));
                // Copied into a final local because color is assigned twice above and so cannot be
                // captured by the lambda; showProfile runs as the viewer's post runnable once
                // parsing is done.
                final Integer profileColor = color;
                gpxViewer.setPostRunnable(() -> showProfile(gpxViewer, profileColor))
                        .execute(inputStream);
                break;

            case 2: // share
                // The share screen gets the same path, Uri and optional color, and this screen
                // finishes without setting a result.
                Intent shareIntent = new Intent(this, ShareActivity.class);
                shareIntent.putExtra("EXTRA_GPX_FILE", path);
                shareIntent.putExtra("EXTRA_GPX_URI", uri);
                if (color != null) {
                    shareIntent.putExtra(EXTRA_COLOR, color);
                }
                startActivity(shareIntent);
                finish();
                break;
        }
    }


    private class ColorAdapter extends ArrayAdapter<String> {

        public ColorAdapter(Context context) {
            // Resource id 0 because getView inflates its own layout and never uses the default
            // one.
            super(context, 0, COLORS);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // New rows get the index-0 background; recycled views keep the one they already have.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
                view.setBackgroundColor(Color.parseColor(COLORS[0]));
            }

            ImageView colorImageView = view.findViewById(R.id.imageView);
            colorImageView.setBackgroundColor(Color.parseColor(COLORS[position]));
            float density = getContext().getResources().getDisplayMetrics().density;
            int dps = 16;
            // Converts 16 dp to pixels with rounding to nearest: at density 1.5 that is 24 + 0.5 =
            // 24.5, cast to 24, and the swatch is fixed to that size on both axes.
            int pixels = (int) (dps * density + 0.5f);
            colorImageView.setMinimumWidth(pixels);
            colorImageView.setMinimumHeight(pixels);
            colorImageView.setMaxWidth(pixels);
            colorImageView.setMaxHeight(pixels);

            TextView textView = view.findViewById(R.id.leftTextView);
            textView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.textView).setVisibility(View.GONE);

            // The placeholder row shows the drop-down icon and the color label; every other row
            // shows a plain swatch and clears the icon and text, which recycled views need because
            // they may still carry the placeholder's icon and text.
            if (position == 0) {
                colorImageView.setImageResource(R.drawable.ic_drop_down);
                colorImageView.setAdjustViewBounds(true);
                textView.setText(R.string.textview_color);
            } else {
                colorImageView.setImageResource(android.R.color.transparent);
                colorImageView.setAdjustViewBounds(false);
                textView.setText(null);
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The closed spinner and its drop-down list share the same row rendering.
            return getView(position, convertView, parent);
        }

    }

    /**
     * Statistics come from the first track only (index 0). Each text field is cleared first, so a
     * value from an earlier file does not remain when the new one has none.
     */
    private void showProfile(GpxViewer gpxViewer, Integer color) {
        mFileTextView.setText(gpxViewer.getGpxFile());

        // The date comes only from the first point of the first track. A time of zero or less is
        // treated as having no timestamp, and the date text is left empty.
        mDateTextView.setText(null);
        if (gpxViewer.getTrkGeoPoints().size() > 0
                && gpxViewer.getTrkGeoPoints().get(0).size() > 0) {
            long time = gpxViewer.getTrkGeoPoints().get(0).get(0).getTime();
            if (time > 0) {
                String dateText;
                Date date = new Date(time);
                // Date and time use the default locale's short formats, joined with a space.
                dateText = String.format("%s %s",
                        DateFormat.getDateInstance(DateFormat.SHORT)
                                .format(date),
                        DateFormat.getTimeInstance(DateFormat.SHORT)
                                .format(date));
                mDateTextView.setText(dateText);
            }
        }

        String prefUnits = getResources().getString(R.string.prefer_units);
        // Any units value other than UNITS_METRIC is treated as imperial in the branches below.
        String units = mSharedPrefs.getString(prefUnits, "UNITS_METRIC");
        double dist = gpxViewer.getTotalDistance(0);
        mDistTextView.setText(Utils.getFormattedKmMi(this, units, dist));

        mTimeTextView.setText(null);
        // Time gates both the duration and the speed; with zero or less both fields stay empty,
        // which also prevents a division by zero below.
        long time = gpxViewer.getTotalOrCalculatedTime(0);
        if (time > 0) {
            mTimeTextView.setText(Utils.getHoursMinsString(time) + " h");
        }

        mSpeedTextView.setText(null);
        if (time > 0) {
            if (units.equals("UNITS_METRIC")) { // km/h
                // Treats dist as meters and time as milliseconds, giving km per hour: 15000 m in
                // 3600000 ms gives 15 km / 1 h = 15.0 km/h.
                double speed = 0.001 * dist / (0.001 * time / 3600);
                mSpeedTextView.setText(String.format(Locale.getDefault(), "\u03a6%.1f km/h", speed));
            } else { // mi/h
                // Same division, with the distance converted by GpsUtils.mToMi instead of by
                // 0.001.
                double speed = GpsUtils.mToMi(dist) / (0.001 * time / 3600);
                mSpeedTextView.setText(String.format(Locale.getDefault(), "\u03a6%.1f mi/h", speed));
            }
        }

        mAscentTextView.setText(null);
        double ascent = gpxViewer.getTotalAscent(0);
        // Ascent and descent are shown only when positive, with a sign prefixed to the unit's
        // resource format; imperial values go through GpsUtils.mToFt first.
        if (ascent > 0) {
            if (units.equals("UNITS_METRIC")) {
                String format = "+" + getResources().getString(R.string.format_meter);
                mAscentTextView.setText(String.format(Locale.getDefault(), format, ascent));
            } else {
                String format = "+" + getResources().getString(R.string.format_feet);
                mAscentTextView.setText(String.format(Locale.getDefault(), format, GpsUtils.mToFt(ascent)));
            }
        }

        mDescentTextView.setText(null);
        double descent = gpxViewer.getTotalDescent(0);
        if (descent > 0) {
            if (units.equals("UNITS_METRIC")) {
                String format = "-" + getResources().getString(R.string.format_meter);
                mDescentTextView.setText(String.format(Locale.getDefault(), format, descent));
            } else {
                String format = "-" + getResources().getString(R.string.format_feet);
                mDescentTextView.setText(String.format(Locale.getDefault(), format, GpsUtils.mToFt(descent)));
            }
        }

        // The profile is shown only when there is at least one track, and the statistics above are
        // filled either way.
        if (gpxViewer.getTrkGeoPoints().size() > 0) {
            Integer colorInt = color;
            // With no spinner color, the first track's own color property is used for the line.
            if (colorInt == null) {
                colorInt = gpxViewer.getTrkProperties().get(0).color;
            }
            mProfileLayout.setVisibility(View.VISIBLE);
            // The profile is forced to landscape and the file list fragment removed; Back and Home
            // reverse both steps.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(mFileSelectFragment)
                    .commit();

            // The drawer works on the first track's points and sets the elevation image in its
            // post runnable, which is skipped when no bitmap was produced.
            final GpxDrawer gpxDrawer = new GpxDrawer(this, gpxViewer.getTrkGeoPoints().get(0),
                    true, true);
            gpxDrawer.setLineColor(colorInt).setPostRunnable(() -> {
                Bitmap bitmap = gpxDrawer.getEleBitmap();
                if (bitmap != null) {
                    mEleImageView.setImageBitmap(bitmap);
                }
            }).execute();
        }
    }
}
