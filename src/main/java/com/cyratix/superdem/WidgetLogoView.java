/*
 * Draws a right-aligned list of titles and, under it, a small version line ending with a site
 * code. setItems replaces the titles and links, makes one tagged button per title, and passes the
 * last title whose link is not empty to logoButton. It then refreshes the site code from
 * mapControl and asks both views to lay out and redraw again. onMeasure hands off to
 * measureContent, which takes the full screen width, and onDraw draws each title twice so that it
 * gets a white outline. logoButton and mapControl must both be set before setItems is called,
 * because it uses both without checking them.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Locale;

public class WidgetLogoView extends View
{
/**
 * Used by setItems without a null check, so it must be assigned before the first call.
 */
WidgetLogoButton logoButton  = null;
boolean showList             = true;
MapControl mapControl        = null;

Paint paint;

/**
 * titles and links are parallel lists: onDraw and setItems read links at each title's index, so
 * links needs at least as many entries as titles.
 */
ArrayList<String> titles     = new ArrayList<>();
ArrayList<String> links      = new ArrayList<>();
ArrayList<Button> buttons    = new ArrayList<>();

private float   textSizeDp          = 8.0f;
private boolean hasLinks            = false;
private float   horizontalMargin    = 5;
private float   bottomMargin        = 5;
/**
 * Appended to the version text in onDraw; refreshSite replaces it.
 */
private String  site                = "U";

public WidgetLogoView(Context context, AttributeSet attrs)
{
super(context, attrs);
initPaint(context);
}

/**
 * Measure specs are ignored. Height is the sum of every title's text height, one more line, and
 * bottomMargin. With three titles each 20
 * px tall: 20*3 + 20 + 5 = 85 px. With no titles, the zero Bounds is left, so only bottomMargin
 * remains.
 */
void measureContent()
{
int screenWidth;

    // The width comes from the app-wide display size, not from the parent's measure spec.
    WindowManager wm = (WindowManager) AppContext.getInstance().getContext()
        .getSystemService(Context.WINDOW_SERVICE);

    Display display = wm.getDefaultDisplay();

    Point size = new Point();
    display.getSize(size);

    screenWidth = size.x;
    Resources resources = getResources();
    float density = resources.getDisplayMetrics().density;
FileNames.Bounds sizeText = new FileNames.Bounds(0, 0, 0, 0);

float height = 0;
float ptSize;
float maxWidth = 0;

// For example, 8 dp at density 2.0 gives a 16 px text size.
ptSize = textSizeDp * density;      // dp -> px

for (int i = 0; i < titles.size(); i++)
    {
    sizeText = FileNames.measureText(paint, titles.get(i), ptSize);

    int textWidth = sizeText.width;
    if (maxWidth < textWidth)
        {
        maxWidth = textWidth;
        }

    height += sizeText.height;
    }
// After the loop, sizeText holds the last title's bounds, so the extra line is as tall as the last
// title.
height += sizeText.height;  // Extra line to space links from Ver info

setMeasuredDimension(screenWidth, (int)(height + bottomMargin));
}

void onItemClicked(View v)
{
String link = "";
// The tag holds the list index that setItems gave the button.
int index = (int)((Button)v).getTag();

// Checks the index against the links list so that a stale tag cannot read past its end.
if( (index >= 0) && (index < links.size()) )
    {
    link = links.get(index);

    if (!link.equals(""))
        {
        // no action is taken for a link
        }
    }
}

void initPaint(Context context)
{
paint                   = new Paint();
}

void setItems(ArrayList<String> newTitles, ArrayList<String> newLinks)
{
int         index;
Canvas      canvas      = new Canvas();
float       viewWidth, viewHeight;

viewWidth           = canvas.getWidth();
viewHeight          = canvas.getHeight();

buttons.clear();

// The caller's lists are assigned directly, so later changes the caller makes to them show up at
// the next draw.
titles          = newTitles;
links           = newLinks;

hasLinks        = false;

// Cleared first so that the logo text stays empty when no title has a link; otherwise the last
// linked title in the loop wins.
logoButton.setLogoText("", "");
for (index = 0; index < titles.size(); index++)
    {
    // Populate the input button list
    buttons.add( new Button(this.getContext()) );
    buttons.get(index).setTag(index);
    buttons.get(index).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClicked(v);
        }
    });
    // Only a non-empty link marks the list as having links and updates the logo button.
    if (!links.get(index).equals(""))
        {
        hasLinks = true;

        logoButton.setLogoText(titles.get(index), links.get(index));
        }
    }

