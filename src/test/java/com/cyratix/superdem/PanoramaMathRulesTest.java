package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The panorama's projection: the camera PanoramaRenderer.prepareRender sets up through G3dExe.lookAt,
 * where G3dExe.projectVertex puts a point on the 900 x 300 buffer, and how renderTriangles orders
 * depth and wraps a full circle.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaMathRulesTest {

    /** The app's panorama renderer, prepared as a render starts, for an observer 500 m up at 35.5 N 139 E. */
    static PanoramaRenderer view(double heading, double pitch, double hfov, double vfov, int phase, double distance) {
        PanoramaRenderer r = ((SuperDemApplication) RuntimeEnvironment.getApplication()).panoramaRenderer;
        r.viewSettings = new PanoramaData(false, "", "", "", new FileNames.ValueTriple(35.5, 139.0, 500.0), 2.0, heading, pitch,
                0.0, hfov, vfov, 1.0, distance, false, 0L, 1.0, false, false, false, 0.0, 0.0, 0L);
        r.scaledWidth = 900;
        r.scaledHeight = 300;
        r.phase = phase;
        assertTrue(r.prepareRender());
        return r;
    }

    /** A point so many metres east, up and north of the observer, in the frame geodeticToEnuCurved gives (z points south). */
    static Point4 p(double east, double up, double north) {
        return new Point4(east, up, -north, 0);
    }

    static ProjectedVertex at(PanoramaRenderer r, double east, double up, double north) {
        return r.sphereRenderer.projectVertex(p(east, up, north));
    }

    /** A wall facing the observer from the north (south when dist < 0), as the two triangles of a mesh cell. */
    static boolean wall(PanoramaRenderer r, double dist, double halfWidth, double halfHeight, boolean markSeam) {
        ArrayList<Point4> pts = new ArrayList<>();
        pts.add(p(-halfWidth, halfHeight, dist));
        pts.add(p(halfWidth, halfHeight, dist));
        pts.add(p(-halfWidth, -halfHeight, dist));
        pts.add(p(halfWidth, -halfHeight, dist));
        ArrayList<Triangle> tris = new ArrayList<>();
        tris.add(new Triangle(0, 1, 2, 0, 0, 0, 0));
        tris.add(new Triangle(1, 3, 2, 0, 0, 0, 0));
        if (markSeam) r.markVisibleTriangles(pts, tris);
        ArrayList<ProjectedVertex> projected = new ArrayList<>();
        for (int i = 0; i < 4; i++) projected.add(new ProjectedVertex(0, 0, 0, 0, 0));
        return r.sphereRenderer.renderTriangles(projected, pts, tris, 4, true);
    }

    /** Starts drawing as renderPanorama does: an RGBA buffer, then the settings handed to the native renderer. */
    static void startDrawing(PanoramaRenderer r) {
        r.sphereRenderer.colorBuffer = r.allocateRgbaBuffer(900, 300);
        r.sphereRenderer.syncNative();
    }

    static int depth(PanoramaRenderer r, int x, int y) {
        return r.sphereRenderer.depthBuffer[y * 900 + x];
    }

    @Test
    public void aheadIsTheCentreAndHalfTheFieldIsTheEdge() {
        PanoramaRenderer r = view(0.0, 0.0, 90.0, 30.0, 0, 100000.0);
        ProjectedVertex ahead = at(r, 0, 0, 10000);
        assertEquals(450.0, ahead.x, 0.01);
        assertEquals(150.0, ahead.y, 0.01);
        assertEquals(10000.0, ahead.depth, 0.01);
        assertEquals(900.0, at(r, 10000, 0, 10000).x, 0.01);          // 45° right: the right edge
        assertEquals(0.0, at(r, -10000, 0, 10000).x, 0.01);           // 45° left: the left edge
        assertEquals(0.0, at(r, 0, 10000 * Math.tan(Math.toRadians(15)), 10000).y, 0.01);   // 15° up: the top
        assertEquals(14142.1, at(r, 10000, 0, 10000).depth, 0.1);

        // Facing east, east is the centre and north lies a whole field width to the left.
        r = view(90.0, 0.0, 90.0, 30.0, 0, 100000.0);
        assertEquals(450.0, at(r, 10000, 0, 0).x, 0.5);
        assertEquals(-450.0, at(r, 0, 0, 10000).x, 0.5);
        assertEquals(1350.0, at(r, 0, 0, -10000).x, 0.5);

        // Looking 10° up, the horizon sinks a third of the 30° height and a point 10° up is the centre.
        r = view(0.0, 10.0, 90.0, 30.0, 0, 100000.0);
        assertEquals(250.0, at(r, 0, 0, 10000).y, 0.5);
        assertEquals(150.0, at(r, 0, 10000 * Math.tan(Math.toRadians(10)), 10000).y, 0.5);
    }

    @Test
    public void nearerTerrainHidesFartherAndTerrainPastTheDistanceOrBehindAPreviewIsNotDrawn() {
        PanoramaRenderer r = view(0.0, 0.0, 90.0, 60.0, 0, 2000.0);
        startDrawing(r);
        // Far wall: corners 1157.6 m away, 26.6° either side; near wall: corners 547.7 m away, 21.8° either side.
        assertTrue(wall(r, 1000, 500, 300, false));
        assertTrue(wall(r, 500, 200, 100, false));
        assertEquals(547, depth(r, 450, 150));
        assertEquals(1157, depth(r, 200, 150));

        r.sphereRenderer.clearDepth();
        assertTrue(wall(r, 500, 200, 100, false));
        assertTrue(wall(r, 1000, 500, 300, false));
        assertEquals(547, depth(r, 450, 150));
        assertEquals(1157, depth(r, 200, 150));

        // 3470 m away, past the 2000 m drawing distance.
        assertFalse(wall(r, 3000, 1500, 900, false));
        assertEquals(547, depth(r, 450, 150));

        // The preview (phase 1) drops terrain wholly behind the viewer; the full panorama keeps it.
        assertTrue(wall(r, -1000, 500, 300, false));
        r = view(0.0, 0.0, 90.0, 60.0, 1, 2000.0);
        startDrawing(r);
        assertFalse(wall(r, -1000, 500, 300, false));
    }

    @Test
    public void aFullCircleWrapsAtTheBackAndAViewAcrossNorthTakesTilesOnBothSides() {
        PanoramaRenderer r = view(0.0, 0.0, 360.0, 60.0, 0, 2000.0);
        assertEquals(675.0, at(r, 10000, 0, 0).x, 0.01);              // east: three quarters across
        assertEquals(898.6, at(r, 100, 0, -10000).x, 0.1);            // just east of south: the right edge
        assertEquals(1.4, at(r, -100, 0, -10000).x, 0.1);             // just west of south: the left edge

        // A wall straight behind straddles the seam: it is drawn at both edges and not across the front.
        startDrawing(r);
        assertTrue(wall(r, -1000, 500, 300, true));
        assertEquals(1157, depth(r, 5, 150));
        assertEquals(1157, depth(r, 895, 150));
        assertEquals(Integer.MAX_VALUE, depth(r, 450, 150));
        assertEquals(Integer.MAX_VALUE, depth(r, 225, 150));

        // Heading 350 with a 30° field: a tile due north is in view through the wrap, one due south is not.
        r.viewSettings.heading = 350.0;
        r.viewSettings.horizontalFov = 30.0;
        FileNames.LatLon north = FileNames.latLonToTile(37.0, 139.0, 10);
        FileNames.LatLon south = FileNames.latLonToTile(34.0, 139.0, 10);
        assertTrue(r.isVisibleBlock((int) north.lat, (int) north.lon));
        assertFalse(r.isVisibleBlock((int) south.lat, (int) south.lon));
    }
}
