/*
 * Draws a distance scale bar across the full device width. setScale takes two points whose
 * distance apart is treated as spanning that width. It picks a round step from stepValues that
 * fits at least three times into half that distance, and converts distance to pixels. onDraw then
 * draws three segments of that step, with tick labels whose unit depends on the total bar length.
 * When the full labels would overlap, only the last label keeps its unit. Every line and label is
 * drawn twice, light then dark, so it stays readable on any background.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public class WidgetScaleView extends View {
	
	boolean visible = true;
	boolean sizing = false;
	
    /**
     * -9999 marks points not set yet; onDraw draws nothing until startLat is at least -90.
     */
    double startLat = -9999;
    double startLon = -9999;
    double endLat = -9999;
    double endLon = -9999; 
    boolean offline = false;
    
    GeoCalculator geo = new GeoCalculator();
    
    Paint paint;
    
    // possible scale increments
    int stepValues[] = new int[] { 1, 2, 5, 10, 20, 30, 40, 50, 100, 200, 300, 400, 500, 1000, 
        2000, 3000, 4000, 5000, 10000, 20000, 30000, 40000, 50000, 100000, 200000 };
    
    float metersPerStep = 0;  // chosen scale segment distance
    double scaleMeters = 0;   // nice scale value to display
    double totalDistance = 0; // full screen width in meters
    
    float barHeight = 18;
    int segments = 3;
    float padding = 5;
    float leftMargin = 20;
    float gap = 10;
    /**
     * Starts as the screen density; setScale replaces it with pixels per metre.
     */
    float pixelScale = 1;
    
    float textSize = 14;
    Typeface typeface = Typeface.DEFAULT_BOLD;
    private UnitFormatter formatter = UnitFormatter.getInstance();
    private int unitMode = 1;
    
    public WidgetScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

    /**
     * The width is always the device width, whatever the measure spec. The height is the bar plus
     * three times the height of the sample text "88", plus padding above and below.
     */
    void updateHeight(){
    	
		// adjust widget height to fit label
		WindowManager wm = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int deviceWidth = size.x;
	    	    
	    float scale =  getResources().getDisplayMetrics().density;
	    float textGeoSize = (textSize * scale);
	    
		FileNames.Bounds sizeText = FileNames.measureTextWithFont(paint, "88", typeface, textGeoSize);
		
		sizing = false;
	    setMeasuredDimension(deviceWidth, (int)(barHeight + sizeText.height*3 + 2*padding)); 
	    sizing = false; 
    }
    
    /**
     * Converts sizes given in dp to pixels. At density 2, barHeight 18 becomes 36 px and padding 5
     * becomes 10.
     */
    void init(Context context){
        
        // setup paint object
        paint = new android.graphics.Paint();
        
        // get scaling factor for screen density
        float scale = getResources().getDisplayMetrics().density;

        // adjust scale elements to screen density
        barHeight *= scale;
        padding *= scale;
        leftMargin *= scale;
        gap *= scale;
        pixelScale *= scale;
    }


    void setScale(double lat1, double lon1, double lat2, double lon2){
        
    	// screen width in pixels
    	WindowManager wm = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
    	Point size = new Point();
	    display.getSize(size);
	    int deviceWidth = size.x;
    	
        startLat = lat1;
        startLon = lon1;
        endLat = lat2;
        endLon = lon2;

        // calculate nice scale value
        double distance = geo.distance(lat1, lon1, lat2, lon2);
        // Half the span is tested, so three steps fit within half the screen and the three-segment
        // bar takes at most about half the width.
        double halfSpan = distance/2;
        metersPerStep = stepValues[0];
        
        int mode = formatter.distanceSystem;
        // Below this half span, the index 1 unit is used; at or above it, the index 0 unit is used
        // on the half span divided by 1000. The threshold is 6000 m when distanceSystem is 2 and
        // 5000 m otherwise.
        double switchMetres = (mode == 2) ? 6000.0 : 5000.0;
        // Each index tests whether the converted half span is at least three steps, using integer
        // division. For example, a converted value of 1500 fails at 1000 (1500/1000 = 1) and stops
        // at 500 (1500/500 = 3). The step is then converted back to metres.
        for (int scaleIndex=stepValues.length-1; scaleIndex>=0; scaleIndex--) {
            boolean found = false;
            if (formatter.distanceSystem == 0) {
                int intVal = (int)formatter.convertDistance(halfSpan, 1);
                if (intVal/stepValues[scaleIndex] >= 3) {
                    metersPerStep = formatter.fromDisplayDistanceFloat(stepValues[scaleIndex], 1);
                    found = true;
                }
            } else if (halfSpan < switchMetres) {
                int intVal = (int)formatter.convertDistance(halfSpan, 1);
                if (intVal/stepValues[scaleIndex] >= 3) {
                    metersPerStep = formatter.fromDisplayDistanceFloat(stepValues[scaleIndex], 1);
                    unitMode = 1;
                    found = true;
                }
            } else {
                int intVal = (int)formatter.convertDistance(halfSpan/1000.0, 0);
                if (intVal/stepValues[scaleIndex] >= 3) {
                    metersPerStep = formatter.fromDisplayDistanceFloat(stepValues[scaleIndex], 0) * 1000.0f;
                    unitMode = 0;
                    found = true;
                }
            }

            // At each index, if the converted test fails, raw metres are tried with the same step.
            // If nothing matches, down to index 0, metersPerStep stays 1.
            if (!found) {
                int intVal = (int)halfSpan;
                if (intVal/stepValues[scaleIndex] >= 3) {
                    metersPerStep = stepValues[scaleIndex];
                    found = true;
                }
            }
            if (found) break;
        }
        
        // Full bar length: segments steps of metersPerStep.
        scaleMeters = metersPerStep * segments;
        
        boolean geoThresholdCrossed = totalDistance > 0;
        
        totalDistance = distance;
        // Pixels per metre, assuming the distance covers the device width. A width of 1080 px over
        // 2160 m gives 0.5, so a 500 m step is 250 px. A distance of 0 makes totalDistance 0, so
        // onDraw skips drawing.
        pixelScale = (float)(deviceWidth / distance);
        
        invalidate();
    }
    
