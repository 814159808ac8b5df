package com.cyratix.superdem;

/**
 * Callback carrying a marker action string, a count and an index.
 */
public interface MarkerEventListener {
    public void onMarkerEvent(String action, int count, int index);
}
