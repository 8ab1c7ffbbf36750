/*
 * Reads, writes and records GPX track files by holding each file as a DOM document and rewriting
 * it completely on every change. In export use, the list constructor takes the tracks, their
 * properties and POIs. createTrack then writes a skeleton holding the first trk, optionally
 * obtainElevations fills in altitudes, and saveTrack or addTrack append points and waypoints. In
 * tracking use, startTracking registers the instance as a GPS listener, and each fix goes through
 * onLocationChanged to addCurrentLocation and addTrkGeoPoint. That step reopens the file, appends
 * a trkpt, resends pending live-tracking points, updates running statistics kept in the first
 * trk's extensions, and broadcasts them. The file must already come from createTrack, because the
 * later steps look up its first trkseg and extensions.
 */
package com.lorlenor.trackwork.tools;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxViewer.TrkGeoPoint;
import com.lorlenor.trackwork.tools.GpxViewer.TrkPoi;
import com.lorlenor.trackwork.tools.GpxViewer.TrkProperties;
import com.lorlenor.trackwork.utils.Utils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osmdroid.util.GeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * Helper class to write and record GPX files.
 *
 */
public class GpxRecorder implements LocationListener {

  /**
   * Action of the local broadcast sent from onLocationChanged; the EXTRA_ keys below name its
   * values, with distances in meters, times in milliseconds and speeds in meters per second.
   */
  public static final String TRACKING_ACTION = "com.lorlenor.trackwork.TRACKING_ACTION";
  public static final String EXTRA_ALTITUDE = "EXTRA_ALTITUDE";
  public static final String EXTRA_SPEED = "EXTRA_SPEED";
  public static final String EXTRA_MAX_ALTITUDE = "EXTRA_MAX_ALTITUDE";
  public static final String EXTRA_MAX_SPEED = "EXTRA_MAX_SPEED";
  public static final String EXTRA_DELTA_ALTITUDE = "EXTRA_DELTA_ALTITUDE";
  public static final String EXTRA_DISTANCE = "EXTRA_DISTANCE";
  public static final String EXTRA_DELTA_DISTANCE = "EXTRA_DELTA_DISTANCE";
  public static final String EXTRA_TOTAL_TIME = "EXTRA_TOTAL_TIME";
  public static final String EXTRA_DELTA_TIME = "EXTRA_DELTA_TIME";
  public static final String EXTRA_ASCENT = "EXTRA_ASCENT";
  private static final int LINE_COLOR = Color.RED;

  private Context mContext;
  /**
   * The three notification fields are set only by the tracking constructor and are used only in
   * onLocationChanged.
   */
  private NotificationCompat.Builder mNotificationBuilder;
  private int mNotificationId;
  private NotificationManager mNotificationManager;
  private SimpleDateFormat mDateFormat;
  /**
   * One point list per track; the outer index is the track number trkSeq, shared with
   * mTrkProperties and mTrkPois.
   */
  private List<List<TrkGeoPoint>> mTrkGeoPoints;
  private List<TrkProperties> mTrkProperties;
  private List<TrkPoi> mPois;
  /**
   * Per track, maps a point index to the POI attached to that point; the TreeMap keeps ascending
   * point order, which writeTrk relies on when it builds names.
   */
  private List<Map<Integer, TrkPoi>> mTrkPois;
  /**
   * When set, createTrack writes no trk and saveTrack writes the points of track 0 as wpt
   * elements.
   */
  private boolean mSaveAsPois;
  private String mXslHref;
  /**
   * Running totals in meters, reloaded from the file's trk extensions each time a point is added.
   */
  private double mDistance, mAscent;
  /**
   * Newest, first and second-newest recorded points; they are set only once the file holds at
   * least two points, so the delta getters return 0 before that.
   */
  private TrkGeoPoint mTrkPoint, mTrkPointStart, mTrkPointPrev;
  private LocationManager mLocationManager;
  private String mTrackFile, mLiveTrackUrl;
  /**
   * Added to every tracked fix through the TrkGeoPoint constructor and to the broadcast altitude.
   */
  private double mElevationCorrection;
  private double mMaxSpeed, mMaxAltitude;

  /**
   * Create a new gpx recorder helper with a single empty track property.
   */
  @SuppressLint("SimpleDateFormat")
  public GpxRecorder(Context context) {
    mContext = context;

    // the date format for track point times
    mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // use GMT timezone
    mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    // initialize list of track properties
    mTrkProperties = new ArrayList<>();
    // One empty property entry means writeTrk(…, 0) has something to read in tracking use;
    // mTrkPois stays null there, so no name is built from POIs.
    mTrkProperties.add(new TrkProperties(null));
  }

