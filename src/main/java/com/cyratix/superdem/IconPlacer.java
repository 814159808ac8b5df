package com.cyratix.superdem;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Puts waypoint icons on the map. showIcons marks every visible waypoint and removeIcons takes
 * those markers away again. While active, those markers are hidden and placeIcons marks the
 * visible waypoints inside the shown region, with their icons when iconsShown is set and as small
 * dots otherwise, and clearIcons removes them.
 */
public class IconPlacer {

    private static final int ICON_PX = 48;
    private static final int DOT_PX = 12;

    TrackStore trackStore = null;
    IconProvider iconProvider = null;

    private boolean active = false;
    private final ArrayList<Marker> shownMarkers = new ArrayList<Marker>();
    private final ArrayList<Marker> placedMarkers = new ArrayList<Marker>();

    boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
        for (Marker m : shownMarkers) m.setVisible(!active);
    }

    void showIcons(GoogleMap map, ArrayList<Waypoint> waypoints) {
        removeIcons();
        if (map == null || waypoints == null) return;
        for (int i = 0; i < waypoints.size(); i++) {
            if (!waypoints.get(i).visible) continue;
            Marker m = addWaypointMarker(map, waypoints.get(i), i, true);
            if (m != null) m.setVisible(!active);
            if (m != null) shownMarkers.add(m);
        }
    }

    void removeIcons() {
        for (Marker m : shownMarkers) m.remove();
        shownMarkers.clear();
    }

    /**
     * Marks the visible waypoints of trackStore between the given north-west and south-east
     * corners. zoom only tells the placer how far out the map is: at zoom 10 or less dots are
     * placed even when iconsShown is set.
     */
    void placeIcons(GoogleMap map, double northLat, double westLon, double southLat, double eastLon,
                    boolean iconsShown, int zoom) {
        clearIcons();
        if (!active || map == null || trackStore == null) return;
        boolean icons = iconsShown && zoom > 10;
        double minLat = Math.min(northLat, southLat);
        double maxLat = Math.max(northLat, southLat);
        for (int i = 0; i < trackStore.waypoints.size(); i++) {
            Waypoint w = trackStore.waypoints.get(i);
            if (!w.visible) continue;
            if (w.latitude < minLat || w.latitude > maxLat) continue;
            // a region crossing 180 degrees has its west edge east of its east edge
            boolean inLon = westLon <= eastLon ? (w.longitude >= westLon && w.longitude <= eastLon)
                    : (w.longitude >= westLon || w.longitude <= eastLon);
            if (!inLon) continue;
            Marker m = addWaypointMarker(map, w, i, icons);
            if (m != null) placedMarkers.add(m);
        }
    }

    void clearIcons() {
        for (Marker m : placedMarkers) m.remove();
        placedMarkers.clear();
    }

    /**
     * The marker is tagged (3, the waypoint's index), so a tap on it finds the waypoint.
     */
    private Marker addWaypointMarker(GoogleMap map, Waypoint w, int index, boolean icon) {
        if (iconProvider == null) return null;
        Bitmap bm = iconProvider.getIconBitmap(w.icon);
        if (bm == null) return null;
        int size = icon ? ICON_PX : DOT_PX;
        bm = Bitmap.createScaledBitmap(bm, size, size, true);
        FileNames.LatLon anchor = iconProvider.getIconAnchor(w.icon);
        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(w.latitude, w.longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(bm))
                .anchor((float) anchor.lat, (float) anchor.lon)
                .title(w.name);
        Marker marker = map.addMarker(options);
        marker.setTag(new MarkerTag(3, index, 0, false));
        return marker;
    }
}
