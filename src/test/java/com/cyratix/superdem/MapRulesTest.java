package com.cyratix.superdem;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import com.google.android.gms.maps.model.Tile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the map jobs rest on: palette files and colours, tile math, offline tiles, cache limits. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    SuperDemApplication app;

    @Before
    public void setUp() throws Exception {
        app = (SuperDemApplication) RuntimeEnvironment.getApplication();
        new MapJobsTest().freshSettings();
    }

    static GuidePoint parse(PaletteManager pm, String text, String charset) {
        return pm.parsePalette(null, null, new ByteArrayInputStream(text.getBytes(Charset.forName(charset))));
    }

    static final String PAL = "KASHMIRPALV002\n;\nSub=谷と尾根\n;\nSeaArea=10,20,30\n;\nstrength=25\n;\ntype=0\n;\n"
            + "AltitudeCM0=0,0,0\nlevel10=100,200,50\nAltitudeCM3000=200,0,250\n";

    /** .pal files: Shift_JIS or UTF-8, the header is required, levelN is in metres, a bad number rejects the file. */
    @Test
    public void paletteFilesParseAndRoundTrip() {
        PaletteManager pm = new PaletteManager();
        pm.application = app;
        GuidePoint p = parse(pm, PAL, "Shift_JIS");
        assertEquals("谷と尾根", p.name);
        assertEquals(25, p.index);
        assertFalse(p.important);
        assertEquals(Arrays.asList(Arrays.asList(0, 10, 20, 30), Arrays.asList(0, 0, 0, 0), Arrays.asList(1000, 100, 200, 50),
                Arrays.asList(3000, 200, 0, 250)), p.cellPoints);
        assertEquals(p.cellPoints, parse(pm, PAL, "UTF-8").cellPoints);
        assertEquals("谷と尾根", parse(pm, PAL, "UTF-8").name);

        assertNull(parse(pm, PAL.replace("KASHMIRPALV002", "PALETTE"), "UTF-8"));
        assertNull(parse(pm, PAL.replace("level10=", "level1x="), "UTF-8"));
        assertNull(parse(pm, "KASHMIRPALV002\nSub=空\n", "UTF-8"));

        pm.storePalette(p);
        GuidePoint back = pm.parsePalette(null, null, new ByteArrayInputStream(pm.encodePalette(pm.indexOfPalette("谷と尾根"))));
        assertEquals(p.name, back.name);
        assertEquals(p.index, back.index);
        assertEquals(p.important, back.important);
        assertEquals(p.cellPoints, back.cellPoints);
    }

    /** Heights map to colours between the stops: blended for a 連続 palette, stepped for 階段, clamped outside. */
    @Test
    public void paletteColoursBlendOrStep() {
        PaletteManager pm = new PaletteManager();
        pm.application = app;
        GuidePoint p = parse(pm, PAL, "UTF-8");
        p.cellPoints.add(Arrays.asList(5000, 255, 255, 255).stream().collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new)));
        p.important = true;
        pm.storePalette(p);
        assertTrue(pm.selectPaletteByName("谷と尾根"));
        pm.buildColorTable();
        assertTriple(50, 100, 25, pm.getColor(5.0));
        assertTriple(150, 100, 150, pm.getColor(20.0));
        assertTriple(0, 0, 0, pm.getColor(-3.0));        // below the first stop: its colour
        assertTriple(255, 255, 255, pm.getColor(9000.0));
        assertTriple(10, 20, 30, pm.sampleResColor());   // sea / no data

        p.important = false;
        pm.storePalette(p);
        pm.selectPaletteByName("谷と尾根");
        pm.buildColorTable();
        assertTriple(0, 0, 0, pm.getColor(5.0));
        assertTriple(100, 200, 50, pm.getColor(20.0));
    }

    /** A 連続 palette of the sea and two land stops blends between the two: its one segment is filled. */
    @Test
    public void twoLandStopsBlend() {
        PaletteManager pm = new PaletteManager();
        pm.application = app;
        GuidePoint p = parse(pm, "KASHMIRPALV002\nSub=二色\nSeaArea=10,20,30\ntype=1\nAltitudeCM0=0,0,0\nAltitudeCM1000=100,200,50\n", "UTF-8");
        pm.storePalette(p);
        assertTrue(pm.selectPaletteByName("二色"));
        pm.buildColorTable();
        assertTriple(50, 100, 25, pm.getColor(5.0));
        assertTriple(100, 200, 50, pm.getColor(20.0));
    }

    /** The 測定 ruler measures with Vincenty: two points on the equator are the arc between them apart, not NaN. */
    @Test
    public void geodesicDistanceAlongTheEquator() {
        assertEquals(111319.49, new GeoCalculator().distanceByMethod(0.0, 139.0, 0.0, 140.0, 2), 2.0);
    }

    /** The compass heading the map turns to is a circular mean: readings either side of north average to north. */
    @Test
    public void compassReadingsAroundNorthAverageToNorth() {
        HeadingAverager averager = new HeadingAverager();
        for (int i = 0; i < averager.windowSize; i++) averager.addSample(i % 2 == 0 ? 350f : 10f);
        assertTrue(averager.isReady());
        float mean = averager.getAverage();
        assertEquals(0.0, Math.min(mean, 360f - mean), 0.01);
    }

    static void assertTriple(int r, int g, int b, FileNames.IntTriple c) {
        assertEquals(Arrays.asList(r, g, b), Arrays.asList(c.first & 0xff, c.second & 0xff, c.third & 0xff));
    }

    /** 新規作成 and コピー pick free names, 名前変更 and 削除 change the list, and Palette.dat keeps it. */
    @Test
    public void paletteListNewCopyRenameDelete() {
        PaletteManager pm = new PaletteManager();
        pm.application = app;
        pm.addNewPalette();
        pm.addNewPalette();
        pm.duplicatePalette(0);
        pm.duplicatePalette(0);
        assertEquals(Arrays.asList("新規-1", "新規-2", "新規-1-1", "新規-1-2"), pm.getPaletteNames());
        pm.renamePalette(1, "尾根");
        pm.deletePalette(2);

        PaletteManager stored = new PaletteManager();
        stored.application = app;
        stored.loadPalettes();
        assertEquals(Arrays.asList("新規-1", "尾根", "新規-1-2"), stored.getPaletteNames());
        assertEquals(pm.palettes.get(1).cellPoints, stored.palettes.get(1).cellPoints);
    }

    /** Tile numbers: the Web Mercator tile of a place, and a download area's centre back in degrees. */
    @Test
    public void tileMath() {
        FileNames.LatLon t = FileNames.latLonToTile(35.6478, 139.73598, 14);
        assertEquals(14551.5397, t.lat, 1e-3);
        assertEquals(6453.5319, t.lon, 1e-3);
        assertEquals(-9999.0, FileNames.latLonToTile(89.0, 0.0, 3).lat, 0);

        TileDownloadManager d = app.tileDownloadManager;
        FileNames.IntPairWithLong area = d.indexToTile(7);
        FileNames.LatLon centre = d.tileToLatLon(area.value);
        FileNames.LatLon back = FileNames.latLonToTile(centre.lat, centre.lon, 12);
        assertEquals(area.first + 0.5, back.lat, 1e-6);
        assertEquals(area.second + 0.5, back.lon, 1e-6);
        // index 4k + q is quadrant q (x + q % 2, y + q / 2) of row k of the area table
        assertEquals(d.indexToTile(4).first + 1, area.first);
        assertEquals(d.indexToTile(4).second + 1, area.second);
        assertEquals(area.value, FileNames.packIntPair(area.first, area.second));
    }

    /** Offline (no tile server), a map tile missing at its zoom is cut from the cached tile one zoom down. */
    @Test
    public void offlineTileIsCutFromLowerZoom() throws Exception {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}, pixels = new int[256 * 256];
        for (int i = 0; i < pixels.length; i++) pixels[i] = colours[(i % 256) / 128 + (i / 256) / 128 * 2];
        Bitmap parent = Bitmap.createBitmap(pixels, 256, 256, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        parent.compress(Bitmap.CompressFormat.PNG, 100, png);
        long key = FileNames.packTileKey(1, 14, 14551, 6453);
        app.mapControl.mapTileCache.putTile(key, png.toByteArray());
        MapJobsTest.waitFor(() -> app.mapControl.mapTileCache.getTile(key) != null);
        MapsActivity a = MapJobsTest.start();
        app.settings.showLabels = true;
        app.mapControl.applyMapType(0, false);

        // zoom-15 tile (29103, 12907) is the lower-right quarter of (14551, 6453)
        Tile tile = app.mapControl.mapTileProvider.getTile(29103, 12907, 15);
        Bitmap b = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        assertEquals(256, b.getWidth());
        assertEquals(Color.YELLOW, b.getPixel(128, 128));
        tile = app.mapControl.mapTileProvider.getTile(29102, 12906, 15);
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getPixel(10, 250));
    }

    /** A mosaic map spanning several cells is found from a tile deep inside it, not only at its centre and corners. */
    @Test
    public void mosaicMapIsFoundInItsInteriorCells() {
        MosaicMapCache cache = new MosaicMapCache();
        MosaicSource source = new MosaicSource("m", true, 1, "");
        source.maps.add(new MosaicMapEntry("1", "Wide", "", "", new GcpPoint(37.0, 142.0, 1000, 1000), new GcpPoint(34.0, 138.0, 0, 0)));
        cache.indexMap(source);
        // 35.9 N 139.2 E shares no cell with the centre (35.5, 140.0) or a corner
        assertEquals(1, cache.findOverlapsByCell(source, new FileNames.DoublePair(35.91, 139.2), new FileNames.DoublePair(35.9, 139.21)).size());
    }

    /** The map tile cache keeps under its limit (setting minus 100 MB): the oldest tiles go first, to 70 %. */
    @Test
    public void mapTileCacheEvictsOldestToSeventyPercent() throws Exception {
        app.settings.pageWidth = 101;   // 1 MiB for tiles
        MapTileCache cache = new MapTileCache();
        for (int i = 1; i <= 3; i++) {
            cache.putTile(FileNames.packTileKey(1, 16, i, i), new byte[400_000]);
            final int n = i;
            MapJobsTest.waitFor(() -> cache.entries.containsKey(FileNames.packTileKey(1, 16, n, n)));
            Thread.sleep(20);
        }
        assertEquals(1, cache.entries.size());
        assertEquals(400_000, cache.totalSize);
        assertNotNull(cache.getTile(FileNames.packTileKey(1, 16, 3, 3)));
        assertNull(cache.getTile(FileNames.packTileKey(1, 16, 1, 1)));
        assertEquals(1, new MapTileCache().entries.size());
    }

    /** The custom-map tile cache (pageHeight MB) trims the same way, oldest first. */
    @Test
    public void tileCacheEvictsOldest() throws Exception {
        app.settings.pageHeight = 1;
        TileCache cache = new TileCache();
        for (int i = 1; i <= 3; i++) {
            cache.putTile(FileNames.packTileKey(50, 16, i, i), new byte[400_000]);
            final int n = i;
            MapJobsTest.waitFor(() -> cache.getTile(FileNames.packTileKey(50, 16, n, n)) != null);
            Thread.sleep(20);
        }
        assertNull(cache.getTile(FileNames.packTileKey(50, 16, 1, 1)));
        assertNull(cache.getTile(FileNames.packTileKey(50, 16, 2, 2)));
        assertNotNull(cache.getTile(FileNames.packTileKey(50, 16, 3, 3)));
    }

    /** The measuring ruler is put away while the track segment editor (データ編集（地図）) holds the map. */
    @Test
    public void rulerIsOffWhileTheSegmentEditorHoldsTheMap() {
        MapsActivity a = MapJobsTest.start();
        MapJobsTest.menu(a, R.id.menuGPSButton, "GPS使用");
        MapJobsTest.fix(35.6478, 139.7915);
        MapJobsTest.menu(a, R.id.menuToolButton, "測定");
        DistanceOverlay ruler = app.mapControl.distanceOverlay;
        assertTrue(ruler.isVisible());

        int track = MapGesturesJobsTest.addLine(a, "Ridge", 0, 35.0, 139.002, 35.003, 139.004);
        a.onScreenResult(new androidx.activity.result.ActivityResult(android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("tracksegmanager", true).putExtra("index", track).putExtra("returnToTrackView", false)));
        MapJobsTest.idle();
        MapJobsTest.fix(35.6479, 139.7915);
        assertFalse(ruler.isVisible());
    }

    /** The zoom buttons beside the map zoom it one level in and out; the map state follows the camera. */
    @Test
    public void zoomButtonsZoomTheMap() {
        MapsActivity a = MapJobsTest.start();
        float zoom = a.map.getCameraPosition().zoom;
        a.zoomUp.zoomInButton.performClick();
        a.zoomUp.zoomInButton.performClick();
        MapJobsTest.idle();
        assertEquals(zoom + 2, a.map.getCameraPosition().zoom, 1e-6);
        assertEquals(zoom + 2, app.mapControl.zoom, 1e-6);
        a.zoomDown.zoomOutButton.performClick();
        MapJobsTest.idle();
        assertEquals(zoom + 1, a.map.getCameraPosition().zoom, 1e-6);
    }

    /** The history button opens the map history; the plus button records a point at the GPS fix
     *  (ポイントの記録), a long press on it opens the point list. */
    @Test
    public void historyAndPlusButtons() {
        MapsActivity a = MapJobsTest.start();
        a.historyButton.button.performClick();
        assertEquals(MapHistoryViewActivity.class.getName(), org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        MapJobsTest.fix(35.5, 138.5);
        a.plusButton.btnPlus.performClick();
        MapJobsTest.idle();
        WaypointPropertyDialog dialog = (WaypointPropertyDialog) a.getFragmentManager().findFragmentByTag("G");
        assertEquals(35.5, dialog.prop.latitude, 1e-9);
        assertEquals(138.5, dialog.prop.longitude, 1e-9);
        dialog.dismiss();

        a.plusButton.btnPlus.performLongClick();
        assertEquals(WaypointViewActivity.class.getName(), org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** At 512 px, a pixel halfway between two samples on one axis takes their mean alone, for its own height and as a
     *  neighbour: one raised and one sunk sample in a level 1010 m field draw no line a sample away on the diagonal. */
    @Test
    public void doubledContourTileAveragesAlongOneAxis() {
        int[] heights = new int[260 * 260];
        Arrays.fill(heights, 101000);   // centimetres, all in one 10 m band
        heights[50 * 260 + 50] = 200000;
        heights[100 * 260 + 100] = 0;
        Bitmap tile = new ContourTileProvider(app.mapControl, new ContourSettings(), 512, 512, false).renderTile(heights, 14);
        assertEquals(0, Color.alpha(tile.getPixel(97, 96)));    // between two level samples, diagonal to the raised one
        assertEquals(0, Color.alpha(tile.getPixel(196, 195)));  // level, its neighbour diagonal to the sunk one
        assertNotEquals(0, Color.alpha(tile.getPixel(196, 196)));
    }

    /** A contour tile above zoom 14 in the map's westmost column (x = 0) is drawn from the level-14 data; its west
     *  neighbour (x = -1) lies in no parent tile. */
    @Test
    public void contourTileAtTheWesternEdgeAboveZoom14() throws Exception {
        MapJobsTest jobs = new MapJobsTest();
        jobs.serveDem(app);
        try {
            Tile tile = new ContourTileProvider(app.mapControl, new ContourSettings(), 512, 512, false).getTile(0, 25812, 16);
            assertEquals(512, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getWidth());
        } finally {
            jobs.stopServer();
        }
    }
}
