package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * One collection of drawn or imported (GeoJSON) features: its name, memo, file and time, flags,
 * the default colours and sizes its features are drawn with, its bounds and the features
 * themselves. selected marks a row picked in the list; internal marks a collection made by the
 * app (not imported); loaded means the features are in memory; crsName is the coordinate system
 * a GeoJSON file named.
 */
final class GeoDataset {
    boolean visible;
    boolean internal;
    boolean styled;
    boolean selected;
    boolean loaded;
    String name;
    long time;
    String memo;
    int pointColor;
    int lineColor;
    int polygonLineColor;
    int fillColor;
    float pointSize;
    float lineWidth;
    float polygonLineWidth;
    FileNames.DoublePair boundsMax;
    FileNames.DoublePair boundsMin;
    String fileName;
    int featureCount;
    String crsName = "";
    ArrayList<DocumentState> features = new ArrayList<DocumentState>();

    public GeoDataset(boolean visible, boolean internal, boolean styled, boolean selected, boolean loaded,
                      String name, long time, String memo, int pointColor, int lineColor, int polygonLineColor,
                      int fillColor, float pointSize, float lineWidth, float polygonLineWidth,
                      FileNames.DoublePair boundsMax, FileNames.DoublePair boundsMin, String fileName,
                      int featureCount) {
        this.visible = visible;
        this.internal = internal;
        this.styled = styled;
        this.selected = selected;
        this.loaded = loaded;
        this.name = name;
        this.time = time;
        this.memo = memo;
        this.pointColor = pointColor;
        this.lineColor = lineColor;
        this.polygonLineColor = polygonLineColor;
        this.fillColor = fillColor;
        this.pointSize = pointSize;
        this.lineWidth = lineWidth;
        this.polygonLineWidth = polygonLineWidth;
        this.boundsMax = boundsMax;
        this.boundsMin = boundsMin;
        this.fileName = fileName;
        this.featureCount = featureCount;
    }
}
