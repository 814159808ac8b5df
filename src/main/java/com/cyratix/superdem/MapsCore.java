package com.cyratix.superdem;

/**
 * The stores the waypoint actions of the map (add, share, export) work on.
 */
class MapsCore {
    TrackStore waypointRepo;
    RoutePointEditor routeRepo;
    SettingsStore settings;
    /**
     * The licence gate of the actions that use the current position.
     */
    UserActivity locator;

    MapsCore(MapsActivity activity) {
        waypointRepo = activity.app.routeStore;
        routeRepo = activity.routePointEditor;
        settings = activity.app.settings;
        locator = activity.app.userActivity;
    }
}
