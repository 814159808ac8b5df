/*
 * Shows a tap target that switches map-following modes kept in the shared SettingsStore singleton,
 * and shows the current mode as one of three bitmaps. A tap or long press rewrites autoScale,
 * autoRotate and smoothing, saves them, then calls the listener, the location tracker and the
 * status bar in a fixed order. Visibility and blinking change alpha, child visibility and layout
 * height. During measurement the view shrinks to nothing when its id belongs to the placement not
 * used by the current unit system.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class WidgetDesktopTarget extends FrameLayout {
	private FollowSwitchListener listener = null;
	LocationTracker targetLocation = null;
	StatusBar statusBar = null;
	boolean visible = true;
	boolean blinking = false;
	Button targetButton = null;
	ImageView targetImage = null;
	View layoutView = null;
	
	private Timer blinkTimer = null;
	
	/**
	 * Field initialisers run after the FrameLayout constructor returns, so getResources already
	 * works here.
	 */
	Bitmap idleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_new);
	Bitmap highlightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_new_selected);
	Bitmap activeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_new_enabled);
	
	private Animation fadeInAnimation = null;
	private Animation fadeOutAnimation = null;

	public WidgetDesktopTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Runs after the superclass has measured, so the zero size set here replaces the measured one:
	 * with unitSystem 1 the widgetdesktoptarget instance collapses, otherwise the
	 * widgetdesktoptarget_bottom instance does.
	 */
	void collapseIfHidden() {
		SettingsStore st = SettingsStore.getInstance();
		
		setButtonImage(false);
		
		if (st.unitSystem == 1) {
			if (getId() == R.id.widgetdesktoptarget) {
	    		setMeasuredDimension(0, 0);
	    		return;
	    	}
		} else {
			if (getId() == R.id.widgetdesktoptarget_bottom) {
				setMeasuredDimension(0, 0);
	    		return;			
			}
		}
	}
	
	void initViews(Context context) {
		SettingsStore st = SettingsStore.getInstance();
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.desktopbutton_in_anim);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.desktopbutton_out_anim);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View layoutRoot = inflater.inflate(R.layout.widgetdesktoptarget, this); 
		targetButton = (Button)layoutRoot.findViewById(R.id.widgetdesktoptargetButton);
		targetImage = (ImageView)layoutRoot.findViewById(R.id.widgetdesktoptargetImage);
		
		targetButton.setBackgroundColor(Color.TRANSPARENT);
		if (visible == true) {
			targetButton.setVisibility(VISIBLE);
			targetImage.setVisibility(VISIBLE);
		} else {
			targetButton.setVisibility(INVISIBLE);
			targetImage.setVisibility(INVISIBLE);
		}
		
		setButtonImage(false);

		targetButton.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				handleClick();
			}
		});
		
		targetButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				return handleLongPress();
			}
		});
		
		if (st.unitSystem == 1) {
			if (getId() == R.id.widgetdesktoptarget) {
				return;
			}
		} else {
			if (getId() == R.id.widgetdesktoptarget_bottom) {
				return;
			}
		}
	}
	
	void init(Context context) {
		initViews(context);
	}
	
	/**
	 * With auto scaling on, a long press only flips smoothing, which swaps the highlight and
	 * active bitmaps. Otherwise it turns on auto rotate and auto scale and runs handleClick's
	 * sequence, without onClose first, leaving smoothing off.
	 */
	boolean handleLongPress() {
		SettingsStore st = SettingsStore.getInstance();
		if (st.autoScale == true) {
			if (st.smoothing == false) {
				st.smoothing = true;
			} else {
				st.smoothing = false;
			}
		} else {
			st.autoRotate = true;
			st.autoScale = true;
			setButtonImage(false);
			listener.onUpdate ();
			st.save();
			targetLocation.notifyTrackingState(st.autoRotate);
			if (st.autoScale == true)
				targetLocation.updateMapCenter();
			listener.onOpen ();
			if (st.lockView) {
				statusBar.setMode(statusBar.lockMode);
			} else if (st.autoRotate == true) {
				statusBar.setMode(statusBar.rotateMode);
			} else {
				statusBar.setMode(statusBar.normalMode);
			}
			st.smoothing = false;
		}
		setButtonImage(false);
		st.save();
		return true;
	}
	
	/**
	 * Turns auto scaling off if it is on, or else turns on both auto rotate and auto scale;
	 * autoRotate is never cleared here. listener, targetLocation and statusBar must be set before
	 * the first tap. Settings are saved before the tracker hears the new state, and the map is
	 * recentred only when auto scaling ended up on.
	 */
	void handleClick() {
		SettingsStore st = SettingsStore.getInstance();
		
		listener.onClose ();
		if (st.autoScale == true) {
			st.autoScale = false;
		} else {
			st.autoRotate = true;
			st.autoScale = true;
		}
		setButtonImage(false);
		listener.onUpdate ();
		st.save();
		targetLocation.notifyTrackingState(st.autoRotate);
		if (st.autoScale == true)
			targetLocation.updateMapCenter();
		listener.onOpen ();
		// lockView wins over rotation when choosing the status bar mode.
		if (st.lockView) {
			statusBar.setMode(statusBar.lockMode);
		} else if (st.autoRotate == true) {
			statusBar.setMode(statusBar.rotateMode);
		} else {
			statusBar.setMode(statusBar.normalMode);
		}
	}
	
	void fadeTo(boolean fadeIn) {
    	if (fadeIn == true) {
    		startAnimation(fadeInAnimation);
    	} else {
    		startAnimation(fadeOutAnimation);
    	}
	}

    /**
     * Shows the target at full opacity and 50 dp tall (100 px at density 2.0) only when val is
     * true and debug mode is off; otherwise hides the children and sets the height to 0. Layout
     * parameters and layoutView must exist once the button does.
     */
    void applyVisibility(boolean val) {
    	SettingsStore st = SettingsStore.getInstance();
    	visible = val;
    	if (targetButton != null) {
    		if ((visible) && (st.debugMode == false)) {
    			setAlpha(1.0f);
    			blinking = false;
				targetButton.setVisibility(VISIBLE);
    			targetImage.setVisibility(VISIBLE);
    			
    			float scale = getResources().getDisplayMetrics().density;
    			ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)getLayoutParams();
    			params.height = (int)((50 * scale));

    			setLayoutParams(params);
    		} else {
    			targetButton.setVisibility(INVISIBLE);
    			targetImage.setVisibility(INVISIBLE);
    		
    			ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)getLayoutParams();
    			params.height = 0;

    			setLayoutParams(params);
    		}

			layoutView.forceLayout();
    	}
    	setButtonImage(false);
    }
    
    /**
     * Blinking only applies with unitSystem 1, where a repeated value is ignored. Turning it on
     * fades out and starts a Timer that hides the children 200 ms later; turning it off cancels
     * the timer and reshows a visible, non-debug target, as any other unit system does at once.
     */
    void setBlinking(boolean val) {
    	SettingsStore st = SettingsStore.getInstance();
    	
    	if (st.unitSystem == 1) {
	    	if (blinking == val)
	    		return;
	    	
	    	blinking = val;
	    	if (blinking == true) {
	    		fadeTo(false);
	    		blinkTimer = new Timer();
		    	blinkTimer.schedule(new HideButtonTask(), 200, 100);
		    	return;
	    	} else {
	    		if (blinkTimer != null) {
	    			blinkTimer.cancel();
	    			blinkTimer = null;
	    		}
	    		if ((visible == false) || (st.debugMode == true))
	    			return;
	    	}
    	} else {
    		blinking = false;
    		if ((visible == false) || (st.debugMode == true))
    			return;
    	}
    	
    	setAlpha(1.0f);
		targetButton.setVisibility(VISIBLE);
		targetImage.setVisibility(VISIBLE);
    }
    
    /**
     * Runs on the Timer's thread, so view changes are posted to the main looper; the posted code
     * cancels the timer to stop further runs.
     */
    class HideButtonTask extends TimerTask {
    	public void run() {
			Handler handler = new Handler(Looper.getMainLooper());
		    handler.post(new Runnable() {
	
		    	public void run() {
		    		if (blinkTimer != null) {
		    			blinkTimer.cancel();
		    			blinkTimer = null;
		    		}
		    		targetButton.setVisibility(INVISIBLE);
		    		targetImage.setVisibility(INVISIBLE);
		    	}
		    });
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	collapseIfHidden();
    }
    
    /**
     * Active bitmap when auto scaling is on, highlight if smoothing is also on, idle otherwise;
     * the argument does not change the choice.
     */
    void setButtonImage(boolean highlight) {
    	SettingsStore st = SettingsStore.getInstance();
    	if (targetImage == null)
    		return;
    	
    	if (st.autoScale == true)
    		targetImage.setImageBitmap((st.smoothing == true) ? highlightBitmap : activeBitmap);
    	else
    		targetImage.setImageBitmap(idleBitmap);
    }
	
	void setListener(FollowSwitchListener l) {
		listener = l;
	}
}
