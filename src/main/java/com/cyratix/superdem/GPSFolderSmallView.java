/*
 * Horizontal breadcrumb bar for a folder path. populate walks parent ids from the selected folder
 * upward, then adds an icon button and a text button for each folder, from the topmost on the left
 * to the selected one on the right. Icons mark the selected folder and, through a dark overlay,
 * folders that historyLog reports as used for the given type. Clicks go to the ProgressListener:
 * folder ids through onFolderClick and the side button through onFolderButtonClick. The app field
 * and listener must be assigned before populate or a click, and clearItems must run before
 * repopulating, because a HorizontalScrollView holds only one child.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class GPSFolderSmallView extends RelativeLayout {

    /* Cotext */
    private Context context = null;

    /* Layouts */
    private View contentView = null;
    /**
     * Row added by the latest populate.
     */
    private View lastRow = null;
    private HorizontalScrollView scrollView = null;
    private Button actionButton = null;

    private ProgressListener listener = null;

    /**
     * Decoded when the view is constructed; buildIcons composes the overlay variants from these
     * three bitmaps.
     */
    Bitmap normalIcon = BitmapFactory.decodeResource(getResources(), R.drawable.listexpand);
    Bitmap selectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.listexpand_pressed);
    Bitmap overlayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.dark_rect);
    /**
     * Stay null if any of the three source bitmaps failed to decode.
     */
    Bitmap normalOverlayIcon = null;
    Bitmap selectedOverlayIcon = null;
    int selectedFolderId = -1;

    /**
     * Null until set from outside; populate reads folders and historyLog through it.
     */
    SuperDemApplication app = null;

    ArrayList<Button> textButtons = new ArrayList<Button>();
    ArrayList<ImageButton> iconButtons = new ArrayList<ImageButton>();
    ArrayList<String> labels = new ArrayList<String>();

    public GPSFolderSmallView(Context context, AttributeSet attrs){
        super(context,attrs);

        initView(context);
    }

    void initView(Context context) {
        inflateLayout(context);
    }

    void inflateLayout(Context context) {

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout to it, and the returned view is
        // this view itself.
        contentView = inflater.inflate(R.layout.gpsfoldersmall_layout, this);
        scrollView = (HorizontalScrollView)contentView.findViewById(R.id.gpsfoldersmallList);

        actionButton = (Button)contentView.findViewById(R.id.gpsfoldersmallButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFolderButtonClick();
            }
        });

        buildIcons();


    }

    /**
     * Each composite is an ARGB copy of a base icon with overlayIcon drawn over it from the
     * top-left; both composites take their size from normalIcon.
     */
    void buildIcons() {
        if ((normalIcon != null) && (selectedIcon != null) && (overlayIcon != null)) {
            normalOverlayIcon = Bitmap.createBitmap(normalIcon.getWidth(), normalIcon.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(normalOverlayIcon);
            Paint paint = new Paint();
            canvas.drawBitmap(normalIcon, 0, 0, paint);
            canvas.drawBitmap(overlayIcon, 0, 0, paint);
            selectedOverlayIcon = Bitmap.createBitmap(normalIcon.getWidth(), normalIcon.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(selectedOverlayIcon);
            canvas.drawBitmap(selectedIcon, 0, 0, paint);
            canvas.drawBitmap(overlayIcon, 0, 0, paint);
        }
    }

    /* メンバーの削除 */
    void clearItems() {
        // Removes the previous row, so the next populate can add its own single child to the
        // scroll view.
        scrollView.removeAllViews(); /* 表示の更新 */
        iconButtons.clear();
        textButtons.clear();
        labels.clear();
    }

    void populate(int setId, int selectedType) {
        selectedFolderId = setId;
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));



        int workingId = setId;

        ArrayList<Integer> placeList = new ArrayList<Integer>();
        int index = 0;
        // Always runs once, so the selected folder is listed even when its id is not positive. The
        // walk stops at a parent id of 0 or less, or after 1024 entries. For example, folder 7
        // with parent 3, whose parent is 0, gives [7, 3].
        do {
            placeList.add(workingId);
            workingId = app.dataManager.folders.getParent(workingId);
        } while ((++index < 1024) && (workingId > 0));
        // Reverse order places the topmost folder first and the selected folder last; [7, 3]
        // yields buttons for 3 and then 7.
        for (int i = placeList.size() - 1; i >= 0; --i) {
            int thisSetId = placeList.get(i);


            Button thisButton = new Button(context);
            ImageButton thisIcon = new ImageButton(context);
            String text = app.dataManager.folders.getName(thisSetId);
            thisButton.setText(text);
            thisButton.setMaxLines(1);
            thisButton.setBackground(context.getResources().getDrawable(R.drawable.transparent_button));
            Drawable icon;

            // Four icon cases: the selected or normal arrow, each with the dark overlay when
            // historyLog marks this folder as used for selectedType.
            if (selectedFolderId == thisSetId) {
                boolean overlayOn = app.dataManager.historyLog.isUsed(thisSetId, selectedType);
                if (overlayOn) {
                    icon = new BitmapDrawable(context.getResources(), selectedOverlayIcon);
                } else {
                    icon = new BitmapDrawable(context.getResources(), selectedIcon);
                }
            } else {
                boolean overlayOn = app.dataManager.historyLog.isUsed(thisSetId, selectedType);
                if (overlayOn) {
                    icon = new BitmapDrawable(context.getResources(), normalOverlayIcon);
                } else {
                    icon = new BitmapDrawable(context.getResources(), normalIcon);
                }
            }
            thisIcon.setBackground(icon);



            // The tag carries the folder id that the click handlers pass to onFolderClick.
            thisButton.setTag(thisSetId);
            thisIcon.setTag(thisSetId);

            thisButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFolderClick((Integer)(view.getTag()));
                }
            });
            thisIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFolderClick((Integer)(view.getTag()));
                }
            });

            float density = getResources().getDisplayMetrics().density;

            /*アイコンボタンを張り付け*/

            int iconWidth = (int) (25.0f * density);
            // Height keeps the bitmap's aspect ratio with integer truncation: at density 2 the
            // width is 50, and a 40x30 bitmap gives 50*30/40 = 37.
            int iconHeight = iconWidth * normalIcon.getHeight() / normalIcon.getWidth();

            LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(iconWidth, iconHeight);

            iconLayout.gravity = Gravity.CENTER_VERTICAL;
            linearLayout.addView(thisIcon, iconLayout);


            /*ボタンを張り付け*/
            float textSize = getResources().getDimension(R.dimen.text_size_15);

            Paint paint = new Paint();
            FileNames.measureText(paint, text, textSize);

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // フォントの調整

            thisButton.setGravity(Gravity.START|Gravity.BOTTOM);
            thisButton.setTextSize(15);
            thisButton.setTypeface(Typeface.DEFAULT_BOLD);

            thisButton.setMaxLines(1);
            thisButton.setAllCaps(false);

            layout.gravity = Gravity.BOTTOM;
            layout.rightMargin = (int) (5.0f * density);
            // Clearing Button's default minimum sizes lets each button shrink to fit its single
            // bold line of text.
            thisButton.setMinWidth(0);
            thisButton.setMinimumWidth(0);
            thisButton.setMinHeight(0);
            thisButton.setMinimumHeight(0);

            linearLayout.addView(thisButton, layout);

            iconButtons.add(thisIcon);
            textButtons.add(thisButton);

        }

        scrollView.addView(linearLayout);

        contentView.invalidate();
        contentView.forceLayout();
        lastRow = linearLayout;

        /*コンテントビューを一番右端にスクロールする */
        ViewTreeObserver observer = linearLayout.getViewTreeObserver();
        // The row's width is known only after layout. The scroll is posted so it runs after the
        // scroll view has laid out, and the listener removes itself so later layouts keep the
        // user's scroll position.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(linearLayout.getWidth(), 0);
                    }
                });
                linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    void setListener(ProgressListener listener) {
        this.listener = listener;
    }
}
