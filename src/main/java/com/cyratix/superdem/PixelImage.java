/*
 * Blends two or three Android bitmaps pixel by pixel in native code, using a 256-entry tone lookup
 * table and levels taken from SettingsStore or a MapStyle when the object is built. The
 * constructor fixes alphaLevel, colorTint, contrast, tripleBlend and the table. After that,
 * multiplyBitmaps or multiplyTripleBitmaps copies each input's pixels into its own byte buffer
 * through bitmapToBytesA/B/C and passes the arrays and levels to the native routine.
 * createResultBitmap then reads buffer A back into a new bitmap. The buffers and bytesPerPixel are
 * instance state reused across calls, so both multiply methods hold renderLock for their whole
 * run.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class PixelImage {

    MapControl mapControl = null;
    int mode = 0;
    int blendMode = 0;
    /**
     * Bytes per pixel of the bitmap most recently copied by a bitmapToBytes method: 2 for RGB_565,
     * otherwise 4. Each copy overwrites it, and createResultBitmap chooses its output config from
     * it.
     */
    int bytesPerPixel = 4;
    int pixelBufferSize = 8;
    int pixelCount = 0;
    int frameIndex = 0;
    ArrayList<Integer> lookupTable = new ArrayList<Integer>();
    /**
     * Plain int copy of lookupTable handed to native code; rebuildLookupArray must run after every
     * change to the list, as both table builders do at their end.
     */
    int[] lookupArray = null;
    /**
     * A value of 30 or more selects a gamma table, below 30 a slope table; in this code it is only
     * stored and is not among the values passed to native code.
     */
    int brightness = 0;
    /**
     * Set to 255 minus the configured green or mapGamma level, and passed to native code as alpha.
     */
    int alphaLevel = 0;
    int colorTint = 0;
    int contrast = 0;
    int blendFlags = 0;
    boolean tripleBlend = false;
    Paint paint = new Paint();

    // Sync render between different bitmaps; the pixel buffers are shared.
    private final Semaphore renderLock = new Semaphore(1);

    /**
     * One reusable buffer per input slot; each grows only when a larger bitmap arrives and is set
     * to null when allocation or copying fails.
     */
    ByteBuffer pixelBufferA = null;
    ByteBuffer pixelBufferB = null;
    ByteBuffer pixelBufferC = null;

    /**
     * Leaves alphaLevel, colorTint, contrast and brightness at 0.
     */
    public PixelImage(MapControl mapControlRef) {
        mapControl = mapControlRef;
        buildGammaLut(0.5);
    }

    // n selects the settings used:
    // 1: the global settings,
    // >=50: a user's style,
    // otherwise an overlay entry's style, or a default table.
    public PixelImage(MapControl mapControlRef, int n, int blendFlagsRef)
    {
        mapControl = mapControlRef;
        blendFlags = blendFlagsRef;

        tripleBlend = false;

        // These defaults stay in place on the fallback branch, which only builds the gamma 0.5
        // table.
        alphaLevel = 0;
        contrast = 0;
        brightness = 100;

        SettingsStore settings = SettingsStore.getInstance();

        if (n == 1) {
            // Example: fontRate 60 gives a gamma exponent of 0.6; fontRate 20 gives a slope table
            // with b = (50 - 20) / 100 = 0.3.
            if (settings.fontRate >= 30) {
                buildGammaLut(settings.fontRate / 100.0);
            }
            else {
                buildSlopeLut((50 - settings.fontRate) / 100.0);
            }

            brightness = settings.fontRate;

            alphaLevel = 255 - settings.fontGreen;
            colorTint = settings.fontBlue;
            contrast = settings.fontRed;
        }
        else {
            MapInfoStore mapType = mapControl.mapInfoStore;

            // User's style
            if (n >= 50) {

                MapStyle style = mapType.getStyleOrDefault(n);

                brightness = style.bgGamma;

                alphaLevel = 255 - style.mapGamma;
                colorTint = style.mapColor;
                contrast = style.bgColor;

                if (brightness >= 30) {
                    buildGammaLut(brightness / 100.0);
                } else {
                    buildSlopeLut((50 - brightness) / 100.0);
                }

                // Every user style enables tripleBlend. Among overlay entries, only n 3 and 5
                // enable it.
                tripleBlend = true;
            }
            // Overlay entry's style
            else if (mapType.hasOverlay(n)) {
                MapStyle style = mapControl.mapInfoStore.getStyleOrDefault(n);

                brightness = style.bgGamma;

                alphaLevel = 255 - style.mapGamma;
                colorTint = style.mapColor;
                contrast = style.bgColor;

                if (brightness >= 30) {
                    buildGammaLut(brightness / 100.0);
                } else {
                    buildSlopeLut((50 - brightness) / 100.0);
                }

                if (n == 3 ||
                    n == 5) {
                    tripleBlend = true;
                }
            }
            else {
                buildGammaLut(0.5);
            }
        }
    }

    // Linear lookup table: slope (1 - 2b) around the midpoint 127.5,
    // shifted up by 300b, clamped to 0..255.
    void buildSlopeLut(double b) {
        lookupTable.clear();

        double min = 0.1;
        double fw = 255.0;
        // The slope is 1 + a = 1 - 2b, so b = 0.5 flattens the line and b above 0.5 inverts it.
        double a = -b * 2.0;
        double x0 = fw / 2.0;

        for (int i = 0; i < 256; ++i) {
            double x = i;
            int y;

            // Worked example, b = 0.3: a = -0.6, so i = 0 gives (int)(0 + 76.5 + 0.1) + 90 = 166
            // and i = 255 gives (int)(178.6) + 90 = 268, clamped to 255. With b = 0.5 (brightness
            // 0) every entry becomes 127 + 150, clamped to 255.
            y = (int) (x + a * (x - x0) + min) + (int) (300.0 * b);
            if (y > 255) y = 255;
            if (y < 0) y = 0;

            lookupTable.add(y);
        }

        rebuildLookupArray();
    }

    // Gamma lookup table: 255 * (i / 255)^b, clamped to 0..255.
    void buildGammaLut(double b) {
        lookupTable.clear();

        double fw = 255.0;

        for (int i = 0; i < 256; ++i) {
            // Example, b = 0.5: i = 64 gives 255 * sqrt(64 / 255) = 127.7, truncated to 127. For
            // any positive b, i = 0 stays 0; exponents below 1 brighten mid-tones and exponents
            // above 1 darken them.
            int y = (int) (fw * Math.pow(i / fw, b));
            if (y > 255) y = 255;
            if (y < 0) y = 0;

            lookupTable.add(y);
        }

        rebuildLookupArray();
    }

    //
    // Copy a bitmap's pixels into a reusable direct buffer and return its
    // backing array.  Buffers A, B and C are kept apart so that up to three
    // bitmaps can be handed to native code at once:
    //
    //     bitmapToBytesA()
    //     bitmapToBytesB()
    //     bitmapToBytesC()
    //
    // A buffer is reallocated when it is missing or too small.
    //
    public byte[] bitmapToBytesA(Bitmap bitmap)
    {
        // Bytes the bitmap's pixels occupy, which is the least a buffer must hold for
        // copyPixelsToBuffer.
        int nec_bytes = bitmap.getByteCount();

        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            bytesPerPixel = 2;
        } else {
            bytesPerPixel = 4;
        }

        // A reused buffer may be larger than this bitmap, so the returned array can be longer than
        // nec_bytes; the multiply methods pass width and height alongside it.
        if (pixelBufferA == null ||
            pixelBufferA.capacity() < nec_bytes) {
            System.gc();
            try {
                // ByteBuffer.allocate makes a heap buffer, so array() returns its backing array,
                // and writes into that array show up when the buffer is read later.
                pixelBufferA = ByteBuffer.allocate(nec_bytes);
                bitmap.copyPixelsToBuffer(pixelBufferA);
                // Rewind back to position 0, because createResultBitmap reads buffer A with
                // copyPixelsFromBuffer, which starts at the current position.
                pixelBufferA.rewind();
                System.gc();
            } catch(Exception err) {
                pixelBufferA = null;
            } catch(Throwable err) {
                // Drop the buffer, which is too small for this bitmap.
                pixelBufferA = null;
            }
        } else {
            // createResultBitmap's read advances buffer A's position, so clear resets position and
            // limit to the full capacity before the next copy.
            pixelBufferA.clear();
            bitmap.copyPixelsToBuffer(pixelBufferA);
            pixelBufferA.rewind();
        }

        return(pixelBufferA == null ? null : pixelBufferA.array());
    }

    /**
     * Same steps as bitmapToBytesA, for buffer B; it also overwrites bytesPerPixel, so callers
     * read that field right after each call.
     */
    public byte[] bitmapToBytesB(Bitmap bitmap) {
        int nec_bytes = bitmap.getByteCount();

        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            bytesPerPixel = 2;
        } else {
            bytesPerPixel = 4;
        }

        if (pixelBufferB == null ||
            pixelBufferB.capacity() < nec_bytes) {
            System.gc();
            try {
                pixelBufferB = ByteBuffer.allocate(nec_bytes);
                bitmap.copyPixelsToBuffer(pixelBufferB);
                pixelBufferB.rewind();
                System.gc();
            } catch(Exception err) {
                pixelBufferB = null;
            } catch(Throwable err) {
                // Drop the buffer, which is too small for this bitmap.
                pixelBufferB = null;
            }
        } else {
            pixelBufferB.clear();
            bitmap.copyPixelsToBuffer(pixelBufferB);
            pixelBufferB.rewind();
        }

        return(pixelBufferB == null ? null : pixelBufferB.array());
    }

    public byte[] bitmapToBytesC(Bitmap bitmap) {
        int nec_bytes = bitmap.getByteCount();

        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            bytesPerPixel = 2;
        } else {
            bytesPerPixel = 4;
        }

        if (pixelBufferC == null ||
            pixelBufferC.capacity() < nec_bytes) {
            System.gc();
            try {
                pixelBufferC = ByteBuffer.allocate(nec_bytes);
                bitmap.copyPixelsToBuffer(pixelBufferC);
                pixelBufferC.rewind();
                System.gc();
            } catch(Exception err) {
                pixelBufferC = null;
            } catch(Throwable err) {
                // Drop the buffer, which is too small for this bitmap.
                pixelBufferC = null;
            }
        } else {
            pixelBufferC.clear();
            bitmap.copyPixelsToBuffer(pixelBufferC);
            pixelBufferC.rewind();
        }

        return(pixelBufferC == null ? null : pixelBufferC.array());
    }

    /**
     * Reads buffer A, whose backing array is the bytes_A the native call received. bytesPerPixel,
     * as left by the last bitmapToBytes call, picks RGB_565 or ARGB_8888. If copyPixelsFromBuffer
     * throws, for instance on a null buffer or one too small for w * h pixels, the error is
     * swallowed and the bitmap is returned without those pixels.
     */
    public Bitmap createResultBitmap(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                                            (bytesPerPixel == 2) ?
                                            Bitmap.Config.RGB_565 :
                                            Bitmap.Config.ARGB_8888);
        try {
            bitmap.copyPixelsFromBuffer(pixelBufferA);
        } catch(Throwable e) {
            /* ignore */
        }

        return(bitmap);
    }

    // Multiplies two bitmaps of the same size in native code.
    Bitmap multiplyBitmaps(Bitmap bitmapA, Bitmap bitmapB) {
        int widthA = bitmapA.getWidth();
        int heightA = bitmapA.getHeight();
        int widthB = bitmapB.getWidth();
        int heightB = bitmapB.getHeight();

        try {
            // acquire sits outside the try so that an interrupted wait returns null without
            // releasing a permit it never took.
            renderLock.acquire();
        } catch (InterruptedException e) {
            return (null);
        }

        try {
        byte[] bytes_A = null;
        byte[] bytes_B = null;

        // Convert to ARGB_8888 where needed.
        Bitmap tempA = null;
        Bitmap tempB = null;

        // Inputs in another config are drawn onto a transparent ARGB_8888 copy, so both arrays
        // reach native code at 4 bytes per pixel.
        if (bitmapA.getConfig() != Bitmap.Config.ARGB_8888) {
            tempA = Bitmap.createBitmap(widthA, heightA, Bitmap.Config.ARGB_8888);
            tempA.eraseColor(0);
            Canvas canvasTempA = new Canvas(tempA);
            canvasTempA.drawBitmap(bitmapA, 0, 0, paint);
        }

        if (bitmapB.getConfig() != Bitmap.Config.ARGB_8888) {
            tempB = Bitmap.createBitmap(widthB, heightB, Bitmap.Config.ARGB_8888);
            tempB.eraseColor(0);
            Canvas canvasTempB = new Canvas(tempB);
            canvasTempB.drawBitmap(bitmapB, 0, 0, paint);
        }

        if (tempA != null) {
            bytes_A = bitmapToBytesA(tempA);
        } else {
            bytes_A = bitmapToBytesA(bitmapA);
        }
        // Captured right after each copy because the next bitmapToBytes call overwrites it; both
        // copied bitmaps are ARGB_8888 here, so the values are 4 and createResultBitmap also picks
        // ARGB_8888.
        int bytesPerPixelA = bytesPerPixel;
        if (tempB != null) {
            bytes_B = bitmapToBytesB(tempB);
        } else {
            bytes_B = bitmapToBytesB(bitmapB);
        }
        int bytesPerPixelB = bytesPerPixel;

        if (bytes_A != null && bytes_B != null) {

            // Only equal sizes reach native code; a mismatch is logged and falls through to return
            // null.
            if (widthA == widthB && heightA == heightB) {
                pixelprocessmultiply(bytes_A, bytes_B, widthA, heightA,
                                     bytesPerPixelA, bytesPerPixelB,
                                     alphaLevel, colorTint, contrast, (tripleBlend ? 1 : 0), blendFlags,
                                     lookupArray);
                Bitmap result = createResultBitmap(widthA, heightA);

                if (tempA != null) tempA.recycle();
                if (tempB != null) tempB.recycle();

                return (result);
            } else {
                Log.d("Error", "Not match size");
            }
        } else {
            if (tempA != null) tempA.recycle();
            if (tempB != null) tempB.recycle();
        }

        // Fail to make bitmap.
        return (null);
        } finally {
            renderLock.release();
        }
    }

    // Multiplies three bitmaps of the same size in native code.
    Bitmap multiplyTripleBitmaps(Bitmap bitmapA, Bitmap bitmapB, Bitmap bitmapC) {
        int widthA = bitmapA.getWidth();
        int heightA = bitmapA.getHeight();
        int widthB = bitmapB.getWidth();
        int heightB = bitmapB.getHeight();

        try {
            renderLock.acquire();
        } catch (InterruptedException e) {
            return (null);
        }

        try {
        byte[] bytes_A = null;
        byte[] bytes_B = null;
        byte[] bytes_C = null;

        // Convert to ARGB_8888 where needed.
        Bitmap tempA = null;
        Bitmap tempB = null;

        if (bitmapA.getConfig() != Bitmap.Config.ARGB_8888) {
            tempA = Bitmap.createBitmap(widthA, heightA, Bitmap.Config.ARGB_8888);
            tempA.eraseColor(0);
            Canvas canvasTempA = new Canvas(tempA);
            canvasTempA.drawBitmap(bitmapA, 0, 0, paint);
        }

        if (bitmapB.getConfig() != Bitmap.Config.ARGB_8888) {
            tempB = Bitmap.createBitmap(widthB, heightB, Bitmap.Config.ARGB_8888);
            tempB.eraseColor(0);
            Canvas canvasTempB = new Canvas(tempB);
            canvasTempB.drawBitmap(bitmapB, 0, 0, paint);
        }

        if (tempA != null) {
            bytes_A = bitmapToBytesA(tempA);
        } else {
            bytes_A = bitmapToBytesA(bitmapA);
        }
        int bytesPerPixelA = bytesPerPixel;
        if (tempB != null) {
            bytes_B = bitmapToBytesB(tempB);
        } else {
            bytes_B = bitmapToBytesB(bitmapB);
        }
        int bytesPerPixelB = bytesPerPixel;

        // Obtain bitmapC, it must be ARGB_8888
        bytes_C = bitmapToBytesC(bitmapC);
        // bytesPerPixel was just set from bitmapC's config, and unlike A and B, bitmapC is not
        // converted, so an RGB_565 third bitmap is rejected before any native call.
        if (bytesPerPixel != 4) {
            if (tempA != null) tempA.recycle();
            if (tempB != null) tempB.recycle();
            return (null);
        }

        if (bytes_A != null && bytes_B != null && bytes_C != null) {

            int widthC = bitmapC.getWidth();
            int heightC = bitmapC.getHeight();

            // heightB == heightC also covers heightA, since heightA == heightB is tested first.
            if (widthA == widthB &&
                heightA == heightB &&
                widthA == widthC &&
                heightB == heightC) {
                pixelprocesstriplemultiply(bytes_A, bytes_B, bytes_C, widthA, heightA,
                                           bytesPerPixelA, bytesPerPixelB,
                                           alphaLevel, colorTint, contrast, (tripleBlend ? 1 : 0), blendFlags,
                                           lookupArray);
                Bitmap result = createResultBitmap(widthA, heightA);

                if (tempA != null) tempA.recycle();
                if (tempB != null) tempB.recycle();

                return (result);
            } else {
                Log.d("Error", "Not match size");
            }
        } else {
            if (tempA != null) tempA.recycle();
            if (tempB != null) tempB.recycle();
        }

        // Fail to make bitmap.
        return (null);
        } finally {
            renderLock.release();
        }
    }

    /**
     * Copies the list in table order; with the 256 entries from either builder, indices 0..255 map
     * each channel value.
     */
    void rebuildLookupArray() {
        lookupArray = new int[lookupTable.size()];
        for(int i = 0; i < lookupTable.size(); ++i) {
            lookupArray[i] = lookupTable.get(i);
        }
    }

    /**
     * Being native, this throws UnsatisfiedLinkError if the library that implements it has not
     * been loaded.
     */
    public native void pixelprocessmultiply(
        byte[] bytes_A, byte[] bytes_B,
        int width, int height,
        int bytesPerPixelA, int bytesPerPixelB,
        int alpha,
        int color, int cont,
        int hSet, int blend,
        int[] lookupArray);

    public native void pixelprocesstriplemultiply(
        byte[] bytes_A, byte[] bytes_B, byte[] bytes_C,
        int width, int height,
        int bytesPerPixelA, int bytesPerPixelB,
        int alpha,
        int color, int cont,
        int hSet, int blend,
        int[] lookupArray);

}
