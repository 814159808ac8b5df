package com.cyratix.superdem;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * App-wide preferences, one instance per process. getInstance does not read the stored values;
 * SuperDemApplication calls load() once AppContext is set. Every non-static field of a primitive
 * or String type is a preference stored under "SettingsStore." plus its name in the default
 * SharedPreferences, and copied into the Settings data folder for the backups; the initial values
 * below are the defaults for keys not stored yet.
 */
public class SettingsStore {

    private static final String KEY_PREFIX = "SettingsStore.";
    private static SettingsStore instance = null;

    // not stored: set by SuperDemApplication
    transient SuperDemApplication app = null;

    // id of this device's cloud backup session; "" when none
    String profileName = "";

    // recording and navigation state (lockView: recording, lockViewAlt: paused; navigation:
    // debugLog point, verbose track, traceOn route; autoRotate: the GPS is on)
    boolean lockView = false;
    boolean lockViewAlt = false;
    boolean debugLog = false;
    boolean verbose = false;
    boolean traceOn = false;
    boolean autoRotate = false;
    boolean appendOnStop = false;
    // track recording method (2 by time, 3 by distance) and its distance interval in metres
    int gridStep = 0;
    double minRecordDistance = 5.0;
    boolean smoothingEnabled = false;
    boolean smoothing = false;
    int smoothingThreshold = 0;
    /** Latitude and longitude where a paused recording waits; -9999.0 when none. */
    double zoomMin = -9999.0;
    double zoomMax = -9999.0;
    /** Navigation target; -9999.0 when none. */
    double targetLat = -9999.0;
    double targetLon = -9999.0;
    /** The track, route or waypoint index of the navigation (TrackNavigator.index), for a later launch. */
    int targetIndex = -1;
    /** The route navigation's next point (AppStorage.getNextPoint), kept for ナビの再開 and a later launch. */
    int nextPoint = 0;
    double targetRadius = 0.0;
    double latLonCount = 100.0;

    // heading modes: exactly one is true (0 north up, 1 heading, 2 free rotation, 3 course)
    boolean modeZero = true;
    boolean modeOne = false;
    boolean modeTwo = false;
    boolean modeThree = false;

    // track, route and waypoint appearance
    int trackColorIndex = 0;
    int trackAlphaIndex = 9;
    int trackLineWidth = 4;
    int currentTrackColorIndex = 0;
    int currentTrackAlphaIndex = 9;
    int routeColorIndex = 1;
    int routeAlphaIndex = 9;
    int routeLineWidth = 4;
    int defaultLineWidth = 4;

    // map screen widgets: cross, altitude, position info, zoom buttons, history and plus buttons;
    // unitSystem places the desktop buttons (0 top, 1 bottom, 2 hidden); showHints: map zoom controls
    boolean useHighRes = true;
    boolean useTextures = true;
    boolean useShadows = true;
    boolean warnOnLow = true;
    boolean dynamicLoad = true;
    boolean showStatus = true;
    int unitSystem = 0;
    boolean useSmoothShading = false;
    boolean showHints = false;
    // offline mode: no network requests, local data only
    boolean showLabels = false;
    boolean showLatLon = false;
    boolean showHelp = false;
    boolean showDebugOverlay = false;
    boolean debugMode = false;
    boolean badgeMode = false;
    // the map layers of the waypoints, tracks and routes; their list screens turn them on
    boolean showAxes = true;
    boolean showFrame = true;
    boolean showSky = true;
    boolean showFog = false;
    boolean showTiles = false;
    boolean showTitle = false;
    boolean showCoords = false;
    boolean showRuler = false;
    boolean showBuildings = false;
    boolean showDistanceLine = false;
    boolean distanceMode = false;
    boolean useNewAlgo = false;
    boolean useMetric = false;
    boolean wideView = false;
    boolean featureFlag27 = false;
    int orientation = 0;
    int toolbarIcon = 12;
    // coordinate format, as the settings screen's row writes it (LookupTables.coordinateFormats)
    int renderMode = 0;
    int sampleCount = 1;
    int rulerStep = 0;
    int gridSpacing = 0;
    int timeoutSec = 60;
    int startTab = 0;

    // location and sensors
    boolean useGps = false;
    boolean useHud = false;
    boolean hasExtraPrefs = false;
    boolean invertAxes = false;
    boolean hideIdleNotification = false;
    boolean autoScale = false;
    boolean allowCache = false;
    boolean useLocal = false;

    // marker profiles
    boolean useFirstProfile = false;
    boolean firstProfileResetsMarker = false;
    boolean useSecondProfile = false;
    boolean secondProfileResetsMarker = false;
    boolean useThirdProfile = false;
    boolean thirdProfileResetsMarker = false;

    // the styles of map entries 1 (font*) and 18 (grc*), as MapInfoStore.setEntryStyle stores them:
    // background gamma, map transparency, map colour, background colour (2 = palette), palette
    int fontRate = 100;
    int fontRed = 0;
    int fontGreen = 192;
    int fontBlue = 0;
    String fontText = "";
    int grcAlpha = 100;
    int grcRed = 0;
    int grcGreen = 192;
    int grcBlue = 0;
    String grcText = "";
    int tileSize = 1;