//  ***************************************************************************
    
    void setScaleVisible(boolean visible){
        this.visible = visible; 
        // INVISIBLE rather than GONE, so the view keeps its layout space.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
    
//  ***************************************************************************
   
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Needs visible set, a positive distance and a setScale call; any missing one leaves the
        // view blank.
        if(!(visible && totalDistance > 0 && startLat >= -90)) return;
        
    	float scale =  getResources().getDisplayMetrics().density;
        float textGeoSize = (textSize * scale);
        int darkColor = Color.argb(0xFF, 0x10, 0x10, 0x10);
        int lightColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        int mediumColor = Color.argb(0xFF, 0xFF, 0x00, 0x00);
    	
		// define paint
        paint.setStrokeWidth(3.33f * scale);
        paint.setColor(lightColor);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        
        // draw bar outline
        canvas.drawLine(leftMargin, (float)(barHeight/2.0), (float)(leftMargin + scaleMeters*pixelScale), (float)(barHeight/2.0), paint);
        
        // draw segments
        for (int i=0; i<=segments; i++) {
            float x = leftMargin + i*metersPerStep*pixelScale;
            canvas.drawLine(x, 0, x, barHeight, paint);
        }
        paint.setStrokeWidth(scale * 1.3333334f);
        paint.setColor(darkColor);
        
        // draw bar outline again in contrasting color
        canvas.drawLine(leftMargin, (float)(barHeight/2.0), (float)(leftMargin + scaleMeters*pixelScale), (float)(barHeight/2.0), paint);
        
        // draw segments again
        for (int i=0; i<=segments; i++) {
            float x = leftMargin + i*metersPerStep*pixelScale;
            canvas.drawLine(x, 0, x, barHeight, paint);
        }
        paint.setStrokeWidth(2);
        paint.setColor(darkColor);
        boolean labelsOverlap = false;
        
        // The reused rectangle is reset so each draw's overlap check starts fresh.
        previousLabelRect.left = 0;
        previousLabelRect.top = 0;
        previousLabelRect.right = 0;
        previousLabelRect.bottom = 0;
        
        // check whether labels with units would overlap
        for (int i=0; i<=segments; i++) {
            double val = metersPerStep*i;
            float x = leftMargin + i*metersPerStep*pixelScale;
            String labelUpper = "";
            if(scaleMeters < 1000){
                float tickValue = formatter.toDisplayDistanceFloat(metersPerStep*i, 1);
                labelUpper = String.format(Locale.US, "%.0f", tickValue) + formatter.distanceUnit("m");
            }else if(scaleMeters < 10000){
                double tickValue = formatter.convertDistance(val/1000.0, 0);
                labelUpper = String.format(Locale.US, "%.1f", tickValue) + formatter.distanceUnit("km");

            }else{
                double tickValue = formatter.convertDistance(val/1000.0, 0);
                labelUpper = String.format(Locale.US, "%.0f", tickValue) + formatter.distanceUnit("km");
            }
            FileNames.Bounds size = FileNames.measureTextWithFont(paint, labelUpper, typeface, textGeoSize);
            labelRect.left = (int)(x - (float)(size.width/2));
            labelRect.top = (int)(barHeight + 5);
            labelRect.right = (int)(x - (float)(size.width/2)) + size.width;
            labelRect.bottom = (int)(barHeight + 5) + size.height;
            // The labels are centred on their ticks, so an overlap means a left edge to the left
            // of the previous label's right edge. The first overlap is enough to decide.
            if(i > 0 && labelRect.left < previousLabelRect.right) {
                labelsOverlap = true;
                break;
            }
            previousLabelRect.set(labelRect);
        }
        // draw labels in dark letters and light border
        for (int i=0; i<=segments; i++) {
            double val = metersPerStep*i;
            float x = leftMargin + i*metersPerStep*pixelScale;
            String label;
            if(scaleMeters < 1000){
                float tickValue = formatter.toDisplayDistanceFloat(metersPerStep*i, 1);
                label = String.format(Locale.US, "%.0f", tickValue);
                if(!labelsOverlap || i == segments) {
                    // ... when labels overlap only the last one gets the unit
                    label += formatter.distanceUnit("m");
                }
            }else if(scaleMeters < 10000){
                double tickValue = formatter.convertDistance(val/1000.0, 0);
                label = String.format(Locale.US, "%.1f", tickValue);
                if(!labelsOverlap || i == segments) {
                    // ... when labels overlap only the last one gets the unit
                    label += formatter.distanceUnit("km");
                }
            }else{
                double tickValue = formatter.convertDistance(val/1000.0, 0);
                label = String.format(Locale.US, "%.0f", tickValue);
                if(!labelsOverlap || i == segments) {
                // ... when labels overlap only the last one gets the unit
                label += formatter.distanceUnit("km");
                }
            }
            FileNames.Bounds size = FileNames.measureTextWithFont(paint, label, typeface, textGeoSize);
            paint.setTypeface(typeface);
            paint.setTextSize(textGeoSize);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(lightColor);
            paint.setStrokeWidth(3.33f * scale);
            // Centred horizontally on the tick, with the baseline the text height below a point 5
            // px under the bar.
            canvas.drawText(label, x-size.width/2, barHeight + 5 + size.height, paint);
            paint.setColor(darkColor);
            paint.setStrokeWidth(0);
            canvas.drawText(label, x-size.width/2, barHeight + 5 + size.height, paint);
        }
        
    }

    /**
     * Kept as fields so onDraw does not allocate rectangles on each frame.
     */
    Rect previousLabelRect = new Rect(0,0,0,0);
    Rect labelRect = new Rect(0,0,0,0);
    
//  ***************************************************************************
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// updateHeight runs after super, so its setMeasuredDimension replaces the size that super
    	// measured.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	updateHeight();
    }
 
//  ***************************************************************************
    
	void setOffline(boolean offline){
        this.offline = offline;
        // Requests a redraw after the flag changes.
        invalidate();
    }
}
