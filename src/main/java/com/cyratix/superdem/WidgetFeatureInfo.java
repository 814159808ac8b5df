/*
 * Draws a translucent rounded panel describing the map feature at a queried point: a colour block,
 * a title, a description or symbol, and two labelled attribute rows. queryFeature picks one of two
 * JSON formats from the map name and builds the lookup URL from the map's template. It then starts
 * an HttpGetTask whose callback parses the reply into featureInfo and calls invalidate(), so
 * onDraw repaints from that shared record. mapType, also set by queryFeature, decides the panel
 * layout at draw time. mapControl and the RectProvider listener must be set before a query or a
 * draw with valid data, since both are dereferenced without checks.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetFeatureInfo extends View {
    Paint paint;
    TextPaint textPaint;
    /**
     * Supplies the rectangle this panel must stay above; drawInfo draws nothing once this view's
     * visible bottom reaches its top.
     */
    private RectProvider listener = null;
    boolean visible = false;
    MapControl mapControl = null;
    /**
     * Number of text rows the measured height reserves, each one glyph cell plus 5dp.
     */
    int rowCount = 7;
    /**
     * Panel width in glyph cells, before the screen-width cap applied in drawInfo.
     */
    int widthUnits = 29;
    /**
     * Empty for the first JSON format and "seamlessgmapv2" for the second; drawInfo compares
     * against that value to choose its layout.
     */
    String mapType = "";
    /**
     * Starts invalid, so nothing is drawn until a lookup succeeds.
     */
    FeatureData featureInfo = new FeatureData(false, false, 0, "", 0, 0, 0, "", "", "", "");
    /**
     * Sizes in dp; both are multiplied by the display density before use.
     */
    private float textSize = 12.0f;
    private float smallTextSize = 10.0f;

    public WidgetFeatureInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * Callback for the first JSON format; the parsed record replaces featureInfo and triggers a
     * redraw.
     */
    private HttpGetTask.ResultCallback createFeatureCallback() {
        return new HttpGetTask.ResultCallback() {
            @Override
            public void onResult(String result) {
                parseFeatureJson(result);
                Log.d("debug", result);
            }
        };
    }

    private HttpGetTask.ResultCallback createFeatureJaCallback() {
        return new HttpGetTask.ResultCallback() {
            @Override
            public void onResult(String result) {
                parseFeatureJsonJa(result);
                Log.d("debug", result);
            }
        };
    }

    /**
     * Takes the full display width and ignores the measure specs; the height is rowCount rows of
     * one glyph cell plus 5dp padding.
     */
    void measureSize() {
        final WindowManager wm = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float density = getResources().getDisplayMetrics().density;
        float tsize = textSize * density;

        int padv = (int) (5 * density);
        // The bounds of one CJK glyph act as the layout cell: its width is the cell width and
        // its height the cell height.
        FileNames.Bounds titleSize = FileNames.measureText(paint, "国", tsize);

        // Example: at density 2 with a 24px cell height and 10px padding, (24 + 10) * 7 = 238px.
        int h = (titleSize.height + padv) * rowCount;
        setMeasuredDimension(size.x, h);
    }

    /**
     * Returns at once when featureInfo is invalid or when the on-screen part of this view has
     * reached the listener's rectangle, so an overlapping panel is left blank rather than clipped.
     * Every size comes from the same glyph cell that measureSize uses, so the rows line up with
     * the measured height.
     */
    void drawInfo(Canvas canvas) {
        if (!featureInfo.valid) {
            return;
        }

        int w = canvas.getWidth();
        int h = canvas.getHeight();

        float density = getResources().getDisplayMetrics().density;
        float tsize = textSize * density;
        float ssize = smallTextSize * density;

        FileNames.Bounds titleSize = FileNames.measureText(paint, "国", tsize);

        int kcolor = Color.argb(255, featureInfo.red, featureInfo.green, featureInfo.blue);
        int bcolor = Color.argb(178, 255, 255, 255);
        int tcolor = Color.argb(255, 16, 16, 16);

        float pad = 10 * density;
        float padv = 5 * density;

        Rect visibleRect = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is on screen; the overlap
        // check is then skipped and drawing continues.
        if (getGlobalVisibleRect(visibleRect, new Point())) {
            Rect bounds = listener.getBounds();
            if (visibleRect.bottom >= bounds.top) {
                return;
            }
        }

        // Example: a 24px cell gives 29 * 24 = 696px; on a 720px canvas at density 2 the cap is
        // 720 - 120 = 600, so rw becomes 600 and rx is (720 - 600) / 2 = 60, centring the panel
        // with 30dp margins.
        float rw = titleSize.width * widthUnits;
        float rwlimit = w - (30 * density * 2);
        if (rw > rwlimit) {
            rw = rwlimit;
        }

        float rx = w - rw;
        rx /= 2;

        float ry = 0f;
        float rh = h;

        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The corner radius is in raw pixels and is not scaled by density.
        float corner = 10.0f;

        paint.setColor(bcolor);
        RectF info = new RectF(rx, ry, rx + rw, ry + rh);
        canvas.drawRoundRect(info, corner, corner, paint);

        float fx = rx + pad;
        float fy = ry + padv;

        // colour block
        paint.setColor(kcolor);
        // The colour block is 4 cells wide and 2 cells tall, filled with the feature's RGB colour
        // at full opacity.
        RectF keyRect = new RectF(fx, fy, fx + (titleSize.width * 4), fy + (titleSize.height * 2));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(keyRect, paint);

        String smallId = "";
        // The second format carries no numeric id (its parser stores -1), so the block gets no id
        // here and receives the symbol text further down.
        if (!mapType.equals("seamlessgmapv2")) {
            smallId = String.format("%d", featureInfo.id);
        }
        FileNames.Bounds idSize = FileNames.measureText(paint, smallId, tsize);

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(tsize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(tcolor);
        // Centres the id: the x offset is half the block width minus half the text width, and the
        // baseline is the block's vertical centre plus half the text height.
        canvas.drawText(smallId, keyRect.left + (keyRect.width() / 2) - (idSize.width / 2), keyRect.top + (keyRect.height() / 2) - (idSize.height / 2) + idSize.height, paint);

        fx = keyRect.right + padv;

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(tsize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(tcolor);

        // The title width is the panel width minus the block width and twice 5dp; StaticLayout
        // wraps the title within that width.
        RectF headRect = new RectF(fx, fy, fx + info.width() - keyRect.width() - (2 * padv), fy + keyRect.top + keyRect.height());

        String title = featureInfo.title;
        StaticLayout titleLayout = new StaticLayout(title, textPaint, (int) headRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

        // A StaticLayout draws at the origin, so the canvas is moved to the target rect and
        // restored afterwards to keep later coordinates absolute.
        canvas.save();
        canvas.translate(headRect.left, headRect.top);
        titleLayout.draw(canvas);
        canvas.restore();

        // The following rows start back at the left padding, directly below the colour block.
        fx = rx + pad;
        fy += keyRect.height();

        // Second format: the symbol, stored in description, is drawn centred inside the colour
        // block at the small size, and no description row is added, so fy does not advance.
        if (mapType.equals("seamlessgmapv2")) {
            textPaint.setTextSize(ssize);

            String shortId = featureInfo.description;
            StaticLayout symbolLayout = new StaticLayout(shortId, textPaint, (int) keyRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);

            canvas.save();
            canvas.translate(keyRect.left, keyRect.top);
            symbolLayout.draw(canvas);
            canvas.restore();
        } else {

            // First format: the description gets a two-row box (two cells plus two paddings), and
            // fy advances by that height.
            RectF labelRect = new RectF(fx, fy, fx + info.width() - (2 * pad), fy + (titleSize.height + padv) * 2);

            String para = featureInfo.description;
            StaticLayout descriptionLayout = new StaticLayout(para, textPaint, (int) labelRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            canvas.save();
            canvas.translate(labelRect.left, labelRect.top);
            descriptionLayout.draw(canvas);
            canvas.restore();

            fy += labelRect.height();
        }

        // formation age block
        fx = rx + pad;
        // Restores the normal text size, because the second-format branch above shrank it.
        textPaint.setTextSize(tsize);

        RectF formationRect;
        String ftag;
        // The formation-age box is two rows tall for the second format and one row otherwise; in
        // both cases the text is the fixed label prefix followed by formationAge.
        if (mapType.equals("seamlessgmapv2")) {
            formationRect = new RectF(fx, fy, fx + info.width() - (2 * pad), fy + (titleSize.height + padv) * 2);

            ftag = "形成時代: " + featureInfo.formationAge;

            StaticLayout formationLayout = new StaticLayout(ftag, textPaint, (int) formationRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            canvas.save();
            canvas.translate(formationRect.left, formationRect.top);
            formationLayout.draw(canvas);
            canvas.restore();
        } else {
            formationRect = new RectF(fx, fy, fx + info.width() - (2 * pad), fy + titleSize.height + padv);
            ftag = "形成時代: " + featureInfo.formationAge;
            StaticLayout formationLayout = new StaticLayout(ftag, textPaint, (int) formationRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            canvas.save();
            canvas.translate(formationRect.left, formationRect.top);
            formationLayout.draw(canvas);
            canvas.restore();
        }

        // Advances by the fixed box height, whatever number of lines the text wrapped to.
        fy += formationRect.height();

        // Lithology takes a final one-row box at the same left padding.
        RectF lithologyRect = new RectF(fx, fy, fx + info.width() - (2 * pad), fy + titleSize.height + padv);

        String ltag = "岩質: " + featureInfo.lithology;

        StaticLayout lithologyLayout = new StaticLayout(ltag, textPaint, (int) lithologyRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

        canvas.save();
        canvas.translate(lithologyRect.left, lithologyRect.top);
        lithologyLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Plain paints; drawInfo sets typeface, size, colour and style on them at every draw.
     */
    void initPaints(Context context) {
        paint = new Paint();
        textPaint = new TextPaint();
    }

    /**
     * Parses the first format: the string fields title, fill, group, formationAge, lithology and
     * description, plus the integer ID. A missing key throws JSONException, which is printed and
     * leaves the previous featureInfo on screen.
     */
    void parseFeatureJson(String s) {
        try {
            JSONObject fields = new JSONObject(s);

            String title = fields.getString("title");
            String fillExpr = fields.getString("fill");
            String group = fields.getString("group");
            String formationAge = fields.getString("formationAge");
            String lithology = fields.getString("lithology");
            String description = fields.getString("description");

            int id = fields.getInt("ID");

            // fill is a hexadecimal RGB string; e.g. "FF8000" parses to 16744448, giving r =
            // 16744448 / 65536 = 255, g = (16744448 % 65536) / 256 = 128 and b = 0. Non-hex input
            // throws NumberFormatException, which propagates past the JSONException handler.
            long fillValue = Long.parseLong(fillExpr, 16);

            int r = (int) (fillValue / 65536);
            int g = (int) ((fillValue % 65536) / 256);
            int b = (int) (fillValue % 256);

            featureInfo = new FeatureData(true, true, id, title, r, g, b, group, description, formationAge, lithology);
            // invalidate schedules onDraw, which is where the new record first appears.
            invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the second format: Japanese group, formation age and lithology, a symbol, and
     * separate integer r, g and b. The id is set to -1 and the group left empty, and the symbol
     * goes into description, where drawInfo draws it inside the colour block.
     */
    void parseFeatureJsonJa(String s) {
        try {
            JSONObject all = new JSONObject(s);

            String titleJa = all.getString("group_ja");
            String formationAgeJa = all.getString("formationAge_ja");
            String lithologyJa = all.getString("lithology_ja");
            String symbol = all.getString("symbol");

            int r = all.getInt("r");
            int g = all.getInt("g");
            int b = all.getInt("b");

            featureInfo = new FeatureData(true, true, -1, titleJa, r, g, b, "", symbol, formationAgeJa, lithologyJa);
            invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets mapType first, so an unrecognised map name draws with the first layout and recognised
     * names set it again. When showLabels is on, the record becomes invalid and no lookup runs.
     * Other map names start no lookup and keep the previous record.
     */
    void queryFeature(int layer, String mapName, double lat, double lng, int z) {
        mapType = "";

        if (SettingsStore.getInstance().showLabels) {
            featureInfo = new FeatureData(false, false, 0, "", 0, 0, 0, "", "", "", "");
            return;
        }

        if (mapName.equals("seamlessgmap")) {
            mapType = mapName;
            // The map's entry note names the URL template; an empty note, or a name with no
            // template (index -1), means no request is sent.
            String mapLayerText = mapControl.mapInfoStore.getEntryNote(mapControl.mapId);
            if (!mapLayerText.equals("")) {
                int layerIndex = mapControl.mapInfoStore.indexOfUrlTemplateName(mapLayerText);
                if (layerIndex != -1) {
                    String dataUrl = mapControl.mapInfoStore.buildUrlFromTemplate(layerIndex, lat, lng, z);
                    fetchFeatureInfo(dataUrl);
                }
            }
        } else if (mapName.equals("seamlessgmapv2")) {
            mapType = mapName;
            String mapLayerText = mapControl.mapInfoStore.getEntryNote(mapControl.mapId);
            if (!mapLayerText.equals("")) {
                int layerIndex = mapControl.mapInfoStore.indexOfUrlTemplateName(mapLayerText);
                if (layerIndex != -1) {
                    String dataUrl = mapControl.mapInfoStore.buildUrlFromTemplate(layerIndex, lat, lng, z);
                    fetchFeatureInfoV2(dataUrl);
                }
            }
        }
    }

    /**
     * Each lookup uses a new HttpGetTask, whose callback feeds parseFeatureJson.
     */
    void fetchFeatureInfo(String url) {
        HttpGetTask lookupTask = new HttpGetTask();
        lookupTask.setCallback(createFeatureCallback());
        lookupTask.execute(url);
    }

    void fetchFeatureInfoV2(String url) {
        HttpGetTask lookupTask = new HttpGetTask();
        lookupTask.setCallback(createFeatureJaCallback());
        lookupTask.execute(url);
    }

    /**
     * Showing the panel also recomputes the bottom margin with no comparison rect; INVISIBLE still
     * keeps the view's space in the layout.
     */
    void setInfoVisible(boolean state) {
        visible = state;
        if (visible) {
            setVisibility(View.VISIBLE);
            setMargin(null);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        // Runs after super.onDraw, so the panel is painted over any background.
        drawInfo(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // measureSize replaces the dimensions that super.onMeasure set.
        measureSize();
    }

    void setListener(RectProvider newListener) {
        listener = newListener;
    }

    /**
     * Sets the bottom margin to 50dp when unitSystem is 1 and to 0 otherwise; if compareRect is
     * given and this view's visible top lies above its bottom, the margin goes back to 0. The
     * params must be MarginLayoutParams or the cast throws ClassCastException; null params leave
     * everything unchanged.
     */
    void setMargin(Rect compareRect) {
        SettingsStore settings = SettingsStore.getInstance();
        float density = getResources().getDisplayMetrics().density;

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams != null) {
            if (settings.unitSystem == 1) {
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, (int) (density * 50));
            } else {
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
            }

            if (compareRect != null) {
                Rect applyRect = new Rect();
                boolean visible = getGlobalVisibleRect(applyRect, new Point());
                if (visible) {
                    if (applyRect.top < compareRect.bottom) {
                        ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
                    }
                }
            }
        }
    }
}
