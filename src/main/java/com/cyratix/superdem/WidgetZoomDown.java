/*
 * Shows a zoom-out button with its icon, inflated from a layout into this frame. A click on the
 * button calls onRefresh on the registered RefreshCallback. The button and icon are always shown
 * or hidden together, following the visible flag. setupViews runs from the constructor, so the
 * views exist as soon as the widget is built.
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

public class WidgetZoomDown extends FrameLayout {
        
    /**
     * Must be set through setListener before the button can be clicked, since fireZoomOut calls it
     * directly.
     */
    private RefreshCallback listener = null;
    boolean visible = true;
    Button zoomOutButton = null;
    ImageView zoomOutIcon = null;
    /**
     * Field initialisers run after the super constructor and before init, so the bitmap is ready
     * when setupViews uses it.
     */
    Bitmap zoomOutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out);
    
    
    public WidgetZoomDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
//  ***************************************************************************
    
    void afterMeasure(){
        
    }

//  ***************************************************************************
    
    void setupViews(Context context){
        
        // Inflating with this as the root attaches the layout's children to this frame, and the
        // returned view is this frame.
        View view = LayoutInflater.from(context).inflate(R.layout.widgetzoomdown, this);
        zoomOutButton = (Button)view.findViewById(R.id.widgetzoomButtonMinus);
        zoomOutIcon = (ImageView)view.findViewById(R.id.widgetzoomImageMinus);       
        zoomOutIcon.setImageBitmap(zoomOutBitmap);
        // Applies the current visible flag, so the initial state matches the field.
        zoomOutButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        zoomOutIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        zoomOutButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
		        fireZoomOut();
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
        if(zoomOutButton != null){
        	zoomOutButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        	zoomOutIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }        
    }
        
//  ***************************************************************************
    
    void fireZoomOut(){
        // Called from the button's click listener on the UI thread.
        listener.onRefresh();
    }

//  ***************************************************************************
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      afterMeasure();
    }
   
//  ***************************************************************************    
 
    void setListener(RefreshCallback listener){
    	// Replaces any earlier listener; only one listener is kept.
    	this.listener = listener;
    }

//  ***************************************************************************

}
