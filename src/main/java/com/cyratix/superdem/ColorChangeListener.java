package com.cyratix.superdem;

/**
 * Told of a click on a SmartMenuView button, with the positionX and positionY set on it.
 */
interface ColorChangeListener {
	void onMenuClick(int type, int index);
}
