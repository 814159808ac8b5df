// Stand-in for Google Maps' GoogleMap (play-services-maps is not served here): draws nothing; it keeps the camera, map
// type, settings and everything added to it in memory, answers projections for its view size, and tells its camera
// listeners about each change on the main thread, as the real one does.
// It has no touch screen, so the user's gestures are played through two plain methods that are not in the real API:
// tap(LatLng) reaches what a finger there would touch (the top visible marker, else the top clickable polyline, else
// the map) and longPress(LatLng) reaches the map's long-click listener.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObject;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all map state in fields and passes every camera change, whether from the API, a zoom
 * preference or a played marker tap, through applyCamera, which clamps zoom and posts the events;
 * the map type, buildings and my-location setters only record a flag that nothing reads back,
 * where the real map changes its rendering and offers getters such as getMapType for each.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    /** How far from a marker or line, in dp, a finger still touches it. */
    private static final float TOUCH_DP = 24.0f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MapObject> objects = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 2.0f, 0.0f, 0.0f);
    private int width;
    private int height;
    private final float density;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;
    private float minZoom = 2.0f;
    private float maxZoom = 22.0f;
    private boolean idlePending;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;

    GoogleMap(int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }

    void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        marker.attach(objects);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polyline.attach(objects);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygon.attach(objects);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circle.attach(objects);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        overlay.attach(objects);
        requestTiles(overlay);
        return overlay;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width, height, density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update.change.apply(camera));
    }

    /** There is nothing to animate: the camera jumps, and the callback hears onFinish on the main thread. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        applyCamera(update.change.apply(camera));
        if (callback != null) {
            // onCancel is never called here, since no animation exists to interrupt; the real map
            // calls it when another camera change cuts an animation short.
            mainHandler.post(callback::onFinish);
        }
    }

    private void applyCamera(CameraPosition next) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        camera = zoom == next.zoom ? next : new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        final OnCameraMoveStartedListener started = moveStartedListener;
        final OnCameraMoveListener moving = moveListener;
        mainHandler.post(() -> {
            if (started != null) started.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            if (moving != null) moving.onCameraMove();
        });
        // Several changes in a row end in one idle call.
        if (!idlePending) {
            idlePending = true;
            mainHandler.post(() -> {
                idlePending = false;
                for (MapObject o : new ArrayList<>(objects)) {
                    if (o instanceof TileOverlay) requestTiles((TileOverlay) o);
                }
                if (idleListener != null) idleListener.onCameraIdle();
            });
        }
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /**
     * Only records the flag: no location dot appears and no permission is checked, whereas the
     * real map throws SecurityException when location permission has not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        if (maxZoom < minZoom) maxZoom = minZoom;
        if (camera.zoom < minZoom) applyCamera(camera);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        if (minZoom > maxZoom) minZoom = maxZoom;
        if (camera.zoom > maxZoom) applyCamera(camera);
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /**
     * Plays a tap at point. A marker the listener does not take gets the default: the camera moves to it.
     */
    public void tap(LatLng point) {
        Projection projection = getProjection();
        Point at = projection.toScreenLocation(point);
        float slop = TOUCH_DP * density;
        Marker marker = null;
        Polyline line = null;
        // Only markers and polylines are hit-tested, so a tap on a circle or polygon falls through
        // to the map click listener; the real map also has click listeners for those shapes.
        for (MapObject o : objects) {
            if (!o.isVisible()) continue;
            if (o instanceof Marker && (marker == null || o.getZIndex() >= marker.getZIndex())
                    && distance(at, projection.toScreenLocation(((Marker) o).getPosition())) <= slop) {
                marker = (Marker) o;
            } else if (o instanceof Polyline && ((Polyline) o).isClickable() && (line == null || o.getZIndex() >= line.getZIndex())
                    && touches(projection, at, ((Polyline) o).getPoints(), Math.max(slop, ((Polyline) o).getWidth() / 2.0f))) {
                line = (Polyline) o;
            }
        }
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                // Only the camera move of the real default is played, and it jumps; the real map
                // also opens the marker's info window.
                applyCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
            }
        } else if (line != null) {
            if (polylineClickListener != null) polylineClickListener.onPolylineClick(line);
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** Plays a long press at point. */
    public void longPress(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    /** Asks a tile overlay for the tiles the camera shows, at most 8 by 8 around the centre. */
    private void requestTiles(TileOverlay overlay) {
        if (width <= 0 || height <= 0) return;
        int zoom = (int) Math.floor(camera.zoom);
        int n = 1 << zoom;
        com.google.android.gms.maps.model.VisibleRegion region = getProjection().getVisibleRegion();
        LatLng[] corners = {region.nearLeft, region.nearRight, region.farLeft, region.farRight};
        int x0 = n, x1 = 0, y0 = n, y1 = 0;
        for (LatLng c : corners) {
            x0 = Math.min(x0, tileX(c.longitude, n));
            x1 = Math.max(x1, tileX(c.longitude, n));
            y0 = Math.min(y0, tileY(c.latitude, n));
            y1 = Math.max(y1, tileY(c.latitude, n));
        }
        int cx = tileX(camera.target.longitude, n), cy = tileY(camera.target.latitude, n);
        overlay.requestTiles(zoom, Math.max(x0, cx - 4), Math.max(y0, cy - 4), Math.min(x1, cx + 3), Math.min(y1, cy + 3));
    }

    private static int tileX(double longitude, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.floor((longitude + 180.0) / 360.0 * n)));
    }

    private static int tileY(double latitude, int n) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return Math.max(0, Math.min(n - 1, (int) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n)));
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /** Whether at lies within slop pixels of one of the line's segments. */
    private static boolean touches(Projection projection, Point at, List<LatLng> points, float slop) {
        Point previous = null;
        for (LatLng p : points) {
            Point q = projection.toScreenLocation(p);
            if (previous == null ? distance(at, q) <= slop : segmentDistance(at, previous, q) <= slop) return true;
            previous = q;
        }
        return false;
    }

    private static double segmentDistance(Point p, Point a, Point b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double length2 = dx * dx + dy * dy;
        double t = length2 == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, ((p.x - a.x) * dx + (p.y - a.y) * dy) / length2));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }
}
