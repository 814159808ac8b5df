/*
 * Shows a latitude and longitude in the format chosen by SettingsStore.renderMode: 0
 * degrees-minutes-seconds, 1 degrees and decimal minutes, 2 decimal degrees, 3 zone plus easting
 * and northing, 4 grid reference. setPosition turns the position into line1 and line2; it does not
 * call invalidate itself. onDraw draws the non-empty lines in monospace with a white outline.
 * measureContent sizes the view from a fixed template string for the current mode, so the size
 * does not change with the digits shown.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class WidgetPositionInfo extends View
{
Paint paint;

boolean visible         = true;
double latitude         = 0;
double longitude        = 0;

/**
 * One template per renderMode from 0 to 4; measureContent indexes this array directly, so
 * renderMode must stay within that range.
 */
String[]   formats           = {"W 888° 88' 88.88\"",
            "W 888° 88.8888'",
            "W 888.888888°",
            "88W 888888 8888888",
            "88WWW 88888 88888"};

/**
 * Mode-4 templates, chosen by sampleCount 1 to 5.
 */
String[]   altFormats        = {"88WWW 8 8",
            "88WWW 88 88",
            "88WWW 888 888",
            "88WWW 8888 8888",
            "88WWW 88888 88888"};

String          line1           = "";
String          line2           = "";

private final float          textSize                = 18.0f;
private final Typeface       typeface                = Typeface.MONOSPACE;

private float                leftPadding             = 0;
private float                topPadding              = 0;
private float                lineSpacing             = 5;

public WidgetPositionInfo(Context context, AttributeSet attrs)
{
super(context, attrs);
initPaint(context);
        
}

void measureContent()
{
SettingsStore appSettings = SettingsStore.getInstance();

float density;

float hLineTotal;
float w;
float ptSize;
Resources resources;
FileNames.Bounds sizeText;

resources       = this.getResources();
density         = resources.getDisplayMetrics().density;

ptSize          = textSize * density;               // dp -> px
// Both paddings are 10 dp, and each appears on both sides of the size below.
leftPadding     = topPadding = 10.0f * density;

sizeText        = FileNames.measureTextWithFont(paint, formats[appSettings.renderMode], typeface, ptSize);

// the grid reference width depends on the sample count
if (appSettings.renderMode == 4)
    {
    // A sampleCount outside 1 to 5 keeps the mode-4 template from formats.
    if (((appSettings.sampleCount - 1) >= 0) && ((appSettings.sampleCount - 1) < altFormats.length))
        {
        sizeText = FileNames.measureTextWithFont(paint, altFormats[appSettings.sampleCount - 1], typeface, ptSize);
        }
    }

// one line wide, two lines high
w               = sizeText.width + 12.0f + leftPadding * 2.0f;
// Example at density 2 with a 200x40 px template: width 200+12+40 = 252 and height (40+12)*2+40+10
// = 154.
hLineTotal      = (sizeText.height + 12.0f) * 2.0f + topPadding * 2.0f + lineSpacing * density;

setMeasuredDimension((int)w, (int)hLineTotal);

}

void initPaint(Context context)
{
paint                   = new Paint();
}

