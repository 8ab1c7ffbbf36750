/*
 * Static helpers for the whole app: time and distance text, map tile source names and tile URLs,
 * sound cues, file, stream and zip handling, bitmap scaling and gallery export, XML-to-HTML
 * transforms through XSL stylesheets, on-screen messages and handing a destination to a navigation
 * app. The byte-moving helpers (copy, zipFileOrDir, unzipFile) share one contract: a progress
 * Runnable fires each time about step KB have passed, and a Callable returning true stops the work
 * early. Most UI helpers funnel into snackbar or a Toast, and those needing a view expect an
 * Activity context. No state is kept between calls; every member is static.
 */
package com.lorlenor.trackwork.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.snackbar.Snackbar;
import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.MapActivity;
import com.lorlenor.trackwork.activities.WmMapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no fields; every helper works only on its arguments and the Android services reached
 * through the given Context.
 */
public class Utils {

	/**
	 * Splits millis into whole hours and leftover minutes and shows only those two, so 5,430,000
	 * ms (1 h 30 min 30 s) becomes "1:30".
	 */
	public static String getHoursMinsString(long millis) {
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		millis -= TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		millis -= TimeUnit.MINUTES.toMillis(minutes);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

		return String.format("%d:%02d",
				hours,
				minutes
		);
	}

	/**
	 * Each online_maptypes entry is read as "display;key"; the display part of the first entry
	 * whose key equals tileSourceName is returned, or "" when none matches or an entry has no ';'.
	 */
	public static String getTileSourceName(Context context, String tileSourceName) {
		String[] options = context.getResources().getStringArray(R.array.online_maptypes);
		for (int i = 0; i < options.length; i++) {
			String[] option = options[i].split(";");
			if (option.length > 1 && option[1].equals(tileSourceName)) { return option[0]; }
		}
		return "";
	}

	/**
	 * Offline maps are named by matching the download file name against download_map_urls0 and
	 * taking the same index from download_map_names, so the two arrays must stay aligned. Online
	 * sources come from the two-argument overload. With isCopyright, "OSM" is replaced by the
	 * localized OpenStreetMap text and a symbol prefix is added.
	 */
	public static String getTileSourceName(Context context, String tileSourceName, String downloadUrl, boolean isCopyright) {
		String name = "";
		if (tileSourceName.equals("OFFLINE_MAP")) {
			String downloadFile = Utils.extractFilenameWithExt(downloadUrl);
			String[] downloadUrls = context.getResources().getStringArray(R.array.download_map_urls0);
			String[] downloadNames = context.getResources().getStringArray(R.array.download_map_names);

			// A URL ending in "#name" stands for the archive "name.zip", so "#alps" is searched as
			// "alps.zip".
			if (downloadFile.startsWith("#")) { downloadFile = downloadFile.replace("#", "") + ".zip"; }
			// Names of five characters or fewer are not looked up and fall through to the raw file
			// name below.
			if (downloadFile.length() > 5) {
				for (int loop = 0; loop < downloadUrls.length; loop++) {
					if (downloadUrls[loop].contains(downloadFile)) {
						name = downloadNames[loop].split(";")[0];
						if (isCopyright) {
							return "\u24B8" +
									name.replace("OSM", context.getResources().getString(R.string.textview_open_street_map));
						} else {
							return name;
						}
					}
				}
			}
			// No match in the download list: the bare file name from the URL is used as the
			// display name.
			name = Utils.extractFilenameWithExt(downloadUrl);
		} else {
			name = getTileSourceName(context, tileSourceName);
			if (!name.isEmpty()) {
				if (isCopyright) {
					name = "\u24B8" +
							name.substring(3).replace("OSM", context.getResources().getString(R.string.textview_open_street_map));
				}
			}
		}
		return name;
	}

	/**
	 * Red marks a map error whatever the source; otherwise online sources are blue and the offline
	 * map is black.
	 */
	public static int getTileSourceColor(Boolean isMapError, String tileSourceName) {
		// isMapError is unboxed, so it must not be null.
		if (isMapError) {
			return Color.RED;
		}
		if (!tileSourceName.equals("OFFLINE_MAP")) {
			return Color.BLUE;
		}
		return Color.BLACK;
	}

	/**
	 * percent is a 0-10 scale; -1 or lower keeps the current music volume. The previous volume is
	 * restored only in the completion listener, so it stays changed if playback never completes.
	 */
	public static void playAudio(Context context, int audioId, int percent) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (percent > -1) {
			// percent = 0-10
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The per-step volume is cast to int before the multiply, so with a maximum of 20 a
			// percent of 7 gives (int)2.0 * 7 = 14.
			int volume = (int)(maxVolume / (float)10) * percent;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
		MediaPlayer mediaPlayer = MediaPlayer.create(context, audioId);
		mediaPlayer.setOnCompletionListener(mediaPlayer1 -> {
			// Restore system volume
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
			// The player is released here, after the volume restore, since nothing else keeps a
			// reference to it.
			mediaPlayer1.release();
		});
		mediaPlayer.start();
	}

