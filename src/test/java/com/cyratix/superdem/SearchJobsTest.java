/*
 * Drives the map's search button end to end: searchAndPick opens the search screen from the Intent
 * the map starts, runs an offline search, selects a row and hands the screen's result back to the
 * map. Each test then checks the pin the map placed and what tapping that pin does. The stores
 * filled before a search (sections, custom maps, tracks, server map tables) live on the shared
 * application object. The settings and dialog flags the tests touch are static, so they are reset
 * after each test.
 */
package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** On the map: the search screen's result is pinned, and the pin of a found item shows that item. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * showLabels and the showing-dialog flag outlive a test, so both go back to false before the
     * next one.
     */
    @After
    public void resetSettings() {
        SettingsStore.getInstance().showLabels = false;
        ChoiceDialog.sDialogShowing.set(false);
    }

    /** Searches query offline in the screen the map's 検索 button opens, picks the first row of kind and hands the result back. */
    static void searchAndPick(MapsActivity maps, String query, int kind) throws Exception {
        maps.menuView.findViewById(R.id.menuFindButton).performClick();
        // The request Intent is kept so the result can later be delivered to the map as the answer
        // to that same request.
        Intent ask = shadowOf(maps).getNextStartedActivityForResult().intent;
        FindViewActivity fv = ToolsJobsTest.open(FindViewActivity.class, ask);
        // Polls until the bundled name database is loaded, so the query runs on its data.
        ToolsJobsTest.waitFor(() -> maps.app.nameDatabase.dataLoaded);
        maps.settings.showLabels = true;  // offline: no network here
        fv.runSearch(query);
        ArrayList<SearchResult> results = maps.app.findSearchState.results;
        // Takes the first row whose type equals kind; with no such row the scan runs past the end
        // and the index error fails the test.
        int row = 0;
        while (results.get(row).type != kind) row++;
        fv.onResultSelected(row);
        // Delivers the search screen's result code and Intent to the map as the answer to ask,
        // then runs the main looper so the map acts on it.
        shadowOf(maps).receiveResult(ask, shadowOf(fv).getResultCode(), shadowOf(fv).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A two-point section whose first point, 35.70, 139.00, is where the tests expect its pin.
     */
    static void addSection(MapsActivity maps) {
        ArrayList<SectionPoint> line = new ArrayList<>();
        line.add(new SectionPoint(35.70, 139.00, 120.5, (byte) 0));
        line.add(new SectionPoint(35.71, 139.02, 340.25, (byte) 0));
        maps.app.sectionStore.addSection("尾根越え", line);
    }

    /**
     * The found section is pinned at its first point with the camera moved there; its pin's dialog
     * carries the section's name, and its 断面図を表示 row opens the section with both points.
     */
    @Test
    public void foundSectionIsPinnedAndItsPinShowsIt() throws Exception {
        MapsActivity maps = MapJobsTest.start();
        addSection(maps);
        searchAndPick(maps, "尾根越え", 7);
        Marker pin = maps.app.mapControl.selectedMarker;
        assertEquals(35.70, pin.getPosition().latitude, 1e-9);
        assertEquals(139.00, pin.getPosition().longitude, 1e-9);
        assertEquals(35.70, maps.map.getCameraPosition().target.latitude, 1e-6);

        maps.map.tap(pin.getPosition());
        assertEquals("尾根越え", shadowOf(ToolsJobsTest.dialog()).getTitle().toString());
        ToolsJobsTest.choose("断面図を表示");
        assertEquals(2, maps.mapView.getScreenMode());
        assertEquals(2, maps.mapView.getPointCount());
    }

    @Test
    public void theFoundCustomMapsPinTurnsTheMapOnAndCentresIt() throws Exception {
        MapsActivity maps = MapJobsTest.start();
        TextRun old = new TextRun(false, "古地図", "k1", 0L, 1, false);
        old.items.add(new LayerInfo(new FileNames.DoublePair(35.0, 139.0), new FileNames.DoublePair(36.0, 140.0), "a.png", 10, 1.0, true));
        int index = maps.app.mapStore.addMap(old);
        searchAndPick(maps, "古地図", 6);
        Marker pin = maps.app.mapControl.selectedMarker;
        // The pin sits at 35.5, midway between the layer's corner latitudes 35.0 and 36.0.
        assertEquals(35.5, pin.getPosition().latitude, 1e-9);
        // Moving the camera away first makes the later centre check prove that the pin's menu
        // moved it back.
        maps.moveCamera(30.0, 130.0, false);
        shadowOf(Looper.getMainLooper()).idle();

        maps.map.tap(pin.getPosition());
        ToolsJobsTest.choose("カスタムマップを表示");
        assertTrue(maps.app.mapStore.maps.get(index).enabled);
        assertEquals(35.5, maps.map.getCameraPosition().target.latitude, 1e-6);
    }

    /**
     * A coordinate search replaces the section's pin with a new one of tag type 6; neither tapping
     * the new pin nor tapping where the old one stood brings up a dialog.
     */
    @Test
    public void aPlaceReplacesTheLastPinAndItsPinHasNoMenu() throws Exception {
        MapsActivity maps = MapJobsTest.start();
        addSection(maps);
        searchAndPick(maps, "尾根越え", 7);
        searchAndPick(maps, "35.5 139.5", 0);
        Marker pin = maps.app.mapControl.selectedMarker;
        assertEquals(35.5, pin.getPosition().latitude, 1e-9);
        assertEquals(6, ((MarkerTag) pin.getTag()).type);

        maps.map.tap(pin.getPosition());
        maps.map.tap(new LatLng(35.70, 139.00));  // where the section's pin was
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFoundMapIsChosenAndAFoundTrackShown() throws Exception {
        MapsActivity maps = MapJobsTest.start();
        maps.app.userActivity.applyServerInfo(MenuTablesRulesTest.TABLES);
        searchAndPick(maps, "旧版 大正", 12);
        // Picking the map row makes the current map the one whose entry id is ui_a2 in the map
        // info store.
        assertEquals(maps.app.mapControl.mapInfoStore.indexOfEntryId("ui_a2"), maps.app.mapControl.mapId);

        ArrayList<TrackPoint> points = new ArrayList<>();
        points.add(new TrackPoint(35.60, 139.10, 500.0, 0.0, 0.0, 0L, 0, "", "", "", 0, (byte) 0, ""));
        points.add(new TrackPoint(35.61, 139.11, 520.0, 0.0, 0.0, 60000L, 0, "", "", "", 0, (byte) 0, ""));
        int track = maps.app.routeStore.createTrackFromPoints(points, "尾根道", 0, false);
        // Hidden first, so the checks after the search prove that picking it both showed it and
        // selected it as the current route.
        maps.app.routeStore.setTrackVisible(track, false);
        searchAndPick(maps, "尾根道", 4);
        assertTrue(maps.app.routeStore.tracks.get(track).visible);
        assertEquals(track, maps.app.mapControl.getSelectedRouteIndex());
    }
}
