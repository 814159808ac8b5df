/*
 * Record of a layer's from and to coordinate pairs, label, zoom, scale and visibility, each stored
 * as given to the constructor.
 */
package com.cyratix.superdem;

final class LayerInfo{
	FileNames.DoublePair from=null;
	FileNames.DoublePair to=null;
	String label;
	int zoom;
	double scale=0;
	boolean visible;
	public LayerInfo(FileNames.DoublePair from_, FileNames.DoublePair to_,
			String label_, int zoom_,double scale_, boolean visible_) {
		from=from_;
		to=to_;
		label=label_;
		zoom=zoom_;
		scale=scale_;
		visible=visible_;
	}
}
