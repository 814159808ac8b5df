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
import android.media.SoundPool;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.speech.tts.TextToSpeech;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

/** Navigation: start, pause and stop, the point alarm and NaviCon. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    @Before
    public void freshState() throws Exception {
        new RouteWaypointJobsTest().freshState();
    }

    /** The next test's application takes the settings before @Before runs: a navigation or recording left running here
     *  would go on there as on a later launch. */
    @After
    public void forgetSettings() throws Exception {
        TrackJobsTest.resetStatics(true);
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

    /** GPS menu ナビの開始 > ルートナビ, the route picked in the selector: its options (AlarmSettingsDialog) show. */
    static MapsActivity startRouteNavigation(MapsActivity maps) {
        return startRouteNavigation(maps, 35.0, 139.0, 35.01, 139.0, 35.02, 139.0);
    }

    /** The same on a route of these points (latitude, longitude, …). */
    static MapsActivity startRouteNavigation(MapsActivity maps, double... latLon) {
        int route = addRoute(maps.app.routeStore, "Ridge", latLon);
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

    /** GPS使用 on, then the track list's トラックナビ on a drawn track: its options (AlarmSettingsDialog type 1) show. */
    static AlertDialog startTrackNavigation(MapsActivity maps) {
        MapJobsTest.menu(maps, R.id.menuGPSButton, "GPS使用");
        TrackJobsTest.drawnTrack(maps.app.routeStore, "Walk", 5, 35.0);
        TrackViewActivity list = TrackJobsTest.openTrackList(maps);
        RouteWaypointJobsTest.rowButton(list, R.id.trackviewList, 0, R.id.trackviewItemButton2);
        MapJobsTest.choose("トラックナビ");
        passTrialNotice();
        MapJobsTest.returnResult(maps, list, list.getIntent());
        return naviOptions(maps, 1);
    }

    /** The options dialog (AlarmSettingsDialog) a navigation start shows, of type 0 point, 1 track or 2 route. */
    static AlertDialog naviOptions(MapsActivity maps, int type) {
        idle();
        AlarmSettingsDialog options = (AlarmSettingsDialog) maps.getFragmentManager().findFragmentByTag("G");
        assertEquals(type, options.type);
        return (AlertDialog) options.getDialog();
    }

    /** 開始 of the navigation options, with their track recording kept on or switched off. */
    static void begin(AlertDialog options, boolean record) {
        if (!record) options.findViewById(R.id.record_track_check).performClick();
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The app's alarm sounds (SoundEffectPlayer), loaded from the sounds chosen. */
    static ShadowSoundPool sounds(MapsActivity maps) throws Exception {
        java.lang.reflect.Field pool = SoundEffectPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(maps.app.soundEffectPlayer));
    }

    /** Route navigation from the GPS menu, its pass-point (50 m) and arrival alarms and voice switched on in its options,
     *  runs the location service and fills the panel from each fix; each point passed plays the chosen sound and is named, the
     *  last point announces the arrival. */
    @Test
    public void startRouteNavigationFromTheMenu() throws Exception {
        MapsActivity maps = start();
        MapJobsTest.menu(maps, R.id.menuGPSButton, "GPS使用");
        shadowOf(maps).getNextStartedService(); // GPS使用's
        AlertDialog options = naviOptions(startRouteNavigation(maps), 2);
        options.findViewById(R.id.pass_alarm_check).performClick();
        ((Spinner) options.findViewById(R.id.pass_alarm_dist_spinner)).setSelection(2); // 50m
        ((Spinner) options.findViewById(R.id.pass_alarm_type_spinner)).setSelection(4); // ベル
        options.findViewById(R.id.dest_alarm_check).performClick();
        options.findViewById(R.id.alarm_speech_check).performClick();
        begin(options, false);
        assertTrue(maps.app.settings.traceOn);
        assertEquals(FusedLocationService.class.getName(), shadowOf(maps).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, maps.infoPanel.getVisibility());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowSoundPool sounds = sounds(maps);
        sounds.notifyResourceLoaded(LookupTables.soundResources[4], true);

        gpsFix(35.0002, 139.0, 100.0); // 22 m past p0
        assertEquals("p1", text(maps, R.id.pass_value));
        assertEquals("1.1km", text(maps, R.id.dist_value));
        assertEquals("2.2km", text(maps, R.id.infodelay_value));
        assertEquals(Math.round(102.0 - maps.locationTracker.altitude) + "m", text(maps, R.id.infoalt_value)); // 標高差 to p1
        RouteWaypointJobsTest.waitFor(() -> sounds.wasResourcePlayed(LookupTables.soundResources[4]));
        gpsFix(35.01, 139.0, 100.0); // p1
        gpsFix(35.02, 139.0, 100.0); // p2, the end
        assertEquals(java.util.Arrays.asList("p0を通過しました。", "p1を通過しました。", "目的地に到着しました。"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        assertTrue(!maps.app.settings.traceOn);
    }

    /** On a later launch (a new process): the route navigation goes on with the location service and its panel, and the
     *  next fix past a point gives the pass-point alarm. */
    @Test
    public void routeNavigationGoesOnAfterALaterLaunch() {
        MapsActivity maps = start();
        MapJobsTest.menu(maps, R.id.menuGPSButton, "GPS使用");
        AlertDialog options = naviOptions(startRouteNavigation(maps), 2);
        options.findViewById(R.id.pass_alarm_check).performClick();
        options.findViewById(R.id.alarm_speech_check).performClick();
        begin(options, false);
        MapsActivity later = MapJobsTest.laterLaunch(maps);
        assertEquals(FusedLocationService.class.getName(), shadowOf(later).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, later.infoPanel.getVisibility());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        gpsFix(35.0, 139.0, 100.0); // at p0
        assertEquals("p1", text(later, R.id.pass_value));
        assertEquals(java.util.Arrays.asList("p0を通過しました。"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        assertTrue(later.app.settings.traceOn);
    }

    /** 定期的に音声案内 switched on in the route navigation's options, every 10分, saying 最終目的地距離 and then 残り距離:
     *  fixes before 10 minutes have passed on the clock since the start say nothing; the first fix after says the two, once. */
    @Test
    public void periodicAnnouncement() {
        MapsActivity maps = start();
        MapJobsTest.menu(maps, R.id.menuGPSButton, "GPS使用");
        AlertDialog options = naviOptions(startRouteNavigation(maps), 2);
        options.findViewById(R.id.interval_speech_check).performClick();
        ((Spinner) options.findViewById(R.id.interval_speech_spinner)).setSelection(1); // 10分
        ((Spinner) options.findViewById(R.id.interval_speech_content1_spinner)).setSelection(19); // 最終目的地距離(ナビ)
        ((Spinner) options.findViewById(R.id.interval_speech_content2_spinner)).setSelection(6); // 残り距離(ナビ)
        begin(options, false);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        gpsFix(35.007, 139.0, 100.0);
        ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(9));
        gpsFix(35.007, 139.0, 100.0);
        assertEquals(0, shadowOf(tts).getSpokenTextList().size());
        ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(1));
        gpsFix(35.007, 139.0, 100.0); // 1.4 km to the end, 333 m to p1
        gpsFix(35.007, 139.0, 100.0);
        assertEquals(java.util.Arrays.asList("最終目的地距離 1.4km。残り距離 333m。"), shadowOf(tts).getSpokenTextList());
    }

    /** The track list's トラックナビ with the deviation alarm and voice on and the recording kept: the recording starts
     *  through the GPS menu's checks, and a fix off the track plays the chosen sound and says so. */
    @Test
    public void trackNavigationWithRecording() throws Exception {
        MapsActivity maps = start();
        AlertDialog options = startTrackNavigation(maps);
        options.findViewById(R.id.dist_alarm_check).performClick();
        ((Spinner) options.findViewById(R.id.dist_alarm_type_spinner)).setSelection(2); // ビーム
        options.findViewById(R.id.alarm_speech_check).performClick();
        begin(options, true);
        assertEquals("トラック(軌跡)の記録を開始してよろしいですか?", TrackJobsTest.yes());
        TrackJobsTest.answerStartChecks(maps);
        assertTrue(maps.app.settings.verbose);

        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowSoundPool sounds = sounds(maps);
        sounds.notifyResourceLoaded(LookupTables.soundResources[2], true);
        gpsFix(35.001, 139.0, 100.0);
        gpsFix(35.002, 139.003, 100.0); // about 270 m east of the track
        RouteWaypointJobsTest.waitFor(() -> sounds.wasResourcePlayed(LookupTables.soundResources[2]));
        assertEquals("ルートから外れました。", lastSpoken());
        assertEquals(2, maps.app.trackStore.currentTrack.points.size());
    }

    /** 自動検出 switched off in the route options (confirmed), detection radius 50 m: a fix 1 km past p0 keeps p0 as the
     *  next point until a fix comes within 50 m of it. Started again from the route list with 自動検出 on, the same fix makes
     *  p1 the next point. */
    @Test
    public void routePointsWithAndWithoutAutoDetection() {
        MapsActivity maps = startRouteNavigation(start());
        AlertDialog options = naviOptions(maps, 2);
        options.findViewById(R.id.auto_alarm_check).performClick();
        assertEquals("自動検出の停止", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        RouteWaypointJobsTest.answer(AlertDialog.BUTTON_POSITIVE); // はい
        ((Spinner) options.findViewById(R.id.auto_alarm_dist_spinner)).setSelection(2); // 50m
        begin(options, false);
        gpsFix(35.009, 139.0, 100.0); // 1 km past p0, 110 m before p1
        assertEquals("p0", text(maps, R.id.pass_value));
        gpsFix(35.0004, 139.0, 100.0); // 44 m from p0
        assertEquals("p1", text(maps, R.id.pass_value));

        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        tapRow(maps, 12); // ナビの終了
        RouteViewActivity routes = RouteWaypointJobsTest.openRouteList(maps);
        RouteWaypointJobsTest.rowButton(routes, R.id.routeviewList, 0, R.id.routeviewItemButton2);
        RouteWaypointJobsTest.pick(3); // ルートナビ
        passTrialNotice();
        shadowOf(maps).receiveResult(routes.getIntent(), Activity.RESULT_OK, shadowOf(routes).getResultIntent());
        options = naviOptions(maps, 2);
        options.findViewById(R.id.auto_alarm_check).performClick(); // on again, no confirmation
        begin(options, false);
        gpsFix(35.009, 139.0, 100.0);
        assertEquals("p1", text(maps, R.id.pass_value));
    }

    /** The deviation alarm (20 m) of a track navigation measures to the track's line: a fix on the line halfway between
     *  two points 111 m apart plays no alarm, one 36 m beside it plays the chosen sound. */
    @Test
    public void deviationFromTheTrackLine() throws Exception {
        MapsActivity maps = start();
        AlertDialog options = startTrackNavigation(maps);
        options.findViewById(R.id.dist_alarm_check).performClick();
        ((Spinner) options.findViewById(R.id.dist_alarm_dist_spinner)).setSelection(1); // 20m
        ((Spinner) options.findViewById(R.id.dist_alarm_type_spinner)).setSelection(2); // ビーム
        begin(options, false);
        ShadowSoundPool sounds = sounds(maps);
        sounds.notifyResourceLoaded(LookupTables.soundResources[2], true);
        gpsFix(35.0015, 139.0, 100.0); // on the line, 55 m from the points beside it
        settle();
        assertTrue(!sounds.wasResourcePlayed(LookupTables.soundResources[2]));
        gpsFix(35.0015, 139.0004, 100.0); // 36 m east of it
        RouteWaypointJobsTest.waitFor(() -> sounds.wasResourcePlayed(LookupTables.soundResources[2]));
    }

    /** From the lists: the route list's ルートナビ starts a route navigation; the point list's ポイントナビ asks to stop it and starts a point navigation. */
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
        begin(naviOptions(maps, 2), false);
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
        begin(naviOptions(maps, 0), false);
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

    /** GPS menu ナビ一時停止 stops the route navigation and offers ナビの再開, which resumes it; ナビの終了 ends it. */
    @Test
    public void pauseResumeStopNavigation() {
        MapsActivity maps = startRouteNavigation(start());
        begin(naviOptions(maps, 2), false);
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

    /** With the options' トラックの記録 kept on: the recording leaves the navigation held, so it pauses and resumes. */
    @Test
    public void pauseResumeNavigationStartedWithRecording() {
        MapsActivity maps = startRouteNavigation(start());
        begin(naviOptions(maps, 2), true);
        TrackJobsTest.yes(); // トラック(軌跡)の記録を開始してよろしいですか?
        TrackJobsTest.answerStartChecks(maps);
        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        tapRow(maps, 13); // ナビ一時停止
        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        assertEquals("ナビの再開", rowLabel(maps, 13).getText().toString());
        tapRow(maps, 13); // ナビの再開
        assertTrue(maps.app.settings.traceOn);
    }

    /** On a rebuilt screen (rotation) while the options show: their 開始 starts the navigation they were shown for. */
    @Test
    public void optionsStartAfterTheScreenIsRebuilt() {
        MapsActivity maps = startRouteNavigation(start());
        org.robolectric.android.controller.ActivityController<MapsActivity> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(maps), "controller"); // the controller that started it
        screen.recreate();
        MapsActivity again = screen.get();
        begin(naviOptions(again, 2), false);
        assertTrue(again.app.settings.traceOn);
    }

    /** On a screen rebuilt (rotation) while the GPS menu's ポイントナビ selector shows: the point picked there gets the
     *  point options and its navigation, not a route's. */
    @Test
    public void pointPickedAfterTheScreenIsRebuilt() throws Exception {
        MapsActivity maps = start();
        addRoute(maps.app.routeStore, "Ridge", 35.0, 139.0, 35.01, 139.0);
        int hut = addPoint(maps.app.routeStore, "Hut", "", "", 35.01, 139.01, 0);
        maps.findViewById(R.id.menuGPSButton).performClick();
        idle();
        tapRow(maps, 12); // ナビの開始
        tapRow(maps, 2); // ポイントナビ
        passTrialNotice();
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(maps).getNextStartedActivityForResult();
        assertEquals(SelectorWaypointViewActivity.class.getName(), ask.intent.getComponent().getClassName());
        SelectorWaypointViewActivity points = ToolsJobsTest.open(SelectorWaypointViewActivity.class, ask.intent);
        ToolsJobsTest.pickRow(points, R.id.waypointviewList);
        assertEquals(hut, shadowOf(points).getResultIntent().getIntExtra("selected", -1));
        org.robolectric.android.controller.ActivityController<MapsActivity> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(maps), "controller");
        screen.recreate();
        MapsActivity again = screen.get();
        again.getActivityResultRegistry().dispatchResult(ask.requestCode, Activity.RESULT_OK, shadowOf(points).getResultIntent());
        begin(naviOptions(again, 0), false);
        assertTrue(again.app.settings.debugLog && !again.app.settings.traceOn);
        assertEquals(again.app.routeStore.waypoints.get(hut).latitude, again.app.settings.targetLat, 1e-9);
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

    /** The alarm switched on in a point's properties; a fix within the alarm distance announces the point, one farther does not. */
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

    /** NaviCon's answer (its request goes to a fixed server, not reachable here): the URL scheme opens the NaviCon app, or says it is missing; a failed request ("") does nothing. */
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

    /** On a route p0…p3 of 555 m legs, 自動検出 off (50 m): p1 passed, ナビの一時停止 and ナビの再開 go on from p2, which a fix
     *  then passes and names; after a later launch the navigation goes on from p3. */
    @Test
    public void resumedRouteNavigationGoesOnFromItsNextPoint() {
        MapsActivity maps = start();
        MapJobsTest.menu(maps, R.id.menuGPSButton, "GPS使用");
        AlertDialog options = naviOptions(startRouteNavigation(maps, 35.0, 139.0, 35.005, 139.0, 35.01, 139.0, 35.015, 139.0), 2);
        options.findViewById(R.id.auto_alarm_check).performClick();
        RouteWaypointJobsTest.answer(AlertDialog.BUTTON_POSITIVE); // 自動検出の停止: はい
        ((Spinner) options.findViewById(R.id.auto_alarm_dist_spinner)).setSelection(2); // 50m
        options.findViewById(R.id.pass_alarm_check).performClick();
        options.findViewById(R.id.alarm_speech_check).performClick();
        begin(options, false);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        gpsFix(35.0, 139.0, 100.0); // p0
        gpsFix(35.005, 139.0, 100.0); // p1
        MapJobsTest.menu(maps, R.id.menuGPSButton, "ナビの一時停止");
        MapJobsTest.menu(maps, R.id.menuGPSButton, "ナビの再開");
        gpsFix(35.009, 139.0, 100.0); // 111 m before p2
        assertEquals("p2", text(maps, R.id.pass_value));
        gpsFix(35.01, 139.0, 100.0); // p2
        assertEquals("p2を通過しました。", lastSpoken());

        MapsActivity later = MapJobsTest.laterLaunch(maps);
        gpsFix(35.012, 139.0, 100.0); // 333 m before p3, the end
        assertEquals("p3", text(later, R.id.pass_value));
    }
}