    // caches (sizes in MB; pageLimit -1 means no fixed limit)
    long pageWidth = 1000;
    long pageHeight = 500;
    int pageLimit = -1;
    int cacheCount = 0;
    int cacheDepth = 0;
    boolean prefetch = false;

    // alarms and speech
    boolean showPlanes = false;
    boolean showPoints = false;
    boolean showLines = false;
    boolean showSurface = true;
    boolean showHud = false;
    boolean showFps = false;
    boolean soundOn = false;
    boolean notifyOnDone = false;
    int planeCount = 0;
    int pointCount = 0;
    int lineCount = 0;
    int surfaceCount = 0;
    int planeStep = 0;
    int pointOffset = 0;
    int lineOffset = 0;
    int planeSize = 0;
    int pointSize = 0;
    int lineSize = 0;
    int hudScale = 0;
    int hudOffset = 0;
    int hudSpacing = 0;
    int hudMargin = 0;
    int hudPadding = 0;
    int hudFont = 0;
    int hudBorder = 0;
    int hudShadow = 0;
    int tileOffset = 0;

    // section, line of sight and playback
    int colorMode = 0;
    // line of sight: the observer's height above the ground, in metres
    double observerHeight = 1.5;
    boolean gradientEnabled = false;
    boolean bubblePinned = false;
    boolean photoSyncEnabled = false;
    boolean hideDownloadProgress = false;
    long playDuration = 10000;
    long idleTimeoutMs = 60000;
    long refreshIntervalMs = 3000;

    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * The index of the heading mode flag that is set: 0 north up, 1, 2 or 3; 0 when none is.
     */
    int getMode() {
        if (modeOne) return 1;
        if (modeTwo) return 2;
        if (modeThree) return 3;
        return 0;
    }

    int getMapType() {
        return getMode();
    }

    /**
     * Forgets the position a paused recording waits at.
     */
    void resetZoom() {
        zoomMin = -9999.0;
        zoomMax = -9999.0;
    }

    /**
     * Reads every stored preference; a key not stored keeps the field's current value.
     */
    void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        for (Field f : SettingsStore.class.getDeclaredFields()) {
            if (!isStored(f)) continue;
            String key = KEY_PREFIX + f.getName();
            if (!prefs.contains(key)) continue;
            try {
                Class<?> t = f.getType();
                if (t == boolean.class) f.setBoolean(this, prefs.getBoolean(key, f.getBoolean(this)));
                else if (t == int.class) f.setInt(this, prefs.getInt(key, f.getInt(this)));
                else if (t == long.class) f.setLong(this, prefs.getLong(key, f.getLong(this)));
                else if (t == double.class) f.setDouble(this, Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(f.getDouble(this)))));
                else f.set(this, prefs.getString(key, (String) f.get(this)));
            } catch (IllegalAccessException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        // The copy in the Settings data folder wins: it is what a restored backup brings back.
        java.util.Properties copy = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(folderCopy())) {
            copy.load(in);
        } catch (java.io.IOException e) {
            return;
        }
        for (Field f : SettingsStore.class.getDeclaredFields()) {
            String value = isStored(f) ? copy.getProperty(KEY_PREFIX + f.getName()) : null;
            if (value == null) continue;
            try {
                Class<?> t = f.getType();
                if (t == boolean.class) f.setBoolean(this, Boolean.parseBoolean(value));
                else if (t == int.class) f.setInt(this, Integer.parseInt(value));
                else if (t == long.class) f.setLong(this, Long.parseLong(value));
                else if (t == double.class) f.setDouble(this, Double.parseDouble(value));
                else f.set(this, value);
            } catch (IllegalAccessException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The settings file in the Settings data folder, which the local and cloud backups carry.
     */
    static java.io.File folderCopy() {
        return new java.io.File(new java.io.File(AppContext.getInstance().getContext().getFilesDir(), "Settings"), "SettingsStore.properties");
    }

    /**
     * Writes every preference. apply() writes in the background without reporting failure; the
     * copy in the Settings data folder (folderCopy) is written at once, so a backup started next
     * carries these values.
     */
    void save() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        java.util.Properties copy = new java.util.Properties();
        for (Field f : SettingsStore.class.getDeclaredFields()) {
            if (!isStored(f)) continue;
            String key = KEY_PREFIX + f.getName();
            try {
                Class<?> t = f.getType();
                if (t == boolean.class) editor.putBoolean(key, f.getBoolean(this));
                else if (t == int.class) editor.putInt(key, f.getInt(this));
                else if (t == long.class) editor.putLong(key, f.getLong(this));
                else if (t == double.class) editor.putLong(key, Double.doubleToLongBits(f.getDouble(this)));
                else editor.putString(key, (String) f.get(this));
                copy.setProperty(key, String.valueOf(f.get(this)));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        editor.apply();
        folderCopy().getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(folderCopy())) {
            copy.store(out, null);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isStored(Field f) {
        int m = f.getModifiers();
        if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) return false;
        Class<?> t = f.getType();
        return t == boolean.class || t == int.class || t == long.class || t == double.class || t == String.class;
    }
}
