/*
 * Native side of PixelImage: blends the base map A with the colour layer B (and the palette
 * tile C) and leaves the result in A. All buffers hold 4 bytes a pixel.
 * Per pixel:
 * - A's colour goes through lookupArray (the brightness table); cont is the background colour
 *   of MapPropertiesDialog (0 own colour, 1 grey, 2 palette), and 1 turns A grey;
 *   a transparent A pixel is white paper and takes none of these;
 * - B multiplies it, weighted by B's alpha times alpha/255 (alpha = 255 - transparency);
 *   color is the map colour (0 own, 1 white, 2 red, 3 blue, 4 black, 5 green): from 1 on, B's
 *   dark parts take that colour; with bit 0 of blend set, B's grey level multiplies instead;
 * - C, when given, is laid over by its own alpha: multiplied when hSet is 1, painted otherwise.
 * A pixel that no layer covers stays transparent.
 */
#include "xem.h"

static int clamp255(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

static int grey(const int *c) { return (c[0] * 77 + c[1] * 151 + c[2] * 28) >> 8; }

static void blend(jbyte *bufA, jbyte *bufB, jbyte *bufC, long npix, jint alpha, jint color, jint cont, jint hSet, jint flags,
                  const jint *lut, int lutLen)
{
    unsigned char *pa = (unsigned char *) bufA, *pb = (unsigned char *) bufB, *pc = (unsigned char *) bufC;
    int ia = xem_alpha_index(pa, npix), ib = xem_alpha_index(pb, npix), ic = pc ? xem_alpha_index(pc, npix) : 3;
    static const int tints[6][3] = {{0, 0, 0}, {255, 255, 255}, {255, 0, 0}, {0, 0, 255}, {0, 0, 0}, {0, 160, 0}};
    int opacity = clamp255(alpha), tint = color >= 1 && color <= 5 ? color : 0;

    for (long i = 0; i < npix; i++) {
        unsigned char *a = pa + i * 4, *b = pb + i * 4, *cp = pc ? pc + i * 4 : NULL;
        const unsigned char *ca = a + (ia == 0), *cb = b + (ib == 0);
        int out[3], bc[3];
        int wb = b[ib] * opacity / 255;
        int wc = cp ? cp[ic] : 0;

        if (a[ia] == 0) {
            out[0] = out[1] = out[2] = 255;
        } else {
            for (int k = 0; k < 3; k++) {
                int v = ca[k];
                if (lut != NULL && v < lutLen) v = clamp255(lut[v]);
                out[k] = v;
            }
            if (cont == 1) out[0] = out[1] = out[2] = grey(out);
        }
        for (int k = 0; k < 3; k++) bc[k] = cb[k];
        if (flags & 1) bc[0] = bc[1] = bc[2] = grey(bc);
        if (tint) {
            int g = grey(bc);
            for (int k = 0; k < 3; k++) bc[k] = 255 - (255 - g) * (255 - tints[tint][k]) / 255;
        }
        for (int k = 0; k < 3; k++) out[k] += (out[k] * bc[k] / 255 - out[k]) * wb / 255;
        if (cp != NULL) {
            const unsigned char *cc = cp + (ic == 0);
            for (int k = 0; k < 3; k++) {
                int target = hSet == 1 ? out[k] * cc[k] / 255 : cc[k];
                out[k] += (target - out[k]) * wc / 255;
            }
        }

        int covered = a[ia] != 0 || wb != 0 || wc != 0;
        unsigned char *o = a + (ia == 0);
        for (int k = 0; k < 3; k++) o[k] = (unsigned char) (covered ? clamp255(out[k]) : 0);
        a[ia] = (unsigned char) (covered ? 255 : 0);
    }
}

static void run(JNIEnv *env, jbyteArray A, jbyteArray B, jbyteArray C, jint width, jint height, jint bppA, jint bppB,
                jint alpha, jint color, jint cont, jint hSet, jint flags, jintArray lookup)
{
    if (A == NULL || B == NULL || bppA != 4 || bppB != 4 || width <= 0 || height <= 0) return;
    long npix = (long) width * height;
    if ((*env)->GetArrayLength(env, A) / 4 < npix || (*env)->GetArrayLength(env, B) / 4 < npix) return;
    if (C != NULL && (*env)->GetArrayLength(env, C) / 4 < npix) return;

    jbyte *a = (*env)->GetByteArrayElements(env, A, NULL);
    jbyte *b = (*env)->GetByteArrayElements(env, B, NULL);
    jbyte *c = C != NULL ? (*env)->GetByteArrayElements(env, C, NULL) : NULL;
    jint *lut = lookup != NULL ? (*env)->GetIntArrayElements(env, lookup, NULL) : NULL;
    int lutLen = lut != NULL ? (*env)->GetArrayLength(env, lookup) : 0;
    if (a != NULL && b != NULL && (C == NULL || c != NULL)) {
        blend(a, b, c, npix, alpha, color, cont, hSet, flags, lut, lutLen);
    }
    if (lut != NULL) (*env)->ReleaseIntArrayElements(env, lookup, lut, JNI_ABORT);
    if (c != NULL) (*env)->ReleaseByteArrayElements(env, C, c, JNI_ABORT);
    if (b != NULL) (*env)->ReleaseByteArrayElements(env, B, b, JNI_ABORT);
    if (a != NULL) (*env)->ReleaseByteArrayElements(env, A, a, 0);
}

JNIEXPORT void JNICALL Java_com_cyratix_superdem_PixelImage_pixelprocessmultiply(JNIEnv *env, jobject self, jbyteArray A, jbyteArray B,
        jint width, jint height, jint bppA, jint bppB, jint alpha, jint color, jint cont, jint hSet, jint blendFlags, jintArray lookup)
{
    run(env, A, B, NULL, width, height, bppA, bppB, alpha, color, cont, hSet, blendFlags, lookup);
}

JNIEXPORT void JNICALL Java_com_cyratix_superdem_PixelImage_pixelprocesstriplemultiply(JNIEnv *env, jobject self, jbyteArray A, jbyteArray B,
        jbyteArray C, jint width, jint height, jint bppA, jint bppB, jint alpha, jint color, jint cont, jint hSet, jint blendFlags, jintArray lookup)
{
    run(env, A, B, C, width, height, bppA, bppB, alpha, color, cont, hSet, blendFlags, lookup);
}
