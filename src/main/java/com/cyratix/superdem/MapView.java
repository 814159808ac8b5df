/*
 * Manages a route drawn on a Google Map across three screens held in screenMode: the normal map, a
 * screen for creating and editing routes, and an elevation cross-section screen that samples DEM
 * tiles along the route. Route vertices live in points, profile samples in sectionPoints, and one
 * record per vertex in profileTrack. Entry methods such as beginSectionView, beginRouteEdit,
 * beginWaypointEdit and enterViewMode set up the shared bars and overlays borrowed from
 * MapsActivity, and endSession restores them. Map redraws go through drawRouteOnMap, which picks
 * the profile, normal or edit renderer. setListener must be called before any mode change, because
 * those methods call the listener without a null check.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.cyratix.superdem.FileNames.ExtendedMixedRecord;
import com.cyratix.superdem.FileNames.LatLon;
import com.cyratix.superdem.FileNames.DoublePair;
import com.cyratix.superdem.FileNames.QuadRecord;
import com.cyratix.superdem.FileNames.ValueTriple;
import com.cyratix.superdem.FileNames.MixedRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 地図ビュー管理クラス
public class MapView {

    /**
     * The three anchors are filled only by getPinIcon, getSelectedPinIcon and getCursorIcon, so
     * every marker builder calls the getter before it reads the matching anchor.
     */
    private LatLon pinAnchor;		// ピンの接点位置
    private LatLon pinAnchorAlt;		// 選択ピンの接点位置
    private LatLon cursorAnchor;		// カーソルの位置補正

    // リスナー
    private ProfileDataListener listener = null;

    MapsActivity activity = null;			// Activityクラス

    /**
     * Shared calculator for point-to-point distance and bearing, and for the equatorialRadius and
     * heightScale constants used in the earth-curvature height corrections.
     */
    GeoCalculator geoMath = new GeoCalculator();		// 緯度経度クラス

    MapControl mapControl = null;			// 地図の描画制御
    TrackStore routeStore = null;			// ルート作成クラス
    IconProvider iconLoader = null;			// アイコン
    SectionStore sectionStore = null;		// 断面記憶クラス
    ProfileStore profileStore = null;		// 見通しデータ管理クラス
    RoofCache roofCache = null;				// 屋根面データ処理
    /**
     * Appended as-is to the Directions request URL in directionsRequest; it stays an empty string
     * unless some caller assigns it.
     */
    String apiKey = "";						// apiKey

    private UnitFormatter unitFormatter = UnitFormatter.getInstance();		// 距離情報のメートル・フィート変換

    // ユーザー操作(通知・記録)
    UserActivity userActivity = null;

    View view = null;
    private MapStateHolder stateHolder = null;

    // 各種オーバーレイのリソース
    private WidgetAltView altView = null;
    private WidgetZoomUp zoomUpButton = null;
    private WidgetZoomDown zoomDownButton = null;
    private WidgetDesktopGPS desktopGpsButton = null;
    private WidgetDesktopTarget desktopTargetButton = null;
    private WidgetHistoryButton historyButton = null;
    private WidgetFullScreenButton fullScreenButton = null;
    private WidgetCross crossView = null;
    private WidgetScaleView scaleView = null;
    private WidgetPositionInfo positionInfo = null;
    private WidgetCompass compassView = null;
    private WidgetMapMux mapMux = null;
    private WidgetMapGroup mapGroup = null;
    private WidgetFeatureInfo featureInfo = null;
    private WidgetPlusButton plusButton = null;
    private SmartGraphView smartGraph = null;
    private SmartPhotoView smartPhoto = null;
    private SmartFeatureView featureView = null;
    private PlayPhotoListView playPhotoList = null;
    private MenuView menuView = null;
    private StatusBar statusBar = null;
    private MenuBottomBar menuBottomBar = null;
    MenuBar menuBar = null;
    private SectionButtons sectionButtons = null;

    /**
     * screenMode 2 together with viewMode 7 selects the cross-section line in drawRouteOnMap, and
     * the walking-route callback in addPointInternal discards its result once screenMode is back
     * to 0.
     */
    private int screenMode = 0;					// 表示画面 0 通常 1 編集 2 断面図
    private int fullScreen = 0;					// フル画面
    private double zoomFactor = 1.0;			// 断面図ズーム
    /**
     * viewMode 7 switches to geodesic sampling, keeps imported altitudes and enables the peak
     * analysis; 1 puts sectionView into info-only mode and hides its bottom bar; 2 and 3 pick
     * other bottom-bar layouts in enterViewMode.
     */
    int viewMode = 0;					// 表示モード
    /**
     * 0 means creating a route, where drawRouteOnMap uses drawNormalLine; 1 means editing an
     * existing track or waypoint, where it uses drawEditLine and where insertPoint and the edit
     * branch of removeLastPoint act.
     */
    private int editMode = 0;					// 編集操作
    int editIndex = 0;					// 編集処理インデックス
    /**
     * Index in points that the edit refers to; depending on editAction, a new point is inserted
     * before it, after it, or at it.
     */
    int editPosition = 0;				// 編集処理点
    /**
     * Index at which insertPoint placed the new point; removeLastPoint deletes it there and
     * commitEdit fills in its elevation.
     */
    private int dragIndex = 0;					// 追加した点のインデックス
    /**
     * 0 inserts after editPosition, 1 inserts before it, 2 replaces a moved track point and 3
     * replaces a moved waypoint. For 2 and 3 the old point is removed when editing begins, so the
     * new one goes into the gap.
     */
    int editAction = 0;					// 編集処理
    /**
     * Set once insertPoint has placed a point. insertPoint does nothing while it is set, and
     * removeLastPoint clears it, so an edit holds at most one pending point.
     */
    private boolean editDirty = false;			// 編集中のデータ

    /**
     * Camera and map-type values captured when an editing or section screen opens; endSession
     * hands savedMapType back to the listener.
     */
    private int savedZoom = 0;					// 表示ステータス保存
    private float savedRotation = 0.0F;
    private double savedTilt = 0.0;
    private double savedBearing = 0.0;
    private int savedMapType = 0;

    private BitmapDescriptor pinIcon = null;			// ピンアイコン
    private BitmapDescriptor selectedPinIcon = null;  // 選択ピン
    private BitmapDescriptor cursorIcon = null;  	// カーソルアイコン
    /**
     * Route vertices for the current screen. Altitude -9999.0 marks a vertex with no known height,
     * and flags 16 marks vertices filled in from a Directions result.
     */
    ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();	// ルートの点
    /**
     * Profile samples. As the code reads them, third and fourth are latitude and longitude, fifth
     * is the index of the route vertex the sample belongs to, sixth is the raw height and second
     * the displayed height, both in hundredths of a metre. first is the value the curvature
     * formulas treat as distance along the line.
     */
    ArrayList<MixedRecord> sectionPoints = new ArrayList<MixedRecord>();
    /**
     * One record per route vertex, appended by rebuildSectionPoints; only clearAll empties it.
     */
    ArrayList<MixedRecord> profileTrack = new ArrayList<MixedRecord>();
    /**
     * The bright lines are drawn wider, in white and one z-level lower under the coloured ones, so
     * each route appears with a light outline.
     */
    private Polyline linePoly = null;		// 描画ライン
    private Polyline linePolyBright = null;	// 描画ライン
    /**
     * Temporary segment from the last point to the camera target while a route is being created;
     * clearEditOverlays removes it and sets these fields to null.
     */
    private Polyline editPoly = null;		// 編集ライン
    private Polyline editPolyBright = null;	// 編集ライン
    private ArrayList<Marker> markers = new ArrayList<Marker>();		// マーカー
    private Marker dragMarker = null;		// 突起点マーカー
    /**
     * first below 0 means no obstruction was found; drawPeakMarker shows a cursor only when first
     * is 0 or more.
     */
    MixedRecord peakPoint = new MixedRecord(-9999.0, 0, 0.0, 0.0, 0, 0);		// 突起点
    /**
     * subMode 2 fills the gap between the last point and each new tap with a walking route from
     * the Directions service.
     */
    private int subMode = 0;	// サブモード
    int routeIndex = 0;		// 編集ルート
    /**
     * Undo state passed to and returned from routeStore.mergeEditedPoints when commitEdit is asked
     * to keep undo.
     */
    ArrayList<TrackPoint> previousRoute = new ArrayList<TrackPoint>();		// アンドゥルート

    SectionView sectionView = null;		// 断面コントロール
    private HorizontalScrollView sectionScroll = null;		// 断面コントロールのスクロール
    SectionBottomView sectionBottomView = null;	// 操作ボタン

    /**
     * Two address strings shown in the title when a Directions search fails.
     */
    private String[] geoAddresses = {"", ""};
    /**
     * Length of the last full route line, kept so the temporary segment to the camera target can
     * be added to it without measuring the whole route again.
     */
    private double totalLength = 0.0;				// 距離情報

    /**
     * DEM tile level chosen by beginSectionView; the building toggle reuses it to compute tile
     * coordinates for the same route.
     */
    private int elevationMode = 0;		// 地形収集解像度コード

    /**
     * Default route colour; beginRouteEdit swaps it for the inverted track colour, and endSession,
     * enterViewMode and the other entry methods reset it.
     */
    private int lineColor = Color.argb(255, 74, 115, 254);
    private int lineColorBright = Color.argb(255, 255, 255, 255);

    public MapView(MapsActivity activityClass,
                   MapControl mapClass,
                   TrackStore storeClass,
                   IconProvider iconClass,
                   SectionStore sectionClass,
                   ProfileStore profileClass,
                   MapStateHolder stateClass,
                   UserActivity userClass)
    {
        // Only stores references: the collaborators arrive as arguments, and every overlay, bar
        // and section view is an existing instance taken from the activity.
        activity = activityClass;
        mapControl = mapClass;		// 地図コントローラ
        routeStore = storeClass;	// ルート保存クラス
        iconLoader = iconClass;		// アイコンクラス

        sectionStore = sectionClass;		// 断面保存
        profileStore = profileClass;		// 見通しデータ管理

        userActivity = userClass;

        // 地図オーバーレイ
        altView = activityClass.altView;
        zoomUpButton = activityClass.zoomUpButton;
        zoomDownButton = activityClass.zoomDownButton;
        desktopGpsButton = activityClass.desktopGpsButton;
        desktopTargetButton = activityClass.desktopTargetButton;
        historyButton = activityClass.historyButton;
        fullScreenButton = activityClass.fullScreenButton;
        crossView = activityClass.crossView;
        scaleView = activityClass.scaleView;
        positionInfo = activityClass.positionInfo;
        compassView = activityClass.compassView;
        mapMux = activityClass.mapMux;
        mapGroup = activityClass.mapGroup;
        featureInfo = activityClass.featureInfo;
        plusButton = activityClass.plusButton;

        menuView = activityClass.menuView;
        statusBar = activityClass.statusBar;
        menuBottomBar = activityClass.menuBottomBar;
        menuBar = activityClass.menuBar;

        sectionButtons = activityClass.sectionButtons;
        sectionView = activityClass.sectionView;
        sectionScroll = activityClass.sectionScroll;
        sectionBottomView = activity.sectionBottomView;
        // sectionBottomView must be assigned before bindSectionListener, which registers its
        // button handler on that view.
        sectionView.bottomView = sectionBottomView;
        bindSectionListener();

        stateHolder = stateClass;
        smartGraph = activity.smartGraph;
        smartPhoto = activity.smartPhoto;
        featureView = activity.featureView;
        playPhotoList = activity.playPhotoList;

    }


    // 指定モードの終了
    void endSession()
    {
        // Returns from any editing or section screen to the normal map: it empties all route data,
        // hides the editing and section controls, and restores each overlay's visibility from
        // SettingsStore flags.
        SettingsStore settings = SettingsStore.getInstance();

        screenMode = 0;

        // The listener gets onCancel before the overlays and points are cleared.
        listener.onCancel();

        // 表示と編集のライン解除
        clearOverlays();
        // clearOverlays runs first because clearAll empties the markers list without removing
        // those markers from the map.
        clearAll();
        sectionPoints.clear();
        lineColor = Color.argb(255, 74, 115, 254);		// ラインデフォルトカラー

        // メニュー切換
        menuBottomBar.setVisibility(View.INVISIBLE);
        menuBar.setVisibility(View.INVISIBLE);
        menuView.setVisibility(View.VISIBLE);

        // 断面ビュー停止
        sectionBottomView.setVisible(false);
        sectionButtons.setButtonsEnabled(false);
        sectionButtons.setVisibility(View.INVISIBLE);
        sectionView.setVisibility(View.INVISIBLE);
        sectionScroll.setVisibility(View.INVISIBLE);
        altView.setEnableInfo(false);
        altView.invalidate();
        altView.forceLayout();

        // The navigation info panel is shown again while a point, track or route navigation runs.
        if(settings.debugLog || settings.verbose || settings.traceOn)
        {
            activity.infoPanel.setPanelVisible(true);
        }

        // 通常メニュー表示
        menuBottomBar.enableAllItems();
        menuBottomBar.setType(1001);

        // 通常表示に戻す
        crossView.setVisible(settings.useHighRes);
        altView.setVisible(settings.useTextures);
        positionInfo.setVisible(settings.useShadows);
        zoomDownButton.setButtonsVisible(settings.warnOnLow);
        zoomUpButton.setButtonsVisible(settings.warnOnLow);
        // unitSystem 2 hides both desktop buttons.
        desktopGpsButton.setButtonVisible(settings.unitSystem != 2);
        desktopTargetButton.applyVisibility(settings.unitSystem != 2);
        historyButton.applyVisibility(settings.dynamicLoad);
        fullScreenButton.applyVisibility(true);
        plusButton.applyVisibility(settings.showStatus);

        // Tells the listener that the set of visible overlays has changed; the editing and section
        // entry methods make the same call after hiding them.
        listener.onDataChanged();

        mapControl.setDistanceEnabled(true);		// 地図コントローラ有効化

        smartGraph.updatePanelVisibility(true);
        smartPhoto.updateTitleVisibility(true);
        featureView.setPanelShownState(true);
        // Hands back the map type saved when the screen was entered, because beginSectionView
        // passes 0 here.
        listener.onItemClicked(savedMapType);

        // lockView takes precedence over autoRotate; with neither set, the status bar returns to
        // normal mode.
        if(settings.lockView)
        {
            statusBar.setMode(statusBar.lockMode);
            statusBar.applyLock();
        }
        else if(settings.autoRotate)
        {
            statusBar.setMode(statusBar.rotateMode);
        }
        else
        {
            statusBar.setMode(statusBar.normalMode);
        }
        statusBar.setVisibility(View.VISIBLE);

        // コントロール解除
        mapControl.setZoomControlsEnabled(settings.showHints);
        // Reapplies the current map id with false as the second argument, which undoes the map
        // styling the section screen set up.
        mapControl.applyMapType(mapControl.mapId, false);

        // ユーザー動作を記録
        userActivity.record(activity);

    }

    // 地図データからの高度情報を現在の編集ラインに付加
    boolean computeElevations(final ResultCallback<Integer> callback) {

        // Tries to give each route point a DEM height, then saves the points as a new track.
        // Heights from tiles already loaded are written at once; for other tiles a fetch is
        // started and a follow-up task is queued with postDone. The save itself is handed to
        // demMap.postToMain, and the new track index goes to callback.
        final String name;

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy'/'MM'/'dd'-'HH':'mm", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());		// ローカルタイムゾーンを設定
        // The name is the current local time formatted as year/month/day-hour:minute, followed by
        // a Japanese suffix; Locale.US keeps the digits in ASCII.
        name = dateFormat.format(new Date()) + "に作成";

        if (points.size() > 0) {

            // 範囲内判定
            for (int lp = 0; lp < points.size(); lp++) {
                if (FileNames.isInJapan(points.get(lp).latitude, points.get(lp).longitude)) {
                    break;
                }
            }

            for (int lp = 0; lp < points.size(); lp++) {
                // Converts the point to tile coordinates at level 14; a negative component marks a
                // point outside the tile grid, and such points keep their altitude.
                final LatLon coord = FileNames.latLonToTile(points.get(lp).latitude, points.get(lp).longitude, 14);
                if (coord.lat >= 0.0 && coord.lon >= 0.0) {
                    Integer elevation = mapControl.demMap.getElevation(coord.lat, coord.lon, 14);
                    if (elevation != null) {
                        // Tile heights are integers in hundredths of a metre, so 12345 becomes an
                        // altitude of 123.45.
                        points.get(lp).altitude = elevation.intValue() / 100.0;
                    } else {

                        // DEM地図がなければ非同期読み込み指令
                        mapControl.demMap.fetchTile((int) coord.lat, (int) coord.lon, 14, null, null, null, null);
                        // Captured by index rather than by object, and the task checks the index
                        // against points.size() again, because the list may have shrunk before the
                        // task runs.
                        final int index = lp;
                        ValueProvider<Boolean> postProc = new ValueProvider<Boolean>() {
                            @Override
                            public Boolean get() {
                                Integer elevation = mapControl.demMap.getElevation(coord.lat, coord.lon, 14);
                                if (elevation != null && index < points.size()) {
                                    points.get(index).altitude = elevation.intValue() / 100.0;
                                }
                                return Boolean.TRUE;
                            }
                        };

                        mapControl.demMap.postDone(postProc);
                    }
                }
            }

            // 読み込み終了の待機処理
            ValueProvider<Boolean> copyDataTask = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {

                    // Passes 1 as the third argument, where computeElevationsSecond passes 0;
                    // otherwise the two methods do the same thing.
                    int newIndex = routeStore.createTrackFromPoints(points, name, 1, false);		// 新しいルートを作る

                    if (callback != null) {
                        callback.onResult(newIndex);		// 生成したインデックス
                    }

                    return Boolean.TRUE;
                }
            };

            mapControl.demMap.postToMain(copyDataTask);


        }
        // Returns true even when points is empty, in which case no track is created and callback
        // is never called.
        return true;
    }

    // 地図データからの高度情報を現在の編集ラインに付加
    boolean computeElevationsSecond(final ResultCallback<Integer> callback) {

        // Same flow as computeElevations, except that the new track is created with 0 as the third
        // argument.
        final String name;

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy'/'MM'/'dd'-'HH':'mm", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());        // ローカルタイムゾーンを設定
        name = dateFormat.format(new Date()) + "に作成";

        if (points.size() > 0) {

            // 範囲内判定
            for (int lp = 0; lp < points.size(); lp++) {
                if (FileNames.isInJapan(points.get(lp).latitude, points.get(lp).longitude)) {
                    break;
                }
            }

            for (int lp = 0; lp < points.size(); lp++) {
                final LatLon coord = FileNames.latLonToTile(points.get(lp).latitude, points.get(lp).longitude, 14);
                if (coord.lat >= 0.0 && coord.lon >= 0.0) {
                    Integer elevation = mapControl.demMap.getElevation(coord.lat, coord.lon, 14);
                    if (elevation != null) {
                        points.get(lp).altitude = elevation.intValue() / 100.0;
                    } else {

                        // DEM地図がなければ非同期読み込み指令
                        mapControl.demMap.fetchTile((int) coord.lat, (int) coord.lon, 14, null, null, null, null);
                        final int index = lp;
                        ValueProvider<Boolean> postProc = new ValueProvider<Boolean>() {
                            @Override
                            public Boolean get() {
                                Integer elevation = mapControl.demMap.getElevation(coord.lat, coord.lon, 14);
                                if (elevation != null && index < points.size()) {
                                    points.get(index).altitude = elevation.intValue() / 100.0;
                                }
                                return Boolean.TRUE;
                            }
                        };

                        mapControl.demMap.postDone(postProc);
                    }
                }
            }

            // 読み込み終了の待機処理
            ValueProvider<Boolean> copyDataTask = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {

                    // Called once the queued main-thread task runs; the index that
                    // createTrackFromPoints returns is passed on to callback.
                    int newIndex = routeStore.createTrackFromPoints(points, name, 0, false);        // 新しいルートを作る

                    if (callback != null) {
                        callback.onResult(newIndex);        // 生成したインデックス
                    }

                    return Boolean.TRUE;
                }
            };

            mapControl.demMap.postToMain(copyDataTask);


        }
        return true;
    }

    // 指定ルートから距離間隔による新規ルートを作成
    boolean computeDistanceElevations(final ResultCallback<Integer> callback) {

        // Builds a new track from a DEM profile of the route instead of copying its vertices. The
        // route length picks a tile level, the tiles under each vertex are fetched, and postProc
        // samples the profile and saves every sample as a track point. Returns false for an empty
        // route or when scaleBucket rejects the length.
        final String name;

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy'/'MM'/'dd'-'HH':'mm", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());		// ローカルタイムゾーンを設定
        name = dateFormat.format(new Date()) + "に作成";

        if(points.size() > 0) {

            final ArrayList<TrackPoint> routePoints = new ArrayList<TrackPoint>();
            ArrayList<QuadRecord> blockList = new ArrayList<QuadRecord>();
            GeoCalculator geoMath = new GeoCalculator();	// 距離計算クラス
            double dataLen = 0.0;			// 座標長さ
            final QuadRecord[] blocks;
            final int finalDataRes;			// 解像度

            for(int index = 0; index < points.size(); index++) {
                if(index > 0) {
                    // distanceByMethod with method 2 is summed over each consecutive pair, so
                    // three points give the lengths of two segments.
                    dataLen += geoMath.distanceByMethod(points.get(index).latitude, points.get(index).longitude,
                            points.get(index - 1).latitude, points.get(index - 1).longitude, 2);
                }
            }

            // 範囲内判定
            boolean inJapan = false;
            for (int lp = 0; lp < points.size(); lp++) {
                if (FileNames.isInJapan(points.get(lp).latitude, points.get(lp).longitude)) {
                    inJapan = true;
                    break;
                }
            }

            // The level depends on both the total length and whether any point lies in the area
            // tested by isInJapan; 99 means no level fits.
            finalDataRes = FileNames.scaleBucket(dataLen, inJapan);
            blockList.clear();
            if(finalDataRes == 99) {		// サイズ精度問題なら終了
                return false;
            }

            // ブロック番号を取得
            for(int index = 0; index < points.size(); index++) {
                LatLon coord = FileNames.latLonToTile(points.get(index).latitude, points.get(index).longitude,
                        finalDataRes);
                if(coord.lat >= 0.0 && coord.lon >= 0.0) {
                    // Each record holds the tile coordinates, the point's latitude and longitude,
                    // and its index in points; points outside the grid are skipped.
                    blockList.add(new QuadRecord(coord.lat, coord.lon,
                            points.get(index).latitude, points.get(index).longitude, index));
                }
            }

            blocks = blockList.toArray(new QuadRecord[blockList.size()]);		// 高度指定ポイント
            ValueProvider<Boolean> postProc = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    // Runs after fetchRoute has finished loading the blocks. Each sample becomes a
                    // track point with latitude from third, longitude from fourth and altitude
                    // from second divided by 100.
                    MixedRecord[] point = mapControl.demMap.sampleProfile(blocks, finalDataRes);
                    for(int lp = 0; lp < point.length; lp++) {
                        routePoints.add(new TrackPoint(point[lp].third, point[lp].fourth, point[lp].second / 100.0,
                                -9999.0, -9999.0, 0L, -1, "", "", "", -1,
                                (byte) 0, ""));
                    }

                    int newIndex = routeStore.createTrackFromPoints(routePoints, name, 0, false);		// 新しいルートを作る

                    if(callback != null) {
                        callback.onResult(newIndex);		// 生成したインデックス
                    }

                    return Boolean.TRUE;
                }
            };
            // The two null arguments mean no progress or per-tile callbacks; only postProc is
            // given.
            mapControl.demMap.fetchRoute(blocks, finalDataRes, null, null, postProc);
            return true;
        }
        // Reached only when points is empty.
        return false;
    }

    // 断面図モードを開始
    void beginSectionView(ArrayList<SectionPoint> newPoints) {

        // Opens the cross-section screen for newPoints, or for the current points when newPoints
        // is empty. It hides the normal overlays, sets up the menus for viewMode, picks a DEM
        // level from the route length, and either starts asynchronous loaders or samples the
        // profile at once.
        SettingsStore settings = SettingsStore.getInstance();		 // 設定

        // Registered again in case the handler was replaced since construction.
        bindSectionListener();

        screenMode = 2;		// 断面図モード
        // A building job still running for an earlier profile stops; the next job clears the flag.
        roofCache.setCancelled(true);

        // Saved so that endSession can hand this map type back to the listener.
        savedMapType = settings.getMapType();
        refreshMap();

        stateHolder.setActive(true);

        fullScreen = 0;
        zoomFactor = 1.0;

        menuBottomBar.enableAllItems();
        lineColor = Color.argb(255, 74, 115, 254);		// ラインカラー

        // With new points the menu and bottom bar depend only on whether viewMode is 7. Without
        // them, viewMode 0 and 7 get full menus, and other modes disable items 1 to 4.
        if(newPoints.size() > 0)
        {
            if(viewMode == 7) {
                menuBar.setTitle("");
                menuBar.setType(12);
                menuBar.setItem(0,
                        true, "もどる");
                menuBar.setItem(1,
                        true, "全画面");
                menuBar.setItem(2,
                        true, "拡大");
                menuBar.setItem(3,
                        true, "縮小");
                menuBar.setItem(4,
                        true, "比率");

                menuView.setVisibility(View.INVISIBLE);
                activity.infoPanel.setPanelVisible(false);

                menuBottomBar.setType(34);
            }
            else {
                menuBar.setTitle("");
                menuBar.setType(4);
                menuBar.setItem(0,
                        true, "もどる");
                menuBar.setItem(1,
                        true, "全画面");
                menuBar.setItem(2,
                        true, "拡大");
                menuBar.setItem(3,
                        true, "縮小");
                menuBar.setItem(4,
                        true, "比率");

                menuView.setVisibility(View.INVISIBLE);
                activity.infoPanel.setPanelVisible(false);

                menuBottomBar.setType(10);
            }
        }
        else if(viewMode == 0) {
            menuBar.setTitle("");
            menuBar.setType(0);
            menuBar.setItem(0,
                    true, "もどる");
            menuBar.setItem(1,
                    true, "全画面");
            menuBar.setItem(2,
                    true, "拡大");
            menuBar.setItem(3,
                    true, "縮小");
            menuBar.setItem(4,
                    true, "比率");

            menuBottomBar.setType(4);
        }
        else if(viewMode == 7) {

            menuBar.setTitle("");
            menuBar.setType(12);
            menuBar.setItem(0,
                    true, "もどる");
            menuBar.setItem(1,
                    true, "全画面");
            menuBar.setItem(2,
                    true, "拡大");
            menuBar.setItem(3,
                    true, "縮小");
            menuBar.setItem(4,
                    true, "比率");

            menuBottomBar.setType(35);
        }
        else {
            menuBar.setTitle("");
            menuBar.setType(0);
            menuBar.setItem(0,
                    true, "もどる");
            menuBar.setItem(1,
                    false, "");
            menuBar.setItem(2,
                    false, "");
            menuBar.setItem(3,
                    false, "");
            menuBar.setItem(4,
                    false, "");

            menuBottomBar.setType(5);
        }

        // オーバーレイを停止
        crossView.setVisible(false);
        altView.setVisible(false);
        positionInfo.setVisible(false);
        featureInfo.setInfoVisible(false);
        zoomUpButton.setButtonsVisible(false);
        zoomDownButton.setButtonsVisible(false);
        desktopGpsButton.setButtonVisible(false);
        desktopTargetButton.applyVisibility(false);
        historyButton.applyVisibility(false);
        fullScreenButton.applyVisibility(false);

        listener.onDataChanged();

        smartGraph.updatePanelVisibility(false);
        smartPhoto.updateTitleVisibility(false);
        featureView.setPanelShownState(false);
        playPhotoList.setShown(false);
        plusButton.applyVisibility(false);

        mapControl.setDistanceEnabled(false);	// 地図コントローラ無効化

        mapControl.setZoomControlsEnabled(true);

        menuBottomBar.setVisibility(View.VISIBLE);
        menuBar.setVisibility(View.VISIBLE);
        menuView.setVisibility(View.INVISIBLE);
        statusBar.setMode(statusBar.lockMode);
        statusBar.setVisibility(View.INVISIBLE);
        sectionButtons.setVisibility(View.INVISIBLE);
        sectionButtons.setButtonsEnabled(false);
        altView.setEnableInfo(false);

        menuBottomBar.setSectionColor(false);
        menuBottomBar.setMenuInfoText("");
        // Switches the listener to map type 0 for the section screen; endSession later passes
        // savedMapType instead.
        listener.onItemClicked(0);
        mapControl.setRotation(0.0);
        mapControl.removeHelperOverlay();		//影を消す
        // The bar stays busy until the profile is ready. The direct-sampling branch below clears
        // it; the loader branch leaves that to the loaders.
        menuBar.setBusy(true);

        sectionScroll.setVisibility(View.VISIBLE);
        // Must run before the ratio, scale and status setters so they apply to freshly reset
        // layout state.
        sectionView.resetState();		// ビューリサイズ

        sectionView.setRatioEnabled(true);
        sectionView.setSectionGraphRatio(-1);		// 地形と標高の比率(-1で自動)
        sectionView.setLimitOverFlag(false);
        sectionView.setPlayMode(false);
        sectionView.setSuspended(false);
        sectionView.setHideProfile(false);
        sectionView.setSectionViewScale(zoomFactor);
        sectionView.setSectionViewStatus(fullScreen);
        refreshSectionView();
        sectionView.setVisibility(View.VISIBLE);

        // In info-only mode, viewMode 1, the bottom controls stay hidden.
        if(viewMode == 1) {
            sectionBottomView.setVisible(false);
        }
        else {
            sectionBottomView.setVisible(true);
        }

        sectionBottomView.setPlayVisible(false);
        sectionBottomView.setBuildingVisible(false);

        // ルートを取り込む
        if(newPoints.size() > 0) {
            // Imported points replace the current route. Only viewMode 7 keeps the supplied
            // altitude; other modes store -9999.0 so heights come from the DEM.
            points.clear();
            for(int lp = 0; lp < newPoints.size(); lp++) {
                if(viewMode == 7) {
                    points.add(new TrackPoint(newPoints.get(lp).lat, newPoints.get(lp).lon,
                            newPoints.get(lp).alt, -9999.0, -9999.0, 0L, -1, "", "", "", -1,
                            newPoints.get(lp).flag, ""));
                }
                else {
                    points.add(new TrackPoint(newPoints.get(lp).lat, newPoints.get(lp).lon,
                            -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1,
                            newPoints.get(lp).flag, ""));
                }
            }

            refreshMap();
            // The camera jumps to the first point, and false is passed as the final argument.
            mapControl.moveCameraTo(points.get(0).latitude, points.get(0).longitude, false);
        }

        // 距離計算
        double dataLen = 0.0;			// 座標長さ
        for(int index = 0; index < points.size(); index++) {
            if(index > 0) {
                // This sum uses geoMath.distance, whereas computeDistanceElevations uses
                // distanceByMethod with method 2, so the two may choose different levels for the
                // same route.
                dataLen += geoMath.distance(points.get(index).latitude, points.get(index).longitude,
                        points.get(index - 1).latitude, points.get(index - 1).longitude);
            }
        }

        final ArrayList<QuadRecord> blockList = new ArrayList<QuadRecord>();			// 解像度レベル付きブロック記録

        // 範囲内判定
        boolean inJapan = false;
        for (int lp = 0; lp < points.size(); lp++) {
            if (FileNames.isInJapan(points.get(lp).latitude, points.get(lp).longitude)) {
                inJapan = true;
                break;
            }
        }

        // 解像度を決定
        int dataRes = FileNames.scaleBucket(dataLen, inJapan);
        boolean limitOver;
        // A route too long for any level is still drawn, but at level 8 and with the limit flag
        // shown in the view; limitOver also forces the direct-sampling branch below.
        if(dataRes == 99) {		// サイズ精度問題なら低解像度にする
            sectionView.setLimitOverFlag(true);
            limitOver = true;
            dataRes = 8;
        }
        else {
            limitOver = false;
        }

        // 解像度を保存
        elevationMode = dataRes;

        // ブロック番号を取得
        blockList.clear();
        for(int index = 0; index < points.size(); index++) {
            LatLon coord = FileNames.latLonToTile(points.get(index).latitude, points.get(index).longitude,
                    dataRes);
            if(coord.lat >= 0.0 && coord.lon >= 0.0) {
                // Tile coordinates use the chosen level, so the same route gives different block
                // numbers at different levels.
                blockList.add(new QuadRecord(coord.lat, coord.lon,
                        points.get(index).latitude, points.get(index).longitude, index));
            }
        }

        final QuadRecord[] blocks = blockList.toArray(new QuadRecord[blockList.size()]);		// 高度指定ポイント

        // Loaders are used unless settings.showLabels is set or the route is over the limit; in
        // those cases the profile is sampled directly from the already-available data.
        if(!settings.showLabels && !limitOver) {

            // 非同期で高度点を取得
            sectionView.setDownloading(true);
            sectionView.resetDownloadCounts();

            // progress and finish only update the download counters that sectionView shows while
            // tiles load.
            ValueProvider<Boolean> progress = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    sectionView.incrementDownloadTotal();
                    return Boolean.TRUE;
                }
            };
            ValueProvider<Boolean> finish = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    sectionView.incrementDownloadDone();
                    return Boolean.TRUE;
                }
            };

            // Emptied before the loader starts, because the loader receives this instance and the
            // sampled profile ends up in sectionPoints.
            sectionPoints.clear();
            if(viewMode == 7) {
                ProfileTrackLoader tracker = new ProfileTrackLoader(this, blocks, dataRes, settings, blockList);
                mapControl.demMap.fetchRouteGeodesic(blocks, dataRes, progress, finish, tracker);
            }
            else {
                MarkerTrackLoader tracker = new MarkerTrackLoader(this, blocks, dataRes, settings, blockList);
                mapControl.demMap.fetchRoute(blocks, dataRes, progress, finish, tracker);
            }

            // 途中経過を表示
            sectionView.setupData(sectionPoints);
            // Draws the empty or partly filled list straight away so the download counters are
            // visible while loading.
            sectionView.resetLayout();
            sectionView.requestRedraw();
            sectionView.invalidate();
            sectionView.setTouchedMarker(false);
        }
        else {
            // The view is first reset with the old list, then sampled below; the new data is
            // installed once sampling completes.
            sectionView.setupData(sectionPoints);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            sectionView.invalidate();
            sectionView.setTouchedMarker(false);

            if(viewMode == 7) {

                // viewMode 7 samples along geodesics, matching the geodesic line drawn by
                // drawNormalLine in that mode.
                MixedRecord[] point = mapControl.demMap.sampleProfileGeodesic(blocks, dataRes);
                sectionPoints.clear();
                for (int lp = 0; lp < point.length; lp++) {
                    sectionPoints.add(point[lp]);
                }

                // rebuildSectionPoints must run before computePeakPoint, which interpolates the
                // line of sight between the node heights in profileTrack.
                rebuildSectionPoints();
                computePeakPoint();		// 突起点解析

                // peakPoint is passed even when no obstruction was found, in which case its first
                // field is still -9999.0.
                sectionView.setMarkerInfo(true, peakPoint);
                sectionView.setDownloading(false);

                // プロファイルに転送
                sectionView.setupData(sectionPoints);
                sectionView.setupProfileTrack(profileTrack);
                sectionView.setMarker(0);
                sectionView.resetLayout();
                sectionView.requestRedraw();

                // Redraws the map, which in this mode draws the profile line and the peak marker.
                refreshMap();		// 地図に転送
            }
            else {
                MixedRecord[] point = mapControl.demMap.sampleProfile(blocks, dataRes);
                sectionPoints.clear();
                for (int lp = 0; lp < point.length; lp++) {
                    sectionPoints.add(point[lp]);
                }

                sectionView.setDownloading(false);

                sectionView.setupData(sectionPoints);
                sectionView.setMarker(0);
                sectionView.resetLayout();
                sectionView.requestRedraw();
            }

            // Centres the map on the first sample; notify is false.
            centerOnIndex(0, false);
            menuBar.setBusy(false);
        }
    }

    // 節目の点を抽出
    void rebuildSectionPoints() {
        // Copies the first sample of each route vertex, plus the very last sample, into
        // profileTrack. When the matching vertex has a known altitude, that altitude replaces the
        // sampled height. Records are appended without clearing, so profileTrack must be empty
        // beforehand.
        int pre = -1;						// 前回の節目
        int nodeIndex = 0;				// ノードインデックス
        for (int lp2 = 0; lp2 < sectionPoints.size(); lp2++) {

            if (pre != sectionPoints.get(lp2).fifth
                    || lp2 == sectionPoints.size() - 1) {
                profileTrack.add(new MixedRecord(sectionPoints.get(lp2).first,
                        sectionPoints.get(lp2).second,
                        sectionPoints.get(lp2).third, sectionPoints.get(lp2).fourth,
                        sectionPoints.get(lp2).fifth, sectionPoints.get(lp2).sixth));

                // 節目の高さをルートの点の高度に合わせる
                if (nodeIndex < points.size() && points.get(nodeIndex).altitude > -9999.0) {
                    // Both the displayed height (second) and the raw height (sixth) are set; an
                    // altitude of 152.3 becomes 15230.
                    profileTrack.get(profileTrack.size() - 1).second = (int) (points
                            .get(nodeIndex).altitude * 100.0);
                    profileTrack.get(profileTrack.size() - 1).sixth = (int) (points
                            .get(nodeIndex).altitude * 100.0);
                }
                // nodeIndex counts the vertices seen so far; the guard against points.size() skips
                // the altitude override for the extra record added at the final sample.
                nodeIndex++;
                pre = sectionPoints.get(lp2).fifth;
            }
        }
    }

    // ルート探索で点を追加
    void supplyPoint(double latitude, double longitude)
    {
        // Not forced, so in subMode 2 the point is reached by a walking route from the current
        // last point.
        TrackPoint keyPoint = new TrackPoint(latitude, longitude,
                -9999.0, -9999.0, -9999.0, 0L, -1,
                "", "", "", -1, (byte) 0, "");

        addPointInternal(keyPoint, false);

    }

    // カーソル移動の処理
    void touchIndex(int repeatIndex, boolean c) {
    }

    // カーソル移動の処理
    void centerOnIndex(int index, boolean c) {

        // Out-of-range indices are ignored; otherwise the map moves to that sample's position with
        // mode 0.
        if(index >= 0 && index < sectionPoints.size()) {
            moveCamera(sectionPoints.get(index).third,
                    sectionPoints.get(index).fourth,
                    0, c);
        }
    }

    // 移動処理
    void moveCamera(double latitude, double longitude, int mode,
                    boolean notify)
    {
        // マップ側に座標情報を渡す
        listener.onLocationChanged(latitude, longitude, mode, notify);
    }

    // 拡大(断面図)
    void zoomIn() {
        // Steps the profile zoom by 1 from 1 up to 10; at 10 the increment is undone, so the
        // factor stays 10.
        zoomFactor = (zoomFactor + 1.0);
        if(zoomFactor > 10.0) {
            zoomFactor -= 1.0;
        }
        sectionView.setSuspended(zoomFactor != 1.0);
        sectionView.setSectionViewScale(zoomFactor);
        sectionView.resetLayout();

        refreshSectionView();
    }

    // 縮小(断面図)
    void zoomOut() {
        // Steps down by 1 and clamps at 1.0, which also releases the suspended state set while
        // zoomed.
        zoomFactor = (zoomFactor - 1.0);
        if(zoomFactor < 1.0) {
            zoomFactor = 1.0;
        }
        sectionView.setSuspended(zoomFactor != 1.0);
        sectionView.setSectionViewScale(zoomFactor);
        sectionView.resetLayout();
        refreshSectionView();
    }

    // ズーム(断面図)
    public void zoomBy(double factor, double zoomFactor) {
        // The zoomFactor parameter shadows the field: the new value is factor times the passed-in
        // value, clamped to 1 to 10, while this.zoomFactor still holds the old value.
        zoomFactor *= factor;
        if(zoomFactor < 1.0) {
            zoomFactor = 1.0;
        }
        if(zoomFactor > 10.0) {
            zoomFactor = 10.0;
        }

        int x = sectionScroll.getScrollX();
        int y = sectionScroll.getScrollY();
        // Keeps the same relative horizontal position: at old 2.0 and new 3.0, a scroll of 400
        // becomes 600. The field is updated only after this ratio is taken.
        int afterX = (int)((double)x * zoomFactor / this.zoomFactor);
        this.zoomFactor = zoomFactor;

        sectionView.setSuspended(zoomFactor != 1.0);
        sectionView.setSectionViewScale(this.zoomFactor);
        sectionView.resetLayout();

        sectionScroll.scrollTo(afterX, y);

        refreshSectionView();
    }

    // 断面図ビューのリフレッシュ
    void refreshSectionView()
    {
        // invalidate and forceLayout mark both the profile and its scroll container for redrawing
        // and a new layout pass.
        sectionView.invalidate();
        sectionView.forceLayout();
        sectionScroll.forceLayout();
        sectionView.requestRedraw();

        // Moves the camera to its current centre with both flags false.
        mapControl.moveCamera(mapControl.centerLat, mapControl.centerLng, false, false);

        // The icon state shows whether full screen is off.
        sectionBottomView.setIconState(fullScreen == 0, true);
    }

    //////////////////
    // 以下編集モード用関数
    //////////////////

    void insertCoordinate(double latitude,
                 double longitude) {
        // Altitude -9999.0 and blank labels mark a plain tapped position.
        insertPoint(latitude, longitude, -9999.0, "", "", "", -1);
    }

    void insertPoint(double latitude,
                     double longitude,
                     double altitude,
                     String name,
                     String comment,
                     String description,
                     int iconType) {

        // Only one point can be placed per edit. Where the point goes depends on editAction and
        // editPosition, and a parallel list of segment indices is kept the same length as points.
        // The button and menu states then switch so that only undo and save are enabled.
        if (editMode == 1 && !editDirty) {
            TrackPoint keyPoint = new TrackPoint(latitude, longitude, altitude, -9999.0, -9999.0,
                    0L, -1, name, comment, description, iconType, (byte) 0, "");

            // 点ごとの付加情報を取得
            ArrayList<Integer> saved = new ArrayList<Integer>();
            // Fills saved with one segment index per point, or leaves it empty when the route has
            // no segments; an inserted entry copies a neighbour's index.
            routeStore.computeSegmentIndices(points, saved);
            boolean flag = (saved.size() != 0);

            // 編集処理
            if (editAction != 1) {
                if (editAction == 0) {		// 後ろに追加
                    // After editPosition: with 5 points and editPosition 2, the point goes to
                    // index 3; with editPosition 4, it is appended and dragIndex becomes 5.
                    if (editPosition >= 0 && editPosition < points.size() - 1) {
                        points.add(editPosition + 1, keyPoint);
                        if (flag) {
                            saved.add(editPosition + 1, saved.get(editPosition));
                        }
                        dragIndex = editPosition + 1;
                    } else if (editPosition == points.size() - 1) {
                        points.add(keyPoint);
                        if (flag) {
                            saved.add(saved.get(editPosition));
                        }
                        dragIndex = points.size() - 1;
                    }
                } else if (editAction == 2 || editAction == 3) {
                    // For a moved point, the new point fills the gap left when editing began,
                    // taking the segment of the point that now follows; editPosition equal to size
                    // appends at the end.
                    if (editPosition >= 0 && editPosition < points.size()) {
                        points.add(editPosition, keyPoint);
                        if (flag) {
                            saved.add(editPosition, saved.get(editPosition));
                        }
                        dragIndex = editPosition;
                    } else if (editPosition == points.size()) {
                        points.add(keyPoint);
                        if (flag) {
                            saved.add(saved.get(editPosition - 1));
                        }
                        dragIndex = points.size() - 1;
                    }
                }
            } else {		// 前に挿入
                // Before editPosition; at the front the new point takes segment 0, otherwise it
                // takes the previous point's segment.
                if (editPosition >= 0 && editPosition < points.size()) {
                    points.add(editPosition, keyPoint);
                    if (flag) {
                        // Position 0 has no previous point, so segment 0 is used.
                        saved.add(editPosition, editPosition == 0 ? Integer.valueOf(0) : saved.get(editPosition - 1));
                    }
                    dragIndex = editPosition;
                }
            }

            // 付加情報を保存
            routeStore.markSegmentBoundaries(points, saved);

            // From here on, further insertions are refused until removeLastPoint removes this
            // point or the edit is committed.
            editDirty = true;
            menuBottomBar.setSectionColor(true);
            menuBottomBar.setItemEnabled(0, true);
            menuBottomBar.setItemEnabled(1, false);
            menuBottomBar.setItemEnabled(2, true);
            sectionButtons.setButtonEnabled(1, false);
            sectionButtons.setButtonEnabled(2, true);
            sectionButtons.setButtonEnabled(3, false);

            // After an insertion points is never empty, so the else branch only clears the
            // overlays defensively.
            if (points.size() > 0) {
                refreshMap();
            } else {
                clearOverlays();
                clearEditOverlays();
            }

            // 点数の表示
            String	countText = String.format(Locale.US, "%d", points.size())
                    + "個のポイント";
            menuBottomBar.setMenuInfoText(countText);
        }
    }

    void appendPointWithLabel(double latitude, double longitude,
                             double altitude, String name,
                             String comment, String description, int iconType)
    {
        TrackPoint keyPoint = new TrackPoint(latitude, longitude,
                altitude, -9999.0, -9999.0,
                0L, -1, name, comment,
                description, iconType, (byte) 0, "");
        addPointInternal(keyPoint, false);
    }


    /**
     * Forced, so the point is appended even in subMode 2, without a Directions request.
     */
    void addPointForced(double latitude, double longitude) {
        TrackPoint keyPoint = new TrackPoint(latitude, longitude, -9999.0, -9999.0,
                -9999.0, 0L, -1,
                "", "", "", -1, (byte) 0, "");
        addPointInternal(keyPoint, true);
    }

    /**
     * Forced variant of appendPointWithLabel that keeps the supplied altitude and labels.
     */
    void addPointWithLabelForced(double latitude,
                                double longitude, double altitude, String name,
                                String comment, String description, int iconType) {
        TrackPoint keyPoint = new TrackPoint(latitude, longitude, altitude, -9999.0, -9999.0,
                0L, -1, name, comment,
                description, iconType, (byte) 0, "");

        addPointInternal(keyPoint, true);
    }

    // 点を追加(サブモード2では経路検索で補完)
    void addPointInternal(final TrackPoint newPoint, boolean c) {
        // Appends directly when forced or outside subMode 2. In subMode 2, with at least one point
        // already present, it asks for a walking route from the last point to newPoint first. With
        // no points yet, the final branch appends directly as well.
        if(c || subMode != 2) {
            points.add(newPoint);
            if(points.size() > 0) {
                refreshMap();
            } else {
                clearOverlays();
                clearEditOverlays();
            }

            // 点数の表示
            String	countText = String.format(Locale.US, "%d", points.size())
                    + "個のポイント";
            menuBottomBar.setMenuInfoText(countText);

        } else if(points.size() > 0) {			// ルート補完モード
            // The three section buttons stay disabled until the Directions reply has been handled
            // on the main thread.
            sectionButtons.setButtonEnabled(1, false);
            sectionButtons.setButtonEnabled(2, false);
            sectionButtons.setButtonEnabled(3, false);

            ResultCallback<ArrayList<TrackPoint>> directionsRequestCallback = new ResultCallback<ArrayList<TrackPoint>>() {
                @Override
                public void onResult(ArrayList<TrackPoint> routePoints) {

                    // A reply that arrives after endSession has set screenMode to 0 is dropped.
                    if (screenMode != 0) {
                        if(routePoints != null && routePoints.size() > 1) {		// 経路の点を追加
                            // Every route point except the last is added, because newPoint itself
                            // closes the route. Each added point keeps the flags 16 that the
                            // Directions parser set.
                            for (int lp2 = 0; lp2 < routePoints.size() - 1; lp2++) {
                                points.add(new TrackPoint(routePoints.get(lp2).latitude,
                                        routePoints.get(lp2).longitude,
                                        -9999.0, -9999.0, -9999.0, 0L, -1,
                                        "", "", "", -1,
                                        routePoints.get(lp2).flags, ""));
                            }
                        }

                        // 最後の点を追加
                        points.add(newPoint);

                        // newPoint is appended even when the search failed, in which case the
                        // route jumps straight from the last point to it.
                        final boolean failed = (routePoints == null);

                        // UI updates are posted to the main looper, since Android views may only
                        // be changed on the main thread.
                        Handler mainLooper = new Handler(Looper.getMainLooper());
                        mainLooper.post(new Runnable() {
                            @Override
                            public void run() {
                                if(failed) {
                                    String b = "経路の検索ができませんでした " + geoAddresses[0] + " " + geoAddresses[1];
                                    listener.onTitleChanged(b);
                                }


                                if(points.size() > 0) {
                                    refreshMap();
                                } else {
                                    clearOverlays();
                                    clearEditOverlays();
                                }

                                // 点数の表示
                                String	countText = String.format(Locale.US, "%d",
                                        points.size()) + "個のポイント";
                                menuBottomBar.setMenuInfoText(countText);


                                sectionButtons.setButtonEnabled(1, true);
                                sectionButtons.setButtonEnabled(2, true);
                                sectionButtons.setButtonEnabled(3, true);
                            }
                        });

                    }

                }
            };

            // The current last point is the origin, and newPoint is not yet in the list at this
            // moment.
            directionsRequest(points.get(points.size() - 1), newPoint, directionsRequestCallback);
        } else {
            points.add(newPoint);
            if(points.size() > 0) {
                refreshMap();
            } else {
                clearOverlays();
                clearEditOverlays();
            }

            // 点数の表示
            String	countText = String.format(Locale.US, "%d", points.size())
                    + "個のポイント";
            menuBottomBar.setMenuInfoText(countText);
        }

    }

    // 経路リクエスト(徒歩)
    void directionsRequest(TrackPoint from, TrackPoint to, ResultCallback<ArrayList<TrackPoint>> callback)
    {
        ArrayList<TrackPoint> c = new ArrayList<TrackPoint>();
        Locale locale = Locale.US;
        // Seven decimals with Locale.US give a dot as the decimal separator, as the Directions API
        // requires.
        String origin = "origin=" + String.format(locale, "%.7f", from.latitude) + ","
                + String.format(locale, "%.7f", from.longitude);
        String destination = "destination=" + String.format(locale, "%.7f", to.latitude) + ","
                + String.format(locale, "%.7f", to.longitude);
        String key = "key=" + apiKey;
        // Requests a walking route from the Google Directions JSON endpoint; the response is
        // handled by the listener from createDirectionsListener.
        String url = "https://maps.googleapis.com/maps/api/directions/json?" + origin + "&" + destination
                + "&mode=walking&" + key;
        HttpGetTask task = new HttpGetTask();
        task.setCallback(createDirectionsListener(callback));
        task.execute(new String[]{url});
    }

    // 経路検索結果の受け取り
    private HttpGetTask.ResultCallback createDirectionsListener(final ResultCallback<ArrayList<TrackPoint>> callback) {
        // Turns the JSON response into track points, or into null when parsing fails, and hands
        // the result to callback.
        return new HttpGetTask.ResultCallback() {
            @Override
            public void onResult(String response) {
                ArrayList<LatLng> route = parseDirections(response);
                ArrayList<TrackPoint> routePoints = null;
                if (route != null) {
                    routePoints = new ArrayList<TrackPoint>();
                    for (int lp = 0; lp < route.size(); lp++) {
                        // Every point is tagged with flags 16. drawNormalLine skips markers for
                        // these points, and removeLastPoint deletes them together with the tap
                        // they led to.
                        routePoints.add(new TrackPoint(route.get(lp).latitude, route.get(lp).longitude, -9999.0, -9999.0, -9999.0,
                                0L, -1, "", "", "", -1, (byte) 16, ""));
                    }
                }
                if (callback != null) {
                    callback.onResult(routePoints);
                }
            }
        };
    }

    // 経路検索の応答から座標列を取り出す
    ArrayList<LatLng> parseDirections(String response) {
        // Returns null unless the response has exactly two geocoded waypoints with status OK, at
        // least one route, and at least one leg. In that case it joins the decoded polylines of
        // every step of every leg of the first route, in order.
        ArrayList<LatLng> list = new ArrayList<LatLng>();
        try {
            JSONObject object = new JSONObject(response);
            JSONArray waypoints;
            try {
                waypoints = object.getJSONArray("geocoded_waypoints");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // Exactly two waypoints are expected, since the request has only an origin and a
            // destination.
            if (waypoints.length() == 2) {
                JSONObject first = waypoints.getJSONObject(0);
                JSONObject second = waypoints.getJSONObject(1);
                String firstStatus = first.getString("geocoder_status");
                String secondStatus = second.getString("geocoder_status");
                if (firstStatus.equals("OK") && secondStatus.equals("OK")) {
                    JSONArray routes;
                    try {
                        routes = object.getJSONArray("routes");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                    if (routes.length() == 0) {
                        return null;
                    }
                    JSONArray legs;
                    try {
                        legs = routes.getJSONObject(0).getJSONArray("legs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                    // Legs and steps are joined in order, so the result runs from origin to
                    // destination.
                    if (legs.length() > 0) {
                        for (int lp = 0; lp < legs.length(); lp++) {
                            JSONArray steps;
                            try {
                                steps = legs.getJSONObject(lp).getJSONArray("steps");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return null;
                            }
                            for (int lp2 = 0; lp2 < steps.length(); lp2++) {
                                // A step without a polyline object raises a JSONException, which
                                // the outer catch turns into null.
                                List<LatLng> decoded = decodePolyline(steps.getJSONObject(lp2).getJSONObject("polyline")
                                        .getString("points"));
                                for (int lp3 = 0; lp3 < decoded.size(); lp3++) {
                                    list.add(new LatLng(decoded.get(lp3).latitude, decoded.get(lp3).longitude));
                                }
                            }
                        }
                        return list;
                    }
                    return null;
                }
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // エンコード済みポリライン文字列を座標列に変換
    private List<LatLng> decodePolyline(String encoded) {
        // Decodes Google's encoded polyline format. Each value is built from 5-bit chunks, with 63
        // subtracted from each character; a chunk of 32 or more means another chunk follows.
        // Values are deltas from the previous point, in units of 1e-5 degrees.
        List<LatLng> list = new ArrayList<LatLng>();
        int length = encoded.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < length) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // The low 5 bits are shifted into place, so the first chunk fills bits 0–4 and the
                // next fills bits 5–9.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            // The lowest bit holds the sign: a result of 6 gives +3, and 7 gives ~3, which is -4.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            result = 0;
            shift = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            // The running totals are scaled back, so 3512345 becomes 35.12345 degrees.
            list.add(new LatLng(lat / 100000.0, lng / 100000.0));
        }
        return list;
    }

    // モード変更
    void setViewMode(int newMode) {
        // sectionView switches to info-only mode exactly when the new mode is 1.
        viewMode = newMode;

        sectionView.setInfoOnlyMode(newMode == 1);
    }

    // サブモードを変更
    void setSubMode(int newMode) {
        // Takes effect on the next addPointInternal and enterViewMode; points already added are
        // not changed.
        subMode = newMode;
    }

    // マップの再描画
    void refreshMap() {
        // The -9999.0 pair means there is no cursor target, so only the full route is drawn.
        drawRouteOnMap(new DoublePair(-9999.0, -9999.0));
    }

    // ピンアイコンの拡大
    public Bitmap scaleIcon(Bitmap map)
    {
        // Scales to 45 density-independent pixels, for example 90 by 90 on a display with density
        // 2.0; false gives nearest-neighbour scaling.
        int size = (int)(AppContext.getInstance().getContext().getResources().getDisplayMetrics().density * 45.0F);
        return Bitmap.createScaledBitmap(map, size, size, false);
    }

    // ピンアイコン
    BitmapDescriptor getPinIcon() {

        // Created on first use and cached; pinAnchor is set in the same step, so callers must call
        // this before reading the anchor.
        if(pinIcon == null) {
            pinIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(iconLoader.getIconBitmap(800002)));
            pinAnchor = iconLoader.getIconAnchor(800002);
        }
        return pinIcon;
    }

    // 選択アイコン
    BitmapDescriptor getSelectedPinIcon() {

        if(selectedPinIcon == null) {
            selectedPinIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(iconLoader.getIconBitmap(800010)));
            pinAnchorAlt = iconLoader.getIconAnchor(800010);
        }

        return selectedPinIcon;
    }

    // カーソルアイコン
    BitmapDescriptor getCursorIcon() {
        if(cursorIcon == null) {
            cursorIcon = BitmapDescriptorFactory.fromBitmap(scaleIcon(iconLoader.getIconBitmap(800009)));
            cursorAnchor = iconLoader.getIconAnchor(800009);
        }
        return cursorIcon;
    }

    // 色の反転
    int invertColor(int color) {
        // Subtracts each channel from the largest of the three and keeps alpha. For example 74,
        // 115, 254 gives 180, 139, 0.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        int high = g > r ? g : r;
        if(b > high) {
            high = b;
        }

        r = high - r;
        g = high - g;
        b = high - b;
        return Color.argb(a, r, g, b);
    }

    // 現在の編集モードを入手
    int getEditMode() {
        return editMode;
    }

    // 表示画面を入手
    int getScreenMode() {
        return screenMode;
    }

    // 表示モードを入手
    int getViewMode() {
        return viewMode;
    }

    // 指定範囲内で指定座標に最も近い断面点を探す
    int findNearestSectionPoint(double latitude, double longitude, double lat1, double lon1, double lat2, double lon2) {
        // The two corner points are sorted into a box. Only samples inside the box count, and
        // among them the one closest to the given point is returned. Distance is measured in plain
        // degrees, mixing latitude and longitude. Returns -1 when no sample is inside.
        double maxLat;
        double minLat;
        if (lat1 < lat2) {
            maxLat = lat2;
            minLat = lat1;
        } else {
            maxLat = lat1;
            minLat = lat2;
        }
        double minLon;
        double maxLon;
        if (lon1 > lon2) {
            minLon = lon2;
            maxLon = lon1;
        } else {
            minLon = lon1;
            maxLon = lon2;
        }
        int found = -1;
        double nearest = 9999.0;
        for (int lp = 0; lp < sectionPoints.size(); lp++) {
            if (maxLat >= sectionPoints.get(lp).third && minLat <= sectionPoints.get(lp).third
                    && minLon <= sectionPoints.get(lp).fourth && maxLon >= sectionPoints.get(lp).fourth) {
                // A sample at offsets 0.003 and 0.004 degrees scores 0.005.
                double hypot = Math.hypot(Math.abs(sectionPoints.get(lp).third - latitude),
                        Math.abs(sectionPoints.get(lp).fourth - longitude));
                if (nearest > hypot) {
                    nearest = hypot;
                    found = lp;
                }
            }
        }
        return found;
    }

    // 建物データを読み込んで断面に表示
    void buildBuildings(ArrayList<QuadRecord> coords)
    {
        // Asks roofCache for roof heights along the current samples and shows them in the profile.
        // The callback may arrive off the main thread, so view updates are posted to the main
        // looper. In viewMode 7 the heights are curvature-corrected first.
        ResultCallback<ArrayList<ExtendedMixedRecord>> callback = new ResultCallback<ArrayList<ExtendedMixedRecord>>() {
            @Override
            public void onResult(final ArrayList<ExtendedMixedRecord> buildings) {

                Handler mainHandler;
                if(viewMode == 7) {
                    // Correction runs before posting, so the main thread only installs the
                    // finished list.
                    final ArrayList<ExtendedMixedRecord> finalBuildings = adjustElevations(buildings);
                    mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sectionView.setupBuildingData(finalBuildings);
                            sectionView.resetLayout();

                            refreshSectionView();

                        }
                    });

                } else {
                    mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sectionView.setupBuildingData(buildings);
                            sectionView.resetLayout();

                            refreshSectionView();
                        }
                    });
                }

            }
        };

        // The coords given are tile blocks for each route vertex at elevationMode, as built by
        // onBuildingClick.
        roofCache.computeRoofHeights(coords, sectionPoints, callback);
    }

    // 地球の曲率による高さ補正
    ArrayList<ExtendedMixedRecord> adjustElevations(ArrayList<ExtendedMixedRecord> coords)
    {
        // Returns new records and leaves the input unchanged. Each height in second, stored in
        // hundredths, is lowered by first squared over twice the equatorial radius, divided by
        // heightScale. A height of 15000 with a scaled drop of 7.8 m becomes 14220.
        ArrayList<ExtendedMixedRecord> b = new ArrayList<ExtendedMixedRecord>();

        for(int lp = 0; lp < coords.size(); lp++) {

            double curvatureDrop = (coords.get(lp).first
                    * coords.get(lp).first) / (this.geoMath.equatorialRadius * 2.0);
            double correctedHeight = (((double) (coords.get(lp).second) / 100.0) - curvatureDrop / this.geoMath.heightScale) * 100.0;
            b.add(new ExtendedMixedRecord(coords.get(lp).first, (int)correctedHeight, coords.get(lp).third,
            coords.get(lp).fourth, coords.get(lp).fifth, coords.get(lp).sixth, coords.get(lp).seventh));
        }
        return b;
    }

    // 編集ラインの作成(編集制御)
    void drawEditLine(GoogleMap map, DoublePair data) {
        // Draws the route being edited and the pending point at the camera target. It replaces
        // markers and linePoly and updates the distance text. Routes of 50 or more points draw
        // only the points within 25 of editPosition, and at most 50 markers are created.
        PolylineOptions newPolyline = new PolylineOptions();		// ポリライン
        ArrayList<Marker> newMarkers = new ArrayList<Marker>();		// 編集マーカー

        // カラーセット
        int color = lineColor;

        int c = 0;

        // ライン描画
        for(int lp = 0; lp < points.size(); lp++) {
            // For insert-before and moved points, the cursor position goes into the line just
            // before the point at editPosition, but only while nothing has been placed yet.
            if(editAction == 1 || editAction == 2 || editAction == 3) {		// 編集点の仮表示
                if(editPosition == lp) {
                    if(!editDirty) {
                        if(data.first != -9999.0) {
                            newPolyline.add(new LatLng(data.first, data.second));
                        }
                    }
                }
            }

            // 50点以上なら編集点の前後25点を処理
            if(points.size() < 50 || (lp >= editPosition - 25 && lp <= editPosition + 25)) {
                // With 120 points and editPosition 60, only points 35 to 85 are joined, so the
                // line and the distance text cover that window only.
                newPolyline.add(new LatLng(points
                        .get(lp).latitude, points.get(lp).longitude));
            }

            // The counter stops after 50 markers; in the 120-point example, points 35 to 84 get
            // markers and point 85 does not.
            if(c < 50) {	// 最大50マーカーを作る

                if(points.size() < 50 || (lp >= editPosition - 25 && lp <= editPosition + 25)) {

                    MarkerOptions marker = new MarkerOptions();				// 編集点マーカーの表示
                    marker.position(new LatLng(points.get(lp).latitude, points.get(lp).longitude));
                    marker.icon(getSelectedPinIcon());
                    marker.anchor((float) pinAnchorAlt.lat, (float) pinAnchorAlt.lon);
                    marker.alpha(0.9f);
                    marker.zIndex(310.0f);
                    // The tag records lp, the index of the point in points.
                    MarkerTag markerTag = new MarkerTag(4, lp, 0, false);
                    Marker iMark = map.addMarker(marker);
                    iMark.setTag(markerTag);
                    newMarkers.add(iMark);
                    ++c;
                }
            }

            // For insert-after, the cursor position goes into the line right after the point at
            // editPosition.
            if(editAction == 0) {
                if(editPosition == lp) {
                    if(!editDirty) {
                        if(data.first != -9999.0) {
                            newPolyline.add(new LatLng(data.first,
                                    data.second));
                        }
                    }
                }
            }
        }

        // 末尾の移動点の仮表示
        if(editAction == 2 || editAction == 3) {
            // A moved point whose gap is at the end of the route is shown after the last point.
            if(editPosition == points.size()) {
                if(!editDirty) {
                    if(data.first != -9999.0) {
                        newPolyline.add(new LatLng(data.first,
                                data.second));
                    }
                }
            }
        }

        // ラインの外見をセット
        float widthFactor = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        newPolyline.width(widthFactor * 4.0f);
        newPolyline.color(color);
        newPolyline.zIndex(300.0f);
        newPolyline.clickable(false);
        newPolyline.geodesic(false);
        // The new line is added to the map before the previous overlays are removed.
        Polyline line = map.addPolyline(newPolyline);

        // clearOverlays also removes linePolyBright, and this renderer adds no bright line, so
        // edit mode shows a single line.
        clearEditOverlays();
        clearOverlays();		// 両方クリア
        markers.clear();
        linePoly = null;

        // ラインを保持
        markers = newMarkers;
        linePoly = line;

        // Measures only the drawn line, which for long routes is the 51-point window around
        // editPosition.
        updateDistanceInfo(newPolyline, null);
    }

    // 距離と方位を表示
    void updateDistanceInfo(PolylineOptions a, PolylineOptions b)
    {
        // Builds the distance and bearing text for altView. Distance is the length of a, or
        // totalLength when a is null, plus the length of b. Bearing comes from the last segment of
        // a, or of b when a is null. At least one of a and b must be non-null.
        String c;
        double length;

        // 距離を計算
        if(a == null) {
            // Measuring a stores the new total, so later calls with a null a reuse it.
            length = totalLength;
        }
        else {
            List<LatLng> newPoints = a.getPoints();
            length = 0.0;
            for (int index = 0; index < newPoints.size(); index++) {
                if (index > 0) {
                    length += geoMath.distanceByMethod(newPoints.get(index).latitude, newPoints.get(index).longitude,
                            newPoints.get(index - 1).latitude, newPoints.get(index - 1).longitude, 2);
                }
            }
            totalLength = length;
        }

        // 追加区間
        if(b != null) {
            List<LatLng> newPoints = b.getPoints();
            for (int index = 0; index < newPoints.size(); index++) {
                if (index > 0) {
                    length += geoMath.distanceByMethod(newPoints.get(index).latitude, newPoints.get(index).longitude,
                            newPoints.get(index - 1).latitude, newPoints.get(index - 1).longitude, 2);
                }
            }
        }

        int unitType = unitFormatter.distanceSystem;
        // Metric output (unitType 0) stays in metres below 10000, with one decimal below 100: 57.3
        // becomes a one-decimal value and 2500 a whole number. Other unit systems switch to
        // kilometre units above 1000.
        if(length < ((unitType != 0) ? 1000.0 : 10000.0)) {
            c = ((unitType == 0) ? (length < 100.0 ? (
                    "距離 " + String.format(Locale.US, "%.1f",
                            unitFormatter.convertDistance(length, 1))) : ("距離 " + String.format(Locale.US, "%.0f",
                    unitFormatter.convertDistance(length, 1)))) :
                    ("距離 " + String.format(Locale.US, "%.0f",
                            unitFormatter.convertDistance(length, 1)))) + unitFormatter.distanceUnit("m");
        }
        else {
            // 12000 in metric reaches convertDistance as 12.0 and is printed with two decimals and
            // the km unit.
            c = "距離 " + String.format(Locale.US, "%.2f",
                    unitFormatter.convertDistance(length / 1000.0, 0)) + unitFormatter.distanceUnit("km");
        }

        // 方位を表示
        if(a == null) {
            // With a null a, the bearing is taken from the final two points of b, for example from
            // the temporary segment's end back to its start.
            List<LatLng> newPoints = b.getPoints();

            if (newPoints.size() >= 2) {
                double bearing = geoMath.bearing(newPoints.get(newPoints.size() - 1).latitude, newPoints.get(newPoints.size() - 1).longitude,
                        newPoints.get(newPoints.size() - 2).latitude, newPoints.get(newPoints.size() - 2).longitude);
                c = c + " 方位 " + String.format(Locale.US, "%.0f", bearing) + "°";
            }

        }
        else {
            List<LatLng> newPoints = a.getPoints();

            if (newPoints.size() >= 2) {
                double bearing = geoMath.bearing(newPoints.get(newPoints.size() - 1).latitude, newPoints.get(newPoints.size() - 1).longitude,
                        newPoints.get(newPoints.size() - 2).latitude, newPoints.get(newPoints.size() - 2).longitude);
                c = c + " 方位 " + String.format(Locale.US, "%.0f", bearing) + "°";
            }

        }

        altView.setInfo(c);
    }

    // ルートのラインを表示
    void drawNormalLine(GoogleMap map, DoublePair data)
    {
        // Draws the route under construction. Without a cursor target it redraws the whole line
        // and its markers and records totalLength. With a target it only redraws the temporary
        // segment from the last point to the target and keeps the existing route line.
        ArrayList<Marker> newMarkers = new ArrayList<Marker>();		// マーカー
        PolylineOptions newPolyline = new PolylineOptions();
        PolylineOptions newPolylineBright = new PolylineOptions();
        PolylineOptions newPolylineEx = new PolylineOptions();
        PolylineOptions newPolylineBrightEx = new PolylineOptions();

        // カラーセット
        int color = lineColor;

        final float widthFactor = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;

        // 地図表示範囲を取得
        VisibleRegion region = map.getProjection().getVisibleRegion();

        // A target is present whenever data does not hold the -9999.0 marker that refreshMap
        // passes.
        boolean hasTarget = data.first != -9999.0;

        if(!hasTarget) {
            int c = 0;				// マーカーカウンタ
            for (int lp = 0; lp < points.size(); lp++) {

                // Every point goes into both lines, whatever the marker limits below.
                newPolyline.add(new LatLng(points.get(lp).latitude, points.get(lp).longitude));
                newPolylineBright.add(new LatLng(points.get(lp).latitude, points.get(lp).longitude));

                // 最大5000マーカー、5000点以上なら表示範囲内のみ
                if(c < 5000 && (points.size() < 5000 || (points.get(lp).latitude >= region.nearRight.latitude
                        && points.get(lp).latitude <= region.farRight.latitude
                        && points.get(lp).longitude >= region.nearLeft.longitude
                        && points.get(lp).longitude <= region.nearRight.longitude))
                        && points.get(lp).flags != 16) {
                    // Markers are limited to 5000 and skip points filled in from a Directions
                    // result. A route of 5000 or more points gets markers only inside the visible
                    // region, whose latitude range runs from nearRight to farRight and longitude
                    // range from nearLeft to nearRight.
                    MarkerOptions marker = new MarkerOptions();
                    marker.position(new LatLng(points.get(lp).latitude, points.get(lp).longitude));
                    marker.icon(getPinIcon());
                    marker.anchor((float) pinAnchor.lat, (float) pinAnchor.lon);
                    marker.alpha(0.9f);
                    marker.zIndex(310.0f);
                    MarkerTag tag = new MarkerTag(4, lp, 0, false);
                    Marker m = map.addMarker(marker);
                    m.setTag(tag);
                    newMarkers.add(m);
                    ++c;
                }
            }

            if(data.first != -9999.0)
            {
                newPolyline.add(new LatLng(data.first, data.second));
                newPolylineBright.add(new LatLng(data.first, data.second));
            }

            // ラインの外見をセット
            newPolyline.width(widthFactor * 4.0f);
            newPolyline.color(color);
            newPolyline.zIndex(300.0f);
            newPolyline.clickable(false);
            if(viewMode == 7) {
                newPolyline.geodesic(true);
            }
            else {
                newPolyline.geodesic(false);
            }
            Polyline line = map.addPolyline(newPolyline);

            // The white line is 6 units wide at z 299 under the coloured line, which is 4 wide at
            // z 300, so a white border shows on each side.
            newPolylineBright.width(widthFactor * 6.0f);
            newPolylineBright.color(lineColorBright);
            newPolylineBright.zIndex(299.0f);
            newPolylineBright.clickable(false);
            if(viewMode == 7) {
                newPolylineBright.geodesic(true);
            }
            else {
                newPolylineBright.geodesic(false);
            }

            // The old markers and lines are removed after the new line has been added; the bright
            // line is added after the removal, so the old one cannot linger.
            clearOverlays();

            markers.clear();
            linePoly = null;

            // ラインを保持
            markers = newMarkers;
            linePoly = line;
            linePolyBright = map.addPolyline(newPolylineBright);
        }

        if(hasTarget) {

            // 最後の点から指定点までの仮ライン
            if(points.size() >= 1) {
                // Only the temporary segment is replaced; the main route line from the last full
                // redraw stays on the map.
                clearEditOverlays();
                int last = points.size() - 1;
                newPolylineEx.add(new LatLng(points.get(last).latitude, points.get(last).longitude));
                newPolylineEx.add(new LatLng(data.first, data.second));
                newPolylineEx.width(widthFactor * 4.0f);
                newPolylineEx.color(color);
                newPolylineEx.zIndex(300.0f);
                newPolylineEx.clickable(false);
                if(viewMode == 7) {
                    newPolylineEx.geodesic(true);
                }
                else {
                    newPolylineEx.geodesic(false);
                }
                editPoly = map.addPolyline(newPolylineEx);

                newPolylineBrightEx.add(new LatLng(points.get(last).latitude, points.get(last).longitude));
                newPolylineBrightEx.add(new LatLng(data.first, data.second));
                newPolylineBrightEx.width(widthFactor * 6.0f);
                newPolylineBrightEx.color(lineColorBright);
                newPolylineBrightEx.zIndex(299.0f);
                newPolylineBrightEx.clickable(false);
                if(viewMode == 7) {
                    newPolylineBrightEx.geodesic(true);
                }
                else {
                    newPolylineBrightEx.geodesic(false);
                }
                editPolyBright = map.addPolyline(newPolylineBrightEx);
            }
            // Adds the temporary segment to the stored totalLength, so the text includes the
            // distance to the cursor.
            updateDistanceInfo(null, newPolylineEx);
        }
        else {
            clearEditOverlays();
            // No target means no temporary segment, so any left from an earlier frame is removed.
            updateDistanceInfo(newPolyline, null);
        }
    }

    // 断面のラインを表示
    void drawInfoLine(GoogleMap map) {

        // Draws the sampled profile path for viewMode 7 with a marker at the first sample of each
        // route vertex. Markers are limited to 5000, and the visible-region filter applies when
        // points, not sectionPoints, has 5000 or more entries.
        ArrayList<Marker> newMarkers = new ArrayList<Marker>();		// マーカー
        PolylineOptions newPolyline = new PolylineOptions();
        PolylineOptions newPolylineBright = new PolylineOptions();

        // カラーセット
        int color = lineColor;

        // 地図表示範囲を取得
        VisibleRegion region = map.getProjection().getVisibleRegion();

        int lastNode = -1;			// 最終番号
        int c = 0;

        // ライン描画
        for(int lp = 0; lp < sectionPoints.size(); lp++) {

            // The line follows every sample, so it traces the geodesic path that the profile
            // sampled.
            newPolyline.add(new LatLng(sectionPoints
                    .get(lp).third,
                    sectionPoints.get(lp).fourth));
            newPolylineBright.add(new LatLng(sectionPoints
                    .get(lp).third,
                    sectionPoints.get(lp).fourth));

            // 節目ごとにマーカーを表示(最大5000)
            if(lastNode != sectionPoints.get(lp).fifth && c < 5000
                    && (points.size() < 5000 || (sectionPoints.get(lp).third >= region.nearRight.latitude
                    && sectionPoints.get(lp).third <= region.farRight.latitude
                    && sectionPoints.get(lp).fourth >= region.nearLeft.longitude
                    && sectionPoints.get(lp).fourth <= region.nearRight.longitude))) {

                // A marker is placed only when fifth changes, marking the start of each vertex's
                // run of samples.
                MarkerOptions marker = new MarkerOptions();
                marker.position(new LatLng(sectionPoints.get(lp).third, sectionPoints.get(lp).fourth));
                marker.icon(getPinIcon());
                marker.anchor((float) pinAnchor.lat, (float) pinAnchor.lon);
                marker.alpha(0.9f);
                marker.zIndex(310.0f);
                // Here lp indexes sectionPoints, not points as in the other renderers.
                MarkerTag tag = new MarkerTag(4, lp, 0, false);
                Marker m = map.addMarker(marker);
                m.setTag(tag);
                newMarkers.add(m);
                lastNode = sectionPoints.get(lp).fifth;
                ++c;
            }
        }

        final float widthFactor = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;

        // ラインの外見をセット
        newPolyline.width(4.0f * widthFactor);
        newPolyline.color(color);
        newPolyline.zIndex(300.0f);
        newPolyline.clickable(false);
        newPolyline.geodesic(false);
        Polyline line = map.addPolyline(newPolyline);

        newPolylineBright.width(widthFactor * 6.0f);
        newPolylineBright.color(lineColorBright);
        newPolylineBright.zIndex(299.0f);
        newPolylineBright.clickable(false);
        newPolylineBright.geodesic(false);

        clearEditOverlays();
        clearOverlays();
        markers.clear();
        linePoly = null;

        // ラインを保持
        markers = newMarkers;
        linePoly = line;
        linePolyBright = map.addPolyline(newPolylineBright);

        // Measures the sampled path, so the distance follows the geodesic samples rather than
        // straight segments between vertices.
        updateDistanceInfo(newPolyline, null);
    }

    // 突起点マーカーを表示
    void drawPeakMarker(GoogleMap map) {
        // Removes any earlier peak cursor first, then adds one at z 311, above every route marker,
        // if an obstruction was found.
        cancelDrag();
        // first of 0 or more means computePeakPoint found an obstruction; the reset value -9999.0
        // means it found none.
        if (peakPoint.first >= 0.0) {
            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(peakPoint.third, peakPoint.fourth));
            marker.icon(getCursorIcon());
            marker.anchor((float) cursorAnchor.lat, (float) cursorAnchor.lon);
            marker.alpha(0.7f);
            marker.zIndex(311.0f);
            MarkerTag tag = new MarkerTag(13, 0, 0, false);
            (dragMarker = map.addMarker(marker)).setTag(tag);
        }
    }

    // 突起点マーカーを消す
    void cancelDrag() {
        // The marker is removed from the map, but the field keeps its reference.
        if (dragMarker != null) {
            dragMarker.remove();
        }
    }

    void clearAll()
    {
        // Empties the route data and removes the two route lines, the peak cursor and the edit
        // lines. The markers list is emptied without removing its markers from the map, so callers
        // run clearOverlays first.
        points.clear();
        profileTrack.clear();
        markers.clear();
        if(linePoly != null) {
            linePoly.remove();
        }
        if(linePolyBright != null) {
            linePolyBright.remove();
        }
        if(dragMarker != null) {
            dragMarker.remove();
        }
        clearEditOverlays();
    }

    // ラインとマーカーを消す
    void clearOverlays() {

        // Removes markers and lines from the map but keeps the lists and references; renderers
        // then replace markers and linePoly.
        for(int lp = 0; lp < markers.size(); lp++) {
            markers.get(lp).remove();		// マーカー削除
        }

        if(linePoly != null) {
            linePoly.remove();
        }
        if(linePolyBright != null) {
            linePolyBright.remove();
        }
    }

    // 新規ルートで開始
    void resetView() {
        // Enters the creation screen with an empty route.
        enterViewMode(true);
    }

    // 編集ラインを消す
    void clearEditOverlays() {
        // Setting the fields to null makes a second call do nothing.
        if(editPoly != null) {
            editPoly.remove();
            editPoly = null;
        }
        if(editPolyBright != null) {
            editPolyBright.remove();
            editPolyBright = null;
        }
    }

    // ウェイポイント移動モードを開始
    void beginWaypointEdit(int newRouteIndex, Waypoint preservePoint, int mode)
    {
        // 設定値ロード
        SettingsStore settings = SettingsStore.getInstance();

        // Opens the screen for moving a single waypoint: the route holds the waypoint, which is
        // removed at once, so the map shows only the cursor. The next insertPoint appends the new
        // position, and commitEdit copies it into the stored waypoint at editIndex.
        zoomDownButton.setButtonsVisible(settings.warnOnLow);
        zoomUpButton.setButtonsVisible(settings.warnOnLow);
        desktopGpsButton.setButtonVisible(false);
        desktopTargetButton.applyVisibility(false);
        historyButton.applyVisibility(false);
        fullScreenButton.applyVisibility(false);
        listener.onDataChanged();
        featureInfo.setInfoVisible(false);
        smartGraph.updatePanelVisibility(false);
        smartPhoto.updateTitleVisibility(false);
        featureView.setPanelShownState(false);
        playPhotoList.setShown(false);
        plusButton.applyVisibility(false);
        mapControl.setDistanceEnabled(false);	// 地図コントローラ無効化

        // editAction 3 together with editPosition 0 makes insertPoint append at index 0, because
        // the list is empty by then.
        screenMode = 1;			// 編集モード
        editMode = 1;			// 編集処理開始
        editIndex = mode;
        editPosition = 0;		// 編集処理点
        dragIndex = 0;
        editAction = 3;
        editDirty = false;

        lineColor = Color.argb(255, 74, 115, 254);		// ラインカラー

        routeIndex = newRouteIndex;
        savedMapType = settings.getMapType();
        savedZoom = (int) mapControl.zoom;
        savedRotation = mapControl.map.getCameraPosition().bearing;
        savedTilt = mapControl.centerLat;
        savedBearing = mapControl.centerLng;

        // 編集ルートを作成
        points.clear();
        // The waypoint is copied in and then removed by the step below; the fields it carries are
        // not used afterwards.
        points.add(
                new TrackPoint(preservePoint.latitude,
                        preservePoint.longitude, preservePoint.altitude, preservePoint.heading,
                        -9999.0, preservePoint.time, -1, preservePoint.name,
                        preservePoint.reading, preservePoint.memo,
                        preservePoint.icon, (byte) 0, ""));

        // 移動点を削除
        if(editAction == 3) {
            // With editAction fixed at 3 and editPosition 0, this always empties the one-point
            // list.
            if(editPosition >= 0 && editPosition < points.size()) {
                points.remove(editPosition);
            }
        }

        listener.onDataChanged();

        // バーにタイトルとボタンを割り当て
        menuBar.setTitle("");
        menuBar.setType(13);
        menuBar.setItem(0, true, "もどる");
        menuBar.setItem(1, false, "");
        menuBar.setItem(2, false, "");
        menuBar.setItem(3, false, "");
        menuBar.setItem(4, false, "");

        activity.infoPanel.setPanelVisible(false);

        // ボトムビューを作成しセット
        menuBottomBar.enableAllItems();
        menuBottomBar.setSectionColor(true);

        if(editAction == 3) {
            menuBottomBar.setType(41);
            sectionButtons.setType(41);
        }

        // Item 0 stays disabled until a point has been placed; insertPoint and removeLastPoint
        // toggle items 0 to 2 together.
        menuBottomBar.setItemEnabled(0, false);
        menuBottomBar.setItemEnabled(1, true);
        menuBottomBar.setItemEnabled(2, false);

        menuBottomBar.setVisibility(View.VISIBLE);
        menuBar.setVisibility(View.VISIBLE);

        sectionButtons.setVisibility(View.VISIBLE);
        sectionButtons.setButtonsEnabled(true);
        sectionButtons.setMode(2);
        sectionButtons.setButtonEnabled(1, true);
        sectionButtons.setButtonEnabled(2, false);
        sectionButtons.setButtonEnabled(3, true);

        if(editAction == 3) {
            altView.setEnableInfo(false);
        }
        else
        {
            altView.setEnableInfo(true);
        }
        altView.invalidate();
        altView.forceLayout();

        statusBar.setMode(statusBar.lockMode);
        statusBar.setVisibility(View.INVISIBLE);
        menuView.setVisibility(View.INVISIBLE);

        // カーソル位置にラインを描画
        GoogleMap googleMap = mapControl.googleMap;
        // Draws the cursor line at the camera centre straight away; without a map nothing is drawn
        // until the next refresh.
        if(googleMap != null) {
            CameraPosition position = googleMap.getCameraPosition();
            drawRouteOnMap(new DoublePair(position.target.latitude, position.target.longitude));
        }

    }

    // ルート編集モードを開始
    void beginRouteEdit(int newRouteIndex, ArrayList<TrackPoint> preservePoints, int mode, int position, int action) {
        // 設定値ロード
        SettingsStore settings = SettingsStore.getInstance();

        // Opens the editor for track mode, copying its points and placing the edit at position.
        // The line colour is the inverted track colour with alpha 254, read from routeStore.tracks
        // at mode, which editIndex also holds. For a moved point (action 2), the point at position
        // is removed so the next insertPoint fills the gap.
        zoomDownButton.setButtonsVisible(settings.warnOnLow);
        zoomUpButton.setButtonsVisible(settings.warnOnLow);
        desktopGpsButton.setButtonVisible(false);
        desktopTargetButton.applyVisibility(false);
        historyButton.applyVisibility(false);
        fullScreenButton.applyVisibility(false);
        listener.onDataChanged();
        smartGraph.updatePanelVisibility(false);
        smartPhoto.updateTitleVisibility(false);
        featureView.setPanelShownState(false);
        playPhotoList.setShown(false);
        featureInfo.setInfoVisible(false);
        plusButton.applyVisibility(false);
        mapControl.setDistanceEnabled(false);	// 地図コントローラ無効化

        // Editing mode makes drawRouteOnMap use drawEditLine.
        screenMode = 1;			// 編集モード
        editMode = 1;			// 編集処理開始

        editIndex = mode;
        editPosition = position;		// 編集処理点
        dragIndex = 0;
        editAction = action;
        editDirty = false;

        // ルートの色を反転してラインカラーにする
        lineColor = invertColor(Color.argb(254, routeStore.tracks.get(mode).red & 0xff,
                routeStore.tracks.get(editIndex).green & 0xff, routeStore.tracks.get(editIndex).blue & 0xff));

        routeIndex = newRouteIndex;
        savedMapType = settings.getMapType();
        savedZoom = (int) mapControl.zoom;
        savedRotation = mapControl.map.getCameraPosition().bearing;
        savedTilt = mapControl.centerLat;
        savedBearing = mapControl.centerLng;

        // 編集ルートを作成
        points.clear();
        // Copies every field, including flags and accuracy, so saving writes back the same
        // metadata.
        for(int lp = 0; lp < preservePoints.size(); lp++) {
            points.add(
                    new TrackPoint(preservePoints.get(lp).latitude,
                            preservePoints.get(lp).longitude, preservePoints.get(lp).altitude,
                            preservePoints.get(lp).heading, preservePoints.get(lp).speed,
                            preservePoints.get(lp).time, preservePoints.get(lp).accuracy,
                            preservePoints.get(lp).name, preservePoints.get(lp).reading,
                            preservePoints.get(lp).memo, preservePoints.get(lp).icon,
                            preservePoints.get(lp).flags, preservePoints.get(lp).comment));
        }

        // 移動点を削除
        if(editAction == 2) {
            // Only moving a point removes it; inserting keeps every point.
            if(editPosition >= 0 && editPosition < points.size()) {
                points.remove(editPosition);
            }
        }

        listener.onDataChanged();
        featureInfo.setInfoVisible(false);

        // バーにタイトルとボタンを割り当て
        menuBar.setTitle("");
        menuBar.setType(13);
        menuBar.setItem(0,
                true, "もどる");
        menuBar.setItem(1,
                false, "");
        menuBar.setItem(2,
                false, "");
        menuBar.setItem(3,
                false, "");
        menuBar.setItem(4,
                false, "");

        menuView.setVisibility(View.INVISIBLE);
        activity.infoPanel.setPanelVisible(false);

        // ボトムビューを作成しセット
        menuBottomBar.enableAllItems();
        menuBottomBar.setSectionColor(true);
        int type;
        // Both bars get the same type: 27 for moving a point, 26 for inserting one.
        if(editAction == 2) {
            type = 27;
        }
        else {
            type = 26;
        }
        menuBottomBar.setType(type);
        sectionButtons.setType(type);
        menuBottomBar.setItemEnabled(0, false);
        menuBottomBar.setItemEnabled(1, true);
        menuBottomBar.setItemEnabled(2, false);

        menuBottomBar.setVisibility(View.VISIBLE);
        menuBar.setVisibility(View.VISIBLE);

        sectionButtons.setVisibility(View.VISIBLE);
        sectionButtons.setButtonsEnabled(true);
        sectionButtons.setMode(2);
        sectionButtons.setButtonEnabled(1, true);
        sectionButtons.setButtonEnabled(2, false);
        sectionButtons.setButtonEnabled(3, true);

        altView.setEnableInfo(true);
        altView.invalidate();
        altView.forceLayout();

        statusBar.setMode(statusBar.lockMode);
        statusBar.setVisibility(View.INVISIBLE);

        // カーソル位置にラインを描画
        GoogleMap googleMap = mapControl.googleMap;
        // Draws the edit line with the cursor at the camera centre straight away.
        if(googleMap != null) {
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            drawRouteOnMap(new DoublePair(cameraPosition.target.latitude, cameraPosition.target.longitude));
        }

    }

    // ルート作成モードを開始
    void enterViewMode(boolean clearPreviousRoute)
    {
        // Opens the creation screen; editMode 0 makes drawRouteOnMap use drawNormalLine. Unless
        // clearPreviousRoute is set, the current points stay and can be extended.
        SettingsStore settings = SettingsStore.getInstance();

        screenMode = 1;
        editMode = 0;		// 編集OFF

        savedMapType = settings.getMapType();
        savedZoom = (int) mapControl.zoom;
        savedRotation = mapControl.map.getCameraPosition().bearing;
        savedTilt = mapControl.centerLat;
        savedBearing = mapControl.centerLng;

        // ラインカラーを設定
        lineColor = Color.argb(255, 74, 115, 254);
        // resetView passes true; false keeps the current points.
        if(clearPreviousRoute) {
            points.clear();		// 新ルートを作る
        }

        listener.onDataChanged();

        smartGraph.updatePanelVisibility(false);
        smartPhoto.updateTitleVisibility(false);
        featureView.setPanelShownState(false);
        playPhotoList.setShown(false);
        featureInfo.setInfoVisible(false);
        plusButton.applyVisibility(false);
        desktopGpsButton.setButtonVisible(false);
        desktopTargetButton.applyVisibility(false);

        menuBar.setTitle("");
        menuBar.setType(0);
        menuBar.setItem(0,
                true, "もどる");
        menuBar.setItem(1,
                false, "");
        menuBar.setItem(2,
                false, "");
        menuBar.setItem(3,
                false, "");
        menuBar.setItem(4,
                false, "");

        menuView.setVisibility(View.INVISIBLE);
        activity.infoPanel.setPanelVisible(false);

        // ボトムビューを作成しセット
        menuBottomBar.enableAllItems();
        menuBottomBar.setSectionColor(true);

        // viewMode 2 and 3 have their own bar types. For other modes, subMode 2 gets a separate
        // type except in viewMode 7.
        if(viewMode == 2) {
            int type;
            if(subMode == 2) {
                type = 48;
            }
            else {
                type = 11;
            }
            menuBottomBar.setType(type);
            sectionButtons.setType(type);
        }
        else if(viewMode == 3) {
            menuBottomBar.setType(23);
            sectionButtons.setType(23);
        }
        else if(viewMode == 7 || subMode != 2) {
            menuBottomBar.setType(3);
            sectionButtons.setType(3);
        }
        else
        {
            menuBottomBar.setType(49);
            sectionButtons.setType(49);
        }

        menuBottomBar.setVisibility(View.VISIBLE);
        menuBar.setVisibility(View.VISIBLE);

        sectionButtons.setVisibility(View.VISIBLE);
        sectionButtons.setButtonsEnabled(true);
        // The section buttons use a separate mode in subMode 2.
        if(subMode == 2) {
            sectionButtons.setMode(4);
        }
        else
        {
            sectionButtons.setMode(1);
        }

        sectionButtons.setButtonEnabled(1, true);
        sectionButtons.setButtonEnabled(2, true);
        sectionButtons.setButtonEnabled(3, true);

        altView.setEnableInfo(true);
        altView.invalidate();
        altView.forceLayout();

        statusBar.setMode(statusBar.lockMode);
        statusBar.setVisibility(View.INVISIBLE);

    }

    // 点数を取得
    int getPointCount() {
        return points.size();
    }

    // 最後の点(編集中は追加した点)を取り消す
    void removeLastPoint() {
        // In editing mode it removes only the placed point at dragIndex, and only while one is
        // pending. Otherwise it removes the last point and, in subMode 2, the run of
        // Directions-filled points before it. For example A, r1, r2, B with r1 and r2 flagged 16
        // leaves only A.
        if (editMode == 1) {
            if (editDirty && points.size() > dragIndex) {
                points.remove(dragIndex);
                editDirty = false;
                menuBottomBar.setSectionColor(true);
                menuBottomBar.setItemEnabled(0, false);
                menuBottomBar.setItemEnabled(1, true);
                menuBottomBar.setItemEnabled(2, false);
                sectionButtons.setButtonEnabled(1, true);
                sectionButtons.setButtonEnabled(2, false);
                sectionButtons.setButtonEnabled(3, true);
            }
        } else {
            if (points.size() > 0) {
                points.remove(points.size() - 1);
            }
            // 経路検索で補完した点もまとめて取り消す
            if (subMode == 2 && points.size() > 0) {
                // Stops at the first point not flagged 16, so only the fill belonging to the
                // removed tap is taken away.
                for (int lp = points.size() - 1; lp >= 0 && points.get(lp).flags == 16; lp--) {
                    points.remove(lp);
                }
            }
        }
        // Redraws after either branch, also when nothing was removed.
        if (points.size() > 0) {
            refreshMap();
        } else {
            clearOverlays();
            clearEditOverlays();
        }
        String countText = String.format(Locale.US, "%d", points.size())
                + "個のポイント";
        menuBottomBar.setMenuInfoText(countText);
    }

    // 編集結果を保存
    void commitEdit(final boolean withUndo, final ResultCallback<Integer> callback) {
        // Writes the edit back. It first fills the placed point's altitude from the DEM, fetching
        // the tile if needed. The save is handed to demMap.postToMain and reports editIndex to
        // callback. editAction 3 replaces a waypoint; otherwise the track at editIndex is updated.
        if (editMode == 1) {
            if (dragIndex >= 0 && dragIndex < points.size()) {
                final LatLon coord = FileNames.latLonToTile(points.get(dragIndex).latitude, points.get(dragIndex).longitude, 14);
                if (coord.lat >= 0.0 && coord.lon >= 0.0) {
                    Integer elevation = mapControl.demMap.getElevation(coord.lat, coord.lon, 14);
                    if (elevation != null) {
                        points.get(dragIndex).altitude = elevation.intValue() / 100.0;
                    } else {
                        final int index = dragIndex;
                        // The follow-up task reads the height again after the fetch and checks the
                        // index against points.size().
                        mapControl.demMap.fetchTile((int) coord.lat, (int) coord.lon, 14, null, null, null, null);
                        ValueProvider<Boolean> postProc = new ValueProvider<Boolean>() {
                            @Override
                            public Boolean get() {
                                Integer elevation = mapControl.demMap.getElevation(coord.lat, coord.lon, 14);
                                if (elevation != null && index < points.size()) {
                                    points.get(index).altitude = elevation.intValue() / 100.0;
                                }
                                return Boolean.TRUE;
                            }
                        };
                        mapControl.demMap.postDone(postProc);
                    }
                }
            }
        }

        ValueProvider<Boolean> saveTask = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // 先頭に挿入した点には次の点の時刻を引き継ぐ
                if (editMode == 1) {
                    // A point inserted at the front carries time 0, so it takes the time and speed
                    // of the point that follows; otherwise the track would start with a zero
                    // timestamp.
                    if (editAction == 1 && editPosition == 0 && points.size() > 1 && points.get(0).time == 0L) {
                        points.get(0).time = points.get(1).time;
                        points.get(0).speed = points.get(1).speed;
                    }
                }
                if (editAction == 3) {
                    // The waypoint is rebuilt from the stored one with its photo links copied into
                    // a new array; only latitude, longitude and altitude are taken from the edited
                    // point. points must hold the placed point by now.
                    Waypoint original = routeStore.waypoints.get(editIndex);
                    PhotoLink[] photos = null;
                    PhotoLink[] source = original.attachments;
                    if (source != null) {
                        photos = new PhotoLink[source.length];
                        System.arraycopy(source, 0, photos, 0, source.length);
                    }
                    Waypoint updated = new Waypoint(original.selected, original.visible, original.category, original.name,
                            original.reading, original.memo, original.latitude, original.longitude,
                            original.altitude, original.heading, original.time, original.horizontalAccuracy,
                            original.verticalAccuracy, original.icon, original.marked, original.comment, photos);
                    updated.latitude = points.get(0).latitude;
                    updated.longitude = points.get(0).longitude;
                    updated.altitude = points.get(0).altitude;
                    routeStore.replaceWaypoint(editIndex, updated);
                } else if (editAction == 2) {
                    // With undo, mergeEditedPoints gets the previous undo state and its return
                    // value is kept for the next call; true is passed only for a moved point.
                    if (!withUndo) {
                        routeStore.updateTrackPoints(editIndex, points, true);
                    } else {
                        previousRoute = routeStore.mergeEditedPoints(previousRoute, points, editIndex, true);
                    }
                } else if (!withUndo) {
                    routeStore.updateTrackPoints(editIndex, points, false);
                } else {
                    previousRoute = routeStore.mergeEditedPoints(previousRoute, points, editIndex, false);
                }
                if (callback != null) {
                    callback.onResult(editIndex);
                }
                return Boolean.TRUE;
            }
        };
        // Queued rather than run directly, so it runs after the tasks queued with
        // demMap.postToMain before it.
        mapControl.demMap.postToMain(saveTask);
    }

    // 見通しとして保存
    int saveLineOfSight() {
        // Saves the route vertices as a line-of-sight profile named after today's date and returns
        // the new index from ProfileStore, or -1 when the route is empty.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        if (points.size() > 0) {
            ArrayList<ValueTriple> list = new ArrayList<ValueTriple>();
            for (int lp = 0; lp < points.size(); lp++) {
                double altitude = points.get(lp).altitude;
                // A vertex without a known altitude takes the raw height of its first profile
                // sample divided by 100; with no matching sample it stays -9999.0.
                if (altitude <= -9999.0) {
                    // 高度がなければ断面の値を使う
                    for (int lp2 = 0; lp2 < sectionPoints.size(); lp2++) {
                        if (sectionPoints.get(lp2).fifth == lp) {
                            altitude = sectionPoints.get(lp2).sixth / 100.0;
                            break;
                        }
                    }
                }
                list.add(new ValueTriple(points.get(lp).latitude, points.get(lp).longitude, altitude));
            }
            return profileStore.addProfile(dateFormat.format(new Date()) + " に作った見通し", list);
        }
        return -1;
    }

    // 断面図として保存
    int saveSection() {
        // Saves the vertices as a cross-section with the displayed height of each vertex's first
        // sample, and returns the index from SectionStore or -1 for an empty route.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        if (points.size() > 0) {
            ArrayList<SectionPoint> list = new ArrayList<SectionPoint>();
            for (int lp = 0; lp < points.size(); lp++) {
                // A vertex with no matching sample keeps -999999, which is stored as -9999.99
                // after division by 100.
                int height = -999999;
                for (int lp2 = 0; lp2 < sectionPoints.size(); lp2++) {
                    if (sectionPoints.get(lp2).fifth == lp) {
                        height = sectionPoints.get(lp2).second;
                        break;
                    }
                }
                list.add(new SectionPoint(points.get(lp).latitude, points.get(lp).longitude, height / 100.0,
                        points.get(lp).flags));
            }
            return sectionStore.addSection(dateFormat.format(new Date()) + " に作った断面図", list);
        }
        return -1;
    }


    // 見通し線チェック
    void computePeakPoint()
    {
        // Lowers every height for earth curvature, then checks each leg between consecutive
        // vertices. A sight line runs between the two vertex heights, raised by observerHeight.
        // The first sample at or above that line becomes peakPoint and the method returns; if none
        // is found, peakPoint stays at its reset value.
        SettingsStore settings = SettingsStore.getInstance();		// 設定値
        // Reset first, so a profile with no obstruction leaves no old peak behind.
        peakPoint = new MixedRecord(-9999.0, 0, 0.0, 0.0, 0, 0);		// 突起点

        // 地球の曲率で高度を補正
        for(int lp = 0; lp < sectionPoints.size(); lp++) {
            // The drop grows with the square of first over twice the equatorial radius and is then
            // divided by heightScale. Raw 12000 with a scaled drop of 2.5 m gives 11750.
            double curvatureDrop = (sectionPoints.get(lp).first
                    * sectionPoints.get(lp).first) / (this.geoMath.equatorialRadius * 2.0);
            double refractedDrop = curvatureDrop / this.geoMath.heightScale;
            // Samples at or below -999900 are treated as height 0. The corrected value is always
            // computed from sixth, so second holds a single correction.
            int elevation = (sectionPoints.get(lp).sixth > -999900 ? sectionPoints.get(lp).sixth : 0);
            double correctedHeight = ((double) (elevation) / 100.0 - refractedDrop) * 100.0;
            sectionPoints.get(lp).second = (int) correctedHeight;
        }

        for(int lp = 0; lp < profileTrack.size(); lp++) {
            double curvatureDrop = (profileTrack.get(lp).first
                    * profileTrack.get(lp).first) / (this.geoMath.equatorialRadius * 2.0);
            double refractedDrop = curvatureDrop / this.geoMath.heightScale;
            int height = (profileTrack.get(lp).second > -999900 ? profileTrack.get(lp).second : 0);
            double correctedHeight = (((double) (height) / 100.0) - refractedDrop) * 100.0;
            profileTrack.get(lp).second = (int) correctedHeight;
        }

        // group is the vertex index of the current run, node the profileTrack index of the leg's
        // far end, and nodeIndex the sample where the leg starts.
        int group = 0;
        int node = 1;			// 2番目から開始
        int nodeIndex = 0;			// 前の節目のインデックス

        for(int lp2 = 0; lp2 < sectionPoints.size(); lp2++) {

            // A leg ends where fifth changes, or at the very last sample.
            if(group != sectionPoints.get(lp2).fifth ||
                    lp2 == sectionPoints.size() - 1) {
                int segmentEnd = 0;

                // At a change, the leg ends at the sample before it; at the final sample, the leg
                // includes that sample.
                if(group != sectionPoints.get(lp2).fifth) {
                    segmentEnd = lp2 - 1;
                    if(segmentEnd < 0) {
                        segmentEnd = 0;
                    }
                }
                else {
                    segmentEnd = lp2;
                }

                // 節目を更新
                group = sectionPoints.get(lp2).fifth;

                // A leg is skipped when its far vertex has no record in profileTrack or when its
                // samples span zero distance, which would divide by zero.
                if(node < profileTrack.size() &&
                        ((node - 1) >= 0
                                && (node - 1) < profileTrack.size())
                        && (sectionPoints.get(segmentEnd).first
                        - sectionPoints.get(nodeIndex).first) != 0.0) {

                    // Change in vertex height per unit of first across the leg.
                    double slope = (double) (profileTrack.get(node).second
                            - profileTrack.get(node - 1).second)
                            / (sectionPoints.get(segmentEnd).first
                            - sectionPoints.get(nodeIndex).first);		// 傾き
                    // The two end samples are left out, so a leg is checked only when it has at
                    // least one interior sample.
                    int start = nodeIndex + 1;
                    int end = segmentEnd - 1;

                    // ピーク点検出
                    if(lp2 - nodeIndex >= 3) {
                        for (int point = start; point <= end; point++) {
                            // This is the sight-line height at this sample, in hundredths of a
                            // metre. It is interpolated between the two node heights and raised by
                            // observerHeight. Example: node heights 10000 and 20000 over a distance
                            // span of 1000 give a slope of 10. A sample 300 past nodeIndex with a
                            // margin of 1.5 then gets 3000 + 10000 + 150 = 13150.
                            int sightHeight = (int) ((sectionPoints.get(point).first
                                    - sectionPoints.get(nodeIndex).first) * slope)
                                    + profileTrack.get(node - 1).second
                                    + (int) (settings.observerHeight * 100.0);		// 見通し線の高度
                            // Ties count as blocked: a sample exactly on the sight line is
                            // reported.
                            if (sectionPoints.get(point).second >= sightHeight) {

                                peakPoint = new MixedRecord(
                                        sectionPoints.get(point).first,
                                        sectionPoints.get(point).second,
                                        sectionPoints.get(point).third,
                                        sectionPoints.get(point).fourth,
                                        sectionPoints.get(point).fifth,
                                        sectionPoints.get(point).sixth);

                                return;
                            }
                        }
                    }
                }

                // The next leg starts at the sample that began the new run.
                ++node;
                nodeIndex = lp2;		// 手前の点を記録
            }
        }
    }

    // 選択インデックスのカーソルを配置
    void selectPoint(int selectedIndex) {

        // Out-of-range indices are ignored.
        if(selectedIndex >= 0 && selectedIndex < sectionPoints.size()) {

            sectionView.setTouched(selectedIndex);
            sectionView.setTouchedMarker(false);

        }
    }

    void setSectionRatio(int mode)
    {
        // The profile is reset and redrawn with the new ratio mode.
        sectionView.setSectionGraphRatio(mode);		// 傾斜と標高比の表示
        sectionView.resetLayout();
        sectionView.requestRedraw();
    }

    // 断面ボタンのリスナー登録
    void bindSectionListener() {

        // Installs the handler for the profile's bottom buttons: the play button does nothing, the
        // expand button toggles full screen, and the building button toggles
        // settings.showBuildings and loads or clears the building overlay.
        sectionBottomView.setListener(new ToggleHandler() {

            @Override
            public void onPlayClick() {
            }

            @Override
            public void onExpandClick(boolean c) {		// フルスクリーンモード

                // true selects the button variant of the full-screen toggle.
                toggleFullScreen(true);

            }

            @Override
            public void onBuildingClick() {		// 建物表示変更

                SettingsStore settings = SettingsStore.getInstance();

                // Turning buildings off only clears the view; turning them on loads them from
                // scratch.
                if(settings.showBuildings) {
                    settings.showBuildings = false;
                    sectionView.clearBuildings();
                    sectionView.resetLayout();
                    refreshSectionView();
                }
                else {
                    settings.showBuildings = true;
                    // Tile blocks are rebuilt at elevationMode, the level beginSectionView chose
                    // for this route.
                    ArrayList<QuadRecord> indexed = new ArrayList<QuadRecord>();
                    indexed.clear();
                    for (int index = 0; index < points.size(); index++) {
                        LatLon coord = FileNames.latLonToTile(points.get(index).latitude, points.get(index).longitude,
                                elevationMode);
                        if (coord.lat >= 0.0 && coord.lon >= 0.0) {
                            indexed.add(new QuadRecord(coord.lat, coord.lon,
                                    points.get(index).latitude, points.get(index).longitude, index));
                        }
                    }

                    buildBuildings(indexed);
                }

                // The button reflects the setting as just changed, even though buildings are
                // loaded in the background.
                sectionBottomView.updateBuildingButton(settings.showBuildings);

            }

        });
    }

    void setListener(ProfileDataListener l) {
        // Must be set before endSession, beginSectionView or any editing entry, since they call
        // the listener without a null check.
        listener = l;

    }

    void toggleScreenMode() {
        // Menu variant of the toggle; both variants change the same label.
        toggleFullScreen(false);
    }

    void toggleFullScreen(boolean tip){

        // Switches fullScreen between 0 and 1 and sets the label of menu item 1 to match.
        if(fullScreen == 1) {		// フルスクリーン
            fullScreen = 0;

            if(tip) {		// ボタン
                TextView id = (TextView) menuBar.findViewById(R.id.menuBarItem1);
                id.setText("全画面");
            } else {
                TextView id = (TextView) menuBar.findViewById(R.id.menuBarItem1);
                id.setText("全画面");
            }

        } else {
            fullScreen = 1;

            if(tip) {		// ボタン
                TextView id = (TextView) menuBar.findViewById(R.id.menuBarItem1);
                id.setText("通常へ");
            } else {
                TextView id = (TextView) menuBar.findViewById(R.id.menuBarItem1);
                id.setText("通常へ");
            }

        }

        // sectionView gets the new status, and refreshSectionView updates the bottom icon from the
        // same field.
        sectionView.setSectionViewStatus(fullScreen);
        refreshSectionView();

        sectionView.setTouchedMarker(false);

    }

    // 地図にラインを描画
    void drawRouteOnMap(DoublePair data) {
        // Nothing is drawn before the GoogleMap exists. The section screen in viewMode 7 draws the
        // profile path and peak; any other case draws by editMode with data as the cursor target.
        if(mapControl.googleMap != null) {
            if(getScreenMode() == 2
                    && getViewMode() == 7) {
                drawInfoLine(mapControl.googleMap);
                drawPeakMarker(mapControl.googleMap);
            }
            else {
                if (getEditMode() == 0) {
                    drawNormalLine(mapControl.googleMap, data);
                } else if (getEditMode() == 1) {
                    drawEditLine(mapControl.googleMap, data);
                }
            }
        }
    }
}
