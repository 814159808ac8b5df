/*
 * Pairs tile x and y indices with its own copy of the given bounds rectangle.
 */
package com.cyratix.superdem;

import android.graphics.RectF;

final class TileRect {
		int tileX;
		int tileY;
		RectF bounds;

		public TileRect(int tileX, int tileY, RectF bounds) {
			this.tileX = tileX;
			this.tileY = tileY;
			this.bounds = new RectF(bounds);
		}
	}
