package com.cyratix.superdem;

/**
 * PanoramaView's listener. onUpdate (waypoint or celestial) and onPoint (place or landmark) report a
 * tapped marker: the renderer's source mode, the marker's index and its distance.
 */
interface LocationObserver
{

    public boolean isActive();

    public void stop();

    public void onUpdate(int sourceMode, int index, double distance);

    public void onPoint(int sourceMode, int index, double distance);
}
