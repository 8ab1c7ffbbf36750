/*
 * Drives one screen for creating, editing or deleting a user trail stored under the app's external
 * files folder. For a new trail it asks FileSelectActivity for a GPX file, parses it with
 * GpxViewer, fills the title, distance, ascent and time fields, and draws an elevation profile.
 * For an existing trail it parses the stored GPX and fills the fields from its first track's saved
 * properties. Points of interest appear as rows that PoiAdapter builds and RoutingActivity can
 * edit on a map. Saving writes the images, reads the rows back into mTrkPois, then a background
 * TrailSaver rewrites the GPX, the menu GPX waypoint and both HTML pages; the delete action does
 * its work without a layout.
 */
package com.lorlenor.trackwork.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxDrawer;
import com.lorlenor.trackwork.tools.GpxRecorder;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MyTrailActivity extends ActivityBase {
	/**
	 * Values for EXTRA_ACTION. ACTION_DELETE runs with no layout, ACTION_CREATE starts with the
	 * file picker, and any other value loads the GPX already stored at mGpxPath.
	 */
	public static final String ACTION_CREATE = "ACTION_CREATE";
	public static final String ACTION_UPDATE = "ACTION_UPDATE";
	public static final String ACTION_DELETE = "ACTION_DELETE";
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";
	/**
	 * EXTRA_MENU_FILE names the menu GPX inside the gps folder. EXTRA_FOLDER names both the trail
	 * folder under the external files dir and the assets folder the menu is read from while no
	 * local copy exists.
	 */
	public static final String EXTRA_MENU_FILE = "EXTRA_MENU_FILE";
	public static final String EXTRA_FOLDER = "EXTRA_FOLDER";

	private static final int REQUEST_GPXFILE = 1;
	private static final int REQUEST_PHOTO = 2;
	private static final int REQUEST_TRACK_EDIT = 3;
	/**
	 * Base code for row photo picks: the row position is added, so row 2 asks with 102 and
	 * onActivityResult subtracts 100 to find the row. Every result code of 100 or more is handled
	 * as a row photo.
	 */
	private static final int REQUEST_ITEM_PHOTO = 100;

	private EditText mTitleEditText, mDescriptionEditText;
	private EditText mDistEditText, mEleEditText, mTimeEditText;
	private ImageView mProfileImageView, mPhotoImageView;
	private ViewGroup mItemListView;
	private WebView mHelpWebView;

	/**
	 * Filled from GpxViewer only when the parsed file has at least one point in its first track.
	 * Until then mTrkProperties stays null, which saveTrail uses as its "no GPX yet" test. Only
	 * track 0 is drawn, saved to the menu or sent to the map.
	 */
	private List<List<GpxViewer.TrkGeoPoint>> mTrkGeoPoints;
	private List<GpxViewer.TrkProperties> mTrkProperties;
	private List<GpxViewer.TrkPoi> mTrkPois;

	/**
	 * mGpxDir and mImageDir end with a slash, so file names are appended to them directly.
	 */
	private String mAction, mTrailDir, mGpxDir, mImageDir;
	private String mGpxPath, mGpxFile, mProfileFile, mPhotoFile;
	private String mMenuPath, mMenuFile, mFolder;
	/**
	 * Suffix for saved image names, put after the GPX name and an underscore: the profile takes 1,
	 * the photo 2, and each visible row the next number from 3 up.
	 */
	private int mImageIndex;
	/**
	 * Set by text edits, checkbox clicks, row deletes, map edits and gallery loads. Only
	 * finishWithSaveDialog reads it, to decide whether leaving asks about saving.
	 */
	private boolean mIsChange;
	private TextWatcher mTextWatcher;

	/**
	 * Rebuilds every row from mTrkPois in list order, so child index equals list index. The row
	 * delete handler and the row photo request codes both rely on this. Each row comes from a
	 * fresh adapter and a new inflated view.
	 */
	private void showItemListView() {
		mItemListView.removeAllViews();
		for (int i = 0; i < mTrkPois.size(); i++) {
			PoiAdapter poiAdapter = new PoiAdapter(this);
			View listItem = poiAdapter.getView(i, null, mItemListView);
			mItemListView.addView(listItem);
		}
	}

	/**
	 * Opens the content Uri when one is given, as for a picked file, and otherwise the file path.
	 * gpxChanged is true for a newly picked file: fields are derived from the track and the
	 * profile is drawn. It is false for a stored trail: fields come from the saved track
	 * properties.
	 */
	private void parseGpxAndDrawProfile(final GpxViewer gpxViewer, String gpxPath, Uri uri,
			final boolean gpxChanged) {
		InputStream gpxInputStream;

		try {
			if (uri == null)
				gpxInputStream = new FileInputStream(gpxPath);
			else
				gpxInputStream = getContentResolver().openInputStream(uri);
		} catch (IOException e) {
			final String message = gpxPath + ": " + getResources().getString(R.string.message_gpx_error);
			Utils.toastNegative(this, message, e);
			return;
		}

		// Runs after parsing. A file with no track points clears mGpxFile and mGpxPath and leaves
		// the track lists unset, so the map and OK buttons refuse to go on and no field is filled.
		gpxViewer.setPostRunnable(() -> {
			if (gpxViewer.getTrkGeoPoints().size() == 0 || gpxViewer.getTrkGeoPoints().get(0).size() == 0) {
				final String message = mGpxPath + ": " + getResources().getString(R.string.message_gpx_no_data);
				Utils.toastNegative(MyTrailActivity.this, message, null);
				mGpxFile = null;
				mGpxPath = null;
				return;
			}

			// The file name is taken from the gpxPath argument and not from mGpxPath.
			final String gpxFilename = Utils.extractFilenameWithExt(gpxPath);
			mTrkGeoPoints = gpxViewer.getTrkGeoPoints();
			mTrkProperties = gpxViewer.getTrkProperties();
			mTrkPois = gpxViewer.getTrkPois();
			showItemListView();

			if (gpxChanged) {
				// Only an empty title is filled, with underscores turned into spaces, so
				// "ridge_walk.gpx" gives "ridge walk".
				if (mTitleEditText.getText().toString().isEmpty()) {
					final String gpxFilenameWoExt = Utils.extractFilenameWoExt(gpxFilename);
					mTitleEditText.setText(gpxFilenameWoExt.replace("_", " "));
				}

				// Meters become kilometers in the device locale, so 12345 m becomes 12.345 passed
				// to the format_km1 pattern. A zero total leaves the field as the user left it.
				final double distM = gpxViewer.getTotalDistance(0);
				if (distM != 0) {
					final String distKmFormat = getResources().getString(R.string.format_km1);
					final String distKmText = String.format(Locale.getDefault(), distKmFormat, (distM * 0.001));
					mDistEditText.setText(distKmText);
				}

				final double ascentM = gpxViewer.getTotalAscent(0);
				if (ascentM != 0) {
					final String ascentMFormat = getResources().getString(R.string.format_meter);
					final String ascentMText = String.format(Locale.getDefault(), ascentMFormat, ascentM);
					mEleEditText.setText(ascentMText);
				}

				// Only a positive duration is written; zero or negative leaves the time field
				// untouched.
				final long timeMs = gpxViewer.getTotalOrCalculatedTime(0);
				if (timeMs > 0) {
					final String timeText = Utils.getHoursMinsString(timeMs);
					mTimeEditText.setText(timeText);
				}

				drawProfile(gpxFilename);
			}
			else {
				// The fields are filled before the watchers are attached, so filling them in does
				// not set mIsChange.
				if (mTrkProperties.size() > 0) {
					GpxViewer.TrkProperties trkProperties = mTrkProperties.get(0);
					mTitleEditText.setText(trkProperties.name);
					mDescriptionEditText.setText(trkProperties.text);
					mDistEditText.setText(trkProperties.distanceText);
					mEleEditText.setText(trkProperties.ascentText);
					mTimeEditText.setText(trkProperties.timeText);

					mTitleEditText.addTextChangedListener(mTextWatcher);
					mDescriptionEditText.addTextChangedListener(mTextWatcher);
					mDistEditText.addTextChangedListener(mTextWatcher);
					mEleEditText.addTextChangedListener(mTextWatcher);
					mTimeEditText.addTextChangedListener(mTextWatcher);

					// Images are loaded from mImageDir by their stored file names; an empty name
					// skips the load.
					if (!trkProperties.profile.isEmpty())
						new ImageFileLoader(mImageDir + trkProperties.profile, mProfileImageView, false).execute(null);
					if (!trkProperties.photo.isEmpty())
						new ImageFileLoader(mImageDir + trkProperties.photo, mPhotoImageView, false).execute(null);
				}
			}
		}).execute(gpxInputStream);
	}

	/**
	 * Renders the elevation profile of track 0 in the background. A null bitmap leaves the image
	 * view as it was.
	 */
	private void drawProfile(final String gpxFilename) {
		final GpxDrawer gpxDrawer = new GpxDrawer(MyTrailActivity.this, mTrkGeoPoints.get(0),
				false, true);
		gpxDrawer.setPostRunnable(() -> {
			final Bitmap profileBitmap = gpxDrawer.getEleBitmap();
			if (profileBitmap != null)
				mProfileImageView.setImageBitmap(profileBitmap);
		}).execute();
	}

	/**
	 * Returns the path chosen for the JPEG, or null when the view holds no drawable or bitmap. The
	 * drawable is cast to BitmapDrawable. The write runs later on an ImageSaver, so the path is
	 * returned before the file is written. For mGpxFile "hike.gpx" and mImageIndex 2, the name
	 * passed on is "hike_2" with extension "jpg".
	 */
	private String saveImage(ImageView imageView) {
		final BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
		if (bitmapDrawable == null)
			return null;

		Bitmap bitmap = bitmapDrawable.getBitmap();
		if (bitmap == null)
			return null;

		String imagePath = null;
		try {
			// Utils.getAppDataFile takes a folder relative to the external files dir, so that
			// prefix is removed from mImageDir.
			final String imageFolder = mImageDir.replace(getExternalFilesDir(null).toString(), "");
			final String gpxFilenameWoExt = Utils.extractFilenameWoExt(mGpxFile);
			final String imageFilenameWoExt = gpxFilenameWoExt + "_" + mImageIndex;
			imagePath = Utils.getAppDataFile(this, imageFolder, imageFilenameWoExt, "jpg");
			new ImageSaver(imagePath, bitmap).execute(null);
		} catch (IOException e) {
			Utils.toastNegative(this, getResources().getString(R.string.message_image_error), e);
		}

		return imagePath;
	}

	/**
	 * Loads the menu GPX from the gps folder, or from assets when no local copy exists yet. It
	 * copies the photo named by the first extensions element, drops this trail's old waypoint,
	 * appends a new one and writes the file back to mMenuPath. Any failure is logged and rethrown
	 * as IOException, which TrailSaver returns for a toast.
	 */
	private void saveMenu(String gpxFile) throws IOException {
		Log.d(getClass().getSimpleName(), "Save menu GPX file: " + mMenuPath);

		InputStream inputStream = null;
		try {
			if (new File(mMenuPath).exists())
				inputStream = new FileInputStream(mMenuPath);
			else
				inputStream = getAssets().open(mFolder + "/gps/" + mMenuFile);

			final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			final Document document = dbFactory.newDocumentBuilder().parse(inputStream);
			final Element gpxElement = document.getDocumentElement();

			final NodeList extensionsList = gpxElement.getElementsByTagName("extensions");
			// getElementsByTagName searches all descendants, so this is the first extensions
			// element in document order.
			if (extensionsList.getLength() > 0) {
				final Element extensionsElement = (Element) extensionsList.item(0);
				final NodeList photoList = extensionsElement.getElementsByTagName("photo");
				if (photoList.getLength() > 0) {
					final String imgFile = photoList.item(0).getTextContent();
					// Copies that photo into mImageDir under the same file name.
					Utils.copyAssetFile(this, "../imgs/" + imgFile, mImageDir + imgFile);
				}
			}

			// remove the existing menu item of this GPX file
			final NodeList wptList = gpxElement.getElementsByTagName("wpt");
			for (int i = 0; i < wptList.getLength(); i++) {
				final Element wptElement = (Element) wptList.item(i);
				final NodeList wptExtensionsList = wptElement.getElementsByTagName("extensions");
				if (wptExtensionsList.getLength() <= 0)
					continue;

				final Element extensionsElement = (Element) wptExtensionsList.item(0);
				final NodeList gpxfileList = extensionsElement.getElementsByTagName("gpxfile");
				if (gpxfileList.getLength() > 0) {
					final String menuGpxFile = gpxfileList.item(0).getTextContent();
					final String gpxFilenameWoExt = Utils.extractFilenameWoExt(gpxFile);
					// Names are compared without extension: a waypoint with gpxfile "hike" matches
					// "hike.gpx". The loop stops after the first match, so at most one waypoint is
					// removed here.
					if (menuGpxFile.equals(gpxFilenameWoExt)) {
						wptElement.getParentNode().removeChild(wptElement);
						break;
					}
				}
			}

			// The new waypoint goes at the end of the root, placed at the first point of track 0.
			// Locale.US keeps a dot as the decimal mark in lat and lon on any device locale.
			final Element menuItemElement = Utils.appendElement(document, gpxElement, "wpt", null);
			final GpxViewer.TrkGeoPoint geoPoint = mTrkGeoPoints.get(0).get(0);
			menuItemElement.setAttribute("lat", String.format(Locale.US, "%.5f", geoPoint.getLatitude()));
			menuItemElement.setAttribute("lon", String.format(Locale.US, "%.5f", geoPoint.getLongitude()));
			Utils.appendElement(document, menuItemElement, "type", "ic_point_cyan");
			final Element linkElement = Utils.appendElement(document, menuItemElement, "link", null);
			final String gpxFilenameWoExt = Utils.extractFilenameWoExt(gpxFile);
			// The link passes the folder and the GPX name without extension as query parameters.
			linkElement.setAttribute("href", "trail_opener.html?reg=" + mFolder + "&xml=" + gpxFilenameWoExt);
			Utils.appendElement(document, linkElement, "text", mTrkProperties.get(0).name);
			final Element wptExtensionsElement = Utils.appendElement(document, menuItemElement, "extensions", null);
			Utils.appendElement(document, wptExtensionsElement, "num", mTrkProperties.get(0).num);
			Utils.appendElement(document, wptExtensionsElement, "title", mTrkProperties.get(0).name);
			Utils.appendElement(document, wptExtensionsElement, "text", mTrkProperties.get(0).text);
			// Splits the saved photo path into its file name and its folder: "/x/imgs/hike_2.jpg"
			// gives photo "hike_2.jpg" and photo-path "/x/imgs/". Both are empty when there is no
			// photo.
			final String photoFile = mPhotoFile == null ? "" : Utils.extractFilenameWithExt(mPhotoFile);
			Utils.appendElement(document, wptExtensionsElement, "photo", photoFile);
			final String photoPath = mPhotoFile == null ? "" : mPhotoFile.replace(photoFile, "");
			Utils.appendElement(document, wptExtensionsElement, "photo-path", photoPath);
			Utils.appendElement(document, wptExtensionsElement, "gpxfile", gpxFilenameWoExt);
			Utils.appendElement(document, wptExtensionsElement, "dist", mTrkProperties.get(0).distanceText);

			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Asks the transformer for two-space indentation.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			final DOMSource domSource = new DOMSource(document);
			final File gpxFileObj = new File(mMenuPath);
			transformer.transform(domSource, new StreamResult(gpxFileObj));
		}
		catch (TransformerException | ParserConfigurationException | SAXException | IOException e) {
			final String message = mMenuPath + ": " + getResources().getString(R.string.message_file_error);
			Log.e(getClass().getSimpleName(), message, e);
			throw new IOException(e);
		}
		finally {
			// A failure while closing the input is also logged and rethrown as IOException.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					final String message = mMenuPath + ": " + getResources().getString(R.string.message_file_error);
					Log.e(getClass().getSimpleName(), message, e);
					throw new IOException(e);
				}
			}
		}
	}

	/**
	 * Reads the local menu file only, with no asset fallback. It removes waypoints whose gpxfile
	 * equals the name without extension and writes the file without indentation. Errors toast
	 * instead of throwing, so onCreate still re-renders the menu and deletes the trail files.
	 */
	private void deleteMenuItem(String gpxFile) {
		Log.d(getClass().getSimpleName(), "Delete menu item of GPX file: " + mMenuPath);

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(mMenuPath);
			final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			final Document document = dbFactory.newDocumentBuilder().parse(inputStream);
			final Element gpxElement = document.getDocumentElement();

			final NodeList wptList = gpxElement.getElementsByTagName("wpt");
			for (int i = 0; i < wptList.getLength(); i++) {
				final Element wptElement = (Element) wptList.item(i);
				final NodeList gpxfileList = wptElement.getElementsByTagName("gpxfile");
				if (gpxfileList.getLength() <= 0)
					continue;
				final String menuGpxFile = gpxfileList.item(0).getTextContent();
				final String gpxFilenameWoExt = Utils.extractFilenameWoExt(gpxFile);
				if (menuGpxFile.equals(gpxFilenameWoExt))
					wptElement.getParentNode().removeChild(wptElement);
			}

			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			final DOMSource domSource = new DOMSource(document);
			final File gpxFileObj = new File(mMenuPath);
			transformer.transform(domSource, new StreamResult(gpxFileObj));
		}
		catch (TransformerException | ParserConfigurationException | SAXException | IOException e) {
			final String message = mMenuPath + ": " + getResources().getString(R.string.message_file_error);
			Utils.toastNegative(this, message, e);
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					final String message = mMenuPath + ": " + getResources().getString(R.string.message_file_error);
					Utils.toastNegative(this, message, e);
				}
			}
		}
	}

	/**
	 * Renders the menu GPX through Utils.transformXml into the trail's html folder. Failures are
	 * logged and rethrown as IOException.
	 */
	private void transformMenu() throws IOException {
		try {
			Utils.extractFilenameWoExt(mMenuFile);
			final String menuHtmlFolder = mTrailDir + "/html/";
			Utils.transformXml(this, mMenuPath, menuHtmlFolder);
		} catch (TransformerException | IOException e) {
			final String message = mMenuPath + ": " + getResources().getString(R.string.message_xslt_error);
			Log.e(getClass().getSimpleName(), message, e);
			throw new IOException(e);
		}
	}

	/**
	 * Renders the trail's GPX in the gps folder into the html folder, the same way as the menu.
	 */
	private void transformTrail(String gpxFile) throws IOException {
		final String gpxPath = mGpxDir + gpxFile;
		try {
			Utils.extractFilenameWoExt(gpxFile);
			final String trailHtmlFolder = mTrailDir + "/html/";
			Utils.transformXml(this, gpxPath, trailHtmlFolder);

		} catch (TransformerException | IOException e) {
			final String message = gpxPath + ": " + getResources().getString(R.string.message_xslt_error);
			Log.e(getClass().getSimpleName(), message, e);
			throw new IOException(e);
		}
	}

	/**
	 * Needs a parsed GPX and a non-empty title; otherwise it toasts and stops. The saved form
	 * values are copied into track 0's properties and the rows into mTrkPois, and then TrailSaver
	 * does the writing off the UI thread.
	 */
	private void saveTrail() {
		if (mTrkProperties == null) {
			Utils.toastNegative(this, R.string.message_gpx_not_entered, null);
			return;
		}
		final String trailTitle = mTitleEditText.getText().toString();
		if (trailTitle.isEmpty()) {
			Utils.toastNegative(this, R.string.message_title_empty, null);
			return;
		}

		// On create mGpxPath still points at the picked file. It is reset here to the gps folder,
		// so the GPX is written into the trail folder.
		mGpxPath = mGpxDir + mGpxFile;

		// Fixed order: the profile gets index 1, the photo index 2, and gatherItems continues from
		// 3.
		mImageIndex = 1;
		mProfileFile = saveImage(mProfileImageView);
		mImageIndex++;
		mPhotoFile = saveImage(mPhotoImageView);

		final GpxViewer.TrkProperties trkProperties = mTrkProperties.get(0);
		trkProperties.num = Utils.extractTrackNum(mGpxFile);
		trkProperties.name = trailTitle;
		trkProperties.text = mDescriptionEditText.getText().toString();
		trkProperties.profile = mProfileFile == null ? "" : Utils.extractFilenameWithExt(mProfileFile);
		trkProperties.photo = mPhotoFile == null ? "" : Utils.extractFilenameWithExt(mPhotoFile);
		trkProperties.gpxFile = Utils.extractFilenameWoExt(mGpxFile);
		trkProperties.distanceText = mDistEditText.getText().toString();
		trkProperties.ascentText = mEleEditText.getText().toString();
		trkProperties.timeText = mTimeEditText.getText().toString();

		gatherItems(trailTitle);

		new TrailSaver().execute(null);
	}

	/**
	 * Rebuilds mTrkPois from the rows in screen order, skipping rows hidden by delete. Each row's
	 * tag is the TrkPoi that PoiAdapter bound to it, updated from the row's views. When the map
	 * button calls this, mImageIndex continues from its current value and each row's photo save
	 * starts as well.
	 */
	private void gatherItems(String trailTitle) {
		mTrkPois.clear();
		for (int i = 0; i < mItemListView.getChildCount(); i++) {
			final View listItem = mItemListView.getChildAt(i);
			if (listItem.getVisibility() == View.GONE)
				continue;

			final ImageView photoImageView = listItem.findViewById(R.id.itemPhotoImageView);
			mImageIndex++;
			final String photoFile = saveImage(photoImageView);

			final CheckBox pivoCheckBox = listItem.findViewById(R.id.pivoCheckBox);
			final GpxViewer.TrkPoi trkPoi = (GpxViewer.TrkPoi) listItem.getTag();

			final TextView numTextView = listItem.findViewById(R.id.itemNumTextView);
			trkPoi.num = numTextView.getText().toString();

			final EditText titleEditText = listItem.findViewById(R.id.itemTitleEditText);
			trkPoi.name = titleEditText.getText().toString();
			// An empty row title gets a default: trail "Ridge" and row number "3" give "Ridge
			// (3)".
			if (trkPoi.name.isEmpty())
				trkPoi.name = trailTitle + " (" + trkPoi.num + ")";

			// The type encodes the row number and the checkbox, for example "pin3" or "pin3_pivo".
			// PoiAdapter reads the "_pivo" ending back to restore the checkbox.
			trkPoi.type = "pin" + numTextView.getText().toString();
			if (pivoCheckBox.isChecked())
				trkPoi.type += "_pivo";

			final EditText descriptionEditText = listItem.findViewById(R.id.itemDescriptionEditText);
			trkPoi.text = descriptionEditText.getText().toString();
			// photoPath is set to the image folder even when the row has no photo.
			trkPoi.photoPath = mImageDir;
			trkPoi.photo = photoFile == null ? "" : Utils.extractFilenameWithExt(photoFile);

			mTrkPois.add(trkPoi);
		}
	}

	/**
	 * Used only to build rows by position for showItemListView; it is never attached to a list
	 * view. It wraps the mTrkPois list held when it is built.
	 */
	private class PoiAdapter extends ArrayAdapter<GpxViewer.TrkPoi> {
		public PoiAdapter(Context context) {
			super(context, 0, mTrkPois);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GpxViewer.TrkPoi trkPoi = getItem(position);

			View listItem = convertView;
			if(listItem == null)
				listItem = LayoutInflater.from(getContext()).inflate(R.layout.item_my_trail, parent, false);

			// The tag links the view back to its TrkPoi for gatherItems.
			listItem.setTag(trkPoi);

			TextView numTextView = listItem.findViewById(R.id.itemNumTextView);
			// The shown number is the position plus one. After deletes, the handler below
			// renumbers the rows that are still visible.
			numTextView.setText(String.valueOf(position + 1));

			final EditText titleEditText = listItem.findViewById(R.id.itemTitleEditText);
			titleEditText.setText(trkPoi.name);

			final EditText descriptionEditText = listItem.findViewById(R.id.itemDescriptionEditText);
			descriptionEditText.setText(trkPoi.text);

			ImageView photoImageView = listItem.findViewById(R.id.itemPhotoImageView);
			if (!trkPoi.photo.isEmpty())
				new ImageFileLoader(trkPoi.photoPath + trkPoi.photo, photoImageView, false).execute(null);

			ImageButton photoButton = listItem.findViewById(R.id.itemPhotoButton);
			photoButton.setOnClickListener((view) -> {
				final Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The row position is added to the request code, so the result reaches this row's
				// image view.
				startActivityForResult(intent, REQUEST_ITEM_PHOTO + position);
			});

			final CheckBox pivoCheckBox = listItem.findViewById(R.id.pivoCheckBox);
			// The click only marks a change; the checked state is read later in gatherItems.
			pivoCheckBox.setOnClickListener((View v) -> { mIsChange = true; });

			if (trkPoi.type.endsWith("_pivo"))
				pivoCheckBox.setChecked(true);

			ImageButton deleteButton = listItem.findViewById(R.id.itemDeleteButton);
			// The first and last rows can't be deleted, so their delete buttons are hidden but
			// keep their space.
			if (position == 0 || position == getCount() - 1)
				deleteButton.setVisibility(View.INVISIBLE);

			deleteButton.setOnClickListener((View v) -> {
				new AlertDialog.Builder(MyTrailActivity.this)
						.setMessage(R.string.message_trackpoint_delete)
						.setPositiveButton(R.string.button_yes, (dialog, whichButton) -> {
							// Delete only hides the row; gatherItems then skips it. position is
							// also the child index because rows are added in list order. Visible
							// rows are renumbered from 1, so hiding row 2 of 4 turns the rows
							// shown as 1,3,4 into 1,2,3.
							mItemListView.getChildAt(position).setVisibility(View.GONE);
							mIsChange = true;
							int num = 1;
							for (int i = 0; i < mItemListView.getChildCount(); i++) {
								final ViewGroup itemView = (ViewGroup) mItemListView.getChildAt(i);
								if (itemView.getVisibility() == View.VISIBLE) {
									final TextView itemNumTextView = itemView.findViewById(R.id.itemNumTextView);
									itemNumTextView.setText(String.valueOf(num));
									num++;
								}
							}
						})
						.setNegativeButton(R.string.button_no, (dialog, whichButton) -> {
						}).show();
			});

			// The watchers are attached after setText, so binding the row is not counted as a
			// change.
			titleEditText.addTextChangedListener(mTextWatcher);
			descriptionEditText.addTextChangedListener(mTextWatcher);
			return listItem;
		}
	}

	/**
	 * With no change it finishes at once. Otherwise Save runs saveTrail, which finishes only after
	 * a successful TrailSaver; Don't Save finishes; Cancel stays on the screen.
	 */
	private void finishWithSaveDialog() {
		if (!mIsChange) {
			finish();
			return;
		}

		new AlertDialog.Builder(this)
				.setMessage(R.string.message_trail_save)
				.setPositiveButton(R.string.button_save, (dialog, whichButton) -> saveTrail())
				.setNegativeButton(R.string.button_dont_save, (dialog, whichButton) -> finish())
				.setNeutralButton(R.string.button_cancel, (dialog, whichButton) -> {
				}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mAction is dereferenced below, so EXTRA_ACTION must be present.
		mAction = getIntent().getStringExtra(EXTRA_ACTION);
		mGpxFile = getIntent().getStringExtra(EXTRA_GPX_FILE);
		mMenuFile = getIntent().getStringExtra(EXTRA_MENU_FILE);
		mFolder = getIntent().getStringExtra(EXTRA_FOLDER);
		mTrailDir = getExternalFilesDir(null) + "/" + mFolder;
		mGpxDir = mTrailDir + "/gps/";
		mImageDir = mTrailDir + "/imgs/";
		mGpxPath = mGpxDir + mGpxFile;
		mMenuPath = mGpxDir + mMenuFile;

		// Delete path with no layout: it removes the menu waypoint, re-renders the menu, then
		// deletes the GPX, its HTML page and its images. Pattern.quote makes the name literal, so
		// for "hike.gpx" the files "hike_1.jpg" and "hike_12.jpg" match but "hike_a.jpg" does not.
		// onResume then returns RESULT_OK and finishes.
		if (mAction.equals(ACTION_DELETE)) {
			deleteMenuItem(mGpxFile);
			try {
				transformMenu();
			} catch (IOException e) {
				Utils.toastNegative(MyTrailActivity.this, e.getMessage(), e);
			}
			new File(mGpxPath).delete();
			final String trailHtmlPath = mTrailDir + "/html/" + mGpxFile.replace(".gpx", ".html");
			new File(trailHtmlPath).delete();
			File[] imageFiles = new File(mImageDir).listFiles();
			if (imageFiles != null) {
				for (int i = 0; i < imageFiles.length; i++)
					if (imageFiles[i].getName().matches(Pattern.quote(mGpxFile.replace(".gpx", "")) + "_\\d+\\.jpg"))
						imageFiles[i].delete();
			}
			return;
		}

		setContentView(R.layout.activity_my_trail);

		// Any text change marks the trail as changed.
		mTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { mIsChange = true; }
			@Override
			public void afterTextChanged(Editable s) { }
		};

		getSupportActionBar().setTitle(R.string.label_my_trail);

		mHelpWebView = findViewById(R.id.helpWebView);
		// The page runs JavaScript and can call getAppLanguage through the name "Android".
		mHelpWebView.getSettings().setJavaScriptEnabled(true);
		mHelpWebView.addJavascriptInterface(this, "Android");
		mHelpWebView.getSettings().setUseWideViewPort(true);
		mHelpWebView.setVerticalScrollBarEnabled(false);
		final String url = getResources().getString(R.string.url_my_trail_help);
		mHelpWebView.loadUrl(url);

		mTitleEditText = findViewById(R.id.titleEditText);
		mDescriptionEditText = findViewById(R.id.descriptionEditText);
		// The Done key hides the keyboard and consumes the event; other actions pass through. It
		// is set on the title and number fields, not on the description.
		TextView.OnEditorActionListener onEditorActionListener = (textView, actionId, keyEvent) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
				return true;
			}

			return false;
		};

		mTitleEditText.setOnEditorActionListener(onEditorActionListener);

		mDistEditText = findViewById(R.id.distEditText);
		mEleEditText = findViewById(R.id.eleEditText);
		mTimeEditText = findViewById(R.id.timeEditText);
		mDistEditText.setOnEditorActionListener(onEditorActionListener);
		mEleEditText.setOnEditorActionListener(onEditorActionListener);
		mTimeEditText.setOnEditorActionListener(onEditorActionListener);

		mProfileImageView = findViewById(R.id.profileImageView);
		mPhotoImageView = findViewById(R.id.photoImageView);

		ImageButton photoButton = findViewById(R.id.photoButton);
		photoButton.setOnClickListener((view) -> {
			final Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_PHOTO);
		});

		mItemListView = findViewById(R.id.itemListView);

		View mapButton = findViewById(R.id.mapButton);
		// Needs a parsed track. Row edits are read into mTrkPois first, so the map gets the
		// current values. The casts assume both lists are ArrayLists.
		mapButton.setOnClickListener((View v) -> {
			if (mTrkGeoPoints == null) {
				Utils.toastNegative(this, R.string.message_gpx_not_entered, null);
				return;
			}
			final String trailTitle = mTitleEditText.getText().toString();
			gatherItems(trailTitle);

			final Intent intent = new Intent(this, RoutingActivity.class);
			intent.putExtra("EXTRA_TITLE", mGpxFile);
			intent.putExtra("EXTRA_MODE", RoutingActivity.MODE_EDIT_TRK);
			intent.putParcelableArrayListExtra("EXTRA_TRK_POIS", (ArrayList<? extends Parcelable>) mTrkPois);
			intent.putParcelableArrayListExtra("EXTRA_TRK_GEO_POINTS", (ArrayList<? extends Parcelable>) mTrkGeoPoints.get(0));
			startActivityForResult(intent, REQUEST_TRACK_EDIT);
		});

		// A new trail starts with empty fields, so the watchers are attached at once. Cancelling
		// the picker closes the screen in onActivityResult.
		if (mAction.equals(ACTION_CREATE)) {
			mTitleEditText.addTextChangedListener(mTextWatcher);
			mDescriptionEditText.addTextChangedListener(mTextWatcher);
			mDistEditText.addTextChangedListener(mTextWatcher);
			mEleEditText.addTextChangedListener(mTextWatcher);
			mTimeEditText.addTextChangedListener(mTextWatcher);

			final Intent intent = new Intent(this, FileSelectActivity.class);
			intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.label_tracking_file));
			intent.putExtra("EXTRA_HELP_ID", R.string.help_enter_gpx);
			intent.putExtra("EXTRA_FILE_FILTER", new String[]{ "gpx" });
			final String filePrefer = getResources().getString(R.string.prefer_gpxfile);
			intent.putExtra("EXTRA_FILE_PREFER", filePrefer);
			final String rootPath = getResources().getString(R.string.directory_track_files);
			intent.putExtra("EXTRA_ROOT_PATH", rootPath);
			startActivityForResult(intent, REQUEST_GPXFILE);
		}
		else {
			// Update: parse the stored GPX and fill the fields from its saved properties.
			final String gpxFilenameWoExt = Utils.extractFilenameWoExt(mGpxFile);
			final GpxViewer gpxViewer = new GpxViewer(this, null, null, gpxFilenameWoExt);
			parseGpxAndDrawProfile(gpxViewer, mGpxPath, null, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The delete work was already done in onCreate; this only reports success and closes.
		if (mAction.equals(ACTION_DELETE)) {
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		final MenuItem helpMenuItem = menu.findItem(R.id.action_help);
		if (helpMenuItem != null) {
			// The help icon shows whether the help page is hidden or expanded.
			final int iconId = mHelpWebView.getVisibility() == View.GONE ?
					R.drawable.ic_help : R.drawable.ic_expand_less;
			helpMenuItem.setIcon(iconId);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_help) {
			// Hides the keyboard before toggling the help page, then refreshes the icon.
			View v = getCurrentFocus();
			if (v != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			mHelpWebView.setVisibility(mHelpWebView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			invalidateOptionsMenu();
		}
		else if (item.getItemId() == R.id.action_ok) {
			saveTrail();
		}
		else
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A non-OK result closes the screen only when it answers the GPX pick; other cancels are
		// ignored.
		if (resultCode != RESULT_OK) {
			if (requestCode == REQUEST_GPXFILE)
				finish();
			return;
		}

		if (requestCode == REQUEST_GPXFILE) {
			// mGpxFile keeps only the file name; saveTrail later joins it with mGpxDir.
			mGpxPath = data.getStringExtra("EXTRA_FILE");
			final Uri gpxUri = data.getParcelableExtra("EXTRA_URI");
			mGpxFile = Utils.extractFilenameWithExt(mGpxPath);
			final String gpxFilenameWoExt = Utils.extractFilenameWoExt(mGpxFile);
			final GpxViewer gpxViewer = new GpxViewer(this, null, null, gpxFilenameWoExt);
			parseGpxAndDrawProfile(gpxViewer, mGpxPath, gpxUri, true);
		}
		else if (requestCode == REQUEST_PHOTO)
			new ImageGalleryLoader(data.getData(), mPhotoImageView, true).execute(null);
		else if (requestCode == REQUEST_TRACK_EDIT) {
			// The edited lists replace the current ones. The outer geo point list is cleared and
			// refilled, so afterwards it holds only the edited track.
			mTrkPois = data.getParcelableArrayListExtra("EXTRA_TRK_POIS");
			mTrkGeoPoints.clear();
			mTrkGeoPoints.add(data.getParcelableArrayListExtra("EXTRA_TRK_GEO_POINTS"));

			showItemListView();
			mIsChange = true;
		}
		else if (requestCode >= REQUEST_ITEM_PHOTO) {
			// The row index is the request code minus the base, so 102 targets child 2.
			final View listItem = mItemListView.getChildAt(requestCode - REQUEST_ITEM_PHOTO);
			final ImageView photoImageView = listItem.findViewById(R.id.itemPhotoImageView);
			new ImageGalleryLoader(data.getData(), photoImageView, true).execute(null);
		}
	}

	@Override
	public void onBackPressed() {
		if (mHelpWebView.canGoBack())
			mHelpWebView.goBack();
		else if (mHelpWebView.getVisibility() == View.VISIBLE) {
			mHelpWebView.setVisibility(View.GONE);
			invalidateOptionsMenu();
		}
		else {
			finishWithSaveDialog();
		}
	}

	/**
	 * Called from the help page's JavaScript to get the app language string.
	 */
	@JavascriptInterface
	public String getAppLanguage() {
		return getResources().getString(R.string.app_lang);
	}

	/**
	 * Writes the trail off the UI thread and returns any failure instead of throwing.
	 * onPostExecute then toasts the failure or, on success, returns RESULT_OK with the original
	 * intent and finishes.
	 */
	private class TrailSaver extends AsyncProcess<Void, Void, Exception> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar(R.string.progress_saving_gpx);
		}

		@Override
		protected Exception doInBackground(Void v) {
			// Each row's title joins its name with the next row's: names A, B, C give "A - B" and
			// "B - C". The last row keeps its title.
			for (int i = 0; i < mTrkPois.size() - 1; i++) {
				mTrkPois.get(i).title = mTrkPois.get(i).name + " - "
						+ mTrkPois.get(i+1).name;
			}

			try {
				GpxRecorder gpxRecorder = new GpxRecorder(MyTrailActivity.this, mTrkGeoPoints, mTrkProperties, mTrkPois, false);
				// The GPX is built and saved to mGpxPath in the gps folder with the trail
				// stylesheet reference. A failure here stops before the menu is touched.
				gpxRecorder.setXslHref("/xsl/trail_gpx.xsl")
						.createTrack(mGpxPath, null).saveTrack(mGpxPath, null);
			}
			catch (TransformerException | ParserConfigurationException | SAXException | IOException e) {
				final String message = mGpxPath + ": " + getResources().getString(R.string.message_gpx_error);
				Log.e("MyTrailActivity", message, e);
				return new IOException(e);
			}

			// The menu is updated first, then both HTML pages; the first failure skips the rest.
			try {
				saveMenu(mGpxFile);
				transformMenu();
				transformTrail(mGpxFile);
			}
			catch (IOException e) {
				return e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Exception e) {
			super.onPostExecute(e);
			hideProgressBar();
			if (e != null)
				Utils.toastNegative(MyTrailActivity.this, e.getMessage(), e);
			else {
				setResult(RESULT_OK, getIntent());
				finish();
			}
		}
	}

	/**
	 * Writes one bitmap as a JPEG at quality 80 in the background and toasts on failure.
	 */
	private class ImageSaver extends AsyncProcess<Void, Void, Exception> {
		private String filePath;
		private Bitmap bitmap;

		private ImageSaver(String filePath, Bitmap bitmap) {
			this.filePath = filePath;
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar(R.string.progress_saving);
		}

		@Override
		protected Exception doInBackground(Void v) {
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
			}
			catch (IOException e) {
				return e;
			}
			finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						return e;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Exception e) {
			super.onPostExecute(e);
			hideProgressBar();
			if (e != null)
				Utils.toastNegative(MyTrailActivity.this, getResources().getString(R.string.message_image_error), e);
		}
	}

	/**
	 * Loads a picked gallery image, passes it through Utils.downsizeBitmap with 1280, and marks
	 * the trail changed. An IOException returns null, which onPostExecute reports with a toast.
	 */
	private class ImageGalleryLoader extends AsyncProcess<Void, Void, Bitmap> {
		private ImageView imageView;
		private Uri imageUri;
		private boolean isFocusRequired;

		private ImageGalleryLoader(Uri imageUri, ImageView imageView, boolean isFocusRequired) {
			this.imageUri = imageUri;
			this.imageView = imageView;
			this.isFocusRequired = isFocusRequired;
		}

		@Override
		protected Bitmap doInBackground(Void v) {
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				if (bitmap != null)
					bitmap = Utils.downsizeBitmap(1280, bitmap);
				mIsChange = true;
				return bitmap;
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (bitmap == null) {
				final String message = getResources().getString(R.string.message_image_error);
				Utils.toastNegative(MyTrailActivity.this, message, null);
			}
			else {
				imageView.setImageBitmap(bitmap);
				// With isFocusRequired, the parent is asked to treat the image view as its focused
				// child.
				if (isFocusRequired)
					imageView.getParent().requestChildFocus(imageView, imageView);
			}
		}
	}

	/**
	 * Decodes an image file with Utils.decodeAndRotateBitmap in the background. A null result
	 * toasts with the file path.
	 */
	private class ImageFileLoader extends AsyncProcess<Void, Void, Bitmap> {
		private ImageView imageView;
		private String filePath;
		private boolean isFocusRequired;

		private ImageFileLoader(String filePath, ImageView imageView, boolean isFocusRequired) {
			this.filePath = filePath;
			this.imageView = imageView;
			this.isFocusRequired = isFocusRequired;
		}

		@Override
		protected Bitmap doInBackground(Void v) {
			return Utils.decodeAndRotateBitmap(filePath);
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (bitmap == null) {
				final String message = filePath + ": " + getResources().getString(R.string.message_image_error);
				Utils.toastNegative(MyTrailActivity.this, message, null);
			}
			else {
				imageView.setImageBitmap(bitmap);
				if (isFocusRequired)
					imageView.getParent().requestChildFocus(imageView, imageView);
			}
		}
	}
}
