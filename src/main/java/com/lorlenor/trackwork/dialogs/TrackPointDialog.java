/*
 * Edits one track point's name and optional photo, then returns them as a GpxViewer.TrkPoi through
 * the hosting activity's Listener. Arguments supply the current name, photo path, point index and
 * coordinates; without arguments the index stays -1 and the fields stay unset. Picking a gallery
 * image in onActivityResult downsizes it, saves it as a JPEG, replaces mImageFile and marks the
 * image as new. OK then builds the TrkPoi from the name field and whichever photo path is current.
 */
package com.lorlenor.trackwork.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;

public class TrackPointDialog extends DialogBase {
  public static final String TAG = "TrackPointFragment";

  public static final String EXTRA_NAME = "EXTRA_NAME";
  public static final String EXTRA_PHOTO = "EXTRA_PHOTO";
  public static final String EXTRA_INDEX = "EXTRA_INDEX";
  public static final String EXTRA_LAT = "EXTRA_LAT";
  public static final String EXTRA_LON = "EXTRA_LON";

  private static final int REQUEST_GALLERY_IMAGE = 1;

  private String mName;
  /**
   * Full path of the point's photo; a gallery pick replaces it with the newly written file.
   */
  private String mImageFile;
  private int mIndex;
  private double mLat;
  private double mLon;

  private EditText mNameEditText;
  private ImageView mImageView;

  /**
   * True only after this dialog has saved a gallery image, which lets an empty name become "***"
   * on OK.
   */
  private boolean mIsNewImageFile;

  public interface Listener {
    void processTrackPoint(GpxViewer.TrkPoi trkPoi);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle args = getArguments();

    // Stays -1 only when there are no arguments; a Bundle without EXTRA_INDEX gives 0 from getInt.
    mIndex = -1;
    if (args != null) {
      mName = args.getString(EXTRA_NAME);
      mImageFile = args.getString(EXTRA_PHOTO);
      mIndex = args.getInt(EXTRA_INDEX);
      mLat = args.getDouble(EXTRA_LAT);
      mLon = args.getDouble(EXTRA_LON);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.dialog_track_point, container);

    TextView titleTextView = view.findViewById(R.id.titleTextView);
    titleTextView.setText(R.string.label_track_point);

    mNameEditText = view.findViewById(R.id.nameEditText);
    if (mName == null) {
      // show keyboard
      mNameEditText.postDelayed(() -> {
        mNameEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mNameEditText, InputMethodManager.SHOW_IMPLICIT);
      }, 100);
    }
    else {
      mNameEditText.setText(mName);
    }

    ImageButton navigateButton = view.findViewById(R.id.navigateButton);
    // Uses the argument coordinates, which stay 0.0 when no arguments were given.
    navigateButton.setOnClickListener(v -> Utils.navigate(getActivity(), mLat, mLon));

    ImageButton galleryButton = view.findViewById(R.id.galleryButton);
    galleryButton.setOnClickListener(v -> {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      startActivityForResult(intent, REQUEST_GALLERY_IMAGE);
    });

    mImageView = view.findViewById(R.id.imageView);

    if (mImageFile != null) {
      // If decoding returns null, the image view is left as inflated.
      Bitmap bitmap = Utils.decodeAndRotateBitmap(mImageFile);
      if (bitmap != null) {
        mImageView.setImageBitmap(bitmap);
      }
    }

    ImageButton cancelButton = view.findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(v -> dismiss());

    ImageButton okButton = view.findViewById(R.id.okButton);
    okButton.setOnClickListener(v -> {
        GpxViewer.TrkPoi trkPoi = new GpxViewer.TrkPoi();
        trkPoi.name = mNameEditText.getText().toString();
        // A "%" separates name from type: "Hut%camp" gives name "Hut" and type "camp". Text after
        // a second "%" is dropped, and a name without "%" is kept whole with the type unset.
        String[] nameToks = trkPoi.name.split("%");
        if (nameToks.length > 1) {
          trkPoi.name = nameToks[0];
          trkPoi.type = nameToks[1];
        }

        if (mImageFile != null) {
          trkPoi.photo = Utils.extractFilenameWithExt(mImageFile);
          // The directory part is found by removing the filename text from the full path. For
          // example, "/x/Pictures/a.jpg" gives photo "a.jpg" and path "/x/Pictures/".
          trkPoi.photoPath = mImageFile.replace(trkPoi.photo, "");
          trkPoi.name = (trkPoi.name.isEmpty() && mIsNewImageFile) ? "***" : trkPoi.name;
        }
        // The point is always addressed as track 0, segment 0, with mIndex as the point within
        // that segment.
        trkPoi.trk = 0;
        trkPoi.trkseg = 0;
        trkPoi.trkpt = mIndex;
        ((TrackPointDialog.Listener) getActivity()).processTrackPoint(trkPoi);
        dismiss();
      }
    );

    mNameEditText.setOnEditorActionListener((view1, actionId, keyEvent) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        // Done on the keyboard submits exactly as pressing OK does.
        okButton.callOnClick();
        return true;
      }
      return false;
    });

    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Cancelled picks change nothing, so the previous image and path remain.
    if (resultCode != Activity.RESULT_OK)
      return;

    if (requestCode == REQUEST_GALLERY_IMAGE) {
      try {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
        if (bitmap != null) {
          // A new jpg file under TrackFiles/Pictures is created for each pick; the original
          // gallery image is not modified.
          mImageFile = Utils.getAppDataFile(getActivity(), "/TrackFiles/Pictures/", null, "jpg");
          // The bitmap is downsized with limit 1280 and written as JPEG at quality 80.
          // Try-with-resources closes the stream even if compression fails.
          Bitmap downsized = Utils.downsizeBitmap(1280, bitmap);
          try (FileOutputStream outputStream = new FileOutputStream(mImageFile)) {
            downsized.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
          }
          mImageView.setImageBitmap(downsized);

          mIsNewImageFile = true;
        }
      } catch (IOException e) {
        // A failure while reading or writing the image only shows a toast, and the dialog stays
        // open.
        Utils.toastNegative(getActivity(), getResources().getString(R.string.message_image_error), e);
      }
    }
  }
}
