/*
 * Both buttons come from the inflated smartmenu_layout and share the same click behaviour.
 * showMenu and hideMenu play the in or out animation and set the visibility together with the
 * shown flag. A touch down on the view itself while the menu is shown hides it without calling the
 * listener. The constructor does all setup and skips it in edit mode.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Pop-up menu view. Tapping either button hides it and reports type and index to the
 * listener.
 */
public class SmartMenuView extends RelativeLayout {

    /**
     * Must be set through setListener before either button is tapped, since the click handlers
     * call it without a null check.
     */
    private ColorChangeListener listener = null;
    private SuperDemApplication app = null;
    private SettingsStore settings = SettingsStore.getInstance();

    private Context context = null;
    private View rootView = null;

    /**
     * Set by the caller before showing; they are passed to onMenuClick unchanged.
     */
    public int type = 0;
    public int index = 0;

    /**
     * Kept in step by showMenu and hideMenu, so handleTouch hides only a menu that is open.
     */
    private boolean shown = false;

    private Button menuButton = null;
    private Button titleButton = null;

    private Animation showAnimation;
    private Animation hideAnimation;

    public SmartMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Animations start null so that edit-mode instances, which skip loading them, have defined
        // fields.
        showAnimation = null;
        hideAnimation = null;

        setup(context);
    }

    void hideMenu() {
        startAnimation(hideAnimation);
        setVisibility(INVISIBLE);
        shown = false;
    }

    void initViews(Context context) {
        this.context = context;

        if (!isInEditMode()) {
            Activity activity = (Activity)context;
            app = (SuperDemApplication) activity.getApplication();

            showAnimation = AnimationUtils.loadAnimation(context, R.anim.smartmenu_in_anim);
            hideAnimation = AnimationUtils.loadAnimation(context, R.anim.smartmenu_out_anim);

            inflateLayout();
            bindButtons();
            // Every touch is consumed by returning true; on a down event, performClick is called
            // as Android expects of custom touch handling, and then handleTouch runs.
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.performClick();
                        handleTouch(event);
                    }
                    return true;
                }
            });
        }
    }

    void setup(Context context) {
        initViews(context);
    }

    void inflateLayout() {
        WindowManager wm = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point winSize = new Point();
        disp.getSize(winSize);

        removeAllViews();
        // Removing all views first keeps repeated calls from stacking copies of the layout.
        rootView = LayoutInflater.from(context).inflate(R.layout.smartmenu_layout, this);
    }

    void setLabels(String title, String menu) {
        // Both buttons must exist, which holds only after bindButtons has found them in the
        // inflated layout.
        titleButton.setText(title);
        menuButton.setText(menu);
    }

    void bindButtons() {
        // ボタンのイベント処理を登録
        if (rootView == null)
            return;

        // Either button may be missing from the layout; a missing one gets no click handler.
        menuButton = (Button) rootView.findViewById(R.id.smartmenubutton);
        titleButton = (Button) rootView.findViewById(R.id.smartmenutitle);

        if (menuButton != null)
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The menu is hidden first, and then type and index are reported as they are at
                // the moment of the click.
                hideMenu();
                listener.onMenuClick(type, index);
                }
            });

        if (titleButton != null)
            titleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                hideMenu();
                listener.onMenuClick(type, index);
                }
            });
    }

    void showMenu() {
        startAnimation(showAnimation);
        setVisibility(VISIBLE);
        shown = true;
    }

    /**
     * Returns false in both cases; the only effect is hiding the menu when it is shown.
     */
    boolean handleTouch(MotionEvent event) {
        if (shown) {
            hideMenu();
            return false;
        }
        return false;
    }

    void setListener(ColorChangeListener _listener) {

        listener = _listener;
    }

}
