/*
 * Hosts an inflated button and image that switch SettingsStore.autoRotate on and off and relay the
 * change to the listener, LocationTracker, MapControl and StatusBar. The image shows the active or
 * normal bitmap according to autoRotate. setButtonVisible shows the button at 50 dp height or
 * collapses it to height 0. In unitSystem 1, setBlinking fades the button out and hides it shortly
 * after. toggleState uses listener, tracker, statusBar and mapControl, and setButtonVisible uses
 * container, so these must be set before those methods run.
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

public class WidgetDesktopGPS extends FrameLayout {
  private TrackPropertyCallback listener = null;
  LocationTracker tracker = null;
  StatusBar statusBar = null;
  boolean buttonVisible = true;
  boolean blinking = false;
  Button button = null;
  MapControl mapControl = null;
  ImageView image = null;
  View container = null;
  private Timer blinkTimer = null;
  Bitmap normalBitmap = BitmapFactory.decodeResource(getResources(),
      R.drawable.screenbutton);
  Bitmap activeBitmap = BitmapFactory.decodeResource(getResources(),
      R.drawable.screenbuttonactive);
  private Animation showAnimation = null;
  private Animation hideAnimation = null;

  void collapseIfHidden() {
    SettingsStore s = SettingsStore.getInstance();
    setButtonImage(false);
    // Measures to 0 x 0 when this instance's id is the one picked by unitSystem: widgetdesktopgps
    // when it is 1, widgetdesktopgps_bottom otherwise.
    if (s.unitSystem == 1 ? getId() == R.id.widgetdesktopgps
        : getId() == R.id.widgetdesktopgps_bottom) { // we are in the correct location
      setMeasuredDimension(0, 0);
    }
  }

  void inflateView(Context context) {
    SettingsStore s = SettingsStore.getInstance();
    showAnimation = AnimationUtils.loadAnimation(context, R.anim.desktopbutton_in_anim);
    hideAnimation = AnimationUtils.loadAnimation(context, R.anim.desktopbutton_out_anim);
    LayoutInflater li = LayoutInflater.from(context);
    View view = li.inflate(R.layout.widgetdesktopgps, this);
    button = (Button)view.findViewById(R.id.widgetdesktopgpsButton);
    image = (ImageView)view.findViewById(R.id.widgetdesktopgpsImage);
    button.setBackgroundColor(Color.TRANSPARENT);
    // When called from the constructor, buttonVisible still holds its initial true, so both views
    // start visible.
    if(buttonVisible) {
    	button.setVisibility(View.VISIBLE);
    	image.setVisibility(View.VISIBLE);
    } else {
    	button.setVisibility(View.INVISIBLE);  // leaves it space allocated
    	image.setVisibility(View.INVISIBLE);
    }
    setButtonImage(false);
    button.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        toggleState();
      }
    });
    if(s.unitSystem == 1 && getId() == R.id.widgetdesktopgps || 
       s.unitSystem != 1 && getId() == R.id.widgetdesktopgps_bottom) { // we are in the correct location
    }
  }

  void init(Context context) {
    inflateView(context);
  }

  void toggleState() {
    SettingsStore s = SettingsStore.getInstance();
    // onCancel is called on every click, before any state change.
    listener.onCancel();
    if (s.autoRotate) {
      // With autoRotate on and any of these flags set, a listener gets onDismiss and nothing
      // changes; with no listener the code falls through to the common tail with autoRotate still
      // true.
      if (s.debugLog || s.verbose || s.traceOn || s.lockView) {
        if (listener != null) {
          listener.onDismiss();
          return;
        }
      } else {
        // Turning tracking off here also switches off autoScale and clears the position marker.
        s.autoRotate = false;
        s.autoScale = false;

        mapControl.clearPositionMarker();
        s.save();
      }
    } else {
      s.autoRotate = true;
    }

    // Common tail for both directions: refresh the image, call onEdit, persist, tell the tracker
    // the new state, call onConfirm, then update the status bar.
    setButtonImage(false);
    listener.onEdit();
    s.save();
    tracker.notifyTrackingState(s.autoRotate);
    listener.onConfirm();
    statusBar.setStatus(s.autoRotate);
  }

  void animateButton(boolean toVisible) {
    startAnimation(toVisible?showAnimation:hideAnimation);
  }

  void setButtonVisible(boolean toVisible) {
    SettingsStore s = SettingsStore.getInstance();
    buttonVisible = toVisible;
    if (button != null) {
      // debugMode hides the button even when asked to show it; hiding also sets the layout height
      // to 0 so the widget takes no space.
      if (!toVisible || s.debugMode ) {
    	  button.setVisibility(View.INVISIBLE);
    	  image.setVisibility(View.INVISIBLE);  
          ViewGroup.LayoutParams params = getLayoutParams();
          params.height = 0;
          setLayoutParams(params);
      }
      else {
    	  setAlpha(1f);
          blinking = false;
          button.setVisibility(View.VISIBLE);
          image.setVisibility(View.VISIBLE);
    	  final float densityMultiplier = getResources().getDisplayMetrics().density;        
          ViewGroup.LayoutParams params = getLayoutParams();
          // 50 dp, e.g. 100 px at density 2.0.
          params.height = (int) (50*densityMultiplier);
          setLayoutParams(params);
      }
      // Runs only once the button exists, after the height change.
      container.forceLayout();
    }
    setButtonImage(false);
    
    
  }

  class BlinkTask extends TimerTask {
    public void run() {
      // A TimerTask runs on the timer's thread, so the view changes are posted to the main looper.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // The first run cancels and clears the timer, so the button is hidden once, about 200 ms
          // after blinking starts, unless blinking was switched off in the meantime.
          if(blinkTimer!=null) {
        	  blinkTimer.cancel();
        	  blinkTimer = null;
          }
          if (!blinking)
            return;
          button.setVisibility(View.INVISIBLE);
    	  image.setVisibility(View.INVISIBLE);
        }
      });
    }
  }

  void setBlinking(boolean toBlinking) {
    SettingsStore s = SettingsStore.getInstance();
    // Blinking only applies in unitSystem 1; other modes force it off and just restore the button.
    if(s.unitSystem == 1) {
      // Repeated calls with the same value return at once, so a running timer is not restarted.
      if(blinking == toBlinking) 
        return; // only set on change, not during
      blinking = toBlinking;
      // blinking  ->  fade to transparent
      if (blinking) {
        animateButton(false);
        if (blinkTimer != null)
          blinkTimer.cancel();
        blinkTimer = new Timer();
        // First run after 200 ms, then every 100 ms until cancelled.
        blinkTimer.schedule(new BlinkTask(), 200, 100);
        return;
      }
      else {
        // blinking has been disabled, restore the button
        // but only if there should be a button at all
        if (blinkTimer != null) {
          blinkTimer.cancel();
          blinkTimer = null;
        }
        // Restoring is skipped when the button is meant to be hidden or debugMode is on.
        if (buttonVisible == false) 
          return;
        if (s.debugMode)
          return;
      }
    } else {
      blinking = false;  // no blinking in this mode
      if (buttonVisible == false) 
        return;
      if (s.debugMode)
        return;
    }

    //default to normal on
    setAlpha(1f);
    button.setVisibility(View.VISIBLE);
    image.setVisibility(View.VISIBLE);
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    collapseIfHidden();
  }

  void setButtonImage(boolean active) {
    SettingsStore s = SettingsStore.getInstance();
    // The bitmap shown follows s.autoRotate only.
    if(image != null)
      image.setImageBitmap(s.autoRotate ? activeBitmap : normalBitmap);
  }

  void setListener(TrackPropertyCallback l) {
    listener = l;
  }
    
  public WidgetDesktopGPS(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }
}
