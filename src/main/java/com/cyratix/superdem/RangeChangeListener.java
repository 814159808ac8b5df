package com.cyratix.superdem;

import java.util.EventListener;

/**
 * Callback that receives a new lower and upper integer bound.
 */
interface RangeChangeListener extends EventListener {
	void onRangeChanged(int lower, int upper);
}
