/*
 * Native side of G3dExe, the panorama's software renderer. It does what G3dExe's Java paths do:
 * createJNI keeps the viewport, projection settings and transformMatrix; execute projects the
 * points, culls the triangles and scan-converts each as a fan into the depth buffer (smaller is
 * nearer, Integer.MAX_VALUE is empty, the top bit marks triangles whose corners all carry the
 * -999900 marker); drawsketch turns the depth buffer into RGBA colours.
 * Integer steps follow Java's int arithmetic (wrapping, truncating division).
 */
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include "xem.h"

typedef struct { double x, y, depth, value; } Vert;

/* Set by createJNI; the app has one renderer. */
static struct {
    int ready, mode;
    float left, top, width, height;
    double fov, yOffset, yScale, maxDepth;
    double m[16];
} g;

/* Java's (int) cast of a double */
static int32_t d2i(double d)
{
    if (d != d) return 0;
    if (d >= 2147483647.0) return INT32_MAX;
    if (d <= -2147483648.0) return INT32_MIN;
    return (int32_t) d;
}

static int32_t wrap(int64_t v) { return (int32_t) (uint32_t) (uint64_t) v; }
static int32_t mul(int32_t a, int32_t b) { return wrap((int64_t) a * b); }
static int32_t add(int32_t a, int32_t b) { return wrap((int64_t) a + b); }
static int32_t sub(int32_t a, int32_t b) { return wrap((int64_t) a - b); }
static int32_t divi(int32_t a, int32_t b) { return b == 0 ? 0 : b == -1 ? wrap(-(int64_t) a) : a / b; }

JNIEXPORT jint JNICALL Java_com_cyratix_superdem_G3dExe_createJNI(JNIEnv *env, jobject self, jbyteArray colorBuffer, jintArray depthBuffer,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jdouble fov, jdouble yOffset, jdouble yScale, jdouble maxDepth, jdoubleArray matrix, jint mode)
{
    g.ready = 0;
    float w = x2 - x1, h = y2 - y1;
    int64_t pixels = (int64_t) d2i(w) * d2i(h);
    if (colorBuffer == NULL || depthBuffer == NULL || matrix == NULL || pixels <= 0
        || (*env)->GetArrayLength(env, depthBuffer) < pixels || (*env)->GetArrayLength(env, colorBuffer) < pixels * 4
        || (*env)->GetArrayLength(env, matrix) < 16) {
        return 0;
    }
    (*env)->GetDoubleArrayRegion(env, matrix, 0, 16, g.m);
    g.left = x1;
    g.top = y1;
    g.width = w;
    g.height = h;
    g.fov = fov;
    g.yOffset = yOffset;
    g.yScale = yScale;
    g.maxDepth = maxDepth;
    g.mode = mode;
    g.ready = 1;
    return 1;
}

/* G3dExe.projectVertex: azimuth to x, elevation angle to y, distance (or negative z) to depth */
static void project(const double *p, Vert *v)
{
    const double *m = g.m;
    double px = m[0] * p[0] + m[1] * p[1] + m[2] * p[2] + m[3];
    double py = m[4] * p[0] + m[5] * p[1] + m[6] * p[2] + m[7];
    double pz = m[8] * p[0] + m[9] * p[1] + m[10] * p[2] + m[11];
    double h = hypot(px, pz);
    v->x = (atan2(px, pz) * 180 / 3.141592653589793) / g.fov * g.width + g.width / 2.0 + g.left;
    v->y = ((g.yOffset - ((atan2(py, h) * 180) / 3.141592653589793)) / g.yScale) * g.height + g.top;
    v->depth = (pz < 0 && g.mode != 0) ? pz : hypot(h, py);
    v->value = p[3];
}

