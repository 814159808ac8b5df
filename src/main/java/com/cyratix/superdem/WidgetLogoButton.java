/*
 * Shows a transparent button whose label and link come from setLogoText; a click passes the link
 * string to a MessageListener.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class WidgetLogoButton extends FrameLayout {
    private MessageListener listener = null;
    boolean visible = true;
    float logoScale = 6.0f;
    Button button = null;
    String linkUrl = "";

    public WidgetLogoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.widgetlogobutton, this);

        button = view.findViewById(R.id.widgetlogobuttonButton);

        // A transparent background and text leave only the touch area, so whatever lies beneath
        // stays visible.
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(Color.TRANSPARENT);

        if (visible) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoClick();
            }
        });
    }

    void init(Context context) {
        initView(context);
    }

    /**
     * Does nothing without a listener or with an empty link, so clicks before setLogoText are
     * ignored.
     */
    void onLogoClick() {
        if (listener == null) return;
        if (linkUrl.equals("")) return;
        listener.onMessage(linkUrl);
    }

    /**
     * button is assigned during construction, so this can be called at any time after that.
     */
    void setLogoText(String label, String newLinkUrl) {
        linkUrl = newLinkUrl;
        button.setText(label);
    }

    void setListener(MessageListener newListener) {
        listener = newListener;
    }
}
