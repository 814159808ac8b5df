package com.cyratix.superdem;

/** 検索コールバック */
public interface SearchCallback
{
	/**
	 * Called with the selected search item and the query that found it.
	 */
	void onSearchSelected(boolean mode3d, boolean napZoom, PdfSettings menuIndex, int landmarkIndex, String searchQuery);
}
