/*
 * Draws one or two centered rows of outlined text: an altitude reading, optionally followed by a
 * water-depth reading, and below them an optional line of extra text. setAlt and setDepth turn a
 * raw value into label, whole, fraction and unit strings; a value of -9999 or less means "no
 * value" and blanks those strings. onDraw then measures and draws the strings with one shared
 * Paint. measureContent sizes the view from fixed worst-case sample strings, so the size does not
 * change with the value. A touch listener turns an 800 ms press, held without moving, into a
 * listener callback, but only when one of two SettingsStore flags is on.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;
import java.util.Locale;

public class WidgetAltView extends View {

    // 標高ビュー
    private AltViewListener listener = null;

    // 文字サイズ
    private final float largeTextSize = 18;
    /**
     * Text sizes are in density-independent units; onDraw and measureContent multiply them by the
     * display density, so 18 becomes 54 px at density 3.
     */
    private final float smallTextSize = 14;
    private final float mediumTextSize = 16;

    // モノスペースフォントを取得
    private final Typeface monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    // 隙間
    private float basePadding = 6;

    /**
     * Both are filled in by measureContent as 10 dp, for example 30 px at density 3: unitSpacing
     * pads the measured width twice, and verticalPadding is added above the rows and to the
     * height.
     */
    private float unitSpacing = 0;
    private float verticalPadding = 0;

    // 補足テキストを表示するか
    private boolean infoEnabled = false;

    // 深さを表示するか
    private boolean depthEnabled = false;

    // 単位変換
    private UnitFormatter formatter = UnitFormatter.getInstance();

    // 設定
    SettingsStore compassState = SettingsStore.getInstance();

    // 長押しのメニューボタン
    private boolean pressActive = false;
    /**
     * pressTime is compared by identity in the delayed check, so each press creates a new Date and
     * a pending check left over from an earlier press sees a different object and does nothing.
     */
    private Date pressTime = new Date();
    /**
     * Hold time in milliseconds before the long-press action fires.
     */
    private long pressDelay = 800;
    /**
     * Where the finger went down; a move of 10 px or more from here on either axis cancels the
     * long press.
     */
    private float pressStartX = 0;
    private float pressStartY = 0;

    // コンストラクタ
    // ※Viewで画面を構成する場合は必須。無いと実行時エラーになる
    public WidgetAltView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only creates the Paint and the touch listener; the text strings stay empty, so no row is
        // drawn until setAlt receives a value above -9999.
        setupView(context);
    }

    // 内容サイズの測定
    void measureContent() {
        // Size comes from sample text at the large size, not from the current strings. Example at
        // density 2: text size 36 px, and unitSpacing and verticalPadding are 20 px each.
        float scale;
        float width;
        float height;

        scale = getResources().getDisplayMetrics().density;

        float textSize = this.largeTextSize * scale;
        SettingsStore.getInstance();

        unitSpacing = (10 * getResources().getDisplayMetrics().density);

        verticalPadding = 10 * getResources().getDisplayMetrics().density;

        FileNames.Bounds size;

        // 標高
        size = FileNames.measureText(paint, "標高 8888.88 m", textSize);
        width = size.width + basePadding;
        // Height is one text line plus basePadding above and below. With extra text enabled this
        // is doubled and 2 dp are added for the gap between the lines. The final width adds the
        // depth sample, the header label used as a gap, another basePadding and two unitSpacing,
        // even when depth display is off; the final height adds verticalPadding twice.
        height = size.height + basePadding * 2;

        // 補足テキストを表示する場合
        if (infoEnabled) height = (height * 2) + (2 * scale);

        // ビューのサイズを決定
        setMeasuredDimension((int) (width + FileNames.measureText(paint, "水深 8888.88 m", textSize).width + basePadding + FileNames.measureText(paint, this.headerLabel, textSize).width
                + unitSpacing*2), (int) (height + verticalPadding*2));
    }

    void setupView(final Context context) {
        // One Paint is reused for every measurement and draw in this view, which is why onDraw
        // sets typeface, size, color and stroke again before each piece of text.
        paint = new Paint();

        // タッチ処理
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent e) {

                // クリック処理
                view.performClick();

                // performClick above runs for every event of the gesture, including each move, not
                // only on release.
                switch (e.getAction()) {
                    // A long press starts only when hasExtraPrefs or invertAxes is on; otherwise
                    // false is returned and the view does not claim the gesture.
                    case MotionEvent.ACTION_DOWN:
                        // 長押しによる処理
                        if ( (compassState.hasExtraPrefs == true) || (compassState.invertAxes == true)) {
                            pressActive = true;
                            pressTime = new Date();
                            final Date startTime = pressTime;
                            pressStartX = e.getX();
                            pressStartY = e.getY();

                            // Handler() binds to the looper of the thread running the touch
                            // callback, so the delayed check runs later on that same thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Acts only if no UP, CANCEL or large move has cleared
                                    // pressActive and no newer press has replaced pressTime in the
                                    // meantime.
                                    if (pressActive == true && pressTime == startTime) {
                                        pressActive = false;
                                        // hasExtraPrefs takes precedence: when both flags are on,
                                        // only onConfirm is called.
                                        if (compassState.hasExtraPrefs == true) {
                                            // 振動
                                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                            // メニュー項目表示
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) listener.onConfirm();
                                                }
                                            });
                                        } else if (compassState.invertAxes == true) {
                                            // 振動
                                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                            // メニュー項目表示
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) listener.onCancel();
                                                }
                                            });
                                        }
                                    }
                                }
                            }, pressDelay);
                            // Returning true claims the gesture, so the following MOVE and UP
                            // events reach this listener and can cancel the press.
                            return true;
                        }
                        return false;

                    case MotionEvent.ACTION_CANCEL:
                        pressActive = false;
                        return false;

                    // Each axis is checked on its own, so a 10 px move along one axis alone
                    // cancels; smaller drifts keep the press alive.
                    case MotionEvent.ACTION_MOVE:
                        // 長押し所定の動き以上移動したらキャンセル
                        if (Math.abs(pressStartX - e.getX()) >= 10) {
                            pressActive = false;
                        }
                        if (Math.abs(pressStartY - e.getY()) >= 10) {
                            pressActive = false;
                        }
                        return false;

                    case MotionEvent.ACTION_UP:
                        pressActive = false;
                        break;

                }
                // Reached from UP and from any action not listed above; these events are reported
                // as handled.
                return true;
            }
        });
    }

    // 深さを表示するか
    boolean isDepthEnabled() {
        return depthEnabled;
    }

    ////////////////////////////////////////////////////////
    // 標高ビューの表示

    boolean visible = true;

    /**
     * INVISIBLE keeps the view's space in the layout. While the flag is false, setAlt and setDepth
     * store the number but leave the strings untouched, so after showing again the old text stays
     * until the next call.
     */
    void setVisible(boolean visible) {

        this.visible = visible;

        if (visible == true) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    Paint paint;

    String altitudeLabel = "";
    String depthLabel = "";

    String altitudeWhole = "";
    String altitudeFraction = "";
    String altitudeUnit = "";

    String depthWhole = "";
    String depthFraction = "";
    String depthUnit = "";

    /**
     * Measured but never drawn: its width serves as the gap between the altitude and depth groups
     * and is included in the measured width.
     */
    String headerLabel = "標";

    String infoText = "";

    // 高さ
    double altitude = 0;
    // 深さ
    double depth = -9999;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn while the flag is false, on top of the INVISIBLE visibility set by
        // setVisible.
        if(visible == true) {
            int width = canvas.getWidth();
            canvas.getHeight();

            int white = Color.rgb(255, 255, 255);
            int black = Color.rgb(0, 0, 0);
            int blue = Color.rgb(0, 0, 240);

            float scale;
            float headlineTextSize;
            float largeTextSize;
            float smallTextSize;
            float outlineWidth;

            float x;
            float y;
            // 補足テキストの縦位置
            int infoTop;

            scale = getResources().getDisplayMetrics().density;

            largeTextSize = this.largeTextSize * scale;
            smallTextSize = this.smallTextSize * scale;
            headlineTextSize = this.mediumTextSize * scale;

            // The altitude row, and the depth group after it, is drawn only once setAlt has
            // produced text; otherwise the extra-text line moves up to the top.
            if (altitudeWhole.equals("") == false) {
                //標高テキスト（ラベル）
                FileNames.Bounds altitudeLabelSize = FileNames.measureTextWithFont(paint, altitudeLabel, monoTypeface, headlineTextSize);
                //標高テキスト（整数部）
                FileNames.Bounds altitudeWholeSize = FileNames.measureTextWithFont(paint, altitudeWhole, monoTypeface, largeTextSize);
                //標高テキスト（小数部）
                FileNames.Bounds altitudeFractionSize = FileNames.measureTextWithFont(paint, altitudeFraction, monoTypeface, smallTextSize);
                //標高テキスト（単位）
                FileNames.Bounds altitudeUnitSize = FileNames.measureTextWithFont(paint, altitudeUnit, monoTypeface, largeTextSize);

                //水深テキスト（ラベル）
                FileNames.Bounds depthLabelSize = FileNames.measureTextWithFont(paint, depthLabel, monoTypeface, headlineTextSize);
                //水深テキスト（整数部）
                FileNames.Bounds depthWholeSize = FileNames.measureTextWithFont(paint, depthWhole, monoTypeface, largeTextSize);
                //水深テキスト（小数部）
                FileNames.Bounds depthFractionSize = FileNames.measureTextWithFont(paint, depthFraction, monoTypeface, smallTextSize);
                //水深テキスト（単位）
                FileNames.Bounds depthUnitSize = FileNames.measureTextWithFont(paint, depthUnit, monoTypeface, largeTextSize);

                // 標高と水深の間隔
                FileNames.Bounds headerLabelSize = FileNames.measureTextWithFont(paint, headerLabel, monoTypeface, largeTextSize);


                // タイトル表示位置を中央寄せする
                int headerCenter = altitudeLabelSize.width + altitudeWholeSize.width + 2 + altitudeFractionSize.width + 1 + altitudeUnitSize.width;
                // 水深も表示する場合
                if (depthEnabled == true) {
                    if (depthWhole.equals("") == false) {
                        headerCenter = headerCenter + depthLabelSize.width + depthWholeSize.width + 2 + depthFractionSize.width + 1 + depthUnitSize.width + headerLabelSize.width;
                    }
                }

                // テキスト位置
                y = this.basePadding;
                // headerCenter is the full row width: each segment plus the 2 px and 1 px gaps
                // drawn below, plus the depth group and its gap when shown. Starting at half the
                // view width minus half of that centers the row; a 600 px view and a 240 px row
                // give x = 180.
                x = width / 2.0f - headerCenter / 2.0f;

            // 見出し（標高など）
                paint.setTypeface(monoTypeface);
                paint.setTextSize(headlineTextSize);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setAntiAlias(true);
                paint.setColor(white);
                // Each piece of text is drawn twice at the same spot: first white with a 3.33 dp
                // stroke in FILL_AND_STROKE style, then black with stroke width 0 on top, which
                // leaves a white outline around dark text. The style set here stays on the shared
                // Paint for the later pieces.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                outlineWidth = 3.33f * scale;
                paint.setStrokeWidth(outlineWidth);
                // Every altitude segment takes its baseline from the ascent of the large
                // whole-number text, so the smaller label and fraction line up with it.
                canvas.drawText(altitudeLabel, x, y + altitudeWholeSize.ascent + verticalPadding, paint);
                paint.setStrokeWidth(0);
                paint.setColor(black);
                canvas.drawText(altitudeLabel, x, y + altitudeWholeSize.ascent + verticalPadding, paint);
                x = x + altitudeLabelSize.width;

            // 整数部
                paint.setTypeface(monoTypeface);
                paint.setTextSize(largeTextSize);
                paint.setColor(white);
                paint.setStrokeWidth(outlineWidth);
                canvas.drawText(altitudeWhole, x, y + altitudeWholeSize.ascent + verticalPadding, paint);
                paint.setStrokeWidth(0);
                paint.setColor(black);
                canvas.drawText(altitudeWhole, x, y + altitudeWholeSize.ascent + verticalPadding, paint);

                // The 2 px after the whole part and the 1 px after the fraction match the gaps
                // added into headerCenter; changing one without the other shifts the centering.
                x = x + (altitudeWholeSize.width + 2.0f);

            // 少数部
                paint.setTypeface(monoTypeface);
                paint.setTextSize(smallTextSize);
                paint.setColor(white);
                paint.setStrokeWidth(outlineWidth);
                canvas.drawText(altitudeFraction, x, y + altitudeWholeSize.ascent + verticalPadding, paint);
                paint.setStrokeWidth(0);
                paint.setColor(black);
                canvas.drawText(altitudeFraction, x, y + altitudeWholeSize.ascent + verticalPadding, paint);
                x = (float) (x + (altitudeFractionSize.width + 1.0));

            // 単位
                paint.setTypeface(monoTypeface);
                paint.setTextSize(largeTextSize);
                paint.setColor(white);
                paint.setStrokeWidth(outlineWidth);
                canvas.drawText(altitudeUnit, x, y + altitudeWholeSize.ascent + verticalPadding, paint);
                paint.setStrokeWidth(0);
                paint.setColor(black);
                canvas.drawText(altitudeUnit, x, y + altitudeWholeSize.ascent + verticalPadding, paint);
                x = x + altitudeUnitSize.width;

            // 水深も表示
                if (depthEnabled == true) {
                    // Must mirror the test that added the depth width to headerCenter, or the row
                    // would be centered for a width it does not draw.
                    if (depthWhole.equals("") == false ) {
                    // 見出し
                        x = x + headerLabelSize.width;

                        paint.setTypeface(monoTypeface);
                        paint.setTextSize(headlineTextSize);
                        paint.setTextAlign(Paint.Align.LEFT);
                        paint.setAntiAlias(true);
                        paint.setColor(white);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setStrokeWidth(outlineWidth);
                        canvas.drawText(depthLabel, x, y + altitudeWholeSize.ascent + verticalPadding, paint);
                        paint.setStrokeWidth(0);
                        // Depth text uses the same white outline but is filled in blue instead of
                        // black.
                        paint.setColor(blue);
                        canvas.drawText(depthLabel, x, y + altitudeWholeSize.ascent + verticalPadding, paint);
                        x = x + depthLabelSize.width;

                        // 整数部
                        paint.setTypeface(monoTypeface);
                        paint.setTextSize(largeTextSize);
                        paint.setColor(white);
                        paint.setStrokeWidth(outlineWidth);
                        canvas.drawText(depthWhole, x, y + depthWholeSize.ascent + verticalPadding, paint);
                        paint.setStrokeWidth(0);
                        paint.setColor(blue);
                        canvas.drawText(depthWhole, x, y + depthWholeSize.ascent + verticalPadding, paint);

                        x = x + (depthWholeSize.width + 2.0f);

                        // 少数部
                        paint.setTypeface(monoTypeface);
                        paint.setTextSize(smallTextSize);
                        paint.setColor(white);
                        paint.setStrokeWidth(outlineWidth);
                        canvas.drawText(depthFraction, x, y + depthWholeSize.ascent + verticalPadding, paint);
                        paint.setStrokeWidth(0);
                        paint.setColor(blue);
                        canvas.drawText(depthFraction, x, y + depthWholeSize.ascent + verticalPadding, paint);
                        x = (float) (x + (depthFractionSize.width + 1.0));

                        // 単位
                        paint.setTypeface(monoTypeface);
                        paint.setTextSize(largeTextSize);
                        paint.setColor(white);
                        paint.setStrokeWidth(outlineWidth);
                        canvas.drawText(depthUnit, x, y + depthWholeSize.ascent + verticalPadding, paint);
                        paint.setStrokeWidth(0);
                        paint.setColor(blue);
                        canvas.drawText(depthUnit, x, y + depthWholeSize.ascent + verticalPadding, paint);
                    }
                }

                // Extra text starts below the altitude row: its height plus basePadding,
                // verticalPadding and 2 dp. At density 2 with a 40 px row that is 40 + 6 + 20 + 4
                // = 70.
                infoTop = (int) (altitudeWholeSize.height + basePadding + verticalPadding + scale * 2.0f);
            } else {
                infoTop = 0;
            }

            // 補足テキスト
            if (infoEnabled == true) {
                if (infoText.equals("") == false) {
                    FileNames.Bounds size = FileNames.measureTextWithFont(paint, infoText, monoTypeface, largeTextSize);

                    // Centered on its own measured width, independent of the altitude row.
                    x = width / 2.0f - size.width / 2.0f;

                    paint.setTypeface(monoTypeface);
                    paint.setTextSize(largeTextSize);
                    paint.setAntiAlias(true);
                    paint.setColor(white);
                    paint.setStrokeWidth(3.33f * scale);
                    y = infoTop;
                    // Uses the same baseline formula as the rows, with infoTop as the top, so the
                    // line sits basePadding and verticalPadding below that point.
                    canvas.drawText(infoText, x, basePadding + y + size.ascent + verticalPadding, paint);
                    paint.setStrokeWidth(0);
                    paint.setColor(black);
                    canvas.drawText(infoText, x, y + basePadding + size.ascent + verticalPadding, paint);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure records a size from the parent's spec; measureContent then calls
        // setMeasuredDimension again, and that later size is the one kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 内容サイズの測定
        measureContent();
    }

    // 標高を設定
    void setAlt(double alt) {

        altitude = alt;

        // Strings are rebuilt only while visible; the number itself is always stored.
        if (visible == true) {
            // Example: a converted value of 123.456 gives " 123." and "46". The absolute value is
            // rounded to hundredths and split, and the sign is put back in front.
            if (alt > -9999) {
                // Values of -9999 or less clear all four strings, which hides the altitude row
                // and, with it, the depth group in onDraw.
                altitudeLabel = "標高";
                // 高さを更新
                double altValue = formatter.convertAltitude(alt, 1);
                // Rounding to cents before splitting carries into the whole part: 9.996 becomes
                // 1000 cents, shown as " 10." and "00".
                long altCents = Math.round(Math.abs(altValue) * 100);
                // The minus sign is added only when the rounded cents are nonzero: -0.004 rounds
                // to 0 cents and shows " 0." and "00" with no sign, while -12.5 shows " -12." and
                // "50".
                altitudeWhole = " " + ((altValue < 0 && altCents > 0) ? "-" : "") + String.format(Locale.US, "%d.", altCents / 100);
                altitudeFraction = String.format(Locale.US, "%02d", altCents % 100);
                altitudeUnit = " " + formatter.altitudeUnit("m");
            } else {
                altitudeLabel = "";
                altitudeWhole = "";
                altitudeFraction = "";
                altitudeUnit = "";
            }

            invalidate();
        }
    }

    // 深さを設定
    void setDepth(double dep) {

        depth = dep;

        if (visible == true) {
            if (dep > -9999) {
                depthLabel = "水深";
                // 深さを更新
                double depValue = formatter.convertAltitude(dep, 1);
                // Same conversion and rounding as setAlt, so depth is shown in the same unit and
                // format as altitude.
                long depCents = Math.round(Math.abs(depValue) * 100);
                depthWhole = " " + ((depValue < 0 && depCents > 0) ? "-" : "") + String.format(Locale.US, "%d.", depCents / 100);
                depthFraction = String.format(Locale.US, "%02d", depCents % 100);
                depthUnit = " " + formatter.altitudeUnit("m");
            } else {
                depthLabel = "";
                depthWhole = "";
                depthFraction = "";
                depthUnit = "";
            }

            invalidate();
        }
    }

    // 深さ表示を設定
    void setEnableDepth(boolean enable) {

        boolean changed;

        changed = (depthEnabled != enable);

        depthEnabled = enable;

        // depthWhole is cleared on every call, so the depth group stays hidden until the next
        // setDepth with a value above -9999, even when the setting did not change.
        depthWhole = "";

        // Only a real change resets the stored depth to -9999 and requests a new layout and
        // redraw.
        if (changed == true) {
            depth = -9999;
            forceLayout();
            invalidate();
        }
    }

    // 補足情報表示を設定
    void setEnableInfo(boolean enable) {
        infoEnabled = enable;
        // No invalidate here; the old text stays on screen until the next redraw, for example one
        // triggered by setInfo.
        infoText = "";
    }

    // 補足情報テキストを設定
    void setInfo(String info) {
        infoText = info;
        invalidate();
    }

    void setListener(AltViewListener listener) {
        this.listener = listener;
    }

}
