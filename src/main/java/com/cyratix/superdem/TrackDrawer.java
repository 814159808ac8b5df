/*
 * Callbacks for closing, mode selection, cancelling, follow toggling, point updates with
 * coordinates, and index changes.
 */
package com.cyratix.superdem;

interface TrackDrawer {
    void onClose();

    void onSelect(int mode);

    void onCancel();

    void onToggle(boolean follow);

    void onUpdate(int kind, int track, int point, double latitude, double longitude);

    void onIndexChanged(int index);
}