  /**
   * Create a new gpx recorder helper for tracking. The <i>context</i> will be used to obtain a LocationManager to
   * receive location callbacks; the given notification is updated with the track statistics.
   * 
   */
  public GpxRecorder(Context context, int notificationId, NotificationManager notificationManager,
      NotificationCompat.Builder notificationBuilder) {
    this(context);
    mNotificationId = notificationId;
    mNotificationManager = notificationManager;
    mNotificationBuilder = notificationBuilder;
    // The location manager is obtained only here, so startTracking, stopTracking and
    // addCurrentLocation(null) need this constructor.
    mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Prepares a recorder for exporting given tracks and POIs; the lists are kept by reference, not
   * copied.
   */
  public GpxRecorder(Context context, List<List<TrkGeoPoint>> trkGeoPoints, List<TrkProperties> trkProperties,
      List<TrkPoi> pois, boolean saveAsPois) {
      this(context);

      mTrkGeoPoints = trkGeoPoints;
      mTrkProperties = trkProperties;
      mPois = pois;

      // One empty POI map per track property keeps mTrkPois indexed like trkSeq; with null
      // properties it stays empty and any POI lookup by track would fail.
      mTrkPois = new ArrayList<>();
      if (trkProperties != null) {
          for (TrkProperties ignored : mTrkProperties) {
            mTrkPois.add(new TreeMap<Integer, TrkPoi>());
          }
        }

        mSaveAsPois = saveAsPois;
        // A POI with trkpt above -1 is attached to that point of track trk, and a later POI with
        // the same index replaces an earlier one; trkpt == -1 marks a free waypoint that saveTrack
        // writes as wpt.
        if (mPois != null) {
        for (TrkPoi trkPoi : mPois) {
          if (trkPoi.trkpt > -1) {
            mTrkPois.get(trkPoi.trk).put(trkPoi.trkpt, trkPoi);
          }
        }
      }
  }

  // open gpx file (either inputstream or normal file) and create document builder
  private Document openGpx(String gpxFile, Uri gpxUri) throws IOException, SAXException,
      ParserConfigurationException {

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities where the parser supports these features
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // features not supported by this parser
    }
    DocumentBuilder dBuilder = factory.newDocumentBuilder();

    Document document;

    // A null Uri means gpxFile is a plain path; otherwise the content resolver supplies the
    // stream, and either stream is closed once parsing ends.
    if (gpxUri == null) {

      // for reading from the normal file
      try (FileInputStream inputStream = new FileInputStream(gpxFile)) {
        document = dBuilder.parse(inputStream);
      }

    } else {

      // for reading from the inputStream of the gpx Uri
      try (InputStream inputStream = mContext.getContentResolver().openInputStream(gpxUri)) {
        document = dBuilder.parse(inputStream);
      }
    }

    return document;

  }

  // write <trk> of xml document, return trkseg element
  private Element writeTrk(Document document, Element parentElement, int trkSeq) {
      
      // The trk is always created, but name and extensions are written only when track properties
      // exist.
      Element trkElement = Utils.appendElement(document, parentElement, "trk", null);

      if (mTrkProperties != null && mTrkProperties.size() > 0) {
          // construct name from TrkProperties and Trk Pois
          String name = mTrkProperties.get(trkSeq).name;
          // An empty track name is built from the names of the track's POIs in point order,
          // skipping empty names and "***"; for example POIs "A", "" and "B" give "A - B".
          if (mTrkPois != null) {
              if (name.isEmpty()) {
              for (TrkPoi poi : mTrkPois.get(trkSeq).values()) {
                  if (!poi.name.isEmpty() && !poi.name.equals("***")) {
                      name += (name.isEmpty() ? "" : " - ") + poi.name;
                      }
                  }
              }
          }
          // write trk name
          Utils.appendElement(document, trkElement, "name", name);

          // write extensions
          Element extensionsElement = Utils.appendElement(document, trkElement, "extensions", null);
          // The color is written as eight uppercase hex digits including alpha; for example opaque
          // red, 0xFFFF0000, becomes "#FFFF0000".
          if (mTrkProperties.get(trkSeq).color != null) {
              Utils.appendElement(document, extensionsElement, "color",
                      String.format("#%08X", mTrkProperties.get(trkSeq).color));
          }
          Utils.appendElement(document, extensionsElement, "arrows",
                      mTrkProperties.get(trkSeq).arrows ? "true" : "false");
          Utils.appendElement(document, extensionsElement, "num", mTrkProperties.get(trkSeq).num);
          Utils.appendElement(document, extensionsElement, "text", mTrkProperties.get(trkSeq).text);
          Utils.appendElement(document, extensionsElement, "profile", mTrkProperties.get(trkSeq).profile);
          Utils.appendElement(document, extensionsElement, "photo", mTrkProperties.get(trkSeq).photo);
          Utils.appendElement(document, extensionsElement, "gpxfile", mTrkProperties.get(trkSeq).gpxFile);
          Utils.appendElement(document, extensionsElement, "dist", mTrkProperties.get(trkSeq).distanceText);
          Utils.appendElement(document, extensionsElement, "ele", mTrkProperties.get(trkSeq).ascentText);
          Utils.appendElement(document, extensionsElement, "time", mTrkProperties.get(trkSeq).timeText);
          Utils.appendElement(document, extensionsElement, "routetype", mTrkProperties.get(trkSeq).routeType);
          // addTrkGeoPoint later reads dist, ele, speedmax and elemax back with Double.parseDouble
          // and overwrites them, so they serve as the running statistics store.
          Utils.appendElement(document, extensionsElement, "speedmax", String.valueOf(mTrkProperties.get(trkSeq).maxSpeed));
          Utils.appendElement(document, extensionsElement, "elemax", String.valueOf(mTrkProperties.get(trkSeq).maxAltitude));

        }

      // write trkseg element
      return Utils.appendElement(document, trkElement, "trkseg", null);
  }