// Reads mapControl, so mapControl must be set before setItems.
refreshSite();
        
// Both views are marked for a new layout and redrawn, because the title count changes the measured
// height.
logoButton.forceLayout();

logoButton.invalidate();

forceLayout();

invalidate();

}

void refreshSite()
{
// The site code depends only on the map's URL template for the fixed arguments 17 and 15.
site            = FileNames.classifyHost(mapControl.mapInfoStore.mapTypes.getUrlTemplate(17, 15));
}

@Override
protected void onDraw(Canvas canvas)
{
super.onDraw(canvas);
//
// display the map name and site
//
int             color;
int             viewWidth, viewHeight;
Locale          locale = Locale.US;
String          verText;
float           height;
Resources       resources;
float           density;
Typeface        superDemFont;
FileNames.Bounds      sizeText;
float           ptSize;


int             darkColor             = Color.argb(255, 16, 16, 16);
int             whiteColor            = Color.argb(255, 255, 255, 255);
int             blueColor             = Color.argb(255, 16, 16, 255);


viewWidth           = canvas.getWidth();
viewHeight          = canvas.getHeight();
resources           = this.getResources();
density             = resources.getDisplayMetrics().density;
height              = 0;

// When showList is false, only the version line is drawn.
if (showList)
    {
    ptSize              = textSizeDp * density;
    color               = whiteColor;
    superDemFont           = Typeface.DEFAULT;
    
    for (int i = 0; i < titles.size(); i++)
        {
        sizeText            = FileNames.measureText(paint, titles.get(i), ptSize);
        
        // The height grows before drawing, so it serves as this title's baseline: with 20 px
        // titles, the first baseline is y=20 and the second y=40.
        height += sizeText.height;
            
        // prepare to draw the text
        paint.setTypeface(superDemFont);
        paint.setTextSize(ptSize);
        paint.setTextAlign(Paint.Align.LEFT);
        
        paint.setUnderlineText(!links.get(i).equals(""));
        
        // anti aliasing
        paint.setAntiAlias(true);
        
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(2.0f);
        // The first pass uses a white 2 px stroke. x right-aligns the title: on a 1080 px wide
        // view, a 200 px title starts at 1080-200-5 = 875.
        canvas.drawText(titles.get(i), viewWidth - sizeText.width - horizontalMargin, height, paint);
        // The second pass draws the same text with a thinner stroke, blue for linked titles and
        // dark for plain ones, so a white edge is left around it.
        if (!links.get(i).equals(""))
            {
            paint.setColor(blueColor);
            paint.setStrokeWidth(1.0f);
            }
        else
            {
            paint.setColor(darkColor);
            paint.setStrokeWidth(0.0f);
            }
        canvas.drawText(titles.get(i), viewWidth - sizeText.width - horizontalMargin, height, paint);
        
        if (i == (titles.size() - 1))   // extra blank line after the last item
            {
            height += sizeText.height;
            }
        }
    }

// The version line uses a fixed 6 dp size; anti-aliasing and fill style carry over from the title
// loop when it ran.
ptSize              = 6 * density;
superDemFont           = Typeface.DEFAULT;

// With Locale.US, "%.1f" of 4.6171 gives "4.6", so the default text is "Ver 4.6.17U".
verText             = "Ver " + String.format(locale, "%.1f", 4.6171) + "." + String.format(locale, "%d", 17) + site;
sizeText            = FileNames.measureText(paint, verText, ptSize);

// prepare to draw the text
paint.setTextSize(ptSize);
paint.setTextAlign(Paint.Align.LEFT);

paint.setColor(darkColor);
paint.setStrokeWidth(0.0f);

// The baseline sits at the bottom edge of the view, and the text is flush right with no margin.
canvas.drawText(verText, viewWidth - sizeText.width, viewHeight, paint);
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
{
// super records default dimensions, which measureContent then replaces.
super.onMeasure(widthMeasureSpec, heightMeasureSpec);

measureContent();
}

}
