/*
 * Renders an export bitmap in layers. It starts from a white canvas, then draws the tiles asked
 * from the map control's tile providers and decoded, then the grid, the visible tracks and routes,
 * the waypoints, the scale bar, the north arrow and the logo. The finished bitmap is handed
 * straight to the callback. Every position is a Web Mercator world pixel at the given zoom, offset
 * from the centre and multiplied by computeScale. setScaleParams, setDensity and syncIconPlacer
 * therefore have to be called before rendering for scale, line widths and icons to apply.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Draws a map area into a bitmap for the JPEG/PDF export of MapPdfExporter: the map tiles at a
 * zoom level (scaled by computeScale), optionally contour tiles, tracks, routes and waypoints of
 * the app, a lat/lon grid, a scale bar, a north arrow and the logo view. Features and photos are
 * not drawn.
 */
final class MapTileRenderer {
    /**
     * Supplies trackStore, mapControl and iconProvider. While it is null, newBitmap returns null,
     * so both render methods report null.
     */
    SuperDemApplication application = null;
    /**
     * Drawn in the bottom-right corner only once the view has a laid-out, non-zero size.
     */
    WidgetLogoView logoView = null;

    /**
     * Multiplies line widths, text sizes, margins and icon sizes; setDensity replaces zero or
     * negative values with 1.
     */
    private double density = 1.0;
    private double computeScale = 1.0;
    private double sceneWidth = 0.0;
    private double sceneHeight = 0.0;
    /**
     * At zero or below, the scale bar shows no "1:n" suffix.
     */
    private int scale = 0;
    /**
     * Stays null until syncIconPlacer runs; while null, waypoints are drawn as red dots.
     */
    private IconProvider icons = null;

    void setDensity(double density) {
        this.density = density > 0 ? density : 1.0;
    }

    /**
     * computeScale is the bitmap pixels per map pixel; sceneWidth and sceneHeight the area in
     * metres; scale the 1:n scale printed under the scale bar.
     */
    void setScaleParams(double computeScale, double sceneWidth, double sceneHeight, int scale) {
        // A zero or negative factor would divide by zero in drawTiles and drawGrid, so 1 is used
        // instead.
        this.computeScale = computeScale > 0 ? computeScale : 1.0;
        this.sceneWidth = sceneWidth;
        this.sceneHeight = sceneHeight;
        this.scale = scale;
    }

    /**
     * Takes the waypoint icons from the application's icon provider.
     */
    void syncIconPlacer() {
        // Copies the reference once; a later change of application.iconProvider is not seen until
        // this is called again.
        icons = (application != null) ? application.iconProvider : null;
    }

