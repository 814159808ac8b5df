/*
 * Shows a history button with a fixed icon; a click calls the HistoryButtonListener's onStart and
 * then its onStop straight away. Visibility follows the full-screen button's rule: the button
 * shows only when visible is set and hidden is false. hidden is recomputed from the button's
 * on-screen position against two rectangles.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class WidgetHistoryButton extends FrameLayout {
    private HistoryButtonListener listener = null;
    boolean visible = true;
    boolean hidden = false;
    Button button = null;
    ImageView buttonImage = null;
    /**
     * Decoded during field initialization, before init() inflates the layout.
     */
    Bitmap historyImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_icon);

    public WidgetHistoryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void refresh() {
        setButtonImage(false);
    }

    void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.widgethistorybutton, this);

        button = view.findViewById(R.id.widgethistorybuttonButton);
        buttonImage = view.findViewById(R.id.widgethistorybuttonImage);

        if (visible && !hidden) {
            button.setVisibility(View.VISIBLE);
            buttonImage.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
            buttonImage.setVisibility(View.INVISIBLE);
        }

        setButtonImage(false);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistoryClick();
            }
        });
    }

    void init(Context context) {
        initView(context);
    }

    /**
     * The listener must be set before the first click; both callbacks run synchronously, in this
     * order, on the click.
     */
    void onHistoryClick() {
        listener.onStart();
        listener.onStop();
    }

    /**
     * hidden becomes true when the button's visible bottom reaches show.top, or when its top lies
     * above backButtonRect.bottom; that second test runs only for a non-null rect after the first
     * test fails. It stays false when the button is not on screen.
     */
    void updateVisibility(Rect show, Rect backButtonRect) {
        hidden = false;
        Rect visiblePartOfButton = new Rect();
        boolean isShown = getGlobalVisibleRect(visiblePartOfButton, new Point());

        if (isShown) {
            if (visiblePartOfButton.bottom >= show.top) {
                hidden = true;
            } else if (backButtonRect != null) {
                if (visiblePartOfButton.top < backButtonRect.bottom) {
                    hidden = true;
                    applyVisibility(visible);
                }
            }
        }

        applyVisibility(visible);
    }

    /**
     * button is null only before initView has run; in that case only the flag and the icon call
     * take effect.
     */
    void applyVisibility(boolean visible) {
        this.visible = visible;
        if (button != null) {
            if (visible && !hidden) {
                button.setVisibility(View.VISIBLE);
                buttonImage.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.INVISIBLE);
                buttonImage.setVisibility(View.INVISIBLE);
            }
        }
        setButtonImage(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sets the same bitmap again on each measure.
        refresh();
    }

    void setButtonImage(boolean show) {
        SettingsStore settings = SettingsStore.getInstance();

        if (buttonImage != null) {
            buttonImage.setImageBitmap(historyImage);
        }
    }

    void setListener(HistoryButtonListener newListener) {
        listener = newListener;
    }
}
