/*
 * Builds the app's shared objects once when the process starts and keeps them in package-visible
 * fields that other classes read and set. onCreate first consumes one-shot boot flags from the
 * default SharedPreferences and applies the night-mode choice. It then creates MapControl and
 * hangs the map components on it, giving many of them a back-reference to this Application before
 * their load calls run. Last, it fills the alias fields and derives startup flags from the loaded
 * settings. ActivityTracker counts started activities: a move from zero to one calls
 * enterForeground and a move back to zero calls enterBackground, which start or stop
 * FusedLocationService depending on settings flags and the navigator's state.
 */
package com.cyratix.superdem;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.libraries.places.api.Places;

import java.util.Date;

/**
 * Implements the Maps SDK callback so onCreate can pass this instance to
 * MapsInitializer.initialize and later receive the chosen renderer in onMapsSdkInitialized.
 */
public class SuperDemApplication extends Application implements OnMapsSdkInitializedCallback {

    boolean isDVersionEnabled = false;
    boolean pendingRestart = false;
    boolean pendingStop = false;
    int retryCount = 0;
    long lastEventTime = 0L;
    boolean dataLoaded = false;
    /**
     * Set in onCreate when settings.lockView was on at startup; lockView itself is then cleared in
     * memory.
     */
    boolean needsRestore = false;
    /**
     * Set in onCreate outside safe mode when debugLog, verbose or traceOn was stored as on.
     */
    boolean startDeferred = false;
    /**
     * Set only from settings.showLabels at startup; nothing in this class resets it.
     */
    boolean wFlag = false;
    boolean isReady = false;
    boolean enabled = true;
    boolean visible = true;
    /**
     * Set from settings.showLatLon at startup.
     */
    boolean alertShown = false;
    boolean versionMismatch = false; // バージョンが異なった場合true
    boolean debugMode = false;
    boolean isDemo = false;
    /**
     * Read from the STOP_GPSDATA_TRACK_REDUCE preference only outside safe mode; in safe mode it
     * keeps its default false and the preference is reset as well.
     */
    boolean stopGpsTrackReduce = false;
    boolean initialized = true;
    boolean safeMode = false;    // セーフモードで起動
    boolean active = true;
    /**
     * Once onCreate has run the version check, this is always the opposite of versionMismatch.
     */
    boolean versionOk = false;
    /**
     * Set when userActivity reports a first launch.
     */
    boolean lakeMode = false;
    /**
     * Set from settings.showHelp at startup.
     */
    boolean specialMode = false;
    int cacheSize = 16;
    UserActivity userActivity = null;
    SettingsStore settings = null;
    DriveBackupManager driveBackupManager = null;
    DeclinationTable declinationTable = null;
    TrackStore trackStore = null;
    /**
     * Holds the same TrackStore instance as trackStore and every TrackStore alias further down, so
     * a change made through any of them is seen through all.
     */
    TrackStore routeStore = null;
    NameDatabase nameDatabase = null;
    MapControl mapControl = null;
    DEMMap demMap = null;
    LakeDepth lakeDepth = null;
    DemCache demCache = null;
    TileBundleCache tileBundleCache = null;
    /**
     * Written only by ActivityTracker; after a return it stays RETURNED_TO_FOREGROUND until a
     * second activity starts.
     */
    AppState state = AppState.FOREGROUND; //BACKGROUND,RETURNED_TO_FOREGROUND,FOREGROUND
    FindSearchState findSearchState = null;
    MapStateHolder mapStateHolder = null;
    IconProvider iconProvider = null;
    SectionStore sectionStore = null;
    ProfileStore profileStore = null;
    PaletteManager paletteManager = null;
    MapStore mapStore = null;
    TileDownloadManager tileDownloadManager = null;
    PointNavigator pointNavigator = null;
    AppStorage storage = null;
    ReverseGeocoder reverseGeocoder = null;
    PanoramaRenderer panoramaRenderer = null;
    PanoramaStore panoramas = null;
    ContourSettings contourSettings = null;
    GoogleDriveHelper googleDriveHelper = null;
    RoofCache roofCache = null;
    GeoNamesLoader geoNamesLoader = null;
    PlaceSearchClient searchManager = null;
    ForecastRepository forecastRepository = null;
    CustomLayerStore customLayerStore = null;
    RouteEditor featureStore = null;
    HotTrackController hotTrackController = null;
    public SoundEffectPlayer soundEffectPlayer = null;
    public TtsSpeaker ttsSpeaker = null;
    int screenOrientation = 1;
    int retryAttempts = 0;
    int errorCount = 0;
    JobScheduler jobScheduler = null;
    Date lastBackgroundDate = null;
    /**
     * Empty until the end of onCreate reads the direction_api_key string resource.
     */
    String directionApiKey = "";
    // Other names callers use for the objects above (assigned at the end of onCreate)
    TrackStore trackManager = null;
    TrackStore trackData = null;
    TrackStore superDemStore = null;
    TrackStore gpsData = null;
    TrackStore routeManager = null;
    TrackStore waypointStore = null;
    TrackStore dataManager = null;
    TrackStore mapData = null;
    TrackStore trackRecorder = null;
    TrackStore model = null;
    PanoramaStore panoramaStore = null;
    PanoramaRenderer renderer = null;
    ProfileStore profileManager = null;
    MapStore customMaps = null;
    DriveBackupManager cloudBackup = null;
    DriveBackupManager fileSync = null;
    SettingsStore naviState = null;
    IconProvider iconCache = null;
    DeclinationTable magneticField = null;
    PlaceSearchClient queryManager = null;
    CustomLayerStore layerStore = null;
    /**
     * Set by TrackStore.loadTrackTable when visible tracks were hidden to stay under the size limit.
     */
    boolean storageLimitHit = false;
    /**
     * True until TrackStore.loadTrackTable has read the track table once.
     */
    boolean firstLoad = true;
    /**
     * Size of the screen's content area in pixels and its orientation (Configuration), set by
     * MapsActivity and RoutePointViewActivity; SectionView sizes itself from them.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    int orientation = 0;
    /**
     * Two more aliases of routeStore, assigned with the others at the end of onCreate.
     */
    TrackStore pointStore = null;
    TrackStore routes = null;
    /**
     * The GPS position of the map screen, set by MapsActivity.
     */
    LocationTracker positionTracker = null;
    /**
     * Alias of googleDriveHelper, set at the end of onCreate.
     */
    GoogleDriveHelper driveHelper = null;

