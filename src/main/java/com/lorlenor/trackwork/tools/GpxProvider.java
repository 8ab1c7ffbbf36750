/*
 * Turns one online request into track data for the GpxViewer base class. The caller sets a request
 * with setGpxRequest, usually adds a post runnable, and then runs the task. onPreExecute takes the
 * map's bounding box, and doInBackground picks the service by the request's class. Its results
 * either go to setTrkPois or are written to mGpxFile by GpxRecorder and parsed back from it. Any
 * failure comes back as the returned exception; onPostExecute then sets mIsServiceError, so
 * getTrkPois answers null, and decides whether the post runnable or the base class finishes.
 */
package com.lorlenor.trackwork.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.ActivityBase;
import com.lorlenor.trackwork.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * A GpxViewer whose GPX comes from an online service instead of a file: an address search
 * (Nominatim), the OSM POIs of the map view (Overpass API), the GeoNames Wikipedia articles of the
 * map view, or a route computed through given points (OSRM or BRouter, as the preference
 * prefer_routing_service picks). POIs and routes are written to the GPX file given, when there is
 * one, the way RoutingActivity saves a track.
 */
public class GpxProvider extends GpxViewer {

    /**
     * Route types carried by RouteRequest and stored as the track's routeType. Only ROUTE_ROAD and
     * ROUTE_BICYCLE pick their own routing profile; ROUTE_HIKING, ROUTE_RUN and any other value
     * take the foot or hiking profile.
     */
    public static final String ROUTE_ROAD = "ROUTE_ROAD";
    public static final String ROUTE_BICYCLE = "ROUTE_BICYCLE";
    public static final String ROUTE_HIKING = "ROUTE_HIKING";
    public static final String ROUTE_RUN = "ROUTE_RUN";

    /**
     * Limits for each getJson call; a timeout surfaces as an IOException and so takes the
     * service-error path.
     */
    private static final int CONNECT_TIMEOUT = 30000;                          // ms
    private static final int READ_TIMEOUT = 60000;                             // ms

    // Keys tried for an OSM POI type given without a key ("restaurant" instead of "amenity=restaurant")
    private static final String OSM_POI_KEYS = "amenity|tourism|shop|leisure|historic|natural|man_made|sport";

    private Context mContext;
    private MapView mMapView;
    private String mGpxFile;
    private GpxRequest mGpxRequest;
    /**
     * Map area taken in onPreExecute and read by the POI and GeoNames requests in doInBackground;
     * stays null when there is no map view.
     */
    private BoundingBox mViewBox;
    /**
     * Own copy of the post runnable, because the error and route paths of onPostExecute run it
     * themselves instead of calling super.onPostExecute.
     */
    private Runnable mPostRunnable;
    /**
     * Set only in onPostExecute after a failed request; from then on getTrkPois answers null.
     */
    private boolean mIsServiceError;
    /**
     * Elevation failure kept by getRoute, so onPostExecute can report it while the route is still
     * shown.
     */
    private IOException mElevationException;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Requests
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static abstract class GpxRequest {
    }

    // Places matching an address
    public static class SearchRequest extends GpxRequest {
        private final String mAddress;

        public SearchRequest(String address) {
            mAddress = address;
        }
    }

    // OSM POIs of the given types in the map view
    public static class OsmPoiRequest extends GpxRequest {
        /**
         * Each entry is either "key=value" or a bare value; getOverpassFilter turns it into one
         * Overpass filter.
         */
        private final List<String> mPoiTypes;

        public OsmPoiRequest(List<String> poiTypes) {
            mPoiTypes = poiTypes;
        }
    }

    // GeoNames Wikipedia articles in the map view
    public static class GeoNamesRequest extends GpxRequest {
        public GeoNamesRequest() {
        }
    }

    // Route of the given type through the given points
    public static class RouteRequest extends GpxRequest {
        private final String mRouteType;
        /**
         * Sent to the routing service in list order and returned as the same list object by
         * getRouteWayPoints.
         */
        private final ArrayList<GeoPoint> mPoints;
        private final boolean mObtainElevations;

