/*
 * Drives the application and the map screen under Robolectric. It covers the preferences a launch
 * reads, how moving the map screen between foreground and background starts and stops the location
 * services and the voice, how a server-info reply fills the map catalogue and switches, and how a
 * lost network or a GPS fix reaches the screen. Most tests build the map screen through startMaps,
 * then act through broadcasts, lifecycle calls or direct calls such as applyServerInfo. They drain
 * the main looper with idle before asserting. Night mode is process-wide, so the test that changes
 * it sets it back.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The application start, the server info, the offline offer and the location feed. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

    /** SettingsStore is one per process and outlives each test's application: put back the flags these tests set. */
    @After
    public void resetSettings() {
        // The chained assignment sets all five flags to false in one statement; these are the
        // flags the tests below switch on to pick GPS, recording, offline tiles, navigation or
        // debug behaviour.
        SettingsStore s = SettingsStore.getInstance();
        s.autoRotate = s.lockView = s.showLabels = s.traceOn = s.debugLog = false;
    }

    /**
     * The Robolectric application of the running test, cast to the app's own class to reach fields
     * such as settings, state and mapControl.
     */
    private static SuperDemApplication app() {
        return (SuperDemApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * setup takes MapsActivity through create, start, resume and visible; idle then runs what the
     * screen posted while starting, such as starting the location service, so callers can assert
     * on it at once.
     */
    private static ActivityController<MapsActivity> startMaps() {
        ActivityController<MapsActivity> c = Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup();
        idle();
        return c;
    }

    /** A launch with safe mode set clears the one-launch flag, the GPS-reduce and navigation flags; dark theme pref applies. */
    @Test
    public void startInSafeModeClearsFlagsAndAppliesDarkTheme() {
        SuperDemApplication app = app();
        app.settings.debugLog = true;   // point navigation left on by the last run
        app.settings.save();
        // commit writes synchronously, so onCreate below reads the safe-mode request, the
        // GPS-reduce flag, theme choice 2 and the stored version 4.5 exactly as set here.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().putBoolean("safemode.boot", true).putBoolean("STOP_GPSDATA_TRACK_REDUCE", true)
                .putInt("MapsActivity.setDarkTheme", 2).putFloat("UserActivity.version", 4.5f).commit();

        app.onCreate();   // the launch; no idle: the night-mode change would recreate screens left by other tests

        assertTrue(app.safeMode);
        assertTrue(app.versionMismatch);   // a second launch after an update from 4.5
        // The one-launch flag is read with a default of true, so false proves onCreate wrote it
        // back as false rather than just removing it.
        assertFalse(sp.getBoolean("safemode.boot", true));
        assertFalse(sp.getBoolean("STOP_GPSDATA_TRACK_REDUCE", true));
        assertFalse(app.stopGpsTrackReduce);
        // debugLog was saved as true above, so false both in memory and under its preference key
        // shows that safe mode cleared the flag and stored the change.
        assertFalse(app.settings.debugLog);
        assertFalse(sp.getBoolean("SettingsStore.debugLog", true));
        // Theme choice 2 from the preferences ends as MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);   // process-wide: restore for later tests
    }

    /** With GPS on and nothing recording, going to background stops the location service and coming back restarts it. */
    @Test
    public void backgroundStopsAndForegroundRestartsTheLocationService() {
        SuperDemApplication app = app();
        // autoRotate is the GPS-on flag; with it off the screen would start no location service
        // and the assertions below would find none.
        app.settings.autoRotate = true;
        ShadowApplication shadowApp = shadowOf(app);
        ActivityController<MapsActivity> maps = startMaps();
        assertEquals(SuperDemApplication.AppState.FOREGROUND, app.state);   // the map took the return
        // getNextStartedService takes the oldest recorded start; the first one after the map
        // screen starts has to be FusedLocationService.
        assertEquals(FusedLocationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // Emptying the record makes the check after resume see only the restart, not the start at
        // launch.
        shadowApp.clearStartedServices();

        // resetSettings left lockView false, so nothing records; in that case going to the
        // background stops the service.
        maps.pause().stop();
        assertEquals(SuperDemApplication.AppState.BACKGROUND, app.state);
        assertEquals(FusedLocationService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        maps.start().resume();
        idle();
        assertEquals(SuperDemApplication.AppState.FOREGROUND, app.state);   // the map took the return
        assertEquals(FusedLocationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    /** With route navigation running, the sounds and voice are released only when nothing runs and are prepared again in front. */
    @Test
    public void navigationVoiceIsReleasedInBackgroundAndPreparedAgain() {
        SuperDemApplication app = app();
        assertTrue(app.lakeMode);   // first launch
        app.settings.autoRotate = true;
        // traceOn marks route navigation as running, which is what makes the map screen create a
        // TextToSpeech when it starts.
        app.settings.traceOn = true;
        ActivityController<MapsActivity> maps = startMaps();
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(voice);

        // Navigation is switched off before pause, so the background step finds nothing running
        // and releases the voice.
        app.settings.traceOn = false;   // navigation ended
        maps.pause().stop();
        assertTrue(shadowOf(voice).isShutdown());

        app.settings.traceOn = true;
        maps.start().resume();
        // Coming back creates a new TextToSpeech rather than reviving the one that was shut down.
        assertNotSame(voice, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    /** Sends the fix broadcast FusedLocationService sends. */
    private static void sendFix(double lat, double lon) {
        // setPackage keeps the broadcast inside the app's own package; the extras carry the fields
        // of a fix, with the current time as its time.
        app().sendBroadcast(new Intent("UPDATE_LOCATION").setPackage("com.cyratix.superdem").putExtra("message", "")
                .putExtra("lat", lat).putExtra("lon", lon).putExtra("alt", 120.0).putExtra("acc", 5.0).putExtra("vac", 5.0)
                .putExtra("hasalt", true).putExtra("time", System.currentTimeMillis()));
        // The receiver runs on the main looper, so idle delivers the fix before the caller
        // asserts.
        idle();
    }

    /** While recording, background keeps the location feed and records fixes; back in front the track is redrawn with them. */
    @Test
    public void recordingKeepsFeedInBackgroundAndRedrawsTrack() {
        SuperDemApplication app = app();
        ActivityController<MapsActivity> maps = startMaps();
        app.settings.autoRotate = true;
        // lockView is the recording flag here; with it set, the fix below starts a drawn track.
        app.settings.lockView = true;
        sendFix(35.0, 135.0);
        // One fix in the foreground gives one polyline for the recorded track.
        assertEquals(1, app.mapControl.polyLines.size());

        maps.pause().stop();
        // While recording, background keeps the location service: no stop of a service was
        // recorded.
        assertNull(shadowOf(app).getNextStoppedService());
        sendFix(35.001, 135.001);
        // The background fix is kept but not drawn, so the polyline still has only its first
        // point.
        assertEquals(1, app.mapControl.polyLines.get(0).getPoints().size());

        maps.start();
        // start alone redraws the track, now with both fixes.
        assertEquals(2, app.mapControl.polyLines.get(0).getPoints().size());
    }

    /** A server-info response fills the map catalogue and the service switches, and is stored. */
    @Test
    public void serverInfoUpdatesCatalogueAndSwitches() {
        MapsActivity maps = startMaps().get();
        SuperDemApplication app = maps.app;
        UserActivity ua = app.userActivity;
        MapSourceStore sources = app.mapControl.mapSettings.overlays;
        // Each line after the SERVERINFO header is key=value with further fields split by "="; a
        // "^" inside a value stands for a literal "=", as the expected templates show ("?k^v"
        // becomes "?k=v"). For us_test the fields after the URL give min zoom 5, max zoom 16,
        // restricted 1 and the title.
        String response = "SERVERINFO\n"
                + "infoversion=7\n"
                + "gsinormal=https://tiles.example/std/%%zoom/%%x/%%y.png=2=17\n"
                + "us_test=https://tiles.example/us/%%zoom/%%x/%%y.png?k^v=5=16=1=0=Test map=Example source\n"
                + "ui_test=Test layer=0=us_test\n"
                + "ug_test=Test group=ui_test\n"
                + "citygml=https://citygml.example/dir/\n"
                + "message=Maintenance tonight\n"
                + "geonames=https://names.example/search?q^%%query\n"
                + "accept=1\n"
                + "enabledirection=1\n"
                + "enablecloudbackup=0\n";

        ua.applyServerInfo(response);
        // idle lets the maintenance message dialog and the stored preferences land before the
        // checks.
        idle();

        // gsinormal updates the built-in source at index 1, taking min zoom 2 and max zoom 17 from
        // the fields after its URL.
        assertEquals("https://tiles.example/std/%%zoom/%%x/%%y.png", sources.items.get(1).urlTemplate);
        assertEquals(2, sources.items.get(1).minZoom);
        assertEquals(17, sources.items.get(1).maxZoom);
        int us = sources.indexOfKey("us_test");
        // Sources unknown to the app are added at index 50 or later.
        assertTrue(us >= 50);
        assertEquals("https://tiles.example/us/%%zoom/%%x/%%y.png?k=v", sources.items.get(us).urlTemplate);
        assertEquals(5, sources.items.get(us).minZoom);
        assertEquals(16, sources.items.get(us).maxZoom);
        assertTrue(sources.items.get(us).restricted);
        assertEquals("Test map", sources.items.get(us).title);
        MapInfoStore catalogue = app.mapControl.mapSettings;
        int layer = catalogue.indexOfEntryId("ui_test");
        assertTrue(layer >= 50);
        assertEquals("Test layer", catalogue.mapEntries.get(layer).displayName);
        // ug_test makes a group whose path is its display text and whose items are the entry ids
        // listed after it.
        StringGroup group = catalogue.groups.get(catalogue.indexOfGroupId("ug_test"));
        assertEquals("Test group", group.path);
        assertEquals(Collections.singletonList("ui_test"), group.items);
        assertEquals("Maintenance tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The citygml line gives the roof cache a directory.
        assertFalse(app.roofCache.isDirectoryEmpty());
        assertEquals("https://names.example/search?q=%%query", app.geoNamesLoader.urlTemplate);
        assertTrue(app.mapControl.accepted);
        assertTrue(ua.enableDirection);
        assertFalse(ua.enableCloudBackup);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // infoversion is stored under UserActivity.mapinfoversion, read here with a default of 0.
        assertEquals(7, sp.getInt("UserActivity.mapinfoversion", 0));
        assertFalse(sp.getBoolean("UserActivity.enableCloudBackup", true));
    }

    /** Server info, failure branch: a failed fetch (empty body) or a body that is not server info changes nothing. */
    @Test
    public void failedOrForeignServerReplyKeepsTheCatalogue() {
        MapsActivity maps = startMaps().get();
        UserActivity ua = maps.app.userActivity;
        MapSourceStore sources = maps.app.mapControl.mapSettings.overlays;
        String url = sources.items.get(1).urlTemplate;
        int count = sources.items.size();

        // An empty body is what a failed fetch hands over.
        ua.applyServerInfo("");
        // This body carries gsinormal and accept lines, but its first line is not SERVERINFO, so
        // none of them apply.
        ua.applyServerInfo("<html>502 Bad Gateway</html>\ngsinormal=https://evil.example/%%x\naccept=1\n");
        idle();

        assertEquals(url, sources.items.get(1).urlTemplate);
        assertEquals(count, sources.items.size());
        assertFalse(maps.app.mapControl.accepted);
        // mapInfoVersion still 0 shows neither reply was taken as server info.
        assertEquals(0, ua.mapInfoVersion);
    }

    /** Server info rules: macro lines expand, a non-number leaves accept but turns direction off, SERVERNOCHANGE keeps everything. */
    @Test
    public void serverInfoMacroAndSwitchRules() {
        MapsActivity maps = startMaps().get();
        UserActivity ua = maps.app.userActivity;
        MapSourceStore sources = maps.app.mapControl.mapSettings.overlays;
        String pale = "https://tiles.example/pale/%%zoom/%%x/%%y.png";
        // The @host line defines a macro; in later values @host is replaced by its text, so
        // gsipale ends equal to pale.
        ua.applyServerInfo("SERVERINFO\n@host=https://tiles.example\ngsipale=@host/pale/%%zoom/%%x/%%y.png\naccept=1\nenabledirection=1\n");
        assertEquals(pale, sources.items.get(2).urlTemplate);

        // "yes" is no number: accept keeps its earlier true while enabledirection is turned off.
        ua.applyServerInfo("SERVERINFO\naccept=yes\nenabledirection=yes\n");
        assertTrue(maps.app.mapControl.accepted);
        assertFalse(ua.enableDirection);

        // With SERVERNOCHANGE as the first line, the lines after it are ignored: the template and
        // accepted keep their values.
        ua.applyServerInfo("SERVERNOCHANGE\ngsipale=https://other.example/%%x\naccept=0\n");
        assertEquals(pale, sources.items.get(2).urlTemplate);
        assertTrue(maps.app.mapControl.accepted);
    }

    /** A lost connection with only the map open offers offline mode; yes switches to offline tiles. */
    @Test
    public void lostNetworkOffersOfflineMode() {
        SuperDemApplication app = app();
        // showLabels set is the offline-tiles mode, so false here means online tiles are in use.
        app.settings.showLabels = false;
        MapsActivity maps = startMaps().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is a lost connection for the screen's connectivity check.
        shadowOf(cm).setActiveNetworkInfo(null);

        // CONNECTIVITY_ACTION is the broadcast the offline offer listens for.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("オフラインモードへの切替", shadowOf(dialog).getTitle().toString());
        // The positive button accepts the switch to offline mode.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.settings.showLabels);
        // The switch is also stored, under SettingsStore.showLabels, read with a default of false.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SettingsStore.showLabels", false));
    }

    /** The network monitor turns online tiles off when the last validated network is lost. */
    @Test
    public void networkMonitorTurnsTilesOffWhenOffline() {
        MapsActivity maps = startMaps().get();
        maps.settings.showLabels = false;
        ConnectivityManager cm = (ConnectivityManager) maps.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The map screen registers exactly one network callback.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        android.net.Network lost = cm.getActiveNetwork();
        shadowOf(cm).clearAllNetworks();
        // The networks are cleared first so that, when onLost runs, no validated network is left.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(lost);
        assertFalse(maps.app.mapControl.tilesEnabled);
    }

    /** A GPS fix from the location service reaches the map screen's tracker and status bar. */
    @Test
    public void gpsFixReachesTheTrackerAndStatusBar() {
        MapsActivity maps = startMaps().get();
        maps.settings.lockView = false;
        // showLabels set means offline tiles, so no tile is fetched.
        maps.settings.showLabels = true;   // no tile fetch
        maps.settings.autoRotate = true;   // GPS on: the position marker follows
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // LocationService is created and sent a start command so it registers with the
        // LocationManager before the fix is simulated.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.3606);
        fix.setLongitude(138.7274);
        fix.setAltitude(3700.0);
        fix.setAccuracy(5f);
        fix.setSpeed(2.5f);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager.
        shadowOf(lm).simulateLocation(fix);
        idle();

        assertEquals(35.3606, maps.locationTracker.lat, 1e-9);
        assertEquals(138.7274, maps.locationTracker.lon, 1e-9);
        assertEquals(5.0, maps.locationTracker.horizontalAccuracy, 1e-9);
        // Speed 2.5 m/s times 3.6 gives the 9.0 km/h in the status bar text.
        assertTrue(maps.statusBar.info, maps.statusBar.info.contains("9.0km/h"));
        assertEquals(138.7274, maps.app.mapControl.currentMarker.getPosition().longitude, 1e-9);
        assertNull(ShadowToast.getTextOfLatestToast());   // a fix is no message to the user

        // OUT_OF_SERVICE is sent straight to the service's status callback; it shows a toast.
        service.get().onStatusChanged(LocationManager.GPS_PROVIDER, android.location.LocationProvider.OUT_OF_SERVICE, null);
        idle();
        assertEquals("位置情報の機能が停止していて利用できません", ShadowToast.getTextOfLatestToast());
        service.destroy();
    }

    /** While a track is recorded the fused service runs in the foreground with the recording notice and method. */
    @Test
    public void recordingRunsTheFusedServiceWithANotice() {
        MapsActivity maps = startMaps().get();
        maps.settings.lockView = true;
        // gridStep 2 picks recording by time, and timeoutSec the interval in seconds.
        maps.settings.gridStep = 2;   // recorded by time, every 10 s
        maps.settings.timeoutSec = 10;
        shadowOf(app()).clearStartedServices();
        // updateTrackUi starts the fused service with the recording extras taken from the
        // settings.
        maps.updateTrackUi();
        // gridStep is set back once the intent is captured.
        maps.settings.gridStep = 0;
        Intent started = shadowOf(app()).getNextStartedService();
        assertTrue(started.getBooleanExtra("recordingtrack", false));
        assertEquals(2, started.getIntExtra("recordingtype", -1));
        assertEquals(10, started.getIntExtra("intervalTime", -1));

        // The service is built with the captured intent, so it sees the same recording extras.
        ServiceController<FusedLocationService> service = Robolectric.buildService(FusedLocationService.class, started).create().startCommand(0, 1);
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notice);
        assertEquals("GPSから位置情報を取得してトラックを記録しています。", notice.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notice opens MapsActivity.
        assertEquals(MapsActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
    }
}
