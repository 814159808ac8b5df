/*
 * Panel view that lists the properties of one selected feature in a ListView; taps on its rows go
 * to ItemClickHandler. The constructor builds the list and adapter through initContext, and
 * loadItems later fills items for a FeatureIndex and refreshes the adapter. When the panel field
 * is not null, updateVisibility, setPanelVisible and setPanelShownState drive its visibility from
 * the window size and the shown, attached and visibleRequested flags. Horizontal swipes over the
 * list are intercepted, and a left swipe calls the listener's onLoadStart.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SmartFeatureView extends LinearLayout {

    /**
     * Set through setListener; the value actions and a left swipe call it without a null check.
     */
    LoadListener listener = null;
    SuperDemApplication app = null;
    /**
     * Activity context, cast to Activity and AppCompatActivity by the list and its actions.
     */
    Context context = null;
    private UnitFormatter unitFormatter = UnitFormatter.getInstance();
    /**
     * updateVisibility shows the panel only when attached and visibleRequested are both true and
     * the layout allows the bar.
     */
    boolean attached = false;
    boolean visibleRequested = false;

    LinearLayout panel = null;
    /**
     * False when updateVisibility judged the window unsuitable; setPanelVisible then only records
     * the request without showing the panel.
     */
    boolean shown = true;

    ListView listView = null;
    SmartFeatureAdapter adapter = null;
    /**
     * (-1, -1) until loadItems stores a real selection, which the edit, delete and paste actions
     * then read.
     */
    FeatureIndex selection = new FeatureIndex(-1, -1);

    /**
     * Rows the adapter shows and ItemClickHandler reads by position; loadItems clears and refills
     * it.
     */
    ArrayList<ListItem> items = new ArrayList<>();

    /**
     * Feature type of the current selection, also given to the adapter as its mode.
     */
    int selectionType = 0;

    private float touchDownX;
    private float touchDownY;
    /**
     * Scroll state captured by savePosition; restorePosition applies only savedPosition.
     */
    private int savedPosition = 0;
    private int savedOffset = 0;

    private Animation inAnimation;
    private Animation outAnimation;

    /**
     * Animations start null so that edit-mode previews, which skip loading them, still have
     * defined fields.
     */
    public SmartFeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inAnimation = null;
        outAnimation = null;
        initialize(context);
    }

    void initContext(Context context) {
        this.context = context;
        // The layout editor preview has no Activity or application, so the casts, store access and
        // list building are skipped there.
        if (!isInEditMode()) {
            inAnimation = AnimationUtils.loadAnimation(context, R.anim.smartgraph_in_anim);
            outAnimation = AnimationUtils.loadAnimation(context, R.anim.smartgraph_out_anim);
            Activity activity = (Activity) context;
            app = (SuperDemApplication) activity.getApplication();
            buildList(activity);
        }
    }

    /**
     * Rebuilds items for selIds. String, int and double properties become rows of type 0, 1 and 2,
     * sorted by key. A 地物 row holding the collection name is then put first, and for line or area
     * types a length or area row is put second. Because the adapter is created in buildList, this
     * must run after initContext.
     */
    void loadItems(FeatureIndex selIds) {
        selection = selIds;
        items.clear();
        app.featureStore.onReset();
        // selection.x picks the collection and selection.y the feature within it.
        for (String key : app.featureStore.collections.get(selection.x).features.get(selection.y).stringProperties.keySet()) {
            items.add(new ListItem(key, 0, app.featureStore.collections.get(selection.x).features.get(selection.y).stringProperties.get(key), 0, 0.0));
        }
        for (String key : app.featureStore.collections.get(selection.x).features.get(selection.y).intProperties.keySet()) {
            items.add(new ListItem(key, 1, "", app.featureStore.collections.get(selection.x).features.get(selection.y).intProperties.get(key), 0.0));
        }
        for (String key : app.featureStore.collections.get(selection.x).features.get(selection.y).doubleProperties.keySet()) {
            items.add(new ListItem(key, 2, "", 0, app.featureStore.collections.get(selection.x).features.get(selection.y).doubleProperties.get(key)));
        }
        // Sorting runs before the header rows are inserted, so those rows stay on top whatever
        // their keys.
        Collections.sort(items, new Comparator<ListItem>() {
            public int compare(ListItem n,ListItem n1) {
                return(n.key.compareTo(n1.key));    // キー順に並べる
            }
        });
        // The 地物 row has type 0, so ItemClickHandler treats it like any string row.
        items.add(0, new ListItem("地物", 0, app.featureStore.collections.get(selection.x).name, 0, 0.0));

        int segind = app.featureStore.collections.get(selection.x).features.get(selection.y).type;

        selectionType = segind;
        adapter.mode = segind;

        // Types 2 and 5 get a length row and types 3 and 6 get an area row; inserting at index 1
        // keeps it just under the 地物 row.
        if (segind == 2 || segind == 5) {
            double length = app.featureStore.polylineLength(selection);
            // The length is divided by 1000 before conversion, so 1234.5 passes 1.2345 to
            // convertDistance, and the result is printed with three decimals and the unit.
            String lenStr = String.format(Locale.US, "%.3f", unitFormatter.convertDistance(length / 1000.0, 0)) + unitFormatter.distanceUnit("km");
            items.add(1, new ListItem("長さ", 0, lenStr, 0, 0.0));
        }
        if (segind == 3 || segind == 6) {
            double area = app.featureStore.polygonArea(selection);
            String areaStr;
            // Below 1,000,000 the area is shown in ㎡, otherwise in ㎢, followed by hectares (area /
            // 10000) and 坪 (area / 3.30579); in an English locale, 25000 gives
            // 25,000㎡/2.5ha/7,562.489坪.
            if (area < 1000000) {
                areaStr = NumberFormat.getNumberInstance(Locale.getDefault()).format(area) + "㎡/";
            } else {
                areaStr = NumberFormat.getNumberInstance(Locale.getDefault()).format(area / 1000000) + "㎢/";
            }
            areaStr += NumberFormat.getNumberInstance(Locale.getDefault()).format(area / 10000) + "ha/";
            areaStr += NumberFormat.getNumberInstance(Locale.getDefault()).format(area / 3.30579) + "坪";
            items.add(1, new ListItem("面積", 0, areaStr, 0, 0.0));
        }

        app.featureStore.onStop();
        // items is mutated in place, so the adapter must be notified to redraw.
        adapter.notifyDataSetChanged();
    }

    /**
     * Wraps a transparent ListView, aligned to the top, in a RelativeLayout added to this view,
     * then wires a new adapter and ItemClickHandler; initContext calls it once, and rebuildList
     * calls it again after removing all views.
     */
    void buildList(Activity activity) {

        // Density converts dp to pixels for the margins; with every margin 0 the result is 0 at
        // any density.
        float scale = context.getResources().getDisplayMetrics().density;
        //サイズ調整
        RelativeLayout rl = new RelativeLayout(activity);
        rl.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        listView = new ListView(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listView.setBackgroundColor(Color.TRANSPARENT);

        lp.setMargins((int) (0 * scale), (int) (0 * scale), (int) (0 * scale), (int) (0 * scale));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        rl.addView(listView, lp);
        addView(rl);

        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);

        // Each call creates a new adapter and click handler, and the adapter field then points at
        // the new adapter, which loadItems updates.
        adapter = new SmartFeatureAdapter(activity, SmartFeatureView.this);
        listView.setOnItemClickListener(new ItemClickHandler(this, activity));
        listView.setAdapter(adapter);

   }

    void initialize(Context context) {
        initContext(context);
    }

    /**
     * Minimum window width in pixels for the wide-panel width cap in updateVisibility.
     */
    private static final int windowBase = 2048;

    @SuppressWarnings("SuspiciousNameCombination")
    void updateVisibility() {
        if (panel == null)
            return;

        boolean barVisible = false;

        // The size comes from the default display through the application context, not from this
        // view's own bounds.
        WindowManager wm = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point winSize = new Point();
        disp.getSize(winSize);
        int winw = winSize.x;
        int winh = winSize.y;

        // In a 2400x1080 landscape window, the limit is 324 px, so a panel 400 px tall is hidden.
        if (panel.getHeight() > 3 * winh / 10) {
            shown = false;
            panel.setVisibility(INVISIBLE);
            return;
        }
        if (winw > winh) {
            // In a 1080x720 landscape window, a panel 200 px tall is under 240 and the width is at
            // most 1080, so it hides.
            if (panel.getHeight() < winh / 3 && winw <= 1080) {
                shown = false;
                panel.setVisibility(INVISIBLE);
                return;
            } else if (panel.getWidth() > panel.getHeight() * 3 && winw >= windowBase) {
                int pw = panel.getWidth();
                int ph = panel.getHeight();
                if (pw > ph * 3)
                    pw = ph * 3;
                setMeasuredDimension(pw, ph);
                return;
            } else {
                barVisible = true;
            }
        } else {
            barVisible = true;
        }

        shown = true;
        // Even with shown true, a panel that is not attached stays invisible.
        if (!attached) {
            panel.setVisibility(INVISIBLE);
        } else {
            if (visibleRequested && barVisible) {
                panel.setVisibility(VISIBLE);
            } else {
                panel.setVisibility(INVISIBLE);
            }
        }
    }

    public void onSwipeRight() {
    }

    /**
     * setListener must have been called first, since the listener is used without a null check.
     */
    public void onSwipeLeft() {
        listener.onLoadStart();
    }

    /**
     * Returns to the first visible row recorded by savePosition; no pixel offset within that row
     * is applied.
     */
    void restorePosition() {
        listView.setSelection(savedPosition);
    }

    void savePosition()   // ListView の表示位置を退避
    {
        // savedOffset is first set from the first child's top minus the padding, then overwritten
        // by getVerticalScrollbarPosition, so it ends up holding the latter.
        savedPosition = listView.getFirstVisiblePosition();
        final View first = listView.getChildAt(0);
        if (first != null) {
            savedOffset = first.getTop() - listView.getPaddingTop();
        } else {
            savedOffset = 0;
        }
        savedOffset = listView.getVerticalScrollbarPosition();
    }

    /**
     * A show request is recorded even while shown is false, so a later updateVisibility can reveal
     * the panel; hiding takes effect immediately.
     */
    void setPanelVisible(boolean value) {
        if (panel != null) {
            if (value) {
                if (shown)
                    panel.setVisibility(VISIBLE);
                visibleRequested = true;
            } else {
                panel.setVisibility(INVISIBLE);
                visibleRequested = false;
            }
        }
    }

    /**
     * Only plays the in or out animation; visibility is left to setPanelVisible or
     * setPanelShownState.
     */
    void animatePanel(boolean show) {
        if (panel != null) {
            panel.startAnimation(show ? inAnimation : outAnimation);
        }
    }

    /**
     * Unlike setPanelVisible, showing works only if visibleRequested is already true; hiding also
     * clears the request.
     */
    void setPanelShownState(boolean show) {
        if (panel != null) {
            if (visibleRequested) {
                if (show) {
                    if (shown)
                        panel.setVisibility(VISIBLE);
                } else {
                    panel.setVisibility(INVISIBLE);
                    visibleRequested = false;
                }
            } else {
                panel.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * A move counts as a swipe once horizontal travel exceeds 100 px and the vertical travel. For
     * example, dx -150 and dy 40 call onSwipeLeft and return true, so the rest of the gesture goes
     * to this view instead of the list rows.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The down point is the origin that later move events are measured from.
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float movedX = event.getX() - touchDownX;
                float movedY = event.getY() - touchDownY;
                if (Math.abs(movedX) > Math.abs(movedY) && Math.abs(movedX) > 100) {
                    if (movedX > 0) {
                        // 左から右のスワイプ
                        onSwipeRight();
                    } else {
                        // それ以外
                        onSwipeLeft();
                    }
                    return true;
                }
                break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Replaces the current list views with fresh ones; context must be an Activity for the cast.
     */
    void rebuildList() {
        removeAllViews();
        buildList((Activity) context);
    }

    void setListener(LoadListener _listener) {

        listener = _listener;
    }


}