void setPosition(double newLatitude, double newLongitude)
{
SettingsStore appSettings = SettingsStore.getInstance();
// Stored before the range check, so out-of-range values are kept while the displayed lines stay as
// they were.
latitude        = newLatitude;
longitude       = newLongitude;

// Any value outside the ranges, and NaN, which fails every comparison, returns early without
// changing line1 or line2.
if(!((latitude >= -90.0) && (latitude <= 90.0) && (longitude >= -180.0) && (longitude <= 180.0)))
    {
    return;
    }

switch (appSettings.renderMode)
    {
    case 0:     // degrees, minutes, seconds
    {
    Locale locale = Locale.US;
    FileNames.DmsDetailed coordinatePartsLatitude;
    FileNames.DmsDetailed coordinatePartsLongitude;
    String latitudePrefix;
    String longitudePrefix;

    coordinatePartsLatitude         = FileNames.toDmsDetailed(latitude);
    coordinatePartsLongitude        = FileNames.toDmsDetailed(longitude);

    // The hemisphere letter comes from the sign field, and degrees are printed as absolute values.
    latitudePrefix                  = coordinatePartsLatitude.sign >= 0 ? "N" : "S";
    longitudePrefix                 = coordinatePartsLongitude.sign >= 0 ? "E" : "W";

    // With degrees 5, minutes 3, seconds 7 and hundredths 9, this gives N followed by "  5° 03'
    // 07.09\"".
    line1 = latitudePrefix + " " +
            String.format(locale,"%3d", Math.abs(coordinatePartsLatitude.degrees)) + "° " +
            String.format(locale,"%02d", coordinatePartsLatitude.minutes) + "' " +
            String.format(locale,"%02d", coordinatePartsLatitude.seconds) + "." +
            String.format(locale,"%02d", coordinatePartsLatitude.hundredths) + "\"";

    line2 = longitudePrefix + " " +
            String.format(locale,"%3d", Math.abs(coordinatePartsLongitude.degrees)) + "° " +
            String.format(locale,"%02d", coordinatePartsLongitude.minutes) + "' " +
            String.format(locale,"%02d", coordinatePartsLongitude.seconds) + "." +
            String.format(locale,"%02d", coordinatePartsLongitude.hundredths) + "\"";
    }
    break;

    case 1:     // degrees, decimal minutes
    {
    Locale locale = Locale.US;
    FileNames.DecimalCoord latitudeDegreeMinute;
    FileNames.DecimalCoord longitudeDegreeMinute;
    String latitudePrefix;
    String longitudePrefix;

    latitudeDegreeMinute            = FileNames.toDegreeDecimal(latitude);
    longitudeDegreeMinute           = FileNames.toDegreeDecimal(longitude);

    latitudePrefix                  = latitudeDegreeMinute.sign >= 0 ? "N" : "S";
    longitudePrefix                 = longitudeDegreeMinute.sign >= 0 ? "E" : "W";

    // "%07.4f" pads the minutes to 7 characters: 5.5 becomes "05.5000".
    line1 = latitudePrefix + " " +
            String.format(locale,"%3d", Math.abs(latitudeDegreeMinute.degrees)) + "° " +
            String.format(locale,"%07.4f", latitudeDegreeMinute.minutes) + "'";

    line2 = longitudePrefix + " " +
            String.format(locale,"%3d", Math.abs(longitudeDegreeMinute.degrees)) + "° " +
            String.format(locale,"%07.4f", longitudeDegreeMinute.minutes) + "'";
    }
    break;

    case 2:     // decimal degrees
    {
    Locale locale = Locale.US;
    String latitudePrefix;
    String longitudePrefix;

    // Zero counts as N or E.
    latitudePrefix                  = latitude < 0.0 ? "S" : "N";
    longitudePrefix                 = longitude < 0.0 ? "W" : "E";

    // "%11.6f" right-aligns the value: 51.5 becomes "  51.500000".
    line1 = latitudePrefix + " " +
            String.format(locale,"%11.6f", Math.abs(latitude)) + "°";

    line2 = longitudePrefix + " " +
            String.format(locale,"%11.6f", Math.abs(longitude)) + "°";
    }
    break;

    case 3:     // UTM
    {
    Locale locale = Locale.US;

    GeoConverter gridParser               =  new GeoConverter();
    FileNames.LatLon start;
    double northing;
    double easting;
    String basePart;
    String northPart;
    String eastPart;

    // The zone is selected from the same position before toGrid converts it.
    gridParser.selectZone(latitude, longitude);

    start                   = gridParser.toGrid(latitude, longitude);
    
    northing                = start.lat;
    easting                 = start.lon;
    
    basePart                = gridParser.zoneName;

    // southern hemisphere northings are offset
    if (northing < 0)
        {
        // A negative northing is shifted up by 10,000,000: -1000 becomes 9,999,000.
        northing            += 1.0E7;
        }
    
    // Easting is zero-padded to 6 digits and northing to 7; everything fits on one line, so line2
    // is emptied.
    eastPart                = String.format(locale,"%06.0f", easting);
    northPart               = String.format(locale,"%07.0f", northing);

    line1                   = basePart + " " + eastPart + " " + northPart;
    line2                   = "";
    }
    break;

    case 4:     // grid reference
    {
    GeoConverter gridParser               = new GeoConverter();
    FileNames.LatLon start;

    gridParser.selectZone(latitude, longitude);

    start                   = gridParser.toGrid(latitude, longitude);
    // The square fields read below are filled from the grid coordinates.
    gridParser.computeSquare(start.lat, start.lon);

    line1 = FileNames.formatMeshLabel(gridParser.zoneName, gridParser.squareLetters, gridParser.squareEasting, gridParser.squareNorthing);
    line2 = "";
    }
    break;

    default:
    // Any other mode leaves line1 and line2 unchanged.
    break;
    }
}   

