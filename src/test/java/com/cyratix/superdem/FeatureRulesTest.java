package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the feature store: lengths and areas of drawn shapes, GeoJSON output. */
@RunWith(RobolectricTestRunner.class)
public class FeatureRulesTest {

    final RouteEditor store = ((SuperDemApplication) RuntimeEnvironment.getApplication()).featureStore;

    /** A new collection holding one shape of the given stored type (4 points, 5 line, 6 polygon). */
    int shape(int type, double... latLon) {
        ArrayList<TrackPoint> pts = new ArrayList<>();
        for (int i = 0; i < latLon.length; i += 2) {
            pts.add(new TrackPoint(latLon[i], latLon[i + 1], -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0, ""));
        }
        int index = store.createTempCollection();
        store.addFeature(index, pts, type, new FeatureStyle(true, 0, 0xffff0000, 0xffff0000, 0xffff0000, 0x33ff0000, 4f, 4f, 2f, 100.0, null), "name", "1");
        return index;
    }

    @Test
    public void polygonAreaAndLineLength() {
        // 0.01° by 0.01° at 35.7°N: about 1109.6 m north-south by 903.8 m east-west.
        int square = shape(6, 35.70, 139.00, 35.70, 139.01, 35.71, 139.01, 35.71, 139.00);
        assertEquals(1109.6 * 903.8, store.polygonArea(new FeatureIndex(square, 0)), 0.005 * 1109.6 * 903.8);
        int sliver = shape(6, 35.70, 139.00, 35.71, 139.01);
        assertEquals(0.0, store.polygonArea(new FeatureIndex(sliver, 0)), 0.0);

        int path = shape(5, 35.70, 139.00, 35.70, 139.01, 35.71, 139.01);
        assertEquals(903.8 + 1109.6, store.polylineLength(new FeatureIndex(path, 0)), 5.0);
        assertEquals(0.0, store.polygonArea(new FeatureIndex(path, 0)), 0.0);
        assertEquals(0.0, store.polylineLength(new FeatureIndex(square, 0)), 0.0);
    }

