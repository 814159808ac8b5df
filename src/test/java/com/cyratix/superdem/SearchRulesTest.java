/*
 * Checks the search screen's matching rules against the bundled offline name data: reading and
 * multi-word queries, a height as query, map names by group with either kind of parentheses, and
 * region mode with distance sorting. Each test starts the map screen; find() then builds the
 * search screen, waits for both name sets and switches to offline. found() runs a query and keeps
 * only the result names of one type, in result order.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.MapJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import androidx.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** How the search screen matches place and map names, limits them to the map on show and sorts them by distance. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    /**
     * The offline flag is static on the settings store and would carry into later tests.
     */
    @After
    public void offlineFlagBack() {
        SettingsStore.getInstance().showLabels = false;
    }

    static SuperDemApplication app() {
        return (SuperDemApplication) RuntimeEnvironment.getApplication();
    }

    /** The search screen as the map screen opens it, with the bundled names read; offline (no network here). */
    static FindViewActivity find() throws Exception {
        FindViewActivity fv = Robolectric.buildActivity(FindViewActivity.class, new Intent(app(), FindViewActivity.class)).setup().get();
        // Polls until both the name data and the city names are loaded, so queries run on the full
        // data.
        waitFor(() -> app().nameDatabase.dataLoaded && app().nameDatabase.cityNamesLoaded);
        app().settings.showLabels = true;
        return fv;
    }

    /** The names of this kind among the results, in their order. */
    static List<String> found(FindViewActivity fv, String query, int type) {
        // A null query runs no new search and reads the current results, as the tests do after a
        // sort.
        if (query != null) fv.runSearch(query);
        List<String> names = new ArrayList<>();
        for (SearchResult r : app().findSearchState.results) if (r.type == type) names.add(r.name);
        return names;
    }

    @Test
    public void placesMatchByReadingAndEveryWordWithTheHeightOnlyAsFirstWord() throws Exception {
        start();
        FindViewActivity fv = find();
        assertEquals(Arrays.asList("高尾山"), found(fv, "たかおさん", 0));
        assertEquals("たかおさん[八王子市]", app().findSearchState.results.get(0).address);
        // A full-width space splits the query into words that each must match, in any order: 山 and
        // つくば both match 筑波山.
        assertEquals(Arrays.asList("筑波山"), found(fv, "山\u3000つくば", 0));
        assertEquals(Arrays.asList("奥穂高岳"), found(fv, "3190", 0));
        // With the height behind a word nothing matches, because a height counts only as the first
        // word.
        assertEquals(Arrays.asList(), found(fv, "岳 3190", 0));
    }

    @Test
    public void mapNamesMatchTheirGroupAndNameWithEitherParentheses() throws Exception {
        start().app.userActivity.applyServerInfo(MenuTablesRulesTest.TABLES);
        FindViewActivity fv = find();
        assertEquals(Arrays.asList("大正の地図"), found(fv, "旧版 大正", 12));
        assertEquals("旧版地図", app().findSearchState.results.get(0).address);
        // Full-width parentheses in the query match the half-width ones in the map name.
        assertEquals(Arrays.asList("地理院地図(平面)"), found(fv, "地理院地図（平面）", 12));
    }

    @Test
    public void regionModeKeepsPlacesOnTheMapAndDistanceSortsNearestOrFarthestFirst() throws Exception {
        MapsActivity maps = start();
        maps.moveMapTo(35.6253, 139.2436);                  // 高尾山
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        FindViewActivity fv = find();
        try {
            // Turning region mode on asks first; OK limits places to the map on show, which is
            // centred on 高尾山.
            fv.findViewById(R.id.findviewRegion).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("高尾山"), found(fv, "山", 0));

            // The second tap turns region mode off again, and all three 山 places are found.
            fv.findViewById(R.id.findviewRegion).performClick();
            assertEquals(3, found(fv, "山", 0).size());
            fv.onSortClicked(6);
            assertEquals(Arrays.asList("高尾山", "富士山", "筑波山"), found(fv, null, 0));
            assertTrue(app().findSearchState.results.get(0).distance < 1000);
            // The same sort key clicked again reverses the order, farthest first.
            fv.onSortClicked(6);
            assertEquals(Arrays.asList("筑波山", "富士山", "高尾山"), found(fv, null, 0));
        } finally {
            // Region mode is kept in the default preferences, so it is switched off here even when
            // an assertion fails.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("FindViewActivity.region", false).commit();
        }
    }
}