  /**
   * Appends one trkpt and returns it so callers can attach a POI to it or mark it as unsent.
   */
  private Element writeTrkGeoPoint(Document document, Element parentElement, TrkGeoPoint point) {

    // add element trkpt
    Element trkpt = Utils.appendElement(document, parentElement, "trkpt", null);

    // set attributes lat, lon
    trkpt.setAttribute("lat", String.format(Locale.US, "%.5f", point.getLatitude()));
    // Locale.US keeps a dot as decimal separator on any device; five decimals round, for example
    // 48.1234567 gives "48.12346".
    trkpt.setAttribute("lon", String.format(Locale.US, "%.5f", point.getLongitude()));

    // subelement ele
    if (point.isAltitude()) {
      // ele is written only for points that carry an altitude; time is written only when it is not
      // negative.
      Utils.appendElement(document, trkpt, "ele", String.format(Locale.US, "%.1f", point.getAltitude()));
    }

    // subelement time
    if (point.getTime() >= 0) {
      Utils.appendElement(document, trkpt, "time", mDateFormat.format(new Date(point.getTime())));
    }

    return trkpt;
  }

  /**
   * Writes a POI's children into an existing trkpt or wpt element; name, type and cmt are always
   * passed on, while desc is written only when not null.
   */
  private void writeTrkPoi(Document document, Element parentElement, TrkPoi poi) {

    // subelement name
    Utils.appendElement(document, parentElement, "name", poi.name);

    // subelement type
    Utils.appendElement(document, parentElement, "type", poi.type);

    // subelement cmt
    Utils.appendElement(document, parentElement, "cmt", poi.cmt);

    // subelement desc
    if (poi.desc != null) {
      Utils.appendElement(document, parentElement, "desc", poi.desc);
    }

    // Each link entry becomes a link element, with the key as href and the value as its text
    // child.
    for (Map.Entry<String, String> entry : poi.links) {

      Element linkElement = Utils.appendElement(document, parentElement, "link", null);

      // setup attribute
      linkElement.setAttribute("href", entry.getKey());

      // subelement text
      Utils.appendElement(document, linkElement, "text", entry.getValue());
    }

    // The extensions block is written only when title, text or photo is non-empty or a maneuver is
    // set; num and photo-path are then included as well.
    if (!poi.title.isEmpty() || !poi.text.isEmpty() || !poi.photo.isEmpty() ||
        poi.maneuverType != GpxNavigator.NONE) {

      // add element extensions
      Element extensions = Utils.appendElement(document, parentElement, "extensions", null);

      // subelement num
      Utils.appendElement(document, extensions, "num", poi.num);

      // subelement title
      Utils.appendElement(document, extensions, "title", poi.title);

      // subelement text
      Utils.appendElement(document, extensions, "text", poi.text);

      // subelement photo-path
      Utils.appendElement(document, extensions, "photo-path", poi.photoPath);

      // subelement photo
      Utils.appendElement(document, extensions, "photo", poi.photo);

      // subelement maneuver-type
      Utils.appendElement(document, extensions, "maneuver-type", String.valueOf(poi.maneuverType));
    }

  }

  /**
   * Points and POIs are matched by the same index i, so mTrkPois must hold a map for trkSeq even
   * if it is empty.
   */
  private void writeTrkGeoPoints(Document document, Element trksegElement, int trkSeq) {
      for (int i = 0; i < mTrkGeoPoints.get(trkSeq).size(); i++) {
          Element trkptElement = writeTrkGeoPoint(document, trksegElement,
                  mTrkGeoPoints.get(trkSeq).get(i));
          TrkPoi poi = mTrkPois.get(trkSeq).get(i);
          if (poi != null) {
              writeTrkPoi(document, trkptElement, poi);
          }
      }
  }