    @Test
    public void geoJsonIsLonLatFirstWithCleanedStringProperties() throws Exception {
        int index = shape(6, 35.70, 139.00, 35.70, 139.01, 35.71, 139.01);
        DocumentState feature = store.collections.get(index).features.get(0);
        feature.stringProperties.put("memo", "a\"b\u0007c");
        feature.stringProperties.put("note", "null");
        feature.intProperties.put("count", 3);

        FileNames.StringResult out = store.exportGeoJsonFile("shape.geojson", index, false);
        assertTrue(out.success);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(new java.io.File(out.value).toPath()), "UTF-8"));
        JSONObject written = json.getJSONArray("features").getJSONObject(0);
        JSONObject geometry = written.getJSONObject("geometry");
        assertEquals("MultiPolygon", geometry.getString("type"));
        assertEquals(139.01, geometry.getJSONArray("coordinates").getJSONArray(0).getJSONArray(0).getJSONArray(1).getDouble(0), 1e-4);
        assertEquals(35.70, geometry.getJSONArray("coordinates").getJSONArray(0).getJSONArray(0).getJSONArray(1).getDouble(1), 1e-4);
        JSONObject properties = written.getJSONObject("properties");
        assertEquals("abc", properties.getString("memo"));
        assertTrue(properties.isNull("note"));
        assertEquals(3, properties.getInt("count"));
        assertEquals("1", properties.getString("name"));
    }

    /** A finger held still on the view past the long-press time. */
    static void longPress(android.view.View v) {
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        MapJobsTest.idle();
    }

    /** With the one long-press setting a long press on the cross opens the tool menu, with the
     *  other a long press on the altitude under it opens the map menu. */
    @Test
    public void longPressOnCrossAndAltitudeOpensMenus() {
        SettingsStore settings = SettingsStore.getInstance();
        MapsActivity a = MapJobsTest.start();
        try {
            settings.hasExtraPrefs = true;
            longPress(a.cross);
            android.app.DialogFragment menu = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("G");
            org.junit.Assert.assertNotNull(MapJobsTest.find(menu.getDialog().getWindow().getDecorView(), "地図の一括ダウンロード"));
            menu.dismiss();
            MapJobsTest.idle();

            settings.hasExtraPrefs = false;
            settings.invertAxes = true;
            longPress(a.altView);
            menu = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("G");
            org.junit.Assert.assertNotNull(MapJobsTest.find(menu.getDialog().getWindow().getDecorView(), "地理院地図(標準)"));
        } finally {
            settings.hasExtraPrefs = settings.invertAxes = false;
        }
    }

    /** A quick tap on the cross, then a press 500 ms later: the tool menu waits for the new
     *  press's own long-press time, not the tap's. */
    @Test
    public void tapThenPressOnCrossWaitsForTheNewPress() {
        SettingsStore settings = SettingsStore.getInstance();
        MapsActivity a = MapJobsTest.start();
        org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        try {
            settings.hasExtraPrefs = true;
            a.cross.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            looper.idleFor(java.time.Duration.ofMillis(100));
            a.cross.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
            looper.idleFor(java.time.Duration.ofMillis(400));
            a.cross.dispatchTouchEvent(android.view.MotionEvent.obtain(500, 500, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            looper.idleFor(java.time.Duration.ofMillis(400));
            MapJobsTest.idle();
            org.junit.Assert.assertNull(a.getFragmentManager().findFragmentByTag("G"));
            looper.idleFor(java.time.Duration.ofMillis(400));
            MapJobsTest.idle();
            org.junit.Assert.assertNotNull(a.getFragmentManager().findFragmentByTag("G"));
        } finally {
            settings.hasExtraPrefs = false;
        }
    }

    /** The geology panel (岩質, 形成時代) shown with a parsed answer is drawn (it asks the map
     *  screen where the bars under the map begin); the grid, shown again when the download selection
     *  ends, anchors a meridian's label on the lower edge of the map the bars leave uncovered. */
    @Test
    public void geologyPanelAndGridKeepClearOfTheBars() {
        SettingsStore.getInstance().startTab = 1;
        MapsActivity a = MapJobsTest.start();
        a.featureInfo.parseFeatureJsonJa("{\"group_ja\":\"付加体\",\"formationAge_ja\":\"白亜紀\",\"lithology_ja\":\"砂岩\",\"symbol\":\"K\",\"r\":200,\"g\":100,\"b\":50}");
        a.featureInfo.setInfoVisible(true);
        MapJobsTest.idle();
        a.featureInfo.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(a.featureInfo.getWidth(), a.featureInfo.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));

        MapJobsTest.menu(a, R.id.menuToolButton, "地図の一括ダウンロード");
        MapJobsTest.passTrialReminder();
        a.menuBar.findViewById(R.id.menuBarBack).performClick();
        MapJobsTest.idle();
        assertTrue(a.gridView.visible);
        android.graphics.Rect display = new android.graphics.Rect(0, 0, a.gridView.getWidth(), a.gridView.getHeight());
        a.gridView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(display.right, display.bottom, android.graphics.Bitmap.Config.ARGB_8888)));
        FileNames.IntPairResult label = a.gridView.labelAnchor(display, new android.graphics.Point(100, 0), new android.graphics.Point(100, 1000), 100);
        int[] grid = new int[2], bar = new int[2];
        a.gridView.getLocationInWindow(grid);
        a.statusBar.getLocationInWindow(bar);
        assertTrue(label.second > bar[1] + a.statusBar.getHeight() - grid[1]);
        a.sectionBottomView.getLocationInWindow(bar);
        assertEquals(a.sectionBottomView.isShown() ? bar[1] - grid[1] : display.bottom, label.second);
    }
}
