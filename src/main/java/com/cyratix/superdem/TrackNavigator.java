package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * Route navigation state handed to MapMenuDialog: the route being navigated and how far along it
 * the navigation has come. It is ready (can be resumed) while it holds a route.
 */
final class TrackNavigator {
    private final ArrayList<TrackPoint> route = new ArrayList<>();
    private int nextIndex = 0;

    /**
     * Whether a route of at least two points is set, so navigation can start or resume.
     */
    boolean isReady() {
        return route.size() >= 2;
    }

    /**
     * Starts again from the first point of the route; the route itself is kept.
     */
    void reset() {
        nextIndex = 0;
    }

    /**
     * Forgets the route.
     */
    void clearRoute() {
        route.clear();
        nextIndex = 0;
    }
}
