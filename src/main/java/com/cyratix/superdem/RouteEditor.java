/*
 * Keeps an ordered list of geographic collections, each holding point, line and polygon features
 * with string, int and double properties, and persists them as a binary index plus one binary .fdt
 * file per collection in either FeatureSafeData (internal) or FeatureData. Callers import GeoJSON
 * streams, edit geometry, properties and styles, hit-test map taps, search properties, render
 * 256-pixel tiles and export GeoJSON or GPX. Feature lists load lazily through ensureLoaded, and
 * most edits require a loaded collection and end with saveCollection then saveIndex. A
 * single-permit Semaphore guards the shared list: entry points take it once and call helpers that
 * never take it, because it is not reentrant.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.cyratix.superdem.FileNames.FloatPair;
import com.cyratix.superdem.FileNames.LatLon;
import com.cyratix.superdem.FileNames.StringResult;
import com.cyratix.superdem.FileNames.StringPairResult;
import com.cyratix.superdem.FileNames.DoublePair;
import com.cyratix.superdem.FileNames.DoubleTriple;
import com.cyratix.superdem.FileNames.IndexedPair;
import com.cyratix.superdem.FileNames.TripleRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class RouteEditor {
  /**
   * Application object consulted for the collection limit on import and for driveBackupManager;
   * saveIndex dereferences it whenever it opens the index file, so it must be set before anything
   * is saved.
   */
  SuperDemApplication app = null;
  /////////////////////////////////////////////////////////////////////////////
  //インスタンス
  /////////////////////////////////////////////////////////////////////////////
  ArrayList<GeoDataset> collections = new ArrayList<>();
  int nextId = 0;
  /**
   * Set to the middle of a feature's bounding box after an import, a geometry edit, addFeature or
   * showing a collection; first is latitude and second longitude, the same order used for every
   * stored coordinate.
   */
  DoublePair center = new DoublePair(0.0, 0.0);  // マップ中経度緯度
  /**
   * Holds the first vertex of the first feature of the collection last passed to updateAnchor; an
   * empty collection or empty first ring leaves the previous value in place.
   */
  DoublePair anchor = new DoublePair(0.0, 0.0);
  /**
   * Six stroke colors at alpha 204 (80 percent) pair with six tints at alpha 51 (20 percent);
   * initDefaults copies them in matching order into strokeColors and fillColors, so the same
   * position gives a stroke and its fill.
   */
  int colorRed = Color.argb(204, 255, 0, 0);
  int colorRedTint = Color.argb(51, 255, 51, 0);
  int colorMagenta = Color.argb(204, 255, 0, 255);
  int colorMagentaTint = Color.argb(51, 255, 51, 140);
  int colorBlue = Color.argb(204, 0, 0, 255);
  int colorBlueTint = Color.argb(51, 26, 51, 128);
  int colorCyan = Color.argb(204, 0, 255, 255);
  int colorCyanTint = Color.argb(51, 0, 153, 255);
  int colorGreen = Color.argb(204, 0, 102, 15);
  int colorGreenTint = Color.argb(51, 138, 230, 46);
  int colorOrange = Color.argb(204, 230, 92, 46);
  int colorOrangeTint = Color.argb(51, 230, 115, 0);
  /**
   * Empty until initDefaults runs; loadIndex, importStream and createTempCollection index it with
   * colorCursor, so those methods require initDefaults to have run first.
   */
  ArrayList<Integer> strokeColors = new ArrayList<>();
  ArrayList<Integer> fillColors = new ArrayList<>();
  /**
   * Palette position for the next import; importStream advances it after each successful import
   * and wraps from 6 back to 0, so the seventh import reuses the first color pair.
   */
  int colorCursor = 0;
  /**
   * Highlighted feature as (collection index, feature index); (-1, -1) means none. renderTile
   * draws the match with contrastColor, and collectInRect can restrict itself to it.
   */
  FeatureIndex selected = new FeatureIndex(-1, -1);
  /**
   * Shared geodesic helper; polygonArea moves its reference point with setReference for every ring
   * it measures, so any later use that depends on a reference must set its own.
   */
  GeoCalculator geoMath = new GeoCalculator();
  JapanZoneProjection boundsHolder = new JapanZoneProjection();
  boolean loading  = false;
  /**
   * Filled by importStream when an import fails, either from the loader's messages or from the
   * caught exception.
   */
  String errorMessage = "";
  String errorDetail = "";

  /**
   * Single permit guarding collections and the selection. A thread that already holds it and calls
   * another locking method would block on itself, so locked methods call only helpers that do not
   * acquire it.
   */
  private final Semaphore lock = new Semaphore(1);



  /////////////////////////////////////////////////////////////////////////////
  //メソッド
  /////////////////////////////////////////////////////////////////////////////

  /**
   * 多角形の面積を計算
   * @param index index
   * @return 面積
   */
  double polygonArea(FeatureIndex index) {
    // An index past the end of the collection list or of its feature list returns 0.0.
    if(index.x >= collections.size() || (index.y >= collections.get(index.x).features.size())) {
      return 0.0;
    }

    // Types 3 and 6 are the polygon kinds, written as Polygon and MultiPolygon by writeGeoJson;
    // every other type has no area.
    if(collections.get(index.x).features.get(index.y).type != 3 &&
       collections.get(index.x).features.get(index.y).type != 6) {
      return 0.0;
    }

    double sum = 0.0;
    for(int ic = 0; ic < collections.get(index.x).features.get(index.y).polygons.size(); ic++) {
      // A ring needs at least three vertices to enclose area; shorter rings contribute nothing.
      if(collections.get(index.x).features.get(index.y).polygons.get(ic).outer.points.size() > 2) {
        // 外周を平面座標に変換して面積を加算
        ArrayList<TripleRecord> pt = new ArrayList<>();
        // The ring's first vertex becomes the local origin, so the converted coordinates are small
        // planar offsets around it; each ring gets its own origin.
        geoMath.setReference(collections.get(index.x).features.get(index.y).polygons.get(ic).outer.points.get(0).first,
            collections.get(index.x).features.get(index.y).polygons.get(ic).outer.points.get(0).second, 0.0);
        for (int ip = 0; ip < collections.get(index.x).features.get(index.y).polygons.get(ic).outer.points.size(); ip++) {
          DoubleTriple point3 = geoMath.geodeticToEnu(
              collections.get(index.x).features.get(index.y).polygons.get(ic).outer.points.get(ip).first,
              collections.get(index.x).features.get(index.y).polygons.get(ic).outer.points.get(ip).second, 0.0);
          pt.add(new TripleRecord(point3.first, point3.second, point3.third));
        }
        // Shoelace formula over the first and third components of each converted point, starting
        // with the closing edge from the last vertex back to the first. For offsets (0,0), (10,0),
        // (10,10), (0,10) the terms are 0, 0, 100 and 100, so the area is 200 / 2 = 100.
        double area = (pt.get(pt.size() - 1).first * pt.get(0).third -
                       pt.get(0).first * pt.get(pt.size() - 1).third);
        for(int i = 1; i < pt.size(); i++) {
          area += pt.get(i - 1).first * pt.get(i).third -
              pt.get(i).first * pt.get(i - 1).third;
        }
        // The absolute value makes the result independent of whether the ring runs clockwise or
        // counter-clockwise.
        area = Math.abs(area) * 0.5;
        sum += area;
      }
      // Holes are measured the same way and subtracted, so a 100-unit outer ring with a 25-unit
      // hole contributes 75. Holes are visited even when the outer ring was too short to count.
      for(int ih = 0; ih < collections.get(index.x).features.get(index.y).polygons.get(ic).holes.size(); ih++) {
        if (collections.get(index.x).features.get(index.y).polygons.get(ic).holes.get(ih).points.size() > 2) {
          // 穴部分の面積を減算
          ArrayList<TripleRecord> pt = new ArrayList<>();
          geoMath.setReference(collections.get(index.x).features.get(index.y).polygons.get(ic).holes.get(ih).points.get(0).first,
              collections.get(index.x).features.get(index.y).polygons.get(ic).holes.get(ih).points.get(0).second, 0.0);
          for (int ip = 0; ip < collections.get(index.x).features.get(index.y).polygons.get(ic).holes.get(ih).points.size(); ip++) {
            DoubleTriple point3 = geoMath.geodeticToEnu(
                collections.get(index.x).features.get(index.y).polygons.get(ic).holes.get(ih).points.get(ip).first,
                collections.get(index.x).features.get(index.y).polygons.get(ic).holes.get(ih).points.get(ip).second, 0.0);
            pt.add(new TripleRecord(point3.first, point3.second, point3.third));
          }
          double area = (pt.get(pt.size() - 1).first * pt.get(0).third -
                         pt.get(0).first * pt.get(pt.size() - 1).third);
          for (int i = 1; i < pt.size(); i++) {
            area += pt.get(i - 1).first * pt.get(i).third -
                pt.get(i).first * pt.get(i - 1).third;
          }
          area = Math.abs(area) * 0.5;
          sum -= area;
        }
      }
    }
    // Total over every polygon of a multipolygon, in the squared unit of the coordinates
    // geodeticToEnu returns.
    return sum;
  }

  /**
   * 地物のスタイルを構築
   * @param feature 地物インデックス
   * @param withInterval 間隔指定を伴う場合に最小値を基準補正
   * @return 構築したスタイル
   */
  FeatureStyle buildStyle(FeatureIndex feature, boolean withInterval) {
    // Starts from the collection-wide colors, sizes and widths with styled false, marker type 0
    // and radius 0.0; a feature differs from these only where its own properties override them.
    FeatureStyle style = new FeatureStyle(false, 0,
        collections.get(feature.x).lineColor, collections.get(feature.x).polygonLineColor,
        collections.get(feature.x).pointColor,
        collections.get(feature.x).fillColor, collections.get(feature.x).pointSize,
        collections.get(feature.x).lineWidth, collections.get(feature.x).polygonLineWidth,
        0.0, null);
    // Property overrides apply only to collections flagged styled, so for a collection whose flag
    // is off every feature gets the defaults and hasStyledFeature reports false.
    if(!collections.get(feature.x).styled) {
      return style;
    }

    // Keys match case-insensitively, so _color, _Color and _COLOR are all read;
    // applyMarkerProperties writes mixed-case keys such as _fillColor and relies on this.
    for(String key : collections.get(feature.x).features.get(feature.y).stringProperties.keySet()) {
      String value = collections.get(feature.x).features.get(feature.y).stringProperties.get(key);
      if (value == null) {
        continue;
      }
      // Marker type codes: icon 1, divicon 2, circle 3, circlemarker 4; any other text leaves 0.
      // Setting the marker type alone does not mark the style as styled.
      if (key.equalsIgnoreCase("_markertype")) {
        if (value.equalsIgnoreCase("icon")) {
          style.markerType = 1;
        }
        else if (value.equalsIgnoreCase("divicon")) {
          style.markerType = 2;
        }
        else if (value.equalsIgnoreCase("circle")) {
          style.markerType = 3;
        }
        else if (value.equalsIgnoreCase("circlemarker")) {
          style.markerType = 4;
        }
      } else if (key.equalsIgnoreCase("_color")) {
        try {
          // Takes the RGB of the web color but keeps the current alpha, while _opacity keeps RGB
          // and replaces alpha, so _color and _opacity give the same result whichever the map
          // yields first. The line color is copied to the point and polygon outline colors.
          style.lineColor = applyColorWithAlpha(value, style.lineColor);
          style.pointColor = style.lineColor;
          style.polygonLineColor = style.lineColor;
          style.styled = true;
        } catch (IllegalArgumentException e) {
          // 解釈できない色は無視
        }
      } else if (key.equalsIgnoreCase("_opacity")) {
        try {
          // Opacity is a fraction of full alpha: 0.5 becomes (int)(0.5 * 255) = 127.
          double opacity = Double.parseDouble(value);
          style.pointColor = style.lineColor = withAlpha(style.lineColor, (int) (opacity * 255));
          style.polygonLineColor = style.lineColor;
          style.styled = true;
        } catch (Exception e) {
          // 数値でない値は無視
        }
      } else if (key.equalsIgnoreCase("_fillcolor")) {
        try {
          style.fillColor = applyColorWithAlpha(value, style.fillColor);
          style.styled = true;
        } catch (IllegalArgumentException e) {
          // 解釈できない色は無視
        }
      } else if (key.equalsIgnoreCase("_fillopacity")) {
        try {
          double opacity = Double.parseDouble(value);
          style.fillColor = withAlpha(style.fillColor, (int) (opacity * 255));
          style.styled = true;
        } catch (Exception e) {
          // 数値でない値は無視
        }
      } else if (key.equalsIgnoreCase("_weight")) {
        try {
          // Width applies to both lines and polygon outlines; a numeric _weight in intProperties
          // or doubleProperties overrides it because those maps are read after this one.
          style.lineWidth = (float) Double.parseDouble(value);
          style.polygonLineWidth = style.lineWidth;
          style.styled = true;
        } catch (Exception e) {
          // 数値でない値は無視
        }
      } else if (key.equalsIgnoreCase("_radius")) {
        try {
          style.radius = Double.parseDouble(value);
          style.styled = true;
        } catch (Exception e) {
          // 数値でない値は無視
        }
      } else if (key.equalsIgnoreCase("_dasharray")) {
        try {
          // Comma-separated lengths such as 10,5; fewer than two entries are ignored. Parsing
          // stops at the first entry that is not a number, leaving it and the rest at 0.
          String[] str = value.split(",");
          if (str.length >= 2) {
            float[] number = new float[str.length];
            for (int i = 0; i < str.length; i++) {
              try {
                number[i] = Float.parseFloat(str[i]);
              } catch (NumberFormatException e) {
                break;
              }
            }
            style.dashArray = number;
            style.styled = true;
          }
        } catch (Exception e) {
          // 数値でない値は無視
        }
      }
    }
    // Numeric properties are read after the string ones, so for the same key the int value and
    // then the double value wins.
    for(String key : collections.get(feature.x).features.get(feature.y).intProperties.keySet()) {
      Integer value = collections.get(feature.x).features.get(feature.y).intProperties.get(key);
      if(value == null) {
        continue;
      }
      if(key.equalsIgnoreCase("_weight")) {
        style.lineWidth = style.polygonLineWidth = value;
        style.styled = true;
      } else if(key.equalsIgnoreCase("_radius")) {
        style.radius = value.doubleValue();
        style.styled = true;
      } else if(key.equalsIgnoreCase("_opacity")) {
        // Integer opacity is multiplied by 255 directly, so 1 gives full alpha 255 and 0 gives a
        // fully transparent color.
        style.pointColor = style.lineColor = withAlpha(style.lineColor, value * 255);
        style.polygonLineColor = style.lineColor;
        style.styled = true;
      } else if(key.equalsIgnoreCase("_fillopacity")) {
        style.fillColor = withAlpha(style.fillColor, value * 255);
        style.styled = true;
      }
    }
    for(String key : collections.get(feature.x).features.get(feature.y).doubleProperties.keySet()) {
      Double value = collections.get(feature.x).features.get(feature.y).doubleProperties.get(key);
      if(value == null) {
        continue;
      }
      if(key.equalsIgnoreCase("_weight")) {
        style.lineWidth = style.polygonLineWidth = (float)value.doubleValue();
        style.styled = true;
      } else if(key.equalsIgnoreCase("_radius")) {
        style.radius = value.doubleValue();
        style.styled = true;
      } else if(key.equalsIgnoreCase("_opacity")) {
        style.pointColor = style.lineColor = withAlpha(style.lineColor, (int)(value.doubleValue() * 255));
        style.polygonLineColor = style.lineColor;
        style.styled = true;
      } else if(key.equalsIgnoreCase("_fillopacity")) {
        style.fillColor = withAlpha(style.fillColor, (int)(value.doubleValue() * 255));
        style.styled = true;
      }
    }

    if(withInterval && style.styled) {
      // 点線線分の長さ、最小長さを基準に変更
      if (style.dashArray != null && style.dashArray.length >= 2) {
        float minimumInterval = style.dashArray[0];
        for (int ikk = 0; ikk < style.dashArray.length; ikk++) {
          if (minimumInterval >= style.dashArray[ikk]) {
            minimumInterval = style.dashArray[ikk];
          }
        }
        // A zero entry would make the ratio infinite, so such arrays are kept as given.
        if (minimumInterval != 0.0) {
          float ratio = style.lineWidth / 2.0F / minimumInterval;
          for (int ikk = 0; ikk < style.dashArray.length; ikk++) {
            style.dashArray[ikk] *= ratio;
          }
        }
      }
    }
    return style;
  }

  /**
   * セーフデータとデータフォルダで衝突しないファイル名を決定
   * @param baseName ファイル名候補
   * @return 衝突しないファイル名
   */
  String uniqueFileName(String baseName) {
    // Probes the base name first and then basev0, basev1 and onward; the result carries no
    // extension and the caller appends .fdt.
    int counter;
    String name;
    // When base.fdt is free in FeatureSafeData the name stays the base and counter starts at 0 for
    // the FeatureData probe.
    if (FileNames.getFilesFile("FeatureSafeData", baseName + ".fdt").exists()) {
      counter = 0;
      File file;
      // Tries basev0, basev1 ... until one is free in FeatureSafeData; counter ends one past the
      // chosen suffix. With base.fdt and basev0.fdt taken, the name becomes basev1 and counter 2.
      do {
        name = baseName + "v" + String.format(Locale.US, "%d", counter);
        file = FileNames.getFilesFile("FeatureSafeData", name + ".fdt");
        counter++;
      } while (file.exists());
    } else {
      name = baseName;
      counter = 0;
    }
    // The FeatureData probe continues from counter rather than restarting at v0, so with
    // basev1.fdt also present there it moves on to basev2.
    if (FileNames.getFilesFile("FeatureData", name + ".fdt").exists()) {
      File file;
      do {
        name = baseName + "v" + String.format(Locale.US, "%d", counter);
        file = FileNames.getFilesFile("FeatureData", name + ".fdt");
        counter++;
      } while (file.exists());
    }
    return name;
  }

  /**
   * アルファ値を保持した色指定
   * @param webColor color
   * @param origColor origColor
   * @return webColor & origColor(α)
   */
  int applyColorWithAlpha(String webColor, int origColor) {
    // Color.parseColor accepts #RRGGBB, #AARRGGBB and color names and throws
    // IllegalArgumentException otherwise, which buildStyle catches. Any alpha in the web color is
    // discarded: #00FF00 with an original alpha of 204 gives argb(204, 0, 255, 0).
    int alpha = Color.alpha(origColor);
    int col = Color.parseColor(webColor);
    int red = Color.red(col);
    int green = Color.green(col);
    int blue = Color.blue(col);
    return Color.argb(alpha, red, green, blue);
  }

  /**
   * 現在マーカーが地物に重なっているか手動判定
   * @param mapCenter mapCenter
   * @param zoom zoom
   * @param editing editing
   * @return 重なっているか
   */
  boolean containsPoint(DoublePair mapCenter, int zoom, FeatureIndex editing) {
    // Display density divided by 4, so a density-2 screen gives 0.5; every hit size below is
    // multiplied by it.
    float scale = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density / 4.0f;

    // Positions are compared in world pixels at this zoom: tile coordinates times 256, with the
    // result's lat field used as x and its lon field as y.
    LatLon centerPoint = FileNames.latLonToTile(mapCenter.first, mapCenter.second, zoom);
    double centerX = (centerPoint.lat * 256.0);
    double centerY = (centerPoint.lon * 256.0);

    if(collections.get(editing.x).features.get(editing.y).type == 1 ||
        collections.get(editing.x).features.get(editing.y).type == 4) {
      // Non-circle markers use a square hit box four times the scaled point size: pointSize 20 at
      // scale 0.5 gives a 40-pixel square, so the tap must lie within 20 pixels of a vertex on
      // both axes.
      if(collections.get(editing.x).features.get(editing.y).markerType != 3) {
        double size = (collections.get(editing.x).pointSize * scale) * 4.0f;
        for(int i = 0; i < collections.get(editing.x).features.get(editing.y).points.size(); i++) {
          LatLon tilePoint = FileNames.latLonToTile(
              collections.get(editing.x).features.get(editing.y).points.get(i).first,
              collections.get(editing.x).features.get(editing.y).points.get(i).second, zoom);
          double iconCenterX = (tilePoint.lat * 256.0);
          double iconCenterY = (tilePoint.lon * 256.0);
          if((centerX >= iconCenterX - size / 2.0) &&
              (centerX <= iconCenterX + size / 2.0) &&
              (centerY >= iconCenterY - size / 2.0) &&
              (centerY <= iconCenterY + size / 2.0)) {
            return true;
          }
        }
      } else {
        // Circle markers (marker type 3) are hit when the geodesic distance from the tap to any
        // centre is within the feature's cached radius, which does not depend on zoom.
        for(int i = 0; i < collections.get(editing.x).features.get(editing.y).points.size(); i++) {
          double distance = geoMath.distance(
              mapCenter.first, mapCenter.second,
              collections.get(editing.x).features.get(editing.y).points.get(i).first,
              collections.get(editing.x).features.get(editing.y).points.get(i).second);
          if(collections.get(editing.x).features.get(editing.y).radius >= distance) {
            // 合致
            return true;
          }
        }
      }
    }
    else if(collections.get(editing.x).features.get(editing.y).type == 2 ||
        collections.get(editing.x).features.get(editing.y).type == 5) {
      // Lines are hit within 15 scaled pixels of any segment; comparing squared distances avoids a
      // square root per segment.
      double tapRadiusSquared = Math.pow(scale * 15.0, 2.0);

      for(int i = 0; i < collections.get(editing.x).features.get(editing.y).lines.size(); i++) {
        double previousX = 0.0;
        double previousY = 0.0;
        for(int k = 0; k < collections.get(editing.x).features.get(editing.y).lines.get(i).points.size(); k++) {
          LatLon tilePoint = FileNames.latLonToTile(
              collections.get(editing.x).features.get(editing.y).lines.get(i).points.get(k).first,
              collections.get(editing.x).features.get(editing.y).lines.get(i).points.get(k).second, zoom);
          double currentX = (tilePoint.lat * 256.0);
          double currentY = (tilePoint.lon * 256.0);

          // k > 0 skips the first vertex, which has no previous point yet, so the zero starting
          // values of previousX and previousY are never used.
          if(k > 0 && distanceToSegmentSquared(
              centerX, centerY, previousX, previousY,
              currentX, currentY) <= tapRadiusSquared) {
            return true;
          }
          previousX = currentX;
          previousY = currentY;
        }
      }
    }
    else if(collections.get(editing.x).features.get(editing.y).type == 3 ||
        collections.get(editing.x).features.get(editing.y).type == 6) {
      // Polygon vertices are made relative to the centre of the feature's bounds before the float
      // cast, keeping the values small; absolute world pixels at high zoom exceed what a float
      // holds exactly.
      ArrayList<Vector2D> pt = new ArrayList<>();
      for(int ic = 0; ic < collections.get(editing.x).features.get(editing.y).polygons.size(); ic++) {
        pt.clear();
        int len = collections.get(editing.x).features.get(editing.y).polygons.get(ic).outer.points.size();
        LatLon centroidGPS = FileNames.latLonToTile(
            (collections.get(editing.x).features.get(editing.y).boundsMax.first + collections.get(editing.x).features.get(editing.y).boundsMin.first) / 2.0,
            (collections.get(editing.x).features.get(editing.y).boundsMax.second + collections.get(editing.x).features.get(editing.y).boundsMin.second) / 2.0, zoom);
        double centroidX = (centroidGPS.lat * 256.0);
        double centroidY = (centroidGPS.lon * 256.0);
        for (int i = 0; i < len; i++) {
          LatLon tilePoint = FileNames.latLonToTile(
              collections.get(editing.x).features.get(editing.y).polygons.get(ic).outer.points.get(i).first,
              collections.get(editing.x).features.get(editing.y).polygons.get(ic).outer.points.get(i).second, zoom);
          double currentX = (tilePoint.lat * 256.0);
          double currentY = (tilePoint.lon * 256.0);

          double relativeX = currentX - centroidX;
          double relativeY = currentY - centroidY;

          pt.add(new Vector2D((float) relativeX, (float) relativeY));
        }
        // The first outer ring that contains the tap decides the result: inside one of its holes
        // returns false, otherwise true, and later polygons are not examined.
        if (FileNames.isPointInPolygon(pt.toArray(new Vector2D[0]),
            new Vector2D((float) (centerX - centroidX), (float) (centerY - centroidY)))) {

          for(int ih = 0; ih < collections.get(editing.x).features.get(editing.y).polygons.get(ic).holes.size(); ih++) {
            pt.clear();
            len = collections.get(editing.x).features.get(editing.y).polygons.get(ic).holes.get(ih).points.size();
            for (int i = 0; i < len; i++) {
              LatLon tilePoint = FileNames.latLonToTile(
                  collections.get(editing.x).features.get(editing.y).polygons.get(ic).holes.get(ih).points.get(i).first,
                  collections.get(editing.x).features.get(editing.y).polygons.get(ic).holes.get(ih).points.get(i).second, zoom);
              double currentX = (tilePoint.lat * 256.0);
              double currentY = (tilePoint.lon * 256.0);

              double relativeX = currentX - centroidX;
              double relativeY = currentY - centroidY;

              pt.add(new Vector2D((float) relativeX, (float) relativeY));
            }
            if (FileNames.isPointInPolygon(pt.toArray(new Vector2D[0]),
                new Vector2D((float) (centerX - centroidX), (float) (centerY - centroidY)))) {
              // 穴に合致していたら
              return false;
            }
          }
          // 合致
          return true;
        }
      }
    }
    return false;
  }

  /**
   * File や Uri からストリームを開いてインポート
   * @param context context
   * @param uri uri
   * @param progress progress view
   * @return エラーコード
   */
  int importFromUri(Context context, Uri uri, TextView progress, boolean[] cancel) {
    // Accounts that are not unlimited may keep at most three collections; a further import returns
    // code 5 before anything is opened.
    if (!app.userActivity.isUnlimited() && collections.size() >= 3) {
      return 5;
    }

    // The last path segment becomes the new collection's name.
    String path = uri.getLastPathSegment();
    InputStream inputStream;
    try {
      // A failure to open, or a null stream from the resolver, returns code 4; otherwise the codes
      // of importStream apply.
      inputStream = context.getContentResolver().openInputStream(uri);
    } catch (Exception e) {
      // ファイルを開けない
      return 4;
    }
    if(inputStream == null) {
      return 4;
    }
    return importStream(inputStream, path, progress, cancel);
  }

  /**
   * リソースを構築
   */
  void initDefaults() {
    // The palettes must be filled before loadIndex, which builds each placeholder collection from
    // strokeColors and fillColors; each call appends all six entries again.
    strokeColors.add(colorRed);
    strokeColors.add(colorMagenta);
    strokeColors.add(colorBlue);
    strokeColors.add(colorCyan);
    strokeColors.add(colorGreen);
    strokeColors.add(colorOrange);
    fillColors.add(colorRedTint);
    fillColors.add(colorMagentaTint);
    fillColors.add(colorBlueTint);
    fillColors.add(colorCyanTint);
    fillColors.add(colorGreenTint);
    fillColors.add(colorOrangeTint);

    try {
      // The lock covers loading the index and any visible collection's features; an interrupt
      // returns with the palettes filled and nothing loaded.
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    loadIndex();
    for(int i = 0; i < collections.size(); i++) {
      if(collections.get(i).visible) {
        ensureLoaded(i);
      }
    }
    lock.release();
  }

  /**
   * 削除マークを消す
   */
  void clearDeleteMarks() {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    // A collection's selected flag is its delete mark; removeMarkedCollections deletes every
    // collection still carrying it, so clearing all flags cancels a pending bulk delete.
    for(int i = 0; i < collections.size(); i++) {
      collections.get(i).selected = false;
    }
    lock.release();
  }

  /**
   * 単独点が存在するか
   * @return 単独点や多点が存在するか
   */
  boolean hasPointFeatures() {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return false;
    }

    // Hidden collections are ignored; types 1 and 4 are single points and multipoints. The lock is
    // released before each return.
    for(int i = 0; i < collections.size(); i++) {
      if(!collections.get(i).visible) {
        continue;
      }
      for(int k = 0; k < collections.get(i).features.size(); k++) {
        if(collections.get(i).features.get(k).type == 1 ||
            collections.get(i).features.get(k).type == 4) {
          lock.release();
          return true;
        }
      }
    }
    lock.release();
    return false;
  }

  /**
   * 表示中のコレクションがあるか
   * @return 一つでも表示あるなら
   */
  boolean hasVisibleCollection() {
    // Reads the list without taking the lock, so code that already holds it can call this.
    for(int i = 0; i < collections.size(); i++) {
      if(collections.get(i).visible) {
        return true;
      }
    }
    return false;
  }

  ///////////////////////////////////////////////////////////////////////////
  // データアクセス
  ///////////////////////////////////////////////////////////////////////////
  /**
   * インデックスを読込
   */
  void loadIndex() {
    // Prefers the index in FeatureSafeData and falls back to FeatureData when none exists there;
    // if neither opens, collections is left untouched.
    File file = FileNames.getFilesFile("FeatureSafeData", "collections.dat");
    if(!file.exists()) {
      file = FileNames.getFilesFile("FeatureData", "collections.dat");
    }

    FileInputStream featureStream;
    try {
      featureStream = new FileInputStream(file);
    } catch (Exception e) {
      return;
    }
    BufferedInputStream bufferedInputStream = new BufferedInputStream(featureStream);
    DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
    try {
      // Layout: version, count, then per collection the fields in the order saveIndex writes them.
      // styled was added at version 101 and internal at 102; older files keep styled true and
      // internal false.
      int version = dataInputStream.readInt();
      int count = dataInputStream.readInt();
      // The list is cleared only after both header ints were read, so an empty or truncated header
      // keeps the current collections.
      collections.clear();
      for (int i = 0; i < count; i++) {
        // Placeholder whose values the stream overwrites; it starts not loaded, so its features
        // arrive later through ensureLoaded.
        GeoDataset feature = new GeoDataset(false, false, true, false, false, "",
            (new Date()).getTime(), "",
            strokeColors.get(colorCursor), strokeColors.get(colorCursor),
            strokeColors.get(colorCursor),
            fillColors.get(colorCursor), 20.0f, 5.0f, 2.0f,
            new DoublePair(0.0, 0.0), new DoublePair(0.0, 0.0), "",0);
        feature.visible = dataInputStream.readBoolean();
        feature.name = dataInputStream.readUTF();
        feature.time = dataInputStream.readLong();
        feature.memo = dataInputStream.readUTF();
        feature.pointColor = dataInputStream.readInt();
        feature.lineColor = dataInputStream.readInt();
        feature.polygonLineColor = dataInputStream.readInt();
        feature.fillColor = dataInputStream.readInt();
        feature.pointSize = dataInputStream.readFloat();
        feature.lineWidth = dataInputStream.readFloat();
        feature.polygonLineWidth = dataInputStream.readFloat();
        feature.boundsMax.first = dataInputStream.readDouble();
        feature.boundsMax.second = dataInputStream.readDouble();
        feature.boundsMin.first = dataInputStream.readDouble();
        feature.boundsMin.second = dataInputStream.readDouble();
        feature.fileName = dataInputStream.readUTF();
        feature.featureCount = dataInputStream.readInt();
        if (version >= 101) {
          feature.styled = dataInputStream.readBoolean();
        }
        if(version >= 102) {
          feature.internal = dataInputStream.readBoolean();
        } else {
          feature.internal = false;
        }
        // Every collection starts hidden whatever the stored flag says, so features are loaded
        // only when a collection is shown again.
        feature.visible = false;
        // Internal collections are kept without checking for a file; imported ones whose .fdt file
        // is gone from FeatureData are left out of the list.
        if (feature.internal) {
          collections.add(feature);
        } else {
          File featureFile = FileNames.getFilesFile("FeatureData", feature.fileName);
          if(!featureFile.exists()) {
            // ファイルが存在しない
            continue;
          }
          collections.add(feature);
        }
      }
    } catch (Exception e) {
      // A read error keeps the collections read before it.
      e.printStackTrace();
    } finally {
      try {
        dataInputStream.close();
      } catch (Exception e2) {

      }
    }

  }

  /**
   * Replaces the features of one collection from its .fdt file, in FeatureSafeData for internal
   * collections and FeatureData otherwise. A bad index or a file that cannot be opened returns
   * with the list unchanged; a read error keeps the features read before it. Normally reached
   * through ensureLoaded, which sets the loaded flag.
   */
  void loadFeatures(int index) {
    if(index < 0 || index >= collections.size()) {
      return;
    }
    File file = FileNames.getFilesFile("FeatureSafeData", collections.get(index).fileName);
    if(!collections.get(index).internal) {
      file = FileNames.getFilesFile("FeatureData", collections.get(index).fileName);
    }


    FileInputStream featureStream;
    try {
      featureStream = new FileInputStream(file);
    } catch (Exception e) {
      return;
    }
    BufferedInputStream bufferedInputStream = new BufferedInputStream(featureStream);
    DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
    try {
      // The version int that saveCollection writes (100) is read and ignored.
      dataInputStream.readInt();

      int docCount = dataInputStream.readInt();
      collections.get(index).features.clear();
      for (int j = 0; j < docCount; j++) {
        // 地物を作成
        DocumentState doc = new DocumentState("", 0,
            new DoublePair(0.0, 0.0), new DoublePair(0.0, 0.0));

        doc.name = dataInputStream.readUTF();
        doc.type = dataInputStream.readInt();
        int count = dataInputStream.readInt();
        for (int i = 0; i < count; i++) {
          FloatPair coord = new FloatPair(0.0f, 0.0f);
          // Each vertex is three doubles: latitude, longitude and a third value that
          // saveCollection always writes as -9999.0 and that is discarded here. Coordinates are
          // narrowed to float.
          coord.first = (float) dataInputStream.readDouble();
          coord.second = (float) dataInputStream.readDouble();
          dataInputStream.readDouble();
          doc.points.add(coord);
        }

        int lineCount = dataInputStream.readInt();
        for (int i1 = 0; i1 < lineCount; i1++) {
          PointList line = new PointList();
          int pointCount = dataInputStream.readInt();
          for (int j1 = 0; j1 < pointCount; j1++) {
            FloatPair coord = new FloatPair(0.0f, 0.0f);
            coord.first = (float) dataInputStream.readDouble();
            coord.second = (float) dataInputStream.readDouble();
            dataInputStream.readDouble();
            line.points.add(coord);
          }
          doc.lines.add(line);
        }

        int polygonCount = dataInputStream.readInt();
        for (int i2 = 0; i2 < polygonCount; i2++) {
          TrackBuffer polygon = new TrackBuffer();
          int pointCount = dataInputStream.readInt();
          for (int j2 = 0; j2 < pointCount; j2++) {
            FloatPair coord = new FloatPair(0.0f, 0.0f);
            coord.first = (float) dataInputStream.readDouble();
            coord.second = (float) dataInputStream.readDouble();
            dataInputStream.readDouble();
            polygon.outer.points.add(coord);
          }
          int holeCount = dataInputStream.readInt();
          for (int ih = 0; ih < holeCount; ih++) {
            PointList hole = new PointList();
            int holePointCount = dataInputStream.readInt();
            for (int k = 0; k < holePointCount; k++) {
              FloatPair coord = new FloatPair(0.0f,0.0f);
              coord.first = (float)dataInputStream.readDouble();
              coord.second = (float)dataInputStream.readDouble();
              dataInputStream.readDouble();
              hole.points.add(coord);
            }
            polygon.holes.add(hole);
          }
          doc.polygons.add(polygon);
        }

        // Properties follow the geometry in three typed groups, string, int and double, each a
        // count followed by key-value pairs; the order must match saveCollection.
        int stringCount = dataInputStream.readInt();
        for(int pk = 0; pk < stringCount; pk++) {
          String key = dataInputStream.readUTF();
          String value = dataInputStream.readUTF();
          doc.stringProperties.put(key, value);
        }
        int intCount = dataInputStream.readInt();
        for(int pk = 0; pk < intCount; pk++) {
          String key = dataInputStream.readUTF();
          int value = dataInputStream.readInt();
          doc.intProperties.put(key, value);
        }
        int doubleCount = dataInputStream.readInt();
        for(int pk = 0; pk < doubleCount; pk++) {
          String key = dataInputStream.readUTF();
          double value = dataInputStream.readDouble();
          doc.doubleProperties.put(key, value);
        }

        // Sentinel corners (-9999 for the maximum, 9999 for the minimum) are replaced by the first
        // vertex seen. Holes are left out because they lie inside their outer ring.
        DoublePair boundsMax = new DoublePair(-9999.0, -9999.0);
        DoublePair boundsMin = new DoublePair(9999.0, 9999.0);

        extendBoundsPoints(doc.points, boundsMax, boundsMin);
        for(int ih = 0; ih < doc.lines.size(); ih++) {
          extendBoundsPoints(doc.lines.get(ih).points, boundsMax, boundsMin);
        }
        for(int il = 0; il < doc.polygons.size(); il++) {
          extendBoundsPoints(doc.polygons.get(il).outer.points, boundsMax, boundsMin);
        }
        doc.boundsMax = boundsMax;
        doc.boundsMin = boundsMin;

        // The feature must be in the list before buildStyle, which looks it up by index. Marker
        // type and radius are cached on the feature because containsPoint, collectInRect and
        // findFeatureAt read those fields directly.
        collections.get(index).features.add(doc);

        FeatureStyle style = buildStyle(new FeatureIndex(index, collections.get(index).features.size() - 1), true);
        collections.get(index).features.get(collections.get(index).features.size() - 1).markerType = style.markerType;
        collections.get(index).features.get(collections.get(index).features.size() - 1).radius = style.radius;
      }
      // A collection flagged styled whose features carry no recognised style properties is
      // switched to unstyled, so later renders skip property parsing.
      if(collections.get(index).styled && !hasStyledFeature(index)) {
        collections.get(index).styled = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        dataInputStream.close();
      } catch (Exception e2) {

      }
    }
  }

  void onReset() {
  }

  /**
   * Records where the collection lives: internal collections save to FeatureSafeData, and
   * saveCollection then deletes any FeatureData copy. Takes no lock, so locked edits call it
   * directly.
   */
  void setInternal(int index, boolean internal) {
    if(index < 0 || index >= collections.size()) {
      return;
    }
    collections.get(index).internal = internal;
  }

  /**
   * 線分距離計算
   * @param x 点x
   * @param y 点y
   * @param x1 線分始点x
   * @param y1 線分始点y
   * @param x2 線分終点x
   * @param y2 線分終点y
   * @return 距離の二乗
   */
  double distanceToSegmentSquared(double x, double y, double x1, double y1, double x2, double y2) {
    // Returns the squared distance from (x, y) to the segment from (x1, y1) to (x2, y2); squared
    // so callers can compare against a squared radius.
    double dx = x2 - x1;
    double dy = y2 - y1;
    double lengthSquare = dx * dx + dy * dy;

    // Projection of the point onto the segment direction, scaled by its length: below 0 the
    // nearest point is the start, above lengthSquare it is the end, otherwise it is the
    // perpendicular foot.
    double dot = -(dx * (x1 - x) + dy * (y1 - y));

    if (dot < 0.0) {
      return (x - x1) * (x - x1) + (y - y1) * (y - y1);
    } else if (dot > lengthSquare) {
      return (x - x2) * (x - x2) + (y - y2) * (y - y2);
    } else {
      // Perpendicular case: the cross product squared over the length squared. For the segment
      // (0,0)-(10,0) and point (5,3), dot = 50 lies within 0..100 and cross = -30, giving 900 /
      // 100 = 9, that is 3 squared; the point (-4,3) has dot -40 and returns 16 + 9 = 25.
      double cross = dx * (y1 - y) - dy * (x1 - x);
      return (cross * cross) / lengthSquare;
    }
  }

  /**
   *  コレクションを一つ上へ移動
   * @param index index
   */
  void moveUp(int index) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    // Index 0 cannot move up, and indexes outside the list change nothing.
    if (index > 0 && index < collections.size()) {
      // A fresh GeoDataset takes the moving entry's fields and feature list; the old entry's
      // features are cleared to null and the entry is removed after the copy is inserted.
      GeoDataset temp = new GeoDataset(collections.get(index).visible,
          collections.get(index).internal, collections.get(index).styled,
          collections.get(index).selected, collections.get(index).loaded,
          collections.get(index).name, collections.get(index).time,
          collections.get(index).memo, collections.get(index).pointColor,
          collections.get(index).lineColor, collections.get(index).polygonLineColor,
          collections.get(index).fillColor, collections.get(index).pointSize,
          collections.get(index).lineWidth, collections.get(index).polygonLineWidth,
          collections.get(index).boundsMax, collections.get(index).boundsMin,
          collections.get(index).fileName, collections.get(index).featureCount);
      temp.features = collections.get(index).features;
      collections.get(index).features = null;
      // Insert first, then remove: with [A, B, C] and index 2, inserting at 1 gives [A, C', B, C],
      // and removing index 3 (the old C, shifted by one) leaves [A, C', B].
      collections.add(index - 1, temp);
      collections.remove(index + 1);
      // Only the index records order, so the feature files are not rewritten.
      saveIndex();
    }
    lock.release();
  }

  /**
   * コレクションを一つ下へ移動
   * @param index index
   */
  void moveDown(int index) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    // The last collection cannot move down, and indexes outside the list change nothing.
    if(index >= 0 && index < collections.size() - 1) {
      GeoDataset temp = new GeoDataset(collections.get(index).visible,
          collections.get(index).internal, collections.get(index).styled,
          collections.get(index).selected, collections.get(index).loaded,
          collections.get(index).name, collections.get(index).time,
          collections.get(index).memo, collections.get(index).pointColor,
          collections.get(index).lineColor, collections.get(index).polygonLineColor,
          collections.get(index).fillColor, collections.get(index).pointSize,
          collections.get(index).lineWidth, collections.get(index).polygonLineWidth,
          collections.get(index).boundsMax, collections.get(index).boundsMin,
          collections.get(index).fileName, collections.get(index).featureCount);
      temp.features = collections.get(index).features;
      collections.get(index).features = null;
      // Insert two places ahead, then remove the original: [A, B, C] with index 0 becomes [A, B,
      // A', C] and then [B, A', C].
      collections.add(index + 2, temp);
      collections.remove(index);
      saveIndex();
    }
    lock.release();
  }

  /**
   * ストリームからインポート
   * @param inputStream inputStream
   * @param fileName ファイル名
   * @param progress progress view
   * @return エラーコード
   */
  int importStream(InputStream inputStream, String fileName,
                   TextView progress, boolean[] cancel) {

    // TextView updates must run on the main thread, so the status text is posted through a Handler
    // bound to the main Looper; the rest of this method can then run on a worker thread.
    if(progress != null) {
      Handler mainHandler = new Handler(Looper.getMainLooper());

      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          progress.setText("前処理中");
        }
      };
      mainHandler.post(runnable);
    }

    boolean locked = false;
    try {
      loading = false;

      // New collection named after the source, hidden until the import completes, marked loaded
      // because the loader fills its features, and colored from the current palette position.
      GeoDataset feature = new GeoDataset(
          false, false, true, false, true, fileName,
          (new Date()).getTime(), "",
          strokeColors.get(colorCursor), strokeColors.get(colorCursor), strokeColors.get(colorCursor),
          fillColors.get(colorCursor),
          20, 5, 2,
          new DoublePair(0.0,0.0), new DoublePair(0.0, 0.0), "",0);

      // The stored file name is the import time formatted as yyyy-MM-dd-HH-mm-ss in a fixed time
      // zone, made unique by uniqueFileName, with .fdt appended.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss", Locale.US);
      sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
      String fname = sdf.format(new Date(feature.time));

      feature.fileName = uniqueFileName(fname) + ".fdt";
      GeoJsonLoader geoJsonLoader = new GeoJsonLoader(feature);

      // Parsing runs before the lock is taken, so rendering and taps keep working during a long
      // import; cancel is handed to the loader. A nonzero loader code is returned with its error
      // texts and nothing is added.
      int code = geoJsonLoader.load(inputStream, fileName, progress, cancel);
      if(code != 0) {
        errorMessage = geoJsonLoader.errorMessage;
        errorDetail  = geoJsonLoader.errorDetail;
        return code;
      }
      center = geoJsonLoader.center;

      try {
        // An interrupt while waiting returns 99 with nothing added.
        lock.acquire();
      } catch (InterruptedException e) {
        return 99;
      }
      locked = true;

      collections.add(feature);

      // Marker type and radius are cached on every feature only when some feature has style
      // properties; otherwise the collection is marked unstyled.
      if(!hasStyledFeature(collections.size() - 1)) {
        collections.get(collections.size() - 1).styled = false;
      } else {
        // マーカー種別と半径を反映
        final int index = collections.size() - 1;
        for(int i = 0; i < collections.get(index).features.size(); i++) {
          FeatureStyle style = buildStyle(
              new FeatureIndex(index, i), true);
          collections.get(index).features.get(i).markerType = style.markerType;
          collections.get(index).features.get(i).radius = style.radius;
        }
      }

      updateAnchor(collections.size() - 1);
      // The collection is not internal, so saveCollection writes it to FeatureData; saveIndex then
      // records it.
      saveCollection(collections.size() - 1);
      saveIndex();

      // The next import takes the next palette pair; after the sixth the cursor wraps to 0.
      colorCursor++;
      if(colorCursor >= strokeColors.size()) {
        colorCursor = 0;
      }

      // Made visible only after the first save, then saveIndex runs again so the stored flag is
      // true as well.
      collections.get(collections.size() - 1).visible = true;
      selected = new FeatureIndex(-1, -1);
      saveIndex();

      // The map centre moves to the middle of the first feature's bounds; an import with no
      // features keeps the centre set from the loader.
      if(collections.get(collections.size() - 1).features.size() > 0) {
        center = new DoublePair((collections.get(collections.size() - 1).features.get(0).boundsMax.first +
            collections.get(collections.size() - 1).features.get(0).boundsMin.first) / 2.0,
            (collections.get(collections.size() - 1).features.get(0).boundsMax.second +
                collections.get(collections.size() - 1).features.get(0).boundsMin.second) / 2.0);
        updateAnchor(collections.size() - 1);
      }
      locked = false;
      lock.release();
    } catch (Exception e) {
      // Whether the lock is held depends on where the exception came from; locked tracks it so it
      // is released exactly once. Any exception gives code 3.
      if (locked) {
        lock.release();
      }
      errorMessage = e.getLocalizedMessage();
      errorDetail  = e.getMessage();
      return 3;
    }

    return 0;
  }

  /**
   *  属性値を取り込む
   * @param feature 地物インデックス
   * @param input 入力テキスト
   * @return　有効な情報があったか
   */
  boolean addPropertiesFromText(FeatureIndex feature, String input) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return false;
    }

    boolean added = false;
    // Only loaded collections are edited; for others nothing is parsed or saved and false is
    // returned.
    if (collections.get(feature.x).loaded) {
      // Each line is one property: tokens split on tab, space or comma, the first token is the key
      // and the second the value. String.split drops trailing empty tokens, so name, has one token
      // and is skipped.
      String[] lines = input.split("[\n]");
      for (int i = 0; i < lines.length; i++) {
        String[] tokens = lines[i].split("[\t ,]");
        if (tokens.length >= 2) {
          String key = "";
          String val = "";
          for (int j = 0; j < tokens.length; j++) {
            // An empty token ends the scan, so name,,x or a double space gives the key with an
            // empty value.
            if (tokens[j].equals("")) {
              break;
            }
            if (j == 0) {
              key = tokens[j];
            } else if (j == 1) {
              val = tokens[j];
            }
          }
          // Keys starting with an underscore are the style keys buildStyle reads and are refused
          // here, as is the one reserved literal key.
          if (!key.equals("") && !key.equals("地物") && !key.startsWith("_")) {
            // The key is first removed case-insensitively from all three typed maps, so Name
            // replaces an existing name, including a numeric one.
            removeProperty(feature, key);
            collections.get(feature.x).features.get(feature.y).stringProperties.put(key, val);
            added = true;
          }
        }
      }
      // 保存
      saveCollection(feature.x);
      saveIndex();
    }
    lock.release();
    return added;
  }

  /**
   * 矩形範囲指定で地物をフィルタ
   * @param results results to be edited
   * @param searchBound bounds for filters
   */
  void filterByViewport(ArrayList<SearchResult> results, SearchBounds searchBound) {
    // Disabled bounds keep every result. The walk runs backwards so removing an entry does not
    // shift entries still to be checked.
    if(searchBound.enabled) {
      for(int i = results.size() - 1; i >= 0; i--) {
        // Results with a latitude below -90.0 are never removed; any other result outside the
        // latitude and longitude limits is.
        if (results.get(i).lat >= -90.0) {
          if (results.get(i).lat < searchBound.minLat ||
              results.get(i).lat > searchBound.maxLat ||
              results.get(i).lon < searchBound.minLon ||
              results.get(i).lon > searchBound.maxLon) {
            results.remove(i);
          }
        }
      }
    }
  }

  /**
   * collection の削除
   * @param index deleting index
   */
  void removeCollection(int index, boolean safe) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    // The data file is deleted before the entry is dropped because deleteFiles looks the file name
    // up by index. The selection is cleared since its indexes may now point elsewhere. With safe
    // false the index file is not rewritten.
    if (index >= 0 && index < collections.size()) {
      deleteFiles(index);
      collections.remove(index);
      selected = new FeatureIndex(-1, -1);
      if (safe) {
        saveIndex();
      }
    }
    lock.release();
  }

  /**
   * コレクションファイルの削除
   * @param index 削除インデックス
   */
  void deleteFiles(int index) {
    // A collection with an empty file name has no data file to delete.
    if (index < 0 || index >= collections.size()) {
      return;
    }
    if (collections.get(index).fileName.equals("")) {
      return;
    }
    // internal picks FeatureSafeData and otherwise FeatureData, the same rule saveCollection and
    // loadFeatures use.
    File file = FileNames.getFilesFile("FeatureSafeData", collections.get(index).fileName);
    if (!collections.get(index).internal) {
      file = FileNames.getFilesFile("FeatureData", collections.get(index).fileName);
    }
    // Only internal (FeatureSafeData) files are reported to driveBackupManager.
    if (file.exists()) {
      file.delete();
    }
    if (collections.get(index).internal) {
      app.driveBackupManager.onLocalFileDeleted(file);
    }
  }

  /**
   * 地物と座標の削除
   * @param index 地物index
   * @param vertexIndex : 座標点index
   */
  void removeFeature(FeatureIndex index, int vertexIndex) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    if (index.x >= 0 && index.x < collections.size()) {
      // The collection is loaded first so index.y refers to its real feature list.
      if (!collections.get(index.x).loaded) {
        ensureLoaded(index.x);
      }
      if (index.y >= 0 && index.y < collections.get(index.x).features.size()) {
        // For point types only the vertex at vertexIndex is removed, and an out-of-range
        // vertexIndex removes nothing; the feature itself goes once its last point is gone. Other
        // types are removed whole and vertexIndex is ignored.
        if(collections.get(index.x).features.get(index.y).type == 4 ||
            collections.get(index.x).features.get(index.y).type == 1) {
          for(int i = 0; i < collections.get(index.x).features.get(index.y).points.size(); i++) {
            if(i == vertexIndex) {
              // 削除
              collections.get(index.x).features.get(index.y).points.remove(i);
              break;
            }
          }
          if(collections.get(index.x).features.get(index.y).points.size() == 0) {
            // 地物を消す
            collections.get(index.x).features.remove(index.y);
          }
        } else {
          collections.get(index.x).features.remove(index.y);
        }

        // The collection's bounds objects are extended in place by each remaining feature's box.
        DoublePair bMax = collections.get(index.x).boundsMax;
        DoublePair bMin = collections.get(index.x).boundsMin;
        for (int i = 0; i < collections.get(index.x).features.size(); i++) {
          ArrayList<DoublePair> pt = new ArrayList<>();
          pt.add(collections.get(index.x).features.get(i).boundsMax);
          pt.add(collections.get(index.x).features.get(i).boundsMin);
          extendBoundsLatLng(pt, bMax, bMin);
        }
        // featureCount mirrors the list size so the index file can report it without loading
        // features.
        collections.get(index.x).featureCount = collections.get(index.x).features.size();
        collections.get(index.x).boundsMin = bMin;
        collections.get(index.x).boundsMax = bMax;

        // Removing the last styled feature turns the collection's styled flag off; otherwise the
        // cached marker types and radii are rebuilt for every feature.
        if (!hasStyledFeature(index.x)) {
          collections.get(index.x).styled = false;
        } else {
          for (int i = 0; i < collections.get(index.x).features.size(); i++) {
            FeatureStyle style = buildStyle(new FeatureIndex(index.x, i), true);
            collections.get(index.x).features.get(i).markerType = style.markerType;
            collections.get(index.x).features.get(i).radius = style.radius;
          }
        }
        updateAnchor(index.x);
        saveCollection(index.x);
        saveIndex();
      }
    }
    lock.release();
  }

  /**
   * Deletes every key that equals key ignoring case from the string, int and double maps of one
   * feature. Matching keys are gathered first and removed after each loop, since removing while
   * iterating a keySet throws ConcurrentModificationException. Takes no lock and saves nothing;
   * callers do both.
   */
  void removeProperty(FeatureIndex index, String key) {
    ArrayList<String> remove = new ArrayList<>();
      key = key.toLowerCase();
    for(String s : collections.get(index.x).features.get(index.y).stringProperties.keySet()) {
      if(key.equals(s.toLowerCase())) {
        remove.add(s);
      }
    }
    for(int ir = 0; ir < remove.size(); ir++) {
      collections.get(index.x).features.get(index.y).stringProperties.remove(remove.get(ir));
    }
    remove.clear();

    for(String s : collections.get(index.x).features.get(index.y).intProperties.keySet()) {
      if(key.equals(s.toLowerCase())) {
        remove.add(s);
      }
    }
    for(int ir = 0; ir < remove.size(); ir++) {
      collections.get(index.x).features.get(index.y).intProperties.remove(remove.get(ir));
    }
    remove.clear();

    for(String s : collections.get(index.x).features.get(index.y).doubleProperties.keySet()) {
      if(key.equals(s.toLowerCase())) {
        remove.add(s);
      }
    }
    for(int ir = 0; ir < remove.size(); ir++) {
      collections.get(index.x).features.get(index.y).doubleProperties.remove(remove.get(ir));
    }
  }

  /**
   * マーク付きコレクションの削除
   * @param safe セーフインデックス
   */
  void removeMarkedCollections(boolean safe) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    // The walk runs backwards so removing index i leaves the lower indexes still to be visited
    // unchanged.
    for (int i = collections.size() - 1; i >= 0; i--) {
      if (collections.get(i).selected) {
        deleteFiles(i);
        collections.remove(i);
      }
    }
    selected = new FeatureIndex(-1, -1);
    if (safe) {
      saveIndex();
    }
    lock.release();
  }

  /**
   * Copies the name and the collection-wide style fields from dataset; features, files and bounds
   * are untouched. Only saveIndex runs because these fields are stored in the index file.
   */
  void updateCollectionStyle(int index, GeoDataset dataset) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    if (index >= 0 && index < collections.size()) {
      collections.get(index).name = dataset.name;
      collections.get(index).styled = dataset.styled;
      collections.get(index).pointColor = dataset.pointColor;
      collections.get(index).pointSize = dataset.pointSize;
      collections.get(index).lineColor = dataset.lineColor;
      collections.get(index).lineWidth = dataset.lineWidth;
      collections.get(index).polygonLineColor = dataset.polygonLineColor;
      collections.get(index).polygonLineWidth = dataset.polygonLineWidth;
      collections.get(index).fillColor = dataset.fillColor;
      saveIndex();
    }
    lock.release();
  }

  /**
   * コレクション内の地物を読み込む
   * @param index コレクションのインデックス
   * @return 呼び出し前に読込済だったか
   */
  boolean ensureLoaded(int index) {
    // Returns the loaded state before the call, which writeGpx and writeGeoJson use to unload
    // again afterwards.
    boolean wasLoaded = false;
    if (index >= 0 && index < collections.size()) {
      wasLoaded = collections.get(index).loaded;
      if (!collections.get(index).loaded) {
        // loaded becomes true even when loadFeatures could not open the file, leaving an empty
        // feature list, so later calls do not try to read it again.
        loadFeatures(index);
        // 読込済に設定
        collections.get(index).loaded = true;
      }
    }
    return wasLoaded;
  }

  /**
   * Replaces one part of a loaded feature's geometry with pt: all points for types 1 and 4, line
   * vertexIndex for types 2 and 5, or the outer ring of polygon vertexIndex for types 3 and 6,
   * with holes kept. An out-of-range vertexIndex changes no coordinates, but the bounds, centre
   * and save still run.
   */
  void setGeometry(FeatureIndex index, int vertexIndex, ArrayList<TrackPoint> pt) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    if (collections.get(index.x).loaded) {
      // 地物の座標を変更
      if (collections.get(index.x).features.get(index.y).type == 4 ||
          collections.get(index.x).features.get(index.y).type == 1) {
        collections.get(index.x).features.get(index.y).points.clear();
        for (int i = 0; i < pt.size(); i++) {
          collections.get(index.x).features.get(index.y).points.add(
              new FloatPair((float) pt.get(i).latitude, (float) pt.get(i).longitude));
        }
      } else if (collections.get(index.x).features.get(index.y).type == 5  ||
          collections.get(index.x).features.get(index.y).type == 2) {
        if (vertexIndex >= 0 && vertexIndex < collections.get(index.x).features.get(index.y).lines.size()) {
          collections.get(index.x).features.get(index.y).lines.get(vertexIndex).points.clear();
          for (int i = 0; i < pt.size(); i++) {
            collections.get(index.x).features.get(index.y).lines.get(vertexIndex).points.add(
                new FloatPair((float) pt.get(i).latitude, (float) pt.get(i).longitude));
          }
        }
      } else if (collections.get(index.x).features.get(index.y).type == 6 ||
          collections.get(index.x).features.get(index.y).type == 3) {
        if (vertexIndex >= 0 && vertexIndex < collections.get(index.x).features.get(index.y).polygons.size()) {
          collections.get(index.x).features.get(index.y).polygons.get(vertexIndex).outer.points.clear();
          for (int i = 0; i < pt.size(); i++) {
            collections.get(index.x).features.get(index.y).polygons.get(vertexIndex).outer.points.add(
                new FloatPair((float) pt.get(i).latitude, (float) pt.get(i).longitude));
          }
        }
      }
      // Feature bounds are rebuilt from the sentinels; an empty pt for a point feature leaves them
      // at -9999 and 9999, and the centre then becomes (0, 0).
      DoublePair boundsMax = new DoublePair(-9999.0, -9999.0);
      DoublePair boundsMin = new DoublePair(9999.0, 9999.0);
      extendBoundsPoints(collections.get(index.x).features.get(index.y).points, boundsMax, boundsMin);

      for (int i = 0; i < collections.get(index.x).features.get(index.y).lines.size(); i++) {
        extendBoundsPoints(collections.get(index.x).features.get(index.y).lines.get(i).points,
            boundsMax, boundsMin);
      }

      for (int i = 0; i < collections.get(index.x).features.get(index.y).polygons.size(); i++) {
        extendBoundsPoints(collections.get(index.x).features.get(index.y).polygons.get(i).outer.points,
            boundsMax, boundsMin);
      }
      collections.get(index.x).features.get(index.y).boundsMax = boundsMax;
      collections.get(index.x).features.get(index.y).boundsMin = boundsMin;
      center = new DoublePair((boundsMax.first + boundsMin.first) / 2.0,
          (boundsMax.second + boundsMin.second) / 2.0);

      // The collection bounds are extended in place by the feature's new box.
      DoublePair collectionMax = collections.get(index.x).boundsMax;
      DoublePair collectionMin = collections.get(index.x).boundsMin;
      ArrayList<DoublePair> pts = new ArrayList<>();
      pts.add(collections.get(index.x).features.get(index.y).boundsMax);
      pts.add(collections.get(index.x).features.get(index.y).boundsMin);
      extendBoundsLatLng(pts, collectionMax, collectionMin);
      collections.get(index.x).boundsMax = collectionMax;
      collections.get(index.x).boundsMin = collectionMin;
      updateAnchor(index.x);
      // An edited collection becomes internal, so saveCollection writes it to FeatureSafeData and
      // deletes the FeatureData copy.
      setInternal(index.x, true);
      saveCollection(index.x);
      saveIndex();
    }
    lock.release();
  }

  /**
   * Appends an empty, loaded, internal collection named Temp with a timestamp file name and
   * returns its index, or -1 if interrupted. Nothing is written to disk here and colorCursor is
   * not advanced.
   */
  int createTempCollection() {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return -1;
    }

    GeoDataset temp = new GeoDataset(
        false, true, true, false, true, "Temp",
        (new Date()).getTime(), "",
        strokeColors.get(colorCursor), strokeColors.get(colorCursor), strokeColors.get(colorCursor),
        fillColors.get(colorCursor),20.0f, 5.0f, 2.0f,
        new DoublePair(0.0, 0.0), new DoublePair(0.0,0.0), "",0);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
    String fname = sdf.format(new Date(temp.time));
    temp.fileName = uniqueFileName(fname) + ".fdt";
    collections.add(temp);
    int id = collections.size() - 1;
    lock.release();
    return id;
  }

  /**
   * Writes the version 102 layout that loadIndex reads, so the field order must stay in step with
   * it. An empty list deletes the index instead. Write errors are ignored, and driveBackupManager is
   * notified once the file has opened.
   */
  void saveIndex() {
    // The folder is created before opening because FileOutputStream fails when the parent
    // directory is missing; the index is always written to FeatureSafeData.
    FileNames.ensureFilesDir("FeatureSafeData");
    File file = FileNames.getFilesFile("FeatureSafeData", "collections.dat");
    if (collections.size() == 0) {
      file.delete();
      return;
    }

    FileOutputStream fileOutputStream;
    try {
      fileOutputStream = new FileOutputStream(file);
    } catch (Exception e) {
      return;
    }
    BufferedOutputStream bufferedStream = new BufferedOutputStream(fileOutputStream);
    DataOutputStream dataOutputStream = new DataOutputStream(bufferedStream);
    try {
      dataOutputStream.writeInt(102);
      dataOutputStream.writeInt(collections.size());
      for (int i = 0; i < collections.size(); i++) {
        dataOutputStream.writeBoolean(collections.get(i).visible);
        dataOutputStream.writeUTF(collections.get(i).name);
        dataOutputStream.writeLong(collections.get(i).time);
        dataOutputStream.writeUTF(collections.get(i).memo);
        dataOutputStream.writeInt(collections.get(i).pointColor);

        dataOutputStream.writeInt(collections.get(i).lineColor);
        dataOutputStream.writeInt(collections.get(i).polygonLineColor);
        dataOutputStream.writeInt(collections.get(i).fillColor);

        dataOutputStream.writeFloat(collections.get(i).pointSize);
        dataOutputStream.writeFloat(collections.get(i).lineWidth);
        dataOutputStream.writeFloat(collections.get(i).polygonLineWidth);

        dataOutputStream.writeDouble(collections.get(i).boundsMax.first);
        dataOutputStream.writeDouble(collections.get(i).boundsMax.second);

        dataOutputStream.writeDouble(collections.get(i).boundsMin.first);
        dataOutputStream.writeDouble(collections.get(i).boundsMin.second);
        dataOutputStream.writeUTF(collections.get(i).fileName);
        dataOutputStream.writeInt(collections.get(i).featureCount);
        dataOutputStream.writeBoolean(collections.get(i).styled);

        dataOutputStream.writeBoolean(collections.get(i).internal);
      }
    } catch (Exception e) {

    } finally {
      try {
        dataOutputStream.flush();
      } catch (Exception e) {
      }
      try {
        dataOutputStream.close();
      } catch (Exception e) {

      }

      app.driveBackupManager.onLocalFileChanged(file);
    }
  }

  /**
   * Builds a new feature of type 4, 5 or 6 from pt and appends it to collection index; any other
   * type value gives a feature with no geometry. The feature is dropped when the collection is not
   * loaded. center is set before the lock is taken.
   */
  void addFeature(int index, ArrayList<TrackPoint> pt, int type,
                  FeatureStyle style, String titleKey, String titleValue) {
    DocumentState doc = new DocumentState("", 0,
        new DoublePair(0.0, 0.0), new DoublePair(0.0, 0.0));
    doc.type = type;

    if(type == 4) {
      for(int i = 0; i < pt.size(); i++) {
        doc.points.add(new FloatPair((float)pt.get(i).latitude,(float)pt.get(i).longitude));
      }
    } else if(type == 5) {
      PointList group = new PointList();
      for(int i = 0; i < pt.size(); i++) {
        group.points.add(new FloatPair((float) pt.get(i).latitude, (float) pt.get(i).longitude));
      }
      doc.lines.add(group);
    } else if(type == 6){
      TrackBuffer buildingData = new TrackBuffer();
      for(int i = 0; i < pt.size(); i++) {
        buildingData.outer.points.add(new FloatPair((float) pt.get(i).latitude, (float) pt.get(i).longitude));
      }
      doc.polygons.add(buildingData);
    }
    // Bounds start at the sentinels, so a single point at (35.0, 139.0) gives a maximum and
    // minimum both equal to that point.
    DoublePair boundsMax = new DoublePair(-9999.0, -9999.0);
    DoublePair boundsMin = new DoublePair(9999.0, 9999.0);
    extendBoundsPoints(doc.points, boundsMax, boundsMin);
    for(int i = 0; i < doc.lines.size(); i++) {
      extendBoundsPoints(doc.lines.get(i).points, boundsMax, boundsMin);
    }
    for(int i = 0; i < doc.polygons.size(); i++) {
      extendBoundsPoints(doc.polygons.get(i).outer.points, boundsMax, boundsMin);
    }
    doc.boundsMax = boundsMax;
    doc.boundsMin = boundsMin;
    center = new DoublePair((boundsMax.first + boundsMin.first) / 2.0,
        (boundsMax.second + boundsMin.second) / 2.0);
    // An empty titleKey adds no property; otherwise the pair becomes the feature's first string
    // property.
    if(!titleKey.equals("")) {
      doc.stringProperties.put(titleKey, titleValue);
    }

    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    if (collections.get(index).loaded) {
      collections.get(index).features.add(doc);

      collections.get(index).featureCount = collections.get(index).features.size();
      // The new feature's box is merged into the collection's bounds objects in place.
      DoublePair collectionMax = collections.get(index).boundsMax;
      DoublePair collectionMin = collections.get(index).boundsMin;
      ArrayList<DoublePair> bounds = new ArrayList<>();
      bounds.add(doc.boundsMax);
      bounds.add(doc.boundsMin);
      extendBoundsLatLng(bounds, collectionMax, collectionMin);
      collections.get(index).boundsMin = collectionMin;
      collections.get(index).boundsMax = collectionMax;
      // 新要素のスタイル設定
      applyMarkerProperties(new FeatureIndex(index, collections.get(index).features.size() - 1), style);

      // When style was styled, applyMarkerProperties has already flagged the collection styled, so
      // this check can see the properties it wrote.
      if (!hasStyledFeature(index)) {
        collections.get(index).styled = false;
      } else {
        for (int ik = 0; ik < collections.get(index).features.size(); ik++) {
          FeatureStyle featureStyle = buildStyle(new FeatureIndex(index, ik), true);
          collections.get(index).features.get(ik).markerType = featureStyle.markerType;
          collections.get(index).features.get(ik).radius = featureStyle.radius;
        }
      }
      updateAnchor(index);
      saveCollection(index);
      saveIndex();
    }
    lock.release();
  }

  /**
   * コレクションを保存
   * @param index コレクションインデックス
   */
  void saveCollection(int index) {
    // Out-of-range indexes and collections without a file name are skipped.
    if(index < 0 || index >= collections.size()) {
      return;
    }
    if(collections.get(index).fileName.equals("")) {
      return;
    }

    FileNames.ensureFilesDir("FeatureSafeData");
    File file = FileNames.getFilesFile("FeatureSafeData", collections.get(index).fileName);
    if(!collections.get(index).internal) {
      FileNames.ensureFilesDir("FeatureData");
      file = FileNames.getFilesFile("FeatureData", collections.get(index).fileName);
    }
    // An internal collection's FeatureData copy is deleted, so the collection keeps a single file
    // and loadFeatures reads the one just written.
    if(collections.get(index).internal) {
      File dataFile = FileNames.getFilesFile("FeatureData", collections.get(index).fileName);
      if (dataFile.exists()) {
        dataFile.delete();
      }
    }

    // An empty collection deletes its file instead of writing one, and no backup notice is sent.
    if (collections.get(index).features.size() == 0) {
      file.delete();
      return;
    }

    FileOutputStream fileOutputStream;
    try {
      fileOutputStream = new FileOutputStream(file);
    } catch (Exception e) {
      return;
    }
    BufferedOutputStream bufferedStream = new BufferedOutputStream(fileOutputStream);
    DataOutputStream dataOutputStream = new DataOutputStream(bufferedStream);
    try {
      // Version 100 header, then the per-feature layout loadFeatures reads: name, type, points,
      // lines, polygons with holes, then string, int and double properties. Float coordinates are
      // widened to double and each vertex gets a third value of -9999.0.
      dataOutputStream.writeInt(100);
      dataOutputStream.writeInt(collections.get(index).features.size());
      for (int fe = 0; fe < collections.get(index).features.size(); fe++) {
        dataOutputStream.writeUTF(collections.get(index).features.get(fe).name);
        dataOutputStream.writeInt(collections.get(index).features.get(fe).type);
        dataOutputStream.writeInt(collections.get(index).features.get(fe).points.size());
        for (int i = 0; i < collections.get(index).features.get(fe).points.size(); i++) {
          dataOutputStream.writeDouble(collections.get(index).features.get(fe).points.get(i).first);
          dataOutputStream.writeDouble(collections.get(index).features.get(fe).points.get(i).second);
          dataOutputStream.writeDouble(-9999.0);
        }
        dataOutputStream.writeInt(collections.get(index).features.get(fe).lines.size());
        for (int li1 = 0; li1 < collections.get(index).features.get(fe).lines.size(); li1++) {
          dataOutputStream.writeInt(collections.get(index).features.get(fe).lines.get(li1).points.size());
          for (int i = 0; i < collections.get(index).features.get(fe).lines.get(li1).points.size(); i++) {
            dataOutputStream.writeDouble(collections.get(index).features.get(fe).lines.get(li1).points.get(i).first);
            dataOutputStream.writeDouble(collections.get(index).features.get(fe).lines.get(li1).points.get(i).second);
            dataOutputStream.writeDouble(-9999.0);
          }
        }
        dataOutputStream.writeInt(collections.get(index).features.get(fe).polygons.size());
        for (int i = 0; i < collections.get(index).features.get(fe).polygons.size(); i++) {
          dataOutputStream.writeInt(collections.get(index).features.get(fe).polygons.get(i).outer.points.size());
          for (int k = 0; k < collections.get(index).features.get(fe).polygons.get(i).outer.points.size(); k++) {
            dataOutputStream.writeDouble(collections.get(index).features.get(fe).polygons.get(i).outer.points.get(k).first);
            dataOutputStream.writeDouble(collections.get(index).features.get(fe).polygons.get(i).outer.points.get(k).second);
            dataOutputStream.writeDouble(-9999.0);
          }
          dataOutputStream.writeInt(collections.get(index).features.get(fe).polygons.get(i).holes.size());
          for (int k = 0; k < collections.get(index).features.get(fe).polygons.get(i).holes.size(); k++) {
            dataOutputStream.writeInt(collections.get(index).features.get(fe).polygons.get(i).holes.get(k).points.size());
            for (int az = 0; az < collections.get(index).features.get(fe).polygons.get(i).holes.get(k).points.size(); az++) {
              dataOutputStream.writeDouble(
                  collections.get(index).features.get(fe).polygons.get(i).holes.get(k).points.get(az).first);
              dataOutputStream.writeDouble(
                  collections.get(index).features.get(fe).polygons.get(i).holes.get(k).points.get(az).second);
              double height = -9999.0;
              dataOutputStream.writeDouble(height);
            }
          }
        }

        dataOutputStream.writeInt(collections.get(index).features.get(fe).stringProperties.size());
        for (String key : collections.get(index).features.get(fe).stringProperties.keySet()) {
          dataOutputStream.writeUTF(key);
          dataOutputStream.writeUTF(collections.get(index).features.get(fe).stringProperties.get(key));
        }
        dataOutputStream.writeInt(collections.get(index).features.get(fe).intProperties.size());
        for (String key : collections.get(index).features.get(fe).intProperties.keySet()) {
          dataOutputStream.writeUTF(key);
          dataOutputStream.writeInt(collections.get(index).features.get(fe).intProperties.get(key));
        }
        dataOutputStream.writeInt(collections.get(index).features.get(fe).doubleProperties.size());
        for (String key : collections.get(index).features.get(fe).doubleProperties.keySet()) {
          dataOutputStream.writeUTF(key);
          dataOutputStream.writeDouble(collections.get(index).features.get(fe).doubleProperties.get(key));
        }
      }
    } catch (Exception e) {

    } finally {
      // Write errors are swallowed; the stream is still flushed and closed and the notice below
      // still runs.
      try {
        dataOutputStream.flush();
      } catch (Exception e) {
      }
      try {
        dataOutputStream.close();
      } catch (Exception e) {

      }
      // Only FeatureSafeData files are reported to driveBackupManager.
      if(collections.get(index).internal) {
        app.driveBackupManager.onLocalFileChanged(file);
      }
    }
  }

  /**
   * コレクションを統合
   * @param index 統合先インデックス
   * @param mergeIndex 統合元インデックス
   */
  void mergeCollections(int index, int mergeIndex) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    // Both collections are loaded first so all features are present. Each source feature is copied
    // into a new DocumentState and appended to index; the source collection stays in the list.
    if(index >= 0 && index < collections.size() && mergeIndex >= 0 && mergeIndex < collections.size()) {
      if(!collections.get(index).loaded) {
        ensureLoaded(index);
      }
      if(!collections.get(mergeIndex).loaded) {
        ensureLoaded(mergeIndex);
      }

      DoublePair boundsMax = collections.get(index).boundsMax;
      DoublePair boundsMin = collections.get(index).boundsMin;
      for(int l1 = 0; l1 < collections.get(mergeIndex).features.size(); l1++) {
        DocumentState doc = new DocumentState();
        doc.copyFrom(collections.get(mergeIndex).features.get(l1));
        collections.get(index).features.add(doc);
        ArrayList<DoublePair> featureBounds = new ArrayList<>();
        featureBounds.add(collections.get(mergeIndex).features.get(l1).boundsMax);
        featureBounds.add(collections.get(mergeIndex).features.get(l1).boundsMin);
        extendBoundsLatLng(featureBounds, boundsMax, boundsMin);
      }
      collections.get(index).featureCount = collections.get(index).features.size();
      collections.get(index).boundsMin = boundsMin;
      collections.get(index).boundsMax = boundsMax;

      // The source's styled flag is carried over first because hasStyledFeature returns false for
      // a collection whose flag is off and would miss styled features that came from the source.
      if (collections.get(mergeIndex).styled) {
        collections.get(index).styled = true;
      }
      if (!hasStyledFeature(index)) {
        collections.get(index).styled = false;
      } else {
        // 追加スタイル適用
        for (int z = 0; z < collections.get(index).features.size(); z++) {
          FeatureStyle style = buildStyle(new FeatureIndex(index, z), true);
          collections.get(index).features.get(z).markerType = style.markerType;
          collections.get(index).features.get(z).radius = style.radius;
        }
      }
      updateAnchor(index);
      // The merged collection becomes internal and is saved to FeatureSafeData.
      setInternal(index, true);
      saveCollection(index);
      saveIndex();
    }
    lock.release();
  }

  /**
   * GeoJSON ファイルをエクスポート
   * @param fileName ファイル名
   * @param index collection index
   * @return エクスポート結果
   */
  StringResult exportGeoJsonFile(String fileName, int index, boolean targetRoot) {
    File dataFile;
    // targetRoot writes directly into the app files directory; otherwise the temp/features entry
    // is deleted, the directory is made again and the file goes there.
    if(targetRoot) {
      final File dirFile = AppContext.getInstance().getContext().getFilesDir();
      dataFile = new File(dirFile, fileName);
    }else {
      FileNames.deleteFilesEntry("temp", "features");
      FileNames.ensureNestedFilesDir("temp", "features");
      dataFile = FileNames.getNestedFilesFile("temp", "features", fileName);
    }
    if (dataFile.exists()) {
      try {
        dataFile.delete();
      } catch (Exception e2) {

      }
    }

    // Returns (false, "") when the file cannot be opened or writing fails, null if interrupted
    // while waiting for the lock, and (true, absolute path) on success.
    FileOutputStream fileOutputStream;
    try {
      fileOutputStream = new FileOutputStream(dataFile);
    } catch (Exception e) {
      return new StringResult(false, "");
    }
    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
    BufferedWriter writer = new BufferedWriter(outputStreamWriter);
    // The lock is held while writing because writeGeoJson reads collections and may load and
    // unload features.
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return null;
    }

    try {
      writeGeoJson(index, writer);
      writer.flush();
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        writer.close();
      } catch (IOException e2) {

      }
      lock.release();
      return new StringResult(false, "");
    }
    lock.release();
    return new StringResult(true, dataFile.getAbsolutePath());
  }

  /**
   * Draws the features listed in indices into a transparent 256 x 256 bitmap covering northWest to
   * southEast, skipping hidden collections and stale indexes. coef scales widths, point sizes and
   * dash lengths, and deeper is the zoom used to measure line and polygon bounds in pixels. With
   * selectedOnly only the selected feature is drawn, and the selected one is drawn in
   * contrastColor.
   */
  Bitmap renderTile(DoublePair northWest, DoublePair southEast,
                    ArrayList<FeatureIndex> indices, int deeper, boolean selectedOnly, float coef) {
    Bitmap bitmap = Bitmap.createBitmap(256, 256,
        Bitmap.Config.ARGB_8888);
    if (bitmap == null) {
      return null;
    }

    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    // Erasing to Color.TRANSPARENT makes the tile fully transparent, so only features show.
    bitmap.eraseColor(Color.TRANSPARENT);
    // The same density / 4 scale as the hit tests, applied to every stroke width and point size.
    float scale = AppContext.getInstance().getContext().getResources()
        .getDisplayMetrics().density / 4.0f;

    // The south-west corner is the origin for pixel math: x grows east from its longitude and y is
    // flipped from its latitude.
    DoublePair southWest = new DoublePair(southEast.first, northWest.second);
    // pixelsPerLatitude and pixelsPerLongitude are the pixels per degree of latitude and longitude across
    // the 256-pixel tile. A point a quarter of the way east of northWest lands at x = 64. y is
    // flipped: southEast.latitude maps to 255 and northWest.latitude to −1.
    double pixelsPerLatitude = 256.0 / (northWest.first - southEast.first);
    double pixelsPerLongitude = 256.0 / (southEast.second - northWest.second);

    // geoDestVertex is set to the tile's bounds and reused as the origin of every circle drawn
    // below.
    GeoBounds geoDestVertex = new GeoBounds();
    geoDestVertex.setBounds(southEast.first, northWest.first, northWest.second, southEast.second);

    for (int il = 0; il < indices.size(); il++) {
      int ix = indices.get(il).x;
      int iy = indices.get(il).y;

      if (selectedOnly) {
        if (ix != selected.x || iy != selected.y) {
          continue;
        }
      }
      // The lock is taken per feature and released before the next, so edits on other threads can
      // run between features of one tile. An interrupt returns null.
      try {
        lock.acquire();
      } catch (InterruptedException e) {
        return null;
      }

      // Indexes gathered earlier may be stale after a removal; such entries are skipped.
      if (ix >= collections.size() || iy >= collections.get(ix).features.size()) {
        lock.release();
        continue;
      }

      if (!collections.get(ix).visible) {
        lock.release();
        continue;
      }

      FeatureStyle style = buildStyle(indices.get(il), true);

      // Widths and sizes are divided by scale here and multiplied by scale when drawn, so the net
      // width is width times coef: a 5-wide line with coef 2 draws 10 pixels wide. Dash lengths
      // are multiplied by coef only.
      if(coef != 1.0f) {
        style.lineWidth = style.lineWidth * coef / scale;
        style.polygonLineWidth = style.polygonLineWidth * coef / scale;
        style.pointSize = style.pointSize * coef / scale;
        if(style.dashArray != null) {
          for (int ixk = 0; ixk < style.dashArray.length; ixk++) {
            style.dashArray[ixk] *= coef;
          }
        }
      }

      Path path = new Path();

      if (collections.get(ix).features.get(iy).type == 1 ||
          collections.get(ix).features.get(iy).type == 4) {
        // Non-circle point markers are filled ovals pointSize times scale pixels across, centred
        // on each vertex.
        if (style.markerType != 3) {
          paint.setColor(((ix == selected.x && iy == selected.y) ?
              contrastColor(style.pointColor) : style.pointColor));
          paint.setAntiAlias(true);
          paint.setStrokeWidth(style.pointSize * scale);
          paint.setStyle(Paint.Style.FILL);

          for (int vIndex = 0; vIndex < collections.get(ix).features.get(iy).points.size(); vIndex++) {
            double latitude = collections.get(ix).features.get(iy).points.get(vIndex).first;
            float x = (float) ((collections.get(ix).features.get(iy).points.get(vIndex).second - southWest.second) * pixelsPerLongitude);
            // With a tile from latitude 36 down to 35, pixelsPerLatitude is 256 and a point at
            // 35.5 lands at y = 255 - 0.5 * 256 = 127.
            float y = (float) (255 - ((latitude - southWest.first) * pixelsPerLatitude));
            float size = style.pointSize * scale;
            canvas.drawOval(FileNames.makeRectF(x - size / 2.0f, y - size / 2.0f, size, size), paint);
          }
        } else {
          // 円描画
          paint.setStrokeWidth(style.lineWidth * scale);
          // Round caps are chosen only when the first dash is no longer than the first gap.
          if (style.dashArray != null && style.dashArray.length >= 2) {
            paint.setPathEffect(new DashPathEffect(style.dashArray, 0.0f));
            if (style.dashArray[0] <= style.dashArray[1]) {
              paint.setStrokeCap(Paint.Cap.ROUND);
            }
          }
          // 円
          for (int vIndex = 0; vIndex < collections.get(ix).features.get(iy).points.size(); vIndex++) {
            path.reset();
            geoDestVertex.setOrigin(collections.get(ix).features.get(iy).points.get(vIndex).first,
                collections.get(ix).features.get(iy).points.get(vIndex).second);
            boolean first = true;
            // The circle is approximated by 180 vertices, one every 2 degrees of bearing, each
            // placed style.radius from the centre by geoDestVertex.destination.
            for (int ic = 0; ic < 180; ic++) {
              DoublePair orbit = geoDestVertex.destination(ic * 2.0, style.radius);
              float x = (float) ((orbit.second - southWest.second) * pixelsPerLongitude);
              float y = (float) (255 - ((orbit.first - southWest.first) * pixelsPerLatitude));
              if (first) {
                path.moveTo(x, y);
                first = false;
              } else {
                path.lineTo(x, y);
              }
            }
            path.close();

            // 内部を塗りつぶし
            paint.setColor(((ix == selected.x && iy == selected.y) ?
                contrastColor(style.fillColor) : style.fillColor));
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // Fill first, then stroke the same path, so the outline lies on top of the fill.
            canvas.drawPath(path, paint);

            paint.setColor(((ix == selected.x && iy == selected.y) ?
                contrastColor(style.lineColor) : style.lineColor));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
          }

          // The Paint is reused for every feature in the tile, so the dash effect and cap are
          // reset before the next one.
          if (style.dashArray != null && style.dashArray.length >= 2) {
            paint.setPathEffect(null);
            paint.setStrokeCap(Paint.Cap.BUTT);
          }
        }
      } else if (collections.get(ix).features.get(iy).type == 2 ||
          collections.get(ix).features.get(iy).type == 5) {
        // Line String
        LatLon northWestTile = FileNames.latLonToTile(collections.get(ix).features.get(iy).boundsMax.first,
            collections.get(ix).features.get(iy).boundsMin.second, deeper);
        // The feature's bounds are converted to pixels at zoom deeper to measure its size on
        // screen.
        LatLon southEastTile = FileNames.latLonToTile(collections.get(ix).features.get(iy).boundsMin.first,
            collections.get(ix).features.get(iy).boundsMax.second, deeper);
        double tileLeft = (northWestTile.lat * 256.0);
        double tileTop = (northWestTile.lon * 256.0);
        double tileRight = (southEastTile.lat * 256.0);
        double tileBottom = (southEastTile.lon * 256.0);
        paint.setStrokeWidth(style.lineWidth * scale);

        // A line feature under 5 pixels both wide and high is drawn as a filled rectangle of that
        // size at the middle of its bounds, in the plain line color even when selected.
        if (tileRight - tileLeft < 5.0 && tileBottom - tileTop < 5.0) {
          // 小さすぎる場合は矩形で描画
          double centerLat = (collections.get(ix).features.get(iy).boundsMax.first +
              collections.get(ix).features.get(iy).boundsMin.first) / 2.0;
          RectF rect = FileNames.makeRectF(
              (float) (((collections.get(ix).features.get(iy).boundsMax.second +
                  collections.get(ix).features.get(iy).boundsMin.second) / 2.0 - southWest.second) * pixelsPerLongitude),
              (float) (255 - (centerLat - southWest.first) * pixelsPerLatitude),
              (float) (tileRight - tileLeft), (float) (tileBottom - tileTop));
          paint.setColor(style.lineColor);
          paint.setAntiAlias(true);
          paint.setStyle(Paint.Style.FILL);
          canvas.drawRect(rect, paint);
        } else {
          if (style.dashArray != null && style.dashArray.length >= 2) {
            paint.setPathEffect(new DashPathEffect(style.dashArray, 0.0f));
            if (style.dashArray[0] <= style.dashArray[1]) {
              paint.setStrokeCap(Paint.Cap.ROUND);
            }
          }

          paint.setColor(((ix == selected.x && iy == selected.y) ?
              contrastColor(style.lineColor) : style.lineColor));
          paint.setAntiAlias(true);
          paint.setStyle(Paint.Style.STROKE);
          // Each part of a multiline is drawn as its own open path.
          for (int ih = 0; ih < collections.get(ix).features.get(iy).lines.size(); ih++) {
            path.reset();
            boolean first = true;
            for (int vIndex = 0; vIndex < collections.get(ix).features.get(iy).lines.get(ih).points.size(); vIndex++) {
              double latitude = collections.get(ix).features.get(iy).lines.get(ih).points.get(vIndex).first;
              float x = (float) ((collections.get(ix).features.get(iy).lines.get(ih).points.get(vIndex).second - southWest.second) * pixelsPerLongitude);
              float y = (float) (255 - ((latitude - southWest.first) * pixelsPerLatitude));

              if (first) {
                path.moveTo(x, y);
                first = false;
              } else {
                path.lineTo(x, y);
              }
            }
            canvas.drawPath(path, paint);
          }
          if (style.dashArray != null && style.dashArray.length >= 2) {
            paint.setPathEffect(null);
            paint.setStrokeCap(Paint.Cap.BUTT);
          }
        }

      } else if (collections.get(ix).features.get(iy).type == 3 || collections.get(ix).features.get(iy).type == 6) {
        // Polygon
        LatLon northWestTile = FileNames.latLonToTile(collections.get(ix).features.get(iy).boundsMax.first,
            collections.get(ix).features.get(iy).boundsMin.second, deeper);
        LatLon southEastTile = FileNames.latLonToTile(collections.get(ix).features.get(iy).boundsMin.first,
            collections.get(ix).features.get(iy).boundsMax.second, deeper);
        double tileLeft = (northWestTile.lat * 256.0);
        double tileTop = (northWestTile.lon * 256.0);
        double tileRight = (southEastTile.lat * 256.0);
        double tileBottom = (southEastTile.lon * 256.0);
        paint.setStrokeWidth(style.polygonLineWidth * scale);

        if (tileRight - tileLeft < 5.0 && tileBottom - tileTop < 5.0) {
          // 小さすぎる場合は矩形で描画
          double centerLat = (collections.get(ix).features.get(iy).boundsMax.first +
              collections.get(ix).features.get(iy).boundsMin.first) / 2.0;
          RectF rect = FileNames.makeRectF(
              (float) (((collections.get(ix).features.get(iy).boundsMax.second +
                  collections.get(ix).features.get(iy).boundsMin.second) / 2.0 - southWest.second) * pixelsPerLongitude),
              (float) (255 - (centerLat - southWest.first) * pixelsPerLatitude),
              (float) (tileRight - tileLeft), (float) (tileBottom - tileTop));
          paint.setColor(style.polygonLineColor);
          paint.setAntiAlias(true);
          paint.setStyle(Paint.Style.FILL);
          canvas.drawRect(rect, paint);
        } else {
          if (style.dashArray != null && style.dashArray.length >= 2) {
            paint.setPathEffect(new DashPathEffect(style.dashArray, 0.0f));
            if (style.dashArray[0] <= style.dashArray[1]) {
              paint.setStrokeCap(Paint.Cap.ROUND);
            }
          }

          for (int il2 = 0; il2 < collections.get(ix).features.get(iy).polygons.size(); il2++) {
            path.reset();
            boolean first = true;
            for (int i = 0; i < collections.get(ix).features.get(iy).polygons.get(il2).outer.points.size(); i++) {
              double latitude = collections.get(ix).features.get(iy).polygons.get(il2).outer.points.get(i).first;
              float x = (float) ((collections.get(ix).features.get(iy).polygons.get(il2).outer.points.get(i).second - southWest.second) * pixelsPerLongitude);
              float y = (float) (255 - ((latitude - southWest.first) * pixelsPerLatitude));
              if (first) {
                path.moveTo(x, y);
                first = false;
              } else {
                path.lineTo(x, y);
              }
            }
            // Holes are added to the same Path as further closed contours, so fill and outline are
            // each drawn in one call for the whole polygon.
            path.close();
            if (collections.get(ix).features.get(iy).polygons.get(il2).holes.size() > 0) {
              for (int il3 = 0; il3 < collections.get(ix).features.get(iy).polygons.get(il2).holes.size(); il3++) {
                first = true;
                for (int i = 0; i < collections.get(ix).features.get(iy).polygons.get(il2).holes.get(il3).points.size(); i++) {
                  double latitude = collections.get(ix).features.get(iy).polygons.get(il2).holes.get(il3).points.get(i).first;
                  float x = (float) ((collections.get(ix).features.get(iy).polygons.get(il2).holes.get(il3).points.get(i).second - southWest.second) * pixelsPerLongitude);
                  float y = (float) (255 - ((latitude - southWest.first) * pixelsPerLatitude));
                  if (first) {
                    path.moveTo(x, y);
                    first = false;
                  } else {
                    path.lineTo(x, y);
                  }
                }
                path.close();
              }
            }

            paint.setColor(((ix == selected.x && iy == selected.y) ?
                contrastColor(style.fillColor) : style.fillColor));
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);

            paint.setColor(((ix == selected.x && iy == selected.y) ?
                contrastColor(style.polygonLineColor) : style.polygonLineColor));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
          }
          if (style.dashArray != null && style.dashArray.length >= 2) {
            paint.setPathEffect(null);
            paint.setStrokeCap(Paint.Cap.BUTT);
          }
        }
      }
      lock.release();
    }
    return bitmap;
  }

  /**
   * gpx ファイルをエクスポート
   * @param fileName fileName
   * @param index index
   * @param targetRoot targetRoot
   * @return path
   */
  StringResult exportGpxFile(String fileName, int index, boolean targetRoot) {
    File dataFile;
    // Same folder choice, result values and locking as exportGeoJsonFile, with writeGpx producing
    // the content.
    if(targetRoot) {
      final File dirFile = AppContext.getInstance().getContext().getFilesDir();
      dataFile = new File(dirFile, fileName);
    }else {
      FileNames.deleteFilesEntry("temp", "features");
      FileNames.ensureNestedFilesDir("temp", "features");
      dataFile = FileNames.getNestedFilesFile("temp", "features", fileName);
    }
    if (dataFile.exists()) {
      try {
        dataFile.delete();
      } catch (Exception e2) {

      }
    }

    FileOutputStream fileOutputStream;
    try {
      fileOutputStream = new FileOutputStream(dataFile);
    } catch (Exception e) {
      return new StringResult(false, "");
    }
    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
    BufferedWriter writer = new BufferedWriter(outputStreamWriter);
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return null;
    }

    try {
      writeGpx(index, writer);
      writer.flush();
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        writer.close();
      } catch (IOException e2) {

      }
      lock.release();
      return new StringResult(false, "");
    }
    lock.release();
    return new StringResult(true, dataFile.getAbsolutePath());
  }

  /**
   * 属性を削除して保存
   * @param index 地物index
   * @param key キー
   */
  void deleteProperty(FeatureIndex index, String key) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }
    // Removes the key case-insensitively from all three maps, then marks the collection internal
    // so the edit is saved to FeatureSafeData.
    if (collections.get(index.x).loaded) {
      removeProperty(index, key);
      setInternal(index.x, true);
      saveCollection(index.x);
      saveIndex();
    }
    lock.release();
  }

  /**
   * Keeps the RGB of color and replaces its alpha, which Color.argb takes in the range 0..255; 127
   * gives about half opacity.
   */
  int withAlpha(int color, int alpha) {
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * 読み込んだ地物を破棄
   * @param index コレクションインデックス
   */
  void unload(int index) {
    // Drops the features from memory and clears loaded; nothing is saved, so edits must already
    // have gone through saveCollection.
    if (index >= 0 && index < collections.size() && collections.get(index).loaded) {
      collections.get(index).loaded = false;
      collections.get(index).features.clear();
    }
  }

  /**
   * 地物のスタイルを設定して保存
   * @param index 地物index
   * @param style スタイル
   */
  void setStyle(FeatureIndex index, FeatureStyle style) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }
    // applyMarkerProperties turns the style into underscore properties on the feature and, when
    // style.styled, flags the collection styled; the cached marker types and radii of all features
    // are then rebuilt from those properties.
    if (collections.get(index.x).loaded) {
      applyMarkerProperties(index, style);
      if (!hasStyledFeature(index.x)) {
        collections.get(index.x).styled = false;
      } else {
        for (int i = 0; i < collections.get(index.x).features.size(); i++) {
          FeatureStyle featureStyle = buildStyle(new FeatureIndex(index.x, i), true);
          collections.get(index.x).features.get(i).markerType = featureStyle.markerType;
          collections.get(index.x).features.get(i).radius = featureStyle.radius;
        }
      }
      saveCollection(index.x);
      saveIndex();
    }
    lock.release();
  }

  /**
   * 属性を設定
   * @param index 地物index
   * @param key キー
   * @param value 値
   * @param valueType 値タイプ
   */
  void setProperty(FeatureIndex index, String key, String value,  int valueType) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }
    if(collections.get(index.x).loaded) {
      // The old value is removed from every typed map first, so a key can change type: setting
      // height as a double removes a string height.
      removeProperty(index, key);
      // valueType 0 stores a string, 1 an int and 2 a double; any other value only removes the
      // key.
      if (valueType == 0) {
        collections.get(index.x).features.get(index.y).stringProperties.put(key, value);
      } else {
        // A value that does not parse is logged and not stored, and since removal already ran, the
        // key is then absent.
        try {
          if (valueType == 1) {
            int valueInt = Integer.parseInt(value);
            collections.get(index.x).features.get(index.y).intProperties.put(key, valueInt);
          } else if (valueType == 2) {
            double valueDouble = Double.parseDouble(value);
            collections.get(index.x).features.get(index.y).doubleProperties.put(key, valueDouble);
          }
        } catch (Exception e) {
          Log.d("debug", "Invalid Integer 946");
        }
      }
      // The collection is marked internal and saved even when nothing was stored.
      setInternal(index.x, true);
      saveCollection(index.x);
      saveIndex();
    }
    lock.release();
  }

  /**
   * Sets or clears a collection's delete mark, its selected flag, which removeMarkedCollections
   * acts on; out-of-range indexes are ignored.
   */
  void setMarkedForDelete(int index, boolean marked) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    if (index >= 0 && index < collections.size()) {
      collections.get(index).selected = marked;
    }
    lock.release();
  }

  /**
   * CDATA置換
   * @param str 文字列
   * @return str#CDATA
   */
  String wrapCdata(String str) {
    // An empty string is returned as is, without an empty CDATA section.
    if(str.equals("")) {
      return str;
    }
    // \p{C} removes control, format and other category C characters, tabs and newlines included.
    String printable = str.replaceAll("\\p{C}", "");
    // A literal ]]> would end the section early, so it is split across two sections: a]]>b becomes
    // <![CDATA[a]]]]><![CDATA[>b]]>.
    return "<![CDATA[" + printable.replace("]]>", "]]]]><![CDATA[>") + "]]>";
  }

  /**
   * Stores the given reference without the lock; (-1, -1) clears the selection.
   */
  void setSelection(FeatureIndex index) {
    selected = index;
  }

  /**
   * 点と矩形の当たり判定
   * @param northWest northWest
   * @param southEast southEast
   * @param collectPointsOnly collectPointsOnly
   * @param indices indices
   * @param collectSelectedOnly collectSelectedOnly
   */
  void collectInRect(DoublePair northWest,DoublePair southEast,
                     boolean collectPointsOnly, ArrayList<FeatureIndex> indices,
                     boolean collectSelectedOnly) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }

    // First pass, skipped in points-only mode: circle markers (type 3) are tested by distance,
    // because their drawn extent is the radius around each centre rather than their vertex bounds.
    // A feature is added once, at the first centre that qualifies.
    if(!collectPointsOnly) {
      GeoBounds geoDest = new GeoBounds();
      geoDest.setBounds(southEast.first, northWest.first, northWest.second, southEast.second);
      // Collections are visited from last to first, so hits from later collections come first in
      // indices.
      for (int i = collections.size() - 1; i >= 0; i--) {
        if (!collections.get(i).visible) {
          continue;
        }
        if (collectSelectedOnly) {
          if (i != selected.x) {
            continue;
          }
        }
        for (int ixk = 0; ixk < collections.get(i).features.size(); ixk++) {
          if (collections.get(i).features.get(ixk).type != 1 &&
              collections.get(i).features.get(ixk).type != 4) {
            continue;
          }
          if (collectSelectedOnly) {
            if (ixk != selected.y) {
              continue;
            }
          }
          if (collections.get(i).features.get(ixk).markerType == 3) {
            // 円描画
            for (int vIndex = 0; vIndex < collections.get(i).features.get(ixk).points.size(); vIndex++) {
              if (geoDest.isWithinDistance(new DoublePair(
                  collections.get(i).features.get(ixk).points.get(vIndex).first,
                  collections.get(i).features.get(ixk).points.get(vIndex).second),
                  collections.get(i).features.get(ixk).radius)) {
                FeatureIndex inDoc = new FeatureIndex(i, ixk);
                indices.add(inDoc);
                break;
              }
            }
          }
        }
      }
    }
    // Second pass: bounding-box overlap in degrees, x from longitude and y from latitude. The
    // whole collection's box is tested first so collections away from the rectangle are skipped
    // without looking at their features.
    for (int i = collections.size() - 1; i >= 0; i--) {
      if (!collections.get(i).visible) {
        continue;
      }
      if (collectSelectedOnly) {
        if (i != selected.x) {
          continue;
        }
      }

      RectF tileRect = FileNames.makeRectF((float) northWest.second, (float) southEast.first,
          (float) (southEast.second - northWest.second),
          (float) (northWest.first - southEast.first));
      RectF collectionBounds = FileNames.makeRectF((float) collections.get(i).boundsMin.second,
          (float) collections.get(i).boundsMin.first,
          (float) (collections.get(i).boundsMax.second - collections.get(i).boundsMin.second),
          (float) (collections.get(i).boundsMax.first - collections.get(i).boundsMin.first));
      if (!RectF.intersects(tileRect, collectionBounds)) {
        continue;
      }

      for (int id = 0; id < collections.get(i).features.size(); id++) {
        // Points-only mode keeps only types 1 and 4.
        if (collectPointsOnly) {
          if (collections.get(i).features.get(id).type != 1 &&
              collections.get(i).features.get(id).type != 4) {
            continue;
          }
        }
        if (collectSelectedOnly) {
          if (id != selected.y) {
            continue;
          }
        }
        // Circle markers were handled by the first pass; in points-only mode they are not
        // collected at all.
        if (collections.get(i).features.get(id).markerType == 3) {
          continue;
        }
        RectF featureBounds = FileNames.makeRectF((float) collections.get(i).features.get(id).boundsMin.second,
            (float) collections.get(i).features.get(id).boundsMin.first,
            (float) (collections.get(i).features.get(id).boundsMax.second - collections.get(i).features.get(id).boundsMin.second),
            (float) (collections.get(i).features.get(id).boundsMax.first - collections.get(i).features.get(id).boundsMin.first));
        if (RectF.intersects(tileRect, featureBounds)) {
          FeatureIndex inDoc = new FeatureIndex(i, id);
          indices.add(inDoc);
        }
      }
    }
    lock.release();
  }

  /**
   * マーカー属性を適用
   * @param index index
   */
  void applyMarkerProperties(FeatureIndex index, FeatureStyle style)  {
    // An unstyled style writes nothing and leaves the collection's flag unchanged.
    if(!style.styled) {
      return;
    }
    // The collection is flagged first so buildStyle, which ignores properties of unstyled
    // collections, reads what is written below.
    collections.get(index.x).styled = true;
    String markerType = "";

    // Any existing marker type key, whatever its case, is replaced; marker type 0 only removes it.
    removeProperty(index, "_markertype");
    if(style.markerType == 1) {
      markerType = "Icon";
      collections.get(index.x).features.get(index.y).stringProperties.put("_markerType", markerType);
    } else if(style.markerType == 2) {
      markerType = "Divicon";
      collections.get(index.x).features.get(index.y).stringProperties.put("_markerType", markerType);
    } else if(style.markerType == 3) {
      markerType = "Circle";
      collections.get(index.x).features.get(index.y).stringProperties.put("_markerType", markerType);
    } else if(style.markerType == 4) {
      markerType = "CircleMarker";
      collections.get(index.x).features.get(index.y).stringProperties.put("_markerType", markerType);
    }

    // Point features drop their old color and opacity. Circle markers then store line color,
    // opacity, weight, fill color and opacity, radius and dash array; other markers store only the
    // point color and its opacity.
    if(collections.get(index.x).features.get(index.y).type == 1 ||
        collections.get(index.x).features.get(index.y).type == 4) {
      removeProperty(index, "_color");
      removeProperty(index, "_opacity");

      if(style.markerType == 3) {
        removeProperty(index, "_weight");
        removeProperty(index, "_fillcolor");
        removeProperty(index, "_fillopacity");
        removeProperty(index, "_radius");
        removeProperty(index, "_dasharray");

        int r = Color.red(style.lineColor);
        int g = Color.green(style.lineColor);
        int b = Color.blue(style.lineColor);
        int a = Color.alpha(style.lineColor);
        // Colors are written as #RRGGBB with alpha stored separately as a fraction: alpha 204
        // becomes _opacity 0.8.
        collections.get(index.x).features.get(index.y).stringProperties.put(
            "_color", String.format(Locale.US, "#%02X%02X%02X", r, g, b));
        collections.get(index.x).features.get(index.y).doubleProperties.put("_opacity", a / 255.0);
        collections.get(index.x).features.get(index.y).doubleProperties.put("_weight", (double) style.lineWidth);

        r = Color.red(style.fillColor);
        g = Color.green(style.fillColor);
        b = Color.blue(style.fillColor);
        a = Color.alpha(style.fillColor);
        collections.get(index.x).features.get(index.y).stringProperties.put(
            "_fillColor", String.format(Locale.US, "#%02X%02X%02X", r, g, b));
        collections.get(index.x).features.get(index.y).doubleProperties.put("_fillOpacity", a / 255.0);

        collections.get(index.x).features.get(index.y).doubleProperties.put("_radius", style.radius);

        // Dash lengths are rounded to whole numbers and joined with commas, so 4.4 and 2.0 are
        // saved as 4,2.
        if(style.dashArray != null && style.dashArray.length > 0) {
          StringBuilder str = new StringBuilder();
          for (int il = 0; il < style.dashArray.length; il++) {
            str.append(String.format(Locale.US, "%.0f", style.dashArray[il]));
            if (il != style.dashArray.length - 1) {
              str.append(",");
            }
          }
          collections.get(index.x).features.get(index.y).stringProperties.put("_dashArray", str.toString());
        }
      } else {
        int r = Color.red(style.pointColor);
        int g = Color.green(style.pointColor);
        int b = Color.blue(style.pointColor);
        int a = Color.alpha(style.pointColor);
        collections.get(index.x).features.get(index.y).stringProperties.put("_color",
            String.format(Locale.US, "#%02X%02X%02X", r, g, b));
        collections.get(index.x).features.get(index.y).doubleProperties.put("_opacity", a / 255.0);
      }
    } else if(collections.get(index.x).features.get(index.y).type == 2 ||
        collections.get(index.x).features.get(index.y).type == 5) {
      // Lines store the line color and width, the fill color and the dash array; any _radius key
      // is left as it is.
      removeProperty(index, "_color");
      removeProperty(index, "_opacity");
      removeProperty(index, "_weight");
      removeProperty(index, "_fillcolor");
      removeProperty(index, "_fillopacity");
      removeProperty(index, "_dasharray");

      int r = Color.red(style.lineColor);
      int g = Color.green(style.lineColor);
      int b = Color.blue(style.lineColor);
      int a = Color.alpha(style.lineColor);
      collections.get(index.x).features.get(index.y).stringProperties.put("_color",
          String.format(Locale.US, "#%02X%02X%02X", r, g, b));
      collections.get(index.x).features.get(index.y).doubleProperties.put("_opacity", a / 255.0);
      collections.get(index.x).features.get(index.y).doubleProperties.put("_weight", (double)style.lineWidth);

      r = Color.red(style.fillColor);
      g = Color.green(style.fillColor);
      b = Color.blue(style.fillColor);
      a = Color.alpha(style.fillColor);
      collections.get(index.x).features.get(index.y).stringProperties.put(
          "_fillColor", String.format(Locale.US, "#%02X%02X%02X", r, g, b));
      collections.get(index.x).features.get(index.y).doubleProperties.put("_fillOpacity", a / 255.0);

      if(style.dashArray != null && style.dashArray.length > 0) {
        StringBuilder str = new StringBuilder();
        for (int il = 0; il < style.dashArray.length; il++) {
          str.append(String.format(Locale.US, "%.0f", style.dashArray[il]));
          if (il != style.dashArray.length - 1) {
            str.append(",");
          }
        }
        collections.get(index.x).features.get(index.y).stringProperties.put("_dashArray", str.toString());
      }
    } else if(collections.get(index.x).features.get(index.y).type == 3 ||
        collections.get(index.x).features.get(index.y).type == 6) {
      // Polygons take the outline color and width from the polygon fields, together with the fill
      // color and dash array.
      removeProperty(index, "_color");
      removeProperty(index, "_opacity");
      removeProperty(index, "_weight");
      removeProperty(index, "_fillcolor");
      removeProperty(index, "_fillopacity");
      removeProperty(index, "_dasharray");

      int r = Color.red(style.polygonLineColor);
      int g = Color.green(style.polygonLineColor);
      int b = Color.blue(style.polygonLineColor);
      int a = Color.alpha(style.polygonLineColor);
      collections.get(index.x).features.get(index.y).stringProperties.put("_color",
          String.format(Locale.US, "#%02X%02X%02X", r, g, b));
      collections.get(index.x).features.get(index.y).doubleProperties.put("_opacity", a / 255.0);
      collections.get(index.x).features.get(index.y).doubleProperties.put("_weight", (double)style.polygonLineWidth);

      r = Color.red(style.fillColor);
      g = Color.green(style.fillColor);
      b = Color.blue(style.fillColor);
      a = Color.alpha(style.fillColor);
      collections.get(index.x).features.get(index.y).stringProperties.put(
          "_fillColor", String.format(Locale.US, "#%02X%02X%02X", r, g, b));
      collections.get(index.x).features.get(index.y).doubleProperties.put("_fillOpacity", a / 255.0);

      if(style.dashArray != null && style.dashArray.length > 0) {
        StringBuilder str = new StringBuilder();
        for (int il = 0; il < style.dashArray.length; il++) {
          str.append(String.format(Locale.US, "%.0f", style.dashArray[il]));
          if (il != style.dashArray.length - 1) {
            str.append(",");
          }
        }
        collections.get(index.x).features.get(index.y).stringProperties.put("_dashArray", str.toString());
      }
    }
  }

  /**
   * マーカースタイルを持つかの判定
   * @param collectionIndex index
   * @return  持つか
   */
  boolean hasStyledFeature(int collectionIndex) {
    // True when any feature yields a styled FeatureStyle. buildStyle returns an unstyled style for
    // every feature of a collection whose flag is off, so callers set the flag first when they
    // need a real check.
    for(int i = 0; i < collections.get(collectionIndex).features.size(); i++) {
      FeatureStyle style  = buildStyle(new FeatureIndex(
          collectionIndex, i), true);
      if(style.styled) {
        // 変更あり
        return true;
      }
    }
    return false;
  }

  /**
   * コレクションの表示、非表示
   * @param index index
   * @param show show or hide
   * @param safeReturn safe index
   */
  void setCollectionVisible(int index, boolean show, boolean safeReturn) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return;
    }
    // Showing loads features first; hiding saves the index before unloading, so the hidden state
    // is stored while features leave memory. The selection is cleared either way.
    if (index >= 0 && index < collections.size()) {
      if(show){
        ensureLoaded(index);
      }
      collections.get(index).visible = show;
      selected = new FeatureIndex(-1, -1);

      // With safeReturn false the change stays in memory only.
      if (safeReturn) {
        saveIndex();
      }

      if(!show) {
        unload(index);
      } else {
        // Showing a non-empty collection recentres the map on its first feature.
        if (collections.get(index).features.size() > 0) {
          center = new DoublePair(
              (collections.get(index).features.get(0).boundsMax.first + collections.get(index).features.get(0).boundsMin.first) / 2.0,
              (collections.get(index).features.get(0).boundsMax.second + collections.get(index).features.get(0).boundsMin.second) / 2.0);
          updateAnchor(index);
        }
      }
    }
    lock.release();
  }

  /**
   * コレクションの属性を照会
   * @param keys キーワード
   * @param index コレクションインデックス
   * @return Found info
   */
  StringPairResult matchFeatureProperty(String[] keys, FeatureIndex index) {
    // A property matches when every keyword occurs, case-sensitively, in its key or in its value
    // text, and keywords may be split between the two: station and North both match name = North
    // station. An empty keyword array matches the first property examined.
    for (String key : collections.get(index.x).features.get(index.y).stringProperties.keySet()) {
      String value = collections.get(index.x).features.get(index.y).stringProperties.get(key);
      boolean ok = true;
      for (int il = 0; il < keys.length; il++) {
        if (!key.contains(keys[il]) && !value.contains(keys[il])) {
          // not found
          ok = false;
        }
      }
      if (ok) {
        return new StringPairResult(true, key, value);
      }
    }
    // Numbers are compared as text, ints with %d and doubles with %f, so 1.5 is searched as
    // 1.500000. String properties are checked first and the first match is returned.
    for (String key : collections.get(index.x).features.get(index.y).intProperties.keySet()) {
      String strvalue = String.format(Locale.US, "%d", collections.get(index.x).features.get(index.y).intProperties.get(key));
      boolean ok = true;
      for (int il = 0; il < keys.length; il++) {
        if (!key.contains(keys[il]) && !strvalue.contains(keys[il])) {
          // not found
          ok = false;
        }
      }
      if (ok) {
        return new StringPairResult(true, key, strvalue);
      }
    }
    for (String key : collections.get(index.x).features.get(index.y).doubleProperties.keySet()) {
      String strvalue = String.format(Locale.US, "%f", collections.get(index.x).features.get(index.y).doubleProperties.get(key));
      boolean ok = true;
      for (int il = 0; il < keys.length; il++) {
        if (!key.contains(keys[il]) && !strvalue.contains(keys[il])) {
          // not found
          ok = false;
        }
      }
      if (ok) {
        return new StringPairResult(true, key, strvalue);
      }
    }
    return new StringPairResult(false, "", "");
  }

  /**
   * Returns the first feature under the map centre, visiting collections from last to first and
   * features in order; null when nothing is hit or the wait for the lock is interrupted.
   */
  FeatureIndex findFeatureAt(DoublePair mapCenter, int zoom) {
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return null;
    }

    float scale = AppContext.getInstance().getContext().getResources()
        .getDisplayMetrics().density / 4.0f;

    LatLon centerPoint = FileNames.latLonToTile(mapCenter.first, mapCenter.second, zoom);
    double centerX = (centerPoint.lat * 256.0);
    double centerY = (centerPoint.lon * 256.0);
    // The tap radius is 30 scaled pixels; half of it, 15, is the margin around bounding boxes and
    // equals the line hit radius in containsPoint.
    double tapRadius = (scale * 30.0);

    for(int i = collections.size() - 1; i >= 0; i--) {
      if(!collections.get(i).visible) {
        continue;
      }
      // Collection bounds in pixels, north-west corner to south-east corner, converted once per
      // collection.
      LatLon left = FileNames.latLonToTile(collections.get(i).boundsMax.first, collections.get(i).boundsMin.second, zoom);
      LatLon right = FileNames.latLonToTile(collections.get(i).boundsMin.first, collections.get(i).boundsMax.second, zoom);
      double x1 = (left.lat * 256.0);
      double y1 = (left.lon * 256.0);
      double x2 = (right.lat * 256.0);
      double y2 = (right.lon * 256.0);

      for(int id = 0; id < collections.get(i).features.size(); id++) {
        // Point features skip the box tests, since an icon's hit box reaches beyond its vertex
        // bounds, and go straight to containsPoint.
        if(collections.get(i).features.get(id).type == 1 ||
            collections.get(i).features.get(id).type == 4) {
          FeatureIndex index = new FeatureIndex(i, id);
          if(containsPoint(mapCenter, zoom, index)) {
            lock.release();
            return index;
          }
          continue;
        }
        double margin = tapRadius / 2.0;
        // Negated comparisons make a NaN coordinate skip the feature as well.
        if(!(centerX >= x1 - margin) || !(centerX <= x2 + margin) ||
            !(centerY >= y1 - margin) || !(centerY <= y2 + margin)) {
          continue;
        }
        LatLon featureLeft = FileNames.latLonToTile(collections.get(i).features.get(id).boundsMax.first,
            collections.get(i).features.get(id).boundsMin.second, zoom);
        LatLon featureRight = FileNames.latLonToTile(collections.get(i).features.get(id).boundsMin.first,
            collections.get(i).features.get(id).boundsMax.second, zoom);
        double fx1 = (featureLeft.lat * 256.0);
        double fy1 = (featureLeft.lon * 256.0);
        double fx2 = (featureRight.lat * 256.0);
        double fy2 = (featureRight.lon * 256.0);
        // The feature's own box, with the same margin, must contain the tap before the exact test
        // runs.
        if(!(centerX >= fx1 - margin) || !(centerX <= fx2 + margin) ||
            !(centerY >= fy1 - margin) || !(centerY <= fy2 + margin)) {
          continue;
        }
        FeatureIndex index = new FeatureIndex(i, id);
        if(containsPoint(mapCenter, zoom, index)) {
          lock.release();
          return index;
        }
      }
    }
    lock.release();
    return null;
  }

  /**
   * Collects every feature in every collection whose properties match all values, along with the
   * matching key and value. Hidden collections are included; unloaded ones have no features to
   * match. Takes no lock, and search calls it while holding it.
   */
  ArrayList<SearchHit> searchFeatures(String[] values) {
    ArrayList<SearchHit> doneList = new ArrayList<>();
    for(int i = 0; i < collections.size(); i++) {
      for(int k = 0; k < collections.get(i).features.size(); k++) {
        StringPairResult kvp = matchFeatureProperty(values, new FeatureIndex(i, k));

        if (kvp.success) {
          SearchHit doc = new SearchHit(
              i, k, kvp.first, kvp.second);
          doneList.add(doc);
        }
      }
    }
    return doneList;
  }

  void onStop() {

  }

  /**
   * キー検索地物を内部データから抽出、場合によりマップ範囲限定で
   * @param query 検索文字列
   * @param searchBounds searchBound
   * @return 結果コレクション
   */
  ArrayList<SearchResult> search(String query, SearchBounds searchBounds) {
    ArrayList<SearchResult> resultList = new ArrayList<>();
    Pattern pattern;
    // Splits on runs of tabs, ASCII spaces and the ideographic space U+3000, so full-width spacing
    // also separates keywords.
    pattern = Pattern.compile("[\t 　]+");
    String[] values = pattern.split(query, 0);

    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return resultList;
    }

    // Empty tokens from a leading separator are dropped. An empty query keeps no keywords and then
    // matches every feature that has at least one property.
    if(values.length > 0) {
      ArrayList<String> valueList = new ArrayList<>();
      for(int i = 0; i < values.length; i++) {
        if(!values[i].equals("")) {
          valueList.add(values[i]);
        }
      }
      ArrayList<SearchHit> doneList = searchFeatures(valueList.toArray(new String[0]));

      if(doneList.size() > 0) {
        for(int i = 0; i < doneList.size(); i++) {
          // Each hit is placed at getFeatureAnchor and labelled key:value; the remaining
          // constructor arguments are fixed values.
          DoublePair pt = getFeatureAnchor(new FeatureIndex(doneList.get(i).collectionIndex, doneList.get(i).featureIndex));
          SearchResult result = new SearchResult(collections.get(doneList.get(i).collectionIndex).name,
              doneList.get(i).key + ":" + doneList.get(i).value,
              14, pt.first, pt.second, -9999.0,
              doneList.get(i).collectionIndex, doneList.get(i).featureIndex, 9999, 0.0);
          resultList.add(result);
        }
      }
    }

    // The viewport filter runs last and does nothing when the bounds are disabled.
    filterByViewport(resultList, searchBounds);
    lock.release();
    return resultList;
  }

  /**
   * gpx 組み立て
   * @param index コレクションindex
   * @param writer 出力
   * @throws IOException 例外
   */
  void writeGpx(int index, BufferedWriter writer) throws IOException {
    // GPX times are UTC in ISO form; every time element carries the collection's timestamp rather
    // than a per-point time.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    GeoBounds geoDest = new GeoBounds();
    // Origin holder for circle outlines, moved to each circle centre below.
    geoDest.setBounds(-90.0, 90.0, -180.0, 180.0);
    int wPointCount = 0;
    int lineCount = 0;
    boolean wasLoaded;

    // Loads features if needed; the unload at the end restores the earlier state when the
    // collection was not loaded before.
    wasLoaded = ensureLoaded(index);
    writer.write(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
        "<gpx version=\"1.1\" creator=\"Super Dem App\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
        " xmlns=\"http://www.topografix.com/GPX/1/1\"" +
        " xmlns:ext=\"http://www.ext.example/namespace/ext\"" +
        " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.ext.example/namespace/ext http://www.ext.example/namespace/ext.xsd\">\n");
    for (int i = 0; i < collections.get(index).features.size(); i++) {
      FeatureStyle style = buildStyle(new FeatureIndex(
          index, i), true);

      if(collections.get(index).features.get(i).type == 1 ||
          collections.get(index).features.get(i).type == 4) {
        // Non-circle point markers become waypoints named collection:n, numbered across all points
        // of the collection, with elevation 0.
        if(style.markerType != 3) {
          for (int iw = 0; iw < collections.get(index).features.get(i).points.size(); iw++) {
            {
              writer.write("<wpt lat=\"");
              writer.write(String.format(Locale.US, "%.6f", collections.get(index).features.get(i).points.get(iw).first));
              writer.write("\" lon=\"");
              writer.write(String.format(Locale.US, "%.6f", collections.get(index).features.get(i).points.get(iw).second));
              writer.write("\">\n");
            }

            {
              writer.write("<ele>");
              writer.write(String.format(Locale.US, "%.6f", 0.0));
              writer.write("</ele>\n");
            }
            {
              writer.write("<time>");
              Date date = new Date(collections.get(index).time);
              String output = sdf.format(date);
              writer.write(output);
              writer.write("</time>\n");
            }
            {
              writer.write("<name>");
              writer.write(wrapCdata(collections.get(index).name + ":" +
                  String.format(Locale.US, "%d", ++wPointCount)));
              writer.write("</name>\n");
            }
            {
              writer.write("<extensions>\n");
              writer.write("<ext:icon>");
              writer.write(String.format(Locale.US, "%d", 901001));
              writer.write("</ext:icon>\n");
              writer.write("</extensions>\n");
            }
            writer.write("</wpt>\n");
          }
        }
        else {
          // Draw circle
          for (int iw = 0; iw < collections.get(index).features.get(i).points.size(); iw++) {
            // Circle markers are exported as a 180-point track around each centre, one point every
            // 2 degrees.
            geoDest.setOrigin(collections.get(index).features.get(i).points.get(iw).first,
                collections.get(index).features.get(i).points.get(iw).second);
            {
              writer.write("<trk>\n");
            }

            {
              writer.write("<name>");
              // lineCount is shared by circles, lines and polygons, so track names and numbers
              // continue across all three.
              writer.write(wrapCdata(collections.get(index).name + ":" +
                  String.format(Locale.US, "%d", ++lineCount)));
              writer.write("</name>\n");
            }
            {
              writer.write("<number>");
              writer.write(String.format(Locale.US, "%d", lineCount));
              writer.write("</number>\n");
            }

            {
              writer.write("<extensions>\n");
              int r = Color.red(style.lineColor);
              int g = Color.green(style.lineColor);
              int b = Color.blue(style.lineColor);
              writer.write("<ext:line_color>");
              // The color is written blue, green, red: pure red (255, 0, 0) becomes 0000FF.
              writer.write(String.format(Locale.US, "%02X", b));
              writer.write(String.format(Locale.US, "%02X", g));
              writer.write(String.format(Locale.US, "%02X", r));
              writer.write("</ext:line_color>\n");

              // The width is truncated to a whole number, so 2.5 becomes 2.
              int size = (int) style.lineWidth;
              writer.write("<ext:line_size>");
              writer.write(String.format(Locale.US, "%d", size));
              writer.write("</ext:line_size>\n");

              writer.write("<ext:line_style>");
              writer.write(String.format(Locale.US, "%d", 1));
              writer.write("</ext:line_style>\n");

              writer.write("<ext:icon>");
              writer.write(String.format(Locale.US, "%d", 901001));
              writer.write("</ext:icon>\n");
              writer.write("</extensions>\n");
            }

            writer.write("<trkseg>\n");
            for (int ic = 0; ic < 180; ic++) {
              DoublePair orbit = geoDest.destination(ic * 2.0, style.radius);
              {
                writer.write("<trkpt lat=\"");
                writer.write(String.format(Locale.US, "%.6f", orbit.first));
                writer.write("\" lon=\"");
                writer.write(String.format(Locale.US, "%.6f", orbit.second));
                writer.write("\">\n");
              }
              {
                writer.write("<ele>");
                writer.write(String.format(Locale.US, "%.6f", 0.0));
                writer.write("</ele>\n");
              }
              {
                writer.write("<time>");
                Date date = new Date(collections.get(index).time);
                String output = sdf.format(date);
                writer.write(output);
                writer.write("</time>\n");
              }
              writer.write("</trkpt>\n");
            }
            writer.write("</trkseg>\n");
            writer.write("</trk>\n");
          }
        }
      } else if(collections.get(index).features.get(i).type == 2 ||
          collections.get(index).features.get(i).type == 5) {
        // Each part of a multiline becomes its own track.
        for (int ih = 0; ih < collections.get(index).features.get(i).lines.size(); ih++) {
          writer.write("<trk>\n");
          {
            writer.write("<name>");
            writer.write(wrapCdata(collections.get(index).name + ":" +
                String.format(Locale.US, "%d", ++lineCount)));
            writer.write("</name>\n");
          }
          {
            writer.write("<number>");
            writer.write(String.format(Locale.US, "%d", lineCount));
            writer.write("</number>\n");
          }

          {
            writer.write("<extensions>\n");
            int r = Color.red(style.lineColor);
            int g = Color.green(style.lineColor);
            int b = Color.blue(style.lineColor);
            writer.write("<ext:line_color>");
            writer.write(String.format(Locale.US, "%02X", b));
            writer.write(String.format(Locale.US, "%02X", g));
            writer.write(String.format(Locale.US, "%02X", r));
            writer.write("</ext:line_color>\n");

            int size = (int) style.lineWidth;
            writer.write("<ext:line_size>");
            writer.write(String.format(Locale.US, "%d", size));
            writer.write("</ext:line_size>\n");

            writer.write("<ext:line_style>");
            writer.write(String.format(Locale.US, "%d", 1));
            writer.write("</ext:line_style>\n");

            writer.write("<ext:icon>");
            writer.write(String.format(Locale.US, "%d", 901001));
            writer.write("</ext:icon>\n");
            writer.write("</extensions>\n");
          }

          writer.write("<trkseg>\n");
          {
            for (int ih2 = 0; ih2 < collections.get(index).features.get(i).lines.get(ih).points.size(); ih2++) {
              {
                writer.write("<trkpt lat=\"");
                writer.write(String.format(Locale.US, "%.6f",
                    collections.get(index).features.get(i).lines.get(ih).points.get(ih2).first));
                writer.write("\" lon=\"");
                writer.write(String.format(Locale.US, "%.6f",
                    collections.get(index).features.get(i).lines.get(ih).points.get(ih2).second));
                writer.write("\">\n");
              }
              {
                writer.write("<ele>");
                writer.write(String.format(Locale.US, "%.6f", 0.0));
                writer.write("</ele>\n");
              }
              {
                Date date = new Date(collections.get(index).time);
                String output = sdf.format(date);
                writer.write("<time>");
                writer.write(output);
                writer.write("</time>\n");
              }
              writer.write("</trkpt>\n");
            }
          }
          writer.write("</trkseg>\n");
          writer.write("</trk>\n");
        }
      } else if(collections.get(index).features.get(i).type == 3 ||
          collections.get(index).features.get(i).type == 6) {
        for (int il = 0; il < collections.get(index).features.get(i).polygons.size(); il++) {
          // Empty rings are skipped; only outer rings are exported, holes are not.
          if (collections.get(index).features.get(i).polygons.get(il).outer.points.size() <= 0) {
            continue;
          } {
            writer.write("<trk>\n");
          }

          {
            writer.write("<name>");
            writer.write(wrapCdata(collections.get(index).name + ":" +
                String.format(Locale.US, "%d", ++lineCount)));
            writer.write("</name>\n");
          }
          {
            writer.write("<number>");
            writer.write(String.format(Locale.US, "%d", lineCount));
            writer.write("</number>\n");
          }

          {
            writer.write("<extensions>\n");
            int r = Color.red(style.polygonLineColor);
            int g = Color.green(style.polygonLineColor);
            int b = Color.blue(style.polygonLineColor);
            writer.write("<ext:line_color>");
            writer.write(String.format(Locale.US, "%02X", b));
            writer.write(String.format(Locale.US, "%02X", g));
            writer.write(String.format(Locale.US, "%02X", r));
            writer.write("</ext:line_color>\n");

            int size = (int) style.polygonLineWidth;
            writer.write("<ext:line_size>");
            writer.write(String.format(Locale.US, "%d", size));
            writer.write("</ext:line_size>\n");

            writer.write("<ext:line_style>");
            writer.write(String.format(Locale.US, "%d", 1));
            writer.write("</ext:line_style>\n");

            writer.write("<ext:icon>");
            writer.write(String.format(Locale.US, "%d", 901001));
            writer.write("</ext:icon>\n");
            writer.write("</extensions>\n");
          }

          writer.write("<trkseg>\n");
          for (int ip = 0; ip < collections.get(index).features.get(i).polygons.get(il).outer.points.size(); ip++) {
            {
              writer.write("<trkpt lat=\"");
              writer.write(String.format(Locale.US, "%.6f",
                  collections.get(index).features.get(i).polygons.get(il).outer.points.get(ip).first));
              writer.write("\" lon=\"");
              writer.write(String.format(Locale.US, "%.6f",
                  collections.get(index).features.get(i).polygons.get(il).outer.points.get(ip).second));
              writer.write("\">\n");
            }
            {
              writer.write("<ele>");
              writer.write(String.format(Locale.US, "%.6f", 0.0));
              writer.write("</ele>\n");
            }
            {
              writer.write("<time>");
              Date date = new Date(collections.get(index).time);
              String output = sdf.format(date);
              writer.write(output);
              writer.write("</time>\n");
            }
            writer.write("</trkpt>\n");
          }
          // 始点に戻して閉じる
          {
            writer.write("<trkpt lat=\"");
            writer.write(String.format(Locale.US, "%.6f",
                collections.get(index).features.get(i).polygons.get(il).outer.points.get(0).first));
            writer.write("\" lon=\"");
            writer.write(String.format(Locale.US, "%.6f",
                collections.get(index).features.get(i).polygons.get(il).outer.points.get(0).second));
            writer.write("\">\n");
          }
          {
            writer.write("<ele>");
            writer.write(String.format(Locale.US, "%.6f", 0.0));
            writer.write("</ele>\n");
          }
          {
            writer.write("<time>");
            Date date = new Date(collections.get(index).time);
            String output = sdf.format(date);
            writer.write(output);
            writer.write("</time>\n");
          }
          writer.write("</trkpt>\n");
          writer.write("</trkseg>\n");
          writer.write("</trk>\n");
        }
      }
    }
    writer.write("</gpx>\n");
    // Only a collection that this call loaded is unloaded again.
    if(!wasLoaded) {
      unload(index);
    }
  }

  /**
   * GeoJson 出力
   * @param index コレクションインデックス
   * @param writer writer
   * @throws IOException 例外
   */
  void writeGeoJson(int index, BufferedWriter writer) throws IOException {
    // Writes one FeatureCollection; loading and unloading follow the same rule as writeGpx.
    boolean wasLoaded = ensureLoaded(index);
    writer.write("{\"type\": \"FeatureCollection\",\"features\": [");
    for(int i = 0; i < collections.get(index).features.size(); i++) {
      writer.write("{\"type\": \"Feature\",\"geometry\": {");
      // Coordinates are written longitude first, as GeoJSON requires, from the stored
      // latitude-longitude pairs with six decimals.
      if(collections.get(index).features.get(i).type == 1) {
        // Type 1 writes only its first point; with no points the geometry object gets no type
        // member.
        if(collections.get(index).features.get(i).points.size() > 0) {
          writer.write("\"type\": \"Point\", \"coordinates\": [");
          {
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).points.get(0).second));
            writer.write(",");
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).points.get(0).first));
          }
          writer.write("]");
        }
      } else if(collections.get(index).features.get(i).type == 4) {
        writer.write("\"type\": \"MultiPoint\", \"coordinates\": [");
        for(int k = 0; k < collections.get(index).features.get(i).points.size(); k++) {
          writer.write("[");
          writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).points.get(k).second));
          writer.write(",");
          writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).points.get(k).first));
          writer.write("]");
          if(k != collections.get(index).features.get(i).points.size() - 1) {
            writer.write(",");
          }
        }
        writer.write("]");
      } else if(collections.get(index).features.get(i).type == 2) {
        writer.write("\"type\": \"LineString\", \"coordinates\": [");
        // LineString (type 2) writes only the first line, and Polygon (type 3) likewise only the
        // first polygon.
        if(collections.get(index).features.get(i).lines.size() > 0) {
          for (int k = 0; k < collections.get(index).features.get(i).lines.get(0).points.size(); k++) {
            writer.write("[");
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).lines.get(0).points.get(k).second));
            writer.write(",");
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).lines.get(0).points.get(k).first));
            writer.write("]");
            if (k != collections.get(index).features.get(i).lines.get(0).points.size() - 1) {
              writer.write(",");
            }
          }
        }
        writer.write("]");
      } else if(collections.get(index).features.get(i).type == 5) {
        writer.write("\"type\": \"MultiLineString\", \"coordinates\": [");
        for(int k = 0; k < collections.get(index).features.get(i).lines.size(); k++) {
          writer.write("[");
          for (int j = 0; j < collections.get(index).features.get(i).lines.get(k).points.size(); j++) {
            writer.write("[");
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).lines.get(k).points.get(j).second));
            writer.write(",");
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).lines.get(k).points.get(j).first));
            writer.write("]");
            if (j != collections.get(index).features.get(i).lines.get(k).points.size() - 1) {
              writer.write(",");
            }
          }
          writer.write("]");
          if(k != collections.get(index).features.get(i).lines.size() - 1) {
            writer.write(",");
          }
        }
        writer.write("]");
      } else if(collections.get(index).features.get(i).type == 3) {
        writer.write("\"type\": \"Polygon\", \"coordinates\": [");
        if(collections.get(index).features.get(i).polygons.size() > 0) {
          writer.write("[");
          for (int k = 0; k < collections.get(index).features.get(i).polygons.get(0).outer.points.size(); k++) {
            writer.write("[");
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).polygons.get(0).outer.points.get(k).second));
            writer.write(",");
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).polygons.get(0).outer.points.get(k).first));
            writer.write("]");
            if (k != collections.get(index).features.get(i).polygons.get(0).outer.points.size() - 1) {
              writer.write(",");
            }
          }
          writer.write("]");
          // Holes follow the outer ring as further rings, each preceded by a comma.
          for (int ih = 0; ih < collections.get(index).features.get(i).polygons.get(0).holes.size(); ih++) {
            writer.write(",[");
            for (int ip = 0; ip < collections.get(index).features.get(i).polygons.get(0).holes.get(ih).points.size(); ip++) {
              writer.write("[");
              writer.write(String.format(Locale.US, "%f",
                  collections.get(index).features.get(i).polygons.get(0).holes.get(ih).points.get(ip).second));
              writer.write(",");
              writer.write(String.format(Locale.US, "%f",
                  collections.get(index).features.get(i).polygons.get(0).holes.get(ih).points.get(ip).first));
              writer.write("]");
              if (ip != collections.get(index).features.get(i).polygons.get(0).holes.get(ih).points.size() - 1) {
                writer.write(",");
              }
            }
            writer.write("]");
          }
        }
        writer.write("]");
      } else if(collections.get(index).features.get(i).type == 6) {
        // MultiPolygon nests each polygon's outer ring and holes one level deeper than Polygon
        // does.
        writer.write("\"type\": \"MultiPolygon\", \"coordinates\": [");
        for(int k = 0; k < collections.get(index).features.get(i).polygons.size(); k++) {
          writer.write("[");
          writer.write("[");
          for (int j = 0; j < collections.get(index).features.get(i).polygons.get(k).outer.points.size(); j++) {
            writer.write("[");
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).polygons.get(k).outer.points.get(j).second));
            writer.write(",");
            writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).polygons.get(k).outer.points.get(j).first));
            writer.write("]");
            if (j != collections.get(index).features.get(i).polygons.get(k).outer.points.size() - 1) {
              writer.write(",");
            }
          }
          writer.write("]");
          for(int h = 0; h < collections.get(index).features.get(i).polygons.get(k).holes.size(); h++) {
            writer.write(",[");
            for (int j = 0; j < collections.get(index).features.get(i).polygons.get(k).holes.get(h).points.size(); j++) {
              writer.write("[");
              writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).polygons.get(k).holes.get(h).points.get(j).second));
              writer.write(",");
              writer.write(String.format(Locale.US, "%f", collections.get(index).features.get(i).polygons.get(k).holes.get(h).points.get(j).first));
              writer.write("]");
              if (j != collections.get(index).features.get(i).polygons.get(k).holes.get(h).points.size() - 1) {
                writer.write(",");
              }
            }
            writer.write("]");
          }
          writer.write("]");
          if(k != collections.get(index).features.get(i).polygons.size() - 1) {
            writer.write(",");
          }
        }
        writer.write("]");
      }
      writer.write("},");
      writer.write("\"properties\": {");
      ArrayList<ListItem> keyInfo = new ArrayList<>();
      for (String key : collections.get(index).features.get(i).stringProperties.keySet()) {
        String value = collections.get(index).features.get(i).stringProperties.get(key);
        // String values lose control characters and have double quotes deleted rather than
        // escaped, so a word in quotes is written without them. Keys are written unchanged.
        value = value.replaceAll("\\p{C}", "");
        value = value.replace("\"", "");
        keyInfo.add(new ListItem(key, 0, value, 0, 0.0));
      }

      for(String key : collections.get(index).features.get(i).intProperties.keySet()) {
        int value = collections.get(index).features.get(i).intProperties.get(key);
        keyInfo.add(new ListItem(key, 1, "", value, 0.0));
      }

      for(String key : collections.get(index).features.get(i).doubleProperties.keySet()) {
        double value = collections.get(index).features.get(i).doubleProperties.get(key);
        keyInfo.add(new ListItem(key, 2, "",0, value));
      }

      // ソート
      Collections.sort(keyInfo, new Comparator<ListItem>() {
        @Override
        public int compare(ListItem n, ListItem n2) {
          // Keys from all three maps are merged and sorted by String.compareTo, so uppercase names
          // come before _ keys, which come before lowercase names.
          return n.key.compareTo(n2.key);
        }
      });

      for(int ik = 0; ik < keyInfo.size(); ik++) {
        writer.write("\"");
        writer.write(keyInfo.get(ik).key);
        writer.write("\": ");
        if(keyInfo.get(ik).type == 0) {
          // A string property whose value is exactly null is written unquoted, giving a JSON null.
          if(!keyInfo.get(ik).stringValue.equals("null")) {
            writer.write("\"");
            writer.write(keyInfo.get(ik).stringValue);
            writer.write("\"");
          } else {
            writer.write(keyInfo.get(ik).stringValue);
          }
        } else if(keyInfo.get(ik).type == 1) {
          writer.write(String.format(Locale.US, "%d", keyInfo.get(ik).intValue));
        } else if(keyInfo.get(ik).type == 2) {
          // Doubles are written with six decimals, so 0.8 becomes 0.800000.
          writer.write(String.format(Locale.US, "%f", keyInfo.get(ik).doubleValue));
        }
        if(ik != keyInfo.size() - 1) {
          writer.write(",");
        }
      }

      writer.write("}");
      writer.write("}");
      if(i != collections.get(index).features.size() - 1) {
        writer.write(",");
      }
    }
    writer.write("]");
    // The crs member names CRS84, longitude-latitude order, matching the coordinate order above.
    writer.write(",\"crs\": {\"properties\": {\"name\": \"");
    writer.write("urn:ogc:def:crs:OGC:1.3:CRS84");
    writer.write("\"},\"type\": \"name\"}");
    writer.write("}");
    if(!wasLoaded) {
      unload(index);
    }
  }

  /**
   * Copies the coordinates of one editable part into TrackPoints, choosing the part the same way
   * setGeometry does: all points for types 1 and 4, line verticesIndex for types 2 and 5, or the
   * outer ring of polygon verticesIndex for types 3 and 6. The result is empty when the collection
   * is not loaded, the part index is out of range or the wait for the lock is interrupted.
   */
  ArrayList<TrackPoint> getVerticesOf(FeatureIndex index, int verticesIndex) {
    ArrayList<TrackPoint> vertices = new ArrayList<>();
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return vertices;
    }

    if (!collections.get(index.x).loaded) {
      lock.release();
      return vertices;
    }

    if(collections.get(index.x).features.get(index.y).type == 4 ||
        collections.get(index.x).features.get(index.y).type == 1) {
      for(int iw = 0; iw < collections.get(index.x).features.get(index.y).points.size(); iw++) {
        vertices.add(new TrackPoint(
            collections.get(index.x).features.get(index.y).points.get(iw).first,
            collections.get(index.x).features.get(index.y).points.get(iw).second, 0.0,
            -9999.0, -9999.0, 0L, 0, "", "", "",
            -1, (byte)0, ""));
      }
    } else if(collections.get(index.x).features.get(index.y).type == 2 ||
        collections.get(index.x).features.get(index.y).type == 5) {
      if(verticesIndex >= 0 && verticesIndex < collections.get(index.x).features.get(index.y).lines.size()) {
        for(int iw = 0; iw < collections.get(index.x).features.get(index.y).lines.get(verticesIndex).points.size();
            iw++) {
          vertices.add(new TrackPoint(
              collections.get(index.x).features.get(index.y).lines.get(verticesIndex).points.get(iw).first,
              collections.get(index.x).features.get(index.y).lines.get(verticesIndex).points.get(iw).second, 0.0,
              -9999.0, -9999.0, 0L, 0, "", "", "",
              -1, (byte)0, ""));
        }
      }
    }
    else if(collections.get(index.x).features.get(index.y).type == 3 ||
        collections.get(index.x).features.get(index.y).type == 6) {
      if(verticesIndex >= 0 && verticesIndex < collections.get(index.x).features.get(index.y).polygons.size()) {
        for(int iw = 0; iw <
            collections.get(index.x).features.get(index.y).polygons.get(verticesIndex).outer.points.size();
            iw++) {
          vertices.add(
              new TrackPoint(
                  collections.get(index.x).features.get(index.y).polygons.get(verticesIndex).outer.points.get(iw).first,
                  collections.get(index.x).features.get(index.y).polygons.get(verticesIndex).outer.points.get(iw).second,
                  0.0,
                  -9999.0, -9999.0, 0L, 0, "", "", "",
                  -1, (byte)0, ""));
        }
      }
    }
    lock.release();
    return vertices;
  }

  /**
   * Returns the type code 1 to 6, or 0 when either index is out of range or the collection is not
   * loaded. Takes no lock.
   */
  int getFeatureType(FeatureIndex index) {
    if(index.x < 0 || index.x >= collections.size()) {
      return 0;
    }
    if(index.y < 0 || index.y >= collections.get(index.x).features.size()) {
      return 0;
    }
    if(!collections.get(index.x).loaded) {
      return 0;
    }
    return collections.get(index.x).features.get(index.y).type;
  }

  /**
   * Subtracts each channel from the largest channel and uses alpha 127: (204, 51, 0) has maximum
   * 204 and becomes (0, 153, 204), and any gray, white included, becomes black.
   */
  int contrastColor(int baseCol) {
    int r = Color.red(baseCol);
    int g = Color.green(baseCol);
    int b = Color.blue(baseCol);
    Color.alpha(baseCol);

    int t = r;
    if (g > t) {t = g;}
    if (b > t) {t = b;}
    return Color.argb(127, (t - r), (t - g), (t - b));
  }

  /**
   * Picks a position for a feature: its first point, else the first vertex of its first line, else
   * the centre of its bounds for polygons. When the first line is empty, or the feature has no
   * geometry, it falls back to the collection's minimum corner.
   */
  DoublePair getFeatureAnchor(FeatureIndex index) {
    if(collections.get(index.x).features.get(index.y).points.size() > 0) {
      return new DoublePair(collections.get(index.x).features.get(index.y).points.get(0).first,
          collections.get(index.x).features.get(index.y).points.get(0).second);
    }
    if (collections.get(index.x).features.get(index.y).lines.size() > 0) {
      if(collections.get(index.x).features.get(index.y).lines.get(0).points.size() > 0) {
        return new DoublePair(collections.get(index.x).features.get(index.y).lines.get(0).points.get(0).first,
            collections.get(index.x).features.get(index.y).lines.get(0).points.get(0).second);
      }
    } else if (collections.get(index.x).features.get(index.y).polygons.size() > 0) {
      double latitude = (collections.get(index.x).features.get(index.y).boundsMax.first +
                         collections.get(index.x).features.get(index.y).boundsMin.first) / 2.0;
      double longitude = (collections.get(index.x).features.get(index.y).boundsMax.second +
                          collections.get(index.x).features.get(index.y).boundsMin.second) / 2.0;
      return new DoublePair(latitude, longitude);
    }
    return new DoublePair(collections.get(index.x).boundsMin.first,
                        collections.get(index.x).boundsMin.second);
  }

  /**
   *  アンカーの更新
   */
  void updateAnchor(int index) {
    // Uses the first feature only: its first point, else its first line's first vertex, else its
    // first polygon's first outer vertex. An empty collection, line or ring returns without
    // changing anchor. Takes no lock.
    if(collections.get(index).features.size() > 0) {
      if(collections.get(index).features.get(0).points.size() > 0) {
        anchor = new DoublePair(collections.get(index).features.get(0).points.get(0).first,
            collections.get(index).features.get(0).points.get(0).second);
      } else if (collections.get(index).features.get(0).lines.size() > 0) {
        if(collections.get(index).features.get(0).lines.get(0).points.size() <= 0) {
          return;
        }
        anchor = new DoublePair(collections.get(index).features.get(0).lines.get(0).points.get(0).first,
            collections.get(index).features.get(0).lines.get(0).points.get(0).second);
      } else {
        if(collections.get(index).features.get(0).polygons.size() <= 0 ||
            collections.get(index).features.get(0).polygons.get(0).outer.points.size() <= 0) {
          return;
        }
        anchor = new DoublePair(collections.get(index).features.get(0).polygons.get(0).outer.points.get(0).first,
            collections.get(index).features.get(0).polygons.get(0).outer.points.get(0).second);
      }
    }
  }

  /**
   * ライン長さの測定
   * @param index コレクションidx
   * @return 長さ
   */
  double polylineLength(FeatureIndex index) {
    // Sums the distances between consecutive vertices of every part of a line feature using
    // geoMath.distanceByMethod with method 2. Other types, out-of-range indexes and parts with
    // fewer than two vertices add nothing.
    double sum = 0.0;
    if(index.x >= collections.size() || (index.y >= collections.get(index.x).features.size())) {
      return sum;
    }

    if(collections.get(index.x).features.get(index.y).type != 5 &&
       collections.get(index.x).features.get(index.y).type != 2) {
      return sum;
    }
    for(int ih = 0; ih < collections.get(index.x).features.get(index.y).lines.size(); ih++) {
      if (collections.get(index.x).features.get(index.y).lines.get(ih).points.size() < 2) {
        continue;
      }
      double latA = collections.get(index.x).features.get(index.y).lines.get(ih).points.get(0).first;
      double lonA = collections.get(index.x).features.get(index.y).lines.get(ih).points.get(0).second;
      for (int i = 1; i < collections.get(index.x).features.get(index.y).lines.get(ih).points.size(); i++) {
        double latB = collections.get(index.x).features.get(index.y).lines.get(ih).points.get(i).first;
        double lonB = collections.get(index.x).features.get(index.y).lines.get(ih).points.get(i).second;
        sum += geoMath.distanceByMethod(latB, lonB, latA, lonA, 2);
        // The end of each segment becomes the start of the next.
        latA = latB;
        lonA = lonB;
      }
    }

    return sum;
  }

  /**
   *  範囲拡張
   * @param list list
   * @param boundsMax boundsMax
   * @param boundsMin boundsMin
   */
  void extendBoundsLatLng(ArrayList<DoublePair> list, DoublePair boundsMax, DoublePair boundsMin) {
    // Widens boundsMax and boundsMin in place to cover every pair, so passing a collection's own
    // bounds objects updates them directly. From the sentinels, the pairs (35.0, 139.0) and (36.0,
    // 138.5) give a maximum of (36.0, 139.0) and a minimum of (35.0, 138.5).
    for (int i = 0; i < list.size(); i++) {
      boundsMax.first = Math.max(boundsMax.first, list.get(i).first);
      boundsMax.second = Math.max(boundsMax.second, list.get(i).second);
      boundsMin.first = Math.min(boundsMin.first, list.get(i).first);
      boundsMin.second = Math.min(boundsMin.second, list.get(i).second);
    }
  }

  /**
   * Same widening for float pairs; an empty list leaves the bounds unchanged, so the sentinels
   * remain for features without vertices.
   */
  void extendBoundsPoints(ArrayList<FloatPair> list, DoublePair boundsMax, DoublePair boundsMin) {
    for (int i = 0; i < list.size(); i++) {
      boundsMax.first = Math.max(boundsMax.first, list.get(i).first);
      boundsMax.second = Math.max(boundsMax.second, list.get(i).second);
      boundsMin.first = Math.min(boundsMin.first, list.get(i).first);
      boundsMin.second = Math.min(boundsMin.second, list.get(i).second);
    }
  }

  /**
   *  点やエッジの当たり判定
   * @param index index
   * @param latitude 基準緯度
   * @param longitude 基準経度
   * @param latitude1 範囲の緯度1
   * @param longitude1 範囲の経度1
   * @param latitude2 範囲の緯度2
   * @param longitude2 範囲の経度2
   * @return point index or edge index
   */
  int nearestVertexIndex(FeatureIndex index, double latitude, double longitude,
                         double latitude1, double longitude1, double latitude2, double longitude2) {
    int vertexIndex = -1;
    double north;
    double south;
    // The two corners may arrive in either order; they are sorted into north, south, west and
    // east.
    if(latitude1 < latitude2) {
      north = latitude2;
      south = latitude1;
    } else {
      north = latitude1;
      south = latitude2;
    }
    double west;
    double east;
    if(longitude1 > longitude2) {
      west = longitude2;
      east = longitude1;
    } else {
      west = longitude1;
      east = longitude2;
    }
    // Only vertices inside the box count, ranked by straight-line distance in degrees from
    // (latitude, longitude); 9999 exceeds any such distance. A strictly smaller distance is needed
    // to replace the best, so ties keep the earlier vertex.
    double targetValue = 9999.0;
    if(collections.get(index.x).loaded) {
      if(collections.get(index.x).features.get(index.y).type == 4 ||
          collections.get(index.x).features.get(index.y).type == 1) {
        for(int iw = 0; iw < collections.get(index.x).features.get(index.y).points.size(); iw++) {
          float xc = collections.get(index.x).features.get(index.y).points.get(iw).first;
          float yc = collections.get(index.x).features.get(index.y).points.get(iw).second;
          if(north >= (double)xc && south <= (double)xc &&
              west <= (double)yc && east >= (double)yc) {
            double ox = Math.abs((double)xc - latitude);
            double oy = Math.abs((double)yc - longitude);
            double squareSum = Math.hypot(ox, oy);
            // For point types the result is the index of the nearest vertex itself.
            if(targetValue > squareSum) {
              targetValue = squareSum;
              vertexIndex = iw;
            }
          }
        }
      } else if(collections.get(index.x).features.get(index.y).type == 5 ||
          collections.get(index.x).features.get(index.y).type == 2) {
        for(int ix = 0; ix < collections.get(index.x).features.get(index.y).lines.size(); ix++) {
          for(int iw = 0; iw < collections.get(index.x).features.get(index.y).lines.get(ix).points.size(); iw++) {
            float xc = collections.get(index.x).features.get(index.y).lines.get(ix).points.get(iw).first;
            float yc = collections.get(index.x).features.get(index.y).lines.get(ix).points.get(iw).second;
            if(north >= (double)xc && south <= (double)xc &&
                west <= (double)yc && east >= (double)yc) {
              double ox = Math.abs((double)xc - latitude);
              double oy = Math.abs((double)yc - longitude);
              double squareSum = Math.hypot(ox, oy);
              if(targetValue > squareSum) {
                targetValue = squareSum;
                // For lines the result is the index of the part that holds the nearest vertex, not
                // the vertex; polygons below return the polygon index the same way.
                vertexIndex = ix;
              }
            }
          }
        }
      } else if(collections.get(index.x).features.get(index.y).type == 6 ||
          collections.get(index.x).features.get(index.y).type == 3) {
        for(int ix = 0; ix < collections.get(index.x).features.get(index.y).polygons.size(); ix++) {
          for(int iw = 0; iw < collections.get(index.x).features.get(index.y).polygons.get(ix).outer.points.size(); iw++) {
            float xc = collections.get(index.x).features.get(index.y).polygons.get(ix).outer.points.get(iw).first;
            float yc = collections.get(index.x).features.get(index.y).polygons.get(ix).outer.points.get(iw).second;
            if(north >= (double)xc && south <= (double)xc &&
                west <= (double)yc && east >= (double)yc) {
              double ox = Math.abs((double)xc - latitude);
              double oy = Math.abs((double)yc - longitude);
              double squareSum = Math.hypot(ox, oy);
              if(targetValue > squareSum) {
                targetValue = squareSum;
                vertexIndex = ix;
              }
            }
          }
        }
      }
    }
    // -1 means no vertex lies inside the box or the collection is not loaded.
    return vertexIndex;
  }

  /**
   * Looks up position vertexIndex + offset: a point of a type-4 feature, the first vertex of that
   * line of a type-5 feature, or the first outer vertex of that polygon of a type-6 feature. Other
   * types, unloaded collections and out-of-range targets return -1. A target whose part is empty
   * keeps its index with the position (-9999, -9999).
   */
  IndexedPair getVertexAt(FeatureIndex index, int vertexIndex, int offset) {
    DoublePair pt = (new DoublePair(-9999.0, -9999.0));
    int target = vertexIndex + offset;
    try {
      lock.acquire();
    } catch (InterruptedException e) {
      return new IndexedPair(-1, pt);
    }

    boolean ok = true;
    if(collections.get(index.x).loaded) {
      if(collections.get(index.x).features.get(index.y).type == 4) {
        if(target >= 0 && target < collections.get(index.x).features.get(index.y).points.size()) {
          pt = new DoublePair(
              collections.get(index.x).features.get(index.y).points.get(target).first,
              collections.get(index.x).features.get(index.y).points.get(target).second);
        } else {
          ok = false;
        }
      } else if(collections.get(index.x).features.get(index.y).type == 5) {
        if(target >= 0 && target < collections.get(index.x).features.get(index.y).lines.size()) {
          if(collections.get(index.x).features.get(index.y).lines.get(target).points.size() > 0) {
            pt = new DoublePair(
                collections.get(index.x).features.get(index.y).lines.get(target).points.get(0).first,
                collections.get(index.x).features.get(index.y).lines.get(target).points.get(0).second);
          }
        } else {
          ok = false;
        }
      } else if(collections.get(index.x).features.get(index.y).type == 6 &&
          target >= 0 && target < collections.get(index.x).features.get(index.y).polygons.size()) {
        if(collections.get(index.x).features.get(index.y).polygons.get(target).outer.points.size() > 0) {
          pt = new DoublePair(
              collections.get(index.x).features.get(index.y).polygons.get(target).outer.points.get(0).first,
              collections.get(index.x).features.get(index.y).polygons.get(target).outer.points.get(0).second);
        }
      } else {
        ok = false;
      }
    } else {
      ok = false;
    }
    lock.release();
    if(ok) {
      return new IndexedPair(target, pt);
    } else {
      return new IndexedPair(-1, pt);
    }
  }
}
