/*
 * A view that closes on touch: on ACTION_DOWN it performs a click, notifies its SimpleCallback and
 * makes itself invisible.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PlayMenuBackView extends View {

    private SimpleCallback listener = null;

    public PlayMenuBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void setupTouchListener(final Context context) {

        setOnTouchListener(
            new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent action) {
                    // setListener must run before the first touch, because listener starts null
                    // and is called without a check.
                    if (action.getAction() == MotionEvent.ACTION_DOWN) {
                        view.performClick();
                        listener.onConfirmed();
                        PlayMenuBackView.this.setVisibility(View.INVISIBLE);
                    }
                    // Returning true consumes every touch event, so views beneath never receive
                    // them.
                    return true;
                }
            });
    }

    void init(Context context) {
        setupTouchListener(context);
    }

    void setListener(SimpleCallback l) {
        listener = l;
    }
}
