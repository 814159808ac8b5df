/*
 * Supplies a bounding rectangle on request.
 */
package com.cyratix.superdem;

import android.graphics.Rect;

interface RectProvider {

    Rect getBounds();
}
