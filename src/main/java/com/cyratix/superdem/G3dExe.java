/*
 * Renders a set of 3D points joined into triangles into an integer depth buffer, then derives an
 * RGBA image from that buffer, either in Java or through native methods. setViewport fixes the
 * pixel area, depth cutoff and mode. allocBuffers sizes and clears the depth buffer. lookAt builds
 * transformMatrix from the eye position and angles, and syncNative hands all of this to createJNI;
 * if createJNI returns 0, the instance moves to its Java branches and nothing here moves it back.
 * renderTriangles projects each point with projectVertex, filters triangles by facing and depth
 * and rasterizes them with clipTriangles, or packs flat arrays for execute; shadeBuffer then
 * colours pixels from depth jumps and a depth gradient, or calls drawsketch. Each depth entry
 * keeps the depth in its low 31 bits and a marker flag in its top bit, and Integer.MAX_VALUE means
 * empty.
 */
package com.cyratix.superdem;

import android.graphics.RectF;
import android.util.Log;

import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * Matrices, scratch lists and buffers belong to the instance and are overwritten on every call, so
 * calls on one instance have to run one at a time.
 */
public class G3dExe extends RenderBase {
    /**
     * Pixel area that is drawn into; setViewport stores the caller's RectF object itself, so later
     * changes to that object change this renderer's area too.
     */
    RectF viewport;

    /**
     * One int per viewport pixel, stored row by row. The low 31 bits hold the depth, where smaller
     * means nearer. The top bit marks pixels drawn from triangles whose corners all carry the
     * -999900 marker value.
     */
    int[] depthBuffer;
    /**
     * Four bytes per pixel in red, green, blue, alpha order, in the same pixel order as
     * depthBuffer. It is not allocated here, and the Java render path returns false while it is
     * null.
     */
    byte[] colorBuffer;

    /**
     * Starts true, so the native methods are used first; syncNative clears it when createJNI
     * returns 0, and renderTriangles and shadeBuffer then take their Java branches.
     */
    private boolean nativeReady = true;

    /**
     * Pieces of the camera transform built by lookAt; transformMatrix is the product that
     * projectVertex and syncNative read.
     */
    private Matrix4 modelMatrix = new Matrix4();
    private Matrix4 alignMatrix = new Matrix4();
    private Matrix4 pitchMatrix = new Matrix4();
    private Matrix4 rotateMatrix = new Matrix4();
    private Matrix4 viewMatrix = new Matrix4();
    private Matrix4 tempMatrix = new Matrix4();
    private Matrix4 transformMatrix = new Matrix4();
    private Matrix4 projectionMatrix = new Matrix4();
    private Matrix4 flipMatrix = new Matrix4();
    private Matrix4 viewportMatrix = new Matrix4();
    private Matrix4 screenMatrix = new Matrix4();
    private Matrix4 scratchMatrix = new Matrix4();
    private Matrix4 rotationScratch = new Matrix4();
    private Matrix4 finalMatrix = new Matrix4();

    /**
     * Masks an int widened to long down to its unsigned 32 bits, so the top flag bit does not act
     * as a sign.
     */
    private final long fullMask = 0xFFFFFFFFL;

    /**
     * When true, lookAt applies the roll angle and rebuilds transformMatrix without the pitch
     * rotation.
     */
    boolean rotationEnabled = true;

    Vector3 viewDirection = new Vector3();
    Vector3 lightDirection = new Vector3();
    Vector3 reflectDirection = new Vector3();

    /**
     * Horizontal angle in degrees that projectVertex spreads across the viewport width; the exact
     * value 360 also turns on seam handling in renderTriangles.
     */
    double fovDegrees = 0;
    double horizon = 0;
    /**
     * yOffset is the elevation in degrees shown at the viewport top, and yScale is the number of
     * degrees its height spans.
     */
    double yScale = 0;
    double yOffset = 0;
    double halfTan = 0;
    double viewWidth = 0;
    double focalLength = 0;
    double depthA = 0;
    double depthB = 0;
    double depthC = 0;

    boolean perspective = false;
    double nearPlane = 0;
    double farPlane = 0;
    /**
     * Depth cutoff from setViewport; renderTriangles drops the whole point set, or a single
     * triangle, when all of its vertices lie beyond it.
     */
    double maxDepth = 0;
    /**
     * In mode 0, back-facing triangles flagged occluded are kept, and points behind the viewer get
     * a positive distance. Other modes drop every back-facing triangle and keep a negative depth
     * for points behind. Mode 1 also drops triangles that lie fully behind and raises the shading
     * threshold divisor.
     */
    int mode = 0;
    int alphaMin = 0;
    int alphaMax = 255;
    int redMin = 0;
    int redMax = 255;

    private ArrayList<ProjectedVertex> frontList = new ArrayList<>();
    private ArrayList<ProjectedVertex> rearList = new ArrayList<>();
    private ArrayList<ProjectedVertex> sideList = new ArrayList<>();

    private ArrayList<ScanSpan> spans = new ArrayList<>();
    /**
     * cornerList holds the three integer corners of the fan triangle that clipTriangles is
     * drawing. clipA holds one triangle's polygon of up to six vertices, and clipB a shifted copy
     * of it.
     */
    private ArrayList<ScreenPoint> cornerList = new ArrayList<>();
    private ArrayList<ProjectedVertex> clipA = new ArrayList<>();
    private ArrayList<ProjectedVertex> clipB = new ArrayList<>();

    private ArrayList<DepthRange> ranges = new ArrayList<>();

    private ArrayList<ProjectedVertex> scratchVertices = new ArrayList<>();

    private ArrayList<ArrayList<ProjectedVertex>> layers = new ArrayList<>();

