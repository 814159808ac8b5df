package com.cyratix.superdem;

/**
 * The navigation the map screen runs or holds, handed to MapMenuDialog: its kind (0 track, 1
 * route, 2 point) and the track, route or waypoint index. It is ready while it holds one;
 * ナビ一時停止 stops the navigation but keeps it here, so that ナビの再開 starts it again.
 */
final class TrackNavigator {
    int type = -1;
    int index = -1;

    /**
     * Whether a navigation is held, so it can be paused or resumed.
     */
    boolean isReady() {
        return type != -1;
    }

    void hold(int type, int index) {
        this.type = type;
        this.index = index;
    }

    /**
     * Forgets the navigation.
     */
    void clearRoute() {
        type = -1;
        index = -1;
    }

    /**
     * Forgets the navigation too (at the end of a track recording, as clearRoute at its start).
     */
    void reset() {
        clearRoute();
    }
}
