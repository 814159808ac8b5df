package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.MapJobsTest.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The track jobs, each started where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

    /**
     * androidx's FileProvider keeps its roots, and the app its settings, in static fields that
     * outlive one test's application and data folder; so do the "a menu is open" flags. The roots and
     * flags go before and after each test; the settings after it only, as the application of a test
     * has taken them before @Before runs.
     */
    @Before
    public void forgetFileRoots() throws Exception {
        resetStatics(false);
    }

    @After
    public void forgetStatics() throws Exception {
        resetStatics(true);
    }

    static void resetStatics(boolean settingsToo) throws Exception {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ChoiceDialog.sDialogShowing.set(false);
        MapMenuDialog.isShowing.set(false);
        if (!settingsToo) return;
        java.lang.reflect.Field settings = SettingsStore.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    /** Taps the row of the GPS menu with this label. */
    static void gpsMenu(MapsActivity a, String label) {
        a.findViewById(R.id.menuGPSButton).performClick();
        idle();
        DialogFragment menu = (DialogFragment) a.getFragmentManager().findFragmentByTag("G");
        View row = find(menu.getDialog().getWindow().getDecorView(), label);
        assertNotNull(label, row);
        row.performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Answers the latest alert with its positive button and returns its title. */
    static String yes() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        String title = String.valueOf(shadowOf(d).getTitle());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return title;
    }

    /** A fix as FusedLocationService broadcasts it. */
    static void fix(MapsActivity a, double lat, double lon, double alt, long time) {
        a.sendBroadcast(new Intent("UPDATE_LOCATION").setPackage(a.getPackageName())
                .putExtra("message", "").putExtra("lat", lat).putExtra("lon", lon).putExtra("alt", alt)
                .putExtra("acc", 5.0).putExtra("vac", 5.0).putExtra("dir", 0.0).putExtra("spd", 1.0)
                .putExtra("hasalt", true).putExtra("hasspd", true).putExtra("hasdir", true).putExtra("time", time));
        idle();
    }

    /** GPS menu, the start checks, fixes through the location broadcast, stop, the end dialog. */
    @Test
    public void recordStopAndSaveATrack() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        int before = store.tracks.size();
        gpsMenu(a, "トラック（軌跡）の記録");
        assertEquals("試用期間中", yes());
        assertEquals("トラック(軌跡)の記録を開始してよろしいですか?", yes());
        answerStartChecks(a);                                             // interval, battery and notice checks
        for (int i = 0; i < 4; i++) fix(a, 35.0 + i * 0.001, 139.0, 100.0 + 10 * i, 1000L * i);
        assertEquals(4, store.currentTrack.points.size());

        gpsMenu(a, "トラック記録の終了");
        assertEquals("トラックの記録終了", yes());
        assertEquals(before + 1, store.tracks.size());
        Track saved = store.tracks.get(before);
        assertEquals(4, saved.pointCount);
        assertTrue(FileNames.getFilesFile(store.dataDir, saved.fileName).exists());

        DialogFragment end = (DialogFragment) a.getFragmentManager().findFragmentByTag("G");
        assertTrue(end instanceof TrackEndDialog);
        View root = end.getDialog().getWindow().getDecorView();
        String info = ((TextView) root.findViewById(R.id.trackend_info_text)).getText().toString();
        assertTrue(info, info.startsWith("ポイント数:\t\t\t4\n"));
        assertTrue(info, info.contains("最高高度:\t\t\t\t\t130.0m"));
        ((TextView) root.findViewById(R.id.trackend_name_edit)).setText("朝の散歩");
        root.findViewById(R.id.trackend_ok).performClick();
        idle();
        assertEquals("朝の散歩", store.tracks.get(before).name);
        assertTrue(!a.app.settings.lockView);
    }

    /** OK with the name cleared asks for a name and keeps the end dialog open until one is typed. */
    @Test
    public void endDialogWaitsForAName() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        startRecording(a);
        fix(a, 35.0, 139.0, 100.0, 0L);
        gpsMenu(a, "トラック記録の終了");
        yes();
        DialogFragment end = (DialogFragment) a.getFragmentManager().findFragmentByTag("G");
        View root = end.getDialog().getWindow().getDecorView();
        root.findViewById(R.id.trackend_name_clear).performClick();
        root.findViewById(R.id.trackend_ok).performClick();
        idle();
        assertEquals("名称の未入力", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(end.getDialog() != null && end.getDialog().isShowing());
        ((TextView) root.findViewById(R.id.trackend_name_edit)).setText("夕方の散歩");
        root.findViewById(R.id.trackend_ok).performClick();
        idle();
        assertEquals("夕方の散歩", store.tracks.get(store.tracks.size() - 1).name);
        assertTrue(end.getDialog() == null || !end.getDialog().isShowing());
    }

    /** Starts a recording from the GPS menu, answering the trial note and the start checks. */
    static void startRecording(MapsActivity a) {
        gpsMenu(a, "トラック（軌跡）の記録");
        answerStartChecks(a);
    }

    static void answerStartChecks(MapsActivity a) {
        for (int i = 0; i < 5 && !a.app.settings.lockView; i++) yes();
        assertTrue(a.app.settings.lockView);
    }

    /** 記録中のトラックの色 and トラックの線の太さ changed in the settings during a recording reach its line on the map. */
    @Test
    public void settingsReachTheRecordingLine() {
        MapsActivity a = start();
        startRecording(a);
        fix(a, 35.0, 139.0, 100.0, 0L);
        MapJobsTest.menu(a, R.id.menuSettingButton, "GPSトラック");
        Intent[] sent = new Intent[1];
        SettingsViewActivity sv = MapJobsTest.launched(a, SettingsViewActivity.class, sent);
        SettingsJobsTest.tap(sv, "記録中のトラックの色");
        choose("青");
        SettingsJobsTest.tap(sv, "トラックの線の太さ");
        choose("10");
        sv.findViewById(R.id.menubarSettings).findViewById(R.id.menuBarBack).performClick();
        MapJobsTest.returnResult(a, sv, sent[0]);
        fix(a, 35.001, 139.0, 100.0, 0L);
        int[] blue = LookupTables.colorTable[1];
        assertEquals(android.graphics.Color.argb(LookupTables.levelThresholds[9], blue[0], blue[1], blue[2]), a.app.mapControl.trackOverlays.get(0).getColor());
        assertEquals(10 * a.getResources().getDisplayMetrics().density, a.app.mapControl.polyLines.get(0).getWidth(), 1e-3);
    }

    /** Pause by hand and resume, then pause for a chosen time (TimeIntervalDialog) that resumes by itself. */
    @Test
    public void pauseAndResumeRecording() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        startRecording(a);
        fix(a, 35.0, 139.0, 100.0, 0L);
        fix(a, 35.001, 139.0, 100.0, 0L);

        gpsMenu(a, "トラック記録の一時停止");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);    // 手動で再開
        idle();
        assertTrue(a.app.settings.lockViewAlt);
        fix(a, 35.002, 139.0, 100.0, 0L);                                     // not recorded while paused
        assertEquals(2, store.currentTrack.points.size());
        assertEquals(2, store.currentTrack.points.get(1).flags & 2);

        gpsMenu(a, "トラック記録の再開");
        assertEquals("トラック記録の再開", yes());
        fix(a, 35.003, 139.0, 100.0, 0L);
        assertEquals(3, store.currentTrack.points.size());
        assertEquals(1, store.currentTrack.points.get(2).flags & 1);

        gpsMenu(a, "トラック記録の一時停止");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);    // 指定時間後に再開
        idle();
        assertEquals("再開までの時間 (時間・分)", yes());                      // preset 5 minutes
        assertTrue(a.app.settings.lockViewAlt);
        assertEquals(2, store.currentTrack.points.get(2).flags & 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        assertTrue(!a.app.settings.lockViewAlt);
        fix(a, 35.004, 139.0, 100.0, 0L);
        assertEquals(1, store.currentTrack.points.get(3).flags & 1);
    }

    /** Across a rebuilt screen (a rotation): the status bar goes on with the recording's distance and elapsed time. */
    @Test
    public void recordingKeepsItsFiguresAcrossARebuiltScreen() {
        MapsActivity a = start();
        startRecording(a);
        RouteWaypointJobsTest.gpsFix(35.0, 139.0, 100.0);
        // The app reads the wall clock, which a test can't advance: the recording is made to have begun 65 minutes ago.
        a.locationTracker.startTime -= 65 * 60000L;
        a.app.trackStore.lastTrackTime -= 65 * 60000L;
        RouteWaypointJobsTest.gpsFix(35.001, 139.0, 100.0);    // the minute's update sums the track's 111 m
        RouteWaypointJobsTest.gpsFix(35.0012, 139.0, 100.0);
        assertEquals("トラック記録中  距離 0.11km  1:05", a.statusBar.getText().toString());
        org.robolectric.android.controller.ActivityController<MapsActivity> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(a), "controller"); // the controller that started it
        screen.recreate();
        idle();
        RouteWaypointJobsTest.gpsFix(35.0014, 139.0, 100.0);
        assertEquals("トラック記録中  距離 0.11km  1:05", screen.get().statusBar.getText().toString());
    }

    /** On a later launch (a new process): the recording goes on with the points of its last minute's save, the location
     *  service records, and the GPS menu ends it into a track of all its points. */
    @Test
    public void recordingGoesOnAfterALaterLaunch() {
        MapsActivity a = start();
        startRecording(a);
        RouteWaypointJobsTest.gpsFix(35.0, 139.0, 100.0);
        a.app.trackStore.lastTrackTime -= 60000L;                  // a minute later the recording is saved
        RouteWaypointJobsTest.gpsFix(35.001, 139.0, 100.0);
        MapsActivity later = MapJobsTest.laterLaunch(a);
        java.util.List<Intent> started = shadowOf(later).getAllStartedServices();
        assertTrue(started.get(started.size() - 1).getBooleanExtra("recordingtrack", false));
        RouteWaypointJobsTest.gpsFix(35.002, 139.0, 100.0);
        assertEquals(3, later.app.trackStore.currentTrack.points.size());
        assertEquals("トラック記録中  距離 0.11km  0:00", later.statusBar.getText().toString()); // its trip distance so far

        gpsMenu(later, "トラック記録の終了");
        assertEquals("トラックの記録終了", yes());
        assertEquals(3, later.app.trackStore.tracks.get(later.app.trackStore.tracks.size() - 1).pointCount);
    }

    /** A track drawn through TrackStore's own API (the path of a hand-drawn track): n points going north. */
    static int drawnTrack(TrackStore store, String name, int n, double lat0) {
        java.util.ArrayList<TrackPoint> pts = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            pts.add(new TrackPoint(lat0 + i * 0.001, 139.0, 100.0 + i, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0, ""));
        }
        return store.createTrackFromPoints(pts, name, 0, false);
    }

    /** Opens the track list the way the GPS menu does and returns it. */
    static TrackViewActivity openTrackList(MapsActivity a) {
        gpsMenu(a, "トラック（軌跡）の一覧");
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(TrackViewActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(-1, sent.getIntExtra("selected", 0));
        TrackViewActivity list = Robolectric.buildActivity(TrackViewActivity.class, sent).setup().get();
        idle();
        return list;
    }

    static java.util.List<Integer> rows(TrackViewActivity list) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (IntWrapper w : list.adapter.items) out.add(w.value);
        return out;
    }

    /** Picks an entry of the latest list dialog (ChoiceDialog) by its label. */
    static void choose(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.contentEquals(String.valueOf(items.getItem(i)))) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** The list from the GPS menu, sorting from the sort menu, search, delete, and 表示 back to the map. */
    @Test
    public void trackList() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        int b = drawnTrack(store, "Beta", 3, 35.0);
        int al = drawnTrack(store, "Alpha", 5, 35.1);
        int c = drawnTrack(store, "Gamma", 2, 35.2);
        store.tracks.get(c).memo = "alpha hut";
        TrackViewActivity list = openTrackList(a);
        assertEquals(3, list.adapter.getCount());

        list.showSortOptions();
        choose("名前");
        assertEquals(java.util.Arrays.asList(c, b, al), rows(list));
        list.showSortOptions();
        choose("サイズ");
        assertEquals(java.util.Arrays.asList(al, b, c), rows(list));

        list.searchTracks("ALPHA", true);
        assertEquals(2, list.adapter.getCount());
        assertTrue(rows(list).containsAll(java.util.Arrays.asList(al, c)));
        list.searchTracks("", true);

        list.showTrackMenu(c);
        choose("削除");
        assertEquals("トラックの削除", yes());
        assertEquals(2, store.tracks.size());
        assertEquals(java.util.Arrays.asList(al, b), rows(list));

        list.showTrackMenu(al);
        choose("表示");
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertTrue(result.getBooleanExtra("changepos", false));
        assertEquals(35.1, result.getDoubleExtra("lat", 0), 1e-9);
        assertTrue(store.tracks.get(al).visible);
        shadowOf(a).receiveResult(new Intent(a, TrackViewActivity.class), android.app.Activity.RESULT_OK, result);
        idle();
        assertEquals(35.1, a.map.getCameraPosition().target.latitude, 1e-6);
    }

    /** A search, then the folder picker closed with its OK button: every track is listed again. */
    @Test
    public void folderPickerClosedAfterASearchListsEveryTrack() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        drawnTrack(store, "Beta", 3, 35.0);
        drawnTrack(store, "Alpha", 5, 35.1);
        TrackViewActivity list = openTrackList(a);
        list.searchTracks("ALPHA", true);
        assertEquals(1, list.adapter.getCount());
        list.findViewById(R.id.gpsfoldersmallButton).performClick();
        GPSFolderViewActivity folders = RouteWaypointJobsTest.openFolders(list);
        folders.findViewById(R.id.folderviewButton).performClick();
        shadowOf(list).receiveResult(new Intent(list, GPSFolderViewActivity.class), android.app.Activity.RESULT_OK, shadowOf(folders).getResultIntent());
        idle();
        assertEquals(2, list.adapter.getCount());
    }

    /** The row of track t as the list draws it. */
    static View row(TrackViewActivity list, int t) {
        android.widget.ListView view = list.findViewById(R.id.trackviewList);
        return list.adapter.getView(list.adapter.indexOfItem(t), null, view);
    }

    /** One track checked by hand, then 全選択 and 選択した順に接続: each track joins once. */
    @Test
    public void selectAllAfterOneCheckJoinsEachTrackOnce() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        int b = drawnTrack(store, "Beta", 3, 35.0);
        drawnTrack(store, "Alpha", 5, 35.1);
        TrackViewActivity list = openTrackList(a);
        row(list, b).findViewById(R.id.trackviewCheck).performClick();
        idle();
        list.findViewById(R.id.menubottombarTrack).findViewById(R.id.menuBottomBarItem0).performClick();   // 全選択
        idle();
        list.showSelectionMenu();
        choose("トラックの接続");
        choose("選択した順に接続");
        assertEquals(8, store.tracks.get(store.tracks.size() - 1).pointCount);
    }

    /** With two tracks checked, deleting a track listed before them keeps their order numbers on them. */
    @Test
    public void deletingATrackKeepsTheCheckNumbers() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        int first = drawnTrack(store, "Alpha", 3, 35.0);
        drawnTrack(store, "Beta", 4, 35.1);
        drawnTrack(store, "Gamma", 5, 35.2);
        TrackViewActivity list = openTrackList(a);
        row(list, first + 2).findViewById(R.id.trackviewCheck).performClick();    // Gamma: 1
        idle();
        row(list, first + 1).findViewById(R.id.trackviewCheck).performClick();    // Beta: 2
        idle();
        list.showTrackMenu(first);
        choose("削除");
        assertEquals("トラックの削除", yes());
        assertEquals("1", ((TextView) row(list, first + 1).findViewById(R.id.trackviewNumber)).getText().toString()); // Gamma
        assertEquals("2", ((TextView) row(list, first).findViewById(R.id.trackviewNumber)).getText().toString());     // Beta
    }

    /** Lets an app take ACTION_SEND of this type, so the share sheet opens. */
    static void shareTarget(String type) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "org.example.share";
        info.activityInfo.name = "Share";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    /** The text of the file the last share sheet sends. */
    static String sharedText(android.app.Activity from, String type) throws Exception {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cyratix.superdem.fileprovider", uri.getAuthority());
        return new String(read(from, uri), java.nio.charset.StandardCharsets.UTF_8);
    }

    static byte[] read(android.content.Context context, android.net.Uri uri) throws Exception {
        java.io.InputStream in = context.getContentResolver().openInputStream(uri);
        byte[] bytes = in.readAllBytes();
        try {
            in.close();
        } catch (RuntimeException e) {
            // closing a provider stream reflects into java.io, which this JDK keeps closed to Robolectric
        }
        return bytes;
    }

    static org.w3c.dom.Document xml(String text) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(text)));
    }

    /** A recorded-like track to GPX, KML track, KML line and GeoJSON through the share sheet; each file parses. */
    @Test
    public void exportAndShareATrack() throws Exception {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        int t = drawnTrack(store, "山 & 川", 4, 35.0);
        TrackViewActivity list = openTrackList(a);
        for (String type : new String[]{"application/gpx", "application/kml", "application/geo+json"}) shareTarget(type);

        list.showTrackMenu(t);
        choose("外部への出力　＞");
        choose("GPX形式 #推奨");
        org.w3c.dom.Document gpx = xml(sharedText(list, "application/gpx"));
        assertEquals("gpx", gpx.getDocumentElement().getLocalName());
        assertEquals(4, gpx.getElementsByTagNameNS("*", "trkpt").getLength());
        assertEquals("山 & 川", gpx.getElementsByTagNameNS("*", "name").item(0).getTextContent());

        list.showTrackMenu(t);
        choose("外部への出力　＞");
        choose("KML(トラック)形式");
        org.w3c.dom.Document kml = xml(sharedText(list, "application/kml"));
        assertEquals(4, kml.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "coord").getLength());
        assertEquals(4, kml.getElementsByTagNameNS("*", "when").getLength());

        list.showTrackMenu(t);
        choose("外部への出力　＞");
        choose("KML(ライン)形式");
        kml = xml(sharedText(list, "application/kml"));
        String[] coords = kml.getElementsByTagNameNS("*", "coordinates").item(0).getTextContent().trim().split("\\s+");
        assertEquals(4, coords.length);
        assertEquals("139.000000,35.001000,101.000000", coords[1]);

        list.showTrackMenu(t);
        choose("外部への出力　＞");
        choose("GeoJSON形式");
        org.json.JSONObject json = new org.json.JSONObject(sharedText(list, "application/geo+json"));
        org.json.JSONObject feature = json.getJSONArray("features").getJSONObject(0);
        assertEquals("山 & 川", feature.getJSONObject("properties").getString("T1_Name"));
        org.json.JSONArray line = feature.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
        assertEquals(4, line.length());
        assertEquals(35.003, line.getJSONArray(3).getDouble(1), 1e-9);
    }

    /** Opens the point editor (データ編集（グラフ）) of track t from the list, as the list's menu does. */
    static TrackSegViewActivity openPointEditor(TrackViewActivity list, int t) {
        list.showTrackMenu(t);
        choose("グラフとデータ編集　＞");
        choose("データ編集（グラフ）");
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(TrackSegViewActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(t, sent.getIntExtra("replace_index", -1));
        TrackSegViewActivity seg = Robolectric.buildActivity(TrackSegViewActivity.class, sent).setup().get();
        idle();
        return seg;
    }

    /** Point editing from the list: split at two points, delete a range and save it back to the track. */
    @Test
    public void editTrackPoints() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        int t = drawnTrack(store, "edit", 6, 35.0);
        TrackViewActivity list = openTrackList(a);
        TrackSegViewActivity seg = openPointEditor(list, t);
        assertEquals(6, seg.trackPoints.size());

        seg.segmentAdapter.checked.set(2, true);
        seg.segmentAdapter.checked.set(4, true);
        seg.showSelectedTrackMenu();
        choose("分割");
        assertEquals("トラックの分割", yes());                       // 3 tracks from the 2 checked points
        assertEquals(4, store.tracks.size());
        assertTrue(!store.tracks.get(t).visible);
        int[] sizes = {store.getPointCount(1), store.getPointCount(2), store.getPointCount(3)};
        assertEquals(6 + 2, sizes[0] + sizes[1] + sizes[2]);         // a split point ends one part and starts the next

        seg.showSelectedTrackMenu();
        choose("２点間を選択");
        assertEquals(3, seg.segmentAdapter.countChecked());
        seg.showSelectedTrackMenu();
        choose("削除");
        assertEquals("トラックポイントの削除", yes());
        assertEquals(3, seg.trackPoints.size());
        seg.exitWithSave();
        assertEquals("編集結果の保存", yes());
        assertTrue(seg.isFinishing());
        assertEquals(t, shadowOf(seg).getResultIntent().getIntExtra("index", -1));
        store.unloadTrackPoints(t);
        assertEquals(3, store.getPointCount(t));
        store.ensureLoaded(t);
        assertEquals(35.005, store.tracks.get(t).points.get(2).latitude, 1e-9);
    }

    /** Runs one entry of the list's 変換 menu for track t and answers its prompt with yes. */
    static String convert(TrackViewActivity list, int t, String item) {
        list.showTrackMenu(t);
        choose("変換　＞");
        choose(item);
        return yes();
    }

    /** To route, reverse, to cross-section, joining across a stop, and cleanup of a recorded track with a stray fix. */
    @Test
    public void convertAndRepairTracks() {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        startRecording(a);
        for (int i = 0; i < 7; i++) fix(a, 35.0 + i * 0.0005, i == 4 ? 139.02 : 139.0, 100.0, 0L);
        gpsMenu(a, "トラック記録の一時停止");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);    // 手動で再開
        idle();
        gpsMenu(a, "トラック記録の再開");
        yes();
        fix(a, 35.0035, 139.0, 100.0, 0L);
        ArrayList<TrackPoint> rec = store.currentTrack.points;
        assertEquals(8, rec.size());
        for (int i = 0; i < rec.size(); i++) rec.get(i).time = 1_700_000_000_000L + i * 10_000L;   // fixes 10 s apart
        rec.get(4).accuracy = 40;                                             // the stray fix is a poor one
        gpsMenu(a, "トラック記録の終了");
        yes();
        int t = store.tracks.size() - 1;
        TrackViewActivity list = openTrackList(a);

        assertEquals("ルートへ変換", convert(list, t, "ルートへ変換する"));
        Track route = store.tracks.get(store.tracks.size() - 1);
        assertEquals(1, route.type);
        assertEquals(8, store.getPointCount(store.tracks.size() - 1));

        int sections = a.app.sectionStore.getSectionCount();
        assertEquals("断面図へ変換", convert(list, t, "断面図へ変換する"));
        assertEquals(sections + 1, a.app.sectionStore.getSectionCount());

        assertEquals("逆順トラック作成", convert(list, t, "逆順のトラック作成"));
        int r = store.tracks.size() - 1;
        store.ensureLoaded(r);
        assertEquals("(逆順)" + store.tracks.get(t).name, store.tracks.get(r).name);
        assertEquals(35.0035, store.tracks.get(r).points.get(0).latitude, 1e-9);
        assertEquals(1, store.tracks.get(r).points.get(1).flags & 1);         // the stop's end becomes a start

        assertEquals("クリーンナップ処理", convert(list, t, "クリーンナップ処理をする"));
        assertEquals("処理完了", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        int c = store.tracks.size() - 1;
        store.ensureLoaded(c);
        assertEquals(7, store.tracks.get(c).points.size());                   // the stray fix is gone
        for (TrackPoint p : store.tracks.get(c).points) assertEquals(139.0, p.longitude, 1e-9);
        assertTrue(store.tracks.get(t).name.startsWith("(オリジナル)"));

        assertEquals("停止前後をつなげる", convert(list, t, "停止前後をつなげる"));
        store.ensureLoaded(t);
        for (TrackPoint p : store.tracks.get(t).points) assertEquals(0, p.flags & 3);
    }

    /** SNS share image from the list: MapsActivity opens the image screen, 地図で作成 renders it, 共有 sends a JPEG. */
    @Test
    public void snsShareImage() throws Exception {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        int t = drawnTrack(store, "sns", 5, 35.0);
        TrackViewActivity list = openTrackList(a);
        list.showTrackMenu(t);
        choose("SNSシェア画像作成");
        Intent result = shadowOf(list).getResultIntent();
        assertTrue(result.getBooleanExtra("movetopdftrack", false));
        shadowOf(a).receiveResult(new Intent(a, TrackViewActivity.class), android.app.Activity.RESULT_OK, result);
        idle();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(PDFTrackViewActivity.class.getName(), sent.getComponent().getClassName());
        PDFTrackViewActivity sns = Robolectric.buildActivity(PDFTrackViewActivity.class, sent).setup().get();
        idle();

        sns.showPropertyDialog(a.app.mapControl.pdfManager.selectedIndex);           // 設定変更
        idle();
        androidx.fragment.app.DialogFragment prop = (androidx.fragment.app.DialogFragment)
                sns.getSupportFragmentManager().findFragmentByTag("PDFTrackProperty");
        ((AlertDialog) prop.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // 地図で作成
        for (int i = 0; i < 100 && a.app.mapControl.pdfManager.preview == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(a.app.mapControl.pdfManager.preview);

        shareTarget("image/jpeg");
        sns.showShareMenu();                                                           // 作成完了
        choose("共有");
        Intent chooser = shadowOf(sns).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] jpeg = read(sns, uri);
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
    }

    /** Waits for work the DEM worker thread hands back to the main thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** トラックの作成 puts the map in edit mode; points added at the cross and 完了 store a new track. */
    @Test
    public void drawATrackByHand() throws Exception {
        MapsActivity a = start();
        TrackStore store = a.app.trackStore;
        int before = store.tracks.size();
        gpsMenu(a, "トラックの作成");
        assertEquals("試用期間中", yes());
        assertEquals(2, a.mapView.getViewMode());
        for (int i = 0; i < 3; i++) {
            a.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
                    new com.google.android.gms.maps.model.LatLng(35.0 + i * 0.01, 139.0)));
            idle();
            a.menuBottomBar.findViewById(R.id.menuBottomBarItem1).performClick();    // ポイント追加
            idle();
        }
        assertEquals(3, a.mapView.getPointCount());
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem0).performClick();        // 完了
        waitFor(() -> store.tracks.size() == before + 1);
        Track drawn = store.tracks.get(before);
        assertEquals(0, drawn.type);
        assertTrue(drawn.name.endsWith("に作成"));
        assertEquals(3, store.getPointCount(before));
        assertEquals(2218.8, drawn.length, 1.0);                            // 0.02° of latitude at 35° N
        assertTrue(drawn.endTime > drawn.startTime);                        // times estimated along the line
    }

    /** 記録中のグラフ shows the profile of the running recording; its 現在位置を追跡 follows the position again. */
    @Test
    public void liveRecordingGraph() {
        MapsActivity a = start();
        startRecording(a);
        for (int i = 0; i < 3; i++) fix(a, 35.0 + i * 0.001, 139.0, 100.0 + 10 * i, 0L);
        gpsMenu(a, "記録中のグラフ");                                          // the trial note was shown at the start
        assertEquals(1, a.sectionMapController.getSectionMode());
        assertEquals(0, a.sectionMapController.getMenuType());
        assertEquals(3, a.sectionMapController.trackPoints.size());
        assertTrue(a.sectionView.isShown());

        // 現在位置を追跡 brings the map back to the position and follows it again (a touch on the graph stops following).
        a.setFollowEnabled(false);
        a.app.mapControl.moveCamera(36.0, 140.0, false, false);
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem1).performClick();
        idle();
        assertTrue(a.settings.autoScale);
        assertEquals(35.002, a.map.getCameraPosition().target.latitude, 1e-6);
    }

    /** A recording ended (はい) and saved, its track hidden in the list: no line of its points stays on the map. */
    @Test
    public void endedRecordingLeavesNoLineWhenItsTrackIsHidden() throws Exception {
        MapsActivity a = start();
        startRecording(a);
        for (int i = 0; i < 3; i++) fix(a, 35.0 + i * 0.001, 139.0, 100.0, 1000L * i);
        gpsMenu(a, "トラック記録の終了");
        assertEquals("トラックの記録終了", yes());
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("G")).getDialog().findViewById(R.id.trackend_ok).performClick();
        idle();
        TrackViewActivity list = openTrackList(a);
        View row = list.adapter.getView(0, null, list.findViewById(R.id.trackviewList));
        ((TrackListAdapter.ViewHolder) row.getTag()).toggleButton.performClick();      // 表示中 → 非表示
        assertTrue(!a.app.trackStore.tracks.get(0).visible);
        list.menuBar.findViewById(R.id.menuBarBack).performClick();
        MapJobsTest.returnResult(a, list, new Intent(a, TrackViewActivity.class));
        assertEquals(java.util.List.of(), MapJobsTest.recordingLines(a.map));
    }

    /** The map's line menu of a track: KML(トラック) shares a gx:Track, KML(ライン) a LineString. */
    @Test
    public void kmlTrackAndLineFromTheMapLineMenu() throws Exception {
        MapsActivity a = start();
        int t = drawnTrack(a.app.trackStore, "line", 4, 35.0);
        shareTarget("application/kml");
        a.showLineMenu(t);
        choose("外部への出力　＞");
        choose("KML(トラック)形式");
        org.w3c.dom.Document kml = xml(sharedText(a, "application/kml"));
        assertEquals(1, kml.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "Track").getLength());
        assertEquals(0, kml.getElementsByTagNameNS("*", "LineString").getLength());

        a.showLineMenu(t);
        choose("外部への出力　＞");
        choose("KML(ライン)形式");
        kml = xml(sharedText(a, "application/kml"));
        assertEquals(1, kml.getElementsByTagNameNS("*", "LineString").getLength());
        assertEquals(0, kml.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "Track").getLength());
    }
}
