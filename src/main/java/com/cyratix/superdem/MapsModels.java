package com.cyratix.superdem;

/**
 * The stores the track conversion, navigation and weather actions of the map work on.
 */
class MapsModels {
    TrackStore trackStore;
    SettingsStore settings;
    /**
     * Draws the tracks, routes and points on the map.
     */
    MapControl trackPanel;
    /**
     * The recording and navigation session.
     */
    AppStorage trackRecorder;
    ForecastRepository weatherCache;
    ReverseGeocoder geocoder;

    MapsModels(MapsActivity activity) {
        trackStore = activity.app.routeStore;
        settings = activity.app.settings;
        trackPanel = activity.app.mapControl;
        trackRecorder = activity.app.storage;
        weatherCache = activity.app.forecastRepository;
        geocoder = activity.app.reverseGeocoder;
    }
}
