/*
 * Draws a ruler between two map points as a dark wide polyline under a light narrow one, plus a
 * marker whose bitmap shows the distance and bearing. showLine stores the endpoints, creates or
 * reuses both lines, then calls updateLabel. updateLabel projects the endpoints to screen pixels
 * and decides whether the label fits. It recomputes distance and bearing and only then builds the
 * bitmap with createLabelBitmap, which reads those two fields. hideLines and hideLabel only hide
 * map objects, so later calls reuse them. The label stays hidden until setMapsActivity has been
 * called, because updateLabel returns early without an activity.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Draws the distance line between two points on the map, with a label
 * showing the distance and bearing.
 */
public class DistanceOverlay {

    /**
     * Set only by the constructor's cast, so the context passed in must be the SuperDemApplication
     * instance or construction throws ClassCastException.
     */
    SuperDemApplication app = null; ///< Reference to the global application object.

    /**
     * Null until setMapsActivity is called; updateLabel needs it to read the display size and
     * returns early without it.
     */
    MapsActivity mapsActivity = null;

    private boolean visible = false; ///< Is the overlay visible?
    /**
     * When false, showLine hides the lines and label instead of drawing them.
     */
    private boolean enabled = true; ///< Is the overlay enabled?

    private Polyline outerLine = null; ///< Outer ruler line.
    private Polyline innerLine = null; ///< Inner ruler line.
    private Marker distanceLabel = null; ///< Distance label

    private float outerLineWidth = 4.0f; ///< Outer ruler line width.
    private float innerLineWidth = 2.0f; ///< Inner ruler line width.

    /**
     * Distance in meters, written by updateLabel just before the label bitmap is built;
     * createLabelBitmap switches to kilometers at 1000.
     */
    private double distance = 0.0;
    /**
     * Written by updateLabel; createLabelBitmap leaves the number out of the direction row when
     * this is negative.
     */
    private double bearing = 0.0;

    /**
     * Endpoints are kept so updateLabel can reproject them with the map's current projection each
     * time it runs.
     */
    private double startLat = 0.0;
    private double startLng = 0.0;
    private double endLat = 0.0;
    private double endLng = 0.0;

    private GeoCalculator geoCalculator = new GeoCalculator();
    private UnitFormatter formatter = UnitFormatter.getInstance();


    /**
     * Constructor.
     * @param context The application context.
     */

    public DistanceOverlay(Context context) {
        app = (SuperDemApplication)context;
    }


    /**
     * Returns whether the distance line is visible.
     * @return Whether the distance line is visible.
     */

    public boolean isVisible() {return visible;}


    /**
     * Creates a bitmap for the label marker.
     * @return A bitmap for the label marker.
     */

