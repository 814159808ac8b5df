package com.cyratix.superdem;

/**
 * Options for handling a toggle event.
 */

interface OnToggleListener {

    /**
     * Responds to a toggle event.
     * @param on Whether the toggle is on or off.
     * @param buttonId The button ID of the button that was toggled.
     */

    void onToggled(boolean on, final int buttonId);
}
