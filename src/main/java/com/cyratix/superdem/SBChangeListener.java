/*
 * Receives the saturation and brightness picked on a picker, with the touched point.
 */
package com.cyratix.superdem;

import android.graphics.PointF;

interface SBChangeListener {
	void onSaturationBrightnessChanged(float saturation, float brightness, PointF pt);
}
