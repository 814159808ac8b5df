/*
 * Shows a full-screen toggle button: a click reports to a FullScreenListener, and a long press
 * hides a set of MapsActivity overlays and turns off distance display. overrideApplied records
 * that the overlays were hidden; a later click restores them, but only while settings.debugMode is
 * on, and that flag also picks the active icon. The hosting context must be a MapsActivity whose
 * application is a SuperDemApplication, since both are cast without checks. The visible and
 * overlapped flags together decide whether the button and its icon are shown.
 */
package com.cyratix.superdem;

import android.app.Activity;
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

public class WidgetFullScreenButton extends FrameLayout {
    private FullScreenListener listener = null;
    boolean visible = true;
    boolean overlapped = false;
    Button button = null;
    ImageView buttonImage = null;
    /**
     * Field initializers run after the FrameLayout constructor, so getResources() works here, and
     * both bitmaps are decoded before init() runs in the constructor body.
     */
    Bitmap normalImage = BitmapFactory.decodeResource(getResources(), R.drawable.baseline_switch_video_black_24);
    Bitmap fullScreenImage = BitmapFactory.decodeResource(getResources(), R.drawable.baseline_switch_video_active_24);
    Context context = null;
    boolean overrideApplied = false;

    public WidgetFullScreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void refresh() {
        setButtonImage(false);
    }

    void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.widgetfullscreenbutton, this);

        button = view.findViewById(R.id.widgetfullscreenbuttonButton);
        buttonImage = view.findViewById(R.id.widgetfullscreenbuttonImage);

        // At construction visible is true and overlapped false, so the button starts shown.
        if (visible && !overlapped) {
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
                handleClick();
            }
        });

        button.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongPress();
            }
        });
    }

    void init(Context context) {
        initView(context);
    }

    /**
     * Only the first long press outside debug mode hides the overlays; later presses do nothing
     * until a restoring click resets overrideApplied. Returning false leaves the long press
     * unconsumed, so the ordinary click still follows on release and handleClick runs too.
     */
    boolean onLongPress() {
        SuperDemApplication app = (SuperDemApplication) ((Activity) context).getApplication();

        if (!overrideApplied) {
            if (!app.settings.debugMode) {
                overrideApplied = true;
                ((MapsActivity) context).cross.setVisible(false);
                ((MapsActivity) context).altView.setVisible(false);
                ((MapsActivity) context).positionInfo.setVisible(false);
                ((MapsActivity) context).featureInfo.setInfoVisible(false);
                app.mapControl.setDistanceEnabled(false);
            }
        }
        return false;
    }

    void handleClick() {
        SuperDemApplication app = (SuperDemApplication) ((Activity) context).getApplication();

        // Restoring needs both flags, so a long press in normal mode followed by a click leaves
        // the overlays hidden. The listener is notified in every case and must have been set.
        if (app.settings.debugMode && overrideApplied) {
            restoreMapControls();
            overrideApplied = false;
        }

        // Call the on-complete listener
        listener.onComplete();
    }

    /**
     * overlapped is recomputed on each call. It becomes true when the button's visible bottom
     * reaches show.top, or when its top lies above backButtonRect.bottom. applyVisibility then
     * reapplies the current visible flag with the new overlap.
     */
    void updateVisibility(Rect show, Rect backButtonRect) {
        overlapped = false;
        Rect visiblePartOfButton = new Rect();
        boolean isShown = getGlobalVisibleRect(visiblePartOfButton, new Point());

        if (isShown) {
            if (visiblePartOfButton.bottom >= show.top) {
                overlapped = true;
            } else if (backButtonRect != null) {
                if (visiblePartOfButton.top < backButtonRect.bottom) {
                    overlapped = true;
                    applyVisibility(visible);
                }
            }
        }

        applyVisibility(visible);
    }

    /**
     * Each overlay's visibility comes from a different settings flag. The feature panel is shown
     * again only when the current map has a non-empty entry note, the same condition queryFeature
     * needs before it sends a lookup.
     */
    void restoreMapControls() {
        SuperDemApplication app = (SuperDemApplication) ((Activity) context).getApplication();
        ((MapsActivity) context).cross.setVisible(app.settings.useHighRes);
        ((MapsActivity) context).altView.setVisible(app.settings.useTextures);
        ((MapsActivity) context).positionInfo.setVisible(app.settings.useShadows);
        MapControl mapControl = app.mapControl;
        mapControl.setDistanceEnabled(true);
        String layerText = mapControl.mapInfoStore.getEntryNote(mapControl.mapId);
        if (!layerText.equals("")) {
            ((MapsActivity) context).featureInfo.setInfoVisible(app.settings.useSmoothShading);
        }
    }

    void applyVisibility(boolean visible) {
        this.visible = visible;
        if (button != null) {
            if (visible && !overlapped) {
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
        // Reapplying the icon on every measure keeps it in step with debugMode changes made
        // elsewhere.
        refresh();
    }

    /**
     * The icon depends only on settings.debugMode.
     */
    void setButtonImage(boolean show) {
        SettingsStore settings = SettingsStore.getInstance();

        if (buttonImage != null) {
            buttonImage.setImageBitmap(settings.debugMode ? fullScreenImage : normalImage);
        }
    }

    void setListener(FullScreenListener newListener) {
        listener = newListener;
    }
}
