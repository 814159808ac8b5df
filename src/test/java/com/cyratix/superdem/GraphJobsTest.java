package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.Polyline;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** グラフ表示: the graph of a track or route on the map, its cursor, its playback and もどる. */
@RunWith(RobolectricTestRunner.class)
public class GraphJobsTest {

    @Before
    public void forgetFileRoots() throws Exception {
        TrackJobsTest.resetStatics(false);
    }

    @After
    public void forgetStatics() throws Exception {
        TrackJobsTest.resetStatics(true);
    }

    /** A track of five points going north, 0.001° and 10 m up each, a minute apart (TrackStore's own times). */
    static int climb(TrackStore store) {
        java.util.ArrayList<TrackPoint> pts = new java.util.ArrayList<>();
        for (int i = 0; i < 5; i++) {
            pts.add(new TrackPoint(35.0 + i * 0.001, 139.0, 100.0 + 10 * i, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0, ""));
        }
        return store.createTrackFromPoints(pts, "climb", 0, false);
    }

    /** Hands the list screen's result to the map screen as its launcher does. */
    static void returnTo(MapsActivity a, Activity list) {
        assertTrue(list.isFinishing());
        shadowOf(a).receiveResult(new Intent(a, list.getClass()), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        MapJobsTest.idle();
    }

    static void tap(View v, int id) {
        v.findViewById(id).performClick();
        MapJobsTest.idle();
    }

    /** The list's グラフとデータ編集 > グラフ表示 opens the graph of the track; 種類 changes its axes, もどる reopens the list. */
    @Test
    public void trackGraphFromTheList() {
        MapsActivity a = MapJobsTest.start();
        int t = climb(a.app.trackStore);
        TrackViewActivity list = TrackJobsTest.openTrackList(a);
        list.showTrackMenu(t);
        TrackJobsTest.choose("グラフとデータ編集　＞");
        TrackJobsTest.choose("グラフ表示");
        returnTo(a, list);

        assertEquals(1, a.sectionMapController.getSectionMode());
        assertEquals(1, a.sectionMapController.getMenuType());
        assertTrue(a.sectionView.isShown());
        assertEquals(5, a.sectionView.trackPoints.size());
        assertEquals(35.004, a.sectionView.trackPoints.get(4).latitude, 1e-9);
        assertEquals(443.8, a.sectionView.totalDistance, 1.0);              // 4 × 0.001° of latitude at 35° N
        assertEquals(40.0, a.sectionView.accumulatedUp, 1e-6);
        assertEquals(0.0, a.sectionView.accumulatedDown, 1e-6);

        tap(a.menuBar, R.id.menuBarItem4);                                 // 種類
        TrackJobsTest.choose("時刻 × 標高");
        assertEquals(2, a.sectionView.graphType);

        tap(a.menuBar, R.id.menuBarBack);                                  // もどる
        assertEquals(0, a.sectionMapController.getSectionMode());
        assertTrue(!a.sectionView.isShown());
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(TrackViewActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(t, back.getIntExtra("selected", -1));
    }

    /** From the map's line menu: a tap on the graph moves the map to that point; もどる stays on the map. */
    @Test
    public void graphPositionMovesTheMap() {
        MapsActivity a = MapJobsTest.start();
        int t = climb(a.app.trackStore);
        a.showLineMenu(t);
        TrackJobsTest.choose("グラフとデータ編集　＞");
        TrackJobsTest.choose("グラフ表示");
        assertEquals(1, a.sectionMapController.getSectionMode());

        SectionView graph = a.sectionView;
        graph.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        float x = graph.plotRect.right - 1, y = graph.plotRect.centerY();
        long now = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        MapJobsTest.idle();
        assertEquals(4, graph.markerIndex);
        assertEquals(35.004, a.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(139.0, a.map.getCameraPosition().target.longitude, 1e-6);

        tap(a.menuBar, R.id.menuBarBack);
        assertEquals(0, a.sectionMapController.getSectionMode());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    static int lineSize(MapsActivity a, int track) {
        int most = 0;
        for (Polyline line : a.app.mapControl.trackOverlay.polylines) {
            if (Integer.valueOf(track).equals(line.getTag())) most = Math.max(most, line.getPoints().size());
        }
        return most;
    }

    /** Lets the playback's timer run for 50 ms of real time and returns the latitude the map shows. */
    static double tick(MapsActivity a) throws InterruptedException {
        Thread.sleep(50);
        MapJobsTest.idle();
        return a.map.getCameraPosition().target.latitude;
    }

    /** The play button opens the play menu; 再生 moves the map along the track and cuts its line; the button stops it. */
    @Test
    public void playbackMovesAlongTheTrack() throws Exception {
        MapsActivity a = MapJobsTest.start();
        int t = climb(a.app.trackStore);
        a.showTrackAt(t, false);
        assertEquals(5, lineSize(a, t));

        tap(a.sectionBottomView, R.id.trackPlayButton);
        assertTrue(a.playPanel.isShown());
        tap(a.playPanel, R.id.playbutton);                                 // 再生
        assertTrue(!a.playPanel.isShown() && !a.playMenuBack.isShown());
        double first = 99.0;
        for (int i = 0; i < 40 && first > 35.004; i++) first = tick(a);     // the map comes to the track
        double later = first;
        for (int i = 0; i < 40 && later == first; i++) later = tick(a);     // and goes on north
        assertTrue(a.sectionView.isPlaying());
        assertTrue(first + " " + later, first >= 35.0 && later > first && later < 35.004);
        assertEquals(139.0, a.map.getCameraPosition().target.longitude, 1e-6);
        assertTrue(lineSize(a, t) < 5);                                     // the line ends at the played point
        String time = ((TextView) a.sectionBottomView.findViewById(R.id.trackPlayTime)).getText().toString();
        assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d"));

        tap(a.sectionBottomView, R.id.trackPlayButton);                    // stop
        assertTrue(!a.sectionView.isPlaying());
        assertEquals(5, lineSize(a, t));
        assertEquals("", ((TextView) a.sectionBottomView.findViewById(R.id.trackPlayTime)).getText().toString());
    }

    /** With photos on (the play menu's switch) and no photo permission, 再生 explains why and does not play. */
    @Test
    public void photoPlaybackNeedsThePhotoPermission() {
        MapsActivity a = MapJobsTest.start();
        a.showTrackAt(climb(a.app.trackStore), false);
        tap(a.sectionBottomView, R.id.trackPlayButton);
        ((android.widget.Switch) a.playPanel.findViewById(R.id.playswitch)).setChecked(true);
        assertTrue(a.app.settings.notifyOnDone);
        tap(a.playPanel, R.id.playbutton);
        assertEquals("写真ストレージへのアクセス権限", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(!a.sectionView.isPlaying());
    }

    /**
     * 表示 in the track list shows the track's profile in the graph panel; its play button opens the play menu, 再生
     * moves the map and the clock along the track, played within the playback length (2 s here), to its last point.
     */
    @Test
    public void graphPanelOfTheTrackShownFromTheList() throws Exception {
        MapsActivity a = MapJobsTest.start();
        a.app.settings.idleTimeoutMs = 2000;
        int t = climb(a.app.trackStore);
        TrackViewActivity list = TrackJobsTest.openTrackList(a);
        list.showTrackMenu(t);
        TrackJobsTest.choose("表示");
        returnTo(a, list);

        assertTrue(a.smartGraph.isShown());
        assertEquals("climb", a.smartGraph.titleText);
        assertEquals(5, a.smartGraph.trackPoints.size());
        assertEquals(443, a.smartGraph.totalDistance);                      // 4 × 0.001° of latitude at 35° N
        assertEquals(35.0, a.map.getCameraPosition().target.latitude, 1e-9);

        tap(a.smartGraph.container, R.id.mapsSmartGraphPlay);
        assertTrue(a.playPanel.isShown());
        tap(a.playPanel, R.id.playbutton);                                 // 再生
        double first = 35.0;
        for (int i = 0; i < 40 && first == 35.0; i++) first = tick(a);
        assertTrue(a.smartGraph.isPlaybackActive());
        assertTrue(first + "", first > 35.0 && first < 35.004);
        assertTrue(a.smartGraph.playTimeLabel.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        for (int i = 0; i < 200 && a.smartGraph.isPlaybackActive(); i++) tick(a);
        assertTrue(!a.smartGraph.isPlaybackActive());
        assertEquals(35.004, a.map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("", a.smartGraph.playTimeLabel.getText().toString());
    }

    /**
     * With the photo permission and トラック沿いの写真を表示 turned on in 設定 → GPSトラック, 表示 finds the photos
     * taken along the track: the strip shows them, a long press shows one,
     * its menu's 位置を表示 puts the graph's cursor and the map where it was taken.
     */
    @Test
    public void photoStripOfTheTrackShownFromTheList() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        MapsActivity a = MapJobsTest.start();
        MapJobsTest.menu(a, R.id.menuSettingButton, "GPSトラック");
        SettingsViewActivity sv = MapJobsTest.launched(a, SettingsViewActivity.class, new Intent[1]);
        SettingsJobsTest.tap(sv, "トラック沿いの写真を表示");
        sv.findViewById(R.id.menubarSettings).findViewById(R.id.menuBarBack).performClick();
        returnTo(a, sv);
        int t = climb(a.app.trackStore);
        a.app.trackStore.ensureLoaded(t);
        java.util.ArrayList<TrackPoint> pts = a.app.trackStore.copyPoints(a.app.trackStore.tracks.get(t).points);
        for (int i : new int[]{1, 3}) MainScreenJobsTest.photo(pts.get(i).latitude, pts.get(i).longitude, pts.get(i).time);
        TrackViewActivity list = TrackJobsTest.openTrackList(a);
        list.showTrackMenu(t);
        TrackJobsTest.choose("表示");
        returnTo(a, list);

        MapJobsTest.waitFor(() -> a.playPhotoList.items.size() == 2 && a.playPhotoList.items.get(0).loaded);
        assertTrue(a.playPhotoList.isShown());
        a.playPhotoList.items.get(0).thumbnail.performLongClick();
        assertTrue(a.photoPlayView.isShown());
        assertEquals(64, a.photoPlayView.bitmap.getWidth());

        ((android.view.ViewGroup) a.playPhotoList.getChildAt(1)).getChildAt(3).performClick();   // the photo's menu
        TrackJobsTest.choose("位置を表示");
        assertEquals(3, a.smartGraph.selectedMarker);
        assertEquals(pts.get(3).latitude, a.map.getCameraPosition().target.latitude, 1e-9);
    }

    /** A route's graph from the route list: no playback, only the distance and elapsed-time axes, もどる back to the list. */
    @Test
    public void routeGraphFromTheRouteList() {
        MapsActivity a = MapJobsTest.start();
        int r = RouteWaypointJobsTest.addRoute(a.app.routeStore, "Ridge", 35.0, 139.0, 35.01, 139.01, 35.02, 139.02);
        RouteViewActivity list = RouteWaypointJobsTest.openRouteList(a);
        list.showRouteActions(r);
        TrackJobsTest.choose("グラフとデータ編集　＞");
        TrackJobsTest.choose("グラフ表示");
        returnTo(a, list);

        assertEquals(2, a.sectionMapController.getMenuType());
        assertEquals(3, a.sectionView.trackPoints.size());
        assertTrue(!a.sectionBottomView.findViewById(R.id.trackPlayButton).isShown());
        tap(a.menuBar, R.id.menuBarItem4);                                 // 種類
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        TrackJobsTest.choose("経過時間 × 標高");
        assertEquals(4, a.sectionView.graphType);

        tap(a.menuBar, R.id.menuBarBack);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(RouteViewActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(r, back.getIntExtra("selected", -1));
    }
}
