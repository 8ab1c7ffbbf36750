/*
 * Lists tracks with a checkbox each, lets the user toggle them, and reports the resulting flags to
 * the hosting activity. Arguments read in onCreate supply names, 0/1 flags and colors as
 * index-aligned lists. They also carry an optional title, optional text for an extra button, and
 * the name of the track being navigated. Tapping a row flips its flag in mTrackCheckings and
 * reveals OK. OK passes the whole list to Listener.processTrackCheckings, and the extra button
 * calls processTrackCheckingsButton. The activity must implement Listener.
 */
package com.lorlenor.trackwork.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lorlenor.trackwork.R;

import java.util.List;

public class TrackCheckingDialog extends DialogBase {
  public static final String TAG = "TrackCheckingFragment";

  public static final String EXTRA_TITLE = "EXTRA_TITLE";
  public static final String EXTRA_TRACK_BUTTON = "EXTRA_TRACK_BUTTON";
  public static final String EXTRA_TRACK_CHECKINGS = "EXTRA_TRACK_CHECKINGS";
  public static final String EXTRA_TRACK_NAMES = "EXTRA_TRACK_NAMES";
  public static final String EXTRA_TRACK_COLORS = "EXTRA_TRACK_COLORS";
  public static final String EXTRA_GPX_FILE_NAVIG = "EXTRA_GPX_FILE_NAVIG";

  private String mTitle;
  private String mTrackButtonText;
  /**
   * 1 means checked and any other value unchecked. The list is index-aligned with mTrackNames and
   * mTrackColors and is changed in place, then returned as-is.
   */
  private List<Integer> mTrackCheckings;
  private List<String> mTrackNames;
  private String mGpxFileNavig;
  /**
   * A null entry hides that row's color square instead of painting it.
   */
  private List<Integer> mTrackColors;

  /**
   * Kept as a field because the row-click handler reveals it; it is assigned later in
   * onCreateView, before any click can happen.
   */
  private ImageButton mOkButton;

  public interface Listener {
    void processTrackCheckings(List<Integer> trackCheckings);
    void processTrackCheckingsButton();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Arguments are dereferenced without a check, so the dialog must be created with a Bundle
    // holding at least the names, flags and colors.
    final Bundle args = getArguments();
    mTitle = args.getString(EXTRA_TITLE);
    mTrackButtonText = args.getString(EXTRA_TRACK_BUTTON);
    mTrackCheckings = args.getIntegerArrayList(EXTRA_TRACK_CHECKINGS);
    mTrackNames = args.getStringArrayList(EXTRA_TRACK_NAMES);
    mTrackColors = args.getIntegerArrayList(EXTRA_TRACK_COLORS);
    mGpxFileNavig = args.getString(EXTRA_GPX_FILE_NAVIG);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.dialog_track_select, container);

    if (mTitle != null) {
      TextView titleTextView = view.findViewById(R.id.titleTextView);
      titleTextView.setText(mTitle);
    }

    ListView listView = view.findViewById(R.id.trackListView);
    TrackAdapter adapter = new TrackAdapter(getActivity());
    listView.setAdapter(adapter);

    // resize list view to display approx. 6.5 elements
    if (mTrackNames.size() > 6) {
      // The first row is measured with unconstrained specs and the list height is set to 6.5 rows.
      // For example, 48 px rows give 312 px, and the half row shows there is more to scroll.
      View listItem = listView.getAdapter().getView(0, null, listView);
      listItem.measure(0, 0);
      listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          (int) (listItem.getMeasuredHeight() * 6.5)));
    }

    listView.setOnItemClickListener((parent, view1, position, id) -> {
        // XOR with 1 flips 0 and 1; an unexpected value such as 2 would become 3 and still read as
        // unchecked.
        mTrackCheckings.set(position, mTrackCheckings.get(position) ^ 1);
        CheckBox checkBox = view1.findViewById(R.id.checkBox);
        checkBox.setChecked(mTrackCheckings.get(position) == 1);
        // OK is made visible once any row has been toggled.
        mOkButton.setVisibility(View.VISIBLE);
      }
    );

    TextView centerTextView = view.findViewById(R.id.centerTextView);
    // Without button text the extra button is left untouched and never gets a click handler.
    if (mTrackButtonText != null) {
      centerTextView.setVisibility(View.VISIBLE);
      centerTextView.setText(mTrackButtonText);
      centerTextView.setOnClickListener(v -> {
        ((Listener) getActivity()).processTrackCheckingsButton();
        dismiss();
      });
    }

    ImageButton cancelButton = view.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(v -> dismiss());

    mOkButton = view.findViewById(R.id.okButton);
    mOkButton.setOnClickListener(v -> {
      ((TrackCheckingDialog.Listener) getActivity()).processTrackCheckings(mTrackCheckings);
      dismiss();
    });

    return view;
  }

  /**
   * Backed directly by mTrackNames. The layout id 0 passed to the superclass is never used because
   * getView inflates item_list itself.
   */
  private class TrackAdapter extends ArrayAdapter<String> {
    public TrackAdapter(Context context) {
      super(context, 0, mTrackNames);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
      }

      ImageView imageView = convertView.findViewById(R.id.imageView);
      // Rows are recycled, so the navigation icon is reset to invisible every time. Only the row
      // whose name equals mGpxFileNavig shows it again.
      imageView.setVisibility(View.INVISIBLE);
      if (mGpxFileNavig != null) {
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_navig_red, null));
        if (mGpxFileNavig.equals(mTrackNames.get(position))) {
          imageView.setVisibility(View.VISIBLE);
        }
      }

      CheckBox checkBox = convertView.findViewById(R.id.checkBox);
      checkBox.setVisibility(View.VISIBLE);
      checkBox.setChecked(mTrackCheckings.get(position) == 1);

      TextView textView = convertView.findViewById(R.id.textView);
      textView.setVisibility(View.VISIBLE);
      View square = convertView.findViewById(R.id.squareView);
      square.setVisibility(View.VISIBLE);
      textView.setText(mTrackNames.get(position));

      // mTrackColors must be at least as long as mTrackNames, or this lookup throws for later
      // rows.
      Integer color = mTrackColors.get(position);
      if (color == null) {
        square.setVisibility(View.INVISIBLE);
      }
      else {
        square.setBackgroundColor(color);
      }

      // hide everything but the color square for the routing entry
      if (mTrackNames.get(position).equals("Routing")) {
        // Only an exact, case-sensitive "Routing" name triggers this, leaving just the color
        // square.
        imageView.setVisibility(View.GONE);
        checkBox.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
      }

      return convertView;
    }
  }

}
