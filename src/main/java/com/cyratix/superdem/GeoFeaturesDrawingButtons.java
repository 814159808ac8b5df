/*
 * Builds the drawing toolbar by inflating five image buttons into this layout and forwarding each
 * click to a GeoFeaturesDrawingView. The pen, eraser and scroll buttons switch the view's mode and
 * then recolor those three from the state the view reports. Undo and redo only pass the call
 * through.
 */
package com.cyratix.superdem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class GeoFeaturesDrawingButtons extends RelativeLayout {

    // UI Components
    private ImageButton penButton;
    private ImageButton scrollButton;
    private ImageButton eraserButton;
    private ImageButton undoButton;
    private ImageButton redoButton;
    SuperDemApplication app = null;
    /**
     * Assigned from outside this class and null until then; every click handler dereferences it,
     * so it must be set before the first click.
     */
    GeoFeaturesDrawingView drawingView = null;
    Context context = null;
    /**
     * inflate is given this as root, so it returns this view itself and layout is the same object
     * as this.
     */
    View layout = null;

    /**
     * This two-argument constructor is the form used when the view is inflated from XML.
     */
    public GeoFeaturesDrawingButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    // モード切り替え状態を取得
    private boolean isPenActive() {return drawingView.isDrawing();}
    /**
     * Each predicate asks the drawing view live; no mode is cached in this class.
     */
    private boolean isEraserActive() {return drawingView.isErasing();}
    private boolean isScrollActive() {return drawingView.isPaused();}

    @SuppressLint("UseCompatLoadingForDrawables")
    private void initViews(Context context) {

        // レイアウトをインフレート
        layout = LayoutInflater.from(context).inflate(R.layout.geofeaturesdrawingview_layout, this);
        // Buttons are looked up among the children just attached by inflate.
        penButton = layout.findViewById(R.id.penButton);
        eraserButton = layout.findViewById(R.id.eraserButton);
        undoButton = layout.findViewById(R.id.undoButton);
        redoButton = layout.findViewById(R.id.redoButton);
        scrollButton = layout.findViewById(R.id.scrollButton);

        // ボタンのクリックリスナーを設定
        penButton.setOnClickListener(this::onPenClick);
        eraserButton.setOnClickListener(this::onEraserClick);
        undoButton.setOnClickListener(this::onUndoClick);
        redoButton.setOnClickListener(this::onRedoClick);
        scrollButton.setOnClickListener(this::onScrollClick);

        // 初期状態のスタイル設定
        penButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp)); // 初期状態はPen
        // The pen starts with the active drawable and the rest with the amber one, set without
        // asking drawingView, which is still null during construction.
        eraserButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
        scrollButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
        undoButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
        redoButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
        // context is stored last; updateButtonColors reads it and only runs after a mode click.
        this.context = context;
    }
    // Pen/Scroll / Eraser / Undo /　Redo
    private void onPenClick(View view) { penMode();}
    private void onScrollClick(View view) { scrollMode();}
    private void onEraserClick(View view) { eraserMode();}
    private void onUndoClick(View view) { undo();}
    private void onRedoClick(View view) { redo();}

     // モード切り替え
    private void undo() {drawingView.undo();}
    /**
     * Undo and redo leave the mode unchanged, so no recolor follows them.
     */
    private void redo() {drawingView.redo();}
    /**
     * Each mode change recolors afterwards, so the highlighted button follows the state the
     * drawing view reports rather than the button pressed.
     */
    private void penMode() { drawingView.resume(); updateButtonColors();}
    private void eraserMode() { drawingView.setErasing(); updateButtonColors();}
    private void scrollMode() { drawingView.pause();; updateButtonColors();}

    /**
     * The active mode gets shape_rounded_corners_5dp and the inactive ones the amber drawable;
     * undo and redo are not touched here and keep the amber background set in initViews.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    void updateButtonColors() {
        // Pen
        penButton.setBackground(isPenActive() ?
                context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp) :
                context.getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
        // Eraser
        eraserButton.setBackground(isEraserActive() ?
                context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp) :
                context.getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
        // Scroll This has not only Scroll but also Pause
        scrollButton.setBackground(isScrollActive() ?
                context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp) :
                context.getResources().getDrawable(R.drawable.shape_rounded_corner_amber_5dp));
    }
}
