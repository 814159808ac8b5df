/*
 * Declares a package-private contract that reports an int count together with an
 * android.graphics.Rect bounds.
 */
package com.cyratix.superdem;

import android.graphics.Rect;

interface BoundsProvider {
	int getCount();
	Rect getBounds();
}
