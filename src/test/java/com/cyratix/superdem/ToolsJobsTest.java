/*
 * Drives the map screen's tool jobs end to end under Robolectric: search, backup and restore, the
 * cloud-backup gate, settings pages, the manual and web pages, the track and point pickers, photo
 * attachments, icon lists across a rotation, weather forecasts and the paper export. Each test
 * starts the map screen and triggers a job as the screen does. It then takes the intent the job
 * launches, opens that screen with open(), and acts through static helpers that click rows, pick
 * dialog items and wait on the main looper. FakeMediaStore and weatherServer supply the device's
 * image store and a forecast server on the loopback address. Settings fields and the dialog flag
 * outlive each test and are put back in resetSettings.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.start;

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

/** The tools jobs, each started where the map screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

    /** The settings object and the one-dialog flag outlive each test's application: put back what these tests change. */
    @org.junit.After
    public void resetSettings() {
        // SettingsStore is a singleton and sDialogShowing is a static flag, so both outlive the
        // per-test application; without this reset a later test would start offline, with
        // renderMode 4 left by the MGRS choice, or with a dialog believed open.
        SettingsStore s = SettingsStore.getInstance();
        s.showLabels = false;
        s.renderMode = 0;
        s.profileName = "";
        // pointProperties waits for this flag to turn true, so it must start false in each test.
        ChoiceDialog.sDialogShowing.set(false);
    }

    static SuperDemApplication app() {
        return (SuperDemApplication) RuntimeEnvironment.getApplication();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each step, then idles the main looper and sleeps 10 ms, at
        // most 1000 times, about 10 s in all.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check after the loop; the assertion fails with timed out if the
        // condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The next screen the activity launched, checked to be of the given class. */
    static Intent launched(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // launch; a null intent fails the check.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs the activity through create, start and resume, and the idle then runs the
        // work those steps posted.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static AlertDialog dialog() {
        // Returns the most recently created dialog, which may already be dismissed, or null if
        // none was made.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static void button(AlertDialog d, int which) {
        // Idles after the click so that the handler's posted work, such as a follow-up dialog, has
        // run before the caller looks.
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the row with this label in the latest list dialog (ChoiceDialog). */
    static void choose(String label) {
        AlertDialog d = dialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows match only when the item's toString equals the label exactly, and the first
            // match is clicked.
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // When no row matches, the test fails with the missing label named.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void searchFindsNamesAndTypedCoordinates() throws Exception {
        MapsActivity maps = start();
        maps.menuView.findViewById(R.id.menuFindButton).performClick();
        FindViewActivity fv = open(FindViewActivity.class, shadowOf(maps).getNextStartedActivityForResult().intent);
        // The search reads the place-name data, so the test waits until that data has loaded.
        waitFor(() -> app().nameDatabase.dataLoaded);
        app().settings.showLabels = true;  // offline: no network here

        fv.runSearch("富士山");
        // The results are read right after runSearch returns; the first one is checked.
        SearchResult fuji = app().findSearchState.results.get(0);
        assertEquals("富士山", fuji.name);
        assertEquals(35.3606, fuji.lat, 1e-3);
        assertEquals(3776.0, fuji.alt, 0.5);

        // Typed degrees, minutes and seconds are parsed: 35°21'38" is 35 + 21/60 + 38/3600 =
        // 35.3606 and 138°43'39" is 138 + 43/60 + 39/3600 = 138.7275.
        fv.runSearch("N35°21'38\" E138°43'39\"");
        assertEquals("緯度経度指定", app().findSearchState.results.get(0).name);
        // Selecting the result sets the result intent and finishes the search screen.
        fv.onResultSelected(0);
        Intent result = shadowOf(fv).getResultIntent();
        assertEquals(35.3606, result.getDoubleExtra("lat", 0), 1e-4);
        assertEquals(138.7275, result.getDoubleExtra("lon", 0), 1e-4);
        assertEquals(9999, result.getIntExtra("kencode", 0));
        assertTrue(fv.isFinishing());
    }

    /** The settings screen as the map screen opens it for page (openSettings). */
    static SettingsViewActivity settings(MapsActivity maps, int page) {
        // openSettings launches the settings screen for a result; its intent is taken from the
        // queue and opened as a new activity.
        maps.openSettings(page);
        return open(SettingsViewActivity.class, shadowOf(maps).getNextStartedActivityForResult().intent);
    }

    /** Clicks the settings row at this list position. */
    static void settingsRow(SettingsViewActivity sv, int position) {
        ListView list = sv.findViewById(R.id.settingsviewList);
        // performClick on a row view built by getView reaches the screen's row handler, and the
        // idle lets its dialog or job start.
        list.getAdapter().getView(position, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupIsListedAndRestoredFromTheSharedFolder() throws Exception {
        MapsActivity maps = start();
        // A palette file is written as before, backed up, changed to after, then restored; its
        // content afterwards shows the restore came from the backup.
        File pal = new File(new File(app().getFilesDir(), "Palette"), "mine.pal");
        pal.getParentFile().mkdirs();
        java.nio.file.Files.write(pal.toPath(), "before".getBytes());
        SettingsViewActivity sv = settings(maps, 0);
        // Row 2 of page 0 creates the backup in the shared folder, and the wait ends on its
        // completion message.
        settingsRow(sv, 2);
        waitFor(() -> dialog() != null && message(dialog()).equals("共有フォルダにバックアップを作成しました。"));
        java.nio.file.Files.write(pal.toPath(), "after".getBytes());

        maps.showSharedFolder();
        FileViewActivity fv = open(FileViewActivity.class, shadowOf(maps).getNextStartedActivityForResult().intent);
        assertEquals(1, fv.files.size());
        // The backup name is BackupSuperDemAData- followed by a four-digit group and five
        // two-digit groups joined by dashes, then .bak.
        assertTrue(fv.files.get(0).name.matches("BackupSuperDemAData-\\d{4}(-\\d\\d){5}\\.bak"));

        ListView list = fv.findViewById(R.id.fileviewList);
        // Tapping the one listed file offers a choice list; リストア and then two positive
        // confirmations start the restore.
        list.performItemClick(null, 0, 0);
        choose("リストア");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The restore finishes asynchronously, so the wait ends on the dialog titled リストアの完了.
        waitFor(() -> "リストアの完了".equals(shadowOf(dialog()).getTitle().toString()));
        assertEquals("before", new String(java.nio.file.Files.readAllBytes(pal.toPath())));
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Closing the completion dialog sets a result carrying finish = true.
        assertTrue(shadowOf(fv).getResultIntent().getBooleanExtra("finish", false));
    }

    @Test
    public void driveBackupStaysBehindItsGateAndAsksForSignIn() {
        MapsActivity maps = start();
        maps.openSettings(0);
        Intent settings = shadowOf(maps).getNextStartedActivityForResult().intent;
        // Robolectric records launches on the application, so earlier ones are cleared and the
        // null check below sees only what the settings screen started.
        shadowOf(app()).clearNextStartedActivities();
        // startBackupCloud asks the settings screen to open cloud backup at once; behind the gate
        // it shows the message and launches nothing.
        SettingsViewActivity sv = open(SettingsViewActivity.class, new Intent(settings).putExtra("startBackupCloud", true));
        assertEquals("この機能は、機能制限解除後にご利用になれます。", message(dialog()));
        assertNull(shadowOf(sv).getNextStartedActivity());

        // Opened directly, the cloud screen shows the signed-out state, with init and restore
        // disabled and backup stopped.
        BackupCloudViewActivity cloud = open(BackupCloudViewActivity.class, new Intent(sv, BackupCloudViewActivity.class));
        assertEquals("Google にサインインしてください。", ((TextView) cloud.findViewById(R.id.backupcloudviewSigninDesc)).getText().toString());
        assertFalse(cloud.findViewById(R.id.backupcloudviewInit).isEnabled());
        assertFalse(cloud.findViewById(R.id.backupcloudviewRestore).isEnabled());
        assertEquals("現在の状態：バックアップ停止中", ((TextView) cloud.findViewById(R.id.backupcloudviewStatus)).getText().toString());
        cloud.findViewById(R.id.backupcloudviewSignin).performClick();
        // The sign-in button launches an activity for a result; only that a launch happened is
        // checked.
        Intent signIn = shadowOf(cloud).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
    }

    @Test
    public void restoreListWithoutAccountIsEmpty() {
        start();
        BackupCloudListActivity list = open(BackupCloudListActivity.class, new Intent(app(), BackupCloudListActivity.class));
        // With no signed-in account the list stays empty, and back finishes it without a finish
        // extra.
        assertEquals(0, ((ListView) list.findViewById(R.id.backupcloudList)).getAdapter().getCount());
        list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
        assertFalse(shadowOf(list).getResultIntent().hasExtra("finish"));
    }

    @Test
    public void settingsPageOpensAtItsHeaderAndSavesAChangedValue() {
        MapsActivity maps = start();
        SettingsViewActivity sv = settings(maps, 9);
        ListView list = sv.findViewById(R.id.settingsviewList);
        // Page 9 scrolls the list so that its header sits just above the first visible row.
        View header = list.getAdapter().getView(list.getFirstVisiblePosition() - 1, null, list);
        assertEquals("音声案内", ((TextView) ((android.view.ViewGroup) header).getChildAt(0)).getText().toString());

        settingsRow(sv, 1);
        choose("MGRS");
        // The MGRS choice is stored as 4 in both the field and the preference, and the re-rendered
        // row's second child shows the chosen name.
        assertEquals(4, app().settings.renderMode);
        assertEquals(4, androidx.preference.PreferenceManager.getDefaultSharedPreferences(app()).getInt("SettingsStore.renderMode", 0));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("MGRS", ((TextView) ((android.view.ViewGroup) row).getChildAt(1)).getText().toString());

        // The third row from the end opens the manual at chapter 0.
        settingsRow(sv, list.getAdapter().getCount() - 3);
        Intent help = shadowOf(sv).getNextStartedActivityForResult().intent;
        assertEquals(HelpViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(0, help.getIntExtra("chapter", -1));
    }

    @Test
    public void manualStepsThroughChaptersAndSendsOutsideLinksOut() {
        start();
        HelpViewActivity help = open(HelpViewActivity.class, new Intent(app(), HelpViewActivity.class).putExtra("chapter", 2));
        // Chapter 2 loads the manual page with the ch-download anchor; two clicks on the first
        // bottom-bar item then reach the manual's root.
        assertTrue(shadowOf(help.webView).getLastLoadedUrl().endsWith("index.html#ch-download"));
        MenuBottomBar bar = help.findViewById(R.id.menubottombarHelp);
        bar.findViewById(R.id.menuBottomBarItem0).performClick();
        bar.findViewById(R.id.menuBottomBarItem0).performClick();
        assertTrue(shadowOf(help.webView).getLastLoadedUrl().endsWith("/manual_android/"));

        String gsi = "https://www.gsi.go.jp/kikakuchousei/kikakuchousei40182.html";
        // The WebViewClient claims this exact external page by returning true and hands it to an
        // ACTION_VIEW intent; the same address with a query added returns false and stays inside
        // the view.
        assertTrue(shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, gsi));
        Intent out = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(gsi, out.getDataString());
        assertFalse(shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, gsi + "?x"));
    }

    @Test
    public void webPageLoadsOverHttpsAndOpensOutside() {
        start();
        WebViewActivity web = open(WebViewActivity.class, new Intent(app(), WebViewActivity.class).putExtra("load", "http://example.org/a"));
        // An http address is loaded as https, and the fourth bottom-bar item opens that https
        // address outside the app.
        assertEquals("https://example.org/a", shadowOf(web.helpView).getLastLoadedUrl());
        MenuBottomBar bar = web.findViewById(R.id.menubottombarWeb);
        bar.findViewById(R.id.menuBottomBarItem3).performClick();
        Intent out = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/a", out.getDataString());
    }

    /** Clicks the row's own select button (the view of the row whose tag holds the index). */
    static boolean clickRow(View v) {
        // Searches depth first and clicks the first view that has a click listener and an Integer
        // tag; a null view or no match gives false.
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
            // The list may fill later, so waitFor retries this check until the list has rows and a
            // select button in the last row has been clicked.
            View row = list.getAdapter().getCount() > 0 ? list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list) : null;
            return row != null && clickRow(row);
        });
    }

    @Test
    public void pickersReturnTheChosenTrackAndPoint() throws Exception {
        MapsActivity maps = start();
        java.util.ArrayList<TrackPoint> pts = new java.util.ArrayList<>();
        pts.add(new TrackPoint(35.0, 139.0, new java.util.Date(), 10.0));
        pts.add(new TrackPoint(35.01, 139.01, new java.util.Date(), 12.0));
        // createTrackFromPoints returns the new track's index, which the picker must return as
        // selected.
        int track = app().routeStore.createTrackFromPoints(pts, "Walk", 0, false);
        app().routeStore.addWaypoint(new Waypoint(false, true, 1, "Hut", "", "", 35.2, 139.2, 800.0, 0.0, 0L, 0.0, 0.0, 901001, false, "", null));
        int point = app().routeStore.waypoints.size() - 1;

        maps.startNavigation();
        // startNavigation first asks for a track through SelectorTrackViewActivity; the picker's
        // result is fed back to the map with receiveResult.
        Intent ask = shadowOf(maps).getNextStartedActivityForResult().intent;
        SelectorTrackViewActivity tracks = open(SelectorTrackViewActivity.class, ask);
        pickRow(tracks, R.id.trackviewList);
        assertTrue(tracks.isFinishing());
        assertEquals(track, shadowOf(tracks).getResultIntent().getIntExtra("selected", -1));
        shadowOf(maps).receiveResult(ask, Activity.RESULT_OK, shadowOf(tracks).getResultIntent());
        // Starting navigation with the options for 1 on the picked track leaves verbose on.
        NavigationJobsTest.begin(NavigationJobsTest.naviOptions(maps, 1), false);
        assertTrue(app().settings.verbose);

        maps.pauseNavigation();
        // After a pause, point navigation asks for a waypoint; the returned index must match the
        // point added, and that point's latitude becomes targetLat.
        maps.startPointNavigation();
        ask = shadowOf(maps).getNextStartedActivityForResult().intent;
        SelectorWaypointViewActivity points = open(SelectorWaypointViewActivity.class, ask);
        pickRow(points, R.id.waypointviewList);
        assertEquals(point, shadowOf(points).getResultIntent().getIntExtra("selected", -1));
        shadowOf(maps).receiveResult(ask, Activity.RESULT_OK, shadowOf(points).getResultIntent());
        NavigationJobsTest.begin(NavigationJobsTest.naviOptions(maps, 0), false);
        assertTrue(app().settings.debugLog);
        assertEquals(app().routeStore.waypoints.get(point).latitude, app().settings.targetLat, 1e-9);
    }

    /** The device's image store as the photo code queries it: one row per JPEG the test wrote. */
    public static class FakeMediaStore extends android.content.ContentProvider {
        /**
         * photos and taken run in parallel, so entry i is a file and its time in milliseconds, and
         * its row id is i + 1.
         */
        static final java.util.ArrayList<File> photos = new java.util.ArrayList<>();
        static final java.util.ArrayList<Long> taken = new java.util.ArrayList<>();
        /**
         * Holds the application the lists belong to; photo() resets them when a new test's
         * application appears.
         */
        static Object owner;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
        /**
         * Writes are ignored: insert returns null, and delete and update report 0 rows.
         */
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without a projection, the three columns _id, datetaken and _data are returned.
            String[] cols = projection != null ? projection : new String[]{"_id", "datetaken", "_data"};
            android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
            for (int i = 0; i < photos.size(); i++) {
                // Selections are told apart only by their first column name: datetaken keeps rows
                // with args[0] <= time <= args[1], _data keeps the exact path, and _id keeps the
                // row whose id string equals args[0]; any other selection returns all rows.
                if (selection != null && selection.startsWith("datetaken") && (taken.get(i) < Long.parseLong(args[0]) || taken.get(i) > Long.parseLong(args[1]))) continue;
                if (selection != null && selection.startsWith("_data") && !photos.get(i).getAbsolutePath().equals(args[0])) continue;
                if (selection != null && selection.startsWith("_id") && !args[0].equals("" + (i + 1))) continue;
                Object[] row = new Object[cols.length];
                for (int j = 0; j < cols.length; j++) {
                    // _id gives i + 1, datetaken gives the time, and every other column gives the
                    // file's absolute path.
                    row[j] = cols[j].equals("_id") ? (Object) (i + 1) : cols[j].equals("datetaken") ? taken.get(i) : photos.get(i).getAbsolutePath();
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last path segment is the 1-based id, so id 2 opens photos[1]; an id above the
            // count throws FileNotFoundException.
            int id = Integer.parseInt(uri.getLastPathSegment());
            if (id > photos.size()) throw new java.io.FileNotFoundException(uri.toString());
            return android.os.ParcelFileDescriptor.open(photos.get(id - 1), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** Writes a JPEG with EXIF GPS at (lat, lon) taken at time and puts it into the image store. */
    static android.net.Uri photo(double lat, double lon, long time) throws Exception {
        // Each test has a new application, so the lists are cleared and the provider is registered
        // again under media, the MediaStore authority.
        if (FakeMediaStore.owner != app()) {
            FakeMediaStore.owner = app();
            FakeMediaStore.photos.clear();
            FakeMediaStore.taken.clear();
            Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        }
        // File names follow the current count (IMG0.jpg, then IMG1.jpg), so earlier photos are not
        // overwritten.
        File f = new File(app().getCacheDir(), "IMG" + FakeMediaStore.photos.size() + ".jpg");
        java.nio.file.Files.write(f.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(f.getAbsolutePath());
        // setLatLong writes the GPS tags, and saveAttributes rewrites the file with them.
        exif.setLatLong(lat, lon);
        // The formatter uses the JVM's default time zone, so the written time follows that zone.
        exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME, new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(time)));
        exif.saveAttributes();
        FakeMediaStore.photos.add(f);
        FakeMediaStore.taken.add(time);
        // The returned uri ends in the new count, the same 1-based id that query and openFile use.
        return android.net.Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + FakeMediaStore.photos.size());
    }

    /** The property dialog of waypoint index, opened from the waypoint list as the map screen does. */
    static WaypointPropertyDialog pointProperties(MapsActivity maps, int index) throws Exception {
        maps.showPointerList();
        WaypointViewActivity list = open(WaypointViewActivity.class, shadowOf(maps).getNextStartedActivityForResult().intent);
        // showPointMenu is retried until the choice-dialog flag turns true, because the list may
        // not be ready on the first try.
        waitFor(() -> {
            list.showPointMenu(index);
            return ChoiceDialog.sDialogShowing.get();
        });
        choose("プロパティ");
        // The property dialog fragment is found by its tag G.
        return (WaypointPropertyDialog) list.getFragmentManager().findFragmentByTag("G");
    }

    @Test
    public void pickedPhotoIsAttachedToThePoint() throws Exception {
        MapsActivity maps = start();
        app().routeStore.addWaypoint(new Waypoint(false, true, 1, "Hut", "", "", 35.36, 138.73, 800.0, 0.0, 0L, 0.0, 0.0, 901001, false, "", null));
        int point = app().routeStore.waypoints.size() - 1;
        android.net.Uri picked = photo(35.3605, 138.7305, 1700000000000L);

        WaypointPropertyDialog prop = pointProperties(maps, point);
        // pickFromNearby launches the nearby-photo picker with the point's own coordinates, 35.36
        // and 138.73, not the photo's.
        prop.pickFromNearby();
        Intent nearby = shadowOf(prop.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(PhotoCustomPickerActivity.class.getName(), nearby.getComponent().getClassName());
        assertEquals(35.36, nearby.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(138.73, nearby.getDoubleExtra("lon", 0), 1e-9);

        prop.pickPhotos();
        Intent chooser = shadowOf(prop.getActivity()).getNextStartedActivityForResult().intent;
        // pickPhotos wraps an ACTION_OPEN_DOCUMENT intent that allows several files in a chooser,
        // and the inner intent is read from EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The pick is delivered directly with request code 27; the positive button then saves the
        // point with the uri attached.
        prop.onActivityResult(27, Activity.RESULT_OK, new Intent().setData(picked));
        ((AlertDialog) prop.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoLink[] attached = app().routeStore.waypoints.get(point).attachments;
        assertEquals(1, attached.length);
        assertEquals(picked.toString(), attached[0].name);
    }

    /** A rotation while the point's icon list shows, then キャンセル: the list closes and the point keeps its icon. */
    @Test
    public void iconListCancelledAfterRotationKeepsTheIcon() throws Exception {
        MapsActivity maps = start();
        app().routeStore.addWaypoint(new Waypoint(false, true, 1, "Hut", "", "", 35.36, 138.73, 800.0, 0.0, 0L, 0.0, 0.0, 901001, false, "", null));
        int point = app().routeStore.waypoints.size() - 1;
        WaypointPropertyDialog prop = pointProperties(maps, point);
        prop.getDialog().findViewById(R.id.waypointprop_icon_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The activity's controller is read from the shadow's controller field, so the activity
        // showing the dialog can be recreated as on a rotation.
        org.robolectric.android.controller.ActivityController<?> list =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(prop.getActivity()), "controller");
        list.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        IconListDialog icons = null;
        // After recreation, the icon list is a restored fragment of the new activity and is found
        // by its type.
        for (android.app.Fragment f : ((Activity) list.get()).getFragmentManager().getFragments()) {
            if (f instanceof IconListDialog) icons = (IconListDialog) f;
        }
        assertNotNull(icons);
        // キャンセル closes the list and leaves the icon at 901001, the value the point was created
        // with.
        button((AlertDialog) icons.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(icons.isAdded());
        assertEquals(901001, app().routeStore.waypoints.get(point).icon);
    }

    @Test
    public void missingPhotoIsRestoredByDateThenUnlinked() throws Exception {
        // The restore searches the image store, which needs the image-reading permission.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        MapsActivity maps = start();
        long taken = 1700000000000L;
        // The link points at a path with no file behind it, and the photo written below was taken
        // 10 000 ms later, close to the point.
        PhotoLink[] gone = {new PhotoLink("/storage/emulated/0/DCIM/moved.jpg", taken)};
        app().routeStore.addWaypoint(new Waypoint(false, true, 1, "Hut", "", "", 35.36, 138.73, 800.0, 0.0, 0L, 0.0, 0.0, 901001, false, "", gone));
        int point = app().routeStore.waypoints.size() - 1;
        android.net.Uri found = photo(35.3605, 138.7305, taken + 10000);

        WaypointPropertyDialog prop = pointProperties(maps, point);
        android.view.ViewGroup photos = prop.getDialog().findViewById(R.id.waypointprop_phototable);
        // The first row button in the photo table opens that photo's menu.
        assertTrue(clickRow(photos));
        choose("復元する");
        // Restoring by date replaces the link with the image-store uri and its taken time, 10 000
        // ms after the old one.
        assertEquals(found.toString(), prop.photoUris.get(0).name);
        assertEquals(taken + 10000, prop.photoUris.get(0).time);

        assertTrue(clickRow(photos));
        choose("関連づけをやめる");
        // 関連づけをやめる removes the link, leaving the list empty.
        assertEquals(0, prop.photoUris.size());
    }

    /**
     * One hourly and one daily record, in the forecast JSON shape that the repository parses.
     */
    static final String HOURLY = "{\"forecastHourly\":{\"hours\":["
            + "{\"forecastStart\":\"2024-05-01T00:00:00Z\",\"cloudCover\":0.1,\"conditionCode\":\"Clear\",\"daylight\":false,"
            + "\"humidity\":0.5,\"precipitationAmount\":0,\"precipitationChance\":0.1,\"precipitationType\":\"clear\","
            + "\"temperature\":12.5,\"snowfallIntensity\":0,\"windDirection\":90,\"windSpeed\":3.2}]}}";
    static final String DAILY = "{\"forecastDaily\":{\"days\":["
            + "{\"forecastStart\":\"2024-05-01T00:00:00Z\",\"forecastEnd\":\"2024-05-02T00:00:00Z\",\"conditionCode\":\"Rain\","
            + "\"precipitationAmount\":4.0,\"precipitationChance\":0.8,\"precipitationType\":\"rain\",\"temperatureMax\":18,\"temperatureMin\":9}]}}";

    /** A weather server on the loopback address; the forecast URL template points at it. */
    static com.sun.net.httpserver.HttpServer weatherServer(String daily, java.util.List<String> asked) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL template.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Each request URI is recorded; a path ending in hourly gets HOURLY, and every other
            // path gets the daily body passed in.
            asked.add(ex.getRequestURI().toString());
            byte[] body = (ex.getRequestURI().getPath().endsWith("hourly") ? HOURLY : daily).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The repository fills %%type, %%lat and %%lon in the template for each request.
        ForecastRepository.getInstance().setUrlTemplate("http://127.0.0.1:" + server.getAddress().getPort() + "/%%type?lat=%%lat&lon=%%lon");
        return server;
    }

    @Test
    public void forecastForTheMapCentreIsFetchedAndParsed() throws Exception {
        MapsActivity maps = start();
        // A copy-on-write list is used because the server thread adds to it while the test thread
        // reads it.
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.sun.net.httpserver.HttpServer server = weatherServer(DAILY, asked);
        try {
            // get() waits for the task, and waitFor then idles the main looper until the daily
            // forecast is stored.
            new WeatherRefreshTask(maps, maps, false).get();
            waitFor(() -> app().forecastRepository.dailyForecasts.size() == 1);
        } finally {
            server.stop(0);
        }
        com.google.android.gms.maps.model.LatLng centre = maps.map.getCameraPosition().target;
        // The hourly request comes first, with the map centre written to seven decimals in US
        // format.
        assertEquals(String.format(java.util.Locale.US, "/hourly?lat=%.7f&lon=%.7f", centre.latitude, centre.longitude), asked.get(0));
        assertTrue(asked.get(1).startsWith("/daily?"));
        ForecastRecord hour = app().forecastRepository.hourlyForecasts.get(0);
        // Condition Clear with daylight false becomes 快晴 with the moon_stars icon, and hour.time
        // holds forecastStart in epoch milliseconds.
        assertEquals("快晴", hour.description);
        assertEquals("moon_stars", hour.icon);
        assertEquals(1714521600000L, hour.time);
        DailyForecast day = app().forecastRepository.dailyForecasts.get(0);
        assertEquals("雨", day.description);
        assertEquals(18.0, day.highTemp, 0);
        // A successful fetch shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no active network, the next refresh shows the no-connection dialog instead of
        // fetching.
        shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new WeatherRefreshTask(maps, maps, false).get();
        assertEquals("天気情報の取得不可", shadowOf(dialog()).getTitle().toString());
        assertEquals("ネットに接続していないため天気情報は取得できません。", message(dialog()));
    }

    @Test
    public void paperModeExportsJpegToTheImageScreen() throws Exception {
        MapsActivity maps = start();
        maps.printPdf();
        shadowOf(Looper.getMainLooper()).idle();
        // printPdf shows the paper settings dialog under tag G; its positive button puts the
        // manager into mode 1, centred on the camera target.
        PaperPropDialogFragment paper = (PaperPropDialogFragment) maps.getSupportFragmentManager().findFragmentByTag("G");
        ((AlertDialog) paper.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PdfManager pdf = maps.pdfManager;
        assertEquals(1, pdf.getMode());
        com.google.android.gms.maps.model.LatLng centre = maps.map.getCameraPosition().target;
        assertEquals(centre.latitude, pdf.settings.center.latitude, 1e-6);
        assertTrue(pdf.settings.scale > 0);

        // (exportPdf needs android.graphics.pdf.PdfDocument, which has no implementation under Robolectric)
        FileNames.StringResult[] out = {null, null};
        // loadOverlay reports through the callback, and out[1] receives the result, whose value is
        // the image path.
        pdf.loadOverlay(null, r -> out[1] = r);
        waitFor(() -> out[1] != null);
        assertTrue(out[1].success);
        // The image screen opens on the written file, and its first bottom-bar item brings up the
        // 画像の操作 dialog.
        PDFImageViewActivity image = open(PDFImageViewActivity.class, new Intent(maps, PDFImageViewActivity.class).putExtra("filepath", out[1].value));
        ((MenuBottomBar) image.findViewById(R.id.menubottombarPdfimage)).findViewById(R.id.menuBottomBarItem0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("画像の操作", shadowOf(dialog()).getTitle().toString());
    }

    /** A rotation while the point's icon list shows, then a group tab and an icon: the list closes and the icon comes first among the recent ones. */
    @Test
    public void iconListPickedAfterRotationTakesTheIcon() throws Exception {
        MapsActivity maps = start();
        app().routeStore.addWaypoint(new Waypoint(false, true, 1, "Hut", "", "", 35.36, 138.73, 800.0, 0.0, 0L, 0.0, 0.0, 901001, false, "", null));
        WaypointPropertyDialog prop = pointProperties(maps, app().routeStore.waypoints.size() - 1);
        prop.getDialog().findViewById(R.id.waypointprop_icon_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        org.robolectric.android.controller.ActivityController<?> list =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(prop.getActivity()), "controller");
        list.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        IconListDialog icons = null;
        for (android.app.Fragment f : ((Activity) list.get()).getFragmentManager().getFragments()) {
            if (f instanceof IconListDialog) icons = (IconListDialog) f;
        }
        // tab2 switches the icon group, and in that group's last row the view with id 2000010 is
        // clicked.
        icons.getDialog().findViewById(R.id.iconlistview_tab2).performClick();
        ListView rows = icons.getDialog().findViewById(R.id.iconlistview_list);
        View last = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(2000010);
        last.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(icons.isAdded());
        // The picked icon's id lands at the head of favoriteIcons, and the list has closed.
        assertEquals(2000010, app().iconProvider.favoriteIcons.get(0).iconId);
    }
}