    /**
     * Fills each scratch list with 15 zeroed entries, so the render code can set and get by index
     * without growing the lists; copyVertex then overwrites these entries in place. All five
     * entries of layers are the same temp list object.
     */
    public G3dExe() {
        int idx;
        ArrayList<ProjectedVertex> temp = new ArrayList<>();

        for (idx = 0; idx < 15; idx++) {
            frontList.add(new ProjectedVertex(0.0,0.0,0.0,0.0,0));
            rearList.add(new ProjectedVertex(0.0,0.0,0.0,0.0,0));
            sideList.add(new ProjectedVertex(0.0,0.0,0.0,0.0,0));

            spans.add(new ScanSpan(0,0,0.0));

            cornerList.add(new ScreenPoint(0,0,0));

            ranges.add(new DepthRange(0.0, 0.0, 0.0, 0.0));

            clipA.add(new ProjectedVertex(0.0,0.0,0.0,0.0,0));
            clipB.add(new ProjectedVertex(0.0,0.0,0.0,0.0,0));

            scratchVertices.add(new ProjectedVertex(0.0,0.0,0.0,0.0,0));

            temp.add(new ProjectedVertex(0.0,0.0,0.0,0.0,0));
        }

        for (idx = 0; idx < 5; idx++) {
            layers.add(temp);
        }
    }

