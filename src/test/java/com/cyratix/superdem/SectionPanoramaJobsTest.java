/*
 * Writes DEM tiles straight into DEMMap's cache folder and drives the map's tool menu over them: a
 * cross-section, a line of sight and a panorama are built, checked against the heights the tiles
 * hold, and saved. The list screens for saved sections, sight lines and panoramas are then used to
 * sort, search, export, delete and show. Tool work is chained by hand: toolMenu opens a tool,
 * moveTo and bottom take points at the camera and start the job, and drainDem lets the DEM worker
 * and the main looper finish before anything is checked. The stores live on the shared
 * application, and FileProvider's static root cache is cleared before each test.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.MapJobsTest.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Cross-sections, lines of sight and panoramas over DEM tiles the test writes. */
@RunWith(RobolectricTestRunner.class)
public class SectionPanoramaJobsTest {

    /** FileProvider keeps its roots in a static cache: an earlier test's folders are not this one's. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reads the private static field by reflection and empties the map it holds, so
        // FileProvider builds its roots again for this test's folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Puts a DEM tile of the given zoom (heights in cm, row-major 256x256) into DEMMap's cache: its file
     * and index entry, then has DEMMap read the index again.
     */
    static void putDemTile(DEMMap dem, int zoom, int x, int y, int[] heights) throws Exception {
        // The file name packs zoom in two digits and x and y in five each; for example zoom 14, x
        // 14518, y 6451 gives 141451806451.dat.
        String name = String.format("%02d%05d%05d.dat", zoom, x, y);
        File dir = FileNames.getFilesFile(dem.dirName, "");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // Heights go to the file as the byte form of the int array, 256 × 256 values of 4
            // bytes each, which matches the size recorded in the index below.
            out.write(FileNames.intsToBytes(heights));
        }
        // A new FileOutputStream truncates DEMMap.dat, so the index then names only this tile; a
        // second call in one test leaves the first tile's file without an entry.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "DEMMap.dat")))) {
            out.writeInt(102);
            out.writeInt(1);
            out.writeLong(FileNames.packTriple(zoom, x, y));
            out.writeUTF(name);
            out.writeLong(System.currentTimeMillis());
            // The tile file's byte count: 65536 heights of 4 bytes, 262144.
            out.writeInt(heights.length * 4);
            out.writeBoolean(false);
        }
        // The reload makes DEMMap take up the index just written, including the new tile.
        dem.loadIndex();
    }

    /** Runs the DEM worker's queue and what it posts back to the main thread. */
    static void drainDem(DEMMap dem) throws Exception {
        // Each of three rounds posts a job to the DEM worker that counts the latch down, waits up
        // to 10 s for it to run, then runs the main looper so what the worker posted back is
        // handled; a timeout fails the test.
        for (int i = 0; i < 3; i++) {
            final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            dem.postDone(() -> { done.countDown(); return true; });
            assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
            idle();
        }
    }

    /** Taps row id of the tool menu (ツール) and, for a gated row, OK on the trial notice. */
    static void toolMenu(MapsActivity a, int id, boolean gated) {
        a.findViewById(R.id.menuToolButton).performClick();
        idle();
        // The tool menu is the dialog fragment tagged G; the row is found by comparing id with
        // each button's view id.
        MapMenuDialog menu = (MapMenuDialog) a.getFragmentManager().findFragmentByTag("G");
        for (android.widget.Button b : menu.itemButtons) {
            if (b.getId() == id) b.performClick();
        }
        idle();
        if (gated) {
            // A gated row shows a trial notice first; its positive button lets the tool go on.
            AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(trial);
            trial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /**
     * Maps item 0 to 4 to the bottom bar's button ids, taps that button and runs the main looper.
     */
    static void bottom(MenuBottomBar bar, int item) {
        int[] ids = {R.id.menuBottomBarItem0, R.id.menuBottomBarItem1, R.id.menuBottomBarItem2, R.id.menuBottomBarItem3, R.id.menuBottomBarItem4};
        bar.findViewById(ids[item]).performClick();
        idle();
    }

    static void moveTo(MapsActivity a, double lat, double lon) {
        // Moves only the camera; the tests then take the point with a bottom-bar button.
        a.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
        idle();
    }

    /** Puts a zoom-14 tile near 35.70, 139.00 rising eastwards 1 m a pixel from 100 m; gives points at its pixels 51 and 204. */
    static FileNames.LatLon[] eastwardSlope(MapsActivity a) throws Exception {
        // The returned LatLon carries the tile x in lat and the tile y in lon, as the casts below
        // read them.
        FileNames.LatLon t = FileNames.latLonToTile(35.70, 139.00, 14);
        int tx = (int) t.lat, ty = (int) t.lon;
        int[] heights = new int[256 * 256];
        // Heights are in cm: column c gets 10000 + 100 c, so 100 m at column 0 and 1 m more for
        // each column.
        for (int i = 0; i < heights.length; i++) heights[i] = 10000 + (i % 256) * 100;
        putDemTile(a.app.demMap, 14, tx, ty, heights);
        // Tile fractions 0.2 and 0.8 of 256 pixels are 51.2 and 204.8, which fall in columns 51
        // and 204, heights 151 m and 304 m, both halfway down the tile.
        return new FileNames.LatLon[] { FileNames.tileToLatLon(tx + 0.2, ty + 0.5, 14), FileNames.tileToLatLon(tx + 0.8, ty + 0.5, 14) };
    }

    @Test
    public void createCrossSectionSavesDemHeights() throws Exception {
        MapsActivity a = start();
        FileNames.LatLon[] ends = eastwardSlope(a);
        FileNames.LatLon west = ends[0], east = ends[1];

        // Row 1 is gated, so its trial notice is answered before the ends are taken.
        toolMenu(a, 1, true);
        assertEquals(1, a.mapView.getScreenMode());
        moveTo(a, west.lat, west.lon);
        // Bottom item 1 takes a point with the camera on the west end, and again below with it on
        // the east end.
        bottom(a.menuBottomBar, 1);
        moveTo(a, east.lat, east.lon);
        bottom(a.menuBottomBar, 1);
        assertEquals(2, a.mapView.getPointCount());
        // Item 0 starts building the section, which needs the DEM worker, hence drainDem before
        // the mode check.
        bottom(a.menuBottomBar, 0);
        drainDem(a.app.demMap);
        assertEquals(2, a.mapView.getScreenMode());
        assertTrue(a.mapView.sectionPoints.size() > 100);
        a.menuBar.findViewById(R.id.menuBarItem4).performClick();           // 比率 → 2倍 exaggerates the heights
        choose("2倍");
        assertEquals(2, a.sectionView.ratioIndex);
        // Item 1 now saves the section; the saved heights checked below are the DEM's, unchanged
        // by the 2倍 ratio.
        bottom(a.menuBottomBar, 1);

        // Read back from SectionData/: the ends lie at pixels 51 and 204 of a tile rising 1 m a pixel from 100 m.
        SectionData saved = a.app.sectionStore.getSection(a.app.sectionStore.getSectionCount() - 1);
        assertTrue(saved.name.endsWith(" に作った断面図"));
        // Only the two ends are saved, not the many profile points shown on screen.
        assertEquals(2, saved.points.size());
        assertEquals(151.0, saved.points.get(0).alt, 1e-9);
        assertEquals(304.0, saved.points.get(1).alt, 1e-9);
    }

    /** A zoom-14 tile around (35.70, 139.00): 100 m plains with a 600 m ridge across columns 120-135. */
    static int[] ridgeTile() {
        int[] h = new int[256 * 256];
        // Columns 120 to 135 hold 60000 cm, 600 m, and every other column 10000 cm, 100 m, so both
        // test ends (columns 51 and 204) stand on the plain.
        for (int i = 0; i < h.length; i++) h[i] = (i % 256 >= 120 && i % 256 < 136) ? 60000 : 10000;
        return h;
    }

    @Test
    public void lineOfSightOverRidgeIsBlockedAndSaved() throws Exception {
        MapsActivity a = start();
        FileNames.LatLon t = FileNames.latLonToTile(35.70, 139.00, 14);
        int tx = (int) t.lat, ty = (int) t.lon;
        putDemTile(a.app.demMap, 14, tx, ty, ridgeTile());
        // The same ends eastwardSlope gives, columns 51 and 204, on either side of the ridge.
        FileNames.LatLon west = FileNames.tileToLatLon(tx + 0.2, ty + 0.5, 14), east = FileNames.tileToLatLon(tx + 0.8, ty + 0.5, 14);
        // The new profile is looked for at this index, after those already in the store.
        int before = a.app.profileStore.profiles.size();

        // Row 3 of the tool menu, gated, opens the line of sight; its ends are taken as for the
        // section.
        toolMenu(a, 3, true);
        moveTo(a, west.lat, west.lon);
        bottom(a.menuBottomBar, 1);
        moveTo(a, east.lat, east.lon);
        bottom(a.menuBottomBar, 1);
        bottom(a.menuBottomBar, 0);
        drainDem(a.app.demMap);
        // The sight line between the plains is blocked where the profile first reaches the ridge.
        assertEquals(60000, a.mapView.peakPoint.sixth);
        assertTrue(a.mapView.peakPoint.first > 0);
        bottom(a.menuBottomBar, 1);
        assertEquals(before + 1, a.app.profileStore.profiles.size());
        ProfileData saved = a.app.profileStore.profiles.get(before);
        assertTrue(saved.name.endsWith(" に作った見通し"));
        // Both ends stand on the 100 m plain, and the ridge lies only in between.
        assertEquals(100.0, saved.points.get(0).third, 1e-9);
        assertEquals(100.0, saved.points.get(1).third, 1e-9);
    }

    static void choose(String label) {
        // Works on the newest alert dialog; items are matched by their full text.
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = d.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                d.clickOnItem(i);
                idle();
                return;
            }
        }
        // Fails the test when no item of the dialog has this text.
        throw new AssertionError("no item " + label);
    }

    static void confirm() {
        // Presses the positive button of the newest alert dialog and runs the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Polls (running the main looper) until done holds: the app's worker threads are not joinable. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 polls 50 ms apart, about 10 s, each also running the main looper; the final
        // assert fails the test if done still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the list screen a gated tool-menu row starts, from the Intent MapsActivity sends. */
    static <T extends android.app.Activity> T openList(MapsActivity a, int row, Class<T> screen) {
        toolMenu(a, row, true);
        android.content.Intent open = shadowOf(a).getNextStartedActivity();
        // The gated row must start exactly the expected screen; the list is built from that very
        // Intent, so its getIntent later matches the request.
        assertEquals(screen.getName(), open.getComponent().getClassName());
        T list = Robolectric.buildActivity(screen, open).setup().get();
        idle();
        return list;
    }

    /** The list's own adapter behind its search header. */
    static Object listAdapter(android.app.Activity list, int listId) {
        // The search header makes the list view wrap the list's own adapter, so the wrapped one is
        // taken out.
        return ((android.widget.HeaderViewListAdapter) ((android.widget.ListView) list.findViewById(listId)).getAdapter()).getWrappedAdapter();
    }

    /** Taps the menu button of list row pos. */
    static void rowMenu(android.app.Activity list, int listId, int pos, int buttonId) {
        android.widget.ListView view = list.findViewById(listId);
        android.widget.ListAdapter adapter = ((android.widget.HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
        // Builds a fresh row view for pos from the wrapped adapter and taps its button; after a
        // search, pos counts only the rows the search left.
        adapter.getView(pos, null, view).findViewById(buttonId).performClick();
        idle();
    }

    static void search(android.app.Activity list, String text) {
        android.widget.EditText edit = list.findViewById(R.id.searchheaderEditText);
        edit.setText(text);
        // An ENTER key-down on the field runs the search; an empty text shows every row again, as
        // the tests use it.
        edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** The names and text of the one zip an export leaves in cache/zip. */
    static java.util.Map<String, String> exportedZip(android.content.Context c, String zipName) throws Exception {
        File zip = new File(new File(c.getCacheDir(), "zip"), zipName);
        // The zip is written in the background, so this waits up to about 10 s for the file to
        // appear.
        waitFor(zip::exists);
        java.util.Map<String, String> out = new java.util.HashMap<>();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            for (java.util.zip.ZipEntry e : java.util.Collections.list(z.entries())) {
                // Each entry's bytes are read as UTF-8 text and kept under the entry's name.
                out.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
            }
        }
        return out;
    }

    static java.util.ArrayList<SectionPoint> line() {
        java.util.ArrayList<SectionPoint> pts = new java.util.ArrayList<>();
        // The same two points as SearchJobsTest.addSection; the second point's 340.25 m is what
        // the export checks look for.
        pts.add(new SectionPoint(35.70, 139.00, 120.5, (byte) 0));
        pts.add(new SectionPoint(35.71, 139.02, 340.25, (byte) 0));
        return pts;
    }

    @Test
    public void sectionListSortsSearchesExportsDeletesAndShows() throws Exception {
        MapsActivity a = start();
        a.app.sectionStore.addSection("谷A", line());
        a.app.sectionStore.addSection("尾根B", line());
        SectionDataViewActivity list = openList(a, 2, SectionDataViewActivity.class);
        SectionDataAdapter adapter = (SectionDataAdapter) listAdapter(list, R.id.sectiondataviewList);

        // menuBarItem1 opens the sort choices; sorting by 名前 puts 谷A first.
        list.menuBar.findViewById(R.id.menuBarItem1).performClick();
        idle();
        choose("名前");
        // visibleItems hold indices into the store, which are mapped here to names.
        assertEquals("谷A", a.app.sectionStore.sections.get(adapter.visibleItems.get(0).value).name);

        search(list, "尾根");
        assertEquals(1, adapter.visibleItems.size());
        // With the search at 尾根 the only row left is 尾根B, so row 0 acts on it.
        rowMenu(list, R.id.sectiondataviewList, 0, R.id.sectiondataviewButton);
        choose("外部への出力");
        // The JSON writes alt with six decimals, so 340.25 appears as 340.250000.
        String json = exportedZip(list, "尾根Bほか1個の断面図.zip").get("尾根B.json");
        assertTrue(json, json.contains("\"name\": \"尾根B\"") && json.contains("\"alt\": 340.250000"));

        search(list, "谷");
        rowMenu(list, R.id.sectiondataviewList, 0, R.id.sectiondataviewButton);
        choose("削除");
        // Delete asks first; confirm answers OK, which leaves one section.
        confirm();
        assertEquals(1, a.app.sectionStore.getSectionCount());

        search(list, "");
        rowMenu(list, R.id.sectiondataviewList, 0, R.id.sectiondataviewButton);
        choose("表示");
        // 表示 closes the list with a result, which is then handed to the map as the answer to the
        // Intent that opened the list.
        assertTrue(list.isFinishing());
        shadowOf(a).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals(2, a.mapView.getScreenMode());
        assertEquals(2, a.mapView.getPointCount());
    }

    @Test
    public void lineOfSightListExportsDeletesAndShows() throws Exception {
        MapsActivity a = start();
        java.util.ArrayList<FileNames.ValueTriple> sight = new java.util.ArrayList<>();
        // Each point is latitude, longitude and height; 340.25 is what the export and the shown
        // sight line are checked for.
        sight.add(new FileNames.ValueTriple(35.70, 139.00, 120.5));
        sight.add(new FileNames.ValueTriple(35.71, 139.02, 340.25));
        a.app.profileStore.addProfile("山頂から", sight);
        a.app.profileStore.addProfile("駅から", sight);
        ProfileDataViewActivity list = openList(a, 4, ProfileDataViewActivity.class);

        search(list, "駅");
        rowMenu(list, R.id.profiledataviewList, 0, R.id.profiledataviewButton);
        choose("外部への出力");
        String json = exportedZip(list, "駅からほか1個の見通し.zip").get("駅から.json");
        assertTrue(json, json.contains("駅から") && json.contains("340.25"));

        // The search still shows only 駅から, so row 0 deletes it.
        rowMenu(list, R.id.profiledataviewList, 0, R.id.profiledataviewButton);
        choose("削除");
        confirm();
        assertEquals(1, a.app.profileStore.profiles.size());

        search(list, "");
        rowMenu(list, R.id.profiledataviewList, 0, R.id.profiledataviewButton);
        choose("表示");
        assertTrue(list.isFinishing());
        shadowOf(a).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals(7, a.mapView.getViewMode());
        // The shown line's second point carries the stored height.
        assertEquals(340.25, a.mapView.points.get(1).altitude, 1e-9);
    }

    @Test
    public void panoramaOverDemIsRenderedSharedAndSaved() throws Exception {
        MapsActivity a = start();
        FileNames.LatLon t = FileNames.latLonToTile(35.70, 139.00, 10);
        int[] heights = new int[256 * 256];
        // A zoom-10 tile: columns 150 to 169 hold 150000 cm, 1500 m, and the rest 20000 cm, 200 m.
        for (int i = 0; i < heights.length; i++) heights[i] = (i % 256 >= 150 && i % 256 < 170) ? 150000 : 20000;
        putDemTile(a.app.demMap, 10, (int) t.lat, (int) t.lon, heights);
        // Tile fraction 0.5 of 256 is pixel 128, outside the high band, giving the 200 m ground
        // that plus 2 m makes the 202 m checked below.
        FileNames.LatLon centre = FileNames.tileToLatLon((int) t.lat + 0.5, (int) t.lon + 0.5, 10);
        moveTo(a, centre.lat, centre.lon);
        int before = a.app.panoramas.items.size();

        // Row 8 opens the panorama settings without a trial notice; their dialog is again the
        // fragment tagged G.
        toolMenu(a, 8, false);
        PanoramaSettingsDialog prop = (PanoramaSettingsDialog) a.getFragmentManager().findFragmentByTag("G");
        ((AlertDialog) prop.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The panorama screen is not started at once, so this waits until the map has started an
        // activity and then builds that screen from its Intent.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        PanoramaViewActivity view = Robolectric.buildActivity(PanoramaViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Waits until the renderer's state is 3 before reading the position and the bitmap.
        waitFor(() -> a.app.panoramaRenderer.renderState == 3);
        // The observer stands 2 m over the ground the DEM tile gives under the map centre.
        assertEquals(202.0, a.app.panoramaRenderer.viewSettings.position.z, 1e-9);
        assertTrue(a.app.panoramaRenderer.getPanoramaBitmap().getWidth() > 0);

        MenuBottomBar bar = view.findViewById(R.id.menubottombarPanorama);
        assertEquals(37, bar.getMenuType());
        bar.findViewById(R.id.menuBottomBarItem2).performClick();   // 送る
        // 送る writes the image to temp/image/share.png; bytes 1 to 3 of any PNG file read PNG.
        byte[] png = java.nio.file.Files.readAllBytes(FileNames.getNestedFilesFile("temp", "image", "share.png").toPath());
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

        bar.findViewById(R.id.menuBottomBarItem1).performClick();   // 保存
        idle();
        // 保存 asks first; after OK the name dialog tagged PanoramaDataPropertyView is filled in and
        // accepted.
        confirm();
        PanoramaDataPropDialog name = (PanoramaDataPropDialog) view.getFragmentManager().findFragmentByTag("PanoramaDataPropertyView");
        ((android.widget.EditText) name.getDialog().findViewById(R.id.panoramadataprop_name_edit)).setText("尾根の眺め");
        ((AlertDialog) name.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(before + 1, a.app.panoramas.items.size());
        PanoramaData saved = a.app.panoramas.items.get(before);
        assertEquals("尾根の眺め", saved.name);
        // The saved position's x is the latitude of the map centre.
        assertEquals(centre.lat, saved.position.x, 1e-6);
    }

    /** 中止 on the progress of a panorama whose DEM tiles are still loading closes it and frees the screen's
     *  orientation, which the progress had locked. */
    @Test
    public void cancelledPanoramaLoadFreesTheOrientation() throws Exception {
        MapsActivity a = start();
        moveTo(a, 35.70, 139.00);
        // A job that blocks the DEM worker for up to 10 s keeps the panorama's tiles loading, so
        // the progress dialog stays up while the test cancels it.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        a.app.demMap.postDone(() -> { try { hold.await(10, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { } return true; });
        try {
            toolMenu(a, 8, false);
            PanoramaSettingsDialog prop = (PanoramaSettingsDialog) a.getFragmentManager().findFragmentByTag("G");
            ((AlertDialog) prop.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            ProgressDialog progress = (ProgressDialog) a.getFragmentManager().findFragmentByTag("L");
            // While the progress dialog tagged L shows, the screen is locked to portrait.
            assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
            progress.getDialog().findViewById(R.id.longprogressButton).performClick();
            idle();
            assertEquals(null, a.getFragmentManager().findFragmentByTag("L"));
            assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        } finally {
            // Releases the blocked worker even if an assertion failed, so later jobs on it can
            // run.
            hold.countDown();
        }
    }

    /**
     * A panorama at the fixed position 35.36, 138.73 with the given name, height and time; the
     * time is passed in two places.
     */
    static PanoramaData panorama(String name, double alt, long time) {
        return new PanoramaData(false, "", name, "", new FileNames.ValueTriple(35.36, 138.73, alt), 2.0, 0.0, 0.0, 0.0,
                360.0, 20.0, 1.0, 100000.0, false, time, 1.0, false, false, false, 0.0, 0.0, time);
    }

    @Test
    public void panoramaListSortsExportsDeletesAndShows() throws Exception {
        MapsActivity a = start();
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888);
        a.app.panoramas.savePanorama(panorama("富士山", 3778.0, 1000L), image, new java.util.ArrayList<ViewSnapshot>(), 64, 32, -1);
        Thread.sleep(1100);   // a panorama file is named after the second it was saved in
        a.app.panoramas.savePanorama(panorama("筑波山", 879.0, 2000L), image, new java.util.ArrayList<ViewSnapshot>(), 64, 32, -1);
        a.app.panoramas.saveIndex();
        PanoramaDataActivity list = openList(a, 9, PanoramaDataActivity.class);
        PanoramaDataAdapter adapter = (PanoramaDataAdapter) listAdapter(list, R.id.panoramadataviewList);

        list.menuBar.findViewById(R.id.menuBarItem1).performClick();
        idle();
        choose("標高");
        assertEquals("富士山", a.app.panoramas.items.get(adapter.visibleItems.get(0).value).name);   // highest first
        search(list, "筑波");
        rowMenu(list, R.id.panoramadataviewList, 0, R.id.panoramadataButton);
        choose("外部への出力");
        // The .pan entry is text that holds the panorama's name.
        String pan = exportedZip(list, "筑波山ほか1個のパノラマ展望図.zip").get("筑波山.pan");
        assertTrue(pan, pan.contains("筑波山"));

        rowMenu(list, R.id.panoramadataviewList, 0, R.id.panoramadataButton);
        choose("削除");
        confirm();
        assertEquals(1, a.app.panoramas.items.size());

        search(list, "");
        rowMenu(list, R.id.panoramadataviewList, 0, R.id.panoramadataButton);
        choose("表示");
        // Handing the list's result to the map makes it start the panorama screen with the one
        // remaining panorama, 富士山, selected at index 0.
        shadowOf(a).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals(PanoramaViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, a.app.panoramaRenderer.selectedIndex);
        assertEquals("富士山", a.app.panoramaRenderer.viewSettings.name);
    }

    @Test
    public void sectionBecomesATrackWithDemHeights() throws Exception {
        MapsActivity a = start();
        FileNames.LatLon t = FileNames.latLonToTile(35.70, 139.00, 14);
        putDemTile(a.app.demMap, 14, (int) t.lat, (int) t.lon, ridgeTile());
        java.util.ArrayList<SectionPoint> across = new java.util.ArrayList<>();
        for (double x : new double[] {0.2, 0.8}) {
            FileNames.LatLon p = FileNames.tileToLatLon((int) t.lat + x, (int) t.lon + 0.5, 14);
            // The section's own heights are set to -9999.99, so the 100 m and 600 m the track ends
            // up with can only come from the DEM tile.
            across.add(new SectionPoint(p.lat, p.lon, -9999.99, (byte) 0));
        }
        a.app.sectionStore.addSection("尾根越え", across);
        int tracks = a.app.trackStore.tracks.size();
        SectionDataViewActivity list = openList(a, 2, SectionDataViewActivity.class);
        rowMenu(list, R.id.sectiondataviewList, 0, R.id.sectiondataviewButton);
        choose("トラックへ変換");
        // The conversion asks first; the dialog tagged G that then appears on the list is waited
        // for as the sign that it has finished.
        confirm();
        waitFor(() -> list.getFragmentManager().findFragmentByTag("G") != null);
        assertEquals(tracks + 1, a.app.trackStore.tracks.size());
        a.app.trackStore.ensureLoaded(tracks);   // the store keeps new tracks on file
        Track track = a.app.trackStore.tracks.get(tracks);
        assertEquals("尾根越え", track.name);
        double top = -9999;
        for (TrackPoint p : track.points) top = Math.max(top, p.altitude);
        // The track starts on the 100 m plain and crosses the 600 m ridge, so its highest point is
        // 600 m.
        assertEquals(100.0, track.points.get(0).altitude, 1e-9);
        assertEquals(600.0, top, 1e-9);
    }

    /** A cross-section drawn after a track's graph shows its own climb, and the same climb on every redraw. */
    @Test
    public void crossSectionClimbAfterATrackGraphStaysOnRedraw() throws Exception {
        MapsActivity a = start();
        a.showLineMenu(GraphJobsTest.climb(a.app.trackStore));
        choose("グラフとデータ編集　＞");
        choose("グラフ表示");
        a.menuBar.findViewById(R.id.menuBarBack).performClick();             // もどる
        idle();
        FileNames.LatLon[] ends = eastwardSlope(a);
        FileNames.LatLon west = ends[0], east = ends[1];
        toolMenu(a, 1, true);
        moveTo(a, west.lat, west.lon);
        bottom(a.menuBottomBar, 1);
        moveTo(a, east.lat, east.lon);
        bottom(a.menuBottomBar, 1);
        bottom(a.menuBottomBar, 0);
        drainDem(a.app.demMap);
        assertEquals(2, a.mapView.getScreenMode());

        SectionView graph = a.sectionView;
        double[] up = new double[2];
        // Each pass forces a redraw and draws onto a bitmap of the view's size, then reads
        // accumulatedUp; both passes must give the same climb, about 304 − 151 = 153 m.
        for (int i = 0; i < 2; i++) {
            graph.requestRedraw();
            graph.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
            up[i] = graph.accumulatedUp;
        }
        assertEquals(153.0, up[0], 10.0);                                   // from 151 m up to 304 m
        assertEquals(up[0], up[1], 1e-9);
    }

    /** A rotation while a saved panorama's プロパティ shows, then a new name and OK: the panorama takes the name. */
    @Test
    public void panoramaRenamedAfterRotation() throws Exception {
        MapsActivity a = start();
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888);
        a.app.panoramas.savePanorama(panorama("富士山", 3778.0, 1000L), image, new java.util.ArrayList<ViewSnapshot>(), 64, 32, -1);
        a.app.panoramas.saveIndex();
        PanoramaDataActivity list = openList(a, 9, PanoramaDataActivity.class);
        rowMenu(list, R.id.panoramadataviewList, 0, R.id.panoramadataButton);
        choose("プロパティ");

        // Robolectric's shadow keeps the controller that built this activity in a private field
        // named controller; recreating through it rebuilds the list screen while its dialog is
        // open.
        org.robolectric.android.controller.ActivityController<?> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(list), "controller");
        screen.recreate();
        idle();
        // The dialog is looked up in the new screen, because the old one is gone after recreate.
        PanoramaDataPropDialog prop = (PanoramaDataPropDialog) ((PanoramaDataActivity) screen.get()).getFragmentManager().findFragmentByTag("PanoramaDataPropertyView");
        ((android.widget.EditText) prop.getDialog().findViewById(R.id.panoramadataprop_name_edit)).setText("霊峰");
        ((AlertDialog) prop.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("霊峰", a.app.panoramas.items.get(0).name);
    }
}