        public RouteRequest(String routeType, ArrayList<GeoPoint> points, boolean obtainElevations) {
            mRouteType = routeType;
            mPoints = points;
            mObtainElevations = obtainElevations;
        }
    }

    /**
     * The GPX file may be null; POI results then go straight to setTrkPois, while a route request
     * writes to the file in any case.
     */
    public GpxProvider(Context context, MapView mapView, String gpxFile) {
        super(context, mapView, null, gpxFile);
        mContext = context;
        mMapView = mapView;
        mGpxFile = gpxFile;
    }

    /**
     * Must be called before the task runs, since doInBackground fails with IllegalStateException
     * when no request is set; returns this for chaining.
     */
    public GpxProvider setGpxRequest(GpxRequest gpxRequest) {
        mGpxRequest = gpxRequest;
        return this;
    }

    @Override
    public GpxViewer setPostRunnable(Runnable postRunnable) {
        mPostRunnable = postRunnable;
        return super.setPostRunnable(postRunnable);
    }

    // Null after a service error, empty when nothing matched
    @Override
    public List<TrkPoi> getTrkPois() {
        if (mIsServiceError) {
            return null;
        }
        return super.getTrkPois();
    }

    // The points the route was asked through
    public ArrayList<GeoPoint> getRouteWayPoints() {
        // Returns the list held by the request, not a copy, and null for any other request type.
        if (mGpxRequest instanceof RouteRequest) {
            return ((RouteRequest) mGpxRequest).mPoints;
        }
        return null;
    }

