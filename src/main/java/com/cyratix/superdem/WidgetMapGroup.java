/*
 * Wraps one inflated button for a row and column pair; a tap reports rowIndex and colIndex to the
 * PairCallback listener. setLabel stores the pair and shortens labels that are too wide for the
 * screen before showing them. The button is shown only while enabled is true, outOfView is false
 * and debugMode is off. setActive plays a fade-out and starts a timer whose task hides the button
 * on the main thread; deactivating plays a fade-in and shows the button again. hideTimer is shared
 * between setActive and that task.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

public class WidgetMapGroup extends FrameLayout
{

private PairCallback listener   = null;

boolean         enabled         = true;
boolean         active          = false;
boolean         outOfView       = false;

Button button = null;
/**
 * Both stay -1 until setLabel is called, and onButtonClick passes them as they are.
 */
int rowIndex = -1;
int colIndex = -1;
String label = "";
float textSizeDp = 12.0f;

/**
 * Loaded in initViews and played on this whole group by animate.
 */
private Animation               inAnimation             = null;
private Animation               outAnimation            = null;
/**
 * Set by setActive and cleared either there or by the posted hide task; both run on the main
 * thread.
 */
private Timer                   hideTimer               = null;

public WidgetMapGroup(Context context, AttributeSet attrs)
{
super(context, attrs);
init(context);
}

/**
 * Measures the label at textSizeDp scaled by density and works out the average pixel width per
 * character.
 */
void measureLabel()
{
int             viewWidth;
Resources       resources;
float           density;
Paint           paint;
FileNames.Bounds        sizeText;
int             spacePerChar;

paint               = new Paint();

resources           = this.getResources();
density             = resources.getDisplayMetrics().density;

sizeText            = FileNames.measureText(paint, label, textSizeDp * density);

viewWidth           = sizeText.width;
// An empty label would divide by zero, so the per-character step is skipped for it.
if (label.length() != 0)
    {
    spacePerChar    = viewWidth / label.length();
    }

}

void initViews(Context context)
{

inAnimation = AnimationUtils.loadAnimation(context, R.anim.mapgroup_in_anim);
outAnimation = AnimationUtils.loadAnimation(context, R.anim.mapgroup_out_anim);

View views = LayoutInflater.from(context)
        .inflate(R.layout.widgetmapgroup, this); 
button = (Button) views.findViewById(R.id.widgetmapgroupButton);
// Field initializers have already run here, so the button starts visible.
button.setVisibility((enabled && !outOfView) ? View.VISIBLE : View.INVISIBLE);

button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick();
        }
                    });
}

void init(Context context)
{
initViews(context);
}

void onButtonClick()
{
if( listener != null )
    {
    // With no listener set, a tap is ignored.
    listener.onPairSelected(rowIndex, colIndex);
    }
}

/**
 * Sets outOfView when the view's on-screen bottom reaches limits.top, then reapplies visibility.
 * If no part of the view is on screen, getGlobalVisibleRect returns false and outOfView stays
 * false.
 */
void checkVisibility(Rect limits)
{
outOfView = false;

Rect currentViewport = new Rect();
Point offset = new Point();
if (this.getGlobalVisibleRect(currentViewport, offset))
    {
    if( currentViewport.bottom >= limits.top)
        {
        outOfView = true;

        updateVisibility(enabled);
        }
    }

updateVisibility(enabled);
}

void setLabel(int newRowIndex, int newColIndex, String newLabel)
{
Paint           paint;
Resources       resources;
float           ptSize;
FileNames.Bounds        sizeText;
int             maxChars;

paint               = new Paint();

resources           = this.getResources();
ptSize              = textSizeDp * resources.getDisplayMetrics().density;

rowIndex        = newRowIndex;
colIndex        = newColIndex;
label           = newLabel;

sizeText        = FileNames.measureText(paint, label, ptSize);

// shorten the label when it takes 35% of the screen width or more

    WindowManager wm = (WindowManager) AppContext.getInstance().getContext()
                        .getSystemService(Context.WINDOW_SERVICE);
                        
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

// Example: on a 1080 px screen the limit is 378 px, so a 20-character label that measures 500 px
// is shortened.
if (sizeText.width >= ((size.x * 35) / 100))
    {
    // Guards the division below against a zero width.
    if (sizeText.width > 0)
        {
        // Integer math scales the character count to fit 35% of the screen: (20*1080*35/100)/500 =
        // 15, so 15 characters plus "..." remain.
        maxChars = ((newLabel.length() * size.x) * 35 / 100) / sizeText.width;
        label = label.substring(0, maxChars) + "...";
        }
    }
       
button.setText(label);

}
   

void animate(boolean fadeIn)
{
// Animates this whole group, not only the button.
startAnimation(fadeIn ? inAnimation : outAnimation);
}

void updateVisibility(boolean newEnabled)
{
SettingsStore appSettings = SettingsStore.getInstance();

enabled         = newEnabled;

if (button != null)
    {
    // debugMode hides the button no matter what enabled and outOfView say.
    if (enabled && !outOfView && !appSettings.debugMode)
        {
        // Restores full opacity whenever the button is shown.
        setAlpha(1.0f);
        button.setVisibility(View.VISIBLE);
        }
    else
        {
        button.setVisibility(View.INVISIBLE);
        }
    }
}

void setActive(boolean newActive)
{
// Repeating the current state does nothing, so the animation and timer are not restarted.
if (active != newActive)
    {
    active = newActive;

    // Any pending hide is cancelled so that an earlier activation cannot hide the button after
    // this change.
    if (hideTimer != null)
        {
        hideTimer.cancel();
        hideTimer = null;
        }

    if (active)
        {
        animate(false);

        hideTimer  = new Timer();
        // First runs after 100 ms; the task cancels the timer on its first run on the main thread,
        // so it acts once.
        hideTimer.schedule(new HideTimerTask(), 100, 100);
        }
    else
        {
        SettingsStore appSettings = SettingsStore.getInstance();

        // Fades back in, and shows the button by the same rules as updateVisibility, without
        // resetting alpha.
        animate(true);

        if (enabled && !outOfView && !appSettings.debugMode) 
            {
            button.setVisibility(View.VISIBLE);
            }
        }

    }
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
{
super.onMeasure(widthMeasureSpec, heightMeasureSpec);

measureLabel();
}

// hides the button on the main thread and stops the timer
class HideTimerTask extends TimerTask
{
@Override
public void run()
{
// TimerTask runs on the timer's own thread, so the view work is posted to the main looper.
new Handler(Looper.getMainLooper()).post(new Runnable()
{
@Override
public void run()
{
if (hideTimer != null)
    {
    hideTimer.cancel();
    hideTimer = null;
    }

// Checks active again because setActive(false) may have run before this runnable.
if (active)
    {
    button.setVisibility(INVISIBLE);
    }
}
});
}

}

void setListener(PairCallback inputListener)
{
listener        = inputListener;
}

}
