package com.cyratix.superdem;

import com.google.android.gms.maps.model.LatLng;

/**
 * Options of a PDF or JPEG map export, kept by PdfManager under the PDFManager.* preferences:
 * centre, paper size and orientation, scale (1:n), margin, which layers and marks to draw, the
 * grid and graph types, the part of a route to leave out at its start and end (metres, -1 for
 * none), and whether to print the date and route arrows.
 */
final class PdfSettings {
    LatLng center;
    int paper;
    int orientation;
    int scale;
    boolean declination;
    boolean scalebar;
    double margin;
    boolean track;
    boolean route;
    boolean waypoint;
    boolean name;
    boolean feature;
    boolean resizing;
    boolean photo;
    boolean contour;
    int gridLlType;
    int graphType;
    double removeStart;
    double removeLast;
    boolean showDate;
    boolean showArrow;

    public PdfSettings(LatLng center, int paper, int orientation, int scale, boolean declination, boolean scalebar,
                       double margin, boolean track, boolean route, boolean waypoint, boolean name, boolean feature,
                       boolean resizing, boolean photo, boolean contour, int gridLlType, int graphType,
                       double removeStart, double removeLast, boolean showDate, boolean showArrow) {
        this.center = center;
        this.paper = paper;
        this.orientation = orientation;
        this.scale = scale;
        this.declination = declination;
        this.scalebar = scalebar;
        this.margin = margin;
        this.track = track;
        this.route = route;
        this.waypoint = waypoint;
        this.name = name;
        this.feature = feature;
        this.resizing = resizing;
        this.photo = photo;
        this.contour = contour;
        this.gridLlType = gridLlType;
        this.graphType = graphType;
        this.removeStart = removeStart;
        this.removeLast = removeLast;
        this.showDate = showDate;
        this.showArrow = showArrow;
    }
}
