/*
 * Shows an inflated button with an icon image beside it. A tap calls the LifecycleCallback's
 * onStart and then its onStop. setVisible shows or hides both views together and always hides them
 * in debugMode.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class WidgetMapMux extends FrameLayout
{

private LifecycleCallback listener  = null;

boolean                 visible         = true;

Button btnMenuItem = null;
ImageView imgMenuCarrot = null;

Bitmap icon = null;

public WidgetMapMux(Context context, AttributeSet attrs)
{
super(context, attrs);
// Decoded before init, because inflateViews puts this bitmap into the image view.
icon = BitmapFactory.decodeResource(getResources(), R.drawable.tracks_button_image);
init(context);
}

void prepare()
{
}

void inflateViews(Context context)
{
View view = LayoutInflater.from(context)
        .inflate(R.layout.widgetmapmux, this); 
btnMenuItem = (Button) view.findViewById(R.id.widgetmapmuxButton);
imgMenuCarrot = (ImageView) view.findViewById(R.id.widgetmapmuxImage);
imgMenuCarrot.setImageBitmap(icon);

// The initial visibility ignores debugMode; setVisible applies it later.
btnMenuItem.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
imgMenuCarrot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

btnMenuItem.setOnClickListener(new View.OnClickListener() {
    @Override public void onClick(View v) {
        onButtonClick();
    }
});
}

void init(Context context)
{
inflateViews(context);
}

void onButtonClick()
{
if (listener != null)
    {
    // Every tap runs onStart and then onStop, one right after the other.
    listener.onStart();
    listener.onStop();
    }
}

void setVisible(boolean v)
{
SettingsStore appSettings = SettingsStore.getInstance();

visible = v;

// Skips the update if the views have not been inflated yet.
if (btnMenuItem != null)
    {
    int visibility = (visible && !appSettings.debugMode) ? View.VISIBLE : View.INVISIBLE;

    btnMenuItem.setVisibility(visibility);
    imgMenuCarrot.setVisibility(visibility);
    }
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
{
super.onMeasure(widthMeasureSpec, heightMeasureSpec);

prepare();
}

void setListener(LifecycleCallback inputListener)
{
listener        = inputListener;
}


}
