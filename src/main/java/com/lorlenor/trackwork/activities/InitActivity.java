/*
 * Prepares the app's local data on each launch, then opens the main screen. onCreate reads the
 * last saved and the installed version codes into fields that AsyncInit later reads. AsyncInit
 * copies bundled assets into the external files directory. For each configured folder it then
 * builds HTML and GPX files, either from bundled assets or from files downloaded from the server,
 * and queues POI downloads. Its result decides whether the stored version is updated and whether
 * MainPagerActivity starts. After that come an optional newsletter and, on upgrades, a review
 * request that finishes the activity.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxRecorder;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.AsyncProcess;
import com.lorlenor.trackwork.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.osmdroid.api.IGeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**  First class when starting application. Copies maps, CSS and JS files from assets,
 *   download GPS files (if needed) from server,
 *   generate HTML files from assets and eventually from server.
 *   Finally starts {@link MainPagerActivity} and shows a newsletter if available.
 */
public class InitActivity extends ActivityBase {
    /** Nothing from asset folder */
    public static final String FOLDER_NO_DATA = "FOLDER_NO_DATA";
    /** Menu and GPS files copied to asset folder */
    public static final String FOLDER_WITH_DATA = "FOLDER_WITH_DATA";
    /** User folder */
    public static final String FOLDER_USER_DATA = "FOLDER_USER_DATA";

    /**
     * Version code saved after the last successful init, or -1 when none was ever saved (first
     * run).
     */
    private int mLastVer;
    /**
     * Installed versionCode, or -1 if the package lookup failed.
     */
    private int mCurrVer;
    /**
     * True on first run and after an upgrade; it forces asset copies and HTML/GPX regeneration
     * even when the target folders are not empty.
     */
    private boolean mIsNewVer;

