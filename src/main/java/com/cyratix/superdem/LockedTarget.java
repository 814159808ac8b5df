package com.cyratix.superdem;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * Record of a target's map and point index, zoom, coordinates, rotation, size and timestamp. The
 * constructor stores each argument as given.
 */
final class LockedTarget{
	int mapIndex;
	int pointIndex;
	String title;
	int zoomLevel;
	double lat;
	double lng;
	double rotation;
	Polyline whiteLine;
	Polyline colorLine;
	Marker marker;
	double width;
	double height;
	long timestamp;
	public LockedTarget(int mapIndex_,int pointIndex_,String title_,int zoom_,double lat_,double lng_,double rotation_,Polyline whiteLine_,Polyline colorLine_,Marker marker_,double width_,double height_,long timestamp_) {
		mapIndex=mapIndex_;
		pointIndex=pointIndex_;
		title=title_;
		zoomLevel=zoom_;
		lat=lat_;
		lng=lng_;
		rotation=rotation_;
		whiteLine=whiteLine_;
		colorLine=colorLine_;
		marker=marker_;
		width=width_;
		height=height_;
		timestamp=timestamp_;
	}
}
