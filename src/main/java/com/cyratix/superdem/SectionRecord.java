package com.cyratix.superdem;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One stroke drawn in GeoFeaturesDrawingView: its screen points, the same points as map
 * coordinates, and the style it is drawn with.
 */
final class SectionRecord {
    List<PointF> points;
    List<LatLng> latLngs;
    FeatureStyle style;

    public SectionRecord(List<PointF> points, List<LatLng> latLngs, FeatureStyle style) {
        this.points = points;
        this.latLngs = latLngs;
        this.style = style;
    }
}