/* G3dExe.clipTriangles: draws the polygon v[0..n) as the fan (0, n-2, n-1), (0, n-3, n-2), ... */
static void fan(const Vert *v, int n, jint *depth, int64_t depthLen)
{
    int vw = d2i(g.width);
    int rowEnd = d2i(g.top + g.height);
    for (; n >= 3; n--) {
        const Vert *t[3] = { &v[0], &v[n - 2], &v[n - 1] };
        int32_t cx[3], cy[3], cz[3];
        for (int i = 0; i < 3; i++) {
            cx[i] = d2i(t[i]->x);
            cy[i] = d2i(t[i]->y);
            cz[i] = d2i(t[i]->depth);
        }
        int flat = t[0]->value <= -999900 && t[1]->value <= -999900 && t[2]->value <= -999900;

        int top = 0;
        int32_t row1 = cy[0];
        for (int i = 0; i < 3; i++) {
            if (cy[top] > cy[i]) top = i;
            if (row1 < cy[i]) row1 = cy[i];
        }
        int nx = top == 2 ? 0 : top + 1;
        int pv = top == 0 ? 2 : top - 1;

        int32_t xA = cx[top], xB = cx[top], zA = cz[top], zB = cz[top];
        int32_t k1 = 0, k2 = 0, aKx = 0, aKz = 0, bKx = 0, bKz = 0, counterA = 0, counterB = 0;
        int hasA = 1, hasB = 1;
        if (cy[nx] == cy[top]) {
            xA = cx[nx];
            zA = cz[nx];
            aKz = 1;
            hasA = 0;
        } else {
            k1 = sub(cx[nx], cx[top]);
            aKx = sub(cz[nx], cz[top]);
            aKz = sub(cy[nx], cy[top]);
        }
        if (cy[pv] == cy[top]) {
            xB = cx[pv];
            zB = cz[pv];
            bKz = 1;
            hasB = 0;
        } else {
            k2 = sub(cx[pv], cx[top]);
            bKx = sub(cz[pv], cz[top]);
            bKz = sub(cy[pv], cy[top]);
        }

        for (int64_t row = cy[top]; row <= row1; row++) {
            int32_t tempX1 = add(xA, divi(mul(counterA, k1), aKz));
            int32_t tempZ1 = add(zA, divi(mul(counterA, aKx), aKz));
            int32_t tempX2 = add(xB, divi(mul(counterB, k2), bKz));
            int32_t tempZ2 = add(zB, divi(mul(counterB, bKx), bKz));

            if (row >= d2i(g.top) && row < rowEnd) {
                int32_t x1, x2, z1, aGrad, bGrad;
                if (tempX1 < tempX2) {
                    x1 = tempX1;
                    x2 = tempX2;
                    z1 = tempZ1;
                    aGrad = sub(x2, x1);
                    bGrad = sub(tempZ2, z1);
                } else {
                    x1 = tempX2;
                    x2 = sub(tempX1, 1);
                    z1 = tempZ2;
                    if (tempX1 == tempX2) {
                        aGrad = 1;
                        bGrad = 0;
                    } else {
                        aGrad = sub(tempX1, x1);
                        bGrad = sub(tempZ1, z1);
                    }
                }
                int32_t spanStep = 0, spanDepth = z1;
                if (x1 < g.left) {
                    spanStep = sub(d2i(g.left), x1);
                    spanDepth = add(z1, divi(mul(bGrad, spanStep), aGrad));
                    x1 = d2i(g.left);
                }
                if (x2 >= g.left + g.width) x2 = d2i(g.left + g.width) - 1;

                int64_t idx = (int64_t) mul(vw, (int32_t) row) + x1;
                for (; x1 <= x2; x1++, idx++, spanStep++) {
                    if (spanDepth < 0 || idx < 0 || idx >= depthLen) continue;
                    if ((int64_t) ((uint32_t) depth[idx] & 0x7FFFFFFFu) >= spanDepth) {
                        spanDepth = add(z1, divi(mul(bGrad, spanStep), aGrad));
                        if (spanDepth < 0) spanDepth = 0;
                        depth[idx] = (jint) ((uint32_t) spanDepth | (flat ? 0x80000000u : 0));
                    }
                }
            }

            /* At the end of an edge, that side continues to the third corner. */
            if (row == cy[nx]) {
                if (cy[nx] != cy[pv]) {
                    hasA = 1;
                    k1 = sub(cx[pv], cx[nx]);
                    aKx = sub(cz[pv], cz[nx]);
                    aKz = sub(cy[pv], cy[nx]);
                    xA = cx[nx];
                    zA = cz[nx];
                    counterA = 0;
                } else {
                    hasA = 0;
                }
            } else if (row == cy[pv]) {
                if (cy[nx] != cy[pv]) {
                    hasB = 1;
                    k2 = sub(cx[nx], cx[pv]);
                    bKx = sub(cz[nx], cz[pv]);
                    bKz = sub(cy[nx], cy[pv]);
                    xB = cx[pv];
                    zB = cz[pv];
                    counterB = 0;
                } else {
                    hasB = 0;
                }
            }
            if (hasA) counterA++;
            if (hasB) counterB++;
        }
    }
}

