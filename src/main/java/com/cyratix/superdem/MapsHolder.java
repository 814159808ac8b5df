package com.cyratix.superdem;

/**
 * The map and the waypoints the photo views of the screen work with.
 */
class MapsHolder {
    MapControl mapView;
    /**
     * The waypoints whose photos the photo strip shows.
     */
    TrackStore pointLayer;

    MapsHolder(MapsActivity activity) {
        mapView = activity.app.mapControl;
        pointLayer = activity.app.routeStore;
    }
}