    Bitmap createLabelBitmap() {
        Bitmap bitmap;
        RectF rect;
        Canvas canvas;
        Paint paint = new Paint();

        float density =
                AppContext.getInstance()
                        .getContext()
                        .getResources()
                        .getDisplayMetrics()
                        .density;

        // Font size is 14 density-independent pixels, e.g. density 2.0 gives 28 px.
        float fontPx = 14 * density;

        SettingsStore.getInstance();

        int frameColor = Color.argb(200, 48, 48, 48);
        int labelColor = Color.argb(255, 250, 250, 250);
        Typeface typeface = Typeface.DEFAULT_BOLD;
        int textSpacer = 4;
        // With density 2.0, marginPx is 16 and linePx is 20, the vertical gap added between the
        // two text rows.
        int marginPx = (int)(8*density);
        int linePx = textSpacer + marginPx;

        String distanceField = "距離";
        double meters = distance;

        // Under 1000 m the value is shown as whole meters (e.g. 850 gives 850 plus the m unit);
        // otherwise it is divided by 1000 and shown with one decimal (e.g. 2345 gives 2.3 plus the
        // km unit).
        if (meters < 1000) {
            double m = formatter.convertDistance(meters,1);
            distanceField += String.format(Locale.US, "%.0f", m);
            distanceField += formatter.distanceUnit("m");
        }
        else {
            double km = formatter.convertDistance(meters/1000.0,0);
            distanceField += String.format(Locale.US, "%.1f", km);
            distanceField += formatter.distanceUnit("km");
        }

        String directionField = "方位";

        // A negative bearing leaves only the prefix text in the direction row.
        if (bearing >= 0) {
            int degrees = (int)bearing;
            directionField += String.format(Locale.US,"%d",degrees);
            directionField += formatter.distanceUnit("°");
        }

        FileNames.Bounds distanceSize = FileNames.measureText(paint, distanceField, fontPx);
        // Width is the wider of the two text widths plus marginPx, never below zero.
        int maxWidthPx = (distanceSize.width + marginPx > 0 ? distanceSize.width + marginPx : 0);
        int fontHeightPx = distanceSize.height;

        FileNames.Bounds directionSize = FileNames.measureText(paint, directionField, fontPx);

        if (maxWidthPx < directionSize.width + marginPx) {
            maxWidthPx = directionSize.width + marginPx;
        }

        rect = new RectF();
        // Two rows, each fontHeightPx + linePx tall; with a 30 px text height and linePx 20 the
        // bitmap is 100 px high.
        rect.set(
            0,
            0,
            0 + maxWidthPx,
            0 + (fontHeightPx + linePx) * 2);
        bitmap = Bitmap.createBitmap(
                (int)rect.width(),
                (int)rect.height(),
                Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);

        // Centers the distance text horizontally in the bitmap.
        float ptX = 0 + rect.width()/2 - distanceSize.width/2.0f;

        if (rect.width() < distanceSize.width) ptX = 0;

        paint.setTypeface(typeface);
        paint.setTextSize(fontPx);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        // Each row is drawn twice: first as a thick dark stroke, then filled in the light color on
        // top, which gives an outlined label; swapping the order would hide the light text.
        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(4.0f * density);
        float ptY = 0;
        // Baseline of the first row sits one text height plus half a margin below the top.
        ptY += distanceSize.height + marginPx/2.0f;
        canvas.drawText(
                distanceField,
                0 + ptX,
                0 + ptY,
                paint);

        paint.setStrokeWidth(0.0f);
        paint.setColor(labelColor);
        ptY = 0;
        ptY += distanceSize.height + marginPx/2.0f;
        canvas.drawText(
                distanceField,
                0 + ptX,
                0 + ptY,
                paint);

        // The second row starts below the first row's height plus linePx, then adds its own height
        // and half a margin for the baseline.
        ptY = distanceSize.height;
        ptY += linePx;
        ptX = 0 + rect.width()/2 - directionSize.width/2.0f;

        if (distanceSize.width > rect.width()) ptX = 0;

        paint.setTypeface(typeface);
        paint.setTextSize(fontPx);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(4.0f * density);
        ptY += directionSize.height + marginPx/2.0f;
        canvas.drawText(
                directionField,
                0 + ptX,
                0 + ptY,
                paint);

        paint.setStrokeWidth(0.0f);
        paint.setColor(labelColor);
        // Recomputes the same baseline as the outline pass so the fill lands exactly over it.
        ptY = distanceSize.height;
        ptY += linePx;
        ptY += directionSize.height + marginPx/2.0f;
        canvas.drawText(
                directionField,
                0 + ptX,
                0 + ptY,
                paint);

        return bitmap;
    }


    /**
     * Hides the distance label.
     */

    void hideLabel() {
        // The marker is hidden, not removed, so updateLabel can reuse it.
        if (distanceLabel != null) {
            distanceLabel.setVisible(false);
        }
    }


    /**
     * Hides the distance line.
     */

    void hideLines() {
        if (outerLine != null) {
            outerLine.setVisible(false);
        }
        if (innerLine != null) {
            innerLine.setVisible(false);
        }

        hideLabel();

        // Only the lines' visibility is tracked here; the label can be hidden while visible is
        // still true.
        visible = false;
    }


    /**
     * Sets the maps activity object to access the os.Display functions.
     * @param mActivity The maps activity.
     */

    void setMapsActivity(MapsActivity mActivity) {
        mapsActivity = mActivity;
    }


    /**
     * Sets whether the overlay is enabled.
     * @param enable A boolean indicating whether to enable the overlay.
     */

    public void setEnabled(boolean enable){
        enabled = enable;
    }


    /**
     * Recomputes the distance and bearing and places the distance label
     * near the start of the line. The label is hidden when the line is
     * too short or the label would fall outside the display.
     */

