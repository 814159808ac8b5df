/*
 * Lets the user inspect and edit the points of one route, shown as a checkable list above a
 * scrollable altitude section graph. Opening and closing the screen are round trips: onCreate
 * fills `points` from `app.routeStore.loadEditTrack`, and the screen closes through `setResult`
 * plus `finish` once the user saves, leaves, jumps or asks to edit a point. The adapter, the graph
 * and every operation share the same `points` list and the parallel Boolean mask
 * `adapter.checked`. Every operation that changes `points` sets `adapter.flagUnused`, and
 * `confirmSaveThen` checks that flag before it writes the list back with `replaceTrackPoints`.
 * Whenever the number of points changes, `loadSection` must rebuild the graph and `resetChecks`
 * must rebuild the mask, so that their indices match the list again.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives callbacks for point, icon and waypoint edits and for photo display from the dialogs
 * this screen opens, and applies them to `points` and the photo view.
 */
public class RoutePointViewActivity
        extends AppCompatActivity
        implements SelectionListener, PointSelectionListener, WaypointEditListener {

    private ListView pointListView = null;
    /**
     * Holds the check mask (`checked`), the highlighted row (`highlightedPosition`) and the
     * unsaved-edit flag (`flagUnused`), and reads its rows from `routePoints`, which onCreate
     * points at `points`.
     */
    RoutePointAdapter adapter = null;
    /**
     * The singleton is fetched once when the activity is constructed; the point-to-waypoint
     * conversion takes `renderMode` from it.
     */
    SettingsStore settings = SettingsStore.getInstance();
    SuperDemApplication app = null;
    private MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;
    private Handler handler = null;
    /**
     * Only `toggleSelectAll` flips it between 0 and 1. It becomes 2 when exactly two rows are
     * checked, and it survives recreation under the key "toggleSelect".
     */
    private int selectMode = 0; // 0 全選択 1 全解除 2 ２点間
    /**
     * Read from the intent or the saved state, and copied unchanged into every result intent.
     */
    boolean returnToRouteView = false;
    /**
     * The working copy of the route, filled by `loadEditTrack` in onCreate. `saveEditTrack` stores
     * it before a recreation or before returning for a point edit, and it reaches the route itself
     * only through `replaceTrackPoints`.
     */
    ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
    /**
     * Defaults to -1 when the intent has no "replace_index" extra; the target lock and unlock
     * actions check it against the size of `routeStore.tracks` before using it.
     */
    int replaceIndex = -1; // 編集対象のルート
    /**
     * Passed straight to `adapter.enabledUnused`; nothing else in this class reads it.
     */
    boolean recorded = true;
    int viewStatus = 0;
    /**
     * Horizontal zoom of the section graph, kept between 1 and 10. The buttons move it in whole
     * steps and pinch scaling (`applyScale`) moves it continuously; the graph is suspended
     * whenever it differs from 1.
     */
    double viewScale = 1;
    /**
     * Values 0 to 5 come from `showGraphTypeMenu`, and `loadSection` applies the current value
     * again each time it rebuilds the graph.
     */
    int graphType = 0;
    /**
     * Elevation profile samples for the graph. The same list object goes to
     * `sectionView.setupData`, so the download callback refills it in place rather than replacing
     * it.
     */
    private ArrayList<FileNames.MixedRecord> sectionData = new ArrayList<FileNames.MixedRecord>();
    /**
     * One record per point that maps to a non-negative tile, rebuilt by each `loadSection` call.
     */
    private ArrayList<FileNames.LongMixedRecord> pointData = new ArrayList<FileNames.LongMixedRecord>();
    SectionView sectionView = null;
    private HorizontalScrollView scrollView = null;
    /**
     * At most one timer exists at a time; `scheduleRefresh` cancels the old one before it creates
     * the next.
     */
    private java.util.Timer timer = null;
    private RefreshTask refreshTask = null;

    /**
     * Set when a route point is converted to a waypoint and cleared by `onWaypointSaved`; the
     * photo play callbacks use it only while it is non-null.
     */
    WaypointPropertyDialog photoFragment = null;
    /**
     * Registered as `app.mapControl.photoPlayView` in onCreate; `onDestroy` removes that
     * registration only if it still refers to this instance.
     */
    private PhotoPlayView photoPlayView = null;

    /**
     * Every provider below stores a graph type, pushes it to the section view, recomputes the
     * layout (its axes depend on the type) and then asks for a redraw. The sheet offers only two
     * of them.
     */
    void showGraphTypeMenu(final Activity activity) {
        final ChoiceDialog actionSheet = new ChoiceDialog(activity,"選択してください");
        final ValueProvider<Boolean> actionDistanceAltitude = new ValueProvider<Boolean>() { public Boolean get() {
            graphType = 0;
            sectionView.setSectionGraphType(graphType);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            return true;
        }};
        final ValueProvider<Boolean> actionSlope = new ValueProvider<Boolean>() { public Boolean get() {
            graphType = 1;
            sectionView.setSectionGraphType(graphType);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            return true;
        }};
        final ValueProvider<Boolean> actionSpeed = new ValueProvider<Boolean>() { public Boolean get() {
            graphType = 2;
            sectionView.setSectionGraphType(graphType);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            return true;
        }};
        final ValueProvider<Boolean> actionAcceleration = new ValueProvider<Boolean>() { public Boolean get() {
            graphType = 3;
            sectionView.setSectionGraphType(graphType);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            return true;
        }};
        final ValueProvider<Boolean> actionTimeAltitude = new ValueProvider<Boolean>() { public Boolean get() {
            graphType = 4;
            sectionView.setSectionGraphType(graphType);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            return true;
        }};
        final ValueProvider<Boolean> actionTimeTemperature = new ValueProvider<Boolean>() { public Boolean get() {
            graphType = 5;
            sectionView.setSectionGraphType(graphType);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            return true;
        }};
        final ValueProvider<Boolean> actionPower = new ValueProvider<Boolean>() { public Boolean get() { return true;}};
        // The sheet shows type 0 and type 4 in that order. Choosing one runs its provider, and the
        // provider returns true.
        actionSheet.addItem("距離 × 標高", actionDistanceAltitude);
        actionSheet.addItem("経過時間 × 標高", actionTimeAltitude);
        actionSheet.show();

    }

    /**
     * Forces the graph and its scroll container to lay out again, then reselects the highlighted
     * row, or row 0 when no row is highlighted (-1). Going through `selectPosition` also starts
     * the delayed list refresh. With an empty list, `highlightedPosition` still becomes 0 even
     * though no row exists.
     */
    void refreshView() {

        sectionView.invalidate();
        sectionView.forceLayout();
        scrollView.forceLayout();
        sectionView.requestRedraw();
        if(adapter.highlightedPosition != -1) {
            selectPosition(adapter.highlightedPosition, false);
        }
        else {
            selectPosition(0, false);
        }

    }

    /**
     * Back goes through `confirmExit`, so unsaved edits get the save prompt. Returning false
     * without calling super stops the default back handling from closing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Multiplies the gesture's base scale by its factor and clamps the product to 1..10. The
     * horizontal scroll offset is scaled by the ratio of new to old zoom so that the same part of
     * the graph stays at the left edge. Example: viewScale 2, scrollX 300, scale 2, scaleFactor
     * 1.5 gives a new zoom of 3 and px = 300 × 3 / 2 = 450.
     */
    void applyScale(double scaleFactor, double scale) {

        double newScaleFactor = scale * scaleFactor;

        if(newScaleFactor  < 1.0) newScaleFactor = 1.0;
        if(newScaleFactor > 10.0) newScaleFactor = 10.0;

        int sx = scrollView.getScrollX();
        int sy = scrollView.getScrollY();

        // This has to run before `viewScale` is overwritten, because the ratio needs the old zoom.
        // The vertical offset is kept as it is.
        int px = (int) (sx * newScaleFactor / viewScale);
        int py = sy;

        viewScale = newScaleFactor;

        // At zoom exactly 1 the graph is not suspended; at any other zoom it is.
        sectionView.setSuspended(newScaleFactor != 1.0);

        sectionView.setSectionViewScale(viewScale);
        sectionView.resetLayout();
        scrollView.scrollTo(px,py);
        refreshView();
    }

    /**
     * Only `sectionPoint` 2 changes anything. It replaces the list element in place and marks the
     * route as edited, so leaving the screen asks about saving. `index` must lie within `points`,
     * or `ArrayList.set` throws.
     */
    @Override
    public void onPointSelected(TrackPoint point, int index, int sectionPoint) {
        if(sectionPoint == 2) {
            adapter.flagUnused = true;
            points.set(index, point);
            notifyListChanged();
        }
    }

    /**
     * Copies only the icon of `point` onto each listed row, and only for type 2. Indices outside
     * the list are skipped, and an index listed twice just gets the same icon twice.
     */
    @Override
    public void onItemsSelected(TrackPoint point, ArrayList<Integer> indices, int type) {
        if(type == 2) {
            for (int i = 0; i < indices.size(); i++) {
                if(indices.get(i) < 0 || indices.get(i) >= points.size()) continue;
                points.get(indices.get(i)).icon = point.icon;
            }
            adapter.flagUnused = true;
            notifyListChanged();
        }
    }

    /**
     * `items` is a mask parallel to `points` that marks the rows to copy into a new route. The
     * source track is then hidden on the map. `flagUnused` stays unchanged because `points` itself
     * is not modified.
     */
    void copyRouteSelection(ArrayList<Boolean> items) {
        app.routeStore.copyPartialTrack(replaceIndex,points, items);
        app.routeStore.setTrackVisible(replaceIndex, false);
        new android.app.AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("部分コピー完了")
                .setMessage("新しいルートとしてコピーしました。\n[ルート一覧]で確認してください。")
                .setPositiveButton("OK",null)
                .show();

    }

    @Override
    public void onRequestPhotoPermission() {
    }

    void notifyListChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Dropping the reference makes the photo step and info callbacks stop consulting a dialog that
     * is already finished.
     */
    @Override
    public void onWaypointSaved(Waypoint fragment, String button, int requestCode) {
        photoFragment = null;
    }

    /**
     * New sizes are only known after the next layout pass, so the resize work is deferred to a
     * one-shot global layout listener. The listener removes itself after its first call and so
     * runs once per configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(menuBar != null) {
            menuBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    updateLayoutSize();
                    sectionView.resetLayout();
                    refreshView();
                    menuBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Used after points have been deleted or trimmed. Distances come first so the list shows
     * correct totals, `loadSection` rebuilds the graph indices, and `resetChecks` rebuilds the
     * mask to the new length before the list is redrawn.
     */
    void reloadAfterEdit() {
        adapter.computeCumulativeDistances();
        loadSection();
        adapter.resetChecks();
        notifyListChanged();
    }

    /**
     * With no row checked it only shows an alert. Otherwise it opens a sheet of seven bulk
     * operations. Each operation reads `adapter.checked` at the moment it is chosen, not when the
     * sheet is built.
     */
    void showRouteOperations() {
        SettingsStore settings = SettingsStore.getInstance();
        if (adapter.countChecked() == 0) {
            new android.app.AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("ルートポイント")
                    .setMessage("１つも選択されていません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
        }
        else {
            final ChoiceDialog actionSheet = new ChoiceDialog(this,"選択ルートの操作");
            // The anonymous providers and listeners need this alias, because `this` inside them
            // refers to the inner object, not the activity.
            final RoutePointViewActivity host = this;

            // 2点間だけを選択、その他はすべて解除
            final ValueProvider<Boolean> actionRange = new ValueProvider<Boolean>() { public Boolean get() {
                // The operation works only when exactly the two end points are checked.
                // `checkBetween` then fills the rows between them. If more than two rows end up
                // checked, `updateSelectionButton` moves a button that was in mode 2 back to mode
                // 0.
                if(adapter.countChecked() == 2) {
                    adapter.checkBetween();
                    notifyListChanged();
                    updateSelectionButton();
                }
                else {
                    new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                            .setTitle("２点間を選択")
                            .setMessage("範囲の最初と最後の２点のみを選択してから、やり直してください。")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                }
                return true;
            }};
            // 選択したポイントで 別ルートに分割する
            final ValueProvider<Boolean> actionSplit = new ValueProvider<Boolean>() { public Boolean get() {
                int count = adapter.countChecked();
                if(count > 0) {
                    // A route cut at n checked points yields n + 1 pieces, so three checked rows
                    // produce a message offering four routes.
                    String message = String.format(Locale.US,"%d",count + 1)+"個のルートに分割しますか？\n" +
                            "もとのルートは残したまま新しく分割したルートを作成します。";
                    new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                            .setTitle("ルートの分割")
                            .setMessage(message)
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The live mask is passed as is. The original route stays in
                                    // the store but is hidden on the map.
                                    app.routeStore.splitTrack(points, replaceIndex, adapter.checked);
                                    app.routeStore.setTrackVisible(replaceIndex, false);
                                    new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                                            .setTitle("分割完了")
                                            .setMessage("ルートを分割しました。\n[ルート一覧]で確認してください。")
                                            .setPositiveButton("OK", null)
                                            .show();
                                }
                            })
                            .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                }
                return true;
            }};
            // 選択した部分を 新しいルートとしてコピーする
            final ValueProvider<Boolean> actionCopy = new ValueProvider<Boolean>() { public Boolean get() {
                new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                        .setTitle("部分コピー")
                        .setMessage("選択した部分をコピーしますか？\n新しくルートを作成します。")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // With two or more rows checked, the mask is copied as it is. With
                                // one checked row, the user picks a side and a new mask is built
                                // from it.
                                if(adapter.countChecked() > 1) {
                                    // ２つ以上選択されている場合
                                    copyRouteSelection(adapter.checked);
                                }
                                else {
                                    // １つ
                                    String items[] = { "このポイントまで", "このポイントから後", "キャンセル" };
                                    new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                                            .setTitle("コピーする範囲を指定してください")
                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ArrayList<Boolean> trans = new ArrayList<Boolean>();
                                                    switch (which) {
                                                        case 0: //このポイントまで
                                                            // The value is added before the flag is updated, so
                                                            // the checked row itself is included. Example:
                                                            // checked [F,T,F] gives [T,T,F]. With nothing
                                                            // checked, every row is true.
                                                            boolean found0 = false;
                                                            for (int i = 0; i < adapter.checked.size(); i++) {
                                                                trans.add(! found0);
                                                                if(adapter.checked.get(i) == true) found0 = true;
                                                            }
                                                            break;
                                                        case 1: //このポイントから後
                                                            // Same pattern, but the flag starts false, so the
                                                            // checked row is excluded. Example: checked [F,T,F]
                                                            // gives [F,F,T], and a checked last row gives an
                                                            // all-false mask.
                                                            boolean found1 = false;
                                                            for (int i = 0; i < adapter.checked.size(); i++) {
                                                                trans.add(found1);
                                                                if(adapter.checked.get(i) == true) found1 = true;
                                                            }
                                                            break;
                                                        default: //キャンセル
                                                            return;
                                                    }
                                                    copyRouteSelection(trans);
                                                }
                                            })
                                            .show();
                                }
                            }
                        })
                        .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
                return true;
            }};
            // 選択範囲の 情報を表示する
            final ValueProvider<Boolean> actionRangeInfo = new ValueProvider<Boolean>() { public Boolean get() {
                // Scans for the first contiguous run of checked rows. A checked row that appears
                // after the run has ended sets `norange`. Example: [F,T,T,F,T] gives first=1 and
                // last=2, marks the end at index 3 and sets `norange` at index 4.
                int first = -1;
                int last = -1;
                boolean rangeEnded = false;
                boolean norange = false;
                if(adapter.countChecked() > 1) {
                    // 最初の連続した範囲を求める
                    for (int i = 0; i < adapter.checked.size(); i++) {
                        if (adapter.checked.get(i) == true) {
                            if (rangeEnded) {
                                norange = true;
                                break;
                            }
                            if (first == -1) first = i;
                            last = i;
                        } else {
                            if (first != -1 && last != -1) rangeEnded = true;
                        }
                    }
                    // With a second run, the user is told that only the first run is computed, and
                    // the statistics appear only after OK.
                    if (norange) {
                        final int rangeFirst = first;
                        final int rangeLast = last;
                        new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                                .setTitle("情報表示")
                                .setMessage("選択範囲が複数に分かれています。\n最初の範囲のみを計算します。")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showRangeInfo(rangeFirst, rangeLast);
                                    }
                                })
                                .show();
                    }
                    else {
                        showRangeInfo(first, last);
                    }
                }
                else {
                    // １つの場合
                    String items[] = { "このポイントまで", "このポイントから後", "キャンセル" };
                    new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                            .setTitle("表示する範囲を指定してください")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row is found by scanning for the first checked entry. If
                                    // the checked row is 0 with "up to", or the last row with
                                    // "from", `showRangeInfo` gets start == end and shows nothing.
                                    ArrayList<Boolean> trans = new ArrayList<Boolean>();
                                    switch (which) {
                                        case 0: //このポイントまで
                                            for (int i = 0; i < adapter.checked.size(); i++) {
                                                if(adapter.checked.get(i) == true ) {
                                                    showRangeInfo(0,i);
                                                    break;
                                                }
                                            }
                                            break;
                                        case 1: //このポイントから後
                                            for (int i = 0; i < adapter.checked.size(); i++) {
                                                if(adapter.checked.get(i) == true ) {
                                                    showRangeInfo(i,points.size() - 1);
                                                    break;
                                                }
                                            }
                                            break;
                                        case 2: //キャンセル
                                            return;
                                    }
                                }
                            })
                            .show();

                }
                return true;
            }};
            // プロパティを一括設定
            final ValueProvider<Boolean> actionRangeProperty = new ValueProvider<Boolean>() { public Boolean get() {
                // Sends the indices of all checked rows to one property dialog, which edits them
                // together. `selectedIndex` carries the route index.
                final FragmentManager manager = getFragmentManager();
                final RoutePointPropDialog dialog = new RoutePointPropDialog();
                dialog.countC = app.settings.renderMode;
                dialog.completionType = 2;
                dialog.selectedIndex = replaceIndex;
                for(int i = 0;i < adapter.checked.size();i++) {
                    if(adapter.checked.get(i)) {
                        dialog.replaceIndexes.add(i);
                    }
                }
                dialog.show(manager,"G");

                return true;
            }};
            final ValueProvider<Boolean> actionRangeDelete = new ValueProvider<Boolean>() { public Boolean get() {
                int count = adapter.countChecked();
                String message;
                AlertDialog.Builder dialog;
                // More than one checked row asks once and deletes every checked row. Otherwise the
                // user picks: that row only (0), everything before it (1) or everything after it
                // (2). Either builder is shown once, after the branch.
                if(count > 1) {
                    message = String.format(Locale.US, "%d", count) + "個のルートポイントを削除しますか";
                    dialog = new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                            .setTitle("ルートポイントの削除")
                            .setMessage(message)
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                        app.routeStore.deleteSelectedPoints(points,adapter.checked);
                                        adapter.flagUnused = true;
                                        reloadAfterEdit();
                                        app.mapControl.redrawRouteOverlay();
                                    }
                            })
                            .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                }
                else {
                    String items[] = { "このポイントのみ", "このポイントよりも前",
                            "このポイントよりも後", "キャンセル" };
                    dialog = new AlertDialog.Builder(host, R.style.StandardAlertDialog)
                            .setTitle("ルートポイントの削除範囲を指定してください")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ArrayList<Boolean> trans = new ArrayList<Boolean>();
                                    switch (which) {
                                        case 0: //このポイントのみ
                                            app.routeStore.deleteSelectedPoints(points,adapter.checked);
                                            break;
                                        case 1: //このポイントよりも前
                                            app.routeStore.trimTrackPoints(points, adapter.checked, true);
                                            break;
                                        case 2: //このポイントよりも後
                                            app.routeStore.trimTrackPoints(points, adapter.checked, false);
                                            break;
                                        default: //キャンセル
                                            return;
                                    }
                                    // Shared follow-up for every deletion choice. It marks the
                                    // route unsaved, rebuilds the list, graph and mask, and
                                    // redraws the route on the map.
                                    adapter.flagUnused = true;
                                    reloadAfterEdit();
                                    app.mapControl.redrawRouteOverlay();
                                }
                            });
                }
                dialog.show();

                return true;
            }};
            // 選択したルートポイントをポイントへ変換する
            final ValueProvider<Boolean> actionConvert = new ValueProvider<Boolean>() { public Boolean get() {
                new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                        .setTitle("変換")
                        .setMessage("選択してください")
                        .setPositiveButton("ポイントへ変換する", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // History entries of type 2 are cleared before the loop, so
                                // afterwards they describe only the waypoints created in this
                                // conversion.
                                app.routeStore.historyLog.clearType(2);
                                for (int index = 0; index < adapter.checked.size(); index++) {
                                    if (adapter.checked.get(index)) {
                                        // `assign` takes the index of the last waypoint, so it
                                        // must run right after `addWaypoint` has appended the new
                                        // one.
                                        Waypoint waypoint = app.routeStore.pointToWaypoint(replaceIndex, index, false);
                                        app.routeStore.addWaypoint(waypoint, false);
                                        app.routeStore.historyLog.assign(app.routeStore.waypoints.size() - 1, 2,
                                                app.routeStore.waypoints.get(app.routeStore.waypoints.size() - 1).category);
                                    }
                                }
                                // The waypoint table is written once after the loop, not once per
                                // point. The map then places the new icons and redraws.
                                app.routeStore.saveWaypointTable();
                                app.mapControl.updateIconPlacement();
                                app.mapControl.redraw();
                                new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                                        .setTitle("変換完了")
                                        .setMessage("変換しました。\n[ポイント一覧]で確認してください。")
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
                return true;
            }};
            // The order of these `addItem` calls sets the order of the sheet entries.
            actionSheet.addItem("２点間を選択",actionRange);
            actionSheet.addItem("複数プロパティ",actionRangeProperty);
            actionSheet.addItem("分割",actionSplit);
            actionSheet.addItem("部分コピー",actionCopy);
            actionSheet.addItem("変換　＞",actionConvert);
            actionSheet.addItem("情報表示",actionRangeInfo);
            actionSheet.addItem("削除",actionRangeDelete);
            actionSheet.show();
        }
    }

    /**
     * Shows statistics only when 0 ≤ start < end < points.size(); any other input returns without
     * a message. Example: start=4 and end=4 fail the start + 1 ≤ end test. `computeSegmentStats`
     * receives a seeded `TrackStats` and returns the one whose fields are copied into the dialog.
     */
    void showRangeInfo(int start, int end) {
        TrackStats stats = new TrackStats(0, 0, 99999, 0, 0, 0, 0, 0, 0, 0, 0, 0, 99999, 0,0);
        if (start >= 0 && start < points.size() &&
                end >= 0 && end < points.size() && start + 1 <= end) {
            stats = app.routeStore.computeSegmentStats(points,start,end, stats);

            FragmentManager manager = getFragmentManager();
            TrackInfoDialog dialog = new TrackInfoDialog();
            dialog.routeMode = true;
            dialog.altitude = stats.altitude;
            dialog.maxAltitude = stats.maxAltitude;
            dialog.minAltitude = stats.minAltitude;
            dialog.distance = stats.distance;
            dialog.accumulatedDistance = stats.accumulatedDistance;
            dialog.duration = stats.duration;
            dialog.surfaceDistance = stats.surfaceDistance;
            dialog.accumulatedAscent = stats.accumulatedAscent;
            dialog.accumulatedDescent = stats.accumulatedDescent;
            dialog.averagePace = stats.averagePace;
            dialog.averageSpeed = stats.averageSpeed;
            dialog.maxSpeed = stats.maxSpeed;
            dialog.climbSpeedPlus = stats.climbSpeedPlus;
            dialog.climbSpeedMinus = stats.climbSpeedMinus;
            dialog.title = "選択範囲の情報";
            dialog.show(manager,"G");
        }
    }

    /**
     * Sets the first bottom-bar button to mode 2 when exactly two rows are checked. When the count
     * is no longer two, it falls back to mode 0. Any other state leaves the label as it is.
     */
    void updateSelectionButton() {
        String cur = "";
        TextView item = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        if(adapter.countChecked() == 2) {
            selectMode = 2;
            cur = "２点間";
        }
        else if(selectMode == 2) {
            selectMode = 0;
            cur = "全選択";
        }
        else {
            return;
        }
        item.setText(cur);
    }

    /**
     * In mode 2 it fills the rows between the two checked ones and switches to mode 1, so the next
     * press clears everything. In modes 0 and 1 it checks or clears every row, and the label names
     * the action the next press will perform.
     */
    void toggleSelectAll() {
        String cur = "";
        TextView item = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        item.setVisibility(View.VISIBLE);
        if(selectMode == 2) {
            // ２点間の場合、間のポイントを選択する
            adapter.checkBetween();
            notifyListChanged();
            selectMode = 1;
            cur = "全解除";
            item.setText(cur);
            return;
        }
        if (selectMode == 0) {
            cur = "全解除";
        } else {
            cur = "全選択";
        }
        item.setText(cur);

        for (int i = 0; i < adapter.checked.size(); i++) {
            if (selectMode == 0) {
                adapter.checked.set(i, true);
            } else {
                adapter.checked.set(i, false);
            }
        }
        // Reached only in mode 0 or 1, where `1 - selectMode` swaps the two.
        selectMode = 1 - selectMode;
        notifyListChanged();
    }

    /**
     * Debounces list refreshes. Each call cancels the pending timer, and the new `RefreshTask`
     * cancels its own timer on its first run, so a burst of calls produces one refresh about 500
     * ms after the last call.
     */
    void scheduleRefresh() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new java.util.Timer();
        // Must follow the assignment to `timer`, because `RefreshTask` copies the current `timer`
        // into its `owner` field when it is constructed.
        refreshTask = new RefreshTask();

        timer.schedule(refreshTask, 500L, 500L);
    }

    void scrollToItem(int index) {
        pointListView.setSelection(index);
    }

    /**
     * `scroll` is not read. The highlight is stored even when out of range, but the list moves and
     * the refresh is scheduled only for a valid row.
     */
    void selectPosition(int position,boolean scroll) {
        adapter.highlightedPosition = position;
        if(position >= 0 && position< points.size()) {
            pointListView.setSelection(position);
            scheduleRefresh();
        }
    }

    /**
     * Moves up one whole step and is held at 10: from 10 it goes to 11 and back to 10. Unlike
     * `applyScale`, it leaves the scroll offset as it is.
     */
    void zoomIn() {
        viewScale++;
        if(viewScale > 10) viewScale--;
        sectionView.setSuspended(viewScale != 1.0);
        sectionView.setSectionViewScale(viewScale);
        sectionView.resetLayout();
        refreshView();
    }

    /**
     * Moves down one whole step, never below 1; reaching 1 also lifts the suspension.
     */
    void zoomOut() {
        viewScale--;
        if (viewScale < 1) viewScale = 1;
        sectionView.setSuspended(viewScale != 1.0);

        sectionView.setSectionViewScale(viewScale);
        sectionView.resetLayout();
        refreshView();
    }

    /**
     * Rebuilds the section graph from points. It resets the view state first, then builds
     * pointData (one sample per point with a valid tile) and tileArray. Elevation data is
     * either skipped or loaded asynchronously. Callers must recompute after any change to points,
     * because every index in the graph refers to the current list.
     */
    void loadSection() {
        SettingsStore appSettings = SettingsStore.getInstance();
        // The menu bar becomes the graph toolbar (type 7) with four labelled buttons and a hidden
        // fifth one. Its progress indicator stays on until elevation data arrives or is skipped.
        menuBar.setProgressVisible(true);
        menuBar.setType(7);
        menuBar.setButtonText(0, true, "もどる");
        menuBar.setButtonText(1, true, "拡大");
        menuBar.setButtonText(2, true, "縮小");
        menuBar.setButtonText(3, true, "種類");
        menuBar.setButtonText(4, false, "");
        scrollView.setVisibility(View.VISIBLE);
        sectionView.setVisibility(View.VISIBLE);
        // Resets the graph to a plain profile display before the first `refreshView`. The block at
        // the end of this method switches it into track mode.
        sectionView.resetState();
        sectionView.setInfoOnlyMode(false);
        sectionView.setRatioEnabled(true);
        sectionView.setSectionGraphRatio(-1);
        sectionView.setLimitOverFlag(false);
        sectionView.setPlayMode(false);
        sectionView.setSuspended(viewScale != 1.0);
        sectionView.setHideProfile(false);
        sectionView.setSectionViewScale(viewScale);
        sectionView.setSectionViewStatus(viewStatus);
        sectionView.setSectionGraphType(graphType);
        refreshView();
        // ------------------------------------------------------------
        // 断面グラフを作成する
        // ------------------------------------------------------------
        final ArrayList<FileNames.QuadRecord> tilePoints = new ArrayList<FileNames.QuadRecord>();
        // `pointData` is cleared and refilled on each call. The graph keeps the same list object,
        // so it sees the new samples.
        pointData.clear();
        // 各ポイントまでの累積距離
        ArrayList<Double> cumulativeDistanceValues = new ArrayList<Double>();

        // Entry i holds the sum of leg lengths from point 0 to point i, using distance method 2,
        // so entry 0 is always 0. Example: legs of 100 and 150 give [0, 100, 250].
        double totalDistance = 0;
        for(int i = 0;i < points.size();i++) {
            if(i > 0) totalDistance += adapter.geo.distanceByMethod(points.get(i - 1).latitude,points.get(i - 1).longitude,points.get(i).latitude,points.get(i).longitude,2);
            cumulativeDistanceValues.add(totalDistance);

        }
        boolean inJapan = false;
        for (int i = 0;i<points.size();i++) {
            // The assignment inside the condition stores each test result. The loop stops at the
            // first point inside Japan, so `inJapan` ends true if any point is inside and false if
            // none is or the list is empty.
            if (inJapan = FileNames.isInJapan(points.get(i).latitude, points.get(i).longitude)) {
                break;
            }
        }
        sectionView.setLimitOverFlag(false);
        // The zoom level depends on total length and region. A result of 99 marks a route too long
        // for elevation tiles.
        int zoomlevel = FileNames.scaleBucket(totalDistance, inJapan);
        boolean limitOver = false;

        if(zoomlevel == 99) {
            // 距離が長すぎる場合は標高データを取得しない
            sectionView.setLimitOverFlag(true);
            menuBar.setProgressVisible(false);
            limitOver = true;
            // Zoom 8 is still used to compute tile coordinates for the samples, but no elevation
            // data is requested because `limitOver` is set.
            zoomlevel = 8;
        }

        // -1 marks that no point has been kept yet. Elapsed time adds only the gaps between
        // consecutive kept points, so a skipped point's own time never enters the sum.
        long lastTime = -1;
        long seconds = 0;
        for(int i = 0;i<points.size();i++) {

            FileNames.LatLon tile =  FileNames.latLonToTile(points.get(i).latitude, points.get(i).longitude, zoomlevel);

            double latitudeTileNum = tile.lat;
            double longitudeTileNum = tile.lon;
            // Points with a negative tile coordinate are skipped. As a result, pointData and
            // tilePoints can be shorter than points, and each entry carries its original index i
            // (IndexedPoint's last argument and sample.layer) rather than its list position.
            if(latitudeTileNum >= 0 && longitudeTileNum >= 0) {

                FileNames.QuadRecord point = new FileNames.QuadRecord(latitudeTileNum, longitudeTileNum, points.get(i).latitude, points.get(i).longitude,i);
                tilePoints.add(point);
                if(lastTime >= 0) {
                    seconds+= (points.get(i).time - lastTime);
                }
                FileNames.LongMixedRecord sample = new FileNames.LongMixedRecord(0, 0,0,0,0,0);
                // Integer division of the running total by 1000. Example: times 0, 1500 and 4000
                // give 0, 1 and 4.
                sample.second = seconds / 1000;
                sample.fourth = points.get(i).latitude; // 緯度
                sample.fifth = points.get(i).longitude; // 経度
                // Altitude is scaled by 100 and truncated to an int, so 123.456 becomes 12345.
                sample.third = (int) (points.get(i).altitude * 100);
                sample.sixth = i;
                // The distance is looked up by the original index i, so skipped points still count
                // in the distances of later samples.
                sample.first = cumulativeDistanceValues.get(i); // 進み距離
                pointData.add(sample);

                lastTime = points.get(i).time;

            }
        }

        // Converted to an array so the download and sampling calls, and the callback that captures
        // it, receive a fixed set of tiles.
        FileNames.QuadRecord[] tileArray = tilePoints.toArray(new FileNames.QuadRecord[tilePoints.size()]);
        int zoom = zoomlevel;
        // When `showLabels` is set or the route is too long, no elevation is downloaded. The graph
        // gets an empty profile and the progress indicator is hidden at once.
        if(appSettings.showLabels || limitOver) {
            sectionView.resetDownloadCounts();
            sectionView.setDownloading(false);
            sectionData.clear();
            sectionView.setupData(sectionData);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            sectionView.invalidate();
            menuBar.setProgressVisible(false);
        }
        else {
            sectionView.setDownloading(true);
            sectionView.resetDownloadCounts();

            // The graph counts started downloads through `actionBefore` and finished ones through
            // `actionAfter`, so it can show progress.
            final ValueProvider<Boolean> actionBefore = new ValueProvider<Boolean>() { public Boolean get() {
                sectionView.incrementDownloadTotal();
                return true;
            }};
            final ValueProvider<Boolean> actionAfter = new ValueProvider<Boolean>() { public Boolean get() {
                sectionView.incrementDownloadDone();
                return true;
            }};

            // The list is emptied before the request so that the graph never shows a profile from
            // an earlier route while the download runs.
            sectionData.clear();

            // Runs when the async loader finishes. It loads the section points for tileArray at zoom,
            // refills sectionData in place and redraws. The progress bar is hidden through the
            // main looper so that the menu bar is touched on the UI thread whichever thread runs
            // this callback.
            final ValueProvider<Boolean> actionStop = new ValueProvider<Boolean>() { public Boolean get() {
                FileNames.MixedRecord[] data = app.mapControl.demMap.sampleProfile(tileArray, zoom);
                sectionData.clear();
                for(int i = 0;i < data.length;i++) {
                    sectionData.add(data[i]);
                }
                sectionView.setDownloading(false);
                sectionView.setupData(sectionData);
                sectionView.resetLayout();
                sectionView.requestRedraw();
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public void run() {
                        menuBar.setProgressVisible(false);
                    }
                });
                return true;
            }};

            // The code below runs without waiting for `actionStop`. In the download case
            // `sectionData` is still empty here and is filled later in place.
            app.mapControl.demMap.fetchRoute(tileArray, zoom, actionBefore, actionAfter, actionStop);
        }
        // Switches the graph into track mode, with the profile hidden and play mode on, and
        // attaches `pointData` together with `points` so that each sample can be mapped back to
        // its list row.
        sectionView.setHideProfile(true);
        sectionView.setSuspended(viewScale != 1.0);
        sectionView.setPlayMode(true);
        sectionView.setSectionViewScale(viewScale);
        sectionView.setSectionViewStatus(viewStatus);
        sectionView.setupData(sectionData);
        sectionView.setTrackData(pointData, points, false);

        sectionView.resetLayout();
        sectionView.requestRedraw();
        sectionView.invalidate();

    }

    /**
     * `points` is not put in the bundle. `saveEditTrack` stores it, and onCreate reloads it with
     * `loadEditTrack`. The mask is saved as 1/0 integers because a Bundle can hold an Integer list
     * but not a Boolean list. `graphType` is not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("toggleSelect",selectMode);
        outState.putInt("replace_index",replaceIndex);
        outState.putBoolean("returnToRouteView",returnToRouteView);
        outState.putBoolean("recorded",recorded);
        outState.putInt("viewStatus",viewStatus);
        outState.putDouble("viewScale",viewScale);
        outState.putBoolean("changePoint",adapter.flagUnused);
        ArrayList<Integer> selected = new ArrayList<Integer>();
        for(int i=0;i<adapter.checked.size();i++) {
            selected.add((adapter.checked.get(i)) == true ? 1 : 0);
        }
        outState.putIntegerArrayList("selected",selected);
        adapter.onSelectionChanged();
        app.routeStore.saveEditTrack(points);

    }

    /**
     * Clears the shared photo view registration only when it still points at this activity's view,
     * so a view registered by another instance stays in place.
     */
    @Override
    protected void onDestroy() {
        if (app != null && app.mapControl != null && app.mapControl.photoPlayView == photoPlayView) {
            app.mapControl.photoPlayView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        app = (SuperDemApplication) getApplication();
        // The edit track must be loaded before the adapter is built and before any distance or
        // graph computation, because all of them read `points`.
        app.routeStore.loadEditTrack(points);

        boolean changePoint = false;
        Intent intent = null;
        // A recreation restores its values from the bundle. A fresh start reads the intent, and
        // `changePoint` can come only from the intent in that case.
        if(savedInstanceState != null) {
            selectMode = savedInstanceState.getInt("toggleSelect");
            replaceIndex = savedInstanceState.getInt("replace_index");
            returnToRouteView = savedInstanceState.getBoolean("returnToRouteView");
            recorded = savedInstanceState.getBoolean("recorded");
            viewStatus = savedInstanceState.getInt("viewStatus");
            viewScale = savedInstanceState.getDouble("viewScale");
        }
        else {
            intent = getIntent();
            recorded = intent.getBooleanExtra("recorded",false);
            replaceIndex = intent.getIntExtra("replace_index", -1);
            changePoint = intent.getBooleanExtra("changePoint",false);
            returnToRouteView = intent.getBooleanExtra("returnToRouteView",false);
        }

        setContentView(R.layout.activity_routepoint);

        handler = new Handler();
        app = (SuperDemApplication) getApplication();
        menuBar = (MenuBar) findViewById(R.id.menubarPoint);
        // ここではタイトルは非表示
        menuBar.setTitle("");
         // The listeners below capture this alias to reach the activity as their `Activity` or
         // `Context`.
         RoutePointViewActivity host = this;

        // Top bar buttons 0 to 3 are leave (with the save prompt), zoom in, zoom out and graph
        // type.
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int groupIndex, int itemIndex) {
                if (itemIndex == 0) {
                    confirmExit();
                } else if (itemIndex == 1) {
                    zoomIn();
                } else if (itemIndex == 2) {
                    zoomOut();
                } else if (itemIndex == 3) { // 表示タイプ
                    showGraphTypeMenu(host);
                }
            }
        });
        menuBottomBar = (MenuBottomBar) findViewById(R.id.menubottombarPoint);
        menuBottomBar.setSectionColor(false);
        TextView item0 = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        item0.setVisibility(View.VISIBLE);
        // The first bottom button shows the label for the restored `selectMode`, so it stays
        // consistent after a rotation.
        item0.setText(selectMode == 1 ? "全解除" : selectMode == 2 ? "２点間" : "全選択");

        TextView item1 = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem1);
        item1.setVisibility(View.VISIBLE);
        item1.setText("選択メニュー");
        TextView item2 = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem2);
        item2.setText((""));

        // Bottom bar item 0 toggles the selection and item 1 opens the bulk operations sheet.
        RangeChangeListener listener = new RangeChangeListener() {
            @Override
            public void onBarItemClick(int groupIndex, int itemIndex) {
                if (itemIndex == 0) {
                    toggleSelectAll();
                } else if(itemIndex == 1) {
                    showRouteOperations();
                }
            }
        };

        menuBottomBar.setListener(listener);
        menuBottomBar.setMenuInfoText("長押しでメニュー表示");

        pointListView = (ListView) findViewById(R.id.pointviewList);
        pointListView.setFastScrollEnabled(true);
        pointListView.setFastScrollAlwaysVisible(true);
        // The second argument tells the adapter whether the activity is being restored.
        adapter = new RoutePointAdapter(this,(savedInstanceState != null));

        // A tap moves the graph marker to the row and highlights it. A long press opens the
        // single-point menu.
        pointListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sectionView.selectMarker(position);
                adapter.highlightedPosition = position;
                adapter.notifyDataSetChanged();
            }
        });
        pointListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("debug","long");
                showPointMenu(position);
                return true;
            }
        });

        // The adapter reads rows from the same list object as this class, and `selectedUnused`
        // gets the route index.
        adapter.routePoints = points;
        adapter.selectedUnused = replaceIndex;
        adapter.enabledUnused = recorded;
        adapter.flagUnused = changePoint;
        // On restore, the mask is rebuilt from the saved 1/0 list. If that list is missing,
        // `checked` stays empty until something calls `resetChecks`.
        if(savedInstanceState != null) {
            adapter.flagUnused = savedInstanceState.getBoolean("changePoint");
            adapter.checked.clear();
            ArrayList<Integer> sel = new ArrayList<Integer>();
            ArrayList<Integer> selected = savedInstanceState.getIntegerArrayList("selected");
            if(selected != null) {
                for (int i = 0; i < selected.size(); i++) {
                    adapter.checked.add(selected.get(i) == 1 ? true : false);
                }
            }
        }
        else {
            adapter.resetChecks();
        }
        pointListView.setAdapter(adapter);

        scrollView = (HorizontalScrollView) findViewById(R.id.pointscrollview);
        sectionView = (SectionView) findViewById(R.id.pointview);
        // The graph gets this screen's top and bottom bars, the route store for analysis and the
        // playback helper. It has no bottom view, map track or photo view here.
        sectionView.menuBar = menuBar;
        sectionView.bottomBar = menuBottomBar;
        sectionView.bottomView = null;
        sectionView.mapTrack = null;
        sectionView.photoView = null;
        sectionView.trackAnalyzer = app.routeStore;
        sectionView.playbackHelper = app.hotTrackController;
        // Only four callbacks do anything. Pinch scaling goes to `applyScale`, marker selection to
        // `selectPosition`, and reset opens the graph type menu. `setRunning(false)` stops the
        // parent from intercepting touches, and `setRunning(true)` lets it intercept them again.
        sectionView.setListener(new MapControlCallbacks() {
            @Override
            public void setViewport(double latitude, double longitude, int scale2, int azimuth, boolean closeMode) {

            }

            @Override
            public void setVisible(boolean flag) {

            }

            @Override
            public void setCenter(double scaleFactor, double scale) {
                applyScale(scaleFactor, scale);
            }

            @Override
            public void setSelection(int position,boolean scroll) {
                selectPosition(position,scroll);
            }

            @Override
            public void clearSelection() {

            }

            @Override
            public void setRunning(boolean running) {
                sectionView.getParent().requestDisallowInterceptTouchEvent(!running);
            }

            @Override
            public void setTime(long secs) {

            }

            @Override
            public void setZoomRange(int start, int end) {

            }

            @Override
            public void start() {

            }

            @Override
            public void reset() {
                showGraphTypeMenu(host);
            }
        });

        // The graph starts empty and hidden; `loadSection` fills it further down.
        sectionView.clearData();
        sectionView.setHideProfile(true);
        sectionView.setSuspended(viewScale != 1.0);
        adapter.computeCumulativeDistances();
        if(savedInstanceState == null) adapter.resetChecks();

        // The photo viewer and its buttons are wired up and registered with the map control so
        // that photo display elsewhere uses this screen's viewer.
        photoPlayView = (PhotoPlayView) findViewById(R.id.photoplayview);
        app.mapControl.photoPlayView = photoPlayView;
        photoPlayView.infoButton = (ImageButton) findViewById(R.id.photoplayviewButton);
        photoPlayView.prevButton = (ImageButton) findViewById(R.id.photoplayviewPrev);
        photoPlayView.nextButton = (ImageButton) findViewById(R.id.photoplayviewNext);
        photoPlayView.closeButton = (ImageButton) findViewById(R.id.photoplayviewClose);
        photoPlayView.compassView = (ImageView) findViewById(R.id.photoplayviewDirection);
        photoPlayView.setListener(new SizeCallback() {
            @Override
            public void onPhotoStep(int step, int style) {
                // Style 3 is the style `onPhotoAdded` sets. A step the dialog rejects shows a
                // short toast telling the user there are no more photos.
                if(style == 3) {
                    if(photoFragment != null && photoFragment.isValidCompletion(step) == false) {
                        Toast.makeText(host,"これ以上写真はありません", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onInfoClick(int style) {
                Uri uri = null;
                if(style == 3) {
                    if(photoFragment != null) uri = photoFragment.getPhotoList();
                }
                // Shares the photo as a JPEG through a chooser, granting read access to the URI.
                // The chooser opens only if some activity resolves the send intent; otherwise
                // nothing happens.
                if(uri != null) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri); // 1枚
                    Intent intent = Intent.createChooser(sendIntent,"外部への出力");
                    if(sendIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }

                }
                if(style == 3) {
                    photoPlayView.hideAndNotify();
                }
            }

        });

        // Runs after the adapter has computed distances and the graph is wired, because
        // `loadSection` uses both.
        loadSection();
        // On a fresh start, an optional "selectedIndex" extra highlights that row and puts the
        // graph marker on the matching point.
        if(savedInstanceState == null) {
            if (intent != null) {
                int index = intent.getIntExtra("selectedIndex",-1);
                if(index != -1) {
                    scrollToItem(index);
                    adapter.highlightedPosition = index;
                    pointListView.setSelection(index);
                    sectionView.selectMarker(index);
                }
            }
        }

        if(menuBar != null) {
            // Same deferred one-shot resize as in `onConfigurationChanged`, so the first real
            // layout size is stored and the graph fits it.
            menuBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    updateLayoutSize();
                    sectionView.resetLayout();
                    refreshView();
                    menuBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

    }

    /**
     * Stores the root layout's current size in application-wide fields. Before the first layout
     * pass the sizes are 0, which is why this runs from a global layout listener.
     */
    void updateLayoutSize() {
        SuperDemApplication app = (SuperDemApplication) getApplication();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.routepointlayout);
        app.screenWidth = layout.getWidth();
        app.screenHeight = layout.getHeight();
    }


    /**
     * Runs the save prompt first, then returns the point's coordinates with "changepos" and the
     * route index, and closes the screen.
     */
    void returnChangedPosition(double latitude,double longitude) {
        confirmSaveThen(new ValueProvider<Boolean>() {
            public Boolean get() {
                // 座標を返す
                Intent intent = new Intent();
                intent.putExtra("changepos", true);
                intent.putExtra("lat", latitude);
                intent.putExtra("lon", longitude);
                intent.putExtra("index",replaceIndex);
                intent.putExtra("returnToRouteView",returnToRouteView);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        });
    }

    /**
     * The edit track is stored before returning, so the caller gets back a list that includes
     * unsaved edits without the save prompt. The parameter `replaceIndex` shadows the field.
     */
    void returnEditedPoint(int returnType,int replaceIndex,int index,int direction) {
        app.routeStore.saveEditTrack(points);
        // 編集するポイントを返す
        Intent intent = new Intent();
        intent.putExtra("editmiddlepoint", true);
        intent.putExtra("returnType", returnType);
        intent.putExtra("index",replaceIndex);
        intent.putExtra("point", index);
        intent.putExtra("direction", direction);
        intent.putExtra("returnToRouteView",returnToRouteView);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sets the result only; the caller decides when to finish.
     */
    void setIndexResult() {
        Intent intent = new Intent();
        intent.putExtra("index", replaceIndex);
        intent.putExtra("returnToRouteView",returnToRouteView);
        setResult(RESULT_OK, intent);
    }

    void confirmExit() {
        confirmSaveThen(new ValueProvider<Boolean>() { public Boolean get() {
            setIndexResult();
            finish();
            return true;
        }});
    }
    /**
     * If `flagUnused` is set, the user chooses between writing `points` over the route at
     * `replaceIndex` and discarding the edits. The continuation runs in both cases. Without
     * pending edits it runs immediately.
     */
    void confirmSaveThen(ValueProvider<Boolean> actionOnCompletion) {

        if(adapter.flagUnused == true) {
            new android.app.AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("編集結果の保存")
                    .setMessage("編集した結果を保存してよろしいですか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            app.routeStore.replaceTrackPoints(points, replaceIndex);
                            actionOnCompletion.get();
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            actionOnCompletion.get();
                        }
                    })
                    .show();

        }
        else {
            actionOnCompletion.get();
        }

    }

    void showPointMenu(final int point) {
        // The mask marks only the long-pressed row and is built when the menu opens. The split and
        // delete actions pass it to the store.
        final ArrayList<Boolean> items = new ArrayList<Boolean>();
        for(int i = 0 ; i < points.size();i++) {
            items.add(i == point);
        }
        ChoiceDialog actionSheet = new ChoiceDialog(this,"ルートポイントの操作");

            ValueProvider<Boolean> actionProperties = new ValueProvider<Boolean>() { public Boolean get() {
                final FragmentManager manager = getFragmentManager();
                final RoutePointPropertyDialog dialog = new RoutePointPropertyDialog();
                dialog.coordinateFormat = app.settings.renderMode;
                // The dialog receives a copy of the point. `replaceIndex` -1 with `replacePoint`
                // set means that one point is edited, and the change comes back through a
                // callback.
                dialog.point = app.routeStore.copyPoint(points.get(point));
                dialog.replaceIndex = -1;
                dialog.replacePoint = point;
                dialog.completionType = 2;
                dialog.show(manager, "G");
                return true;
            }};
        ValueProvider<Boolean> actionJump = new ValueProvider<Boolean>() { public Boolean get() {
                // The route is loaded and made visible on the map before the screen returns the
                // point's coordinates.
                app.routeStore.ensureLoaded(replaceIndex);
                app.routeStore.setTrackVisible(replaceIndex,true);
                app.mapControl.redrawRouteOverlay();
                returnChangedPosition(points.get(point).latitude,points.get(point).longitude);
                return true;
            }};

        final RoutePointViewActivity host = this;
        ValueProvider<Boolean> actionLockTarget = new ValueProvider<Boolean>() { public Boolean get() {
            if(replaceIndex >= 0 && replaceIndex < app.routeStore.tracks.size()) {
                // A false result means the target cannot be added. The alert names 10 as the
                // maximum number of target locks.
                if (app.mapControl.addTargetAndRefresh(replaceIndex,point) == false) {
                    String message;
                    message = "目標ロックは" + String.format(Locale.US,"%d",10) + "個までです\n不要なロックを外してから行ってください";
                    new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                            .setTitle("目標ロック")
                            .setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                }
            }
            return true;
        }};

        ValueProvider<Boolean> actionUnlockTarget = new ValueProvider<Boolean>() { public Boolean get() {
            if(replaceIndex >= 0 && replaceIndex < app.routeStore.tracks.size()) {
                app.mapControl.removeTargetAndRefresh(replaceIndex,point);
            }
            return true;
        }};

        // Each insert or move request returns to the caller with return type 3. The direction is 1
        // for insert-before, 0 for insert-after and 2 for moving the point.
        ValueProvider<Boolean> actionInsertPoint1 = new ValueProvider<Boolean>() { public Boolean get() { returnEditedPoint(3,replaceIndex,point,1); return true; }};
        ValueProvider<Boolean> actionInsertPoint2 = new ValueProvider<Boolean>() { public Boolean get() { returnEditedPoint(3,replaceIndex,point,0); return true; }};
        ValueProvider<Boolean> actionBackPoint = new ValueProvider<Boolean>() { public Boolean get() { returnEditedPoint(3,replaceIndex,point,2); return true; }};
        ValueProvider<Boolean> actionChangeRoute = new ValueProvider<Boolean>() { public Boolean get() {
                // A single cut point always yields two routes, so the count is fixed at 2.
                String message = String.format(Locale.US,"%d",2)+"個のルートに分割しますか？\n" +
                        "もとのルートは残したまま新しく分割したルートを作成します。";
                new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                        .setTitle("ルートの分割")
                        .setMessage(message)
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                app.routeStore.splitTrack(points, replaceIndex, items);
                                app.routeStore.setTrackVisible(replaceIndex, false);
                                new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                                        .setTitle("分割完了")
                                        .setMessage("ルートを分割しました。\n[ルート一覧]で確認してください。")
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        })
                        .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
                return true;
            }};
        ValueProvider<Boolean> actionConvert = new ValueProvider<Boolean>() { public Boolean get() {
            new android.app.AlertDialog.Builder(host, R.style.StandardAlertDialog)
                    .setTitle("変換")
                    .setMessage("選択してください")
                    .setPositiveButton("ポイントへ変換する", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // photoFragment is kept in a field so that the photo play callbacks
                            // can reach the dialog. onWaypointSaved clears it again.
                            Waypoint prop = app.routeStore.pointToWaypoint(replaceIndex, point);
                            prop.name = "ルートから変換";
                            FragmentManager manager = getFragmentManager();
                            RoutePointViewActivity.this.photoFragment = new WaypointPropertyDialog();
                            RoutePointViewActivity.this.photoFragment.positionType = settings.renderMode;
                            RoutePointViewActivity.this.photoFragment.prop = prop;
                            RoutePointViewActivity.this.photoFragment.loadDefaultFolder(RoutePointViewActivity.this);
                            RoutePointViewActivity.this.photoFragment.hasOriginalName = true;
                            RoutePointViewActivity.this.photoFragment.replaceIndex = -1;
                            RoutePointViewActivity.this.photoFragment.completionType = 0;
                            RoutePointViewActivity.this.photoFragment.loadDefaultIcon();
                            RoutePointViewActivity.this.photoFragment.show(manager, "G");
                            // The map refreshes its icons while the waypoint dialog is still open.
                            app.mapControl.updateIconPlacement();
                            app.mapControl.redraw();
                        }
                    })
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
            return true;
        }};
        ValueProvider<Boolean> actionInfo = new ValueProvider<Boolean>() { public Boolean get() {
            String items[] = { "このポイントまで", "このポイントから後", "キャンセル" };
            new AlertDialog.Builder(host, R.style.StandardAlertDialog)
                    .setTitle("表示する範囲を指定してください")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: //このポイントまで
                                    // For row 0, "up to this point" gives the range 0..0, which
                                    // `showRangeInfo` rejects. The same happens with "from here"
                                    // on the last row.
                                    showRangeInfo(0,point);
                                    break;

                                case 1: //このポイントから後
                                    showRangeInfo(point,points.size() - 1);
                                    break;
                                case 2: //キャンセル
                                    return;
                            }
                        }
                    })
                    .show();
            return true;
        }};
        ValueProvider<Boolean> actionDelete = new ValueProvider<Boolean>() { public Boolean get() {
            String labels[] = { "このポイントのみ", "このポイントよりも前",
                    "このポイントよりも後", "キャンセル" };
            new AlertDialog.Builder(host, R.style.StandardAlertDialog)
                    .setTitle("ルートポイントの削除範囲を指定してください")
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: //このポイントのみ
                                    app.routeStore.deleteSelectedPoints(points,items);
                                    break;
                                case 1: //このポイントよりも前
                                    app.routeStore.trimTrackPoints(points, items, true);
                                    break;
                                case 2: //このポイントよりも後
                                    app.routeStore.trimTrackPoints(points, items, false);
                                    break;
                                default: //キャンセル
                                    return;
                            }
                            // After any deletion choice, the route is marked unsaved and the
                            // distances, graph and mask are rebuilt to fit the shortened list.
                            notifyListChanged();
                            adapter.flagUnused = true;
                            adapter.computeCumulativeDistances();
                            loadSection();
                            adapter.resetChecks();

                            app.mapControl.redrawRouteOverlay();
                        }
                    })
                    .show();
            return true;
        }};
        actionSheet.addItem("プロパティ", actionProperties);
        actionSheet.addItem("ジャンプ", actionJump);
        // The sheet shows either the lock or the unlock entry, depending on whether this point is
        // already a target.
        if(app.mapControl.hasTarget(replaceIndex,point)) {
            actionSheet.addItem("目標ロックを解除",actionUnlockTarget);
        }
        else {
            actionSheet.addItem("目標ロック",actionLockTarget);
        }
        actionSheet.addItem("この前にポイント追加",actionInsertPoint1);
        actionSheet.addItem("この後にポイント追加",actionInsertPoint2);
        actionSheet.addItem("位置変更",actionBackPoint);
        actionSheet.addItem("分割",actionChangeRoute);
        actionSheet.addItem("変換　＞",actionConvert);
        actionSheet.addItem("情報表示",actionInfo);
        actionSheet.addItem("削除",actionDelete);


        actionSheet.show();
    }

    /**
     * `owner` is the timer that was current when the task was built. Cancelling it on the first
     * run turns the 500 ms repeating schedule into a single delayed refresh.
     */
    class RefreshTask extends TimerTask {

        private final java.util.Timer owner = timer;

        @Override
        public void run() {
            if (owner != null) {
                owner.cancel();
            }

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });

        }
    }

    /**
     * While a photo is shown, the waypoint dialog is hidden. Dismissing the photo (`actionUp`)
     * clears the bitmap and shows the dialog again.
     */
    @Override
    public void onPhotoAdded(final WaypointPropertyDialog fragment, Bitmap bitmap, Date originalTime, int style, double heading, int direction) {

        photoPlayView.setStyle(3);
        if(fragment != null) fragment.hideDialog();

        ValueProvider<Boolean> actionUp = new ValueProvider<Boolean>() { public Boolean get() {
            photoPlayView.clearBitmap();
            if(fragment != null) fragment.showDialog();
            return true;
        }};
        photoPlayView.showPhoto(bitmap,originalTime, style, heading, direction, true,actionUp);

    }

}
