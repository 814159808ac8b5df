/*
 * Declares five callbacks: an item click, a title change, a location change with zoom and a center
 * flag, a data change and a cancel.
 */
package com.cyratix.superdem;

interface ProfileDataListener
{
	void onItemClicked(final int which);
	void onTitleChanged(final String newValue);
	void onLocationChanged(final double latitude, final double longitude, final int zoom, boolean center);
	void onDataChanged();
	void onCancel();
}
