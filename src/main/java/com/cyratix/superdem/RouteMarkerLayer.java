package com.cyratix.superdem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;

/**
 * Place-name markers from the NameDatabase for the part of the map in view. MapControl shows them
 * only at closer zooms and hides them again when zooming out.
 */
final class RouteMarkerLayer {
    /**
     * Upper bound on markers added at once, so a dense area does not flood the map.
     */
    private static final int MAX_MARKERS = 200;

    private final NameDatabase names;
    private final ArrayList<Marker> markers = new ArrayList<>();
    private boolean loaded = false;

    RouteMarkerLayer(NameDatabase names) {
        this.names = names;
    }

    /**
     * Adds a marker for each loaded place inside the visible region of map. Nothing is added
     * before the place data has been loaded.
     */
    void addMarkers(GoogleMap map) {
        if (map == null || names == null || !names.dataLoaded) return;
        VisibleRegion region = map.getProjection().getVisibleRegion();
        double south = Math.min(Math.min(region.nearLeft.latitude, region.nearRight.latitude), Math.min(region.farLeft.latitude, region.farRight.latitude));
        double north = Math.max(Math.max(region.nearLeft.latitude, region.nearRight.latitude), Math.max(region.farLeft.latitude, region.farRight.latitude));
        double west = Math.min(Math.min(region.nearLeft.longitude, region.nearRight.longitude), Math.min(region.farLeft.longitude, region.farRight.longitude));
        double east = Math.max(Math.max(region.nearLeft.longitude, region.nearRight.longitude), Math.max(region.farLeft.longitude, region.farRight.longitude));
        for (int i = 0; i < names.places.size() && markers.size() < MAX_MARKERS; i++) {
            Landmark place = names.places.get(i);
            if (place.latitude < south || place.latitude > north || place.longitude < west || place.longitude > east) continue;
            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(place.latitude, place.longitude))
                    .title(place.name)
                    .zIndex(120.0f);
            markers.add(map.addMarker(options));
        }
        loaded = true;
    }

    /**
     * Removes every marker from the map.
     */
    void hideMarkers() {
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).remove();
        }
        markers.clear();
        loaded = false;
    }

    /**
     * Whether markers have been added since the last hideMarkers.
     */
    boolean isLoaded() {
        return loaded;
    }
}