    /**
     * An IOException counts as empty, so callers treat an unreadable asset path like a missing one
     * and take the server download path instead.
     */
    private boolean isAssetEmpty(String path) {
        try {
            return getAssets().list(path).length == 0;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Downloads the server menu.xml found under the relative path reg and returns the text of
     * every "xml" element, in document order. getElementsByTagName searches all descendants, not
     * just direct children. Failures are logged and rethrown, and the finally block closes the
     * stream and disconnects in both cases.
     */
    private List<String> getMenuItems(String reg) throws IOException, ParserConfigurationException, SAXException {
        List<String> ret = new ArrayList<>();
        String url = "https://maps-data.example/" + reg + "xml/menu.xml";
        Log.d("InitActivity", "Get menu.xml: " + url);

        HttpURLConnection conn = null;
        InputStream inStream = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            inStream = conn.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inStream);
            NodeList nodeList = doc.getDocumentElement().getElementsByTagName("xml");
            for (int i = 0; i < nodeList.getLength(); i++) {
                ret.add(nodeList.item(i).getTextContent());
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            Log.e("InitActivity", "Reading error from " + url, e);
            throw e;
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Builds a full menu XML from the bundled menu0 file by appending the contents of each
     * referenced item file. Each "polozka" must contain an "xml" child naming a sibling asset,
     * otherwise the whole menu fails with ParserConfigurationException.
     */
    private void createMenu(String assetPathI, String outPath) throws IOException, ParserConfigurationException, SAXException, TransformerException {
        Log.d("InitActivity", "Create menu.xml: " + outPath);
        try (InputStream inStream = getAssets().open(assetPathI)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inStream);
            NodeList menuItems = doc.getDocumentElement().getElementsByTagName("polozka");
            for (int i = 0; i < menuItems.getLength(); i++) {
                Element menuItem = (Element) menuItems.item(i);
                NodeList menuNode = menuItem.getElementsByTagName("xml");
                if (menuNode.getLength() == 0) {
                    throw new ParserConfigurationException();
                }
                String menuFile = menuNode.item(0).getTextContent();
                // Swaps the menu file's base name for the item name, e.g. "r1/xml/menu0.xml" with
                // item "trail3" gives "r1/xml/trail3.xml".
                String pathX = assetPathI.replace(Utils.extractFilenameWoExt(assetPathI), menuFile);
                Map<String, Node> xmlMap = Utils.getXmlMap(getAssets().open(pathX));
                for (Map.Entry<String, Node> xmlEntry : xmlMap.entrySet()) {
                    // importNode is required because DOM nodes owned by another Document cannot be
                    // appended directly; the deep import copies each node's whole subtree.
                    menuItem.appendChild(doc.importNode(xmlEntry.getValue(), true));
                }
            }
            new GpxRecorder(this).closeXml(outPath, null, doc);
        }
    }

    /**
     * Builds menu.gpx from the generated menu.xml file and the bundled trail GPX files. Each
     * "polozka" becomes a link on a waypoint placed at its trail's first track point. The file
     * must have a "region" element, and each "polozka" needs "xml", "tagy", "cislo" and "foto"
     * children, or a ParserConfigurationException ends the build.
     */
    private void createMenuGpx(String assetPathI, String menuXml, String outPath) throws IOException, ParserConfigurationException, SAXException, TransformerException {
        Log.d("InitActivity", "Create menu.gpx: " + outPath);
        try (InputStream inStream = new FileInputStream(menuXml)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document docI = db.parse(inStream);
            Element rootElement = docI.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("region");
            if (nodeList.getLength() == 0) {
                throw new ParserConfigurationException();
            }
            String region = nodeList.item(0).getTextContent();
            // The output is a new document built with the same parser; only the "gpx" root and the
            // waypoints created below go into it.
            Document doc = db.newDocument();
            Element rootElementO = doc.createElement("gpx");
            doc.appendChild(rootElementO);
            rootElementO.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
            rootElementO.setAttribute("creator", getResources().getString(R.string.app_name));
            NodeList menuItems = rootElement.getElementsByTagName("polozka");
            // Pairs each waypoint position already written with its element, so later trails can
            // attach to it.
            List<Map.Entry<IGeoPoint, Element>> wayPoints = new ArrayList<>();
            for (int i = 0; i < menuItems.getLength(); i++) {
                Node menuItem = menuItems.item(i);
                NodeList menuNode = ((Element) menuItem).getElementsByTagName("xml");
                if (menuNode.getLength() == 0) {
                    throw new ParserConfigurationException();
                }
                String menuFile = menuNode.item(0).getTextContent();
                nodeList = ((Element) menuItem).getElementsByTagName("tagy");
                if (nodeList.getLength() == 0) {
                    throw new ParserConfigurationException();
                }
                String menuTags = nodeList.item(0).getTextContent();
                nodeList = ((Element) menuItem).getElementsByTagName("cislo");
                if (nodeList.getLength() == 0) {
                    throw new ParserConfigurationException();
                }
                String menuNum = nodeList.item(0).getTextContent();
                nodeList = ((Element) menuItem).getElementsByTagName("foto");
                if (nodeList.getLength() == 0) {
                    throw new ParserConfigurationException();
                }
                String menuPhoto = nodeList.item(0).getTextContent();
                // For example, asset folder "r1/gps" and item "trail3" give "r1/gps/trail3.gpx".
                String pathX = assetPathI + "/" + menuFile + ".gpx";
                try (InputStream inStreamWp = getAssets().open(pathX)) {
                    Document docWp = db.parse(inStreamWp);
                    nodeList = docWp.getDocumentElement().getElementsByTagName("trkpt");
                    if (nodeList.getLength() == 0) {
                        throw new ParserConfigurationException();
                    }
                    // The first "trkpt" supplies both the position for grouping and the name used
                    // for a new waypoint.
                    GpxViewer.TrkGeoPoint wpt = new GpxViewer.TrkGeoPoint((Element) nodeList.item(0));
                    GpxViewer.TrkPoi poi = new GpxViewer.TrkPoi((Element) nodeList.item(0), false);
                    // reuse a waypoint closer than 2 km
                    Element wptElem = null;
                    // Only the first stored waypoint within range is used, in insertion order.
                    // Starts 1.2 km apart share one waypoint, while a start 5 km away gets its
                    // own.
                    for (Map.Entry<IGeoPoint, Element> waypoint : wayPoints) {
                        if (wpt.distanceToAsDouble(waypoint.getKey()) < 2000) {
                            wptElem = waypoint.getValue();
                            break;
                        }
                    }
                    // Type, name and "no_photo" come only from the trail that created the
                    // waypoint; later trails nearby add just a link.
                    if (wptElem == null) {
                        wptElem = Utils.appendElement(doc, rootElementO, "wpt", null);
                        // Locale.US keeps a dot as the decimal separator on any device locale,
                        // e.g. 48.1234567 becomes "48.12346".
                        wptElem.setAttribute("lat", String.format(Locale.US, "%.5f", wpt.getLatitude()));
                        wptElem.setAttribute("lon", String.format(Locale.US, "%.5f", wpt.getLongitude()));
                        wayPoints.add(new AbstractMap.SimpleEntry<>(wpt, wptElem));
                        Utils.appendElement(doc, wptElem, "type", "ic_point_cyan");
                        // Strips the item-number prefix, e.g. "cislo" "7" and point name "7.1
                        // Lake" give "Lake".
                        Utils.appendElement(doc, wptElem, "name", poi.name.replace(menuNum + ".1 ", ""));
                        Element extElem = Utils.appendElement(doc, wptElem, "extensions", null);
                        Utils.appendElement(doc, extElem, "no_photo", menuPhoto);
                    }
                    Element linkElem = Utils.appendElement(doc, wptElem, "link", null);
                    linkElem.setAttribute("href", "trail_opener.html?reg=" + region + "&xml=" + menuFile);
                    // Link text uses the part of "tagy" before its first colon, e.g. "7: hiking"
                    // from "hiking:easy".
                    Utils.appendElement(doc, linkElem, "text", menuNum + ": " + menuTags.split(":")[0]);
                }
            }
            // The finished document is handed to GpxRecorder.closeXml together with outPath.
            new GpxRecorder(this).closeXml(outPath, null, doc);
        }
    }

    /**
     * Returns {lastVer, currVer}. Both default to -1: the first when the preference was never
     * saved, the second when the package lookup fails.
     */
    public static int[] getVersions(Context context) {
        String key = context.getResources().getString(R.string.prefer_lastver);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int lastVer = sharedPrefs.getInt(key, -1);
        int currVer = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currVer = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return new int[]{lastVer,currVer};
    }

    /**
     * Shows a newsletter page only if its file name exists in the "html_app" asset folder;
     * otherwise it does nothing. A non-null version is appended to the base name, e.g.
     * ".../news.html" with 42 becomes ".../news_42.html".
     */
    public static void showNewsLetter(Context context, Integer version) {
        String url = context.getResources().getString(R.string.url_newsletter);
        if (version != null) {
            String file = Utils.extractFilenameWoExt(url);
            url = url.replace(file, file + "_" + version);
        }
        String file = Utils.extractFilenameWithExt(url);
        try {
            // An IOException while listing assets is ignored, so no newsletter is shown.
            if (Arrays.asList(context.getAssets().list("html_app")).contains(file)) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("EXTRA_URL", url);
                context.startActivity(intent);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Runs the in-app review flow asynchronously and finishes the activity in every outcome: after
     * the flow completes or when the request fails. Callers must therefore not finish the activity
     * themselves.
     */
    public static void showReviewRequestAndFinish(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // finish no matter the result of the flow
                    activity.finish();
                });
            } else {
                activity.finish();
            }
        });
    }

    /**
     * Reads a bundled XML list of subcategory ids and queues one GPX download per id into
     * destPath. The method only enqueues: it returns before any file exists, and download failures
     * are not reported back.
     */
    public static void downloadFrmPois(Context context, String destPath, String defPoiFrm) throws IOException, ParserConfigurationException, SAXException {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document document;
        try (InputStream inStream = context.getAssets().open(defPoiFrm)) {
            document = db.parse(inStream);
        }
        Element rootElement = document.getDocumentElement();
        NodeList nodeList = rootElement.getElementsByTagName("id");
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Empty "id" elements are skipped.
            if (nodeList.item(i).getFirstChild() != null) {
                String subcatId = nodeList.item(i).getFirstChild().getNodeValue();
                String url = context.getResources().getString(R.string.url_freemap_pois) + "subcategory_id=" + subcatId + "&format=gpx";
                Log.d("InitActivity", "Download POI from URL: " + url);

                // remove external files dir for not doubling destination path in DownloadManager
                destPath = destPath.replace(context.getExternalFilesDir(null).toString(), "");
                // For example, id "12" is saved as "FRM_12.gpx".
                String filenameDst = "FRM_" + subcatId + ".gpx";
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setDestinationInExternalFilesDir(context, null, destPath + filenameDst)
                        .setTitle(context.getResources().getString(R.string.app_name))
                        .setDescription(context.getResources().getString(R.string.label_download) + " " + filenameDst)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                downloadManager.enqueue(request);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        int[] versions = getVersions(this);
        mLastVer = versions[0];
        mCurrVer = versions[1];
        // A first run counts as new because the default -1 is lower than any real versionCode. If
        // the lookup failed, both values can be -1 and nothing counts as new.
        mIsNewVer = (mCurrVer > mLastVer);
        // The version fields must be set before the init task starts, since both its background
        // and result steps read them.
        new AsyncInit().execute(null);
    }

    /**
     * Runs the init work while showing animations. The background step returns the first
     * exception, or null when every step succeeded, and onPostExecute acts on that value.
     */
    private class AsyncInit extends AsyncProcess<Void, Void, Exception> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageView intro = findViewById(R.id.introImageView);
            // Starts a fade-in on the intro image and a rotation on the progress indicator, which
            // is then made visible.
            Animation animationFadeIn = AnimationUtils.loadAnimation(InitActivity.this, R.anim.fade_in_1s);
            intro.startAnimation(animationFadeIn);

            ImageView progressCycle = findViewById(R.id.progressCycle);
            Animation animationRotate = AnimationUtils.loadAnimation(InitActivity.this, R.anim.rotate_clockwise);
            progressCycle.startAnimation(animationRotate);
            progressCycle.setVisibility(View.VISIBLE);
        }

        @Override
        protected Exception doInBackground(Void unused) {
            // mkdirs runs first so the isDirEmpty checks and copies below have existing targets.
            String dirMaps = getExternalFilesDir(null) + getResources().getString(R.string.directory_maps);
            String dirCss = getExternalFilesDir(null) + "/css/";
            String dirJs = getExternalFilesDir(null) + "/js/";
            new File(dirMaps).mkdirs();
            new File(dirCss).mkdirs();
            new File(dirJs).mkdirs();

            try {
                // maps
                if (mIsNewVer || Utils.isDirEmpty(dirMaps)) {
                    Utils.copyAssetDir(InitActivity.this, "maps", dirMaps);
                }
                // css
                Utils.copyAssetDir(InitActivity.this, "css", dirCss);
                // js
                Utils.copyAssetDir(InitActivity.this, "js", dirJs);
            } catch (IOException e) {
                return e;
            }

            // get sub-folder names
            String[] foldsIndx = getResources().getStringArray(R.array.folders);
            String[] foldsType = getResources().getStringArray(R.array.folders_type);

            for (int i = 0; i < foldsIndx.length; i++) {
                // reg folder names
                String foldIndx = foldsIndx[i];
                // data dir on server
                String gpsDirSrvFile = "_data/a_" + foldIndx.substring(2) + "/";
                String foldType = foldsType[i];
                // Folders of type FOLDER_NO_DATA are skipped entirely.
                if (!foldType.equals(FOLDER_NO_DATA)) {
                    // delete on new version to allow check for new files (gpx, html)
                    if (mIsNewVer && foldType.equals(FOLDER_WITH_DATA)) {
                        Utils.deleteFileOrDir(getExternalFilesDir(null) + "/" + foldIndx);
                    }
                    String folder = getExternalFilesDir(null) + "/" + foldIndx;
                    // config files
                    String pathXml = folder + "/xml/";
                    String pathGpx = folder + "/gps/";
                    String pathHtml = folder + "/html/";
                    // source files
                    String assetXml = foldIndx + "/xml";
                    String assetGpx = foldIndx + "/gps";
                    String assetXml0 = assetXml + "/menu0.xml";
                    String assetXmlM = assetXml + "/menu.xml";

                    // The directories are created here so that isDirEmpty reports empty on a fresh
                    // or just-deleted folder.
                    new File(pathXml).mkdirs();
                    new File(pathGpx).mkdirs();
                    new File(pathHtml).mkdirs();
                    List<String> menuFiles = null;
                    // && binds tighter than ||, so this reads as (GPX refresh needed and no GPX
                    // assets) or (HTML refresh needed and no XML assets). Those are the same tests
                    // as in the HTML and GPX steps below, and nothing in between changes pathGpx or
                    // pathHtml. So the server menu list is fetched exactly when one of the
                    // download loops below will run.
                    if (foldType.equals(FOLDER_WITH_DATA) &&
                            ((mIsNewVer || Utils.isDirEmpty(pathGpx)) && isAssetEmpty(assetGpx) ||
                            (mIsNewVer || Utils.isDirEmpty(pathHtml)) && isAssetEmpty(assetXml))) {
                        try {
                            // get xml file names from menu.xml
                            menuFiles = getMenuItems(gpsDirSrvFile);
                        } catch (IOException | ParserConfigurationException | SAXException e) {
                            return e;
                        }
                    }
                    try {
                        // GPX - XML / if all asset XML files copied, read menu0.xml and create menu.xml, create menu.html
                        if (foldType.equals(FOLDER_WITH_DATA)) {
                            // HTML step. It must run before the GPX step, because the asset branch
                            // writes pathXml/menu.xml, which createMenuGpx reads below.
                            if (mIsNewVer || Utils.isDirEmpty(pathHtml)) {
                                // no asset files: download from server
                                if (isAssetEmpty(assetXml)) {
                                    // Server branch: downloads a rendered HTML page for each menu
                                    // item, then the menu page itself.
                                    for (String xml : menuFiles) {
                                        String urlI = "https://maps-data.example/xslt_andr.php?xml=" + gpsDirSrvFile + "xml/" + xml + ".xml";
                                        String dest = pathHtml + xml + ".html";
                                        Utils.copyUrlFile(urlI, dest, 0, null, null);
                                    }
                                    String urlI = "https://maps-data.example/xslt_andr.php?xml=" + gpsDirSrvFile + "xml/menu.xml";
                                    String dest = pathHtml + "menu.html";
                                    Utils.copyUrlFile(urlI, dest, 0, null, null);
                                } else {
                                    String[] xmlFiles = getAssets().list(assetXml);
                                    for (String xmlFile : xmlFiles) {
                                        // Skips menu.xml and menu0.xml, which are handled
                                        // separately below.
                                        if (!xmlFile.startsWith("menu")) {
                                            String assetPathI = assetXml + "/" + xmlFile;
                                            Utils.transformXmlFromAssets(InitActivity.this, assetPathI, pathHtml);
                                        }
                                    }
                                    // create menu.xml
                                    try {
                                        // A bundled prebuilt menu.xml is used when present. If
                                        // opening it throws IOException, menu.xml is built from
                                        // menu0.xml instead.
                                        Utils.copyAssetFile(InitActivity.this, assetXmlM, pathXml + "menu.xml");
                                    } catch (IOException e) {
                                        createMenu(assetXml0, pathXml + "menu.xml");
                                    }
                                    String inPath = pathXml + "menu.xml";
                                    // Converts the menu into menu.html inside pathHtml.
                                    Utils.transformXml(InitActivity.this, inPath, pathHtml);
                                }
                            }
                            // GPX step. The server branch downloads each trail plus menu.gpx and
                            // pois.gpx. The asset branch copies the whole gps folder.
                            if (mIsNewVer || Utils.isDirEmpty(pathGpx)) {
                                // no asset files: download from server
                                if (isAssetEmpty(assetGpx)) {
                                    for (String gpx : menuFiles) {
                                        String urlI = "https://maps-data.example/" + gpsDirSrvFile + "gps/" + gpx + ".gpx";
                                        String dest = pathGpx + gpx + ".gpx";
                                        Utils.copyUrlFile(urlI, dest, 0, null, null);
                                    }
                                    String urlI = "https://maps-data.example/" + gpsDirSrvFile + "gps/" + "menu.gpx";
                                    String dest = pathGpx + "menu.gpx";
                                    Utils.copyUrlFile(urlI, dest, 0, null, null);
                                    urlI = "https://maps-data.example/" + gpsDirSrvFile + "gps/" + "pois.gpx";
                                    dest = pathGpx + "pois.gpx";
                                    Utils.copyUrlFile(urlI, dest, 0, null, null);
                                } else {
                                    Utils.copyAssetDir(InitActivity.this, assetGpx, pathGpx);
                                    String gpxFile = pathGpx + "menu.gpx";
                                    // menu.gpx is generated only when the copied assets did not
                                    // include one.
                                    if (!new File(gpxFile).exists()) {
                                        // menu.gpx
                                        createMenuGpx(assetGpx, pathXml + "menu.xml", gpxFile);
                                    }
                                }
                                // pois.gpx
                                try {
                                    // A TransformerException here is ignored, so pois.gpx
                                    // conversion problems do not fail init; other exceptions still
                                    // do.
                                    Utils.transformXml(InitActivity.this, pathGpx + "pois.gpx", pathHtml);
                                } catch (TransformerException ignored) {
                                }
                            }
                        }
                        // user folder
                        if (foldType.equals(FOLDER_USER_DATA)) {
                            // User GPX files are seeded from assets only into an empty folder, so
                            // existing user files are never overwritten, even on upgrade.
                            if (Utils.isDirEmpty(pathGpx)) {
                                Utils.copyAssetDir(InitActivity.this, assetGpx, pathGpx);
                            }
                            // HTML is rebuilt from scratch from every file in pathGpx. A file that
                            // fails to transform is skipped and the rest still convert.
                            if (mIsNewVer || Utils.isDirEmpty(pathHtml)) {
                                // recreate folder
                                Utils.deleteFileOrDir(pathHtml);
                                new File(pathHtml).mkdirs();
                                for (String gpx : new File(pathGpx).list()) {
                                    try {
                                        Utils.transformXml(InitActivity.this, pathGpx + gpx, pathHtml);
                                    } catch (TransformerException ignored) {}
                                }
                            }
                        }
                    } catch (IOException | TransformerException | ParserConfigurationException | SAXException e) {
                        // Any other failure in a folder ends the loop. Later folders and the POI
                        // download are not processed, and the exception becomes the task result.
                        Log.e("InitActivity", pathHtml + ": " + getResources().getString(R.string.message_folder_create_error));
                        return e;
                    }
                }
            }
            // download POI
            String dirPois = getExternalFilesDir(null) + getResources().getString(R.string.directory_pois);
            // On a new version or an empty folder, the POI folder is wiped and refilled through
            // queued downloads.
            if (mIsNewVer || Utils.isDirEmpty(dirPois)) {
                try {
                    Utils.deleteFileOrDir(dirPois);
                    new File(dirPois).mkdirs();
                    String defPoiFrm = getResources().getString(R.string.def_poi_frm);
                    downloadFrmPois(InitActivity.this, dirPois, defPoiFrm);
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    Log.e("InitActivity", getResources().getString(R.string.message_download_poi_error));
                    return e;
                }
            }
            // not sleep when update
            if (!mIsNewVer) {
                // On normal launches the task waits 1000 ms before returning.
                Utils.sleep(1000);
            }
            // Null tells onPostExecute that every step succeeded.
            return null;
        }
        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            // An error is fatal only on first run, when no earlier data exists: a toast is shown
            // and the activity closes without opening the main screen. On later runs the error is
            // ignored and the app continues with data from earlier runs.
            if (e != null && mLastVer == -1){
                Utils.toastNegative(InitActivity.this, R.string.message_init_error_connection, e);
                finish();
                return;
            }
            // save new version to shared preferences
            if (mIsNewVer && e == null) {
                String key = getResources().getString(R.string.prefer_lastver);
                mSharedPrefs.edit().putInt(key, mCurrVer).apply();
            }
            // start next activity
            Intent intent = new Intent(InitActivity.this, MainPagerActivity.class);
            startActivity(intent);
            // Cases traced: first run (-1) shows only the "_0" variant. Upgrade from 5 to 6 shows
            // the base page and the "_6" variant. The same version again (6 and 6) shows only the
            // base page. Each page appears only if its file exists in the assets.
            if (mLastVer > -1) {
                showNewsLetter(InitActivity.this, null);
            }
            if (mLastVer == -1) {
                showNewsLetter(InitActivity.this, 0);
            } else if (mCurrVer > mLastVer) {
                showNewsLetter(InitActivity.this, mCurrVer);
            }
            // A review is requested only on an upgrade of an existing install, and that call
            // finishes the activity itself. In every other case the activity finishes here.
            if (mLastVer > -1 && mCurrVer > mLastVer) {
                showReviewRequestAndFinish(InitActivity.this);
            } else {
                finish();
            }
        }
    }
}
