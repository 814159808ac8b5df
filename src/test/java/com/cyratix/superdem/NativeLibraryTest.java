/*
 * Robolectric tests that call the native library directly. setUp loads the library and builds a
 * DEMMap. Three tests feed hand-built tiles to the PNG, Terrarium and text decoders and check
 * heights in hundredths of a metre. One test drives G3dExe's native render of two triangles and
 * reads back its depth and colour buffers. The png helper builds each tile in memory, so no files
 * are read.
 */
package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The native library xem-lib: elevation tiles through DEMMap's decode paths and a panorama
 * render through G3dExe's native path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeLibraryTest
{
  /**
   * Built fresh in setUp before each test.
   */
  private DEMMap demMap;

  @Before
  public void setUp() throws Exception
  {
    // MapControl's static block loads xem-lib.
    Class.forName(MapControl.class.getName());
    AppContext.init(RuntimeEnvironment.getApplication());
    demMap = new DEMMap(null);
  }

  /**
   * Encodes a 256×256 ARGB PNG. pixels[0] fills the whole tile, then each following pair is a flat
   * index (row·256 + column) and its colour, so index 3·256+5 lands at column 5, row 3. The pairs
   * must be complete, since a lone trailing index would read past the array.
   */
  private static byte[] png(int... pixels)
  {
    Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(pixels[0]);
    for (int i = 1; i < pixels.length; i += 2) {
      bitmap.setPixel(pixels[i] % 256, pixels[i] / 256, pixels[i + 1]);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless, so the decoders see the exact channel bytes set above.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  @Test
  public void pngTileGivesHundredthsOfAMetreAndNoData()
  {
    // 0x003039 = 12345 is 123.45 m; 0xFFFF9C = 2^24 - 100 is -1.00 m; 0x800000 is no data.
    int[] heights = demMap.decodePng(png(Color.rgb(0x80, 0, 0), 1, Color.rgb(0, 0x30, 0x39), 3 * 256 + 5, Color.rgb(0xFF, 0xFF, 0x9C)));

    // The no-data pixel decodes to -999900, the same marker the text decoder gives for a cell it
    // cannot read.
    assertEquals(-999900, heights[0]);
    assertEquals(12345, heights[1]);
    assertEquals(-100, heights[3 * 256 + 5]);
  }

  @Test
  public void terrariumTileAddsTheFractionOfBlue()
  {
    // 128 * 256 + 10 + 128 / 256 - 32768 = 10.5 m; 127 * 256 + 255 - 32768 = -1 m
    int[] heights = demMap.decodeTerrarium(png(Color.rgb(128, 10, 128), 256, Color.rgb(127, 255, 0)));

    assertEquals(1050, heights[0]);
    // Index 256 is the first pixel of the second row.
    assertEquals(-100, heights[256]);
  }

  @Test
  public void textTileReadsRowsOfMetres()
  {
    StringBuilder text = new StringBuilder();
    for (int row = 0; row < 256; row++) {
      for (int col = 0; col < 256; col++) {
        // Each cell is the row number, a point, then the column's last digit: row 1, column 3 is
        // 1.3 m, which decodes to 130, and row 255, column 255 is 255.5 m, which decodes to 25550.
        // The cell at row 1, column 2 is the non-number e.
        text.append(col == 0 ? "" : ",").append(row == 1 && col == 2 ? "e" : row + "." + col % 10);
      }
      // Rows end in CRLF, which decodeTxt has to accept.
      text.append("\r\n");
    }
    int[] heights = demMap.decodeTxt(text.toString().getBytes());

    assertEquals(-999900, heights[256 + 2]);
    assertEquals(130, heights[256 + 3]);
    assertEquals(25550, heights[255 * 256 + 255]);
  }

  @Test
  public void panoramaRenderFillsDepthWhereTheWallIs() throws Exception
  {
    G3dExe renderer = new G3dExe();
    renderer.setViewport(new RectF(0, 0, 200, 100), 5000.0, 0);
    renderer.allocBuffers();
    // Looking along -z, as PanoramaRenderer sets it up for heading 0 and pitch 0.
    renderer.lookAt(new Vector3(0, 0, -1), 0, 90, 1, 5000, true, 45, 22.5, 135);
    // The buffer holds four bytes per pixel of the 200×100 viewport, and each pixel's alpha sits
    // at offset 3, which the test checks below.
    renderer.colorBuffer = new byte[200 * 100 * 4];
    Field nativeReady = G3dExe.class.getDeclaredField("nativeReady");
    nativeReady.setAccessible(true);
    // The flag is set through reflection before syncNative, and the check after the sync confirms
    // it is still true.
    nativeReady.setBoolean(renderer, true);
    renderer.syncNative();
    assertTrue(nativeReady.getBoolean(renderer));

    // A wall 1000 m ahead, 1000 m wide and 600 m high, as two triangles facing the viewer.
    ArrayList<Point4> points = new ArrayList<>();
    points.add(new Point4(-500, 300, -1000, 0));
    points.add(new Point4(500, 300, -1000, 0));
    points.add(new Point4(-500, -300, -1000, 0));
    points.add(new Point4(500, -300, -1000, 0));
    ArrayList<Triangle> triangles = new ArrayList<>();
    triangles.add(new Triangle(0, 1, 2, 0, 0, 0, 0));
    triangles.add(new Triangle(1, 3, 2, 0, 0, 0, 0));
    // One placeholder projected vertex per point, matching the count of 4 passed to
    // renderTriangles.
    ArrayList<ProjectedVertex> projected = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      projected.add(new ProjectedVertex(0, 0, 0, 0, 0));
    }

    assertTrue(renderer.renderTriangles(projected, points, triangles, 4, true));
    renderer.shadeBuffer();

    // Row 50, column 100 is the middle pixel of the 200-wide, 100-high viewport.
    int centre = 50 * 200 + 100;
    // Every corner is hypot(500, 300, 1000) = 1157.6 m away.
    assertEquals(1157, renderer.depthBuffer[centre]);
    // Pixels off the wall keep Integer.MAX_VALUE: one near the top-left corner at column 5, row 5,
    // and one near the right edge at column 190, row 50.
    assertEquals(Integer.MAX_VALUE, renderer.depthBuffer[5 * 200 + 5]);
    assertEquals(Integer.MAX_VALUE, renderer.depthBuffer[50 * 200 + 190]);
    // After shadeBuffer, alpha is 255 where the wall was drawn and 0 where nothing was.
    assertEquals((byte) 255, renderer.colorBuffer[centre * 4 + 3]);
    assertEquals(0, renderer.colorBuffer[(5 * 200 + 5) * 4 + 3]);
  }
}
