package com.cyratix.superdem;

/**
 * Callbacks for track selection, toggling, updates and index changes.
 */
interface TrackDrawer {
    void onClose();

    void onSelect(int mode);

    void onCancel();

    void onToggle(boolean showTrackPoints);

    void onUpdate(int currPID, int prevPID, int nextPID, double prevOffset, double nextOffset);

    void onIndexChanged(int index);
}
