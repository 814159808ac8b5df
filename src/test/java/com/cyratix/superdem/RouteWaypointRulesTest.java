package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
