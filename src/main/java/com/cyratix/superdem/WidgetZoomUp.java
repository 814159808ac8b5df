/*
 * Shows a zoom-in button with its icon, inflated from a layout into this frame. A click on the
 * button calls onUpdated on the registered ZoomUpListener. The button and icon are always shown or
 * hidden together, following the visible flag. setupViews runs from the constructor, so the views
 * exist as soon as the widget is built.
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

public class WidgetZoomUp extends FrameLayout {
    /**
     * Must be set through setListener before the button can be clicked, since fireZoomIn calls it
     * directly.
     */
    private ZoomUpListener listener = null;
    boolean visible = true;
    Button zoomInButton = null;
    ImageView zoomInIcon = null;
    /**
     * Decoded during field initialisation, which finishes before init runs, so setupViews can use
     * it.
     */
    Bitmap zoomInBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in);

    public WidgetZoomUp(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

//  ***************************************************************************

    void afterMeasure(){

    }

//  ***************************************************************************

    void setupViews(Context context){

        // Inflating with this as the root attaches the button and icon as children of this frame.
        View view = LayoutInflater.from(context).inflate(R.layout.widgetzoomup, this);
        zoomInButton = (Button)view.findViewById(R.id.widgetzoomButtonPlus);
        zoomInIcon = (ImageView)view.findViewById(R.id.widgetzoomImagePlus);
        zoomInIcon.setImageBitmap(zoomInBitmap);
        // Applies the current visible flag to both views so they start in the same state.
        zoomInButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        zoomInIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        zoomInButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                fireZoomIn();
            }

        });
    }

//  ***************************************************************************

    void init(Context context){
        setupViews(context);
    }

//  ***************************************************************************

    void setButtonsVisible(boolean visible){
        // The flag is stored even when the views are absent; setupViews applies it when it builds
        // them.
        this.visible = visible;
        if(zoomInButton != null) {
            zoomInButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            zoomInIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

//  ***************************************************************************

    void fireZoomIn(){
        // Called from the button's click listener on the UI thread.
        listener.onUpdated();
    }

//  ***************************************************************************

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        afterMeasure();
    }

//  ***************************************************************************

    void setListener(ZoomUpListener listener){
        // Replaces any earlier listener; only one listener is kept.
        this.listener = listener;
    }

//  ***************************************************************************

}