  /**
   * Posts all points of one track to the elevation service from the resources and stores the
   * returned altitudes back into the points in the same order.
   */
  private void obtainElevations(int trkSeq) throws IOException {
      String elevationServiceUrl = mContext.getResources().getString(R.string.url_service_elevation);
      Log.d("GpxRecorder", "service elevation url: " + elevationServiceUrl);

      // set up request
      StringBuilder json = new StringBuilder(mTrkGeoPoints.get(trkSeq).size());
      // A service URL containing "freemap.sk" takes a bare array of pairs, such as [[48.14000,
      // 17.10000], [48.15000, 17.11000]]; any other service gets {"locations": [{"latitude": …,
      // "longitude": …}, …]}.
      if (elevationServiceUrl.contains("freemap.sk")) {
          json.append("[");
          for (int i = 0; i < mTrkGeoPoints.get(trkSeq).size(); i++) {
              TrkGeoPoint p = mTrkGeoPoints.get(trkSeq).get(i);
              String comma = i == 0 ? "" : ", ";
              json.append(String.format(Locale.US, "%s[%.5f, %.5f]", comma, p.getLatitude(), p.getLongitude()));
          }
          json.append("]");
      } else {
          json.append("{\"locations\": [");
          for (int i = 0; i < mTrkGeoPoints.get(trkSeq).size(); i++) {
              TrkGeoPoint p = mTrkGeoPoints.get(trkSeq).get(i);
              String comma = i == 0 ? "" : ", ";
              json.append(String.format(Locale.US, "%s{\"latitude\": %.5f, \"longitude\": %.5f}", comma, p.getLatitude(),
                      p.getLongitude()));
          }
          json.append("]}");
      }

      // send POST request to server and get response
      HttpURLConnection connection = null;
      DataOutputStream printout = null;
      JsonReader jsonReader = null;
      try {
          // Create connection
          URL url = new URL(elevationServiceUrl);
          connection = (HttpURLConnection) url.openConnection();
          connection.setRequestProperty("Accept", "application/json");
          connection.setRequestProperty("Content-Type", "application/json");
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setConnectTimeout(30000);
          // Send request
          printout = new DataOutputStream(connection.getOutputStream());
          // writeBytes sends only the low byte of each char, which is enough here because the body
          // holds only ASCII digits and punctuation.
          printout.writeBytes(json.toString());
          // Read Response
          jsonReader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
          // j counts the elevations read, so the n-th value returned is set on the n-th point of
          // the track.
          int j = 0;
          if (elevationServiceUrl.contains("freemap.sk")) {
              jsonReader.beginArray();
              while (jsonReader.hasNext()) {
                  mTrkGeoPoints.get(trkSeq).get(j++).setAltitude(jsonReader.nextDouble());
              }
              jsonReader.endArray();
          } else {
              // Here the reply is an object whose first member holds an array of objects; only
              // their "elevation" fields are used, and all other fields are skipped.
              jsonReader.beginObject();
              jsonReader.nextName();
              jsonReader.beginArray();
              while (jsonReader.hasNext()) {
                  jsonReader.beginObject();
                  while (jsonReader.hasNext()) {
                      if (jsonReader.nextName().equals("elevation")) {
                          mTrkGeoPoints.get(trkSeq).get(j++).setAltitude(jsonReader.nextDouble());
                      } else {
                          jsonReader.skipValue();
                      }
                  }
                  jsonReader.endObject();
              }
              jsonReader.endArray();
              jsonReader.endObject();
          }
      } finally {
          // Close streams
          if (printout != null) {
              printout.close();
          }
          if (jsonReader != null) {
              jsonReader.close();
          }
          if (connection != null) {
              connection.disconnect();
          }
      }
  }

    /**
     * Returns this so it can be chained before createTrack, which adds the xml-stylesheet
     * processing instruction when this is set.
     */
    public GpxRecorder setXslHref(String xslHref) {
        mXslHref = xslHref;
        return this;
    }

    public String getTrackFile() {
        return mTrackFile;
    }

    public String getLiveTrackUrl() {
        return mLiveTrackUrl;
    }

    public double getDistance() {
        return mDistance;
    }

    public double getAscent() {
        return mAscent;
    }

  /**
   * Milliseconds from the first to the newest point.
   */
  public long getTotalTime() {
    if (mTrkPoint == null) {
      return 0;
    }

    return mTrkPoint.getTime() - mTrkPointStart.getTime();
  }

  public long getDeltaTime() {
    if (mTrkPoint == null) {
      return 0;
    }

    return mTrkPoint.getTime() - mTrkPointPrev.getTime();
  }

