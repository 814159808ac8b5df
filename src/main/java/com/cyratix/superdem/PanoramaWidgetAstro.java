/*
 * Inflates a layout with an icon and a button that toggle the astronomical overlay. The two icon
 * bitmaps are decoded once, when the widget is built. A click notifies the listener only when a
 * renderer exists, then sets the icon to match renderer.astroEnabled; app and listener must be set
 * before the first click.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PanoramaWidgetAstro extends FrameLayout
{
    Paint paint;
    private OnCompleteListener listener = null;
    boolean visible = true;
    float density = getResources().getDisplayMetrics().density;
    SuperDemApplication app = null;

    ImageView imageView = null;
    Button button = null;
    Bitmap activeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.astroon);
    Bitmap inactiveIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.astrooff);

    public PanoramaWidgetAstro(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    void onButtonClick(){
        SettingsStore.getInstance();
        if(app.renderer != null){
            listener.onComplete();
        }
        updateIcon();
    }

    void initView(Context context){
        paint = new Paint();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.panoramawidgetastro_layout, this);
        imageView = (ImageView) view.findViewById(R.id.panoramawidgetastroImage);
        button = (Button) view.findViewById(R.id.panoramawidgetastroButton);
        // Starts with the inactive icon until updateIcon runs.
        imageView.setImageBitmap(inactiveIcon);
        imageView.setVisibility(visible ? VISIBLE : INVISIBLE);
        button.setVisibility(visible ? VISIBLE : INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
    }

    void updateIcon(){
        // With no renderer, the icon shows as enabled.
        boolean enabled = (app.renderer != null) ? app.renderer.astroEnabled : true;
        imageView.setImageBitmap(enabled ? activeIcon : inactiveIcon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    void setListener(OnCompleteListener newListener) {
        listener = newListener;
    }
}
