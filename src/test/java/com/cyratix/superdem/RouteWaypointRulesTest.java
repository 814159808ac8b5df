package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cyratix.superdem.MapGesturesJobsTest.*;
import static com.cyratix.superdem.MapJobsTest.idle;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Round trip of the folder export to GDB (カシミール): what is written reads back the same. */
@RunWith(RobolectricTestRunner.class)
public class RouteWaypointRulesTest {

    static SuperDemApplication app() {
        return (SuperDemApplication) RuntimeEnvironment.getApplication();
    }

    /** A points folder written as GDB loads back into a new folder with the same names, places and heights. */
    @Test
    public void gdbRoundTrip() {
        TrackStore store = app().routeStore;
        store.addWaypoint(new Waypoint(false, true, 1, "Hut", "", "", 35.25, 139.5, 1500.0, 0.0, 1700000000000L, 5.0, 5.0, 901001, false, "", null), true);
        store.addWaypoint(new Waypoint(false, true, 1, "Peak", "", "", 35.75, 138.25, 2500.0, 0.0, 1700000060000L, 5.0, 5.0, 901001, false, "", null), true);
        GdbExporter out = new GdbExporter();
        out.app = app();
        HashMap<Integer, Boolean> folder = new HashMap<>();
        folder.put(1, true);
        FileNames.FlagPairText file = out.saveFile("pts.gdb", folder, 2, 0, false);
        assertTrue(file.first && file.second);

        GdbExporter in = new GdbExporter();
        in.app = app();
        assertEquals(2, in.loadFile(file.text, "Back", null, new boolean[1]).first);
        assertEquals(4, store.waypoints.size());
        for (int i = 0; i < 2; i++) {
            Waypoint a = store.waypoints.get(i), b = store.waypoints.get(i + 2);
            assertEquals(a.name, b.name);
            assertEquals(a.latitude, b.latitude, 1e-6);
            assertEquals(a.longitude, b.longitude, 1e-6);
            assertEquals(a.altitude, b.altitude, 0.5);
            assertTrue(b.category != 1 && store.tree.getName(b.category).startsWith("Back"));
        }
    }

    /** The route list's データ編集（地図） opens the route point editor on route (returning to the list when asked). */
    static MapsActivity editRoute(double... latLon) {
        ChoiceDialog.sDialogShowing.set(false);
        MapsActivity maps = startMaps(35.0, 139.0);
        int route = addLine(maps, "Pass", 1, latLon);
        maps.onScreenResult(new ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("routepointmanager", true).putExtra("index", route).putExtra("returnToRouteView", false)));
        idle();
        return maps;
    }

    /** Taps the check box of these rows of the editor's list. */
    static void check(MapsActivity maps, int... rows) {
        ListView list = maps.findViewById(R.id.routePointManagerList);
        for (int row : rows) list.getAdapter().getView(row, null, list).findViewById(R.id.routepointviewCheck).performClick();
        idle();
    }

    /** 選択メニュー's 削除 on two checked points, then もどる: the answer はい writes the shorter route to the store. */
    @Test
    public void routePointEditorDeletesCheckedPointsAndSavesThemOnLeaving() {
        MapsActivity maps = editRoute(35.0, 139.002, 35.003, 139.004, 35.006, 139.006, 35.009, 139.008);
        check(maps, 1, 2);
        maps.menuBottomBar.findViewById(R.id.menuBottomBarItem1).performClick();
        idle();
        assertEquals("[分割, 部分コピー, 情報表示, 削除]", rows());
        pick("削除");
        pick("このポイントのみ");
        assertEquals(2, maps.routePointEditor.routePoints.size());
        assertEquals(2, maps.routePointEditor.adapter.cumulativeDistances.size());   // the rows' distances follow the edit

        maps.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        yes();
        Track route = maps.app.routeStore.tracks.get(maps.routePointEditor.replaceIndex);
        maps.app.routeStore.ensureLoaded(maps.routePointEditor.replaceIndex);
        assertEquals(2, route.points.size());
        assertEquals("p3", route.points.get(1).name);
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.routePointManagerList).getVisibility());
        assertEquals(View.VISIBLE, maps.menuView.getVisibility());
    }

    /** 全選択 with two rows checked (２点間) checks the rows between, then clears all, then checks all; ▼ ▲ step and stop at the ends. */
    @Test
    public void routePointEditorSelectButtonAndSteps() {
        MapsActivity maps = editRoute(35.0, 139.002, 35.003, 139.004, 35.006, 139.006, 35.009, 139.008);
        TextView button = maps.menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        check(maps, 0, 2);
        assertEquals("２点間", button.getText().toString());
        String[] labels = {"全解除", "全選択", "全解除"};
        String[] checks = {"[true, true, true, false]", "[false, false, false, false]", "[true, true, true, true]"};
        for (int i = 0; i < 3; i++) {
            button.performClick();
            assertEquals(labels[i], button.getText().toString());
            assertEquals(checks[i], maps.routePointEditor.adapter.checked.toString());
        }

        View down = maps.menuBar.findViewById(R.id.menuBarItem1), up = maps.menuBar.findViewById(R.id.menuBarItem2);
        down.performClick();
        assertEquals(1, maps.routePointEditor.adapter.highlightedIndex);
        up.performClick();
        up.performClick();
        assertEquals(0, maps.routePointEditor.adapter.highlightedIndex);
        for (int i = 0; i < 4; i++) down.performClick();
        assertEquals(3, maps.routePointEditor.adapter.highlightedIndex);
    }

    /** Rows checked in the map's route point editor stay checked when the screen is rebuilt (a rotation). */
    @Test
    public void routePointEditorKeepsChecksOverARotation() {
        ChoiceDialog.sDialogShowing.set(false);
        org.robolectric.android.controller.ActivityController<MapsActivity> screen =
                org.robolectric.Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup();
        MapsActivity maps = screen.get();
        int route = addLine(maps, "Pass", 1, 35.0, 139.002, 35.003, 139.004, 35.006, 139.006);
        maps.onScreenResult(new ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("routepointmanager", true).putExtra("index", route).putExtra("returnToRouteView", false)));
        idle();
        check(maps, 1);
        screen.recreate();
        idle();
        assertEquals("[false, true, false]", screen.get().routePointEditor.adapter.checked.toString());
    }
}
