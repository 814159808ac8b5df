package com.cyratix.superdem;

/**
 * The stores the route conversion and navigation start/stop actions of the map work on.
 */
class MapsModel {
    TrackStore store;
    /**
     * Draws the tracks, routes and points on the map.
     */
    MapControl overlay;
    /**
     * The recording and navigation session.
     */
    AppStorage navigator;
    SettingsStore navState;
    /**
     * The licence gate of the navigation start.
     */
    UserActivity launcher;

    MapsModel(MapsActivity activity) {
        store = activity.app.routeStore;
        overlay = activity.app.mapControl;
        navigator = activity.app.storage;
        navState = activity.app.settings;
        launcher = activity.app.userActivity;
    }
}
