package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.idle;
import static com.cyratix.superdem.MapJobsTest.menu;
import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.MapJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The map tables the server info fills (sources us_, maps ui_, groups ug_, sets ums_, URL
 * templates uf_) as the map menu, the tile fetch and the recent-map rows use them.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTablesRulesTest {

    static final String TABLES = "SERVERINFO\n"
            + "us_a=http://tiles.test/a/%%zoom/%%x/%%y.png=2=16\n"
            + "us_tms=http://tiles.test/tms/%%zoom/%%x/%#y.png=5=12\n"
            + "us_wms=http://wms.test/map?%%bbox&z^%%zoom=0=18\n"
            + "ui_a1=明治の地図=0=us_a\n"
            + "ui_a2=大正の地図=0=us_a\n"
            + "ui_b1=古地図=0=us_tms\n"
            + "ui_c1=写真と境界=1=us_a=us_wms\n"
            + "ui_s1=スーパー重ね=0=super\n"
            + "ums_hist=歴史地図\n"
            + "ug_ga=旧版地図=ui_a1=ui_a2\n"
            + "ug_gb=古地図帳=ui_b1\n"
            + "ume_end\n"
            + "ug_gc=重ねる写真=ui_c1=ui_s1\n"
            + "uf_info=地物情報=https://info.test/q?z^%%zoom&lat^%%lat&lon^%%lon\n";

    static final String OTHERS = "その他\u3000\u3000\u3000\u3000＞";

    @Before
    public void noMenuOpen() {
        MapMenuDialog.isShowing.set(false);
    }

    /** The rows of the map menu showing last. */
    static List<String> rows(MapsActivity a) {
        List<String> labels = new ArrayList<>();
        for (Button b : ((MapMenuDialog) a.getFragmentManager().findFragmentByTag("G")).itemButtons) labels.add(b.getText().toString());
        return labels;
    }

    static MapsActivity startWith(String serverInfo) {
        MapsActivity a = start();
        a.app.userActivity.applyServerInfo(serverInfo);
        idle();
        return a;
    }

    @Test
    public void setsGroupsAndMapsBecomeNestedMenusAndOneMemberSkipsALevel() {
        MapsActivity a = startWith(TABLES);
        MapInfoStore tables = a.app.mapControl.mapInfoStore;

        menu(a, R.id.menuMapButton, OTHERS);
        assertEquals(Arrays.asList("歴史地図", "重ねる写真"), rows(a));
        tapRow(a, "歴史地図");
        assertEquals(Arrays.asList("旧版地図", "古地図帳"), rows(a));
        tapRow(a, "旧版地図");
        assertEquals(Arrays.asList("明治の地図", "大正の地図"), rows(a));
        tapRow(a, "大正の地図");
        assertEquals(tables.indexOfEntryId("ui_a2"), a.app.mapControl.mapId);
        assertNull(a.getFragmentManager().findFragmentByTag("G"));

        // A group of one map is chosen at once; a set of one group opens that group's maps.
        menu(a, R.id.menuMapButton, OTHERS);
        tapRow(a, "歴史地図");
        tapRow(a, "古地図帳");
        assertEquals(tables.indexOfEntryId("ui_b1"), a.app.mapControl.mapId);
        menu(a, R.id.menuMapButton, OTHERS);
        tapRow(a, "重ねる写真");
        assertEquals(Arrays.asList("写真と境界", "スーパー重ね"), rows(a));

        // A map drawn from the super-terrain source needs access once the trial is over.
        a.app.userActivity.appStartDate = System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000;
        tapRow(a, "スーパー重ね");
        assertEquals("機能制限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(tables.indexOfEntryId("ui_b1"), a.app.mapControl.mapId);
    }

    @Test
    public void tileAndFeatureUrlsFollowTheSourceTemplateWithinItsZooms() {
        MapInfoStore tables = startWith(TABLES).app.mapControl.mapInfoStore;
        int a1 = tables.indexOfEntryId("ui_a1"), b1 = tables.indexOfEntryId("ui_b1"), c1 = tables.indexOfEntryId("ui_c1");
        assertTrue(a1 >= 50);
        assertEquals("http://tiles.test/a/14/14551/6453.png", tables.buildLayerTileUrl(a1, 14551, 6453, 14));
        assertNull(tables.buildLayerTileUrl(a1, 0, 0, 1));
        assertNull(tables.buildLayerTileUrl(a1, 0, 0, 17));
        // %#y counts rows from the bottom: row 12 of 32 at zoom 5 is 19.
        assertEquals("http://tiles.test/tms/5/28/19.png", tables.buildLayerTileUrl(b1, 28, 12, 5));
        // Past the source's zooms the map is cut from its last zoom with tiles; below them there is none.
        assertEquals(12, tables.getEntryBaseLayer(b1, 14));
        assertEquals(-1, tables.getEntryBaseLayer(b1, 8));
        assertEquals(0, tables.getEntryBaseLayer(b1, 3));

        // The overlay of a two-layer map: %%bbox is the tile in web-mercator metres, west, south, east, north.
        assertEquals("http://tiles.test/a/3/7/3.png", tables.buildLayerTileUrl(c1, 7, 3, 3));
        String wms = tables.buildOverlayUrl(c1, 0, 0, 0);
        assertTrue(wms, wms.startsWith("http://wms.test/map?BBOX=") && wms.endsWith("&z=0"));
        String[] box = wms.substring(25, wms.length() - 4).split(",");
        double[] expected = {-20037508.34, -20037508.34, 20037508.34, 20037508.34};
        for (int i = 0; i < 4; i++) assertEquals(expected[i], Double.parseDouble(box[i]), 0.01);

        assertEquals("https://info.test/q?z=15&lat=35.6800000&lon=139.7000000", tables.buildUrlFromTemplate(0, 35.68, 139.7, 15));
        assertNull(tables.buildUrlFromTemplate(1, 35.68, 139.7, 15));
    }

    @Test
    public void recentMapsKeepFiveGroupsReusedOnesFirstAndReopenTheirGroup() {
        StringBuilder info = new StringBuilder("SERVERINFO\nus_a=http://tiles.test/a/%%zoom/%%x/%%y.png=2=16\n");
        for (int g = 1; g <= 6; g++) {
            info.append("ui_m").append(g).append("a=地図").append(g).append("a=0=us_a\n")
                    .append("ui_m").append(g).append("b=地図").append(g).append("b=0=us_a\n")
                    .append("ug_g").append(g).append("=グループ").append(g).append("=ui_m").append(g).append("a=ui_m").append(g).append("b\n");
        }
        MapsActivity a = startWith(info.toString());
        MapInfoStore tables = a.app.mapControl.mapInfoStore;

        tables.touchRecentEntry(tables.getEntryId(18));     // built-in maps are not recorded
        assertEquals(0, tables.getRecentCount());
        for (int g = 1; g <= 6; g++) tables.touchRecentEntry("ui_m" + g + "a");
        assertEquals(Arrays.asList("ug_g6", "ug_g5", "ug_g4", "ug_g3", "ug_g2"), groups(tables));
        tables.touchRecentEntry("ui_m3b");                  // another map of a listed group moves it up
        tables.touchRecentEntry("ui_m1a");                  // a new group starts at the top; the oldest one drops
        assertEquals(Arrays.asList("ug_g1", "ug_g3", "ug_g6", "ug_g5", "ug_g4"), groups(tables));
        tables.loadRecentEntries();                         // as saved in MapInfoRecentBuffer.dat
        assertEquals(Arrays.asList("ug_g1", "ug_g3", "ug_g6", "ug_g5", "ug_g4"), groups(tables));

        // The map menu lists them by group between その他 and the Google maps; a row opens its group.
        menu(a, R.id.menuMapButton, "グループ3");
        List<String> shown = rows(a);
        assertEquals(Arrays.asList("地図3a", "地図3b"), shown);
        tapRow(a, "地図3b");
        assertEquals(tables.indexOfEntryId("ui_m3b"), a.app.mapControl.mapId);
        a.findViewById(R.id.menuMapButton).performClick();
        idle();
        List<String> top = rows(a);
        int others = top.indexOf(OTHERS);
        assertEquals(Arrays.asList("グループ3", "グループ1", "グループ6", "グループ5", "グループ4"), top.subList(others + 1, others + 6));
        assertEquals("Google Map(地図)", top.get(others + 6));
    }

    static List<String> groups(MapInfoStore tables) {
        List<String> keys = new ArrayList<>();
        for (RecentMapEntry e : tables.recentEntries) keys.add(e.groupKey);
        return keys;
    }
}
