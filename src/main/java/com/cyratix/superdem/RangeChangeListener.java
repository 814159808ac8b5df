package com.cyratix.superdem;

import java.util.EventListener;

/**
 * MenuBottomBar's listener: told of a tap on one of its items, with the bar's menu type and the
 * item's index.
 */
interface RangeChangeListener extends EventListener {
	void onBarItemClick(int menuType, int itemIndex);
}
