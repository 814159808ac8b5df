package com.cyratix.superdem;

/**
 * The map and the waypoints the photo views of the screen work with.
 */
class MapsHolder {
    MapControl mapControl;
    /**
     * The waypoints whose photos the photo strip shows.
     */
    TrackStore routeStore;

    MapsHolder(MapsActivity activity) {
        mapControl = activity.app.mapControl;
        routeStore = activity.app.routeStore;
    }
}
