/*
 * Exercises file import from several sides: routing a shared or opened file to the right prompt by
 * display name and then by MIME type, sniffing a ZIP's kind from its entry names, and how the GPX,
 * KML, GeoJSON, GDB, palette and ZIP readers answer malformed input. The helpers imported from
 * ImportJobsTest open files, wait on dialogs and build ZIP bytes. The static fields of Shared play
 * another app's content provider, and each call sets them before the activity is started. Further
 * tests cover maps-link parsing through reflection, downloading from a local HTTP server, the
 * long-route advice and the image a custom map draws after an earlier one is deleted.
 */
package com.cyratix.superdem;

import static com.cyratix.superdem.ImportJobsTest.app;
import static com.cyratix.superdem.ImportJobsTest.dialog;
import static com.cyratix.superdem.ImportJobsTest.open;
import static com.cyratix.superdem.ImportJobsTest.waitFor;
import static com.cyratix.superdem.ImportJobsTest.write;
import static com.cyratix.superdem.ImportJobsTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Type sniffing, name and MIME routing, the parsers' rules and the answers to malformed files. */
@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {

    /** Another app's share: a content URI with a display name (or none) and a MIME type. */
    public static class Shared extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates sees the values the test set just
         * before building the activity; null means the cursor carries no name row.
         */
        static String name;
        /**
         * Returned as-is from getType, so null leaves the import with no MIME type to route by.
         */
        static String mime;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return mime; }
        /**
         * Always returns a cursor with the DISPLAY_NAME column, and adds a row only when a name is
         * set, so a null name gives an empty cursor rather than a null one.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            if (name != null) c.addRow(new Object[] {name});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Requires Shared to be registered under "test.shared" first, as
     * sharedFilesAreRoutedByNameThenByMimeType does at its start.
     */
    static String promptFor(String name, String mime, byte[] data) throws Exception {
        Shared.name = name;
        Shared.mime = mime;
        Uri item = Uri.parse("content://test.shared/item");
        // Serves the given bytes whenever the resolver opens the item URI, so routing can also
        // read the content, as with ZIP bytes.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(item, () -> new ByteArrayInputStream(data));
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, item)
                .setClass(app(), GPXManagerActivity.class);
        Robolectric.buildActivity(GPXManagerActivity.class, send).setup();
        // Running the main looper's pending tasks lets the import prompt appear before its title
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog()).getTitle().toString();
    }

    @Test
    public void sharedFilesAreRoutedByNameThenByMimeType() throws Exception {
        Robolectric.setupContentProvider(Shared.class, "test.shared");
        byte[] text = "x".getBytes(StandardCharsets.UTF_8);
        // The name wins over a generic MIME type, and the upper-case extension still matches, so
        // name routing here ignores case.
        assertEquals("KMLファイルの読み込み", promptFor("Walk.KML", "application/octet-stream", text));
        // A name with no extension falls through to the MIME type.
        assertEquals("KMLファイルの読み込み", promptFor("export", "application/vnd.google-earth.kml+xml", text));
        assertEquals("GeoJSONファイルの読み込み", promptFor("layer.json", null, text));
        assertEquals("GDBデータの読み込み", promptFor("Huts.gdb", null, text));
        assertEquals("パレットファイルの読み込み", promptFor("Dawn.pal", null, text));
        // With no name row at all, only the MIME type is left to decide the prompt.
        assertEquals("GPSデータの読み込み", promptFor(null, "application/gpx+xml", text));
        // A ZIP prompt needs real archive bytes, so this case builds one rather than passing the
        // one-letter text.
        assertEquals("ZIPデータの読み込み", promptFor("notes.zip", null, zip("a.txt", "x")));
    }

    @Test
    public void archiveTypeIsSniffedFromTheEntryExtensions() throws Exception {
        // Each row pairs the expected type number with alternating entry names and contents; a mix
        // of kinds, upper-case extensions and names with no extension all give 0.
        Object[][] cases = {
                {1, new Object[] {"t.gpx", "x", "p.jpg", "x"}},
                {2, new Object[] {"t.gpx", "x", "f.json", "x", "p.jpeg", "x"}},
                {3, new Object[] {"a.kmz", "x", "b.kmz", "x"}},
                {4, new Object[] {"s.json", "x"}},
                {5, new Object[] {"a.pal", "x"}},
                {6, new Object[] {"v.pan", "x"}},
                {0, new Object[] {"t.gpx", "x", "a.pal", "x"}},
                {0, new Object[] {"T.GPX", "x"}},
                {0, new Object[] {"readme", "x"}},
        };
        for (Object[] c : cases) {
            // Every case reuses the same file name, so each ZIP overwrites the last one before it
            // is sniffed.
            File f = write("sniff.zip", zip((Object[]) c[1]));
            assertEquals(java.util.Arrays.toString((Object[]) c[1]), c[0], ArchiveTypeChecker.detectArchiveType(Uri.fromFile(f)));
        }
        // A file that is not a ZIP and a file that does not exist both give 0 rather than an
        // exception.
        assertEquals(0, ArchiveTypeChecker.detectArchiveType(Uri.fromFile(write("plain.zip", "not a zip".getBytes(StandardCharsets.UTF_8)))));
        assertEquals(0, ArchiveTypeChecker.detectArchiveType(Uri.fromFile(new File(app().getCacheDir(), "missing.zip"))));
    }

    /** Opens the file, answers 開始 and returns the answer dialog's message. */
    static String answerTo(String name, byte[] data) throws Exception {
        open(write(name, data));
        AlertDialog prompt = dialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for a different dialog object means the answer has replaced the start prompt,
        // not that the prompt was merely re-shown.
        waitFor(() -> dialog() != prompt);
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void malformedFilesStoreNothingAndSaySo() throws Exception {
        MapJobsTest.start();
        TrackStore store = app().trackStore;
        // Sizes are taken before any import so the later equality checks show that no bad file
        // added tracks, waypoints, collections or palettes.
        int tracks = store.tracks.size();
        int points = store.waypoints.size();
        int collections = app().featureStore.collections.size();
        int palettes = app().mapControl.paletteTileProvider.palettes.palettes.size();

        // The GPX text stops inside an attribute, so the XML itself is cut off.
        assertEquals("読み込めるデータはありませんでした。", answerTo("broken.gpx", "<gpx><trk><trkseg><trkpt lat=".getBytes(StandardCharsets.UTF_8)));
        // Well-formed KML holding only a name still counts as no readable data.
        assertEquals("読み込めるデータはありませんでした。", answerTo("empty.kml",
                "<kml><Document><name>x</name></Document></kml>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("ファイルから読み込みできたデータはありません.\nファイルを確認してください.",
                answerTo("bad.gdb", "NOTAGDBFILE".getBytes(StandardCharsets.UTF_8)));
        // Only the message's start is checked, since the text after it may vary.
        assertTrue(answerTo("bad.geojson", "{\"type\": \"FeatureCollection\", \"features\": [{\"geometry\":".getBytes(StandardCharsets.UTF_8))
                .startsWith("GeoJSONの読み取り中にエラーが発生しました\n文字コードかフォーマットに問題がないか確認してください"));
        // Unlike the texts in paletteTextRules, this one has no header line before its entries.
        assertEquals("ファイルを読み込めませんでした.", answerTo("bad.pal", "Sub=x\nAltitudeCM0=1,2,3\n".getBytes(StandardCharsets.UTF_8)));
        // The sniffing test gives the ZIP type 6 to an archive holding a .pan entry; an empty
        // PanoramaData list gives no readable data.
        assertEquals("読み込めるデータはありませんでした。", answerTo("empty.zip", zip("v.pan", "{\"PanoramaData\": []}")));

        assertEquals(tracks, store.tracks.size());
        assertEquals(points, store.waypoints.size());
        assertEquals(collections, app().featureStore.collections.size());
        assertEquals(palettes, app().mapControl.paletteTileProvider.palettes.palettes.size());

        // A KMZ without a KML reaches the custom map screen, which says what it lacks.
        GPXManagerActivity a = open(write("nokml.kmz", zip("readme.txt", "x")));
        // The manager activity finishes and hands the file on through an intent, which the test
        // takes from the shadow and starts itself.
        waitFor(a::isFinishing);
        KMLManagerActivity k = Robolectric.buildActivity(KMLManagerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog start = dialog();
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog() != start);
        assertEquals("このKMZファイルにはカスタムマップは入っていません。ファイルを確認してください。", shadowOf(dialog()).getMessage().toString());
        // After saying what the KMZ lacks, the custom map screen stays open.
        assertTrue(!k.isFinishing());
    }

    @Test
    public void kmlMultiTrackKeepsSegmentsAndPointsWithoutAltitude() throws Exception {
        GPXManagerActivity a = Robolectric.buildActivity(GPXManagerActivity.class).create().get();
        String kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
                + "<Placemark><gx:MultiTrack><gx:Track><gx:coord>139.0 35.0 1</gx:coord><gx:coord>139.1 35.1 2</gx:coord></gx:Track>"
                + "<gx:Track><gx:coord>139.2 35.2 3</gx:coord><gx:coord>139.3 35.3 4</gx:coord></gx:Track></gx:MultiTrack></Placemark>"
                + "<Placemark><name>flat</name><Point><coordinates>139.5,35.5</coordinates></Point></Placemark>"
                + "</Document></kml>";
        KmlExporter parser = new KmlExporter(a);
        // parseKml reports success here, and the results are read from the parser's tracks and
        // waypoints lists.
        assertTrue(parser.parseKml(Uri.fromFile(write("multi.kml", kml.getBytes(StandardCharsets.UTF_8)))));
        assertEquals(1, parser.tracks.size());
        Track t = parser.tracks.get(0);
        // Both gx:Track segments of one MultiTrack join into a single track of 2 + 2 points.
        assertEquals(4, t.points.size());
        // The Placemark has no name, so the track takes the file's name without its extension.
        assertEquals("multi", t.name);
        byte[] flags = {t.points.get(0).flags, t.points.get(1).flags, t.points.get(2).flags, t.points.get(3).flags};
        // Flag 1 marks the first point of each segment and 2 the ones after it, giving 1, 2 for
        // each two-point segment.
        assertEquals("[1, 2, 1, 2]", java.util.Arrays.toString(flags));
        assertEquals(1, parser.waypoints.size());
        // KML coordinates are longitude first, so "139.5,35.5" yields latitude 35.5, and the
        // missing altitude is no reason to drop the point.
        assertEquals(35.5, parser.waypoints.get(0).latitude, 1e-9);
    }

    @Test
    public void kmlTrackAfterAMultiTrackIsATrackOfItsOwn() throws Exception {
        GPXManagerActivity a = Robolectric.buildActivity(GPXManagerActivity.class).create().get();
        String kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
                + "<Placemark><name>Days</name><gx:MultiTrack><gx:Track><gx:coord>139.0 35.0 1</gx:coord><gx:coord>139.1 35.1 2</gx:coord></gx:Track>"
                + "</gx:MultiTrack></Placemark>"
                + "<Placemark><name>Walk</name><gx:Track><gx:coord>139.5 35.5 1</gx:coord><gx:coord>139.6 35.6 2</gx:coord></gx:Track></Placemark>"
                + "</Document></kml>";
        KmlExporter parser = new KmlExporter(a);
        assertTrue(parser.parseKml(Uri.fromFile(write("two.kml", kml.getBytes(StandardCharsets.UTF_8)))));
        // The plain gx:Track in the second Placemark starts a track of its own instead of being
        // appended to the MultiTrack's track.
        assertEquals(2, parser.tracks.size());
        assertEquals("Walk", parser.tracks.get(1).name);
        assertEquals(2, parser.tracks.get(1).points.size());
    }

    @Test
    public void geoJsonReprojectsEveryGeometryAndHonoursTheCollectionLimit() throws Exception {
        GeoDataset data = new GeoDataset(false, false, true, false, true, "t", 0L, "", 0, 0, 0, 0, 20, 5, 2,
                new FileNames.DoublePair(0.0, 0.0), new FileNames.DoublePair(0.0, 0.0), "", 0);
        GeoJsonLoader loader = new GeoJsonLoader(data);
        String json = "{\"features\": [{\"geometry\": {\"type\": \"LineString\", \"coordinates\": [[0, 0], [1000, 2000]]}},"
                + "{\"geometry\": {\"type\": \"Polygon\", \"coordinates\": [[[0,0],[10,0],[10,10],[0,0]], [[1,1],[2,1],[2,2],[1,1]]]}}],"
                + "\"crs\": {\"type\": \"name\", \"properties\": {\"name\": \"EPSG:2451\"}}}";
        // A return of 0 means the load succeeded; the two trailing nulls are accepted.
        assertEquals(0, loader.load(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "t", null, null));
        // The crs member comes after the features, and still every coordinate is converted.
        FileNames.FloatPair origin = data.features.get(0).lines.get(0).items.get(0);
        // The projected origin (0, 0) comes out as latitude 36.0 and longitude 139.83333.
        assertEquals(36.0, origin.first, 1e-5);
        assertEquals(139.83333, origin.second, 1e-5);
        // The point (1000, 2000) raises the latitude by about 0.018 degrees, so the second value
        // moves it north.
        assertEquals(36.01803, data.features.get(0).lines.get(0).items.get(1).first, 1e-4);
        // Hole rings are converted as well: (1, 1) stays within 1e-3 of latitude 36.0.
        assertEquals(36.0, data.features.get(1).polygons.get(0).holes.get(0).items.get(0).first, 1e-3);
        assertEquals(139.8334, data.features.get(1).polygons.get(0).holes.get(0).items.get(1).second, 1e-4);
        // The largest latitude seen across both features, 36.01803 from the line, ends up in
        // maxCorner.
        assertEquals(36.01803, loader.maxCorner.first, 1e-4);

        RouteEditor features = app().featureStore;
        File plain = write("p.geojson", "{\"features\": [{\"geometry\": {\"type\": \"Point\", \"coordinates\": [139, 35]}}]}"
                .getBytes(StandardCharsets.UTF_8));
        // Imports return 0 while collections are added, until three exist.
        while (features.collections.size() < 3) {
            assertEquals(0, features.importFromUri(app(), Uri.fromFile(plain), null, new boolean[] {false}));
        }
        // Once three collections exist, a further import returns 5 and adds no collection.
        assertEquals(5, features.importFromUri(app(), Uri.fromFile(plain), null, new boolean[] {false}));
        assertEquals(3, features.collections.size());
    }

    @Test
    public void paletteTextRules() throws Exception {
        MapJobsTest.start();
        PaletteManager palettes = app().mapControl.paletteTileProvider.palettes;
        // The header and lines use CRLF, and keys appear in mixed case to test which spellings are
        // understood.
        String text = "KASHMIRPALETTE\r\nSub=Hills\r\nlevel12=1,2,3\r\naltitudecm50=4,5,6\r\nSeaArea=7,8,9\r\nstrength=30\r\ntype=0\r\n";
        GuidePoint p = palettes.parsePalette(app(), Uri.fromFile(write("h.pal", text.getBytes(StandardCharsets.UTF_8))), null);
        assertEquals("Hills", p.name);
        // The SeaArea entry sits at index 0 with altitude 0 even though it comes third in the
        // text.
        assertEquals(java.util.Arrays.asList(0, 7, 8, 9), p.cellPoints.get(0));
        // A level key scales by 100, so level12 becomes altitude 1200 before its three colour
        // values.
        assertEquals(java.util.Arrays.asList(1200, 1, 2, 3), p.cellPoints.get(1));
        assertEquals(java.util.Arrays.asList(0, 4, 5, 6), p.cellPoints.get(2)); // the key is case-sensitive
        // The strength value ends up in index, and type=0 leaves important false.
        assertEquals(30, p.index);
        assertTrue(!p.important);
        // Shift_JIS names are read as such.
        byte[] sjis = "KASHMIRPALV002\nSub=山\nAltitudeCM0=1,2,3\n".getBytes("SJIS");
        assertEquals("山", palettes.parsePalette(app(), Uri.fromFile(write("j.pal", sjis)), null).name);
        // One colour value that is not a number makes the whole palette null.
        assertNull(palettes.parsePalette(app(), Uri.fromFile(write("n.pal", "KASHMIRPALV002\nAltitudeCM0=1,x,3\n".getBytes(StandardCharsets.UTF_8))), null));
        // A name with no colour rows is also rejected with null.
        assertNull(palettes.parsePalette(app(), Uri.fromFile(write("e.pal", "KASHMIRPALV002\nSub=only\n".getBytes(StandardCharsets.UTF_8))), null));
    }

    @Test
    public void mapsLinkParsing() throws Exception {
        GPXManagerActivity a = Robolectric.buildActivity(GPXManagerActivity.class).create().get();
        // Both methods are private, so they are reached by reflection and called on a created
        // activity.
        Method place = GPXManagerActivity.class.getDeclaredMethod("extractPlaceName", String.class);
        Method coords = GPXManagerActivity.class.getDeclaredMethod("parseCoordinates", String.class);
        place.setAccessible(true);
        coords.setAccessible(true);
        // The place segment is percent-encoded UTF-8, and the data part carries latitude after !3d
        // and longitude after !4d.
        String url = "https://www.google.com/maps/place/%E5%AF%8C%E5%A3%AB%E5%B1%B1/data=!4m2!3m1!1s0x0!8m2!3d35.3606255!4d138.7273634?entry=tts";
        assertEquals("富士山", place.invoke(a, url));
        assertEquals("[35.3606255, 138.7273634]", java.util.Arrays.toString((double[]) coords.invoke(a, url)));
        // A link with only an @-position has no place segment, so no name is returned.
        assertNull(place.invoke(a, "https://www.google.com/maps/@35.1,139.1,15z"));
        // A !3d latitude without a !4d longitude gives null rather than half a pair.
        assertNull(coords.invoke(a, "https://www.google.com/maps/place/x/data=!3d35.1!5m1"));
    }

    @Test
    public void webAddressesAreDownloadedBeforeTheImport() throws Exception {
        MapJobsTest.start();
        int tracks = app().trackStore.tracks.size();
        byte[] gpx = ImportJobsTest.GPX.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which the test reads back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The response length is fixed at the GPX size and the exchange is closed after one write,
        // so the download gets the whole file.
        server.createContext("/walk.gpx", ex -> {
            ex.sendResponseHeaders(200, gpx.length);
            ex.getResponseBody().write(gpx);
            ex.close();
        });
        server.start();
        try {
            // An http URI is given instead of a file, so the bytes must be downloaded before the
            // import prompt appears.
            GPXManagerActivity a = open(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/walk.gpx"));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The fragment tagged "G" appears once the import is done, so waiting for it also
            // waits for the download.
            waitFor(() -> a.getFragmentManager().findFragmentByTag("G") != null);
        } finally {
            server.stop(0);
        }
        // The shared GPX text adds two tracks here, and the first new one is named Walk.
        assertEquals(tracks + 2, app().trackStore.tracks.size());
        assertEquals("Walk", app().trackStore.tracks.get(tracks).name);
    }

    @Test
    public void aRouteOfMoreThan100PointsGetsTheAdviceToConvertIt() throws Exception {
        MapJobsTest.start();
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><rte><name>Long</name>");
        // The loop runs for i from 0 to 100 inclusive, giving 101 route points from latitude
        // 35.1000 to 35.1100.
        for (int i = 0; i <= 100; i++) gpx.append("<rtept lat=\"35.").append(1000 + i).append("\" lon=\"139.1\"/>");
        GPXManagerActivity a = open(write("long.gpx", gpx.append("</rte></gpx>").toString().getBytes(StandardCharsets.UTF_8)));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.getFragmentManager().findFragmentByTag("G") != null);
        TrackStore store = app().trackStore;
        // Points are read only after ensureLoaded has been called for the new track's index.
        store.ensureLoaded(store.tracks.size() - 1);
        assertEquals(101, store.tracks.get(store.tracks.size() - 1).points.size());
        // The advice dialog is checked only after the main looper has run on for one second.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("ポイント数の多いルート", shadowOf(dialog()).getTitle().toString());
    }

    /** Deleting a custom map ahead of the one last drawn: the map that moves into its place draws its own image. */
    @Test
    public void deletingAnEarlierCustomMapDrawsTheNextMapsOwnImage() throws Exception {
        MapJobsTest.start();
        MapStore store = app().mapStore;
        // Maps added here start at index first, after any maps already in the store.
        int first = store.maps.size();
        int[] colours = {android.graphics.Color.RED, android.graphics.Color.GREEN, android.graphics.Color.BLUE};
        for (int i = 0; i < 3; i++) {
            TextRun run = new TextRun(true, "Sheet " + i, "sheet" + i, 1000L * (i + 1), 100, false);
            run.items.add(new LayerInfo(new FileNames.DoublePair(35.0, 139.0), new FileNames.DoublePair(35.2, 139.2), "sheet.png", 50, 0.0, false));
            // Each map's image lives under a folder named by its key, so the three sheets keep
            // three separate files of one colour each.
            File img = FileNames.getNestedFilesFile(store.mapDirName, run.key, "sheet.png");
            img.getParentFile().mkdirs();
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
            b.eraseColor(colours[i]);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(img)) {
                b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            store.addMap(run);
        }
        // Before deletion, the map at first + 1 draws green, its own image.
        assertEquals(android.graphics.Color.GREEN, store.loadBitmap(first + 1, 0).getPixel(0, 0));
        store.release();
        // Removing the map at first moves the blue map from first + 2 to first + 1.
        store.removeMap(first);
        // The map at first + 1 must now read blue from its own file, not the green image drawn
        // there before.
        assertEquals(android.graphics.Color.BLUE, store.loadBitmap(first + 1, 0).getPixel(0, 0));
        store.release();
    }
}
