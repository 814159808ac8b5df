package com.cyratix.superdem;

/**
 * How a drawn or GeoJSON feature is drawn: marker type (0 default, 1 icon, 2 div icon, 3 circle,
 * 4 circle marker), colours of points, lines, polygon outlines and fills, sizes in dp, the circle
 * radius in metres and the dash pattern (on and off lengths; null for a solid line). styled marks
 * a style set for the feature itself rather than taken from its collection.
 */
final class FeatureStyle {
    boolean styled;
    int markerType;
    int lineColor;
    int polygonLineColor;
    int pointColor;
    int fillColor;
    float pointSize;
    float lineWidth;
    float polygonLineWidth;
    double radius;
    float[] dashArray;

    public FeatureStyle(boolean styled, int markerType, int lineColor, int polygonLineColor, int pointColor,
                        int fillColor, float pointSize, float lineWidth, float polygonLineWidth, double radius,
                        float[] dashArray) {
        this.styled = styled;
        this.markerType = markerType;
        this.lineColor = lineColor;
        this.polygonLineColor = polygonLineColor;
        this.pointColor = pointColor;
        this.fillColor = fillColor;
        this.pointSize = pointSize;
        this.lineWidth = lineWidth;
        this.polygonLineWidth = polygonLineWidth;
        this.radius = radius;
        this.dashArray = dashArray;
    }
}
