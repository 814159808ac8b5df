package com.cyratix.superdem;

import static com.cyratix.superdem.TrackJobsTest.choose;
import static com.cyratix.superdem.TrackJobsTest.drawnTrack;
import static com.cyratix.superdem.MapJobsTest.idle;
import static com.cyratix.superdem.TrackJobsTest.openTrackList;
import static com.cyratix.superdem.TrackJobsTest.rows;
import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.TrackJobsTest.waitFor;
import static com.cyratix.superdem.TrackJobsTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rules the track jobs rest on: statistics, point edits, the list's sort keys, GPX/GeoJSON writing, refusals. */
@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {

    @Before
    public void forgetFileRoots() throws Exception {
        TrackJobsTest.resetStatics(false);
    }

    @After
    public void forgetStatics() throws Exception {
        TrackJobsTest.resetStatics(true);
    }

    static TrackPoint point(double lat, double alt, long time, int flags) {
        return new TrackPoint(lat, 139.0, alt, -9999.0, 0.0, time, 5, "", "", "", -1, (byte) flags, "");
    }

    static TrackStore store() {
        return ((SuperDemApplication) RuntimeEnvironment.getApplication()).trackStore;
    }

    static TrackStats stats(ArrayList<TrackPoint> pts, TrackStats before) {
        return store().computeSegmentStats(pts, 0, pts.size() - 1, before);
    }

    static TrackStats blank() {
        return new TrackStats(0L, 0.0, 99999.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 99999.0, 0.0, 0.0);
    }

    /** Steps under 50 m while standing count only in the raw distance; a stop adds no distance, time or climb; climbs under 2 m are ignored. */
    @Test
    public void statisticsCountOnlyTravel() {
        ArrayList<TrackPoint> pts = new ArrayList<>();
        pts.add(point(35.0, 100.0, 0L, 0));
        pts.add(point(35.0002, 101.0, 60_000L, 0));          // 22 m out and back while standing
        pts.add(point(35.0, 101.0, 120_000L, 0));
        pts.add(point(35.0006, 103.0, 180_000L, 2));         // 67 m on, 3 m up; the recording stops here
        pts.add(point(35.0106, 500.0, 3_780_000L, 1));       // resumed 1.1 km away an hour later
        pts.add(point(35.0116, 501.0, 3_840_000L, 0));       // 111 m on, 1 m up
        TrackStats s = stats(pts, blank());
        assertEquals(66.6 + 110.9, s.distance, 0.5);
        assertEquals(22.2 + 22.2 + 66.6 + 110.9, s.accumulatedDistance, 0.5);
        assertEquals(3.0, s.accumulatedAscent, 0.0);
        assertEquals(240_000L, s.duration);
    }

    /** Tracks summed one after another (情報表示 of several tracks) keep the climb rate of each when they climb alike. */
    @Test
    public void statisticsOfSeveralTracksKeepTheClimbRate() {
        ArrayList<TrackPoint> pts = new ArrayList<>();
        for (int i = 0; i <= 10; i++) pts.add(point(35.0 + i * 0.001, 100.0 + 10 * i, i * 60_000L, 0));
        TrackStats one = stats(pts, blank());
        assertEquals(10.0 / 60.0, one.climbSpeedPlus, 1e-9);
        TrackStats two = stats(pts, one);
        assertEquals(200.0, two.accumulatedAscent, 0.0);
        assertEquals(2 * one.distance, two.distance, 1e-6);
        assertEquals(one.climbSpeedPlus, two.climbSpeedPlus, 1e-9);
    }

    /** Deleting or trimming points rebuilds the stop marks: an end mark moves to the point before a deleted one. */
    @Test
    public void pointEditsKeepTheStopMarks() {
        ArrayList<TrackPoint> pts = new ArrayList<>();
        for (int i = 0; i < 6; i++) pts.add(point(35.0 + i * 0.001, 0.0, i, i == 2 ? 2 : i == 3 ? 1 : 0));
        ArrayList<Boolean> sel = new ArrayList<>(Arrays.asList(false, false, true, false, false, false));
        store().deleteSelectedPoints(pts, sel);
        assertEquals(5, pts.size());
        assertEquals(2, pts.get(1).flags);
        assertEquals(1, pts.get(2).flags);

        ArrayList<Boolean> at = new ArrayList<>(Arrays.asList(false, false, false, true, false));
        store().trimTrackPoints(pts, at, true);                // keep the checked point and what follows
        assertEquals(2, pts.size());
        assertEquals(35.004, pts.get(0).latitude, 1e-9);
        assertEquals(0, pts.get(0).flags & 3);
    }

    /** Cleanup merges no fix into a stop mark: the close pair before the stop stays, and so do the fixes after it. */
    @Test
    public void cleanupKeepsTheFixesAroundAStop() {
        double[] lat = {35.0, 35.001, 35.00101, 35.002, 35.003, 35.004};
        long[] sec = {0, 100, 101, 200, 300, 400};
        ArrayList<TrackPoint> pts = new ArrayList<>();
        for (int i = 0; i < lat.length; i++) pts.add(point(lat[i], 0.0, sec[i] * 1000L, i == 2 ? 2 : 0));
        Track rec = new Track(false, true, 3, 0, true, "", true, "rec", (byte) -1, (byte) 0, (byte) 0, (byte) -128, 3, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), pts);
        Track clean = store().duplicateTrack(rec);
        assertEquals(6, clean.points.size());
        assertEquals(35.002, clean.points.get(3).latitude, 1e-9);
        assertEquals(2, clean.points.get(2).flags & 2);
    }

    /** The 11 sort keys of the track list, larger (or nearer) first, and ▲/▼ turning the order round. */
    @Test
    public void trackListSortKeys() throws Exception {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        int t0 = drawnTrack(store, "b", 2, 35.0);
        int t1 = drawnTrack(store, "a", 4, 35.1);
        int t2 = drawnTrack(store, "c", 2, 36.0);
        Object[][] data = {{t0, "y", 1, 3000L, 4000L, 30_000L}, {t1, "z", 3, 1000L, 9000L, 10_000L}, {t2, "x", 2, 2000L, 2500L, 20_000L}};
        for (Object[] d : data) {
            Track t = store.tracks.get((Integer) d[0]);
            t.memo = (String) d[1];
            t.rate = (Integer) d[2];
            t.startTime = (Long) d[3];
            t.endTime = (Long) d[4];
            new File(a.getFilesDir(), store.dataDir + "/" + t.fileName).setLastModified(1_600_000_000_000L + (Long) d[5]);
        }
        store.tracks.get(t0).red = (byte) 0xFF;                   // red, then green, then blue by hue
        store.tracks.get(t1).green = (byte) 0xFF;
        store.tracks.get(t2).blue = (byte) 0xFF;
        store.tracks.get(t2).length = 5000.0;
        a.app.mapControl.moveCamera(36.0, 139.0, false, false);
        TrackViewActivity list = openTrackList(a);
        String[][] keys = {{"時刻", "0,2,1"}, {"名前", "2,0,1"}, {"備考", "1,0,2"}, {"線色", "2,1,0"}, {"サイズ", "1,0,2"},
                {"距離", "2,1,0"}, {"タイム", "1,0,2"}, {"レート", "1,2,0"}, {"現在位置からの距離", "2,1,0"},
                {"中心からの距離", "2,1,0"}, {"更新日時", "0,2,1"}};
        for (String[] key : keys) {
            list.showSortOptions();
            choose(key[0]);
            waitFor(() -> list.adapter.ready);
            idle();
            ArrayList<Integer> expected = new ArrayList<>();
            for (String n : key[1].split(",")) expected.add(new int[]{t0, t1, t2}[Integer.parseInt(n)]);
            assertEquals(key[0], expected, rows(list));
        }
        list.toggleSortOrder();
        waitFor(() -> list.adapter.ready);
        idle();
        assertEquals(Arrays.asList(t1, t2, t0), rows(list));
    }

    /** GPX: one trkseg per recorded segment, escaped names, no ele for a missing altitude, UTC times; GeoJSON: one line per segment. */
    @Test
    public void gpxAndGeoJsonFollowTheSegments() throws Exception {
        TrackStore store = store();
        ArrayList<TrackPoint> pts = new ArrayList<>();
        pts.add(point(35.0, 10.0, 1_700_000_000_000L, 0));
        pts.add(point(35.001, -9999.0, 1_700_000_060_000L, 2));
        pts.add(point(35.002, 12.0, 1_700_000_120_000L, 1));
        int t = drawnTrack(store, "A<B>&C", 1, 0.0);
        store.tracks.get(t).points = pts;
        store.tracks.get(t).hasTimestamps = true;

        String gpx = new GpxExporter(RuntimeEnvironment.getApplication()).buildGpx(store.tracks.get(t), 1, false);
        org.w3c.dom.Document doc = TrackJobsTest.xml(gpx);
        assertEquals("A<B>&C", doc.getElementsByTagNameNS("*", "name").item(0).getTextContent());
        assertEquals(2, doc.getElementsByTagNameNS("*", "trkseg").getLength());
        assertEquals(2, doc.getElementsByTagNameNS("*", "ele").getLength());
        assertEquals("2023-11-14T22:13:20Z", doc.getElementsByTagNameNS("*", "time").item(0).getTextContent());

        FileNames.StringResult out = store.exportToFile("t.geojson", t, 0, 3, true);
        assertTrue(out.success);
        String text = new String(java.nio.file.Files.readAllBytes(new File(out.value).toPath()), "UTF-8");
        JSONArray lines = new JSONObject(text).getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
        assertEquals(2, lines.length());
        assertEquals(2, lines.getJSONArray(0).length());
        assertEquals(2, lines.getJSONArray(0).getJSONArray(1).length());     // lon, lat only: no altitude
        assertEquals("A<B>&C", new JSONObject(text).getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("T1_Name"));
    }

    /** Refusals: stopping with no fix, an empty name at the end of a recording, cleanup of a track this app did not record. */
    @Test
    public void refusals() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        TrackJobsTest.startRecording(a);
        TrackJobsTest.gpsMenu(a, "トラック記録の終了");
        yes();
        assertFalse(a.app.settings.lockView);
        assertEquals(0, store.tracks.size());
        assertFalse(a.getFragmentManager().findFragmentByTag("G") instanceof TrackEndDialog);

        TrackJobsTest.startRecording(a);
        TrackJobsTest.fix(a, 35.0, 139.0, 0.0, 0L);
        TrackJobsTest.gpsMenu(a, "トラック記録の終了");
        yes();
        TrackEndDialog end = (TrackEndDialog) a.getFragmentManager().findFragmentByTag("G");
        android.view.View root = end.getDialog().getWindow().getDecorView();
        root.findViewById(R.id.trackend_name_clear).performClick();
        assertEquals(-1, end.saveTrack());
        assertEquals("名称の未入力", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        int t = drawnTrack(store, "drawn", 3, 35.0);
        TrackViewActivity list = openTrackList(a);
        assertEquals("クリーンナップ処理", TrackJobsTest.convert(list, t, "クリーンナップ処理をする"));
        assertEquals("処理できません", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(2, store.tracks.size());
    }

    /** A 5-point track handed to the map's segment editor as the track list's データ編集（地図） hands it. */
    static MapsActivity editOnMap(TrackStore[] store, int[] t, boolean returnToList) {
        MapsActivity a = start();
        store[0] = a.app.trackStore;
        t[0] = drawnTrack(store[0], "Ridge", 5, 35.0);
        a.onScreenResult(new androidx.activity.result.ActivityResult(android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("tracksegmanager", true).putExtra("index", t[0]).putExtra("returnToTrackView", returnToList)));
        idle();
        return a;
    }

    /** The map editor's bars: ▼/▲ step through the points (stopping at the ends), ２点間 checks the rows between two checked ones, 選択メニュー's 部分コピー stores them as a new track, もどる goes back to the list. */
    @Test
    public void trackEditorBarsCopyTheCheckedRowsAndLeave() {
        TrackStore[] s = new TrackStore[1];
        int[] t = new int[1];
        MapsActivity a = editOnMap(s, t, true);
        a.menuBar.findViewById(R.id.menuBarItem2).performClick();                        // ▲ on the first point
        a.menuBar.findViewById(R.id.menuBarItem1).performClick();
        a.menuBar.findViewById(R.id.menuBarItem1).performClick();
        idle();
        assertEquals(2, a.trackEditor.segmentAdapter.selectedRow);
        assertEquals(35.002, a.map.getCameraPosition().target.latitude, 1e-6);

        SegmentListAdapter rows = a.trackEditor.segmentAdapter;
        android.widget.TextView toggle = a.menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        rows.checked.set(1, true);
        rows.checked.set(3, true);
        a.trackEditor.updateSelectMenuLabel();                                          // as a row's check button does
        toggle.performClick();
        assertEquals(Arrays.asList(false, true, true, true, false), rows.checked);
        assertEquals("全解除", toggle.getText().toString());
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem1).performClick();
        idle();
        choose("部分コピー");
        assertEquals(2, s[0].tracks.size());
        assertEquals("(部分コピー)Ridge", s[0].tracks.get(1).name);
        s[0].ensureLoaded(1);
        assertEquals(3, s[0].tracks.get(1).points.size());
        assertEquals(35.001, s[0].tracks.get(1).points.get(0).latitude, 1e-9);

        shadowOf(a).clearNextStartedActivities();
        a.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        assertEquals(android.view.View.INVISIBLE, a.findViewById(R.id.trackSegManagerList).getVisibility());
        assertEquals(android.view.View.VISIBLE, a.menuView.getVisibility());
        android.content.Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(TrackViewActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(t[0], list.getIntExtra("selected", -1));
    }

    /** Points deleted in the map editor are in the edit copy only: もどる asks 編集結果の保存, and はい writes them over the track. */
    @Test
    public void trackEditorWritesDeletionsBackOnLeaving() {
        TrackStore[] s = new TrackStore[1];
        int[] t = new int[1];
        MapsActivity a = editOnMap(s, t, false);
        a.trackEditor.segmentAdapter.checked.set(2, true);
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem1).performClick();
        idle();
        choose("削除");
        choose("このポイントのみ");
        assertEquals(4, a.trackEditor.segments.size());
        assertEquals(5, s[0].tracks.get(t[0]).pointCount);
        // the rows' distances follow the edit: point 35.003 is now 3 legs of 0.001° from the start
        assertEquals(4, a.trackEditor.segmentAdapter.distances.size());
        assertEquals(3.0, a.trackEditor.segmentAdapter.distances.get(2) / a.trackEditor.segmentAdapter.distances.get(1), 0.01);

        a.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        assertEquals("編集結果の保存", yes());
        s[0].ensureLoaded(t[0]);
        assertEquals(4, s[0].tracks.get(t[0]).points.size());
        assertEquals(35.003, s[0].tracks.get(t[0]).points.get(2).latitude, 1e-9);
        assertEquals(android.view.View.VISIBLE, a.menuView.getVisibility());
    }
}
