/*
 * A play menu panel inflated from a layout, holding a play button with a corner bitmap background,
 * a switch bound to SettingsStore.notifyOnDone, and a settings button. show makes the panel
 * visible and starts a pulsing fade on the play button. Pressing play optionally calls
 * MapsActivity, then reports to the ViewListener and hides the panel. setListener must be called
 * before either button is pressed, since listener starts null.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class PlayMenuView extends LinearLayout {

    private ViewListener listener = null;

    private Context context = null;

    private ImageButton playButton = null;
    private TextView playText = null;
    private Switch playSwitch = null;
    private Button settingsButton = null;
    /**
     * Reused by every show call: it fades from 0 to 1 and, once show configures it, reverses
     * forever until hide cancels it.
     */
    private Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);

    private Bitmap backgroundBitmap = null;

    public PlayMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void hide() {
        fadeAnimation.cancel();
        setVisibility(View.INVISIBLE);
    }

    void setupViews(final Context context) {

        final SettingsStore settings = SettingsStore.getInstance();

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the layout's views to this LinearLayout, which is
        // why findViewById on layout finds them.
        View layout = inflater.inflate(R.layout.playmenuview_layout, this);

        backgroundBitmap = BitmapFactory.decodeResource(context.getResources(),
                                                        R.drawable.corner1_button);

        playButton = (ImageButton) layout.findViewById(R.id.playbutton);
        BitmapDrawable drawable = new BitmapDrawable(this.getResources(),
                                                     backgroundBitmap);
        playButton.setBackground(drawable);

        playText = (TextView) layout.findViewById(R.id.playtext);

        playSwitch = (Switch) layout.findViewById(R.id.playswitch);

        settingsButton = (Button) layout.findViewById(R.id.playsettings);

        playButton.setOnClickListener(
            new OnClickListener() {
                public void onClick(View view) {
                    onPlayClicked();
                }
            });

        playSwitch.setChecked(settings.notifyOnDone);

        playSwitch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    // Each toggle is saved immediately, so the choice persists without any other
                    // save step.
                    settings.notifyOnDone = isChecked;
                    settings.save();
                }
            });

        settingsButton.setOnClickListener(
            new OnClickListener() {
                public void onClick(View view) {
                    onSettingsClicked();
                }
            });

    }

    void init(Context context) {
        setupViews(context);
    }

    void onPlayClicked() {
        // Only in this branch is the stored context cast to MapsActivity, so the view must be
        // built with a MapsActivity context whenever notifyOnDone can be on.
        if (SettingsStore.getInstance().notifyOnDone) {
            ((MapsActivity) context).setPlayMode(false, "");
        }
        listener.onPlayClick();
        hide();
    }

    void onSettingsClicked() {
        listener.onSettingsClick(2, 10);
    }

    void show() {

        SettingsStore settings = SettingsStore.getInstance();
        setVisibility(View.VISIBLE);

        // 200 ms per pass with REVERSE and INFINITE makes the play button pulse from 0 to 1 and
        // back every 400 ms.
        fadeAnimation.setDuration(200);
        fadeAnimation.setStartOffset(0);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        fadeAnimation.setRepeatCount(Animation.INFINITE);

        playButton.startAnimation(fadeAnimation);

        // Re-syncs the switch with the stored value. If the two differ, setChecked fires the
        // change listener, which writes the same value back and saves it.
        playSwitch.setChecked(settings.notifyOnDone);
    }

    void setListener(ViewListener l) { listener = l; }

}