	public static void playTone(int toneType) {
		try {
			// Maximum tone volume on the notification stream
			ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			// The second argument is the tone length in milliseconds.
			toneGenerator.startTone(toneType, 1000);
			// Released once the 1000 ms tone has played
			new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 1500);
		} catch (Exception e) { }
	}

	public static void playNotification(Context context) {
		// Plays the device's default notification sound once; the Ringtone object is not kept, so
		// playback cannot be stopped from here.
		RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
	}

	public static int getContrastColor(int color) {
		// Weighted brightness with green weighted most; for white the sum is 255 * 1035 = 263,925,
		// divided by 1000 gives 263 > 150, so black text is chosen.
		int a = 300 * Color.red(color) + 620 * Color.green(color) + 115 * Color.blue(color);
		return a / 1000 > 150 ? Color.BLACK : Color.WHITE;
	}

	@SuppressLint("UseCompatLoadingForDrawables")
	public static Drawable getColoredDrawable(Context context, int id, Integer color) {

		// A null color returns the resource unchanged; any color tints a decoded copy instead.
		if (color == null) {
			return ResourcesCompat.getDrawable(context.getResources(), id, null);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A mutable bitmap is required because the Canvas below draws into that same bitmap.
			options.inMutable = true;
			Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), id, options);

			Paint mPaint = new Paint();
			mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

			Canvas mCanvas = new Canvas(mBitmap);
			// Drawing the bitmap onto itself with a MULTIPLY filter darkens each pixel by the
			// color, so white areas take the tint and black stays black.
			mCanvas.drawBitmap(mBitmap, 0, 0, mPaint);

			return new BitmapDrawable(context.getResources(), mBitmap);
		}
	}

	public static String getDeviceDirectory(Context context, boolean toRoot) {
		// Index 0 of getExternalFilesDirs is the app's directory on primary shared storage.
		String directory = context.getExternalFilesDirs(null)[0].toString();
		// With toRoot, everything from "/Android" on is cut, leaving the storage volume root.
		if (toRoot) { directory = directory.substring(0, directory.indexOf("/Android")); }
		return directory;
	}

	public static String getSdCardDirectory(Context context, boolean toRoot) {
		File[] dataDirectories = context.getExternalFilesDirs(null);
		// A second entry exists only when another storage volume is present, and it is null while
		// that volume is unavailable; both cases return null.
		if (dataDirectories.length >= 2 &&  dataDirectories[1] != null) {
			String directory = dataDirectories[1].toString();
			if (toRoot) { directory = directory.substring(0, directory.indexOf("/Android")); }
			return directory;
		} else {
			return null;
		}
	}

	/**
	 * prefix is appended directly to the device directory, so it needs its own leading and
	 * trailing '/', as in "/logs/x/". A null filename is replaced by a yyyyMMdd_HHmmss time stamp,
	 * and the directory is created before the path is returned.
	 */
	public static String getAppDataFile(Context context, String prefix, String filename, String extension)
			throws IOException {
		String path = getDeviceDirectory(context, false) + prefix;
		if (filename == null) {
			filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		}
		filename = filename + "." + extension;
		new File(path).mkdirs();

		return path + filename;
	}

	/**
	 * Returns the text before the first '_' only when that '_' sits at index 3 or less:
	 * "12_walk.gpx" gives "12", "walking_1" gives "".
	 */
	public static String extractTrackNum(String filename) {
		int pos = filename.indexOf("_");
		if (pos != -1 && pos <= 3) {
			return filename.substring(0, pos);
		} else {
			return "";
		}
	}

	/**
	 * With no '/' lastIndexOf gives -1, so +1 returns the whole string.
	 */
	public static String extractFilenameWithExt(String fullName) {
		return fullName.substring(fullName.lastIndexOf("/") + 1);
	}

	/**
	 * Only the name after the last '/' is searched for a dot, so "a.b/track" keeps "track" whole.
	 */
	public static String extractFilenameWoExt(String fullName) {
		String filename = extractFilenameWithExt(fullName);
		int pos = filename.lastIndexOf(".");
		if (pos == -1) {
			return filename;
		} else {
			return  filename.substring(0, pos);
		}
	}

	/**
	 * Returns the lowercased extension without its dot, "dir/Route.GPX" giving "gpx", or null when
	 * the name has no dot.
	 */
	public static String extractExtension(String fullName) {
		String filename = extractFilenameWithExt(fullName);
		int pos = filename.lastIndexOf(".");
		if (pos == -1) {
			return null;
		} else {
			return filename.substring(pos).replace(".", "").toLowerCase();
		}
	}

	/**
	 * Removes directory contents depth-first before the directory itself, since File.delete only
	 * removes empty directories. Deletion results are not checked.
	 */
	public static void deleteFileOrDir(String path) {
		Log.d("TrackUtils", "Delete file: " + path);
		File file = new File(path);
		if (file.isDirectory()) {
			File[] fileList = file.listFiles();
			for (File f : fileList) {
				deleteFileOrDir(f.getPath());
			}
		}
		file.delete();
	}

	// Deletes the document when a Uri is given, else the file at path.
	public static void deleteFileOrDocument(Context context, String path, Uri uri) {
		// A Uri takes priority and the path is then ignored; this covers storage reachable only
		// through the Storage Access Framework.
		if (uri == null)
			new File(path).delete();
		else
			DocumentFile.fromSingleUri(context, uri).delete();
	}

	/**
	 * Sums file lengths recursively; directory entries add nothing themselves.
	 */
	public static long getFileOrDirSize(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			long size = 0;
			File[] fileList = file.listFiles();
			for (File fileChild : fileList) {
				size += getFileOrDirSize(fileChild.getPath());
			}
			return size;
		} else {
			return file.length();
		}
	}

	public static boolean isDirEmpty(String str_directory) {
		File file =  new File (str_directory);
		// A missing path counts as empty as well.
		return !file.exists() || file.list().length == 0;
	}

	public static File getLastModifiedFileOrDir(File dir, String extension) {
		// Keeps names ending in the extension and names without any dot, so extensionless entries
		// such as directories are candidates too.
		File[] fileList = dir.listFiles((dir1, filename) -> filename.endsWith(extension) || !filename.contains("."));
		File lastModifiedFile = null;
		if (fileList != null) {
			// Starting at Long.MIN_VALUE lets the first entry always win; ties keep the earlier
			// entry. Returns null for an empty or unreadable directory.
			long lastModified = Long.MIN_VALUE;
			for (File file : fileList) {
				if (file.lastModified() > lastModified) {
					lastModifiedFile = file;
					lastModified = file.lastModified();
				}
			}
		}
		return lastModifiedFile;
	}

	/**
	 * Both streams are closed in the finally block, so callers hand over ownership. A step of 0
	 * makes progress fire after every chunk read.
	 */
	public static void copy(InputStream readFrom, OutputStream writeTo, int step, Runnable progress, Callable<Boolean> callable)
			throws IOException {
		try {
			byte[] buffer = new byte[1024];
			// Bytes between progress calls, e.g. step 100 means a call roughly every 102,400
			// bytes.
			long nextProgress = step * 1024L;
			long progressCounter = 0;
			int lengthRead;
			while ((lengthRead = readFrom.read(buffer)) != -1) {
				try {
					writeTo.write(buffer, 0, lengthRead);
				} catch (IOException e) {
					// Wrapping only write failures lets catch blocks tell a failed write from a
					// failed read by type.
					throw new WriteException(e);
				}
				progressCounter += lengthRead;
				if (null != progress) {
					if (progressCounter >= nextProgress) {
						// The counter is reset rather than reduced, so bytes past the threshold
						// are not carried into the next interval.
						progressCounter = 0;
						progress.run();
					}
				}
				if (null != callable) {
					try {
						// The cancel check runs after every chunk; an exception thrown by the
						// callable counts as "continue".
						if (callable.call().equals(true)) {
							break;
						}
					} catch (Exception ignored) { }
				}
			}
		} finally {
			if (readFrom != null) { readFrom.close(); }
			if (writeTo != null) { writeTo.close(); }
		}
	}

	/**
	 * Opens a connection and returns the Content-Length header value, -1 when the server does not
	 * send one; the connection is closed right after.
	 */
	public static int getUrlFileLength(String urlString) throws IOException {
		HttpURLConnection urlConnection = null;
		try {
			URL indexUrl = new URL(urlString);
			urlConnection = (HttpURLConnection)indexUrl.openConnection();
			return urlConnection.getContentLength();
		} finally {
			if (urlConnection != null) { urlConnection.disconnect(); }
		}
	}

	/**
	 * Downloads urlString into the local file targetName with copy's progress and cancel
	 * behaviour; a cancelled download leaves the partial file in place.
	 */
	public static void copyUrlFile(String urlString, String targetName, int step, Runnable progress, Callable<Boolean> callable)
			throws IOException {
		Log.d("TrackUtils", "Copy file: " + urlString);

		HttpURLConnection urlConnection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL indexUrl = new URL(urlString);
			urlConnection = (HttpURLConnection)indexUrl.openConnection();
			input = urlConnection.getInputStream();
			output = new FileOutputStream(targetName);
			// copy closes both streams itself; the finally block also covers failures before copy
			// is reached.
			copy(input, output, step, progress, callable);
		} finally {
			if (input != null) { input.close(); }
			if (output != null) { output.close(); }
			if (urlConnection != null) { urlConnection.disconnect(); }
		}
	}

	/**
	 * Copies one asset to a local path in a single pass, with no progress or cancel hooks.
	 */
	public static void copyAssetFile(Context context, String sourceName, String targetName) throws IOException {
		Log.d("TrackUtils", "Copy file: " + sourceName);
		AssetManager assets = context.getAssets();
		try (InputStream input = assets.open(sourceName);
			 OutputStream output = new FileOutputStream(targetName)) {
			copy(input, output, 0, null, null);
		}
	}

	/**
	 * Copies only the direct entries of an asset folder; targetName must end with a separator
	 * because file names are appended directly.
	 */
	public static void copyAssetDir(Context context, String sourceName, String targetName) throws IOException {
		AssetManager assets = context.getAssets();
		for (String filename : assets.list(sourceName)) {
			copyAssetFile(context, sourceName + "/" + filename, targetName + filename);
		}
	}

	/**
	 * Sums the uncompressed sizes of all entries, which can be used to estimate space needed
	 * before extraction.
	 */
	public static long getZipSize(File file) throws IOException {
		long fileSize = 0;
		try (ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			ZipEntry zipEntry;
			while ((zipEntry = zipInput.getNextEntry()) != null) {
				// Reading to the entry's end sets sizes stored after the data
				zipInput.closeEntry();
				fileSize += zipEntry.getSize();
			}
		}
		return fileSize;
	}

	/**
	 * Directories get an entry with a trailing '/' and then recurse with "fileName/child" names;
	 * files are streamed into one entry each. The caller owns zos and must close it after the
	 * top-level call.
	 */
	public static void zipFileOrDir(
			final File sourceFile, final String fileName, final ZipOutputStream zos, int step, Runnable progress, Callable<Boolean> callable)
			throws IOException {
		if (sourceFile.isDirectory()) {
			zos.putNextEntry(new ZipEntry(fileName + (fileName.endsWith("/") ? "" : "/")));
			zos.closeEntry();
			File[] fileList = sourceFile.listFiles();
			for (File file : fileList) {
				zipFileOrDir(file, fileName + "/" + file.getName(), zos, step, progress, callable);
			}
		} else {
			FileInputStream fis = new FileInputStream(sourceFile);
			try {
				ZipEntry entry = new ZipEntry(fileName);
				zos.putNextEntry(entry);
				int readCount;
				byte[] buffer = new byte[1024];
				long nextProgress = step * 1024L;
				long progressCounter = 0;
				// Same progress rhythm as copy; a true from the callable ends the loop for this
				// file only.
				while ((readCount = fis.read(buffer)) >= 0) {
					zos.write(buffer, 0, readCount);

					progressCounter += readCount;
					if (null != progress) {
						if (progressCounter >= nextProgress) {
							progressCounter = 0;
							progress.run();
						}
					}

					if (null != callable) {
						try {
							if (callable.call().equals(true)) {
								break;
							}
						} catch (Exception ignored) { }
					}
				}
			} finally {
				fis.close();
			}
		}
	}

	/**
	 * Extracts every entry under targetDirectory while reporting progress every step KB; a cancel
	 * returns at once and keeps whatever was already written.
	 */
	public static void unzipFile(File file, File targetDirectory, int step, Runnable progress, Callable<Boolean> callable)
			throws IOException {
		try (ZipInputStream zis =
				     new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			ZipEntry entry;
			File destFile;
			byte[] buffer = new byte[8192];
			int bytesRead;
			long progressCounter = 0;
			boolean isVersionFile = false;
			// The canonical path with a trailing separator lets the prefix test reject both "../"
			// escapes and sibling folders such as "maps2" next to "maps".
			String targetPath = targetDirectory.getCanonicalPath() + File.separator;

			while ((entry = zis.getNextEntry()) != null) {
				destFile = new File(targetDirectory, entry.getName());
				// Reject entries that would be written outside the target directory
				if (!destFile.getCanonicalPath().startsWith(targetPath)) {
					throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
				}
				// Directory entries are their own parent; file entries need the folder above them.
				File parent = entry.isDirectory() ? destFile : destFile.getParentFile();

				// Check if target directory exists and create if not
				if (!parent.isDirectory()) {
					if (!parent.mkdirs()) {
						throw new FileNotFoundException("Failed to ensure directory: " +
								parent.getAbsolutePath());
					}
				}

				// Done once per archive: for the first entry inside a folder, an empty marker file
				// named "x_" plus a yyyyMMdd_HHmmss stamp is created in that top-level folder,
				// e.g. "maps/a.map" leads to "maps/x_" plus the stamp.
				if (!isVersionFile) {
					String filename = entry.getName();
					if (filename.contains("/")) {
						isVersionFile = true;
						filename = filename.substring(0, filename.indexOf("/") + 1);
						filename += "x_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
						new File(targetDirectory, filename).createNewFile();
					}
				}

				if (!entry.isDirectory()) {
					try (FileOutputStream os = new FileOutputStream(destFile)) {
						while ((bytesRead = zis.read(buffer)) != -1) {
							try {
								os.write(buffer, 0, bytesRead);
							} catch (IOException e) {
								throw new WriteException(e);
							}

							progressCounter += bytesRead;
							if (null != progress) {
								if (progressCounter >= step * 1024) {
									progressCounter = 0;
									progress.run();
								}
							}

							if (null != callable) {
								try {
									if (callable.call().equals(true)) {
										// Cancelled: stop the whole extraction
										return;
									}
								} catch (Exception ignored) {
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Derives the local file name from a download link: the first known host has its query string
	 * stripped, the second takes the value after the first '=' and adds ".map", and any other URL
	 * uses its last path part.
	 */
	public static String getFileNameFromUrl(String downloadUrl) {
		if (downloadUrl.contains("dropbox.com")) {
			String[] fileName = downloadUrl.split("\\?");
			return Utils.extractFilenameWithExt(fileName[0]);
		} else if (downloadUrl.contains("osm.paws.cz")) {
			String[] fileName = downloadUrl.split("=");
			return fileName[1] + ".map";
		} else {
			return Utils.extractFilenameWithExt(downloadUrl);
		}
	}

	/**
	 * From Android Q on, the image is written through a MediaStore record in Pictures with
	 * JPEG/PNG quality 95; older versions use insertImage. A failure during the newer path deletes
	 * the half-made record and rethrows.
	 */
	public static void putImageToGallery(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String mime_type, String filename)
			throws IOException {
		OutputStream outputStream = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues contentValues = new ContentValues();

			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mime_type);
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = null;
			try {
				uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				if (uri == null) { throw new IOException("Failed to create new MediaStore record!"); }

				outputStream = contentResolver.openOutputStream(uri);
				if (outputStream == null) { throw new IOException("Failed to get output stream!"); }

				if (!bitmap.compress(format, 95, outputStream)) { throw new IOException("Failed to save bitmap!"); }
			} catch (IOException e) {
				if (uri != null) {
					contentResolver.delete(uri, null, null); // Don't leave an orphan entry in the MediaStore
				}
				throw e;
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
			}
		} else {
			MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, filename, "");
		}
	}

	public static Bitmap decodeAndRotateBitmap(String fullName) {
		// Returns null when the file cannot be decoded as an image.
		Bitmap bitmap = BitmapFactory.decodeFile(fullName);
		if (bitmap == null) { return null; }

		// Reduce the longer side of the bitmap to at most 1280
		bitmap = downsizeBitmap(1280, bitmap);

		// Rotate bitmap according to its EXIF orientation
		ExifInterface exif;
		int exifOrientation;
		try {
			exif = new ExifInterface(fullName);
			exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			exifOrientation = ExifInterface.ORIENTATION_NORMAL;
		}
		// Every orientation other than ORIENTATION_ROTATE_90 is left unrotated.
		// Rotation runs after downsizing, so it works on the smaller bitmap.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			Matrix mat = new Matrix();
			mat.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
		}

		return bitmap;
	}

	/**
	 * Scales so the longer side equals maxSize while keeping the aspect ratio: 4000x3000 with
	 * maxSize 1280 gives factor 0.32 and 1280x960. Smaller bitmaps are returned as they are.
	 */
	public static Bitmap downsizeBitmap(int maxSize, Bitmap bitmap) {
		int scaleSize;
		if (bitmap.getHeight() > bitmap.getWidth()) {
			scaleSize = bitmap.getHeight();
		} else {
			scaleSize = bitmap.getWidth();
		}
		if (scaleSize > maxSize) {
			float downScale = (float) maxSize / scaleSize;
			int height = (int)(bitmap.getHeight() * downScale);
			int width = (int)(bitmap.getWidth() * downScale);
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return bitmap;
	}

	/**
	 * Only element children count; text, comment or whitespace nodes do not, so <a>text</a> gives
	 * false.
	 */
	public static boolean hasChildren(@NonNull Node node) {
		NodeList children = node.getChildNodes();
		boolean hasChildElementNodes = false;
		for (int loop = 0; loop < children.getLength(); loop++) {
			if (children.item(loop).getNodeType() == Node.ELEMENT_NODE) {
				hasChildElementNodes = true;
				break;
			}
		}
		return hasChildElementNodes;
	}

	/**
	 * Creates the element in doc, appends it to parent and returns it so callers can keep nesting;
	 * a null text leaves it empty.
	 */
	public static Element appendElement(@NonNull Document doc, @NonNull Element parent, @NonNull String name, String text) {
		Element childElement = doc.createElement(name);
		if (text != null) { childElement.setTextContent(text); }
		parent.appendChild(childElement);
		return childElement;
	}

	/**
	 * Maps the names of the root's direct leaf elements to their nodes; the first element of each
	 * name wins and elements with child elements are skipped. The input stream is closed even when
	 * parsing fails.
	 */
	public static Map<String, Node> getXmlMap(InputStream input) throws IOException, ParserConfigurationException, SAXException {
		Map<String, Node> resultMap;
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(input);
			Element rootElement = doc.getDocumentElement();
			resultMap = new HashMap<>();
			Node child;
			NodeList children = rootElement.getChildNodes();
			for (int loop = 0; loop < children.getLength(); loop++) {
				child = children.item(loop);
				if (child.getNodeType() == Node.ELEMENT_NODE && !hasChildren(child) && resultMap.get(child.getNodeName()) == null) {
					resultMap.put(child.getNodeName(), child);
				}
			}
		} finally {
			input.close();
		}
		return resultMap;
	}

	public static String getXslFileName(InputStream input) throws IOException, TransformerException {
		String xslFilename;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
			// The first two lines are joined because the stylesheet instruction follows the XML
			// declaration on line two.
			String line = reader.readLine() + reader.readLine(); //<?xml version="1.0" encoding="utf-8" standalone="yes"?>
			if (line.contains(".xsl")) {
				// Takes the text from after "/xsl/" through ".xsl", so href=".../xsl/track.xsl"
				// yields "track.xsl".
				xslFilename = line.substring(line.indexOf("/xsl/") + 5, line.indexOf(".xsl") + 4);
			} else {
				throw new TransformerException("Getting XSL from failed!");
			}
		}
		return xslFilename;
	}

	public static String getXslFileName(String filename) throws IOException, TransformerException {
		// The stream opened here is closed by the overload's try-with-resources through the
		// reader.
		return getXslFileName(new FileInputStream(filename));
	}

	/**
	 * The result is written to the file outputName; the caller owns and closes both input streams.
	 */
	public static void transformXml(InputStream xmlInput, InputStream xslInput, String outputName) throws TransformerException {
		StreamSource source = new StreamSource(xmlInput);
		StreamSource stylesheet = new StreamSource(xslInput);
		Transformer transformer = TransformerFactory.newInstance().newTransformer(stylesheet);
		transformer.transform(source, new StreamResult(new File(outputName)));
	}

	/**
	 * The asset is opened twice because reading the stylesheet name consumes the first stream. The
	 * HTML file is named after the XML file, e.g. "guide.xml" with htmlPath "/h/" gives
	 * "/h/guide.html". Failures are logged and rethrown.
	 */
	public static void transformXmlFromAssets(@NonNull Context context, String xmlName, String htmlPath)
			throws IOException, TransformerException {
		Log.d("TrackUtils", "Transform XML file: " + xmlName);
		String xslName;
		try {
			try {
				xslName = getXslFileName(context.getAssets().open(xmlName));
			} catch (TransformerException e) {
				if (xmlName.endsWith(".gpx")) {
					return; // GPX files without a stylesheet are skipped
				} else {
					throw e;
				}
			}
			String outputName = htmlPath + extractFilenameWoExt(xmlName) + ".html";
			try (InputStream xmlInput = context.getAssets().open(xmlName);
				 InputStream xslInput = context.getAssets().open("xsl/" + xslName)) {
				transformXml(xmlInput, xslInput, outputName);
			}
		} catch (IOException | Resources.NotFoundException | TransformerException e) {
			Log.e("TrackUtils", xmlName + ": XSL transformation error", e);
			throw e;
		}
	}

	/**
	 * Same flow as the asset version, except the XML is read from a file path; the stylesheet
	 * still comes from the xsl asset folder and no case is skipped.
	 */
	public static void transformXml(@NonNull Context context, String xmlName, String htmlPath)
			throws IOException, TransformerException {
		Log.d("TrackUtils", "Transform XML file: " + xmlName);
		String xslName;
		try {
			xslName = getXslFileName(xmlName);
			String outputName = htmlPath + extractFilenameWoExt(xmlName) + ".html";
			try (InputStream xmlInput = new FileInputStream(xmlName);
				 InputStream xslInput = context.getAssets().open("xsl/" + xslName)) {
				transformXml(xmlInput, xslInput, outputName);
			}
		} catch (IOException | Resources.NotFoundException | TransformerException e) {
			Log.e("TrackUtils", xmlName + ": XSL transformation error", e);
			throw e;
		}
	}

	// url parameters: %%x, %%y, %%z
	public static String getTileUrl(String urlName, long mapTileIndex) {
		// Plain XYZ substitution of zoom, column and row into the URL template.
		return urlName
				.replace("%%z", String.valueOf(MapTileIndex.getZoom(mapTileIndex)))
				.replace("%%x", String.valueOf(MapTileIndex.getX(mapTileIndex)))
				.replace("%%y", String.valueOf(MapTileIndex.getY(mapTileIndex)));
	}

	// url parameters: %%x, %%y, %%z
	public static String getTileZyUrl(String urlName, long mapTileIndex) {
		int zoom = MapTileIndex.getZoom(mapTileIndex);
		int y = MapTileIndex.getY(mapTileIndex);
		// Counts rows from the bottom instead of the top: at zoom 3 there are 8 rows, so y = 2
		// becomes 7 - 2 = 5.
		int zy = (1 << zoom) - 1 - y;

		return urlName
				.replace("%%z", String.valueOf(MapTileIndex.getZoom(mapTileIndex)))
				.replace("%%x", String.valueOf(MapTileIndex.getX(mapTileIndex)))
				.replace("%%y", String.valueOf(zy));
	}

	/**
	 * Turns the map to azimuthAngle, optionally compensating the screen rotation, but only when it
	 * differs from the current map orientation by more than rotateDelta degrees.
	 */
	public static void rotateMap(
			Context context, MapView mapView, float rotateDelta, float azimuthAngle, boolean changeOrientation) {
		if (changeOrientation) {
			int orientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getRotation();
			int rotation = 0;
			if (orientation == Surface.ROTATION_0) {
				rotation = 0;
			} else
				if (orientation == Surface.ROTATION_90) {
					rotation = 90;
				} else
					if (orientation == Surface.ROTATION_180) {
						rotation = 180;
					} else
						if (orientation == Surface.ROTATION_270) {
							rotation = 270;
						}
			azimuthAngle -= rotation;
		}

		// Brings the angle into about -180..180, e.g. 350 becomes -10 and -30 becomes 330 and then
		// -30.
		if (azimuthAngle < 0) {
			azimuthAngle += 360;
		}
		if (azimuthAngle > 360) {
			azimuthAngle -= 360;
		}
		if (azimuthAngle > 180) {
			azimuthAngle -= 360;
		}

		float currentAngle = mapView.getMapOrientation();
		float diffAngle = Math.abs(azimuthAngle - currentAngle);
		// Takes the shorter way round: current 170 and target -170 give 340, reduced to 20.
		if (diffAngle > 180) {
			diffAngle = 360 - diffAngle;
		}

		if (diffAngle > rotateDelta) {
			// Keeps the current center and zoom so only the orientation animates.
			mapView.getController().animateTo(
					mapView.getProjection().getCurrentCenter(),
					mapView.getZoomLevelDouble(),
					null, // speed
					azimuthAngle);
		}
	}

	/**
	 * Thrown by copy and unzipFile only for failed writes, so catch blocks can separate output
	 * errors such as a full disk from read errors.
	 */
	public static class WriteException extends IOException {
		public WriteException(IOException e) { super(e); }
	}

	public static void toastPositive(Context context, int resId) {
		toastPositive(context, context.getResources().getString(resId));
	}

	public static void toastPositive(Context context, String text) {
		// Length 1 maps to a long snackbar.
		snackbar(context, text, R.color.green, 1);
	}

	public static void toastNeutral(Context context, int resId) {
		toastNeutral(context, context.getResources().getString(resId));
	}

	public static void toastNeutral(Context context, String text) {
		snackbar(context, text, R.color.olive, 1);
	}

	public static void toastNegative(Context context, int resId, Exception exception) {
		toastNegative(context, context.getResources().getString(resId), exception);
	}

	/**
	 * Unlike the positive and neutral variants this uses a Toast, so it needs no Activity; a
	 * non-null exception is also logged.
	 */
	public static void toastNegative(Context context, String text, Exception exception) {
		if (exception != null) { Log.e("ErrorHook", text, exception); }
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void snackbar(Context context, int textId, int color, int length) {
		Utils.snackbar(context, context.getResources().getString(textId), color, length);
	}

	/**
	 * Replaces raw storage paths in the text with readable labels before showing it. The context
	 * is cast to Activity to find the content view, so other contexts fail here. Length 0 is
	 * short, anything else long; the text color is picked from the background's brightness.
	 */
	public static void snackbar(Context context, String text, int color, int length) {
		String deviceDirectory = Utils.getDeviceDirectory(context, false);
		String sdCardDirectory = Utils.getSdCardDirectory(context, false);
		text = text.replace(deviceDirectory, context.getResources().getString(R.string.directory_text_device_storage));
		if (sdCardDirectory != null)
			text = text.replace(sdCardDirectory, context.getResources().getString(R.string.directory_text_sd_card));
		int duration = Snackbar.LENGTH_LONG;
		if (length == 0) { duration = Snackbar.LENGTH_SHORT; }
		Snackbar snackbar =
				Snackbar.make(((Activity) context).findViewById(android.R.id.content), text, duration);
		View snackbarView = snackbar.getView();
		snackbarView.setBackgroundResource(color);
		TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
		textView.setTextColor(Utils.getContrastColor(context.getResources().getColor(color, null)));
		snackbar.show();
	}

	/**
	 * Shows a dialog with one OK button that only closes it.
	 */
	public static void okDialog(Context context, String title, int resId) {
		okDialog(context, title, context.getResources().getString(resId));
	}

	public static void okDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * Chooses the decimal format by size: below 1 unit uses format_km2 or format_mile2, below 100
	 * the *1 formats, else *0. For example 523 m is 0.523 km and uses format_km2. Any units value
	 * other than "UNITS_METRIC" is shown in miles.
	 */
	public static String getFormattedKmMi(Context context, String units, double meters) {
		String s;
		if (units.equals("UNITS_METRIC")) {
			double km = meters * 0.001;
			if (km < 1) {
				s = String.format(
						Locale.getDefault(), context.getResources().getString(R.string.format_km2), km);
			} else
				if (km < 100) {
					s = String.format(
							Locale.getDefault(), context.getResources().getString(R.string.format_km1), km);
				} else {
					s = String.format(
							Locale.getDefault(), context.getResources().getString(R.string.format_km0), km);
				}
		} else {
			double miles = GpsUtils.mToMi(meters);
			if (miles < 1) {
				s = String.format(
						Locale.getDefault(), context.getResources().getString(R.string.format_mile2), miles);
			} else
				if (miles < 100) {
					s = String.format(
							Locale.getDefault(), context.getResources().getString(R.string.format_mile1), miles);
				} else {
					s = String.format(
							Locale.getDefault(), context.getResources().getString(R.string.format_mile0), miles);
				}
		}
		return s;
	}

	/**
	 * Unknown or null route types give an empty string; the constant-first equals avoids a
	 * NullPointerException.
	 */
	public static String getRouteTypeName(Context context, String routeType) {
		if ("ROUTE_ROAD".equals(routeType)) {
			return context.getResources().getString(R.string.button_road);
		} else if ("ROUTE_BICYCLE".equals(routeType)) {
			return context.getResources().getString(R.string.button_mtb);
		} else if ("ROUTE_HIKING".equals(routeType)) {
			return context.getResources().getString(R.string.button_hike);
		} else if ("ROUTE_RUN".equals(routeType)) {
			return context.getResources().getString(R.string.button_run);
		} else {
			return "";
		}
	}

	public static Class<?> getMapClass(Context context) {
		String[] folders = context.getResources().getStringArray(R.array.folders);
		// An empty folders resource array selects WmMapActivity; otherwise MapActivity is used.
		return folders.length == 0 ? WmMapActivity.class : MapActivity.class;
	}

	public static void sleep(long time) {
		// An interruption only ends the wait early; nothing is thrown to the caller.
		try { Thread.sleep(time); } catch (InterruptedException ignored) { }
	}

	/**
	 * Tries a navigation intent bound to one app's package, then a second app's package if
	 * starting the first fails, and finally shows a message dialog. Coordinates use Locale.US so
	 * the decimal separator is always '.'.
	 */
	public static void navigate(Context context, double latitude, double longitude) {
		try {
			String uri = String.format(Locale.US, "https://waze.com/ul?ll=%.5f,%.5f&navigate=yes", latitude, longitude);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			intent.setPackage("com.waze");
			context.startActivity(intent);
		} catch (Exception e) {
			try {
				String uri = String.format(Locale.US, "google.navigation:q=%.5f,%.5f", latitude, longitude);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				intent.setPackage("com.google.android.apps.maps");
				context.startActivity(intent);
			} catch (Exception e2) {
				Utils.okDialog(context, "Navigation",
						R.string.message_navigation_not_found);
			}
		}
	}

	/**
	 * Writes text to a new time-stamped file under /logs/<category>/ in app storage. Any I/O
	 * failure is silently dropped, since logging should not disturb the caller.
	 */
	public static void log(Context context, String category, String text) {
		FileWriter fw = null;
		try {
			String filename =
					Utils.getAppDataFile(context, "/logs/" + category + "/", null, "txt");
			fw = new FileWriter(filename);
			fw.write(text);
		} catch (IOException ignore) {
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
}