/* Copies vertex i into the polygon; a corner of -1 takes the given vertex pinned to the bottom edge. */
static int put(Vert *poly, unsigned char *labels, int *len, const Vert *verts, int nverts, int i, int label, int pin)
{
    if (i < 0 || i >= nverts) return 0;
    poly[*len] = verts[i];
    if (pin) poly[*len].y = g.top + g.height;
    labels[*len] = (unsigned char) (label & 255);
    (*len)++;
    return 1;
}

/*
 * vertArray holds 4 doubles per point (x, y, z, value), triArray 7 ints per triangle (v0, v1,
 * v2, type, label0, label1, label2). Returns 1 when at least one polygon was drawn.
 */
JNIEXPORT jint JNICALL Java_com_cyratix_superdem_G3dExe_execute(JNIEnv *env, jobject self, jbyteArray pRGBA, jintArray depthBuffer,
        jdoubleArray vertArray, jint vertnum, jintArray triArray, jint trinum)
{
    if (!g.ready || pRGBA == NULL || depthBuffer == NULL || vertArray == NULL || triArray == NULL) return 0;
    if (vertnum > (*env)->GetArrayLength(env, vertArray) / 4) vertnum = (*env)->GetArrayLength(env, vertArray) / 4;
    if (trinum > (*env)->GetArrayLength(env, triArray) / 7) trinum = (*env)->GetArrayLength(env, triArray) / 7;
    if (vertnum <= 0) return 0;

    Vert *verts = malloc(sizeof(Vert) * (size_t) vertnum);
    if (verts == NULL) return 0;
    jdouble *pts = (*env)->GetDoubleArrayElements(env, vertArray, NULL);
    if (pts == NULL) {
        free(verts);
        return 0;
    }
    int near = 0;
    for (int i = 0; i < vertnum; i++) {
        project(pts + (size_t) i * 4, &verts[i]);
        if (verts[i].depth <= g.maxDepth) near = 1;
    }
    (*env)->ReleaseDoubleArrayElements(env, vertArray, pts, JNI_ABORT);
    if (!near) {
        free(verts);
        return 0;
    }

    jint *tri = (*env)->GetIntArrayElements(env, triArray, NULL);
    jint *depth = (*env)->GetIntArrayElements(env, depthBuffer, NULL);
    if (tri == NULL || depth == NULL) {
        if (tri != NULL) (*env)->ReleaseIntArrayElements(env, triArray, tri, JNI_ABORT);
        if (depth != NULL) (*env)->ReleaseIntArrayElements(env, depthBuffer, depth, JNI_ABORT);
        free(verts);
        return 0;
    }
    int64_t depthLen = (*env)->GetArrayLength(env, depthBuffer);
    int rendered = 0;
    float right = g.left + g.width;

    for (int k = 0; k < trinum; k++) {
        const jint *t = tri + (size_t) k * 7;
        int v0 = t[0], v1 = t[1], v2 = t[2], type = t[3];
        int visible = 1;
        if (v0 != -1 && v1 != -1 && v2 != -1) {
            if (v0 < 0 || v1 < 0 || v2 < 0 || v0 >= vertnum || v1 >= vertnum || v2 >= vertnum) continue;
            const Vert *a = &verts[v0], *b = &verts[v1], *c = &verts[v2];
            visible = !((b->x - a->x) * (c->y - a->y) - (b->y - a->y) * (c->x - a->x) < 0);
        }
        /* mode 0 culls back-facing type-0 triangles only, other modes every back-facing one */
        if (!visible && (g.mode != 0 || type == 0)) continue;

        Vert poly[6], copy[6];
        unsigned char labels[6];
        int len = 0, ok = 1;
        if (v0 != -1) ok &= put(poly, labels, &len, verts, vertnum, v0, t[4], 0);
        else ok &= put(poly, labels, &len, verts, vertnum, v2, t[6], 1) & put(poly, labels, &len, verts, vertnum, v1, t[5], 1);
        if (!ok) continue;
        if (v1 != -1) ok &= put(poly, labels, &len, verts, vertnum, v1, t[5], 0);
        else ok &= put(poly, labels, &len, verts, vertnum, v0, t[4], 1) & put(poly, labels, &len, verts, vertnum, v1, t[5], 1);
        if (!ok) continue;
        if (v2 != -1) ok &= put(poly, labels, &len, verts, vertnum, v2, t[6], 0);
        else ok &= put(poly, labels, &len, verts, vertnum, v1, t[5], 1) & put(poly, labels, &len, verts, vertnum, v0, t[4], 1);
        if (!ok) continue;

        int far = 1, behind = 1;
        for (int i = 0; i < len; i++) {
            if (poly[i].depth < g.maxDepth) far = 0;
            if (poly[i].depth >= 0) behind = 0;
        }
        if (far || (g.mode == 1 && behind)) continue;

        if (g.fov == 360 && type == 1) {
            /* drawn twice: label-1 corners moved one width left, then label-2 corners one width right */
            for (int i = 0; i < len; i++) {
                copy[i] = poly[i];
                if (labels[i] == 1) copy[i].x = -(right - poly[i].x);
            }
            fan(copy, len, depth, depthLen);
            for (int i = 0; i < len; i++) {
                copy[i] = poly[i];
                if (labels[i] == 2) copy[i].x = right + poly[i].x;
            }
            fan(copy, len, depth, depthLen);
            rendered += 2;
        } else if (visible) {
            fan(poly, len, depth, depthLen);
            rendered++;
        }
    }
    (*env)->ReleaseIntArrayElements(env, triArray, tri, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, depthBuffer, depth, 0);
    free(verts);
    return rendered > 0 ? 1 : 0;
}

