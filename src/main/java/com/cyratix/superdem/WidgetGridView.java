/*
 * Draws a coordinate overlay on top of a GoogleMap: either latitude/longitude lines with rotated
 * labels at the display edge (type 1), or a grid of square cells from GeoConverter with coordinate
 * and zone labels (types 2 and 3). setBounds reads the map projection, turns the four view corners
 * into whole arcseconds, picks a spacing that fits the pixel thresholds, and stores start points,
 * limits and flags in fields. onDraw reads only those stored fields and projects every line or
 * cell back to pixels on each redraw. setType and then setBounds or refreshBounds should run
 * before drawing, and mapCtrl must be assigned before either method, because both read
 * mapCtrl.map. labelAnchor and the two intersect helpers place latitude/longitude labels where a
 * line meets the screen edge, and the format methods build the label text.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class WidgetGridView extends View {


    // interfaces / listeners
    private BoundsProvider boundsListener = null;
    /**
     * boundsListener supplies the padding Rect that onDraw reads before each draw; with no
     * listener, padding keeps its initial empty Rect.
     */
    void setListener(BoundsProvider l) {
        boundsListener = l;
    }

    // global references

    // density factor
    float density = this.getResources().getDisplayMetrics().density;
    // setting
    SettingsStore mode = SettingsStore.getInstance();
    // the map control
    MapControl mapCtrl = null;

    // drawing:
    Paint p;

    /**
     * onDraw returns at once while this is false, so nothing is drawn until setVisible(true) is
     * called; setVisible keeps this flag in step with the View visibility.
     */
    boolean visible = false;

    // grid type: 1 = latitude/longitude lines, 2 and 3 = grid cells
    int type = 0;

    // true when a usable grid spacing was found for the current view
    boolean gridReady = true;

    // for grid type 3 (vs. 2) labels are UTM
    boolean labelsUTM = false;

    // append a trailing zero to labels when coarser cells are shown
    private boolean showDelta = false;

    // typeface
    private final Typeface TF = Typeface.DEFAULT_BOLD;

    // various data for calculations
    private GeoConverter grid = new GeoConverter();
    /**
     * Replaced from boundsListener.getBounds() on every draw; labelAnchor uses padding.top as an
     * inset from the display top and padding.bottom directly as a y position.
     */
    private Rect padding = new Rect(0, 0, 0, 0);
    /**
     * The four view corners as map coordinates, refreshed by setBounds and used there only to
     * build the arcsecond bounding box.
     */
    private LatLng cornerUL = new LatLng(0, 0);
    private LatLng cornerUR = new LatLng(0, 0);
    private LatLng cornerLL = new LatLng(0, 0);
    private LatLng cornerLR = new LatLng(0, 0);
    /**
     * Camera target saved by setBounds; the spacing searches measure their test distances from
     * this point.
     */
    private double centerLat = 0;
    private double centerLng = 0;
    /**
     * Type 1 loop limits in arcseconds, each a multiple of incrLines; setBounds sets them so the
     * lines cover the whole bounding box.
     */
    private int latsStart = 0;
    private int latsEnd = 0;
    private int lonsStart = 0;
    private int lonsEnd = 0;
    /**
     * Line spacing in arcseconds taken from degreesIncrements; stays 0 until setBounds runs for
     * type 1, which keeps onDraw's type 1 loops from running.
     */
    private int incrLines = 0;
    /**
     * Bounding box of the four view corners in whole arcseconds; lonSecsMax can exceed 180 degrees
     * (648000) after the anti-meridian adjustment in setBounds.
     */
    private int latSecsMin = 0;
    private int lonSecsMin = 0;
    private int latSecsMax = 0;
    private int lonSecsMax = 0;
    /**
     * Grid coordinates of the first cell drawn, snapped to a multiple of cellIncrement and backed
     * off two cells from the bounding box's minimum-latitude, minimum-longitude corner.
     */
    private int startX = 0;
    private int yinb = 0;
    private int startY = 0;
    private int bnb = 0;
    /**
     * Cell size in grid units, one of utmIncrements or ten times one when setBounds is called with
     * coarse set; onDraw's loops and the label formatters all divide by it.
     */
    private int cellIncrement = 0;
    private int Zedge = 0;
    private int zlabel1 = 0;
    private int lastZoom = 0;
    private int pendingZoom = 0;
    /**
     * Zone that setBounds selected for the start point; onDraw starts the first row in this zone.
     */
    private int transform_index = 0;

    /**
     * Set when the chosen spacing is under zoomThreshold pixels; turns on the thicker line on
     * every tenth cell and the sparse label pattern.
     */
    private boolean bigCanvas = false;
    /**
     * Set when the spacing is under nineRealesPixelSpacing pixels; widens the label step from
     * every 2nd cell to every 4th.
     */
    private boolean over = false;

    // thresholds for display (many in pixels, converted in the init method)
    private float zoomThreshold = 180f;
    /**
     * A grid spacing is accepted only when one cell diagonal spans between minPixels and maxPixels
     * on screen.
     */
    private float maxPixels = 500f;
    private float minPixels = 20f;
    private float nineRealesPixelSpacing = 50f;

    // various control arrays
    private int[] degreesIncrements = {
            1,
            2,
            4,
            10,
            20,
            30,
            60,
            120,
            240,
            300,
            600,
            1200,
            1800,
            3600,
            7200,
            14400,
            18000,
            36000,
            72000,
            108000
    };

    /**
     * Grid cell sizes searched from the largest down; the last entry also caps the coarse cell
     * size.
     */
    private int[] utmIncrements = {1, 10, 100, 1000, 10000};

    // text size
    private float textSize = 12f;
    /**
     * Base size for the smaller zone label; onDraw multiplies it by density.
     */
    private float textSizeSmall = 10f;


    ////////////////////////////////////////////////////////////////////////
    // constructors
    public WidgetGridView(Context c, AttributeSet attrs) {
        super(c, attrs);
        // Field initializers, including density, have already run at this point, so the pixel thresholds
        // scale by the real density.
        init(c);
    }

    ////////////////////////////////////////////////////////////////////////
    // formatting methods
    String formatLat(double lat, int format, int zoom) {

        // Latitudes outside -90..90 give an empty label.
        if (lat < -90 || lat > 90) {
            return ("");
        }

        String label = "";
        // Format 0 is hemisphere, degrees, then optional minutes and seconds; %3d pads degrees to
        // three characters, so 5 becomes "  5".
        if (format == 0) {
            FileNames.DmsDetailed dmsDetailed = FileNames.toDmsDetailed(lat);

            label = (dmsDetailed.sign >= 0 ? "N" : "S");
            label += String.format(Locale.US, "%3d", Math.abs(dmsDetailed.degrees)) + "°";
            // zoom is the line spacing in arcseconds: 3600 (one-degree lines) shows degrees only,
            // 1800 adds minutes, and 30 adds seconds as well.
            if (zoom < 3600) {
                label += String.format(Locale.US, "%02d", dmsDetailed.minutes) + "'";
            }
            if (zoom < 60) {
                label += String.format(Locale.US, "%02d", dmsDetailed.seconds) + "\"";
            }
        } else if (format == 1) {
            // Format 1 is degrees plus decimal minutes; %07.4f zero-pads the minutes to seven
            // characters, so 5.25 prints as "05.2500".
            FileNames.DecimalCoord degreeMinute = FileNames.toDegreeDecimal(lat);
            label = (degreeMinute.sign >= 0 ? "N" : "S");
            label += String.format(Locale.US, "%3d", Math.abs(degreeMinute.degrees)) + "°";
            label += String.format(Locale.US, "%07.4f", degreeMinute.minutes) + "'";
        } else if (format == 2) {
            // Format 2 takes the hemisphere from the sign, so 0 gives "N", then prints the
            // absolute decimal degrees 11 wide with 6 decimals: -33.5 gives "S  33.500000°".
            label = (lat < 0 ? "S" : "N");
            label += String.format(Locale.US, "%11.6f", Math.abs(lat)) + "°";
        }
        return (label);
    }

    String formatLon(double lat, int format, int zoom) {


        // Mirrors formatLat with E/W and a -180..180 range; onDraw folds longitudes above 180 back
        // into this range before calling it.
        if (lat < -180 || lat > 180) {
            return ("");
        }

        String label = "";
        if (format == 0) {
            FileNames.DmsDetailed dmsDetailed = FileNames.toDmsDetailed(lat);

            label = (dmsDetailed.sign >= 0 ? "E" : "W");
            label += String.format(Locale.US, "%3d", Math.abs(dmsDetailed.degrees)) + "°";
            if (zoom < 3600) {
                label += String.format(Locale.US, "%02d", dmsDetailed.minutes) + "'";
            }
            if (zoom < 60) {
                label += String.format(Locale.US, "%02d", dmsDetailed.seconds) + "\"";
            }
        } else if (format == 1) {
            FileNames.DecimalCoord degreeMinute = FileNames.toDegreeDecimal(lat);
            label = (degreeMinute.sign >= 0 ? "E" : "W");
            label += String.format(Locale.US, "%3d", Math.abs(degreeMinute.degrees)) + "°";
            label += String.format(Locale.US, "%07.4f", degreeMinute.minutes) + "'";
        } else if (format == 2) {
            label = (lat < 0 ? "W" : "E");
            label += String.format(Locale.US, "%11.6f", Math.abs(lat)) + "°";

        }
        return (label);
    }

    // zero-padded cell label, the width depends on the current cell spacing
    String formatCellID(int i) {

        // The width drops by one digit for each tenfold larger cell, so a grid value divided by
        // the cell size keeps its significant digits: 45300 / 100 = 453 gives "453". The width is
        // only a minimum, so longer values are not cut, and any other increment gives at least two
        // digits.
        if (cellIncrement == 1) {
            return (String.format(Locale.US, "%05d", i));
        } else if (cellIncrement == 10) {
            return (String.format(Locale.US, "%04d", i));
        } else if (cellIncrement == 100) {
            return (String.format(Locale.US, "%03d", i));
        } else if (cellIncrement == 1000) {
            return (String.format(Locale.US, "%02d", i));
        } else if (cellIncrement == 10000) {
            return (String.format(Locale.US, "%01d", i));
        }
        return (String.format(Locale.US, "%02d", i));
    }

    // like formatCellID, but wraps the value at 100000 first
    String formatCellIDWraps(int i) {

        // Keeps the last five digits and then divides by the cell size: cellX 4312000 with
        // cellIncrement 1000 gives 12000 / 1000 = 12, which prints "12". Java's % keeps the sign,
        // so negative inputs give negative labels.
        if (cellIncrement == 1) {
            return (String.format(Locale.US, "%05d", (i % 100000) / cellIncrement));
        } else if (cellIncrement == 10) {
            return (String.format(Locale.US, "%04d", (i % 100000) / cellIncrement));
        } else if (cellIncrement == 100) {
            return (String.format(Locale.US, "%03d", (i % 100000) / cellIncrement));
        } else if (cellIncrement == 1000) {
            return (String.format(Locale.US, "%02d", (i % 100000) / cellIncrement));
        } else if (cellIncrement == 10000) {
            // At 10000 the value is divided by 1000 instead, so 4350000 gives 50000 / 1000 = 50
            // and prints "50"; onDraw adds no padding zero in this case.
            return (String.format(Locale.US, "%02d", (i % 100000) / 1000));
        }
        return (String.format(Locale.US, "%02d", (i % 100000) / cellIncrement));
    }

    ////////////////////////////////////////////////////////////////////////
    // x where the line through l and r crosses the given y
    FileNames.DoubleResult intersectAtY(Point l, Point r, float y) {
        // A horizontal line has no single crossing with another horizontal line, so it is reported
        // as a failure with value 0.
        if (l.y == r.y) {
            return (new FileNames.DoubleResult(false, 0));
        }
        // The float cast makes the slope a float division: for l=(0,0), r=(10,20) and y=10, x =
        // 10/20*10 + 0 = 5, whereas integer division would give 0.
        double x = (float) (r.x - l.x) / (r.y - l.y) * (y - l.y) + l.x;
        return (new FileNames.DoubleResult(true, x));
    }

    // y where the line through l and r crosses the given x
    FileNames.DoubleResult intersectAtX(Point l, Point r, float x) {
        // A vertical line has no single crossing with a vertical line, so it is reported as a
        // failure.
        if (l.x == r.x) {
            return (new FileNames.DoubleResult(false, 0));
        }
        // For l=(0,0), r=(20,10) and x=10, y = 10/20*10 + 0 = 5; the cast again keeps the slope
        // from being truncated to 0.
        double y = (float) (r.y - l.y) / (r.x - l.x) * (x - l.x) + l.y;
        return (new FileNames.DoubleResult(true, y));
    }

    /**
     * Picks the screen point where a label for line l-r starts, choosing the edge from the
     * rotation angle theta in degrees and falling back to a second edge when the first crossing is
     * out of range. Any failed intersection returns success=false, and onDraw then skips that
     * label.
     */
    FileNames.IntPairResult labelAnchor(Rect display, Point l, Point r, double theta) {

        float x = 0;
        float y;
        // onDraw passes theta+90 for longitude lines with theta up to 360, so one subtraction
        // brings every such value into 0..360; 360 itself becomes 0.
        if (theta >= 360) {
            theta -= 360;
        }

        if (boundsListener != null) {
            boundsListener.getCount();
        }

        // Below 90 the label sits on the left edge; for a north-up latitude line from (-50,300) to
        // (1200,300), x=0 gives y=300, which is in range, so the anchor is (0,300). If the
        // crossing falls above the padded top or below the bottom, the y=padding.bottom crossing
        // is used instead.
        if (theta < 90) {
            x = display.left;
            FileNames.DoubleResult intersect = intersectAtX(l, r, x);
            y = (float) intersect.value;
            if (!intersect.success) {
                return (new FileNames.IntPairResult(false, 0, 0));
            }
            if (y < display.top + padding.top || y > display.bottom - 0) {
                y = padding.bottom;
                intersect = intersectAtY(l, r, y);
                x = (float) intersect.value;
                if (!intersect.success) {
                    return (new FileNames.IntPairResult(false, 0, 0));
                }
            }
        } else if (theta < 180) {
            // From 90 to 180 the anchor is taken at y=padding.bottom first, which is where a
            // north-up longitude line (theta+90 = 90) gets its label; if that x is off screen the
            // right edge is used.
            y = padding.bottom;
            FileNames.DoubleResult intersect = intersectAtY(l, r, y);
            x = (float) intersect.value;
            if (!intersect.success) {
                return (new FileNames.IntPairResult(false, 0, 0));
            }
            if (x < display.left || x > display.right) {
                x = display.right;
                intersect = intersectAtX(l, r, x);
                y = (float) intersect.value;
                if (!intersect.success) {
                    return (new FileNames.IntPairResult(false, 0, 0));
                }
            }
        } else if (theta < 270) {
            // From 180 to 270 the anchor is on the right edge, falling back to the crossing with
            // the bottom edge.
            x = display.right;
            FileNames.DoubleResult intersect = intersectAtX(l, r, x);
            y = (float) intersect.value;
            if (!intersect.success) {
                return (new FileNames.IntPairResult(false, 0, 0));
            }
            if (y < display.top + padding.top || y > display.bottom - 0) {
                y = display.bottom - 0;
                intersect = intersectAtY(l, r, y);
                x = (float) intersect.value;
                if (!intersect.success) {
                    return (new FileNames.IntPairResult(false, 0, 0));
                }
            }
        } else if (theta < 360) {
            // From 270 to 360 the anchor is on the bottom edge, falling back to the left edge.
            y = display.bottom - 0;
            FileNames.DoubleResult intersect = intersectAtY(l, r, y);
            x = (float) intersect.value;
            if (!intersect.success) {
                return (new FileNames.IntPairResult(false, 0, 0));
            }
            if (x < display.left || x > display.right) {
                x = display.left;
                intersect = intersectAtX(l, r, x);
                y = (float) intersect.value;
                if (!intersect.success) {
                    return (new FileNames.IntPairResult(false, 0, 0));
                }
            }
        } else {
            // Reached only for negative angles; the anchor then stays at (0,0) and is still
            // reported as a success.
            y = 0;
        }
        // The int casts truncate toward zero.
        return (new FileNames.IntPairResult(true, (int) x, (int) y));
    }

    // initializer
    void init(Context c) {
        // Runs once from the constructor and converts the thresholds from density-independent
        // units to pixels: with density 2.0, zoomThreshold becomes 360 px, maxPixels 1000,
        // minPixels 40 and nineRealesPixelSpacing 100. Calling it again would scale them a second
        // time.
        p = new Paint();

        // adjust thresholds according to resolution
        zoomThreshold *= density;
        maxPixels *= density;
        minPixels *= density;
        nineRealesPixelSpacing *= density;
    }

    // convert seconds to degrees with a little fudge factor to prevent numeric rounding error
    double s2d(int s) {
        // The nudge pushes the result away from zero: 3600 gives 1.000005, -1800 gives -0.500005,
        // and 0 gives +0.000005 because zero takes the positive branch.
        double degrees = s / 3600.0;
        degrees += (s >= 0 ? 0.000005 : -0.000005);
        return (degrees);
    }

    /**
     * Always recomputes at the normal cell size; only a direct setBounds(true) call selects the
     * coarse cells.
     */
    void refreshBounds() {
        setBounds(false);
    }

    /**
     * INVISIBLE keeps the view's layout space; invalidate asks for a redraw, so onDraw either
     * returns early or draws with the bounds already stored.
     */
    void setVisible(boolean b) {
        visible = b;
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    ////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDraw(Canvas canvas) {

        // Bounds, spacing and start points come only from the last setBounds call; this method
        // reads them but does not change them.
        super.onDraw(canvas);

        // nothing to draw while hidden
        if (!visible) {
            return;
        }

        // do not scribble on map if map not created yet
        GoogleMap gMap = mapCtrl.map;
        // mapCtrl itself must already be set; only a missing map is tolerated here.
        if (gMap == null) {
            return;
        }

        // rotate labels with the map bearing in these modes
        double   theta = 0;
        // theta lies in (0,360] in these modes: a bearing of 0 gives 360, which rotates the canvas
        // a full turn and which labelAnchor reduces to 0. In every other mode labels stay upright.
        if (mode.modeOne || mode.modeThree || mode.modeTwo) {
            theta = 360.0 - gMap.getCameraPosition().bearing;
        }

        // get map projection
        Projection proj = mapCtrl.map.getProjection();

        // pixel dimensions of drawable part of screen
        if (boundsListener != null) {
            // The padding is refreshed on every draw, so changes made by the listener take effect
            // without calling setBounds again.
            padding = boundsListener.getBounds();
        }
        // Lines use the full view rectangle; the padding only shifts where labelAnchor puts
        // labels.
        Rect rectDisplay = FileNames.makeRect(0, 0, getWidth(), getHeight());
        Path seglines = new Path();

        // local drawing parameters

        int black = Color.argb(255, 16, 16, 16);
        int blue = Color.argb(255, 17, 82, 170);
        int white = Color.argb(255, 255, 255, 255);
        // Text sizes are stored in density-independent units; textSize is 12 for type 1 and 14 for
        // types 2 and 3, as set by setType.
        float textSizeBig = textSize * density;
        float textSizeMed = textSizeSmall * density;
        // Gap in pixels between the screen edge and the start of a latitude/longitude label.
        float p10 = 10 * density;

        // latitude / longitude lines
        if (type == 1) {

            p.setTypeface(TF);
            p.setTextSize(textSizeBig);
            p.setTextAlign(Paint.Align.LEFT);

            int alat = latsStart;
            // The incrLines > 0 guard matters because alat would never advance while the spacing
            // is 0, which is its value before setBounds runs for type 1.
            while (incrLines > 0 && alat <= latsEnd) {
                double lat = s2d(alat);
                // Each latitude line runs across the whole longitude span of the bounding box, so
                // it crosses the screen even when the map is rotated.
                Point llat = proj.toScreenLocation(new LatLng(lat, s2d(lonSecsMin)));
                Point rlat = proj.toScreenLocation(new LatLng(lat, s2d(lonSecsMax)));
                seglines.moveTo(llat.x, llat.y);
                seglines.lineTo(rlat.x, rlat.y);
                // Style, width and colour are set for every line because the label drawing below
                // leaves the paint in FILL_AND_STROKE, blue and zero width.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(0.5f*density);
                p.setColor(black);
                canvas.drawPath(seglines, p);
                // The shared Path is reset after each stroke; without this, every later draw would
                // stroke the earlier lines again.
                seglines.reset();

                // add label
                FileNames.IntPairResult ap = labelAnchor(rectDisplay, llat, rlat, theta);
                if (ap.success) {
                    PointF ptText = new PointF(ap.first, ap.second);
                    // Passing the spacing as zoom makes the label precision follow the line
                    // spacing, as in formatLat.
                    String latLabel = formatLat(lat, 0, incrLines);

                    FileNames.Bounds sz = FileNames.measureTextWithFont(p, latLabel, TF, textSizeBig);
                    canvas.save();
                    // After translating to the anchor and rotating, text is drawn along the
                    // rotated x axis, offset by p10 plus the text height so it starts a little in
                    // from the edge.
                    canvas.translate(ptText.x, ptText.y);
                    canvas.rotate((float) theta);
                    p.setAntiAlias(true);
                    // The label is drawn twice: first a thick white stroke as a halo, then the
                    // blue fill on top. Reversing the order would hide the blue text under the
                    // halo.
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setColor(white);
                    p.setStrokeWidth(3.33f*density);
                    canvas.drawText(latLabel, p10 + sz.height, (float) 0, p);
                    p.setColor(blue);
                    p.setStrokeWidth(0);
                    canvas.drawText(latLabel, p10 + sz.height, (float) 0, p);
                    canvas.restore();
                }

                // increment
                alat += incrLines;
            }

            int alon = lonsStart;
            while (incrLines > 0 && alon <= lonsEnd) {
                double lon = s2d(alon);
                // lonsEnd can pass 180 degrees after the anti-meridian adjustment in setBounds, so
                // such values are folded back: 650000 s is about 180.56 degrees and becomes about
                // -179.44.
                if (lon > 180) {
                    lon -= 360;
                }
                // Each longitude line runs from the bounding box's top latitude to its bottom
                // latitude.
                Point llon = proj.toScreenLocation(new LatLng(s2d(latSecsMax), lon));
                Point tlon = proj.toScreenLocation(new LatLng(s2d(latSecsMin), lon));
                seglines.moveTo(llon.x, llon.y);
                seglines.lineTo(tlon.x, tlon.y);
                p.setStrokeWidth(0.5f*density);
                p.setColor(black);
                p.setStyle(Paint.Style.STROKE);
                canvas.drawPath(seglines, p);
                seglines.reset();

                // add label
                FileNames.IntPairResult ap = labelAnchor(rectDisplay, llon, tlon, theta + 90);
                if (ap.success) {
                    PointF ptText = new PointF(ap.first, ap.second);
                    String lonLabel = formatLon(lon, 0, incrLines);

                    FileNames.Bounds sz = FileNames.measureTextWithFont(p, lonLabel, TF, textSizeBig);
                    canvas.save();
                    canvas.translate(ptText.x, ptText.y);
                    canvas.rotate((float) theta + 90);
                    p.setAntiAlias(true);
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setColor(white);
                    p.setStrokeWidth(3.33f*density);
                    canvas.drawText(lonLabel, p10 + sz.height, (float) 0, p);
                    p.setColor(blue);
                    p.setStrokeWidth(0);
                    canvas.drawText(lonLabel, p10 + sz.height, (float) 0, p);
                    canvas.restore();
                }

                // increment
                alon += incrLines;
            }
        }

        // grid cells (types 2 and 3)
        else if ((type == 2 || type == 3) && gridReady) {
            p.setTypeface(TF);
            p.setTextAlign(Paint.Align.LEFT);

            // the outer loop steps the first grid coordinate, the inner loop the second
            boolean moreRows = true;
            int xrow = startX;
            int yrow = startY;
            // The outer loop advances the first grid coordinate and stops on latitude; the inner
            // loop advances the second coordinate and stops on longitude.
            int rowZone = transform_index;
            // At most 50 rows of 50 cells are drawn per frame. The cellIncrement > 0 guard keeps
            // the cellX / cellIncrement and cellY / cellIncrement divisions below from dividing by
            // zero before setBounds has run for a grid type.
            for (int y = 0; moreRows && y < 50 && cellIncrement > 0; y++) {

                int cellZone = rowZone;
                // -1 until the cell passes the right edge, then counts down to 0
                int rhs = -1;
                int cellX = xrow;
                int cellY = yrow;

                for (int x = 0; rhs != 0 && x < 50 && cellIncrement > 0; x++) {

                    // find bounds of this cell
                    FileNames.LatLon utmll = grid.toLatLon(cellX, cellY);
                    FileNames.LatLon utmul = grid.toLatLon(cellX, cellY + cellIncrement - 1);
                    FileNames.LatLon utmlr = grid.toLatLon(cellX + cellIncrement - 1, cellY + cellIncrement - 1);
                    FileNames.LatLon utmur = grid.toLatLon(cellX + cellIncrement - 1, cellY);

                    // geo to pixel
                    Point pnw = proj.toScreenLocation(new LatLng(utmll.lat, utmll.lon));
                    Point psw = proj.toScreenLocation(new LatLng(utmul.lat, utmul.lon));
                    Point pse = proj.toScreenLocation(new LatLng(utmlr.lat, utmlr.lon));
                    Point pne = proj.toScreenLocation(new LatLng(utmur.lat, utmur.lon));

                    // outline the whole cell for large cells, otherwise draw only two of its edges
                    if (cellIncrement > 100) {
                        seglines.moveTo(pnw.x, pnw.y);
                        seglines.lineTo(psw.x, psw.y);
                        seglines.lineTo(pse.x, pse.y);
                        seglines.lineTo(pne.x, pne.y);
                        seglines.lineTo(pnw.x, pnw.y);
                    } else {
                        FileNames.LatLon utmMarginWest = grid.toLatLon(cellX, cellY + 1);
                        FileNames.LatLon utmMarginEast = grid.toLatLon(cellX + 1, cellY);
                        Point pwest = proj.toScreenLocation(new LatLng(utmMarginWest.lat, utmMarginWest.lon));
                        Point peast = proj.toScreenLocation(new LatLng(utmMarginEast.lat, utmMarginEast.lon));
                        seglines.moveTo(pwest.x, pwest.y);
                        seglines.lineTo(psw.x, psw.y);
                        seglines.moveTo(pne.x, pne.y);
                        seglines.lineTo(peast.x, peast.y);
                    }
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(0.5f*density);
                    p.setColor(black);
                    canvas.drawPath(seglines, p);
                    seglines.reset();

                    // thicker line every 10th cell
                    if (bigCanvas && cellX / cellIncrement % 10 == 0) {
                        p.setStrokeWidth(1.5f*density);
                        seglines.moveTo(pnw.x, pnw.y);
                        seglines.lineTo(psw.x, psw.y);
                        p.setColor(black);
                        canvas.drawPath(seglines, p);
                        seglines.reset();
                    }

                    // thicker line every 10th cell
                    if (bigCanvas && cellY / cellIncrement % 10 == 0) {
                        p.setStrokeWidth(1.5f*density);
                        seglines.moveTo(pne.x, pne.y);
                        seglines.lineTo(pnw.x, pnw.y);
                        p.setColor(black);
                        canvas.drawPath(seglines, p);
                        seglines.reset();
                    }

                    // first coordinate label
                    grid.computeSquare(cellX + cellIncrement / 2, cellY + cellIncrement / 2);
                    String utmLabelNS = grid.zoneName + grid.squareLetters;
                    int labelEvery = 2;
                    if (over) {
                        labelEvery = 4;
                    }
                    // In coarse mode a trailing zero keeps the digit count of the finer spacing:
                    // with cellIncrement 1000, formatCellIDWraps(4312000) gives "12" and the label
                    // becomes "120", matching the 100-unit label. The 10000 UTM case needs no zero
                    // because formatCellIDWraps already divides by 1000 there.
                    String pad = (showDelta && (!labelsUTM || cellIncrement != 10000)) ? "0" : "";
                    // Without bigCanvas every cell is labelled; with it, only cells whose first
                    // index is a multiple of 5 and whose second index is a multiple of labelEvery
                    // get this label.
                    if ((!bigCanvas || (cellX / cellIncrement % 5 == 0 && cellY / cellIncrement % labelEvery == 0))) {
                        // For UTM labels the raw first coordinate is shown; otherwise the
                        // squareNorthing value from computeSquare is shown.
                        int labelValue = cellX;
                        if (!labelsUTM) {
                            labelValue = grid.squareNorthing;
                        }

                        String LabelRaw = null;
                        if (labelsUTM) {
                            LabelRaw = formatCellIDWraps(cellX);
                        } else {
                            LabelRaw = formatCellID(labelValue / cellIncrement);
                        }
                        String text = LabelRaw + pad;
                        // This label sits at the midpoint of the cell's edge along constant cellX.
                        PointF ptText = new PointF((pnw.x + psw.x) / 2.0F, (pnw.y + psw.y) / 2.0F);
                        FileNames.Bounds sz = FileNames.measureTextWithFont(p, text, TF, textSizeBig);
                        p.setTextSize(textSizeBig);
                        // Rotated text is drawn around the anchor after translating there; the
                        // offsets of minus half the width and plus half the height centre the text
                        // on the point in both branches.
                        if (theta != 0) {
                            canvas.save();
                            canvas.translate(ptText.x, ptText.y);
                            canvas.rotate((float) theta);
                            p.setAntiAlias(true);
                            p.setStyle(Paint.Style.FILL_AND_STROKE);
                            p.setColor(white);
                            p.setStrokeWidth(3.33f*density);
                            canvas.drawText(text, (float) 0 - sz.width / 2.0F,
                                    sz.height / 2.0F + (float) 0, p);
                            p.setColor(blue);
                            p.setStrokeWidth(0);
                            canvas.drawText(text, (float) 0 - sz.width / 2.0F,
                                    sz.height / 2.0F + (float) 0, p);
                            canvas.restore();
                        } else {
                            p.setAntiAlias(true);
                            p.setStyle(Paint.Style.FILL_AND_STROKE);
                            p.setColor(white);
                            p.setStrokeWidth(3.33f*density);
                            canvas.drawText(text, ptText.x - sz.width / 2.0F,
                                    ptText.y + sz.height / 2.0F, p);
                            p.setColor(blue);
                            p.setStrokeWidth(0);
                            canvas.drawText(text, ptText.x - sz.width / 2.0F,
                                    ptText.y + sz.height / 2.0F, p);
                        }

                        // zone label above the first label
                        if (!labelsUTM) {
                            PointF zoneLabelPos = new PointF((pnw.x + psw.x) / 2.0F, (pnw.y + psw.y) / 2.0F);
                            FileNames.Bounds zoneLabelSize = FileNames.measureTextWithFont(p, utmLabelNS, TF, textSizeBig);
                            p.setTextSize(textSizeMed);
                            if (theta != 0) {
                                canvas.save();
                                canvas.translate(zoneLabelPos.x, zoneLabelPos.y);
                                canvas.rotate((float) theta);
                                p.setAntiAlias(true);
                                p.setStyle(Paint.Style.FILL_AND_STROKE);
                                p.setColor(white);
                                p.setStrokeWidth(3.33f*density);
                                // The zone label is placed one coordinate-label height (sz, not
                                // zoneLabelSize) above the label position.
                                canvas.drawText(utmLabelNS, (float) 0 - zoneLabelSize.width / 2.0F,
                                        0 - sz.height * 1, p);
                                p.setColor(blue);
                                p.setStrokeWidth(0);
                                canvas.drawText(utmLabelNS, (float) 0 - zoneLabelSize.width / 2.0F,
                                        0 - sz.height * 1, p);
                                canvas.restore();
                            } else {
                                p.setAntiAlias(true);
                                p.setStyle(Paint.Style.FILL_AND_STROKE);
                                p.setColor(white);
                                p.setStrokeWidth(3.33f*density);
                                canvas.drawText(utmLabelNS, zoneLabelPos.x - zoneLabelSize.width / 2.0F,
                                        zoneLabelPos.y - sz.height * 1, p);
                                p.setColor(blue);
                                p.setStrokeWidth(0);
                                canvas.drawText(utmLabelNS, zoneLabelPos.x - zoneLabelSize.width / 2.0F,
                                        zoneLabelPos.y - sz.height * 1, p);
                            }
                        }
                    }

                    // second coordinate label
                    if (!bigCanvas || (cellX / cellIncrement % labelEvery == 0 && cellY / cellIncrement % 5 == 0)) {
                        // For UTM labels the raw second coordinate is shown; otherwise the
                        // squareEasting value from computeSquare is shown.
                        int labelValue = cellY;
                        if (!labelsUTM) {
                            labelValue = grid.squareEasting;
                        }
                        String LabelRaw = null;
                        if (labelsUTM) {
                            LabelRaw = formatCellIDWraps(cellY);
                        } else {
                            LabelRaw = formatCellID(labelValue / cellIncrement);
                        }
                        String text = LabelRaw + pad;
                        // This label sits at the midpoint of the cell's edge along constant cellY.
                        PointF ptText = new PointF((pne.x + pnw.x) / 2.0F, (pne.y + pnw.y) / 2.0F);
                        FileNames.Bounds sz = FileNames.measureTextWithFont(p, text, TF, textSizeBig);
                        p.setTextSize(textSizeBig);
                        if (theta != 0) {
                            canvas.save();
                            canvas.translate(ptText.x, ptText.y);
                            canvas.rotate((float) theta);
                            p.setAntiAlias(true);
                            p.setStyle(Paint.Style.FILL_AND_STROKE);
                            p.setColor(white);
                            p.setStrokeWidth(3.33f*density);
                            canvas.drawText(text, (float) 0 - sz.width / 2.0F,
                                    sz.height / 2.0F + (float) 0, p);
                            p.setColor(blue);
                            p.setStrokeWidth(0);
                            canvas.drawText(text, (float) 0 - sz.width / 2.0F,
                                    sz.height / 2.0F + (float) 0, p);
                            canvas.restore();
                        } else {
                            p.setAntiAlias(true);
                            p.setStyle(Paint.Style.FILL_AND_STROKE);
                            p.setColor(white);
                            p.setStrokeWidth(3.33f*density);
                            canvas.drawText(text, ptText.x - sz.width / 2.0F,
                                    ptText.y + sz.height / 2.0F, p);
                            p.setColor(blue);
                            p.setStrokeWidth(0);
                            canvas.drawText(text, ptText.x - sz.width / 2.0F,
                                    ptText.y + sz.height / 2.0F, p);
                        }
                    }

                    // stop this row shortly after the cell passes the right edge
                    if (rhs == -1 && utmll.lon > s2d(lonSecsMax) && utmur.lon > s2d(lonSecsMax)) {
                        rhs = 2;
                    }

                    // stop after this row once the cell passes the top edge
                    if (utmll.lat > s2d(latSecsMax) && utmul.lat > s2d(latSecsMax)) {
                        moreRows = false;
                    }

                    // iterate transform
                    cellY += cellIncrement;
                    FileNames.LatLon extrapolatedLatLon = grid.toLatLon(cellX, cellY);
                    grid.selectZone(extrapolatedLatLon.lat, extrapolatedLatLon.lon);
                    if (cellZone != grid.zone) {
                        FileNames.LatLon gridCoord = grid.toGrid(extrapolatedLatLon.lat, extrapolatedLatLon.lon);
                        cellY = ((int) gridCoord.lon / cellIncrement) * cellIncrement;
                        cellX = ((int) gridCoord.lat / cellIncrement) * cellIncrement;
                        cellZone = grid.zone;
                    }
                    if (rhs > 0) {
                        rhs--;
                    }
                }

                // iterate transform
                xrow += cellIncrement;
                // selectZone inside the row loop may have left grid in another zone, so the row's
                // zone is restored before converting the next row start.
                grid.zone = rowZone;
                FileNames.LatLon extrapolatedLatLon = grid.toLatLon(xrow, yrow);
                grid.selectZone(extrapolatedLatLon.lat, extrapolatedLatLon.lon);
                if (rowZone != grid.zone) {
                    FileNames.LatLon gridCoord = grid.toGrid(extrapolatedLatLon.lat, extrapolatedLatLon.lon);
                    yrow = ((int) gridCoord.lon / cellIncrement) * cellIncrement;
                    xrow = ((int) gridCoord.lat / cellIncrement) * cellIncrement;
                    rowZone = grid.zone;
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);
    }

    void setBounds(boolean coarse) {

        // mapCtrl must already be assigned; a map that is not yet created just leaves the stored
        // bounds unchanged.
        GoogleMap gMap = mapCtrl.map;

        // do not scribble on map if map not created yet
        if (gMap == null) {
            return;
        }

        Projection proj = gMap.getProjection();

        // These are the corners of the whole view, not the padded area. Below, each corner becomes
        // whole arcseconds as degrees*3600 + 0.1 truncated: 47.5 degrees gives 171000.1, which
        // becomes 171000.
        cornerUL = proj.fromScreenLocation(new Point(0, 0));
        cornerUR = proj.fromScreenLocation(new Point(getWidth(), 0));
        cornerLL = proj.fromScreenLocation(new Point(0, getHeight()));
        cornerLR = proj.fromScreenLocation(new Point(getWidth(), getHeight()));
        LatLng centre = mapCtrl.map.getCameraPosition().target;
        centerLat = centre.latitude;
        centerLng = centre.longitude;

        // get bounds
        FileNames.IntPair[] llCoordinates = new FileNames.IntPair[]{
                new FileNames.IntPair((int)(cornerUL.latitude * 3600  + 0.1),
                        (int)(cornerUL.longitude * 3600  + 0.1)),
                new FileNames.IntPair((int)(cornerUR.latitude * 3600  + 0.1),
                        (int)(cornerUR.longitude * 3600  + 0.1)),
                new FileNames.IntPair((int)(cornerLL.latitude * 3600  + 0.1),
                        (int)(cornerLL.longitude * 3600  + 0.1)),
                new FileNames.IntPair((int)(cornerLR.latitude * 3600  + 0.1),
                        (int)(cornerLR.longitude * 3600  + 0.1))};

        // figure out bounds boxes
        latSecsMin = llCoordinates[0].first;
        // The box is seeded from the first corner and widened by the other three, so it encloses
        // all of them even when a rotated map leaves the corners off-axis.
        lonSecsMin = llCoordinates[0].second;
        latSecsMax = llCoordinates[0].first;
        lonSecsMax = llCoordinates[0].second;
        for (int i = 1; i < 4; i++) {
            if (latSecsMin > llCoordinates[i].first) {
                latSecsMin = llCoordinates[i].first;
            }
            if (lonSecsMin > llCoordinates[i].second) {
                lonSecsMin = llCoordinates[i].second;
            }
            if (latSecsMax < llCoordinates[i].first) {
                latSecsMax = llCoordinates[i].first;
            }
            if (lonSecsMax < llCoordinates[i].second) {
                lonSecsMax = llCoordinates[i].second;
            }
        }

        // fudge factor for anti-meridian
        if (lonSecsMin > lonSecsMax && lonSecsMax < 0) {
            lonSecsMax += 360 * 3600;
        }
        // When the view straddles the anti-meridian, the shorter way round is taken. Corners at
        // 179 and -179 degrees (644400 and -644400 s) give a direct span of 1288800 s but a
        // wrapped span of 1296000 - 644400 - 644400 = 7200 s. The wrapped span is shorter, so
        // lonSecsMin becomes 644400 and lonSecsMax becomes 651600, which is 181 degrees.
        if (lonSecsMin < 0 && lonSecsMax >= 0) {
            if (360 * 3600 + lonSecsMin - lonSecsMax < lonSecsMax - lonSecsMin &&
                    360 * 3600 + lonSecsMin - lonSecsMax >= 0) {
                int oldMax = lonSecsMax;
                lonSecsMax = 360 * 3600 + lonSecsMin;
                lonSecsMin = oldMax;
            }
        }

        // The increments are tried from the largest down. Each one is projected as a step
        // north-east from the centre, and the first whose on-screen length is within zoomThreshold
        // is kept. If none fits, the largest, 108000 s, stays.
        if (type == 1) {
            double lngTemp;
            int c = degreesIncrements[degreesIncrements.length - 1];
            for (int i = degreesIncrements.length - 1; i >= 0; i--) {
                lngTemp = centerLng + ((double) degreesIncrements[i] / 3600);
                // If stepping east would pass 180 degrees, the step goes west instead, so the
                // longitude stays within range.
                if (lngTemp > 180) {
                    lngTemp = centerLng - ((double) degreesIncrements[i] / 3600);
                }
                Point ul = proj.toScreenLocation(new LatLng(centerLat, centerLng));
                Point ur = proj.toScreenLocation(new LatLng(centerLat + (double) degreesIncrements[i] / 3600, lngTemp));
                if (Math.hypot((double) (ul.x - ur.x), (double) (ul.y - ur.y)) <= zoomThreshold) {
                    c = degreesIncrements[i];
                    break;
                }
            }
            // Start limits are truncated to a multiple of the spacing and end limits go one
            // spacing past the maximum: with c=1800, lonSecsMin 171500 gives start 171000 and
            // lonSecsMax 175000 gives end 176400.
            incrLines = c;
            lonsStart = lonSecsMin / c;
            lonsStart *= c;
            lonsEnd = (lonSecsMax / c + 1);
            lonsEnd *= c;

            // latitude line range
            latsStart = latSecsMin / c;
            latsStart *= c;
            latsEnd = (latSecsMax / c + 1);
            latsEnd *= c;
        }

        else if (type == 2 || type == 3) {

            // assume no usable grid until one is found
            gridReady = false;
            bigCanvas = false;
            over = false;
            labelsUTM = (type == 2) ? false : true;

            // display bounds
            Rect rectDisplay = FileNames.makeRect(0, 0, getWidth(), getHeight());

            // set the grid origin at the map center
            grid.selectZone(centerLat, centerLng);

            // figure where to draw lines, use centerish grid point as starting point to work outwards
            int cellSize = utmIncrements[utmIncrements.length - 1];
            FileNames.LatLon centerGrid = grid.toGrid(centerLat, centerLng);
            for (int i = utmIncrements.length - 1; i >= 0; i--) {
                // The test point is one cell diagonal from the centre in grid coordinates,
                // converted back to map coordinates.
                FileNames.LatLon utmcenter = grid.toLatLon(centerGrid.lat + utmIncrements[i],
                        centerGrid.lon + utmIncrements[i]);

                // pick the largest spacing whose on-screen length lies within the thresholds
                Point centerLatLng = proj.toScreenLocation(new LatLng(centerLat, centerLng));
                Point utm = proj.toScreenLocation(new LatLng(utmcenter.lat, utmcenter.lon));
                // A spacing whose test point, or the centre itself, falls outside the view cannot
                // be measured, so it is skipped.
                if (!(rectDisplay.contains(centerLatLng.x, centerLatLng.y) &&
                        rectDisplay.contains(utm.x, utm.y))) {
                    continue;
                }

                double hypotenuse = Math.hypot((double) (centerLatLng.x - utm.x),
                        (double) (centerLatLng.y - utm.y));
                // Because the sizes run from largest to smallest, the first diagonal inside the
                // range wins. With density 2, a 300 px diagonal passes the 40..1000 range, is
                // under 360 so bigCanvas is set, and is not under 100 so over stays false. If no
                // size passes, gridReady stays false and cellSize stays 10000.
                if (hypotenuse <= maxPixels && hypotenuse >= minPixels) {
                    if (hypotenuse < zoomThreshold) {
                        bigCanvas = true;
                    }
                    if (hypotenuse < nineRealesPixelSpacing) {
                        over = true;
                    }
                    cellSize = utmIncrements[i];
                    gridReady = true;
                    break;
                }
            }
            cellIncrement = cellSize;

            // use ten times larger cells when requested
            showDelta = false;
            // Coarse mode works only when bigCanvas was set, and makes each cell ten times larger:
            // 100 becomes 1000. Because bigCanvas is then cleared, every cell is labelled and no
            // thicker lines are drawn, while showDelta adds the trailing zero.
            if (coarse && bigCanvas) {
                cellIncrement = cellSize * 10;
                if (cellIncrement > utmIncrements[utmIncrements.length - 1]) {
                    gridReady = false;
                    cellIncrement = utmIncrements[utmIncrements.length - 1];
                }
                bigCanvas = false;
                showDelta = true;
            }

            // figure out a good starting point
            double startLat = s2d(latSecsMin);
            double startLng = s2d(lonSecsMin);
            grid.selectZone(startLat, startLng);
            transform_index = grid.zone;
            FileNames.LatLon utmstart = grid.toGrid(startLat, startLng);
            // The grid position is snapped down to a cell boundary and moved back two cells so
            // that the first row and column begin off screen: 5123456 with cellIncrement 1000
            // gives (5123 - 2) * 1000 = 5121000.
            startX = ((int) utmstart.lat / cellIncrement - 2) * cellIncrement;
            startY = ((int) utmstart.lon / cellIncrement - 2) * cellIncrement;
        }

        // The redraw picks up all the fields set above; onDraw itself never recomputes them.
        invalidate();
    }

    /**
     * Only the type and the base text size change here (12, or 14 for the grid types); the
     * spacing, limits and start points stay as they were until setBounds or refreshBounds runs
     * again.
     */
    void setType(int t) {
        type = t;
        textSize = 12f;
        if (type == 2 || type == 3) {
            textSize += 2f;
        }
    }
}
