/*
 * Draws and edits user map features on a GoogleMap: points, circles, open lines, closed polygons,
 * and freehand paths held by a separate drawing view. Every shape except freehand uses the shared
 * `points` list. New drawings render it through the sketch overlays (drawSketch, clearSketch,
 * resetSketch). Edits of stored features render it through the pin overlays (buildPins, drawPins,
 * clearPins) plus one selection marker. Extra vertices between taps can come from a walking-route
 * Directions lookup, which is parsed, decoded and appended with flag 16. Finished shapes go to
 * RouteEditor through commitDrawing or saveEditedPoints. setListener and featuresView must be set
 * before startDrawing, startEditing or exitDrawing run, and exitDrawing undoes the widget and
 * overlay state that either start method sets up.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoFeaturesManager  {
    /**
     * Each anchor stays null until its icon getter first runs, so marker code calls getPinIcon,
     * getSelectedPinIcon or getWaypointIcon before it reads the matching anchor.
     */
    private FileNames.LatLon pinAnchor;
    private FileNames.LatLon selectedPinAnchor;
    private FileNames.LatLon waypointAnchor;
    /**
     * Used with no null check by startDrawing, startEditing, exitDrawing and the routing-failure
     * message, so setListener must run before any of them.
     */
    private MapActionListener listener = null;
    MapsActivity activity = null;
    GeoCalculator  geoMath = new GeoCalculator();
    MapControl mapControl = null;
    TrackStore routeStore = null;
    RouteEditor routeEditor = null;
    IconProvider iconLoader = null;
    /**
     * Appended as the key parameter to every Directions request that requestRoute builds.
     */
    String apiKey = "";

    private UnitFormatter unitFormatter = UnitFormatter.getInstance();
    UserActivity userActivity = null;
    /**
     * Starts null and is assigned from outside. exitDrawing, commitDrawing, updateViewVisibility,
     * and getPointCount and setDrawingStyle in freehand mode all dereference it.
     */
    GeoFeaturesDrawingView featuresView = null;

    private MapStateHolder mapState = null;
    private WidgetAltView altView = null;
    private WidgetZoomUp zoomUp = null;
    private WidgetZoomDown zoomDown = null;
    private WidgetDesktopGPS desktopGps = null;
    private WidgetDesktopTarget desktopTarget = null;
    private WidgetHistoryButton historyButton = null;
    private WidgetFullScreenButton fullScreenButton = null;
    private WidgetCross crossView = null;
    private WidgetScaleView scaleView = null;
    private WidgetPositionInfo positionInfo = null;
    private WidgetCompass compass = null;
    private WidgetMapMux mapMux = null;
    private WidgetMapGroup mapGroup = null;
    private WidgetFeatureInfo featureInfo = null;
    private WidgetPlusButton plusButton = null;
    private SmartGraphView graphView = null;
    private SmartPhotoView photoView = null;
    private SmartFeatureView featureList = null;
    private PlayPhotoListView playPhotoList = null;
    private MenuView menuView = null;
    private StatusBar statusBar = null;
    private MenuBottomBar menuBottomBar = null;
    private MenuBar menuBar = null;
    private SectionButtons sectionButtons = null;

    /**
     * Session state set by the mode methods: 0 after exitDrawing, 1 in startDrawing, 2 in
     * startEditing, resumeEditing and cancelPointEdit, 3 in startPointEdit, 4 in enterSelectMode.
     * Routed addPoint results are dropped once it is back to 0.
     */
    private int drawingMode = 0;
    /**
     * Shape being drawn: 0 draws markers, or circles when drawingStyle.markerType is 3; 1 draws an
     * open polyline; 2 adds a closing vertex and a filled polygon; 3 hands drawing to
     * featuresView. loadPreferences overwrites this initial value.
     */
    private int shapeType = 2;
    /**
     * Map type, zoom, bearing and tilt are captured here each time startDrawing or startEditing
     * runs.
     */
    private int savedMapType = 0;
    private float savedZoom = 0;
    private double savedRotation = 0;
    private double savedTilt = 0;
    /**
     * Mode read from SettingsStore when a session starts, then handed back through
     * listener.onItemSelected in exitDrawing.
     */
    private int appMode = 0;

    /**
     * Descriptors are built on first use from IconProvider bitmaps scaled by scaleIcon, then
     * cached for the life of this object.
     */
    private BitmapDescriptor pinIcon = null;
    private BitmapDescriptor endIcon = null;
    private BitmapDescriptor selectedPinIcon = null;
    private BitmapDescriptor waypointIcon = null;

    /**
     * Working vertex list for both sketch and pin rendering. In edit mode it is replaced, not
     * filled, with the list from routeEditor.getVerticesOf. Vertices with flags 16 came from a
     * directions lookup: they get no marker, and undoLastPoint strips them.
     */
    private ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
    /**
     * Coordinate-only snapshot taken by startPointEdit so cancelPointEdit can put the vertices
     * back. Flags and the other TrackPoint fields are not kept.
     */
    private ArrayList<TrackPoint> originalPoints = new ArrayList<TrackPoint>();
    private Polyline endLine = null;
    private Polyline endLineOutline = null;
    /**
     * Sketch overlays for a new drawing. clearSketch removes them, and resetSketch also clears the
     * data behind them.
     */
    private Polyline editLine = null;
    private Polyline editLineOutline = null;
    /**
     * Pin overlays for editing a stored feature. The marker and circle lists are built with the
     * same filter, so entry c in each refers to the same vertex.
     */
    private Polyline pinLine = null;
    private Polyline pinLineOutline = null;
    private ArrayList<Marker> editMarkers = new ArrayList<Marker>();
    /**
     * Marker on the selected vertex or segment midpoint. removeSelectionMarker takes it off the
     * map but keeps the reference, which selectPoint later removes again.
     */
    private Marker dragMarker = null;
    private ArrayList<Circle> editCircles = new ArrayList<Circle>();
    private Polygon editPolygon = null;
    private Polygon pinPolygon = null;
    private ArrayList<Marker> pinMarkers = new ArrayList<Marker>();
    private ArrayList<Circle> pinCircles = new ArrayList<Circle>();

    /**
     * Set when a vertex moves or is deleted, or when commitDrawing creates a collection. Cleared
     * by saveEditedPoints, clearDirty, selectIndex reloads and the start methods.
     */
    private boolean dirty = false;
    private int pendingCount = 0;
    /**
     * Number formatted into the name of the next committed feature. It restarts at 1 each session
     * and keeps counting across several commits into the same collection.
     */
    private int routeCounter = 1;

    /**
     * -1 means no collection yet. commitDrawing then creates one lazily, and startEditing sets it
     * from the feature id. Together with currentRouteSub it forms routeKey.
     */
    private int currentRouteId = -1;
    private int currentRouteSub = -1;
    /**
     * initialIndex picks the feature inside the collection and selectedIndex picks a vertex in
     * points. A selectedOffset other than 0 means the segment from selectedIndex to selectedIndex
     * + offset is selected instead of a vertex.
     */
    private int initialIndex = 0;
    private int selectedIndex = 0;
    private int selectedOffset = 0;
    /**
     * Stored feature type from routeEditor.getFeatureType. 1 and 4 edit as points, 2 and 5 as
     * lines, 3 and 6 as polygons, and the first two pairs also change how indexes are used.
     */
    private int routeType = 0;
    /**
     * Default red style. loadPreferences overwrites its fields, and startEditing replaces the
     * whole object with routeEditor.buildStyle.
     */
    private FeatureStyle drawingStyle = new FeatureStyle(true, 0, Color.argb(255, 255, 0, 0), Color.argb(255, 255, 0, 0), Color.argb(255, 255, 0, 0), Color.argb(51, 255, 0, 0), 4.0f, 2.0f, 2.0f, 100.0, null);
    /**
     * Colors of the working overlays, reset on every start and exit. highlightColor paints the
     * wider outline drawn under each line, giving it a border.
     */
    private int lineColor = Color.argb(255, 74, 115, 254);
    private int highlightColor = Color.argb(255, 255, 255, 255);
    private int fillColor = Color.argb(76, 74, 115, 254);

    /**
     * Both entries are appended to the message shown when a routed point's lookup returns null.
     */
    private String[] errorDetails = {"", ""};
    /**
     * Total from the latest updateDistanceInfo, in the unit the display treats as meters.
     */
    private double totalLength = 0;

    /**
     * References to every widget are copied from the activity once, here. The activity's widgets
     * must already exist, and later reassignments on the activity are not seen by this object.
     */
    public GeoFeaturesManager(MapsActivity activity, MapControl mapControl, TrackStore routeStore, IconProvider iconLoader, MapStateHolder mapState, UserActivity userActivity, RouteEditor routeEditor) {
        this.activity = activity;
        this.mapControl = mapControl;
        this.routeStore = routeStore;
        this.iconLoader = iconLoader;
        this.userActivity = userActivity;
        this.routeEditor = routeEditor;
        this.altView = activity.altView;
        this.zoomUp = activity.zoomUp;
        this.zoomDown = activity.zoomDown;
        this.desktopGps = activity.desktopGps;
        this.desktopTarget = activity.desktopTarget;
        this.historyButton = activity.historyButton;
        this.fullScreenButton = activity.fullScreenButton;
        this.crossView = activity.crossView;
        this.scaleView = activity.scaleView;
        this.positionInfo = activity.positionInfo;
        this.compass = activity.compass;
        this.mapMux = activity.mapMux;
        this.mapGroup = activity.mapGroup;
        this.featureInfo = activity.featureInfo;
        this.plusButton = activity.plusButton;
        this.mapState = mapState;
        this.graphView = activity.graphView;
        this.photoView = activity.photoView;
        this.featureList = activity.featureList;
        this.playPhotoList = activity.playPhotoList;
        this.menuView = activity.menuView;
        this.statusBar = activity.statusBar;
        this.menuBottomBar = activity.menuBottomBar;
        this.menuBar = activity.menuBar;
        this.sectionButtons = activity.sectionButtons;
    }

    /**
     * Wraps a caller's callback so a raw Directions response arrives as TrackPoints, or as null
     * when parseDirectionsJson rejects the response. A null callback makes the result be dropped.
     */
    private HttpGetTask.ResultCallback createDirectionsCallback(final ResultCallback<ArrayList<TrackPoint>> callback) {
        return new HttpGetTask.ResultCallback() {
            @Override
            public void onResult(String result) {
                ArrayList<LatLng> directions = GeoFeaturesManager.this.parseDirectionsJson(result);
                if (directions == null) {
                    if (callback == null) {
                        return;
                    }
                    callback.onResult(null);
                } else {
                    ArrayList<TrackPoint> trackPoints = new ArrayList<>();
                    for (int i = 0; i < directions.size(); i++) {
                        // Each decoded coordinate becomes a TrackPoint with -9999 in the numeric
                        // fields and flags 16. Flag 16 is how drawing code skips its marker and
                        // how undoLastPoint finds routed points.
                        TrackPoint kp = new TrackPoint(directions.get(i).latitude, directions.get(i).longitude, -9999.0d, -9999.0d, -9999.0d, 0, -1, "", "", "", -1, (byte) 16, "");
                        trackPoints.add(kp);
                    }
                    if (callback == null) {
                        return;
                    }
                    callback.onResult(trackPoints);
                }
            }
        };
    }

    // Decodes an encoded polyline string into coordinates (1e-5 degree precision).
    private List<LatLng> decodePolyline(String encoded) {
        // Uses the encoded-polyline scheme: each signed delta is sent in 5-bit groups, latitude
        // then longitude, and the deltas add up into running sums. The string must end on a whole
        // pair; if it stops mid-value, charAt throws past the end.
        List<LatLng> poly = new ArrayList<>();
        int i = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;
        while (i < len) {
            int shift = 0;
            int result = 0;
            int b;
            do {
                // Each character minus 63 gives 6 bits: the low 5 carry data, least-significant
                // group first, and bit value 32 means another group follows.
                b = ((int) encoded.charAt(i)) - 63;
                i++;
                result |= (b & 31) << shift;
                shift += 5;
            } while (b >= 32);
            // The low bit carries the sign: "A" gives b=2 and result 2, so the delta is +1. "@"
            // gives result 1, and (1>>1)^-1 makes it -1.
            lat += (result & 1) != 0 ? (result >> 1) ^ -1 : result >> 1;
            shift = 0;
            result = 0;
            do {
                b = ((int) encoded.charAt(i)) - 63;
                i++;
                result |= (b & 31) << shift;
                shift += 5;
            } while (b >= 32);
            lng += (result & 1) != 0 ? (result >> 1) ^ -1 : result >> 1;
            // The running sums are in units of 1e-5 degrees: a latitude sum of 1 becomes 0.00001,
            // and 3850000 becomes 38.5.
            poly.add(new LatLng(((double) lat) / 100000.0d, ((double) lng) / 100000.0d));
        }
        return poly;
    }

    /**
     * Key of the feature being edited, built from the current route id and sub id. The fields are
     * copied each time, so later changes do not reach a returned key.
     */
    FeatureIndex routeKey() {
        return new FeatureIndex(this.currentRouteId, this.currentRouteSub);
    }

    /**
     * Point-type routes (1 and 4) keep every point in one list, so the selected vertex is the
     * feature. Other types edit the feature picked by initialIndex.
     */
    int activeIndex() {
        if (this.routeType == 1 || this.routeType == 4) {
            return this.selectedIndex;
        }
        return this.initialIndex;
    }

    FeatureStyle getDrawingStyle() {
        return this.drawingStyle;
    }

    /**
     * Passing -9999 as the new point tells drawPins to rebuild everything rather than move one
     * vertex.
     */
    void redrawPins(GoogleMap googleMap) {
        drawPins(googleMap, new FileNames.DoublePair(-9999.0d, -9999.0d));
    }

    /**
     * Works in one of two ways. With the sentinel, it rebuilds every pin overlay from points. With
     * a real coordinate, it moves vertex selectedIndex in the model and in the existing overlays
     * without rebuilding them.
     */
    void drawPins(GoogleMap google, FileNames.DoublePair newPoint) {
        ArrayList<Marker> markers = new ArrayList<>();
        PolylineOptions options = new PolylineOptions();
        PolylineOptions outlineOptions = new PolylineOptions();
        PolygonOptions polygonOptions = new PolygonOptions();
        int lineColor0 = this.lineColor;
        float SCALE = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        VisibleRegion viewport = google.getProjection().getVisibleRegion();
        boolean moving = newPoint.first != -9999.0d;
        if (moving) {
            // The model is updated before the overlays, so a later rebuild keeps the move. Each
            // move marks the edit dirty.
            this.points.get(this.selectedIndex).latitude = newPoint.first;
            this.points.get(this.selectedIndex).longitude = newPoint.second;
            this.dirty = true;
        }
        if (!moving) {
            // An empty list just clears the old overlays, because the drawing code below needs at
            // least one vertex.
            if (this.points.size() == 0) {
                clearPins();
                return;
            }
            int count = 0;
            for (int cc = 0; cc < this.points.size(); cc++) {
                options.add(new LatLng(this.points.get(cc).latitude, this.points.get(cc).longitude));
                outlineOptions.add(new LatLng(this.points.get(cc).latitude, this.points.get(cc).longitude));
                polygonOptions.add(new LatLng(this.points.get(cc).latitude, this.points.get(cc).longitude));
                // Below 5000 points every vertex not flagged 16 gets a marker. From 5000 up, only
                // vertices inside the visible region do, capped at 5000: with 6000 points and 300
                // on screen, 300 markers are made.
                if (count < 5000 && ((this.points.size() < 5000 || (this.points.get(cc).latitude >= viewport.nearRight.latitude && this.points.get(cc).latitude <= viewport.farRight.latitude && this.points.get(cc).longitude >= viewport.nearLeft.longitude && this.points.get(cc).longitude <= viewport.nearRight.longitude)) && this.points.get(cc).flags != 16)) {
                    MarkerOptions markerOption = new MarkerOptions();
                    markerOption.position(new LatLng(this.points.get(cc).latitude, this.points.get(cc).longitude));
                    // The icon getter runs before the anchor is read because it is the getter that
                    // fills pinAnchor on first use.
                    markerOption.icon(getPinIcon());
                    markerOption.anchor((float) this.pinAnchor.lat, (float) this.pinAnchor.lon);
                    markerOption.alpha(0.9f);
                    markerOption.zIndex(310.0f);
                    Marker marker = google.addMarker(markerOption);
                    // The tag keeps the vertex index cc. The moving branch relies on it to find
                    // which marker to shift, since markers skip filtered vertices.
                    marker.setTag(new MarkerTag(19, cc, 0, false));
                    markers.add(marker);
                    count++;
                }
            }
            // Repeating vertex 0 at the end closes the polygon outline: three points A, B, C give
            // a line A, B, C, A.
            if (this.shapeType == 2 && this.points.size() > 0) {
                options.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
                outlineOptions.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
                polygonOptions.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
            }
            // Widths are in dp times screen density. The 6 dp highlight outline sits at zIndex 299
            // under the 4 dp line at 300, over the 298 fill and under the 309 circles and 310
            // pins.
            float lineWidth = 4.0f * SCALE;
            options.width(lineWidth);
            options.color(lineColor0);
            options.zIndex(300.0f);
            options.clickable(false);
            options.geodesic(false);
            outlineOptions.width(6.0f * SCALE);
            outlineOptions.color(this.highlightColor);
            outlineOptions.zIndex(299.0f);
            outlineOptions.clickable(false);
            outlineOptions.geodesic(false);
            polygonOptions.strokeWidth(0.0f);
            polygonOptions.fillColor(this.fillColor);
            polygonOptions.zIndex(298.0f);
            polygonOptions.clickable(false);
            polygonOptions.geodesic(false);
            // The old overlays are taken off the map before the fields point at the new ones, so
            // no overlay is left without a reference.
            clearPins();
            this.pinMarkers.clear();
            this.pinMarkers = markers;
            if (this.shapeType == 1 || this.shapeType == 2) {
                this.pinLine = google.addPolyline(options);
                this.pinLineOutline = google.addPolyline(outlineOptions);
            }
            if (this.shapeType == 2) {
                this.pinPolygon = google.addPolygon(polygonOptions);
            }
            // Circles use the same filter as the markers, so pinCircles and pinMarkers stay
            // index-aligned. The moving branch below depends on that.
            if (this.shapeType == 0 && this.drawingStyle.markerType == 3) {
                this.pinCircles.clear();
                int circleCount = 0;
                for (int cc = 0; cc < this.points.size(); cc++) {
                    if (circleCount < 5000 && ((this.points.size() < 5000 || (this.points.get(cc).latitude >= viewport.nearRight.latitude && this.points.get(cc).latitude <= viewport.farRight.latitude && this.points.get(cc).longitude >= viewport.nearLeft.longitude && this.points.get(cc).longitude <= viewport.nearRight.longitude)) && this.points.get(cc).flags != 16)) {
                        CircleOptions circleOption = new CircleOptions();
                        circleOption.center(new LatLng(this.points.get(cc).latitude, this.points.get(cc).longitude));
                        circleOption.radius(this.drawingStyle.radius);
                        circleOption.zIndex(309.0f);
                        circleOption.fillColor(this.fillColor);
                        circleOption.strokeColor(this.lineColor);
                        circleOption.strokeWidth(lineWidth);
                        circleOption.clickable(false);
                        Circle circle = google.addCircle(circleOption);
                        circle.setTag(new MarkerTag(19, cc, 0, false));
                        this.pinCircles.add(circle);
                        circleCount++;
                    }
                }
            }
            // The distance readout measures the same coordinate list that was drawn, closing
            // vertex included.
            updateDistanceInfo(options.getPoints());
        }
        // The move path edits overlay point lists in place instead of recreating overlays, which
        // keeps dragging cheap.
        if (moving && this.points.size() >= 1) {
            for (int i = 0; i < this.pinMarkers.size(); i++) {
                if (((MarkerTag) this.pinMarkers.get(i).getTag()).index == this.selectedIndex) {
                    this.pinMarkers.get(i).setPosition(new LatLng(newPoint.first, newPoint.second));
                }
            }
            // For a line, the overlay list holds one entry per vertex, so the vertex index is also
            // the list index.
            if (this.shapeType == 1) {
                List<LatLng> pts = this.pinLine.getPoints();
                pts.set(this.selectedIndex, new LatLng(newPoint.first, newPoint.second));
                this.pinLine.setPoints(pts);
                updateDistanceInfo(pts);
                List<LatLng> ptsOutline = this.pinLineOutline.getPoints();
                ptsOutline.set(this.selectedIndex, new LatLng(newPoint.first, newPoint.second));
                this.pinLineOutline.setPoints(ptsOutline);
            } else if (this.shapeType == 2) {
                List<LatLng> pts = this.pinLine.getPoints();
                pts.set(this.selectedIndex, new LatLng(newPoint.first, newPoint.second));
                if (this.selectedIndex == pts.size() - 1) {
                    pts.set(0, new LatLng(newPoint.first, newPoint.second));
                } else if (this.selectedIndex == 0) {
                    pts.set(pts.size() - 1, new LatLng(newPoint.first, newPoint.second));
                }
                this.pinLine.setPoints(pts);
                updateDistanceInfo(pts);
                List<LatLng> ptsOutline = this.pinLineOutline.getPoints();
                ptsOutline.set(this.selectedIndex, new LatLng(newPoint.first, newPoint.second));
                if (this.selectedIndex == ptsOutline.size() - 1) {
                    ptsOutline.set(0, new LatLng(newPoint.first, newPoint.second));
                } else if (this.selectedIndex == 0) {
                    ptsOutline.set(ptsOutline.size() - 1, new LatLng(newPoint.first, newPoint.second));
                }
                this.pinLineOutline.setPoints(ptsOutline);
            }
            // This relies on markers and circles having been created with the same filter, so
            // circle c belongs to marker c.
            if (this.shapeType == 0 && this.drawingStyle.markerType == 3) {
                for (int c = 0; c < this.pinMarkers.size(); c++) {
                    if (((MarkerTag) this.pinMarkers.get(c).getTag()).index == this.selectedIndex) {
                        this.pinCircles.get(c).setCenter(new LatLng(newPoint.first, newPoint.second));
                    }
                }
            }
        }
    }

    /**
     * Maps the current shape to the next one: 0→1, 1→2, 2→3, 3→2, and anything else to 0.
     */
    int nextDrawingMode() {
        int i = this.shapeType;
        if (i == 1) {
            return 2;
        }
        if (i == 0) {
            return 1;
        }
        if (i == 2) {
            return 3;
        }
        if (i == 3) {
            return 2;
        }
        return 0;
    }

    /**
     * Turns a dash array into the preference code: 1 when dash is longer than gap, as in 12 and 6;
     * 2 otherwise, as in 1 and 6; 0 for no or short arrays. loadPreferences turns codes 1 and 2
     * back into exactly those two arrays.
     */
    int dashStyleCode(FeatureStyle style) {
        if (style.dashArray != null && style.dashArray.length >= 2) {
            if (style.dashArray[0] > style.dashArray[1]) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * The sentinel asks drawSketch for a full rebuild; updateSketch reaches it the same way
     * through refreshMarkers.
     */
    void redrawSketch(GoogleMap googleMap) {
        drawSketch(googleMap, new FileNames.DoublePair(-9999.0d, -9999.0d));
    }

    /**
     * Renders a drawing in progress. A full rebuild draws every vertex plus a repeated last
     * vertex. A real coordinate instead moves that repeated vertex, like a rubber band toward the
     * point, while points stays unchanged.
     */
    void drawSketch(GoogleMap google, FileNames.DoublePair newPoint) {
        ArrayList<Marker> markers = new ArrayList<>();
        PolylineOptions options = new PolylineOptions();
        PolylineOptions outlineOptions = new PolylineOptions();
        PolygonOptions polygonOptions = new PolygonOptions();
        int lineColor0 = this.lineColor;
        float SCALE = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        int count = 0;
        VisibleRegion viewport = google.getProjection().getVisibleRegion();
        // Unlike drawPins, the move path here never writes into points. Only the overlay copy
        // follows newPoint.
        boolean moving = newPoint.first != -9999.0d;
        if (!moving) {
            if (this.points.size() == 0) {
                clearSketch();
                return;
            }
            for (int c = 0; c < this.points.size(); c++) {
                options.add(new LatLng(this.points.get(c).latitude, this.points.get(c).longitude));
                outlineOptions.add(new LatLng(this.points.get(c).latitude, this.points.get(c).longitude));
                polygonOptions.add(new LatLng(this.points.get(c).latitude, this.points.get(c).longitude));
                // Same viewport and flag filter as the pins, but the tag type 4 marks these as
                // sketch markers rather than pins.
                if (count < 5000 && ((this.points.size() < 5000 || (this.points.get(c).latitude >= viewport.nearRight.latitude && this.points.get(c).latitude <= viewport.farRight.latitude && this.points.get(c).longitude >= viewport.nearLeft.longitude && this.points.get(c).longitude <= viewport.nearRight.longitude)) && this.points.get(c).flags != 16)) {
                    MarkerOptions markerOption = new MarkerOptions();
                    markerOption.position(new LatLng(this.points.get(c).latitude, this.points.get(c).longitude));
                    markerOption.icon(getPinIcon());
                    markerOption.anchor((float) this.pinAnchor.lat, (float) this.pinAnchor.lon);
                    markerOption.alpha(0.9f);
                    markerOption.zIndex(310.0f);
                    Marker marker = google.addMarker(markerOption);
                    marker.setTag(new MarkerTag(4, c, 0, false));
                    markers.add(marker);
                    count++;
                }
            }
            // The last vertex is repeated so that it can follow the map center later.
            if (newPoint.first != -9999.0d) {
                options.add(new LatLng(newPoint.first, newPoint.second));
                outlineOptions.add(new LatLng(newPoint.first, newPoint.second));
                polygonOptions.add(new LatLng(newPoint.first, newPoint.second));
            } else {
                options.add(new LatLng(this.points.get(this.points.size() - 1).latitude, this.points.get(this.points.size() - 1).longitude));
                outlineOptions.add(new LatLng(this.points.get(this.points.size() - 1).latitude, this.points.get(this.points.size() - 1).longitude));
                polygonOptions.add(new LatLng(this.points.get(this.points.size() - 1).latitude, this.points.get(this.points.size() - 1).longitude));
            }
            // The closing vertex comes after the repeated last vertex. Points A, B, C give a
            // polygon line A, B, C, C, A.
            if (this.shapeType == 2 && this.points.size() > 0) {
                options.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
                outlineOptions.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
                polygonOptions.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
            }
            float lineWidth = 4.0f * SCALE;
            options.width(lineWidth);
            options.color(lineColor0);
            options.zIndex(300.0f);
            options.clickable(false);
            options.geodesic(false);
            float outlineWidth = 6.0f * SCALE;
            outlineOptions.width(outlineWidth);
            outlineOptions.color(this.highlightColor);
            outlineOptions.zIndex(299.0f);
            outlineOptions.clickable(false);
            outlineOptions.geodesic(false);
            polygonOptions.strokeWidth(0.0f);
            polygonOptions.fillColor(this.fillColor);
            polygonOptions.zIndex(298.0f);
            polygonOptions.clickable(false);
            polygonOptions.geodesic(false);
            // Old sketch overlays are removed only after all the new options are built, just
            // before the new ones are added.
            clearSketch();
            this.editMarkers.clear();
            this.editMarkers = markers;
            if (this.shapeType == 1 || this.shapeType == 2) {
                this.editLine = google.addPolyline(options);
                this.editLineOutline = google.addPolyline(outlineOptions);
            }
            if (this.shapeType == 2) {
                this.editPolygon = google.addPolygon(polygonOptions);
            }
            if (this.shapeType == 0 && this.drawingStyle.markerType == 3) {
                this.editCircles.clear();
                int circleCount = 0;
                for (int c = 0; c < this.points.size(); c++) {
                    if (circleCount < 5000 && ((this.points.size() < 5000 || (this.points.get(c).latitude >= viewport.nearRight.latitude && this.points.get(c).latitude <= viewport.farRight.latitude && this.points.get(c).longitude >= viewport.nearLeft.longitude && this.points.get(c).longitude <= viewport.nearRight.longitude)) && this.points.get(c).flags != 16)) {
                        CircleOptions circleOption = new CircleOptions();
                        circleOption.center(new LatLng(this.points.get(c).latitude, this.points.get(c).longitude));
                        circleOption.radius(this.drawingStyle.radius);
                        circleOption.zIndex(309.0f);
                        circleOption.fillColor(this.fillColor);
                        circleOption.strokeColor(this.lineColor);
                        circleOption.strokeWidth(lineWidth);
                        circleOption.clickable(false);
                        this.editCircles.add(google.addCircle(circleOption));
                        circleCount++;
                    }
                }
            }
            // Measured over the drawn list; the repeated last vertex adds a zero-length step.
            updateDistanceInfo(options.getPoints());
        }
        // Needs at least one committed vertex, so the overlays built by a prior full rebuild
        // exist.
        if (moving && this.points.size() >= 1) {
            // For a line the repeated vertex is the final entry: A, B, B becomes A, B, newPoint.
            if (this.shapeType == 1) {
                List<LatLng> pts = this.editLine.getPoints();
                if (pts.size() >= 1) {
                    pts.set(pts.size() - 1, new LatLng(newPoint.first, newPoint.second));
                    this.editLine.setPoints(pts);
                }
                updateDistanceInfo(pts);
                List<LatLng> ptsOutline = this.editLineOutline.getPoints();
                if (ptsOutline.size() >= 1) {
                    ptsOutline.set(ptsOutline.size() - 1, new LatLng(newPoint.first, newPoint.second));
                    this.editLineOutline.setPoints(ptsOutline);
                }
            } else if (this.shapeType == 2) {
                // For a polygon the repeated vertex is second from last because the closing vertex
                // follows it: A, B, C, C, A becomes A, B, C, newPoint, A.
                List<LatLng> pts = this.editLine.getPoints();
                if (pts.size() >= 2) {
                    pts.set(pts.size() - 2, new LatLng(newPoint.first, newPoint.second));
                    this.editLine.setPoints(pts);
                }
                updateDistanceInfo(pts);
                List<LatLng> ptsOutline = this.editLineOutline.getPoints();
                if (ptsOutline.size() >= 2) {
                    ptsOutline.set(ptsOutline.size() - 2, new LatLng(newPoint.first, newPoint.second));
                    this.editLineOutline.setPoints(ptsOutline);
                }
                // A polygon fill's points cannot be moved one at a time here, so a fresh vertex
                // list is built from points, newPoint and vertex 0.
                for (int c = 0; c < this.points.size(); c++) {
                    polygonOptions.add(new LatLng(this.points.get(c).latitude, this.points.get(c).longitude));
                }
                if (newPoint.first != -9999.0d) {
                    polygonOptions.add(new LatLng(newPoint.first, newPoint.second));
                } else {
                    polygonOptions.add(new LatLng(this.points.get(this.points.size() - 1).latitude, this.points.get(this.points.size() - 1).longitude));
                }
                if (this.points.size() > 0) {
                    polygonOptions.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
                }
                polygonOptions.strokeWidth(0.0f);
                polygonOptions.fillColor(this.fillColor);
                polygonOptions.zIndex(298.0f);
                polygonOptions.clickable(false);
                polygonOptions.geodesic(false);
                // The fill polygon is rebuilt from polygonOptions on each move. The old one is
                // removed first, so only one fill shape stays on the map.
                if (this.editPolygon != null) {
                    this.editPolygon.remove();
                    this.editPolygon = null;
                }
                this.editPolygon = google.addPolygon(polygonOptions);
            }
        }
    }

    /**
     * Hit-tests points against a box made from two corners (x2, y2) and (x3, y3), ordered here so
     * either corner may come first. It returns the vertex, or segment midpoint, nearest (x1, y1)
     * by plain latitude/longitude distance, as (index, 0 for a vertex or 1 for a midpoint), or
     * (-1, 0) when nothing falls inside.
     */
    FileNames.IntPair findNearestPoint(double x1, double y1, double x2, double y2, double x3, double y3) {
        double bottomX;
        double leftY;
        double topX;
        double rightY;
        double newCenterX = x1;
        double newCenterY = y1;
        if (x2 < x3) {
            topX = x3;
            bottomX = x2;
        } else {
            topX = x2;
            bottomX = x3;
        }
        if (y2 > y3) {
            leftY = y3;
            rightY = y2;
        } else {
            leftY = y2;
            rightY = y3;
        }
        // Midpoint m lies between vertices m and m+1. For polygons one more midpoint joins the
        // last vertex to vertex 0, so m can equal size-1.
        ArrayList<FileNames.DoublePair> centers = new ArrayList<>();
        if (this.shapeType != 0) {
            for (int c = 0; c < this.points.size() - 1; c++) {
                centers.add(new FileNames.DoublePair((this.points.get(c).latitude + this.points.get(c + 1).latitude) / 2.0d, (this.points.get(c).longitude + this.points.get(c + 1).longitude) / 2.0d));
            }
            if (this.shapeType == 2) {
                centers.add(new FileNames.DoublePair((this.points.get(this.points.size() - 1).latitude + this.points.get(0).latitude) / 2.0d, (this.points.get(this.points.size() - 1).longitude + this.points.get(0).longitude) / 2.0d));
            }
        }
        // 9999 degrees is larger than any real distance, so the first candidate in the box always
        // wins.
        int found = -1;
        double distanceMin = 9999.0d;
        for (int c = 0; c < this.points.size(); c++) {
            if (topX >= this.points.get(c).latitude && bottomX <= this.points.get(c).latitude && leftY <= this.points.get(c).longitude && rightY >= this.points.get(c).longitude) {
                double distance = Math.hypot(Math.abs(this.points.get(c).latitude - newCenterX), Math.abs(this.points.get(c).longitude - newCenterY));
                if (distanceMin > distance) {
                    distanceMin = distance;
                    found = c;
                }
            }
        }
        // A midpoint must be strictly closer than the best vertex to replace it, so on a tie the
        // vertex wins.
        int foundMid = 0;
        for (int m = 0; m < centers.size(); m++) {
            if (topX >= centers.get(m).first && bottomX <= centers.get(m).first && leftY <= centers.get(m).second && rightY >= centers.get(m).second) {
                double distance = Math.hypot(Math.abs(centers.get(m).first - newCenterX), Math.abs(centers.get(m).second - newCenterY));
                if (distanceMin > distance) {
                    foundMid = 1;
                    found = m;
                    distanceMin = distance;
                }
            }
        }
        return new FileNames.IntPair(found, foundMid);
    }

    /**
     * Gets the neighbour x steps from index. Point-type routes answer from the loaded list and
     * give (-1, -9999, -9999) when the step leaves it: 3 points, index 2, x 1 is out of range.
     * Other types ask RouteEditor.
     */
    FileNames.IndexedPair peekPoint(FeatureIndex id, int index, int x) {
        if (this.routeType == 1 || this.routeType == 4) {
            int newIndex = index + x;
            if (newIndex < 0 || newIndex >= this.points.size()) {
                return new FileNames.IndexedPair(-1, new FileNames.DoublePair(-9999.0d, -9999.0d));
            }
            return new FileNames.IndexedPair(newIndex, new FileNames.DoublePair(this.points.get(newIndex).latitude, this.points.get(newIndex).longitude));
        }
        return routeEditor.getVertexAt(id, index, x);
    }

    /**
     * Freehand shapes keep their strokes in featuresView, so the count there is strokes, not
     * vertices.
     */
    int getPointCount() {
        if (this.shapeType == 3) {
            return this.featuresView.getNumOfPath();
        }
        return this.points.size();
    }

    /**
     * Adds the pin overlays without removing earlier ones. All of its callers run clearPins first.
     * It does not update the distance readout, unlike drawPins.
     */
    void buildPins(GoogleMap google) {
        ArrayList<Marker> markers = new ArrayList<>();
        PolylineOptions options = new PolylineOptions();
        PolylineOptions outlineOptions = new PolylineOptions();
        PolygonOptions polygonOptions = new PolygonOptions();
        int originalLineColor = this.lineColor;
        float SCALE = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        VisibleRegion viewport = google.getProjection().getVisibleRegion();
        // Emptied here and again before markers is swapped in. No map objects are removed, which
        // is why the caller's clearPins has to come first.
        this.pinMarkers.clear();
        int count = 0;
        int i = 0;
        while (i < this.points.size()) {
            options.add(new LatLng(this.points.get(i).latitude, this.points.get(i).longitude));
            outlineOptions.add(new LatLng(this.points.get(i).latitude, this.points.get(i).longitude));
            polygonOptions.add(new LatLng(this.points.get(i).latitude, this.points.get(i).longitude));
            if (count < 5000 && ((this.points.size() < 5000 || (this.points.get(i).latitude >= viewport.nearRight.latitude && this.points.get(i).latitude <= viewport.farRight.latitude && this.points.get(i).longitude >= viewport.nearLeft.longitude && this.points.get(i).longitude <= viewport.nearRight.longitude)) && this.points.get(i).flags != 16)) {
                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(new LatLng(this.points.get(i).latitude, this.points.get(i).longitude));
                markerOption.icon(getPinIcon());
                markerOption.anchor((float) this.pinAnchor.lat, (float) this.pinAnchor.lon);
                markerOption.alpha(0.9f);
                markerOption.zIndex(310.0f);
                Marker pin = google.addMarker(markerOption);
                pin.setTag(new MarkerTag(19, i, 0, false));
                markers.add(pin);
                count++;
            }
            i++;
        }
        if (this.shapeType == 2 && this.points.size() > 0) {
            options.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
            outlineOptions.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
            polygonOptions.add(new LatLng(this.points.get(0).latitude, this.points.get(0).longitude));
        }
        float lineWidth = 4.0f * SCALE;
        options.width(lineWidth);
        options.color(originalLineColor);
        options.zIndex(300.0f);
        options.clickable(false);
        options.geodesic(false);
        float outlineWidth = 6.0f * SCALE;
        outlineOptions.width(outlineWidth);
        outlineOptions.color(this.highlightColor);
        outlineOptions.zIndex(299.0f);
        outlineOptions.clickable(false);
        outlineOptions.geodesic(false);
        polygonOptions.strokeWidth(0.0f);
        polygonOptions.fillColor(this.fillColor);
        polygonOptions.zIndex(298.0f);
        polygonOptions.clickable(false);
        polygonOptions.geodesic(false);
        this.pinMarkers.clear();
        this.pinMarkers = markers;
        if (this.shapeType == 1 || this.shapeType == 2) {
            this.pinLine = google.addPolyline(options);
            this.pinLineOutline = google.addPolyline(outlineOptions);
        }
        if (this.shapeType == 2) {
            this.pinPolygon = google.addPolygon(polygonOptions);
        }
        if (this.shapeType == 0 && this.drawingStyle.markerType == 3) {
            this.pinCircles.clear();
            int circleCount = 0;
            for (int j = 0; j < this.points.size(); j++) {
                if (circleCount < 5000 && ((this.points.size() < 5000 || (this.points.get(j).latitude >= viewport.nearRight.latitude && this.points.get(j).latitude <= viewport.farRight.latitude && this.points.get(j).longitude >= viewport.nearLeft.longitude && this.points.get(j).longitude <= viewport.nearRight.longitude)) && this.points.get(j).flags != 16)) {
                    CircleOptions circleOption = new CircleOptions();
                    circleOption.center(new LatLng(this.points.get(j).latitude, this.points.get(j).longitude));
                    circleOption.radius(this.drawingStyle.radius);
                    circleOption.zIndex(309.0f);
                    circleOption.fillColor(this.fillColor);
                    circleOption.strokeColor(this.lineColor);
                    circleOption.strokeWidth(lineWidth);
                    circleOption.clickable(false);
                    Circle circle = google.addCircle(circleOption);
                    this.pinCircles.add(circle);
                    circleCount++;
                }
            }
        }
    }

    /**
     * Adds the selection marker at zIndex 311, above the pins. Nothing is drawn when selectedIndex
     * is out of range, leaving dragMarker at its previous value.
     */
    void drawSelectionMarker(GoogleMap google) {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.points.size()) {
            MarkerOptions markerOption = new MarkerOptions();
            // A segment selection places the marker halfway along it. With 4 points, index 3 and
            // offset 1, the index 4 is out of range, so the midpoint of vertices 3 and 0, the
            // closing edge, is used.
            if (this.selectedOffset != 0) {
                if (this.selectedIndex + this.selectedOffset < this.points.size()) {
                    markerOption.position(new LatLng((this.points.get(this.selectedIndex).latitude + this.points.get(this.selectedIndex + this.selectedOffset).latitude) / 2.0d, (this.points.get(this.selectedIndex).longitude + this.points.get(this.selectedIndex + this.selectedOffset).longitude) / 2.0d));
                } else {
                    markerOption.position(new LatLng((this.points.get(this.selectedIndex).latitude + this.points.get(0).latitude) / 2.0d, (this.points.get(this.selectedIndex).longitude + this.points.get(0).longitude) / 2.0d));
                }
                markerOption.icon(getWaypointIcon());
                markerOption.anchor((float) this.waypointAnchor.lat, (float) this.waypointAnchor.lon);
            } else {
                markerOption.position(new LatLng(this.points.get(this.selectedIndex).latitude, this.points.get(this.selectedIndex).longitude));
                markerOption.icon(getSelectedPinIcon());
                markerOption.anchor((float) this.selectedPinAnchor.lat, (float) this.selectedPinAnchor.lon);
            }
            markerOption.alpha(0.9f);
            markerOption.zIndex(311.0f);
            this.dragMarker = google.addMarker(markerOption);
            // The tag stores both index and offset, so a tap on this marker can tell a vertex from
            // a segment.
            this.dragMarker.setTag(new MarkerTag(18, this.selectedIndex, this.selectedOffset, false));
        }
    }

    int getDrawingMode() {
        return this.drawingMode;
    }

    int getShapeType() {
        return this.shapeType;
    }

    /**
     * A polygon has no ends, so only point and line shapes with a vertex (not a segment) selected
     * can report the last vertex.
     */
    boolean isLastSelected() {
        if (this.shapeType == 1 && this.selectedIndex == this.points.size() - 1 && this.selectedOffset == 0) {
            return true;
        }
        return this.shapeType == 0 && this.selectedIndex == this.points.size() - 1 && this.selectedOffset == 0;
    }

    /**
     * Like isLastSelected, this holds only for point and line shapes with a vertex selected;
     * polygons always give false.
     */
    boolean isFirstSelected() {
        if (this.shapeType == 1 && this.selectedIndex == 0 && this.selectedOffset == 0) {
            return true;
        }
        return this.shapeType == 0 && this.selectedIndex == 0 && this.selectedOffset == 0;
    }

    /**
     * Takes every sketch overlay off the map. The line and polygon fields keep their references,
     * and resetSketch relies on that when it removes them again.
     */
    void clearSketch() {
        for (int c = 0; c < this.editMarkers.size(); c++) {
            this.editMarkers.get(c).remove();
        }
        this.editMarkers.clear();
        Polyline polyline = this.editLine;
        if (polyline != null) {
            polyline.remove();
        }
        Polyline outline = this.editLineOutline;
        if (outline != null) {
            outline.remove();
        }
        Polygon polygon = this.editPolygon;
        if (polygon != null) {
            polygon.remove();
        }
        for (int c = 0; c < this.editCircles.size(); c++) {
            this.editCircles.get(c).remove();
        }
        this.editCircles.clear();
    }

    /**
     * The reference is kept after removal. selectPoint expects it to be non-null.
     */
    void removeSelectionMarker() {
        Marker marker = this.dragMarker;
        if (marker != null) {
            marker.remove();
        }
    }

    /**
     * These fields are nulled after removal, unlike the other clear methods, so calling it twice
     * does nothing more.
     */
    void clearEndLines() {
        Polyline polyline = this.endLine;
        if (polyline != null) {
            polyline.remove();
            this.endLine = null;
        }
        Polyline outline = this.endLineOutline;
        if (outline != null) {
            outline.remove();
            this.endLineOutline = null;
        }
    }

    /**
     * Takes every pin overlay off the map and empties the marker and circle lists. The model in
     * points is left as it is.
     */
    void clearPins() {
        for (int c = 0; c < this.pinMarkers.size(); c++) {
            this.pinMarkers.get(c).remove();
        }
        this.pinMarkers.clear();
        Polyline polyline = this.pinLine;
        if (polyline != null) {
            polyline.remove();
        }
        Polyline outline = this.pinLineOutline;
        if (outline != null) {
            outline.remove();
        }
        Polygon polygon = this.pinPolygon;
        if (polygon != null) {
            polygon.remove();
        }
        for (int c = 0; c < this.pinCircles.size(); c++) {
            this.pinCircles.get(c).remove();
        }
        this.pinCircles.clear();
    }

    boolean isDirty() {
        return this.dirty;
    }

    /**
     * Restores the last new-drawing style from default SharedPreferences, with red defaults when
     * nothing is stored. styled is forced on each time.
     */
    void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        this.drawingStyle.styled = true;
        // The shape is stored under the drawingMode key and falls back to 3, so a first run starts
        // in freehand.
        this.shapeType = preferences.getInt("GeoFeaturesManager.drawingMode", 3);
        this.drawingStyle.markerType = preferences.getInt("GeoFeaturesManager.type", 0);
        this.drawingStyle.lineColor = preferences.getInt("GeoFeaturesManager.lineColor", Color.argb(255, 255, 0, 0));
        this.drawingStyle.polygonLineColor = preferences.getInt("GeoFeaturesManager.polygonLineColor", Color.argb(255, 255, 0, 0));
        this.drawingStyle.pointColor = preferences.getInt("GeoFeaturesManager.pointColor", Color.argb(255, 255, 0, 0));
        this.drawingStyle.fillColor = preferences.getInt("GeoFeaturesManager.fillColor", Color.argb(51, 255, 0, 0));
        this.drawingStyle.pointSize = preferences.getFloat("GeoFeaturesManager.pointSize", 4.0f);
        this.drawingStyle.lineWidth = preferences.getFloat("GeoFeaturesManager.lineSize", 4.0f);
        this.drawingStyle.polygonLineWidth = preferences.getFloat("GeoFeaturesManager.polygonLineSize", 2.0f);
        this.drawingStyle.radius = (double) preferences.getFloat("GeoFeaturesManager.radius", 100.0f);
        // Only codes 1 and 2 create an array. Any other non-zero code leaves dashArray as it was.
        int dash = preferences.getInt("GeoFeaturesManager.dash", 0);
        if (dash == 0) {
            this.drawingStyle.dashArray = null;
        } else if (dash == 1) {
            this.drawingStyle.dashArray = new float[2];
            this.drawingStyle.dashArray[0] = 12.0f;
            this.drawingStyle.dashArray[1] = 6.0f;
        } else if (dash == 2) {
            this.drawingStyle.dashArray = new float[2];
            this.drawingStyle.dashArray[0] = 1.0f;
            this.drawingStyle.dashArray[1] = 6.0f;
        }
    }

    /**
     * Enters edit mode (2) for the feature identified by id at sub-index index. It loads its
     * style, type and vertices from RouteEditor, hides panels that do not apply to editing, then
     * builds pins and a selection marker from scratch.
     */
    void startEditing(FeatureIndex id, int index) {
        loadPreferences();
        SettingsStore appSettings = SettingsStore.getInstance();
        this.drawingMode = 2;
        this.currentRouteId = -1;
        this.dirty = false;
        this.routeCounter = 1;
        this.selectedIndex = 0;
        this.selectedOffset = 0;
        this.initialIndex = index;
        // The buildStyle and getFeatureType calls sit between onReset and onStop on RouteEditor.
        this.routeEditor.onReset();
        this.currentRouteId = id.x;
        this.currentRouteSub = id.y;
        this.drawingStyle = this.routeEditor.buildStyle(id, false);
        this.routeType = this.routeEditor.getFeatureType(id);
        this.routeEditor.onStop();
        // Types 1/4, 2/5 and 3/6 edit as point, line and polygon shapes. Any other type keeps the
        // shape loaded from preferences. For points, the selection starts at the requested index.
        if (this.routeType == 1 || this.routeType == 4) {
            this.shapeType = 0;
            this.selectedIndex = this.initialIndex;
        } else if (this.routeType == 2 || this.routeType == 5) {
            this.shapeType = 1;
        } else if (this.routeType == 3 || this.routeType == 6) {
            this.shapeType = 2;
        }
        this.appMode = appSettings.getMode();
        this.savedMapType = this.mapControl.mapId;
        this.savedZoom = this.mapControl.zoom;
        this.savedRotation = this.mapControl.map.getCameraPosition().bearing;
        this.savedTilt = this.mapControl.map.getCameraPosition().tilt;
        this.lineColor = Color.argb(255, 74, 115, 254);
        this.fillColor = Color.argb(76, 74, 115, 254);
        this.points.clear();
        // points now refers to RouteEditor's list object, so later edits go to that list until
        // saveEditedPoints writes it back.
        this.points = this.routeEditor.getVerticesOf(id, this.initialIndex);
        this.listener.onCancel();
        this.graphView.updatePanelVisibility(false);
        this.photoView.updateTitleVisibility(false);
        this.featureList.setPanelShownState(false);
        this.playPhotoList.applyShownState(false);
        this.featureInfo.setInfoVisible(false);
        this.plusButton.applyVisibility(false);
        this.desktopGps.setButtonVisible(false);
        this.desktopTarget.applyVisibility(false);

        this.menuBar.setTitle("");
        this.menuBar.setType(18);
        this.menuBar.setButtonText(0, true, "もどる");
        this.menuBar.setButtonText(1, false, "");
        this.menuBar.setButtonText(2, false, "");
        this.menuBar.setButtonText(3, false, "");
        this.menuBar.setButtonText(4, false, "");
        this.menuView.setVisibility(View.INVISIBLE);
        this.activity.infoPanel.setPanelVisible(false);
        this.menuBottomBar.enableAllItems();
        this.menuBottomBar.setSectionColor(false);
        this.menuBottomBar.setType(59);
        this.sectionButtons.setType(57);
        this.menuBottomBar.setVisibility(View.VISIBLE);
        this.menuBar.setVisibility(View.VISIBLE);
        this.sectionButtons.setVisibility(View.INVISIBLE);
        this.altView.setEnableInfo(true);
        this.altView.invalidate();
        this.altView.forceLayout();
        this.statusBar.setMode(this.statusBar.lockMode);
        this.statusBar.setVisibility(View.INVISIBLE);
        // Clearing first matters because buildPins only adds overlays.
        clearPins();
        buildPins(this.mapControl.googleMap);
        drawSelectionMarker(this.mapControl.googleMap);
    }

    /**
     * Only changes button enablement. Callers must redraw on their own if the selection should
     * change on the map.
     */
    void enterSelectMode() {
        this.drawingMode = 4;
        this.menuBottomBar.setItemEnabled(0, true);
        this.menuBottomBar.setItemEnabled(1, false);
        this.menuBottomBar.setItemEnabled(2, true);
        this.sectionButtons.setButtonEnabled(1, false);
        this.sectionButtons.setButtonEnabled(2, true);
        this.sectionButtons.setButtonEnabled(3, true);
    }

    /**
     * Starts moving a vertex to the camera target. The current vertices are saved in
     * originalPoints so cancelPointEdit can roll back.
     */
    void startPointEdit(int mode) {
        this.drawingMode = 3;
        CameraPosition cameraPos = this.mapControl.googleMap.getCameraPosition();
        FileNames.DoublePair point = new FileNames.DoublePair(cameraPos.target.latitude, cameraPos.target.longitude);
        this.originalPoints.clear();
        for (int cc = 0; cc < this.points.size(); cc++) {
            this.originalPoints.add(new TrackPoint(this.points.get(cc).latitude, this.points.get(cc).longitude, 0.0d, -9999.0d, -9999.0d, 0, -1, "", "", "", -1, (byte) 0, ""));
        }
        this.selectedOffset = 0;
        // With points A, B, C and index 1, a copy of B goes in at 1 and selection moves to 2, so B
        // itself moves and the copy stays behind: a new vertex after B. At the last index a copy
        // is appended and selected instead.
        if (mode == 0) {
            TrackPoint newPoint = new TrackPoint(this.points.get(this.selectedIndex).latitude, this.points.get(this.selectedIndex).longitude, 0.0d, -9999.0d, -9999.0d, 0, -1, "", "", "", -1, (byte) 0, "");
            if (this.selectedIndex < this.points.size() - 1) {
                this.points.add(this.selectedIndex, newPoint);
                this.selectedIndex++;
            } else {
                this.points.add(newPoint);
                this.selectedIndex = this.points.size() - 1;
            }
        } else if (mode == 1) {
            this.points.add(this.selectedIndex, new TrackPoint(this.points.get(this.selectedIndex).latitude, this.points.get(this.selectedIndex).longitude, 0.0d, -9999.0d, -9999.0d, 0, -1, "", "", "", -1, (byte) 0, ""));
        }
        // Whichever vertex is now selected jumps to the camera target, which is where later
        // drawPins moves take over.
        this.points.get(this.selectedIndex).latitude = point.first;
        this.points.get(this.selectedIndex).longitude = point.second;
        this.menuBar.setTitle("");
        this.menuBar.setType(18);
        this.menuBar.setButtonText(0, true, "もどる");
        this.menuBar.setButtonText(1, false, "");
        this.menuBar.setButtonText(2, false, "");
        this.menuBar.setButtonText(3, false, "");
        this.menuBar.setButtonText(4, false, "");
        this.menuView.setVisibility(View.INVISIBLE);
        this.activity.infoPanel.setPanelVisible(false);
        this.menuBottomBar.enableAllItems();
        this.menuBottomBar.setSectionColor(true);
        this.menuBottomBar.setType(60);
        this.sectionButtons.setType(6);
        this.menuBottomBar.setVisibility(View.VISIBLE);
        this.menuBar.setVisibility(View.VISIBLE);
        this.sectionButtons.setVisibility(View.VISIBLE);
        this.sectionButtons.setButtonsVisible(true);
        this.sectionButtons.setMode(6);
        this.sectionButtons.setButtonEnabled(1, true);
        this.sectionButtons.setButtonEnabled(2, false);
        this.sectionButtons.setButtonEnabled(3, false);
        this.altView.setEnableInfo(true);
        this.altView.invalidate();
        this.altView.forceLayout();
        // The selection marker is hidden while a vertex is moving, and pins are rebuilt so the
        // inserted vertex gets a marker.
        removeSelectionMarker();
        clearPins();
        redrawPins(this.mapControl.googleMap);
    }

    /**
     * Leaves any drawing or editing session. It clears all overlays and the vertex list, then
     * restores every widget from SettingsStore and gives the saved app mode back to the listener.
     */
    void exitDrawing() {
        // Only new drawings (mode 1) save their style. Editing a stored feature never changes the
        // user's default drawing style.
        if (this.drawingMode == 1) {
            savePreferences();
        }
        SettingsStore appSettings = SettingsStore.getInstance();
        this.drawingMode = 0;
        this.featuresView.setVisibility(View.INVISIBLE);
        this.featuresView.buttons.setVisibility(View.INVISIBLE);
        this.listener.onRefresh();
        // clearSketch has to run before resetSketch, and clearPins before resetPins, because the
        // reset methods empty the marker and circle lists without taking those objects off the
        // map.
        clearSketch();
        resetSketch();
        clearPins();
        removeSelectionMarker();
        resetPins();
        this.lineColor = Color.argb(255, 74, 115, 254);
        this.fillColor = Color.argb(76, 74, 115, 254);
        this.menuBottomBar.setVisibility(View.INVISIBLE);
        this.menuBar.setVisibility(View.INVISIBLE);
        this.menuView.setVisibility(View.VISIBLE);
        this.sectionButtons.setButtonsVisible(false);
        this.sectionButtons.setVisibility(View.INVISIBLE);
        this.altView.setEnableInfo(false);
        this.altView.invalidate();
        this.altView.forceLayout();
        this.menuBottomBar.enableAllItems();
        this.menuBottomBar.setType(1001);
        // Each widget's visibility comes from its own SettingsStore flag, as listed below.
        this.crossView.setVisible(appSettings.useHighRes);
        this.altView.setVisible(appSettings.useTextures);
        this.positionInfo.setVisible(appSettings.useShadows);
        this.zoomDown.setButtonsVisible(appSettings.warnOnLow);
        this.zoomUp.setButtonsVisible(appSettings.warnOnLow);
        this.desktopGps.setButtonVisible(appSettings.unitSystem != 2);
        this.desktopTarget.applyVisibility(appSettings.unitSystem != 2);
        this.historyButton.applyVisibility(appSettings.dynamicLoad);
        this.fullScreenButton.applyVisibility(true);
        this.plusButton.applyVisibility(appSettings.showStatus);
        this.listener.onCancel();
        this.mapControl.setRendererVisible(true);
        this.graphView.updatePanelVisibility(true);
        this.photoView.updateTitleVisibility(true);
        this.featureList.setPanelShownState(true);
        this.listener.onItemSelected(this.appMode);
        // Lock has priority over auto-rotate, and normal mode is used only when neither is set.
        if (appSettings.lockView) {
            this.statusBar.setMode(this.statusBar.lockMode);
            this.statusBar.applyLock();
        } else if (appSettings.autoRotate) {
            this.statusBar.setMode(this.statusBar.rotateMode);
        } else {
            this.statusBar.setMode(this.statusBar.normalMode);
        }
        this.statusBar.setVisibility(View.VISIBLE);
        this.mapControl.updateIconPlacer();
    }

    void startNewDrawing() {
        startDrawing(true);
    }

    /**
     * Enters new-drawing mode (1) with the preferred style. newPath false keeps the existing
     * vertices, so a sketch can go on from where it was. currentRouteId goes back to -1, so the
     * first commit makes a new collection.
     */
    void startDrawing(boolean newPath) {
        loadPreferences();
        SettingsStore appSettings = SettingsStore.getInstance();
        this.drawingMode = 1;
        this.currentRouteId = -1;
        this.dirty = false;
        this.routeCounter = 1;
        this.appMode = appSettings.getMode();
        this.savedMapType = this.mapControl.mapId;
        this.savedZoom = this.mapControl.zoom;
        this.savedRotation = this.mapControl.map.getCameraPosition().bearing;
        this.savedTilt = this.mapControl.map.getCameraPosition().tilt;
        this.lineColor = Color.argb(255, 74, 115, 254);
        this.fillColor = Color.argb(76, 74, 115, 254);
        if (newPath) {
            this.points.clear();
        }
        this.listener.onCancel();
        this.graphView.updatePanelVisibility(false);
        this.photoView.updateTitleVisibility(false);
        this.featureList.setPanelShownState(false);
        this.playPhotoList.applyShownState(false);
        this.featureInfo.setInfoVisible(false);
        this.plusButton.applyVisibility(false);
        this.desktopGps.setButtonVisible(false);
        this.desktopTarget.applyVisibility(false);
        this.menuBar.setTitle("");
        this.menuBar.setType(18);
        this.menuBar.setButtonText(0, true, "もどる");
        this.menuBar.setButtonText(1, false, "");
        this.menuBar.setButtonText(2, false, "");
        this.menuBar.setButtonText(3, false, "");
        this.menuBar.setButtonText(4, false, "");
        this.menuView.setVisibility(View.INVISIBLE);
        this.activity.infoPanel.setPanelVisible(false);
        this.menuBottomBar.enableAllItems();
        this.menuBottomBar.setSectionColor(false);
        this.menuBottomBar.setType(56);
        this.sectionButtons.setType(57);
        this.menuBottomBar.setVisibility(View.VISIBLE);
        this.menuBar.setVisibility(View.VISIBLE);
        this.sectionButtons.setVisibility(View.VISIBLE);
        this.sectionButtons.setButtonsVisible(true);
        this.sectionButtons.setMode(4);
        this.sectionButtons.setButtonEnabled(1, true);
        this.sectionButtons.setButtonEnabled(2, true);
        this.sectionButtons.setButtonEnabled(3, true);
        this.altView.setEnableInfo(true);
        this.altView.invalidate();
        this.altView.forceLayout();
        // Menu labels, hint and view visibility depend on shapeType, so they are refreshed only
        // after loadPreferences has set it.
        this.mapControl.setZoomControlsEnabled(appSettings.showHints);
        updateMenuTitle();
        updateMenuHint();
        updateViewVisibility();
        this.statusBar.setMode(this.statusBar.lockMode);
        this.statusBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Accepts only a response with exactly two geocoded waypoints that both have status OK and at
     * least one route. It returns every step polyline of every leg of the first route, decoded and
     * joined in order. Any other shape, or any JSON error, gives null.
     */
    ArrayList<LatLng> parseDirectionsJson(String json) {
        ArrayList<LatLng> result = new ArrayList<>();
        try {
            JSONObject jsonData = new JSONObject(json);
            JSONArray waypoints;
            try {
                waypoints = jsonData.getJSONArray("geocoded_waypoints");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // Both endpoints must have geocoded, or the response is treated as a failed lookup.
            if (waypoints.length() == 2) {
                JSONObject startWaypoint = waypoints.getJSONObject(0);
                JSONObject endWaypoint = waypoints.getJSONObject(1);
                String startStatus = startWaypoint.getString("geocoder_status");
                String endStatus = endWaypoint.getString("geocoder_status");
                if (startStatus.equals("OK") && endStatus.equals("OK")) {
                    JSONArray routes;
                    try {
                        routes = jsonData.getJSONArray("routes");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                    if (routes.length() == 0) {
                        return null;
                    }
                    JSONArray legs;
                    try {
                        legs = routes.getJSONObject(0).getJSONArray("legs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                    // A route with no legs gives null, not an empty list.
                    if (legs.length() > 0) {
                        for (int l = 0; l < legs.length(); l++) {
                            JSONArray steps;
                            try {
                                steps = legs.getJSONObject(l).getJSONArray("steps");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return null;
                            }
                            // Step coordinates are appended in step order. Missing polyline or
                            // points fields throw, and the outer catch turns that into null.
                            for (int s = 0; s < steps.length(); s++) {
                                List<LatLng> trackPoints = decodePolyline(steps.getJSONObject(s).getJSONObject("polyline").getString("points"));
                                for (int ll = 0; ll < trackPoints.size(); ll++) {
                                    result.add(new LatLng(trackPoints.get(ll).latitude, trackPoints.get(ll).longitude));
                                }
                            }
                        }
                        return result;
                    }
                    return null;
                }
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empties points and drops the sketch overlays. Markers and circles are only removed from the
     * lists, not from the map, so clearSketch has to come first, as every caller does.
     */
    void resetSketch() {
        this.points.clear();
        this.editMarkers.clear();
        Polyline polyline = this.editLine;
        if (polyline != null) {
            polyline.remove();
        }
        Polyline outline = this.editLineOutline;
        if (outline != null) {
            outline.remove();
        }
        Polygon polygon = this.editPolygon;
        if (polygon != null) {
            polygon.remove();
        }
        this.editCircles.clear();
        clearEndLines();
    }

    /**
     * Out-of-range indexes do nothing. A valid deletion also hides the renderer overlay.
     */
    void deleteRoute(int index) {
        if (index >= 0 && index < this.routeEditor.collections.size()) {
            this.routeEditor.removeCollection(index, true);
            this.mapControl.hideRendererOverlay();
        }
    }

    /**
     * Deleting moves the selection back to the previous vertex, clamped at 0: deleting index 0
     * leaves index 0. A segment selection becomes a vertex selection. Pins and the marker are
     * rebuilt from scratch.
     */
    void deleteSelectedPoint() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.points.size()) {
            this.points.remove(this.selectedIndex);
            this.dirty = true;
            this.selectedIndex--;
            this.selectedOffset = 0;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }
            clearPins();
            removeSelectionMarker();
            buildPins(this.mapControl.googleMap);
            drawSelectionMarker(this.mapControl.googleMap);
        }
    }

    /**
     * Removes the last tapped vertex along with the routed vertices that led to it. A, r1, r2, B
     * becomes A, r1, r2, and the loop then strips r2 and r1, leaving A.
     */
    void undoLastPoint() {
        if (this.points.size() > 0) {
            this.points.remove(this.points.size() - 1);
        }
        if (this.points.size() > 0) {
            for (int i = this.points.size() - 1; i >= 0 && this.points.get(i).flags == 16; i--) {
                this.points.remove(i);
            }
        }
        if (this.points.size() > 0) {
            updateSketch();
        } else {
            clearSketch();
            clearEndLines();
        }
        // The point-count text shows points.size() after the removal.
        String message = String.format(Locale.US, "%d", new Object[]{Integer.valueOf(this.points.size())});
        this.menuBottomBar.setMenuInfoText(message + "個のポイント");
    }

    /**
     * Routed add: the segment from the previous vertex follows a walking route when one is found.
     */
    void addRoutedPoint(double x, double y) {
        addPoint(new TrackPoint(x, y, -9999.0d, -9999.0d, -9999.0d, 0, -1, "", "", "", -1, (byte) 0, ""), false);
    }

    /**
     * Empties points and drops the pin overlays and selection marker. As with resetSketch, markers
     * and circles are removed only from the lists, so clearPins has to run before it.
     */
    void resetPins() {
        this.points.clear();
        this.pinMarkers.clear();
        Polyline polyline = this.pinLine;
        if (polyline != null) {
            polyline.remove();
        }
        Polyline outline = this.pinLineOutline;
        if (outline != null) {
            outline.remove();
        }
        Polygon polygon = this.pinPolygon;
        if (polygon != null) {
            polygon.remove();
        }
        this.pinCircles.clear();
        Marker marker = this.dragMarker;
        if (marker != null) {
            marker.remove();
        }
    }

    // Without direct, the points in between are fetched from a walking route first.
    void addPoint(TrackPoint newPoint, boolean direct) {
        // The first vertex has nothing to route from, so it is added directly even when direct is
        // false.
        String message;
        if (!direct) {
            // The section buttons stay disabled while a lookup is pending, and the posted UI
            // update turns them back on.
            if (this.points.size() > 0) {
                this.sectionButtons.setButtonEnabled(1, false);
                this.sectionButtons.setButtonEnabled(2, false);
                this.sectionButtons.setButtonEnabled(3, false);
                ResultCallback<ArrayList<TrackPoint>> callback = new ResultCallback<ArrayList<TrackPoint>>() {
                    @Override
                    public void onResult(ArrayList<TrackPoint> result) {
                        // A result that arrives after exitDrawing is ignored.
                        if (GeoFeaturesManager.this.drawingMode != 0) {
                            if (result != null && result.size() > 1) {
                                // Every returned coordinate except the last is appended with its
                                // flags, and then newPoint is added, so the tapped location ends
                                // the segment. Four coordinates add three routed vertices plus
                                // newPoint.
                                for (int i = 0; i < result.size() - 1; i++) {
                                    GeoFeaturesManager.this.points.add(new TrackPoint(result.get(i).latitude, result.get(i).longitude, -9999.0d, -9999.0d, -9999.0d, 0, -1, "", "", "", -1, result.get(i).flags, ""));
                                }
                            }
                            // On a null result newPoint is still appended, so the segment falls
                            // back to a straight line and the failure message is shown.
                            GeoFeaturesManager.this.points.add(newPoint);
                            boolean lookupFailed = result == null;
                            // Map and view updates are posted to the main looper, so they run on
                            // the UI thread whichever thread delivers the result.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (lookupFailed) {
                                        GeoFeaturesManager.this.listener.onNameChanged("経路の検索ができませんでした " + GeoFeaturesManager.this.errorDetails[0] + " " + GeoFeaturesManager.this.errorDetails[1]);
                                    }
                                    if (GeoFeaturesManager.this.points.size() > 0) {
                                        GeoFeaturesManager.this.updateSketch();
                                    } else {
                                        GeoFeaturesManager.this.clearSketch();
                                        GeoFeaturesManager.this.clearEndLines();
                                    }
                                    String message = String.format(Locale.US, "%d", new Object[]{Integer.valueOf(GeoFeaturesManager.this.points.size())});
                                    GeoFeaturesManager.this.menuBottomBar.setMenuInfoText(message + "個のポイント");
                                    GeoFeaturesManager.this.sectionButtons.setButtonEnabled(1, true);
                                    GeoFeaturesManager.this.sectionButtons.setButtonEnabled(2, true);
                                    GeoFeaturesManager.this.sectionButtons.setButtonEnabled(3, true);
                                }
                            });
                        }
                    }
                };
                // Routing starts at the current last vertex. The lookup runs on HttpGetTask, and
                // this method returns before any point is added.
                ArrayList<TrackPoint> arrayList = this.points;
                requestRoute(arrayList.get(arrayList.size() - 1), newPoint, callback);
                return;
            }
            this.points.add(newPoint);
            if (this.points.size() > 0) {
                updateSketch();
            } else {
                clearSketch();
                clearEndLines();
            }
            message = String.format(Locale.US, "%d", new Object[]{Integer.valueOf(this.points.size())});
        } else {
            this.points.add(newPoint);
            if (this.points.size() > 0) {
                updateSketch();
            } else {
                clearSketch();
                clearEndLines();
            }
            message = String.format(Locale.US, "%d", new Object[]{Integer.valueOf(this.points.size())});
        }
        this.menuBottomBar.setMenuInfoText(message + "個のポイント");
    }

    /**
     * Changes the stored name and writes the index through saveIndex. An out-of-range index
     * changes nothing in the collections.
     */
    void renameRoute(int index, String name) {
        this.routeEditor.onReset();
        if (index >= 0 && index < this.routeEditor.collections.size()) {
            this.routeEditor.collections.get(index).name = name;
            this.routeEditor.saveIndex();
            this.routeEditor.onStop();
        }
    }

    /**
     * Direct add: a straight segment with no route lookup.
     */
    void addDirectPoint(double x, double y) {
        addPoint(new TrackPoint(x, y, -9999.0d, -9999.0d, -9999.0d, 0, -1, "", "", "", -1, (byte) 0, ""), true);
    }

    /**
     * Writes the edited vertices back to the current feature, at the index activeIndex chooses,
     * then clears dirty.
     */
    void saveEditedPoints() {
        this.routeEditor.setGeometry(routeKey(), activeIndex(), this.points);
        this.dirty = false;
    }

    /**
     * Ends a vertex move and keeps the new positions. The controls go back to the edit layout, and
     * pins and marker are rebuilt.
     */
    void resumeEditing() {
        this.drawingMode = 2;
        this.menuBottomBar.enableAllItems();
        this.menuBottomBar.setSectionColor(false);
        this.menuBottomBar.setType(59);
        this.sectionButtons.setType(57);
        this.menuBottomBar.setVisibility(View.VISIBLE);
        this.menuBar.setVisibility(View.VISIBLE);
        this.sectionButtons.setVisibility(View.INVISIBLE);
        this.altView.setEnableInfo(true);
        this.altView.invalidate();
        this.altView.forceLayout();
        clearPins();
        removeSelectionMarker();
        buildPins(this.mapControl.googleMap);
        drawSelectionMarker(this.mapControl.googleMap);
    }

    /**
     * Ends a vertex move by rebuilding points from originalPoints. That undoes both the move and
     * any vertex inserted by startPointEdit, but resets flags and other fields to defaults.
     */
    void cancelPointEdit() {
        this.drawingMode = 2;
        this.menuBottomBar.enableAllItems();
        this.menuBottomBar.setSectionColor(false);
        this.menuBottomBar.setType(59);
        this.sectionButtons.setType(57);
        this.menuBottomBar.setVisibility(View.VISIBLE);
        this.menuBar.setVisibility(View.VISIBLE);
        this.sectionButtons.setVisibility(View.INVISIBLE);
        this.altView.setEnableInfo(true);
        this.altView.invalidate();
        this.altView.forceLayout();
        this.points.clear();
        for (int c = 0; c < this.originalPoints.size(); c++) {
            this.points.add(new TrackPoint(this.originalPoints.get(c).latitude, this.originalPoints.get(c).longitude, 0.0d, -9999.0d, -9999.0d, 0, -1, "", "", "", -1, (byte) 0, ""));
        }
        clearPins();
        removeSelectionMarker();
        buildPins(this.mapControl.googleMap);
        drawSelectionMarker(this.mapControl.googleMap);
    }

    /**
     * Point-type routes move the selection inside the loaded list. Other types load the vertices
     * of feature newSelectedIndex and clear dirty, which replaces unsaved vertex edits unless
     * saveEditedPoints ran first.
     */
    void selectIndex(int newSelectedIndex) {
        if (this.routeType == 1 || this.routeType == 4) {
            this.selectedIndex = newSelectedIndex;
        } else {
            this.initialIndex = newSelectedIndex;
            this.selectedIndex = 0;
            this.points.clear();
            this.points = this.routeEditor.getVerticesOf(routeKey(), this.initialIndex);
            this.dirty = false;
        }
        this.selectedOffset = 0;
        clearPins();
        removeSelectionMarker();
        buildPins(this.mapControl.googleMap);
        drawSelectionMarker(this.mapControl.googleMap);
    }

    /**
     * Saves the new-drawing style under the same keys loadPreferences reads. The dash array is
     * stored as the code from dashStyleCode.
     */
    void savePreferences() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        prefs.putInt("GeoFeaturesManager.drawingMode", this.shapeType);
        prefs.putInt("GeoFeaturesManager.type", this.drawingStyle.markerType);
        prefs.putInt("GeoFeaturesManager.lineColor", this.drawingStyle.lineColor);
        prefs.putInt("GeoFeaturesManager.polygonLineColor", this.drawingStyle.polygonLineColor);
        prefs.putInt("GeoFeaturesManager.pointColor", this.drawingStyle.pointColor);
        prefs.putInt("GeoFeaturesManager.fillColor", this.drawingStyle.fillColor);
        prefs.putFloat("GeoFeaturesManager.pointSize", this.drawingStyle.pointSize);
        prefs.putFloat("GeoFeaturesManager.polygonLineSize", this.drawingStyle.polygonLineWidth);
        prefs.putFloat("GeoFeaturesManager.lineSize", this.drawingStyle.lineWidth);
        prefs.putFloat("GeoFeaturesManager.radius", (float) this.drawingStyle.radius);
        prefs.putInt("GeoFeaturesManager.dash", dashStyleCode(this.drawingStyle));
        prefs.apply();
    }

    /**
     * Discards the current sketch and shows a locked chooser. Each choice sets shapeType and
     * markerType, then refreshes the menu label, hint and view visibility. The circle choice is
     * shape 0 with markerType 3.
     */
    void showShapeTypeDialog(Activity activity) {
        clearSketch();
        resetSketch();
        ChoiceDialog actionSheet = new ChoiceDialog(activity, "図形の種類を選んでください。");
        ValueProvider point = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                GeoFeaturesManager.this.drawingStyle.markerType = 0;
                GeoFeaturesManager.this.shapeType = 0;
                GeoFeaturesManager.this.updateMenuTitle();
                GeoFeaturesManager.this.updateMenuHint();
                GeoFeaturesManager.this.updateViewVisibility();
                return true;
            }
        };
        ValueProvider freecircle = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                GeoFeaturesManager.this.drawingStyle.markerType = 3;
                GeoFeaturesManager.this.shapeType = 0;
                GeoFeaturesManager.this.updateMenuTitle();
                GeoFeaturesManager.this.updateMenuHint();
                GeoFeaturesManager.this.updateViewVisibility();
                return true;
            }
        };
        ValueProvider line = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                GeoFeaturesManager.this.drawingStyle.markerType = 0;
                GeoFeaturesManager.this.shapeType = 1;
                GeoFeaturesManager.this.updateMenuTitle();
                GeoFeaturesManager.this.updateMenuHint();
                GeoFeaturesManager.this.updateViewVisibility();
                return true;
            }
        };
        ValueProvider polygon = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                GeoFeaturesManager.this.drawingStyle.markerType = 0;
                GeoFeaturesManager.this.shapeType = 2;
                GeoFeaturesManager.this.updateMenuTitle();
                GeoFeaturesManager.this.updateMenuHint();
                GeoFeaturesManager.this.updateViewVisibility();
                return true;
            }
        };
        ValueProvider freepath = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                GeoFeaturesManager.this.drawingStyle.markerType = 0;
                GeoFeaturesManager.this.shapeType = 3;
                GeoFeaturesManager.this.updateMenuTitle();
                GeoFeaturesManager.this.updateMenuHint();
                GeoFeaturesManager.this.updateViewVisibility();
                return true;
            }
        };
        actionSheet.addItem("ポイント", point);
        actionSheet.addItem("円", freecircle);
        actionSheet.addItem("ライン", line);
        actionSheet.addItem("ポリゴン", polygon);
        actionSheet.addItem("手描き", freepath);
        actionSheet.showLocked(activity);
    }

    /**
     * Saves the current sketch or freehand strokes as features in the session's collection,
     * creating that collection on first use. Afterward the renderer is shown and the sketch is
     * cleared, ready for the next shape.
     */
    void commitDrawing() {
        if (this.shapeType != 3) {
            if (this.points.size() <= 0) {
                return;
            }
        } else if (this.featuresView.getNumOfPath() <= 0) {
            return;
        }
        // When createTempCollection still yields -1, the check below returns before anything is saved.
        if (this.currentRouteId == -1) {
            this.currentRouteId = this.routeEditor.createTempCollection();
            this.dirty = true;
        }
        int routeId = this.currentRouteId;
        if (routeId == -1) {
            return;
        }
        // Shapes are stored as feature types: points as 4, lines as 5, polygons as 6. Freehand
        // strokes are also stored as 5, so they reload for editing as lines.
        int storedRouteType = 0;
        if (this.shapeType != 0) {
            int shape = this.shapeType;
            if (shape != 1) {
                if (shape != 2) {
                    if (shape != 3) {
                        storedRouteType = 0;
                    } else {
                        storedRouteType = 5;
                    }
                } else {
                    storedRouteType = 6;
                }
            } else {
                storedRouteType = 5;
            }
        } else {
            storedRouteType = 4;
        }
        // Each stroke becomes its own feature, and its color, width and dash are copied into
        // drawingStyle first. With the counter at 1, three strokes get names 1, 2 and 3, and the
        // counter ends at 4.
        if (this.shapeType == 3) {
            List<DrawnPath> tracks = this.featuresView.getPath();
            for (int c = 0; c < tracks.size(); c++) {
                this.drawingStyle.lineColor = tracks.get(c).style.lineColor;
                this.drawingStyle.lineWidth = tracks.get(c).style.lineWidth;
                this.drawingStyle.dashArray = tracks.get(c).style.dashArray;
                this.routeEditor.addFeature(this.currentRouteId, tracks.get(c).points, storedRouteType, this.drawingStyle, "name", String.format(Locale.US, "%d", new Object[]{Integer.valueOf(this.routeCounter)}));
                if (c != tracks.size() - 1) {
                    this.routeCounter++;
                }
            }
            this.featuresView.clearAll();
        } else {
            this.routeEditor.addFeature(routeId, this.points, storedRouteType, this.drawingStyle, "name", String.format(Locale.US, "%d", new Object[]{Integer.valueOf(this.routeCounter)}));
        }
        this.routeEditor.setCollectionVisible(this.currentRouteId, true, false);
        this.mapControl.setRendererVisible(true);
        this.mapControl.hideRendererOverlay();
        clearSketch();
        resetSketch();
        // The increment after the loop gives the next commit in this session a fresh name.
        this.routeCounter++;
    }

    /**
     * An empty list passes because there is nothing to commit. Otherwise a line needs 2 vertices
     * and a polygon 3; points and other shapes need no minimum.
     */
    boolean hasEnoughPoints() {
        if (this.points.size() <= 0) {
            return true;
        }
        int i = this.shapeType;
        if (i != 1) {
            if (i == 2) {
                if (this.points.size() < 3) {
                    return false;
                }
            }
            return true;
        } else if (this.points.size() < 2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adds up the GeoCalculator distances between neighbouring entries, stores the sum in
     * totalLength, and shows it with a bearing in altView.
     */
    void updateDistanceInfo(List<LatLng> list) {
        String info;
        double distance = 0.0d;
        for (int c = 0; c < list.size(); c++) {
            if (c > 0) {
                // For a polygon the step into the final entry, the closing vertex, is left out, so
                // the readout measures the open outline.
                if (!(this.shapeType == 2 && c == list.size() - 1)) {
                    distance += this.geoMath.distanceByMethod(list.get(c).latitude, list.get(c).longitude, list.get(c - 1).latitude, list.get(c - 1).longitude, 2);
                }
            }
        }
        this.totalLength = distance;
        // The metric system (0) switches to km at 10000 m, and other systems at 1000. Metric
        // 2345.6 prints as 2346, and 12345 goes to the km branch as 12.35 before convertDistance.
        if (distance < (this.unitFormatter.distanceSystem != 0 ? 1000.0d : 10000.0d)) {
            String number;
            StringBuilder sb = new StringBuilder();
            sb.append("距離 ");
            if (this.unitFormatter.distanceSystem == 0) {
                if (distance < 100.0d) {
                    number = String.format(Locale.US, "%.1f", new Object[]{Double.valueOf(this.unitFormatter.convertDistance(distance, 1))});
                } else {
                    number = String.format(Locale.US, "%.0f", new Object[]{Double.valueOf(this.unitFormatter.convertDistance(distance, 1))});
                }
            } else {
                number = String.format(Locale.US, "%.0f", new Object[]{Double.valueOf(this.unitFormatter.convertDistance(distance, 1))});
            }
            sb.append(number);
            sb.append(this.unitFormatter.distanceUnit("m"));
            info = sb.toString();
        } else {
            info = "距離 " + String.format(Locale.US, "%.2f", new Object[]{Double.valueOf(this.unitFormatter.convertDistance(distance / 1000.0d, 0))}) + this.unitFormatter.distanceUnit("km");
        }
        // The bearing needs two entries and is taken from the last two, with the last passed
        // first.
        if (list.size() >= 2) {
            double directionDegree = this.geoMath.bearing(list.get(list.size() - 1).latitude, list.get(list.size() - 1).longitude, list.get(list.size() - 2).latitude, list.get(list.size() - 2).longitude);
            info = (info + " 方位 ") + String.format(Locale.US, "%.0f", new Object[]{Double.valueOf(directionDegree)}) + "°";
        }
        this.altView.setInfo(info);
    }

    void clearDirty() {
        this.dirty = false;
    }

    /**
     * In freehand mode the style is also handed to featuresView, so new strokes use it.
     */
    void setDrawingStyle(FeatureStyle style) {
        this.drawingStyle = style;
        if (this.shapeType == 3) {
            this.featuresView.defaultStyle = style;
        }
    }

    /**
     * Freehand shows the drawing view and its buttons, hides the center widgets, and clears any
     * earlier strokes. Other shapes hide the drawing view and restore the widgets from settings.
     */
    void updateViewVisibility() {
        SettingsStore appSettings = SettingsStore.getInstance();
        int shape = this.shapeType;
        if (shape == 0 || shape == 1 || shape == 2) {
            this.featuresView.setVisibility(View.INVISIBLE);
            this.featuresView.buttons.setVisibility(View.INVISIBLE);
            this.altView.setVisible(appSettings.useTextures);
            this.crossView.setVisible(appSettings.useTextures);
        } else if (shape == 3) {
            this.featuresView.setVisibility(View.VISIBLE);
            this.featuresView.buttons.setVisibility(View.VISIBLE);
            this.altView.setVisible(false);
            this.crossView.setVisible(false);
            this.featuresView.clearAll();
            this.featuresView.defaultStyle = this.drawingStyle;
        }
    }

    void setListener(MapActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sends an asynchronous walking-route request from start to end. Coordinates are printed with
     * 7 decimals in Locale.US, so the separator is always a dot.
     */
    void requestRoute(TrackPoint start, TrackPoint end, ResultCallback<ArrayList<TrackPoint>> callback) {
        ArrayList<TrackPoint> result = new ArrayList<>();
        String startstr = "origin=" + String.format(Locale.US, "%.7f", new Object[]{Double.valueOf(start.latitude)}) + "," + String.format(Locale.US, "%.7f", new Object[]{Double.valueOf(start.longitude)});
        String endstr = "destination=" + String.format(Locale.US, "%.7f", new Object[]{Double.valueOf(end.latitude)}) + "," + String.format(Locale.US, "%.7f", new Object[]{Double.valueOf(end.longitude)});
        String keyParam = "key=" + this.apiKey;
        String url = "https://maps.googleapis.com/maps/api/directions/json?" + startstr + "&" + endstr + "&mode=walking&" + keyParam;
        HttpGetTask downloadTask = new HttpGetTask();
        downloadTask.setCallback(createDirectionsCallback(callback));
        downloadTask.execute(new String[]{url});
    }

    /**
     * Moves the selection and redraws its marker. An out-of-range index does nothing. dragMarker
     * must be non-null, so drawSelectionMarker must already have run for a valid selection.
     */
    void selectPoint(int index, int offset) {
        if (index >= 0 && index < this.points.size()) {
            this.selectedIndex = index;
            this.selectedOffset = offset;
            this.dragMarker.remove();
            this.dragMarker = null;
            drawSelectionMarker(this.mapControl.googleMap);
        }
    }

    /**
     * Every icon becomes a 45 dp square with no filtering, so the source's aspect ratio is not
     * kept.
     */
    public Bitmap scaleIcon(Bitmap src) {
        int size = (int) (45.0f * AppContext.getInstance().getContext().getResources().getDisplayMetrics().density);
        return Bitmap.createScaledBitmap(src, size, size, false);
    }

    /**
     * Sets the label of bottom-bar item 1 to the current shape. For shape 0, markerType 3 picks
     * the circle label. Unknown shapes leave the label alone.
     */
    void updateMenuTitle() {
        int i = this.shapeType;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        return;
                    }
                    this.menuBottomBar.setItemLabel(1, true, "手描き");
                    return;
                }
                this.menuBottomBar.setItemLabel(1, true, "ポリゴン");
                return;
            }
            this.menuBottomBar.setItemLabel(1, true, " ライン ");
        } else if (this.drawingStyle.markerType == 3) {
            this.menuBottomBar.setItemLabel(1, true, "  円  ");
        } else {
            this.menuBottomBar.setItemLabel(1, true, "ポイント");
        }
    }

    /**
     * Builds and caches the pin descriptor and fills pinAnchor on first call. Drawing code calls
     * it before reading pinAnchor.
     */
    BitmapDescriptor getPinIcon() {
        if (this.pinIcon == null) {
            this.pinIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(this.iconLoader.getIconBitmap(800002)));
            this.pinAnchor = this.iconLoader.getIconAnchor(800002);
        }
        return this.pinIcon;
    }

    /**
     * Points, lines and polygons share the tap-to-add hint and show the section buttons, with
     * button 3 enabled only for lines and polygons. Freehand hides them and shows its own hint.
     * Unknown shapes change nothing.
     */
    void updateMenuHint() {
        int i = this.shapeType;
        String hint = "地図の中心を合わせ[追加]で描きます\n終わったら[確定]を押します";
        if (i != 0) {
            if (i != 1 && i != 2) {
                if (i != 3) {
                    return;
                }
                this.sectionButtons.setVisibility(View.INVISIBLE);
                this.sectionButtons.setButtonEnabled(3, false);
                hint = "指で描きます";
            } else {
                this.sectionButtons.setVisibility(View.VISIBLE);
                this.sectionButtons.setButtonEnabled(3, true);
            }
        } else {
            this.sectionButtons.setVisibility(View.VISIBLE);
            this.sectionButtons.setButtonEnabled(3, false);
        }
        this.menuBottomBar.setMenuInfoText(hint);
    }

    /**
     * Also fills selectedPinAnchor on first call, so drawSelectionMarker calls it before reading
     * the anchor.
     */
    BitmapDescriptor getSelectedPinIcon() {
        if (this.selectedPinIcon == null) {
            this.selectedPinIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(this.iconLoader.getIconBitmap(800001)));
            this.selectedPinAnchor = this.iconLoader.getIconAnchor(800001);
        }
        return this.selectedPinIcon;
    }

    /**
     * A full sketch rebuild from points.
     */
    void updateSketch() {
        refreshMarkers(new FileNames.DoublePair(-9999.0d, -9999.0d));
    }

    /**
     * Also fills waypointAnchor on first call; it is used for segment-midpoint selections.
     */
    BitmapDescriptor getWaypointIcon() {
        if (this.waypointIcon == null) {
            this.waypointIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(this.iconLoader.getIconBitmap(800052)));
            this.waypointAnchor = this.iconLoader.getIconAnchor(800052);
        }
        return this.waypointIcon;
    }

    /**
     * Skips drawing while the map is not ready. The sentinel gives a full rebuild, and a real
     * coordinate moves the rubber-band vertex.
     */
    void refreshMarkers(FileNames.DoublePair newPoint) {
        if (mapControl.googleMap != null) {
            drawSketch(mapControl.googleMap, newPoint);
        }
    }

    int getCurrentRouteId() {
        return this.currentRouteId;
    }

    int getSelectedOffset() {
        return this.selectedOffset;
    }

    int getSelectedIndex() {
        return this.selectedIndex;
    }
}
