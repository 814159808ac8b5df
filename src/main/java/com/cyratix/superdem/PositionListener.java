package com.cyratix.superdem;

/**
 * Reports the trail settings: whether the trail is on, its duration and its gap.
 */
public interface PositionListener {
	void onPositionChanged(boolean trail,double duration,double gap);
}
