/*
 * Checks that each setting chosen on the settings screen reaches the field the app's behaviour
 * reads and the stored preferences, so it lasts past a restart. restart() puts the shared
 * SettingsStore back to a freshly built instance and then reloads what was saved. Tests call it
 * again after changing values, so any assertion that follows passes only if the value was written
 * to storage, not merely set in memory. Other tests drive the map screen into a mode or list and
 * check that a setting made beforehand, such as a hidden cross or a hidden track layer, still
 * holds when the mode ends or a track is shown.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** One setting, one field: what is set and saved is what the behaviour reads, also after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /** A new process: the one SettingsStore back at its defaults, then what is stored. */
    @Before
    public void restart() throws Exception {
        // The singleton is kept and only its fields are overwritten, so any code already holding a
        // reference to it sees the reset too.
        SettingsStore settings = SettingsStore.getInstance();
        java.lang.reflect.Constructor<SettingsStore> make = SettingsStore.class.getDeclaredConstructor();
        make.setAccessible(true);
        // The private no-argument constructor yields a store holding the defaults that its field
        // initialisers and constructor set.
        SettingsStore defaults = make.newInstance();
        for (java.lang.reflect.Field f : SettingsStore.class.getDeclaredFields()) {
            // Static fields are shared by both instances and are skipped; app is left as the live
            // store holds it rather than copied from the fresh instance.
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getName().equals("app")) continue;
            f.setAccessible(true);
            f.set(settings, f.get(defaults));
        }
        // load() then lays whatever preferences were saved over the defaults, so after this a
        // field differs from its default only if a value was stored.
        settings.load();
    }

    @Test
    public void coordinateFormatChosenInTheSettingsShowsInThePanorama() throws Exception {
        SettingsViewActivity screen = Robolectric.buildActivity(SettingsViewActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.settingsviewList);
        // Row 1 is 座標の表示形式, under the 全般 header; 2 is 度 (decimal degrees).
        list.getAdapter().getView(1, null, list).performClick();
        // The idle runs the posted work, so the choice dialog is on screen before pick(2) selects
        // 度.
        idle();
        RouteWaypointJobsTest.pick(2);
        // Restarting here drops the in-memory value, so the panorama below shows decimal degrees
        // only if the choice was saved.
        restart();

        SuperDemApplication app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        app.panoramaRenderer.viewSettings.position = new Vector3(35.5, 139.25, 100.0);
        // buildInfoLines formats the position in the chosen format; a latitude of 35.5 comes out
        // with six decimals as 35.500000.
        app.panoramaRenderer.buildInfoLines();
        assertEquals("緯　　度\t35.500000", app.panoramaRenderer.infoLines.get(0));
    }

    /** The label of the row at this list position. */
    static String label(SettingsViewActivity sv, int position) {
        // getView builds a fresh row view whose first child is the label TextView, the same layout
        // that tap() in SettingsJobsTest relies on.
        ListView list = sv.findViewById(R.id.settingsviewList);
        return ((android.widget.TextView) ((android.view.ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0)).getText().toString();
    }

    @Test
    public void settingsLinksLandOnTheirRows() {
        MapsActivity a = MapJobsTest.start();
        a.findViewById(R.id.playsettings).performClick();   // 設定 of the track graph's play menu: page 2, row 10
        SettingsViewActivity sv = MapJobsTest.launched(a, SettingsViewActivity.class, new android.content.Intent[1]);
        // The link scrolls the list so that its target row is the first visible one.
        assertEquals("再生時間", label(sv, ((ListView) sv.findViewById(R.id.settingsviewList)).getFirstVisiblePosition()));

        MapJobsTest.menu(a, R.id.menuSettingButton, "建物外形");
        sv = MapJobsTest.launched(a, SettingsViewActivity.class, new android.content.Intent[1]);
        // The menu entry lands on the first row under its header, so the header 建物外形 sits one
        // position above the first visible row.
        assertEquals("建物外形", label(sv, ((ListView) sv.findViewById(R.id.settingsviewList)).getFirstVisiblePosition() - 1));
    }

    @Test
    public void chosenValuesKeepTheirFieldTypesAndPreferences() throws Exception {
        SettingsViewActivity screen = Robolectric.buildActivity(SettingsViewActivity.class).setup().get();
        SettingsJobsTest.tap(screen, "観測点の高さ");
        MapJobsTest.choose("1.5m");
        SettingsJobsTest.tap(screen, "地図キャッシュの容量");
        MapJobsTest.choose("2000MB");
        SettingsJobsTest.tap(screen, "一括ダウンロードの容量");
        MapJobsTest.choose("制限なし");
        SettingsJobsTest.tap(screen, "画面のテーマ(次回の起動から)");
        MapJobsTest.choose("ダーク");
        SettingsJobsTest.tap(screen, "次回はセーフモードで起動");
        // Each choice must survive this reload to pass the checks below.
        restart();

        SettingsStore settings = SettingsStore.getInstance();
        // The height keeps its fraction as the double 1.5, the cache size arrives as the long
        // 2000, and 制限なし is stored as -1.
        assertEquals(1.5, settings.observerHeight, 0.0);
        assertEquals(2000L, settings.pageWidth);
        assertEquals(-1, settings.pageLimit);
        // The theme and safe-mode flags are not SettingsStore fields, so they are checked directly
        // in the default preferences.
        android.content.SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(screen);
        assertEquals(2, sp.getInt("MapsActivity.setDarkTheme", 0));   // what SuperDemApplication reads at the start
        assertTrue(sp.getBoolean("safemode.boot", false));
    }

    @Test
    public void hiddenWidgetsStayHiddenWhenTheCrossSectionEnds() throws Exception {
        MapsActivity a = MapJobsTest.start();
        a.settings.useHighRes = false;   // the cross, as the drawing and editing modes restore it
        a.settings.warnOnLow = false;    // the zoom buttons
        // save() followed by restart() makes both false values come from storage, not from the
        // fields set just above.
        a.settings.save();
        restart();

        // toolMenu with 1 enters screen mode 1, the cross-section mode checked on the next line.
        SectionPanoramaJobsTest.toolMenu(a, 1, true);
        assertEquals(1, a.mapView.getScreenMode());
        // Back on the menu bar ends the mode and restores the widgets; the cross and the zoom-up
        // button must stay hidden, as the settings say.
        a.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        assertEquals(0, a.mapView.getScreenMode());
        assertEquals(View.INVISIBLE, a.cross.getVisibility());
        assertFalse(a.zoomUp.visible);
    }

    @Test
    public void aFreshInstallDrawsItsRoutesOnTheMap() {
        MapsActivity a = MapJobsTest.start();
        ArrayList<TrackPoint> points = new ArrayList<>();
        points.add(new TrackPoint(35.0, 139.0, 100.0, -9999.0, -9999.0, 0L, -1, "p0", "", "", -1, (byte) 0, ""));
        points.add(new TrackPoint(35.01, 139.01, 102.0, -9999.0, -9999.0, 0L, -1, "p1", "", "", -1, (byte) 0, ""));
        // createTrackFromPoints adds a route from the two points; refreshDisplay(true) followed by
        // idle lets the redraw run before the route overlay is checked.
        a.app.routeStore.createTrackFromPoints(points, "Ridge", 1, false);
        a.refreshDisplay(true);
        idle();
        assertTrue(!a.app.mapControl.routeOverlay.polylines.isEmpty());
    }

    @Test
    public void showingOneTrackTurnsTheHiddenTrackLayerBackOn() {
        MapsActivity a = MapJobsTest.start();
        int t = TrackJobsTest.drawnTrack(a.app.trackStore, "Ridge", 3, 35.0);
        a.settings.showFrame = false;   // the track layer is off
        // With showFrame off, the redraw leaves the track overlay empty, which is the starting
        // state for the check below.
        a.app.mapControl.redrawTrackOverlay();
        assertTrue(a.app.mapControl.trackOverlay.polylines.isEmpty());

        TrackViewActivity list = TrackJobsTest.openTrackList(a);
        list.showTrackMenu(t);
        // Choosing 表示 in the track's menu must both turn showFrame back on and redraw, so that the
        // overlay gains the track's polylines.
        TrackJobsTest.choose("表示");
        assertTrue(a.settings.showFrame);
        assertFalse(a.app.mapControl.trackOverlay.polylines.isEmpty());
    }
}
