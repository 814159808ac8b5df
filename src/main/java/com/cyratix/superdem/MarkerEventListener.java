package com.cyratix.superdem;

/**
 * Callback carrying the entered metres text, a row index and a type.
 */
public interface MarkerEventListener {
    public void onMarkerEvent(String metres, int index, int type);
}
