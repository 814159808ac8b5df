/*
 * Drives the map's PDF print mode: it holds a PdfSettings, keeps the printed-area overlay on the
 * map in step with it, and hands export and thumbnail work to a MapPdfExporter. Settings are read
 * from the default SharedPreferences in the constructor and written back before every export or
 * render, each under a "PDFManager." key. enterPdfMode and exitPdfMode switch the MapsActivity
 * controls between print layout and normal layout, and both call the listener, so setListener must
 * come first. Whenever the center, paper, orientation or scale changes, tileBoundsFor recomputes
 * the corners and the overlay is updated.
 */
package com.cyratix.superdem;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

public class PdfManager {
    private PdfModeListener listener = null;
    SuperDemApplication app = null;
    MapsActivity activity = null;
    /**
     * Defaults for a fresh install. loadSettings replaces each persisted field with its stored
     * value, or keeps this default when the key is absent; the center is the exception and falls
     * back to 0,0.
     */
    PdfSettings settings = new PdfSettings(new LatLng(0,0), 0, 0, 25000, true, true, 0.005, true, true, true, true, true, false, true, true, 1, 0, -1, -1, true, true);
    int selectedIndex = -1;
    Bitmap preview = null;
    String outputPath = "";
    MapPdfExporter renderer = new MapPdfExporter();
    private int tileX = 0;
    private int tileY = 0;
    private int tileZoom = 0;
    /**
     * Corners of the printed area. moveToPaper, setCenter and enterPdfMode recompute them and push
     * them to the map overlay.
     */
    private FileNames.DoublePair topLeft = new FileNames.DoublePair(0,0);
    private FileNames.DoublePair bottomRight = new FileNames.DoublePair(0, 0);

    /**
     * 0 in the normal map view, and 1 from enterPdfMode until exitPdfMode.
     */
    private int mode = 0;
    private MenuBottomBar bottomBar = null;
    private MenuBar topBar = null;
    private SectionButtons sectionButtons = null;

    private int savedMapType = 0;
    private float savedScale = 0;
    private double savedLatitude = 0;
    private double savedLongitude = 0;
    /**
     * The SettingsStore mode saved on entering PDF mode, handed back through
     * listener.onIndexChanged on exit.
     */
    private int savedOrientation = 0;

    /**
     * The activity's mapRenderer, bars and section buttons must already exist, since they are
     * captured here once.
     */
    public PdfManager(SuperDemApplication aApp, MapsActivity aActivity) {
        app = aApp;
        activity = aActivity;
        renderer.attach(app, activity.mapRenderer);
        bottomBar = activity.bottomBar;
        topBar = activity.menuBar;
        sectionButtons = activity.sectionButtons;
        loadSettings();
    }

    /**
     * Margin and center are kept; only paper, orientation and scale change before the bounds are
     * recomputed.
     */
    void moveToPaper(int aPaper, int aOrientation, int aScale) {
        settings.paper = aPaper;
        settings.orientation = aOrientation;
        settings.scale = aScale;
        FileNames.PairOfPairs tmp = renderer.tileBoundsFor(settings.center, settings.paper, settings.orientation, settings.scale,settings.margin);
        topLeft = tmp.first;
        bottomRight = tmp.second;
        app.mapControl.updateBoundsOverlay(topLeft,bottomRight);
    }

    /**
     * Settings are persisted before the export starts, and the JPEG export reports its result
     * through aCallback.
     */
    void loadOverlay(ProgressDialog aDialog, ResultCallback<FileNames.StringResult> aCallback) {
        saveSettings();
        renderer.exportJpeg(settings,aDialog, aCallback);
    }

    void loadTrack(ProgressDialog aDialog, ResultCallback<FileNames.StringResult> aCallback) {
        saveSettings();
        renderer.exportPdf(settings,aDialog, aCallback);
    }

    /**
     * setOptions is called first so that the thumbnail uses the current settings. The next method
     * differs only in passing true and a base bitmap.
     */
    void renderPage(int aIndex, ProgressDialog aDialog, ResultCallback<Bitmap> aCallback) {
        saveSettings();
        renderer.setOptions(settings);
        renderer.renderThumbnail(aIndex,aDialog,false,null,outputPath,aCallback);
    }

    void renderPageWithBitmap(int aIndex, ProgressDialog aDialog, Bitmap aBase, ResultCallback<Bitmap> aCallback) {
        saveSettings();
        renderer.setOptions(settings);
        renderer.renderThumbnail(aIndex,aDialog,true, aBase,outputPath,aCallback);
    }

    int getMode() {
        return mode;
    }

