/*
 * Keeps a saved list of tracked map points. For each point it draws a white line and a
 * type-colored line from the own position to the point, plus a label marker showing distance,
 * bearing and estimated travel time. addTarget, removeTarget and clearAll change the list and
 * write it to TargetLock.dat through save; the constructor reads it back with load. refresh is
 * called with each new own position: pruneInvalid first drops or re-indexes entries that no longer
 * match app.mapData, then refresh redraws the lines and calls updateTarget, which places the label
 * and paints it with createLabelBitmap. Marker and polyline handles live on each LockedTarget and
 * are cleared by removeMarkers, and no label can appear until setActivity has supplied the
 * activity.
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps at most 10 tracked targets. Each LockedTarget is keyed by mapIndex (-1 for
 * internal markers) and pointIndex, the point index within that map. typeId selects the color.
 */
public class TargetLockManager {
    /**
     * Width in dp of the type-colored line; refresh multiplies it by the display density.
     */
    private float outlineWidth; // 縁取り線
    private GeoCalculator gc;
    private UnitFormatter uf;

    /**
     * The last own position, heading and settings that refresh drew with. A call with exactly
     * equal values and nothing pruned returns early.
     */
    double lastLat;
    double lastLng;
    double lastAltitude;
    private boolean lastMapEnabled;
    private float lastHeading;
    private boolean lastInternalVisible;
    private boolean lastExternalVisible;

    /**
     * Set true in the constructor. When it is false, refresh stops after pruning.
     */
    private boolean enabled;
    SuperDemApplication app;
    /**
     * Tracked targets in the order they were added. Their list positions are the index arguments
     * of updateTarget, hideTarget and removeMarkers, and these shift when an entry is removed.
     */
    ArrayList<LockedTarget> targets; // 追尾中の全機体
    private float lineWidth; // 追尾ライン線
    /**
     * updateTarget reads the screen size through this activity. It is null until setActivity is
     * called, and while it is null no label is drawn.
     */
    MapsActivity mapActivity;

    /**
     * context must be the SuperDemApplication instance, or the cast throws. load() runs last, so
     * restored entries are appended to the empty list.
     */
    public TargetLockManager(Context context) {
        // 初期化
        mapActivity = null;
        app = (SuperDemApplication)context;
        targets = new ArrayList<>();
        // The white line is 4 dp and the colored line is 2 dp, so the colored line sits inside a
        // white border.
        lineWidth = 4; // DP
        outlineWidth = 2; // DP
        enabled = true; // 有効
        gc = new GeoCalculator();
        uf = UnitFormatter.getInstance();
        lastLat = 0.0;
        lastLng = 0.0;
        lastAltitude = 0.0;
        lastHeading = 0.0f;
        lastMapEnabled = true;
        lastInternalVisible = true;
        lastExternalVisible = true;
        // ファイルから復元
        load();
    }

    // 追尾リストに追加  True：OK False:NG
    boolean addTarget(int mapIndex, int ID) {
        // Ten is the cap. A full list returns false and writes nothing.
        if (targets.size() < 10) { // 追尾ターゲット追加
            // IDと種別チェック
            for (int i = 0; i < targets.size(); i++) { // 追尾リスト
                // An existing (mapIndex, pointIndex) pair counts as success. No duplicate is added
                // and the file is not rewritten.
                if (targets.get(i).mapIndex == mapIndex && targets.get(i).pointIndex == ID) {
                    // 既に登録済み
                    return true; // 登録成功
                }
            }
            // For internal waypoints the title is the waypoint name and the waypoint icon becomes
            // typeId. ID is expected to index an existing waypoint.
            if (mapIndex == -1) // 内部マップ
            {
                targets.add(new LockedTarget(mapIndex,
                        ID,
                        app.mapData.waypoints.get(ID).name,
                        app.mapData.waypoints.get(ID).icon,
                        app.mapData.waypoints.get(ID).latitude,
                        app.mapData.waypoints.get(ID).longitude,
                        app.mapData.waypoints.get(ID).altitude,// 高度
                        null,
                        null,
                        null, 0, 0, 0));
            } else // 外部マップ
            {
                // Track points are loaded only to copy one point and are released again at the
                // unload call. The title stored is the track's name, not the point's, and
                // pruneInvalid and findExternalMatch compare against that name.
                app.mapData.ensureLoaded(mapIndex);
                targets.add(new LockedTarget(mapIndex,
                        ID,
                        app.mapData.tracks.get(mapIndex).name,
                        app.mapData.tracks.get(mapIndex).points.get(ID).icon, // 種別ID
                        app.mapData.tracks.get(mapIndex).points.get(ID).latitude,
                        app.mapData.tracks.get(mapIndex).points.get(ID).longitude,
                        app.mapData.tracks.get(mapIndex).points.get(ID).altitude,// 高度
                        null,
                        null,
                        null, 0, 0, 0));
                app.mapData.unloadTrackPoints(mapIndex);
            }
            // 保存
            save();
            return true; // 登録成功
        } else {
            // 最大１０まで登録可能
            return false;
        }
    }

