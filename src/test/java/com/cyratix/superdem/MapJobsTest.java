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

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    HttpServer server;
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds or 10 s pass (work on the app's own threads). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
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

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves the DEM tiles and points the dem10m source (a setting) at them. */
    void serveDem(SuperDemApplication app) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            byte[] body = ex.getRequestURI().getPath().startsWith("/dem/") ? demTile() : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("MapSource.dem10m", base + "/dem/%%zoom/%%x/%%y.txt")
                .putString("MapSource.superdem_normal", base + "/super/%%zoom/%%x/%%y.png").commit();
        app.mapControl.mapInfoStore.mapTypes.resetDefaults();
    }

    /** J6: the saved map (スーパー＋地図) is put on the map and drawn from the cached base tile under
     *  the shading layer; the cross reads the altitude from the served DEM tile, the position and
     *  scale widgets follow the camera and the compass cycles its heading modes. */
    @Test
    public void showsTopographicMapAndInstruments() throws Exception {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        serveDem(app);
        app.mapControl.mapTileCache.putTile(FileNames.packTileKey(1, 14, 14551, 6453), png(Color.rgb(200, 120, 40)));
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

    /** J7: 地図 → 地理院地図(標準) switches the map to entry 0, which draws the cached standard tile
     *  as it is and is remembered for the next start. */
    @Test
    public void choosesBaseMap() {
        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        app.mapControl.mapTileCache.putTile(FileNames.packTileKey(1, 14, 14551, 6453), png(Color.rgb(10, 200, 30)));
        MapsActivity a = start();

        menu(a, R.id.menuMapButton, "地理院地図(標準)");

        assertEquals(0, app.mapControl.mapId);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("MapControl.SelectedInfo", -1));
        Tile tile = app.mapControl.mapTileProvider.getTile(14551, 6453, 14);
        assertEquals(Color.rgb(10, 200, 30), BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getPixel(5, 5));
        assertNull(a.getFragmentManager().findFragmentByTag("G"));
    }

    /** J7 [LIC]: after the trial a super-terrain map is refused, the licence prompt shows and the map stays. */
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

    /** J8: 地図 → 地図履歴 lists the places seen, newest first; picking the oldest brings back its map and place. */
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

    /** J9: 地図 → 標高パレット lists the bundled palettes; 使う on Makie colours the map by the served DEM heights. */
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
        PaletteManager palettes = app.mapControl.dataStore.geoMath;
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

    /** J10: 地図 → 重ねる地図作成 opens the layer dialog on the first free slot; a name is required,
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
        assertFalse(a.app.sessionHelper.layerList.get(0).enabled);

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
}
