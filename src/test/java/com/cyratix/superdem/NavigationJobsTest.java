package com.cyratix.superdem;

import static com.cyratix.superdem.RouteWaypointJobsTest.addPoint;
import static com.cyratix.superdem.RouteWaypointJobsTest.addRoute;
import static com.cyratix.superdem.RouteWaypointJobsTest.gpsFix;
import static com.cyratix.superdem.MapJobsTest.idle;
import static com.cyratix.superdem.MapJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.speech.tts.TextToSpeech;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Navigation (J40-J43): start, pause and stop, the point alarm and NaviCon. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    @Before
    public void freshState() throws Exception {
        new RouteWaypointJobsTest().freshState();
    }

    /** Taps a row of the map menu shown now (tag "G"). */
    static void tapRow(MapsActivity maps, int row) {
        DialogFragment menu = (DialogFragment) maps.getFragmentManager().findFragmentByTag("G");
        menu.getView().findViewById(row).performClick();
        idle();
    }

    /** A new user is in the trial: the notice, when shown, is passed with OK. */
    static void passTrialNotice() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing() && "試用期間中".equals(shadowOf(d).getTitle().toString())) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    static String text(MapsActivity maps, int id) {
        return ((TextView) maps.infoPanel.findViewById(id)).getText().toString();
    }

    /** GPS menu ナビの開始 > ルートナビ, the route picked in the selector: a fix shows the next point and the distances. */
    static MapsActivity startRouteNavigation() {
        MapsActivity maps = start();
        int route = addRoute(maps.app.routeStore, "Ridge", 35.0, 139.0, 35.01, 139.0, 35.02, 139.0);
        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        tapRow(maps, 12); // ナビの開始
        tapRow(maps, 1); // ルートナビ
        passTrialNotice();
        Intent pick = shadowOf(maps).getNextStartedActivity();
        assertEquals(SelectorRouteViewActivity.class.getName(), pick.getComponent().getClassName());
        SelectorRouteViewActivity selector = Robolectric.buildActivity(SelectorRouteViewActivity.class, pick).setup().get();
        idle();
        RouteWaypointJobsTest.rowButton(selector, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        assertTrue(selector.isFinishing());
        Intent picked = shadowOf(selector).getResultIntent();
        assertEquals(route, picked.getIntExtra("selected", -1));
        shadowOf(maps).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();
        return maps;
    }

    /** J40: route navigation from the GPS menu runs the location service and fills the panel from each fix. */
    @Test
    public void startRouteNavigationFromTheMenu() {
        MapsActivity maps = startRouteNavigation();
        assertTrue(maps.app.settings.traceOn);
        assertEquals(FusedLocationService.class.getName(), shadowOf(maps).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, maps.infoPanel.getVisibility());
        gpsFix(35.0002, 139.0, 100.0);
        assertEquals("p1", text(maps, R.id.pass_value));
        assertEquals("1.1km", text(maps, R.id.dist_value));
        assertEquals("2.2km", text(maps, R.id.infodelay_value));
        assertEquals(Math.round(102.0 - maps.locationTracker.altitude) + "m", text(maps, R.id.infoalt_value)); // 標高差 to p1
    }

    /** J40 from the lists: the route list's ルートナビ starts a route navigation; the point list's ポイントナビ asks to stop it and starts a point navigation. */
    @Test
    public void startNavigationFromTheLists() {
        MapsActivity maps = start();
        int route = addRoute(maps.app.routeStore, "Ridge", 35.0, 139.0, 35.01, 139.0);
        int hut = addPoint(maps.app.routeStore, "Hut", "", "", 35.01, 139.01, 0);
        RouteViewActivity routes = RouteWaypointJobsTest.openRouteList(maps);
        RouteWaypointJobsTest.rowButton(routes, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        RouteWaypointJobsTest.pick(3); // ルートナビ
        passTrialNotice();
        assertTrue(routes.isFinishing());
        shadowOf(maps).receiveResult(routes.getIntent(), Activity.RESULT_OK, shadowOf(routes).getResultIntent());
        idle();
        assertTrue(maps.app.settings.traceOn);
        assertEquals(route, maps.app.mapControl.selectedRoute);

        WaypointViewActivity points = RouteWaypointJobsTest.openPointList(maps);
        RouteWaypointJobsTest.rowButton(points, R.id.waypointviewList, 0, R.id.waypointviewItemButton2);
        RouteWaypointJobsTest.pick(5); // ポイントナビ
        passTrialNotice();
        assertEquals("ナビの停止", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        RouteWaypointJobsTest.answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(maps).receiveResult(points.getIntent(), Activity.RESULT_OK, shadowOf(points).getResultIntent());
        idle();
        assertTrue(maps.app.settings.debugLog && !maps.app.settings.traceOn);
        assertEquals(maps.app.routeStore.waypoints.get(hut).latitude, maps.app.settings.targetLat, 1e-9);
        gpsFix(35.0, 139.01, 0.0);
        assertEquals("1.1km", text(maps, R.id.dist_value)); // about 1.1 km north
        assertEquals("0°", text(maps, R.id.infodist_value));
    }

    /** The label and state of map menu row id (the row's text button). */
    static TextView rowLabel(MapsActivity maps, int row) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        ((DialogFragment) maps.getFragmentManager().findFragmentByTag("G")).getView().findViewsWithText(found, "ナビ", View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.getId() == row) return (TextView) v;
        throw new AssertionError("no row " + row);
    }

    /** J41: GPS menu ナビ一時停止 stops the route navigation and offers ナビの再開, which resumes it; ナビの終了 ends it. */
    @Test
    public void pauseResumeStopNavigation() {
        MapsActivity maps = startRouteNavigation();
        int route = maps.app.mapControl.selectedRoute;
        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        assertEquals("ナビの終了", rowLabel(maps, 12).getText().toString());
        tapRow(maps, 13); // ナビ一時停止
        assertTrue(!maps.app.settings.traceOn);

        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        assertEquals("ナビの再開", rowLabel(maps, 13).getText().toString());
        assertTrue(!rowLabel(maps, 12).isEnabled());
        tapRow(maps, 13); // ナビの再開
        assertTrue(maps.app.settings.traceOn);
        assertEquals(route, maps.app.mapControl.selectedRoute);

        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        tapRow(maps, 12); // ナビの終了
        assertTrue(!maps.app.settings.traceOn && !maps.trackNavigator.isReady());
        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        assertTrue(!rowLabel(maps, 13).isEnabled());
    }

    /** Lets the point lookup thread and the main looper finish. */
    static void settle() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static String lastSpoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    /** J42: the alarm switched on in a point's properties; a fix within the alarm distance announces the point, one farther does not. */
    @Test
    public void pointAlarm() {
        MapsActivity maps = start();
        addPoint(maps.app.routeStore, "Hut", "", "", 35.0, 139.0, 0);
        maps.app.settings.showTiles = true; // 設定 - GPSポイント: announce by voice
        WaypointViewActivity list = RouteWaypointJobsTest.openPointList(maps);
        RouteWaypointJobsTest.rowButton(list, R.id.waypointviewList, 0, R.id.waypointviewItemButton2);
        RouteWaypointJobsTest.pick(2); // プロパティ
        AlertDialog props = (AlertDialog) ((DialogFragment) list.getFragmentManager().findFragmentByTag("G")).getDialog();
        props.findViewById(R.id.waypointprop_alarm_check).performClick();
        props.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(maps.app.routeStore.waypoints.get(0).marked && maps.app.settings.showLatLon);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the TTS engine is up

        gpsFix(35.0015, 139.0, 0.0); // about 170 m away
        settle();
        assertTrue(!"Hutに到着します。Hutに到着します。".equals(lastSpoken()));
        gpsFix(35.0005, 139.0, 0.0); // about 55 m away
        RouteWaypointJobsTest.waitFor(() -> "Hutに到着します。Hutに到着します。".equals(lastSpoken()));
    }

    /** J43: NaviCon's answer (its request goes to a fixed server, not reachable here): the URL scheme opens the NaviCon app, or says it is missing; a failed request ("") does nothing. */
    @Test
    public void naviConAnswer() throws Exception {
        MapsActivity maps = start();
        NaviConLauncher navicon = new NaviConLauncher(maps);
        java.lang.reflect.Method handler = NaviConLauncher.class.getDeclaredMethod("createNaviConCallback");
        handler.setAccessible(true);
        PostRequestTask.ResponseCallback answer = (PostRequestTask.ResponseCallback) handler.invoke(navicon);
        String url = "navicon://navicon.denso.co.jp/setPOI?ver=2.0&ll=35.68123620,139.76712400";
        assertEquals(null, navicon.parseUrlSchema(""));
        assertEquals(null, navicon.parseUrlSchema("{\"status\":\"NG\"}"));

        answer.onResult("");
        idle();
        assertEquals(null, shadowOf(maps).getNextStartedActivity());

        answer.onResult("{\"urlschema\":\"" + url + "\"}\n");
        idle();
        Intent view = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        shadowOf(maps.getApplication()).checkActivities(true); // no NaviCon app installed
        answer.onResult("{\"urlschema\":\"" + url + "\"}");
        idle();
        assertEquals("見つかりません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