    void loadSettings() {
        // Coordinates, margin and trim values are stored as floats, so they come back rounded to
        // float precision of about seven significant digits.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        double lat = prefs.getFloat("PDFManager.center.latitude",0);
        double lon = prefs.getFloat("PDFManager.center.longitude",0);
        settings.center = new LatLng(lat, lon);
        settings.paper = prefs.getInt("PDFManager.paper",settings.paper);
        settings.orientation = prefs.getInt("PDFManager.orientation",settings.orientation);
        settings.scale = prefs.getInt("PDFManager.scale",settings.scale);
        settings.declination = prefs.getBoolean("PDFManager.declination",settings.declination);
        settings.scalebar = prefs.getBoolean("PDFManager.scalebar",settings.scalebar);
        settings.margin = prefs.getFloat("PDFManager.margin",(float)settings.margin);
        settings.track = prefs.getBoolean("PDFManager.track",settings.track);
        settings.route = prefs.getBoolean("PDFManager.route",settings.route);
        settings.waypoint = prefs.getBoolean("PDFManager.waypoint",settings.waypoint);
        settings.name = prefs.getBoolean("PDFManager.name",settings.name);
        settings.feature = prefs.getBoolean("PDFManager.feature",settings.feature);
        settings.resizing = prefs.getBoolean("PDFManager.resizing",settings.resizing);
        settings.photo = prefs.getBoolean("PDFManager.photo",settings.photo);
        settings.contour = prefs.getBoolean("PDFManager.contour",settings.contour);
        settings.gridLlType = prefs.getInt("PDFManager.gridlltype",settings.gridLlType);
        settings.graphType = prefs.getInt("PDFManager.graphtype",settings.graphType);
        settings.removeStart = prefs.getFloat("PDFManager.removestart",(float)settings.removeStart);
        settings.removeLast = prefs.getFloat("PDFManager.removelast",(float)settings.removeLast);
        settings.showDate = prefs.getBoolean("PDFManager.showDate",settings.showDate);
    }

    void exitPdfMode() {
        SettingsStore store = SettingsStore.getInstance();

        // Leaving print mode clears the overlay, hides the print bars and restores each control
        // from its SettingsStore flag.
        mode = 0;
        app.mapControl.clearBoundsOverlay();

        bottomBar.setVisibility(View.INVISIBLE);
        topBar.setVisibility(View.INVISIBLE);
        activity.menuView.setVisibility(View.VISIBLE);
        sectionButtons.setButtonsEnabled(false);
        sectionButtons.setVisibility(View.INVISIBLE);
        activity.altView.setEnableInfo(false);
        activity.altView.invalidate();
        activity.altView.forceLayout();
        // The info panel comes back only when one of the debug, verbose or trace flags is on.
        if (store.debugLog || store.verbose || store.traceOn)
            activity.infoPanel.setPanelVisible(true);
        bottomBar.enableAllItems();
        bottomBar.setType(1001);
        activity.cross.setVisible(store.useHighRes);
        activity.altView.setVisible(store.useTextures);
        activity.positionInfo.setVisible(store.useShadows);
        activity.zoomDown.setButtonsVisible(store.warnOnLow);
        activity.zoomUp.setButtonsVisible(store.warnOnLow);
        activity.desktopGps.setButtonVisible(store.unitSystem != 2);
        activity.desktopTarget.applyVisibility(store.unitSystem != 2);
        activity.historyButton.applyVisibility(store.dynamicLoad);
        activity.fullScreenButton.applyVisibility(true);
        activity.plusButton.applyVisibility(store.showStatus);
        listener.onReset();
        app.mapControl.setDistanceEnabled(true);
        activity.graphView.updatePanelVisibility(true);
        activity.photoView.updateTitleVisibility(true);
        activity.featureView.setPanelShownState(true);
        // Restores the mode saved by enterPdfMode.
        listener.onIndexChanged(savedOrientation);
        app.mapControl.setZoomControlsEnabled(store.showHints);
        // Lock takes priority over auto-rotate; with neither set, the normal mode is used.
        if (store.lockView) {
            activity.statusBar.setMode(activity.statusBar.lockMode);
            activity.statusBar.applyLock();
        } else if (store.autoRotate)
            activity.statusBar.setMode(activity.statusBar.rotateMode);
        else
            activity.statusBar.setMode(activity.statusBar.normalMode);
        activity.statusBar.setVisibility(View.VISIBLE);
        app.mapControl.redraw();
    }

