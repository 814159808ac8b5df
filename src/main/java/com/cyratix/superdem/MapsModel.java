package com.cyratix.superdem;

/**
 * The stores the route conversion and navigation start/stop actions of the map work on.
 */
class MapsModel {
    TrackStore store;
    /**
     * Draws the tracks, routes and points on the map.
     */
    MapControl mapControl;
    /**
     * The recording and navigation session.
     */
    AppStorage storage;
    SettingsStore settings;
    /**
     * The licence gate of the navigation start.
     */
    UserActivity launcher;

    MapsModel(MapsActivity activity) {
        store = activity.app.routeStore;
        mapControl = activity.app.mapControl;
        storage = activity.app.storage;
        settings = activity.app.settings;
        launcher = activity.app.userActivity;
    }
}
