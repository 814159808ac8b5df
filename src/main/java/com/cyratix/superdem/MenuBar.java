/*
 * A custom toolbar view that inflates its layout and exposes a title, a progress bar and five
 * buttons (back plus four items) that screens can relabel, hide, enable or recolor. Each button
 * click is routed through one shared listener that reports the bar's current type and the button's
 * fixed index to a MenuBarListener. Callers should register a listener with setListener before the
 * user can click, and call setType to choose both the reported type and, for type 16, a white
 * color scheme.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MenuBar extends LinearLayout {

    /**
     * Receives every click. The click handler calls it without a null check, so a click before
     * setListener fails.
     */
    private MenuBarListener listener = null;
    private Button backButton = null;
    private Button item1Button = null;
    private Button item2Button = null;
    private Button item3Button = null;
    private Button item4Button = null;

    private TextView titleView = null;
    private ProgressBar progressBar = null;
    private FrameLayout frameLayout = null;

    /**
     * Fixed indexes 0 to 4 sent with each click. They match the case numbers accepted by
     * setButtonEnabled and setButtonText, so a caller can use one number both to configure a
     * button and to recognise its clicks.
     */
    private int backIndex = 0;
    private int item1Index = 1;
    private int item2Index = 2;
    private int item3Index = 3;
    private int item4Index = 4;

    /**
     * Passed unchanged as the first argument of every onSelectionChanged call. For example, after
     * setType(16) a tap on item 3 reports (16, 3).
     */
    private int type = 0;

    public MenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Returns the bar's visible area in window coordinates, or null when getGlobalVisibleRect
     * reports that no part of the view is visible. The offset point is filled in but not returned.
     */
    public Rect getRect() {
        Rect rect = new Rect();
        Point offset = new Point();
        if(getGlobalVisibleRect(rect,offset))
            return rect;

        return null;
    }

    /**
     * Toggles all five buttons together and also swaps their text color, which setButtonEnabled
     * does not do. Calling this after setType(16) replaces the amber text set there with
     * superWhite or superAmber3.
     */
    void setButtonsEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
        item1Button.setEnabled(enabled);
        item2Button.setEnabled(enabled);
        item3Button.setEnabled(enabled);
        item4Button.setEnabled(enabled);
        if(enabled) {
            backButton.setTextColor((getResources().getColor(R.color.superWhite)));
            item1Button.setTextColor((getResources().getColor(R.color.superWhite)));
            item2Button.setTextColor((getResources().getColor(R.color.superWhite)));
            item3Button.setTextColor((getResources().getColor(R.color.superWhite)));
            item4Button.setTextColor((getResources().getColor(R.color.superWhite)));
        }
        else {
            backButton.setTextColor((getResources().getColor(R.color.superAmber3)));
            item1Button.setTextColor((getResources().getColor(R.color.superAmber3)));
            item2Button.setTextColor((getResources().getColor(R.color.superAmber3)));
            item3Button.setTextColor((getResources().getColor(R.color.superAmber3)));
            item4Button.setTextColor((getResources().getColor(R.color.superAmber3)));
        }
    }

    public void initView(Context context) {
        // Inflating with this as the root attaches the layout's children to the bar, so the view
        // lookups below search this bar's own children.
        View view = LayoutInflater.from(context).inflate(R.layout.menubar_layout, this);

        // One handler serves all five buttons; the view id picks which index to report, and ids
        // not listed are ignored apart from the log line.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Button",String.format("%d",v.getId()));
                switch(v.getId()) {
                    case R.id.menuBarBack:
                        listener.onSelectionChanged(type,backIndex);
                        break;
                    case R.id.menuBarItem1:
                        listener.onSelectionChanged(type,item1Index);
                        break;
                    case R.id.menuBarItem2:
                        listener.onSelectionChanged(type,item2Index);
                        break;
                    case R.id.menuBarItem3:
                        listener.onSelectionChanged(type,item3Index);
                        break;
                    case R.id.menuBarItem4:
                        listener.onSelectionChanged(type,item4Index);
                        break;
                }
            }
        };

        frameLayout = (FrameLayout) view.findViewById(R.id.menuBarLayout);
        progressBar = (ProgressBar) view.findViewById(R.id.menubarprogressbar);
        titleView = (TextView) view.findViewById(R.id.menuBarTitle);
        backButton = (Button) view.findViewById(R.id.menuBarBack);
        item1Button = (Button) view.findViewById(R.id.menuBarItem1);
        item2Button = (Button) view.findViewById(R.id.menuBarItem2);
        item3Button = (Button) view.findViewById(R.id.menuBarItem3);
        item4Button = (Button) view.findViewById(R.id.menuBarItem4);

        // Buttons must be found before they are wired here. Every other method dereferences these
        // fields, so they all depend on initView having run in the constructor.
        backButton.setOnClickListener(onClickListener);
        item1Button.setOnClickListener(onClickListener);
        item2Button.setOnClickListener(onClickListener);
        item3Button.setOnClickListener(onClickListener);
        item4Button.setOnClickListener(onClickListener);
    }

    /**
     * Changes only the enabled state; the text color stays as it was. Numbers outside 0 to 4 leave
     * button_ null, so the call does nothing.
     */
    public void setButtonEnabled(int button, boolean enable) {
        Button button_ = null;
        switch(button) {
            case 0:
                button_ = backButton;
                break;
            case 1:
                button_ = item1Button;
                break;
            case 2:
                button_ = item2Button;
                break;
            case 3:
                button_ = item3Button;
                break;
            case 4:
                button_ = item4Button;
                break;
        }
        if(button_ != null) {
            button_.setEnabled(enable);
        }
    }

    /**
     * The text is applied only when visible is true, so hiding a button keeps its old label for
     * when it is shown again. INVISIBLE keeps the button's space in the layout, so the other
     * buttons do not move. Numbers outside 0 to 4 match no case and do nothing.
     */
    public void setButtonText(int button, boolean visible, String text) {
        Button button_ = null;
        switch(button) {
            case 0:
                button_ = backButton;
                if(visible) {
                    button_.setVisibility(VISIBLE);
                    button_.setText(text);
                }
                else {
                    button_.setVisibility(INVISIBLE);
                }
                break;
            case 1:
                button_ = item1Button;
                if(visible) {
                    button_.setVisibility(VISIBLE);
                    button_.setText(text);
                }
                else {
                    button_.setVisibility(INVISIBLE);
                }
                break;
            case 2:
                button_ = item2Button;
                if(visible) {
                    button_.setVisibility(VISIBLE);
                    button_.setText(text);
                }
                else {
                    button_.setVisibility(INVISIBLE);
                }
                break;
            case 3:
                button_ = item3Button;
                if(visible) {
                    button_.setVisibility(VISIBLE);
                    button_.setText(text);
                }
                else {
                    button_.setVisibility(INVISIBLE);
                }
                break;
            case 4:
                button_ = item4Button;
                if(visible) {
                    button_.setVisibility(VISIBLE);
                    button_.setText(text);
                }
                else {
                    button_.setVisibility(INVISIBLE);
                }
                break;
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so showing or hiding the spinner does not resize the bar.
     */
    void setProgressVisible(boolean visible) {
        if(visible)
            progressBar.setVisibility(VISIBLE);
        else
            progressBar.setVisibility(INVISIBLE);
    }

    /**
     * Shows or hides the progress bar while a longer task (a sort, a load) runs.
     */
    void setBusy(boolean busy) {
        setProgressVisible(busy);
    }

    /**
     * Same as setButtonText, under the name most screens use.
     */
    void setItem(int button, boolean visible, String text) {
        setButtonText(button, visible, text);
    }

    void setListener(MenuBarListener l) {
        listener = l;
    }

    public void setTitle(String title) {titleView.setText(title);}

    /**
     * The type is stored first, so clicks report it even when no restyling happens. Only 16
     * changes colors; any other value leaves the colors already applied in place.
     */
    void setType(int type) {
        this.type = type;
        // The null check covers a missing menuBarLayout in the inflated layout. The buttons and
        // title are used without their own checks.
        if (frameLayout != null && type == 16) { // white bar
            frameLayout.setBackgroundColor((getResources().getColor(R.color.superWhite)));
            backButton.setBackgroundColor((getResources().getColor(R.color.superWhite)));
            titleView.setBackgroundColor((getResources().getColor(R.color.superWhite)));
            item1Button.setBackgroundColor((getResources().getColor(R.color.superWhite)));
            item2Button.setBackgroundColor((getResources().getColor(R.color.superWhite)));
            item3Button.setBackgroundColor((getResources().getColor(R.color.superWhite)));
            item4Button.setBackgroundColor((getResources().getColor(R.color.superWhite)));

            backButton.setTextColor((getResources().getColor(R.color.superAmber)));
            titleView.setTextColor((getResources().getColor(R.color.superAmber)));
            item1Button.setTextColor((getResources().getColor(R.color.superAmber)));
            item2Button.setTextColor((getResources().getColor(R.color.superAmber)));
            item3Button.setTextColor((getResources().getColor(R.color.superAmber)));
            item4Button.setTextColor((getResources().getColor(R.color.superAmber)));
        }
    }
}