    void enterPdfMode(PdfSettings aSetting) {
        SettingsStore store = SettingsStore.getInstance();
        mode = 1;
        // The caller's PdfSettings object itself becomes the settings, so later edits here also
        // change the caller's object.
        settings = aSetting;
        FileNames.PairOfPairs tmp = renderer.tileBoundsFor(settings.center, settings.paper, settings.orientation, settings.scale, settings.margin);
        topLeft = tmp.first;
        bottomRight = tmp.second;
        app.mapControl.updateBoundsOverlay(topLeft,bottomRight);

        // Saves the current mode and map position before the controls are changed.
        savedOrientation = store.getMode();
        savedMapType = app.mapControl.mapId;
        savedScale = app.mapControl.zoom;
        savedLatitude = app.mapControl.centerLat;
        savedLongitude = app.mapControl.centerLng;
        listener.onReset();
        activity.graphView.updatePanelVisibility(false);
        activity.photoView.updateTitleVisibility(false);
        activity.featureView.setPanelShownState(false);
        activity.playPhotoList.setShown(false);
        activity.plusButton.applyVisibility(false);
        activity.desktopGps.setButtonVisible(false);
        activity.desktopTarget.applyVisibility(false);

        // The top bar keeps only button 0, labelled as a back button; the other four are disabled
        // with empty text.
        topBar.setTitle("");
        topBar.setType(17);
        topBar.setButtonText(0, true, "もどる");
        topBar.setButtonText(1, false, "");
        topBar.setButtonText(2, false, "");
        topBar.setButtonText(3, false, "");
        topBar.setButtonText(4, false, "");
        activity.menuView.setVisibility(View.INVISIBLE);
        activity.infoPanel.setPanelVisible(false);
        bottomBar.enableAllItems();
        bottomBar.setSectionColor(true);
        bottomBar.setType(50);
        sectionButtons.setType(50);
        bottomBar.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        sectionButtons.setVisibility(View.VISIBLE);
        sectionButtons.setButtonsEnabled(true);
        sectionButtons.setMode(5);
        sectionButtons.setButtonEnabled(1,true);
        sectionButtons.setButtonEnabled(2,true);
        sectionButtons.setButtonEnabled(3,true);
        activity.altView.setEnableInfo(true);
        activity.altView.invalidate();
        activity.altView.forceLayout();
        activity.statusBar.setMode(activity.statusBar.lockMode);
        activity.statusBar.setVisibility(View.INVISIBLE);

        // Zooms out four levels from the zoom the renderer picks for the scale, but not below the
        // map's minimum. If zoomFor gave 16 and the minimum were 14, then 16-4 = 12 is raised to
        // 14.
        int zoom = renderer.zoomFor(settings.scale)-4;
        int tmp2 = app.mapControl.mapInfoStore.getEntryMinZoom(app.mapControl.mapId);
        if (zoom < tmp2) zoom = tmp2;
        app.mapControl.setZoomLevel(zoom);
    }

    /**
     * apply updates the in-memory preferences at once but may write them to disk later.
     */
    void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putFloat("PDFManager.center.latitude",(float)settings.center.latitude);
        editor.putFloat("PDFManager.center.longitude",(float)settings.center.longitude);
        editor.putInt("PDFManager.paper",settings.paper);
        editor.putInt("PDFManager.orientation",settings.orientation);
        editor.putInt("PDFManager.scale",settings.scale);
        editor.putBoolean("PDFManager.declination",settings.declination);
        editor.putBoolean("PDFManager.scalebar",settings.scalebar);
        editor.putFloat("PDFManager.margin",(float)settings.margin);
        editor.putBoolean("PDFManager.track",settings.track);
        editor.putBoolean("PDFManager.route",settings.route);
        editor.putBoolean("PDFManager.waypoint",settings.waypoint);
        editor.putBoolean("PDFManager.name",settings.name);
        editor.putBoolean("PDFManager.feature",settings.feature);
        editor.putBoolean("PDFManager.resizing",settings.resizing);
        editor.putBoolean("PDFManager.photo",settings.photo);
        editor.putBoolean("PDFManager.contour",settings.contour);
        editor.putInt("PDFManager.gridlltype",settings.gridLlType);
        editor.putInt("PDFManager.graphtype",settings.graphType);
        editor.putFloat("PDFManager.removestart",(float)settings.removeStart);
        editor.putFloat("PDFManager.removelast",(float)settings.removeLast);
        editor.putBoolean("PDFManager.showDate",settings.showDate);
        editor.apply();
    }

    void setListener(PdfModeListener aListener) {
        listener = aListener;
    }

    /**
     * Recomputes the bounds in the same way as moveToPaper, keeping the paper, orientation and
     * scale.
     */
    void setCenter(LatLng aCenter) {
        settings.center = aCenter;
        FileNames.PairOfPairs tmp = renderer.tileBoundsFor(settings.center, settings.paper, settings.orientation, settings.scale,settings.margin);
        topLeft = tmp.first;
        bottomRight = tmp.second;
        app.mapControl.updateBoundsOverlay(topLeft,bottomRight);
    }
}
