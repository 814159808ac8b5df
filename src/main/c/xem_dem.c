/*
 * Elevation tile converters of DEMMap and LakeDepth. Each fills dst with up to dstLength
 * samples, row-major 256 per row, in hundredths of a metre; XEM_NODATA marks no data.
 * The PNG and Terrarium converters get the pixels the Java side already decoded
 * (Bitmap.copyPixelsToBuffer, 4 bytes a pixel); the text converter gets the file bytes.
 */
#include "xem.h"

/* Decodes the public "PNG elevation tile" format: x = R*65536 + G*256 + B counts 0.01 m,
 * values above 2^23 are negative (x - 2^24) and 2^23 itself is no data. With terrarium set,
 * decodes Terrarium instead. A fully transparent pixel is no data in both. */
static void png_tile(JNIEnv *env, jbyteArray src, jint length, jintArray dst, jint dstLength, int terrarium)
{
    if (src == NULL || dst == NULL) return;
    long n = dstLength, len = length;
    if (n > (*env)->GetArrayLength(env, dst)) n = (*env)->GetArrayLength(env, dst);
    if (len > (*env)->GetArrayLength(env, src)) len = (*env)->GetArrayLength(env, src);
    long npix = len < 0 ? 0 : len / 4;
    if (npix > n) npix = n;

    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    jint *out = (*env)->GetIntArrayElements(env, dst, NULL);
    if (in == NULL || out == NULL) {
        if (in != NULL) (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
        if (out != NULL) (*env)->ReleaseIntArrayElements(env, dst, out, JNI_ABORT);
        return;
    }
    const unsigned char *p = (const unsigned char *) in;
    int a = xem_alpha_index(p, npix);
    int c = a == 0 ? 1 : 0;  /* index of R */

    for (long i = 0; i < n; i++) {
        const unsigned char *px = p + i * 4;
        if (i >= npix || px[a] == 0) {
            out[i] = XEM_NODATA;
        } else if (terrarium) {
            /* Terrarium: R*256 + G + B/256 - 32768 m, rounded to 0.01 m */
            out[i] = (px[c] * 256 + px[c + 1] - 32768) * 100 + ((px[c + 2] * 100 + 128) >> 8);
        } else {
            int x = (px[c] << 16) | (px[c + 1] << 8) | px[c + 2];
            if (x == (1 << 23)) out[i] = XEM_NODATA;
            else out[i] = x > (1 << 23) ? x - (1 << 24) : x;
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, dst, out, 0);
}

JNIEXPORT void JNICALL Java_com_cyratix_superdem_DEMMap_convpngtodem(JNIEnv *env, jobject self, jbyteArray src, jint length, jintArray dst, jint dstLength)
{
    png_tile(env, src, length, dst, dstLength, 0);
}

JNIEXPORT void JNICALL Java_com_cyratix_superdem_LakeDepth_convpngtodem(JNIEnv *env, jobject self, jbyteArray src, jint length, jintArray dst, jint dstLength)
{
    png_tile(env, src, length, dst, dstLength, 0);
}

JNIEXPORT void JNICALL Java_com_cyratix_superdem_DEMMap_convterrariumtodem(JNIEnv *env, jobject self, jbyteArray src, jint length, jintArray dst, jint dstLength)
{
    png_tile(env, src, length, dst, dstLength, 1);
}

/* Parses metres with up to two decimals ("123.45", "-0.5") into hundredths, rounding the rest.
 * Returns 0 for anything else, such as the no-data mark "e". */
static int parse_cm(const char *s, const char *e, int *out)
{
    while (s < e && (*s == ' ' || *s == '\t' || *s == '\r')) s++;
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r')) e--;
    int neg = 0;
    if (s < e && (*s == '-' || *s == '+')) neg = *s++ == '-';
    long v = 0;
    int digits = 0, decimals = -1, round = 0;
    for (; s < e; s++) {
        if (*s == '.' && decimals < 0) {
            decimals = 0;
        } else if (*s >= '0' && *s <= '9') {
            digits++;
            if (decimals < 0 || decimals < 2) {
                v = v * 10 + (*s - '0');
                if (decimals >= 0) decimals++;
                if (v > 100000000L) return 0;
            } else if (decimals++ == 2) {
                round = *s >= '5';
            }
        } else {
            return 0;
        }
    }
    if (digits == 0) return 0;
    for (int d = decimals < 0 ? 0 : decimals; d < 2; d++) v *= 10;
    v += round;
    *out = (int) (neg ? -v : v);
    return 1;
}

/* Decodes the comma-separated text tile: lines of comma-separated metres, "e" for no data. */
JNIEXPORT void JNICALL Java_com_cyratix_superdem_DEMMap_convtxttodem(JNIEnv *env, jobject self, jbyteArray src, jint length, jintArray dst, jint dstLength)
{
    if (src == NULL || dst == NULL) return;
    long n = dstLength, len = length;
    if (n > (*env)->GetArrayLength(env, dst)) n = (*env)->GetArrayLength(env, dst);
    if (len > (*env)->GetArrayLength(env, src)) len = (*env)->GetArrayLength(env, src);
    if (len < 0) len = 0;

    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    jint *out = (*env)->GetIntArrayElements(env, dst, NULL);
    if (in == NULL || out == NULL) {
        if (in != NULL) (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
        if (out != NULL) (*env)->ReleaseIntArrayElements(env, dst, out, JNI_ABORT);
        return;
    }
    for (long i = 0; i < n; i++) out[i] = XEM_NODATA;

    const char *p = (const char *) in, *end = p + len, *field = p;
    long row = 0, col = 0;
    for (const char *q = p; q <= end; q++) {
        if (q < end && *q != ',' && *q != '\n') continue;
        int v;
        long idx = row * 256 + col;
        if (col < 256 && idx < n && parse_cm(field, q, &v)) out[idx] = v;
        field = q + 1;
        if (q < end && *q == '\n') {
            row++;
            col = 0;
        } else {
            col++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, dst, out, 0);
}