    // 現在のマップ内容に一致する追尾機体があるかを調べ、無ければ登録を解除する True：変更あり
    boolean pruneInvalid() {
        // changed becomes true for every entry that fails its quick check, whether a find method
        // re-indexed it or it was removed, so a re-index is also saved.
        boolean changed = false;
        // Walking from the end lets targets.remove(i) run without shifting entries that are still
        // to be visited.
        for (int i = targets.size() - 1; i >= 0; i--) { // 追尾リスト
            if (targets.get(i).mapIndex == -1) // 内部マップなら
            {
                // Quick check: the waypoint at the stored pointIndex must be visible and must have
                // the same name and exactly the same coordinates. If it fails, the whole waypoint
                // list is searched.
                if (targets.get(i).pointIndex < app.mapData.waypoints.size()) {
                    // 同じpointIndexのIDで確認
                    if (app.mapData.waypoints.get(targets.get(i).pointIndex).visible // 表示
                            && targets.get(i).title.equals(app.mapData.waypoints.get(targets.get(i).pointIndex).name) // タイトル
                            && targets.get(i).lat == app.mapData.waypoints.get(targets.get(i).pointIndex).latitude // 緯度
                            && targets.get(i).lng == app.mapData.waypoints.get(targets.get(i).pointIndex).longitude) // 経度
                    {
                        continue; // 変化なし
                    } else {
                        // 同じマップ種別中に同じ内容があるかを調べる
                        if (!findInternalMatch(i)) {
                            // 見つからなかったので登録を解除する
                            removeMarkers(i);
                            // Markers are removed before the entry, so its lines and label leave
                            // the map and are not left behind.
                            targets.remove(i);
                        }
                    }
                } else {
                    // 同じマップ種別中に同じ内容があるかを調べる
                    if (!findInternalMatch(i)) {
                        // 見つからなかったので登録を解除する
                        removeMarkers(i);
                        targets.remove(i);
                    }
                }
            } else {
                // For external maps only the visibility and title of the map at mapIndex are
                // checked. The point itself is not compared on this path.
                if (targets.get(i).mapIndex < app.mapData.tracks.size()) {
                    // 同じmapIndexのIDで確認
                    if (app.mapData.tracks.get(targets.get(i).mapIndex).visible // 表示
                            && targets.get(i).title.equals(app.mapData.tracks.get(targets.get(i).mapIndex).name)) { // タイトル
                        // 種別IDまでは求めない
                        continue;
                    } else {
                        // 同じマップ種別中に同じ内容があるかを調べる
                        if (!findExternalMatch(i)) {
                            // 見つからなかったので登録を解除する
                            removeMarkers(i);
                            targets.remove(i);
                        }
                    }
                } else {
                    // 同じマップ種別中に同じ内容があるかを調べる
                    if (!findExternalMatch(i)) {
                        // 見つからなかったので登録を解除する
                        removeMarkers(i);
                        targets.remove(i);
                    }
                }
            }
            changed = true;
        }
        // Saving only when something changed keeps refresh from rewriting the file on every call.
        if (changed) {
            save();
        }
        return changed;
    }

    // 空か True：空である
    boolean isEmpty() {
        return targets.size() == 0;
    }

    // ターゲットがあるか True：ある
    boolean containsTarget(int mapIndex, int ID) {
        // Linear search on the (mapIndex, pointIndex) pair, the same key that addTarget and
        // removeTarget use.
        for (int i = 0; i < targets.size(); i++) { // 追尾リスト
            if (targets.get(i).mapIndex == mapIndex && targets.get(i).pointIndex == ID) {
                return true;
            }
        }
        return false; // 無い
    }

