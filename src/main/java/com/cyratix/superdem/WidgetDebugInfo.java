/*
 * Shows multi-line debug text in a box sized for ten lines of 36 characters. setInfo stores the
 * text and invalidates. onDraw wraps the text with a StaticLayout to the measured content width
 * and draws it twice, a thick white outline pass and then a thin red pass. updateSize replaces the
 * parent's measurement with that fixed box.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class WidgetDebugInfo extends View {
	/**
	 * Used directly as pixels, not scaled by density, both when measuring and when drawing.
	 */
	private final float textSize = 24;
	private final Typeface typeface = Typeface.DEFAULT_BOLD;
	private float sidePadding = 0;
	private float topPadding = 0;
	TextPaint paint;
	boolean visible = true;
	private float contentWidth = 0;
	private float contentHeight = 0;
    String sampleText = "888888888888888888888888888888888888";
	String info = "";
	private float lineCount = 10;

	void updateSize() {
        SettingsStore s = SettingsStore.getInstance();
        sidePadding = 10*getResources().getDisplayMetrics().density;
		topPadding = 10*getResources().getDisplayMetrics().density;
		FileNames.Bounds infoSize = FileNames.measureTextWithFont(paint, sampleText, typeface, textSize);
		// Width is one sample line plus 12 px slack plus side padding on both sides; height is
		// (line height + 12 px) times lineCount plus top and bottom padding.
		contentWidth = infoSize.width + 4*3 + 2*sidePadding;
		contentHeight = (infoSize.height + 4*3)*lineCount + 2*topPadding;
		setMeasuredDimension((int)contentWidth, (int)contentHeight);
	}

	void initPaint(Context context) {
		paint = new TextPaint();
	}

	void setVisible(boolean toVisible) {
		visible = toVisible;
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!visible)
			return;
		int white = Color.argb(192, 255, 255, 255);
		// The second pass is translucent red (alpha 192).
		int red = Color.argb(192,255,0,0);

		// measure the info text
		FileNames.Bounds infoSize = FileNames.measureTextWithFont(paint, info, typeface, textSize);
		float infoX = sidePadding+2;

		///////
		// infos
		///////
		if(!info.equals("")) {
			paint.setTypeface(typeface);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setAntiAlias(true);
			paint.setColor(white);                                            
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Wraps at the width left between infoX and the right padding. Lines beyond what fits run past the view's height.
			StaticLayout textLayout = new StaticLayout(info, paint, (int)(contentWidth - infoX - sidePadding), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			paint.setStrokeWidth(4);  // Providing an outline requires a bit of extra width
			// Moves the origin to the left inset and the first line's baseline offset; both passes
			// draw from there.
			canvas.translate(infoX, 1+infoSize.ascent+topPadding);
			textLayout.draw(canvas);
			paint.setStrokeWidth(0);
			paint.setColor(red);
			textLayout.draw(canvas);
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateSize();
	}

	void setInfo(String text) {
		info = text;
		invalidate();
	}

	public WidgetDebugInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}
}
