/*
 * Callbacks for cancelling, choosing an item by index, renaming and refreshing.
 */
package com.cyratix.superdem;

interface MapActionListener {
	void onCancel();
	void onItemSelected(int itemIndex);
	void onNameChanged(String newName);
	void onRefresh();
}
