/*
 * Callbacks for track statistics: updateStats passes the altitude, distance and duration figures
 * plus three flags in one call, and the others signal note, title and refresh events.
 */
package com.cyratix.superdem;

interface TrackStatsListener {
    void updateStats(double altitude, double maxAltitude, double minAltitude,
                     double accumulatedAscent, double accumulatedDescent, double distance,
                     double surfaceDistance, boolean flagRoute, boolean anyText,
                     boolean enableWeather, long duration);
    void onNoteChanged(final String text);
    void onTitleChanged(final String title);
    void onRefresh();
}