    // ファイルから読み込み
    void load() {
        // ファイル参照を取得
        File file = FileNames.getFilesFile("TargetLock", "TargetLock.dat");

        // ファイルが存在するとき
        FileInputStream fis = null;
        // A missing or unreadable file leaves the list untouched, which means empty when called
        // from the constructor.
        try {
            fis = new FileInputStream(file);
        } catch (Exception e) {
            return;
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // The file holds an int version and an int count. Records have mapIndex, pointIndex, a
            // UTF title, lat, lng and altitude, plus an int typeId from version 101 on.
            // Versions below 100 are ignored.
            int ver = dis.readInt();
            // This early return still runs the finally block, so the stream is closed.
            if (ver < 100)  return; // 旧バージョン

            int size = dis.readInt();// 登録数
            for (int i = 0; i < size; i++) { // 全登録数
                // The defaults cover fields that older records lack. A version 100 record keeps
                // typeId 901001, and the map handles start null.
                LockedTarget mi = new LockedTarget(-1, 0, "", 901001, 0.0, 0.0, 0.0, null, null, null,0,0,0);

                mi.mapIndex = dis.readInt();
                mi.pointIndex = dis.readInt(); // 0～
                mi.title = dis.readUTF();// タイトル
                mi.lat = dis.readDouble(); // 対象座標
                mi.lng = dis.readDouble();
                mi.altitude = dis.readDouble(); // 高度
                if (ver >= 101) mi.typeId = dis.readInt();

                targets.add(mi); // 読み出し
            }
        } catch (Exception e) {
            // Records read before a truncated or corrupt read stay in the list; the rest are lost.
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    // ラベル画像を作成する
    Bitmap createLabelBitmap(int index) {
        // Draws three rows: distance, bearing and estimated time. It reads distance, bearing and
        // travelTime that updateTarget filled in. A new bitmap is made on every call.
        float dens = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        float txtSize = 14;
        txtSize *= dens;

        Paint paint = new Paint();
        SettingsStore.getInstance();
        // 色
        int TAG_COLOR = Color.argb(200, 255, 255, 255); // 白

        // 色
        int ZoomColor = app.iconProvider.typeColors[app.iconProvider.colorIndex(targets.get(index).typeId)];
        // 各フォント
        Typeface tf = Typeface.DEFAULT_BOLD;

        int tagw = 0; // タグ幅
        // Sizes scale with density. At density 2.0 the text is 28 px, tagw is 16 px and
        // lineSpacing is 20 px.
        tagw = (int) (8 * dens);

        int w, h;
        int lineSpacing = tagw + 4; // 行間

        // 新しい文字列
        String distanceText;
        // Below 1000 m the metre value is shown with no decimals. From 1000 m the km value goes
        // through convertDistance with one decimal, so 1500 m becomes 1.5 shown with the km unit.
        if (targets.get(index).distance < 1000) {
            distanceText = "距離" + String.format(Locale.US, "%.0f", uf.convertDistance(targets.get(index).distance, 1)) + uf.distanceUnit("m");
        } else {
            distanceText = "距離" + String.format(Locale.US, "%.1f", uf.convertDistance(targets.get(index).distance / 1000.0, 0)) + uf.distanceUnit("km");
        }

        String bearingText = "方位";
        // A negative bearing shows only the label with no number.
        if (targets.get(index).bearing >= 0) {
            bearingText = "方位" + String.format(Locale.US, "%d", (int)(targets.get(index).bearing)) + uf.distanceUnit("°");
        }
        String timeText;

        SimpleDateFormat timeFormatter;
        long elapsedTime = targets.get(index).travelTime;
        // A travelTime of 0 shows "-". UTC formatting makes the millisecond count read as a
        // duration rather than a clock time.
        if( elapsedTime != 0 ){
            // Example: 90,000 ms uses the minute pattern and reads 1分後; 3,700,000 ms uses the hour
            // pattern and reads 1時間01分後.
            if( elapsedTime < 1000*60 ){
                timeFormatter = new SimpleDateFormat("s'秒後'", Locale.US);
            }else if( elapsedTime < 1000*60*60 ){
                timeFormatter = new SimpleDateFormat("m'分後'", Locale.US);
            }else{
                timeFormatter = new SimpleDateFormat("H'時間'mm'分後'", Locale.US);
            }
            timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            // From 24 hours on, the day count is put in front and the hour field wraps. 90,000,000
            // ms (25 h) reads 1日1時間00分後.
            if( elapsedTime < 1000*60*60*24 ) {
                timeText = ""+timeFormatter.format(new Date(elapsedTime));
            }else{
                timeText = String.format(Locale.US, "%d日", (int)( elapsedTime/(1000*60*60*24) )) + timeFormatter.format(new Date(elapsedTime));
            }
        }else{
            timeText = "-";
        }

        int ladjust = 0; // 最大幅

        // 各行の文字列サイズを取得する
        FileNames.Bounds distanceBounds;
        distanceBounds = FileNames.measureText(paint, distanceText, txtSize);
        // The label width is the widest of the three rows plus tagw. The row height is taken from
        // the distance text only.
        w = distanceBounds.width + tagw; // 幅
        if (w > 0) {
            ladjust = w;
        } else {
            ladjust = 0;
        }
        h = distanceBounds.height; // 高さ
        FileNames.Bounds bearingBounds = FileNames.measureText(paint, bearingText, txtSize);
        w = bearingBounds.width + tagw; // 幅
        if (ladjust < w) {
            ladjust = w;
        }
        FileNames.Bounds timeBounds = FileNames.measureText(paint, timeText, txtSize);
        w = timeBounds.width + tagw; // 幅
        if (ladjust < w) {
            ladjust = w;
        }

        // 全体の矩形
        RectF tagRect = new RectF();
        w = 0 + ladjust; // タグ
        h = h + lineSpacing;
        // Each of the three rows gets the distance text height plus lineSpacing. With 30 px text
        // and 20 px spacing the bitmap is 150 px tall.
        tagRect.set(0, 0, w, 3 * h);

        // イメージ作成
        Bitmap bit = Bitmap.createBitmap((int) tagRect.width(), // 横＿サイズ
                (int) tagRect.height(), // 縦＿サイズ
                Bitmap.Config.ARGB_8888 // 画像タイプ
        );

        // キャンパス準備
        Canvas canvas = new Canvas(bit);

        // 文字の中心位置
        float tcx = tagRect.width() / 2 - distanceBounds.width / 2.0f;
        float tcy = 0;
        if (distanceBounds.width > tagRect.width()) {
            tcx = 0; // 左寄せ
        }
        // タグ文字を描画
        {
            paint.setTypeface(tf);
            paint.setTextSize(txtSize);
            paint.setTextAlign(Paint.Align.LEFT); // 左寄せ

            paint.setAntiAlias(true);
            // Each row is drawn twice: first in translucent white with a 4 dp stroke as an
            // outline, then in the type color with no stroke on top. Swapping the order would hide
            // the color.
            paint.setColor(TAG_COLOR); // 文字縁取り白
            paint.setStyle(Paint.Style.FILL_AND_STROKE); // 文字のアウトライン太さ
            paint.setStrokeWidth(4 * dens); // 文字外接
            // The baseline sits one text height plus half of tagw below the top of the row.
            canvas.drawText(distanceText, // タイトル文字列
                    tcx, // X座標
                    tcy + distanceBounds.height + tagw / 2.0f, // Y座標
                    paint);

            paint.setStrokeWidth(0); // 外接線なし
            paint.setColor(ZoomColor); // 文字種別色
            canvas.drawText(distanceText, // タイトル文字列
                    tcx, // X座標
                    tcy + distanceBounds.height + tagw / 2.0f, // Y座標
                    paint);
        }

        // tcy advances by the row height plus lineSpacing, the same step used to size the bitmap.
        tcy += (distanceBounds.height + lineSpacing); // 行送り
        tcx = tagRect.width() / 2 - bearingBounds.width / 2.0f;
        if (distanceBounds.width > tagRect.width()) {
            tcx = 0; // 左寄せ
        }
        // タグ文字を描画
        {
            paint.setTypeface(tf);
            paint.setTextSize(txtSize);
            paint.setTextAlign(Paint.Align.LEFT); // 左寄せ

            paint.setAntiAlias(true);
            paint.setColor(TAG_COLOR); // 文字縁取り白
            paint.setStyle(Paint.Style.FILL_AND_STROKE); // 文字のアウトライン太さ
            paint.setStrokeWidth(4 * dens); // 文字外接
            canvas.drawText(bearingText, // タイトル文字列
                    tcx, // X座標
                    tcy + bearingBounds.height + tagw / 2.0f, // Y座標
                    paint);

            paint.setStrokeWidth(0); // 外接線なし
            paint.setColor(ZoomColor); // 文字種別色
            canvas.drawText(bearingText, // タイトル文字列
                    tcx, // X座標
                    tcy + bearingBounds.height + tagw / 2.0f, // Y座標
                    paint);
        }

        tcy += (bearingBounds.height + lineSpacing); // 行送り
        tcx = tagRect.width() / 2 - timeBounds.width / 2.0f;
        if (timeBounds.width > tagRect.width()) {
            tcx = 0; // 左寄せ
        }
        // タグ文字を描画
        {
            paint.setTypeface(tf);
            paint.setTextSize(txtSize);
            paint.setTextAlign(Paint.Align.LEFT); // 左寄せ

            paint.setAntiAlias(true);
            paint.setColor(TAG_COLOR); // 文字縁取り白
            paint.setStyle(Paint.Style.FILL_AND_STROKE); // 文字のアウトライン太さ
            paint.setStrokeWidth(4 * dens); // 文字外接
            canvas.drawText(timeText, // タイトル文字列
                    tcx, // X座標
                    tcy + timeBounds.height + tagw / 2.0f, // Y座標
                    paint);

            paint.setStrokeWidth(0); // 外接線なし
            paint.setColor(ZoomColor); // 文字種別色
            canvas.drawText(timeText, // タイトル文字列
                    tcx, // X座標
                    tcy + timeBounds.height + tagw / 2.0f, // Y座標
                    paint);
        }

        // A new bitmap is made on every call; updateTarget turns it into the marker icon.
        return bit;
    }

    // 全削除
    void clearAll() {
        // 全停止
        for (int i = targets.size() - 1; i >= 0; i--) { // 追尾ターゲット表示
            // Walking backwards keeps indices valid during removal. save then deletes the file
            // because the list is now empty.
            removeMarkers(i);
            targets.remove(i);
        }
        save();
    }

    // ターゲット削除
    void removeTarget(int mapIndex, int ID) {
        // IDと種別チェック
        for (int i = 0; i < targets.size(); i++) { // 追尾ターゲット表示
            // Only the first matching pair is removed, and the file is rewritten only when a match
            // is found.
            if (targets.get(i).mapIndex == mapIndex && targets.get(i).pointIndex == ID) {
                removeMarkers(i);
                targets.remove(i);
                save();
                break;
            }
        }
    }

    // 非表示
    void hideTarget(int index) {
        // Only the label marker is hidden. The lines stay, and the marker is kept so updateTarget
        // can show it again.
        if (index < targets.size()) {
            if (targets.get(index).marker != null) {
                targets.get(index).marker.setVisible(false);
            }
        }
    }

    // 削除
    void removeMarkers(int index) {
        // The polylines and the marker are taken off the map and their references cleared, so
        // refresh and updateTarget create new ones when the target is drawn again.
        if (index < targets.size()) {
            // An index at or past the end of the list does nothing.
            if (targets.get(index).whiteLine != null) {
                targets.get(index).whiteLine.remove();
                targets.get(index).whiteLine = null;
            }
            if (targets.get(index).colorLine != null) {
                targets.get(index).colorLine.remove();
                targets.get(index).colorLine = null;
            }
            if (targets.get(index).marker != null) {
                targets.get(index).marker.remove();
                targets.get(index).marker = null;
            }
        }
    }

    // 追尾リストを保存する
    void save() {
        // ファイル参照を取得
        File file = FileNames.getFilesFile("TargetLock", "TargetLock.dat");

        // フォルダがなければ作成
        FileNames.ensureFilesDir("TargetLock");

        // 登録が無いとき
        if (targets.size() == 0) {
            // ファイルを削除
            file.delete();
            // With no targets the file is deleted, so the next load finds nothing and starts with
            // an empty list.
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            // If the file cannot be opened, nothing is written.
            return;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);

        try { // ファイルにデータ書き込み
            // Version 101 adds typeId. The field order must match load.
            dos.writeInt(101); // バージョン

            // The count comes before the records so load knows how many to read.
            dos.writeInt(targets.size()); // 登録数
            for (int i = 0; i < targets.size(); i++) {
                // データ部
                dos.writeInt(targets.get(i).mapIndex); // 0～
                dos.writeInt(targets.get(i).pointIndex); // 0～

                dos.writeUTF(targets.get(i).title); // タイトル
                dos.writeDouble(targets.get(i).lat); // 対象座標
                dos.writeDouble(targets.get(i).lng);
                dos.writeDouble(targets.get(i).altitude);
                dos.writeInt(targets.get(i).typeId);
            }
        } catch (Exception e) {
        } finally {
            // Closing the DataOutputStream flushes the buffer and closes the file stream beneath
            // it.
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
    }

    // ターゲット内部マップから一致するものがあるかを調べる
    // 見つかった場合は、index更新
    boolean findInternalMatch(int index) {
        // Coordinates are compared with exact double equality. The first visible marker with the
        // same title and position wins, and its index replaces pointIndex.
        boolean found = false;
        for (int i = 0; i < app.mapData.waypoints.size(); i++) // 内部マップ
        {
            if (app.mapData.waypoints.get(i).visible // 表示
                    && targets.get(index).title.equals(app.mapData.waypoints.get(i).name) // タイトル
                    && targets.get(index).lat == app.mapData.waypoints.get(i).latitude // 緯度
                    && targets.get(index).lng == app.mapData.waypoints.get(i).longitude) // 経度
            {
                // Example: if a waypoint with the same name and position moved from index 3 to 5,
                // pointIndex becomes 5 and the target is kept.
                targets.get(index).pointIndex = i; // 最新のID更新
                found = true; // 見つかった
                break;
            }
        }
        return found;
    }

    // ターゲット外部マップから一致するものがあるかを調べる
    // 見つかった場合は、index更新
    boolean findExternalMatch(int index) {
        // Maps are matched by visibility and title, then points by exact lat and lng. The first
        // hit rewrites both mapIndex and pointIndex.
        boolean found = false;
        for (int i = 0; i < app.mapData.tracks.size(); i++) // 外部マップ
        {
            if (app.mapData.tracks.get(i).visible // 表示
                    && targets.get(index).title.equals(app.mapData.tracks.get(i).name)) // タイトル
            {
                // Points are loaded for each candidate map and released after it has been
                // searched, whether or not a match was found.
                app.mapData.ensureLoaded(i);
                for (int j = 0; j < app.mapData.tracks.get(i).points.size(); j++) {
                    if (targets.get(index).lat == app.mapData.tracks.get(i).points.get(j).latitude // 緯度
                            && targets.get(index).lng == app.mapData.tracks.get(i).points.get(j).longitude) { // 経度
                        targets.get(index).mapIndex = i; // 最新のID更新
                        targets.get(index).pointIndex = j; // 最新のID更新
                        found = true; // 見つかった
                        break;
                    }
                }
                app.mapData.unloadTrackPoints(i);
                // The search stops at the first map holding a matching point. Otherwise later maps
                // with the same title are tried.
                if (found) break;
            }
        }
        return found;
    }

    // マップの参照
    void setActivity(MapsActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    // ターゲットの更新
    void updateTarget(int index, double lat, double lng, double altitude) {
        // Returns with nothing changed when the map, activity or window manager is not ready. The
        // target keeps the distance, bearing and time from its last successful call.
        if (app == null) return;
        if (app.mapControl.googleMap == null) return;
        if (mapActivity == null) return;
        if (mapActivity.getWindowManager() == null) return;

        Projection map = app.mapControl.googleMap.getProjection();

        // 対象
        double targetLat = targets.get(index).lat;
        double targetLng = targets.get(index).lng;
        double targetAltitude = targets.get(index).altitude;
        double distance = 0;
        LatLng pos;
        Point ownPoint, targetPoint, labelPoint, screenSize;

        // 表示範囲で、位置修正
        // 自分
        pos = new LatLng(lat, lng);
        // Both positions are turned into screen pixels so the label can be placed on the line
        // between them.
        ownPoint = map.toScreenLocation(pos);
        // 対象
        pos = new LatLng(targetLat, targetLng);
        targetPoint = map.toScreenLocation(pos);
        // 画面範囲内の座標とする
        labelPoint = new Point(0,0);
        screenSize = new Point(0,0);
        mapActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        // dx and dy point from the target toward the own position, and distance is their length in
        // pixels.
        double dx = ownPoint.x - targetPoint.x;
        double dy = ownPoint.y - targetPoint.y;
        distance = Math.sqrt(dx * dx + dy * dy);
        if( distance == 0.0 ){ hideTarget(index); return; }
        // rad is twice the marker icon width in pixels. The label is hidden when the two points
        // are closer than 1.25 times rad.
        double rad = (app.iconProvider.markerIcon.getWidth()*2.0);
        if( distance < rad*1.25 ){ hideTarget(index); return; }
        // The label sits 0.8 times rad from the target, toward the own position. Example: icon
        // width 40 gives rad 80. With own point (500,500) and target (500,300), distance 200 is
        // above 100, so the label goes to (500,364).
        labelPoint.x = (int) ( targetPoint.x + dx * (rad*0.80) / distance);
        labelPoint.y = (int) ( targetPoint.y + (rad*0.80) * dy/distance);
        // A label point off the screen hides the marker. The distance, bearing and time below are
        // then not updated.
        if( labelPoint.x < 0 || labelPoint.y < 0 || labelPoint.x >= screenSize.x || labelPoint.y >= screenSize.y )
        {
            hideTarget(index);
            return; // 範囲外なら描画しない
        }

        // 距離更新
        targets.get(index).distance = gc.distanceByMethod(targetLat, targetLng, lat, lng, 2);

        // 方位更新
        targets.get(index).bearing = gc.bearing(targetLat, targetLng, lat, lng);

        // 時間更新
        targets.get(index).travelTime = app.mapData.estimateTravelTime(
                // 自機座標
                new TrackPoint(lat, lng, altitude, -9999.0, 0.0, 0L, -1, "", "","", -1, (byte)(0), ""),
                // 対象座標
                new TrackPoint(targetLat, targetLng, targetAltitude, -9999.0, 0.0, 0L, -1, "", "","", -1, (byte)(0), "")
        );

        // ３つ目のマーカーを更新
        if (targets.get(index).marker == null) // 未作成
        {
            // The label marker is made once per target and tagged with its mapIndex and pointIndex.
            // Later calls move it and repaint its bitmap.
            MarkerOptions opt = new MarkerOptions();
            // With the anchor at the centre, the middle of the label lands on labelPoint. zIndex
            // 230 keeps it above both lines.
            opt.position(map.fromScreenLocation(labelPoint));
            opt.title("");
            opt.snippet("");
            opt.icon(BitmapDescriptorFactory.fromBitmap(createLabelBitmap(index)));
            opt.anchor(0.5f, 0.5f);
            opt.rotation(0);
            opt.alpha(1.0f);
            opt.zIndex(230.0f);
            // タグ
            MarkerTag mt = new MarkerTag(20, targets.get(index).mapIndex, targets.get(index).pointIndex, false);
            // The tag records the target's mapIndex and pointIndex as they were when the marker
            // was created.
            Marker mk = app.mapControl.googleMap.addMarker(opt);
            mk.setTag(mt);
            targets.get(index).marker = mk;
        } else {
            // 位置設定
            targets.get(index).marker.setPosition(map.fromScreenLocation(labelPoint));
            // 見た目
            targets.get(index).marker.setIcon(BitmapDescriptorFactory.fromBitmap(createLabelBitmap(index)));
            // 表示
            targets.get(index).marker.setVisible(true);
        }

    }

    // ライン更新
    void refresh(double lat, double lng, double altitude, float heading, boolean forceRedraw) {
        // forceRedraw forces a redraw. pruneInvalid runs before the enabled check, so invalid targets are
        // dropped even when disabled.
        SettingsStore appSettings = SettingsStore.getInstance();
        float dens = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        int lineColor = Color.argb(229, 255, 255, 255); // 線：白半透明

        // pruneInvalid may remove entries, so the loop below sees the shortened list. Its result
        // also defeats the early-return check.
        boolean pruned = pruneInvalid();// 無効を削除

        if (!enabled) return; // 無効

        // With autoRotate off, the lines and labels of every target are removed, but the list and
        // the saved file are kept.
        boolean mapEnabled = appSettings.autoRotate;
        if (!mapEnabled) {
            // ターゲットの線削除
            for (int i = 0; i < targets.size(); i++) {
                removeMarkers(i);
            }
            return;
        }

        // Without a map object nothing is drawn and the cache fields stay as they were.
        if(app.mapControl.googleMap == null) return;

        // 初回以外で、変化が無いなら再計算は不要
        if (!forceRedraw) {
            // Comparisons are exact: any change in position, altitude, heading, autoRotate,
            // showAxes or showSky, or a pruned list, leads to a redraw.
            if (lat == lastLat && lng == lastLng && altitude == lastAltitude && heading == lastHeading && mapEnabled == lastMapEnabled && appSettings.showAxes == lastInternalVisible && appSettings.showSky == lastExternalVisible && !pruned) {
                return;
            }
        }

        // 保存
        lastLat = lat;
        lastLng = lng;
        lastAltitude = altitude;
        lastHeading = heading;
        lastMapEnabled = mapEnabled;
        lastInternalVisible = appSettings.showAxes;
        lastExternalVisible = appSettings.showSky;

        // すべてのターゲットを更新
        for (int i = 0; i < targets.size(); i++) {
            // showAxes controls internal targets (mapIndex -1) and showSky controls external ones.
            // A hidden group loses its lines and label, and they are created again once it is
            // shown.
            if (targets.get(i).mapIndex == -1 // 内部マップ
                    && appSettings.showAxes == false) {
                // ターゲットの線削除
                removeMarkers(i);
                continue;
            }
            if (targets.get(i).mapIndex != -1 // 外部マップ
                    && appSettings.showSky == false) {
                // ターゲットの線削除
                removeMarkers(i);
                continue;
            }

            // 1つ目のラインを更新
            if (targets.get(i).whiteLine == null) // 未作成
            {
                // The white line is at z 220 and the colored line at z 221 above it. The later
                // geodesic(false) call is the one that takes effect.
                PolylineOptions opt = new PolylineOptions();
                opt.add(new LatLng(lat, lng));
                opt.add(new LatLng(targets.get(i).lat, targets.get(i).lng));
                opt.width(lineWidth * dens);
                opt.color(lineColor);
                opt.clickable(false);
                opt.geodesic(true);
                opt.zIndex(220);
                opt.geodesic(false);
                targets.get(i).whiteLine = app.mapControl.googleMap.addPolyline(opt);
            } else {
                // Existing lines get new end points and are made visible again rather than being
                // created anew.
                List<LatLng> po = new ArrayList<>();
                po.add(new LatLng(lat, lng));
                po.add(new LatLng(targets.get(i).lat, targets.get(i).lng));
                targets.get(i).whiteLine.setPoints(po);
                targets.get(i).whiteLine.setVisible(true);
            }

            // ２つ目のラインを更新
            if (targets.get(i).colorLine == null) // 未作成
            {
                PolylineOptions opt = new PolylineOptions();
                opt.add(new LatLng(lat, lng));
                opt.add(new LatLng(targets.get(i).lat, targets.get(i).lng));
                opt.width(outlineWidth * dens);
                // The colored line uses the same type color as the label text.
                opt.color(app.iconProvider.typeColors[app.iconProvider.colorIndex(targets.get(i).typeId)]);
                opt.clickable(false);
                opt.geodesic(true);
                opt.zIndex(221);
                opt.geodesic(false);
                targets.get(i).colorLine = app.mapControl.googleMap.addPolyline(opt);
            } else {
                List<LatLng> po = new ArrayList<>();
                po.add(new LatLng(lat, lng));
                po.add(new LatLng(targets.get(i).lat, targets.get(i).lng));
                targets.get(i).colorLine.setPoints(po);
                targets.get(i).colorLine.setVisible(true);
            }

            // ３つ目のマーカーを更新
            updateTarget(i, lat, lng, altitude);
        }
    }
}
