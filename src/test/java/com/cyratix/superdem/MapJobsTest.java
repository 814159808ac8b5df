package com.cyratix.superdem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.model.Tile;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map jobs, each started where the map screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    HttpServer server;
    static final byte[] STD_TILE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    final List<String> requests = new ArrayList<>();

    /** The settings object lives once per process; each test starts from its defaults, as a new install does. */
    @Before
    public void freshSettings() throws Exception {
        SettingsStore fresh = new SettingsStore(), live = SettingsStore.getInstance();
        for (java.lang.reflect.Field f : SettingsStore.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || java.lang.reflect.Modifier.isTransient(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(live, f.get(fresh));
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    static MapsActivity start() {
        MapsActivity a = Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup().get();
        idle();
        return a;
    }

    /** A later launch (a new process): the screen closes, the app's objects are made anew on what they stored, and the
     *  launcher starts the map again. */
    static MapsActivity laterLaunch(MapsActivity a) {
        org.robolectric.util.ReflectionHelpers.<org.robolectric.android.controller.ActivityController<MapsActivity>>getField(
                shadowOf(a), "controller").pause().stop().destroy();
        shadowOf(a.app).clearStartedServices();
        a.app.onCreate();
        return start();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds or 20 s pass (work on the app's own threads). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A DEM text tile (metres, comma separated) rising 1 m per column from 1000 m. */
    static byte[] demTile() {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < 256; row++) {
            for (int col = 0; col < 256; col++) sb.append(col > 0 ? "," : "").append(1000 + col).append(".25");
            sb.append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A DEM text tile holding one value (metres) everywhere. */
    static byte[] flatDemTile(String value) {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < 256; row++) {
            for (int col = 0; col < 256; col++) sb.append(col > 0 ? "," : "").append(value);
            sb.append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** When set, serveDem serves flat DEM tiles of this value. */
    String flatDem;

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Puts a one-colour standard map tile (zoom 14, under the map's start position) in the map tile cache. */
    static void cacheBaseTile(SuperDemApplication app, int colour) throws InterruptedException {
        long key = FileNames.packTileKey(1, 14, 14551, 6453);
        app.mapControl.mapTileCache.putTile(key, png(colour));
        waitFor(() -> app.mapControl.mapTileCache.getTile(key) != null);
    }

    /** Serves DEM, standard map and (as missing) shading tiles and points their sources (settings) at the server. */
    void serveDem(SuperDemApplication app) throws Exception {
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            String path = ex.getRequestURI().getPath();
            byte[] body = path.startsWith("/dem/") ? (flatDem != null ? flatDemTile(flatDem) : demTile()) : path.startsWith("/std/") ? STD_TILE : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("MapSource.dem10m", base + "/dem/%%zoom/%%x/%%y.txt")
                .putString("MapSource.gsimap_std", base + "/std/%%zoom/%%x/%%y.png")
                .putString("MapSource.superdem_normal", base + "/super/%%zoom/%%x/%%y.png").commit();
        app.mapControl.mapInfoStore.mapTypes.resetDefaults();
    }

    /** The saved map (スーパー＋地図) is put on the map and drawn from the cached base tile under
     *  the shading layer; the cross reads the altitude from the served DEM tile, the position and
     *  scale widgets follow the camera and the compass cycles its heading modes. */
    @Test
    public void showsTopographicMapAndInstruments() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        serveDem(app);
        cacheBaseTile(app, Color.rgb(200, 120, 40));
        MapsActivity a = start();
        MapControl mc = app.mapControl;

        assertEquals(18, mc.mapId);
        assertNotNull(mc.tileOverlay);
        Tile tile = mc.mapTileProvider.getTile(14551, 6453, 14);
        int p = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getPixel(10, 10);
        // the base map's colour, darkened a quarter towards the (missing) shading tile
        assertEquals(Color.rgb(151, 96, 35), p | 0xff000000);

        waitFor(() -> a.altView.altitude > 0);
        assertEquals(1138.25, a.altView.altitude, 0.001);
        assertEquals(" 1138.", a.altView.altitudeWhole);
        assertEquals(mc.centerLat, a.positionInfo.latitude, 1e-9);
        assertEquals("N  35° 38' 52.08\"", a.positionInfo.line1);
        assertTrue(a.scaleView.scaleMeters > 0);

        Button compass = a.compass.toggleButton;
        compass.performClick();
        assertEquals(1, a.compass.headingMode);
        assertTrue(app.settings.modeOne);
        compass.performClick();
        compass.performClick();
        compass.performClick();
        assertEquals(0, a.compass.headingMode);
        assertTrue(app.settings.modeZero);
    }

    /** A place half a metre below sea level reads "-0.50 m" under the cross, not "0.50 m". */
    @Test
    public void altitudeJustBelowSeaLevelKeepsItsSign() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        flatDem = "-0.50";
        serveDem(app);
        MapsActivity a = start();
        waitFor(() -> a.altView.altitude < 0 && a.altView.altitude > -9999);
        assertEquals(-0.5, a.altView.altitude, 0.001);
        assertEquals(" -0.", a.altView.altitudeWhole);
        assertEquals("50", a.altView.altitudeFraction);
    }

    /** Taps a menu button of the map screen, then the row with this label in the menu it opens. */
    static void menu(MapsActivity a, int button, String row) {
        a.findViewById(button).performClick();
        idle();
        tapRow(a, row);
    }

    /** Taps the row with this label in the open MapMenuDialog. */
    static void tapRow(MapsActivity a, String row) {
        android.app.DialogFragment menu = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("G");
        View found = find(menu.getDialog().getWindow().getDecorView(), row);
        assertNotNull(row, found);
        found.performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** 地図 → 地理院地図(標準) switches the map to entry 0, which draws the cached standard tile
     *  as it is and is remembered for the next start. */
    @Test
    public void choosesBaseMap() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        cacheBaseTile(app, Color.rgb(10, 200, 30));
        MapsActivity a = start();

        menu(a, R.id.menuMapButton, "地理院地図(標準)");

        assertEquals(0, app.mapControl.mapId);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("MapControl.SelectedInfo", -1));
        Tile tile = app.mapControl.mapTileProvider.getTile(14551, 6453, 14);
        assertEquals(Color.rgb(10, 200, 30), BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getPixel(5, 5));
        assertNull(a.getFragmentManager().findFragmentByTag("G"));
    }

    /** [LIC] After the trial a super-terrain map is refused, the licence prompt shows and the map stays. */
    @Test
    public void limitedMapNeedsAccess() {
        MapsActivity a = start();
        a.app.userActivity.appStartDate = System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000;

        menu(a, R.id.menuMapButton, "スーパー地形データ");

        assertEquals(18, a.app.mapControl.mapId);
        assertEquals("機能制限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Starts the screen the map screen launched last and returns it with its intent. */
    static <T extends android.app.Activity> T launched(MapsActivity a, Class<T> screen, Intent[] sent) {
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        sent[0] = intent;
        T s = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return s;
    }

    /** Hands the finished screen's result back to the map screen. */
    static void returnResult(MapsActivity a, android.app.Activity screen, Intent sent) {
        assertTrue(screen.isFinishing());
        shadowOf(a).receiveResult(sent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** 地図 → 地図履歴 lists the places seen, newest first; picking the oldest brings back its map and place. */
    @Test
    public void mapHistoryReturnsPosition() {
        MapsActivity a = start();
        MapControl mc = a.app.mapControl;
        menu(a, R.id.menuMapButton, "地理院地図(標準)");
        a.moveMapTo(36.5, 138.25);
        idle();
        int n = a.mapStateHolder.entries.size();
        assertTrue(n >= 2);
        TrackInfo oldest = a.mapStateHolder.entries.get(0);
        assertEquals("smap", oldest.name);

        menu(a, R.id.menuMapButton, "地図履歴");
        Intent[] sent = new Intent[1];
        MapHistoryViewActivity h = launched(a, MapHistoryViewActivity.class, sent);
        ListView list = h.findViewById(R.id.maphistoryviewList);
        assertEquals(n, list.getAdapter().getCount());
        list.performItemClick(null, n - 1, 0);
        assertEquals(n - 1, shadowOf(h).getResultIntent().getIntExtra("pos", -1));
        returnResult(a, h, sent[0]);

        assertEquals(18, mc.mapId);
        assertEquals(oldest.type.first, a.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(oldest.type.second, a.map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(oldest.length, a.map.getCameraPosition().zoom, 1e-6);
    }

    /** 設定 → 地図 → 地図の表示履歴を記録: off, places the map rests at are not recorded; on, the place the map
     *  rested at (1 s) is listed in 地図履歴, newest first, once the map moves on. */
    @Test
    public void mapHistoryRecordsPlacesTheMapRestedAt() throws Exception {
        org.robolectric.android.controller.ActivityController<MapsActivity> c =
                Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup();
        idle();
        MapsActivity a = c.get();
        double[][] places = {{35.1, 139.1}, {35.2, 139.2}};
        for (double[] p : places) {
            pan(a, p);
            Thread.sleep(1300);
            idle();
        }
        assertEquals(1, a.mapStateHolder.entries.size());   // only the start place

        menu(a, R.id.menuSettingButton, "地図");
        Intent[] sent = new Intent[1];
        SettingsViewActivity sv = launched(a, SettingsViewActivity.class, sent);
        c.pause().stop();
        SettingsJobsTest.tap(sv, "地図の表示履歴を記録");
        sv.findViewById(R.id.menubarSettings).findViewById(R.id.menuBarBack).performClick();
        returnResult(a, sv, sent[0]);
        c.restart().resume();
        idle();
        for (double[] p : places) {
            pan(a, p);
            waitFor(() -> a.mapStateHolder.lastPoint.first == p[0]);
        }

        menu(a, R.id.menuMapButton, "地図履歴");
        ListView list = launched(a, MapHistoryViewActivity.class, sent).findViewById(R.id.maphistoryviewList);
        assertEquals(3, list.getAdapter().getCount());
        // 35.1, left for 35.2 where the map rests now; 35.2, where the menu bar was tapped for the settings; the start
        assertEquals("N35°06'00.00\"", title(list, 0));
        assertEquals("N35°12'00.00\"", title(list, 1));
    }

    /** Pans the map to the place p (lat, lon); the map goes idle at once. */
    static void pan(MapsActivity a, double[] p) {
        a.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(p[0], p[1])));
        idle();
    }

    /** The first line (the latitude) of the place shown in row i of 地図履歴. */
    static String title(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.historyitemtitle)).getText().toString().split("\n")[0];
    }

    /** Taps the labelled item of the list dialog (ChoiceDialog) showing last. */
    static void choose(String label) {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        fail(label);
    }

    /** 地図 → 標高パレット lists the bundled palettes; 使う on Makie colours the map by the served DEM heights. */
    @Test
    public void elevationPaletteColoursTheMap() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        serveDem(app);
        MapsActivity a = start();
        Tile before = app.mapControl.mapTileProvider.getTile(14551, 6453, 14);
        Bitmap flat = BitmapFactory.decodeByteArray(before.data, 0, before.data.length);
        assertEquals(flat.getPixel(10, 10), flat.getPixel(250, 10));
        menu(a, R.id.menuMapButton, "標高パレット");
        Intent[] sent = new Intent[1];
        PaletteViewActivity p = launched(a, PaletteViewActivity.class, sent);
        assertEquals(-1, sent[0].getIntExtra("selected", 0));
        PaletteManager palettes = app.mapControl.paletteTileProvider.palettes;
        assertEquals(10, palettes.palettes.size());
        int makie = palettes.indexOfPalette("Makie");
        assertTrue(makie >= 0);

        ListView list = p.findViewById(R.id.paletteviewList);
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + rowOf(list, makie), null, list);
        row.findViewById(R.id.paletteviewButton).performClick();
        choose("使う");
        returnResult(a, p, sent[0]);

        assertEquals(2, app.settings.grcRed);
        assertEquals("Makie", app.settings.grcText);
        assertTrue(app.mapControl.paletteTileProvider.isVisible());
        Tile tile = app.mapControl.mapTileProvider.getTile(14551, 6453, 14);
        Bitmap bmp = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // the DEM tile rises from west to east and is level north to south: so does the colour
        assertNotEquals(bmp.getPixel(10, 10), bmp.getPixel(250, 10));
        assertEquals(bmp.getPixel(10, 10), bmp.getPixel(10, 200));
    }

    static int rowOf(ListView list, int paletteIndex) {
        PaletteViewAdapter adapter = (PaletteViewAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.visibleItems.size(); i++) if (adapter.visibleItems.get(i).value == paletteIndex) return i;
        return -1;
    }

    /** Answers the trial reminder that a gated action shows first (OK continues with the action). */
    static void passTrialReminder() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("試用期間中", shadowOf(d).getTitle().toString());
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** 地図 → 重ねる地図作成 opens the layer dialog on the first free slot; a name is required,
     *  and 追加 stores the slot as registered in MapSource/MapCustomLayer.dat. */
    @Test
    public void customOverlayMapFillsASlot() {
        MapsActivity a = start();
        menu(a, R.id.menuMapButton, "重ねる地図作成");
        passTrialReminder();
        MapCustomLayerPropDialog d = (MapCustomLayerPropDialog) a.getFragmentManager().findFragmentByTag("G");
        assertEquals(-1, d.editIndex);
        assertEquals("ui_custom_layer_0", d.layerProps.id);
        android.app.AlertDialog dialog = (android.app.AlertDialog) d.getDialog();
        Button add = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("追加", add.getText().toString());

        add.performClick();
        idle();
        assertEquals("名称未設定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(a.app.customLayerStore.layerList.get(0).enabled);

        d.nameEdit.setText("陰影と地図");
        dialog.findViewById(R.id.mapcustomlayerprop_mux_button_or).performClick();
        add.performClick();
        idle();

        CustomLayerStore stored = new CustomLayerStore();
        stored.loadLayers();
        assertEquals(20, stored.layerList.size());
        CustomLayer slot = stored.layerList.get(0);
        assertTrue(slot.enabled);
        assertEquals("陰影と地図", slot.title);
        assertEquals(1, slot.typeCode);
        assertFalse(stored.layerList.get(1).enabled);
        assertNull(a.getFragmentManager().findFragmentByTag("G"));
    }

    static int pixel(MapControl mc) {
        Tile tile = mc.mapTileProvider.getTile(14551, 6453, 14);
        return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getPixel(10, 10);
    }

    /** The switch on the composed map opens MapPropertiesDialog; a background colour change is
     *  drawn at once, and キャンセル puts the old look back. */
    @Test
    public void mapAppearanceAppliesLiveAndCancelReverts() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        cacheBaseTile(app, Color.rgb(200, 120, 40));
        MapsActivity a = start();
        int original = pixel(app.mapControl);

        a.mapMux.btnMenuItem.performClick();
        idle();
        MapPropertiesDialog d = (MapPropertiesDialog) a.getFragmentManager().findFragmentByTag("G");
        android.app.AlertDialog dialog = (android.app.AlertDialog) d.getDialog();
        android.widget.Spinner bgColor = dialog.findViewById(R.id.mapmuxprop_bg_color_spinner);
        bgColor.setSelection(1);
        idle();

        assertEquals(1, app.settings.grcRed);
        assertEquals(1, app.mapControl.pixelImage.contrast);
        int grey = pixel(app.mapControl);
        assertNotEquals(original, grey);
        // the grey base keeps no hue of its own; only the blue-grey shading layer tints it
        assertTrue(Color.red(grey) < Color.blue(grey));

        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, app.settings.grcRed);
        assertEquals(original, pixel(app.mapControl));
    }

    /** ツール → 等高線オーバーレイ, switched on with OK, adds the contour layer, which draws lines
     *  across the served DEM tile (rising 1 m a column) and leaves the rest transparent. */
    @Test
    public void contourOverlayDrawsLines() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        serveDem(app);
        MapsActivity a = start();
        menu(a, R.id.menuToolButton, "等高線オーバーレイ");
        ContourPropDialog d = (ContourPropDialog) a.getSupportFragmentManager().findFragmentByTag("G");
        android.app.AlertDialog dialog = (android.app.AlertDialog) d.getDialog();
        dialog.findViewById(R.id.contourprop_enable_button).performClick();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(app.mapControl.contourSettings.settings.enabled);
        Tile tile = app.mapControl.contourTileProvider.getTile(14551, 6453, 14);
        Bitmap bmp = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // a line where each 10 m band begins (auto interval at zoom 14); every fifth band's line is the thicker sub line
        boolean[] line = new boolean[256];
        for (int x = 0; x < 256; x++) line[x] = bmp.getPixel(x, 128) != 0;
        assertTrue(line[10] && line[20] && line[40]);
        assertFalse(line[9] || line[11] || line[15] || line[52]);
        assertTrue(line[50] && line[51]);
    }

    /** A building tile as the roof server sends it (format 103): one 30 m building on 12 m ground,
     *  a square of ±0.0002° latitude and ±0.0003° longitude around the point. */
    static byte[] buildingTile(double lat, double lon) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(103);
        out.writeInt(1);
        out.writeUTF("ビル");
        out.writeInt(12000);
        out.writeInt(30000);
        out.writeInt(1);
        out.writeInt(13);
        out.writeUTF("");
        out.writeInt(0);
        double[][] corners = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
        out.writeInt(corners.length);
        for (double[] c : corners) {
            out.writeInt((int) Math.round((lat + c[0] * 0.0002) * 360000));
            out.writeInt((int) Math.round((lon + c[1] * 0.0003) * 360000));
        }
        out.writeInt(0);
        return bytes.toByteArray();
    }

    /** With the building tile in the roof disk cache, the 建物 button of the section view adds
     *  the building the section line crosses, with its roof height and the ground under it. */
    @Test
    public void buildingOutlinesOnTheSection() throws Exception {
        MapsActivity a = start();
        RoofCache roofs = a.app.roofCache;
        FileNames.IntPair cell = TrackStore.toCellPosition(35.65, 139.75);
        roofs.store.put(roofs.tileKey(cell.first, cell.second), buildingTile(35.65, 139.75));
        a.mapView.points.add(new TrackPoint(35.65, 139.749, new java.util.Date(), 0));
        a.mapView.points.add(new TrackPoint(35.65, 139.751, new java.util.Date(), 0));
        a.mapView.sectionPoints.add(new FileNames.MixedRecord(0, 1000, 35.65, 139.749, 0, 0));
        a.mapView.sectionPoints.add(new FileNames.MixedRecord(200, 3000, 35.65, 139.751, 0, 0));

        a.mapView.bindSectionListener();  // as the section view does when it opens
        a.sectionBottomView.findViewById(R.id.buildingButton).performClick();
        waitFor(() -> a.sectionView.buildingSamples.size() == 2);

        assertTrue(a.app.settings.showBuildings);
        for (FileNames.ExtendedMixedRecord wall : a.sectionView.buildingSamples) {
            assertEquals(4200, wall.second);
            assertEquals(35.65, wall.third, 1e-6);
            // the ground under the wall, interpolated along the section from 10 m to 30 m
            assertEquals(1000 + 2000 * wall.first / 200, wall.sixth, 10);
        }
        assertEquals(139.7497, a.sectionView.buildingSamples.get(0).fourth, 1e-6);
        assertEquals(139.7503, a.sectionView.buildingSamples.get(1).fourth, 1e-6);
    }

    /** ツール → 地図の一括ダウンロード enters the area selection; ダウンロード開始 fetches every
     *  tile of the picked area from the map sources into DownloadCache and returns to the map. */
    @Test
    public void bulkDownloadFetchesTheSelectedArea() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        serveDem(app);
        MapsActivity a = start();
        menu(a, R.id.menuToolButton, "地図の一括ダウンロード");
        passTrialReminder();
        TileDownloadManager d = app.tileDownloadManager;
        assertEquals(1, d.getState());
        assertEquals(0, app.mapControl.mapId);

        assertTrue(d.toggleTile(0));   // what a tap on the area's marker does
        assertEquals(1, d.getSelectedCount());
        int before = requests.size();
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem2).performClick();
        waitFor(() -> d.getState() == 0);

        // 5 ancestors and 1365 standard tiles, 16 DEM and 85 shading tiles; the shading is not served
        assertEquals(1471, requests.size() - before);
        long area = d.indexToTile(0).value;
        assertTrue(d.getExistingTiles().containsKey(area));
        assertEquals(1, d.getCacheCount());
        assertEquals(18, app.mapControl.mapId);
        FileNames.IntPairWithLong xy = d.indexToTile(0);
        assertArrayEquals(STD_TILE, d.loadTileBytes(1, xy.first, xy.second, 12, true));
        assertNotNull(d.loadTileBytes(14, xy.first * 4, xy.second * 4, 14, true));

        // the area is now taken: picking it again only says so
        d.enterSelectMode();
        assertTrue(d.toggleTile(0));
        assertEquals(0, d.getSelectedCount());
        assertEquals("取得済みの区画です", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    static void writeArea(long key, int size, long time) throws java.io.IOException {
        java.io.File f = FileNames.getFilesFile("Download", key + ".tda");
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), new byte[size]);
        assertTrue(f.setLastModified(time));
    }

    /** 取得済一覧 of the download bar lists the downloaded areas, sorts them by size, deletes
     *  one after asking, and ジャンプ brings the map to the other. */
    @Test
    public void downloadedAreasListSortDeleteJump() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        long big = app.tileDownloadManager.indexToTile(0).value, small = app.tileDownloadManager.indexToTile(5).value;
        writeArea(big, 3000, 1_600_000_000_000L);
        writeArea(small, 1000, 1_700_000_000_000L);
        MapsActivity a = start();
        menu(a, R.id.menuToolButton, "地図の一括ダウンロード");
        passTrialReminder();
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem1).performClick();
        Intent[] sent = new Intent[1];
        DownloadViewActivity list = launched(a, DownloadViewActivity.class, sent);
        DownloadViewAdapter rows = (DownloadViewAdapter) ((ListView) list.findViewById(R.id.downloadviewList)).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals(small, app.tileDownloadManager.downloads.get(rows.sortedItems.get(0).value).key);   // newest first

        list.findViewById(R.id.menubardownload).findViewById(R.id.menuBarItem1).performClick();
        choose("サイズ");
        assertEquals(big, app.tileDownloadManager.downloads.get(rows.sortedItems.get(0).value).key);   // largest first

        ListView view = list.findViewById(R.id.downloadviewList);
        view.performItemClick(null, 1, 1);
        choose("削除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows.getCount());
        assertFalse(FileNames.getFilesFile("Download", small + ".tda").exists());

        view.performItemClick(null, 0, 0);
        choose("ジャンプ");
        returnResult(a, list, sent[0]);
        FileNames.LatLon centre = app.tileDownloadManager.tileToLatLon(big);
        assertEquals(centre.lat, a.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(centre.lon, a.map.getCameraPosition().target.longitude, 1e-6);
    }

    /** A fix as FusedLocationService broadcasts it. */
    static void fix(double lat, double lon) {
        Intent fix = new Intent("UPDATE_LOCATION").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("message", "").putExtra("lat", lat).putExtra("lon", lon).putExtra("alt", 40.0)
                .putExtra("acc", 5.0).putExtra("hasalt", true).putExtra("time", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().sendBroadcast(fix);
        idle();
    }

    /** GPS → GPS使用 starts the location service and shows the fixes it broadcasts; 現在位置にジャンプ
     *  centres the map once, 現在位置を追跡 keeps it on each new fix. */
    @Test
    public void gpsFollowAndJump() {
        MapsActivity a = start();
        menu(a, R.id.menuGPSButton, "GPS使用");
        assertTrue(a.app.settings.autoRotate);
        assertEquals(FusedLocationService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());

        fix(36.2, 138.1);
        assertEquals(36.2, a.locationTracker.lat, 1e-9);
        assertEquals(36.2, a.app.mapControl.currentMarker.getPosition().latitude, 1e-9);
        assertEquals(35.6478, a.map.getCameraPosition().target.latitude, 1e-4);

        menu(a, R.id.menuGPSButton, "現在位置にジャンプ");
        assertEquals(36.2, a.map.getCameraPosition().target.latitude, 1e-9);
        assertFalse(a.app.settings.autoScale);

        menu(a, R.id.menuGPSButton, "現在位置を追跡");
        assertTrue(a.app.settings.autoScale);
        fix(36.3, 138.2);
        assertEquals(36.3, a.map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(138.2, a.map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(36.3, a.app.mapControl.currentMarker.getPosition().latitude, 1e-9);
    }

    static double overlayField(DistanceOverlay o, String name) throws Exception {
        java.lang.reflect.Field f = DistanceOverlay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getDouble(o);
    }

    /** ツール → 測定 draws the ruler between the GPS position and the map centre with the distance
     *  and the bearing from the position to the centre, follows the map, and 測定 again takes it away. */
    @Test
    public void measuresDistanceAndBearing() throws Exception {
        MapsActivity a = start();
        menu(a, R.id.menuGPSButton, "GPS使用");
        fix(35.6478, 139.7915);   // about 5 km east of the centre
        DistanceOverlay ruler = a.app.mapControl.distanceOverlay;
        assertFalse(ruler.isVisible());

        menu(a, R.id.menuToolButton, "測定");
        assertTrue(ruler.isVisible());
        GeoCalculator geo = new GeoCalculator();
        double lat = a.app.mapControl.centerLat, lon = a.app.mapControl.centerLng;
        assertEquals(geo.distanceByMethod(lat, lon, 35.6478, 139.7915, 2), overlayField(ruler, "distance"), 1e-6);
        assertEquals(5030, overlayField(ruler, "distance"), 50);
        assertEquals(270, overlayField(ruler, "bearing"), 1);   // from the GPS position, the centre lies west

        a.moveMapTo(35.6178, 139.7915);   // now 3.3 km south of the fix
        idle();
        assertEquals(180, overlayField(ruler, "bearing"), 1);
        assertEquals(3330, overlayField(ruler, "distance"), 30);

        menu(a, R.id.menuToolButton, "測定");
        assertFalse(ruler.isVisible());
    }

    /** On the map: a point recorded before the start has its marker at zoom 15, and a tap on it opens its popup. */
    @Test
    public void recordedPointHasItsMarkerAtZoom15() {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        RouteWaypointJobsTest.addPoint(app.routeStore, "Hut", "", "", 35.65, 139.74, 0);
        MapsActivity a = start();
        a.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(35.65, 139.74), 15f));
        idle();
        a.map.tap(new com.google.android.gms.maps.model.LatLng(35.65, 139.74));
        idle();
        assertTrue(a.pointPopup.isShown());
        assertEquals("Hut", ((Button) a.pointPopup.findViewById(R.id.smartmenutitle)).getText().toString());
    }

    /** At each zoom: started at zoom 10, a stored point shows its dot, a pan shows another's; zoom 15 shows their icons alone, zoom 10 the dot again. */
    @Test
    public void pointMarkersFollowZoomAndPan() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        RouteWaypointJobsTest.addPoint(app.routeStore, "Hut", "", "", 35.65, 139.74, 0);
        RouteWaypointJobsTest.addPoint(app.routeStore, "Peak", "", "", 37.0, 138.0, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("MapControl.lastlatitude", 35.65f)
                .putFloat("MapControl.lastlongitude", 139.74f).putFloat("MapControl.lastzoom", 10f).commit();
        MapsActivity a = start();
        assertEquals(List.of("0:12"), pointMarkers(a.map));
        a.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(37.0, 138.0)));
        idle();
        assertEquals(List.of("1:12"), pointMarkers(a.map));
        a.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15f));
        idle();
        assertEquals(List.of("0:48", "1:48"), pointMarkers(a.map));
        a.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(10f));
        idle();
        assertEquals(List.of("1:12"), pointMarkers(a.map));
    }

    /** At zoom 12: a point recorded from the GPS menu (ポイントの記録, OK) shows its dot at once, before the map moves. */
    @Test
    public void pointRecordedAtZoom12ShowsItsDot() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("MapControl.lastlatitude", 35.65f)
                .putFloat("MapControl.lastlongitude", 139.74f).putFloat("MapControl.lastzoom", 12f).commit();
        MapsActivity a = start();
        RouteWaypointJobsTest.gpsFix(35.65, 139.74, 40.0);
        menu(a, R.id.menuGPSButton, "ポイントの記録");
        ((android.app.AlertDialog) ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("G")).getDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of((app.routeStore.waypoints.size() - 1) + ":12"), pointMarkers(a.map));
    }

    /** The waypoint markers (tag 3) the map shows, as "index:icon width in pixels", sorted. */
    static List<String> pointMarkers(com.google.android.gms.maps.GoogleMap map) throws Exception {
        java.lang.reflect.Field objects = map.getClass().getDeclaredField("objects"), icon = com.google.android.gms.maps.model.Marker.class.getDeclaredField("icon"),
                bitmap = com.google.android.gms.maps.model.BitmapDescriptor.class.getDeclaredField("bitmap");
        objects.setAccessible(true);
        icon.setAccessible(true);
        bitmap.setAccessible(true);
        List<String> shown = new ArrayList<>();
        for (Object o : (List<?>) objects.get(map)) {
            if (!(o instanceof com.google.android.gms.maps.model.Marker) || !((com.google.android.gms.maps.model.Marker) o).isVisible()) continue;
            Object tag = ((com.google.android.gms.maps.model.Marker) o).getTag();
            if (tag instanceof MarkerTag && ((MarkerTag) tag).type == 3) shown.add(((MarkerTag) tag).index + ":" + ((Bitmap) bitmap.get(icon.get(o))).getWidth());
        }
        java.util.Collections.sort(shown);
        return shown;
    }

    /** Across a rotation: the rebuilt screen's map shows the recording line with the points so far, and a later fix extends it. */
    @Test
    public void recordingLineIsOnTheMapOfARebuiltScreen() throws Exception {
        MapsActivity a = start();
        TrackJobsTest.startRecording(a);
        for (int i = 0; i < 8; i++) RouteWaypointJobsTest.gpsFix(35.0 + i * 0.001, 139.0, 100.0);
        org.robolectric.android.controller.ActivityController<MapsActivity> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(a), "controller"); // the controller that started it
        screen.recreate();
        idle();
        assertNotSame(a.map, screen.get().map);
        assertEquals(List.of(8), recordingLines(screen.get().map));
        RouteWaypointJobsTest.gpsFix(35.008, 139.0, 100.0);
        assertEquals(List.of(9), recordingLines(screen.get().map));
    }

    /** The point counts of the recording lines (z-index 200) the map holds. */
    static List<Integer> recordingLines(com.google.android.gms.maps.GoogleMap map) throws Exception {
        java.lang.reflect.Field objects = map.getClass().getDeclaredField("objects");
        objects.setAccessible(true);
        List<Integer> lines = new ArrayList<>();
        for (Object o : (List<?>) objects.get(map)) {
            if (o instanceof com.google.android.gms.maps.model.Polyline && ((com.google.android.gms.maps.model.Polyline) o).getZIndex() == 200.0f) {
                lines.add(((com.google.android.gms.maps.model.Polyline) o).getPoints().size());
            }
        }
        return lines;
    }
}
