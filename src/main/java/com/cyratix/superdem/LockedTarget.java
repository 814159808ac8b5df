package com.cyratix.superdem;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * Record of a target's map and point index, type, coordinates, altitude, lines, label marker,
 * distance, bearing and travel time. The constructor stores each argument as given.
 */
final class LockedTarget{
	int mapIndex;
	int pointIndex;
	String title;
	int typeId;
	double lat;
	double lng;
	double altitude;
	Polyline whiteLine;
	Polyline colorLine;
	Marker marker;
	double distance;
	double bearing;
	long travelTime;
	public LockedTarget(int mapIndex_,int pointIndex_,String title_,int typeId_,double lat_,double lng_,double altitude_,Polyline whiteLine_,Polyline colorLine_,Marker marker_,double distance_,double bearing_,long travelTime_) {
		mapIndex=mapIndex_;
		pointIndex=pointIndex_;
		title=title_;
		typeId=typeId_;
		lat=lat_;
		lng=lng_;
		altitude=altitude_;
		whiteLine=whiteLine_;
		colorLine=colorLine_;
		marker=marker_;
		distance=distance_;
		bearing=bearing_;
		travelTime=travelTime_;
	}
}
