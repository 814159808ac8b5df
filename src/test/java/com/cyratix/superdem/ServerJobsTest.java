package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import appserver.AppServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs the app's own server opens (the server info, その他's maps, custom layers, buildings on a section, the weather), each against the stand-in in stubs/appserver. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    AppServer server;

    @Before
    public void serveApp() throws Exception {
        server = StartApp.serveApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app and waits for the server's answer to be applied. */
    static MapsActivity startServed() throws InterruptedException {
        MapsActivity a = start();
        waitFor(() -> a.app.userActivity.mapInfoVersion == 1);
        return a;
    }

    /** At the start the app posts to the stored address; the answer's message shows and its catalogue,
     *  CityGML directory and weather address are taken in. */
    @Test
    public void serverInfoAtTheStart() throws Exception {
        MapsActivity a = startServed();
        assertEquals("地図の一覧を手元のサーバーから受け取りました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        MapInfoStore catalogue = a.app.mapControl.mapInfoStore;
        StringGroup group = catalogue.groups.get(catalogue.indexOfGroupId("ug_standin"));
        assertEquals("試験地図", group.path);
        assertEquals(java.util.Arrays.asList("ui_standin_blue", "ui_standin_amber"), group.items);
        assertEquals(server.filesUrl() + "/tiles/blue/%%zoom/%%x/%%y.png",
                catalogue.mapTypes.items.get(catalogue.mapTypes.indexOfKey("us_standin_blue")).urlTemplate);
        assertFalse(a.app.roofCache.isDirectoryEmpty());
        assertEquals(server.filesUrl() + "/weather/%%type.json?lat=%%lat&lon=%%lon", ForecastRepository.getInstance().urlTemplate);
    }

    /** 地図 → その他 → 試験地図 → 青の試験地図 shows the blue map from the stand-in's tiles, zoom + takes
     *  it to zoom 14, where the map's tile layer fetches the served tile, and the group comes back as a
     *  recent map in the 地図 menu. */
    @Test
    public void otherMapsGroupMap() throws Exception {
        MapsActivity a = startServed();
        menu(a, R.id.menuMapButton, "その他\u3000\u3000\u3000\u3000＞");
        tapRow(a, "試験地図");
        tapRow(a, "青の試験地図");
        a.zoomUp.zoomInButton.performClick();
        idle();

        MapInfoStore catalogue = a.app.mapControl.mapInfoStore;
        assertEquals(catalogue.indexOfEntryId("ui_standin_blue"), a.app.mapControl.mapId);
        assertEquals(14, a.map.getCameraPosition().zoom, 1e-6);
        // the tile layer asked its provider for the zoom-14 tile under the centre, which fetched the served one
        long served = FileNames.packTileKey(catalogue.mapTypes.indexOfKey("us_standin_blue"), 14, 14551, 6453);
        waitFor(() -> a.app.mapControl.tileCache.getTile(served) != null);
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/appserver/files/tiles/blue/14/14551/6453.png")),
                a.app.mapControl.tileCache.getTile(served));
        assertEquals(Color.rgb(40, 110, 200), pixel(a.app.mapControl));
        menu(a, R.id.menuMapButton, "試験地図");
        tapRow(a, "黄の試験地図");
        assertEquals(catalogue.indexOfEntryId("ui_standin_amber"), a.app.mapControl.mapId);
        assertEquals(Color.rgb(230, 160, 30), pixel(a.app.mapControl));
    }

    /** 重ねる地図作成 picks the blue and the amber map from the source list; once added, the layer is stored
     *  and fills the catalogue's custom-layer entry, and その他 → 重ねる地図 draws it from both maps' tiles. */
    @Test
    public void customLayerFromServerSources() throws Exception {
        MapsActivity a = startServed();
        MapCustomLayerPropDialog d = addLayer(a);
        assertEquals("us_standin_blue", d.layerProps.kind);
        assertEquals("us_standin_amber", d.layerProps.url);

        MapInfoStore catalogue = a.app.mapControl.mapInfoStore;
        int entry = catalogue.indexOfEntryId("ui_custom_layer_0");
        assertTrue(entry >= 50);
        assertEquals("青の重ね", catalogue.mapEntries.get(entry).displayName);
        CustomLayerStore stored = new CustomLayerStore();
        stored.loadLayers();
        assertEquals("us_standin_amber", stored.layerList.get(0).url);
        menu(a, R.id.menuMapButton, "その他\u3000\u3000\u3000\u3000＞");
        tapRow(a, "重ねる地図");
        tapRow(a, "青の重ね");
        assertEquals(entry, a.app.mapControl.mapId);
        assertEquals(server.filesUrl() + "/tiles/blue/14/14551/6453.png", catalogue.buildLayerTileUrl(entry, 14551, 6453, 14));
        assertEquals(server.filesUrl() + "/tiles/amber/14/14551/6453.png", catalogue.buildOverlayUrl(entry, 14551, 6453, 14));
        // the blue tile with the amber one laid over it (AND)
        assertEquals(0xff27649c, pixel(a.app.mapControl));
    }

    /** 地図 → 重ねる地図作成: picks the blue and the amber map as 地図#1 and 地図#2, names the layer 青の重ね and adds it. */
    static MapCustomLayerPropDialog addLayer(MapsActivity a) {
        return addLayer(a, "青の重ね");
    }

    static MapCustomLayerPropDialog addLayer(MapsActivity a, String name) {
        menu(a, R.id.menuMapButton, "重ねる地図作成");
        // the trial reminder comes once in a while, not before each layer
        if (!(a.getFragmentManager().findFragmentByTag("G") instanceof MapCustomLayerPropDialog)) passTrialReminder();
        MapCustomLayerPropDialog d = (MapCustomLayerPropDialog) a.getFragmentManager().findFragmentByTag("G");
        android.app.AlertDialog dialog = (android.app.AlertDialog) d.getDialog();
        pickSource(a, dialog.findViewById(R.id.mapcustomlayerprop_id1), "青の試験地図");
        pickSource(a, dialog.findViewById(R.id.mapcustomlayerprop_id2), "黄の試験地図");
        d.nameEdit.setText(name);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    /** The map screen started again (the launcher once more) keeps その他's two groups and the
     *  stored custom layer. */
    @Test
    public void otherMapsAndLayerKeptWhenTheScreenStartsAgain() throws Exception {
        addLayer(startServed());
        MapsActivity a = start();
        menu(a, R.id.menuMapButton, "その他\u3000\u3000\u3000\u3000＞");
        MapMenuDialog others = (MapMenuDialog) a.getFragmentManager().findFragmentByTag("G");
        assertEquals(2, others.items.size());
        tapRow(a, "重ねる地図");
        tapRow(a, "青の重ね");

        MapInfoStore catalogue = a.app.mapControl.mapInfoStore;
        assertEquals(catalogue.indexOfEntryId("ui_custom_layer_0"), a.app.mapControl.mapId);
        assertEquals("青の重ね", catalogue.mapEntries.get(a.app.mapControl.mapId).displayName);
        assertEquals(0xff27649c, pixel(a.app.mapControl));
    }

    /** On a later launch, which the server answers SERVERNOCHANGE: 重ねる地図作成's map lists offer the
     *  kept catalogue's maps, and the layer is made from them. */
    @Test
    public void customLayerOnALaterLaunch() throws Exception {
        MapsActivity first = startServed();
        first.app.onCreate();   // the later launch: the app's objects anew, on what the first one stored
        MapsActivity a = start();
        assertEquals(1, a.app.userActivity.mapInfoVersion);   // posted as it is: the stand-in answers SERVERNOCHANGE
        addLayer(a);

        CustomLayerStore stored = new CustomLayerStore();
        stored.loadLayers();
        assertEquals("us_standin_blue", stored.layerList.get(0).kind);
        assertEquals("us_standin_amber", stored.layerList.get(0).url);
    }

    /** Taps a source button of the layer dialog and the row of the source list that names the map. */
    static void pickSource(MapsActivity a, View button, String map) {
        button.performClick();
        Intent[] sent = new Intent[1];
        MapSourceSelectorViewActivity picker = launched(a, MapSourceSelectorViewActivity.class, sent);
        ListView list = picker.findViewById(R.id.mapsourceselectorList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.widget.TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.mapsourceselectorItemTitle);
            if (t != null && t.getText().toString().contains(map)) {
                list.performItemClick(null, i, i);
                returnResult(a, picker, sent[0]);
                return;
            }
        }
        fail(map);
    }

    /** ツール → 断面図の作成 across a building of the stand-in's CityGML files; 建物 adds its two walls
     *  (roof at 42 m) to the section. */
    @Test
    public void buildingsFromTheServerOnASection() throws Exception {
        MapsActivity a = startServed();
        FileNames.LatLon t = FileNames.latLonToTile(35.65, 139.75, 14);
        int[] flat = new int[256 * 256];
        java.util.Arrays.fill(flat, 1000);
        SectionPanoramaJobsTest.putDemTile(a.app.demMap, 14, (int) t.lat, (int) t.lon, flat);
        SectionPanoramaJobsTest.toolMenu(a, 1, true);
        SectionPanoramaJobsTest.moveTo(a, 35.65, 139.749);
        SectionPanoramaJobsTest.bottom(a.menuBottomBar, 1);
        SectionPanoramaJobsTest.moveTo(a, 35.65, 139.751);
        SectionPanoramaJobsTest.bottom(a.menuBottomBar, 1);
        SectionPanoramaJobsTest.bottom(a.menuBottomBar, 0);
        SectionPanoramaJobsTest.drainDem(a.app.demMap);

        a.sectionBottomView.findViewById(R.id.buildingButton).performClick();
        waitFor(() -> a.sectionView.buildingSamples.size() == 2);
        assertEquals(4200, a.sectionView.buildingSamples.get(0).second);
        assertEquals(139.7497, a.sectionView.buildingSamples.get(0).fourth, 1e-6);
        assertEquals(139.7503, a.sectionView.buildingSamples.get(1).fourth, 1e-6);
    }

    /** A track's 選択メニュー → 情報表示 and its weather button show the stand-in's forecast in the panels. */
    @Test
    public void weatherFromTheServer() throws Exception {
        MapsActivity a = startServed();
        java.util.ArrayList<TrackPoint> pts = new java.util.ArrayList<>();
        pts.add(new TrackPoint(35.0, 139.0, new java.util.Date(), 10.0));
        pts.add(new TrackPoint(35.01, 139.01, new java.util.Date(), 12.0));
        int track = a.app.routeStore.createTrackFromPoints(pts, "Walk", 0, false);
        menu(a, R.id.menuGPSButton, "トラック（軌跡）の一覧");
        // the list's データ編集（地図） on the track
        shadowOf(a).receiveResult(MainScreenJobsTest.launched(a, TrackViewActivity.class), android.app.Activity.RESULT_OK,
                new Intent().putExtra("tracksegmanager", true).putExtra("index", track));
        idle();
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem0).performClick();   // 全選択
        a.menuBottomBar.findViewById(R.id.menuBottomBarItem1).performClick();   // 選択メニュー
        idle();
        choose("情報表示");
        TrackInfoDialog info = (TrackInfoDialog) a.getFragmentManager().findFragmentByTag("G");
        info.getDialog().findViewById(R.id.trackinfoview_weatherbutton).performClick();
        waitFor(() -> a.weatherView.dailyView.getChildCount() == 1);
        assertEquals(View.VISIBLE, a.weatherView.getVisibility());
        assertEquals(2, a.weatherView.hourlyView.getChildCount());
        assertEquals("くもり", a.app.forecastRepository.dailyForecasts.get(0).description);
    }

    /** A second layer made with 重ねる地図作成 → 追加 gets the catalogue's second slot entry; その他 →
     *  重ねる地図 lists both layers, shows the second one's map, and an empty slot gives 未登録の地図です. */
    @Test
    public void secondCustomLayerGetsItsMap() throws Exception {
        MapsActivity a = startServed();
        addLayer(a);
        addLayer(a, "黄の重ね");

        MapInfoStore catalogue = a.app.mapControl.mapInfoStore;
        int second = catalogue.indexOfEntryId("ui_custom_layer_1");
        assertTrue(second >= 50);
        assertEquals("黄の重ね", catalogue.mapEntries.get(second).displayName);
        menu(a, R.id.menuMapButton, "その他\u3000\u3000\u3000\u3000＞");
        tapRow(a, "重ねる地図");
        MapMenuDialog layers = (MapMenuDialog) a.getFragmentManager().findFragmentByTag("G");
        assertEquals("青の重ね", layers.items.get(0).label);
        assertEquals("黄の重ね", layers.items.get(1).label);
        assertEquals(20, layers.items.size());
        layers.getDialog().getWindow().getDecorView().findViewById(layers.items.get(2).id).performClick();
        idle();
        assertEquals("未登録の地図です", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tapRow(a, "黄の重ね");
        assertEquals(second, a.app.mapControl.mapId);
        assertEquals(server.filesUrl() + "/tiles/blue/14/14551/6453.png", catalogue.buildLayerTileUrl(second, 14551, 6453, 14));
        assertEquals(0xff27649c, pixel(a.app.mapControl));
    }
}
