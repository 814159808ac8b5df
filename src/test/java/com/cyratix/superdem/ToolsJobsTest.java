package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tools jobs J64-J75, each started where the map screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

    static SuperDemApplication app() {
        return (SuperDemApplication) RuntimeEnvironment.getApplication();
    }

    static MapsActivity startMaps() {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return maps;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The next screen the activity launched, checked to be of the given class. */
    static Intent launched(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static void button(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the row with this label in the latest list dialog (ChoiceDialog). */
    static void choose(String label) {
        AlertDialog d = dialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void j64SearchFindsNamesAndTypedCoordinates() throws Exception {
        MapsActivity maps = startMaps();
        maps.menuView.findViewById(R.id.menuFindButton).performClick();
        FindViewActivity fv = open(FindViewActivity.class, shadowOf(maps).getNextStartedActivityForResult().intent);
        waitFor(() -> app().overlayManager.dataLoaded);

        fv.runSearch("富士山");
        SearchResult fuji = app().bookmarks.results.get(0);
        assertEquals("富士山", fuji.name);
        assertEquals(35.3606, fuji.lat, 1e-3);
        assertEquals(3776.0, fuji.alt, 0.5);

        fv.runSearch("N35°21'38\" E138°43'39\"");
        assertEquals("緯度経度指定", app().bookmarks.results.get(0).name);
        fv.onResultSelected(0);
        Intent result = shadowOf(fv).getResultIntent();
        assertEquals(35.3606, result.getDoubleExtra("lat", 0), 1e-4);
        assertEquals(138.7275, result.getDoubleExtra("lon", 0), 1e-4);
        assertEquals(9999, result.getIntExtra("kencode", 0));
        assertTrue(fv.isFinishing());
    }

    /** The settings screen as the map screen opens it for page (openSettings). */
    static SettingsViewActivity settings(MapsActivity maps, int page) {
        maps.openSettings(page);
        return open(SettingsViewActivity.class, shadowOf(maps).getNextStartedActivityForResult().intent);
    }

    /** Clicks the settings row at this list position. */
    static void settingsRow(SettingsViewActivity sv, int position) {
        ListView list = sv.findViewById(R.id.settingsviewList);
        list.getAdapter().getView(position, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j69BackupIsListedAndRestoredFromTheSharedFolder() throws Exception {
        MapsActivity maps = startMaps();
        File pal = new File(new File(app().getFilesDir(), "Palette"), "mine.pal");
        pal.getParentFile().mkdirs();
        java.nio.file.Files.write(pal.toPath(), "before".getBytes());
        SettingsViewActivity sv = settings(maps, 0);
        settingsRow(sv, 2);
        waitFor(() -> dialog() != null && message(dialog()).equals("共有フォルダにバックアップを作成しました。"));
        java.nio.file.Files.write(pal.toPath(), "after".getBytes());

        maps.showSharedFolder();
        FileViewActivity fv = open(FileViewActivity.class, shadowOf(maps).getNextStartedActivityForResult().intent);
        assertEquals(1, fv.files.size());
        assertTrue(fv.files.get(0).name.matches("BackupSuperDemAData-\\d{4}(-\\d\\d){5}\\.bak"));

        ListView list = fv.findViewById(R.id.fileviewList);
        list.performItemClick(null, 0, 0);
        choose("リストア");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "リストアの完了".equals(shadowOf(dialog()).getTitle().toString()));
        assertEquals("before", new String(java.nio.file.Files.readAllBytes(pal.toPath())));
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(fv).getResultIntent().getBooleanExtra("finish", false));
    }

    @Test
    public void j70DriveBackupStaysBehindItsGateAndAsksForSignIn() {
        MapsActivity maps = startMaps();
        maps.openSettings(0);
        Intent settings = shadowOf(maps).getNextStartedActivityForResult().intent;
        shadowOf(app()).clearNextStartedActivities();
        SettingsViewActivity sv = open(SettingsViewActivity.class, new Intent(settings).putExtra("startBackupCloud", true));
        assertEquals("この機能は、機能制限解除後にご利用になれます。", message(dialog()));
        assertNull(shadowOf(sv).getNextStartedActivity());

        BackupCloudViewActivity cloud = open(BackupCloudViewActivity.class, new Intent(sv, BackupCloudViewActivity.class));
        assertEquals("Google にサインインしてください。", ((TextView) cloud.findViewById(R.id.backupcloudviewSigninDesc)).getText().toString());
        assertFalse(cloud.findViewById(R.id.backupcloudviewInit).isEnabled());
        assertFalse(cloud.findViewById(R.id.backupcloudviewRestore).isEnabled());
        assertEquals("現在の状態：バックアップ停止中", ((TextView) cloud.findViewById(R.id.backupcloudviewStatus)).getText().toString());
        cloud.findViewById(R.id.backupcloudviewSignin).performClick();
        Intent signIn = shadowOf(cloud).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
    }

    @Test
    public void j71RestoreListWithoutAccountIsEmpty() {
        startMaps();
        BackupCloudListActivity list = open(BackupCloudListActivity.class, new Intent(app(), BackupCloudListActivity.class));
        assertEquals(0, ((ListView) list.findViewById(R.id.backupcloudList)).getAdapter().getCount());
        list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
        assertFalse(shadowOf(list).getResultIntent().hasExtra("finish"));
    }

    @Test
    public void j72SettingsPageOpensAtItsHeaderAndSavesAChangedValue() {
        MapsActivity maps = startMaps();
        SettingsViewActivity sv = settings(maps, 9);
        ListView list = sv.findViewById(R.id.settingsviewList);
        View header = list.getAdapter().getView(list.getFirstVisiblePosition() - 1, null, list);
        assertEquals("音声案内", ((TextView) ((android.view.ViewGroup) header).getChildAt(0)).getText().toString());

        settingsRow(sv, 1);
        choose("MGRS");
        assertEquals(4, app().settings.renderMode);
        assertEquals(4, androidx.preference.PreferenceManager.getDefaultSharedPreferences(app()).getInt("SettingsStore.renderMode", 0));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("MGRS", ((TextView) ((android.view.ViewGroup) row).getChildAt(1)).getText().toString());

        settingsRow(sv, list.getAdapter().getCount() - 3);
        Intent help = shadowOf(sv).getNextStartedActivityForResult().intent;
        assertEquals(HelpViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(0, help.getIntExtra("chapter", -1));
    }

    @Test
    public void j73ManualStepsThroughChaptersAndSendsOutsideLinksOut() {
        startMaps();
        HelpViewActivity help = open(HelpViewActivity.class, new Intent(app(), HelpViewActivity.class).putExtra("chapter", 2));
        assertTrue(shadowOf(help.webView).getLastLoadedUrl().endsWith("index.html#ch-download"));
        MenuBottomBar bar = help.findViewById(R.id.menubottombarHelp);
        bar.findViewById(R.id.menuBottomBarItem0).performClick();
        bar.findViewById(R.id.menuBottomBarItem0).performClick();
        assertTrue(shadowOf(help.webView).getLastLoadedUrl().endsWith("/manual_android/"));

        String gsi = "https://www.gsi.go.jp/kikakuchousei/kikakuchousei40182.html";
        assertTrue(shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, gsi));
        Intent out = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(gsi, out.getDataString());
        assertFalse(shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, gsi + "?x"));
    }

    @Test
    public void j74WebPageLoadsOverHttpsAndOpensOutside() {
        startMaps();
        WebViewActivity web = open(WebViewActivity.class, new Intent(app(), WebViewActivity.class).putExtra("load", "http://example.org/a"));
        assertEquals("https://example.org/a", shadowOf(web.helpView).getLastLoadedUrl());
        MenuBottomBar bar = web.findViewById(R.id.menubottombarWeb);
        bar.findViewById(R.id.menuBottomBarItem3).performClick();
        Intent out = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/a", out.getDataString());
    }

    /** Clicks the row's own select button (the view of the row whose tag holds the index). */
    static boolean clickRow(View v) {
        if (v == null) return false;
        if (v.hasOnClickListeners() && v.getTag() instanceof Integer) {
            v.performClick();
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickRow(g.getChildAt(i))) return true;
            }
        }
        return false;
    }

    static void pickRow(Activity picker, int listId) throws Exception {
        ListView list = picker.findViewById(listId);
        waitFor(() -> {
            View row = list.getAdapter().getCount() > 0 ? list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list) : null;
            return row != null && clickRow(row);
        });
    }

    @Test
    public void j75PickersReturnTheChosenTrackAndPoint() throws Exception {
        MapsActivity maps = startMaps();
        java.util.ArrayList<TrackPoint> pts = new java.util.ArrayList<>();
        pts.add(new TrackPoint(35.0, 139.0, new java.util.Date(), 10.0));
        pts.add(new TrackPoint(35.01, 139.01, new java.util.Date(), 12.0));
        int track = app().routeStore.createTrackFromPoints(pts, "Walk", 0, false);
        app().routeStore.addWaypoint(new Waypoint(false, true, 1, "Hut", "", "", 35.2, 139.2, 800.0, 0.0, 0L, 0.0, 0.0, 901001, false, "", null));
        int point = app().routeStore.waypoints.size() - 1;

        maps.startNavigation();
        Intent ask = shadowOf(maps).getNextStartedActivityForResult().intent;
        SelectorTrackViewActivity tracks = open(SelectorTrackViewActivity.class, ask);
        pickRow(tracks, R.id.trackviewList);
        assertTrue(tracks.isFinishing());
        assertEquals(track, shadowOf(tracks).getResultIntent().getIntExtra("selected", -1));
        shadowOf(maps).receiveResult(ask, Activity.RESULT_OK, shadowOf(tracks).getResultIntent());
        assertTrue(app().settings.navigatingTrack);

        maps.pauseNavigation();
        maps.startPointNavigation();
        ask = shadowOf(maps).getNextStartedActivityForResult().intent;
        SelectorWaypointViewActivity points = open(SelectorWaypointViewActivity.class, ask);
        pickRow(points, R.id.waypointviewList);
        assertEquals(point, shadowOf(points).getResultIntent().getIntExtra("selected", -1));
        shadowOf(maps).receiveResult(ask, Activity.RESULT_OK, shadowOf(points).getResultIntent());
        assertTrue(app().settings.navigatingPoint);
        assertEquals(app().routeStore.waypoints.get(point).latitude, app().settings.targetLat, 1e-9);
    }
}
