/*
 * Shows one stored track, loaded from routeStore's edit copy into trackPoints, as a checkable list
 * (TrackSegAdapter) above an altitude or speed profile drawn by SectionView inside a horizontal
 * scroll view. Long-pressing a row opens a menu for that point, and the bottom bar toggles
 * selection or opens a menu for all checked points. Both menus route edits through app.routeStore
 * and then rebuild distances, profile and checks from the same shared trackPoints list.
 * populateSection builds the profile data and may fetch elevation sections asynchronously through
 * demMap. Leaving goes through confirmSave, which offers to store the edits when
 * segmentAdapter.checkable is set.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The WaypointEditListener callbacks here serve only the photo viewer: onPhotoAdded shows a photo,
 * onWaypointSaved drops photoDialog, and onRequestPhotoPermission does nothing.
 */
public class TrackSegViewActivity extends AppCompatActivity implements WaypointEditListener {

    private ListView listView = null;
    /**
     * Shared with the dialog listeners in the other classes. The menus read its checked list as
     * one flag per point, highlightIndex marks the current row, and checkable doubles as the
     * "track was edited" flag that confirmSave reads.
     */
    TrackSegAdapter segmentAdapter = null;

    SettingsStore settings = SettingsStore.getInstance();
    SuperDemApplication app = null;

    /**
     * The new scale is the product of both arguments, clamped to 1..10. The horizontal scroll
     * offset is multiplied by the ratio of the new scale to the old one, so the same part of the
     * profile stays at the left edge. Example: with an offset of 200 at scale 2 and a product of
     * 3, the new offset is 200*3/2 = 300; the vertical offset is kept.
     */
    public void applyZoom(double newScale, double oldScale) {
        newScale = newScale * oldScale;
        if (newScale < 1.0) {
            newScale = 1.0;
        }
        if (newScale > 10.0) {
            newScale = 10.0;
        }
        int t = scrollView.getScrollX();
        int y = scrollView.getScrollY();
        t = (int) (t * newScale / viewScale);
        viewScale = newScale;
        // Any scale other than 1 puts the section view into its suspended state, the same rule
        // that populateSection and the zoom buttons apply.
        sectionView.setSuspended(viewScale != 1.0);
        sectionView.setSectionViewScale(viewScale);
        sectionView.resetLayout();
        scrollView.scrollTo(t, y);
        refreshSectionView();
    }

    /**
     * Stores trackPoints as the edit copy and finishes without going through the save prompt of
     * confirmSave. In showTrackPointMenu, type is always 1, and direction is 1 for adding before,
     * 0 for adding after and 2 for moving the point.
     */
    void returnEditResult(int type, int index, int point, int direction) {
        app.routeStore.saveEditTrack(trackPoints);
        Intent intent = new Intent();
        intent.putExtra("editmiddlepoint", true);
        intent.putExtra("returnType", type);
        intent.putExtra("index", index);
        intent.putExtra("point", point);
        intent.putExtra("direction", direction);
        intent.putExtra("returnToTrackView", returnToTrackView);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPhotoPermission() {
    }

    private MenuBar menuBar = null;
    private MenuBottomBar bottomBar = null;
    private Handler handler = null;

    /**
     * Rebuilds everything derived from trackPoints after an edit, in this order: adapter
     * distances, the profile via populateSection, the adapter's checks and section index, and
     * finally a list redraw. The delete actions call it after setting checkable, so later exits
     * offer to save.
     */
    void reloadTrackData() {
        segmentAdapter.computeCumulativeDistances();
        populateSection();
        segmentAdapter.clearChecks();
        segmentAdapter.buildSectionIndex();
        notifySelectionChanged();
    }

    void notifySelectionChanged() {
        segmentAdapter.notifyDataSetChanged();
    }

    /**
     * Toggle transitions: from 0 a press checks every point and moves to 1, and from 1 a press
     * clears all and moves to 0. State 2 is set by updateToggleLabel when exactly two points are
     * checked; a press then fills the range between them and moves to 1.
     */
    private int toggleState = 0; //0:全選択状態 1:全解除状態 2:2点間のみ選択状態

    void toggleSelectAll() {

        TextView toggle = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);
        toggle.setVisibility(View.VISIBLE);
        // With two endpoints checked, the press fills the range instead of toggling, and the next
        // press clears everything.
        if (toggleState == 2) {
            segmentAdapter.fillCheckRange();
            notifySelectionChanged();
            toggleState = 1;
            toggle.setText("全解除");
        } else {
            if (toggleState == 0) {
                toggle.setText("全解除");
            } else {
                toggle.setText("全選択");
            }
            // Checks every entry when coming from state 0 and unchecks every entry from state 1; 1
            // - toggleState then swaps 0 and 1.
            for (int i = 0; i < segmentAdapter.checked.size(); i++) {
                segmentAdapter.checked.set(i, (toggleState == 0));
            }
            toggleState = 1 - toggleState;
            notifySelectionChanged();
        }
    }

