/*
 * Lists the points of the route being edited and switches the map screen between the default view
 * (state 0) and this point list (state 2), hiding or restoring the map widgets. The points are
 * filled in place from the stored edit track, and the adapter and the points alias share that same
 * list. Tapping a row moves the map to the point through the RouteController and schedules one
 * delayed list refresh on a Timer. setController must be called before any selection or view
 * change, because routeController is used without a null check. saveState and the constructor
 * carry the toggle, the replace index, the flags and the checks across recreation.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

// Route point editor shown over the map

public class RoutePointEditor {

    /**
     * Set only through setController; selectPoint, showDefaultView, showNearestPoint and the
     * long-click listener all call it without a null check.
     */
    private RouteController routeController;

    MapsActivity activity = null;

    MapControl mapControl = null;
    TrackStore routeCalc = null;
    IconProvider overlay = null;

    View rootView = null;

    private MapStateHolder editor = null;

    private WidgetAltView altView = null;
    private WidgetZoomUp zoomUpButton = null;
    private WidgetZoomDown zoomDownButton = null;
    private WidgetDesktopGPS gpsButton = null;
    private WidgetDesktopTarget targetButton = null;
    private WidgetHistoryButton historyButton = null;
    private WidgetFullScreenButton fullScreenButton = null;
    private WidgetCross crossView = null;
    private WidgetScaleView scaleView = null;
    private WidgetPositionInfo positionInfo = null;
    private WidgetCompass compass = null;
    private WidgetMapMux mapMux = null;
    private WidgetMapGroup mapGroup = null;
    private WidgetFeatureInfo featureInfo = null;
    private WidgetPlusButton plusButton = null;


    private SuperDemApplication app = null;

    private MenuView menuView = null;

    private StatusBar statusBar = null;
    private MenuBottomBar bottomBar = null;
    private MenuBar menuBar = null;

    private Handler handler = null;

    private ListView listView = null;

    RoutePointEditorAdapter adapter = null;

    /**
     * updateSelectAllButton sets this to 2 while exactly two points are checked and back to 0 when
     * that ends; it is saved as toggleSelect.
     */
    int toggleState = 0;

    boolean returnToRoute = false;
    /**
     * Track index in the store: it becomes the adapter's lastIndex, is passed to
     * onLocationChanged, and names the track for copyPartialTrack and setTrackVisible. It stays -1
     * until restored.
     */
    int replaceIndex = -1;

    /**
     * Never reassigned here; loadEditTrack refills it in place, so every holder of this list sees
     * the new points.
     */
    ArrayList<TrackPoint> routePoints = new ArrayList<>();
    ArrayList<TrackPoint> points = routePoints; // the same list, under the name the point menus use
    /**
     * Becomes the adapter's showDistances on each setup; it is saved and restored as recorded.
     */
    boolean recorded = true;

    /**
     * 0 in the default map view and 2 while the point list is shown.
     */
    int state = 0;

    /**
     * Mode read from the settings on entering the point list; showDefaultView hands it back to the
     * controller, because the list forces mode 0.
     */
    private int mapMode = 0;

    // Set when the editor is rebuilt from a saved state: the next showNearestPoint keeps the
    // restored checks instead of clearing them.
    private boolean keepChecks = false;

    /**
     * refreshTimer and refreshTask are replaced together under this object's lock, and RefreshTask
     * checks them under the same lock.
     */
    private Timer refreshTimer = null;

    private RefreshTask refreshTask = null;

    // Stops its timer on the first run and refreshes the list on the UI thread.
    class RefreshTask extends TimerTask {
        public RefreshTask()
        {
        }

        public void run() {
            // Only the current task cancels the timer. An older task still running after
            // startRefreshTimer replaced it leaves the new timer alone.
            synchronized (RoutePointEditor.this) {
                if (refreshTimer != null && refreshTask == this) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
            // Timer threads must not touch views, so the list refresh is posted to the main
            // looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Takes the map widgets from activity, fills routePoints from the stored edit track, restores
     * the saved fields when savedInstanceState is given, then builds the list.
     */
    public RoutePointEditor(Bundle savedInstanceState, final MapsActivity activity, final MapControl mapControl, TrackStore routeCalc, IconProvider overlay, SectionStore renderer, ProfileStore locationInfo, MapStateHolder editor)
    {
        this.activity = activity;
        this.mapControl = mapControl;
        this.routeCalc = routeCalc;
        this.overlay = overlay;

        this.altView = activity.altView;
        this.zoomUpButton = activity.zoomUpButton;
        this.zoomDownButton = activity.zoomDownButton;
        this.gpsButton = activity.gpsButton;
        this.targetButton = activity.targetButton;
        this.historyButton = activity.historyButton;
        this.fullScreenButton = activity.fullScreenButton;
        this.crossView = activity.crossView;
        this.scaleView = activity.scaleView;
        this.positionInfo = activity.positionInfo;
        this.compass = activity.compass;
        this.mapMux = activity.mapMux;
        this.mapGroup = activity.mapGroup;

        this.featureInfo = activity.featureInfo;
        this.plusButton = activity.plusButton;


        this.menuView = activity.menuView;
        this.statusBar = activity.statusBar;
        this.bottomBar = activity.bottomBar;
        this.menuBar = activity.menuBar;

        this.editor = editor;

        handler = new Handler();
        app = (SuperDemApplication) activity.getApplication();
        // Loaded before setupList, so the new adapter receives the filled list.
        app.superDemStore.loadEditTrack(routePoints);

        if (savedInstanceState != null) {
            toggleState = savedInstanceState.getInt("toggleSelect");
            replaceIndex = savedInstanceState.getInt("replace_index");
            returnToRoute = savedInstanceState.getBoolean("returnToRouteView");
            recorded = savedInstanceState.getBoolean("recorded");
            // Tells the next showNearestPoint to keep the checks that setupList restores from the
            // bundle.
            keepChecks = true;
        }

        setupList(savedInstanceState, false);
    }


    /**
     * Only scrolls the list and marks the row; the map is moved by selectPoint.
     */
    void selectRow(int select)
    {
        this.listView.setSelection(select);
        adapter.highlightedIndex = select;
    }

    /**
     * Indices outside the point list are ignored. Otherwise the controller gets the point's
     * latitude and longitude, and the list is refreshed 500 ms later.
     */
    void selectPoint(int select, boolean follow)
    {
        if ((select >= 0) && (select < routePoints.size())) {
            routeController.onEnabledChanged(false);
            routeController.onLocationChanged(1, replaceIndex, select, routePoints.get(select).latitude, routePoints.get(select).longitude);
            startRefreshTimer();
        }
    }

    /**
     * Four cases: a count of 2 switches to two-point mode; any other count leaves mode 2 for
     * select-all (0); any other count in any other mode changes nothing; a count of 2 while
     * already in mode 2 sets the same mode and label again.
     */
    void updateSelectAllButton()
    {
        TextView titleView = bottomBar.findViewById(R.id.menuBottomBarItem0);
        if (adapter.countChecked() == 2) {
            this.toggleState = 2;
            titleView.setText("２点間");
        }
        else if (this.toggleState == 2) {
            this.toggleState = 0;
            titleView.setText("全選択");
        }
    }

    // Index of the point nearest to (latitude, longitude) inside the given box, or -1.
    int findNearestPoint(double latitude, double longitude, double mapTop, double mapLeft, double mapBottom, double mapRight)
    {

        // The latitude bounds may arrive in either order; boxTop takes the larger one.
        double boxTop, boxBot;
        if (mapBottom < mapTop) {
            boxTop = mapTop;
            boxBot = mapBottom;

        }
        else {
            boxTop = mapBottom;
            boxBot = mapTop;
        }
        double boxLeft, boxRight;
        // Likewise boxLeft takes the smaller longitude.
        if (mapLeft > mapRight)
        {
            boxLeft = mapRight;
            boxRight = mapLeft;
        } else
        {
            boxLeft = mapLeft;
            boxRight = mapRight;
        }

        int shortest = -1;
        // The distance is Math.hypot of the degree differences, not metres. With valid coordinates
        // no distance comes near 9999, so the first point inside the box is always taken. Example:
        // for a target at (35.0, 139.0), a point at (35.1, 139.0) scores 0.1 and one at (35.0,
        // 139.05) scores 0.05, so the second wins. Because the comparison is strict, a tie keeps
        // the earlier index. With no points, or none inside the box, the result is -1.
        double leastDist = 9999.0;
        for(int i = 0; i < routePoints.size(); ++i)
        {
            if ((boxTop >= routePoints.get(i).latitude) && (boxBot <= routePoints.get(i).latitude))
            {
                if ((boxLeft <= routePoints.get(i).longitude) && (boxRight >= routePoints.get(i).longitude))
                {
                    double dist = Math.hypot(Math.abs(routePoints.get(i).latitude - latitude), Math.abs(routePoints.get(i).longitude - longitude));
                    if (leastDist > dist)
                    {
                        leastDist = dist;
                        shortest = i;
                    }
                }
            }
        }

        return shortest;

    }

    /**
     * Returns the list's visible area in global coordinates, or null when none of it is visible.
     */
    public Rect getListRect()
    {
        Rect r;
        Point offset;

        r  = new Rect();
        offset = new Point();
        if (listView.getGlobalVisibleRect(r, offset)) {
            return r;
        }
        return null;
    }

    int getState()
    {
        return state;
    }

    void showRangeInfo(int startIndex, int endIndex)
    {
        // Starting values handed to computeSegmentStats, whose returned stats fill the dialog.
        TrackStats r = new TrackStats(0, 0.0,     99999.0,
                0.0,   0.0,  0.0,
                0.0,      0.0, 0.0,
                0.0,     0.0,  0.0,
                99999.0,   0.0, 0.0);
        // Both indices must lie in the list, and startIndex must be below endIndex. A single point
        // or a reversed range shows nothing.
        if ((startIndex >= 0)&&(startIndex < routePoints.size()) && (endIndex >= 0)&&(endIndex < routePoints.size())) {
            if (startIndex + 1 <= endIndex) {
                r = routeCalc.computeSegmentStats(routePoints, startIndex, endIndex, r);

                FragmentManager fragmentManager = activity.getFragmentManager();
                TrackInfoDialog infoDialog = new TrackInfoDialog();
                infoDialog.routeMode = true;
                infoDialog.altitude = r.altitude;
                infoDialog.maxAltitude = r.maxAltitude;
                infoDialog.minAltitude = r.minAltitude;
                infoDialog.distance = r.distance;
                infoDialog.accumulatedDistance = r.accumulatedDistance;
                infoDialog.duration = r.duration;
                infoDialog.surfaceDistance = r.surfaceDistance;
                infoDialog.accumulatedAscent = r.accumulatedAscent;
                infoDialog.accumulatedDescent = r.accumulatedDescent;
                infoDialog.averagePace = r.averagePace;
                infoDialog.averageSpeed = r.averageSpeed;
                infoDialog.maxSpeed = r.maxSpeed;
                infoDialog.climbSpeedPlus = r.climbSpeedPlus;
                infoDialog.climbSpeedMinus = r.climbSpeedMinus;
                infoDialog.title = "選択範囲の情報";
                infoDialog.weatherEnabled = true;
                infoDialog.setListener(activity.weatherButton);
                infoDialog.show(fragmentManager, "G");
            }
        }
    }

    /**
     * Builds a new adapter on every call and attaches it. With savedInstanceState, sorted comes
     * from changePoint and the checks from selected; without it, the checks are reset.
     */
    void setupList(Bundle savedInstanceState, boolean sorted)
    {
        // Highlighted row of the old adapter, kept only while it is below the point count, so it
        // may be -1. It stays 0 when there is no adapter yet or the row lies past the end.
        int extraAmber = 0;
        if (adapter != null)
        {
            if (adapter.highlightedIndex < routePoints.size())
                extraAmber = adapter.highlightedIndex;
        }
        listView = activity.findViewById(R.id.routePointManagerList);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);

        if (savedInstanceState != null) {
            adapter = new RoutePointEditorAdapter(activity, true);
        } else {
            adapter = new RoutePointEditorAdapter(activity, false);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                adapter.highlightedIndex = position;
                adapter.notifyDataSetChanged();
                selectPoint(position, false);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("debug", "long");
                routeController.onSelected(position);
                return true;
            }
        });

        // The adapter is given the shared list itself, not a copy.
        adapter.routePoints = routePoints;
        adapter.lastIndex = replaceIndex;
        adapter.showDistances = recorded;
        adapter.sorted = sorted;


        if (savedInstanceState != null) {
            adapter.sorted = savedInstanceState.getBoolean("changePoint");
            // Each saved 1 becomes a check. The restored list has the length of the saved one,
            // which may differ from the current points.
            adapter.checked.clear();
            ArrayList<Integer> selected;
            selected = new ArrayList<>();
            selected = savedInstanceState.getIntegerArrayList("selected");
            if (selected != null) {
                for (int i = 0; i < selected.size(); ++i) {
                    adapter.checked.add(selected.get(i) == 1);
                }
            }
        } else
            adapter.resetChecked();

        listView.setAdapter(adapter);

        adapter.computeCumulativeDistances();

        // For a list built without a bundle, the old highlighted row is carried over and scrolled
        // to if the new adapter has none (-1).
        if (savedInstanceState == null) {
            if (adapter.highlightedIndex == -1) {
                adapter.highlightedIndex = extraAmber;
                listView.setSelection(extraAmber);
            }
        }
    }

    /**
     * Leaves the point list: state 0, the list and bars hidden, the map widgets shown again as the
     * settings say, the saved map mode restored, and the edit markers cleared before the redraw.
     */
    void showDefaultView()
    {
        SettingsStore settings = SettingsStore.getInstance();
        state = 0;
        routeController.onRouteCancel();

        listView.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        menuBar.setVisibility(View.INVISIBLE);
        menuView.setVisibility(View.VISIBLE);
        altView.setEnableInfo(false);
        altView.invalidate();
        altView.forceLayout();
        // The info panel is only turned on here, when any of the three debug settings is set;
        // otherwise it is left as it is.
        if ((settings.debugLog)||(settings.verbose)||(settings.traceOn))
            activity.infoPanel.setPanelVisible(true);
        crossView.setVisible(settings.useHighRes);
        altView.setVisible(settings.useTextures);
        positionInfo.setVisible(settings.useShadows);
        zoomDownButton.setButtonsVisible(settings.warnOnLow);
        zoomUpButton.setButtonsVisible(settings.warnOnLow);
        gpsButton.setButtonVisible(settings.unitSystem != 2);
        targetButton.applyVisibility(settings.unitSystem != 2);
        historyButton.applyVisibility(settings.dynamicLoad);
        fullScreenButton.applyVisibility(true);
        plusButton.applyVisibility(settings.showStatus);
        routeController.onRouteStart();
        mapControl.setDistanceEnabled(true);
        mapControl.setZoomControlsEnabled(settings.showHints);
        // mapMode is still 0 if the point list was never opened.
        routeController.onModeChanged(mapMode);

        statusBar.setVisibility(View.VISIBLE);

        mapControl.clearMarkerOverlay();

        mapControl.redrawRouteOverlay();

        mapControl.redraw();
    }

    /**
     * -9999 is outside every latitude, so showNearestPoint skips the search and selects the first
     * point.
     */
    void showEditView()
    {
        showNearestPoint(-9999.0, -9999.0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Opens the point list (state 2). It reloads the points, resets the checks, hides the map
     * widgets and selects the point nearest (latitude, longitude) inside the box given by the four
     * map bounds, falling back to the first point.
     */
    void showNearestPoint(double latitude, double longitude, double mapTop, double mapLeft, double mapBottom, double mapRight)
    {
        SettingsStore settings = SettingsStore.getInstance();

        state = 2;
        routeController.onRouteCancel();

        // Refills routePoints in place, so the adapter and the points alias see the reloaded
        // track.
        app.superDemStore.loadEditTrack(routePoints);

        adapter.routePoints = routePoints;
        adapter.lastIndex = replaceIndex;
        adapter.showDistances = recorded;

        adapter.computeCumulativeDistances();
        // The checks are copied before resetChecked clears them, and only kept if their count
        // still matches the points. keepChecks is cleared, so only the first call after a restore
        // keeps them.
        ArrayList<Boolean> restoredChecks = (keepChecks && adapter.checked.size() == routePoints.size()) ? new ArrayList<>(adapter.checked) : null;
        keepChecks = false;
        adapter.resetChecked();

        // The current mode is kept before being forced to 0 below, so that showDefaultView can
        // restore it.
        mapMode = settings.getMode();
        menuBar.setTitle("");
        menuBar.setType(8);
        menuBar.setButtonText(0, true, "もどる");
        menuBar.setButtonText(1, true, "▼");
        menuBar.setButtonText(2, true, "▲");
        menuBar.setButtonText(3, false, "");
        menuBar.setButtonText(4, false, "");
        bottomBar.enableAllItems();
        bottomBar.setType(24);
        editor.setActive(true);
        crossView.setVisible(false);
        altView.setVisible(false);
        positionInfo.setVisible(false);
        featureInfo.setInfoVisible(false);
        zoomUpButton.setButtonsVisible(false);
        zoomDownButton.setButtonsVisible(false);
        gpsButton.setButtonVisible(false);
        targetButton.applyVisibility(false);
        historyButton.applyVisibility(false);
        fullScreenButton.applyVisibility(false);
        routeController.onRouteStart();
        plusButton.applyVisibility(false);
        mapControl.setDistanceEnabled(false);

        bottomBar.setVisibility(View.VISIBLE);
        menuBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        menuView.setVisibility(View.INVISIBLE);
        statusBar.setVisibility(View.INVISIBLE);
        altView.setEnableInfo(false);
        activity.infoPanel.setPanelVisible(false);
        bottomBar.setSectionColor(false);
        bottomBar.setMenuInfoText("長押しでメニュー表示");

        routeController.onModeChanged(0);
        mapControl.setBearing(0.0000);
        mapControl.clearPositionMarker();
        mapControl.setZoomControlsEnabled(true);


        // Markers are first drawn with the freshly cleared checks.
        app.mapControl.updateMarkers(routePoints,adapter.checked);
        app.mapControl.redrawRouteOverlay();
        if (routePoints.size() > 0)
        {
            // Coordinates outside the valid range skip the search.
            if ((latitude >= -90)&&(latitude <= 90)&&(longitude >= -180)&&(longitude <= 180))
            {
                int index = findNearestPoint(latitude, longitude, mapTop, mapLeft, mapBottom, mapRight);
                if (index != -1)
                {
                    selectPoint(index, false);
                    // Only a found point scrolls the list. For the fallback, the row comes from
                    // setupList's carried-over highlight.
                    selectRow(index);
                }
                else
                    selectPoint(0, false);
            }
            else
                selectPoint(0, false);
        }

        // setupList builds a new adapter with reset checks, which is why the restored checks are
        // written back afterwards and the markers redrawn with them.
        setupList(null, adapter.sorted);
        if (restoredChecks != null) {
            adapter.checked.clear();
            adapter.checked.addAll(restoredChecks);
        }
        app.mapControl.updateMarkers(routePoints,adapter.checked);
        app.mapControl.redrawRouteOverlay();
    }

    /**
     * Stores the values the constructor and setupList read back, with the checks as 1 or 0 under
     * selected. The points are then saved as the edit track.
     */
    void saveState(Bundle stateBundle)
    {
        ArrayList<Integer> selected;

        stateBundle.putInt("toggleSelect", toggleState);
        stateBundle.putInt("replace_index", replaceIndex);
        stateBundle.putBoolean("returnToRouteView", returnToRoute);
        stateBundle.putBoolean("recorded", recorded);
        stateBundle.putBoolean("changePoint", adapter.sorted);
        selected = new ArrayList<>();
        for(int i = 0; i < adapter.checked.size(); ++i) {
            selected.add(adapter.checked.get(i) ? 1 : 0);
        }
        stateBundle.putIntegerArrayList("selected", selected);
        adapter.refresh();
        app.superDemStore.saveEditTrack(routePoints);
    }

    /**
     * Copies the points flagged in selection from the route and its track replaceIndex through the
     * store, sets track replaceIndex invisible, then confirms with a dialog.
     */
    void showPartialCopyDone(ArrayList<Boolean> selection)
    {
        app.superDemStore.copyPartialTrack(replaceIndex, routePoints, selection);
        app.superDemStore.setTrackVisible(replaceIndex, false);
        new AlertDialog.Builder(activity, R.style.StandardAlertDialog).setTitle("部分コピー完了").setMessage("新しいルートとしてコピーしました。\n[ルート一覧]で確認してください。").setPositiveButton("OK", null).show();

    }

    /**
     * Recomputes the distances, clears every check and redraws both the list and the map markers
     * after the points have changed.
     */
    void refreshRoutes()
    {
        adapter.computeCumulativeDistances();
        adapter.resetChecked();
        notifyListChanged();

        app.mapControl.updateMarkers(routePoints,adapter.checked);
        app.mapControl.redrawRouteOverlay();
    }

    void notifyListChanged()
    {
        adapter.notifyDataSetChanged();
    }

    void selectCurrent()
    {
        // A highlight outside the list falls back to row 0. With no points at all, selectPoint
        // then ignores index 0.
        if ((adapter.highlightedIndex >= 0) && (adapter.highlightedIndex < routePoints.size()))
            selectRow(adapter.highlightedIndex);
        else {
            adapter.highlightedIndex = 0;
            selectRow(0);
        }
        selectPoint(adapter.highlightedIndex, false);
    }

    void setController(RouteController controller)
    {
        routeController = controller;
    }

    /**
     * Replaces any pending timer, so repeated selections within 500 ms push the refresh back. The
     * task cancels its timer on its first run, so despite the 500 ms period only one refresh
     * happens.
     */
    synchronized void startRefreshTimer() {

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        refreshTimer = new Timer();
        refreshTask = new RefreshTask();
        refreshTimer.schedule(refreshTask, 500, 500);
    }

}
