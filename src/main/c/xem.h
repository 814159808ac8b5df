/*
 * Shared helpers of the native library xem-lib.
 */
#ifndef XEM_H
#define XEM_H

#include <jni.h>

/* No-data value of DEMMap and LakeDepth tiles; their samples are hundredths of a metre. */
#define XEM_NODATA (-999900)

/*
 * Pixels reach native code through Bitmap.copyPixelsToBuffer of an ARGB_8888 bitmap. Android
 * lays each pixel out as the bytes R, G, B, A; Robolectric's legacy bitmap (the host of the Maven
 * build) writes A, R, G, B. The alpha byte, 255 in opaque pixels, tells the two apart: this
 * returns 0 when byte 0 is 255 in more pixels than byte 3, else 3.
 */
static inline int xem_alpha_index(const unsigned char *p, long npix)
{
    long first = 0, last = 0;
    for (long i = 0; i < npix; i++) {
        first += p[i * 4] == 255;
        last += p[i * 4 + 3] == 255;
    }
    return first > last ? 0 : 3;
}

#endif
