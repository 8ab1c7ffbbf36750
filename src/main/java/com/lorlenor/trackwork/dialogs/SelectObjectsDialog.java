/*
 * Shows a dialog where the user chooses what to place on the map: an address search, a typed
 * latitude and longitude, or one of several point-of-interest sources. Each choice goes to the
 * MapGpxManager taken from the hosting activity in onCreateView, and the dialog then dismisses
 * itself. Address search and the FRM and OSM sources open another activity for a result.
 * onActivityResult tells these apart by request code, reads the returned extras and forwards them.
 * Some source rows appear only when their string resource is non-empty, and a clear option appears
 * only while POI layers exist.
 */
package com.lorlenor.trackwork.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.MapActivityBase;
import com.lorlenor.trackwork.activities.MapGpxManager;
import com.lorlenor.trackwork.activities.ObjectsActivity;
import com.lorlenor.trackwork.activities.SearchObjectsActivity;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SelectObjectsDialog extends DialogBase {
  public static final String TAG = "SelectObjectsFragment";

  /**
   * Callbacks for each selectable outcome; the dialog calls methods of the same names directly on
   * mMapGpxManager.
   */
  public interface Listener {
    void processFoundObjects(String address, List<GpxViewer.TrkPoi> pois);
    void processFrmPois(List<String> gpxFiles, List<String> poiTypes, List<String> regNos);
    void processOsmPois(List<String> types);
    void processTa3();
    void processSkiTa3();
    void processGeoNames();
    void processGpsObject(double lat, double lon);
    void clearPois();
  }

  /**
   * Request codes let onActivityResult tell which launched activity returned, so they must stay
   * distinct within this dialog.
   */
  private static final int REQUEST_FOUND_OBJECTS = 1;
  private static final int REQUEST_POI_FRM = 2;
  private static final int REQUEST_POI_OSM = 3;

  /**
   * Obtained from the hosting activity, which must be a MapActivityBase or the cast in
   * onCreateView throws ClassCastException.
   */
  private MapGpxManager mMapGpxManager;
  private EditText mAddressEditText;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.dialog_select_objects, container);

    TextView titleTextView = view.findViewById(R.id.titleTextView);
    titleTextView.setText(R.string.label_objects_select);

    mMapGpxManager = ((MapActivityBase) getActivity()).getMapGpxManager();

    ImageButton cancelButton = view.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(v -> dismiss());

    ImageButton searchButton = view.findViewById(R.id.searchButton);
    searchButton.setOnClickListener(v -> {
      Intent intent = new Intent(getActivity(), SearchObjectsActivity.class);
      // The search text is read only when the button is clicked, after onCreateView has assigned
      // mAddressEditText below, so the field is set by then.
      intent.putExtra("EXTRA_ADDRESS", mAddressEditText.getText().toString());
      startActivityForResult(intent, REQUEST_FOUND_OBJECTS);
    });

    // prefer_searched_object
    String preferSearchedKey = getResources().getString(R.string.prefer_searched_object);
    mAddressEditText = view.findViewById(R.id.addressEditText);
    // Prefilled from default shared preferences under the key named by prefer_searched_object, or
    // empty when nothing is stored.
    mAddressEditText.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(preferSearchedKey, ""));
    mAddressEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        // The keyboard's search action reuses the search button's handler, so both paths send the
        // same extra.
        searchButton.callOnClick();
        return true;
      }
      return false;
    });

    ImageButton gpsButton = view.findViewById(R.id.gpsButton);
    EditText latEditText = view.findViewById(R.id.latEditText);
    EditText lonEditText = view.findViewById(R.id.lonEditText);
    // Both fields must be non-empty. Commas are accepted as decimal separators, so "49,5" parses
    // as 49.5. A parse failure or a value outside the inclusive ranges, such as latitude 91, shows
    // a toast and keeps the dialog open.
    gpsButton.setOnClickListener(view1 -> {
      if (!latEditText.getText().toString().isEmpty() &&
          !lonEditText.getText().toString().isEmpty()) {
        double lat;
        double lon;
        try {
          lat = Double.parseDouble(latEditText.getText().toString().replace(",", "."));
          lon = Double.parseDouble(lonEditText.getText().toString().replace(",", "."));
        } catch (NumberFormatException e) {
          Utils.toastNegative(getActivity(), R.string.message_gps_lat_lon_invalid, e);
          return;
        }

        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
          Utils.toastNegative(getActivity(), R.string.message_gps_lat_lon_invalid, null);
          return;
        }

        mMapGpxManager.processGpsObject(lat, lon);
        dismiss();
      }
      else {
        Utils.toastNegative(getActivity(), R.string.message_gps_lat_lon_empty, null);
      }
    });
    // Done on latitude moves focus to longitude, and Done on longitude submits as if the GPS
    // button were pressed.
    latEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        lonEditText.requestFocus();
        return true;
      }
      return false;
    });
    lonEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        gpsButton.callOnClick();
        return true;
      }
      return false;
    });

    // A single arrow drawable is reused as the right-hand icon on every source row.
    Drawable sideDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_right, null);

    // poi_frm
    if (!getResources().getString(R.string.def_poi_frm).isEmpty()) {
      // Reached only when def_poi_frm is non-empty, so the FRM row is shown and wired only for
      // builds that define it.
      TextView poiTextView = view.findViewById(R.id.poiFrmTextView);
      poiTextView.setVisibility(View.VISIBLE);
      poiTextView.setOnClickListener(view12 -> {
        // The result returns under REQUEST_POI_FRM, with file names and types that
        // onActivityResult turns into paths and icon names.
        Intent intent = new Intent(getActivity(), ObjectsActivity.class);
        intent.putExtra("EXTRA_OBJECTS_TYPE", "FRM");
        startActivityForResult(intent, REQUEST_POI_FRM);
        }
      );
      poiTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, sideDrawable, null);
    }

    // OSM
    TextView poiOsmTextView = view.findViewById(R.id.poiOsmTextView);
    // Unlike the FRM, Ta3 and SkiTa3 rows, the OSM row is wired without any resource check.
    poiOsmTextView.setOnClickListener(view13 -> {
      Intent intent = new Intent(getActivity(), ObjectsActivity.class);
      intent.putExtra("EXTRA_OBJECTS_TYPE", "OSM");
      startActivityForResult(intent, REQUEST_POI_OSM);
      }
    );
    poiOsmTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, sideDrawable, null);

    // GeoNames
    TextView poiGeoNamesTextView = view.findViewById(R.id.poiGeoNamesTextView);
    poiGeoNamesTextView.setOnClickListener(view14 -> {
        mMapGpxManager.processGeoNames();
        dismiss();
      }
    );
    poiGeoNamesTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, sideDrawable, null);

    // Ta3
    if (!getResources().getString(R.string.url_menu_ta3).isEmpty()) {
      // Shown only when url_menu_ta3 is non-empty; SkiTa3 below follows the same rule with its own
      // resource.
      TextView poiTa3TextView = view.findViewById(R.id.poiTa3TextView);
      poiTa3TextView.setVisibility(View.VISIBLE);
      poiTa3TextView.setOnClickListener(view15 -> {
          mMapGpxManager.processTa3();
          dismiss();
        }
      );
      poiTa3TextView.setCompoundDrawablesWithIntrinsicBounds(null, null, sideDrawable, null);
    }

    // SkiTa3
    if (!getResources().getString(R.string.url_menu_skita3).isEmpty()) {
      TextView poiSkiTa3TextView = view.findViewById(R.id.poiSkiTa3TextView);
      poiSkiTa3TextView.setVisibility(View.VISIBLE);
      poiSkiTa3TextView.setOnClickListener(view16 -> {
          mMapGpxManager.processSkiTa3();
          dismiss();
        }
      );
      poiSkiTa3TextView.setCompoundDrawablesWithIntrinsicBounds(null, null, sideDrawable, null);
    }

  // The clear option replaces the centre text and is offered only when at least one POI layer is
  // already on the map.
  if (mMapGpxManager.getPoiLayers().size() > 0) {
      TextView centerTextView = view.findViewById(R.id.centerTextView);
      centerTextView.setVisibility(View.VISIBLE);
      centerTextView.setText(R.string.button_clear_map);
      centerTextView.setOnClickListener(v -> {
        mMapGpxManager.clearPois();
        dismiss();
      });
    }

    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Cancelled or failed results are ignored, and the dialog stays open so the user can choose
    // again.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == REQUEST_FOUND_OBJECTS) {
        ArrayList<GpxViewer.TrkPoi> pois = data.getParcelableArrayListExtra("EXTRA_POIS");
        // The address is read from the field at the time the result arrives, not at the time of
        // the search.
        mMapGpxManager.processFoundObjects(mAddressEditText.getText().toString(), pois);
        dismiss();
      }
      else if (requestCode == REQUEST_POI_FRM) {
        List<String> gpxNames = data.getStringArrayListExtra("EXTRA_GPX_FILES");
        List<String> poiTypes = data.getStringArrayListExtra("EXTRA_POI_TYPES");
        ArrayList<String> regNos = data.getStringArrayListExtra("EXTRA_POI_NAMES");

        // Rewrites both lists in place by index, so poiTypes needs at least as many entries as
        // gpxNames. For example, name "a" with type "b" becomes "<external files
        // dir><directory_pois>a.gpx" with icon "pin_b".
        for (int i = 0; i < gpxNames.size(); i++) {
          String gpxName = gpxNames.get(i);
          String poiType = poiTypes.get(i);
          // The File's path is joined by plain string concatenation, so any path separators must
          // come from the directory_pois string.
          String gpxFile = getActivity().getExternalFilesDir(null) + getActivity().getResources().getString(R.string.directory_pois) + gpxName + ".gpx";
          String poiIcon = "pin_" + poiType;
          gpxNames.set(i, gpxFile);
          poiTypes.set(i, poiIcon);
        }

        mMapGpxManager.processFrmPois(gpxNames, poiTypes, regNos);

        dismiss();
      }
      else if (requestCode == REQUEST_POI_OSM) {
        ArrayList<String> osmTypes = data.getStringArrayListExtra("EXTRA_POI_TYPES");
        mMapGpxManager.processOsmPois(osmTypes);
        dismiss();
      }
    }
  }
}