  public double getDeltaDistance() {
    if (mTrkPoint == null) {
      return 0;
    }

    // Meters between the two newest points, as computed by the osmdroid GeoPoint distance.
    return mTrkPoint.distanceToAsDouble(mTrkPointPrev);
  }

  public double getMaxSpeed() {
    return mMaxSpeed;
  }

  public double getMaxAltitude() {
    return mMaxAltitude;
  }

  /**
   * Meters of altitude change between the two newest points; it is negative when descending.
   */
  public double getDeltaAltitude() {
    if (mTrkPoint == null) {
      return 0;
    }

    return mTrkPoint.getAltitude() - mTrkPointPrev.getAltitude();
  }

  /**
   * Create a new gpx file.
   * 
   * @throws ParserConfigurationException
   * @throws TransformerException
   */
  public GpxRecorder createTrack(String gpxFile, Uri gpxUri) throws ParserConfigurationException,
      TransformerException, IOException {

    // create document
    DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
    // Builds a fresh document, so any existing file at gpxFile or gpxUri is replaced by the
    // skeleton.
    DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

    Document document = documentBuilder.newDocument();

    // add element gpx
    Element gpx = document.createElement("gpx");
    document.appendChild(gpx);

    // Add stylesheet to display gpx
    if (mXslHref != null) {
        ProcessingInstruction pi = document.createProcessingInstruction("xml-stylesheet",
            "type=\"text/xsl\" href=\"" + mXslHref + "\"");
      // Inserting the instruction before the root makes it appear ahead of the gpx element in the
      // output.
      document.insertBefore(pi, gpx);
    }

    // setup attribute creator
    gpx.setAttribute("creator", mContext.getResources().getString(R.string.app_name));

    // add element trk
    if (!mSaveAsPois) {
        // In POI mode the file gets no trk, and saveTrack then appends only wpt elements.
        writeTrk(document, gpx, 0);
    }

    // write document to file
    closeXml(gpxFile, gpxUri, document);

    return this;
  }

  /**
   * Add a TrkGeoPoint
   *
   * @throws TransformerException
   * @throws SAXException 
   * @throws ParserConfigurationException 
   * @throws IOException 
   */
  public void addTrkGeoPoint(TrkGeoPoint trkPoint, float speed, String gpxFile, Uri gpxUri, String liveTrackUrl) throws IOException,
      SAXException, ParserConfigurationException, TransformerException, NumberFormatException {
    // The class-wide lock serializes the read-modify-write of the file across all instances,
    // together with addTrkPoi.
    synchronized (GpxRecorder.class) {

      // open document
      Document document = openGpx(gpxFile, gpxUri);

      // get document root element
      Element gpx = document.getDocumentElement();

      // get first trksegment
      Element trkseg = (Element)gpx.getElementsByTagName("trkseg").item(0);
  
      // add trackpoint to first trksegment
      Element newTrkpt = writeTrkGeoPoint(document, trkseg, trkPoint);
      // With live tracking, a leading space in lat marks the new point as not yet sent.
      if (liveTrackUrl != null) {
          newTrkpt.setAttribute("lat", " " + newTrkpt.getAttribute("lat"));
      }

      // try to re-send points not yet send due to connection error
      NodeList trkPoints = trkseg.getElementsByTagName("trkpt");
      int firstFailed   = 0;
      for (int i = trkPoints.getLength() - 1; i >= 0; i--) {
          Element pElement = (Element)trkPoints.item(i);
          String latitude = pElement.getAttribute("lat");
          if (latitude.startsWith(" ") && i != 0) {
              firstFailed  = i - 1;
          } else {
              if (!latitude.startsWith(" ")) {
                  firstFailed = i + 1;
              }    
          break;
          }
      }
      // Resends from the oldest pending point and strips the mark on success; it stops at the
      // first failure so later points keep their mark and order for the next call.
      for (int i = firstFailed; i < trkPoints.getLength(); i++) {
            Element pElement = (Element)trkPoints.item(i);
            String latitude = pElement.getAttribute("lat");
            TrkGeoPoint p = new TrkGeoPoint(pElement);
            if (sendLocation(p,liveTrackUrl)) {
                pElement.setAttribute("lat", latitude.substring(1)); 
            } else {
                break;
            }
      }

    // get trackpoint extensions of first trk
    Element trk = (Element)gpx.getElementsByTagName("trk").item(0);
    Element extensionsElement = (Element)trk.getElementsByTagName("extensions").item(0);
    // get distance, ascent, speedMax, ascentMax of the track
    Element distanceElement = (Element)extensionsElement.getElementsByTagName("dist").item(0);
    Element ascentElement = (Element)extensionsElement.getElementsByTagName("ele").item(0);
    Element speedMaxElement = (Element)extensionsElement.getElementsByTagName("speedmax").item(0);
    Element altitudeMaxElement = (Element)extensionsElement.getElementsByTagName("elemax").item(0);

    // get actual track length
    NodeList trackPoints = trkseg.getElementsByTagName("trkpt");
    int trackPointsLength = trackPoints.getLength();
    // With only the new point present, the statistics restart, and the start, previous and newest
    // fields are left as they were.
    if (trackPointsLength == 1) {
        mDistance = 0;
        mAscent = 0;
        mMaxSpeed = 0;
        mMaxAltitude = trkPoint.getAltitude();
        } else {
        // The new point is last, so the second-to-last element is its predecessor.
        mTrkPointStart = new TrkGeoPoint((Element) trackPoints.item(0));
        mTrkPointPrev = new TrkGeoPoint((Element) trackPoints.item(trackPointsLength - 2));
        mTrkPoint = trkPoint;
        // update distance
        mDistance = Double.parseDouble(distanceElement.getTextContent());
        double pathLength = mTrkPoint.distanceToAsDouble(mTrkPointPrev);
        mDistance += pathLength;
        // update ascent
        mAscent = Double.parseDouble(ascentElement.getTextContent());
        // Only climbs add to the ascent: going from 210 to 214 adds 4, while descents add nothing.
        double ascentDiff = mTrkPoint.getAltitude() - mTrkPointPrev.getAltitude();
        if (ascentDiff > 0) {
            mAscent += ascentDiff;
        }
        // update max. speed
        mMaxSpeed = Double.parseDouble(speedMaxElement.getTextContent());
        // Time differences are in milliseconds, so multiplying by 0.001 gives seconds; for example
        // 35 m over 10000 ms gives 3.5 m/s.
        double segmentSpeed = pathLength / ((mTrkPoint.getTime() - mTrkPointPrev.getTime()) * 0.001);
        if (segmentSpeed > mMaxSpeed) {
            mMaxSpeed = segmentSpeed;
        }
        // update max altitude
        mMaxAltitude = Double.parseDouble(altitudeMaxElement.getTextContent());
        if (mTrkPoint.getAltitude() > mMaxAltitude) {
            mMaxAltitude = mTrkPoint.getAltitude();
        }
    }

    // update trackpoint extensions of first trk
    distanceElement.setTextContent(String.valueOf(mDistance));
    ascentElement.setTextContent(String.valueOf(mAscent));
    speedMaxElement.setTextContent(String.valueOf(mMaxSpeed));
    altitudeMaxElement.setTextContent(String.valueOf(mMaxAltitude));

    // write Xml document
    closeXml(gpxFile, gpxUri, document);
    }
  }