    /**
     * A triangle counts as front-facing when the z component of (v1 - v0) x (v2 - v0) in screen
     * coordinates is zero or positive. For v0 (0,0), v1 (1,0) and v2 (0,1) the value is 1*1 - 0*0
     * = 1, so it is visible; swapping v1 and v2 gives -1, so it is hidden. A triangle with any
     * index of -1 is always reported visible.
     */
    boolean isVisible(ArrayList<ProjectedVertex> vertices, Triangle tri) {
        if (tri.v0 != -1 && tri.v1 != -1 && tri.v2 != -1) {
            double cross = (vertices.get(tri.v1).x - vertices.get(tri.v0).x) * (vertices.get(tri.v2).y - vertices.get(tri.v0).y) -
                    (vertices.get(tri.v1).y - vertices.get(tri.v0).y) * (vertices.get(tri.v2).x - vertices.get(tri.v0).x);

            if (cross < 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Marks every pixel empty with Integer.MAX_VALUE, the largest depth, so the first fragment
     * drawn always passes the depth test. depthBuffer needs at least width times height entries,
     * which allocBuffers provides.
     */
    void clearDepth() {
        int w = (int) viewport.width();
        int h = (int) viewport.height();
        int idx = 0;

        for (idx = 0; idx < w * h; idx++) {
            depthBuffer[idx] = Integer.MAX_VALUE;
        }
    }

    /**
     * Native setup; syncNative treats a return of 0 as failure and moves the renderer to its Java
     * code.
     */
    public native int createJNI(byte[] colorBuffer, int[] depthBuffer, float x1, float y1, float x2, float y2, double afovDegrees, double ayOffset, double ayScale, double atrueImageMaxDepthLow,
                                                            double[] atransformMatrix, int amode);

    /**
     * Copies field by field into the entry already in dest instead of storing the source object.
     * This keeps the pre-filled scratch entries distinct, so later edits to a copy, such as the x
     * and y overrides in renderTriangles, leave the projected vertices untouched.
     */
    void copyVertex(ArrayList<ProjectedVertex> dest, int destIndex, ArrayList<ProjectedVertex> src, int srcIndex) {
        dest.get(destIndex).x = src.get(srcIndex).x;
        dest.get(destIndex).y = src.get(srcIndex).y;
        dest.get(destIndex).depth = src.get(srcIndex).depth;
        dest.get(destIndex).w = src.get(srcIndex).w;
        dest.get(destIndex).value = src.get(srcIndex).value;
    }

    /**
     * Called by shadeBuffer in place of its Java loop while nativeReady is true.
     */
    public native void drawsketch(byte[] pRGBA, int[] depthBuffer, int width, int height);

    /**
     * Called by renderTriangles while nativeReady is true, with points packed as four doubles each
     * and triangles as seven ints each; a return of 1 counts as success.
     */
    public native int execute(byte[] pRGBA, int[] depthBuffer, double[] vertArray, int vertnum, int[] triArray, int trinum);

    /**
     * Must come before allocBuffers, lookAt and any rendering, since all of them read viewport.
     */
    void setViewport(RectF area, double depthHigh, int modeHigh) {
        viewport = area;
        maxDepth = depthHigh;
        mode = modeHigh;
    }

    /**
     * Replaces any existing depth buffer with a new one of truncated width times truncated height
     * entries, then clears it to empty. For a 640.7 by 480.2 viewport that is 640 * 480 = 307200
     * ints. colorBuffer is not touched.
     */
    boolean allocBuffers() {
        int total = 0;

        releaseBuffers();
        depthBuffer = null;
        total = (int) viewport.width() * (int) viewport.height();

        depthBuffer = new int[total];
        if (depthBuffer == null) {
            return false;
        }

        clearDepth();
        return true;
    }

    /**
     * Drops only the depth buffer reference; colorBuffer is kept.
     */
    void releaseBuffers() {
        if (depthBuffer != null) {
            depthBuffer = null;
        }
    }

    /**
     * Rasterizes the polygon in vertices as a fan into depthBuffer. It fills the triangle made of
     * vertex 0 and the last two vertices, decrements vertexCount[0] and recurses, so n vertices
     * give n - 2 triangles. With 4 vertices it draws (0, 2, 3), then (0, 1, 2), and returns with
     * vertexCount[0] at 2, changed in place. Coordinates and depths are truncated to int before
     * use.
     */
    void clipTriangles(ArrayList<ProjectedVertex> vertices, int[] vertexCount) {
        boolean flat = false;

        if (vertexCount[0] < 3) {
            return;
        }

        cornerList.set(0, new ScreenPoint((int)vertices.get(0).x, (int)vertices.get(0).y, (int)vertices.get(0).depth));
        cornerList.set(1, new ScreenPoint((int)vertices.get(vertexCount[0] - 2).x, (int)vertices.get(vertexCount[0] - 2).y, (int)vertices.get(vertexCount[0] - 2).depth));
        cornerList.set(2, new ScreenPoint((int)vertices.get(vertexCount[0] - 1).x, (int)vertices.get(vertexCount[0] - 1).y, (int)vertices.get(vertexCount[0] - 1).depth));

        // The top-bit marker applies only when all three corners of this particular fan triangle
        // carry a value at or below -999900.
        if (vertices.get(0).value <= -999900 && vertices.get(vertexCount[0] - 2).value <= -999900 && vertices.get(vertexCount[0] - 1).value <= -999900) {
            flat = true;
        }

        // row0 and topIdx end at the corner with the smallest y, which is the first scanline; row1
        // ends at the largest y, the last one. On a tie, the earlier corner stays as topIdx.
        int row0 = cornerList.get(0).y;
        int row1 = cornerList.get(0).y;
        int topIdx = 0;
        int idx = 0;

        for (idx = 0; idx < 3; idx++) {
            if (row0 > cornerList.get(idx).y) {
                row0 = cornerList.get(idx).y;
                topIdx = idx;
            }
            if (row1 < cornerList.get(idx).y) {
                row1 = cornerList.get(idx).y;
            }
        }

        // These are the corners after and before topIdx in cyclic order. Edge A runs from the top
        // corner toward nextIdx and edge B toward prevIdx, whichever side of the triangle each one
        // ends up on.
        int nextIdx = 0;
        nextIdx = topIdx + 1;
        if (nextIdx > 2) {
            nextIdx = 0;
        }

        int prevIdx = 0;
        prevIdx = topIdx - 1;
        if (prevIdx < 0) {
            prevIdx = 2;
        }

        int xA = cornerList.get(topIdx).x;
        int xB = cornerList.get(topIdx).x;
        int zA = cornerList.get(topIdx).z;
        int zB = cornerList.get(topIdx).z;

        boolean hasA = true;
        boolean hasB = true;

        // k1, aKx and aKz hold edge A's change in x, depth and y, and k2, bKx and bKz the same for
        // edge B. Each row's x and depth are computed as start + counter * delta / dy with integer
        // division, so positions are recomputed rather than accumulated and rounding error does
        // not build up.
        int k1 = 0;
        int k2 = 0;
        int aKx = 0;
        int aKz = 0;
        int aGrad = 0;
        int bKx = 0;
        int bKz = 0;
        int bGrad = 0;

        int counterA = 0;
        int counterB = 0;

        int x1 = 0;
        int z1 = 0;
        int x2 = 0;

        // A horizontal top edge has no rows to walk. The edge starts at the neighbour corner, its
        // divisor is set to 1 so the zero deltas divide safely, and hasA stays false so the
        // counter waits at 0 until the edge switches.
        if (cornerList.get(nextIdx).y == cornerList.get(topIdx).y) {
            xA = cornerList.get(nextIdx).x;
            zA = cornerList.get(nextIdx).z;
            aKz = 1;
            hasA = false;
        } else {
            k1 = cornerList.get(nextIdx).x - cornerList.get(topIdx).x;
            aKx = cornerList.get(nextIdx).z - cornerList.get(topIdx).z;
            aKz = cornerList.get(nextIdx).y - cornerList.get(topIdx).y;
        }

        // Same handling for a horizontal edge B.
        if (cornerList.get(prevIdx).y == cornerList.get(topIdx).y) {
            xB = cornerList.get(prevIdx).x;
            zB = cornerList.get(prevIdx).z;
            bKz = 1;
            hasB = false;
        } else {
            k2 = cornerList.get(prevIdx).x - cornerList.get(topIdx).x;
            bKx = cornerList.get(prevIdx).z - cornerList.get(topIdx).z;
            bKz = cornerList.get(prevIdx).y - cornerList.get(topIdx).y;
        }

        int scanRow = cornerList.get(topIdx).y;

        // Walks every row from the top corner to the bottom corner, including rows outside the
        // viewport, so the edge counters stay in step; only rows inside the viewport's vertical
        // range are written.
        while (scanRow <= row1) {
            // For an edge from (10, 0) to (20, 4) at counterA 3, x = 10 + 3 * 10 / 4 = 17 after
            // truncation.
            int tempX1 = xA + (counterA * k1) / aKz;
            int tempZ1 = zA + (counterA * aKx) / aKz;
            int tempX2 = xB + (counterB * k2) / bKz;
            int tempZ2 = zB + (counterB * bKx) / bKz;

            if (scanRow >= (int)viewport.top && scanRow < (int)(viewport.top + viewport.height())) {

                // Orders the two edge positions into a left-to-right span. When edge A is on the
                // left, the span includes both ends; otherwise it stops one pixel short of edge A.
                // aGrad is the span width and bGrad the depth change across it. When both edges
                // meet at one x, the span is empty, and aGrad 1 with bGrad 0 avoids dividing by
                // zero.
                if (tempX1 < tempX2) {
                    x1 = tempX1;
                    x2 = tempX2;
                    z1 = tempZ1;
                    if (tempX1 == tempX2) {
                        aGrad = 1;
                        bGrad = 0;
                    } else {
                        aGrad = x2 - x1;
                        bGrad = tempZ2 - z1;
                    }
                }
                else {
                    x1 = tempX2;
                    x2 = tempX1 - 1;
                    z1 = tempZ2;
                    if (tempX1 == tempX2) {
                        aGrad = 1;
                        bGrad = 0;
                    } else {
                        aGrad = tempX1 - x1;
                        bGrad = tempZ1 - z1;
                    }
                }

                int spanStep;
                int spanDepth;

                // Clipping the left end advances spanStep by the clipped amount, so depth
                // interpolation resumes where the hidden part left off. A span starting at x -5
                // with left 0 draws its first pixel at step 5.
                if (x1 < viewport.left) {
                    spanStep = (int) viewport.left - x1;
                    x1 = (int) viewport.left;
                } else {
                    spanStep = 0;
                }
                // The right end is clamped to the last column inside the viewport.
                if (x2 >= viewport.left + viewport.width()) {
                    x2 = (int) (viewport.left + viewport.width()) - 1;
                }

                if (x1 <= x2) {

                    // Buffer index of the span's first pixel, using the viewport width as the row
                    // stride.
                    int idx1 = (int) viewport.width() * scanRow + x1;

                    while (x1 <= x2) {
                        // Depth is interpolated linearly from z1 by step over span width, and
                        // negative depths are never written. The stored value is compared with its
                        // flag bit stripped, so a new fragment wins when it is nearer or at equal
                        // depth.
                        spanDepth = z1 + (bGrad * spanStep) / aGrad;
                        if (spanDepth >= 0) {
                            long zCheck = ((depthBuffer[idx1] & fullMask) & 0x7FFFFFFFL);

                            if (zCheck >= spanDepth) {
                                if (spanDepth < 0) {
                                    spanDepth = 0;
                                }

                                long zValue = spanDepth & fullMask;

                                // the top bit marks pixels of triangles whose corners all carry the -999900 marker
                                if (flat) {
                                    zValue |= 2147483648L;
                                }

                                depthBuffer[idx1] = (int)zValue;
                            }
                        }
                        spanStep += 1;
                        idx1 += 1;
                        x1 += 1;
                    }
                }
            }

            // When the scan reaches the row of the corner that ends edge A, edge A continues along
            // the third side from nextIdx to prevIdx, with its counter restarted. If those two
            // corners share a row, the bottom is flat and edge A stops advancing. Only one edge
            // can switch per row, and the else-if gives edge A priority.
            if (scanRow == cornerList.get(nextIdx).y) {

                if (cornerList.get(nextIdx).y != cornerList.get(prevIdx).y) {
                    hasA = true;
                    k1 = cornerList.get(prevIdx).x - cornerList.get(nextIdx).x;
                    aKx = cornerList.get(prevIdx).z - cornerList.get(nextIdx).z;
                    aKz = cornerList.get(prevIdx).y - cornerList.get(nextIdx).y;

                    xA = cornerList.get(nextIdx).x;
                    zA = cornerList.get(nextIdx).z;
                    counterA = 0;
                } else {
                    hasA = false;
                }
            } else if (scanRow == cornerList.get(prevIdx).y) {

                // The same switch for edge B: from prevIdx onward it follows the side toward
                // nextIdx.
                if (cornerList.get(nextIdx).y != cornerList.get(prevIdx).y) {
                    hasB = true;
                    k2 = cornerList.get(nextIdx).x - cornerList.get(prevIdx).x;
                    bKx = cornerList.get(nextIdx).z - cornerList.get(prevIdx).z;
                    bKz = cornerList.get(nextIdx).y - cornerList.get(prevIdx).y;

                    xB = cornerList.get(prevIdx).x;
                    zB = cornerList.get(prevIdx).z;
                    counterB = 0;
                } else {
                    hasB = false;
                }
            }

            // Counters advance after any switch, so the row after a corner is already one step
            // along the new edge.
            if (hasA) {
                counterA += 1;
            }
            if (hasB) {
                counterB += 1;
            }

            scanRow += 1;
        }

        // Drops the last vertex, so the recursive call draws the next triangle inward in the fan.
        vertexCount[0] -= 1;

        if (vertexCount[0] < 3) {
            return;
        }

        clipTriangles(vertices, vertexCount);
    }

    /**
     * Turns the depth buffer into colours in colorBuffer; drawsketch does this work while
     * nativeReady is true.
     */
    void shadeBuffer() {

        if (nativeReady == false) {

            // A neighbour counts as a depth jump when it differs by more than depth / 20, or depth
            // / 100 in mode 1, and never by less than 10. At depth 1000 the limit is 50 in other
            // modes and 10 in mode 1; at depth 100 it is 5, which is raised to 10.
            int shadeThreshDiv = 20;

            if (mode == 1) {
                shadeThreshDiv = 100;
            }

            if (colorBuffer != null) {

                // Needs at least two rows and two columns. Border pixels take their missing
                // neighbour from the opposite side, which would read outside the buffer in a
                // viewport only one pixel wide or high.
                int height = (int) viewport.height();
                int width = (int) viewport.width();
                int idx1 = 0;
                int idx2 = 0;

                int rx = 0;
                int ry = 0;

                long longVal = 0;
                int topVal = 0;
                int topVis = 0;

                int midVal = 0;
                int midVis = 0;

                int bottomVal = 0;
                int bottomVis = 0;

                int diagVal = 0;

                int deltaMax = 0;

                int rPix = 0;
                int gPix = 0;
                int bPix = 0;

                for(ry = 0; ry < height; ry++) {

                    for(rx = 0; rx < width; rx++) {
                        // midVal is the pixel's depth without its flag, and midVis is the flag.
                        longVal = depthBuffer[idx1] & 0xFFFFFFFFL;
                        midVal = (int) (longVal & 0x7FFFFFFF);
                        midVis = ((longVal & 0x80000000L) == 0x80000000L) ? 1 : 0;

                        // bottomVal is the right-hand neighbour, or the left-hand one in the last
                        // column. topVal is the pixel in the next row, or the previous row on the
                        // last row. diagVal is the neighbour one row down and one column right,
                        // mirrored the same way at the borders.
                        if (rx != width - 1) {
                            // Assigning the int straight to long sign-extends it, but only bits 0
                            // to 31 are examined, so the results match the masked read above.
                            longVal = depthBuffer[idx1 + 1];
                        } else {
                            longVal = depthBuffer[idx1 - 1];
                        }

                        bottomVal = (int)(longVal & 0x7FFFFFFF);

                        bottomVis = ((longVal & 0x80000000L) == 0x80000000L) ? 1 : 0;

                        if (ry != height - 1) {
                            longVal = depthBuffer[idx1 + width];
                        } else {
                            longVal = depthBuffer[idx1 - width];
                        }

                        topVal = (int)(longVal & 0x7FFFFFFF);

                        topVis = ((longVal & 0x80000000L) == 0x80000000L) ? 1 : 0;

                        if (rx != width - 1 && ry != height - 1) {
                            longVal = depthBuffer[idx1 + width + 1];
                        } else if (rx != width - 1 && ry == height - 1) {
                            longVal = depthBuffer[idx1 - width + 1];
                        } else if (rx == width - 1 && ry != height - 1) {
                            longVal = depthBuffer[idx1 + width - 1];
                        } else {
                            longVal = depthBuffer[idx1 - width - 1];
                        }

                        diagVal = (int)(longVal & 0x7FFFFFFF);

                        if ((midVal & 0xFFFFFFFFL) == 0xFFFFFFFFL) {
                            midVal = 0;
                        }
                        if ((bottomVal & 0xFFFFFFFFL) == 0xFFFFFFFFL) {
                            bottomVal = 0;
                        }
                        if ((topVal & 0xFFFFFFFFL) == 0xFFFFFFFFL) {
                            topVal = 0;
                        }
                        if ((diagVal & 0xFFFFFFFFL) == 0xFFFFFFFFL) {
                            diagVal = 0;
                        }

                        // An empty pixel beside a drawn one also counts as a jump, since their
                        // difference far exceeds the limit, so outlines can fall on empty pixels
                        // as well.
                        deltaMax = midVal / shadeThreshDiv;

                        if (deltaMax < 10){
                            deltaMax = 10;
                        }

                        // A pixel with a depth jump to any of the three neighbours becomes an
                        // outline pixel. It gets the light colour 185, 202, 236 when it and its
                        // right and lower neighbours are all flagged, and dark grey 64, 64, 64
                        // otherwise.
                        if (    (Math.abs(bottomVal - midVal) > deltaMax) || (Math.abs(topVal - midVal) > deltaMax) || (Math.abs(diagVal - midVal) > deltaMax)  ){
                            if (midVis != 0 && bottomVis != 0 && topVis != 0) {
                                colorBuffer[idx2] = (byte) ((100 + 85) & 255);
                                colorBuffer[idx2 + 1] = (byte) ((117 + 85) & 255);
                                colorBuffer[idx2 + 2] = (byte) ((151 + 85) & 255);
                                colorBuffer[idx2 + 3] = (byte) 255;
                            } else {
                                colorBuffer[idx2] = (byte) 64;
                                colorBuffer[idx2 + 1] = (byte) 64;
                                colorBuffer[idx2 + 2] = (byte) 64;
                                colorBuffer[idx2 + 3] = (byte) 255;
                            }

                        } else {

                            // longVal still holds the diagonal neighbour's raw entry
                            if ((longVal & 0x80000000L) == 0x80000000L) {
                                // With no depth jump, a flagged diagonal neighbour still gives the
                                // pixel the light outline colour.
                                colorBuffer[idx2] = (byte) ((100 + 85) & 255);
                                colorBuffer[idx2 + 1] = (byte) ((117 + 85) & 255);
                                colorBuffer[idx2 + 2] = (byte) ((151 + 85) & 255);
                                colorBuffer[idx2 + 3] = (byte) 255;

                            } else if ((midVal & 0xFFFFFFFFL) < 0x7FFFFFFF) {

                                // Only drawn pixels, with depth below Integer.MAX_VALUE, get a
                                // colour here; empty pixels keep whatever colorBuffer already
                                // held. Depths 0 to 50000 blend linearly from 116, 200, 110 to
                                // 193, 240, 213, depths 50000 to 100000 blend on to 231, 255, 250,
                                // and deeper pixels use that last colour. At depth 25000 the
                                // result is 154, 220, 161 after integer division.
                                if (midVal < 50000) {
                                    rPix = (midVal * 193 + (50000 - midVal) * 116) / 50000;
                                    gPix = (midVal * 240 + (50000 - midVal) * 200) / 50000;
                                    bPix = (midVal * 213 + (50000 - midVal) * 110) / 50000;

                                    colorBuffer[idx2] = (byte)(rPix & 255);
                                    colorBuffer[idx2 + 1] = (byte)(gPix & 255);
                                    colorBuffer[idx2 + 2] = (byte)(bPix & 255);
                                    colorBuffer[idx2 + 3] = (byte)255;

                                } else if (midVal < 100000) {
                                    rPix = ((midVal - 50000) * 231 + (50000 - (midVal - 50000)) * 193) / 50000;
                                    gPix = ((midVal - 50000) * 255 + (50000 - (midVal - 50000)) * 240) / 50000;
                                    bPix = ((midVal - 50000) * 250 + (50000 - (midVal - 50000)) * 213) / 50000;

                                    colorBuffer[idx2] = (byte)(rPix & 255);
                                    colorBuffer[idx2 + 1] = (byte) (gPix & 255);
                                    colorBuffer[idx2 + 2] = (byte) (bPix & 255);
                                    colorBuffer[idx2 + 3] = (byte) 255;
                                } else {
                                    colorBuffer[idx2] = (byte) 231;
                                    colorBuffer[idx2 + 1] = (byte) 255;
                                    colorBuffer[idx2 + 2] = (byte) 250;
                                    colorBuffer[idx2 + 3] = (byte) 255;
                                }
                            }
                        }

                        idx1 += 1;
                        idx2 += 4;
                    }
                }
            }
        } else {
            // Native shading receives only the two buffers and the truncated viewport size.
            drawsketch(colorBuffer, depthBuffer, (int)viewport.width(), (int)viewport.height());
        }
    }

    /**
     * Projects the points and rasterizes the triangles into depthBuffer. The Java path returns
     * true when anything was rasterized, and the native path when execute returns 1. vertices must
     * already hold at least pointsNum entries, since projected vertices are stored with set, and
     * triangle corner indices point into it.
     */
    boolean renderTriangles(ArrayList<ProjectedVertex> vertices, ArrayList<Point4> points, ArrayList<Triangle> triangles, int pointsNum, boolean tri) {
        int idx = 0;
        int numRendered = 0;
        int numFar = 0;

        // len and len2 are one-element arrays because clipTriangles changes the count it is given.
        // labels holds each polygon vertex's side value for the 360-degree seam handling.
        int[] len = new int[] { 0 };
        int[] len2 = new int[] { 0 };
        byte[] labels = new byte[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 };

        double[] vertPoints;
        int[] triPoints;

        int idx1 = 0;
        int idx2 = 0;

        boolean test = true;
        boolean visible = true;

        if (nativeReady == false) {

            if (colorBuffer == null) {
                return false;
            }

            // Each point gets a new ProjectedVertex that replaces the list entry.
            for (idx = 0; idx < pointsNum; idx++) {
                ProjectedVertex comp = projectVertex(points.get(idx));

                vertices.set(idx, comp);
            }

            test = true;

            // If no vertex lies at or within maxDepth, nothing is drawn and the method returns
            // false; this also happens when pointsNum is 0.
            for (idx = 0; idx < pointsNum; idx++) {
                if (vertices.get(idx).depth <= maxDepth) {
                    test = false;
                }
            }

            if (test == true) {
                Log.d("debug", " RR Rendered Far");
                return false;
            }

            numRendered = 0;
            numFar = 0;

            Log.d("debug", " RR Rendered Start Triangle Num = " + String.valueOf(triangles.size()));

            for (idx = 0; idx < triangles.size(); idx++) {

                visible = isVisible(vertices, triangles.get(idx));

                // In mode 0, a back-facing triangle survives only if it is flagged occluded; in
                // other modes every back-facing triangle is skipped.
                if (mode == 0) {
                    if (triangles.get(idx).occluded == 0 && visible == false) {
                        continue;
                    }
                } else if (visible == false) {
                    continue;
                }

                // Builds the triangle's polygon in clipA. A corner index of -1 is replaced by the
                // other two corners pushed down to the viewport's bottom edge, so the shape
                // extends to the bottom of the image. With v0 = -1, the polygon is v2 and v1 at
                // the bottom, then v1 and v2 at their own positions, a quad of four vertices. Each
                // vertex carries the side label of the corner it came from.
                len[0] = 0;

                if (triangles.get(idx).v0 != -1) {
                    copyVertex(clipA, 0, vertices, triangles.get(idx).v0);
                    labels[0] = (byte) (triangles.get(idx).side0 & 255);
                    len[0] = 1;
                } else {
                    copyVertex(clipA, 0, vertices, triangles.get(idx).v2);
                    clipA.get(0).y = viewport.top + viewport.height();
                    labels[0] = (byte) (triangles.get(idx).side2 & 255);

                    copyVertex(clipA, 1, vertices, triangles.get(idx).v1);
                    clipA.get(1).y = viewport.top + viewport.height();
                    labels[1] = (byte)(triangles.get(idx).side1 & 255);

                    len[0] = 2;
                }

                if (triangles.get(idx).v1 != -1) {
                    copyVertex(clipA, len[0], vertices, triangles.get(idx).v1);
                    labels[len[0]] = (byte)(triangles.get(idx).side1 & 255);
                    len[0] += 1;
                } else {
                    copyVertex(clipA, len[0], vertices, triangles.get(idx).v0);
                    clipA.get(len[0]).y = viewport.top + viewport.height();
                    labels[len[0]] = (byte)(triangles.get(idx).side0 & 255);
                    len[0] += 1;

                    copyVertex(clipA, len[0], vertices, triangles.get(idx).v2);
                    clipA.get(len[0]).y = viewport.top + viewport.height();
                    labels[len[0]] = (byte)(triangles.get(idx).side2 & 255);
                    len[0] += 1;
                }

                if (triangles.get(idx).v2 != -1) {
                    copyVertex(clipA, len[0], vertices, triangles.get(idx).v2);
                    labels[len[0]] = (byte)(triangles.get(idx).side2 & 255);
                    len[0] += 1;
                } else {
                    copyVertex(clipA, len[0], vertices, triangles.get(idx).v1);
                    clipA.get(len[0]).y = viewport.top + viewport.height();
                    labels[len[0]] = (byte)(triangles.get(idx).side1 & 255);
                    len[0] += 1;

                    copyVertex(clipA, len[0], vertices, triangles.get(idx).v0);
                    clipA.get(len[0]).y = viewport.top + viewport.height();
                    labels[len[0]] = (byte)(triangles.get(idx).side0 & 255);
                    len[0] += 1;
                }

                // A polygon whose vertices all lie at or beyond maxDepth is counted as far and
                // skipped.
                idx1 = 0;
                test = true;
                while (idx1 < len[0]) {

                    if (clipA.get(idx1).depth < maxDepth) {
                        test = false;
                    }
                    idx1 += 1;
                }

                if (test) {
                    numFar += 1;
                    continue;
                }

                if (mode == 1) {

                    // skip triangles lying entirely behind the viewer
                    idx1 = 0;
                    test = true;
                    while (idx1 < len[0]) {
                        if (clipA.get(idx1).depth >= 0) {
                            test = false;
                        }
                        idx1 += 1;
                    }

                    if (test) {
                        continue;
                    }
                }

                // With a full 360-degree view, an occluded triangle is drawn twice. The first pass
                // moves vertices labelled 1 left by the viewport's right edge, and the second
                // moves vertices labelled 2 right by it. For a viewport from 0 to 1000, a label-1
                // vertex at x 990 becomes -10 and a label-2 vertex at x 5 becomes 1005. Clipping
                // in clipTriangles trims whatever falls outside.
                if (fovDegrees == 360 && triangles.get(idx).occluded == 1) {
                    for (idx1 = 0; idx1 < len[0]; idx1++) {
                        copyVertex(clipB, idx1, clipA, idx1);
                        if (labels[idx1] == 1) {
                            clipB.get(idx1).x = -((viewport.left + viewport.width()) - clipA.get(idx1).x);
                        }
                    }

                    // len2 is refilled from len before each call because clipTriangles reduces it.
                    len2[0] = len[0];
                    clipTriangles(clipB, len2);
                    numRendered += 1;

                    for (idx1 = 0; idx1 < len[0]; idx1++) {
                        copyVertex(clipB, idx1, clipA, idx1);
                        if (labels[idx1] == 2) {
                            clipB.get(idx1).x = viewport.left + viewport.width() + clipA.get(idx1).x;
                        }
                    }

                    len2[0] = len[0];
                    clipTriangles(clipB, len2);
                    numRendered += 1;
                } else if (visible == true) {
                    len2[0] = len[0];
                    if (len2[0] > 0) {
                        clipTriangles(clipA, len2);
                        numRendered += 1;
                    }
                }
            }

            Log.d("debug", " RR Rendered Num = " + String.valueOf(numRendered) + " Farnum = " + String.valueOf(numFar));

        } else {
            // Points are flattened to x, y, z, value and triangles to v0, v1, v2, occluded, side0,
            // side1, side2. The arrays have room for 32 and 28 entries per item, of which only the
            // leading 4 and 7 per item are filled.
            vertPoints = DoubleBuffer.allocate(pointsNum * 4 * 8).array();
            idx1 = 0;

            for (idx = 0; idx < pointsNum; idx++) {
                vertPoints[idx1] = points.get(idx).x;
                idx1 += 1;
                vertPoints[idx1] = points.get(idx).y;
                idx1 += 1;
                vertPoints[idx1] = points.get(idx).z;
                idx1 += 1;
                vertPoints[idx1] = points.get(idx).value;
                idx1 += 1;
            }

            triPoints = IntBuffer.allocate(7 * triangles.size() * 4).array();
            idx2 = 0;

            for (idx = 0; idx < triangles.size(); idx++) {
                triPoints[idx2] = triangles.get(idx).v0;
                idx2 += 1;
                triPoints[idx2] = triangles.get(idx).v1;
                idx2 += 1;
                triPoints[idx2] = triangles.get(idx).v2;
                idx2 += 1;
                triPoints[idx2] = triangles.get(idx).occluded;
                idx2 += 1;
                triPoints[idx2] = triangles.get(idx).side0;
                idx2 += 1;
                triPoints[idx2] = triangles.get(idx).side1;
                idx2 += 1;
                triPoints[idx2] = triangles.get(idx).side2;
                idx2 += 1;
            }

            idx = execute(colorBuffer, depthBuffer, vertPoints, pointsNum, triPoints, triangles.size());

            if (idx == 1) {
                return true;
            } else {
                return false;
            }
        }

        // True when at least one clipTriangles call was made, even if every pixel then failed the
        // depth test.
        if (numRendered > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the top three rows of the row-major 4x4 matrix as a linear part plus the translation
     * in values 3, 7 and 11. The bottom row is ignored, and value is carried through unchanged.
     */
    Point4 transformPoint(Matrix4 M, Point4 P) {
        double outX = M.values[0] * P.x + M.values[1] * P.y + M.values[2] * P.z + M.values[3];
        double outY = M.values[4] * P.x + M.values[5] * P.y + M.values[6] * P.z + M.values[7];
        double outZ = M.values[8] * P.x + M.values[9] * P.y + M.values[10] * P.z + M.values[11];

        return new Point4(outX, outY, outZ, P.value);
    }

    /**
     * Maps a point to angular screen coordinates instead of dividing by depth. x comes from the
     * azimuth atan2(x, z) in degrees, scaled so fovDegrees spans the width with azimuth 0 at the
     * centre; fovDegrees 90, width 800 and azimuth 45 give 45 / 90 * 800 + 400 = 800. y comes from
     * the elevation above the horizontal; with yOffset 10, yScale 20 and height 400, an elevation
     * of -10 gives 20 / 20 * 400 = 400. Depth is the straight-line distance, except that in modes
     * other than 0 a point with z < 0 keeps its negative z.
     */
    ProjectedVertex projectVertex(Point4 pV) {
        ProjectedVertex pProjected = new ProjectedVertex(0,0,0,0,0);
        Point4 pointP;
        pointP = transformPoint(transformMatrix, pV);
        double h = Math.hypot(pointP.x, pointP.z);
        pProjected.x = (Math.atan2(pointP.x, pointP.z) * 180 / Math.PI) / fovDegrees * viewport.width() + viewport.width() / 2.0 + viewport.left;
        pProjected.y = ((yOffset - ((Math.atan2(pointP.y, h) * 180) / Math.PI)) / yScale) * viewport.height() + viewport.top;
        if (pointP.z < 0 && mode != 0) {
            pProjected.depth = pointP.z;
        } else {
            pProjected.depth = Math.hypot(h, pointP.y);
        }
        pProjected.w = 1.0;
        pProjected.value = pV.value;

        return pProjected;
    }

    /**
     * Frees only the depth buffer, so allocBuffers must run again before rendering.
     */
    void reset() {
        releaseBuffers();
    }

    void setup() {
    }

    /**
     * Builds transformMatrix and the projection terms from an eye position relative to the origin.
     * eyeIn is modified in place: its x is negated before the matrices are built. Returns false
     * when the eye is at the origin, leaving transformMatrix as it was. viewport must already be
     * set, because its width feeds focalLength.
     */
    boolean lookAt(Vector3 eyeIn, double rollAngle, double horizontalAngle, double nearPlaneClip, double farPlaneClip, boolean usePerspective,
            double yScaleFactor, double yOffsetFactor, double horizonLevel) {

        Vector3 modelCenter = new Vector3(0.0, 0.0, 0.0);
        Vector3 p = new Vector3(0.0, 0.0, 0.0);

        double radius;
        double eyeDistance;

        viewDirection.x = eyeIn.x - modelCenter.x;
        viewDirection.y = eyeIn.y - modelCenter.y;
        viewDirection.z = eyeIn.z - modelCenter.z;

        viewDirection.normalize();

        eyeIn.x *= -1;

        perspective = usePerspective;

        // orthographic views always use 0.5; perspective views clamp the near plane to at least 0.1
        double epsNear = 0.1;
        if (!perspective) {
            epsNear = 0.5;
        } else if (!(nearPlaneClip < 0.1)) {
            epsNear = nearPlaneClip;
        }

        // Uses eyeIn after the x negation, so the vector passed to normalize() is the original x,
        // minus y, and z.
        lightDirection.x = modelCenter.x - eyeIn.x;
        lightDirection.y = modelCenter.y - eyeIn.y;
        lightDirection.z = eyeIn.z - modelCenter.z;

        lightDirection.normalize();

        reflectDirection = lightDirection.negate();

        nearPlane = epsNear;
        farPlane = farPlaneClip;
        fovDegrees = horizontalAngle;
        horizon = horizonLevel;
        yScale = yScaleFactor;
        yOffset = yOffsetFactor;

        rotationScratch.reset();

        radius = Math.sqrt(eyeIn.z * eyeIn.z + eyeIn.x * eyeIn.x);

        if (radius != 0) {

            rotationScratch.values[0] = -eyeIn.z / radius;
            rotationScratch.values[2] = eyeIn.x / radius;

            rotationScratch.values[8] = -eyeIn.x / radius;
            rotationScratch.values[10] = -eyeIn.z / radius;
        }

        // modelMatrix translates by minus the x-negated eye, moving the eye to the origin.
        modelMatrix.reset();

        modelMatrix.values[3] = -eyeIn.x;
        modelMatrix.values[7] = -eyeIn.y;
        modelMatrix.values[11] = -eyeIn.z;

        p.x = -eyeIn.x;
        p.y = -eyeIn.y;
        p.z = -eyeIn.z;

        // radius is the eye's distance from the vertical axis and eyeDistance its full distance.
        // alignMatrix turns about the y axis by the eye's heading, and pitchMatrix turns about the
        // x axis by its elevation. An eye straight above or below the origin, with radius 0,
        // leaves alignMatrix as the identity.
        radius = Math.sqrt(p.x * p.x + p.z * p.z);
        eyeDistance = Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);

        alignMatrix.reset();

        if (radius != 0) {

            alignMatrix.values[0] = p.z / radius;
            alignMatrix.values[2] = p.x / radius;

            alignMatrix.values[8] = -p.x / radius;
            alignMatrix.values[10] = p.z / radius;
        }

        pitchMatrix.reset();

        if (eyeDistance != 0) {

            pitchMatrix.values[5] = radius / eyeDistance;

            pitchMatrix.values[6] = -p.y / eyeDistance;
            pitchMatrix.values[9] = p.y / eyeDistance;

            pitchMatrix.values[10] = radius / eyeDistance;

            double rollAngleRadians = rollAngle * Math.PI / 180.0;

            rotateMatrix.reset();
            if (rotationEnabled) {
                rotateMatrix.values[0] = Math.cos(rollAngleRadians);
                rotateMatrix.values[1] = -Math.sin(rollAngleRadians);
                rotateMatrix.values[4] = Math.sin(rollAngleRadians);
                rotateMatrix.values[5] = Math.cos(rollAngleRadians);
            }

            // viewMatrix negates z and shifts it by eyeDistance.
            viewMatrix.reset();
            viewMatrix.values[10] = -1.0;
            viewMatrix.values[11] = eyeDistance;

            viewWidth = viewport.width();

            // focalLength is the pixel distance at which half the viewport width subtends half of
            // fovDegrees; for fovDegrees 90 and width 800, tan 45° = 1 gives 400. depthB and
            // depthC copy projectionMatrix entries 10 and 11, and depthA is computed from the same
            // near, far and focal values.
            halfTan = Math.tan((0.5 * fovDegrees * Math.PI) / 180.0);
            focalLength = (0.5 * viewWidth) / halfTan;

            projectionMatrix.reset();

            depthA = (focalLength * farPlane - farPlane * nearPlane) / (focalLength * (farPlane - nearPlane));
            projectionMatrix.values[10] = farPlane / (focalLength * (farPlane - nearPlane));
            projectionMatrix.values[11] = (-farPlane * nearPlane) / (focalLength * (farPlane - nearPlane));
            projectionMatrix.values[14] = 1.0 / focalLength;
            projectionMatrix.values[15] = 0.0;

            depthB = projectionMatrix.values[10];
            depthC = projectionMatrix.values[11];

            // screenMatrix flips y and offsets by half the viewport size. transformMatrix is
            // composed with viewMatrix leftmost and modelMatrix rightmost, and finalMatrix places
            // the screen and projection matrices in front of it.
            flipMatrix.reset();
            flipMatrix.values[5] = -1.0;

            viewportMatrix.reset();
            viewportMatrix.values[3] = viewport.width() / 2.0;
            viewportMatrix.values[7] = viewport.height() / 2.0;

            screenMatrix = multiply(viewportMatrix, flipMatrix);

            transformMatrix = multiply(viewMatrix, rotateMatrix);
            transformMatrix = multiply(transformMatrix, pitchMatrix);
            transformMatrix = multiply(transformMatrix, alignMatrix);
            transformMatrix = multiply(transformMatrix, modelMatrix);
            scratchMatrix = multiply(screenMatrix, projectionMatrix);
            finalMatrix = multiply(scratchMatrix, transformMatrix);

            // With rotationEnabled, transformMatrix is rebuilt without pitchMatrix, so no pitch
            // is applied and projectVertex measures elevation from the horizontal plane. depthB
            // and depthC become 1 and 0, and orthographic views also recompute the projection
            // terms with a near plane of 0.
            if (rotationEnabled) {

                if (!perspective) {
                    epsNear = 0;
                    depthA = (focalLength * farPlane - farPlane * epsNear) / (focalLength * (farPlane - epsNear));
                    projectionMatrix.values[10] = farPlane / (focalLength * (farPlane - epsNear));
                    projectionMatrix.values[11] = (-farPlane * epsNear) / (focalLength * (farPlane - epsNear));
                }

                transformMatrix = multiply(viewMatrix, rotateMatrix);
                transformMatrix = multiply(transformMatrix, alignMatrix);
                transformMatrix = multiply(transformMatrix, modelMatrix);
                scratchMatrix = multiply(screenMatrix, projectionMatrix);
                finalMatrix = multiply(scratchMatrix, transformMatrix);

                depthB = 1.0;
                depthC = 0.0;

            }

            return true;
        }

        return false;
    }

    /**
     * Hands the buffers, viewport edges, view angles, maxDepth, mode and a copy of
     * transformMatrix's 16 values to createJNI, so it must follow setViewport, allocBuffers and
     * lookAt. A return of 0 moves this instance to its Java code, and once nativeReady is false
     * this method does nothing.
     */
    void syncNative() {

        if (nativeReady) {
            double[] matData = DoubleBuffer.allocate(16).array();

            for (int idx = 0; idx < 16; idx++) {
                matData[idx] = transformMatrix.values[idx];
            }
            int ret = createJNI(colorBuffer, depthBuffer, viewport.left, viewport.top, viewport.right, viewport.bottom, fovDegrees, yOffset, yScale, maxDepth, matData, mode);

            if (ret == 0) {
                nativeReady = false;
            }
        }
    }
}
