package com.cyratix.superdem;

/**
 * Options for getting location updates.
 */

interface OnLocationListener {
    /**
     * Handles a location update.
     * @param latitude Latitude.
     * @param longitude Longitude.
     * @param zoom The zoom level.
     */

    void onLocationChanged(double latitude, double longitude, int zoom);
}