    void renderMap(LatLng center, Size size, int zoom, boolean showTracks, boolean showWaypoints, boolean showRoutes,
                   boolean showScaleBar, boolean showNorthArrow, boolean showNames, boolean showFeatures,
                   boolean showPhotos, boolean showContours, int gridType, ProgressDialog progress,
                   ResultCallback<Bitmap> callback) {
        // A null result covers both a missing application and a non-positive size, so the code
        // below can use application directly.
        Bitmap bitmap = newBitmap(size);
        if (bitmap == null) {
            if (callback != null) callback.onResult(null);
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        // Tiles go first so that everything after is painted over them.
        drawTiles(canvas, center, size, zoom, progress, showContours);
        if (gridType != 0) drawGrid(canvas, center, size, zoom);
        TrackStore store = application.trackStore;
        for (int i = 0; i < store.tracks.size(); i++) {
            Track track = store.tracks.get(i);
            if (!track.visible) continue;
            // Type 0 is drawn as a track and type 1 as a route; any other type is never drawn. The
            // -1.0 arguments mean nothing is trimmed.
            if ((track.type == 0 && showTracks) || (track.type == 1 && showRoutes)) {
                drawTrack(canvas, center, size, zoom, i, -1.0, -1.0, false);
            }
        }
        if (showWaypoints) {
            for (int i = 0; i < store.waypoints.size(); i++) {
                Waypoint waypoint = store.waypoints.get(i);
                if (!waypoint.visible) continue;
                // The label is null when names are off, so drawPoint skips the text.
                drawPoint(canvas, toPixel(center, size, zoom, waypoint.latitude, waypoint.longitude), waypoint.icon, showNames ? waypoint.name : null);
            }
        }
        if (showScaleBar) drawScaleBar(canvas, center, size, zoom);
        if (showNorthArrow) drawNorthArrow(canvas, size);
        // renderMap always draws the logo, while renderRouteMap draws it only when useBrandIcons
        // is set.
        drawLogo(canvas, size);
        if (callback != null) callback.onResult(bitmap);
    }

    /**
     * Draws one track on its map. removeStart and removeLast leave out that many metres at the
     * start and the end (-1 for none); showArrow adds direction arrows.
     */
    void renderRouteMap(LatLng center, Size size, int zoom, int trackIndex, boolean useBrandIcons, double removeStart,
                        double removeLast, boolean showArrow, ProgressDialog progress, ResultCallback<Bitmap> callback) {
        Bitmap bitmap = newBitmap(size);
        // An out-of-range track index gives a null result before any tile is fetched.
        if (bitmap == null || trackIndex < 0 || trackIndex >= application.trackStore.tracks.size()) {
            if (callback != null) callback.onResult(null);
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        drawTiles(canvas, center, size, zoom, progress, false);
        drawTrack(canvas, center, size, zoom, trackIndex, removeStart, removeLast, showArrow);
        if (useBrandIcons) drawLogo(canvas, size);
        if (callback != null) callback.onResult(bitmap);
    }

    private Bitmap newBitmap(Size size) {
        if (application == null || size == null || size.getWidth() <= 0 || size.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    // world pixel position (before computeScale) of lat/lon at zoom, Web Mercator
    private static double worldX(double lon, int zoom) {
        // Example: at zoom 0, longitude 0 gives 128 and longitude 180 gives 256, the right edge of
        // the single 256-pixel world tile.
        return (lon + 180.0) / 360.0 * 256.0 * Math.pow(2, zoom);
    }

    private static double worldY(double lat, int zoom) {
        // The clamp stops at the latitude where the Mercator square ends; near the poles tan and
        // 1/cos grow without bound. Latitude 0 at zoom 0 gives 128.
        double rad = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        return (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0 * 256.0 * Math.pow(2, zoom);
    }

    private PointF toPixel(LatLng center, Size size, int zoom, double lat, double lon) {
        // Example: centre (0,0), zoom 0, a 512×512 bitmap and computeScale 2. Longitude 90 has
        // worldX 192, which is 64 right of the centre; 64 × 2 + 256 gives x = 384.
        float x = (float) ((worldX(lon, zoom) - worldX(center.longitude, zoom)) * computeScale + size.getWidth() / 2.0);
        float y = (float) ((worldY(lat, zoom) - worldY(center.latitude, zoom)) * computeScale + size.getHeight() / 2.0);
        return new PointF(x, y);
    }

    private void drawTiles(Canvas canvas, LatLng center, Size size, int zoom, ProgressDialog progress, boolean contours) {
        MapControl mapControl = application.mapControl;
        if (mapControl == null) return;
        double tilePx = 256.0 * computeScale;
        // left and top are the world pixels of the bitmap's top-left corner. Half the bitmap size
        // is turned back into world pixels by dividing by computeScale.
        double left = worldX(center.longitude, zoom) - size.getWidth() / 2.0 / computeScale;
        double top = worldY(center.latitude, zoom) - size.getHeight() / 2.0 / computeScale;
        // Floor division by 256 gives the tile columns and rows that cover the area; a left of 300
        // gives x0 = 1.
        int x0 = (int) Math.floor(left / 256.0);
        int y0 = (int) Math.floor(top / 256.0);
        int x1 = (int) Math.floor((left + size.getWidth() / computeScale) / 256.0);
        int y1 = (int) Math.floor((top + size.getHeight() / computeScale) / 256.0);
        // x1 is never below x0 and y1 never below y0, so count is at least 1 and the progress
        // division cannot divide by zero.
        int count = (x1 - x0 + 1) * (y1 - y0 + 1);
        int done = 0;
        int tiles = 1 << zoom;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int ty = y0; ty <= y1; ty++) {
            for (int tx = x0; tx <= x1; tx++) {
                // Rows above or below the world stay white but still count toward progress.
                // Columns wrap around the 180° line: at zoom 2, tile column -1 becomes 3.
                if (ty >= 0 && ty < tiles) {
                    int wrapped = ((tx % tiles) + tiles) % tiles;
                    // The tile's world-pixel offset from the corner, scaled into bitmap pixels.
                    float dx = (float) ((tx * 256.0 - left) * computeScale);
                    float dy = (float) ((ty * 256.0 - top) * computeScale);
                    RectF dest = new RectF(dx, dy, (float) (dx + tilePx), (float) (dy + tilePx));
                    if (mapControl.mapTileProvider != null) drawTile(canvas, mapControl.mapTileProvider.getTile(wrapped, ty, zoom), dest, paint);
                    // Contour tiles are drawn after the map tile, over the same rectangle.
                    if (contours && mapControl.contourTileProvider != null) drawTile(canvas, mapControl.contourTileProvider.getTile(wrapped, ty, zoom), dest, paint);
                }
                done++;
                // Integer percentage; the last tile makes done equal to count, which gives 100.
                if (progress != null) progress.setProgress(done * 100 / count);
            }
        }
    }

    private static void drawTile(Canvas canvas, Tile tile, RectF dest, Paint paint) {
        // A missing tile or data that cannot be decoded is skipped, leaving that square white.
        if (tile == null || tile.data == null) return;
        Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        if (image == null) return;
        canvas.drawBitmap(image, null, dest, paint);
        // Each decoded image serves one draw only, so it is recycled at once.
        image.recycle();
    }

    private void drawTrack(Canvas canvas, LatLng center, Size size, int zoom, int index, double removeStart,
                           double removeLast, boolean showArrow) {
        TrackStore store = application.trackStore;
        // The points are used only between this call and unloadTrackPoints at the end of the
        // method.
        store.ensureLoaded(index);
        Track track = store.tracks.get(index);
        ArrayList<TrackPoint> points = track.points;
        // distance from the start of each point, to leave out the first and last metres
        double[] along = new double[points.size()];
        // along[0] stays 0 and each entry adds the length of the segment before it. Points 0, 100
        // m and 250 m apart in turn give 0, 100, 350.
        for (int i = 1; i < points.size(); i++) {
            along[i] = along[i - 1] + distance(points.get(i - 1), points.get(i));
        }
        // The track's full length, or 0 when it has no points.
        double total = points.size() > 0 ? along[points.size() - 1] : 0.0;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Masking keeps each channel to its low eight bits.
        paint.setColor(Color.argb(track.alpha & 0xFF, track.red & 0xFF, track.green & 0xFF, track.blue & 0xFF));
        // The width is at least 1 before density is applied.
        paint.setStrokeWidth((float) (Math.max(1, track.lineWidth) * density));
        Path path = new Path();
        boolean open = false;
        PointF previous = null;
        for (int i = 0; i < points.size(); i++) {
            // Points in the first removeStart metres are skipped. The loop stops at the first
            // point lying within removeLast metres of the end: with a total of 1000 and removeLast
            // 100, it stops at the first point past 900 m.
            if (removeStart > 0 && along[i] < removeStart) continue;
            if (removeLast > 0 && total - along[i] < removeLast) break;
            PointF p = toPixel(center, size, zoom, points.get(i).latitude, points.get(i).longitude);
            // After a segment break the next point starts a new subpath with moveTo, so no line
            // bridges the gap.
            if (!open) {
                path.moveTo(p.x, p.y);
                open = true;
            } else {
                path.lineTo(p.x, p.y);
                // Arrows go at every 20th list index, not every 20th drawn point, and point from
                // the previously drawn point.
                if (showArrow && i % 20 == 0 && previous != null) drawArrow(canvas, previous, p, paint);
            }
            previous = p;
            // flag bit 2 ends a segment
            if ((points.get(i).flags & 2) == 2) open = false;
        }
        // The whole path is stroked once, after every subpath is built.
        canvas.drawPath(path, paint);
        store.unloadTrackPoints(index);
    }

    /**
     * Haversine on a sphere with the WGS84 equatorial radius. The min keeps rounding from passing
     * a value above 1 to asin.
     */
    private static double distance(TrackPoint a, TrackPoint b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2.0 * 6378137.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    private void drawArrow(Canvas canvas, PointF from, PointF to, Paint linePaint) {
        // Two strokes run back from the tip at ±30° to the direction of travel, each 8 × density
        // long.
        double angle = Math.atan2(to.y - from.y, to.x - from.x);
        float length = (float) (8.0 * density);
        Path head = new Path();
        head.moveTo(to.x, to.y);
        head.lineTo((float) (to.x - length * Math.cos(angle - Math.PI / 6)), (float) (to.y - length * Math.sin(angle - Math.PI / 6)));
        head.moveTo(to.x, to.y);
        head.lineTo((float) (to.x - length * Math.cos(angle + Math.PI / 6)), (float) (to.y - length * Math.sin(angle + Math.PI / 6)));
        canvas.drawPath(head, linePaint);
    }

    private void drawPoint(Canvas canvas, PointF p, int iconId, String label) {
        Bitmap icon = (icons != null) ? icons.getIconBitmap(iconId) : null;
        if (icon != null) {
            // The icon is drawn at half its pixel size times density, with its bottom centre on
            // the point. A 64-pixel icon at density 2 fills x-32…x+32 and y-64…y.
            float w = (float) (icon.getWidth() * density / 2.0);
            float h = (float) (icon.getHeight() * density / 2.0);
            canvas.drawBitmap(icon, null, new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y), null);
        } else {
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            dot.setColor(Color.RED);
            canvas.drawCircle(p.x, p.y, (float) (4.0 * density), dot);
        }
        // Empty labels are skipped as well as null ones.
        if (label != null && !label.equals("")) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.BLACK);
            text.setTextSize((float) (12.0 * density));
            canvas.drawText(label, (float) (p.x + 6.0 * density), p.y, text);
        }
    }

    // lines of latitude and longitude, about five across the shorter side
    private void drawGrid(Canvas canvas, LatLng center, Size size, int zoom) {
        // Degrees of longitude across the shorter side. At zoom 10 with a 1024-pixel side and
        // computeScale 1, this gives 360/1024 × 4 = 1.40625°.
        double spanDeg = 360.0 / Math.pow(2, zoom) * Math.min(size.getWidth(), size.getHeight()) / (256.0 * computeScale);
        double step = 1.0 / 3600.0;
        double[] steps = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600, 7200, 18000, 36000};
        // Takes the first step, in arc seconds, that gives at most five lines. For 1.40625°, 900″
        // gives 5.6 lines and 1800″ (0.5°) gives 2.8, so 0.5° is chosen. If no step fits, the last
        // one, 10°, stays.
        for (int i = 0; i < steps.length; i++) {
            step = steps[i] / 3600.0;
            if (spanDeg / step <= 5.0) break;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(160, 0, 0, 255));
        paint.setStrokeWidth((float) density);
        PointF topLeft = new PointF(0, 0);
        double halfLon = 360.0 / Math.pow(2, zoom) * size.getWidth() / (256.0 * computeScale) / 2.0;
        // Starting from the multiple of step just left of the visible edge puts each line on a
        // round value.
        for (double lon = Math.floor((center.longitude - halfLon) / step) * step; lon <= center.longitude + halfLon; lon += step) {
            PointF p = toPixel(center, size, zoom, center.latitude, lon);
            canvas.drawLine(p.x, topLeft.y, p.x, size.getHeight(), paint);
        }
        // halfLat is halfLon scaled by the aspect ratio; each line is still placed by toPixel.
        double halfLat = halfLon * size.getHeight() / (double) size.getWidth();
        for (double lat = Math.floor((center.latitude - halfLat) / step) * step; lat <= center.latitude + halfLat; lat += step) {
            PointF p = toPixel(center, size, zoom, lat, center.longitude);
            canvas.drawLine(topLeft.x, p.y, size.getWidth(), p.y, paint);
        }
    }

    private void drawScaleBar(Canvas canvas, LatLng center, Size size, int zoom) {
        // 156543.03392 is the Web Mercator ground size of one pixel at zoom 0 on the equator. It
        // is scaled by cos(latitude), halved per zoom level and divided by computeScale to give
        // metres per bitmap pixel.
        double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(center.latitude)) / Math.pow(2, zoom) / computeScale;
        double maxMeters = metersPerPixel * size.getWidth() / 4.0;
        double[] choices = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000};
        double meters = choices[0];
        // Picks the largest choice not over a quarter of the width. At 2 m per pixel and 1000
        // pixels wide that is 500 m, drawn 250 pixels long. If even 10 m is too long, 10 m stays.
        for (int i = 0; i < choices.length && choices[i] <= maxMeters; i++) meters = choices[i];
        float length = (float) (meters / metersPerPixel);
        float margin = (float) (16.0 * density);
        float y = size.getHeight() - margin;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth((float) (3.0 * density));
        canvas.drawLine(margin, y, margin + length, y, paint);
        paint.setTextSize((float) (14.0 * density));
        // 1000 m and more are printed in whole kilometres.
        String text = meters >= 1000 ? String.format(Locale.US, "%.0fkm", meters / 1000.0) : String.format(Locale.US, "%.0fm", meters);
        if (scale > 0) text += String.format(Locale.US, "  1:%d", scale);
        canvas.drawText(text, margin, y - (float) (6.0 * density), paint);
    }

    private void drawNorthArrow(Canvas canvas, Size size) {
        // The arrow sits 30 density-scaled pixels in from the right edge, with "N" printed under
        // it.
        float cx = (float) (size.getWidth() - 30.0 * density);
        float top = (float) (20.0 * density);
        float h = (float) (30.0 * density);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        Path arrow = new Path();
        arrow.moveTo(cx, top);
        arrow.lineTo(cx - h / 4, top + h);
        arrow.lineTo(cx, top + h * 0.75f);
        arrow.lineTo(cx + h / 4, top + h);
        arrow.close();
        canvas.drawPath(arrow, paint);
        paint.setTextSize((float) (14.0 * density));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("N", cx, top + h + (float) (16.0 * density), paint);
    }

    private void drawLogo(Canvas canvas, Size size) {
        if (logoView == null || logoView.getWidth() <= 0 || logoView.getHeight() <= 0) return;
        canvas.save();
        // Moves the canvas origin so the view's own (0,0) lands at the bottom-right. save and
        // restore undo the move.
        canvas.translate(size.getWidth() - logoView.getWidth(), size.getHeight() - logoView.getHeight());
        logoView.draw(canvas);
        canvas.restore();
    }
}
