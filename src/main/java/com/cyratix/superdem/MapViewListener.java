package com.cyratix.superdem;

/**
 * Map view callbacks. onDone hands over a callback for a Boolean result.
 */
public interface MapViewListener {
    void onDone(ResultCallback<Boolean> callback);

    void onViewChanged(boolean changed, double x, double y, int first, int second, int third);
}
