/*
 * Robolectric tests that drive MapsActivity through its menus, bars and dialogs to draw shapes,
 * manage the feature-collection list and edit feature properties, then check the RouteEditor
 * feature store and the files it writes. Activities started by the map are built from the Intent
 * the map recorded, and their results are handed back with receiveResult, so helpers such as
 * openFeatures and newDrawing chain the map and the list. storeLine and storeShape instead fill
 * the store directly, with no UI. Each test builds a fresh map through start or startMaps, and the
 * @Before step first resets state that outlives a test.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.SectionPanoramaJobsTest.bottom;
import static com.cyratix.superdem.SectionPanoramaJobsTest.choose;
import static com.cyratix.superdem.SectionPanoramaJobsTest.confirm;
import static com.cyratix.superdem.MapJobsTest.idle;
import static com.cyratix.superdem.SectionPanoramaJobsTest.moveTo;
import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.SectionPanoramaJobsTest.toolMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shapes drawn on the map and the feature collection list. */
@RunWith(RobolectricTestRunner.class)
public class FeatureJobsTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reuses the panorama tests' reset of file provider roots, so every test here starts from
        // the same storage setup.
        new SectionPanoramaJobsTest().forgetFileProviderRoots();
        // sDialogShowing is static, so a dialog left open by an earlier test would leave it set;
        // forcing false lets this test's choice dialogs open.
        ChoiceDialog.sDialogShowing.set(false);
    }

    /** The list the tool menu's 図形/地物 row opens, from the Intent MapsActivity sends. */
    static GeoFeatureViewActivity openFeatures(MapsActivity a) {
        toolMenu(a, 11, false);
        // Pops the Intent the tool menu fired; building the list from it gives
        // GeoFeatureViewActivity the same extras the map sent.
        Intent open = shadowOf(a).getNextStartedActivity();
        GeoFeatureViewActivity list = Robolectric.buildActivity(GeoFeatureViewActivity.class, open).setup().get();
        // Runs posted work, so the list is filled before a caller reads its rows.
        idle();
        return list;
    }

    static void okDialog(DialogFragment f, int editId, String text) {
        ((EditText) f.getDialog().findViewById(editId)).setText(text);
        ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the dialog's positive handler and any work it posts finish before
        // the caller asserts.
        idle();
    }

    /** 図形/地物 → 新規作成: the list hands the map a new drawing. */
    static void newDrawing(MapsActivity a) {
        GeoFeatureViewActivity list = openFeatures(a);
        bottom(list.findViewById(R.id.menubottombarGeofeature), 2);   // 新規作成
        confirm();
        // The list's request Intent, result code and result Intent are delivered to the map by
        // hand, as the map would get them from onActivityResult.
        shadowOf(a).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    @Test
    public void drawnPolygonIsStoredAndNamed() throws Exception {
        MapsActivity a = start();
        newDrawing(a);
        assertEquals(56, a.menuBottomBar.getMenuType());

        bottom(a.menuBottomBar, 1);   // 図形種類
        choose("ポリゴン");
        double[][] corners = {{35.70, 139.00}, {35.70, 139.01}, {35.71, 139.00}};
        // Each corner is reached with moveTo and then fixed as a vertex by the append button,
        // giving a three-vertex ring.
        for (double[] c : corners) {
            moveTo(a, c[0], c[1]);
            a.sectionButtons.findViewById(R.id.sectionbuttonsAppend).performClick();
            idle();
        }
        // New collections are appended, so the drawing should land at index before once it is
        // named.
        int before = a.app.featureStore.collections.size();
        bottom(a.menuBottomBar, 0);   // 確定
        // Back after 確定 brings up the name dialog, found below by its fragment tag "G".
        a.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        okDialog((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("G"), R.id.geofeaturenameprop_name_edit, "畑の区画");

        assertEquals(before + 1, a.app.featureStore.collections.size());
        GeoDataset stored = a.app.featureStore.collections.get(before);
        assertEquals("畑の区画", stored.name);
        assertEquals(1, stored.featureCount);
        assertTrue(FileNames.getFilesFile("FeatureSafeData", "collections.dat").exists());
        assertTrue(FileNames.getFilesFile("FeatureSafeData", stored.fileName).exists());
        assertEquals(6, stored.features.get(0).type);
        // The ring keeps exactly the three appended corners, so the first corner is not repeated
        // to close it.
        assertEquals(3, stored.features.get(0).polygons.get(0).outer.points.size());
        assertTrue(a.menuView.isShown());
    }

    /** 手描き: a stroke scrolled away with the map is still where the eraser finds it on the map. */
    @Test
    public void freehandStrokeFollowsTheScrolledMap() throws Exception {
        MapsActivity a = start();
        newDrawing(a);
        bottom(a.menuBottomBar, 1);   // 図形種類
        choose("手描き");
        View sheet = a.findViewById(R.id.mapsFeaturesDrawing);
        // Five events along one row a third of the way down the sheet: DOWN at the first x, UP at
        // the last, MOVE in between, each with its own event time i.
        int y = sheet.getHeight() / 3;
        int[] xs = {sheet.getWidth() / 5, sheet.getWidth() * 2 / 5, sheet.getWidth() / 2, sheet.getWidth() * 3 / 5, sheet.getWidth() * 4 / 5};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == xs.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            sheet.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i, action, xs[i], y, 0));
        }
        // The map location under the stroke's midpoint, kept so it can be found again after the
        // map scrolls.
        com.google.android.gms.maps.model.LatLng middle = a.map.getProjection().fromScreenLocation(new android.graphics.Point(xs[2], y));

        a.findViewById(R.id.scrollButton).performClick();
        // A point 100 px above the centre of the sheet; moving the map there shifts everything on
        // screen.
        com.google.android.gms.maps.model.LatLng up = a.map.getProjection().fromScreenLocation(new android.graphics.Point(sheet.getWidth() / 2, sheet.getHeight() / 2 - 100));
        moveTo(a, up.latitude, up.longitude);   // the map scrolled down
        // Where the stroke's midpoint now sits on screen; erasing there hits the stroke only if it
        // moved with the map.
        android.graphics.Point now = a.map.getProjection().toScreenLocation(middle);
        a.findViewById(R.id.eraserButton).performClick();
        sheet.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_DOWN, now.x, now.y, 0));
        sheet.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 11, android.view.MotionEvent.ACTION_UP, now.x, now.y, 0));
        bottom(a.menuBottomBar, 0);   // 確定

        // Erasing the middle splits the single stroke into two features; with a stroke left at its
        // old screen position the tap would miss and one feature would remain.
        assertEquals(2, a.app.featureStore.collections.get(0).features.size());   // the stroke cut in two
    }

    /** A stored collection holding one line, made through the feature store as drawing makes it. */
    static int storeLine(RouteEditor store, String name, double lat) {
        // A two-point line along latitude lat from 139.0 to 139.01 east.
        return storeShape(store, name, 5, lat, 139.0, lat, 139.01);
    }

    /** A stored collection holding one shape of the given stored type (5 line, 6 polygon) through lat, lon pairs. */
    static int storeShape(RouteEditor store, String name, int type, double... latLon) {
        java.util.ArrayList<TrackPoint> pts = new java.util.ArrayList<>();
        // Pairs are read as latitude then longitude, so an odd count of values throws on the last
        // pair.
        for (int i = 0; i < latLon.length; i += 2) pts.add(new TrackPoint(latLon[i], latLon[i + 1], -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0, ""));
        int index = store.createTempCollection();
        // The feature also gets a string property "name" with value "1", which GeoJSON output
        // carries as a property.
        store.addFeature(index, pts, type, new FeatureStyle(true, 0, 0xffff0000, 0xffff0000, 0xffff0000, 0x33ff0000, 4f, 4f, 2f, 100.0, null), "name", "1");
        store.setCollectionVisible(index, true, false);   // shown, as a finished drawing is
        store.collections.get(index).name = name;
        // Writes the collection index, so an activity opened later reads these collections from
        // it.
        store.saveIndex();
        return index;
    }

    /** Taps the menu button of list row pos (the list shows the newest collection first). */
    static void rowMenu(GeoFeatureViewActivity list, int pos) {
        android.widget.ListView view = list.findViewById(R.id.geofeatureviewList);
        // getView with a null convert view builds a fresh row from the adapter, so the button can
        // be clicked without the ListView being laid out.
        view.getAdapter().getView(pos, null, view).findViewById(R.id.geofeatureviewButton).performClick();
        idle();
    }

    static String rowTitle(GeoFeatureViewActivity list, int pos) {
        android.widget.ListView view = list.findViewById(R.id.geofeatureviewList);
        return ((android.widget.TextView) view.getAdapter().getView(pos, null, view).findViewById(R.id.geofeatureviewTitle)).getText().toString();
    }

    @Test
    public void featureListMovesHidesExportsDeletesAndShows() throws Exception {
        MapsActivity a = start();
        RouteEditor store = a.app.featureStore;
        storeLine(store, "林道", 35.70);
        storeLine(store, "沢筋", 35.80);
        GeoFeatureViewActivity list = openFeatures(a);

        // Collections are stored oldest first and listed newest first, so row 0 is 沢筋, store index
        // 1.
        rowMenu(list, 0);   // 沢筋: the newest collection is listed first
        choose("下へ");
        assertEquals("林道", rowTitle(list, 0));
        // 下へ moves 沢筋 down the list, which is toward the front of the store: it becomes store
        // index 0.
        assertEquals("沢筋", store.collections.get(0).name);

        rowMenu(list, 0);
        choose("消す");
        // Row 0 is now 林道, which sits at store index 1, so hiding it clears that entry's visible
        // flag.
        assertTrue(!store.collections.get(1).visible);

        rowMenu(list, 0);
        choose("外部への出力");
        choose("GeoJSON");
        // The export is named after the collection and written under temp/features.
        java.io.File geojson = FileNames.getNestedFilesFile("temp", "features", "林道.geojson");
        // The export finishes off the main thread, so the test polls until the file exists.
        SectionPanoramaJobsTest.waitFor(geojson::exists);
        org.json.JSONObject line = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(geojson.toPath()), "UTF-8"))
                .getJSONArray("features").getJSONObject(0).getJSONObject("geometry");
        assertEquals("MultiLineString", line.getString("type"));
        // GeoJSON coordinates are longitude first: the line's second point has longitude 139.01.
        assertEquals(139.01, line.getJSONArray("coordinates").getJSONArray(0).getJSONArray(1).getDouble(0), 1e-4);

        rowMenu(list, 1);   // 沢筋
        choose("上へ");
        assertEquals("沢筋", rowTitle(list, 0));
        rowMenu(list, 0);
        // Deleting asks for confirmation first; after confirm only 林道 remains.
        choose("削除");
        confirm();
        assertEquals(1, store.collections.size());

        rowMenu(list, 0);
        choose("表示");
        // 表示 finishes the list; the map then applies its result, showing the collection and moving
        // the camera onto it.
        SectionPanoramaJobsTest.waitFor(list::isFinishing);
        shadowOf(a).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertTrue(store.collections.get(0).visible);
        assertEquals(35.70, a.map.getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void featurePickerReturnsTheChosenCollection() {
        MapsActivity a = start();
        storeLine(a.app.featureStore, "林道", 35.70);
        storeLine(a.app.featureStore, "沢筋", 35.80);
        SelectorGeoFeatureViewActivity picker = Robolectric.buildActivity(SelectorGeoFeatureViewActivity.class, new Intent(a, SelectorGeoFeatureViewActivity.class)).setup().get();
        android.widget.ListView view = picker.findViewById(R.id.geofeatureviewList);
        android.widget.ListAdapter adapter = view.getAdapter();
        assertEquals(2, a.app.featureStore.collections.size());
        adapter.getView(0, null, view).findViewById(R.id.geofeatureviewButton).performClick();
        assertTrue(picker.isFinishing());
        // After the pick the adapter offers one row for the two stored collections.
        assertEquals(1, adapter.getCount());   // the newest collection is not offered
        // The picker returns the chosen collection's store index in the "selected" extra.
        assertEquals(0, shadowOf(picker).getResultIntent().getIntExtra("selected", -1));
    }

    /** The key of row pos of the feature panel. */
    static String rowKey(MapsActivity a, int pos) {
        return a.featureView.items.get(pos).key;
    }

    /** Taps the panel row whose key is key, then the value operation op. */
    static void rowAction(MapsActivity a, String key, String op) {
        int pos = 0;
        while (!rowKey(a, pos).equals(key)) pos++;
        // A click on the row by position with no view, as ListView passes it to its item click
        // listener.
        a.featureView.listView.performItemClick(null, pos, pos);
        idle();
        choose(op);
    }

    static void propertyDialog(MapsActivity a, String key, String value) {
        // The property dialog is found by its tag; its key is set here and its value by okDialog,
        // which then presses OK.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("GeoFeatureEditPropertyView");
        ((EditText) f.getDialog().findViewById(R.id.geofeatureeditprop_key_edit)).setText(key);
        okDialog(f, R.id.geofeatureeditprop_value_edit, value);
    }

    @Test
    public void tappedShapeShowsItsAreaInTheFeaturePanel() {
        // The map is centred inside the triangle placed below.
        MapsActivity a = MapGesturesJobsTest.startMaps(35.705, 139.005);
        RouteEditor store = a.app.featureStore;
        int field = storeShape(store, "畑", 6, 35.70, 139.00, 35.70, 139.01, 35.71, 139.00);

        MapGesturesJobsTest.tap(a, 35.703, 139.003);
        assertEquals(View.VISIBLE, a.featureView.getVisibility());
        // selected.x holds the collection index of the tapped shape, and -1 once nothing is
        // selected.
        assertEquals(field, store.selected.x);
        assertEquals("畑", a.featureView.items.get(0).stringValue);
        assertEquals("面積", rowKey(a, 1));
        // The area is formatted with the default locale's NumberFormat, so the test matches the
        // panel text whatever grouping separators that locale uses.
        String area = java.text.NumberFormat.getNumberInstance().format(store.polygonArea(new FeatureIndex(field, 0)));
        assertTrue(a.featureView.items.get(1).stringValue, a.featureView.items.get(1).stringValue.startsWith(area + "㎡/"));
        assertEquals(a.featureView.items.size(), a.featureView.listView.getAdapter().getCount());

        // A tap outside the triangle clears the selection and hides the panel.
        MapGesturesJobsTest.tap(a, 35.709, 139.009);   // beside the triangle
        assertEquals(View.INVISIBLE, a.featureView.getVisibility());
        assertEquals(-1, store.selected.x);
    }

    @Test
    public void propertiesAddedEditedAndDeletedInThePanelAreSaved() {
        MapsActivity a = MapGesturesJobsTest.startMaps(35.70, 139.005);
        RouteEditor store = a.app.featureStore;
        int road = storeLine(store, "林道", 35.70);
        MapGesturesJobsTest.tap(a, 35.70, 139.005);
        // A line shows 長さ in row 1 where a polygon shows 面積.
        assertEquals("長さ", rowKey(a, 1));

        rowAction(a, "name", "値の追加");
        propertyDialog(a, "memo", "沢沿い");
        rowAction(a, "name", "値の追加");
        propertyDialog(a, "note", "x");
        rowAction(a, "memo", "値の編集");
        propertyDialog(a, "memo", "尾根");
        // Deleting a value asks for confirmation.
        rowAction(a, "note", "値の削除");
        confirm();
        // The user keys come last, after the style keys, and the deleted note is gone.
        assertTrue(keys(a), keys(a).endsWith(" memo, name]") && !keys(a).contains("note"));   // after the style keys (_color ...)

        // Unloading and loading again rereads the collection from its saved file, proving the
        // edits were written and not only kept in memory.
        store.unload(road);   // the saved .fdt is read again
        store.ensureLoaded(road);
        assertEquals("尾根", store.collections.get(road).features.get(0).stringProperties.get("memo"));
        assertTrue(!store.collections.get(road).features.get(0).stringProperties.containsKey("note"));
    }

    static String keys(MapsActivity a) {
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        for (ListItem item : a.featureView.items) keys.add(item.key);
        return keys.toString();
    }

    @Test
    public void longPressEditMovesAVertexOfAStoredLine() {
        MapsActivity a = MapGesturesJobsTest.startMaps(35.70, 139.005);
        RouteEditor store = a.app.featureStore;
        int road = storeLine(store, "林道", 35.70);
        // A long press near the line's east end opens the map's menu, from which 図形の編集 is chosen.
        a.map.longPress(new com.google.android.gms.maps.model.LatLng(35.70, 139.009));
        idle();
        choose("図形の編集");
        assertEquals(59, a.menuBottomBar.getMenuType());

        // The first tap on the east-end pin selects it and the second opens its menu; one tap
        // alone does not.
        MapGesturesJobsTest.tap(a, 35.70, 139.01);   // the pin of the east end selects it
        MapGesturesJobsTest.tap(a, 35.70, 139.01);   // the selected pin opens its menu
        choose("移動");
        moveTo(a, 35.702, 139.012);
        bottom(a.menuBottomBar, 1);   // 決定

        store.unload(road);
        store.ensureLoaded(road);
        // points.get(1) is the east end, the second point given by storeLine.
        FileNames.FloatPair end = store.collections.get(road).features.get(0).lines.get(0).points.get(1);
        assertEquals(35.702, end.first, 1e-4);
        assertEquals(139.012, end.second, 1e-4);
    }

    @Test
    public void drawnShapeJoinsTheCollectionPickedFromTheList() throws Exception {
        MapsActivity a = start();
        RouteEditor store = a.app.featureStore;
        storeLine(store, "林道", 35.80);
        newDrawing(a);
        bottom(a.menuBottomBar, 1);   // 図形種類
        choose("ライン");
        for (double lon : new double[] {139.00, 139.01}) {
            moveTo(a, 35.70, lon);
            a.sectionButtons.findViewById(R.id.sectionbuttonsAppend).performClick();
            idle();
        }
        bottom(a.menuBottomBar, 0);   // 確定
        a.menuBar.findViewById(R.id.menuBarBack).performClick();
        idle();
        // Instead of creating a new collection, this choice asks for an existing one through
        // SelectorGeoFeatureViewActivity.
        choose("既存の図形/地物に追加");

        Intent ask = shadowOf(a).getNextStartedActivity();
        SelectorGeoFeatureViewActivity picker = Robolectric.buildActivity(SelectorGeoFeatureViewActivity.class, ask).setup().get();
        android.widget.ListView view = picker.findViewById(R.id.geofeatureviewList);
        view.getAdapter().getView(0, null, view).findViewById(R.id.geofeatureviewButton).performClick();
        shadowOf(a).receiveResult(ask, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        // The drawing joins 林道, so no collection is added; featureCount counts the line already
        // there plus the new one.
        assertEquals(1, store.collections.size());
        assertEquals(2, store.collections.get(0).featureCount);
        store.unload(0);
        store.ensureLoaded(0);
        assertEquals(2, store.collections.get(0).features.size());
        assertEquals(2, store.collections.get(0).features.get(1).lines.get(0).points.size());
        assertTrue(a.menuView.isShown());
    }

    /** A circle drawn from the map's bars takes the radius typed in its style dialog (スタイル変更). */
    @Test
    public void drawnCircleTakesTheTypedRadius() throws Exception {
        MapsActivity a = start();
        newDrawing(a);
        bottom(a.menuBottomBar, 1);   // 図形種類
        choose("円");
        bottom(a.menuBottomBar, 2);   // スタイル変更
        AlertDialog style = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("G")).getDialog();
        // The clear button empties the radius field so the typed keys are not appended to a value
        // already there.
        style.findViewById(R.id.geofeatureprop_radius_clear).performClick();
        EditText radius = style.findViewById(R.id.geofeatureprop_radius_edit);
        // Real key events go through the EditText's input handling, where setText would bypass it;
        // typing 2, 5, 0 gives "250".
        for (int key : new int[] {android.view.KeyEvent.KEYCODE_2, android.view.KeyEvent.KEYCODE_5, android.view.KeyEvent.KEYCODE_0}) {
            radius.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
            radius.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
        }
        assertEquals("250", radius.getText().toString());
        style.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        moveTo(a, 35.70, 139.00);
        a.sectionButtons.findViewById(R.id.sectionbuttonsAppend).performClick();
        idle();
        bottom(a.menuBottomBar, 0);   // 確定

        DocumentState circle = a.app.featureStore.collections.get(0).features.get(0);
        // A circle is stored with type 4, beside 5 for lines and 6 for polygons.
        assertEquals(4, circle.type);
        assertEquals(250.0, circle.radius, 1e-6);
    }

    /** Across a rotation: the circle's style dialog, rebuilt with the screen, still edits the circle's radius. */
    @Test
    public void circleStyleDialogSurvivesARotation() throws Exception {
        MapsActivity a = start();
        newDrawing(a);
        bottom(a.menuBottomBar, 1);   // 図形種類
        choose("円");
        bottom(a.menuBottomBar, 2);   // スタイル変更
        org.robolectric.android.controller.ActivityController<MapsActivity> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(a), "controller");
        screen.recreate();
        idle();
        // recreate replaces the activity, so the new instance is read back before its fragment
        // manager is searched.
        a = screen.get();
        // The style dialog is restored under tag "G" in the new activity and edits the rebuilt
        // activity's drawing style.
        okDialog((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("G"), R.id.geofeatureprop_radius_edit, "250");

        assertEquals(3, a.geoFeaturesManager.getDrawingStyle().markerType);
        assertEquals(250.0, a.geoFeaturesManager.getDrawingStyle().radius, 1e-6);
    }

    /** On the map: the GeoJSON layer imported from another app is drawn when the map comes back. */
    @Test
    public void importedGeoJsonIsDrawnWhenTheMapComesBack() throws Exception {
        org.robolectric.android.controller.ActivityController<MapsActivity> maps =
                Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup();
        idle();
        // The map is paused and stopped, as it would be while another app hands the file to the
        // importer.
        maps.pause().stop();
        java.io.File file = ImportJobsTest.write("gate.geojson", ImportJobsTest.geoJson("", "[139.004, 35.003]").getBytes("UTF-8"));
        GPXManagerActivity importer = ImportJobsTest.open(file);
        ImportJobsTest.click(ImportJobsTest.dialog(), AlertDialog.BUTTON_POSITIVE);   // 開始
        ImportJobsTest.waitFor(importer::isFinishing);
        // The importer's next Intent reaches the stopped map as a new Intent before it restarts
        // and resumes, as when the map comes back to the front.
        maps.newIntent(shadowOf(importer).getNextStartedActivity()).restart().resume();
        idle();

        MapControl mc = maps.get().app.mapControl;
        assertNotNull(mc.rendererOverlay[mc.rendererIdx]);   // the feature layer is on the map again
        // The tile at zoom 15 that holds the imported point; the renderer must produce it for the
        // point to be drawn.
        FileNames.LatLon tile = FileNames.latLonToTile(35.003, 139.004, 15);
        assertNotNull(mc.renderer[mc.rendererIdx].getTile((int) tile.lat, (int) tile.lon, 15));   // and draws the gate
    }
}