void setVisible(boolean v)
{
visible = v;

// INVISIBLE keeps the view's space in the layout.
setVisibility(visible ? VISIBLE : INVISIBLE);
}

/**
 * Each line is drawn twice, first with a 3.33 dp white stroke and then in black with no stroke,
 * giving dark text in a white outline. startX is the x position: leftPadding plus 6.
 */
@Override
protected void onDraw(Canvas canvas)
{
super.onDraw(canvas);

if (visible)
    {
    //
    // display the position in the preferred coordinate units
    //
    int outlineColor;
    float startX;
    Resources resources;
    float ptSize;
    float density;
    int textColor;
    FileNames.Bounds sizeTextParts1, sizeTextParts2;

    outlineColor            = Color.rgb(255, 255, 255);
    textColor               = Color.rgb(0, 0, 0);
    
    resources               = this.getResources();
    density                 = resources.getDisplayMetrics().density;
    ptSize                  = textSize * density;
    
    sizeTextParts1          = FileNames.measureTextWithFont(paint, line1, typeface, ptSize);
    // line2 is measured even when empty; its bounds are used only if it is drawn.
    sizeTextParts2          = FileNames.measureTextWithFont(paint, line2, typeface, ptSize);
                
    startX                  = leftPadding + 6;
    
    // lineShift offsets the second line; if line1 is empty, line2 is drawn in the first line's
    // position.
    float lineShift = 1;
    
    if (!line1.equals(""))
        {
        // prepare to draw the text for part 1, D or DM or DMS, or UTM Easting
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(ptSize);
        paint.setTextAlign(Paint.Align.LEFT);

        // anti aliasing
        paint.setAntiAlias(true);
        
        paint.setColor(outlineColor);
        
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(3.33f * density);

        // Baseline example at density 2: 1 + 40 + 20 = 61.
        canvas.drawText(line1, startX, lineShift + sizeTextParts1.height + topPadding, paint);
        
        paint.setStrokeWidth(0.0f);
        paint.setColor(textColor);
        canvas.drawText(line1, startX, lineShift + sizeTextParts1.height + topPadding, paint);
        
        // For 40 px text at density 2: 10 + 40 + 7 = 57, so line2's baseline becomes 57 + 40 + 20
        // = 117.
        lineShift              = lineSpacing * density + (sizeTextParts1.height + 6 + 1);
        
        }

    if (!line2.equals(""))
        {
        // prepare to draw the text for part 2
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(ptSize);
        paint.setTextAlign(Paint.Align.LEFT);

        // anti aliasing
        paint.setAntiAlias(true);
        
        paint.setColor(outlineColor);
        
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(3.33f * density);

        // Both passes use the same position, so the black text sits inside its white outline.
        canvas.drawText(line2, startX, sizeTextParts2.height + lineShift + topPadding, paint);

        paint.setStrokeWidth(0.0f);
        paint.setColor(textColor);
        canvas.drawText(line2, startX, lineShift + sizeTextParts2.height + topPadding, paint);
        }

    }

}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
{
// super records default dimensions, which measureContent then replaces.
super.onMeasure(widthMeasureSpec, heightMeasureSpec);

measureContent();
}

}
