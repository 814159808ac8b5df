package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.idle;

import static com.cyratix.superdem.ToolsJobsTest.choose;
import static com.cyratix.superdem.ToolsJobsTest.open;
import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.ToolsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the main screen starts, registers or hands on: weather, the photo strip, paper export, web page, pickers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    @Before
    public void freshState() throws Exception {
        new RouteWaypointJobsTest().freshState();
        // read once, when the first local server of this JVM starts (the bulk download makes ~1500 requests)
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    /** The screen the activity started for a result, checked to be of the given class. */
    static Intent launched(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The weather button of the selection info on the map fetches the forecast into the hourly and daily panels. */
    @Test
    public void weatherButtonFillsTheForecastPanels() throws Exception {
        MapsActivity maps = start();
        ArrayList<TrackPoint> pts = new ArrayList<>();
        pts.add(new TrackPoint(35.0, 139.0, new Date(), 10.0));
        pts.add(new TrackPoint(35.01, 139.01, new Date(), 12.0));
        int track = maps.app.routeStore.createTrackFromPoints(pts, "Walk", 0, false);
        maps.showTrackList();
        shadowOf(maps).receiveResult(launched(maps, TrackViewActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("tracksegmanager", true).putExtra("index", track));
        idle();
        maps.trackEditor.showSelectionInfo(0, 1);
        idle();
        TrackInfoDialog info = (TrackInfoDialog) maps.getFragmentManager().findFragmentByTag("G");
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.sun.net.httpserver.HttpServer server = ToolsJobsTest.weatherServer(ToolsJobsTest.DAILY, asked);
        try {
            info.getDialog().findViewById(R.id.trackinfoview_weatherbutton).performClick();
            waitFor(() -> maps.weatherView.dailyView.getChildCount() == 1);
        } finally {
            server.stop(0);
        }
        assertTrue(asked.get(0).startsWith("/hourly?"));
        assertEquals(View.VISIBLE, maps.weatherView.getVisibility());
        assertEquals(View.VISIBLE, maps.weatherView.hourlyContainer.getVisibility());
        assertEquals(View.VISIBLE, maps.weatherView.dailyContainer.getVisibility());
        assertTrue(maps.weatherView.hourlyView.getChildCount() > 0);
    }

    /** A JPEG in the image store with its GPS position in EXIF. */
    static android.net.Uri photo(double lat, double lon, long time) throws Exception {
        android.net.Uri uri = ToolsJobsTest.photo(lat, lon, time);
        java.io.File f = ToolsJobsTest.FakeMediaStore.photos.get(ToolsJobsTest.FakeMediaStore.photos.size() - 1);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(f.getAbsolutePath());
        exif.setLatLong(lat, lon);
        exif.saveAttributes();
        return uri;
    }

    /** A tapped point shows its photos in the strip; 表示 and 関連づけをやめる act on them, a photo marker shows its photo. */
    @Test
    public void photoStripOfThePoint() throws Exception {
        MapsActivity maps = start();
        android.net.Uri uri = photo(35.3605, 138.7305, 1700000000000L);
        PhotoLink[] photos = {new PhotoLink(uri.toString(), 1700000000000L)};
        maps.app.routeStore.addWaypoint(new Waypoint(false, true, 1, "Hut", "", "", 35.36, 138.73, 800.0, 0.0, 0L, 0.0, 0.0, 901001, false, "", photos));
        int point = maps.app.routeStore.waypoints.size() - 1;

        assertTrue(maps.onMarkerTapped(new MarkerTag(3, point, 0, false)));
        assertEquals(View.VISIBLE, maps.photoView.container.getVisibility());
        assertEquals(1, maps.photoView.imageButtons.size());

        maps.photoView.imageButtons.get(0).performLongClick();
        choose("表示");
        assertEquals(View.VISIBLE, maps.photoPlayView.getVisibility());
        assertNotNull(maps.photoPlayView.bitmap);

        // a photo marker as 写真の位置を表示 puts it (the EXIF position is read through a file
        // descriptor, which Robolectric cannot seek): a tap shows its photo
        maps.photoPlayView.bitmap = null;
        maps.app.mapControl.photoMarkers.addMarker(maps.map, uri, new FileNames.ValueTriple(35.3605, 138.7305, -9999.0), new Date(), 0, -1.0);
        assertTrue(maps.onMarkerTapped(maps.app.mapControl.photoMarkers.markers.get(0).marker.getTag()));
        assertNotNull(maps.photoPlayView.bitmap);

        maps.photoView.imageButtons.get(0).performLongClick();
        choose("関連づけをやめる");
        ToolsJobsTest.button(ToolsJobsTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, maps.app.routeStore.waypoints.get(point).attachments.length);
    }

    /** The paper bar's 中心変更 moves the paper to the map centre; 選択完了 → 画像(JPEG) opens the image screen on the file; もどる ends the mode. */
    @Test
    public void paperBarExportsToTheImageScreen() throws Exception {
        MapsActivity maps = start();
        maps.printPdf();
        idle();
        PaperPropDialogFragment paper = (PaperPropDialogFragment) maps.getSupportFragmentManager().findFragmentByTag("G");
        ((AlertDialog) paper.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, maps.pdfManager.getMode());

        maps.app.mapControl.moveCamera(35.5, 138.5, false, false);
        idle();
        maps.menuBottomBar.findViewById(R.id.menuBottomBarItem1).performClick();
        assertEquals(35.5, maps.pdfManager.settings.center.latitude, 1e-6);

        maps.menuBottomBar.findViewById(R.id.menuBottomBarItem0).performClick();
        idle();
        choose("画像(JPEG)");
        waitFor(() -> shadowOf(maps).peekNextStartedActivityForResult() != null);
        Intent image = launched(maps, PDFImageViewActivity.class);
        assertTrue(new java.io.File(image.getStringExtra("filepath")).length() > 0);

        maps.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        assertEquals(0, maps.pdfManager.getMode());
    }

    /** The map source credit opens its page in WebViewActivity; the next point's button of a route navigation picks the point to pass next. */
    @Test
    public void creditLinkAndPassPointPicker() throws Exception {
        MapsActivity maps = NavigationJobsTest.startRouteNavigation(start());
        NavigationJobsTest.begin(NavigationJobsTest.naviOptions(maps, 2), false);
        maps.mapRenderer.logoButton.setLogoText("地理院タイル", "https://maps.gsi.go.jp/development/ichiran.html");
        maps.mapRenderer.logoButton.button.performClick();
        assertEquals("https://maps.gsi.go.jp/development/ichiran.html", launched(maps, WebViewActivity.class).getStringExtra("load"));

        RouteWaypointJobsTest.gpsFix(35.0, 139.0, 100.0);
        assertEquals("p1", NavigationJobsTest.text(maps, R.id.pass_value));
        maps.infoPanel.findViewById(R.id.pass_value).performClick();
        Intent ask = launched(maps, SelectorRoutePointViewActivity.class);
        assertEquals(1, ask.getIntExtra("replace_index", -1));
        SelectorRoutePointViewActivity picker = open(SelectorRoutePointViewActivity.class, ask);
        android.widget.ListView list = picker.findViewById(R.id.pointviewList);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        ((SelectorRoutePointAdapter.ViewHolder) row.getTag()).itemButton.performClick();
        assertTrue(picker.isFinishing());
        shadowOf(maps).receiveResult(ask, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        RouteWaypointJobsTest.gpsFix(35.0003, 139.0, 100.0);
        assertEquals("p2", NavigationJobsTest.text(maps, R.id.pass_value));
    }

    /** PanoramaView's 見通し opens the line of sight from the viewpoint to the picked place; its 編集 opens the point's properties. */
    @Test
    public void panoramaResultsOpenLineOfSightAndPointEdit() {
        MapsActivity maps = start();
        Vector3 eye = maps.app.panoramaRenderer.viewSettings.position;
        eye.x = 35.36;
        eye.y = 138.73;
        eye.z = 3777.5;
        maps.start(PanoramaViewActivity.class);
        Intent panorama = launched(maps, PanoramaViewActivity.class);
        shadowOf(maps).receiveResult(panorama, Activity.RESULT_OK, new Intent().putExtra("startprofile", true)
                .putExtra("type", 0).putExtra("dtype", 0).putExtra("lat", 35.40).putExtra("lon", 138.80).putExtra("alt", 2000.0));
        idle();
        assertEquals(2, maps.mapView.points.size());
        assertEquals(3777.5, maps.mapView.points.get(0).altitude, 1e-9);
        assertEquals(35.40, maps.mapView.points.get(1).latitude, 1e-9);
        assertEquals(2000.0, maps.mapView.points.get(1).altitude, 1e-9);
        assertEquals(View.VISIBLE, maps.sectionView.getVisibility());

        int hut = RouteWaypointJobsTest.addPoint(maps.app.routeStore, "Hut", "", "", 35.36, 138.73, 800.0);
        maps.start(PanoramaViewActivity.class);
        panorama = launched(maps, PanoramaViewActivity.class);
        shadowOf(maps).receiveResult(panorama, Activity.RESULT_OK, new Intent().putExtra("startedit", true).putExtra("index", hut));
        idle();
        WaypointPropertyDialog edit = (WaypointPropertyDialog) maps.getFragmentManager().findFragmentByTag("G");
        assertEquals(hut, edit.replaceIndex);
        assertEquals("Hut", edit.prop.name);
    }

    /** A point recorded while the saved default folder is gone is filed under ポイント (1), where the lists show it. */
    @Test
    public void recordedPointGoesToThePointFolder() {
        MapsActivity maps = start();
        PreferenceManager.getDefaultSharedPreferences(maps).edit().putInt("WaypointPropertyView.defaultFolder", 150).commit();
        RouteWaypointJobsTest.gpsFix(35.5, 138.5, 1200.0);
        RouteWaypointJobsTest.tapMenuRow(maps, R.id.menuGPSButton, 10);
        WaypointPropertyDialog dialog = (WaypointPropertyDialog) maps.getFragmentManager().findFragmentByTag("G");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TrackStore store = maps.app.routeStore;
        assertEquals(1, store.waypoints.get(store.waypoints.size() - 1).category);
    }

    /** The GPS button over the map starts the location service; the follow button jumps to the position; GPS off stops both. */
    @Test
    public void gpsAndFollowButtonsOverTheMap() {
        MapsActivity maps = start();
        shadowOf(maps.getApplication()).clearStartedServices();
        maps.desktopGps.button.performClick();
        assertTrue(maps.settings.autoRotate);
        assertEquals(FusedLocationService.class.getName(), shadowOf(maps.getApplication()).getNextStartedService().getComponent().getClassName());
        RouteWaypointJobsTest.gpsFix(35.5, 138.5, 1200.0);
        maps.desktopTarget.targetButton.performClick();
        assertTrue(maps.settings.autoScale);
        assertEquals(35.5, maps.map.getCameraPosition().target.latitude, 1e-6);
        maps.desktopGps.button.performClick();
        assertTrue(!maps.settings.autoRotate && !maps.settings.autoScale);
        assertEquals(FusedLocationService.class.getName(), shadowOf(maps.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** The full-screen button hides the GPS button over the map, and a second tap shows it again. */
    @Test
    public void fullScreenButtonHidesAndShowsTheMapButtons() {
        MapsActivity maps = start();
        maps.fullScreenButton.button.performClick();
        assertTrue(maps.settings.debugMode);
        assertEquals(View.INVISIBLE, maps.desktopGpsButton.button.getVisibility());
        maps.fullScreenButton.button.performClick();
        assertEquals(false, maps.settings.debugMode);
        assertEquals(View.VISIBLE, maps.desktopGpsButton.button.getVisibility());
    }

    /** In heading-up mode (the compass button) the compass sensor's heading turns the map and the compass. */
    @Test
    public void headingUpModeTurnsTheMapWithTheDevice() throws Exception {
        MapsActivity maps = start();
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) maps.getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        android.hardware.Sensor magnet = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(magnet);
        maps.compass.toggleButton.performClick();                                      // north up → heading up
        assertTrue(maps.settings.modeOne);
        for (int i = 0; i < 12; i++) {                                                  // lying flat, facing east
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(accel).setValues(new float[] {0f, 0f, 9.81f}).setTimestamp(i).build());
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(magnet).setValues(new float[] {-30f, 0f, -40f}).setTimestamp(i).build());
        }
        waitFor(() -> Math.abs(maps.map.getCameraPosition().bearing - 90f) < 6f);      // eased towards the heading
        assertEquals(360f - maps.map.getCameraPosition().bearing, maps.compass.baseImage.getRotation() % 360f, 0.5f);
    }

    /** A finished bulk download tells its size. */
    @Test
    public void bulkDownloadReportsItsSize() throws Exception {
        MapJobsTest tiles = new MapJobsTest();
        tiles.serveDem(ToolsJobsTest.app());
        try {
            MapsActivity maps = start();
            maps.downloadAllMaps();
            TileDownloadManager d = maps.app.tileDownloadManager;
            assertTrue(d.toggleTile(0));
            maps.menuBottomBar.findViewById(R.id.menuBottomBarItem2).performClick();
            MapJobsTest.waitFor(() -> d.getState() == 0);
        } finally {
            tiles.stopServer();
        }
        String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue(toast, toast.startsWith("一括ダウンロードが完了しました。ダウンロードサイズ: "));
    }

    /** The menu bar stays alive when a recording starts: its GPS button opens the menu, whose トラック記録の終了 stops the
     *  recording; the end dialog's share button opens the share-image screen on the saved track. */
    @Test
    public void barStopsTheRecordingAndEndDialogSharesTheTrack() {
        MapsActivity maps = start();
        TrackJobsTest.startRecording(maps);
        TrackJobsTest.fix(maps, 35.0, 139.0, 100.0, 0L);
        TrackJobsTest.fix(maps, 35.001, 139.0, 110.0, 1000L);
        TrackJobsTest.gpsMenu(maps, "トラック記録の終了");
        assertEquals("トラックの記録終了", TrackJobsTest.yes());
        assertTrue(!maps.app.settings.lockView);
        int saved = maps.app.trackStore.tracks.size() - 1;
        TrackEndDialog end = (TrackEndDialog) maps.getFragmentManager().findFragmentByTag("G");
        end.getDialog().findViewById(R.id.trackend_sns).performClick();
        idle();
        launched(maps, PDFTrackViewActivity.class);
        assertEquals(saved, maps.pdfManager.selectedIndex);
    }

    /** A paused navigation outlives a rebuilt screen (rotation): the GPS menu's ナビの再開 is enabled and resumes it. */
    @Test
    public void pausedNavigationResumesAfterTheScreenIsRebuilt() {
        MapsActivity maps = NavigationJobsTest.startRouteNavigation(start());
        NavigationJobsTest.begin(NavigationJobsTest.naviOptions(maps, 2), false);
        int route = maps.app.mapControl.selectedRoute;
        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        NavigationJobsTest.tapRow(maps, 13); // ナビ一時停止
        assertTrue(!maps.app.settings.traceOn);
        org.robolectric.android.controller.ActivityController<MapsActivity> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(maps), "controller"); // the controller that started it
        screen.recreate();
        idle();
        MapsActivity again = screen.get();
        again.findViewById(R.id.menuGPSButton).performClick();
        idle();
        assertEquals("ナビの再開", NavigationJobsTest.rowLabel(again, 13).getText().toString());
        assertTrue(NavigationJobsTest.rowLabel(again, 13).isEnabled());
        NavigationJobsTest.tapRow(again, 13); // ナビの再開
        assertTrue(again.app.settings.traceOn);
        assertEquals(route, again.app.mapControl.selectedRoute);
    }

    /** A stored point's popup → ここからの操作 → action: the editor's bar shows, and the map is moved on for a second point. */
    static MapsActivity fromAPoint(String action) {
        MapsActivity maps = MapGesturesJobsTest.startMaps(35.0, 139.0);
        maps.app.routeStore.addWaypoint(new Waypoint(false, true, 0, "Summit", "", "", 35.005, 139.005, 1200.0, 0.0, 0L, 0.0, 0.0, 901001, false, "", null), true);
        maps.app.mapControl.updateIconPlacement();
        MapGesturesJobsTest.tap(maps, 35.005, 139.005);
        maps.pointPopup.findViewById(R.id.smartmenubutton).performClick();
        idle();
        MapGesturesJobsTest.pick("ここからの操作");
        MapGesturesJobsTest.pick(action);
        NavigationJobsTest.passTrialNotice();
        assertEquals(View.VISIBLE, maps.menuBottomBar.getVisibility());
        RouteWaypointJobsTest.moveMap(maps, 35.01, 139.01);
        return maps;
    }

    /** A point's ここからの操作 → ここからのルート opens the route editor from the point, as ルートの作成 does: 追加 and 完了 store the route. */
    @Test
    public void routeFromAPointOpensTheRouteEditor() {
        MapsActivity maps = fromAPoint("ここからのルート");
        int routes = maps.app.routeStore.tracks.size();
        RouteWaypointJobsTest.tapBottom(maps, 1); // 追加
        RouteWaypointJobsTest.tapBottom(maps, 0); // 完了
        RouteWaypointJobsTest.waitFor(() -> maps.app.routeStore.tracks.size() == routes + 1);
        maps.app.routeStore.ensureLoaded(routes);
        Track route = maps.app.routeStore.tracks.get(routes);
        assertEquals(2, route.points.size());
        assertEquals("Summit", route.points.get(0).name);
        assertEquals(35.01, route.points.get(1).latitude, 1e-9);
    }

    /** A point's ここからの操作 → ここからのトラック opens the track editor from the point, as トラックの作成 does. */
    @Test
    public void trackFromAPointOpensTheTrackEditor() throws Exception {
        MapsActivity maps = fromAPoint("ここからのトラック");
        int tracks = maps.app.trackStore.tracks.size();
        RouteWaypointJobsTest.tapBottom(maps, 1); // ポイント追加
        RouteWaypointJobsTest.tapBottom(maps, 0); // 完了
        RouteWaypointJobsTest.waitFor(() -> maps.app.trackStore.tracks.size() == tracks + 1);
        assertEquals(2, maps.app.trackStore.getPointCount(tracks));
    }
}
