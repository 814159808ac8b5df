/*
 * Drives the map screen under Robolectric. Each test starts it at a place and adds a waypoint,
 * line, shape or download area. It then taps or long-presses a map position and follows the
 * dialogs that open, by their row labels, until the result shows in the stores. Each gesture or
 * click is followed by idling the main looper, because the dialogs and redraws are posted there.
 * rows, pick and yes always act on the alert dialog shown last, so each step must finish before
 * the next one reads it.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Taps and long presses on the map (through the map stand-in) open the menus of what was touched. */
@RunWith(RobolectricTestRunner.class)
public class MapGesturesJobsTest {

    /**
     * Both dialog-open flags are static and outlive a test. Resetting them keeps a flag set by an
     * earlier test from carrying into this one; the long-press test reads ChoiceDialog's flag.
     */
    @Before
    public void noDialogLeftOpen() {
        ChoiceDialog.sDialogShowing.set(false);
        MapMenuDialog.isShowing.set(false);
        // FileProvider keeps the roots it read first for the whole JVM; each test has its own data folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The map screen from the launcher, looking at lat, lon. */
    static MapsActivity startMaps(double lat, double lon) {
        // setup() runs create, start and resume, and the idle lets the posted start-up work finish
        // before the settings are changed.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup().get();
        idle();
        // One SettingsStore serves the whole test JVM: the layers are shown as the lists' 表示 leaves them, and no
        // navigation is left running from an earlier test.
        maps.settings.showAxes = maps.settings.showFrame = maps.settings.showSky = true;
        maps.settings.verbose = maps.settings.traceOn = maps.settings.debugLog = false;
        // Idling after the camera move lets the map's camera-change work run before a test adds or
        // taps anything.
        maps.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15f));
        idle();
        return maps;
    }

    /** A track (type 0) or route (1) of the given lat, lon pairs, drawn on the map. */
    static int addLine(MapsActivity maps, String name, int type, double... latLon) {
        // latLon must hold an even count, since each step reads a pair; an odd count throws. With
        // three pairs, i runs 0, 2, 4, giving points p0, p1, p2 at altitudes 100, 102, 104.
        ArrayList<TrackPoint> points = new ArrayList<>();
        for (int i = 0; i < latLon.length; i += 2) {
            points.add(new TrackPoint(latLon[i], latLon[i + 1], 100.0 + i, -9999.0, -9999.0, 0L, -1, "p" + i / 2, "", "", -1, (byte) 0, ""));
        }
        // The returned index is the line's place in routeStore.tracks, which the tests compare
        // with the selection or hand to the editors; refreshDisplay(true) then draws it.
        int index = maps.app.routeStore.createTrackFromPoints(points, name, type, false);
        maps.refreshDisplay(true);
        idle();
        return index;
    }

    static void tap(MapsActivity maps, double lat, double lon) {
        maps.map.tap(new LatLng(lat, lon));
        idle();
    }

    /**
     * Fails the test at once when no alert dialog has been shown, so the helpers below never work
     * on null.
     */
    static AlertDialog latest() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The rows of the list dialog shown last. */
    static String rows() {
        // The rows become one "[a, b]" string that the tests compare whole, so the order and count
        // of rows are checked too.
        return Arrays.toString(shadowOf(latest()).getItems());
    }

    /** Taps the row with this label in the list dialog shown last. */
    static void pick(String label) {
        CharSequence[] items = shadowOf(latest()).getItems();
        // indexOf compares with equals, so the label must match exactly, full-width spaces and "＞"
        // included. A missing label fails with the actual rows listed.
        int row = Arrays.asList(items).indexOf(label);
        assertTrue(label + " not in " + Arrays.toString(items), row >= 0);
        shadowOf(latest()).clickOnItem(row);
        idle();
    }

    static void yes() {
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void waypointTapShowsItsPopupWhoseMenuDeletesIt() {
        MapsActivity maps = startMaps(35.0, 139.0);
        Waypoint summit = new Waypoint(false, true, 0, "Summit", "", "", 35.005, 139.005, 1200.0, 0.0, 0L, 0.0, 0.0, 901001, false, "", null);
        maps.app.routeStore.addWaypoint(summit, true);
        // Places the icons after the waypoint is added, so its marker is on the map for the tap to
        // hit.
        maps.app.mapControl.updateIconPlacement();

        // A tap exactly on the waypoint opens its popup rather than a list; the popup's menu
        // button then opens the rows.
        tap(maps, 35.005, 139.005);
        assertTrue(maps.pointPopup.isShown());
        assertEquals("Summit", ((Button) maps.pointPopup.findViewById(R.id.smartmenutitle)).getText().toString());
        maps.pointPopup.findViewById(R.id.smartmenubutton).performClick();
        idle();
        assertEquals("[プロパティ, ここからの操作, ポイントナビ, NaviConへ送る, 外部への出力, 削除]", rows());
        pick("削除");
        assertEquals("Summit を完全に削除してよろしいですか？\nもとには戻せません", shadowOf(latest()).getMessage().toString());
        yes();

        assertTrue(maps.app.routeStore.waypoints.isEmpty());
        assertFalse(maps.pointPopup.isShown());
    }

    @Test
    public void trackLineTapExportsTheTrackAsGpx() throws Exception {
        MapsActivity maps = startMaps(35.0, 139.0);
        addLine(maps, "Ridge", 0, 35.0, 139.002, 35.004, 139.006);

        // 35.002, 139.004 is the midpoint of the line's only segment, from 35.0, 139.002 to
        // 35.004, 139.006. The tap lands on the line away from both points.
        tap(maps, 35.002, 139.004);
        assertEquals("[グラフとデータ編集　＞, 変換　＞, 外部への出力　＞, トラックナビ]", rows());
        pick("外部への出力　＞");
        pick("GPX形式 #推奨");

        // The export is named after the track; 35.004 is the second point's latitude.
        File gpx = new File(maps.getCacheDir(), "gpx/Ridge.gpx");
        assertTrue(gpx.exists());
        String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Ridge"));
        assertTrue(text.contains("35.004"));
    }

    @Test
    public void routeLineTapStartsRouteNavigationAfterTheTrialCheck() {
        MapsActivity maps = startMaps(35.0, 139.0);
        int route = addLine(maps, "Pass", 1, 35.0, 139.002, 35.004, 139.006);

        tap(maps, 35.002, 139.004);
        // A route's menu has one more row than a track's, 逆順のルート作成, and ends in ルートナビ.
        assertEquals("[グラフとデータ編集　＞, 変換　＞, 逆順のルート作成, 外部への出力　＞, ルートナビ]", rows());
        pick("ルートナビ");
        // A new install is in its trial: the licence check reminds of it, then lets the start through.
        assertEquals("試用期間中", shadowOf(latest()).getTitle().toString());
        yes();
        // begin and naviOptions belong to the navigation tests and complete the start that the
        // reminder let through.
        NavigationJobsTest.begin(NavigationJobsTest.naviOptions(maps, 2), false);

        // startMaps switched traceOn off, so finding it on shows that the navigation start set it,
        // while verbose and debugLog stay off.
        assertTrue(maps.settings.traceOn);
        assertFalse(maps.settings.verbose || maps.settings.debugLog);
        assertEquals(route, maps.app.mapControl.getSelectedRouteIndex());
    }

    @Test
    public void routePointTapDeletesThePoint() {
        MapsActivity maps = startMaps(35.0, 139.0);
        int route = addLine(maps, "Pass", 1, 35.0, 139.002, 35.003, 139.004, 35.006, 139.006);

        // The tap is on the middle point p1 itself, so the point's own menu opens instead of the
        // line's.
        tap(maps, 35.003, 139.004);
        assertEquals("[ポイントへ変換する, 削除]", rows());
        pick("削除");
        assertEquals("p1 を完全に削除してよろしいですか？\nもとには戻せません", shadowOf(latest()).getMessage().toString());
        yes();

        maps.app.routeStore.ensureLoaded(route);
        // With p1 gone the route keeps p0 and p2, so index 1 now holds p2.
        assertEquals(2, maps.app.routeStore.tracks.get(route).points.size());
        assertEquals("p2", maps.app.routeStore.tracks.get(route).points.get(1).name);
    }

    @Test
    public void pointTapInTheRouteEditorDeletesItFromTheEditedRoute() {
        MapsActivity maps = startMaps(35.0, 139.0);
        maps.settings.showSky = false;
        int route = addLine(maps, "Pass", 1, 35.0, 139.002, 35.003, 139.004, 35.006, 139.006);
        // The route list's データ編集（地図） hands the route to the map's route point editor.
        maps.onScreenResult(new ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("routepointmanager", true).putExtra("index", route).putExtra("returnToRouteView", false)));
        idle();
        assertEquals(3, maps.routePointEditor.routePoints.size());

        tap(maps, 35.003, 139.004);
        assertEquals("[ここからの操作, 表示する範囲, ポイントへ変換する, 分割, 削除]", rows());
        pick("削除");
        // このポイントのみ limits the deletion to the tapped point, leaving p0 and p2 in the editor.
        pick("このポイントのみ");

        assertEquals(2, maps.routePointEditor.routePoints.size());
        assertEquals("p2", maps.routePointEditor.routePoints.get(1).name);
    }

    @Test
    public void pointTapInTheTrackEditorSplitsTheTrackInTwo() {
        MapsActivity maps = startMaps(35.0, 139.0);
        int track = addLine(maps, "Ridge", 0, 35.0, 139.002, 35.003, 139.004, 35.006, 139.006);
        // The track list's データ編集（地図） hands the track to the map's segment editor.
        maps.onScreenResult(new ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("tracksegmanager", true).putExtra("index", track).putExtra("returnToTrackView", false)));
        idle();
        assertEquals(3, maps.trackEditor.segments.size());

        tap(maps, 35.003, 139.004);
        assertEquals("[表示する範囲, 分割, ポイントへ変換する, 削除]", rows());
        // Splitting three points at p1 gives two tracks of 2 points each, so p1 ends one half and
        // begins the other. The halves take indexes 1 and 2 after the original at 0, which is then
        // hidden.
        pick("分割");
        yes();

        TrackStore store = maps.app.routeStore;
        assertEquals(3, store.tracks.size());
        assertEquals("(分割001)Ridge", store.tracks.get(1).name);
        assertEquals("(分割002)Ridge", store.tracks.get(2).name);
        store.ensureLoaded(1);
        store.ensureLoaded(2);
        assertEquals(2, store.tracks.get(1).points.size());
        assertEquals(2, store.tracks.get(2).points.size());
        assertFalse(store.tracks.get(track).visible);
    }

    @Test
    public void longPressOnAShapeDeletesIt() throws Exception {
        MapsActivity maps = startMaps(35.0, 139.0);
        File file = new File(maps.getCacheDir(), "gate.geojson");
        // GeoJSON lists longitude first, so [139.004, 35.003] is the point at 35.003, 139.004 that
        // the second long press hits.
        Files.write(file.toPath(), ("{\"type\": \"FeatureCollection\", \"features\": [{\"type\": \"Feature\", "
                + "\"properties\": {\"name\": \"Gate\"}, \"geometry\": {\"type\": \"Point\", \"coordinates\": [139.004, 35.003]}}]}")
                .getBytes(StandardCharsets.UTF_8));
        RouteEditor shapes = maps.app.featureStore;
        // Returns 0 here and puts the single feature into the first collection.
        assertEquals(0, shapes.importFromUri(maps.app, Uri.fromFile(file), null, new boolean[] {false}));
        assertEquals(1, shapes.collections.get(0).features.size());

        // A long press more than 2 km from the shape touches nothing, so no choice dialog opens.
        maps.map.longPress(new LatLng(35.02, 139.02));
        idle();
        assertFalse(ChoiceDialog.sDialogShowing.get());

        maps.map.longPress(new LatLng(35.003, 139.004));
        idle();
        pick("図形の削除");
        assertEquals("図形の削除", shadowOf(latest()).getTitle().toString());
        yes();

        assertEquals(0, shapes.collections.get(0).features.size());
    }

    /** The view showing text that takes a click, under v. */
    static View clickable(View v, String text) {
        // Searches depth first. The view matches if it shows exactly this text and has a click
        // listener; otherwise each child of a ViewGroup is searched in order. The first match is
        // returned, or null when there is none.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void tapsOnAnAreaOfTheBulkDownloadSelectAndDropIt() {
        MapsActivity maps = startMaps(35.0, 139.0);
        // The menu opens as a DialogFragment tagged "G" whose rows are plain views, so the row is
        // found by its text in the dialog's view tree.
        maps.findViewById(R.id.menuToolButton).performClick();
        idle();
        DialogFragment menu = (DialogFragment) maps.getFragmentManager().findFragmentByTag("G");
        clickable(menu.getDialog().getWindow().getDecorView(), "地図の一括ダウンロード").performClick();
        idle();
        // The bulk download is gated: the trial reminder shows first, and OK enters area
        // selection, which is state 1.
        assertEquals("試用期間中", shadowOf(latest()).getTitle().toString());
        yes();
        TileDownloadManager download = maps.app.tileDownloadManager;
        assertEquals(1, download.getState());

        Marker area = maps.app.mapControl.overlayManager.markers.get(0);
        maps.map.tap(area.getPosition());
        idle();
        assertEquals(1, download.getSelectedCount());
        // Beside the marker but within its large icon: the map itself gets the tap and finds the area.
        Projection projection = maps.map.getProjection();
        Point beside = projection.toScreenLocation(area.getPosition());
        // 30 dp becomes pixels through the display density, moving the tap that far east of the
        // marker's screen point.
        beside.x += (int) (30 * maps.getResources().getDisplayMetrics().density);
        maps.map.tap(projection.fromScreenLocation(beside));
        idle();
        // The second tap finds the same area and toggles it off again, leaving none selected.
        assertEquals(0, download.getSelectedCount());
    }
}
