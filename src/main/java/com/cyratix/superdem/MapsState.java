package com.cyratix.superdem;

/**
 * The stores the track and route edit actions of the map work on.
 */
class MapsState {
    TrackStore trackStore;
    /**
     * Holds the GoogleMap of the screen.
     */
    MapControl mapHost;
    RouteEditor routeEditor;
    SettingsStore settings;
    /**
     * The licence gate of the navigation actions.
     */
    UserActivity navigationGuard;
    /**
     * The recording and navigation session.
     */
    AppStorage logger;

    MapsState(MapsActivity activity) {
        trackStore = activity.app.routeStore;
        mapHost = activity.app.mapControl;
        routeEditor = activity.app.featureStore;
        settings = activity.app.settings;
        navigationGuard = activity.app.userActivity;
        logger = activity.app.storage;
    }
}
