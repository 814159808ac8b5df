package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.idle;
import static com.cyratix.superdem.MapJobsTest.menu;
import static com.cyratix.superdem.MapJobsTest.tapRow;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The group button of the map screen and the list of the maps usable at the map centre it opens. */
@RunWith(RobolectricTestRunner.class)
public class MapSelectorJobsTest {

    @Before
    public void noMenuOpen() {
        MapMenuDialog.isShowing.set(false);
    }

    /** The map screen with the server's map tables, showing 大正の地図 of the group 旧版地図 (地図 → その他). */
    static MapsActivity onGroupMap() {
        MapsActivity a = MenuTablesRulesTest.startWith(MenuTablesRulesTest.TABLES);
        menu(a, R.id.menuMapButton, MenuTablesRulesTest.OTHERS);
        tapRow(a, "歴史地図");
        tapRow(a, "旧版地図");
        tapRow(a, "大正の地図");
        return a;
    }

    static PopupWindow openSelector(MapsActivity a) {
        a.mapGroup.button.performClick();
        idle();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p instanceof MapSelectorPopup && p.isShowing());
        return p;
    }

    static ListView list(PopupWindow p) {
        return p.getContentView().findViewById(R.id.centerMapListView);
    }

    /** The section titles and map rows as the list shows them. */
    static List<String> rows(PopupWindow p) {
        ListView list = list(p);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row.findViewById(R.id.dropdownmaplistselectorItemTitle);
            if (t == null) t = row.findViewById(R.id.dropdownmaplistselectorSectionTitle);
            texts.add(t.getText().toString());
        }
        return texts;
    }

    static void pick(PopupWindow p, String row) {
        int i = rows(p).indexOf(row);
        assertTrue(row, i >= 0);
        list(p).performItemClick(null, i, i);
        idle();
        assertFalse(p.isShowing());
    }

    /** The button names the group's map; it lists the maps at the centre, the group first, and a row switches the map. */
    @Test
    public void groupButtonListsMapsAtCentreAndSwitches() {
        MapsActivity a = onGroupMap();
        MapInfoStore tables = a.app.mapControl.mapInfoStore;
        assertEquals(View.VISIBLE, a.mapGroup.button.getVisibility());
        assertEquals("大正の地図", a.mapGroup.button.getText().toString());

        PopupWindow p = openSelector(a);
        List<String> rows = rows(p);
        assertEquals(Arrays.asList("歴史地図 旧版地図", "明治の地図", "\u25b6\ufe0e大正の地図"), rows.subList(0, 3));
        assertTrue(rows.containsAll(Arrays.asList("主要な地図", "スーパー地形データ", "重ねる写真", "写真と境界", "古地図帳")));

        pick(p, "明治の地図");
        assertEquals(tables.indexOfEntryId("ui_a1"), a.app.mapControl.mapId);
        assertEquals("明治の地図", a.mapGroup.button.getText().toString());
        assertEquals("ug_ga", tables.recentEntries.get(0).groupKey);
    }

    /** A tap on a section title closes the list and leaves the map as it was. */
    @Test
    public void sectionTitleRowClosesTheListAndKeepsTheMap() {
        MapsActivity a = onGroupMap();
        int shown = a.app.mapControl.mapId;
        pick(openSelector(a), "歴史地図 旧版地図");
        assertEquals(shown, a.app.mapControl.mapId);
    }

    /** 地図 menu: a recent-map row whose group the new map tables no longer have changes nothing when tapped. */
    @Test
    public void recentRowOfAGroupGoneFromTheTablesChangesNothing() {
        MapsActivity a = onGroupMap();      // 旧版地図 is a recent group now
        a.app.userActivity.applyServerInfo(MenuTablesRulesTest.TABLES.replace("ug_ga=旧版地図=ui_a1=ui_a2\n", ""));
        idle();
        int shown = a.app.mapControl.mapId;
        a.findViewById(R.id.menuMapButton).performClick();
        idle();
        List<String> rows = MenuTablesRulesTest.rows(a);
        int recent = rows.indexOf(MenuTablesRulesTest.OTHERS) + 1;
        assertEquals("", rows.get(recent));
        ((MapMenuDialog) a.getFragmentManager().findFragmentByTag("G")).itemButtons.get(recent).performClick();
        idle();
        assertEquals(shown, a.app.mapControl.mapId);
    }

    /** [LIC] After the trial a map drawn from the super-terrain source is refused with the licence prompt. */
    @Test
    public void superTerrainMapAfterTrialIsRefused() {
        MapsActivity a = onGroupMap();
        int shown = a.app.mapControl.mapId;
        a.app.userActivity.appStartDate = System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000;

        pick(openSelector(a), "スーパー重ね");

        assertEquals("機能制限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(shown, a.app.mapControl.mapId);
    }

    /** A custom map covering the centre is listed under カスタムマップ; its row shows it (●) and hides it again. */
    @Test
    public void customMapRowShowsAndHidesIt() {
        MapsActivity a = onGroupMap();
        TextRun custom = new TextRun(false, "山の図", "yama", 0, 1, false);
        custom.items.add(new LayerInfo(new FileNames.DoublePair(30, 130), new FileNames.DoublePair(40, 145), "", 14, 1, true));
        a.app.mapStore.addMap(custom);

        PopupWindow p = openSelector(a);
        assertEquals(Arrays.asList("カスタムマップ", "山の図"), rows(p).subList(0, 2));
        pick(p, "山の図");
        assertTrue(a.app.mapStore.maps.get(0).enabled);

        p = openSelector(a);
        assertEquals("●山の図", rows(p).get(1));
        pick(p, "●山の図");
        assertFalse(a.app.mapStore.maps.get(0).enabled);
    }

    /** On a fresh install the chosen map (地図 → 地理院地図(淡色), entry 2) stays on the screen rebuilt by a rotation. */
    @Test
    public void chosenMapKeptAcrossRotationOnFreshInstall() {
        org.robolectric.android.controller.ActivityController<MapsActivity> screen =
                org.robolectric.Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup();
        idle();
        MapsActivity a = screen.get();
        menu(a, R.id.menuMapButton, "地理院地図(淡色)");
        assertEquals(2, a.app.mapControl.mapId);

        screen.recreate();
        idle();
        assertEquals(2, screen.get().app.mapControl.mapId);
        assertEquals(2, android.preference.PreferenceManager.getDefaultSharedPreferences(a.app).getInt("MapControl.SelectedInfo", -1));
    }
}
