/*
 * Draws a crosshair with fixed 40 dp arms in the middle of the view and, below it, an altitude
 * reading in three pieces: a prefixed integer part, a smaller two-digit decimal part and a unit
 * suffix. setAlt converts and formats the altitude into heightLabel, altDecimal and unitSuffix,
 * then invalidates. onDraw draws the cross and then those strings with one shared Paint, each step
 * setting the paint state it needs. An empty heightLabel stands for no altitude and suppresses the
 * text, while updateSize derives a label box from a sample reading during measurement.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class WidgetCrossPalette extends View {
  private final float labelTextSize = 16;
  private final float valueTextSize = 12;
  private final Typeface typeface = Typeface.MONOSPACE;
  private float padding = 6;
  private float horizontalPadding = 0;
  private float verticalPadding = 0;
  private boolean doubleSpaced = false;  
  private UnitFormatter fmt = UnitFormatter.getInstance();
  Paint paint;
  boolean visible = true;
  SettingsStore s = SettingsStore.getInstance();
  float density = getResources().getDisplayMetrics().density;
  private float measuredWidth = 0;
  private float measuredHeight = 0;
  /**
   * Arm length in pixels, e.g. 120 at density 3.0; drawCrosshair and the label offset both use it.
   */
  private int crossSize = (int)(40*density);  // fixed cross size
  String heightLabel = ""; 
  String altDecimal = "";
  String unitSuffix = "";
  double altitude = 0;

  void updateSize() {
    final float scale = getResources().getDisplayMetrics().density;
    SettingsStore s = SettingsStore.getInstance();
    horizontalPadding = 10*getResources().getDisplayMetrics().density;
    verticalPadding = 10*getResources().getDisplayMetrics().density;

    // measure the widest expected height label
    FileNames.Bounds labelSize = FileNames.measureText(paint, "標高 8888.88 m", labelTextSize*scale);
    // Label height plus padding above and below, doubled plus 2 dp when doubleSpaced, then
    // vertical padding on both sides.
    measuredHeight = labelSize.height + padding * 2;
    if(doubleSpaced) {
      measuredHeight *= 2;
      measuredHeight += 2*scale;
    }
    measuredHeight += 2*verticalPadding;
    if(s.autoScale)
      ;
    else
      ;
    // width including: padding+height label+horizontal padding on both sides
    measuredWidth = padding + labelSize.width + 2*horizontalPadding;
  }

  void drawLabels(Canvas canvas) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    int white = Color.rgb(255,255,255);
    int black = Color.rgb(0,0,0);
    final float scale = density;
    float labelTextSize = this.labelTextSize * scale;
    float valueTextSize = this.valueTextSize * scale;
    // Text is placed relative to the lower end of the cross's vertical arm, so it sits below the
    // cross.
    int offset = h/2+crossSize/2;
    // draw alt texts
    if(!heightLabel.equals("")) { // altitude is valid
      FileNames.Bounds szHeightLabel = FileNames.measureTextWithFont(paint, heightLabel, typeface, labelTextSize);
      FileNames.Bounds szAltDecimal = FileNames.measureTextWithFont(paint, altDecimal, typeface, valueTextSize);
      FileNames.Bounds szUnitSuffix = FileNames.measureTextWithFont(paint, unitSuffix, typeface, labelTextSize);
      // Centres the three pieces as one run, counting the 2 px and 1 px gaps between them; e.g.
      // widths 80, 15 and 20 in a 300 px view give xPos = 150 - 118/2 = 91.
      float xPos = w/2f - (szHeightLabel.width+2+szAltDecimal.width+1+szUnitSuffix.width)/2;
    	  
      paint.setTypeface(Typeface.MONOSPACE);
      paint.setTextSize(labelTextSize);
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setAntiAlias(true);
      paint.setColor(white);                                            
      // Each piece is drawn twice at the same spot: first white with a thick fill-and-stroke as a
      // halo, then black with stroke width 0 on top, so the dark text gets a light outline.
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setStrokeWidth(3.33f*density);  // Providing an outline requires a bit of extra width
      canvas.drawText(heightLabel, xPos, offset+padding+szHeightLabel.ascent+verticalPadding, paint);
      paint.setStrokeWidth(0);
      paint.setColor(black);
      canvas.drawText(heightLabel, xPos, offset+padding+szHeightLabel.ascent+verticalPadding, paint); 
      
      
      xPos += szHeightLabel.width+2;

      paint.setTypeface(Typeface.MONOSPACE);
      paint.setTextSize(valueTextSize);
      paint.setColor(white);
      paint.setStrokeWidth(3.33f*density);
      // All three pieces share the baseline computed from the height label's ascent, so the
      // smaller decimals sit on the same line as the integer part.
      canvas.drawText(altDecimal, xPos, offset+padding+szHeightLabel.ascent+verticalPadding, paint);
      paint.setStrokeWidth(0);
      paint.setColor(black);
      canvas.drawText(altDecimal, xPos, offset+padding+szHeightLabel.ascent+verticalPadding, paint);

      
      xPos += szAltDecimal.width+1.0;

      paint.setTypeface(Typeface.MONOSPACE);
      paint.setTextSize(labelTextSize);
      paint.setColor(white);
      paint.setStrokeWidth(3.33f*density);
      canvas.drawText(unitSuffix, xPos, offset+padding+szHeightLabel.ascent+verticalPadding, paint);
      paint.setStrokeWidth(0);
      paint.setColor(black);
      canvas.drawText(unitSuffix, xPos, offset+padding+szHeightLabel.ascent+verticalPadding, paint);
    }
  }

  /**
   * Same grey-under-black two-pass look as a plain cross, but the arms are only crossSize long and
   * centred in the view.
   */
  void drawCrosshair(Canvas canvas) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    paint.setColor(Color.argb(255, 224, 224, 224));
    paint.setStrokeWidth(10);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawLine(w/2-crossSize/2, h/2,w/2+crossSize/2, h/2, paint); // horizontal
    canvas.drawLine(w/2, h/2-crossSize/2,w/2, h/2+crossSize/2, paint); // vertical
    paint.setColor(Color.argb(255, 0, 0, 0));
    paint.setStrokeWidth(4);
    canvas.drawLine(w/2-crossSize/2+1, h/2,w/2+crossSize/2-1, h/2, paint); // horizontal
    canvas.drawLine(w/2, h/2-crossSize/2+1,w/2, h/2+crossSize/2-1, paint); // vertical
  }

  void initPaint(Context context) {
    paint = new Paint();
  }

  void setVisible(boolean toVisible) {
    visible = toVisible;
    setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if(!visible) 
      return;

    drawCrosshair(canvas);
    drawLabels(canvas);
  }

  /**
   * super.onMeasure sets the view's size; updateSize then refreshes the padding and label-box
   * fields.
   */
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    updateSize();
  }

  void setAlt(double toAltitude) {
    altitude = toAltitude;
    // While hidden, the raw value is stored but the strings are not reformatted, so they keep the
    // result of the last call made while visible.
    if(!visible)
      return;
    // Values at or below -9999 count as no altitude and clear all three strings, which makes
    // drawLabels skip the text.
    if(altitude > -9999) {
      // The absolute value is rounded to hundredths and split into integer part and decimals, with
      // the sign put back in front. For a converted 123.456 this gives "123." and "46" (12345.6 → 12346).
      double converted = fmt.convertAltitude(altitude,1);
      long hundredths = Math.round(Math.abs(converted)*100);
      // The minus sign is only added when something non-zero remains after rounding: -0.004 rounds
      // to 0 hundredths and shows as 0. and 00, not -0.
      heightLabel = "標高 "+String.format(Locale.US, "%s%d.", (converted < 0 && hundredths > 0) ? "-" : "", hundredths/100);
      altDecimal = String.format(Locale.US, "%02d", hundredths%100);
      unitSuffix = " "+fmt.altitudeUnit("m");
    }
    else {
      heightLabel = "";
      altDecimal = "";
      unitSuffix = "";
    }
    invalidate();
  }

  public WidgetCrossPalette(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint(context);
  }
}
