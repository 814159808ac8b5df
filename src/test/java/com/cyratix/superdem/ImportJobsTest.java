/*
 * Drives the app's import screen the way other apps reach it, then checks what each kind of file
 * leaves in the stores, the shared preferences, the broadcasts and the next screen started. Most
 * tests write a file into the cache with write (often packed by zip), open it with an ACTION_VIEW
 * intent, answer the prompt, and wait with waitFor while the import runs on its own threads. Most
 * tests call start() first so the map and its stores exist, and then compare store sizes with
 * counts taken before the import, not with fixed totals. The dialog and click helpers always act
 * on the newest AlertDialog, so tests that expect a second dialog wait until it differs from the
 * first.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import androidx.preference.PreferenceManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The imports that reach GPXManagerActivity.handleLaunchIntent through ACTION_VIEW / ACTION_SEND. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {

    /**
     * Holds one waypoint, one track with two timed points and one two-point route; the tests using
     * it expect two new tracks (the route is stored as a track of type 1) and one new waypoint.
     */
    static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<wpt lat=\"35.36\" lon=\"138.73\"><ele>3776</ele><name>Summit</name></wpt>\n"
            + "<trk><name>Walk</name><trkseg>"
            + "<trkpt lat=\"35.0\" lon=\"139.0\"><ele>10</ele><time>2024-05-01T00:00:00Z</time></trkpt>"
            + "<trkpt lat=\"35.001\" lon=\"139.001\"><ele>12</ele><time>2024-05-01T00:01:00Z</time></trkpt>"
            + "</trkseg></trk>\n"
            + "<rte><name>Way</name><rtept lat=\"35.2\" lon=\"139.2\"/><rtept lat=\"35.3\" lon=\"139.3\"/></rte>\n"
            + "</gpx>\n";

    static SuperDemApplication app() {
        // The stores the tests read hang off the running application, so the Robolectric
        // application is cast to the app's own class.
        return (SuperDemApplication) RuntimeEnvironment.getApplication();
    }

    static File write(String name, byte[] data) throws Exception {
        // Files go into an "incoming" folder of the cache; mkdirs is a no-op when it already
        // exists.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming");
        dir.mkdirs();
        // A file of the same name is overwritten, which lets the palette test import dawn.pal
        // three times with different contents.
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** A zip of name/content pairs. */
    static byte[] zip(Object... entries) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            // Entries alternate name, content, name, content; an odd count fails on entries[i + 1]
            // and a name that is not a String fails the cast.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object v = entries[i + 1];
                // Byte arrays are stored as they are, anything else is cast to String and stored
                // as UTF-8.
                z.write(v instanceof byte[] ? (byte[]) v : ((String) v).getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Opens the import screen as another app's ACTION_VIEW of the file would. */
    static GPXManagerActivity open(File f) {
        // A file: URI stands in for the content another app would hand over.
        return open(Uri.fromFile(f));
    }

    static GPXManagerActivity open(Uri data) {
        // setClass makes the intent explicit so Robolectric builds this activity with the intent
        // as its launch intent.
        Intent view = new Intent(Intent.ACTION_VIEW, data).setClass(app(), GPXManagerActivity.class);
        // setup runs the activity through create, start and resume, which is where
        // handleLaunchIntent reads the intent.
        GPXManagerActivity a = Robolectric.buildActivity(GPXManagerActivity.class, view).setup().get();
        // Running the posted main-looper work first means the first prompt dialog already exists
        // when the test calls dialog().
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Runs main-looper work until the condition holds; the import threads run on their own. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds of idle plus a 10 ms sleep, so about 20 s before giving up; the sleep
        // hands time to the import threads, whose results reach the screen through the main
        // looper.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle so that work posted when the condition became true (a dialog shown, a
        // screen finished) has run before the test reads the state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static AlertDialog dialog() {
        // The newest dialog shown anywhere in the process, which may still be an earlier one;
        // callers that need the next dialog wait for a different object.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int which) {
        // The button is clicked and the looper drained so its listener, and anything the listener
        // posts, has run when click returns.
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        // The import leaves the position the map should show next under MapsActivity.reserved*
        // keys in these default preferences.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void gpxImportStoresTracksAndTellsTheMap() throws Exception {
        start();
        TrackStore store = app().trackStore;
        // Counts are taken after start() because the stores may already hold data, so the new
        // entries sit at these indexes.
        int tracks = store.tracks.size();
        int points = store.waypoints.size();
        GPXManagerActivity a = open(write("walk.gpx", GPX.getBytes(StandardCharsets.UTF_8)));

        AlertDialog prompt = dialog();
        assertEquals("GPSデータの読み込み", shadowOf(prompt).getTitle().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // The end dialog is a fragment tagged "G", added when the import threads have finished, so
        // its presence marks the end of the import.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("G") != null);
        ImportEndDialog end = (ImportEndDialog) a.getFragmentManager().findFragmentByTag("G");

        assertEquals(tracks + 2, store.tracks.size());
        assertEquals("Walk", store.tracks.get(tracks).name);
        // Track points are read only after ensureLoaded for that index.
        store.ensureLoaded(tracks);
        assertEquals(12.0, store.tracks.get(tracks).points.get(1).altitude, 1e-9);
        assertEquals("Way", store.tracks.get(tracks + 1).name);
        // The GPX route is stored after the track as a track whose type is 1.
        assertEquals(1, store.tracks.get(tracks + 1).type);
        assertEquals(points + 1, store.waypoints.size());
        assertEquals("Summit", store.waypoints.get(points).name);

        // Pressing the end dialog's show button writes the reserved position from the first track
        // point (35.0, 139.0), broadcasts GPX_IMPORT, shows the toast and finishes the screen.
        end.getDialog().findViewById(R.id.importend_show).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.0, prefs().getFloat("MapsActivity.reservedLat", 0f), 1e-4);
        assertEquals(139.0, prefs().getFloat("MapsActivity.reservedLon", 0f), 1e-4);
        // getBroadcastIntents keeps every broadcast in order, so the last one is the newest.
        Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("GPX_IMPORT", sent.getAction());
        // The counts are per kind in the file, one each, although two tracks were stored, since
        // the route is counted as rtecount.
        assertEquals(1, sent.getIntExtra("trkcount", 0));
        assertEquals(1, sent.getIntExtra("rtecount", 0));
        assertEquals(1, sent.getIntExtra("wptcount", 0));
        assertEquals("トラック1件、ルート1件、ポイント1件を読み込みました", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void gpxZipPutsPointsInTheImportedFolderWithTheirPhoto() throws Exception {
        start();
        TrackStore store = app().trackStore;
        int points = store.waypoints.size();
        // The waypoint links a photo by its name in the ZIP and names folder 150 in its
        // extensions; folder.json gives folder 150 the name Alps.
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><wpt lat=\"36.1\" lon=\"137.6\"><name>Hut</name>"
                + "<link href=\"hut.jpg\"/><sym>901001</sym><extensions><folder>150</folder></extensions></wpt></gpx>";
        String json = "{\"wpt_folder\": [{\"id\": 150, \"name\": \"Alps\", \"parent\": 1}]}";
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        GPXManagerActivity a = open(write("trip.zip", zip("points.gpx", gpx, "folder.json", json, "hut.jpg", jpg)));

        AlertDialog prompt = dialog();
        // A ZIP that holds a GPX is announced by a prompt message beginning with GPX(+ZIP).
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("GPX(+ZIP)"));
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.getFragmentManager().findFragmentByTag("G") != null);

        assertEquals(points + 1, store.waypoints.size());
        Waypoint hut = store.waypoints.get(points);
        assertEquals("Hut", hut.name);
        // Folder ids from the file are not kept as they are: Alps is created anew under a folder
        // named after the GPX entry, "Import(points.gpx)".
        assertEquals("Alps", store.folders.getName(hut.category));
        assertEquals("Import(points.gpx)", store.folders.getName(store.folders.getParent(hut.category)));
        // attachments[0].name holds a path to the photo taken out of the ZIP, and the file must
        // exist before the end dialog is answered.
        File photo = new File(hut.attachments[0].name);
        assertEquals("hut.jpg", photo.getName());
        assertTrue(photo.exists());

        // Taking the photos asks for READ_MEDIA_IMAGES; refused, the photos are dropped.
        ImportEndDialog end = (ImportEndDialog) a.getFragmentManager().findFragmentByTag("G");
        end.getDialog().findViewById(R.id.importend_show).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the photo permission granted, two confirmations come before the app asks for
        // READ_MEDIA_IMAGES.
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // 写真を取り込む
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // 次へ
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        // The shadow only records the request, so the refusal is delivered by calling
        // onRequestPermissionsResult with the recorded request code.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // After the refusal and the last dialog the attachment list is null and the extracted
        // photo file is deleted.
        assertEquals(null, store.waypoints.get(points).attachments);
        assertTrue(!photo.exists());
        // The reserved latitude is the waypoint's 36.1, as the file holds no track.
        assertEquals(36.1, prefs().getFloat("MapsActivity.reservedLat", 0f), 1e-5);
        Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(1, sent.getIntExtra("wptcount", 0));
        assertTrue(a.isFinishing());
    }

    /** Allowed to read photos, 写真を取り込む saves a point's photo to the library, then the import ends on the map. */
    @Test
    public void photosGoToTheLibraryWhenAllowed() throws Exception {
        start();
        // With the permission granted before the import, a single 写真を取り込む confirmation is enough
        // and no permission request follows.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        TrackStore store = app().trackStore;
        int points = store.waypoints.size();
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><wpt lat=\"36.1\" lon=\"137.6\"><name>Hut</name>"
                + "<link href=\"hut.jpg\"/></wpt></gpx>";
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        GPXManagerActivity a = open(write("hut.zip", zip("points.gpx", gpx, "hut.jpg", jpg)));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.getFragmentManager().findFragmentByTag("G") != null);

        ((ImportEndDialog) a.getFragmentManager().findFragmentByTag("G")).getDialog().findViewById(R.id.importend_show).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // 写真を取り込む
        // The screen finishes only after the photo has been handled, so the test waits for that
        // instead of reading the state straight away.
        waitFor(a::isFinishing);
        Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(1, sent.getIntExtra("wptcount", 0));
        assertEquals("Hut", store.waypoints.get(points).name);
    }

    /** On the map at zoom 13: 地図に表示 of an imported GPX marks each of its three points with its icon. */
    @Test
    public void importedPointsAreMarkedOnTheMap() throws Exception {
        // Written before start() so the map opens centred on the first point at zoom 13, where all
        // three points, within 0.002° of the centre, lie in view.
        prefs().edit().putFloat("MapControl.lastlatitude", 35.36f).putFloat("MapControl.lastlongitude", 138.73f)
                .putFloat("MapControl.lastzoom", 13f).commit();
        MapsActivity maps = start();
        int points = app().trackStore.waypoints.size();
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><wpt lat=\"35.36\" lon=\"138.73\"><name>A</name></wpt>"
                + "<wpt lat=\"35.362\" lon=\"138.732\"><name>B</name></wpt><wpt lat=\"35.358\" lon=\"138.728\"><name>C</name></wpt></gpx>";
        GPXManagerActivity a = open(write("three.gpx", gpx.getBytes(StandardCharsets.UTF_8)));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.getFragmentManager().findFragmentByTag("G") != null);
        ((ImportEndDialog) a.getFragmentManager().findFragmentByTag("G")).getDialog().findViewById(R.id.importend_show).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the three new waypoint indexes must appear, in file order, with the same icon
        // value after it in MapJobsTest.pointMarkers.
        assertEquals(java.util.List.of(points + ":48", (points + 1) + ":48", (points + 2) + ":48"), MapJobsTest.pointMarkers(maps.map));
    }

    @Test
    public void kmlImportReadsTracksRoutesAndPoints() throws Exception {
        start();
        TrackStore store = app().trackStore;
        int tracks = store.tracks.size();
        int points = store.waypoints.size();
        // Points A and B sit in a nested folder next to the LineString Ridge; Walk is a gx:Track
        // with two times, a colour and a width; Peak is a lone point.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>\n"
                + "<Folder><name>R</name><Folder><name>Points</name>\n"
                + "<Placemark><name>A</name><Point><coordinates>139.1,35.1,0</coordinates></Point></Placemark>\n"
                + "<Placemark><name>B</name><Point><coordinates>139.2,35.2,0</coordinates></Point></Placemark>\n"
                + "</Folder><Placemark><name>Ridge</name><LineString><coordinates>139.1,35.1,0 139.2,35.2,0</coordinates></LineString></Placemark></Folder>\n"
                + "<Placemark><name>Walk</name><Style><LineStyle><color>ff0000ff</color><width>5</width></LineStyle></Style><gx:Track>"
                + "<when>2024-05-01T00:00:00Z</when><when>2024-05-01T00:10:00Z</when>"
                + "<gx:coord>139.0 35.0 10</gx:coord><gx:coord>139.01 35.01 20</gx:coord></gx:Track></Placemark>\n"
                + "<Placemark><name>Peak</name><Point><coordinates>138.7,35.3,3776</coordinates></Point></Placemark>\n"
                + "</Document></kml>\n";
        GPXManagerActivity a = open(write("hike.kml", kml.getBytes(StandardCharsets.UTF_8)));

        AlertDialog prompt = dialog();
        assertEquals("KMLファイルの読み込み", shadowOf(prompt).getTitle().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.getFragmentManager().findFragmentByTag("G") != null);

        // The LineString becomes a route (type 1) after the gx:Track, which becomes a track (type
        // 0).
        assertEquals(tracks + 2, store.tracks.size());
        Track walk = store.tracks.get(tracks);
        assertEquals("Walk", walk.name);
        assertEquals(0, walk.type);
        // KML colours are written alpha, blue, green, red, so the last byte of ff0000ff is the red
        // channel, 0xFF.
        assertEquals((byte) 0xFF, walk.red);
        assertEquals(5, walk.lineWidth);
        Track ridge = store.tracks.get(tracks + 1);
        assertEquals("Ridge", ridge.name);
        assertEquals(1, ridge.type);
        store.ensureLoaded(tracks);
        // The two <when> times are ten minutes apart: 10 × 60 × 1000 = 600000 ms.
        assertEquals(600000L, walk.points.get(1).time - walk.points.get(0).time);
        store.ensureLoaded(tracks + 1);
        // The route's points carry the names of the point placemarks A and B, and only Peak is
        // added as a waypoint, one new entry in all.
        assertEquals("B", ridge.points.get(1).name);
        assertEquals(points + 1, store.waypoints.size());
        assertEquals("Peak", store.waypoints.get(points).name);

        ImportEndDialog end = (ImportEndDialog) a.getFragmentManager().findFragmentByTag("G");
        // The end dialog records the kind of file read; KML is 1 here.
        assertEquals(1, end.fileType);
        end.getDialog().findViewById(R.id.importend_show).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("GPX_IMPORT", sent.getAction());
        assertEquals(1, sent.getIntExtra("trkcount", 0));
        assertEquals(1, sent.getIntExtra("rtecount", 0));
        assertEquals(1, sent.getIntExtra("wptcount", 0));
        // The broadcast's lat is the first point of Walk, 35.0.
        assertEquals(35.0, sent.getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void gdbExportedByTheAppImportsIntoAFolderNamedAfterTheFile() throws Exception {
        start();
        TrackStore store = app().trackStore;
        // addItem with parent 1 returns a pair whose value is the new folder's id; both huts go
        // into it.
        int huts = store.folders.addItem("Huts", 1).value;
        store.addWaypoint(new Waypoint(false, true, huts, "North hut", "", "", 36.2, 137.6, 2500.0, -9999.0,
                1714521600000L, -1.0, -1.0, 901001, false, "", null));
        store.addWaypoint(new Waypoint(false, true, huts, "South hut", "", "", 36.1, 137.7, 2400.0, -9999.0,
                1714521660000L, -1.0, -1.0, 901001, false, "", null));
        int points = store.waypoints.size();
        GdbExporter gdb = new GdbExporter();
        gdb.app = app();
        // saveFile writes the folders marked true in the map and returns the saved path in its
        // text field.
        File saved = new File(gdb.saveFile("Huts.gdb", new java.util.HashMap<>(java.util.Map.of(huts, true)), 2, 0, false).text);

        GPXManagerActivity a = open(saved);
        AlertDialog prompt = dialog();
        assertEquals("GDBデータの読み込み", shadowOf(prompt).getTitle().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // A GDB import ends with a plain AlertDialog, not the "G" fragment, so the test waits for
        // the dialog after the prompt.
        waitFor(() -> dialog() != prompt);

        String shown = shadowOf(dialog()).getMessage().toString();
        assertTrue(shown, shown.contains("ポイント: 2"));
        assertEquals(points + 2, store.waypoints.size());
        Waypoint north = store.waypoints.get(points);
        assertEquals("North hut", north.name);
        assertEquals(36.2, north.latitude, 1e-9);
        assertEquals(1714521600000L, north.time);
        // The folder layout is rebuilt one level down: Huts lies under a new folder named after
        // the file, which lies under folder 1.
        assertEquals("Huts", store.folders.getName(north.category));
        assertEquals("Huts.gdb", store.folders.getName(store.folders.getParent(north.category)));
        assertEquals(1, store.folders.getParent(store.folders.getParent(north.category)));
        // Answering the result dialog starts the map screen.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MapsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static String geoJson(String crs, String coordinates) {
        // crs is pasted in before "features" with its own trailing comma, so an empty string gives
        // a collection without a CRS; the single feature is a point named Gate with a numeric
        // height.
        return "{\"type\": \"FeatureCollection\", " + crs + "\"features\": [{\"type\": \"Feature\", "
                + "\"properties\": {\"name\": \"Gate\", \"height\": 12}, "
                + "\"geometry\": {\"type\": \"Point\", \"coordinates\": " + coordinates + "}}]}";
    }

    @Test
    public void geoJsonInAPlaneZoneBecomesAFeatureLayerAndTheFourthNeedsTheUnlock() throws Exception {
        start();
        RouteEditor features = app().featureStore;
        // JGD2011 plane zone IX (origin 36N 139.8333E): 2000 m north and 1000 m east of the origin.
        String zone9 = geoJson("\"crs\": {\"type\": \"name\", \"properties\": {\"name\": \"urn:ogc:def:crs:EPSG::6677\"}}, ",
                "[1000.0, 2000.0]");
        GPXManagerActivity a = open(write("gate.geojson", zone9.getBytes(StandardCharsets.UTF_8)));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The collection is added and the screen finished by the import, so both must hold before
        // reading.
        waitFor(() -> features.collections.size() == 1 && a.isFinishing());

        DocumentState gate = features.collections.get(0).features.get(0);
        assertEquals("Gate", gate.stringProperties.get("name"));
        // The projected metres are converted to latitude and longitude, about 36.018 N and 139.844
        // E here.
        assertEquals(36.01803, gate.points.get(0).first, 1e-4);
        assertEquals(139.84442, gate.points.get(0).second, 1e-4);
        assertEquals(36.01803, prefs().getFloat("MapsActivity.reservedLat", 0f), 1e-4);
        assertEquals(139.84442, prefs().getFloat("MapsActivity.reservedLon", 0f), 1e-4);
        // A GeoJSON import also sets reservedFeatureLayer alongside the reserved position.
        assertTrue(prefs().getBoolean("MapsActivity.reservedFeatureLayer", false));
        assertEquals(MapsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        for (int i = 2; i <= 3; i++) {
            File more = write("more" + i + ".geojson", geoJson("", "[139.0, 35.0]").getBytes(StandardCharsets.UTF_8));
            // importFromUri, called without the screen, returns 0 for these files; after it three
            // collections exist.
            assertEquals(0, features.importFromUri(app(), Uri.fromFile(more), null, new boolean[] {false}));
        }
        GPXManagerActivity fourth = open(write("fourth.geojson", geoJson("", "[139.0, 35.0]").getBytes(StandardCharsets.UTF_8)));
        AlertDialog refused = dialog();
        assertEquals("エラー", shadowOf(refused).getTitle().toString());
        // The fourth collection is refused at the screen with this message before anything is
        // stored.
        assertEquals("3本を超えるGeoJSONの読み込みは、機能制限解除が必要です", shadowOf(refused).getMessage().toString());
        click(refused, DialogInterface.BUTTON_POSITIVE);
        // OK on the refusal opens PurchaseViewActivity for a result, and the collection count
        // stays at three.
        assertEquals(PurchaseViewActivity.class.getName(), shadowOf(fourth).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(3, features.collections.size());
    }

    static byte[] kmz(String name, double south, double north) throws Exception {
        // Each KMZ holds one ground overlay bounded by the given south and north and by 139.0 to
        // 139.2, whose image is sheet.png.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>" + name
                + "</name>\n<GroundOverlay><name>sheet</name><drawOrder>50</drawOrder><Icon><href>sheet.png</href></Icon>\n"
                + "<LatLonBox><north>" + north + "</north><south>" + south + "</south><east>139.2</east><west>139.0</west></LatLonBox>"
                + "</GroundOverlay></Document></kml>\n";
        return zip("doc.kml", kml, "sheet.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    }

    /** The import screen hands the file to KMLManagerActivity, which is run to its end with はい. */
    static KMLManagerActivity runKmlManager(GPXManagerActivity a) throws Exception {
        // The import screen does not read KMZ itself: it finishes and starts KMLManagerActivity.
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(KMLManagerActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch started screens, so the test builds KMLManagerActivity from
        // the intent the import screen started.
        KMLManagerActivity k = Robolectric.buildActivity(KMLManagerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog start = dialog();
        assertEquals("カスタムマップの読み込み", shadowOf(start).getTitle().toString());
        click(start, DialogInterface.BUTTON_POSITIVE);
        // The question about showing the maps is the dialog that follows カスタムマップの読み込み.
        waitFor(() -> dialog() != start);
        return k;
    }

    @Test
    public void kmzAndZipOfKmzBecomeCustomMaps() throws Exception {
        start();
        MapStore maps = app().mapStore;
        int before = maps.maps.size();
        KMLManagerActivity k = runKmlManager(open(write("area.kmz", kmz("Old survey", 35.0, 35.2))));
        assertEquals("1個のカスタムマップデータを読み込みました。読み込んだデータを表示しますか？", shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(before + 1, maps.maps.size());
        TextRun map = maps.maps.get(before);
        assertEquals("Old survey", map.label);
        assertTrue(map.enabled);
        // The overlay's north edge, 35.2, is the first coordinate of the map item's to corner.
        assertEquals(35.2, map.items.get(0).to.first, 1e-9);
        // The overlay image is stored in the map's own folder under the map directory, keyed by
        // the map's key.
        assertTrue(FileNames.getNestedFilesFile(maps.mapDirName, map.key, "sheet.png").exists());
        // The reserved centre is the middle of the box: (35.0 + 35.2) / 2 = 35.1 and (139.0 +
        // 139.2) / 2 = 139.1.
        assertEquals(35.1, prefs().getFloat("MapsActivity.reservedLat", 0f), 1e-5);
        assertEquals(139.1, prefs().getFloat("MapsActivity.reservedLon", 0f), 1e-5);
        Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("KML_IMPORT", sent.getAction());
        // The broadcast carries the new map's position in the store and the answer to the show
        // question.
        assertEquals(before, sent.getIntExtra("index", -1));
        assertTrue(sent.getBooleanExtra("show", false));
        assertTrue(k.isFinishing());

        // A ZIP holding two KMZ files (archive type 3) adds both, hidden when the answer is いいえ.
        runKmlManager(open(write("pack.zip", zip("a.kmz", kmz("North", 36.0, 36.2), "b.kmz", kmz("South", 34.0, 34.2)))));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("2個の"));
        // いいえ still adds both maps, but leaves them disabled.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before + 3, maps.maps.size());
        assertTrue(!maps.maps.get(before + 1).enabled && !maps.maps.get(before + 2).enabled);
        // A fresh store reading the saved map data sees all three maps, so the imports were
        // written out and not only kept in memory.
        MapStore reloaded = new MapStore();
        reloaded.app = app();
        reloaded.loadMapData();
        assertEquals(before + 3, reloaded.maps.size());
    }

    /** A custom map that the app exported comes back under its name, an ampersand and all. */
    @Test
    public void kmzExportedByTheAppReadsBackUnderItsName() throws Exception {
        start();
        MapStore maps = app().mapStore;
        // The label holds an ampersand, which XML needs escaped, so the round trip checks the
        // export and the reading agree on it.
        TextRun run = new TextRun(false, "Rivers & Lakes", "okeyamp", 1000L, 100, false);
        run.items.add(new LayerInfo(new FileNames.DoublePair(35.0, 139.0), new FileNames.DoublePair(35.2, 139.2), "sheet.png", 50, 0.0, false));
        File img = FileNames.getNestedFilesFile(maps.mapDirName, run.key, "sheet.png");
        img.getParentFile().mkdirs();
        // exportKmz packs the image from the map's folder, so it is written there first.
        java.nio.file.Files.write(img.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        File dir = new File(app().getCacheDir(), "kmzout");
        dir.mkdirs();
        // exportKmz returns the written file's path in its value field.
        File kmz = new File(new KmlLoader(maps).exportKmz("rivers.kmz", dir.getAbsolutePath(), run).value);
        int before = maps.maps.size();

        runKmlManager(open(kmz));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(before + 1, maps.maps.size());
        assertEquals("Rivers & Lakes", maps.maps.get(before).label);
    }

    static String pal(String name, int green) {
        // Each palette has a sea colour, strength 50 and two altitude rows; only the green of the
        // row at altitude 0 changes, so the tests can tell which import won.
        return "KASHMIRPALV002\n;\nSub=" + name + "\n;\nSeaArea=10,20,30\n;\nstrength=50\n;\ntype=1\n;\n"
                + "AltitudeCM0=0," + green + ",0\nAltitudeCM100000=200,200,200\n";
    }

    static GuidePoint palette(String name) {
        // A linear search by name over the provider's palettes; null when no palette has that
        // name.
        for (GuidePoint p : app().mapControl.paletteTileProvider.palettes.palettes) if (p.name.equals(name)) return p;
        return null;
    }

    /** Opens the file and answers 開始, then waits for the result dialog. */
    static AlertDialog importAndAnswer(File f) throws Exception {
        // The screen itself is not needed afterwards, only the dialogs it shows.
        open(f);
        AlertDialog prompt = dialog();
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // Returns the dialog shown after 開始, whether a result or a further question.
        waitFor(() -> dialog() != prompt);
        return dialog();
    }

    @Test
    public void palettesAreStoredAndAnExistingNameIsAskedAbout() throws Exception {
        start();
        PaletteManager palettes = app().mapControl.paletteTileProvider.palettes;
        AlertDialog done = importAndAnswer(write("dawn.pal", pal("Dawn", 100).getBytes(StandardCharsets.UTF_8)));
        assertEquals("パレットファイルを読み込みました.", shadowOf(done).getMessage().toString());
        GuidePoint dawn = palette("Dawn");
        // Three rows come out: the sea area as level 0 with its colour, then the rows at altitude
        // 0 and at 100000.
        assertEquals(3, dawn.cellPoints.size());
        assertEquals(java.util.Arrays.asList(0, 10, 20, 30), dawn.cellPoints.get(0));
        assertEquals(java.util.Arrays.asList(100000, 200, 200, 200), dawn.cellPoints.get(2));
        // The strength line is kept in index, 50 here.
        assertEquals(50, dawn.index);
        int count = palettes.palettes.size();

        // A second palette with a name already in use asks before storing.
        AlertDialog ask = importAndAnswer(write("dawn.pal", pal("Dawn", 120).getBytes(StandardCharsets.UTF_8)));
        assertEquals("上書き確認", shadowOf(ask).getTitle().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE); // 上書き
        // 上書き replaces the palette in place, so the count is unchanged and the green reads 120.
        assertEquals(count, palettes.palettes.size());
        assertEquals(120, (int) palette("Dawn").cellPoints.get(1).get(2));

        ask = importAndAnswer(write("dawn.pal", pal("Dawn", 140).getBytes(StandardCharsets.UTF_8)));
        // 名前変更 stores the new palette under the name with -1 appended.
        click(ask, DialogInterface.BUTTON_NEGATIVE); // 名前変更
        assertEquals(140, (int) palette("Dawn-1").cellPoints.get(1).get(2));

        // A ZIP of palettes (archive type 5) renames clashes without asking.
        done = importAndAnswer(write("set.zip", zip("a.pal", pal("Dawn", 160), "b.pal", pal("Dusk", 60))));
        assertEquals("2個のパレットファイルを読み込みました", shadowOf(done).getMessage().toString());
        // In the ZIP the clashing Dawn becomes Dawn-2, the next free suffix, and Dusk is new,
        // three more palettes than before the second import.
        assertEquals(160, (int) palette("Dawn-2").cellPoints.get(1).get(2));
        assertNotNull(palette("Dusk"));
        assertEquals(count + 3, palettes.palettes.size());
    }

    @Test
    public void zipOfJsonImportsSectionsOrLinesOfSight() throws Exception {
        start();
        // One SectionData entry with an ISO time and two line points, the second at 300 m.
        String section = "{\"SectionData\": [{\"name\": \"Ridge\", \"time\": \"2024-05-01T00:00:00Z\", \"line\": ["
                + "{\"lat\": 35.1, \"lon\": 139.1, \"alt\": 100.0, \"flag\": 0}, {\"lat\": 35.2, \"lon\": 139.2, \"alt\": 300.0, \"flag\": 0}]}]}";
        AlertDialog done = importAndAnswer(write("sections.zip", zip("ridge.json", section)));
        assertEquals("1個の断面図を読み込みました", shadowOf(done).getMessage().toString());
        SectionStore sections = app().sectionStore;
        // Sections are read only after ensureLoaded, and the new one is last in the list.
        sections.ensureLoaded();
        SectionData ridge = sections.sections.get(sections.sections.size() - 1);
        assertEquals("Ridge", ridge.name);
        // The ISO time is stored as epoch milliseconds.
        assertEquals(1714521600000L, ridge.time);
        assertEquals(300.0, ridge.points.get(1).alt, 1e-9);

        // JSON that is no section is read again as a line of sight.
        String los = "{\"ProfileData\": [{\"name\": \"View\", \"time\": \"2024-05-02T00:00:00Z\", \"line\": ["
                + "{\"lat\": 35.3, \"lon\": 139.3, \"alt\": 50.0}, {\"lat\": 35.4, \"lon\": 139.4, \"alt\": 80.0}]}]}";
        done = importAndAnswer(write("sight.zip", zip("view.json", los)));
        assertEquals("1個の見通しを読み込みました", shadowOf(done).getMessage().toString());
        ProfileStore sights = app().profileStore;
        assertEquals("View", sights.profiles.get(sights.profiles.size() - 1).name);
        assertEquals(80.0, sights.profiles.get(sights.profiles.size() - 1).points.get(1).third, 1e-9);
    }

    @Test
    public void zipOfPanImportsPanoramas() throws Exception {
        start();
        PanoramaStore panoramas = app().panoramas;
        int before = panoramas.entries.size();
        // One panorama entry in a .pan file: position, ground height, the viewing options and a
        // second time for the sky.
        String pan = "{\"PanoramaData\": [{\"name\": \"Summit view\", \"memo\": \"dawn\", \"time\": \"2024-05-01T00:00:00Z\", "
                + "\"lat\": 35.36, \"lon\": 138.73, \"alt\": 3776.0, \"ground\": 3776.0, \"distance\": 100.0, \"magnitude\": 1.0, "
                + "\"waypoint\": 1, \"astro\": 0, \"trail\": 0, \"trailduration\": 0.0, \"trailgap\": 0.0, \"astrotime\": \"2024-05-01T00:00:00Z\"}]}";
        AlertDialog done = importAndAnswer(write("views.zip", zip("summit.pan", pan)));
        assertEquals("1個のパノラマ展望図を読み込みました", shadowOf(done).getMessage().toString());
        assertEquals(before + 1, panoramas.entries.size());
        PanoramaData view = panoramas.entries.get(before);
        assertEquals("Summit view", view.name);
        // The entry's alt becomes the z of its position.
        assertEquals(3776.0, view.position.z, 1e-9);
        click(done, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void backupIsCopiedIntoTheSharedFolder() throws Exception {
        // No start(): a .bak file is handled without the map screen or the stores.
        byte[] backup = {1, 2, 3, 4, 5};
        GPXManagerActivity a = open(write("Backup-2024.bak", backup));
        AlertDialog done = dialog();
        assertEquals("共有フォルダに取り込みました。", shadowOf(done).getMessage().toString());
        // The copy keeps the file's name and lands in the app's files folder.
        File copy = new File(app().getFilesDir(), "Backup-2024.bak");
        assertEquals(5, copy.length());
        // The last of the five bytes is 5, so the content, not only the length, was copied.
        assertEquals(5, java.nio.file.Files.readAllBytes(copy.toPath())[4]);
        click(done, DialogInterface.BUTTON_POSITIVE);
        // OK on the result starts the map screen.
        assertEquals(MapsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static GPXManagerActivity share(String text) {
        // Shared text, not a file, arrives as EXTRA_TEXT of an ACTION_SEND with type text/plain.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(app(), GPXManagerActivity.class);
        GPXManagerActivity a = Robolectric.buildActivity(GPXManagerActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void sharedMapsLinkIsResolvedToAPlaceOnTheMap() throws Exception {
        start();
        // The short link redirects (302) to the place page, served here on the loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            // Only paths starting with /s redirect; the Location holds the place name and the
            // coordinates after !3d and !4d.
            if (ex.getRequestURI().getPath().startsWith("/s")) {
                ex.getResponseHeaders().add("Location", base + "/maps/place/Tokyo+Tower/data=!3m1!4b1!4m6!3m5!8m2!3d35.6585805!4d139.7454329!16s?entry=tts");
                ex.sendResponseHeaders(302, -1);
            } else {
                // Other paths answer 200 with -1, meaning no body.
                ex.sendResponseHeaders(200, -1);
            }
            ex.close();
        });
        server.start();
        // The server is stopped in finally so a failed wait does not leave it listening.
        try {
            GPXManagerActivity a = share(base + "/s?l=https://maps.app.goo.gl/Zz9");
            waitFor(a::isFinishing);
        } finally {
            server.stop(0);
        }
        // The coordinates come from the redirected address: !3d gives the latitude and !4d the
        // longitude.
        assertEquals(35.6585805, prefs().getFloat("MapsActivity.reservedLat", 0f), 1e-5);
        assertEquals(139.7454329, prefs().getFloat("MapsActivity.reservedLon", 0f), 1e-5);
        // The plus sign in the place path is read as a space.
        assertEquals("Tokyo Tower", prefs().getString("MapsActivity.reservedPlace", ""));
        Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        // The broadcast marks the position as one taken from a shared link.
        assertTrue(sent.getBooleanExtra("google", false));
        assertEquals("Tokyo Tower", ShadowToast.getTextOfLatestToast());
        // A marker of tag type 6 is selected at the place.
        assertEquals(6, ((MarkerTag) app().mapControl.selectedMarker.getTag()).type);
        assertEquals(139.7454329, app().mapControl.selectedMarker.getPosition().longitude, 1e-6);

        // Offline: the link cannot be resolved (nothing answers), so no place is taken.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        GPXManagerActivity offline = share("http://127.0.0.1:" + port + "/s?l=https://maps.app.goo.gl/Zz9");
        // With the link unresolved the screen shows an error dialog rather than finishing straight
        // away.
        waitFor(() -> dialog() != null);
        assertEquals("読み込めるデータはありませんでした。", shadowOf(dialog()).getMessage().toString());
        assertEquals("データの読み込み", shadowOf(dialog()).getTitle().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(offline.isFinishing());
    }

    static java.util.List<String> titles(android.widget.ListView lv) {
        // The list has a header view, so its adapter is a HeaderViewListAdapter; the data adapter
        // beneath it gives rows without the header.
        android.widget.ListAdapter adapter = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built anew from the adapter and its title read, giving the titles in
            // display order.
            out.add(((android.widget.TextView) adapter.getView(i, null, lv).findViewById(R.id.custommapviewTitle)).getText().toString());
        }
        return out;
    }

    static android.view.View row(android.widget.ListView lv, int position) {
        // A freshly built row for that position; its buttons act on the item at that position when
        // clicked.
        return ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(position, null, lv);
    }

    static void pick(int item) {
        // Clicks a line of the newest dialog's list and drains the looper so its handler has run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customMapListShowsSortsSearchesRenamesExportsAndDeletes() throws Exception {
        MapsActivity maps = start();
        MapStore store = app().mapStore;
        String[] names = {"Bravo sheet", "alpha sheet"};
        for (int i = 0; i < 2; i++) {
            // Two maps with times 1000 and 2000, each with one overlay and an image, so the
            // exports have a file to pack.
            TextRun run = new TextRun(false, names[i], "okey" + i, 1000L * (i + 1), 100, false);
            run.items.add(new LayerInfo(new FileNames.DoublePair(35.0, 139.0), new FileNames.DoublePair(35.2, 139.2), "sheet.png", 50, 0.0, false));
            File img = FileNames.getNestedFilesFile(store.mapDirName, run.key, "sheet.png");
            img.getParentFile().mkdirs();
            java.nio.file.Files.write(img.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
            store.addMap(run);
        }
        store.saveMapData();

        maps.createCustomMap();
        Intent start = shadowOf(maps).getNextStartedActivityForResult().intent;
        assertEquals(CustomMapViewActivity.class.getName(), start.getComponent().getClassName());
        CustomMapViewActivity c = Robolectric.buildActivity(CustomMapViewActivity.class, start).setup().get();
        android.widget.ListView lv = c.findViewById(R.id.custommapviewList);
        // The later time, alpha sheet, comes first.
        assertEquals(java.util.Arrays.asList("alpha sheet", "Bravo sheet"), titles(lv)); // newest first

        c.showSortDialog();
        pick(1); // 名前
        // Sorting by name puts alpha before Bravo, so case is ignored: in plain String order 'B'
        // sorts before 'a'.
        assertEquals(java.util.Arrays.asList("alpha sheet", "Bravo sheet"), titles(lv));
        c.toggleDisplayMode();
        // toggleDisplayMode reverses the order.
        assertEquals(java.util.Arrays.asList("Bravo sheet", "alpha sheet"), titles(lv));

        android.widget.EditText search = c.findViewById(R.id.searchheaderEditText);
        search.setText("ALPHA");
        search.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        // The search runs on ENTER and matches regardless of case.
        assertEquals(java.util.Arrays.asList("alpha sheet"), titles(lv));

        row(lv, 0).findViewById(R.id.custommapviewShow).performClick();
        // The filtered row 0 is alpha sheet, the second map added, so it sits at index 1 of the
        // store.
        assertTrue(store.maps.get(1).enabled);
        // While the map is enabled its show button reads 表示中; a second click disables it again.
        assertEquals("表示中", ((android.widget.Button) row(lv, 0).findViewById(R.id.custommapviewShow)).getText().toString());
        row(lv, 0).findViewById(R.id.custommapviewShow).performClick();
        assertTrue(!store.maps.get(1).enabled);

        row(lv, 0).findViewById(R.id.custommapviewButton).performClick();
        pick(3); // 名前の変更
        // The rename dialog is a fragment tagged "G"; the new name is typed into its edit field
        // and confirmed with its positive button.
        android.app.DialogFragment rename = (android.app.DialogFragment) c.getFragmentManager().findFragmentByTag("G");
        ((android.widget.EditText) rename.getDialog().findViewById(R.id.renameprop_name_edit)).setText("Alpha 1911");
        ((AlertDialog) rename.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alpha 1911", store.maps.get(1).label);

        // A sharing activity that takes kmz and zip sends is registered so the export has a target
        // to offer.
        android.content.ComponentName sharer = new android.content.ComponentName("com.example.share", "com.example.share.Share");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(sharer);
        for (String type : new String[] {"application/kmz", "application/zip"}) {
            android.content.IntentFilter sends = new android.content.IntentFilter(Intent.ACTION_SEND, type);
            sends.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(sharer, sends);
        }
        // Drains the intents recorded so far, so the next one read is the export's.
        while (shadowOf(c).getNextStartedActivity() != null) {
            // drops the screens started before
        }
        c.showItemActions(1);
        pick(2); // 外部への出力
        waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
        // The started intent wraps the ACTION_SEND in EXTRA_INTENT, as a chooser does.
        Intent sendIntent = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/kmz", sendIntent.getType());
        // The single export is written to a kmz folder in the cache under the map's label.
        File kmz = new File(new File(app().getCacheDir(), "kmz"), "Alpha 1911.kmz");
        java.util.Set<String> entries = new java.util.HashSet<>();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(kmz)) {
            z.stream().forEach(e -> entries.add(e.getName()));
            assertTrue(new String(z.getInputStream(z.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8).contains("<name>Alpha 1911</name>"));
        }
        // The KMZ holds only the KML and the overlay image.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("doc.kml", "sheet.png")), entries);

        // Every checked map goes into one ZIP named after the last of them.
        c.findViewById(R.id.searchheaderClear).performClick();
        c.toggleSelectAll();
        c.showSelectionDialog();
        pick(2); // 外部への出力
        waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
        Intent zipped = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", zipped.getType());
        // The ZIP holds two entries, one per checked map.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(new File(new File(app().getCacheDir(), "kmz"), "Alpha 1911ほか2個のカスタムマップ.zip"))) {
            assertEquals(2, z.size());
        }
        // A second toggle unchecks every map again before the delete.
        c.toggleSelectAll();

        c.showItemActions(0);
        // Row 0 is now the map with key okey0; after 削除 and OK only Alpha 1911 is left and okey0's
        // folder is gone.
        pick(4); // 削除
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, store.maps.size());
        assertEquals("Alpha 1911", store.maps.get(0).label);
        assertTrue(!FileNames.getFilesFile(store.mapDirName, "okey0").exists());

        c.finishWithResult();
        // The result intent tells the caller the custom maps changed.
        assertTrue(shadowOf(c).getResultIntent().getBooleanExtra("changecustom", false));
    }

    /** A rotation while the import result shows, then 地図に表示: the map is told where the imported data lies. */
    @Test
    public void importResultShownAfterRotationTellsTheMap() throws Exception {
        start();
        GPXManagerActivity a = open(write("turn.gpx", GPX.getBytes(StandardCharsets.UTF_8)));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.getFragmentManager().findFragmentByTag("G") != null);

        // The shadow keeps the controller that built the screen in a private field, read here to
        // recreate the screen as a rotation would.
        org.robolectric.android.controller.ActivityController<?> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(a), "controller");
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The new instance must still hold the "G" end dialog, and its button must still write the
        // reserved position and finish the screen.
        GPXManagerActivity turned = (GPXManagerActivity) screen.get();
        ((ImportEndDialog) turned.getFragmentManager().findFragmentByTag("G")).getDialog().findViewById(R.id.importend_show).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.0, prefs().getFloat("MapsActivity.reservedLat", 0f), 1e-4);
        assertEquals(139.0, prefs().getFloat("MapsActivity.reservedLon", 0f), 1e-4);
        assertTrue(turned.isFinishing());
    }
}
