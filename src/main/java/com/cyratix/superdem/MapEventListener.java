package com.cyratix.superdem;

//
// Listener interface for Map activity events
//
interface MapEventListener {
    /**
     * Callbacks for map screen events. Values are passed through as the caller supplies them.
     */
    void onLocationChanged(double lat, double lon, int mode, boolean remote);
    void onEnabledChanged(boolean on);
    void onStart();
    void onSelected(int index);
    void onCancel();
    }
