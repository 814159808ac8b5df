package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.choose;
import static com.cyratix.superdem.MapJobsTest.idle;
import static com.cyratix.superdem.MapJobsTest.menu;
import static com.cyratix.superdem.MapJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The settings screen's rows, each written where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void freshState() throws Exception {
        new RouteWaypointJobsTest().freshState();
    }

    /** Taps the settings row with this label. */
    static void tap(SettingsViewActivity sv, String label) {
        ListView list = sv.findViewById(R.id.settingsviewList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        fail(label);
    }

    /** 設定 from the map's menu bar: a switch, a choice, a number and a time row each reach what reads them. */
    @Test
    public void rowsOfEachKindReachTheApp() throws Exception {
        MapsActivity a = start();
        RouteWaypointJobsTest.addPoint(a.app.routeStore, "Hut", "", "", 35.0, 139.0, 0);
        a.app.routeStore.waypoints.get(0).marked = true;   // the point's own alarm is on
        a.settings.showLabels = true;                       // offline mode, as the offer on a lost network sets it
        menu(a, R.id.menuSettingButton, "GPSポイント");
        Intent[] sent = new Intent[1];
        SettingsViewActivity sv = MapJobsTest.launched(a, SettingsViewActivity.class, sent);

        tap(sv, "ポイントアラーム");
        tap(sv, "アラーム音を鳴らす");
        tap(sv, "アラーム音");
        choose("ベル");
        tap(sv, "音声で知らせる");
        tap(sv, "アラームの範囲");
        choose("200m");
        tap(sv, "トラックの色");
        choose("青");
        tap(sv, "記録方法");
        choose("時間");
        tap(sv, "記録間隔(時間)");
        AlertDialog picker = (AlertDialog) ((TimePickerFragment) sv.getFragmentManager().findFragmentByTag("TimePickerDialogFragment")).getDialog();
        ((NumberPicker) picker.findViewById(R.id.timepicker_min)).setValue(0);   // from 1:00, the default
        ((NumberPicker) picker.findViewById(R.id.timepicker_sec)).setValue(3);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        tap(sv, "オフラインモード");
        sv.findViewById(R.id.menubarSettings).findViewById(R.id.menuBarBack).performClick();
        MapJobsTest.returnResult(a, sv, sent[0]);

        // the point alarm sounds the ベル chosen once and announces a point 170 m away, inside the 200 m chosen
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowSoundPool sounds = NavigationJobsTest.sounds(a);
        sounds.notifyResourceLoaded(LookupTables.soundResources[4], true);
        RouteWaypointJobsTest.gpsFix(35.0015, 139.0, 0.0);
        RouteWaypointJobsTest.waitFor(() -> sounds.wasResourcePlayed(LookupTables.soundResources[4]));
        assertEquals(0, sounds.getResourcePlaybacks(LookupTables.soundResources[4]).get(0).loop);
        RouteWaypointJobsTest.waitFor(() -> "Hutに到着します。Hutに到着します。".equals(NavigationJobsTest.lastSpoken()));

        // a track drawn now takes the colour chosen
        Track drawn = a.app.trackStore.tracks.get(TrackJobsTest.drawnTrack(a.app.trackStore, "Ridge", 3, 35.0));
        assertEquals(LookupTables.colorTable[1][2], drawn.blue & 0xff);
        assertEquals(LookupTables.colorTable[1][0], drawn.red & 0xff);

        // the GPS records every 3 s
        shadowOf(a.getApplication()).clearStartedServices();
        menu(a, R.id.menuGPSButton, "GPS使用");
        Intent service = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(2, service.getIntExtra("recordingtype", -1));
        assertEquals(3, service.getIntExtra("intervalTime", -1));

        // offline mode is off again: a lost network turns the online tiles off
        assertFalse(a.settings.showLabels);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.Network lost = cm.getActiveNetwork();
        shadowOf(cm).clearAllNetworks();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(lost);
        assertFalse(a.app.mapControl.tilesEnabled);
        assertFalse(androidx.preference.PreferenceManager.getDefaultSharedPreferences(a).getBoolean("SettingsStore.showLabels", true));
    }

    /** 設定 → 全般 from the map's menu bar: 十字を表示 off hides the cross on the way back; a new launch keeps it hidden,
     *  shows the grid chosen and keeps the screen on. */
    @Test
    public void widgetSwitchesReachTheMapAndItsNextStart() {
        MapsActivity a = start();
        menu(a, R.id.menuSettingButton, "全般");
        Intent[] sent = new Intent[1];
        SettingsViewActivity sv = MapJobsTest.launched(a, SettingsViewActivity.class, sent);
        tap(sv, "十字を表示");
        tap(sv, "画面を消灯しない");
        tap(sv, "グリッド");
        choose("UTM");
        sv.findViewById(R.id.menubarSettings).findViewById(R.id.menuBarBack).performClick();
        MapJobsTest.returnResult(a, sv, sent[0]);
        assertEquals(View.INVISIBLE, a.cross.getVisibility());

        MapsActivity b = start();
        assertEquals(View.INVISIBLE, b.cross.getVisibility());
        assertEquals(View.VISIBLE, b.gridView.getVisibility());
        assertEquals(3, b.gridView.type);
        assertTrue((b.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