    /**
     * Preferences are read and night mode set before super.onCreate. The objects are then built in
     * dependency order: for example, settings.load precedes beginSession, routeStore's tables load
     * before SectionStore and ProfileStore are created, and createBlankTile precedes the copy of
     * the blank tile into tileBundleCache.
     */
    @Override
    public void onCreate() {
        // safemode.bootは読み込んだらfalseに戻す。
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        // safeMode holds the stored value for this launch only; the false written next reaches
        // storage when editor.apply runs below.
        safeMode = sp.getBoolean("safemode.boot", false);
        editor.putBoolean("safemode.boot", false);
        // In safe mode the GPS-track preference is written back as false and stopGpsTrackReduce is
        // not read, so it keeps its default.
        if (safeMode) {
            editor.putBoolean("STOP_GPSDATA_TRACK_REDUCE", false);
        } else {
            stopGpsTrackReduce = sp.getBoolean("STOP_GPSDATA_TRACK_REDUCE", false);     // GPSデータトラック縮小停止
        }

        // 保存されたバージョンを読み込む（値は使わない）
        double version = sp.getFloat("UserActivity.version", 0.0f);
        // Stored values are 0 for light, 1 for follow system and 2 for dark; any other nonzero
        // value matches no case, so the default night mode is left as it was.
        int darkMode = sp.getInt("MapsActivity.setDarkTheme", 0);
        if (darkMode != 0) {
            switch (darkMode) {
                case 1: // System Default
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                case 2: // Dark
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else {    // Light
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // One apply commits both resets; the values already read above are unaffected.
        editor.apply();

        super.onCreate();

        // Use legacy renderer.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY, this);

        registerActivityLifecycleCallbacks(new ActivityTracker());  // このアプリが前面か背面かを判断。
        // 管轄するコンテキストの登録
        AppContext.init(getApplicationContext());
        // settings
        settings = SettingsStore.getInstance();
        // Gives the settings singleton its back-reference to this Application before settings.load
        // runs further down.
        settings.app = this;

        declinationTable = new DeclinationTable();
        reverseGeocoder = new ReverseGeocoder();
        driveBackupManager = new DriveBackupManager();
        googleDriveHelper = new GoogleDriveHelper();

        OverlayManager.loadDownloadPoly();
        // The colour choices of the line and contour dialogs
        LookupTables.initColorTable();

        // MapControl is the hub: DEMMap, LakeDepth, DemCache and TileBundleCache receive it in
        // their constructors and are then stored back on its fields.
        mapControl = new MapControl();
        mapControl.app = this;
        customLayerStore = new CustomLayerStore();
        customLayerStore.app = this;
        demMap = new DEMMap(mapControl);
        lakeDepth = new LakeDepth(mapControl);
        mapControl.demMap = demMap;
        mapControl.lakeDepth = lakeDepth;
        demCache = new DemCache(mapControl);
        mapControl.demCache = demCache;
        tileBundleCache = new TileBundleCache(mapControl);
        tileBundleCache.loadBundle7Index();
        tileBundleCache.loadBundle9Index();
        mapControl.tileBundleCache = tileBundleCache;
        tileDownloadManager = new TileDownloadManager();
        tileDownloadManager.loadInBackground();
        // demMap's tileSource is the same TileDownloadManager that mapControl receives a few lines
        // further down.
        demMap.tileSource = tileDownloadManager;

        routeStore = new TrackStore();
        routeStore.app = this;
        routeStore.map = mapControl;
        routeStore.categoryTable.application = this;
        mapControl.trackStore = routeStore;
        // From here on, trackStore and routeStore name the same object.
        trackStore = routeStore;

        nameDatabase = new NameDatabase();
        mapControl.nameDatabase = nameDatabase;
        // 地名と町名を読み込む (on the names thread)
        nameDatabase.loadPlaces(null);
        nameDatabase.loadCityNames(null);
        findSearchState = new FindSearchState();
        mapStateHolder = new MapStateHolder(mapControl, nameDatabase);
        mapStateHolder.app = this;
        mapControl.mapStateHolder = mapStateHolder;
        mapControl.tileDownloadManager = tileDownloadManager;
        // mapStateHolder.load runs only after mapControl has its nameDatabase and
        // tileDownloadManager fields set.
        mapStateHolder.load();

        iconProvider = new IconProvider();
        iconProvider.app = this;
        mapControl.iconProvider = iconProvider;
        // blankTileを生成
        demCache.createBlankTile();
        // Copies the reference that demCache.createBlankTile made on the line above, so both
        // caches share one blank tile; moving this line before that call would copy the earlier
        // field value instead.
        tileBundleCache.blankTile = demCache.blankTile;

        geoNamesLoader = new GeoNamesLoader();
        searchManager = new PlaceSearchClient();
        forecastRepository = ForecastRepository.getInstance();


        featureStore = new RouteEditor();
        featureStore.app = this;
        featureStore.initDefaults();

        // 設定情報を読み込む
        settings.load();
        // Must come after settings.load so that profileName holds the stored value.
        driveBackupManager.beginSession(settings.profileName);
        // 航路をロード
        routeStore.loadTrackTable();
        // Waypoints load after the track table; loadTrackTable is where storageLimitHit and
        // firstLoad are updated.
        routeStore.loadWaypointTable();

        roofCache = new RoofCache();
        roofCache.application = this;
        // RoofCache's inner store gets its own back-reference, separately from roofCache itself.
        roofCache.store.app = this;

        // userActivity receives the loaders created above under its own field names; for example,
        // searchManager becomes historicMapLoader and customLayerStore becomes dataLoader.
        userActivity = new UserActivity();
        userActivity.mapControl = mapControl;
        userActivity.cityGmlManager = roofCache;
        userActivity.geoNamesLoader = geoNamesLoader;
        userActivity.historicMapLoader = searchManager;
        userActivity.weatherLoader = forecastRepository;
        userActivity.dataLoader = customLayerStore;
        userActivity.app = this;
        mapControl.userActivity = userActivity;

        // Section and profile stores are built with routeStore after its track and waypoint tables
        // have loaded, and each one loads its own data at once.
        sectionStore = new SectionStore(mapControl, routeStore);
        sectionStore.app = this;
        sectionStore.load();
        profileStore = new ProfileStore(mapControl, routeStore);
        profileStore.app = this;
        profileStore.load();

        paletteManager = new PaletteManager();
        contourSettings = new ContourSettings();
        mapControl.contourSettings = contourSettings;
        mapStore = new MapStore();
        mapStore.app = this;
        mapStore.loadMapData();
        mapControl.mapStore = mapStore;

        soundEffectPlayer = new SoundEffectPlayer(this);
        ttsSpeaker = new TtsSpeaker(this);
        // pointNavigator and routeStore reference each other; refreshSession, suspendSession and
        // both lifecycle handlers call pointNavigator.isRunning.
        pointNavigator = new PointNavigator(routeStore);
        pointNavigator.app = this;
        routeStore.pointNavigator = pointNavigator;

        storage = new AppStorage(this);

        panoramas = new PanoramaStore();
        panoramas.app = this;
        panoramas.loadIndex();
        panoramaRenderer = new PanoramaRenderer();
        panoramaRenderer.app = this;

        // Every TrackStore alias, including pointStore and routes, is set to routeStore; each
        // remaining alias copies the matching object created above.
        trackManager = routeStore;
        trackData = routeStore;
        superDemStore = routeStore;
        gpsData = routeStore;
        routeManager = routeStore;
        waypointStore = routeStore;
        dataManager = routeStore;
        mapData = routeStore;
        trackRecorder = routeStore;
        model = routeStore;
        pointStore = routeStore;
        routes = routeStore;
        driveHelper = googleDriveHelper;
        panoramaStore = panoramas;
        renderer = panoramaRenderer;
        profileManager = profileStore;
        customMaps = mapStore;
        cloudBackup = driveBackupManager;
        fileSync = driveBackupManager;
        naviState = settings;
        iconCache = iconProvider;
        magneticField = declinationTable;
        queryManager = searchManager;
        layerStore = customLayerStore;

        // lockView found set at startup is turned into needsRestore and cleared in memory here.
        // This block has no save call. MapsActivity.onMapReady carries the recording on.
        if (settings.lockView) {
            needsRestore = true;
            settings.lockView = false;
        }

        // セーフモードでは保存されたフラグを解除する
        if (settings.debugLog || settings.verbose || settings.traceOn) {
            // Outside safe mode the flags are kept and startDeferred is set, and
            // MapsActivity.onMapReady starts the navigation again. In safe mode all
            // three are cleared and saved, so they stay off on the next launch too.
            if (!safeMode) {
                startDeferred = true;
            } else {
                settings.debugLog = false;
                settings.verbose = false;
                settings.traceOn = false;
                settings.save();
            }
        }

        if (settings.showLabels) {
            wFlag = true;
        }
        if (settings.showLatLon) {
            alertShown = true;
        }
        if (settings.showHelp) {
            specialMode = true;
        }
        // バージョンチェック
        double appVersion = userActivity.getVersion();
        boolean boot = userActivity.isFirstLaunch();
        // The stored version passes when it is within 0.0005 of 4.6171. For example, 4.6175
        // differs by 0.0004 and passes, while 4.6100 differs by 0.0071 and fails. On a first
        // launch versionOk is true whatever the value.
        if ((Math.abs(appVersion - 4.6171) > 0.0005) && (!boot)) {
            versionMismatch = true;
            versionOk = false;
        } else {
            versionOk = true;
        }

        if (boot) {
            lakeMode = true;
        }

        // Initialize the library with the specified API key.
        Places.initialize(getApplicationContext(), getResources().getString(R.string.google_maps_key));
        // Read here so directionApiKey is filled before any activity runs.
        directionApiKey = getResources().getString(R.string.direction_api_key);

    }

    /**
     * Called by the Maps SDK when initialization finishes, with the renderer actually in use,
     * which may differ from the LEGACY one requested in onCreate. Only the two known values are
     * logged; any other value returns silently.
     */
    @Override
    public void onMapsSdkInitialized(final MapsInitializer.Renderer renderer) {
        String message;
        switch (renderer) {
            case LATEST:
                message = "The latest version of the renderer is used.";
                break;
            case LEGACY:
                message = "The legacy version of the renderer is used.";
                break;
            default:
                return;
        }
        Log.d("MapsDemo", message);
    }

    // 条件を満たすときサウンドと読み上げを準備する
    public void refreshSession() {
        // Sounds and speech are prepared only when autoRotate is on and, in addition, one of these
        // holds: debugLog, verbose or traceOn is on, pointNavigator is running, or both lockView
        // and showDebugOverlay are on.
        if (!settings.autoRotate) {
            return;
        }
        if (!settings.debugLog && !settings.verbose && !settings.traceOn) {
            if (!pointNavigator.isRunning()) {
                if (!settings.lockView || !settings.showDebugOverlay) {
                    return;
                }
            }
        }
        soundEffectPlayer.loadSounds();
        ttsSpeaker.speak("");
    }

    // 追跡が続いていなければサウンドと読み上げを解放する
    public void suspendSession() {
        // Releases under the negation of refreshSession's second condition but does not check
        // autoRotate, so the engines are freed whenever nothing else needs them, whatever
        // autoRotate says.
        if (!settings.debugLog && !settings.verbose && !settings.traceOn && !pointNavigator.isRunning()) {
            if (!settings.lockView || !settings.showDebugOverlay) {
                soundEffectPlayer.releaseSounds();
                ttsSpeaker.shutdown();
            }
        }
    }

    private void enterBackground() {
        Log.d("ContentValues", "onBackground: バックグラウンドになったよ");
        // The location service is stopped and map preferences saved only when autoRotate is on,
        // lockView, debugLog, verbose and traceOn are all off, and the navigator is idle; in every
        // other case the service is left alone.
        if (settings.autoRotate) {
            if (!settings.lockView) {
                if (!settings.debugLog) {
                    if (!settings.verbose) {
                        if (!settings.traceOn) {
                            if (!pointNavigator.isRunning()) {
                                if (settings.lockView) {
                                    routeStore.saveCurrentTrack();
                                    mapControl.savePreferences();
                                }
                                if (settings.autoRotate) {
                                    if (!settings.lockView) {
                                        if (!settings.debugLog) {
                                            if (!settings.verbose) {
                                                if (!settings.traceOn) {
                                                    if (!pointNavigator.isRunning()) {
                                                        stopService(new Intent(getApplicationContext(), FusedLocationService.class));
                                                        mapControl.savePreferences();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // suspendSession runs on every move to the background, whatever happened above.
        suspendSession();
    }

    private void enterForeground() {
        Log.d("ContentValues", "onForeground: フォアグランンドになったよ");

        // Unless one of these five flags is on, nothing happens on return except refreshLayers.
        if (settings.debugLog || settings.verbose || settings.traceOn || settings.autoRotate || settings.autoScale) {
            if (settings.autoRotate) {
                if (!settings.lockView) {
                    if (!settings.debugLog) {
                        if (!settings.verbose) {
                            if (!settings.traceOn) {
                                // The start condition is the one enterBackground uses to stop the
                                // service, so returning undoes a stop made when the app left the
                                // foreground.
                                if (!pointNavigator.isRunning()) {
                                    try {
                                        // Any exception from startService is caught and dropped,
                                        // so the bearing reset and overlay rebuild below still
                                        // run.
                                        startService(new Intent(getApplicationContext(), FusedLocationService.class));
                                    } catch (Exception e) {
                                        // 起動できなくても続行する
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Every return that passes the outer check resets the map bearing to 0.
            mapControl.setBearing(0.0d);
            if (settings.lockView) {
                // With lockView on, the overlay list is emptied and refilled from routeStore's
                // current track before syncOverlays is called.
                mapControl.clearOverlayList();
                routeStore.buildCurrentTrackOverlays(mapControl.trackOverlays);

                mapControl.syncOverlays();
            }
        }
        // refreshLayers runs on every return to the foreground.
        mapControl.refreshLayers();
    }

    public enum AppState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    // 開始中のActivity数からアプリが前面か背面かを調べる
    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts activities between onStart and onStop. During a switch between two of the app's
         * activities, the new one starts before the old one stops, so the count stays above zero
         * and no background transition fires.
         */
        private int startedCount = 0;

        @Override
        public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(android.app.Activity activity) {
            ++startedCount;
            // The first start, including the first activity after a cold launch, moves the count
            // from 0 to 1 and calls enterForeground.
            if (startedCount == 1) {
                state = AppState.RETURNED_TO_FOREGROUND;
                // バックグランドから戻ったときに発動
                enterForeground();
            } else if (startedCount > 1) {
                state = AppState.FOREGROUND;
            }
        }

        @Override
        public void onActivityResumed(android.app.Activity activity) {
        }

        @Override
        public void onActivityPaused(android.app.Activity activity) {
        }

        @Override
        public void onActivityStopped(android.app.Activity activity) {
            --startedCount;

            // Zero means no activity of the app is started; enterBackground runs once for each
            // such drop.
            if (startedCount == 0) {
                state = AppState.BACKGROUND;
                enterBackground();
            }

        }

        @Override
        public void onActivityDestroyed(android.app.Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {

        }
    }
}