static void rgba(jbyte *p, int r, int gr, int b)
{
    p[0] = (jbyte) r;
    p[1] = (jbyte) gr;
    p[2] = (jbyte) b;
    p[3] = (jbyte) 255;
}

/* G3dExe.shadeBuffer: outlines where depth jumps, elsewhere a colour blended by depth */
JNIEXPORT void JNICALL Java_com_cyratix_superdem_G3dExe_drawsketch(JNIEnv *env, jobject self, jbyteArray pRGBA, jintArray depthBuffer, jint width, jint height)
{
    if (pRGBA == NULL || depthBuffer == NULL || width < 2 || height < 2) return;
    int64_t n = (int64_t) width * height;
    if ((*env)->GetArrayLength(env, depthBuffer) < n || (*env)->GetArrayLength(env, pRGBA) < n * 4) return;
    jint *depth = (*env)->GetIntArrayElements(env, depthBuffer, NULL);
    jbyte *color = (*env)->GetByteArrayElements(env, pRGBA, NULL);
    if (depth == NULL || color == NULL) {
        if (depth != NULL) (*env)->ReleaseIntArrayElements(env, depthBuffer, depth, JNI_ABORT);
        if (color != NULL) (*env)->ReleaseByteArrayElements(env, pRGBA, color, JNI_ABORT);
        return;
    }
    int div = g.mode == 1 ? 100 : 20;
    for (int64_t ry = 0, i = 0; ry < height; ry++) {
        for (int64_t rx = 0; rx < width; rx++, i++) {
            uint32_t mid = (uint32_t) depth[i];
            /* right, lower and diagonal neighbours, mirrored at the last column and row */
            uint32_t right = (uint32_t) depth[rx != width - 1 ? i + 1 : i - 1];
            uint32_t below = (uint32_t) depth[ry != height - 1 ? i + width : i - width];
            uint32_t diag = (uint32_t) depth[(ry != height - 1 ? i + width : i - width) + (rx != width - 1 ? 1 : -1)];
            int midVal = (int) (mid & 0x7FFFFFFF), rightVal = (int) (right & 0x7FFFFFFF);
            int belowVal = (int) (below & 0x7FFFFFFF), diagVal = (int) (diag & 0x7FFFFFFF);
            int deltaMax = midVal / div;
            if (deltaMax < 10) deltaMax = 10;
            jbyte *p = color + i * 4;
            if (abs(rightVal - midVal) > deltaMax || abs(belowVal - midVal) > deltaMax || abs(diagVal - midVal) > deltaMax) {
                if ((mid >> 31) && (right >> 31) && (below >> 31)) rgba(p, 185, 202, 236);
                else rgba(p, 64, 64, 64);
            } else if (diag >> 31) {
                rgba(p, 185, 202, 236);
            } else if (midVal < 0x7FFFFFFF) {
                if (midVal < 50000) {
                    rgba(p, (midVal * 193 + (50000 - midVal) * 116) / 50000, (midVal * 240 + (50000 - midVal) * 200) / 50000,
                         (midVal * 213 + (50000 - midVal) * 110) / 50000);
                } else if (midVal < 100000) {
                    int d = midVal - 50000;
                    rgba(p, (d * 231 + (50000 - d) * 193) / 50000, (d * 255 + (50000 - d) * 240) / 50000,
                         (d * 250 + (50000 - d) * 213) / 50000);
                } else {
                    rgba(p, 231, 255, 250);
                }
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, depthBuffer, depth, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pRGBA, color, 0);
}
