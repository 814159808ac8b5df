package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Button showing the panoramaRenderer's observation time; a click reports onFinished. The listener must be
 * set before a click.
 */
public class PanoramaWidgetTime extends LinearLayout {
    Paint paint;

    private FinishListener listener = null;

    SuperDemApplication app = null;
    boolean visible = true;
    boolean inView = false;
    float density = getResources().getDisplayMetrics().density;
    String text = "";
    Button button = null;

    public PanoramaWidgetTime (Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    void initViews(Context context) {
        paint = new Paint();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.panoramawidgettime_layout, this);
        button = (Button) view.findViewById(R.id.panoramawidgettimeButton);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFinished();
            }
        });
    }

    /**
     * inView becomes true when this view's on-screen rect overlaps rect, and then the view hides
     * itself. If the caller has hidden it, the previous inView is returned unchanged.
     */
    boolean checkVisibility(Rect rect) {
        if (visible == false) return inView;

        inView = false;
        Rect theRect = new Rect();
        Point point = new Point();
        boolean stat = getGlobalVisibleRect(theRect, point);
        if (stat == false) {
            updateVisibility(visible);
            return inView;
        }

        boolean ri = Rect.intersects(theRect, rect);
        if (ri == false) {
            updateVisibility(visible);
            return inView;
        }

        inView = true;
        updateVisibility(visible);
        return inView;
    }

    void updateVisibility(boolean hostVisible) {
        this.visible = hostVisible;
        // Overlap takes priority over the visible flag.
        if (inView) {
            this.setVisibility(View.INVISIBLE);
        } else {
            if (visible) {
                this.setVisibility(View.VISIBLE);
            } else {
                this.setVisibility(View.INVISIBLE);
            }
        }
    }

    void refreshTime() {
        getText();
        button.setText(text);
    }

    /**
     * Produces three lines: year, month and day with kanji suffixes, then 24-hour HH:mm:ss, in the
     * device's local zone. Locale.US keeps the digits ASCII. If the panoramaRenderer is null, text keeps
     * its previous value.
     */
    void getText () {
        if (app.panoramaRenderer != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'年\n'MM'月'dd'日\n'HH':'mm':'ss", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault()); // This sets it to local time zone
            text = sdf.format(app.panoramaRenderer.observationTime);
        }
    }

    void setListener(FinishListener listener) {
        this.listener = listener;
    }
}
