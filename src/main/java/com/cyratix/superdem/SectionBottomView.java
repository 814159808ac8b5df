/*
 * Bottom control bar with a play button and a time text, an expand/collapse arrow button, and a
 * building button. The constructor sets default state, then loadResources decodes every icon
 * bitmap, inflates the layout into this view and wires the buttons in setupViews; clicks go to the
 * ToggleHandler given by setListener. Later calls swap icons (setIconState, updateBuildingButton),
 * start or stop the play button's blinking, and show or hide parts. expanded picks which time text
 * setPlayText shows, and together with showExpandIcon it picks the arrow icon.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class SectionBottomView extends RelativeLayout {

    // 状態
    private boolean expanded;

    /**
     * Direction of the arrow; setupViews and setIconState draw from it, and the expand click
     * passes it to the listener unchanged.
     */
    private boolean showExpandIcon;

    /**
     * When true, setupViews draws the play button with the red-tinted active icon instead of the
     * plain one.
     */
    private boolean active;  // -- change icon
    private ToggleHandler listener;
    private SuperDemApplication app;
    private SettingsStore settings;
    private  Context context;
    private View rootView;

    private ImageView expandImage;
    private Button expandButton;
    private ImageButton playButton;
    private TextView playTimeText;

    private ImageView buildingImage;
    private Button buildingButton;
    private TextView buildingButtonText;

    /**
     * Decoded once in loadResources and wrapped in a new BitmapDrawable each time one is shown; in
     * the layout editor they stay null.
     */
    private Bitmap playIcon,playActiveIcon,collapseIcon,expandIcon,collapsedAltIcon,expandedAltIcon;
    private Bitmap buildingIcon,buildingAmberIcon;

    private Animation blinkAnimation;


    public SectionBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listener = null;
        app = null;
        settings = SettingsStore.getInstance();
        rootView =  null;
        expandImage = null;
        expandButton = null;
        playButton = null;
        playTimeText = null;
        buildingImage = null;
        buildingButton = null;
        buildingButtonText = null;
        expanded = true;
        showExpandIcon = true;
        active = false;
        playIcon = null;
        playActiveIcon = null;
        collapseIcon = null;
        expandIcon = null;
        collapsedAltIcon = null;
        expandedAltIcon = null;
        buildingIcon = null;
        buildingAmberIcon = null;
        // Fades from transparent to opaque; startBlink configures and starts it, and resetPlayIcon
        // cancels it.
        blinkAnimation =  new AlphaAnimation(0, 1);

        // Runs last because setupViews reads expanded, showExpandIcon and active, which are set above.
        initialize(context);
    }

    // 3D表示のon/off設定に従う
    void updateBuildingButton(boolean normal) {
        // Looks the three views up again on every call, so this only needs rootView, which is null
        // in the layout editor.
        buildingButton = (Button) rootView.findViewById(R.id.buildingButton);
        buildingImage = (ImageView) rootView.findViewById(R.id.buildingImage);

        buildingButtonText = (TextView) rootView.findViewById(R.id.buildingButtonText);
        // true gives the white house icon with superText colour, false gives the amber icon with
        // superTextAmber2; setupViews passes settings.showRuler here.
        if (normal) {
            // 通常スキン
            BitmapDrawable d = new BitmapDrawable(getResources(), buildingIcon);
            buildingImage.setBackground(d);
            buildingButtonText.setTextColor(getResources().getColor(R.color.superText));
        } else {
            // アンバースキン
            BitmapDrawable d = new BitmapDrawable(getResources(), buildingAmberIcon);
            buildingImage.setBackground(d);
            buildingButtonText.setTextColor(getResources().getColor(R.color.superTextAmber2));
        }
    }

    // リソースを読み込み、レイアウトを作成する
    void loadResources(Context c) {
        // 保持
        context = c;
        // Returns before the Activity cast and the bitmap decoding, so in the layout editor
        // nothing is inflated and every view field stays null.
        if (isInEditMode()) return;

        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        app = (SuperDemApplication) ((Activity) c).getApplication();

        collapseIcon =  BitmapFactory.decodeResource(c.getResources(), R.drawable.baseline_expand_less_24);
        expandIcon =  BitmapFactory.decodeResource(c.getResources(), R.drawable.baseline_expand_more_24);
        collapsedAltIcon =  BitmapFactory.decodeResource(c.getResources(), R.drawable.baseline_expand_less_24_alt);
        expandedAltIcon =  BitmapFactory.decodeResource(c.getResources(), R.drawable.baseline_expand_more_24_alt);
        playIcon =  BitmapFactory.decodeResource(c.getResources(), R.drawable.play_icon);
        playActiveIcon =  BitmapFactory.decodeResource(c.getResources(), R.drawable.play_icon_active);

        buildingIcon =  BitmapFactory.decodeResource(c.getResources(), R.drawable.outline_house_24); // white
        buildingAmberIcon =  BitmapFactory.decodeResource(c.getResources(), R.drawable.outline_house_24_amber); // amber

        // Order matters: setupViews returns early while rootView is null, so the layout has to be
        // inflated first.
        prepareViews();
        inflateLayout();
        setupViews();
    }
    // コンストラクタから
    void initialize(Context c) {

        loadResources(c);
    }

    void prepareViews() {

    }

    void inflateLayout() {

        WindowManager wm = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        int width = size.x;
        int height = size.y;

        // Clears children first, so inflating again does not stack a second copy of the layout.
        removeAllViews();

        // Resets expanded, so right after inflation setupViews takes its expanded branch and
        // setPlayText shows hmText until setIconState changes it.
        expanded = true;
        boolean landscape = expanded;

        // With this view as root, inflate attaches the layout to it and returns this view, so
        // rootView is the bar itself.
        rootView = LayoutInflater.from(context ).inflate(R.layout.sectionbottomview_layout, this);
    }

    // 再生ボタンを止まった状態にする
    void resetPlayIcon() {
        // Stops the blink before swapping back to the plain play icon, so the button does not keep
        // fading.
        blinkAnimation.cancel(); // 点滅を止める
        BitmapDrawable d = new BitmapDrawable(getResources(), playIcon);
        playButton.setBackground(d);
        playTimeText.setText(""); //　再生時刻をクリア
    }

    // 再生ボタンの進行時刻を直接更新
    void setPlayText(String hmText, String msText) {
        // expanded true shows hmText and false shows msText; setIconState sets expanded from its
        // isScroll argument.
        if (expanded) {
            playTimeText.setText(hmText);
        } else {
            playTimeText.setText(msText);
        }
    }

    // 再生ボタンの点滅をスタートする
    void startBlink() {
        // 動いているアイコンにする
        Drawable d = new BitmapDrawable(getResources(), playActiveIcon);
        // SRC_IN keeps the icon's alpha shape and replaces its colour with superRed.
        d.setTint(ContextCompat.getColor(context, R.color.superRed));
        d.setTintMode(PorterDuff.Mode.SRC_IN);
        playButton.setBackground(d);

        // 時刻クリア
        playTimeText.setText("");

        // 500 ms from transparent to opaque, then reversed, repeated without end: one full blink
        // per second until resetPlayIcon cancels it.
        blinkAnimation.setDuration(500);
        // 開始の遅延なし
        blinkAnimation.setStartOffset(0);
        // アニメーションがループする際の始まり方を設定します。(RESTART, REVERSE)
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        // アニメーションを繰り返す回数を設定します。
        blinkAnimation.setRepeatCount(Animation.INFINITE);

        playButton.startAnimation(blinkAnimation);
    }

    // rootView設定後に有効
    void setupViews() {
        // No views exist in the layout editor, so all wiring is skipped there.
        if (rootView == null) return;

        playTimeText = (TextView)  rootView.findViewById(R.id.trackPlayTime);

        Drawable d = null;
        // 再生停止系ボタン
        if (expanded ) {
            playButton = (ImageButton) rootView.findViewById(R.id.trackPlayButton);
            if (active) {
                d = activeIcon(playActiveIcon, R.color.superRed);
            } else {
                d = new BitmapDrawable(getResources(), playIcon);
            }
            playButton.setBackground(d);
            // d now changes role and holds the arrow icon that is applied to expandImage below;
            // only expandIcon or collapseIcon are chosen here, and the alt icons come only from
            // setIconState.
            d = (showExpandIcon) ?  new BitmapDrawable(getResources(), expandIcon) :
                    new BitmapDrawable(getResources(), collapseIcon);

        } else {
            playButton = (ImageButton) rootView.findViewById(R.id.trackPlayButton);
            if (active) {
                d = activeIcon(playActiveIcon, R.color.superRed);
            } else {
                d = new BitmapDrawable(getResources(), playIcon);
            }
            playButton.setBackground(d);
            d = (showExpandIcon) ?  new BitmapDrawable(getResources(), expandIcon) :
                    new BitmapDrawable(getResources(), collapseIcon);
        }

        expandButton = (Button) rootView.findViewById(R.id.expandButton);
        expandImage = (ImageView) rootView.findViewById(R.id.expandImage);
        expandImage.setBackground(d);

        updateBuildingButton(settings.showRuler);

        // findViewById returns null when the layout lacks an id, so each button is wired only if
        // present.
        if (playButton != null) {
            playButton.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setListener must be called before any button is clicked, since listener is
                    // used without a null check.
                    listener.onPlayClick();
                }
            });
        }

        if (expandButton != null) {
            expandButton.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the current showExpandIcon without flipping it; the icon changes only when
                    // setIconState is called.
                    listener.onExpandClick(showExpandIcon);
                }
            });
        }

        if (buildingButton != null) {
            buildingButton.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBuildingClick();
                }
            });
        }
    }

    /**
     * Same red SRC_IN tint as startBlink, applied to a fresh drawable wrapping the shared bitmap.
     */
    private Drawable activeIcon(Bitmap bitmap, int color) {
        Drawable d =null;
        d = new BitmapDrawable(getResources(), bitmap);
        d.setTint(ContextCompat.getColor(context, color));
        d.setTintMode(PorterDuff.Mode.SRC_IN);
        return d;
    }

    // 展開アイコンの状態を設定する
    void setIconState(boolean isExpand, boolean isScroll) {
        // Also sets expanded, so this call changes which text setPlayText shows.
        showExpandIcon = isExpand;
        expanded = isScroll;

        BitmapDrawable d = null;
        // The two flags pick one of four icons: true/true expandIcon, true/false expandedAltIcon,
        // false/true collapseIcon, false/false collapsedAltIcon.
        if (isExpand) {
            d = isScroll ? new BitmapDrawable(getResources(), expandIcon) :
                    new BitmapDrawable(getResources(),
                            expandedAltIcon);
        } else {
            d = isScroll ? new BitmapDrawable(getResources(), collapseIcon) :
                    new BitmapDrawable(getResources(),
                            collapsedAltIcon);
        }

        // expandImage is set in setupViews, so this needs the layout inflated first.
        expandImage.setBackground(d);
    }

    // visible=falseで非表示 setVisibility(INVISIBLE);
    // visible=trueで表示 setVisibility(VISIBLE);
    void setVisible(boolean visible) {
        if (visible) {
            // 見える
            setVisibility(VISIBLE);
            // Showing the bar also stops any blink and puts the plain play icon back.
            resetPlayIcon();
            playTimeText.setText("");
        } else {
            // 見えない
            setVisibility(INVISIBLE);
        }
    }

    // 建物ボタンの表示を切り替える
    void setBuildingVisible(boolean visible) {
        // Looked up again from rootView, as in updateBuildingButton.
        buildingButton = (Button) rootView.findViewById(R.id.buildingButton);
        buildingImage = (ImageView) rootView.findViewById(R.id.buildingImage);
        buildingButtonText = (TextView) rootView.findViewById(R.id.buildingButtonText);

        // INVISIBLE keeps the views' space in the layout, unlike GONE.
        int state = (visible) ? VISIBLE : INVISIBLE;

        buildingButton.setVisibility(state);
        buildingImage.setVisibility(state);
        buildingButtonText.setVisibility(state);
    }

    // 展開ボタンの表示を切り替える
    void setExpandVisible(boolean visible) {
        // Uses fields set in setupViews, so the layout must be inflated first.
        if (visible) {
            expandButton.setVisibility(VISIBLE);
            expandImage.setVisibility(VISIBLE);
        } else {
            // 消す
            expandButton.setVisibility(INVISIBLE);
            expandImage.setVisibility(INVISIBLE);
        }
    }

    // 再生ボタンの表示を切り替える
    void setPlayVisible(boolean visible) {
        if (visible) {
            // Only the button changes; playTimeText keeps its own visibility.
            playButton.setVisibility(VISIBLE);
        } else {
            // 消す
            playButton.setVisibility(INVISIBLE);
        }
    }

    void setListener(ToggleHandler l) {
        listener = l;
    }
}
