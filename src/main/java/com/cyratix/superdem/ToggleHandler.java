package com.cyratix.superdem;

/**
 * Resets, enables or disables, and finishes a toggle sequence.
 */
interface ToggleHandler {
    public void reset();
    public void setEnabled(boolean enabled);
    public void finish();
}
