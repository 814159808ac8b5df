/*
 * Runs a segment-editing screen for one track. It loads the edit track's points into segments,
 * lists them through SegmentListAdapter, and switches the activity's widgets between the normal
 * map view (showListView, mode 0) and segment mode (enterSegmentMode, mode 2). Choosing a row
 * moves the TrackDrawer panel to that point and starts a 500 ms timer that refreshes the list once
 * on the main thread. The constructor leaves trackPanel null, so setPanel must run before any call
 * or list tap that reaches the panel. saveState and the constructor carry the selection flags,
 * anchor index and checks through a Bundle.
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

public class TrackSegmentManager {
    /**
     * Null until setPanel; showSegment, showListView, enterSegmentMode and the long-press listener
     * all call into it.
     */
    private TrackDrawer trackPanel = null;
    MapsActivity activity = null;
    MapControl mapControl = null;
    TrackStore trackData = null;
    IconProvider mapLayer = null;
    View rootView = null;
    private MapStateHolder panelController = null;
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
    private MenuBottomBar bottomMenu = null;
    private MenuBar menuBar = null;
    private Handler handler = null;
    private ListView segmentList = null;
    SegmentListAdapter segmentAdapter = null;
    /**
     * Becomes 2 when exactly two rows are checked, and is put back to 0 by updateSelectMenuLabel
     * otherwise; saved as "toggleSelect".
     */
    int selectMode = 0;
    boolean returnToTrack = false;
    /**
     * Track index handed to the track manager and to the adapter as anchorIndex; -1 until restored
     * from a Bundle.
     */
    int replaceIndex = -1;
    /**
     * The same list object is given to the adapter as tracks and to the map markers, so edits to
     * it show in both after a refresh.
     */
    ArrayList<TrackPoint> segments = new ArrayList<TrackPoint>();
    /**
     * Copied into the adapter's absoluteTimes flag whenever the adapter is set up.
     */
    boolean recorded = true;
    /**
     * 0 while the normal map view is shown, 2 in segment mode; read through getMode.
     */
    int mode = 0;
    /**
     * Captured from the settings on entering segment mode and handed back to trackPanel.onSelect
     * when leaving it.
     */
    private int savedMenuState = 0;
    /**
     * refreshTimer and refreshTask are read and replaced only while holding this object's monitor.
     */
    private Timer refreshTimer = null;
    private TrackSegmentManager.RefreshTimerTask refreshTask = null;

    /**
     * The widget references are copied from the activity, so the activity must create its widgets
     * before this constructor runs. The constructor then loads the edit track into segments,
     * restores saved flags and builds the list adapter.
     */
    public TrackSegmentManager(Bundle savedInstanceState, MapsActivity activity, MapControl mapControl,
                        TrackStore trackData, IconProvider iconProvider, SectionStore mapStyle, ProfileStore locationSource, MapStateHolder panelController) {

        this.activity = activity;
        this.mapControl = mapControl;
        this.trackData = trackData;
        this.mapLayer = iconProvider;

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
        this.bottomMenu = activity.menuBottomBar;
        this.menuBar = activity.menuBar;
        this.panelController = panelController;
        // A no-argument Handler binds to the calling thread's Looper, so construction must happen
        // on a thread that has one, normally the main thread.
        handler = new Handler();

        app = (SuperDemApplication) activity.getApplication();
        app.trackManager.loadEditTrack(segments);
        // Missing keys read as 0 or false, so on restore a Bundle without "recorded" sets recorded
        // to false.
        if (savedInstanceState != null) {
            selectMode = savedInstanceState.getInt("toggleSelect");
            replaceIndex = savedInstanceState.getInt("replace_index");
            returnToTrack = savedInstanceState.getBoolean("returnToTrackView");
            recorded = savedInstanceState.getBoolean("recorded");
        }
        setupList(savedInstanceState, false);
    }
    /**
     * Only scrolls and records the row; the highlight is redrawn on the adapter's next
     * notifyDataSetChanged.
     */
    void selectSegment(int index) {
        segmentList.setSelection(index);
        segmentAdapter.selectedRow = index;
    }

    /**
     * Any out-of-range index, including any index when segments is empty, is ignored; otherwise
     * the panel gets replaceIndex and the point's position, and a list refresh is queued.
     */
    void showSegment(int index, boolean recenter) {
        if (index < 0 || index >= segments.size()) {
            return;
        }
        trackPanel.onToggle(false);
        trackPanel.onUpdate(0, replaceIndex, index, segments.get(index).latitude, segments.get(index).longitude);
        this.scheduleRefresh();
    }


    /**
     * Example: with three rows checked and selectMode 2, it falls back to 0; with three checked
     * and selectMode 0, nothing changes.
     */
    void updateSelectMenuLabel() {
        TextView selectLabel = (TextView) bottomMenu.findViewById(R.id.menuBottomBarItem0);
        if (segmentAdapter.countChecked() == 2) {
            selectMode = 2;
            selectLabel.setText("２点間");
        } else if (selectMode == 2) {
            selectMode = 0;
            selectLabel.setText("全選択");
        }
    }


    /**
     * Normalises the box so that, after the swaps, lat1 and maxLat are the lower and upper
     * latitudes and minLon and lon1 the lower and upper longitudes. It then returns the index of
     * the in-box point nearest (lat, lon), or -1 if no point lies inside.
     */
    int findNearestSegment(double lat, double lon, double lat1, double lon1, double lat2, double lon2) {
        double maxLat;
        if (lat1 < lat2) {
            maxLat = lat2;
        } else {
            maxLat = lat1;
            lat1 = lat2;
        }

        double minLon;
        if (lon1 > lon2) {
            minLon = lon2;
        } else {
            minLon = lon1;
            lon1 = lon2;
        }

        int bestIdx = -1;
        // Any in-box point beats this start value; because the test is strict, the earlier index
        // wins a tie.
        double minDist = 9999.0;
        // lat1 now holds the smaller latitude, lon1 the larger longitude
        for (int i = 0; i < segments.size(); i++) {
            if (maxLat >= segments.get(i).latitude && lat1 <= segments.get(i).latitude && minLon <= segments.get(i).longitude && lon1 >= segments.get(i).longitude) {
                // Distance is taken in raw degrees, with longitude not scaled by latitude; for
                // example, a point at (35.5, 139.5) is hypot(0.1, 0.1) ≈ 0.141 from (35.4, 139.4).
                double dist = Math.hypot(Math.abs(segments.get(i).latitude - lat), Math.abs(segments.get(i).longitude - lon));

                if (minDist > dist) {
                    minDist = dist;
                    bestIdx = i;
                }
            }
        }

        return bestIdx;
    }
    /**
     * Returns null when the list has no area visible on screen, so callers must check for it; the
     * offset filled in by the call is discarded.
     */
    public Rect getVisibleRect() {
        Rect rect = new Rect();
        Point globalOffset = new Point();
        if (segmentList.getGlobalVisibleRect(rect, globalOffset)) {
            return rect;
        } else {
            return null;
        }
    }
    int getMode() {
        return this.mode;
    }
    /**
     * Runs only when 0 ≤ startIndex < endIndex < size: with 10 points, (3, 4) opens the dialog and
     * (3, 3) does nothing.
     */
    void showSelectionInfo(int startIndex, int endIndex) {
        TrackStats segParams = new TrackStats(0L,0.0,99999.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,99999.0,0.0,0.0);
        if ((startIndex >= 0) && (startIndex < this.segments.size()) && (endIndex >= 0) && ((endIndex < this.segments.size())) && (startIndex + 1 <= endIndex)) {
            // The statistics are computed over segments between the two indexes and copied field
            // by field into the dialog.
            segParams = app.trackManager.computeSegmentStats(this.segments,startIndex,endIndex,segParams);
            FragmentManager fm = activity.getFragmentManager();
            TrackInfoDialog dialog = new TrackInfoDialog();
            dialog.routeMode = false;
            dialog.altitude = segParams.altitude;
            dialog.maxAltitude = segParams.maxAltitude;
            dialog.minAltitude = segParams.minAltitude;
            dialog.distance = segParams.distance;
            dialog.accumulatedDistance = segParams.accumulatedDistance;
            dialog.duration = segParams.duration;
            dialog.surfaceDistance = segParams.surfaceDistance;
            dialog.accumulatedAscent = segParams.accumulatedAscent;
            dialog.accumulatedDescent = segParams.accumulatedDescent;
            dialog.averagePace = segParams.averagePace;
            dialog.averageSpeed = segParams.averageSpeed;
            dialog.maxSpeed = segParams.maxSpeed;
            dialog.climbSpeedPlus = segParams.climbSpeedPlus;
            dialog.climbSpeedMinus = segParams.climbSpeedMinus;
            dialog.title = "選択範囲の情報";
            dialog.weatherEnabled = true;
            dialog.setListener(activity.weatherButton);
            dialog.show(fm,"G");
        }
    }
    /**
     * Builds a fresh adapter on each call. With a Bundle, it restores numbering, the enabled flag
     * and the check flags from it; without one, it clears the checks and renumbers. Either way it
     * recomputes distances after attaching the adapter.
     */
    void setupList(Bundle savedInstanceState, boolean changeSegments) {
        int selected = 0;
        // Reads the old adapter's row before it is replaced, so a row chosen on it survives the
        // rebuild; a row at or past the end falls back to 0.
        if ((segmentAdapter != null) && (segmentAdapter.selectedRow < segments.size())) {
            selected = segmentAdapter.selectedRow;
        }
        segmentList = (ListView) activity.findViewById(R.id.trackSegManagerList);
        segmentList.setFastScrollEnabled(true);
        segmentList.setFastScrollAlwaysVisible(true);

        segmentAdapter = new SegmentListAdapter(activity,savedInstanceState != null);
        segmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the field at tap time, so taps reach whichever adapter setupList built
                // last.
                SegmentListAdapter adapter = segmentAdapter;
                adapter.selectedRow = position;
                // Redraws at once so the highlight moves without waiting for the queued refresh.
                adapter.notifyDataSetChanged();
                showSegment(position,false);
            }
        });
        segmentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("debug","long");
                // Returning true consumes the long press, so the row's tap does not fire too.
                trackPanel.onIndexChanged(position);
                return true;
            }
        });

        segmentAdapter.tracks = segments;
        segmentAdapter.anchorIndex = replaceIndex;
        segmentAdapter.absoluteTimes = this.recorded;
        segmentAdapter.enabled = changeSegments;
        if (savedInstanceState != null) {
            segmentAdapter.segmentNumbers = savedInstanceState.getIntegerArrayList("segment");
            if (segmentAdapter.segmentNumbers == null) {
                segmentAdapter.segmentNumbers = new ArrayList<Integer>();
            }
            // A restored value overrides the changeSegments argument.
            segmentAdapter.enabled = savedInstanceState.getBoolean("changeSeg");
            segmentAdapter.checked.clear();
            ArrayList<Integer> selected2 = new ArrayList<Integer>();
            selected2 = savedInstanceState.getIntegerArrayList("selected");
            if (selected2 != null) {
                for (int i = 0; i < selected2.size(); i++) {
                    // saveState stores each check as 1 or 0; this turns them back into booleans in
                    // row order.
                    segmentAdapter.checked.add(selected2.get(i) == 1);
                }
            }

        } else {
            segmentAdapter.clearChecks();
            segmentAdapter.rebuildSegmentNumbers();
        }
        segmentList.setAdapter(segmentAdapter);

        segmentAdapter.computeDistances();
        if (savedInstanceState == null) {
            // The earlier row is adopted only when the new adapter reports no selection (-1).
            if (segmentAdapter.selectedRow == -1) {
                segmentAdapter.selectedRow = selected;
                segmentList.setSelection(selected);
            }
        }
    }
    /**
     * Leaves segment mode: it hides the segment list and menus, shows the main menu, and sets each
     * map widget's visibility from SettingsStore flags. It then restores the saved panel menu
     * state and redraws the map layers and the edited track.
     */
    void showListView() {
        SettingsStore settings = SettingsStore.getInstance();
        mode = 0;
        trackPanel.onCancel();
        segmentList.setVisibility(View.INVISIBLE);
        bottomMenu.setVisibility(View.INVISIBLE);
        menuBar.setVisibility(View.INVISIBLE);
        menuView.setVisibility(View.VISIBLE);
        altView.setEnableInfo(false);
        altView.invalidate();
        altView.forceLayout();
        // When none of these flags is set, the info panel keeps the hidden state enterSegmentMode
        // gave it.
        if (settings.debugLog || settings.verbose || settings.traceOn) {
            activity.infoPanel.setPanelVisible(true);
        }
        this.crossView.setVisible(settings.useHighRes);
        this.altView.setVisible(settings.useTextures);
        this.positionInfo.setVisible(settings.useShadows);
        this.zoomDownButton.setButtonsVisible(settings.warnOnLow);
        this.zoomUpButton.setButtonsVisible(settings.warnOnLow);
        this.gpsButton.setButtonVisible(settings.unitSystem != 2);
        this.targetButton.applyVisibility(settings.unitSystem !=2);
        this.historyButton.applyVisibility(settings.dynamicLoad);
        this.fullScreenButton.applyVisibility(true);
        this.plusButton.applyVisibility(settings.showStatus);
        trackPanel.onClose();

        // The distance line was turned off in segment mode.
        mapControl.setDistanceEnabled(true);
        // Stays 0 if segment mode was never entered.
        trackPanel.onSelect(this.savedMenuState);
        mapControl.setZoomControlsEnabled(settings.showHints);
        statusBar.setVisibility(View.VISIBLE);
        mapControl.refreshLayers();
        mapControl.refreshTracksAt(replaceIndex);
        mapControl.redraw();
    }
    /**
     * -9999 fails the latitude range check in enterSegmentMode, so the first point is shown
     * without searching the box.
     */
    void showDefaultView() {
        enterSegmentMode(-9999,-9999.0,0.0,0.0,0.0,0.0);
    }
    /**
     * Reloads the edit track, resets the adapter, and switches the bars to their segment-mode
     * layouts, hiding the map widgets. It then moves to the point nearest (lat, lon) inside the
     * box from (lat1, lon1) to (lat2, lon2), or to point 0 if none qualifies.
     */
    void enterSegmentMode(double lat, double lon, double lat1, double lon1, double lat2, double lon2) {
        SettingsStore settings = SettingsStore.getInstance();
        mode = 2;
        trackPanel.onCancel();
        app.trackManager.loadEditTrack(segments);
        segmentAdapter.tracks = segments;
        segmentAdapter.anchorIndex = replaceIndex;
        segmentAdapter.absoluteTimes = recorded;
        segmentAdapter.computeDistances();
        segmentAdapter.clearChecks();
        segmentAdapter.rebuildSegmentNumbers();

        // Captured here so showListView can pass it back to trackPanel.onSelect.
        this.savedMenuState = settings.getMode();

        menuBar.setTitle("");
        menuBar.setType(3);
        menuBar.setButtonText(0, true, "もどる");
        menuBar.setButtonText(1, true, "▼");
        menuBar.setButtonText(2, true, "▲");
        menuBar.setButtonText(3,false,"");
        menuBar.setButtonText(4,false,"");

        bottomMenu.enableAllItems();
        bottomMenu.setType(16);

        panelController.setActive(true);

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
        trackPanel.onClose();
        plusButton.applyVisibility(false);

        mapControl.setDistanceEnabled(false);

        bottomMenu.setVisibility(View.VISIBLE);
        menuBar.setVisibility(View.VISIBLE);
        segmentList.setVisibility(View.VISIBLE);
        menuView.setVisibility(View.INVISIBLE);
        statusBar.setVisibility(View.INVISIBLE);
        altView.setEnableInfo(false);
        activity.infoPanel.setPanelVisible(false);


        bottomMenu.setSectionColor(false);
        bottomMenu.setMenuInfoText("長押しでメニュー表示");
        trackPanel.onSelect(0);
        mapControl.setBearing(0.0);
        mapControl.clearPositionMarker();
        mapControl.setZoomControlsEnabled(true);
        // The overlay shares the adapter's check flags. It is handed them again after setupList
        // builds the new adapter, so checks made in the list show on the map.
        app.mapControl.updateMarkers(segments,segmentAdapter.checked);
        app.mapControl.refreshTracksAt(replaceIndex);

        if (segments.size() > 0) {
            // Out-of-range coordinates, such as the -9999 sent by showDefaultView, skip the search
            // and show point 0.
            if ((lat >= -90.0) && (lat <= 90.0) && (lon >= -180.0) && (lon <= 180.0)) {
                int where = findNearestSegment(lat,lon,lat1,lon1,lat2,lon2);
                if (where != -1) {
                    // The row is chosen on the current adapter; setupList below reads it before
                    // building the new one, so the choice carries over.
                    showSegment(where,false);
                    selectSegment(where);
                } else {
                    showSegment(0,false);
                }
            } else {
                showSegment(0,false);
            }
        }

        // Passing null takes the fresh path, so the checks are cleared again while the enabled
        // flag and the chosen row are kept.
        setupList(null, segmentAdapter.enabled);
        app.mapControl.updateMarkers(segments,segmentAdapter.checked);
    }
    /**
     * The keys match what the constructor and setupList read back. Checks are stored as 1 or 0
     * integers; the adapter's preferences and the edit track are also persisted here.
     */
    void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("toggleSelect", selectMode);
        savedInstanceState.putInt("replace_index", replaceIndex);
        savedInstanceState.putBoolean("returnToTrackView", returnToTrack);
        savedInstanceState.putBoolean("recorded", recorded);
        savedInstanceState.putBoolean("changeSeg", segmentAdapter.enabled);
        ArrayList<Integer> selected2 = new ArrayList<Integer>();
        for (int i = 0; i < segmentAdapter.checked.size(); i++) {
            selected2.add(segmentAdapter.checked.get(i) ? 1 : 0);
        }
        savedInstanceState.putIntegerArrayList("selected", selected2);
        segmentAdapter.savePreferences();
        app.trackManager.saveEditTrack(segments);
    }
    /**
     * maskCopy and segments go to the track manager together, so the mask is expected to line up
     * with the points by index; the source track at replaceIndex is then hidden.
     */
    void copySegments(ArrayList<Boolean> maskCopy) {
        app.trackManager.copyPartialTrack(this.replaceIndex, this.segments, maskCopy);
        app.trackManager.setTrackVisible(this.replaceIndex,false);
        // Show confirmation
        (new AlertDialog.Builder(activity,R.style.StandardAlertDialog)).setTitle("部分コピー完了").
            setMessage("新しいトラックとしてコピーしました。\n[トラック一覧]で確認してください。").
            setPositiveButton("OK",null).
            show();
    }
    /**
     * Used after segments change: it clears the checks before the markers are updated, so the map
     * gets the fresh all-clear flags rather than the old ones.
     */
    void refreshAll() {
        segmentAdapter.computeDistances();
        segmentAdapter.clearChecks();
        segmentAdapter.rebuildSegmentNumbers();
        refreshAdapter();
        app.mapControl.updateMarkers(segments,segmentAdapter.checked);
        app.mapControl.refreshTracksAt(replaceIndex);
    }
    void refreshAdapter() {
        segmentAdapter.notifyDataSetChanged();
    }
    /**
     * A row that is -1 or past the end, for instance after the list shrank, falls back to 0; with
     * no points, showSegment then does nothing.
     */
    void restoreSelection() {
        if ((segmentAdapter.selectedRow >= 0) && (segmentAdapter.selectedRow < segments.size())) {
            selectSegment(segmentAdapter.selectedRow);
        } else {
            segmentAdapter.selectedRow = 0;
            selectSegment(0);
        }
        showSegment(segmentAdapter.selectedRow, false);
    }
    void setPanel(TrackDrawer panel) {
        trackPanel = panel;
    }

    /**
     * Debounces refreshes: each call cancels any pending timer and starts a new one, so taps at 0
     * ms and 300 ms give a single refresh at about 800 ms.
     */
    synchronized void scheduleRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTimer = new Timer();
        refreshTask = new RefreshTimerTask();
        // The period is 500 ms, but the task cancels its own timer on its first run, so in
        // practice it fires only once.
        refreshTimer.schedule(refreshTask,500,500);
    }
    /**
     * Runs on the Timer's thread. It cancels the timer only if it is still the current task, so a
     * task that was already running cannot cancel a newer timer. The adapter notification is
     * posted to the main looper because list adapters must be changed on the UI thread.
     */
    class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (TrackSegmentManager.this) {
                if (refreshTimer != null && refreshTask == this) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
            new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (segmentAdapter != null) {
                            segmentAdapter.notifyDataSetChanged();
                        }
                    }
                }
            );
        }
    }
}
