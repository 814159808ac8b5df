/*
 * Callbacks for a rectangle being set or changed, dismissal, reset and mode changes.
 */
package com.cyratix.superdem;

import android.graphics.Rect;

interface RectListener {

    void onRectSet(Rect rect);
    void onRectChanged(Rect rect);
    void onDismiss();
    void onReset();
    void onModeChanged(int newMode);
}
