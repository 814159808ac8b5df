/*
 * Drives the map screen and the route, point-list and folder screens under Robolectric to check
 * making, editing, converting, exporting and organising routes, points and folders. The helpers
 * act as a user does: tapMenuRow opens a menu-bar dialog fragment tagged "G" and clicks a row,
 * pick clicks an item of the latest AlertDialog, and answer presses a dialog button. Robolectric
 * only records the screens an activity starts, so a test builds them itself from the recorded
 * intent and feeds their results back with receiveResult. idle drains the main looper after each
 * action, and waitFor polls while workers on other threads finish. freshState resets the
 * process-wide dialog flags, SettingsStore and FileProvider's cache before each test.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.MapJobsTest.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Routes, waypoints and folders from the map screen and its list screens. */
@RunWith(RobolectricTestRunner.class)
public class RouteWaypointJobsTest {

    @Before
    public void freshState() throws Exception {
        // Both showing flags are static, so they are set back to false; each test then starts with
        // no dialog counted as showing.
        ChoiceDialog.sDialogShowing.set(false);
        MapMenuDialog.isShowing.set(false);
        // The settings object lives as long as the process: a new process starts from its defaults.
        SettingsStore settings = SettingsStore.getInstance();
        // A second SettingsStore is made through the private no-argument constructor only as a
        // source of default values.
        java.lang.reflect.Constructor<SettingsStore> make = SettingsStore.class.getDeclaredConstructor();
        make.setAccessible(true);
        SettingsStore defaults = make.newInstance();
        for (java.lang.reflect.Field f : SettingsStore.class.getDeclaredFields()) {
            // Static fields are skipped: setting them through either object would change state of
            // the whole class, not just of the shared instance.
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            // Each instance field of the shared object gets the default's value, so every setting
            // an earlier test changed is undone.
            f.set(settings, f.get(defaults));
        }
        // load then applies this test's stored preferences over the defaults.
        settings.load();
        // FileProvider keeps the roots of the first test's data folder; each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, reached by reflection and read with get(null).
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Opens a menu of the map's menu bar and taps the row with the given id. */
    static void tapMenuRow(MapsActivity maps, int menuButton, int row) {
        maps.findViewById(menuButton).performClick();
        // idle lets the fragment attach before findFragmentByTag looks it up.
        idle();
        DialogFragment menu = (DialogFragment) maps.getFragmentManager().findFragmentByTag("G");
        menu.getView().findViewById(row).performClick();
        idle();
    }

    /** Runs main-looper work until the condition holds; the DEM and export workers run on their own threads. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        // At most 1000 rounds of idle plus a 10 ms sleep, about 10 s of waiting, before the final
        // check fails with "timed out".
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so the test fails instead of going on
                // with a half-done worker.
                throw new AssertionError(e);
            }
        }
        // A last idle runs what the finished worker posted to the main looper before the condition
        // is read.
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static void moveMap(MapsActivity maps, double lat, double lon) {
        // The zoom is fixed at 15; the editor adds points at the camera target, so this sets where
        // the next point goes.
        maps.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15f));
        idle();
    }

    static void tapBottom(MapsActivity maps, int item) {
        // The index picks one of the five bottom-bar item ids; an index outside 0 to 4 throws.
        int[] ids = {R.id.menuBottomBarItem0, R.id.menuBottomBarItem1, R.id.menuBottomBarItem2, R.id.menuBottomBarItem3, R.id.menuBottomBarItem4};
        maps.menuBottomBar.findViewById(ids[item]).performClick();
        idle();
    }

    /** A route of the given points (lat, lon pairs; heights 100, 102, ...), made as the map's route editor makes one. */
    static int addRoute(TrackStore store, String name, double... latLon) {
        ArrayList<TrackPoint> points = new ArrayList<>();
        // i steps by two, so the heights are 100 + i: 100, 102, 104, and the names p0, p1, p2 come
        // from i / 2. An odd-length array makes latLon[i + 1] throw.
        for (int i = 0; i < latLon.length; i += 2) {
            points.add(new TrackPoint(latLon[i], latLon[i + 1], 100.0 + i, -9999.0, -9999.0, 0L, -1, "p" + i / 2, "", "", -1, (byte) 0, ""));
        }
        // Type 1 is what a route carries (createRouteOnTheMap checks it); the return value is the
        // new route's index in the store.
        return store.createTrackFromPoints(points, name, 1, false);
    }

    /** Taps row n of the list dialog shown last (ChoiceDialog). */
    static void pick(int n) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // clickOnItem taps item n of the dialog's list.
        shadowOf(dialog).clickOnItem(n);
        idle();
    }

    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // A list with header views hands out a HeaderViewListAdapter; its wrapped adapter counts
        // data rows only, so position 0 is the first data row.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static List<String> titles(Activity screen, int listId, int titleId) {
        ListView list = screen.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(list).getCount(); i++) {
            // Each row view is built afresh with getView, so the titles follow the adapter's
            // current order, which is what the sort assertions compare.
            out.add(((TextView) rows(list).getView(i, null, list).findViewById(titleId)).getText().toString());
        }
        return out;
    }

    static void search(Activity screen, String text) {
        EditText edit = screen.findViewById(R.id.searchheaderEditText);
        edit.setText(text);
        // Only the key-down of Enter is sent; the search acts on it.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** GPS menu ルートの作成, two points added at the map centre, 完了 stores a new route. */
    @Test
    public void createRouteOnTheMap() {
        MapsActivity maps = start();
        // The count before, so the new route is found at this index once stored.
        int routes = maps.app.routeStore.tracks.size();
        // Menu row 8 starts the route editor on the map, which shows the bottom bar.
        tapMenuRow(maps, R.id.menuGPSButton, 8);
        assertEquals(View.VISIBLE, maps.menuBottomBar.getVisibility());
        moveMap(maps, 35.0, 139.0);
        tapBottom(maps, 1);
        moveMap(maps, 35.01, 139.01);
        tapBottom(maps, 1);
        // Each tap on bottom item 1 added one point at the camera target.
        assertEquals(2, maps.mapView.getPointCount());
        tapBottom(maps, 0);
        // Bottom item 0 finishes the route; it is stored off the main thread, hence waitFor.
        waitFor(() -> maps.app.routeStore.tracks.size() == routes + 1);
        Track route = maps.app.routeStore.tracks.get(routes);
        assertEquals(1, route.type);
        maps.app.routeStore.ensureLoaded(routes);   // the routes layer drew it, and drawing releases the points
        assertEquals(2, route.points.size());
        assertEquals(35.01, route.points.get(1).latitude, 1e-9);
        assertEquals(View.INVISIBLE, maps.menuBottomBar.getVisibility());
    }

    /** GPS menu ルートの一覧 opens the list; sort by name, search, and 表示 sends the route's start back to the map. */
    @Test
    public void routeListSortSearchAndShow() {
        MapsActivity maps = start();
        // Bravo is added first; Alpha's index is kept to check the result intent below.
        addRoute(maps.app.routeStore, "Bravo", 35.0, 139.0, 35.1, 139.1);
        int alpha = addRoute(maps.app.routeStore, "Alpha", 36.0, 140.0, 36.1, 140.1);
        tapMenuRow(maps, R.id.menuGPSButton, 9);
        // The map only records the intent; the route list is built from it.
        Intent open = shadowOf(maps).getNextStartedActivity();
        assertEquals(RouteViewActivity.class.getName(), open.getComponent().getClassName());
        RouteViewActivity list = Robolectric.buildActivity(RouteViewActivity.class, open).setup().get();
        idle();

        // menuBarItem1 opens the sort choices.
        list.findViewById(R.id.menubarRoute).findViewById(R.id.menuBarItem1).performClick();
        pick(1); // 名前
        assertEquals(Arrays.asList("Bravo", "Alpha"), titles(list, R.id.routeviewList, R.id.routeviewTitle));
        // "alp" matches "Alpha", so the search ignores case.
        search(list, "alp");
        assertEquals(Arrays.asList("Alpha"), titles(list, R.id.routeviewList, R.id.routeviewTitle));

        ListView rowsView = list.findViewById(R.id.routeviewList);
        // Row button 2 opens the row's action list.
        rows(rowsView).getView(0, null, rowsView).findViewById(R.id.routeviewItemButton2).performClick();
        pick(0); // 表示
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertTrue(result.getBooleanExtra("changepos", false));
        assertEquals(36.0, result.getDoubleExtra("lat", 0), 1e-9);
        // smartviewindex is Alpha's index in the store, not its row in the list; lat is its first
        // point, 36.0.
        assertEquals(alpha, result.getIntExtra("smartviewindex", -1));
        // The map gets the result as it would from the finished list, and moves there.
        shadowOf(maps).receiveResult(open, Activity.RESULT_OK, result);
        idle();
        assertEquals(36.0, maps.map.getCameraPosition().target.latitude, 1e-6);
    }

    /** Opens the route list from the GPS menu as the map does. */
    static RouteViewActivity openRouteList(MapsActivity maps) {
        tapMenuRow(maps, R.id.menuGPSButton, 9);
        // getNextStartedActivity takes the intent the map recorded for the list screen.
        RouteViewActivity list = Robolectric.buildActivity(RouteViewActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
        idle();
        return list;
    }

    /** The ⋯ button of list row n. */
    static void rowButton(Activity screen, int listId, int n, int buttonId) {
        ListView list = screen.findViewById(listId);
        // The button is clicked on a newly built row view, whose listeners the adapter set.
        rows(list).getView(n, null, list).findViewById(buttonId).performClick();
        idle();
    }

    static void longPress(ListView list, int n) {
        // The long-click listener is called directly, with no row view and with n as both position
        // and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, n, n);
        idle();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** グラフとデータ編集 > データ編集（グラフ） opens the point list; split at a point, delete the points after another, save. */
    @Test
    public void editRoutePointsSplitAndTrim() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        // Four points, rows 0 to 3 of the point list.
        int ridge = addRoute(store, "Ridge", 35.0, 139.0, 35.01, 139.01, 35.02, 139.02, 35.03, 139.03);
        RouteViewActivity list = openRouteList(maps);
        rowButton(list, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        pick(4); // グラフとデータ編集
        pick(1); // データ編集（グラフ）
        Intent edit = shadowOf(list).getNextStartedActivity();
        // replace_index tells the point list which stored route it edits.
        assertEquals(ridge, edit.getIntExtra("replace_index", -1));
        RoutePointViewActivity points = Robolectric.buildActivity(RoutePointViewActivity.class, edit).setup().get();
        idle();
        ListView rowsView = points.findViewById(R.id.pointviewList);
        assertEquals(4, rows(rowsView).getCount());

        longPress(rowsView, 1);
        // Splitting at row 1 keeps the original route hidden and adds two parts, so the store goes
        // from one route to three; the first part has points 0 and 1, so 2 points.
        pick(6); // 分割
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, store.tracks.size());
        assertEquals(2, store.tracks.get(1).pointCount);
        assertTrue(!store.tracks.get(ridge).visible);
        answer(AlertDialog.BUTTON_POSITIVE); // 分割完了

        longPress(rowsView, 2);
        pick(9); // 削除
        // Deleting the points after row 2 drops row 3, leaving 3 of 4 rows.
        pick(2); // このポイントよりも後
        assertEquals(3, rows(rowsView).getCount());
        // Back with unsaved changes asks whether to save.
        points.findViewById(R.id.menubarPoint).findViewById(R.id.menuBarBack).performClick();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE); // 保存
        assertTrue(points.isFinishing());
        // The result names the edited route by its index.
        assertEquals(ridge, shadowOf(points).getResultIntent().getIntExtra("index", -1));
        // ensureLoaded reads the points back from storage before they are counted.
        store.ensureLoaded(ridge);
        assertEquals(3, store.tracks.get(ridge).points.size());
    }

    /** A route point's この後にポイント追加 hands the route to the map editor; 追加 at the map centre and 完了 store it. */
    @Test
    public void insertRoutePointOnTheMap() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        // Two points; the new point will sit between them.
        int ridge = addRoute(store, "Ridge", 35.0, 139.0, 35.02, 139.02);
        RouteViewActivity list = openRouteList(maps);
        rowButton(list, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        pick(4);
        pick(1);
        Intent edit = shadowOf(list).getNextStartedActivity();
        RoutePointViewActivity points = Robolectric.buildActivity(RoutePointViewActivity.class, edit).setup().get();
        idle();
        longPress(points.findViewById(R.id.pointviewList), 0);
        pick(4); // この後にポイント追加
        // The point screen returns editmiddlepoint instead of opening the editor itself.
        Intent back = shadowOf(points).getResultIntent();
        assertTrue(back.getBooleanExtra("editmiddlepoint", false));
        // The route list passes the hand-off on to the map and finishes.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, back); // the route list hands it on to the map
        assertTrue(list.isFinishing());
        // The request is the list's own intent, the one the map started it with.
        shadowOf(maps).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
        // The bottom bar shows menu type 26 after the hand-off, checked before adding so a failed
        // hand-off fails here.
        assertEquals(26, maps.menuBottomBar.getMenuType());
        moveMap(maps, 35.01, 139.03);
        tapBottom(maps, 1); // 追加
        tapBottom(maps, 0); // 完了
        // The insert is stored off the main thread, so the route is loaded again on each poll.
        waitFor(() -> { store.ensureLoaded(ridge); return store.tracks.get(ridge).points.size() == 3; });
        // The new point at 139.03 sits at index 1, right after point 0.
        assertEquals(139.03, store.tracks.get(ridge).points.get(1).longitude, 1e-9);
    }

    /** The button over the map adds a point; もどる leaves the map's point editor without storing it. */
    @Test
    public void pointEditorOnTheMapIsLeftWithBack() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        int ridge = addRoute(store, "Ridge", 35.0, 139.0, 35.02, 139.02);
        // The same hand-off the point list sends, given straight to onScreenResult:
        // editmiddlepoint, returnType 1, the route index, point 0 and direction 0.
        maps.onScreenResult(new androidx.activity.result.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("editmiddlepoint", true)
                .putExtra("returnType", 1).putExtra("index", ridge).putExtra("point", 0).putExtra("direction", 0)));
        idle();
        moveMap(maps, 35.01, 139.03);
        int before = maps.mapView.getPointCount();
        // The append button over the map adds a point at once, without the bottom bar.
        maps.sectionButtons.findViewById(R.id.sectionbuttonsAppend).performClick(); // 追加 over the map
        assertEquals(before + 1, maps.mapView.getPointCount());
        // Back leaves the editor without storing what was added.
        maps.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        assertEquals(View.VISIBLE, maps.menuView.getVisibility());
        store.ensureLoaded(ridge);
        // The stored route still has its two points.
        assertEquals(2, store.tracks.get(ridge).points.size());
    }

    /** On the map: データ編集（地図） lists the route's points over the map; a point's ポイントへ変換する stores a waypoint there. */
    @Test
    public void routePointToWaypointOnTheMap() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        addRoute(store, "Ridge", 35.0, 139.0, 35.01, 139.01, 35.02, 139.02);
        RouteViewActivity list = openRouteList(maps);
        rowButton(list, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        pick(4); // グラフとデータ編集
        // Map editing finishes the list and hands the route to the map, which lists its points.
        pick(2); // データ編集（地図）
        assertTrue(list.isFinishing());
        shadowOf(maps).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
        ListView onMap = maps.findViewById(R.id.routePointManagerList);
        // The three points are listed over the map.
        assertEquals(3, onMap.getAdapter().getCount());
        longPress(onMap, 1);
        pick(2); // ポイントへ変換する
        // The positive answer confirms the conversion, which opens the property dialog under tag
        // "G".
        answer(AlertDialog.BUTTON_POSITIVE);
        AlertDialog props = (AlertDialog) ((DialogFragment) maps.getFragmentManager().findFragmentByTag("G")).getDialog();
        props.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The new waypoint is the last one in the store, at the route point's latitude.
        Waypoint made = store.waypoints.get(store.waypoints.size() - 1);
        assertEquals("ルートから変換", made.name);
        assertEquals(35.01, made.latitude, 1e-9);
    }

    /** The 道路 search: the Directions answer is decoded step by step; a failed or empty answer is null (the map then says so). */
    @Test
    public void directionsResponseParse() {
        MapsActivity maps = start();
        // One route whose single leg has two steps, each with an encoded polyline, and two
        // geocoder statuses of OK.
        String ok = "{\"geocoded_waypoints\":[{\"geocoder_status\":\"OK\"},{\"geocoder_status\":\"OK\"}],"
                + "\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}},"
                + "{\"polyline\":{\"points\":\"_t~fGfzxbW\"}}]}]}]}";
        List<LatLng> route = maps.mapView.parseDirections(ok);
        // The decoded steps give three points; the values below are those the parser must produce.
        assertEquals(3, route.size());
        assertEquals(38.5, route.get(0).latitude, 1e-9);
        assertEquals(-120.95, route.get(1).longitude, 1e-9);
        assertEquals(43.252, route.get(2).latitude, 1e-9);
        // replaceFirst changes only the first status, to ZERO_RESULTS, which is enough to give
        // null.
        assertEquals(null, maps.mapView.parseDirections(ok.replaceFirst("OK", "ZERO_RESULTS")));
        // The regex cuts from the first legs entry to the end and closes with "[]}", leaving valid
        // JSON with an empty routes array, which gives null.
        assertEquals(null, maps.mapView.parseDirections(ok.replaceFirst("\\[\\{\"legs.*", "[]}")));
        assertEquals(null, maps.mapView.parseDirections(""));
    }

    static String dialogTitle() {
        // The title of the latest AlertDialog shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** 変換 > トラックへ / ポイントへ make a track and waypoints; 標高データで書き換える asks first when offline. */
    @Test
    public void convertRoute() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        addRoute(store, "Ridge", 35.0, 139.0, 35.01, 139.01, 35.02, 139.02);
        RouteViewActivity list = openRouteList(maps);
        rowButton(list, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        pick(6); // 変換
        // Row 1 of the conversion choices turns the route into a track; the positive answer
        // confirms.
        pick(1); // トラックへ変換する
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, store.tracks.size());
        // The copy is a track (type 0), named with the conversion prefix, with the route's 3
        // points.
        assertEquals(0, store.tracks.get(1).type);
        assertEquals("(変換)Ridge", store.tracks.get(1).name);
        assertEquals(3, store.tracks.get(1).pointCount);
        // Closes the result dialog so the next row menu is the latest dialog.
        answer(AlertDialog.BUTTON_POSITIVE);

        int points = store.waypoints.size();
        rowButton(list, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        pick(6);
        pick(2); // ポイントへ変換する
        answer(AlertDialog.BUTTON_POSITIVE);
        // One waypoint per route point, 3 in all; each takes its point's name, so the third is p2
        // at 35.02.
        assertEquals(points + 3, store.waypoints.size());
        assertEquals("p2", store.waypoints.get(points + 2).name);
        assertEquals(35.02, store.waypoints.get(points + 2).latitude, 1e-9);
        answer(AlertDialog.BUTTON_POSITIVE);

        // Offline tiles on, so rewriting with elevation data first asks to confirm going online.
        maps.app.settings.showLabels = true;
        rowButton(list, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        pick(6);
        pick(0); // 標高データで書き換える
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("オフラインの確認", dialogTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The rewrite runs on a worker; its end shows a dialog with this title.
        waitFor(() -> "書き換え完了".equals(dialogTitle()));
        // showLabels is set back for the rest of the test.
        maps.app.settings.showLabels = false;
    }

    /** An app that takes ACTION_SEND of the type, so the share sheet opens. */
    static void shareTarget(String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "share.target";
        info.activityInfo.name = "share.target.Send";
        // The resolve info makes the package manager find an app for ACTION_SEND with this MIME
        // type.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    /** The file the last share sheet offers: its name and text. */
    static String[] shared(Activity screen) throws Exception {
        // The share wraps the ACTION_SEND intent in an ACTION_CHOOSER, which is the next recorded
        // start.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The sent intent is in EXTRA_INTENT and the file's URI in its EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        String name = uri.getLastPathSegment();
        // The search starts at the parent of the cache folder, the app's data folder, so a file
        // anywhere under it is found.
        File file = find(screen.getCacheDir().getParentFile(), name);
        assertNotNull(name, file);
        // The file's name and its whole text read as UTF-8.
        return new String[] {name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)};
    }

    /** The file under dir with that name (the share URI's file: FileProvider streams can't be closed on this JVM). */
    static File find(File dir, String name) {
        // listFiles gives null for a folder it can't list; that is taken as empty.
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            // Depth-first: a subfolder is searched before the next entry, and the first file of
            // that name wins.
            File hit = f.isDirectory() ? find(f, name) : f.getName().equals(name) ? f : null;
            if (hit != null) return hit;
        }
        return null;
    }

    /** All routes checked, 選択メニュー > 外部への出力 > GPX shares one file; one route's KML(ライン) shares a LineString. */
    @Test
    public void exportRoutes() throws Exception {
        MapsActivity maps = start();
        addRoute(maps.app.routeStore, "Bravo", 35.0, 139.0, 35.1, 139.1);
        addRoute(maps.app.routeStore, "Alpha", 36.0, 140.0, 36.1, 140.1);
        shareTarget("application/gpx");
        shareTarget("application/kml");
        RouteViewActivity list = openRouteList(maps);
        // Item 0 checks every route; item 1 opens the menu for checked routes.
        list.findViewById(R.id.menubottombarRoute).findViewById(R.id.menuBottomBarItem0).performClick(); // 全選択
        list.findViewById(R.id.menubottombarRoute).findViewById(R.id.menuBottomBarItem1).performClick(); // 選択メニュー
        idle();
        pick(3); // 外部への出力
        pick(0); // GPX
        // The GPX is written on a worker, so the chooser start is awaited.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        String[] gpx = shared(list);
        assertEquals("Alphaほか2個のルートデータ.gpx", gpx[0]);
        // One GPX holds both routes: Bravo's name and Alpha's second point are both in it.
        assertTrue(gpx[1].contains("<rte>") && gpx[1].contains("Bravo") && gpx[1].contains("lat=\"36.1"));

        rowButton(list, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        pick(5); // 外部への出力
        pick(2); // KML(ライン)
        // No wait before shared: the chooser must already be recorded when pick returns.
        String[] kml = shared(list);
        assertTrue(kml[0].endsWith(".kml"));
        assertTrue(kml[1].contains("<LineString>"));
    }

    /** A fix as FusedLocationService broadcasts it. */
    static void gpsFix(double lat, double lon, double alt) {
        // The same broadcast as a FusedLocationService fix, within the app's package.
        Intent fix = new Intent("UPDATE_LOCATION").setPackage("com.cyratix.superdem")
                .putExtra("message", "").putExtra("lat", lat).putExtra("lon", lon).putExtra("alt", alt)
                .putExtra("acc", 5.0).putExtra("vac", 5.0).putExtra("hasalt", true).putExtra("time", System.currentTimeMillis());
        // The app's receiver takes it on the main looper, so idle delivers it.
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(fix);
        idle();
    }

    /** GPS menu ポイントの記録 at the GPS fix opens the property dialog with the next number; OK stores the point. */
    @Test
    public void recordWaypoint() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        // Read before recording: the dialog has to propose this name.
        String first = store.nextWaypointName();
        gpsFix(35.5, 138.5, 1200.0);
        // Menu row 10 records a point at the fix and opens the property dialog under tag "G".
        tapMenuRow(maps, R.id.menuGPSButton, 10);
        WaypointPropertyDialog dialog = (WaypointPropertyDialog) maps.getFragmentManager().findFragmentByTag("G");
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertEquals(first, ((EditText) shown.findViewById(R.id.waypointprop_name_edit)).getText().toString());
        ((EditText) shown.findViewById(R.id.waypointprop_memo_edit)).setText("summit");
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Waypoint saved = store.waypoints.get(store.waypoints.size() - 1);
        assertEquals(first, saved.name);
        assertEquals("summit", saved.memo);
        assertEquals(35.5, saved.latitude, 1e-9);
        // Category 1 is the root points folder, the one tree.getName(1) names.
        assertEquals(1, saved.category);
        // Saving the proposed name moves the next proposal on.
        assertTrue(!first.equals(store.nextWaypointName()));
    }

    /** A point recorded under a numbered name of the user's own makes the next ポイントの記録 propose the name after it. */
    @Test
    public void recordWaypointsNumberedAfterTheNameGiven() {
        MapsActivity maps = start();
        gpsFix(35.5, 138.5, 1200.0);
        for (String name : new String[]{"Hut5", "Hut6"}) {
            tapMenuRow(maps, R.id.menuGPSButton, 10);
            AlertDialog shown = (AlertDialog) ((WaypointPropertyDialog) maps.getFragmentManager().findFragmentByTag("G")).getDialog();
            EditText edit = shown.findViewById(R.id.waypointprop_name_edit);
            // The second round checks that the dialog proposes Hut6 after Hut5 was saved, before
            // the same name is typed.
            if (name.equals("Hut6")) assertEquals(name, edit.getText().toString());
            edit.setText(name);
            shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Hut6 was saved last, so Hut7 is proposed next.
        assertEquals("Hut7", maps.app.routeStore.nextWaypointName());
    }

    /** The point dialog's icon list shows the last icons too (94 icons, 5 a row); a tap on the last one gives the point that icon. */
    @Test
    public void iconListShowsTheIconsOfTheLastPartRow() {
        MapsActivity maps = start();
        gpsFix(35.5, 138.5, 1200.0);
        tapMenuRow(maps, R.id.menuGPSButton, 10);
        AlertDialog shown = (AlertDialog) ((WaypointPropertyDialog) maps.getFragmentManager().findFragmentByTag("G")).getDialog();
        // The icon button opens the icon list, which takes over tag "G".
        shown.findViewById(R.id.waypointprop_icon_button).performClick();
        idle();
        ListView icons = ((IconListDialog) maps.getFragmentManager().findFragmentByTag("G")).getDialog().findViewById(R.id.iconlistview_list);
        // 94 icons at 5 a row make 18 full rows plus a last row of 4; getView of the last adapter
        // row builds that partial row.
        View lastRow = icons.getAdapter().getView(icons.getAdapter().getCount() - 1, null, icons);
        View last = lastRow.findViewById(2000010);
        assertNotNull("the last icon is listed", last);
        last.performClick();
        idle();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The saved point's icon is the view id of the tapped icon.
        assertEquals(2000010, maps.app.routeStore.waypoints.get(maps.app.routeStore.waypoints.size() - 1).icon);
    }

    static int addPoint(TrackStore store, String name, String reading, String memo, double lat, double lon, double alt) {
        // The true flag goes to addWaypoint with each new point, which is appended, so its index
        // is the last one.
        store.addWaypoint(new Waypoint(false, true, 1, name, reading, memo, lat, lon, alt, 0.0, System.currentTimeMillis(), 5.0, 5.0, 901001, false, "", null), true);
        return store.waypoints.size() - 1;
    }

    static WaypointViewActivity openPointList(MapsActivity maps) {
        // Menu row 11 starts the point list.
        tapMenuRow(maps, R.id.menuGPSButton, 11);
        Intent open = shadowOf(maps).getNextStartedActivity();
        assertEquals(WaypointViewActivity.class.getName(), open.getComponent().getClassName());
        WaypointViewActivity list = Robolectric.buildActivity(WaypointViewActivity.class, open).setup().get();
        idle();
        return list;
    }

    static List<String> pointTitles(WaypointViewActivity list) {
        return titles(list, R.id.waypointviewList, R.id.waypointviewTitle);
    }

    /** ポイントの一覧 sorted by name and by distance from the GPS fix, searched by reading, all checked and hidden. */
    @Test
    public void waypointListSortSearchSelect() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        addPoint(store, "Bravo", "", "hut", 35.0, 139.0, 10);
        addPoint(store, "Alpha", "あるふぁ", "", 36.0, 140.0, 30);
        addPoint(store, "Charlie", "", "", 35.01, 139.01, 20);
        // Menu row 0 turns GPS on, so the fix below becomes the current position.
        tapMenuRow(maps, R.id.menuGPSButton, 0); // GPS使用
        gpsFix(36.0, 140.0, 0.0);
        moveMap(maps, 35.0, 139.0); // the map looks elsewhere: the fix, not the map centre, orders the list
        WaypointViewActivity list = openPointList(maps);
        View menuBar = list.findViewById(R.id.menubarWaypoint);

        menuBar.findViewById(R.id.menuBarItem1).performClick();
        pick(1); // 名前
        // Name order as the list gives it: Charlie, Bravo, Alpha.
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), pointTitles(list));
        menuBar.findViewById(R.id.menuBarItem1).performClick();
        pick(5); // 現在位置からの距離
        // From the fix at 36, 140, Alpha is 0 away, Charlie at 35.01, 139.01 is nearer than Bravo
        // at 35, 139; the sort runs on a thread, hence waitFor.
        waitFor(() -> pointTitles(list).equals(Arrays.asList("Alpha", "Charlie", "Bravo")));

        // Alpha is found by its reading, not its name.
        search(list, "あるふぁ");
        assertEquals(Arrays.asList("Alpha"), pointTitles(list));
        list.findViewById(R.id.searchheaderClear).performClick();
        waitFor(() -> menuBar.findViewById(R.id.menubarprogressbar).getVisibility() != View.VISIBLE);   // sorted again on its own thread
        idle();

        View bottom = list.findViewById(R.id.menubottombarWaypoint);
        bottom.findViewById(R.id.menuBottomBarItem0).performClick(); // 全選択, which sorts the list again
        waitFor(() -> menuBar.findViewById(R.id.menubarprogressbar).getVisibility() != View.VISIBLE);   // taps wait for the sort
        bottom.findViewById(R.id.menuBottomBarItem1).performClick(); // 選択メニュー
        idle();
        // Item 2 of the menu for checked points sets them hidden, so every point ends invisible.
        pick(2); // 消すに設定
        for (Waypoint w : store.waypoints) assertTrue(!w.visible);
    }

    /** Checked points to GeoJSON and to GPX+ZIP with the photo at the small size; one point to GPX. */
    @Test
    public void exportWaypoints() throws Exception {
        // Photo access is granted so the photo can be read into the zip.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        File photo = new File(maps.getCacheDir(), "hut.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // A 1000 x 500 JPEG in the cache folder serves as the attached photo.
            android.graphics.Bitmap.createBitmap(1000, 500, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        addPoint(store, "Hut", "", "", 35.0, 139.0, 10);
        store.waypoints.get(0).attachments = new PhotoLink[] {new PhotoLink(photo.getAbsolutePath(), 0L)};
        addPoint(store, "Peak", "", "", 35.5, 139.5, 900);
        // A share target for each of the three export types.
        for (String type : new String[] {"application/geo+json", "application/zip", "application/gpx"}) shareTarget(type);
        WaypointViewActivity list = openPointList(maps);
        View bottom = list.findViewById(R.id.menubottombarWaypoint);
        bottom.findViewById(R.id.menuBottomBarItem0).performClick();

        bottom.findViewById(R.id.menuBottomBarItem1).performClick();
        idle();
        pick(3); // 外部への出力
        pick(2); // GeoJSON
        String[] json = shared(list);
        // The GeoJSON holds both points: Hut's name and Peak's longitude.
        assertEquals("Peakほか2個のポイントデータ.geojson", json[0]);
        assertTrue(json[1].contains("FeatureCollection") && json[1].contains("Hut") && json[1].contains("139.5"));

        bottom.findViewById(R.id.menuBottomBarItem1).performClick();
        idle();
        pick(3);
        pick(3); // GPX+ZIP（写真含む）
        // The size question comes from a worker, so its dialog is awaited.
        waitFor(() -> "写真のサイズを選択してください".equals(dialogTitle()));
        pick(2); // 小
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Uri zip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Peakほか2個のポイントデータ.zip", zip.getLastPathSegment());
        List<String> entries = new ArrayList<>();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(find(list.getCacheDir().getParentFile(), zip.getLastPathSegment()))) {
            z.stream().forEach(e -> entries.add(e.getName()));
            android.graphics.Bitmap small = android.graphics.BitmapFactory.decodeStream(z.getInputStream(z.getEntry("hut.jpg")));
            // Small size turns the 1000 px wide photo into one 640 px wide.
            assertEquals(640, small.getWidth());
        }
        assertTrue(entries.toString(), entries.contains("Peakほか2個のポイントデータ.gpx"));

        rowButton(list, R.id.waypointviewList, 0, R.id.waypointviewItemButton2);
        pick(7); // 外部への出力
        pick(0); // GPX
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        String[] gpx = shared(list);
        // The single-point GPX has a wpt and the file name, less .gpx, inside it.
        assertTrue(gpx[1].contains("<wpt") && gpx[1].contains(gpx[0].replace(".gpx", "")));
    }

    /** 目標ロック from the point menu takes up to 10 points, refuses the 11th, offers 解除 on a locked one and is saved. */
    @Test
    public void targetLockUpToTen() {
        MapsActivity maps = start();
        // Eleven points, 0.01° of latitude apart, rows 0 to 10.
        for (int i = 0; i < 11; i++) addPoint(maps.app.routeStore, "P" + i, "", "", 35.0 + i * 0.01, 139.0, 0);
        WaypointViewActivity list = openPointList(maps);
        for (int row = 0; row < 11; row++) {
            rowButton(list, R.id.waypointviewList, row, R.id.waypointviewItemButton2);
            pick(3); // 目標ロック
        }
        // The eleventh lock is refused, leaving 10 targets, and a dialog says so.
        assertEquals(10, maps.app.mapControl.targetLockManager.targets.size());
        assertEquals("目標ロック", dialogTitle());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("目標ロックは10個まで"));

        rowButton(list, R.id.waypointviewList, 0, R.id.waypointviewItemButton2);
        // On a locked point, item 3 of the row menu becomes the unlock entry.
        assertEquals("目標ロックを解除", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[3].toString());
        pick(3);
        // A new TargetLockManager reads the stored targets, so 9 shows the unlock was saved.
        assertEquals(9, new TargetLockManager(maps.app).targets.size());
    }

    static GPSFolderViewActivity openFolders(Activity from) {
        // The folder screen is built from the intent its caller recorded.
        Intent open = shadowOf(from).getNextStartedActivity();
        assertEquals(GPSFolderViewActivity.class.getName(), open.getComponent().getClassName());
        GPSFolderViewActivity folders = Robolectric.buildActivity(GPSFolderViewActivity.class, open).setup().get();
        idle();
        return folders;
    }

    /** Types into the input dialog shown last and presses OK. */
    static void typeAndOk(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** From the point list's folder button: create a folder, rename it, move a point into it, open it, delete it with its points. */
    @Test
    public void pointFolders() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        addPoint(store, "Hut", "", "", 35.0, 139.0, 0);
        WaypointViewActivity list = openPointList(maps);
        list.findViewById(R.id.gpsfoldersmallButton).performClick();
        GPSFolderViewActivity folders = openFolders(list);
        // Folder 1 is the root points folder.
        folders.showFolderActions(1);
        pick(1); // ここにフォルダ作成
        typeAndOk("Hills");
        int hills = store.tree.findId("Hills", 1);
        // New folders get ids of 101 or above.
        assertTrue(hills >= 101);
        folders.showFolderActions(hills);
        pick(4); // 名前変更
        typeAndOk("Peaks");
        assertEquals("Peaks", store.tree.getName(hills));

        rowButton(list, R.id.waypointviewList, 0, R.id.waypointviewItemButton2);
        // Moving a point opens a folder picker, built below.
        pick(9); // フォルダへ移動
        GPSFolderViewActivity target = openFolders(list);
        target.showFolderActions(hills);
        pick(0); // ここへ移動
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(hills, store.waypoints.get(0).category);
        // completedmoveitem is the row of the moved point, 0.
        assertEquals(0, shadowOf(target).getResultIntent().getIntExtra("completedmoveitem", -1));

        folders.showFolderActions(hills);
        pick(0); // フォルダ内を表示
        Intent chosen = shadowOf(folders).getResultIntent();
        // Showing the folder returns its id as selectedfolder.
        assertEquals(hills, chosen.getIntExtra("selectedfolder", -1));
        list.findViewById(R.id.gpsfoldersmallButton).performClick();
        GPSFolderViewActivity again = openFolders(list);
        again.showFolderActions(hills);
        pick(5); // 削除
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting the folder removes it and the one point moved into it.
        assertTrue(!store.tree.contains(hills));
        assertEquals(0, store.waypoints.size());
    }

    /** The edit button of the folder row captioned name. */
    static View folderEdit(GPSFolderViewActivity folders, String name) {
        View caption = MapJobsTest.find(folders.findViewById(R.id.folderviewRoot), name);
        assertNotNull(name, caption);
        // The caption's parent is the row; its last child is the edit button.
        android.view.ViewGroup row = (android.view.ViewGroup) caption.getParent();
        return row.getChildAt(row.getChildCount() - 1);
    }

    /** From the point list's folder button: フォルダを移動 on folder name, then target in the picker that opens. */
    static void moveFolder(WaypointViewActivity list, String name, String target) {
        list.findViewById(R.id.gpsfoldersmallButton).performClick();
        // peek leaves the intent recorded for openFolders, and it serves as the request for
        // receiveResult below.
        Intent sent = shadowOf(list).peekNextStartedActivity();
        GPSFolderViewActivity folders = openFolders(list);
        folderEdit(folders, name).performClick();
        idle();
        MapJobsTest.choose("フォルダを移動");
        // The folder screen's result makes the point list open a second folder screen, the picker.
        shadowOf(list).receiveResult(sent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        idle();
        // Tapping the target's edit button in the picker chooses where the folder goes.
        folderEdit(openFolders(list), target).performClick();
        idle();
    }

    /** フォルダを移動 puts a folder under its sibling, then back under ポイント. */
    @Test
    public void folderMovesUnderAnotherAndBack() {
        MapsActivity maps = start();
        FolderTree tree = maps.app.routeStore.tree;
        int hills = tree.addItem("Hills", 1).value, peaks = tree.addItem("Peaks", 1).value;
        WaypointViewActivity list = openPointList(maps);

        moveFolder(list, "Hills", "Peaks");
        assertEquals("フォルダの移動", dialogTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        // Hills now sits under Peaks.
        assertEquals(peaks, tree.items.get(hills).parent);

        // The root's own name is its caption in the picker.
        moveFolder(list, "Hills", tree.getName(1));
        assertEquals("フォルダの移動", dialogTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, tree.items.get(hills).parent);
    }

    /** Folder names: an empty name or one a sibling already has is refused, and nothing is added. */
    @Test
    public void folderNameRules() {
        MapsActivity maps = start();
        RouteViewActivity list = openRouteList(maps);
        list.findViewById(R.id.gpsfoldersmallButton).performClick();
        GPSFolderViewActivity folders = openFolders(list);
        // The count before: only the first Trips may be added.
        int before = maps.app.routeStore.tree.items.size();
        folders.showFolderActions(2);
        pick(1);
        typeAndOk("Trips");
        folders.showFolderActions(2);
        pick(1);
        // A second Trips under the same folder is refused.
        typeAndOk("Trips");
        assertEquals("名前の競合", dialogTitle());
        folders.showFolderActions(2);
        pick(1);
        // An empty name is refused too.
        typeAndOk("");
        assertEquals("空白の名前", dialogTitle());
        assertEquals(before + 1, maps.app.routeStore.tree.items.size());
    }

    /** 名前変更: the name a sibling folder has is refused and the folder keeps its own; its subfolder's name is free. */
    @Test
    public void folderRenameChecksTheSiblings() {
        MapsActivity maps = start();
        FolderTree tree = maps.app.routeStore.tree;
        int hills = tree.addItem("Hills", 1).value;
        tree.addItem("Peaks", 1);
        tree.addItem("Ridge", hills);
        WaypointViewActivity list = openPointList(maps);
        list.findViewById(R.id.gpsfoldersmallButton).performClick();
        GPSFolderViewActivity folders = openFolders(list);
        folders.showFolderActions(hills);
        pick(4); // 名前変更
        // Peaks is a sibling of Hills, so the rename is refused and Hills keeps its name.
        typeAndOk("Peaks");
        assertEquals("名前の競合", dialogTitle());
        assertEquals("Hills", tree.getName(hills));
        folders.showFolderActions(hills);
        pick(4);
        // Ridge lives under Hills, not beside it, so the rename goes through.
        typeAndOk("Ridge");
        assertEquals("Ridge", tree.getName(hills));
    }

    /** A points folder's 外部への出力 > GDB shares a Kashmir file; GPX+ZIP shares the folder table and the GPX. */
    @Test
    public void exportWholeFolder() throws Exception {
        MapsActivity maps = start();
        addPoint(maps.app.routeStore, "Hut", "", "", 35.0, 139.0, 1500);
        addPoint(maps.app.routeStore, "Peak", "", "", 35.5, 139.5, 2500);
        shareTarget("application/gdb");
        shareTarget("application/zip");
        WaypointViewActivity list = openPointList(maps);
        list.findViewById(R.id.gpsfoldersmallButton).performClick();
        GPSFolderViewActivity folders = openFolders(list);
        // The root's name also names the exported files.
        String name = maps.app.routeStore.tree.getName(1);

        folders.showFolderActions(1);
        pick(2); // 外部への出力
        pick(0); // GDB
        waitFor(() -> shadowOf(folders).peekNextStartedActivity() != null);
        String[] gdb = shared(folders);
        assertEquals(name + ".gdb", gdb[0]);
        // The GDB file starts with the header checked here.
        assertTrue(gdb[1].startsWith("KASHMIRGD2"));

        folders.showFolderActions(1);
        pick(2);
        pick(1); // GPX+ZIP
        waitFor(() -> shadowOf(folders).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(folders).getNextStartedActivity();
        Uri zip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> entries = new ArrayList<>();
        // This zip is searched for under the cache folder itself.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(find(folders.getCacheDir(), zip.getLastPathSegment()))) {
            z.stream().forEach(e -> entries.add(e.getName()));
        }
        assertTrue(entries.toString(), entries.contains(name + ".json") && entries.contains(name + ".gpx"));
    }

    /** One route checked by hand, then 全選択 and ルートの接続: each route's points are joined once and the name dialog opens. */
    @Test
    public void connectRoutesAfterSelectAll() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        addRoute(store, "Bravo", 35.0, 139.0, 35.1, 139.1);
        addRoute(store, "Alpha", 36.0, 140.0, 36.1, 140.1);
        RouteViewActivity list = openRouteList(maps);
        // Row 0 checked by hand, then all checked: Bravo has to be joined once, not twice.
        rowButton(list, R.id.routeviewList, 0, R.id.routeviewCheck);
        View bottom = list.findViewById(R.id.menubottombarRoute);
        bottom.findViewById(R.id.menuBottomBarItem0).performClick(); // 全選択
        bottom.findViewById(R.id.menuBottomBarItem1).performClick(); // 選択メニュー
        idle();
        pick(5); // ルートの接続
        pick(0); // 選択した順に接続
        assertEquals(3, store.tracks.size());
        store.ensureLoaded(2);
        // Two routes of 2 points each give 4 points.
        assertEquals(4, store.tracks.get(2).points.size());
        assertTrue(list.getFragmentManager().findFragmentByTag("G") instanceof TrackPropertyDialog);
    }

    /** プロパティ of a point with a photo, while photo access is not granted, and OK: the point keeps its photo. */
    @Test
    public void waypointPropertyKeepsThePhotoItDidNotShow() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        addPoint(store, "Hut", "", "", 35.0, 139.0, 10);
        // Only the path is attached; no file is written there.
        store.waypoints.get(0).attachments = new PhotoLink[] {new PhotoLink(new File(maps.getCacheDir(), "hut.jpg").getAbsolutePath(), 0L)};
        WaypointViewActivity list = openPointList(maps);
        rowButton(list, R.id.waypointviewList, 0, R.id.waypointviewItemButton2);
        pick(2); // プロパティ
        AlertDialog shown = (AlertDialog) ((WaypointPropertyDialog) list.getFragmentManager().findFragmentByTag("G")).getDialog();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(store.waypoints.get(0).attachments);
        // OK keeps the attachment though the dialog did not show the photo.
        assertEquals(1, store.waypoints.get(0).attachments.length);
    }

    /** The screen that started the activity, to rebuild it as a rotation does. */
    static <T extends Activity> org.robolectric.android.controller.ActivityController<T> controller(T screen) {
        // ReflectionHelpers reads the private controller field of the activity's shadow, the
        // ActivityController that built the screen.
        return org.robolectric.util.ReflectionHelpers.getField(shadowOf(screen), "controller");
    }

    /** 複数プロパティ with アイコン turned on, then a rotation: the rebuilt dialog still shows アイコン on. */
    @Test
    public void multiPropertyIconChoiceShownAfterRotation() {
        MapsActivity maps = start();
        addPoint(maps.app.routeStore, "Hut", "", "", 35.0, 139.0, 10);
        WaypointViewActivity list = openPointList(maps);
        View bottom = list.findViewById(R.id.menubottombarWaypoint);
        bottom.findViewById(R.id.menuBottomBarItem0).performClick(); // 全選択
        // Checking all sorts the list again; taps wait for that sort to end.
        waitFor(() -> list.findViewById(R.id.menubarWaypoint).findViewById(R.id.menubarprogressbar).getVisibility() != View.VISIBLE);
        bottom.findViewById(R.id.menuBottomBarItem1).performClick(); // 選択メニュー
        idle();
        pick(6); // 複数プロパティ
        ((DialogFragment) list.getFragmentManager().findFragmentByTag("G")).getDialog().findViewById(R.id.waypointmultipropIconRadioButton).performClick();
        org.robolectric.android.controller.ActivityController<WaypointViewActivity> screen = controller(list);
        // recreate rebuilds the screen as a rotation does, with the dialog fragment restored.
        screen.recreate();
        idle();
        android.widget.ImageView radio = ((DialogFragment) screen.get().getFragmentManager().findFragmentByTag("G")).getDialog().findViewById(R.id.waypointmultipropIconRadioImage);
        // getCreatedFromResId gives the drawable resource the image was set from.
        assertEquals(R.drawable.radio_on, shadowOf(radio.getDrawable()).getCreatedFromResId());
    }

    /** ポイントの記録, a rotation, then OK: the point keeps the proposed name and the next proposal goes on from it. */
    @Test
    public void recordWaypointAcrossARotation() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        String first = store.nextWaypointName();
        gpsFix(35.5, 138.5, 1200.0);
        tapMenuRow(maps, R.id.menuGPSButton, 10);
        org.robolectric.android.controller.ActivityController<MapsActivity> screen = controller(maps);
        screen.recreate();
        idle();
        // The dialog is looked up in the rebuilt screen, not the old one.
        AlertDialog shown = (AlertDialog) ((WaypointPropertyDialog) screen.get().getFragmentManager().findFragmentByTag("G")).getDialog();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(first, store.waypoints.get(store.waypoints.size() - 1).name);
        assertTrue(!first.equals(store.nextWaypointName()));
    }

    /** プロパティ of a point with a photo, a rotation, then OK: the point keeps its photo. */
    @Test
    public void waypointPropertyKeepsThePhotoAcrossARotation() {
        MapsActivity maps = start();
        TrackStore store = maps.app.routeStore;
        addPoint(store, "Hut", "", "", 35.0, 139.0, 10);
        store.waypoints.get(0).attachments = new PhotoLink[] {new PhotoLink(new File(maps.getCacheDir(), "hut.jpg").getAbsolutePath(), 0L)};
        WaypointViewActivity list = openPointList(maps);
        rowButton(list, R.id.waypointviewList, 0, R.id.waypointviewItemButton2);
        pick(2); // プロパティ
        org.robolectric.android.controller.ActivityController<WaypointViewActivity> screen = controller(list);
        screen.recreate();
        idle();
        AlertDialog shown = (AlertDialog) ((WaypointPropertyDialog) screen.get().getFragmentManager().findFragmentByTag("G")).getDialog();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(store.waypoints.get(0).attachments);
        assertEquals(1, store.waypoints.get(0).attachments.length);
    }

    /** GPX+ZIP of a folder named "2024/05", whose table cannot be written as a file: the progress closes and 出力失敗 shows. */
    @Test
    public void failedGpxZipClosesItsProgress() {
        MapsActivity maps = start();
        WaypointViewActivity list = openPointList(maps);
        list.findViewById(R.id.gpsfoldersmallButton).performClick();
        GPSFolderViewActivity folders = openFolders(list);
        folders.showFolderActions(1);
        pick(1); // ここにフォルダ作成
        // The slash in the name makes the folder table impossible to write as a file.
        typeAndOk("2024/05");
        folders.showFolderActions(maps.app.routeStore.tree.findId("2024/05", 1));
        pick(3); // 外部への出力
        pick(1); // GPX+ZIP
        // Tag "L" is the progress dialog; the wait ends once it is removed.
        waitFor(() -> folders.getFragmentManager().findFragmentByTag("L") == null);
        assertEquals("出力失敗", dialogTitle());
    }
}