    void updateLabel() {
        // Returns silently when any required object is missing, leaving the label in its previous
        // state.
        if (app == null) return;
        if (app.mapControl.map == null) return;

        if (mapsActivity == null) return;
        if (mapsActivity.getWindowManager() == null) return;

        Projection projection = app.mapControl.map.getProjection();

        Point lineEnd = projection.toScreenLocation(new LatLng(endLat, endLng));
        Point lineStart = projection.toScreenLocation(new LatLng(startLat, startLng));
        Point labelPos = new Point(0,0);
        Point displaySize = new Point(0,0);
        mapsActivity.getWindowManager().getDefaultDisplay().getSize(displaySize);

        // Works in screen pixels so the label's offset from the start point is the same at any
        // zoom.
        double dx = lineEnd.x - lineStart.x;
        double dy = lineEnd.y - lineStart.y;

        double lineLength = Math.sqrt((dx*dx) + (dy*dy));

        // A zero-length line would cause a division by zero in the offset calculation below.
        if (lineLength == 0.0) {
            hideLabel();

            return;
        }

        // The threshold is twice the marker icon width; e.g. a 40 px icon gives markerLength 80,
        // so lines shorter than 100 px hide the label.
        double markerLength = app.iconProvider.markerIcon.getWidth() * 2.0;

        if (lineLength < markerLength * 1.25) {
            hideLabel();

            return;
        }

        // Moves 0.8 × markerLength along the line from the start; with markerLength 80 and a
        // horizontal line of dx 200, the label sits 64 px right of the start.
        labelPos.x = (int)(lineStart.x + markerLength*0.80*dx/lineLength);
        labelPos.y = (int)(lineStart.y + markerLength*0.80*dy/lineLength);

        // A label whose center falls off the display is hidden rather than drawn at the edge.
        if (labelPos.x < 0 ||
                labelPos.y < 0 ||
                labelPos.x >= displaySize.x ||
                labelPos.y >= displaySize.y
                ) {
            hideLabel();

            return;
        }

        // Distance and bearing are computed only once the label will be shown, and before
        // createLabelBitmap, which reads them.
        distance = geoCalculator.distanceByMethod(
                startLat, startLng, endLat, endLng, 2);

        bearing = geoCalculator.bearing(startLat, startLng, endLat, endLng);

        // The first call creates the marker; later calls move it, redraw its bitmap and make it
        // visible again, since hideLabel only hides it.
        if (distanceLabel == null) {
            LatLng pos = projection.fromScreenLocation(labelPos);
            MarkerOptions options = new MarkerOptions();

            options.position(pos);
            options.title("");
            options.snippet("");
            options.icon(
                    BitmapDescriptorFactory.fromBitmap(
                            createLabelBitmap()));
            // The anchor centers the bitmap on the computed screen point.
            options.anchor(0.5f, 0.5f);
            options.rotation(0.0f);
            options.alpha(1.0f);
            // zIndex 230 keeps the label above both ruler lines (220 and 221).
            options.zIndex(230.0f);

            MarkerTag tag = new MarkerTag(
                    16,
                    1,
                    0,
                    false);

            distanceLabel = app.mapControl.map.addMarker(options);
            distanceLabel.setTag(tag);
        }
        else {
            distanceLabel.setPosition(
                    projection.fromScreenLocation(labelPos));

            distanceLabel.setIcon(
                    BitmapDescriptorFactory.fromBitmap(
                            createLabelBitmap()));

            distanceLabel.setVisible(true);
        }
    }


    /**
     * Makes the distance line visible and sets the end points.
     * @param lat1 Latitude of first point.
     * @param lng1 Longitude of first point.
     * @param lat2 Latitude of second point.
     * @param lng2 Longitude of second point.
     */

    void showLine(double lat1, double lng1, double lat2, double lng2) {
        // Density scales the line widths, so the outer line is 4 dp and the inner 2 dp wide.
        float density =
                AppContext.getInstance()
                        .getContext()
                        .getResources()
                        .getDisplayMetrics()
                        .density;

        int outerColor = Color.argb(229,0,0,0);
        int innerColor = Color.argb(255,234,240,250);

        // When disabled or when there is no map yet, existing lines and the label are hidden
        // instead of drawn.
        if (!enabled) {
            hideLines();

            return;
        }

        if (app.mapControl.map == null) {
            hideLines();

            return;
        }

        // Endpoints must be stored before updateLabel runs, because it reprojects them from these
        // fields.
        startLat = lat1;
        startLng = lng1;
        endLat = lat2;
        endLng = lng2;

        // Created once; later calls replace the two points and re-show the line, since hideLines
        // only hides it.
        if (outerLine == null) {
            PolylineOptions options = new PolylineOptions();

            options.add(new LatLng(lat2, lng2));
            options.add(new LatLng(lat1, lng1));
            options.width(outerLineWidth * density);
            options.color(outerColor);
            options.clickable(false);
            options.geodesic(true);
            // The outer line sits at zIndex 220 under the inner line's 221, so the narrow light
            // line appears inside a dark border.
            options.zIndex(220.0f);
            // This later call sets geodesic back to false, so the line is drawn straight.
            options.geodesic(false);

            outerLine = app.mapControl.map.addPolyline(options);
        }
        else{
            List<LatLng> updatedPoints = new ArrayList<>();

            updatedPoints.add(new LatLng(lat2,lng2));
            updatedPoints.add(new LatLng(lat1,lng1));
            outerLine.setPoints(updatedPoints);
            outerLine.setVisible(true);
        }

        if (innerLine == null) {
            PolylineOptions options = new PolylineOptions();

            options.add(new LatLng(lat2, lng2));
            options.add(new LatLng(lat1, lng1));
            options.width(innerLineWidth * density);
            options.color(innerColor);
            options.clickable(false);
            options.geodesic(true);
            options.zIndex(221.0f);
            options.geodesic(false);

            innerLine = app.mapControl.map.addPolyline(options);
        }
        else {
            List<LatLng> updatedPoints = new ArrayList<>();

            updatedPoints.add(new LatLng(lat2,lng2));
            updatedPoints.add(new LatLng(lat1,lng1));
            innerLine.setPoints(updatedPoints);
            innerLine.setVisible(true);
        }

        // updateLabel may still hide the label when the line is short or off screen, even though
        // the lines are shown and visible becomes true.
        updateLabel();

        visible = true;
    }

}
