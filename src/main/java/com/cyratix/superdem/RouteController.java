/*
 * Callbacks the map screen uses to report route start, cancel, day selection, mode, enabled state
 * and location changes.
 */
package com.cyratix.superdem;

/**
 * RouteController は、地図画面からの通知と操作の中継点のインターフェイスです
 */
interface RouteController {
    void onRouteStart();

    void onSelected(int dayNumber);

    void onRouteCancel();

    void onModeChanged(int state);

    void onLocationChanged(int dayNumber, int start, int end, double latitude, double longitude);

    void onEnabledChanged(boolean flag);
}
