package com.cyratix.superdem;

/**
 * Reports a new position and whether locatingAlots is set.
 */
public interface PositionListener {
	void onPositionChanged(boolean locatingAlots,double lat,double lng);
}
