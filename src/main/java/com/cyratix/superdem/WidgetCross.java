/*
 * Draws a fixed-size crosshair and turns a long press on it into onStart or onStop calls on a
 * StateListener. On ACTION_DOWN the touch listener records the press time and position, then
 * schedules a check after LONG_PRESS_TIME_MS. Moving 10 px or more, lifting or cancelling clears
 * mLongPressPressed, so the check then does nothing. The callback is picked from SettingsStore
 * flags read when the check runs and is posted to the main looper.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public class WidgetCross extends View {
  private StateListener listener = null;
  Paint paint;
  boolean visible = true;
  SettingsStore settings = SettingsStore.getInstance();
  private boolean mLongPressPressed = false;
  /**
   * Each press stores a new Date here. The delayed check compares by reference, so a check
   * scheduled by an earlier press sees a different object and does nothing.
   */
  private java.util.Date pressTime = new Date();
  private float mXPos,mYPos = 0;
  private long LONG_PRESS_TIME_MS = 800;

  void measureFixedSize() {
    final float scale = getResources().getDisplayMetrics().density;
    // For example, density 2.0 gives an 80 x 80 pixel view, whatever the parent offered.
    int size = (int) (40 * scale);  // 40dp pixels
    setMeasuredDimension(size, size);
  }

  void initView(Context context) {
    paint = new Paint();
    final View view = this;
    setOnTouchListener(new OnTouchListener() {
      public boolean onTouch(View v, MotionEvent e) {
        view.performClick();
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Presses are only tracked when one of these flags is set; returning false lets the view
          // handle the touch itself.
          if(settings.hasExtraPrefs || settings.invertAxes) {
            mLongPressPressed = true;
            pressTime = new Date();
            final Date downTime = pressTime;
            mXPos = e.getX();
            mYPos = e.getY();
            // Handler() binds to the looper of the thread delivering touch events, so the check
            // runs there later.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                if(mLongPressPressed && pressTime == downTime) {
                  // longPress
                  mLongPressPressed = false;
                  // hasExtraPrefs wins when both flags are set, so onStop fires only when
                  // invertAxes is set without hasExtraPrefs.
                  if(settings.hasExtraPrefs) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                      @Override
                      public void run() {
                        if(listener != null)
                          listener.onStart();
                      }
                    });
                  }
                  else if(settings.invertAxes) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                      @Override
                      public void run() {
                        if(listener != null)
                          listener.onStop();
                      }
                    });
                  }
                }
              }
            }, LONG_PRESS_TIME_MS);
            // Consuming the down event makes the following move, up and cancel events reach this
            // listener.
            return true;
          }
          else {
            return false;
          }
        case MotionEvent.ACTION_MOVE:
          // A drift of 10 px on either axis cancels the pending press, e.g. moving from (20,20) to
          // (31,20).
          if(Math.abs(mXPos - e.getX()) >= 10 || Math.abs(mYPos - e.getY()) >= 10) 
            mLongPressPressed = false;
          return false;
        case MotionEvent.ACTION_UP: {
          mLongPressPressed = false;
          return false;
        }
        case MotionEvent.ACTION_CANCEL:
          mLongPressPressed = false;
          return false;
        }
        return true;
      }
    });
  }

  void setVisible(boolean toVisible) {
    visible = toVisible;
    setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * A 10 px light-grey line is drawn first and a 4 px black line, inset one pixel at each end,
   * over it, giving black arms with a grey edge across the whole view.
   */
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if(!visible) 
      return;
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    paint.setColor(Color.argb(255, 224, 224, 224));
    paint.setStrokeWidth(10);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawLine(0, h/2,w-1, h/2, paint); // horizontal
    canvas.drawLine(w/2, 0,w/2, h-1, paint); // vertical
    paint.setColor(Color.argb(255, 0, 0, 0));
    paint.setStrokeWidth(4);
    canvas.drawLine(1, h/2,w-2, h/2, paint); // horizontal
    canvas.drawLine(w/2, 1,w/2, h-2, paint); // vertical
   }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureFixedSize();
  }

  void setListener(StateListener l) {
    listener = l;
  }

  public WidgetCross(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }
}
