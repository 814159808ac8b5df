/*
 * Declares overlay controls: state provider, reset, volume and mute setters.
 */
package com.cyratix.superdem;

interface OverlayControl {
    ValueProvider<Boolean> getState();
    void reset();

    void setVolume(float v);
    void setMuted(boolean b);
}
