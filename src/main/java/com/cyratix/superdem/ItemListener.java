package com.cyratix.superdem;

/**
 * PanoramaSettingsDialog's listener: a message for the user, or the panorama settings with code 0
 * (OK) or 1 (cancel).
 */
public interface ItemListener {
    public void onMessage(String message);
    public void onPanoramaSettings(int type, String name, double lat, double lon, double alt, double groundAlt, int distance, double magnification, boolean useWaypoint, int index);
}
