/*
 * Shows a plus button with an image; a tap calls the listener's onHide and a long press calls
 * onShow. The listener is called without a null check, so setListener must come before any touch.
 * updateOverlap marks the button as covered when it meets any of up to four rectangles, and
 * applyVisibility shows both views only when the button is visible and not covered.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class WidgetPlusButton extends FrameLayout
{

private VisibilityListener listener = null;

boolean                 visible         = true;
boolean                 covered         = false;

Button btnPlus = null;
ImageView imgPlus = null;

public WidgetPlusButton(Context context, AttributeSet attrs)
{
super(context, attrs);
init(context);
}

void prepare()
{
}

void inflateViews(Context context)
{
View view = LayoutInflater.from(context)
        .inflate(R.layout.widgetplusbutton, this); 
btnPlus = (Button) view.findViewById(R.id.widgetplusButtonButton);
imgPlus = (ImageView) view.findViewById(R.id.widgetplusButtonImage);

btnPlus.setVisibility((visible && !covered) ? View.VISIBLE : View.INVISIBLE);
imgPlus.setVisibility((visible && !covered) ? View.VISIBLE : View.INVISIBLE);

btnPlus.setOnClickListener(new View.OnClickListener() {
    @Override public void onClick(View v) {
        onClickAction();
    }
    });

btnPlus.setOnLongClickListener(new View.OnLongClickListener(){
    @Override
    public boolean onLongClick(View v) {
        onLongClickAction();

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }});
}

void init(Context context)
{
inflateViews(context);
}

void onLongClickAction()
{
listener.onShow();
}

void onClickAction()
{
listener.onHide();
}

void updateOverlap(Rect rect, Rect rect1, Rect rect2, Rect rect3)
{
SettingsStore appSettings = SettingsStore.getInstance();

// Reset on each call, so coverage reflects only the rectangles passed this time.
covered                         = false;


Rect currentViewport = new Rect();
Point offset = new Point();
// If no part of the view is on screen, covered stays false.
if (this.getGlobalVisibleRect(currentViewport, offset))
    {
    // For example, a view bottom of 1500 against rect.top 1400 marks the button as covered.
    if( currentViewport.bottom >= rect.top)        //測試現在視窗的底跟可用螢幕上沿
        {
        covered = true;
        }
    else
        {
        // A null rect1, rect2 or rect3 is skipped; each one covers the button when the view's top
        // lies above its bottom edge.
        if(rect1 != null)
            {
            if(currentViewport.top < rect1.bottom)
                {
                covered = true;
                applyVisibility(visible);
                }
            }

        // rect2 and rect3 are checked only when unitSystem is not 1.
        if (appSettings.unitSystem != 1)
            {
            if (rect2 != null)
                {
                if (currentViewport.top < rect2.bottom)
                    {
                    covered = true;
                    applyVisibility(visible);
                    }
                }
            if (rect3 != null)
                {
                if (currentViewport.top < rect3.bottom)
                    {
                    covered = true;
                    applyVisibility(visible);
                    }
                }
            }
        }
    }

// Runs for every outcome, so an uncovered button is shown again here.
applyVisibility(visible);
}

void applyVisibility(boolean newVisible)
{
visible         = newVisible;

if (btnPlus != null && imgPlus != null)
    {
    // Both views share one visibility, computed from visible and covered.
    int visibility = (visible && !covered) ? View.VISIBLE : View.INVISIBLE;

    btnPlus.setVisibility(visibility);
    imgPlus.setVisibility(visibility);
    }
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
{
super.onMeasure(widthMeasureSpec, heightMeasureSpec);

prepare();
}

void setListener(VisibilityListener inputListener)
{
listener        = inputListener;
}

}
