package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules behind cross-sections, lines of sight and panoramas: the line-of-sight test, the section JSON export/import, the panorama limits. */
@RunWith(RobolectricTestRunner.class)
public class SectionPanoramaRulesTest {

    /** Runs MapView's sight test over samples 1 km apart between two end points, heights in m. */
    static FileNames.MixedRecord peakOver(MapView view, double spacing, double... heights) {
        view.points.clear();
        for (int i = 0; i < 2; i++) view.points.add(new TrackPoint(35.7, 139.0 + i, -9999.0, -9999.0, -9999.0, 0L, -1, "", "", "", -1, (byte) 0, ""));
        view.sectionPoints.clear();
        view.profileTrack.clear();
        for (int i = 0; i < heights.length; i++) {
            int cm = (int) Math.round(heights[i] * 100);
            view.sectionPoints.add(new FileNames.MixedRecord(i * spacing, cm, 35.7, 139.0, i == heights.length - 1 ? 1 : 0, cm));
        }
        view.rebuildSectionPoints();
        view.computePeakPoint();
        return view.peakPoint;
    }

    @Test
    public void sightLineIsBlockedWithinTheMarginAndByTheEarthsCurve() {
        MapView view = MapJobsTest.start().mapView;
        // Flat 100 m ground between two 100 m ends over 1 km steps: the line is clear.
        assertTrue(peakOver(view, 1000, 100, 100, 100, 100, 100, 100).first < 0);
        // A sample 1 m below the line still blocks it: the line keeps a 1.5 m margin.
        assertEquals(2000.0, peakOver(view, 1000, 100, 100, 101, 100, 100, 100).first, 0.0);
        // Over 10 km steps the ground between two sea-level ends bulges above the straight line.
        assertTrue(peakOver(view, 10000, 0, 0, 0, 0, 0, 0).first > 0);
    }

    @Test
    public void sectionJsonExportReadsBackUnderAFreeName() throws Exception {
        SectionStore store = ((SuperDemApplication) RuntimeEnvironment.getApplication()).sectionStore;
        ArrayList<SectionPoint> line = new ArrayList<>();
        line.add(new SectionPoint(35.123456789, 139.987654321, 1234.5, (byte) 3));
        line.add(new SectionPoint(35.2, 140.0, -9999.99, (byte) -56));
        store.addSection("尾根\"の\\断面", line);
        ArrayList<Integer> first = new ArrayList<>();
        first.add(0);
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "s.json");
        assertTrue(store.exportJson(file.getPath(), first).success);

        FileNames.IntResult read = store.importJson(file.getPath());
        assertTrue(read.success);
        assertEquals(1, read.value);
        SectionData back = store.getSection(1);
        SectionData original = store.getSection(0);
        assertEquals("尾根\"の\\断面-1", back.name);
        assertEquals(original.time / 1000, back.time / 1000);
        assertEquals(35.123456789, back.points.get(0).lat, 1e-9);
        assertEquals(139.987654321, back.points.get(0).lon, 1e-9);
        assertEquals(1234.5, back.points.get(0).alt, 1e-6);
        assertEquals(3, back.points.get(0).flag);
        assertEquals(-9999.99, back.points.get(1).alt, 1e-6);
        assertEquals(-56, back.points.get(1).flag);
    }

    /** A line of sight written elsewhere with milliseconds and a zone offset in its time is read in. */
    @Test
    public void profileJsonImportReadsATimeWithMillisecondsAndOffset() throws Exception {
        ProfileStore store = ((SuperDemApplication) RuntimeEnvironment.getApplication()).profileStore;
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "p.json");
        try (java.io.FileWriter out = new java.io.FileWriter(file)) {
            out.write("{\"ProfileData\": [{\"name\": \"山頂から\", \"time\": \"2024-05-01T09:00:05.250+0900\","
                    + " \"line\": [{\"lat\": 35.7, \"lon\": 139.0, \"alt\": 120.5}, {\"lat\": 35.71, \"lon\": 139.02, \"alt\": 340.25}]}]}");
        }
        int before = store.profiles.size();
        FileNames.IntResult read = store.importFromJson(file.getPath());
        assertTrue(read.success);
        assertEquals(1, read.value);
        assertEquals(before + 1, store.profiles.size());
        assertEquals(1714521605250L, store.profiles.get(before).time);       // 2024-05-01T00:00:05.250Z
    }

    @Test
    public void panoramaSettingsLimits() {
        PanoramaRenderer renderer = ((SuperDemApplication) RuntimeEnvironment.getApplication()).panoramaRenderer;
        assertTrue(renderer.validateSettings(0.0, 1000.0, 1.0).success);
        assertTrue(renderer.validateSettings(2.0, 350000.0, 4.0).success);
        assertEquals("対地高度は0m以上に設定してください。", renderer.validateSettings(-1.0, 100000.0, 1.0).value);
        assertEquals("描画距離は1km以上に設定してください。", renderer.validateSettings(2.0, 999.0, 1.0).value);
        assertEquals("描画距離は350km以内に設定してください。", renderer.validateSettings(2.0, 350001.0, 1.0).value);
        assertEquals("高さ強調は1倍以上に設定してください。", renderer.validateSettings(2.0, 100000.0, 0.5).value);
    }
}