    // Used by MapGpxManager (LayerItem)
    @Override
    public boolean isRouteRequest() {
        return mGpxRequest instanceof RouteRequest;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Service access
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // GET a JSON answer; an HTTP error status throws IOException
    private String getJson(String urlString) throws IOException {
        Log.d("GpxProvider", "Request: " + urlString);
        HttpURLConnection connection = null;
        try {
            // getInputStream throws an IOException for an error status, so a failed HTTP answer
            // reaches the caller as a service error; disconnect in finally runs on both paths.
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", mContext.getResources().getString(R.string.app_name));
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Utils.copy(connection.getInputStream(), output, 0, null, null);
            // The whole answer is buffered in memory and decoded as UTF-8 before any JSON parsing.
            return output.toString("UTF-8");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String getString(int resId) {
        return mContext.getResources().getString(resId);
    }

    /**
     * Form-encodes text for a query parameter, e.g. a space becomes "+" and "|" becomes "%7C".
     */
    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * Fills only these fields; callers add links and maneuverType afterwards.
     */
    private static TrkPoi createPoi(double lat, double lon, String name, String type, String cmt) {
        TrkPoi trkPoi = new TrkPoi();
        trkPoi.lat = lat;
        trkPoi.lon = lon;
        trkPoi.name = name;
        trkPoi.type = type;
        trkPoi.cmt = cmt;
        return trkPoi;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Address search (Nominatim: [{"lat":"..","lon":"..","name":"..","display_name":"..","type":".."}])
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private List<TrkPoi> search(String address) throws IOException, JSONException {
        // The placeholders of R.string.url_search_address take the encoded address, then the app
        // language.
        String url = String.format(Locale.US, getString(R.string.url_search_address),
                encode(address), getString(R.string.app_lang));
        JSONArray places = new JSONArray(getJson(url));
        List<TrkPoi> trkPois = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            String displayName = place.optString("display_name", "");
            String name = place.optString("name", "");
            // A missing or empty name falls back to the first comma-separated part of
            // display_name.
            if (name.isEmpty()) {
                name = displayName.split(",")[0].trim();
            }
            // The comment is the rest of the display name
            String cmt = displayName.startsWith(name) ? displayName.substring(name.length()) : displayName;
            // Example: name "" and display_name "Main Street 5, Springfield, Region" give name
            // "Main Street 5"; the remainder ", Springfield, Region" loses its leading comma and
            // space and becomes "Springfield, Region". A name that does not start the display name
            // leaves the whole display name as the comment.
            cmt = cmt.replaceFirst("^[,\\s]+", "");
            // lat and lon arrive as strings, hence getString and parseDouble; a missing one throws
            // JSONException and fails the whole search.
            trkPois.add(createPoi(Double.parseDouble(place.getString("lat")),
                    Double.parseDouble(place.getString("lon")), name, "pin", cmt));
        }
        return trkPois;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OSM POIs (Overpass API: {"elements":[{"type":"node","lat":..,"lon":..,"tags":{..}}, ..]})
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // "amenity=restaurant" or "Restaurant" (tried under the keys OSM_POI_KEYS) to an Overpass filter
    private static String getOverpassFilter(String poiType) {
        int index = poiType.indexOf('=');
        // index > 0 requires a key before '='; no '=' or a leading '=' falls to the key-less form
        // below.
        if (index > 0) {
            // Both sides are trimmed, e.g. " amenity = restaurant " gives
            // ["amenity"="restaurant"].
            return String.format("[\"%s\"=\"%s\"]", poiType.substring(0, index).trim(), poiType.substring(index + 1).trim());
        }
        String value = poiType.trim().toLowerCase(Locale.US).replace(' ', '_');
        // Example: "Drinking Water" becomes drinking_water and the filter
        // [~"^(amenity|...|sport)$"~"^drinking_water$"], a regex match of that value under any key
        // of OSM_POI_KEYS.
        return String.format("[~\"^(%s)$\"~\"^%s$\"]", OSM_POI_KEYS, value);
    }

    // Pin of an OSM POI
    private static String getOsmPin(JSONObject tags) {
        String value = "";
        // Keys are tried in OSM_POI_KEYS order and the first one present wins, e.g.
        // amenity=shelter with tourism=alpine_hut gives pin_shelter. With none of the keys, value
        // stays "" and gives pin_poi.
        for (String key : OSM_POI_KEYS.split("\\|")) {
            if (tags.has(key)) {
                value = tags.optString(key);
                break;
            }
        }
        switch (value) {
            case "restaurant":
            case "fast_food":
            case "cafe":
                return "pin_food";
            case "pub":
            case "bar":
            case "biergarten":
                return "pin_pub";
            case "drinking_water":
            case "spring":
            case "water_point":
                return "pin_water";
            case "shelter":
                return "pin_shelter";
            case "hotel":
            case "guest_house":
            case "hostel":
            case "alpine_hut":
            case "chalet":
            case "camp_site":
                return "pin_bed";
            case "castle":
            case "ruins":
                return "pin_castle";
            case "parking":
                return "pin_p";
            case "peak":
            case "viewpoint":
            case "cave_entrance":
            case "waterfall":
                return "pin_nature";
            default:
                return "pin_poi";
        }
    }

    private List<TrkPoi> getOsmPois(List<String> poiTypes) throws IOException, JSONException {
        // Locale.US keeps a decimal point in the (south,west,north,east) box; five decimals is
        // about a metre of latitude.
        String bbox = String.format(Locale.US, "(%.5f,%.5f,%.5f,%.5f)", mViewBox.getLatSouth(),
                mViewBox.getLonWest(), mViewBox.getLatNorth(), mViewBox.getLonEast());
        StringBuilder query = new StringBuilder("[out:json][timeout:25];(");
        for (String poiType : poiTypes) {
            // One nwr statement (nodes, ways and relations) per type, all inside one union, e.g.
            // ["amenity=cafe"] gives [out:json][timeout:25];(nwr["amenity"="cafe"](s,w,n,e););out
            // center;
            query.append("nwr").append(getOverpassFilter(poiType)).append(bbox).append(";");
        }
        // out center gives ways and relations a center object, which supplies their position
        // below.
        query.append(");out center;");
        String url = String.format(Locale.US, getString(R.string.url_osm_pois), encode(query.toString()));
        JSONArray elements = new JSONObject(getJson(url)).getJSONArray("elements");
        List<TrkPoi> trkPois = new ArrayList<>();
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.getJSONObject(i);
            // Ways and relations have their center
            JSONObject position = element.has("lat") ? element : element.optJSONObject("center");
            // Elements with neither lat nor center are skipped.
            if (position == null) {
                continue;
            }
            JSONObject tags = element.optJSONObject("tags");
            // An element without tags still becomes a POI, with empty type and name and the
            // pin_poi pin.
            if (tags == null) {
                tags = new JSONObject();
            }
            String type = "";
            // The type is the first OSM_POI_KEYS value with underscores turned to spaces, e.g.
            // fast_food gives "fast food". It serves as the comment, and as the name when the tags
            // have none.
            for (String key : OSM_POI_KEYS.split("\\|")) {
                if (tags.has(key)) {
                    type = tags.optString(key).replace('_', ' ');
                    break;
                }
            }
            String name = tags.optString("name", type);
            TrkPoi trkPoi = createPoi(position.getDouble("lat"), position.getDouble("lon"), name, getOsmPin(tags), type);
            String website = tags.optString("website", "");
            if (!website.isEmpty()) {
                // The website is both link address and link text.
                trkPoi.links.add(new AbstractMap.SimpleEntry<>(website, website));
            }
            trkPois.add(trkPoi);
        }
        return trkPois;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GeoNames (wikipediaBoundingBoxJSON: {"geonames":[{"title":..,"summary":..,"lat":..,"lng":..,
    // "wikipediaUrl":..}, ..]}, an error as {"status":{"message":..,"value":..}})
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private List<TrkPoi> getGeoNames() throws IOException, JSONException {
        // Arguments go north, south, east, west, language, then the encoded user name; this order
        // must match the placeholders of R.string.url_geonames.
        String url = String.format(Locale.US, getString(R.string.url_geonames), mViewBox.getLatNorth(),
                mViewBox.getLatSouth(), mViewBox.getLonEast(), mViewBox.getLonWest(),
                getString(R.string.app_lang), encode(getString(R.string.geonames_username)));
        JSONObject answer = new JSONObject(getJson(url));
        // An error answer carries a status object; it is turned into an IOException so it takes
        // the service-error path.
        if (answer.has("status")) {
            throw new IOException("GeoNames: " + answer.getJSONObject("status").optString("message"));
        }
        JSONArray geoNames = answer.getJSONArray("geonames");
        List<TrkPoi> trkPois = new ArrayList<>();
        for (int i = 0; i < geoNames.length(); i++) {
            JSONObject geoName = geoNames.getJSONObject(i);
            String title = geoName.optString("title", "");
            TrkPoi trkPoi = createPoi(geoName.getDouble("lat"), geoName.getDouble("lng"), title,
                    "pin_poi", geoName.optString("summary", ""));
            String wikipediaUrl = geoName.optString("wikipediaUrl", "");
            if (!wikipediaUrl.isEmpty()) {
                if (!wikipediaUrl.startsWith("http")) {
                    wikipediaUrl = "https://" + wikipediaUrl;
                }
                // The link text is the article title.
                trkPoi.links.add(new AbstractMap.SimpleEntry<>(wikipediaUrl, title));
            }
            trkPois.add(trkPoi);
        }
        return trkPois;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Routing
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // A turn way point as RoutingActivity makes one: name and type from the direction
    // "lon,lat" of each point, joined by the delimiter, as both routing services take them
    private static String joinLonLats(List<GeoPoint> points, String delimiter) {
        StringBuilder lonLats = new StringBuilder();
        for (GeoPoint point : points) {
            // Example: points (lat 49.0, lon 19.0) and (49.1, 19.1) joined with ";" give
            // "19.000000,49.000000;19.100000,49.100000", longitude first; Locale.US keeps decimal
            // points from clashing with the comma.
            lonLats.append(lonLats.length() == 0 ? "" : delimiter)
                    .append(String.format(Locale.US, "%.6f,%.6f", point.getLongitude(), point.getLatitude()));
        }
        return lonLats.toString();
    }

    private static TrkPoi createWayPoint(double lat, double lon, int maneuverType, String cmt) {
        // The direction text names the point and, with a "way_point_" prefix, gives its type.
        String direction = GpxNavigator.getTextDirection(maneuverType);
        TrkPoi wayPoint = createPoi(lat, lon, direction, "way_point_" + direction, cmt);
        wayPoint.maneuverType = maneuverType;
        return wayPoint;
    }

    // OSRM maneuver (type and modifier) to GpxNavigator's maneuver type
    private static int getOsrmManeuverType(String type, String modifier, int exit) {
        // The type is checked before the modifier, so a roundabout ignores its modifier, and "new
        // name" counts as BECOMES whatever its modifier is.
        switch (type) {
            case "depart":
                return GpxNavigator.NONE;
            case "arrive":
                return GpxNavigator.DESTINATION;
            case "roundabout":
            case "rotary":
                // Exit n gives ROUNDABOUT1 + n - 1, with n clamped to 1..8: exit 3 gives
                // ROUNDABOUT1 + 2, exit 0 gives ROUNDABOUT1 and exit 12 gives ROUNDABOUT1 + 7.
                return GpxNavigator.ROUNDABOUT1 + Math.max(0, Math.min(exit, 8) - 1);
            case "new name":
                return GpxNavigator.BECOMES;
        }
        switch (modifier) {
            case "straight":
                // A "continue" that goes straight keeps to the road (STAY_STRAIGHT); straight on
                // any other type, such as "turn", gives STRAIGHT.
                return type.equals("continue") ? GpxNavigator.STAY_STRAIGHT : GpxNavigator.STRAIGHT;
            case "slight left":
                return GpxNavigator.SLIGHT_LEFT;
            case "left":
                return GpxNavigator.LEFT;
            case "sharp left":
                return GpxNavigator.SHARP_LEFT;
            case "slight right":
                return GpxNavigator.SLIGHT_RIGHT;
            case "right":
                return GpxNavigator.RIGHT;
            case "sharp right":
                return GpxNavigator.SHARP_RIGHT;
            case "uturn":
                return GpxNavigator.UTURN;
        }
        // An unknown modifier, or none (optString gives ""), gives NONE.
        return GpxNavigator.NONE;
    }

    // OSRM: {"code":"Ok","routes":[{"geometry":{"coordinates":[[lon,lat],..]},
    // "legs":[{"steps":[{"name":..,"maneuver":{"type":..,"modifier":..,"location":[lon,lat]}}]}]}]}
    private void getOsrmRoute(RouteRequest request, List<TrkGeoPoint> trkGeoPoints, List<TrkPoi> wayPoints)
            throws IOException, JSONException {
        String profile;
        // ROUTE_HIKING, ROUTE_RUN and any other type use the foot profile.
        if (ROUTE_ROAD.equals(request.mRouteType)) {
            profile = "car";
        } else if (ROUTE_BICYCLE.equals(request.mRouteType)) {
            profile = "bike";
        } else {
            profile = "foot";
        }
        // The placeholders of R.string.url_routing_osrm take the profile, then the ";"-joined
        // points, which are not URL-encoded.
        String url = String.format(Locale.US, getString(R.string.url_routing_osrm), profile, joinLonLats(request.mPoints, ";"));
        JSONObject answer = new JSONObject(getJson(url));
        // Any code but "Ok" is a failure; a missing code gives "" and fails too.
        if (!answer.optString("code").equals("Ok")) {
            throw new IOException("OSRM: " + answer.optString("code") + " " + answer.optString("message"));
        }
        // Only the first route is used.
        JSONObject route = answer.getJSONArray("routes").getJSONObject(0);
        JSONArray lonLats = route.getJSONObject("geometry").getJSONArray("coordinates");
        for (int i = 0; i < lonLats.length(); i++) {
            // Coordinates come as [lon, lat] and are swapped into the latitude-first order in
            // which savePois also builds TrkGeoPoint.
            trkGeoPoints.add(new TrkGeoPoint(lonLats.getJSONArray(i).getDouble(1), lonLats.getJSONArray(i).getDouble(0)));
        }
        JSONArray legs = route.getJSONArray("legs");
        for (int i = 0; i < legs.length(); i++) {
            JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
            for (int j = 0; j < steps.length(); j++) {
                JSONObject step = steps.getJSONObject(j);
                JSONObject maneuver = step.getJSONObject("maneuver");
                // A missing exit counts as 1, the first exit.
                int maneuverType = getOsrmManeuverType(maneuver.optString("type"),
                        maneuver.optString("modifier"), maneuver.optInt("exit", 1));
                // Maneuvers for which GpxNavigator.getDirection gives -1 make no way point.
                if (GpxNavigator.getDirection(maneuverType) != -1) {
                    JSONArray location = maneuver.getJSONArray("location");
                    // The way point sits at the maneuver's location and takes the street name as
                    // its comment.
                    wayPoints.add(createWayPoint(location.getDouble(1), location.getDouble(0), maneuverType,
                            step.optString("name", "")));
                }
            }
        }
    }

    // BRouter voice hint command to GpxNavigator's maneuver type
    private static int getBRouterManeuverType(int command, int exit) {
        // Commands not listed, such as 13, give NONE; roundabouts use the same clamped exit offset
        // as getOsrmManeuverType.
        switch (command) {
            case 1:                                                 // C
                return GpxNavigator.STRAIGHT;
            case 2:                                                 // TL
                return GpxNavigator.LEFT;
            case 3:                                                 // TSLL
                return GpxNavigator.SLIGHT_LEFT;
            case 4:                                                 // TSHL
                return GpxNavigator.SHARP_LEFT;
            case 5:                                                 // TR
                return GpxNavigator.RIGHT;
            case 6:                                                 // TSLR
                return GpxNavigator.SLIGHT_RIGHT;
            case 7:                                                 // TSHR
                return GpxNavigator.SHARP_RIGHT;
            case 8:                                                 // KL
                return GpxNavigator.STAY_LEFT;
            case 9:                                                 // KR
                return GpxNavigator.STAY_RIGHT;
            case 10:                                                // TLU
                return GpxNavigator.UTURN_LEFT;
            case 11:                                                // TU
                return GpxNavigator.UTURN;
            case 12:                                                // TRU
                return GpxNavigator.UTURN_RIGHT;
            case 14:                                                // RNDB
            case 15:                                                // RNLB
                return GpxNavigator.ROUNDABOUT1 + Math.max(0, Math.min(exit, 8) - 1);
        }
        return GpxNavigator.NONE;
    }

    // BRouter: {"features":[{"properties":{"voicehints":[[index,command,exit,distance,angle],..]},
    // "geometry":{"coordinates":[[lon,lat,ele],..]}}]}
    private void getBRouterRoute(RouteRequest request, List<TrkGeoPoint> trkGeoPoints, List<TrkPoi> wayPoints)
            throws IOException, JSONException {
        String profile;
        // Same fallback as OSRM: anything but ROUTE_ROAD and ROUTE_BICYCLE uses hiking-mountain.
        if (ROUTE_ROAD.equals(request.mRouteType)) {
            profile = "car-fast";
        } else if (ROUTE_BICYCLE.equals(request.mRouteType)) {
            profile = "trekking";
        } else {
            profile = "hiking-mountain";
        }
        // Unlike OSRM, the "|"-joined points are URL-encoded, and the placeholders take the points
        // before the profile.
        String url = String.format(Locale.US, getString(R.string.url_routing_brouter), encode(joinLonLats(request.mPoints, "|")), profile);
        // Only the first feature is read.
        JSONObject feature = new JSONObject(getJson(url)).getJSONArray("features").getJSONObject(0);
        JSONArray lonLats = feature.getJSONObject("geometry").getJSONArray("coordinates");
        for (int i = 0; i < lonLats.length(); i++) {
            // A third value, the elevation, is dropped.
            trkGeoPoints.add(new TrkGeoPoint(lonLats.getJSONArray(i).getDouble(1), lonLats.getJSONArray(i).getDouble(0)));
        }
        // Voice hints are optional; without them the route has no way points.
        JSONArray voiceHints = feature.getJSONObject("properties").optJSONArray("voicehints");
        if (voiceHints != null) {
            for (int i = 0; i < voiceHints.length(); i++) {
                JSONArray voiceHint = voiceHints.getJSONArray(i);
                // Element 1 is the command and element 2 the exit, which is 1 when missing.
                int maneuverType = getBRouterManeuverType(voiceHint.getInt(1), voiceHint.optInt(2, 1));
                if (GpxNavigator.getDirection(maneuverType) != -1) {
                    // Element 0 indexes the track points just built, so the way point takes that
                    // point's position; an index beyond the track throws and fails the request.
                    TrkGeoPoint point = trkGeoPoints.get(voiceHint.getInt(0));
                    wayPoints.add(createWayPoint(point.getLatitude(), point.getLongitude(), maneuverType, ""));
                }
            }
        }
    }

    // Computes the route and writes it to the GPX file as RoutingActivity's TrackSaver does
    private void getRoute(RouteRequest request) throws Exception {
        List<TrkGeoPoint> trkGeoPoints = new ArrayList<>();
        List<TrkPoi> wayPoints = new ArrayList<>();

        String[] services = mContext.getResources().getStringArray(R.array.prefer_routing_service_values);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default is the first entry of prefer_routing_service_values, or "" when that array
        // is empty, which selects OSRM.
        String service = prefs.getString(getString(R.string.prefer_routing_service), services.length > 0 ? services[0] : "");
        // Any value containing BROUTER, in any letter case, selects BRouter; everything else uses
        // OSRM.
        if (service.toUpperCase(Locale.US).contains("BROUTER")) {
            getBRouterRoute(request, trkGeoPoints, wayPoints);
        } else {
            getOsrmRoute(request, trkGeoPoints, wayPoints);
        }
        // An empty geometry counts as a failed request.
        if (trkGeoPoints.isEmpty()) {
            throw new IOException("No route");
        }

        // One track and one TrkProperties, holding the route type and, when set, the name from
        // getName().
        List<List<TrkGeoPoint>> tracks = new ArrayList<>();
        tracks.add(trkGeoPoints);
        List<TrkProperties> trkProperties = new ArrayList<>();
        trkProperties.add(new TrkProperties(null));
        trkProperties.get(0).routeType = request.mRouteType;
        if (getName() != null) {
            trkProperties.get(0).name = getName();
        }

        GpxRecorder gpxRecorder = new GpxRecorder(mContext, tracks, trkProperties, wayPoints, false);
        // Elevations are requested between createTrack and saveTrack; if they fail, the track is
        // still saved as created.
        gpxRecorder.createTrack(mGpxFile, null);
        // An elevation failure does not stop the route: it is written without elevations
        if (request.mObtainElevations) {
            try {
                gpxRecorder.obtainElevations();
            } catch (IOException e) {
                mElevationException = e;
            }
        }
        gpxRecorder.saveTrack(mGpxFile, null);

        // The written file is parsed back, so the viewer holds what was saved, way points
        // included.
        parseGpx(new FileInputStream(mGpxFile));
    }

    // POIs are written as way points (TrackSaver's "save as POIs")
    private void savePois(List<TrkPoi> trkPois) throws Exception {
        List<TrkGeoPoint> points = new ArrayList<>();
        for (TrkPoi trkPoi : trkPois) {
            // Each POI is hooked to its own track point: the n-th POI gets trk 0 and trkpt n, e.g.
            // three POIs give points 0, 1 and 2 at their own positions.
            trkPoi.trk = 0;
            trkPoi.trkpt = points.size();
            points.add(new TrkGeoPoint(trkPoi.lat, trkPoi.lon));
        }
        List<List<TrkGeoPoint>> tracks = new ArrayList<>();
        tracks.add(points);
        List<TrkProperties> trkProperties = new ArrayList<>();
        trkProperties.add(new TrkProperties(null));

        GpxRecorder gpxRecorder = new GpxRecorder(mContext, tracks, trkProperties, trkPois, true);
        gpxRecorder.createTrack(mGpxFile, null);
        gpxRecorder.saveTrack(mGpxFile, null);

        parseGpx(new FileInputStream(mGpxFile));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Process
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The view's area is taken on the UI thread
        if (mMapView != null) {
            // Must run before doInBackground; without a map view mViewBox stays null, which only
            // the search and route requests do without.
            mViewBox = mMapView.getBoundingBox();
        }
    }

    @Override
    protected Exception doInBackground(InputStream inputStream) {
        try {
            List<TrkPoi> trkPois = null;
            if (mGpxRequest instanceof SearchRequest) {
                trkPois = search(((SearchRequest) mGpxRequest).mAddress);
            } else if (mGpxRequest instanceof OsmPoiRequest) {
                trkPois = getOsmPois(((OsmPoiRequest) mGpxRequest).mPoiTypes);
            } else if (mGpxRequest instanceof GeoNamesRequest) {
                trkPois = getGeoNames();
            } else if (mGpxRequest instanceof RouteRequest) {
                getRoute((RouteRequest) mGpxRequest);
            } else {
                // A missing request is returned like any service failure.
                throw new IllegalStateException("No request");
            }
            // Routes leave trkPois null, since getRoute has already written and parsed their file.
            if (trkPois != null) {
                if (mGpxFile != null) {
                    // With a GPX file the POIs are saved and parsed back; without one they go
                    // straight to the viewer.
                    savePois(trkPois);
                } else {
                    setTrkPois(trkPois);
                }
            }
        } catch (Exception ex) {
            // Every failure, JSON and runtime errors included, is returned rather than thrown, so
            // onPostExecute reports it.
            return ex;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception result) {
        // The error and route paths return before super.onPostExecute, so they hide the progress
        // bar here; only an ActivityBase context has one.
        if (result != null || isRouteRequest()) {
            if (mContext instanceof ActivityBase) {
                ((ActivityBase) mContext).hideProgressBar();
            }
        }

        if (result != null) {
            // Makes getTrkPois return null, so callers can tell an error from an empty result.
            mIsServiceError = true;
            // The search activity shows its own message
            if (mGpxRequest instanceof SearchRequest) {
                Log.e("GpxProvider", getString(R.string.message_search_service_error), result);
            } else {
                Utils.toastNegative(mContext, R.string.message_search_service_error, result);
            }
            // A failed route has no file to show
            if (!isRouteRequest() && mPostRunnable != null) {
                // Non-route callers still get their post runnable and can read the null from
                // getTrkPois.
                mPostRunnable.run();
            }
            return;
        }

        if (isRouteRequest()) {
            if (mElevationException != null) {
                // The route is shown anyway; only the missing elevations are reported.
                Utils.toastNegative(mContext, R.string.message_getting_elevations_error, mElevationException);
            }
            // The route is shown by importing its GPX file in the post runnable, not drawn here
            if (mPostRunnable != null) {
                mPostRunnable.run();
            }
            return;
        }

        // super.getTrkPois skips the null override; an empty result on a map gets a no-data toast
        // before the base class's onPostExecute runs.
        if (mMapView != null && super.getTrkPois().isEmpty()) {
            Utils.toastNegative(mContext, R.string.message_search_service_no_data, null);
        }
        // Null hands the success case to GpxViewer.
        super.onPostExecute(null);
    }
}