  /**
   * Add Current Location
   *
   * @throws TransformerException
   * @throws SAXException 
   * @throws ParserConfigurationException 
   * @throws IOException 
   */
  public void addCurrentLocation(Location location) throws IOException,
      SAXException, ParserConfigurationException, TransformerException, NumberFormatException {
    // A null location falls back to the last known GPS fix; a missing location permission ends the
    // call without recording anything.
    try {
      if (location == null) {
        location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }
    } catch (SecurityException se) {
      return;
    }
    // Without a last known GPS fix there is nothing to record either.
    if (location == null) {
      return;
    }
    // Uses the file and live URL stored by startTracking; the Uri is null, so the track file is
    // always a plain path.
    addTrkGeoPoint(new TrkGeoPoint(location, mElevationCorrection), location.getSpeed(), mTrackFile, null, mLiveTrackUrl);
    Log.d("GpxRecorder", "addCurrentLocation() gpxFile: " + mTrackFile + " altCorrect: " + mElevationCorrection);
  }

  /**
   * Add a TrkPoi
   *
   * @throws TransformerException
   * @throws SAXException 
   * @throws ParserConfigurationException 
   * @throws IOException 
   */
  public void addTrkPoi(TrkPoi trkPoi, String gpxFile, Uri gpxUri) throws IOException, SAXException,
      ParserConfigurationException, TransformerException {
    // Takes the same class-wide lock as addTrkGeoPoint, since both rewrite the same file.
    synchronized (GpxRecorder.class) {

      // open document
      Document document = openGpx(gpxFile, gpxUri);

      // get document root element
      Element gpx = document.getDocumentElement();

      // find trkpt point element to add TrkPoi
      Element trkseg = (Element)gpx.getElementsByTagName("trkseg").item(0);
      NodeList trkpts = trkseg.getElementsByTagName("trkpt");

      // The POI goes to the newest trkpt; with no points nothing is attached, but the file is
      // still rewritten.
      if (trkpts.getLength() > 0) {
        // add last trackpoint
        Element trkpt = (Element)trkpts.item(trkpts.getLength() - 1);
        writeTrkPoi(document, trkpt, trkPoi);
      }

      // write Xml document to gpxFile
      closeXml(gpxFile, gpxUri, document);
    }
  }

/**
   * Send location to live tracking url
   *
   */
  public boolean sendLocation(GeoPoint geoPoint, String url) {
    // The format resource receives, in this order, the base URL, latitude, longitude, the current
    // time in milliseconds and the altitude.
    String urlString =  String.format(Locale.US, mContext.getResources()
            .getString(R.string.format_live_tracking), url, geoPoint.getLatitude(), geoPoint.getLongitude(),
        System.currentTimeMillis(), geoPoint.getAltitude());
      Log.d("GpxRecorder", "sendLocation() live tracking url: " + urlString);
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) (new URL(urlString).openConnection());
        // Opening the input stream performs the request; HttpURLConnection throws an IOException
        // here for error status codes, so those count as failures too.
        InputStream inputStream = connection.getInputStream();
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException ignored) {
            // response is not needed
          }
        }
        // Success means only that the request completed; the response body is not read.
        return true;
      } catch (IOException connE) {
        Log.e("GpxRecorder", "Connection error from " + urlString, connE);
        return false;
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
  }

  /**
   * One request per track in order; the first failure aborts with an IOException, and tracks
   * already processed keep their new altitudes.
   */
  public GpxRecorder obtainElevations() throws IOException {
      for (int trkSeq = 0; trkSeq < mTrkGeoPoints.size(); trkSeq++) {
          obtainElevations(trkSeq);
      }
      return this;
  }

  /**
   * Reopens the skeleton that createTrack wrote and appends the held points and waypoints to it.
   */
  public void saveTrack(String gpxFile, Uri gpxUri) throws IOException, SAXException,
          ParserConfigurationException, TransformerException {
      // open document
      Document document = openGpx(gpxFile, gpxUri);

      Element gpx = document.getDocumentElement();
      // In POI mode only track 0 is used, each point becoming a wpt with the POI at the same index
      // attached.
      if (mSaveAsPois) {
          for (int i = 0; i < mTrkGeoPoints.get(0).size(); i++) {
              TrkGeoPoint geoPoint = mTrkGeoPoints.get(0).get(i);
              Element wptElement = Utils.appendElement(document, gpx, "wpt", null);
              wptElement.setAttribute("lat", String.format(Locale.US, "%.5f", geoPoint.getLatitude()));
              wptElement.setAttribute("lon", String.format(Locale.US, "%.5f", geoPoint.getLongitude()));
              TrkPoi trkPoi = mTrkPois.get(0).get(i);
              if (trkPoi != null) {
                  writeTrkPoi(document, wptElement, trkPoi);
              }
          }
      } else {
          // add trk and trkpt
          if (mTrkGeoPoints != null) {
              for (int i = 0; i < mTrkGeoPoints.size(); i++) {
                  // Track 0 fills the trkseg that createTrack already wrote; each further track
                  // gets its own trk from writeTrk.
                  Element trkseg = i == 0 ? (Element) gpx.getElementsByTagName("trkseg").item(0) :
                          writeTrk(document, gpx, i);
                  writeTrkGeoPoints(document, trkseg, i);
              }
          }

          // add POIs
          if (mPois != null) {
              for (TrkPoi poi : mPois) {
                  // Only free POIs become waypoints with their own coordinates; attached ones were
                  // already written inside their trkpt.
                  if (poi.trkpt == -1) {
                      Element wptElement = Utils.appendElement(document, gpx, "wpt", null);
                      wptElement.setAttribute("lat", String.format(Locale.US, "%.5f", poi.lat));
                      wptElement.setAttribute("lon", String.format(Locale.US, "%.5f", poi.lon));
                      writeTrkPoi(document, wptElement, poi);
                  }
              }
          }
      }

      // write document to file
      closeXml(gpxFile, gpxUri, document);
  }

  /**
   * Appends one more trk, built from track trkSeq's properties, points and POIs, to an existing
   * file.
   */
  public void addTrack(String gpxFile, Uri gpxUri, int trkSeq) throws IOException, SAXException,
      ParserConfigurationException, TransformerException {
    // open document
    Document document = openGpx(gpxFile, gpxUri);

    // add trk and trkpt
    Element trksegElement = writeTrk(document, document.getDocumentElement(), trkSeq);
    writeTrkGeoPoints(document, trksegElement, trkSeq);

    // write document to file
    closeXml(gpxFile, gpxUri, document);
  }

    /**
     * Serializes the whole document and overwrites the target, so every update rewrites the
     * complete file.
     */
    public void closeXml(String gpxFile, Uri gpxUri, Document document) throws TransformerException,
            IOException {

      // write document to file
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

      DOMSource source = new DOMSource(document);
      StringWriter stringWriter = new StringWriter();
      StreamResult result = new StreamResult(stringWriter);

      transformer.transform(source, result);

      // replace new lines to CR LF
      String xml = stringWriter.toString().replace("\n", "\r\n");

      if (gpxUri == null) {
          // for writing to the normal file
          try (BufferedWriter xmlWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(gpxFile)))) {
            xmlWriter.write(xml);
          }
      } else {
          // for writing to the outputstream of the gpx Uri
          try (BufferedWriter xmlWriter = new BufferedWriter(
                   new OutputStreamWriter(mContext.getContentResolver().openOutputStream(gpxUri)))) {
            xmlWriter.write(xml);
          }
      }
    }

  /**
   * Stores the file, correction and live URL that addCurrentLocation uses for every fix, then
   * subscribes to GPS updates.
   */
  public boolean startTracking(String gpxFile, double elevationCorrection, String liveTrackUrl) throws SecurityException {
    mTrackFile = gpxFile;
    mElevationCorrection = elevationCorrection;
    mLiveTrackUrl = liveTrackUrl;
    // get GPS preference parameters
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    String minTimeParamId   = mContext.getResources().getString(R.string.prefer_tracking_interval);
    // Preference values are strings; a missing value reads as "" and fails to parse, so the
    // resource default is kept, while "5" gives a 5000 ms interval.
    long minTimeDefault     = Long.valueOf(mContext.getResources().getString(R.string.prefer_tracking_interval_default));
    long minTimeSeconds = minTimeDefault;
    try {
      minTimeSeconds = Long.valueOf(preferences.getString(minTimeParamId, ""));
    } catch (NumberFormatException nfe) {
      // keep default
    }
    String minDistParamId    = mContext.getResources().getString(R.string.prefer_tracking_dist);
    float  minDistDefault    = Float.parseFloat(mContext.getResources().getString(R.string.prefer_tracking_dist_default));
    float  minDistMeters   = minDistDefault;
    try {
      minDistMeters = Float.parseFloat(preferences.getString(minDistParamId, ""));
    } catch (NumberFormatException nfe) {
      // keep default
    }
    // Registering this instance routes each fix into onLocationChanged; without location
    // permission this call throws SecurityException.
    mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, minTimeSeconds*1000, minDistMeters, this);
      Log.d("GpxRecorder", "startTracking() gpxFile: " + mTrackFile + " altCorrect: " + mElevationCorrection);
      return true;
  }

  public void stopTracking() {
    // Unregisters the listener so no further points are recorded.
    mLocationManager.removeUpdates(this);
      Log.d("GpxRecorder", "stopTracking()");
  }

  /** 
   * Save point to gpx file, broadcast the tracking values and update the notification
   *
   */
  @Override
  public void onLocationChanged(Location location) {
      // Recording errors are only logged; the broadcast and notification below still go out with
      // the statistics from the last successful update.
      try {
      addCurrentLocation(location);
      } catch (Exception e) {
          Log.e("GpxRecorder", mTrackFile + ": " + mContext.getResources().getString(R.string.message_gpx_error), e);
      }

      // send broadcast
        Intent intent = new Intent(TRACKING_ACTION);
      // The broadcast altitude includes the elevation correction, like the recorded points.
      intent.putExtra(EXTRA_ALTITUDE, location.getAltitude() + mElevationCorrection);
        intent.putExtra(EXTRA_MAX_ALTITUDE, getMaxAltitude());
        intent.putExtra(EXTRA_DELTA_ALTITUDE, getDeltaAltitude());
      intent.putExtra(EXTRA_SPEED, location.getSpeed());
        intent.putExtra(EXTRA_MAX_SPEED, getMaxSpeed());
        intent.putExtra(EXTRA_DISTANCE, getDistance());
        intent.putExtra(EXTRA_DELTA_DISTANCE, getDeltaDistance());
        intent.putExtra(EXTRA_TOTAL_TIME, getTotalTime());
        intent.putExtra(EXTRA_DELTA_TIME, getDeltaTime());
        intent.putExtra(EXTRA_ASCENT, getAscent());
        // The broadcast is local, so only receivers inside this app get the tracking values.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

      // update notification
      mNotificationBuilder
          .setContentText(String.format(Locale.getDefault(), "km %.1f", 0.001 * getDistance()) + " / " + Utils.getHoursMinsString(getTotalTime()))
          .setSound(null);
      // The text shows meters as kilometers, so 1234 m appears as "km 1.2", followed by the total
      // time in hours and minutes.
      mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
  }

  /**
   * Provider and status changes are not acted on; recording depends only on fixes reaching
   * onLocationChanged.
   */
  @Override
  public void onProviderDisabled(String providerName) {
  }

  @Override
  public void onProviderEnabled(String providerName) {
  }

  @Override
  public void onStatusChanged(String providerName, int i, Bundle bundle) {
  }
}
