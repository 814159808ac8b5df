/*
 * Builds the bottom menu bar as a LinearLayout whose content is re-inflated from one of three
 * layouts, chosen by screen orientation and by whether a download is in progress. Each rebuild in
 * updateLayout must be followed by bindListeners, because fresh views carry no click handlers.
 * Button presses and a long press on the map button are forwarded to a MenuListener supplied
 * through setListener. The map button image switches between two drawables according to
 * centerMapSymbol, which survives rebuilds.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public class MenuView extends LinearLayout {
    private boolean landscape = false; //横画面ならばtrue
    private boolean downloading = false; //ダウンロード表示ならtrue
    private Context context;
    private View rootView = null;
    private MenuListener menuListener;
    private int minHeight = 0;
    private Button stopButton = null;
    private ProgressBar progressBar = null;
    private TextView progressText = null;
    //地図種別を表示するImageView
    private ImageView mapImage = null;
    private boolean centerMapSymbol = false; //中心単位のアイコンならtrue

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Rebuilds the menu for the new mode, then rebinds handlers onto the newly inflated buttons.
     */
    public void setDownloading(boolean enabled) {
        downloading = enabled;
        updateLayout();
        bindListeners();
    }

    public void initView(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.menuview_layout, this);
        // In the layout editor the method stops here, so context and rootView stay unset and no
        // listeners are bound.
        if (isInEditMode()) {
            return;
        }
        this.context = context;
        rootView = layout;
        updateLayout();
        bindListeners();
    }

    /**
     * Discards every child and inflates afresh, so any view references from an earlier layout are
     * stale afterwards.
     */
    void updateLayout() {
        //表示向きの確認
        Display display = ((WindowManager) AppContext.getInstance().getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        removeAllViews();

        // Orientation comes from the default display's pixel size; a square screen counts as
        // portrait.
        if (size.x > size.y) landscape = true;
        else landscape = false;
        if (!downloading) {
            //通常メニューの時
            if (landscape) rootView = LayoutInflater.from(context).inflate(R.layout.menuview_landscape_layout, this);
            else rootView = LayoutInflater.from(context).inflate(R.layout.menuview_layout, this);
            // Clearing these makes the progress setters and bindListeners skip the download-only
            // views in normal mode.
            progressBar = null;
            stopButton = null;
            progressText = null;
        } else {
            //ダウンロード状態の時
            rootView = LayoutInflater.from(context).inflate(R.layout.menuviewdownload_layout, this);
            stopButton = rootView.findViewById(R.id.menuStop);
            progressBar = rootView.findViewById(R.id.menuProgressbar);
            progressText = rootView.findViewById(R.id.menuProgressText);
            // Progress is a percentage, so each new download view starts at 0 of 100.
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
        //地図種別の更新
        mapImage = rootView.findViewById(R.id.menuMapImage);
        BitmapDrawable bmp;
        if (centerMapSymbol) {
            bmp = new BitmapDrawable(
                    context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_map_center));
        } else {
            bmp = new BitmapDrawable(
                    context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_map));
        }
        mapImage.setBackground(bmp);
    }

    /**
     * setListener must have been called before any click, since both handlers call menuListener
     * without a null check.
     */
    void bindListeners() {
        View.OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // onRefresh runs first on every press, before the press is dispatched.
                menuListener.onRefresh();
                Log.d("Button", String.format("%d", view.getId()));
                if (view.getId() == R.id.menuStop) {
                    menuListener.onClose();
                } else {
                    menuListener.onItemTouched(view);
                }
            }
        };
        OnLongClickListener longclickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                menuListener.onRefresh();
                if (view.getId() == R.id.menuMapButton) {
                    menuListener.onBack();
                    // Returning true consumes the long press so no ordinary click follows; other
                    // buttons return false.
                    return true;
                }
                return false;
            }
        };
        rootView.findViewById(R.id.menuMapButton).setOnClickListener(listener);
        rootView.findViewById(R.id.menuMapButton).setOnLongClickListener(longclickListener);
        rootView.findViewById(R.id.menuFindButton).setOnClickListener(listener);
        rootView.findViewById(R.id.menuGPSButton).setOnClickListener(listener);
        rootView.findViewById(R.id.menuToolButton).setOnClickListener(listener);
        rootView.findViewById(R.id.menuSettingButton).setOnClickListener(listener);
        // The stop button exists only in the download layout.
        if (stopButton != null) stopButton.setOnClickListener(listener);

    }

    /**
     * Returns the on-screen bounds, or null when the view is entirely hidden or off-screen.
     */
    public Rect getRect() {
        Rect rect = new Rect();
        Point p = new Point();
        if (getGlobalVisibleRect(rect, p)) {
            return rect;
        }
        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            minHeight = rootView.getMinimumHeight();
        }
    }

    void setCenterMapListSymbol(boolean _symbol) {
        // Unchanged values skip the bitmap decode; the value is stored even with no image yet, so
        // the next updateLayout uses it.
        if (centerMapSymbol == _symbol) return;
        centerMapSymbol = _symbol;
        if (mapImage == null) return;
        BitmapDrawable bmp;
        if (centerMapSymbol) {
            bmp = new BitmapDrawable(
                    context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_map_center));
        } else {
            bmp = new BitmapDrawable(
                    context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_map));
        }
        mapImage.setBackground(bmp);
    }

    public void setDownloadingProgressBar(int percent) {
        // Does nothing outside download mode, where progressBar is null.
        if (progressBar != null) progressBar.setProgress(percent);
    }

    //進捗表示
    void setDownloadingStr(int percent) {
        String str = "";
        // -1 clears the text; otherwise the number is padded to two characters, so 5 becomes
        // "ダウンロード 5%" and 42 becomes "ダウンロード42%". Locale.US keeps the digits ASCII.
        if (percent != -1) str = "ダウンロード" + String.format(Locale.US, "%2d", percent) + "%";
        if (progressText != null) progressText.setText(str);
    }

    public void setListener(MenuListener listener) {
        menuListener = listener;
    }
}
