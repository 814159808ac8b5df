package com.cyratix.superdem;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.Date;

/**
 * The main screen: the map with its widgets, the menu and status bars, and the in-map editors
 * (route points, track segments, palettes, sections, features, PDF paper). It starts the other
 * screens and applies what they return. It also hosts the licence prompts that UserActivity asks
 * for (ProfileDataManager).
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, MapMenuController,
        ProfileDataManager, ValueChangeListener, WaypointEditListener, ToggleListener, PaperSetupListener,
        CustomLayerEditListener, ImportCallback, ItemListener, ResultListener, FeatureNameListener, FeatureStyleListener, MarkerEventListener,
        NaviStartListener {

    SuperDemApplication app = null;
    SettingsStore settings = null;
    MapControl mapControl = null;
    GoogleMap map = null;
    GoogleMap screenUtil = null;

    // Widgets of the map. Several callers use their own name for the same view; every name is
    // assigned the same instance in findViews.
    WidgetAltView altView, widgetAltView;
    WidgetCompass compass, compassView, widgetCompass;
    WidgetCross cross, crossView, widgetCross;
    WidgetCrossPalette crossPalette;
    WidgetDesktopGPS desktopGps, desktopGpsButton, gpsButton, widgetDesktopGps;
    WidgetDesktopGPS desktopGpsBottom;
    WidgetDesktopTarget desktopTarget, desktopTargetButton, targetButton, widgetDesktopTarget;
    WidgetDesktopTarget desktopTargetBottom;
    WidgetFeatureInfo featureInfo, widgetFeatureInfo;
    WidgetFullScreenButton fullScreenButton, widgetFullScreenButton;
    WidgetGridView gridView;
    WidgetHistoryButton historyButton, widgetHistoryButton;
    WidgetLogoView mapRenderer;
    WidgetDirectionLine directionLine;
    WidgetMapGroup mapGroup, widgetMapGroup;
    WidgetMapMux mapMux, widgetMapMux;
    WidgetPlusButton plusButton, widgetPlusButton;
    WidgetPositionInfo positionInfo, widgetPositionInfo;
    WidgetScaleView scaleView, widgetScaleView;
    WidgetZoomDown zoomDown, zoomDownButton, widgetZoomDown;
    WidgetZoomUp zoomUp, zoomUpButton, widgetZoomUp;
    MenuBar menuBar;
    MenuBottomBar menuBottomBar, bottomBar;
    MenuView menuView;
    StatusBar statusBar;
    SectionButtons sectionButtons;
    SectionView sectionView;
    SectionBottomView sectionBottomView;
    HorizontalScrollView sectionScroll, sectionScrollView;
    SmartGraphView smartGraph, graphView;
    SmartPhotoView smartPhoto, photoView;
    SmartFeatureView smartFeatureView, featureView, featureList;
    PlayPhotoListView playPhotoList, photoListView;
    PhotoPlayView photoPlayView;
    PlayMenuView playPanel;
    PlayMenuBackView playMenuBack;
    NaviView infoPanel;
    WeatherView weatherView;
    View mainContainer;

    // Controllers of the map screen
    MapStateHolder mapStateHolder = null;
    MapView mapView = null;
    SectionMapController sectionMapController = null;
    GeoFeaturesManager geoFeaturesManager = null;
    PdfManager pdfManager = null;
    RoutePointEditor routePointEditor = null;
    TrackSegmentManager trackEditor = null;
    PaletteEditor paletteEditor = null;
    int restoredEditor = 0;
    MapTrackController trackController = null;
    TrackNavigator trackNavigator = null;
    LocationTracker locationTracker = null;
    HeadingSensor headingSensor = null;
    CameraSettler cameraSettler = null;
    ConnectivityMonitor connectivityMonitor = null;
    GpxImportReceiver gpxImportReceiver = null;
    KmlImportReceiver kmlImportReceiver = null;
    NetworkReceiver networkReceiver = null;

    // The stores, under the names the map menu actions use
    MapsData data = null;
    MapsState state = null;
    MapsCore core = null;
    MapsModels models = null;
    MapsModel model = null;
    MapsHolder mapHolder = null;

    // Photo storage permission: one flag under the names callers use (updateStoragePermission)
    boolean hasStorageAccess = false;
    boolean storagePermissionGranted = false;
    boolean storagePermitted = false;
    boolean externalWriteAllowed = false;
    boolean[] photoPermissions = {false};
    boolean mapEditFlag = false;
    boolean routeMapEditFlag = false;
    boolean menuOpen = false;
    boolean listOpen = false;
    java.util.ArrayList<PhotoLink> trackPhotos = new java.util.ArrayList<>();
    boolean detailOpen = false;
    /**
     * Navigation target chosen by the selector screens: 0 track, 1 route, 2 point.
     */
    private int naviType = -1;
    /**
     * The track, route or waypoint index whose navigation the options dialog (AlarmSettingsDialog) starts.
     */
    private int naviIndex = -1;
    /**
     * The track or route whose graph (グラフ表示) is open, and the list screen its もどる goes back
     * to (null when it was not opened from a list).
     */
    int graphIndex = -1;
    Class<?> graphReturnScreen = null;

    // Every sub-screen returns through one of these.
    final ActivityResultLauncher<Intent> screenLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onScreenResult(result));
    final ActivityResultLauncher<Intent> routeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onLineListResult(result));
    final ActivityResultLauncher<Intent> trackLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onLineListResult(result));
    final ActivityResultLauncher<Intent> naviLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onNaviTargetResult(result));
    final ActivityResultLauncher<Intent> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) photoView.addPickedUris(result.getData());
            });
    final ActivityResultLauncher<Intent> nearbyPhotoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) photoView.addSelectedImages(result.getData());
            });
    /**
     * The weather button of the information dialogs shown on the map: the forecast for the GPS
     * position while the GPS is on and has a fix, otherwise for the map centre.
     */
    final OnTaskListener weatherButton = new OnTaskListener() {
        @Override
        public void onTaskStart() {
            new WeatherRefreshTask(MapsActivity.this, MapsActivity.this, settings.autoRotate && locationTracker.lat != -9999.0).get();
        }
        // The dialogs on the map have no send button.
        @Override
        public void onTaskEnd() {
        }
    };
    // The next pass point of the route navigation, picked from the route's points.
    final ActivityResultLauncher<Intent> passPointLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) app.storage.setNextPoint(result.getData().getIntExtra("selected", 0));
            });
    // The collection the shapes just drawn are added to (地物を選択, which leaves out the newest
    // collection: the one the drawing made).
    final ActivityResultLauncher<Intent> featurePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) addDrawingTo(result.getData().getIntExtra("selected", -1));
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A map menu or custom layer dialog open when the screen was recreated comes back without
        // its collaborators; it is dropped here, before it is attached, and opened again from the
        // menu bar.
        if (savedInstanceState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (android.app.Fragment restored : getFragmentManager().getFragments()) {
                if (restored instanceof MapMenuDialog || restored instanceof MapCustomLayerPropDialog) {
                    getFragmentManager().beginTransaction().remove(restored).commitNow();
                }
            }
        }
        app = (SuperDemApplication) getApplication();
        settings = app.settings;
        mapControl = app.mapControl;
        setContentView(R.layout.activity_maps);

        // The controllers below copy the widgets in their constructors, so every view field is
        // filled first.
        findViews();
        app.screenWidth = getResources().getDisplayMetrics().widthPixels;
        app.screenHeight = getResources().getDisplayMetrics().heightPixels;
        app.orientation = getResources().getConfiguration().orientation;
        mainContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right > left && bottom > top) {
                    app.screenWidth = right - left;
                    app.screenHeight = bottom - top;
                    app.orientation = getResources().getConfiguration().orientation;
                }
            }
        });

        // The map history the application loaded; it names places through this activity.
        mapStateHolder = app.mapStateHolder;
        mapStateHolder.activity = this;

        updateStoragePermission();
        if (savedInstanceState != null) naviIndex = savedInstanceState.getInt("naviIndex", -1);
        if (savedInstanceState != null) naviType = savedInstanceState.getInt("naviType", -1);
        createControllers(savedInstanceState);
        // The widgets, the grid and the screen that stays on, as the settings have them.
        applyWidgetSettings();
        gridView.setType(settings.startTab);
        gridView.setVisible(settings.startTab > 0);
        if (settings.showHelp) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        data = new MapsData(this);
        state = new MapsState(this);
        core = new MapsCore(this);
        models = new MapsModels(this);
        model = new MapsModel(this);
        mapHolder = new MapsHolder(this);
        registerReceivers();

        app.userActivity.setLicenseManager(this);
        if (app.versionMismatch || app.userActivity.isFirstLaunch()) {
            app.userActivity.saveVersion();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapContainer);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.mapContainer, mapFragment).commitNow();
        }
        mapFragment.getMapAsync(this);
    }

    void findViews() {
        mainContainer = findViewById(R.id.mapsMainContainer);
        altView = widgetAltView = findViewById(R.id.mapsAltView);
        compass = compassView = widgetCompass = findViewById(R.id.mapsCompass);
        cross = crossView = widgetCross = findViewById(R.id.mapsCross);
        crossPalette = findViewById(R.id.mapsCrossPalette);
        desktopGps = desktopGpsButton = gpsButton = widgetDesktopGps = findViewById(R.id.widgetdesktopgps);
        desktopGpsBottom = findViewById(R.id.widgetdesktopgps_bottom);
        desktopTarget = desktopTargetButton = targetButton = widgetDesktopTarget = findViewById(R.id.widgetdesktoptarget);
        desktopTargetBottom = findViewById(R.id.widgetdesktoptarget_bottom);
        featureInfo = widgetFeatureInfo = findViewById(R.id.mapsFeatureInfo);
        fullScreenButton = widgetFullScreenButton = findViewById(R.id.mapsFullScreenButton);
        gridView = findViewById(R.id.mapsGridView);
        historyButton = widgetHistoryButton = findViewById(R.id.mapsHistoryButton);
        mapRenderer = findViewById(R.id.mapsLogoView);
        directionLine = findViewById(R.id.mapsDirectionLine);
        mapGroup = widgetMapGroup = findViewById(R.id.mapsMapGroup);
        mapMux = widgetMapMux = findViewById(R.id.mapsMapMux);
        plusButton = widgetPlusButton = findViewById(R.id.mapsPlusButton);
        positionInfo = widgetPositionInfo = findViewById(R.id.mapsPositionInfo);
        scaleView = widgetScaleView = findViewById(R.id.mapsScaleView);
        zoomDown = zoomDownButton = widgetZoomDown = findViewById(R.id.mapsZoomDown);
        zoomUp = zoomUpButton = widgetZoomUp = findViewById(R.id.mapsZoomUp);
        menuBar = findViewById(R.id.mapsMenuBar);
        menuBottomBar = bottomBar = findViewById(R.id.mapsMenuBottomBar);
        menuView = findViewById(R.id.mapsMenuView);
        statusBar = findViewById(R.id.mapsStatusBar);
        sectionButtons = findViewById(R.id.mapsSectionButtons);
        sectionView = findViewById(R.id.mapsSectionView);
        sectionBottomView = findViewById(R.id.mapsSectionBottomView);
        sectionScroll = sectionScrollView = findViewById(R.id.mapsSectionScroll);
        smartGraph = graphView = findViewById(R.id.mapsSmartGraph);
        smartPhoto = photoView = findViewById(R.id.mapsSmartPhoto);
        smartFeatureView = featureView = featureList = findViewById(R.id.mapsSmartFeature);
        playPhotoList = photoListView = findViewById(R.id.mapsPlayPhotoList);
        photoPlayView = findViewById(R.id.mapsPhotoPlayView);
        playPanel = findViewById(R.id.mapsPlayMenu);
        playMenuBack = findViewById(R.id.mapsPlayMenuBack);
        infoPanel = findViewById(R.id.mapsNaviView);
        weatherView = findViewById(R.id.mapsWeatherView);
        weatherView.hourlyContainer = findViewById(R.id.mapsWeatherHourly);
        weatherView.dailyContainer = findViewById(R.id.mapsWeatherDaily);
        weatherView.hourlyScroll = findViewById(R.id.mapsWeatherHourlyScroll);
        weatherView.scrollA = findViewById(R.id.mapsWeatherHourlyFrame);
        weatherView.scrollB = findViewById(R.id.mapsWeatherDailyScroll);
        weatherView.hourlyView = findViewById(R.id.mapsWeatherHourlyView);
        weatherView.dailyView = findViewById(R.id.mapsWeatherDailyView);
        weatherView.summaryText = findViewById(R.id.mapsWeatherSummary);
        weatherView.appleLogo = findViewById(R.id.mapsWeatherLogo);
        weatherView.setOtherSources(findViewById(R.id.mapsWeatherSources));
        photoView.container = findViewById(R.id.mapsSmartPhotoContainer);
        smartGraph.container = findViewById(R.id.mapsSmartGraphContainer);
        smartGraph.playButton = findViewById(R.id.mapsSmartGraphPlay);
        smartGraph.playTimeLabel = findViewById(R.id.mapsSmartGraphTime);
        smartGraph.resetPlayButton();
        playPhotoList.container = findViewById(R.id.mapsPlayPhotoListContainer);
        playPhotoList.scrollView = findViewById(R.id.mapsPlayPhotoListScroll);
        photoPlayView.infoButton = findViewById(R.id.mapsPhotoPlayInfo);
        photoPlayView.prevButton = findViewById(R.id.mapsPhotoPlayPrev);
        photoPlayView.nextButton = findViewById(R.id.mapsPhotoPlayNext);
        photoPlayView.closeButton = findViewById(R.id.mapsPhotoPlayClose);
        photoPlayView.compassView = findViewById(R.id.mapsPhotoPlayDirection);
    }

    /**
     * Builds the map controllers. Nothing else creates them, and MapControl.attachMap needs the
     * route and track editors and the section controller before the map arrives.
     */
    void createControllers(Bundle savedInstanceState) {
        mapView = new MapView(this, app.mapControl, app.routeStore, app.iconProvider, app.sectionStore, app.profileStore, mapStateHolder, app.userActivity);
        sectionMapController = new SectionMapController(this, app.mapControl, app.routeStore, app.iconProvider, app.sectionStore, app.profileStore, mapStateHolder);
        geoFeaturesManager = new GeoFeaturesManager(this, app.mapControl, app.routeStore, app.iconProvider, mapStateHolder, app.userActivity, app.featureStore);
        mapView.roofCache = app.roofCache;
        // The freehand sheet of the shape drawing and its pen, eraser, undo and redo bar.
        GeoFeaturesDrawingView sheet = geoFeaturesManager.featuresView = findViewById(R.id.mapsFeaturesDrawing);
        sheet.app = app;
        sheet.buttons = findViewById(R.id.mapsFeaturesDrawingButtons);
        sheet.buttons.drawingView = sheet;
        pdfManager = new PdfManager(app, this);
        // The editors share the edit track and several state keys, so only the one that was open
        // when the state was saved gets it back (onSaveInstanceState).
        int editor = savedInstanceState == null ? 0 : savedInstanceState.getInt("mapsEditor", 0);
        restoredEditor = editor;
        routePointEditor = new RoutePointEditor(editor == 1 ? savedInstanceState : null, this, app.mapControl, app.routeStore, app.iconProvider, app.sectionStore, app.profileStore, mapStateHolder);
        trackEditor = new TrackSegmentManager(editor == 2 ? savedInstanceState : null, this, app.mapControl, app.routeStore, app.iconProvider, app.sectionStore, app.profileStore, mapStateHolder);
        if (editor == 3) {
            paletteEditor = new PaletteEditor(savedInstanceState, this, app.mapControl, mapStateHolder);
        }
        trackController = new MapTrackController(this);
        app.tileDownloadManager.bind(this, app.mapControl, app.demMap);

        app.mapControl.sectionMapController = sectionMapController;
        app.mapControl.trackEditor = trackEditor;
        app.mapControl.routePointEditor = routePointEditor;
        app.mapControl.pdfManager = pdfManager;
        app.mapControl.logoView = mapRenderer;
        app.mapControl.mapMux = mapMux;
        app.mapControl.mapGroupWidget = mapGroup;
        app.mapControl.gridView = gridView;
        app.mapControl.directionLine = directionLine;
        app.mapControl.photoPlayView = photoPlayView;
        mapRenderer.logoButton = findViewById(R.id.mapsLogoButton);
        // The credit of the map source links to its page, shown in the app.
        mapRenderer.logoButton.setListener(new MessageListener() {
            @Override
            public void onMessage(String link) {
                screenLauncher.launch(new Intent(MapsActivity.this, WebViewActivity.class).putExtra("load", link));
            }
        });
        mapRenderer.mapControl = gridView.mapCtrl = featureInfo.mapControl = compass.mapControl = app.mapControl;
        app.mapControl.setLocationListener(new OnLocationListener() {
            @Override
            public void onLocationChanged(double latitude, double longitude, int zoom) {
                mapStateHolder.recordLocation(latitude, longitude);
            }
        });

        app.storage.naviView = infoPanel;
        trackNavigator = app.storage.navigator;
        // The next point's button of a route navigation picks the point to pass next; the picker
        // lists the edit track, so the route goes there first.
        infoPanel.setListener(new ActionListener() {
            @Override
            public void onAction() {
                int route = app.mapControl.selectedRoute;
                if (!settings.traceOn || route < 0 || route >= app.routeStore.tracks.size()) return;
                app.routeStore.ensureLoaded(route);
                app.routeStore.saveEditTrack(app.routeStore.tracks.get(route).points);
                passPointLauncher.launch(new Intent(MapsActivity.this, SelectorRoutePointViewActivity.class)
                        .putExtra("replace_index", app.storage.getNextPoint()).putExtra("selectedIndex", app.storage.getNextPoint()));
            }
        });
        headingSensor = new HeadingSensor(this, app);
        // As on the panorama screen: the download area selection stops the easing, the heading is
        // corrected for declination, and each heading turns the compass (and the map, heading up).
        headingSensor.tileDownloadManager = app.tileDownloadManager;
        headingSensor.declination = app.declinationTable;
        headingSensor.setHeadingListener(new FloatListener() {
            @Override public void onFloatChanged(float heading) { compass.onHeadingChanged(heading); }
        });
        compass.headingSensor = headingSensor;
        compass.gridView = gridView;
        compass.directionLine = directionLine;
        // A long press on the cross or on the altitude under it, when a setting allows it, opens
        // the tool menu (its rows work at the map centre) or, with the other setting, the map menu.
        cross.setListener(new StateListener() {
            @Override public void onStart() { openMenu(R.id.menuToolButton); }
            @Override public void onStop() { openMenu(R.id.menuMapButton); }
        });
        altView.setListener(new AltViewListener() {
            @Override public void onConfirm() { openMenu(R.id.menuToolButton); }
            @Override public void onCancel() { openMenu(R.id.menuMapButton); }
        });
        // The geology panel is not drawn while the bars under the map reach up to it; the grid
        // anchors its labels inside the map the bars leave uncovered (in its own coordinates) and
        // has no use for the count.
        featureInfo.setListener(new RectProvider() {
            @Override public android.graphics.Rect getBounds() {
                android.graphics.Rect area = uncoveredMap(), all = new android.graphics.Rect();
                mainContainer.getGlobalVisibleRect(all);
                return new android.graphics.Rect(all.left, area.bottom, all.right, all.bottom);
            }
        });
        gridView.setListener(new BoundsProvider() {
            @Override public int getCount() { return 0; }
            @Override public android.graphics.Rect getBounds() {
                android.graphics.Rect area = uncoveredMap();
                int[] origin = new int[2];
                gridView.getLocationInWindow(origin);
                area.offset(-origin[0], -origin[1]);
                return area;
            }
        });
        locationTracker = new LocationTracker(app, app.mapControl, mapStateHolder);
        // A recording goes on with the trip figures the last screen saved in onDestroy.
        if (settings.lockView) locationTracker.restoreState();
        app.positionTracker = locationTracker;
        app.trackStore.locationTracker = locationTracker;
        app.hotTrackController = new HotTrackController(this);
        app.hotTrackController.app = app;
        // The track graph's profile: the bars that size it and show its playback busy, the played
        // line and photos on the map, the store that sums its totals.
        sectionView.menuBar = menuBar;
        sectionView.bottomBar = menuBottomBar;
        sectionView.mapTrack = trackController;
        sectionView.photoView = photoPlayView;
        sectionView.trackAnalyzer = app.routeStore;
        sectionView.playbackHelper = app.hotTrackController;
        locationTracker.heading = headingSensor;
        locationTracker.tileManager = app.tileDownloadManager;
        locationTracker.mapView = mapView;
        locationTracker.sectionController = sectionMapController;
        locationTracker.setListener(new MapListener() {
            // Moved far enough while the recording waits for movement (resumeOnMove).
            @Override public void onStart() {
                if (settings.lockView && settings.lockViewAlt) {
                    settings.lockViewAlt = false;
                    settings.resetZoom();
                    settings.save();
                    app.trackStore.pauseRecording(true, false);
                    resumeTrack();
                    refreshMenu();
                }
            }
            @Override public void onStop() { refreshStatusBar(); }
            @Override public void onReset() { refreshStatusBar(); }
            // Trip totals: distance in metres, elapsed ms, ascent, descent and the accuracies.
            @Override public void onViewportChanged(double distance, long elapsed, double ascent, double descent, double horizontalAccuracy, double verticalAccuracy) {
                if (settings.lockView) {
                    statusBar.setInfo(String.format(java.util.Locale.JAPAN, "距離 %.2fkm  %d:%02d", distance / 1000.0, elapsed / 3600000L, (elapsed / 60000L) % 60L));
                }
            }
            // Speed in m/s and the altitude shown for the fix.
            @Override public void onPositionChanged(double speed, double altitude) {
                if (!settings.lockView) {
                    statusBar.setInfo(altitude > -9999.0
                            ? String.format(java.util.Locale.JAPAN, "標高 %.0fm  速度 %.1fkm/h", altitude, speed * 3.6)
                            : String.format(java.util.Locale.JAPAN, "速度 %.1fkm/h", speed * 3.6));
                }
            }
            @Override public void onResult(String s) { showMessage(s); }
            // The text of every fix (UPDATE_LOCATION "message"): debug output, not a message to the user.
            @Override public void onFailure(String s) { android.util.Log.d("debug", s); }
        });
        // The GPS and follow buttons over the map switch settings.autoRotate and autoScale themselves;
        // the location service follows, and both buttons show the new state.
        TrackPropertyCallback gpsSwitched = new TrackPropertyCallback() {
            @Override public void onCancel() { }
            @Override public void onEdit() { }
            @Override public void onDismiss() { }
            @Override public void onConfirm() { applyGpsService(); }
        };
        for (WidgetDesktopGPS gps : new WidgetDesktopGPS[]{desktopGps, desktopGpsBottom}) {
            gps.tracker = locationTracker;
            gps.statusBar = statusBar;
            gps.container = (View) gps.getParent();
            gps.mapControl = app.mapControl;
            gps.setListener(gpsSwitched);
        }
        FollowSwitchListener followSwitched = new FollowSwitchListener() {
            @Override public void onClose() { }
            @Override public void onUpdate() { applyGpsService(); }
            @Override public void onOpen() { }
        };
        for (WidgetDesktopTarget target : new WidgetDesktopTarget[]{desktopTarget, desktopTargetBottom}) {
            target.targetLocation = locationTracker;
            target.statusBar = statusBar;
            target.layoutView = (View) target.getParent();
            target.setListener(followSwitched);
        }

        menuView.setListener(new MenuListener() {
            @Override
            public void onItemTouched(View view) {
                openMenu(view.getId());
            }
            @Override
            public void onRefresh() {
                mapStateHolder.refresh();
            }
            @Override
            public void onBack() {
                showMapHistory();
            }
            @Override
            public void onClose() {
                app.tileDownloadManager.cancel();
            }
        });
        setControllerListeners();
        refreshStatusBar();
    }

    /**
     * What the map controllers tell the screen when their modes begin and end: the widgets they
     * changed (refreshWidgets), the heading mode to restore, where to move the map and the point
     * menus.
     */
    void setControllerListeners() {
        mapView.setListener(new ProfileDataListener() {
            @Override public void onItemClicked(int mode) { restoreMode(mode); }
            @Override public void onTitleChanged(String message) { showMessage(message); }
            @Override public void onLocationChanged(double latitude, double longitude, int zoom, boolean record) { moveCamera(latitude, longitude, record); }
            @Override public void onDataChanged() { refreshWidgets(); }
            @Override public void onCancel() { setPointPopupVisible(false); }
        });
        sectionButtons.setListener(new SectionActionListener() {
            @Override public void onSectionAction(int type, int action) { onSectionButton(type, action); }
        });
        // The profile under the map: the map follows a touched sample, a pinch zooms the profile,
        // and while it takes a drag the scroll view keeps off.
        sectionView.setListener(new MapControlCallbacks() {
            @Override public void setViewport(double lat, double lon, int index, int mode, boolean notify) {
                if (mapView.getScreenMode() == 2) mapView.moveCamera(lat, lon, mode, notify);
                else sectionMapController.focusLocation(lat, lon, index, notify);
            }
            @Override public void setSelection(int index, boolean notify) { sectionMapController.selectPoint(index, notify); }
            @Override public void setCenter(double scale, double base) { if (mapView.getScreenMode() == 2) mapView.zoomBy(scale, base); }
            @Override public void setRunning(boolean running) { sectionView.getParent().requestDisallowInterceptTouchEvent(!running); }
            // Playback of a track graph: the track's line is cut at the played point (1) and
            // whole again at the end (2); the play time shows on the play button.
            @Override public void setZoomRange(int point, int state) {
                if (state == 1) app.mapControl.trimTrackPoints(point);
                else if (state == 2) app.mapControl.clearTrackSelection();
            }
            @Override public void setTime(long time) {
                java.text.SimpleDateFormat clock = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
                java.text.SimpleDateFormat column = new java.text.SimpleDateFormat("HH\n'h'mm\n'm'ss\n's'", java.util.Locale.US);
                sectionBottomView.setPlayText(clock.format(new Date(time)), column.format(new Date(time)));
            }
            // A long press on a track graph chooses its axes.
            @Override public void reset() { sectionMapController.showGraphTypeDialog(MapsActivity.this); }
            @Override public void start() { }
            @Override public void setVisible(boolean on) { }
            @Override public void clearSelection() { sectionBottomView.resetPlayIcon(); }
        });
        sectionMapController.setListener(new MapEventListener() {
            @Override public void onLocationChanged(double lat, double lon, int mode, boolean record) { moveCamera(lat, lon, record); }
            @Override public void onEnabledChanged(boolean on) { setFollowEnabled(on); }
            @Override public void onStart() { refreshWidgets(); }
            @Override public void onSelected(int mode) { restoreMode(mode); }
            @Override public void onCancel() { setPointPopupVisible(false); }
        });
        geoFeaturesManager.setListener(new MapActionListener() {
            @Override public void onCancel() { refreshWidgets(); }
            @Override public void onItemSelected(int mode) { restoreMode(mode); }
            @Override public void onNameChanged(String message) { showMessage(message); }
            @Override public void onRefresh() { refreshDisplay(true); }
        });
        // The feature panel is the view itself; 隠す or a swipe closes it, and a property deleted
        // or pasted in it is shown again.
        featureView.panel = featureView;
        featureView.setListener(new LoadListener() {
            @Override public void onLoadStart() { showFeature(null); }
            @Override public void onLoadData(FeatureIndex feature) { showFeature(feature); }
        });
        pdfManager.setListener(new PdfModeListener() {
            @Override public void onIndexChanged(int mode) { restoreMode(mode); }
            @Override public void onReset() { refreshWidgets(); }
        });
        app.tileDownloadManager.setListener(new ControlListener() {
            @Override public void onStart() { refreshWidgets(); }
            @Override public void setMode(int mode) { restoreMode(mode); }
            // Keeps the screen on while a download runs.
            @Override public void setEnabled(boolean keepScreenOn) {
                if (keepScreenOn) {
                    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
            @Override public void onStop() { showMessage("一括ダウンロードが完了しました"); }
            @Override public void setProgress(int index) { showMessage("取得済みの区画です"); }
            @Override public void onPause() { showMessage("一括ダウンロードを中断しました"); }
            // The selection of areas changed: the area overlay is drawn again.
            @Override public void onResume() { app.mapControl.refreshOverlayState(); }
            @Override public void onReset() { app.tileDownloadManager.updateStatusText(); }
        });
        routePointEditor.setController(new RouteController() {
            @Override public void onRouteStart() { refreshWidgets(); }
            @Override public void onSelected(int position) { showRoutePointMenu(position); }
            @Override public void onRouteCancel() { setPointPopupVisible(false); }
            @Override public void onModeChanged(int mode) { restoreMode(mode); }
            @Override public void onLocationChanged(int kind, int route, int point, double latitude, double longitude) { moveMapTo(latitude, longitude); }
            @Override public void onEnabledChanged(boolean follow) { setFollowEnabled(follow); }
        });
        trackEditor.setPanel(new TrackDrawer() {
            @Override public void onClose() { refreshWidgets(); }
            @Override public void onSelect(int mode) { restoreMode(mode); }
            @Override public void onCancel() { setPointPopupVisible(false); }
            @Override public void onToggle(boolean follow) { setFollowEnabled(follow); }
            @Override public void onUpdate(int kind, int track, int point, double latitude, double longitude) { moveMapTo(latitude, longitude); }
            @Override public void onIndexChanged(int position) { showTrackPointMenu(position); }
        });
        if (paletteEditor != null) setPaletteCallbacks();
        // The bars of the map's modes: the bulk download's area selection (MenuBar type 15,
        // MenuBottomBar type 2), MapView's point and profile modes and the shape drawing.
        menuBar.setListener(new MenuBarListener() {
            @Override public void onSelectionChanged(int type, int item) {
                if (type == 15 && item == 0) app.tileDownloadManager.exitMapMode(true);
                else if (type == 17 && item == 0) pdfManager.exitPdfMode();
                else if (type == 1) onGraphBarItem(item);
                else if (type == 14) onPaletteBar(false, item);
                else if (type == 3) onSegmentBar(false, item);
                else if (type == 8) onRoutePointBar(false, item);
                else onModeBarItem(type, item);
            }
        });
        menuBottomBar.setListener(new RangeChangeListener() {
            @Override public void onBarItemClick(int type, int item) {
                if (type == 2) onDownloadBar(item);
                else if (type == 50) onPaperBar(item);
                else if (type == 17 || type == 25) onGraphEditBar(type == 17, item);
                else if (type == 44) onPaletteBar(true, item);
                else if (type == 16) onSegmentBar(true, item);
                else if (type == 8 && item == 1) { setFollowEnabled(true); locationTracker.updateMapCenter(); }   // 現在位置を追跡 of the recording's graph
                else if (type == 24) onRoutePointBar(true, item);
                else onEditBarItem(type, item);
            }
        });
        // The switch shown on a composed map opens the dialog for its look.
        mapMux.setListener(new LifecycleCallback() {
            @Override public void onStart() { showMapProperties(); }
            @Override public void onStop() { }
        });
        // The full-screen button switches settings.debugMode (the full-screen flag), which hides
        // the buttons and switches over the map.
        fullScreenButton.setListener(new FullScreenListener() {
            @Override public void onComplete() {
                settings.debugMode = !settings.debugMode;
                desktopGpsButton.setButtonVisible(desktopGpsButton.buttonVisible);
                desktopTargetButton.applyVisibility(desktopTargetButton.visible);
                refreshWidgets();
                fullScreenButton.refresh();
            }
        });
        // The group button (the name of the current map, shown for a map of a group) opens the
        // maps usable at the map centre, with the current group first.
        mapGroup.setListener(new PairCallback() {
            @Override public void onPairSelected(int group, int size) { showMapSelector(); }
        });
        // The zoom buttons beside the map zoom it in and out one level.
        zoomUp.setListener(new ZoomUpListener() {
            @Override public void onUpdated() { if (map != null) map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom + 1)); }
        });
        zoomDown.setListener(new RefreshCallback() {
            @Override public void onRefresh() { if (map != null) map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom - 1)); }
        });
        // The history button opens the map history (地図履歴), as the map menu's row does; a tap
        // sends onStart and onStop at once.
        historyButton.setListener(new HistoryButtonListener() {
            @Override public void onStart() { showMapHistory(); }
            @Override public void onStop() { }
        });
        // The plus button records a point (ポイントの記録 of the GPS menu); a long press opens the
        // point list.
        plusButton.setListener(new VisibilityListener() {
            @Override public void onHide() { recordWaypoint(); }
            @Override public void onShow() { showPointerList(); }
        });
        // The play menu of a track graph or of the graph panel (showSectionView): 再生 starts the
        // playback, the settings button opens the settings at the row it names, a tap beside the
        // menu closes it.
        playPanel.setListener(new ViewListener() {
            @Override public void onPlayClick() {
                playMenuBack.setVisibility(View.INVISIBLE);
                if (sectionMapController.getSectionMode() == 1) sectionMapController.handleBack();
                else smartGraph.togglePlay();
            }
            @Override public void onSettingsClick(int page, int row) {
                screenLauncher.launch(new Intent(MapsActivity.this, SettingsViewActivity.class).putExtra("selected", page).putExtra("row", row));
            }
        });
        playMenuBack.setListener(new SimpleCallback() {
            @Override public void onConfirmed() { playPanel.hide(); }
        });
        // The graph panel of a track or route shown from its list (showSmartGraph): its play
        // button opens the play menu, or stops the playback, which moves the map along the track
        // and cuts the track's line at the played point; a point tapped on it is shown on the map.
        smartGraph.playButton.setOnClickListener(v -> {
            if (smartGraph.isPlaybackActive()) smartGraph.togglePlay();
            else showSectionView(false, false);
        });
        smartGraph.setListener(new SmartGraphListener() {
            // startPlayback has taken the lines off the map: the start (0) draws them again and
            // keeps this track's to cut at the played point (1) and make whole at the end (2), as
            // the track graph's playback does.
            @Override public void onScroll(int point, int state) {
                if (state == 0) {
                    app.mapControl.redrawTrackOverlay();
                    app.mapControl.collectTrackSegments(smartGraph.sourceId);
                } else if (state == 1) app.mapControl.trimTrackPoints(point);
                else if (state == 2) app.mapControl.clearTrackSelection();
            }
            @Override public void onLocationChanged(double lat, double lon, int point, boolean record) { moveCamera(lat, lon, record); }
            @Override public void onClear() { }
            @Override public void onToggle(boolean follow) { setFollowEnabled(follow); }
            @Override public void onSelect(int point, boolean record) {
                moveCamera(smartGraph.trackPoints.get(point).latitude, smartGraph.trackPoints.get(point).longitude, record);
            }
        });
        // The photo strip of the hot track (showTrackPhotos): a tap or 位置を表示 puts the graph's
        // cursor and the map on the track where the photo was taken, a long press or 写真を表示
        // shows the photo.
        playPhotoList.setListener(new SelectionHandler() {
            @Override public int getSelection() { return playPhotoList.selectedIndex; }
            @Override public void setSelection(int index) {
                LoadedPhoto photo = PhotoListView.loadPhoto(MapsActivity.this, playPhotoList.photoUris[index], -1);
                if (photo != null) photoPlayView.showPhoto(photo.bitmap, photo.date, 0, photo.bearing, 0, true, null);
            }
            @Override public void setPressed(int index) {
                int point = 0;
                for (int i = 0; i < smartGraph.trackPoints.size() && smartGraph.trackPoints.get(i).time <= trackPhotos.get(index).time; i++) point = i;
                smartGraph.selectMarker(point);
                smartGraph.setTouchedMarker(false);
            }
        });
        // The photo strip of the point shown in the popup: a photo it loads is shown full screen
        // (type 0 fades in, 1 and 2 slide in for the next and previous one); photos added or
        // unlinked in its menu are stored with the point.
        photoView.setListener(new TileLoadListener() {
            @Override public void onTileLoaded(Bitmap bitmap, Date date, int style, double heading, int type) {
                photoPlayView.showPhoto(bitmap, date, style, heading, type, true, null);
            }
            // The photo markers are on the map (写真の位置を表示); a tap on one shows its photo.
            @Override public void onLoadingChanged(boolean isLoading) { }
            @Override public void onTilesUpdated(int index, PhotoLink[] entries) {
                Waypoint point = app.routeStore.copyWaypointData(app.routeStore.waypoints.get(index));
                point.attachments = entries;
                app.routeStore.replaceWaypoint(index, point);
            }
        });
        photoPlayView.setListener(new SizeCallback() {
            // A swipe over a photo of the strip shows the next (1) or previous (-1) one.
            @Override public void onPhotoStep(int step, int style) { photoView.moveBy(step); }
            // The info button shares the photo shown.
            @Override public void onInfoClick(int style) {
                android.net.Uri uri = photoView.getCurrentUri();
                if (uri == null) return;
                Intent send = new Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(send, "外部への出力"));
            }
        });
    }

    /**
     * 全削除 (every downloaded area), 取得済一覧 (DownloadViewActivity) or ダウンロード開始 of the
     * selected areas, which returns to the map and shows the progress in the menu.
     */
    void onDownloadBar(int item) {
        final TileDownloadManager download = app.tileDownloadManager;
        if (item == 0) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("全削除")
                    .setMessage("ダウンロードした地図をすべて削除してよろしいですか?")
                    .setPositiveButton("はい", (dialog, which) -> download.reload(true))
                    .setNegativeButton("いいえ", null).show();
        } else if (item == 1) {
            start(DownloadViewActivity.class);
        } else if (item == 2 && download.getSelectedCount() > 0) {
            download.rebuildSelectedIndexes();
            download.enterMapMode();
            download.startDownload();
        }
    }

    /**
     * The paper frame's bar (印刷/PDF): 選択完了 exports the paper as a PDF to print or as a JPEG
     * image, 中心変更 moves the paper to the map centre, 用紙変更 asks for the paper again.
     */
    void onPaperBar(int item) {
        if (item == 0) {
            ChoiceDialog dialog = new ChoiceDialog(this, "出力形式");
            dialog.addItem("PDFを印刷", new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    exportPaper(true);
                    return true;
                }
            });
            dialog.addItem("画像(JPEG)", new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    exportPaper(false);
                    return true;
                }
            });
            dialog.show();
        } else if (item == 1 && map != null) {
            pdfManager.setCenter(map.getCameraPosition().target);
        } else if (item == 2) {
            printPdf();
        }
    }

    /**
     * The exporter reports on its own thread; the PDF goes to the print dialog, the JPEG to the
     * image screen (share or save).
     */
    void exportPaper(final boolean pdf) {
        ProgressDialog progress = new ProgressDialog();
        progress.title = "作成中";
        progress.show(getFragmentManager(), "L");
        ResultCallback<FileNames.StringResult> done = new ResultCallback<FileNames.StringResult>() {
            @Override
            public void onResult(final FileNames.StringResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null || !result.success) {
                            showMessage("作成できませんでした");
                        } else if (pdf) {
                            new PdfPrinter(new java.io.File(result.value)).printFile(MapsActivity.this, "印刷/PDF");
                        } else {
                            Intent intent = new Intent(MapsActivity.this, PDFImageViewActivity.class);
                            intent.putExtra("filepath", result.value);
                            intent.putExtra("isAllowedExternalWrite", externalWriteAllowed);
                            screenLauncher.launch(intent);
                        }
                    }
                });
            }
        };
        if (pdf) pdfManager.loadTrack(progress, done);
        else pdfManager.loadOverlay(progress, done);
    }

    /**
     * MapPropertiesDialog on a copy of the current map's look; it applies each change itself.
     */
    void showMapProperties() {
        MapStyle style = app.mapControl.mapInfoStore.getStyleOrDefault(app.mapControl.mapId);
        MapPropertiesDialog dialog = new MapPropertiesDialog();
        dialog.mapControl = app.mapControl;
        dialog.settings = new MapStyle(style.baseAlpha, style.bgGamma, style.mapGamma, style.monoLimit, style.mapColor, style.bgColor, style.paletteName);
        dialog.show(getFragmentManager(), "G");
    }

    /**
     * MapSelectorPopup over the maps MapInfoStore.buildMenu finds at the map centre: a map row is
     * chosen as the map menu chooses it, a custom map row shows or hides that custom map.
     */
    void showMapSelector() {
        if (map == null) return;
        LatLng centre = map.getCameraPosition().target;
        if (!app.mapControl.mapInfoStore.buildMenu(new FileNames.DoublePair(centre.latitude, centre.longitude))) return;
        MapSelectorPopup popup = new MapSelectorPopup(this, mapGroup, app);
        popup.selectedId = app.mapControl.mapId;
        popup.setListener(new PropListener() {
            @Override public void onMuxChosen(String id) { chooseMap(app.mapControl.mapInfoStore.indexOfEntryId(id)); }
            @Override public void onStrengthChosen(int index) {
                app.mapStore.setVisible(index, !app.mapStore.maps.get(index).enabled);
                app.mapStore.saveMapData();
                app.mapControl.applyMapType(app.mapControl.mapId, false);
            }
        });
        popup.setPopupVisible(true);
    }

    /**
     * As MapMenuDialog.moveToLocation: a map drawn from the super-terrain source needs access.
     */
    void chooseMap(int n) {
        if (n == -1) return;
        if (!app.mapControl.isSuperTile(n) || app.userActivity.checkAccess(this, false, null)) {
            app.mapControl.applyMapType(n, false);
        }
        app.mapControl.mapInfoStore.touchRecentEntry(app.mapControl.mapInfoStore.getEntryId(n));
    }

    void setPaletteCallbacks() {
        paletteEditor.setCallbacks(new ViewCallbacks() {
            @Override public void onClose() { setPointPopupVisible(false); }
            @Override public void onSelect(int mode) { restoreMode(mode); }
            @Override public void onReset() { refreshWidgets(); }
            @Override public void onScroll(int row) { paletteEditor.selectItem(row); showPaletteRowMenu(row); }
        });
    }

    /**
     * The bars of the palette editor (MenuBar type 14, MenuBottomBar type 44): もどる ends the
     * edit, asking first whether a changed palette is saved; ▼ and ▲ go to the last and the first
     * row; 地図に反映 colours the map with the rows (２点間, shown while two rows are checked,
     * checks the rows between them); 選択メニュー acts on the checked rows.
     */
    void onPaletteBar(boolean bottom, int item) {
        PaletteEditor editor = paletteEditor;
        MapLayer layer = app.mapControl.paletteTileProvider;
        if (!bottom && item == 0 && !editor.modified) {
            endPaletteEdit(false);
        } else if (!bottom && item == 0) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog).setTitle(editor.title).setMessage("変更を保存しますか？")
                    .setPositiveButton("保存", (d, w) -> endPaletteEdit(true))
                    .setNegativeButton("破棄", (d, w) -> endPaletteEdit(false)).show();
        } else if (!bottom) {
            editor.selectItem(item == 1 ? editor.palette.size() - 1 : 0);
        } else if (item == 0 && editor.toggleMode == 2) {
            editor.fillSelectionRange();
            editor.toggleTwoPointMode();
            editor.refresh();
        } else if (item == 0) {
            editor.normalizeRows();
            editor.refresh();
            layer.setColorRanges(layer.findPaletteIndex(), editor.palette);
            app.mapControl.applyMapType(app.mapControl.mapId, false);
        } else if (item == 1) {
            ChoiceDialog dialog = new ChoiceDialog(this, "選択メニュー");
            dialog.addItem("全選択", () -> { editor.selectAll(true); editor.toggleTwoPointMode(); return true; });
            dialog.addItem("全解除", () -> { editor.selectAll(false); editor.toggleTwoPointMode(); return true; });
            dialog.addItem("高さをずらす", () -> { showPaletteAltDialog("0", -1, 1); return true; });
            dialog.addItem("削除", () -> { editor.removeSelected(); editor.toggleTwoPointMode(); return true; });
            dialog.show();
        }
    }

    /**
     * The menu of a palette row (its menu or unit button, or a long press). The sea row (0) keeps
     * its place: it has no altitude and is not removed.
     */
    void showPaletteRowMenu(int row) {
        PaletteEditor editor = paletteEditor;
        ChoiceDialog dialog = new ChoiceDialog(this, editor.title);
        if (row > 0) dialog.addItem("高さを変更", () -> { showPaletteAltDialog(String.format(java.util.Locale.US, "%.2f", editor.palette.get(row).get(0) / 100.0), row, 0); return true; });
        dialog.addItem("複製", () -> { editor.duplicateRow(row); return true; });
        if (row > 0) dialog.addItem("削除", () -> { editor.removeRow(row); return true; });
        dialog.addItem("色をコピー", () -> { editor.copyColorFrom(row); return true; });
        if (editor.hasCopyColor()) dialog.addItem("色を貼り付け", () -> { editor.applyCopyColor(row); return true; });
        dialog.show();
    }

    /**
     * PaletteAltModifyDialogFragment, answered in onMarkerEvent: type 0 sets the altitude of row,
     * type 1 moves the checked rows.
     */
    void showPaletteAltDialog(String metres, int row, int type) {
        PaletteAltModifyDialogFragment dialog = new PaletteAltModifyDialogFragment();
        dialog.propertyValue = metres;
        dialog.replaceIndex = row;
        dialog.completionType = type;
        dialog.show(getSupportFragmentManager(), "PaletteAltModify");
    }

    /**
     * PaletteAltModifyDialogFragment: metres typed for palette row index (type 0) or for moving the
     * checked rows (1). The rows hold centimetres, truncated as PaletteAdapter's text fields do.
     */
    @Override
    public void onMarkerEvent(String metres, int index, int type) {
        int cm;
        try {
            cm = (int) (Double.parseDouble(metres) * 100);
        } catch (NumberFormatException e) {
            showMessage("数値を入力してください。");
            return;
        }
        if (type == 0) paletteEditor.setPosition(index, cm);
        else paletteEditor.shiftSelected(cm);
        paletteEditor.refresh();
    }

    /**
     * Ends the palette edit: the map gets its look back, the rows replace the edited palette's
     * (save) or are dropped, the edit copy goes (MapLayer.saveCurrentPalette) and the palette list
     * opens again when the edit was started there.
     */
    void endPaletteEdit(boolean save) {
        MapLayer layer = app.mapControl.paletteTileProvider;
        paletteEditor.enterEditMode();
        if (save) {
            paletteEditor.normalizeRows();
            layer.setColorRanges(paletteEditor.replaceIndex, paletteEditor.palette);
        }
        layer.saveCurrentPalette();
        app.mapControl.applyMapType(app.mapControl.mapId, true);
        if (paletteEditor.returnToPaletteEdit) showElevationPalette();
    }

    /**
     * もどる of a map editor: points deleted in the edit copy are written to entry index of store
     * when the user agrees (a copy, since the store keeps and later empties the list it is given),
     * then leave runs.
     */
    void leaveMapEditor(TrackStore store, int index, java.util.ArrayList<TrackPoint> points, Runnable leave) {
        if (points.size() == store.tracks.get(index).pointCount) {
            leave.run();
            return;
        }
        new AlertDialog.Builder(this, R.style.StandardAlertDialog).setTitle("編集結果の保存").setMessage("編集した結果を保存してよろしいですか？")
                .setPositiveButton("はい", (d, w) -> { store.replaceTrackPoints(new java.util.ArrayList<TrackPoint>(points), index); leave.run(); })
                .setNegativeButton("いいえ", (d, w) -> leave.run()).show();
    }

    /**
     * The bars of the route point editor (MenuBar type 8, MenuBottomBar type 24): もどる leaves the
     * editor, asking first, as the route point list does, whether points deleted in the edit copy
     * are written to the route, and opens the route list again when the edit came from there; ▼
     * and ▲ step to the next and the previous point; 全選択 checks all rows, 全解除 clears them and
     * ２点間 (two rows checked) checks the rows between; 選択メニュー acts on the checked rows.
     */
    void onRoutePointBar(boolean bottom, int item) {
        RoutePointEditor editor = routePointEditor;
        RoutePointEditorAdapter rows = editor.adapter;
        TrackStore store = app.superDemStore;
        int first = rows.checked.indexOf(true), last = rows.checked.lastIndexOf(true);
        Runnable leave = () -> {
            editor.toggleState = 0;
            editor.showDefaultView();
            if (editor.returnToRoute) start(RouteViewActivity.class, editor.replaceIndex);
        };
        if (!bottom && item == 0) {
            leaveMapEditor(store, editor.replaceIndex, editor.routePoints, leave);
        } else if (!bottom) {
            rows.highlightedIndex = Math.max(0, Math.min(editor.routePoints.size() - 1, rows.highlightedIndex + (item == 1 ? 1 : -1)));
            editor.selectCurrent();
        } else if (item == 0) {
            if (editor.toggleState == 2) rows.fillCheckedRange();
            else for (int i = 0; i < rows.checked.size(); i++) rows.checked.set(i, editor.toggleState == 0);
            editor.toggleState = editor.toggleState == 1 ? 0 : 1;
            menuBottomBar.setItemLabel(0, true, editor.toggleState == 1 ? "全解除" : "全選択");
            editor.notifyListChanged();
            app.mapControl.updateMarkers(editor.routePoints, rows.checked);
        } else if (item == 1 && first == -1) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog).setTitle("ルートポイント").setMessage("１つも選択されていません。").setPositiveButton("OK", null).show();
        } else if (item == 1) {
            ChoiceDialog dialog = new ChoiceDialog(this, "選択ルートの操作");
            dialog.addItem("分割", new SplitRouteTask(this, this, rows.checked));
            dialog.addItem("部分コピー", () -> { editor.showPartialCopyDone(rows.checked); return true; });
            dialog.addItem("情報表示", first == last ? new TrackRangeDialog(this, this, first) : () -> { editor.showRangeInfo(first, last); return true; });
            dialog.addItem("削除", new PointDeleteRangeAction(this, this, rows.checked));
            dialog.show();
        }
    }

    /**
     * The part of the map the bars leave uncovered, in window coordinates: below the menu and
     * status bars, above the bottom bar and the profile while they are shown.
     */
    android.graphics.Rect uncoveredMap() {
        android.graphics.Rect area = new android.graphics.Rect(), bar = new android.graphics.Rect();
        mainContainer.getGlobalVisibleRect(area);
        for (View top : new View[]{menuView, menuBar, statusBar}) {
            if (top.isShown() && top.getGlobalVisibleRect(bar)) area.top = Math.max(area.top, bar.bottom);
        }
        for (View bottom : new View[]{menuBottomBar, sectionButtons, sectionScroll, sectionBottomView}) {
            if (bottom.isShown() && bottom.getGlobalVisibleRect(bar)) area.bottom = Math.min(area.bottom, bar.top);
        }
        return area;
    }

    /**
     * The map group and layer switch buttons follow the widgets a mode has shown or hidden.
     */
    void refreshWidgets() {
        app.mapControl.updateMapGroup();
        app.mapControl.updateMuxVisibility();
    }

    /**
     * The map's widgets as their settings have them, as each map mode shows them when it ends; while
     * a mode runs (the menu bar hidden), its end applies them.
     */
    void applyWidgetSettings() {
        if (menuView.getVisibility() != View.VISIBLE) return;
        crossView.setVisible(settings.useHighRes);
        altView.setVisible(settings.useTextures);
        positionInfo.setVisible(settings.useShadows);
        zoomDownButton.setButtonsVisible(settings.warnOnLow);
        zoomUpButton.setButtonsVisible(settings.warnOnLow);
        desktopGpsButton.setButtonVisible(settings.unitSystem != 2);
        desktopTargetButton.applyVisibility(settings.unitSystem != 2);
        historyButton.applyVisibility(settings.dynamicLoad);
        plusButton.applyVisibility(settings.showStatus);
        app.mapControl.setZoomControlsEnabled(settings.showHints);
    }

    void moveCamera(double latitude, double longitude, boolean record) {
        if (map == null) return;
        app.mapControl.moveCamera(latitude, longitude, false, record);
    }

    /**
     * Long press on a point of the route being edited.
     */
    void showRoutePointMenu(int position) {
        ChoiceDialog dialog = new ChoiceDialog(this, "ルートポイント");
        dialog.addItem("ここからの操作", new PointMenuAction(this, this, true, position));
        dialog.addItem("表示する範囲", new TrackRangeDialog(this, this, position));
        dialog.addItem("ポイントへ変換する", new ConvertRouteDialog(this, this, position));
        dialog.addItem("分割", new SplitRouteTask(this, this, markPoint(routePointEditor.routePoints.size(), position)));
        dialog.addItem("削除", new PointDeleteRangeAction(this, this, markPoint(routePointEditor.routePoints.size(), position)));
        dialog.show();
    }

    /**
     * Long press on a point of the track being edited.
     */
    void showTrackPointMenu(int position) {
        ChoiceDialog dialog = new ChoiceDialog(this, "トラックポイント");
        dialog.addItem("表示する範囲", new RouteRangeDialog(this, this, position));
        dialog.addItem("分割", new SplitTrackTask(this, this, markPoint(trackEditor.segments.size(), position)));
        dialog.addItem("ポイントへ変換する", new ConvertTrackTask(this, this, position));
        dialog.addItem("削除", new TrackDeleteRangeAction(this, this, markPoint(trackEditor.segments.size(), position), position));
        dialog.show();
    }

    /**
     * The bars of the track segment editor (MenuBar type 3, MenuBottomBar type 16): もどる leaves
     * the editor, asking first, as the track point list does, whether points deleted in the edit
     * copy are written to the track, and opens the track list again when the edit came from there;
     * ▼ and ▲ step to the next and the previous point; 全選択 checks all rows, 全解除 clears them
     * and ２点間 (two rows checked) checks the rows between; 選択メニュー acts on the checked rows.
     */
    void onSegmentBar(boolean bottom, int item) {
        TrackSegmentManager editor = trackEditor;
        SegmentListAdapter rows = editor.segmentAdapter;
        TrackStore store = app.trackManager;
        int first = rows.checked.indexOf(true), last = rows.checked.lastIndexOf(true);
        Runnable leave = () -> {
            editor.selectMode = 0;
            editor.showListView();
            if (editor.returnToTrack) start(TrackViewActivity.class, editor.replaceIndex);
        };
        if (!bottom && item == 0) {
            leaveMapEditor(store, editor.replaceIndex, editor.segments, leave);
        } else if (!bottom) {
            rows.selectedRow = Math.max(0, Math.min(editor.segments.size() - 1, rows.selectedRow + (item == 1 ? 1 : -1)));
            editor.restoreSelection();
        } else if (item == 0) {
            if (editor.selectMode == 2) rows.selectRange();
            else for (int i = 0; i < rows.checked.size(); i++) rows.checked.set(i, editor.selectMode == 0);
            editor.selectMode = editor.selectMode == 1 ? 0 : 1;
            menuBottomBar.setItemLabel(0, true, editor.selectMode == 1 ? "全解除" : "全選択");
            editor.refreshAdapter();
            app.mapControl.updateMarkers(editor.segments, rows.checked);
        } else if (item == 1 && first == -1) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog).setTitle("トラックポイント").setMessage("１つも選択されていません。").setPositiveButton("OK", null).show();
        } else if (item == 1) {
            // RouteRangeDialog answers with the track editor's showSelectionInfo.
            ChoiceDialog dialog = new ChoiceDialog(this, "選択トラックの操作");
            dialog.addItem("分割", new SplitTrackTask(this, this, rows.checked));
            dialog.addItem("部分コピー", () -> { editor.copySegments(rows.checked); return true; });
            dialog.addItem("情報表示", first == last ? new RouteRangeDialog(this, this, first) : () -> { editor.showSelectionInfo(first, last); return true; });
            dialog.addItem("削除", new TrackDeleteRangeAction(this, this, rows.checked, first));
            dialog.show();
        }
    }

    /**
     * Marks only the point at position among count points: the split and delete-range actions of
     * the editors act on such marks.
     */
    static java.util.ArrayList<Boolean> markPoint(int count, int position) {
        java.util.ArrayList<Boolean> marks = new java.util.ArrayList<Boolean>();
        for (int i = 0; i < count; i++) marks.add(i == position);
        return marks;
    }

    // ---------------------------------------------------------------------------------------
    // Gestures on the map. Markers carry a MarkerTag: 1 a point of the route or track open in the
    // in-map editor, 3 a waypoint, 5 and 15 an area of the bulk download, 8 a point of a stored
    // route, 14 a photo; route and track lines carry their track-store index. A tap on a waypoint
    // shows the point popup and its photos, whose button opens the waypoint's menu; the other taps
    // open their menus at once or (an area) select it. A tap beside the markers finds the area or
    // route point within their wider touch sizes, else closes the popup and shows the stored
    // feature there, if any, in the feature panel. A long press on a shape of a feature layer
    // offers to edit or delete it. 19 is a vertex of the feature being edited, 18 its selected
    // vertex; 20 the label of a locked target (a waypoint, or a point of a stored route); 11 the pin of a search
    // result, also found beside it.

    SmartMenuView pointPopup = null;

    void setMapGestures(GoogleMap googleMap) {
        pointPopup = findViewById(R.id.mapsPointPopup);
        pointPopup.setListener(new ColorChangeListener() {
            @Override
            public void onMenuClick(int type, int index) {
                if (type == 3) showWaypointMenu(index);
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return onMarkerTapped(marker.getTag());
            }
        });
        googleMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline line) {
                if (line.getTag() instanceof Integer) showLineMenu((Integer) line.getTag());
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                com.google.android.gms.maps.Projection projection = map.getProjection();
                Marker near = app.tileDownloadManager.getState() == 1 ? app.mapControl.overlayManager.findMarkerAt(projection, point) : null;
                if (near == null) near = app.mapControl.routeOverlay.findMarkerNear(projection, point, (int) (48 * getResources().getDisplayMetrics().density));
                if (near == null) near = app.mapControl.findTargetMarkerNear(projection, point, (int) (48 * getResources().getDisplayMetrics().density));
                if (near == null || !onMarkerTapped(near.getTag())) {
                    setPointPopupVisible(false);
                    FeatureIndex shape = geoFeaturesManager.getDrawingMode() == 0 ? app.featureStore.findFeatureAt(new FileNames.DoublePair(point.latitude, point.longitude), (int) map.getCameraPosition().zoom) : null;
                    if (shape != null || featureView.visibleRequested) showFeature(shape);
                }
            }
        });
        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                showShapeMenu(point);
            }
        });
    }

    /**
     * False for a marker without a menu, which then gets the map's default handling.
     */
    boolean onMarkerTapped(Object tag) {
        if (!(tag instanceof MarkerTag)) return false;
        MarkerTag marker = (MarkerTag) tag;
        if (marker.type == 1 && routePointEditor.getState() == 2) showRoutePointMenu(marker.index);
        else if (marker.type == 1 && trackEditor.getMode() == 2) showTrackPointMenu(marker.index);
        else if (marker.type == 3) showPointPopup(marker.index);
        else if (marker.type == 8) showRouteMarkerMenu(marker.index, marker.subIndex);
        else if (marker.type == 14) app.mapControl.photoMarkers.selectPhoto(this, marker.index, position -> photoPlayView.showPhoto(position.bitmap, position.time, position.index, position.heading, 0, true, null));
        else if ((marker.type == 5 || marker.type == 15) && app.tileDownloadManager.getState() == 1) app.tileDownloadManager.toggleTile(marker.index);
        else if (marker.type == 19 && geoFeaturesManager.getDrawingMode() == 2) geoFeaturesManager.selectPoint(marker.index, 0);
        else if (marker.type == 18 && geoFeaturesManager.getDrawingMode() == 2) showVertexMenu();
        else if (marker.type == 20 && marker.index == -1) showPointPopup(marker.subIndex);
        else if (marker.type == 20) showRouteMarkerMenu(marker.index, marker.subIndex);
        else if (marker.type == 11) showSearchResultMenu(marker.index, marker.subIndex);
        else return false;
        return true;
    }

    /**
     * A tap on the marker of the search result (MapControl.initialMarker) that is a custom map, section, line of
     * sight or panorama: SelectItemAction shows that item.
     */
    void showSearchResultMenu(int index, int pointIndex) {
        SearchResult found = app.mapControl.initialMarker;
        if (found.type < 6 || found.type > 9) return;
        ChoiceDialog dialog = new ChoiceDialog(this, found.name);
        dialog.addItem(new String[] {"カスタムマップ", "断面図", "見通し", "パノラマ展望図"}[found.type - 6] + "を表示", new SelectItemAction(this, found.type, index, pointIndex));
        dialog.show();
    }

    void showPointPopup(int index) {
        if (index < 0 || index >= app.routeStore.waypoints.size()) return;
        pointPopup.type = 3;
        pointPopup.index = index;
        pointPopup.setLabels(app.routeStore.waypoints.get(index).name, "メニュー");
        pointPopup.showMenu();
        showPointPhotos(index);
    }

    /**
     * The photos of waypoint index in the photo strip, which is shown while the point has any.
     */
    void showPointPhotos(int index) {
        PhotoLink[] photos = app.routeStore.waypoints.get(index).attachments;
        photoView.selectedPosition = index;
        photoView.photoEntries = photos != null ? photos : new PhotoLink[0];
        photoView.ready = photoView.photoEntries.length > 0;
        photoView.refreshViews();
        photoView.setTitlesShown(photoView.ready);
    }

    void showWaypointMenu(final int index) {
        if (index < 0 || index >= app.routeStore.waypoints.size()) return;
        ChoiceDialog dialog = new ChoiceDialog(this, app.routeStore.waypoints.get(index).name);
        dialog.addItem("プロパティ", new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                showWaypointProperty(index);
                return true;
            }
        });
        dialog.addItem("ここからの操作", new PointMenuAction(this, this, false, index));
        if (settings.debugLog) dialog.addItem("ナビの停止", new RequestStopNavigationAction(this, this, index));
        else dialog.addItem("ポイントナビ", new NavigationStopAction(this, this, index));
        dialog.addItem("NaviConへ送る", new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                Waypoint point = app.routeStore.waypoints.get(index);
                new NaviConLauncher(MapsActivity.this).requestNaviConUrl(point.latitude, point.longitude);
                return true;
            }
        });
        dialog.addItem("外部への出力", new ExportChooser(this, this, index));
        dialog.addItem("削除", new DeletePointAction(this, false, index, this));
        dialog.show();
    }

    /**
     * The property dialog of waypoint index; it stores the edit itself.
     */
    void showWaypointProperty(int index) {
        if (index < 0 || index >= app.routeStore.waypoints.size()) return;
        WaypointPropertyDialog property = new WaypointPropertyDialog();
        property.positionType = settings.renderMode;
        property.prop = app.routeStore.copyWaypointData(app.routeStore.waypoints.get(index));
        property.completionType = 2;
        property.replaceIndex = index;
        property.photoPermissions = photoPermissions;
        property.show(getFragmentManager(), "G");
    }

    /**
     * A tap on the line of track or route index (the track store holds both).
     */
    void showLineMenu(int index) {
        if (index < 0 || index >= app.routeStore.tracks.size()) return;
        ChoiceDialog dialog = new ChoiceDialog(this, app.routeStore.tracks.get(index).name);
        if (app.routeStore.tracks.get(index).type == 1) {
            dialog.addItem("グラフとデータ編集　＞", new RouteEditMenuAction(this, this, index));
            dialog.addItem("変換　＞", new ConversionMenuAction(this, this, index));
            dialog.addItem("逆順のルート作成", new ReverseRouteAction(this, this, index));
            dialog.addItem("外部への出力　＞", new TrackExportMenuAction(this, this, index));
            dialog.addItem("ルートナビ", new NaviStartTask(this, this, index));
        } else {
            dialog.addItem("グラフとデータ編集　＞", new GraphDataEditMenuAction(this, this, index));
            dialog.addItem("変換　＞", new ConvertOptionsDialog(this, this, index));
            dialog.addItem("外部への出力　＞", new ExportMenuAction(this, this, index));
            dialog.addItem("トラックナビ", new NaviStartTask(this, this, index));
        }
        if (settings.verbose || settings.traceOn || settings.debugLog) {
            dialog.addItem("ナビの停止", new RequestStopNavigationAction(this, this, index));
        }
        dialog.show();
    }

    /**
     * A tap on a point of a stored route.
     */
    void showRouteMarkerMenu(int route, int point) {
        ChoiceDialog dialog = new ChoiceDialog(this, "ルートポイント");
        dialog.addItem("ポイントへ変換する", new ConvertRouteDialogTask(this, this, route, point));
        dialog.addItem("削除", new DeleteRouteTask(this, route, point, this));
        dialog.show();
    }

    void showShapeMenu(LatLng point) {
        FeatureIndex shape = app.featureStore.findFeatureAt(new FileNames.DoublePair(point.latitude, point.longitude), (int) map.getCameraPosition().zoom);
        if (shape == null) return;
        ChoiceDialog dialog = new ChoiceDialog(this, app.featureStore.collections.get(shape.x).name);
        dialog.addItem("図形の編集", new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // The point, or the part of a line or polygon, nearest the press on the screen.
                com.google.android.gms.maps.model.VisibleRegion viewport = map.getProjection().getVisibleRegion();
                int part = app.featureStore.nearestVertexIndex(shape, point.latitude, point.longitude, viewport.farLeft.latitude, viewport.farLeft.longitude, viewport.nearRight.latitude, viewport.nearRight.longitude);
                showFeature(null);
                geoFeaturesManager.startEditing(shape, Math.max(part, 0));
                return true;
            }
        });
        dialog.addItem("図形の削除", new DeleteShapeDialogAction(this, this, shape, point));
        dialog.show();
    }

    /**
     * The feature (collection, feature) selected on the map: drawn in its contrast colour, with
     * its name, length or area and properties in the feature panel; null closes the panel.
     */
    void showFeature(FeatureIndex feature) {
        app.featureStore.setSelection(feature != null ? feature : new FeatureIndex(-1, -1));
        app.mapControl.hideRendererOverlay();
        if (feature != null) featureView.loadItems(feature);
        featureView.setPanelVisible(feature != null);
    }

    /**
     * A tap on the selected vertex of the feature being edited: it is moved to the map centre,
     * a vertex is added before or after it there (決定 stores the part), or it is deleted.
     */
    void showVertexMenu() {
        ChoiceDialog dialog = new ChoiceDialog(this, "ポイントの操作");
        String[] labels = {"後に追加", "前に追加", "移動"};
        for (int i = 0; i < labels.length; i++) {
            final int mode = i;
            dialog.addItem(labels[i], new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    geoFeaturesManager.startPointEdit(mode);
                    return true;
                }
            });
        }
        dialog.addItem("削除", new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                geoFeaturesManager.deleteSelectedPoint();
                geoFeaturesManager.saveEditedPoints();
                app.mapControl.hideRendererOverlay();
                return true;
            }
        });
        dialog.show();
    }

    /**
     * The picked collection (地物を選択) takes the shapes of the drawing, whose own collection is
     * then deleted, and the drawing ends.
     */
    void addDrawingTo(int index) {
        int drawn = geoFeaturesManager.getCurrentRouteId();
        if (index < 0 || drawn == -1) return;
        app.featureStore.mergeCollections(index, drawn);
        geoFeaturesManager.deleteRoute(drawn);
        geoFeaturesManager.exitDrawing();
        showMessage(app.featureStore.collections.get(index).name + "に追加しました");
    }

    void registerReceivers() {
        gpxImportReceiver = new GpxImportReceiver();
        gpxImportReceiver.setListener(new PointCallback() {
            @Override
            public void onNamedPoint(double latitude, double longitude, String name) {
                moveMapTo(latitude, longitude);
                app.mapControl.showPlaceMarker(latitude, longitude, 1, 2, 0, 0, false);
                showMessage(name);
            }
            @Override
            public void onPointPosition(double latitude, double longitude, int trackCount, int routeCount, int waypointCount) {
                refreshDisplay(true);
                if (latitude >= -90.0 && latitude <= 90.0) moveMapTo(latitude, longitude);
                showMessage(String.format(java.util.Locale.JAPAN, "トラック%d件、ルート%d件、ポイント%d件を読み込みました", trackCount, routeCount, waypointCount));
            }
        });
        register(gpxImportReceiver, "GPX_IMPORT");
        kmlImportReceiver = new KmlImportReceiver();
        kmlImportReceiver.setListener(new KmlImportListener() {
            @Override
            public void onChanged(int index, boolean show) {
                // A custom map was added by the KML manager, which already put it into
                // app.mapStore (loadMapData would append the saved list a second time).
                app.mapControl.refreshLayers();
            }
        });
        register(kmlImportReceiver, "KML_IMPORT");
        networkReceiver = new NetworkReceiver();
        networkReceiver.app = app;
        networkReceiver.setListener(new OnDoneListener() {
            @Override
            public void onDone() {
                // オフラインモード
                settings.showLabels = true;
                settings.save();
                app.mapControl.refreshLayers();
            }
        });
        register(networkReceiver, ConnectivityManager.CONNECTIVITY_ACTION);
        cameraSettler = new CameraSettler();
        cameraSettler.setListener(new CameraChangeListener() {
            @Override
            public void onCameraChanged(CameraPosition position) {
                mapStateHolder.refresh();
            }
        });
        connectivityMonitor = new ConnectivityMonitor(this);
        connectivityMonitor.setListener(new BoolCallback() {
            @Override
            public void onResult(boolean value) {
                app.mapControl.tilesEnabled = value || settings.showLabels;
            }
        });
        connectivityMonitor.startMonitoring();
    }

    private void register(android.content.BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // 4 is Context.RECEIVER_NOT_EXPORTED (API 33); the app's own broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, 4);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        screenUtil = googleMap;
        app.mapControl.attachMap(googleMap);
        // attachMap creates these two; both need the activity for the window size.
        app.mapControl.distanceOverlay.setMapsActivity(this);
        app.mapControl.targetLockManager.setActivity(this);
        // The saved map is shown at once; the server's map list may reselect it later.
        app.mapControl.applyMapType(app.mapControl.mapId, false);
        app.mapControl.updateIconPlacement();
        app.mapControl.updateIconPlacerVisibility();
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                cameraSettler.onCameraMoveStarted(map.getCameraPosition());
            }
        });
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // A vertex being moved or added in a stored shape follows the map centre.
                if (geoFeaturesManager.getDrawingMode() == 3) geoFeaturesManager.drawPins(map, new FileNames.DoublePair(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude));
                // Freehand strokes follow the map as it moves.
                geoFeaturesManager.featuresView.refreshProjection();
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                cameraSettler.onCameraIdle();
                cameraSettler.onCameraChange(map.getCameraPosition(), map);
                followCamera();
            }
        });
        setMapGestures(googleMap);
        app.userActivity.fetchServerInfo(false);
        readReserved();
        // The editor that was open when the state was saved is shown again over the new map.
        if (restoredEditor == 1) routePointEditor.showEditView();
        else if (restoredEditor == 2) trackEditor.enterSegmentMode(-9999.0, -9999.0, 0.0, 0.0, 0.0, 0.0);
        else if (restoredEditor == 3) paletteEditor.reenterPaletteView();
        restoredEditor = 0;
        // A recording or a navigation that ran when the app last ended goes on (SuperDemApplication
        // keeps them as needsRestore and startDeferred): the recording with its saved points and
        // trip figures, the navigation as ナビの再開 starts it.
        if (app.needsRestore) {
            app.needsRestore = false;
            app.trackStore.loadCurrentTrack();
            settings.lockView = true;
            app.trackStore.startRecording(false);
            resumeTrack();
        }
        if (app.startDeferred) {
            app.startDeferred = false;
            if (settings.debugLog) runPointNavigation(settings.targetIndex);
            else runNavi(settings.targetIndex);
        }
        if (app.storageLimitHit) {
            app.storageLimitHit = false;
            showMessage("表示するトラックが多いため、一部のトラックを非表示にしました");
        }
    }

    /**
     * The map state and instruments follow the camera: MapControl's centre and zoom (history,
     * zoom-dependent layers, the waypoint dots in view), the position, scale and grid widgets, the
     * measuring line and the altitude and lake depth under the cross.
     */
    void followCamera() {
        CameraPosition position = map.getCameraPosition();
        final double lat = position.target.latitude, lon = position.target.longitude;
        boolean zoomChanged = (int) app.mapControl.zoom != (int) position.zoom;
        app.mapControl.centerLat = lat;
        app.mapControl.centerLng = lon;
        app.mapControl.zoom = position.zoom;
        if (zoomChanged) app.mapControl.onZoomChanged((int) position.zoom);
        app.mapControl.updateIconPlacer();
        positionInfo.setPosition(lat, lon);
        com.google.android.gms.maps.model.VisibleRegion region = map.getProjection().getVisibleRegion();
        scaleView.setScale(region.nearLeft.latitude, region.nearLeft.longitude, region.nearRight.latitude, region.nearRight.longitude);
        if (gridView.visible) gridView.refreshBounds();
        if (locationTracker.lat != -9999.0) app.mapControl.updateDistanceOverlay(locationTracker.lat, locationTracker.lon);
        altView.setAlt(-9999.0);
        app.mapControl.requestElevation(lat, lon, altitude -> altView.setAlt(altitude), null);
        altView.setEnableDepth(false);
        app.mapControl.requestLakeDepth(lat, lon, depth -> {
            altView.setEnableDepth(depth > -9999.0);
            altView.setDepth(depth);
        }, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        headingSensor.startListening(this);
        cameraSettler.enable();
        app.refreshSession();   // navigation sounds and voice, released by SuperDemApplication in the background
        if (app.state == SuperDemApplication.AppState.RETURNED_TO_FOREGROUND) app.state = SuperDemApplication.AppState.FOREGROUND;
        if (map != null) readReserved();
        app.userActivity.showReviewDialog(this);
    }

    @Override
    protected void onPause() {
        headingSensor.stopListening();
        if (map != null) app.mapControl.savePreferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(gpxImportReceiver);
        unregisterReceiver(kmlImportReceiver);
        unregisterReceiver(networkReceiver);
        locationTracker.saveState();
        locationTracker.teardownReceiver(app);
        connectivityMonitor.stopMonitoring();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("naviIndex", naviIndex);
        outState.putInt("naviType", naviType);
        if (routePointEditor.getState() == 2) {
            routePointEditor.saveState(outState);
            outState.putInt("mapsEditor", 1);
        } else if (trackEditor.getMode() == 2) {
            trackEditor.saveState(outState);
            outState.putInt("mapsEditor", 2);
        } else if (paletteEditor != null && paletteEditor.getStatus() == 1) {
            paletteEditor.saveState(outState);
            outState.putInt("mapsEditor", 3);
        }
    }

    /**
     * GPXManagerActivity and KMLManagerActivity leave the place to show in the reserved
     * preferences before they open the map. Each value is used once and removed.
     */
    void readReserved() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        if (sp.contains("MapsActivity.reservedLat") && sp.contains("MapsActivity.reservedLon")) {
            double lat = sp.getFloat("MapsActivity.reservedLat", -9999.0f);
            double lon = sp.getFloat("MapsActivity.reservedLon", -9999.0f);
            editor.remove("MapsActivity.reservedLat");
            editor.remove("MapsActivity.reservedLon");
            if (lat >= -90.0 && lat <= 90.0 && lon >= -180.0 && lon <= 180.0) {
                moveMapTo(lat, lon);
                if (sp.contains("MapsActivity.reservedPlace")) app.mapControl.showPlaceMarker(lat, lon, 1, 2, 0, 0, false);
            }
        }
        String place = sp.getString("MapsActivity.reservedPlace", "");
        if (!place.equals("")) {
            editor.remove("MapsActivity.reservedPlace");
            showMessage(place);
        }
        if (sp.getBoolean("MapsActivity.reservedFeatureLayer", false)) {
            editor.remove("MapsActivity.reservedFeatureLayer");
            app.mapControl.setRendererVisible(true);
            refreshDisplay(true);
        }
        editor.apply();
    }

    /**
     * Puts back the heading mode (north up, 1, 2 or 3) that a special map mode saved on entry.
     */
    void restoreMode(int mode) {
        settings.modeZero = (mode == 0);
        settings.modeOne = (mode == 1);
        settings.modeTwo = (mode == 2);
        settings.modeThree = (mode == 3);
        settings.save();
        refreshStatusBar();
    }

    void showMessage(String message) {
        if (message == null || message.equals("")) return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    void refreshStatusBar() {
        if (settings.lockView) {
            statusBar.setMode(statusBar.lockMode);
            statusBar.applyLock();
        } else if (settings.autoRotate) {
            statusBar.setMode(statusBar.rotateMode);
        } else {
            statusBar.setMode(statusBar.normalMode);
        }
    }

    void openMenu(int buttonId) {
        if (buttonId == R.id.menuFindButton) {
            screenLauncher.launch(new Intent(this, FindViewActivity.class));
            return;
        }
        MapMenuDialog menu = new MapMenuDialog();
        int menuType = (buttonId == R.id.menuSettingButton) ? 4 : 0;
        menu.initialize(app.mapControl, mapStateHolder, app.userActivity, app.routeStore, locationTracker, trackNavigator, app.customLayerStore, "", buttonId, menuType);
        menu.setController(this);
        menu.show(getFragmentManager(), "G");
    }

    // ---------------------------------------------------------------------------------------
    // Results of the sub-screens

    void start(Class<?> screen) {
        screenLauncher.launch(new Intent(this, screen));
    }

    void start(Class<?> screen, int selected) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("selected", selected);
        intent.putExtra("isAllowedExternalWrite", externalWriteAllowed);
        (screen == TrackViewActivity.class || screen == RouteViewActivity.class ? routeLauncher : screenLauncher).launch(intent);
    }

    /**
     * The track and route lists and their point editors: a "startnavi" index there is a track or
     * route (startNavi), where the point list's is a waypoint (startNavigation).
     */
    void onLineListResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getBooleanExtra("startnavi", false)) {
            startNavi(result.getData().getIntExtra("index", -1));
        } else {
            onScreenResult(result);
        }
    }

    void onScreenResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
            refreshDisplay(false);
            return;
        }
        Intent data = result.getData();
        if (data.getBooleanExtra("finish", false)) {
            finish();
            return;
        }
        if (data.getBooleanExtra("recreate", false)) {
            recreate();
            return;
        }
        // The settings screen's widget switches.
        applyWidgetSettings();
        if (data.getBooleanExtra("changerte", false) || data.getBooleanExtra("changetrk", false)
                || data.getBooleanExtra("changewpt", false) || data.getBooleanExtra("changecustom", false)
                || data.getBooleanExtra("changepalette", false) || data.getBooleanExtra("changeFeature", false)
                || data.getBooleanExtra("changesection", false) || data.getBooleanExtra("changeprofile", false)
                || data.getBooleanExtra("changepanorama", false)) {
            refreshDisplay(true);
        }
        if (data.getBooleanExtra("changepos", false)) {
            moveMapTo(data.getDoubleExtra("lat", -9999.0), data.getDoubleExtra("lon", -9999.0));
            if (data.hasExtra("smartviewindex")) showSmartGraph(data.getIntExtra("smartviewindex", -1));
        } else if (data.getBooleanExtra("changePosition", false)) {
            // A feature collection shown from its list: the store moved its centre to it.
            moveMapTo(app.featureStore.center.first, app.featureStore.center.second);
        }
        int index = data.getIntExtra("index", -1);
        if (data.getBooleanExtra("editmiddlepoint", false)) {
            editMiddlePoint(data.getIntExtra("returnType", -1), index, data.getIntExtra("point", -1), data.getIntExtra("direction", -1));
        } else if (data.getBooleanExtra("movetograph", false)) {
            if (data.hasExtra("returntotrackview")) {
                showTrackAt(index, data.getBooleanExtra("returntotrackview", false));
            } else {
                showRouteAt(index, data.getBooleanExtra("returntorouteview", false));
            }
        } else if (data.getBooleanExtra("routepointmanager", false)) {
            routePointEditor.replaceIndex = index;
            routePointEditor.returnToRoute = data.getBooleanExtra("returnToRouteView", false);
            app.superDemStore.ensureLoaded(index);
            app.superDemStore.saveEditTrack(app.superDemStore.tracks.get(index).points);
            app.superDemStore.loadEditTrack(routePointEditor.routePoints);
            routePointEditor.setupList(null, false);
            routePointEditor.showEditView();
        } else if (data.getBooleanExtra("tracksegmanager", false)) {
            trackEditor.replaceIndex = index;
            trackEditor.returnToTrack = data.getBooleanExtra("returnToTrackView", false);
            app.trackManager.ensureLoaded(index);
            app.trackManager.saveEditTrack(app.trackManager.tracks.get(index).points);
            app.trackManager.loadEditTrack(trackEditor.segments);
            trackEditor.setupList(null, true);
            trackEditor.enterSegmentMode(-9999.0, -9999.0, 0.0, 0.0, 0.0, 0.0);
        } else if (data.getBooleanExtra("paletteeditmanager", false)) {
            paletteEditor = new PaletteEditor(null, this, app.mapControl, mapStateHolder);
            // PaletteViewActivity made the edit copy of palette index (MapLayer.selectPalette): the
            // rows are edited there, the palette itself only on saving.
            paletteEditor.replaceIndex = index;
            paletteEditor.returnToPaletteEdit = data.getBooleanExtra("returnToPaletteEditView", false);
            paletteEditor.title = app.mapControl.paletteTileProvider.palettes.getPaletteName(index);
            paletteEditor.palette.addAll(app.mapControl.paletteTileProvider.palettes.palettes.get(app.mapControl.paletteTileProvider.findPaletteIndex()).cellPoints);
            setPaletteCallbacks();
            paletteEditor.enterPaletteView();
        } else if (data.getBooleanExtra("startnavi", false)) {
            startNavigation(index);
        } else if (data.getBooleanExtra("movetopdftrack", false)) {
            pdfManager.selectedIndex = index;
            Intent intent = new Intent(this, PDFTrackViewActivity.class);
            intent.putExtra("isAllowedExternalWrite", externalWriteAllowed);
            screenLauncher.launch(intent);
        } else if (data.getBooleanExtra("startpanorama", false)) {
            showPanorama(data.getStringExtra("name"), data.getDoubleExtra("lat", 0.0), data.getDoubleExtra("lon", 0.0),
                    data.getDoubleExtra("alt", 0.0), data.getDoubleExtra("ground", -9999.0), data.getIntExtra("dist", 0),
                    data.getIntExtra("mag", 0), data.getBooleanExtra("waypoint", false), index);
        } else if (data.getBooleanExtra("movetopanoramaview", false)) {
            app.panoramaRenderer.loadSavedPanorama(index);
            start(PanoramaViewActivity.class);
        } else if (data.getBooleanExtra("gotoselectable", false)) {
            geoFeaturesManager.startNewDrawing();
        } else if (data.getBooleanExtra("movetosectionview", false)) {
            showSavedProfile(0, app.sectionStore.getSection(index).points);
        } else if (data.getBooleanExtra("movetoprofileview", false)) {
            java.util.ArrayList<SectionPoint> points = new java.util.ArrayList<SectionPoint>();
            for (FileNames.ValueTriple p : app.profileStore.profiles.get(index).points) points.add(new SectionPoint(p.first, p.second, p.third, (byte) 0));
            showSavedProfile(7, points);
        } else if (data.getBooleanExtra("startprofile", false) && data.hasExtra("lat")) {
            // The line of sight from the panorama's viewpoint to the place picked in it.
            Vector3 eye = app.panoramaRenderer.viewSettings.position;
            java.util.ArrayList<SectionPoint> points = new java.util.ArrayList<SectionPoint>();
            points.add(new SectionPoint(eye.x, eye.y, eye.z, (byte) 0));
            points.add(new SectionPoint(data.getDoubleExtra("lat", 0.0), data.getDoubleExtra("lon", 0.0), data.getDoubleExtra("alt", -9999.0), (byte) 0));
            showSavedProfile(7, points);
        } else if (data.getBooleanExtra("startedit", false)) {
            showWaypointProperty(index);
        } else if (data.hasExtra("pos")) {
            // The history list shows the newest entry first; its map, zoom and place come back.
            int pos = mapStateHolder.entries.size() - 1 - data.getIntExtra("pos", -1);
            if (pos >= 0 && pos < mapStateHolder.entries.size()) {
                TrackInfo entry = mapStateHolder.entries.get(pos);
                setFollowEnabled(false);
                app.mapControl.setZoomLevel(entry.length);
                app.mapControl.moveCamera(entry.type.first, entry.type.second, false, false);
                int id = app.mapControl.mapInfoStore.indexOfEntryId(entry.name);
                if (id >= 0 && id != app.mapControl.mapId) app.mapControl.applyMapType(id, false);
            }
        } else if (data.hasExtra("kencode") || data.hasExtra("addr")) {
            // 検索結果
            moveMapTo(data.getDoubleExtra("lat", -9999.0), data.getDoubleExtra("lon", -9999.0));
            showMessage(data.getStringExtra("name"));
            // Its pin at the place (none without one), the only search marker. A custom map, section, line of sight
            // or panorama (kinds 6-9) is tagged 11 with its index, so a tap offers to show it (showSearchResultMenu).
            SearchResult found = new SearchResult(data.getStringExtra("name"), data.getStringExtra("addr"), data.getIntExtra("type", -1),
                    data.getDoubleExtra("lat", -9999.0), data.getDoubleExtra("lon", -9999.0), data.getDoubleExtra("alt", -9999.0),
                    index, data.getIntExtra("subindex", -1), data.getIntExtra("kencode", 9999), data.getDoubleExtra("distance", 0.0));
            app.mapControl.placeMarker(found, 1, found.type >= 6 && found.type <= 9 ? 0 : 2, index, index, false);
            // A feature found by a property (type 14: index the collection, subindex the feature).
            if (data.getIntExtra("type", -1) == 14) showFeature(new FeatureIndex(data.getIntExtra("index", -1), data.getIntExtra("subindex", -1)));
            // A track (kind 4) or a map (kind 12) has no place of its own: the track is shown, the map chosen.
            if (found.type == 4) selectTrack(index);
            if (found.type == 12) chooseMap(index);
        }
    }

    /**
     * The navigation target picked in a selector screen.
     */
    void onNaviTargetResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
        int selected = result.getData().getIntExtra("selected", -1);
        if (selected < 0) return;
        if (naviType == 2) {
            startNavigation(selected);
        } else {
            startNavi(selected);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Called by the map menus, the point menus and the views hosted here

    boolean canShowPanorama() {
        return !PanoramaSettingsDialog.showing.get();
    }

    /**
     * A new line of sight (見通し), before its first point is added (ここからの見通し).
     */
    void clearPoints() {
        setMode(7);
    }

    void createReverseRoute(int index) {
        app.routeStore.reverseTrack(index, new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                selectRoute(app.routeStore.tracks.size() - 1);
                return true;
            }
        });
    }

    void createReverseTrack(int index) {
        app.routeStore.reverseTrack(index, new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                selectTrack(app.routeStore.tracks.size() - 1);
                return true;
            }
        });
    }

    void editRouteMap(int index, boolean returnToRouteView) {
        if (index < 0 || index >= app.routeStore.tracks.size()) return;
        app.routeStore.ensureLoaded(index);
        hideMenu(true);
        mapView.beginRouteEdit(index, app.routeStore.tracks.get(index).points, index, 0, 0);
    }

    /**
     * The bottom bar of MapView's point modes, with the map centre as the cursor: a new route (23)
     * or track (11, 48 with 道路 for a road search), and the point edits of a route (26, 27) or of
     * a waypoint (41).
     */
    void onEditBarItem(int type, int item) {
        if (map == null) return;
        CameraPosition camera = map.getCameraPosition();
        ResultCallback<Integer> done = new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer index) {
                mapView.endSession();
                refreshDisplay(true);
            }
        };
        boolean road = type == 48;
        if (type == 11 || type == 23 || road) {
            if (item == 0 && mapView.getPointCount() == 0) {
                mapView.endSession();
            } else if (item == 0) {
                if (mapView.getViewMode() == 2) mapView.computeElevationsSecond(done);
                else mapView.computeElevations(done);
            } else if (item == 1 && road) {
                mapView.addPointForced(camera.target.latitude, camera.target.longitude);
            } else if (item == 1 || item == 2 && road) {
                mapView.supplyPoint(camera.target.latitude, camera.target.longitude);
            } else if (item == (road ? 3 : 2)) {
                mapView.removeLastPoint();
            } else if (item == 4) {
                openMenu(R.id.menuMapButton);
            }
        } else if (type == 26 || type == 27 || type == 41) {
            if (item == 0) {
                mapView.commitEdit(false, done);
            } else if (item == 1) {
                mapView.insertCoordinate(camera.target.latitude, camera.target.longitude);
            } else if (item == 2) {
                mapView.removeLastPoint();
            }
        } else if (type == 3) {
            // The points of a cross-section (viewMode 0) or line of sight (7); 完了 draws its profile.
            if (item == 0 && mapView.getPointCount() < 2) {
                mapView.endSession();
            } else if (item == 0) {
                mapView.beginSectionView(new java.util.ArrayList<SectionPoint>());
            } else if (item == 1) {
                mapView.addPointForced(camera.target.latitude, camera.target.longitude);
            } else if (item == 2) {
                mapView.removeLastPoint();
            } else if (item == 4) {
                openMenu(R.id.menuMapButton);
            }
        } else if ((type == 4 || type == 35) && item == 1) {
            // 保存 of a drawn cross-section (SectionStore) or line of sight (ProfileStore), once.
            if ((type == 4 ? mapView.saveSection() : mapView.saveLineOfSight()) >= 0) {
                menuBottomBar.setItemEnabled(1, false);
                showMessage(type == 4 ? "断面図を保存しました" : "見通しを保存しました");
            }
        } else if (type == 56) {
            // A new shape: 確定 stores it, or its kind, its style or the map is chosen.
            if (item == 0 && !geoFeaturesManager.hasEnoughPoints()) {
                showMessage("ポイントが足りません");
            } else if (item == 0) {
                geoFeaturesManager.commitDrawing();
            } else if (item == 1) {
                geoFeaturesManager.showShapeTypeDialog(this);
            } else if (item == 2) {
                GeoFeatureStyleDialog dialog = new GeoFeatureStyleDialog();
                int[] featureTypes = {1, 2, 3, 2};
                FeatureStyle now = geoFeaturesManager.getDrawingStyle();
                // A copy, so that キャンセル leaves the drawing style as it was.
                dialog.setProperties(new FeatureStyle(now.styled, now.markerType, now.lineColor, now.polygonLineColor, now.pointColor, now.fillColor,
                        now.pointSize, now.lineWidth, now.polygonLineWidth, now.radius, now.dashArray), featureTypes[geoFeaturesManager.getShapeType()], new FeatureIndex(-1, -1));
                dialog.show(getSupportFragmentManager(), "G");
            } else if (item == 4) {
                openMenu(R.id.menuMapButton);
            }
        } else if (type == 59) {
            // A stored shape being edited: 前の図形 / 次の図形 step to its previous or next point
            // (a point feature) or part (a line or polygon), and the map goes there.
            FileNames.IndexedPair next = geoFeaturesManager.peekPoint(geoFeaturesManager.routeKey(), geoFeaturesManager.activeIndex(), item == 0 ? -1 : 1);
            if (next.index != -1) {
                geoFeaturesManager.selectIndex(next.index);
                moveMapTo(next.pair.first, next.pair.second);
            }
        } else if (type == 60 && item == 1) {
            // 決定: the moved or added vertex is stored with its part.
            geoFeaturesManager.saveEditedPoints();
            geoFeaturesManager.resumeEditing();
            app.mapControl.hideRendererOverlay();
        } else if (type == 60 && item == 0) {
            geoFeaturesManager.cancelPointEdit();
            geoFeaturesManager.clearDirty();
        }
    }

    /**
     * The section buttons over the map: 追加 (1) and 削除 (2) of a cross-section or line of sight
     * (3), of a drawn route (11, 23, 48 with 道路 (3)), of a point added or moved (26, 27, 41) and
     * of a new shape (57), whose 道路 (3) follows a route to the map centre; 決定 (6) of a vertex of
     * a stored shape.
     */
    void onSectionButton(int type, int action) {
        CameraPosition camera = map.getCameraPosition();
        if (type == 3 || type == 11 || type == 23 || type == 26 || type == 27 || type == 41) {
            onEditBarItem(type, action);
        } else if (type == 48) {
            // The road drawing's bar has 追加, 道路, 削除 where the buttons have 追加, 削除, 道路.
            onEditBarItem(type, action == 1 ? 1 : action == 2 ? 3 : 2);
        } else if (type == 6) {
            onEditBarItem(60, action);
        } else if (type == 57 && action == 1) {
            geoFeaturesManager.addDirectPoint(camera.target.latitude, camera.target.longitude);
        } else if (type == 57 && action == 2) {
            geoFeaturesManager.undoLastPoint();
        } else if (type == 57 && action == 3) {
            geoFeaturesManager.addRoutedPoint(camera.target.latitude, camera.target.longitude);
        }
    }

    /**
     * FeatureNameDialogFragment: the name of the shapes drawn; the drawing then ends.
     */
    @Override
    public void onResult(boolean ok, String name) {
        if (ok) geoFeaturesManager.renameRoute(geoFeaturesManager.getCurrentRouteId(), name);
        geoFeaturesManager.exitDrawing();
    }

    /**
     * GeoFeatureStyleDialog: the style of the shapes drawn next.
     */
    @Override
    public void onResult(boolean ok, FeatureIndex feature, FeatureStyle style) {
        if (ok && feature.x == -1) geoFeaturesManager.setDrawingStyle(style);
    }

    /**
     * The top bar of MapView's point and profile modes (0, and 4 or 12 over a profile, 13 while a
     * point is added or moved): もどる ends the mode; 全画面, 拡大, 縮小 and 比率 act on the profile.
     */
    void onModeBarItem(int type, int item) {
        if (type == 18 && item == 0) {
            // Leaving a shape drawing: shapes stored in this session get their name first, or
            // (with other collections stored) join one picked from the list.
            if (geoFeaturesManager.getDrawingMode() == 1 && geoFeaturesManager.getCurrentRouteId() != -1 && app.featureStore.collections.size() > 1) {
                ChoiceDialog dialog = new ChoiceDialog(this, "図形の保存");
                dialog.addItem("新しい図形/地物", new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        new FeatureNameDialogFragment().show(getSupportFragmentManager(), "G");
                        return true;
                    }
                });
                dialog.addItem("既存の図形/地物に追加", new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        featurePickerLauncher.launch(new Intent(MapsActivity.this, SelectorGeoFeatureViewActivity.class));
                        return true;
                    }
                });
                dialog.show();
            } else if (geoFeaturesManager.getDrawingMode() == 1 && geoFeaturesManager.getCurrentRouteId() != -1) {
                new FeatureNameDialogFragment().show(getSupportFragmentManager(), "G");
            } else {
                geoFeaturesManager.exitDrawing();
            }
            return;
        }
        if (type != 0 && type != 4 && type != 12 && type != 13) return;
        if (item == 0) mapView.endSession();
        else if (item == 1) mapView.toggleFullScreen(true);
        else if (item == 2) mapView.zoomIn();
        else if (item == 3) mapView.zoomOut();
        else if (item == 4) showSectionRatioDialog();
    }

    /**
     * 比率 of a profile: 自動 (-1) or one of SectionView's vertical exaggerations (ratioFactors).
     */
    void showSectionRatioDialog() {
        ChoiceDialog dialog = new ChoiceDialog(this, "比率");
        dialog.addItem("自動", () -> { mapView.setSectionRatio(-1); return true; });
        java.text.DecimalFormat factor = new java.text.DecimalFormat("0.#");
        for (int i = 0; i < sectionView.ratioFactors.length; i++) {
            final int ratio = i;
            dialog.addItem(factor.format(sectionView.ratioFactors[i]) + "倍", () -> { mapView.setSectionRatio(ratio); return true; });
        }
        dialog.show();
    }

    /**
     * A saved cross-section (viewMode 0) or line of sight (7) opened from its list (表示).
     */
    void showSavedProfile(int mode, java.util.ArrayList<SectionPoint> points) {
        hideMenu(true);
        mapView.setViewMode(mode);
        mapView.beginSectionView(points);
    }

    void editTrackMap(int index, boolean returnToTrackView) {
        editRouteMap(index, returnToTrackView);
    }

    /**
     * A point edit picked in a list screen: type 5 moves waypoint index; otherwise, in track or
     * route index, a point is added before (direction 1) or after (0) point, or point is moved (2).
     */
    void editMiddlePoint(int returnType, int index, int point, int direction) {
        if (returnType == 5) {
            if (index < 0 || index >= app.routeStore.waypoints.size()) return;
            hideMenu(true);
            mapView.beginWaypointEdit(index, app.routeStore.waypoints.get(index), index);
            return;
        }
        if (index < 0 || index >= app.routeStore.tracks.size() || point < 0 || direction < 0) return;
        app.routeStore.ensureLoaded(index);
        hideMenu(true);
        mapView.beginRouteEdit(index, app.routeStore.tracks.get(index).points, index,
                direction == 0 ? point + 1 : point, direction == 2 ? 2 : 1);
    }

    void hideMenu(boolean hide) {
        menuView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        menuOpen = false;
    }

    void moveMapTo(double lat, double lon) {
        if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0 || map == null) return;
        setFollowEnabled(false);
        app.mapControl.moveCameraTo(lat, lon, false);
    }

    /**
     * Replaces the altitudes of track or route index with the DEM elevations.
     */
    void overwriteElevation(int index) {
        if (index < 0 || index >= app.routeStore.tracks.size()) return;
        java.util.ArrayList<Integer> targets = new java.util.ArrayList<>();
        targets.add(index);
        app.routeStore.updateElevations(targets, new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                refreshDisplay(true);
                return true;
            }
        });
    }

    void removePoint(int index) {
        overwriteElevation(index);
    }

    void prepareExternalWrite() {
        updateStoragePermission();
        if (!hasStorageAccess) onRequestPhotoPermission();
    }

    /**
     * READ_MEDIA_IMAGES from Android 13, READ_EXTERNAL_STORAGE before.
     */
    String photoPermission() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    void updateStoragePermission() {
        boolean granted = ContextCompat.checkSelfPermission(this, photoPermission()) == PackageManager.PERMISSION_GRANTED;
        hasStorageAccess = storagePermissionGranted = storagePermitted = externalWriteAllowed = granted;
        photoPermissions[0] = granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) updateStoragePermission();
    }

    void refreshDisplay(boolean reload) {
        if (map == null) return;
        if (reload) {
            app.mapControl.redrawTrackOverlay();
            app.mapControl.redrawRouteOverlay();
            app.mapControl.refreshPhotoMarkers();
            app.mapControl.updateIconPlacement();
            app.mapControl.updateIconPlacer();
        }
        app.mapControl.refreshLayers();
    }

    /**
     * A new cross-section line (断面図), before its first point is added (ここからの断面図).
     */
    void resetMarker() {
        setMode(0);
    }

    void selectRoute(int index) {
        selectTrack(index);
    }

    // SelectItemAction's kinds 9, 8 and 7 (a panorama, line of sight or section the search found) are shown as their
    // list screens show them.
    void selectRouteMark(int index) {
        app.panoramaRenderer.loadSavedPanorama(index);
        start(PanoramaViewActivity.class);
    }

    void selectSpot(int index) {
        java.util.ArrayList<SectionPoint> points = new java.util.ArrayList<SectionPoint>();
        for (FileNames.ValueTriple p : app.profileStore.profiles.get(index).points) points.add(new SectionPoint(p.first, p.second, p.third, (byte) 0));
        showSavedProfile(7, points);
    }

    void selectTrack(int index) {
        if (index < 0 || index >= app.routeStore.tracks.size()) return;
        app.routeStore.setTrackVisible(index, true);
        app.mapControl.selectRouteIndex(index);
    }

    void selectWaypoint(int index) {
        showSavedProfile(0, app.sectionStore.getSection(index).points);
    }

    void setDetailOpen(boolean open) {
        detailOpen = open;
        featureView.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
    }

    void setEditMode(boolean edit) {
        app.mapControl.setRotateGesturesEnabled(!edit);
    }

    void setListOpen(boolean open) {
        listOpen = open;
        playPhotoList.setShown(open);
    }

    void setMenuOpen(boolean open) {
        hideMenu(!open);
        menuOpen = open;
    }

    void setPlayMode(boolean play, String title) {
        menuView.setVisibility(play ? View.INVISIBLE : View.VISIBLE);
        statusBar.setText(title);
    }

    void setPointDetailVisible(boolean visible) {
        setDetailOpen(visible);
    }

    void setPointEditorVisible(boolean visible) {
        setEditMode(visible);
    }

    void setPointListVisible(boolean visible) {
        setListOpen(visible);
    }

    void setPointPopupVisible(boolean visible) {
        if (!visible) app.mapControl.clearTmpMarker();
        if (!visible && pointPopup != null) pointPopup.hideMenu();
        if (!visible) photoView.setTitlesShown(false);
    }

    /**
     * Asks for the panorama settings of the point; PanoramaSettingsDialog reports back through
     * onPanoramaSettings.
     */
    void showPanorama(String name, double lat, double lon, double alt, double ground, int dist, int mag, boolean useWaypoint, int index) {
        if (!canShowPanorama()) return;
        PanoramaSettingsDialog dialog = new PanoramaSettingsDialog();
        dialog.transName = name == null ? "" : name;
        dialog.transLat = lat;
        dialog.transLon = lon;
        dialog.transAlt = alt;
        dialog.transIndex = index;
        if (ground != -9999.0) dialog.groundAlt = ground;
        if (dist > 0) dialog.distance = dist;
        if (mag > 0) dialog.magnification = mag;
        dialog.useWaypoint = useWaypoint;
        dialog.show(getFragmentManager(), "G");
    }

    /**
     * 表示 of track or route index in its list: its profile in the graph panel under the map,
     * sampled as the track graph samples it (no distance across a break, flag 2, and no time into
     * a resumed part, flag 1).
     */
    void showSmartGraph(int index) {
        if (index < 0 || index >= app.routeStore.tracks.size()) return;
        app.routeStore.ensureLoaded(index);
        java.util.ArrayList<TrackPoint> points = app.routeStore.copyPoints(app.routeStore.tracks.get(index).points);
        app.routeStore.unloadTrackPoints(index);
        java.util.ArrayList<FileNames.LongMixedRecord> samples = new java.util.ArrayList<>();
        double distance = 0.0;
        long elapsed = 0L;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint p = points.get(i), before = points.get(Math.max(i - 1, 0));
            if ((before.flags & 2) != 2) distance += smartGraph.geoCalculator.distanceByMethod(before.latitude, before.longitude, p.latitude, p.longitude, 2);
            if ((p.flags & 1) != 1) elapsed += p.time - before.time;
            samples.add(new FileNames.LongMixedRecord(distance, elapsed / 1000L, (int) (p.altitude * 100), p.latitude, p.longitude, i));
        }
        smartGraph.setData(index, app.routeStore.tracks.get(index).name, samples, points, app.routeStore.tracks.get(index).type == 0);
        smartGraph.recalculate();
        smartGraph.invalidateGraph(true);
        smartGraph.setPanelVisible(true);
    }

    /**
     * The photos taken along the hot track (HotTrackController), in the photo strip over the graph
     * panel; the strip is shown while there are any.
     */
    void showTrackPhotos(java.util.ArrayList<PhotoLink> photos) {
        trackPhotos = photos;
        android.net.Uri[] uris = new android.net.Uri[photos.size()];
        for (int i = 0; i < uris.length; i++) uris[i] = android.net.Uri.parse(photos.get(i).name);
        playPhotoList.ready = uris.length > 0;
        // An empty list would count as the same photos.
        if (uris.length > 0) {
            playPhotoList.setPhotos(0, uris);
            playPhotoList.rebuild();
            playPhotoList.loadVisibleThumbnails(this, 0, new android.util.Size(playPhotoList.container.getWidth(), playPhotoList.container.getHeight()));
        }
        playPhotoList.setShown(uris.length > 0);
    }

    void showRouteAt(int index, boolean returnToRouteView) {
        showGraph(index, 2, returnToRouteView ? RouteViewActivity.class : null);
    }

    /**
     * The play button of a graph that is not playing (SectionMapController, with false and its
     * full-screen state): the play menu opens over the back view that closes it.
     */
    void showSectionView(boolean playing, boolean fullScreen) {
        playMenuBack.setVisibility(View.VISIBLE);
        playPanel.show();
    }

    void showTrackAt(int index, boolean returnToTrackView) {
        showGraph(index, 1, returnToTrackView ? TrackViewActivity.class : null);
    }

    /**
     * グラフ表示 of track (menu type 1) or route (2) index: its profile under the map, the cursor on
     * the point nearest the map centre; a route's has only the distance and elapsed-time axes.
     */
    void showGraph(int index, int menuType, Class<?> returnScreen) {
        if (index < 0 || index >= app.routeStore.tracks.size() || map == null) return;
        graphIndex = index;
        graphReturnScreen = returnScreen;
        app.routeStore.setTrackVisible(index, true);
        app.mapControl.selectRouteIndex(index);
        app.routeStore.ensureLoaded(index);
        sectionMapController.trackPoints = app.routeStore.copyPoints(app.routeStore.tracks.get(index).points);
        app.routeStore.unloadTrackPoints(index);
        // The lines of this track on the map are the ones playback cuts (setZoomRange).
        sectionMapController.savedRotation = index;
        sectionMapController.extendedGraphs = menuType == 1;
        sectionMapController.setMenuType(menuType);
        CameraPosition camera = map.getCameraPosition();
        com.google.android.gms.maps.model.VisibleRegion region = map.getProjection().getVisibleRegion();
        sectionMapController.enterSectionMode(camera.target.latitude, camera.target.longitude,
                region.farLeft.latitude, region.farLeft.longitude, region.nearRight.latitude, region.nearRight.longitude);
    }

    /**
     * The top bar of a graph: もどる leaves it (back to the list it came from), 全画面, 拡大 and 縮小
     * act on the profile, 種類 chooses its axes.
     */
    void onGraphBarItem(int item) {
        if (item == 0) {
            sectionMapController.exitSectionMode();
            if (graphReturnScreen != null) start(graphReturnScreen, graphIndex);
            graphReturnScreen = null;
        } else if (item == 1) {
            sectionMapController.toggleViewStatus(true);
        } else if (item == 2) {
            sectionMapController.zoomIn();
        } else if (item == 3) {
            sectionMapController.zoomOut();
        } else if (item == 4) {
            sectionMapController.showGraphTypeDialog(this);
        }
    }

    /**
     * The bottom bar of a track (or route) graph: 編集（グラフ） opens the point list, 編集（地図） the
     * map editor, as the グラフとデータ編集 menu does.
     */
    void onGraphEditBar(boolean track, int item) {
        sectionMapController.exitSectionMode();
        if (track && item == 0) new EditGraphSegmentAction(new GraphDataEditMenuAction(this, this, graphIndex)).get();
        else if (track && item == 1) new EditGraphMapAction(new GraphDataEditMenuAction(this, this, graphIndex)).get();
        else if (item == 0) new EditRoutePointAction(new RouteEditMenuAction(this, this, graphIndex)).get();
        else if (item == 1) new EditRouteMapAction(new RouteEditMenuAction(this, this, graphIndex)).get();
    }

    /**
     * Track or route navigation to the track-store entry index, once its options are set
     * (AlarmSettingsDialog type 1 track, 2 route).
     */
    void startNavi(int index) {
        if (index < 0 || index >= app.routeStore.tracks.size()) return;
        showNaviOptions(app.routeStore.tracks.get(index).type == 1 ? 2 : 1, index);
    }

    /**
     * Point navigation to waypoint index, once its options are set (AlarmSettingsDialog type 0).
     */
    void startNavigation(int index) {
        if (index < 0 || index >= app.routeStore.waypoints.size()) return;
        showNaviOptions(0, index);
    }

    void showNaviOptions(int type, int index) {
        naviIndex = index;
        AlarmSettingsDialog dialog = new AlarmSettingsDialog();
        dialog.type = type;
        dialog.show(getFragmentManager(), "G");
    }

    /**
     * 開始 of the navigation options: the navigation starts with the alarm sounds chosen there and,
     * when asked, a track recording through the GPS menu's トラックの記録 (unless one runs), whose start
     * clears a navigator of its own, so the navigation held here is kept for ナビ一時停止 and ナビの再開.
     */
    @Override
    public void onSelect(int type, boolean recordTrack) {
        settings.nextPoint = 0; // a new navigation starts at the first point; ナビの再開 keeps it
        if (type == 0) runPointNavigation(naviIndex);
        else runNavi(naviIndex);
        app.soundEffectPlayer.releaseSounds();
        app.refreshSession();
        if (recordTrack && !settings.lockView) {
            MapMenuDialog gpsMenu = new MapMenuDialog();
            gpsMenu.initialize(app.mapControl, mapStateHolder, app.userActivity, app.routeStore, locationTracker, new TrackNavigator(), app.customLayerStore, "", R.id.menuGPSButton, 0);
            gpsMenu.setController(this);
            app.userActivity.checkAccess(this, false, new ExportOptionsTask(gpsMenu, settings, this));
        }
    }

    /**
     * Starts the track or route navigation (the options' 開始, ナビの再開).
     */
    void runNavi(int index) {
        if (index < 0 || index >= app.routeStore.tracks.size()) return;
        boolean route = app.routeStore.tracks.get(index).type == 1;
        app.storage.clearState();
        settings.targetIndex = index;
        setNavigation(!route, route, false);
        app.routeStore.ensureLoaded(index);
        app.mapControl.selectRouteIndex(index);
        startService(locationServiceIntent());
        infoPanel.setMode(route ? 3 : 2);
        trackNavigator.hold(route ? 1 : 0, index);
        infoPanel.setPanelVisible(true);
        refreshMenu();
    }

    /**
     * Starts the point navigation (the options' 開始, ナビの再開).
     */
    void runPointNavigation(int index) {
        if (index < 0 || index >= app.routeStore.waypoints.size()) return;
        app.storage.clearState();
        settings.targetLat = app.routeStore.waypoints.get(index).latitude;
        settings.targetLon = app.routeStore.waypoints.get(index).longitude;
        settings.targetIndex = index;
        setNavigation(false, false, true);
        app.pointNavigator.rebuildIndex();
        startService(locationServiceIntent());
        infoPanel.setMode(1);
        trackNavigator.hold(2, index);
        infoPanel.setPanelVisible(true);
        refreshMenu();
    }

    /**
     * The navigation flags: track (verbose), route (traceOn) and point (debugLog) navigation.
     */
    private void setNavigation(boolean track, boolean route, boolean point) {
        settings.verbose = track;
        settings.traceOn = route;
        settings.debugLog = point;
        settings.save();
    }

    void stopNavigation(int index) {
        app.storage.stopNavigation();
        trackNavigator.clearRoute();
        refreshMenu();
    }

    // ---------------------------------------------------------------------------------------
    // MapMenuController: the map menu

    @Override
    public void setMode(int mode) {
        hideMenu(true);
        mapView.setViewMode(mode);
        mapView.enterViewMode(true);
    }

    @Override
    public void editCustomLayer(String entryID, MapMenuDialog menu) {
        // The 20 slots are read once. A new layer ("") takes the first free slot; the dialog edits
        // copies of the layer and of its map entry's look.
        if (app.customLayerStore.layerList.size() < 20) app.customLayerStore.normalizeLayers();
        CustomLayer layer = entryID.equals("") ? app.customLayerStore.findUnusedLayer() : app.customLayerStore.findLayer(entryID);
        if (layer == null) return;
        MapStyle style = app.mapControl.mapInfoStore.getStyleOrDefault(app.mapControl.mapInfoStore.indexOfEntryId(layer.id));
        MapCustomLayerPropDialog dialog = new MapCustomLayerPropDialog();
        dialog.mapControl = app.mapControl;
        dialog.mapMenuDialog = menu;
        dialog.layerProps = layer;
        dialog.editIndex = layer.enabled ? app.customLayerStore.indexOfLayer(layer.id) : -1;
        dialog.displayParams = new MapStyle(style.baseAlpha, style.bgGamma, style.mapGamma, style.monoLimit, style.mapColor, style.bgColor, style.paletteName);
        dialog.show(getFragmentManager(), "G");
    }

    @Override
    public void showMapHistory() {
        start(MapHistoryViewActivity.class);
    }

    @Override
    public void showElevationPalette() {
        start(PaletteViewActivity.class, -1);
    }

    @Override
    public void setFollowEnabled(boolean follow) {
        settings.autoScale = follow;
        settings.save();
    }

    /**
     * The location service runs while GPS is on or a track is recorded; the GPS and follow buttons
     * show the settings.
     */
    void applyGpsService() {
        if (settings.autoRotate) {
            startService(locationServiceIntent());
        } else if (!settings.lockView) {
            stopService(new Intent(getApplicationContext(), FusedLocationService.class));
        }
        for (WidgetDesktopGPS gps : new WidgetDesktopGPS[]{desktopGps, desktopGpsBottom}) gps.setButtonImage(false);
        for (WidgetDesktopTarget target : new WidgetDesktopTarget[]{desktopTarget, desktopTargetBottom}) target.setButtonImage(false);
    }

    @Override
    public void enableGps() {
        settings.autoRotate = !settings.autoRotate;
        settings.save();
        applyGpsService();
        refreshStatusBar();
    }

    @Override
    public void startTracking() {
        if (!settings.autoRotate) enableGps();
        setFollowEnabled(!settings.autoScale);
        if (settings.autoScale) locationTracker.updateMapCenter();
    }

    @Override
    public void showRecordedGraph(int trackIndex, boolean returnToTrackView) {
        // The profile of the running recording (menu type 0), which LocationTracker refreshes.
        sectionMapController.trackPoints = app.trackStore.copyPoints(app.trackStore.currentTrack.points);
        sectionMapController.savedRotation = -1;
        sectionMapController.extendedGraphs = true;
        sectionMapController.setMenuType(0);
        sectionMapController.enterSectionMode(-9999.0, -9999.0, 0.0, 0.0, 0.0, 0.0);
    }

    @Override
    public void showTrackList() {
        start(TrackViewActivity.class, -1);
    }

    @Override
    public void createRoute() {
        setMode(3);
    }

    @Override
    public void showRouteList() {
        start(RouteViewActivity.class, -1);
    }

    @Override
    public void recordWaypoint() {
        Waypoint waypoint = new Waypoint(false, true, 1, "", "", "", 0.0, 0.0, 0.0, 0.0, new Date().getTime(), 0.0, 0.0, 901001, false, "", null);
        if (!locationTracker.fillSample(waypoint)) {
            showMessage("現在位置が取得できません");
            return;
        }
        // The property dialog stores it (onWaypointSaved); keeping the numbered name advances the number.
        WaypointPropertyDialog dialog = new WaypointPropertyDialog();
        dialog.positionType = settings.renderMode;
        dialog.prop = waypoint;
        dialog.prop.name = dialog.originalName = app.routeStore.nextWaypointName();
        dialog.loadDefaultFolder(this);
        dialog.hasOriginalName = true;
        dialog.photoPermissions = photoPermissions;
        dialog.loadDefaultIcon();
        dialog.show(getFragmentManager(), "G");
    }

    @Override
    public void showPointerList() {
        Intent intent = new Intent(this, WaypointViewActivity.class);
        intent.putExtra("selected", -1);
        intent.putExtra("isAllowedExternalWrite", externalWriteAllowed);
        screenLauncher.launch(intent);
    }

    /**
     * The GPS menu's ナビ row: while a track navigation runs it ends it, otherwise the track to
     * follow is picked. The route and point variants below work the same way.
     */
    @Override
    public void startNavigation() {
        if (settings.verbose) {
            stopNavigation(-1);
            return;
        }
        naviType = 0;
        naviLauncher.launch(new Intent(this, SelectorTrackViewActivity.class));
    }

    @Override
    public void startRouteNavigation() {
        if (settings.traceOn) {
            stopNavigation(-1);
            return;
        }
        naviType = 1;
        naviLauncher.launch(new Intent(this, SelectorRouteViewActivity.class));
    }

    @Override
    public void startPointNavigation() {
        if (settings.debugLog) {
            stopNavigation(-1);
            return;
        }
        naviType = 2;
        naviLauncher.launch(new Intent(this, SelectorWaypointViewActivity.class));
    }

    @Override
    public void pauseNavigation() {
        // ナビ一時停止 ends the running navigation but trackNavigator keeps it; ナビの再開 starts it again.
        if (settings.verbose || settings.traceOn || settings.debugLog) {
            app.storage.stopNavigation();
            refreshMenu();
        } else if (trackNavigator.type == 2) {
            runPointNavigation(trackNavigator.index);
        } else if (trackNavigator.isReady()) {
            runNavi(trackNavigator.index);
        }
    }

    @Override
    public void prepareTrackStart() {
        if (!settings.autoRotate) {
            settings.autoRotate = true;
            settings.save();
        }
    }

    /**
     * The location service's start: whether a track is recorded, its recording method (settings.gridStep),
     * the seconds of the time method and the density of the automatic one.
     */
    Intent locationServiceIntent() {
        return new Intent(getApplicationContext(), FusedLocationService.class).putExtra("recordingtrack", settings.lockView)
                .putExtra("recordingtype", settings.gridStep).putExtra("intervalTime", settings.gridStep == 2 ? settings.timeoutSec : -1)
                .putExtra("compressfreq", settings.gridSpacing);
    }

    @Override
    public void updateTrackUi() {
        Intent intent = locationServiceIntent();
        if (settings.lockView || settings.autoRotate) {
            startService(intent);
        } else {
            stopService(intent);
        }
        refreshStatusBar();
    }

    @Override
    public void refreshMenu() {
        refreshStatusBar();
        menuView.updateLayout();
        menuView.bindListeners();
    }

    @Override
    public void hideTrackLayer() {
        app.mapControl.clearTrackOverlay();
    }

    @Override
    public void resumeTrack() {
        updateTrackUi();
        app.mapControl.redrawTrackOverlay();
    }

    @Override
    public void pauseFor(int seconds) {
        app.trackStore.pauseRecording(false, false);
        settings.lockViewAlt = true;
        settings.save();
        hideTrackLayer();
        refreshMenu();
        new android.os.Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (settings.lockViewAlt) {
                    settings.lockViewAlt = false;
                    settings.save();
                    app.trackStore.pauseRecording(true, false);
                    resumeTrack();
                    refreshMenu();
                }
            }
        }, seconds * 1000L);
    }

    /**
     * The recording pauses here and resumes once the GPS has moved away from this position
     * (LocationTracker then calls onStart).
     */
    @Override
    public void resumeOnMove() {
        app.trackStore.pauseRecording(false, false);
        settings.lockViewAlt = true;
        settings.zoomMin = locationTracker.lat;
        settings.zoomMax = locationTracker.lon;
        settings.save();
        hideTrackLayer();
        refreshMenu();
    }

    @Override
    public void startMeasuring() {
        // 測定 switches the ruler between the GPS position and the map centre on or off; while on
        // it follows each fix and camera move (MapControl.updateDistanceOverlay).
        settings.distanceMode = settings.showDistanceLine = !settings.distanceMode;
        settings.save();
        if (!settings.distanceMode || locationTracker.lat != -9999.0) {
            app.mapControl.updateDistanceOverlay(locationTracker.lat, locationTracker.lon);
        }
    }

    @Override
    public void createProfile() {
        setMode(0);
    }

    @Override
    public void listProfiles() {
        start(SectionDataViewActivity.class, -1);
    }

    @Override
    public void checkVisibility() {
        setMode(7);
    }

    @Override
    public void listVisibility() {
        start(ProfileDataViewActivity.class, -1);
    }

    @Override
    public void createCustomMap() {
        start(CustomMapViewActivity.class, -1);
    }

    @Override
    public void showSharedFolder() {
        start(FileViewActivity.class);
    }

    @Override
    public void downloadAllMaps() {
        app.tileDownloadManager.enterSelectMode();
    }

    @Override
    public void createPanorama() {
        CameraPosition position = map.getCameraPosition();
        showPanorama("", position.target.latitude, position.target.longitude, -9999.0, -9999.0, 0, 0, false, -1);
    }

    @Override
    public void listPanoramas() {
        start(PanoramaDataActivity.class, -1);
    }

    @Override
    public void showContourOverlay() {
        ContourPropDialog dialog = new ContourPropDialog();
        dialog.settings = app.mapControl.contourSettings.settings;
        dialog.show(getSupportFragmentManager(), "G");
    }

    /**
     * ContourPropDialog: OK with the contour settings; they are kept and the overlay follows its
     * switch.
     */
    @Override
    public void onResult(ContourOptions options) {
        app.mapControl.contourSettings.settings = options;
        app.mapControl.contourSettings.saveSettings();
        app.mapControl.setContourEnabled(false);
        if (options.enabled) app.mapControl.setContourEnabled(true);
    }

    @Override
    public void showShapeOverlay() {
        start(GeoFeatureViewActivity.class, -1);
    }

    @Override
    public void printPdf() {
        PaperPropDialogFragment dialog = new PaperPropDialogFragment();
        dialog.copyPaperProps(pdfManager.settings);
        dialog.show(getSupportFragmentManager(), "G");
    }

    @Override
    public void openSettings(int page) {
        Intent intent = new Intent(this, SettingsViewActivity.class);
        intent.putExtra("selected", page);
        intent.putExtra("row", 0);
        screenLauncher.launch(intent);
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs hosted on the map

    /**
     * ColorPickerDialogFragment: new colour of a palette row.
     */
    @Override
    public void onValueChanged(int settingsID, int newValue) {
        if (paletteEditor != null) paletteEditor.setColor(settingsID, newValue);
        if (paletteEditor != null) paletteEditor.refresh();
    }

    /**
     * TrackEndDialog: the recorded track was saved (true, its index) or dropped (false, -1).
     */
    @Override
    public void onToggled(boolean saved, int index) {
        refreshMenu();
        if (saved) selectTrack(index);
        refreshDisplay(true);
        // The share button opens the track's share-image screen, as the track list's SNSシェア画像作成 does.
        if (saved) onScreenResult(new ActivityResult(RESULT_OK, new Intent().putExtra("movetopdftrack", true).putExtra("index", index)));
    }

    /**
     * PaperPropDialogFragment: OK enters the PDF paper mode with the chosen paper size,
     * orientation and scale; the other saved options stay, and the paper goes to the map centre.
     */
    @Override
    public void onStateChanged(boolean ok, PdfSettings paper) {
        if (!ok || map == null) return;
        if (pdfManager.getMode() == 1) {
            // 用紙変更 of the paper already on the map
            pdfManager.moveToPaper(paper.paper, paper.orientation, paper.scale);
            return;
        }
        PdfSettings settings = pdfManager.settings;
        settings.paper = paper.paper;
        settings.orientation = paper.orientation;
        settings.scale = paper.scale;
        settings.center = map.getCameraPosition().target;
        pdfManager.enterPdfMode(settings);
    }

    /**
     * MapCustomLayerPropDialog (through ApplyClickListener): the edited custom layer.
     */
    @Override
    public void onCompleted(boolean ok, CustomLayer layer, int index, MapStyle style, MapMenuDialog menu) {
        if (!ok) return;
        app.customLayerStore.updateLayer(layer);
        // The slot's map entry takes the sources, name and look (as a deletion in MapMenuDialog resets it).
        app.mapControl.mapInfoStore.applyCustomLayer(layer, style, true);
        if (menu != null) menu.updateItemLabel(layer);
        if (app.mapControl.mapInfoStore.indexOfEntryId(layer.id) == app.mapControl.mapId) {
            app.mapControl.applyMapType(app.mapControl.mapId, false);
        } else {
            app.mapControl.refreshLayers();
        }
    }

    /**
     * GeoFeatureEditPropertyDialog: a property of a feature was added or changed; the feature
     * panel shows it, and the map draws the feature again (its style may live in properties).
     */
    @Override
    public void onPropertyEditResult(boolean ok, FeatureIndex id, String key, String value, int type) {
        if (!ok) return;
        app.featureStore.setProperty(id, key, value, type);
        showFeature(id);
    }

    /**
     * WaypointPropertyDialog stores the point itself; the map is redrawn. A recorded point saved
     * under a name of its own that ends in a number (name is the one proposed) makes the next
     * proposal go on from that number.
     */
    @Override
    public void onWaypointSaved(Waypoint waypoint, String name, int style) {
        if (!name.equals("") && !name.equals(waypoint.name) && app.routeStore.parseWaypointName(waypoint.name)) app.routeStore.incrementWaypointCounter();
        refreshDisplay(true);
    }

    /**
     * Asks for the photo storage permission; without it, and once the user has refused, the
     * dialog explains where to allow it.
     */
    @Override
    public void onRequestPhotoPermission() {
        updateStoragePermission();
        if (hasStorageAccess) return;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, photoPermission())) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("写真ストレージへのアクセス権限")
                    .setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n[設定]アプリで、ストレージへのアクセスを許可してください")
                    .setPositiveButton("OK", null).show();
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{photoPermission()}, 101);
    }

    @Override
    public void onPhotoAdded(WaypointPropertyDialog dialog, Bitmap bitmap, Date localCreationDate, int style, double heading, int direction) {
        app.mapControl.refreshPhotoMarkers();
    }

    /**
     * PanoramaSettingsDialog: a message for the user.
     */
    @Override
    public void onMessage(String message) {
        showMessage(message);
    }

    /**
     * PanoramaSettingsDialog: code 1 is Cancel; otherwise the panorama is drawn with the settings.
     */
    @Override
    public void onPanoramaSettings(int type, String name, double lat, double lon, double alt, double ground, int dist, double mag, boolean useWaypoint, int index) {
        if (type == 1) return;
        FileNames.StringResult check = app.panoramaRenderer.validateSettings(ground, dist * 1000.0, mag);
        if (!check.success) {
            showMessage(check.value);
            return;
        }
        final ProgressDialog progress = new ProgressDialog();
        progress.title = "標高データの取得中";
        progress.showCancel = true;
        progress.cancelTask = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                app.panoramaRenderer.cancelRender(null);
                return true;
            }
        };
        progress.show(getFragmentManager(), "L");
        app.panoramaRenderer.setProgressListener(new OverlayControl() {
            @Override
            public ValueProvider<Boolean> getState() {
                // Runs once the elevation tiles are loaded: the panorama is drawn and shown.
                return new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        progress.finish();
                        if (!app.panoramaRenderer.cancelled) {
                            app.panoramaRenderer.runRenderAsync(new ValueProvider<Boolean>() {
                                @Override
                                public Boolean get() {
                                    return true;
                                }
                            });
                        }
                        start(PanoramaViewActivity.class);
                        return true;
                    }
                };
            }
            @Override
            public void reset() {
            }
            @Override
            public void setVolume(float volume) {
                progress.setProgress((int) (100.0 * volume));
            }
            @Override
            public void setMuted(boolean done) {
                if (done) progress.finish();
            }
        });
        // The point's elevation, the observer's height above it, the distance in metres and the
        // height exaggeration; the full 360° view starts facing north.
        app.panoramaRenderer.startScaledPanorama(this, name, lat, lon, alt, ground, dist * 1000.0, mag, true);
    }

    // ---------------------------------------------------------------------------------------
    // ProfileDataManager: the trial and licence prompts of UserActivity.checkAccess

    /**
     * Shown in the days before the fixed trial start; OK continues with the action.
     */
    @Override
    public void saveProfile(Context context, int which, final ValueProvider<Boolean> callback) {
        new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                .setTitle("試用期間のご案内")
                .setMessage(String.format(java.util.Locale.JAPAN, "あと%d日で試用期間が始まります。", which))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) callback.get();
                    }
                }).show();
    }

    /**
     * Shown during the trial with the days left; OK continues with the action.
     */
    @Override
    public void showProfile(Context context, int index, final ValueProvider<Boolean> callback) {
        new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                .setTitle("試用期間中")
                .setMessage(String.format(java.util.Locale.JAPAN, "試用期間は残り%d日です。期間後は機能制限解除が必要です。", index))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) callback.get();
                    }
                })
                .setNegativeButton("購入ご案内", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openPurchase();
                    }
                }).show();
    }

    /**
     * The trial has ended: the action does not run.
     */
    @Override
    public void refreshProfiles(final Context dataContext) {
        new AlertDialog.Builder(dataContext, R.style.StandardAlertDialog)
                .setTitle("試用期間の終了")
                .setMessage("試用期間が終了しました。この機能のご利用には機能制限解除が必要です。")
                .setPositiveButton("購入ご案内", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openPurchase();
                    }
                })
                .setNegativeButton("閉じる", null).show();
    }

    /**
     * No trial applies (the first launch was after the fixed trial start and the trial period has
     * passed): the action does not run.
     */
    @Override
    public void clearProfiles(final Context dataContext) {
        new AlertDialog.Builder(dataContext, R.style.StandardAlertDialog)
                .setTitle("機能制限")
                .setMessage("この機能のご利用には機能制限解除が必要です。")
                .setPositiveButton("購入ご案内", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openPurchase();
                    }
                })
                .setNegativeButton("閉じる", null).show();
    }

    /**
     * The server's "message" line.
     */
    @Override
    public void renameProfile(String baseTitle) {
        if (baseTitle == null || baseTitle.equals("") || isFinishing()) return;
        new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("お知らせ")
                .setMessage(baseTitle)
                .setPositiveButton("OK", null).show();
    }

    void openPurchase() {
        startActivity(new Intent(this, PurchaseViewActivity.class));
    }
}
