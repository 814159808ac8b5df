package com.cyratix.superdem;

/**
 * Told of a click on a SmartMenuView button, with the type and index set on it.
 */
interface ColorChangeListener {
	void onMenuClick(int type, int index);
}
