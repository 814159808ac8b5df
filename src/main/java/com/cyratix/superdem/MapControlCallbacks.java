/*
 * Declares map-control callbacks that take zoom bounds, a time, coordinates, a selection start and
 * viewport sizes; each implementer defines what every call does.
 */
package com.cyratix.superdem;

interface MapControlCallbacks {
	void setZoomRange(int min, int max);
	void setTime(long time);
	void reset();
	void setRunning(boolean on);
	void setCenter(double lat, double lon);
	void setSelection(int start, boolean backwards);
	void start();
	void setVisible(boolean on);
	void clearSelection();
	void setViewport(double lat, double lon, int width, int height, boolean overviewDetails);
}
