package com.cyratix.superdem;

/**
 * The stores the point menus of the map (ここからの操作, delete, select) work on.
 */
class MapsData {
    /**
     * Tracks, routes and waypoints.
     */
    TrackStore pointStore;
    /**
     * The route points of the in-map route editor.
     */
    RoutePointEditor section;
    MapControl mapControl;
    /**
     * The licence gate of the actions started from a point.
     */
    UserActivity editGuard;

    MapsData(MapsActivity activity) {
        pointStore = activity.app.routeStore;
        section = activity.routePointEditor;
        mapControl = activity.app.mapControl;
        editGuard = activity.app.userActivity;
    }
}
