/*
 * Lets the user draw freehand lines over a map with a finger and erase parts of them, keeping each
 * stroke both as screen points and as map coordinates. onTouchEvent builds the stroke in progress,
 * and onDraw paints it together with the finished strokes. Erasing splits strokes wherever a point
 * lies within the hit radius. Each touch-down saves a snapshot of the stroke list for undo, and
 * undo, redo and refreshProjection rebuild screen points from the stored coordinates through the
 * map projection. getPath exports the strokes as track points with their style.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GeoFeaturesDrawingView extends View {

    /**
     * Starts null and must be set before any touch or reprojection, because toLatLng, toLatLngs
     * and reproject reach the map projection through it.
     */
    SuperDemApplication app = null;
    GeoFeaturesDrawingButtons buttons = null;

    // デフォルトのスタイル
    FeatureStyle defaultStyle = new FeatureStyle(
            true,
            0,
            Color.argb(255, 255, 0, 0),
            Color.argb(255, 255, 0, 0),
            Color.argb(255, 255, 0, 0),
            Color.argb(255/5, 255, 0, 0),
            4.0f,
            2.0f,
            2.0f,
            100.0,
            null
    );

    // 現在の描画パス
    private SectionRecord currentPath = null;
    // 保存された線の集合
    private List<SectionRecord> paths = new ArrayList<>();
    // アンドウ、リドゥ用集合
    private List<ItemList> undoStack = new ArrayList<>();
    /**
     * Each entry holds a shallow copy of the stroke list plus the erasing flag, so the
     * SectionRecord objects are shared between the stacks and paths.
     */
    private List<ItemList> redoStack = new ArrayList<>();

    /**
     * This is compared after multiplying by density, so it is in pixels on any screen; at density
     * 2 the radius is 16 px.
     */
    private float hitRadius = 8f; // 消しゴムの当たり判定の半径(dp)

    /**
     * Together with paused this gives three modes: drawing when both are false, erasing, or
     * paused. pause, setErasing and resume always set both flags.
     */
    private boolean erasing = false;
    private boolean paused = false;

    // 線描画用Paint
    private Paint strokePaint = new Paint();

    // 線描画用Path
    private Path strokePath = new Path();

    /**
     * Holds pixels per dp and is set in the constructor; line widths and the eraser radius are
     * multiplied by it.
     */
    float density = 0;

    public GeoFeaturesDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDensity(context);
    }

    // ダッシュ線の間隔を変更する
    private float[] scaleDashIntervals(float[] dashIntervals, float width){
        // With fewer than two intervals, the input array is returned unchanged.
        float[] result = dashIntervals;
        if(dashIntervals != null && dashIntervals.length >= 2) {

            result = new float[dashIntervals.length];
            for(int i=0; i<dashIntervals.length; i++){
                result[i] = dashIntervals[i];
            }

            // 最小の値を求める
            float min = dashIntervals[0];
            for(int i=0; i<dashIntervals.length; i++){
                if(min >= dashIntervals[i]){
                    min = dashIntervals[i];
                }
            }
            // Scales every interval so that the smallest becomes half the stroke width. For
            // example, {2,4} at width 8 px gives c = 8/2/2 = 2 and the result {4,8}. A zero
            // minimum skips scaling to avoid dividing by zero and returns a plain copy.
            if(min != 0) {
                float c = width / 2 / min;
                for (int i = 0; i < dashIntervals.length; i++) {
                    result[i] = dashIntervals[i] * c;
                }
            }
        }

        // 変更した間隔を返す
        return result;
    }

    // Pathを作って線を描く
    private void drawStrokePath(Canvas canvas, SectionRecord sectionRecord) {
        //スタイルを設定する
        FeatureStyle useStyle = sectionRecord.style;

        // ダッシュ線のダッシュと空白をdensityに対応させる
        if (useStyle.dashArray != null && useStyle.dashArray.length >= 2) {
            // 線の間隔を変更する
            float[] scaledIntervals = scaleDashIntervals(useStyle.dashArray, useStyle.lineWidth*density);
            // ダッシュ線を設定する
            strokePaint.setPathEffect(new DashPathEffect(scaledIntervals, 0));
            // ダッシュの先端の形状を設定する
            if (scaledIntervals[0] <= scaledIntervals[1]) {
                // Round caps are used when the scaled dash is no longer than the gap, and butt
                // caps otherwise; the cap is restored to round after drawing.
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
            } else {
                strokePaint.setStrokeCap(Paint.Cap.BUTT);
            }
        }

        // 折れ線のパスを作る
        strokePath.reset();
        // The first point starts the path with moveTo and each later point adds a segment. A
        // stroke with one point yields only a moveTo.
        boolean firstPoint = true;
        // ストロークの線の太さを設定する
        strokePaint.setStrokeWidth(sectionRecord.style.lineWidth*density);
        // ストロークの線の色を設定する
        strokePaint.setColor(sectionRecord.style.lineColor);

        for (int i = 0; i < sectionRecord.points.size(); i++) {
            if (firstPoint == true) {
                strokePath.moveTo(sectionRecord.points.get(i).x, sectionRecord.points.get(i).y);
                firstPoint = false;
            } else {
                strokePath.lineTo(sectionRecord.points.get(i).x, sectionRecord.points.get(i).y);
            }
        }

        // パスを描く
        canvas.drawPath(strokePath, strokePaint);

        // ダッシュ線の設定を解除する
        if (useStyle.dashArray != null && useStyle.dashArray.length >= 2) {
            //ダッシュ線を解除する
            strokePaint.setPathEffect(null);
            // ダッシュの先端の形状を元に戻す
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }


    /**
     * 消しゴムの当たり判定付き除去
     */
    private void eraseAt(PointF point) {
        // Keeps each stroke's points outside the radius as runs; a point inside ends the current
        // run. A stroke touched in the middle becomes two records, and a stroke lying wholly
        // inside the radius disappears. The coordinates are recomputed from the screen points,
        // which are truncated to whole pixels.
        List<SectionRecord> newPaths = new ArrayList<>();
        for (SectionRecord SectionRecord : paths) {
            List<PointF> segment = new ArrayList<>();
            for (PointF pt : SectionRecord.points) {
                if (Math.hypot(pt.x - point.x, pt.y - point.y) > hitRadius*density) {
                    segment.add(pt);
                } else {
                    if (!segment.isEmpty()) {
                        // LatLng座標列も渡す
                        newPaths.add(new SectionRecord(segment, toLatLngs(segment), SectionRecord.style));
                        segment = new ArrayList<>();
                    }
                }
            }
            if (!segment.isEmpty()) {
                newPaths.add(new SectionRecord(segment, toLatLngs(segment), SectionRecord.style));
            }
        }
        // Replaces the list instead of editing it, so the shallow snapshots already on the undo
        // stack keep the old records.
        paths = newPaths;
        invalidate();
    }

    private void initDensity(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Called before each stroke or erase gesture and in clearAll. Any new action empties the redo
     * stack.
     */
    private void pushUndoState() {
        undoStack.add(new ItemList(new ArrayList<>(paths), erasing));
        redoStack.clear();
    }

    void clearAll() {
        paths.clear();
        currentPath = null;
        undoStack.clear();
        redoStack.clear();
        // Leaves one snapshot of the empty list, so an undo right after clearing still restores an
        // empty drawing.
        pushUndoState();
        invalidate();
    }

    LatLng toLatLng(PointF rec)
    {
        // The int casts drop the sub-pixel part before the projection converts the point to
        // latitude and longitude.
        Point pos = new Point((int)rec.x, (int)rec.y);
        return app.mapControl.map.getProjection().fromScreenLocation(pos);
    }

    List<LatLng> toLatLngs(List<PointF> recs)
    {
        List<LatLng> dest = new ArrayList<>();
        for(int i=0; i<recs.size(); i++) {
            Point pos = new Point((int)recs.get(i).x, (int)recs.get(i).y);
            dest.add(app.mapControl.map.getProjection().fromScreenLocation(pos));
        }
        return dest;
    }

    /**
     * Counts points across all strokes, not strokes; two strokes of 3 and 5 points give 8.
     */
    int getNumOfPath()
    {
        int sum = 0;
        for(int i=0; i<paths.size(); i++) {
            for(int j=0; j<paths.get(i).points.size(); j++) {
                sum++;
            }
        }
        return sum;
    }

    List<DrawnPath> getPath() {
        List<DrawnPath> outPaths = new ArrayList<DrawnPath>();

        for (int j = 0; j < paths.size(); j++) {

            DrawnPath path = new DrawnPath(new ArrayList<TrackPoint>(), paths.get(j).style);
            for (int i = 0; i < paths.get(j).latLngs.size(); i++) {

                // Only latitude and longitude are taken from the stroke; every other field keeps
                // the constructor value given here.
                TrackPoint point = new TrackPoint(-9999.0, -9999.0, 0.0, 0.0, 0.0, 0L, 0, "", "", "", -1, (byte) 0, "");
                point.latitude = paths.get(j).latLngs.get(i).latitude;
                point.longitude = paths.get(j).latLngs.get(i).longitude;

                path.points.add(point);
            }

            outPaths.add(path);
        }
        return outPaths;
    }

    boolean isErasing() { return erasing && !paused; }
    boolean isDrawing() { return !erasing && !paused; }
    boolean isPaused() { return !erasing && paused; }

    /**
     * Recomputes the screen points from the stored coordinates so that the strokes follow the map
     * after its view changes.
     */
    void refreshProjection()
    {
        paths = reproject(paths);
        invalidate();
    }

    void redo()
    {
        if (redoStack.isEmpty()) return;
        // Pops the latest redo entry, pushes the current strokes onto undo with that entry's
        // erasing flag, and then restores the entry's strokes reprojected for the current map view
        // along with its mode.
        ItemList next = redoStack.remove(redoStack.size() - 1);
        // 現在の状態を退避
        undoStack.add(new ItemList(new ArrayList<>(paths), next.erasing));
        paths = reproject(next.items);
        erasing = next.erasing;
        invalidate();
    }

    void pause()
    {
        erasing = false;
        paused = true;
    }

    void setErasing()
    {
        erasing = true;
        paused = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint is set up on every frame; drawStrokePath puts the cap back to round after a
        // dashed stroke.
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        for (SectionRecord sectionRecord : paths) {
            drawStrokePath(canvas, sectionRecord);
        }
        // The stroke in progress is drawn last, so it appears above the finished ones.
        if (currentPath != null) {
            drawStrokePath(canvas, currentPath);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        PointF pt = new PointF(x, y);
        // While paused the view does not consume touches.
        if(paused) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The snapshot is taken before any change, so undo returns to the state before
                // this gesture.
                pushUndoState();
                if (erasing) {
                    eraseAt(pt);
                } else {
                    List<PointF> points = new ArrayList<>();
                    points.add(pt);
                    List<LatLng> latLngs = new ArrayList<>();
                    latLngs.add(toLatLng(pt));
                    currentPath = new SectionRecord(points, latLngs, defaultStyle);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if(erasing == false){
                    // A move with no stroke started, for example after the mode changed
                    // mid-gesture, is ignored.
                    if(currentPath == null) return true;
                    currentPath.points.add(pt);
                    currentPath.latLngs.add(toLatLng(pt));
                }else{
                    eraseAt(pt);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if(erasing == false){
                    if(currentPath == null) return true;
                    currentPath.points.add(pt);
                    currentPath.latLngs.add(toLatLng(pt));
                    // Only on lift is the stroke moved into paths. The lift point is appended even
                    // if the last move had the same position.
                    paths.add(currentPath);
                    currentPath = null;
                }else{
                    eraseAt(pt);
                }
                invalidate();
                return true;
        }
        return true;
    }

    void resume()
    {
        erasing = false;
        paused = false;
    }

    void undo()
    {
        if (undoStack.isEmpty()) return;
        // Mirrors redo: the current strokes go to the redo stack, and the popped snapshot is
        // reprojected and becomes current along with its erasing mode.
        ItemList prev = undoStack.remove(undoStack.size() - 1);
        // 現在の状態を退避
        redoStack.add(new ItemList(new ArrayList<>(paths), prev.erasing));
        paths = reproject(prev.items);
        erasing = prev.erasing;
        invalidate();
    }

    List<SectionRecord> reproject(List<SectionRecord> src)
    {
        List<SectionRecord> dest = new ArrayList<>();
        for(int i=0; i<src.size(); i++){
            // Builds fresh records with new screen points and copied coordinates; the style object
            // is shared with the source record.
            SectionRecord record = new SectionRecord(new ArrayList<PointF>(), new ArrayList<LatLng>(),src.get(i).style);
            for(int j=0; j<src.get(i).latLngs.size(); j++){
                Point pos = app.mapControl.map.getProjection().toScreenLocation(src.get(i).latLngs.get(j));
                record.points.add(new PointF(pos.x, pos.y));
                record.latLngs.add(new LatLng(src.get(i).latLngs.get(j).latitude, src.get(i).latLngs.get(j).longitude));
            }
            dest.add(record);
        }
        return dest;
    }

}