    /**
     * Keeps toggleState in step with the check count. Exactly two checks switch to range mode, and
     * any other count leaves range mode for state 0. Example: after selectRangeAction fills points
     * 3 to 7, five points are checked, so state 2 drops back to 0; for adjacent points 3 and 4 the
     * count stays 2.
     */
    void updateToggleLabel() {
        TextView toggle = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);
        if (segmentAdapter.countChecked() == 2) {
            toggleState = 2;
            toggle.setText("２点間");
        } else if (toggleState == 2) {
            toggleState = 0;
            toggle.setText("全選択");
        }
    }

    /**
     * Opens the long-press menu for one row. The split and delete entries get a fresh mask with
     * only index set, so they act on this point alone and ignore the adapter's checks. The add and
     * move entries leave the screen through returnEditResult, and the jump entry leaves through
     * returnChangedPosition.
     */
    void showTrackPointMenu(final int index) {
        final ArrayList checked = new ArrayList<>();
        for (int i = 0; i < trackPoints.size(); i++) {
            checked.add(i == index ? true : false);
        }
        ChoiceDialog dialog = new ChoiceDialog(this, "トラックポイントの操作");
        ValueProvider jumpAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // The track is loaded, shown and selected on the map before returnChangedPosition,
                // which may ask to save and then finishes with this point's coordinates.
                app.routeStore.ensureLoaded(replaceIndex);
                app.routeStore.setTrackVisible(replaceIndex, true);
                app.mapControl.selectRouteIndex(replaceIndex);
                returnChangedPosition(trackPoints.get(index).latitude, trackPoints.get(index).longitude);
                return true;
            }
        };

        ValueProvider addBeforeAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                returnEditResult(1, replaceIndex, index, 1);
                return true;
            }
        };

        ValueProvider addAfterAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                returnEditResult(1, replaceIndex, index, 0);
                return true;
            }
        };

        ValueProvider moveAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                returnEditResult(1, replaceIndex, index, 2);
                return true;
            }
        };

        // Uses the one-hot mask, so the split happens at this point only, whatever else is checked
        // in the list.
        ValueProvider splitAction = new SplitAtPointAction(this, this, checked)
        ;

        ValueProvider convertAction = new ConvertToPointAction(this, this, index);

        ValueProvider infoAction = new ShowRangeAction(this, this, index);

        ValueProvider deleteAction = new TrackSegDeletePointAction(this, this, checked);

        dialog.addItem("ジャンプ", jumpAction);
        dialog.addItem("この前にポイント追加", addBeforeAction);
        dialog.addItem("この後にポイント追加", addAfterAction);
        dialog.addItem("位置変更", moveAction);
        dialog.addItem("分割", splitAction);
        dialog.addItem("変換　＞", convertAction);
        dialog.addItem("情報表示", infoAction);
        dialog.addItem("削除", deleteAction);
        dialog.show();
    }

    /**
     * Shows statistics for the range from start to end only when both lie inside the track and
     * start is before end; any other range is ignored without a message. computeSegmentStats fills
     * the TrackStats seeded here, and each of its fields is copied to the dialog.
     */
    void showRangeInfo(int start, int end) {
        TrackStats stat = new TrackStats(0, 0d, 99999d, 0d,
            0d, 0d, 0d, 0d, 0d,
            0d, 0d, 0d, 99999d, 0d, 0d);
        // Example: start 0 and end 0 fail start + 1 <= end, so nothing appears.
        if (start >= 0 && start < trackPoints.size() && end >= 0 && end < trackPoints.size() && start + 1 <= end) {
            stat = app.routeStore.computeSegmentStats(trackPoints, start, end, stat);
            FragmentManager manager = getFragmentManager();
            TrackInfoDialog dialog = new TrackInfoDialog();
            dialog.routeMode = false;
            dialog.altitude = stat.altitude;
            dialog.maxAltitude = stat.maxAltitude;
            dialog.minAltitude = stat.minAltitude;
            dialog.distance = stat.distance;
            dialog.accumulatedDistance = stat.accumulatedDistance;
            dialog.duration = stat.duration;
            dialog.surfaceDistance = stat.surfaceDistance;
            dialog.accumulatedAscent = stat.accumulatedAscent;
            dialog.accumulatedDescent = stat.accumulatedDescent;
            dialog.averagePace = stat.averagePace;
            dialog.averageSpeed = stat.averageSpeed;
            dialog.maxSpeed = stat.maxSpeed;
            dialog.climbSpeedPlus = stat.climbSpeedPlus;
            dialog.climbSpeedMinus = stat.climbSpeedMinus;
            dialog.title = "選択範囲の情報";
            dialog.show(manager, "G");
        }
    }

    /**
     * With no checks, it only tells the user so; otherwise it offers five actions on the adapter's
     * checked list. Each action counts the checks again when chosen, and some do so only when
     * their confirmation is pressed.
     */
    void showSelectedTrackMenu() {
        SettingsStore.getInstance();
        if (segmentAdapter.countChecked() == 0) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("トラックポイント")
                .setMessage("１つも選択されていません。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        } else {
            ChoiceDialog dialog = new ChoiceDialog(this, "選択トラックの操作");

            final Activity self = this;

            // Needs exactly two checked points as range ends. fillCheckRange checks the points
            // between them and updateToggleLabel adjusts the bottom toggle; any other count shows
            // instructions and changes nothing.
            ValueProvider selectRangeAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    if (segmentAdapter.countChecked() == 2) {
                        segmentAdapter.fillCheckRange();
                        notifySelectionChanged();
                        updateToggleLabel();
                        return true;
                    }
                    new AlertDialog.Builder(self, R.style.StandardAlertDialog)
                        .setTitle("２点間を選択")
                        .setMessage("範囲の最初と最後の２点のみを選択してから、やり直してください。")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    return true;

                }
            };


            // The message predicts count + 1 tracks, one more than the number of checked split
            // points; for example, 2 checks give 3. The adapter's checked list goes to splitTrack
            // unchanged, and the original track is hidden afterwards. With no checks, the action
            // shows nothing.
            ValueProvider splitAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    int count = segmentAdapter.countChecked();
                    if (count > 0) {
                        String status = String.format(Locale.US, "%d", count + 1);
                        new AlertDialog.Builder(self, R.style.StandardAlertDialog)
                            .setTitle("トラックの分割")
                            .setMessage(status + "個のトラックに分割しますか？" + "\n" + "もとのトラックは残したまま新しく分割したトラックを作成します。")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    app.routeStore.splitTrack(trackPoints, replaceIndex, segmentAdapter.checked);
                                    app.routeStore.setTrackVisible(replaceIndex, false);
                                    new AlertDialog.Builder(self, R.style.StandardAlertDialog)
                                        .setTitle("分割完了")
                                        .setMessage("トラックを分割しました。" + "\n" + "[トラック一覧]で確認してください。")
                                        .setPositiveButton("OK", null).show();
                                }
                            }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    }
                    return true;
                }
            };


            // After confirmation, two or more checks pass the checked list itself to copySegments.
            // With a single check, the user picks a side of that point, and a mask is built from
            // the first checked index.
            ValueProvider copyRangeAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    new AlertDialog.Builder(self, R.style.StandardAlertDialog)
                        .setTitle("部分コピー")
                        .setMessage("選択した部分をコピーしますか？" + "\n" + "新しくトラックを作成します。")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int count = segmentAdapter.countChecked();
                                if (count > 1) {
                                    copySegments(segmentAdapter.checked);
                                } else {
                                    final String[] ls = {"このポイントまで", "このポイントから後", "キャンセル"};
                                    new AlertDialog.Builder(self, R.style.StandardAlertDialog)
                                        .setTitle("コピーする範囲を指定してください")
                                        .setItems(ls, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case 0:
                                                        // Mask for "up to this point": every entry is true
                                                        // until and including the first checked index,
                                                        // because the value is added before the flag flips.
                                                        // Example: five points with index 2 checked give
                                                        // [T,T,T,F,F].
                                                        ArrayList list = new ArrayList();
                                                        boolean upTo = true;
                                                        for (int i = 0; i < segmentAdapter.checked.size(); i++) {
                                                            list.add((Boolean) upTo);
                                                            if (segmentAdapter.checked.get(i))
                                                                upTo = false;
                                                        }
                                                        copySegments(list);
                                                        break;
                                                    case 1:
                                                        // Mask for "after this point": the flag turns true
                                                        // only after the first checked index has been added,
                                                        // so that point itself is left out. Example: five
                                                        // points with index 2 checked give [F,F,F,T,T].
                                                        list = new ArrayList();
                                                        boolean before = false;
                                                        for (int j = 0; j < segmentAdapter.checked.size(); j++) {
                                                            list.add((Boolean) before);
                                                            if (segmentAdapter.checked.get(j))
                                                                before = true;
                                                        }
                                                        copySegments(list);
                                                        break;
                                                }
                                            }
                                        }).show();
                                }
                            }
                        }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    return true;
                }
            };


            // With several checks, it looks for the first unbroken run of checked points and shows
            // its statistics, warning first when more runs follow. With one check, the user picks
            // a range up to or from the first checked point.
            ValueProvider infoAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    AlertDialog.Builder builder = null;
                    int count = segmentAdapter.countChecked();
                    if (count > 1) {
                        int first = -1;
                        int end = -1;
                        boolean gap = false, mul = false;
                        // Trace for checks [F,T,T,F,T]: first = 1 and end = 2, index 3 sets gap,
                        // and index 4 sets mul, so only points 1 to 2 are used after the warning.
                        // Unchecked points before the first run do not set gap.
                        for (int i = 0; i < segmentAdapter.checked.size(); i++) {
                            if (segmentAdapter.checked.get(i)) {
                                if (gap) {
                                    mul = true;
                                } else {
                                    if (first == -1) first = i;
                                    end = i;
                                }
                            } else {
                                if (first != -1 && end != -1) {
                                    gap = true;
                                }
                            }
                        }
                        // Final copies are needed because the warning's OK listener reads them
                        // only when it is pressed.
                        final int rangeStart = first;
                        final int rangeEnd = end;
                        if (mul == false) {
                            showRangeInfo(first, end);
                        } else {
                            builder = new AlertDialog.Builder(self, R.style.StandardAlertDialog)
                                .setTitle("情報表示")
                                .setMessage("選択範囲が複数に分かれています。" + "\n" + "最初の範囲のみを計算します。")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showRangeInfo(rangeStart, rangeEnd);
                                    }
                                });
                            builder.show();
                        }
                    } else {
                        final String[] ls = {"このポイントまで", "このポイントから後", "キャンセル"};
                        builder = new AlertDialog.Builder(self, R.style.StandardAlertDialog)
                            .setTitle("表示する範囲を指定してください")
                            .setItems(ls, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Uses the first checked point as the end. If that is
                                            // point 0, showRangeInfo gets 0..0 and shows nothing.
                                            for (int i = 0; i < segmentAdapter.checked.size(); i++) {
                                                if (segmentAdapter.checked.get(i)) {
                                                    showRangeInfo(0, i);
                                                    break;
                                                }
                                            }
                                            break;
                                        case 1:
                                            for (int j = 0; j < segmentAdapter.checked.size(); j++) {
                                                if (segmentAdapter.checked.get(j)) {
                                                    showRangeInfo(j, trackPoints.size() - 1);
                                                    break;
                                                }
                                            }
                                            break;
                                    }
                                }
                            });
                        builder.show();
                    }
                    return true;
                }
            };

            // Two or more checks are deleted after a yes/no prompt that shows the count. With one
            // check, the user picks this point only, the points before it, or the points after it;
            // the "before" choice passes true to trimTrackPoints and the "after" choice passes
            // false.
            ValueProvider deleteAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    AlertDialog.Builder builder = null;
                    int count = segmentAdapter.countChecked();
                    if (count > 1) {
                        String status = String.format(Locale.US, "%d", count);
                        builder = new AlertDialog.Builder(self, R.style.StandardAlertDialog)
                            .setTitle("トラックポイントの削除")
                            .setMessage(status + "個のトラックポイントを削除しますか")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    app.routeStore.deleteSelectedPoints(trackPoints, segmentAdapter.checked);
                                    segmentAdapter.checkable = true;
                                    reloadTrackData();
                                    app.mapControl.selectRouteIndex(replaceIndex);
                                }
                            })
                            .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    } else {
                        final String[] ls = {"このポイントのみ", "このポイントよりも前", "このポイントよりも後", "キャンセル"};
                        builder = new AlertDialog.Builder(self, R.style.StandardAlertDialog)
                            .setTitle("トラックポイントの削除範囲を指定してください")
                            .setItems(ls, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            app.routeStore.deleteSelectedPoints(trackPoints, segmentAdapter.checked);
                                            break;
                                        case 1:
                                            app.routeStore.trimTrackPoints(trackPoints, segmentAdapter.checked, true);
                                            break;
                                        case 2:
                                            app.routeStore.trimTrackPoints(trackPoints, segmentAdapter.checked, false);
                                            break;
                                        default:
                                            // The cancel item returns before the reload, so the
                                            // track is not marked as edited.
                                            return;
                                    }
                                    // checkable marks the track as edited, so confirmSave later
                                    // asks about storing; reloadTrackData then rebuilds the list
                                    // and profile from the changed points.
                                    segmentAdapter.checkable = true;
                                    reloadTrackData();
                                    app.mapControl.selectRouteIndex(replaceIndex);
                                }
                            });
                    }
                    builder.show();
                    return true;
                }
            };


            dialog.addItem("２点間を選択", selectRangeAction);
            dialog.addItem("分割", splitAction);
            dialog.addItem("部分コピー", copyRangeAction);
            dialog.addItem("情報表示", infoAction);
            dialog.addItem("削除", deleteAction);
            dialog.show();

        }
    }

    SectionView sectionView = null;
    private HorizontalScrollView scrollView = null;
    SectionBottomView sectionBottomView = null;
    /**
     * Profile kind 0 to 5 as picked in showGraphTypeMenu; populateSection applies it again on each
     * rebuild.
     */
    int graphType = 0;
    /**
     * Zoom factor of the profile, kept between 1 and 10 by the zoom methods; 1 means the section
     * view is not suspended. It is saved and restored with the instance state.
     */
    double viewScale = 1.0;
    int viewStatus = 0;
    /**
     * Elevation samples returned by demMap for the track's tiles. They are filled only when a
     * download completes and are compacted by compactSectionPoints.
     */
    private ArrayList<FileNames.MixedRecord> sectionPoints = new ArrayList<>();
    /**
     * One sample per track point that maps to non-negative tile coordinates, built by
     * populateSection with cumulative distance, elapsed seconds, altitude in hundredths and the
     * point's index.
     */
    private ArrayList<FileNames.LongMixedRecord> altitudeSamples = new ArrayList<>();
    /**
     * True when the track is a recorded one. It enables the adapter's time display and the speed
     * and clock-time graph types.
     */
    boolean recorded = true;

    ArrayList<TrackPoint> trackPoints = new ArrayList<>();

    /**
     * refreshTimer and refreshTask are guarded by the activity's monitor: startRefreshTimer is
     * synchronized, and RefreshTask synchronizes on the activity.
     */
    private Timer refreshTimer = null;
    private RefreshTask refreshTask = null;
    private boolean[] allowExternalWrite = new boolean[]{true};

    /**
     * highlightIndex is stored even when index is out of range, such as -1. Only a valid index
     * scrolls the list and schedules the delayed list refresh.
     */
    void selectIndex(int index, boolean userSelect) {
        segmentAdapter.highlightIndex = index;
        if (index >= 0 && index < trackPoints.size()) {
            listView.setSelection(index);
            startRefreshTimer();
        }
    }

    /**
     * Forces the profile to lay out and redraw, then reselects the highlighted row. When no row is
     * highlighted it selects row 0, which also sets highlightIndex to 0.
     */
    void refreshSectionView() {
        sectionView.invalidate();
        sectionView.forceLayout();
        scrollView.forceLayout();
        sectionView.requestRedraw();
        int sel = segmentAdapter.highlightIndex;
        if (sel != -1) {
            selectIndex(sel, false);
        } else {
            selectIndex(0, false);
        }
    }

    /**
     * Runs on the Timer's background thread. Although it is scheduled every 500 ms, the first run
     * cancels its own timer, so each startRefreshTimer call produces one list refresh. The
     * refreshTask == this check keeps a task from an older timer from cancelling a newer one.
     */
    class RefreshTask extends TimerTask {

        @Override
        public void run() {
            synchronized (TrackSegViewActivity.this) {
                if (refreshTimer != null && refreshTask == this) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
            // An adapter attached to a ListView must be notified on the UI thread, so the
            // notification is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (segmentAdapter != null) {
                        segmentAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Debounces list refreshes. Every call cancels any pending timer and starts a new one, so a
     * burst of selections leads to a single refresh 500 ms after the last one.
     */
    synchronized void startRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTimer = new Timer();
        refreshTask = new RefreshTask();
        refreshTimer.schedule(refreshTask, 500, 500);
    }

    void scrollToIndex(int index) {
        listView.setSelection(index);
    }

    // Shifts distances back over points that follow a flagged break, then drops the flagged points.
    void compactSectionPoints(ArrayList<FileNames.MixedRecord> points) {
        // delta sums the distance span that starts at each point with flags bit 2, and every later
        // sample without the flag is moved back by the total so far. Example: for distances 0, 1,
        // 3, 4 where the second sample's point is flagged, the third becomes 3 - (3 - 1) = 1 and
        // the fourth becomes 4 - 2 = 2. After removal, the list reads 0, 1, 2.
        double delta = 0;
        int lastKind = 0;
        for (int i = 0; i < points.size(); i++) {
            if (lastKind != 0 && i - 1 >= 0) {
                delta += points.get(i).first - points.get(i - 1).first;
            }
            // fifth holds the track point index. A sample outside trackPoints is left as it is and
            // ends any flagged span.
            int index = points.get(i).fifth;
            if (index >= 0 && index < trackPoints.size()) {
                int kind = trackPoints.get(index).flags & 2;
                lastKind = (kind == 2) ? 1 : 0;
                if (lastKind == 0) {
                    points.get(i).first = points.get(i).first - delta;
                }
            } else {
                lastKind = 0;
            }
        }
        // Removing from the end keeps the indices still to be visited valid.
        for (int i = points.size() - 1; i >= 0; i--) {
            int index = points.get(i).fifth;
            if (index >= 0 && index < trackPoints.size()) {
                int kind = trackPoints.get(index).flags & 2;
                if (kind == 2) points.remove(i);
            }
        }
    }

    /**
     * Rebuilds the profile from trackPoints. It resets the menu bar and section view, sums
     * distances, and picks a tile zoom from the total and from whether any point lies in Japan. It
     * then turns each point into a tile record and a sample, and either starts an asynchronous
     * elevation download or clears the section data. The last block sets up the view for playback
     * with the per-point samples, whether or not the download has finished.
     */
    void populateSection() {
        SettingsStore current = SettingsStore.getInstance();
        menuBar.setProgressVisible(true);
        menuBar.setType(2);
        menuBar.setItem(0, true, "もどる");
        menuBar.setItem(1, true, "拡大");
        menuBar.setItem(2, true, "縮小");
        menuBar.setItem(3, true, "種類");
        menuBar.setItem(4, false, "");
        scrollView.setVisibility(View.VISIBLE);
        sectionView.setVisibility(View.VISIBLE);
        sectionView.resetState();
        sectionView.setInfoOnlyMode(false);
        sectionView.setRatioEnabled(true);
        sectionView.setSectionGraphRatio(-1);
        sectionView.setLimitOverFlag(false);
        sectionView.setPlayMode(false);
        sectionView.setSuspended(viewScale == 1.0 ? false : true);
        sectionView.setHideProfile(false);
        sectionView.setSectionViewScale(viewScale);
        sectionView.setSectionViewStatus(viewStatus);
        sectionView.setSectionGraphType(graphType);
        refreshSectionView();
        ArrayList<FileNames.QuadRecord> indexedPoints = new ArrayList<>();
        altitudeSamples.clear();
        ArrayList<Double> distances = new ArrayList<>();
        double totalKm = 0;
        // Cumulative distance per point, using distanceByMethod with method 2. The step leaving a
        // point with flags bit 2 is skipped, so that step adds no distance. Example with three
        // points where point 1 is flagged: the distances are 0, d(0,1), d(0,1).
        for (int i = 0; i < trackPoints.size(); i++) {
            if (i > 0) {
                if ((trackPoints.get(i - 1).flags & 2) != 2) {
                    totalKm += segmentAdapter.distanceCalc.distanceByMethod(trackPoints.get(i - 1).latitude, trackPoints.get(i - 1).longitude, trackPoints.get(i).latitude, trackPoints.get(i).longitude, 2);
                }
            }
            distances.add(Double.valueOf(totalKm));
        }
        // covered becomes true as soon as one point passes isInJapan, and it is passed to
        // scaleBucket together with the total.
        boolean covered = false;
        for (int i = 0; i < trackPoints.size(); i++) {
            if (FileNames.isInJapan(trackPoints.get(i).latitude, trackPoints.get(i).longitude)) {
                covered = true;
                break;
            }
        }
        FileNames.LatLon coord;
        sectionView.setLimitOverFlag(false);
        // scaleBucket returns 99 when the track exceeds its limit. In that case zoom 8 is used, the
        // limit flag is shown and no sections are downloaded.
        int zoom = FileNames.scaleBucket(totalKm, covered);
        boolean limitOver = false;
        if (zoom == 99) {
            sectionView.setLimitOverFlag(true);
            limitOver = true;
            zoom = 8;
            menuBar.setProgressVisible(false);
        }
        // accumMillis adds the time since the previously included point unless the current point
        // has flags bit 1, in which case that gap is left out; lastElapsedMillis moves forward in
        // both cases. Example: times of 0, 10000 and 25000 ms with the third point flagged give 0,
        // 10 and 10 seconds.
        long lastElapsedMillis = -1;
        long accumMillis = 0;
        for (int i = 0; i < trackPoints.size(); i++) {
            coord = FileNames.latLonToTile(trackPoints.get(i).latitude, trackPoints.get(i).longitude, zoom);
            // Points with negative tile coordinates are dropped from both lists, so sample
            // positions can differ from track indices; the record's last field and s.sixth keep
            // the original index i.
            if (coord.lat >= 0 && coord.lon >= 0) {
                FileNames.QuadRecord p = new FileNames.QuadRecord(coord.lat, coord.lon, trackPoints.get(i).latitude, trackPoints.get(i).longitude, i);
                indexedPoints.add(p);
                if (lastElapsedMillis >= 0 && (trackPoints.get(i).flags & 1) != 1) accumMillis += trackPoints.get(i).time - lastElapsedMillis;
                FileNames.LongMixedRecord s = new FileNames.LongMixedRecord(0, 0, 0, 0, 0, 0);
                s.second = Long.valueOf(accumMillis / 1000);
                s.fourth = trackPoints.get(i).latitude;
                s.fifth = trackPoints.get(i).longitude;
                // Altitude is stored in hundredths as an int, truncated toward zero: 123.456
                // becomes 12345.
                s.third = (int) (trackPoints.get(i).altitude * 100.0);
                s.sixth = i;
                s.first = distances.get(i);
                altitudeSamples.add(s);
                lastElapsedMillis = trackPoints.get(i).time;
            }
        }
        // Final copies are needed because the download callbacks below capture them.
        final int fZoom = zoom;
        final FileNames.QuadRecord[] profilePoints = indexedPoints.toArray(new FileNames.QuadRecord[indexedPoints.size()]);
        // Sections are downloaded only when labels are off and the track is within the limit. The
        // plus and minus callbacks count requested and finished downloads for the section view's
        // progress display.
        if (!current.showLabels && !limitOver) {
            sectionView.setDownloading(true);
            sectionView.resetDownloadCounts();

            ValueProvider plus = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    sectionView.incrementDownloadTotal();
                    return true;
                }
            };

            ValueProvider minus = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    sectionView.incrementDownloadDone();
                    return true;
                }
            };
            // Cleared before the fetch, so the setup at the end of this method uses an empty list
            // unless onComplete has already run. onComplete later replaces the contents with the
            // compacted samples.
            sectionPoints.clear();

            ValueProvider onComplete = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    // Samples the downloaded elevation along profilePoints at the same zoom, then
                    // removes the spans after flagged points before handing the list to the view.
                    FileNames.MixedRecord[] sections = app.mapControl.demMap.sampleProfile(profilePoints, fZoom);
                    sectionPoints.clear();
                    for (int i = 0; i < sections.length; i++) sectionPoints.add(sections[i]);
                    compactSectionPoints(sectionPoints);
                    sectionView.setDownloading(false);
                    sectionView.setupData(sectionPoints);
                    sectionView.resetLayout();
                    sectionView.requestRedraw();
                    // Only the progress indicator change is posted to the main looper; the section
                    // view calls above run on whichever thread fetchRoute invokes onComplete on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            menuBar.setProgressVisible(false);
                        }
                    });
                    return true;
                }
            };
            app.mapControl.demMap.fetchRoute(profilePoints, fZoom, plus, minus, onComplete);
        } else {
            // No download happens here, because labels are on or the limit is exceeded. The
            // section data is set empty and the progress indicator is hidden at once.
            sectionView.resetDownloadCounts();
            sectionView.setDownloading(false);
            sectionPoints.clear();
            sectionView.setupData(sectionPoints);
            sectionView.resetLayout();
            sectionView.requestRedraw();
            sectionView.invalidate();
            menuBar.setProgressVisible(false);
        }

        // Final state in both branches: profile hidden, play mode on, scale and status reapplied,
        // and the per-point samples given through setTrackData.
        sectionView.setHideProfile(true);
        sectionView.setSuspended(viewScale == 1.0 ? false : true);
        sectionView.setPlayMode(true);
        sectionView.setSectionViewScale(viewScale);
        sectionView.setSectionViewStatus(viewStatus);
        sectionView.setupData(sectionPoints);
        sectionView.setTrackData(altitudeSamples, trackPoints, recorded);
        sectionView.resetLayout();
        sectionView.requestRedraw();
        sectionView.invalidate();

    }

    /**
     * The bottom view's play button toggles playback; the blink starts only when startPlayback
     * reports success.
     */
    void setupBottomListener() {
        sectionBottomView.setListener(new ToggleHandler() {
            @Override
            public void onPlayClick() {
                // Posted to the main looper, so the play state is read and changed on the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (sectionView.isPlaying()) {
                            sectionView.stopPlay();
                            sectionBottomView.resetPlayIcon();
                        } else {
                            boolean flag = sectionView.startPlay();
                            if (flag) sectionBottomView.startBlink();
                        }
                    }
                });
            }

            @Override
            public void onExpandClick(boolean flag) {

            }

            @Override
            public void onBuildingClick() {

            }
        });
    }

    /**
     * list is a Boolean mask over trackPoints built by the copy action. After copying, the
     * original track at replaceIndex is hidden and the user is told to look in the track list.
     */
    void copySegments(ArrayList list) {
        app.routeStore.copyPartialTrack(replaceIndex, trackPoints, list);
        app.routeStore.setTrackVisible(replaceIndex, false);

        new AlertDialog.Builder(this, R.style.StandardAlertDialog)
            .setTitle("部分コピー完了")
            .setMessage("新しいトラックとしてコピーしました。" + "\n" + "[トラック一覧]で確認してください。")
            .setPositiveButton("OK", null).show();

    }

    /**
     * Steps up by 1 and undoes any step past 10, so a fractional scale from applyZoom stops below
     * 10: 9.5 would become 10.5 and is set back to 9.5.
     */
    void zoomIn() {
        viewScale = viewScale + 1.0;
        if (viewScale > 10.0) {
            viewScale = viewScale - 1.0;
        }
        sectionView.setSuspended(viewScale == 1.0 ? false : true);
        sectionView.setSectionViewScale(viewScale);
        sectionView.resetLayout();
        refreshSectionView();
    }

    /**
     * Steps down by 1 and clamps at 1, so 1.5 becomes 1.0 rather than 0.5.
     */
    void zoomOut() {
        viewScale = viewScale - 1.0;
        if (viewScale < 1.0) {
            viewScale = 1.0;
        }
        sectionView.setSuspended(viewScale == 1.0 ? false : true);
        sectionView.setSectionViewScale(viewScale);
        sectionView.resetLayout();
        refreshSectionView();
    }

    /**
     * returnToTrackView is passed back in each result intent built here.
     */
    boolean returnToTrackView = false;
    /**
     * routeStore index of the track being edited; it is -1 when the intent gives none.
     */
    int replaceIndex = -1;

    /**
     * Records the layout width in app.retryAttempts and the height in app.errorCount. The sizes
     * are meaningful only after layout, which is why the one-shot global layout listeners call
     * this method.
     */
    void updateLayoutSize() {
        final SuperDemApplication app = (SuperDemApplication) getApplication();
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.trackseglayout);
        app.retryAttempts = layout.getWidth();
        app.errorCount = layout.getHeight();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After a configuration change, a one-shot listener waits for the next layout, updates the
     * stored size and redraws the profile, then removes itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (menuBar != null) {
            menuBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateLayoutSize();
                    sectionView.resetLayout();
                    refreshSectionView();
                    menuBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

    }

    /**
     * Sets the result without finishing; exitWithSave finishes right after.
     */
    void setResultIndex() {
        Intent intent = new Intent();
        intent.putExtra("index", replaceIndex);
        intent.putExtra("returnToTrackView", returnToTrackView);
        setResult(RESULT_OK, intent);
    }

    /**
     * Returns a point's coordinates with changepos set, after the optional save prompt of
     * confirmSave.
     */
    void returnChangedPosition(final double lat, final double lon) {
        confirmSave(new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                Intent intent = new Intent();
                intent.putExtra("changepos", true);
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);
                intent.putExtra("index", replaceIndex);
                intent.putExtra("returnToTrackView", returnToTrackView);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        });
    }

    // Asks whether to store the edited track when it has changed, then runs the action.
    void confirmSave(final ValueProvider<Boolean> action) {
        // checkable acts as the edited flag: it comes from the intent's changeSeg extra and is set
        // by the delete actions. "Yes" stores trackPoints into the track at replaceIndex before
        // the action, and "no" runs the action without storing. Cancelling the dialog by back or
        // an outside touch runs neither, so the screen stays open.
        if (segmentAdapter.checkable) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("編集結果の保存")
                .setMessage("編集した結果を保存してよろしいですか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.routeStore.replaceTrackPoints(trackPoints, replaceIndex);
                        action.get();
                    }
                }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.get();
                    }
                }).show();
        } else {
            action.get();
        }
    }

    /**
     * Used by the back key and by the menu bar's back item.
     */
    void exitWithSave() {
        confirmSave(new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                setResultIndex();
                finish();
                return true;
            }
        });
    }

    /**
     * Each entry stores its type in graphType, so populateSection reapplies it after edits. Types
     * 1, 2, 3 and 5 are listed only when recorded is true, so an unrecorded track offers only
     * distance × altitude, elapsed time × altitude and cancel.
     */
    void showGraphTypeMenu(final Activity self) {
        ChoiceDialog dialog = new ChoiceDialog(self, "選択してください");

        ValueProvider distanceAltitudeAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                graphType = 0;
                sectionView.setSectionGraphType(0);
                sectionView.resetLayout();
                sectionView.requestRedraw();
                return true;
            }
        };

        ValueProvider distanceSpeedAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                graphType = 1;
                sectionView.setSectionGraphType(1);
                sectionView.resetLayout();
                sectionView.requestRedraw();
                return true;
            }
        };

        ValueProvider timeAltitudeAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                graphType = 2;
                sectionView.setSectionGraphType(2);
                sectionView.resetLayout();
                sectionView.requestRedraw();
                return true;
            }
        };

        ValueProvider timeSpeedAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                graphType = 3;
                sectionView.setSectionGraphType(3);
                sectionView.resetLayout();
                sectionView.requestRedraw();
                return true;
            }
        };

        ValueProvider elapsedAltitudeAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                graphType = 4;
                sectionView.setSectionGraphType(4);
                sectionView.resetLayout();
                sectionView.requestRedraw();
                return true;
            }
        };

        ValueProvider elapsedSpeedAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                graphType = 5;
                sectionView.setSectionGraphType(5);
                sectionView.resetLayout();
                sectionView.requestRedraw();
                return true;
            }
        };

        ValueProvider cancelAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                return true;
            }
        };

        dialog.addItem("距離 × 標高", distanceAltitudeAction);
        if (recorded) {
            dialog.addItem("距離 × 速度", distanceSpeedAction);
            dialog.addItem("時刻 × 標高", timeAltitudeAction);
            dialog.addItem("時刻 × 速度", timeSpeedAction);
        }
        dialog.addItem("経過時間 × 標高", elapsedAltitudeAction);
        if (recorded) {
            dialog.addItem("経過時間 × 速度", elapsedSpeedAction);
        }
        dialog.addItem("キャンセル", cancelAction);
        dialog.show();
    }

    /**
     * Forgets the property dialog, so the photo viewer's share and step handling no longer use it.
     */
    @Override
    public void onWaypointSaved(Waypoint dialog, String tag, int value) {
        photoDialog = null;
    }

    private PhotoPlayView photoPlayView = null;
    WaypointPropertyDialog photoDialog = null;

    /**
     * The back key calls exitWithSave and does not reach super, so the screen closes only through
     * that path, possibly after the save prompt.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithSave();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Clears the app-wide viewer only if it is still this activity's, so a viewer registered
        // by another instance stays in place.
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
        // trackPoints is filled from the edit copy on every start, including restores;
        // onSaveInstanceState writes the copy, so the restored points match the saved checks.
        app.routeStore.loadEditTrack(trackPoints);
        Intent intent = null;
        boolean changeSegFlag = false;
        // A restore takes its values from the bundle and ignores the intent. changeSegFlag then
        // stays false, but checkable is restored from the bundle further down.
        if (savedInstanceState != null) {
            toggleState = savedInstanceState.getInt("toggleSelect");
            replaceIndex = savedInstanceState.getInt("replace_index");
            returnToTrackView = savedInstanceState.getBoolean("returnToTrackView");
            recorded = savedInstanceState.getBoolean("recorded");
            viewStatus = savedInstanceState.getInt("viewStatus");
            viewScale = savedInstanceState.getDouble("viewScale");

        } else { //通常起動時
            intent = getIntent();
            recorded = intent.getBooleanExtra("recorded", false);
            replaceIndex = intent.getIntExtra("replace_index", -1);
            changeSegFlag = intent.getBooleanExtra("changeSeg", false);
            returnToTrackView = intent.getBooleanExtra("returnToTrackView", false);
            allowExternalWrite[0] = intent.getBooleanExtra("isAllowedExternalWrite", true);
        }

        setContentView(R.layout.activity_trackseg);

        handler = new Handler();
        app = (SuperDemApplication) this.getApplication();

        menuBar = (MenuBar) findViewById(R.id.menubarSeg);
        menuBar.setTitle("");
        final Activity self = this;

        // Menu bar items: 0 leaves via exitWithSave, 1 and 2 zoom in and out, and 3 opens the
        // graph type menu.
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int section, int item) {
                if (item == 0) {
                    exitWithSave();
                    return;
                }
                if (item == 1) {
                    zoomIn();
                    return;
                }
                if (item == 2) {
                    zoomOut();
                    return;
                }
                if (item == 3) {
                    showGraphTypeMenu(self);
                }
            }
        });

        bottomBar = (MenuBottomBar) findViewById(R.id.menubottombarSeg);
        bottomBar.setSectionColor(false);
        TextView text = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);
        text.setVisibility(View.VISIBLE);
        // The label follows toggleState, which may have been restored from the bundle.
        text.setText(toggleState == 1 ? "全解除" : toggleState == 2 ? "２点間" : "全選択");
        text = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem1);
        text.setVisibility(View.VISIBLE);
        text.setText("選択メニュー");
        text = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem2);
        text.setText("");

        bottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int section, int item) {
                if (item == 0) {
                    toggleSelectAll();
                    return;
                }
                if (item == 1) {
                    showSelectedTrackMenu();
                    return;
                }
            }
        });
        bottomBar.setMenuInfoText("長押しでメニュー表示");

        listView = (ListView) findViewById(R.id.segviewList);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        segmentAdapter = new TrackSegAdapter(this, savedInstanceState != null);
        // A tap only moves the profile marker and the highlight; the checks are left as they are.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sectionView.selectMarker(position);
                segmentAdapter.highlightIndex = position;
                segmentAdapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("debug", "long");
                showTrackPointMenu(position);

                return true;
            }
        });

        // The adapter shares this same list object, so routeStore edits on trackPoints appear
        // after the next notification.
        segmentAdapter.points = trackPoints;
        segmentAdapter.lastSelected = replaceIndex;
        segmentAdapter.showTime = recorded;
        segmentAdapter.checkable = changeSegFlag;
        // On restore, the checks come back from the saved 1/0 list and sectionStarts from its
        // saved list, with an empty list when none was stored. A fresh start builds both from the
        // points instead.
        if (savedInstanceState != null) {
            segmentAdapter.sectionStarts = savedInstanceState.getIntegerArrayList("segment");
            if (segmentAdapter.sectionStarts == null) {
                segmentAdapter.sectionStarts = new ArrayList();
            }
            segmentAdapter.checkable = savedInstanceState.getBoolean("changeSeg");
            segmentAdapter.checked.clear();
            ArrayList selected = new ArrayList();
            selected = savedInstanceState.getIntegerArrayList("selected");
            if (selected != null) {
                for (int i = 0; i < selected.size(); i++)
                    segmentAdapter.checked.add(((Integer) selected.get(i)).intValue() == 1);
            }
        } else {
            segmentAdapter.clearChecks();
            segmentAdapter.buildSectionIndex();
        }
        listView.setAdapter(segmentAdapter);

        scrollView = (HorizontalScrollView) findViewById(R.id.segscrollview);

        sectionBottomView = (SectionBottomView) findViewById(R.id.segbottomview);
        sectionBottomView.setVisible(true);
        sectionBottomView.setExpandVisible(false);
        sectionBottomView.setPlayVisible(true);
        sectionBottomView.setBuildingVisible(false);
        setupBottomListener();

        sectionView = (SectionView) findViewById(R.id.segview);
        sectionView.menuBar = menuBar;
        sectionView.bottomBar = bottomBar;
        sectionView.bottomView = sectionBottomView;
        sectionView.mapTrack = null;
        sectionView.photoView = null;
        sectionView.trackAnalyzer = app.routeStore;
        sectionView.playbackHelper = app.hotTrackController;
        sectionView.setListener(new MapControlCallbacks() {

            @Override
            public void setTime(long time) {
                // Formats time twice in the default zone: once as HH:mm:ss, and once split over
                // lines with unit letters. For example, 09:05:03 gives "09", "h05", "m03" and "s"
                // on separate lines.
                SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                dateformat.setTimeZone(TimeZone.getDefault());
                String text = dateformat.format(new Date(time));
                SimpleDateFormat verticalFormat = new SimpleDateFormat("HH'\nh'mm'\nm'ss'\ns'", Locale.US);
                verticalFormat.setTimeZone(TimeZone.getDefault());
                String verticalText = verticalFormat.format(new Date(time));
                sectionBottomView.setPlayText(text, verticalText);
            }

            @Override
            public void start() {
            }

            @Override
            public void setCenter(double scale, double viewPoint) {
                // applyZoom multiplies the two arguments of setCenter to get the new scale.
                applyZoom(scale, viewPoint);
            }

            @Override
            public void setRunning(final boolean flag) {
                // While not running, the parent is told not to intercept touches, so they reach
                // the section view; while running, the parent may intercept them again.
                sectionView.getParent().requestDisallowInterceptTouchEvent(!flag);
            }

            @Override
            public void setSelection(final int index, final boolean fromCursor) {
                selectIndex(index, fromCursor);
            }

            @Override
            public void clearSelection() {
                sectionBottomView.resetPlayIcon();
            }

            @Override
            public void setViewport(double oldScale, double viewPoint, final int selectedIndex, final int fitType, final boolean fromCursor) {
                selectIndex(selectedIndex, fromCursor);
            }

            @Override
            public void reset() {
                showGraphTypeMenu(self);
            }

            @Override
            public void setZoomRange(int compWidth, int startX) {
            }

            @Override
            public void setVisible(boolean flag) {

            }
        });

        sectionView.clearData();
        sectionView.setHideProfile(true);
        sectionView.setSuspended(viewScale == 1.0 ? false : true);

        // Distances are computed before the first populateSection, the same order reloadTrackData
        // uses.
        segmentAdapter.computeCumulativeDistances();

        photoPlayView = (PhotoPlayView) findViewById(R.id.photoplayview);
        final Activity activity = this;
        // Registered on mapControl; onDestroy unregisters it only if it is still this view.
        app.mapControl.photoPlayView = photoPlayView;

        photoPlayView.infoButton = (ImageButton) findViewById(R.id.photoplayviewButton);
        photoPlayView.prevButton = (ImageButton) findViewById(R.id.photoplayviewPrev);
        photoPlayView.nextButton = (ImageButton) findViewById(R.id.photoplayviewNext);
        photoPlayView.closeButton = (ImageButton) findViewById(R.id.photoplayviewClose);
        photoPlayView.compassView = (ImageView) findViewById(R.id.photoplayviewDirection);

        photoPlayView.setListener(new SizeCallback() {
            // Only style 3 is handled. The photo from photoDialog is offered through a share
            // chooser when some app accepts ACTION_SEND, and the viewer is hidden whether or not
            // it was shared.
            public void onInfoClick(int style) {

                Uri photoUri = null;
                if (style == 3 && photoDialog != null) photoUri = photoDialog.getPhotoList();
                if (photoUri != null) {
                    final Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.setType("image/jpeg");
                    i.putExtra(Intent.EXTRA_STREAM, photoUri);
                    Intent chooserIntent = Intent.createChooser(i, "外部への出力");
                    final PackageManager packageManager = getPackageManager();
                    // resolveActivity keeps the chooser from starting when no app accepts the
                    // image.
                    if (i.resolveActivity(packageManager) != null) startActivity(chooserIntent);
                }
                if (style == 3) {
                    photoPlayView.hideAndNotify();
                }
            }

            public void onPhotoStep(int step, int style) {
                // Shows a notice when the dialog reports no further photo for step.
                if (style == 3 && photoDialog != null) {
                    if (!photoDialog.isValidCompletion(step))
                        Toast.makeText(activity, "これ以上写真はありません", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The profile is built only after the menu bar, scroll view, section view and adapter are
        // wired, because populateSection uses all of them.
        populateSection();

        // The initial selection from the intent applies only on a fresh start; a restore keeps the
        // adapter's own state.
        if (savedInstanceState == null && intent != null) {
            int selected = intent.getIntExtra("selectedIndex", -1);
            if (selected != -1) {
                scrollToIndex(selected);
                segmentAdapter.highlightIndex = selected;
                listView.setSelection(selected);
                sectionView.selectMarker(selected);
            }
        }
        if (menuBar != null) {
            // One-shot: after the first layout, the size is recorded and the profile is redrawn,
            // then the listener removes itself.
            menuBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateLayoutSize();
                    sectionView.resetLayout();
                    refreshSectionView();
                    menuBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Checks are stored as 1/0 integers because Bundle has no putter for an ArrayList of
        // Booleans, and onCreate converts them back. The adapter preferences and the edit copy of
        // trackPoints are written too, so a restored instance reloads the same points.
        super.onSaveInstanceState(outState);
        outState.putInt("toggleSelect", toggleState);
        outState.putInt("replace_index", replaceIndex);
        outState.putBoolean("returnToTrackView", returnToTrackView);
        outState.putBoolean("recorded", recorded);
        outState.putIntegerArrayList("segment", segmentAdapter.sectionStarts);
        outState.putInt("viewStatus", viewStatus);
        outState.putDouble("viewScale", viewScale);

        outState.putBoolean("changeSeg", segmentAdapter.checkable);
        ArrayList selected = new ArrayList();
        for (int i = 0; i < segmentAdapter.checked.size(); i++)
            selected.add((segmentAdapter.checked.get(i)) ? 1 : 0);
        outState.putIntegerArrayList("selected", selected);

        segmentAdapter.commitPreferences();
        app.routeStore.saveEditTrack(trackPoints);
    }

    @Override
    public void onPhotoAdded(final WaypointPropertyDialog dialog, Bitmap bitmap, Date time, int style, double heading, int direction) {
        // Shows the photo in style 3 and hides the property dialog meanwhile; closeAction clears
        // the bitmap and shows the dialog again.
        photoPlayView.setStyle(3);
        if (dialog != null) dialog.hideDialog();

        ValueProvider closeAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                photoPlayView.clearBitmap();
                if (dialog != null) dialog.showDialog();
                return true;
            }
        };

        photoPlayView.showPhoto(bitmap, time, style, heading, direction, true, closeAction);
    }

}
