/*
 * Shows a dialog that lists tracks, each row with a name, a trailing icon and an optional color
 * square, all read from the arguments bundle in onCreate. Tapping a row or the optional extra
 * button reports the choice to the hosting activity through Listener, then dismisses the dialog. A
 * help button appears only when help text is supplied and toggles that text open and closed.
 * onCreate must run before onCreateView, because the view reads the fields that onCreate fills.
 */
package com.lorlenor.trackwork.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.MapActivity;

import java.util.List;

public class TrackSelectDialog extends DialogBase {
    public static final String TAG = "TrackSelectFragment";
    public static final String EXTRA_REQUEST = "EXTRA_REQUEST";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_HELP = "EXTRA_HELP";
    public static final String EXTRA_TRACK_BUTTON = "EXTRA_TRACK_BUTTON";
    public static final String EXTRA_TRACK_NAMES = "EXTRA_TRACK_NAMES";
    public static final String EXTRA_TRACK_COLORS = "EXTRA_TRACK_COLORS";

    /**
     * Request code from the arguments. It is handed back unchanged to both Listener callbacks, and
     * it also picks the row icon in TrackAdapter.
     */
    private int mRequest;
    private String mTitle;
    private String mHelp;
    private String mTrackButtonText;
    private List<String> mTrackNames;
    /**
     * Colors parallel to mTrackNames by position. A null entry hides that row's color square, and
     * the list must be at least as long as mTrackNames.
     */
    private List<Integer> mTrackColors;

    public interface Listener {
        /**
         * requestCode is taken from the arguments and position is the tapped list position. The
         * list always passes true for inFront.
         */
        void processTrack(int requestCode, int position, Boolean inFront);
        /**
         * Called when the optional button below the list is tapped, with the same request code as
         * processTrack.
         */
        void processTrackSelectButton(int requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments are read with no null check, so the dialog must be created with a bundle.
        // A missing string key yields null, which keeps the title text, help button or extra
        // button in its layout default.
        mRequest = args.getInt(TrackSelectDialog.EXTRA_REQUEST);
        mTitle = args.getString(TrackSelectDialog.EXTRA_TITLE);
        mHelp = args.getString(TrackSelectDialog.EXTRA_HELP);
        mTrackButtonText = args.getString(TrackSelectDialog.EXTRA_TRACK_BUTTON);
        mTrackNames = args.getStringArrayList(TrackSelectDialog.EXTRA_TRACK_NAMES);
        mTrackColors = args.getIntegerArrayList(TrackSelectDialog.EXTRA_TRACK_COLORS);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        View layoutView = layoutInflater.inflate(R.layout.dialog_track_select, viewGroup);

        if (mTitle != null) {
            TextView titleTextView = layoutView.findViewById(R.id.titleTextView);
            titleTextView.setText(mTitle);
        }

        if (mHelp != null) {
            ImageButton helpButton = layoutView.findViewById(R.id.helpButton);
            helpButton.setVisibility(View.VISIBLE);
            // Each tap flips the help text between shown and gone. The icon becomes ic_expand_less
            // while the text shows and ic_help while it is hidden.
            helpButton.setOnClickListener(v -> {
                TextView helpTextView = layoutView.findViewById(R.id.helpTextView);
                helpTextView.setText(mHelp);
                helpTextView.setVisibility((helpTextView.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
                // Tapping the help text itself also hides it and restores the help icon, so both
                // controls stay in step.
                helpTextView.setOnClickListener(v1 -> {
                    helpTextView.setVisibility(View.GONE);
                    helpButton.setImageResource(R.drawable.ic_help);
                });
                helpButton.setImageResource((helpTextView.getVisibility() == View.GONE) ? R.drawable.ic_help : R.drawable.ic_expand_less);
            });
        }

        ListView trackListView = layoutView.findViewById(R.id.trackListView);
        trackListView.setAdapter(new TrackAdapter(getActivity()));

        // Limit the list height to six and a half rows
        if (mTrackNames.size() > 6) {
            // Measures the first row with unconstrained specs to get one row's height. With ten
            // tracks and a 48 px row, the list is capped at 312 px, and the half row shows that
            // more can be scrolled. Six or fewer tracks keep the layout's own height.
            View view = trackListView.getAdapter().getView(0, null, trackListView);
            view.measure(0, 0);
            trackListView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (6.5 * view.getMeasuredHeight())
            ));
        }

        // The cast requires the hosting activity to implement Listener. Positions match indexes in
        // mTrackNames.
        trackListView.setOnItemClickListener((parent, itemView, position, id) -> {
            ((Listener) getActivity()).processTrack(mRequest, position, true);
            dismiss();
        });

        TextView centerTextView = layoutView.findViewById(R.id.centerTextView);
        if (mTrackButtonText != null) {
            centerTextView.setVisibility(View.VISIBLE);
            centerTextView.setText(mTrackButtonText);
            centerTextView.setOnClickListener(v -> {
                ((Listener) getActivity()).processTrackSelectButton(mRequest);
                dismiss();
            });
        }

        ImageButton cancelButton = layoutView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> dismiss());

        return layoutView;
    }

    /**
     * Rows come from mTrackNames, and a non-null itemView is reused. For that reason every row
     * sets its icon, text and square visibility again, so no state is left over from another
     * track.
     */
    private class TrackAdapter extends ArrayAdapter<String> {
        public TrackAdapter(Context context) {
            super(context, 0, mTrackNames);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            if (itemView == null) {
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
            }

            TextView textView = itemView.findViewById(R.id.textView);
            // A navigation request shows ic_navig on every row, and any other request code shows
            // ic_right.
            int drawableId = (mRequest == MapActivity.TRACK_REQUEST_NAVIG) ? R.drawable.ic_navig : R.drawable.ic_right;
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
            textView.setText(mTrackNames.get(position));

            View squareView = itemView.findViewById(R.id.squareView);
            Integer trackColor = mTrackColors.get(position);
            if (trackColor == null) {
                squareView.setVisibility(View.INVISIBLE);
            } else {
                squareView.setVisibility(View.VISIBLE);
                squareView.setBackgroundColor(trackColor);
            }

            return itemView;
        }
    }
}
