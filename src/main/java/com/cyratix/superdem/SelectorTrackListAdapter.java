/*
 * Backs the track selector list with a list of track-store indexes held in visibleTracks. It
 * orders that list by one of the SORT_BY_ types and draws each row from the application's track
 * store. rebuildAndSort fills visibleTracks and then either sorts it in place on the calling
 * thread or posts a copy to one background HandlerThread. Every background path checks the copy's
 * generation against sortGeneration before putting it in place, so a copy taken before a later
 * rebuild is dropped. Sort type, direction and parent category are read from default shared
 * preferences in the constructor and written back after each sort.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SelectorTrackListAdapter extends BaseAdapter implements SectionIndexer {
    // コンテキスト
    Context context = null;
    SuperDemApplication app = null;

    private UnitFormatter units = UnitFormatter.getInstance();

    /**
     * Sort type ids run from 0 to 10. Each one indexes sortLabels, and rebuildAndSort picks its
     * branch by comparing sortType with them.
     */
    int SORT_BY_TIME = 0;
    int SORT_BY_NAME = 1;
    int SORT_BY_MEMO = 2;
    int SORT_BY_COLOR = 3;
    int SORT_BY_SIZE = 4;
    int SORT_BY_DISTANCE = 5;
    int SORT_BY_DURATION = 6;
    int SORT_BY_RATE = 7;
    int SORT_BY_CURRENT_POSITION = 8;
    int SORT_BY_MAP_CENTER = 9;
    int SORT_BY_UPDATED_TIME = 10;
    String[] sortLabels = new String[]{"時刻順","名前順","備考順","カラー順","サイズ順","距離順","タイム順","レート順","現在位置","中心から","更新日時"};
    String[] sortArrows = new String[]{"▼","▲"};
    int maxSortType = 9;

    boolean refreshPending = false;

    // プロパティ
    int initialFilter = 0;
    /**
     * loadSortPreferences sets it back to 3 unless categoryTable.isAncestor(parentType, 3) holds
     * for the stored value.
     */
    int parentType = 3;
    /**
     * The row whose track id equals this value gets the highlight background. The default -1
     * matches no track index.
     */
    int selectedTrackId = -1;

    // 内部変数
    ArrayList<IntWrapper> visibleTracks = new ArrayList<IntWrapper>();
    int sortType = SORT_BY_TIME;
    /**
     * When false, time, update time, size, length, duration, rate and packed color sort largest
     * first. Name and memo sort in reverse string order, and map center sorts nearest first. True
     * reverses each of these.
     */
    boolean sortDescending = false;
    // フィルターされたトラックのリスト
    ArrayList<IntWrapper> filteredTracks = new ArrayList<IntWrapper>();

    // 評価の表示ラベル
    String[] ratingLabels = {"☆☆☆☆☆", "★☆☆☆☆", "★★☆☆☆", "★★★☆☆", "★★★★☆", "★★★★★"};

    // 幾何演算法物件
    GeoCalculator geoMath = new GeoCalculator();

    // ソート完了フラグ
    public boolean sorted = false;
    // 表示リストの再構築回数
    int sortGeneration = 0;
    /**
     * Holds a position for selectTrack after an asynchronous sort ends, with -1 meaning none. Each
     * completion step uses it and resets it to -1.
     */
    public int pendingScrollPosition = -1;

    /**
     * A single looper runs posted sorts one after another, so a later sort starts only after an
     * earlier one has finished.
     */
    private HandlerThread sortThread;
    private Handler sortHandler;

    /**
     * The context must be a SelectorTrackViewActivity, because the constructor and later sorts
     * cast it to reach the application, the menu bar and selectTrack.
     */
    public SelectorTrackListAdapter(Context context, boolean keepSelection) {
        super();
        this.context = context;
        app = (SuperDemApplication)((SelectorTrackViewActivity) context).getApplication();

        // 排序專用背景執行緒
        sortThread = new HandlerThread("sortThread");
        sortThread.start();
        sortHandler = new Handler(sortThread.getLooper());
        // The sort thread has to be running first, because this call ends in rebuildAndSort, which
        // may post to sortHandler.
        loadSortPreferences(keepSelection);
    }

    // the owning activity ends sortThread from onDestroy
    void quitSortThread() {
        // Quitting the looper discards sorts still queued, so their completion steps never run.
        sortThread.quit();
    }

    /**
     * トラックIDから現在のビューでの位置を検索します。
     */
    int findPositionOfTrack(int trackId) {
        // A linear scan that returns the first row whose id matches.
        for (int i = 0; i < visibleTracks.size(); i++) {
            if (visibleTracks.get(i).value == trackId) {
                return i;
            }
        }
        // An id not in the list gives 0, the same result as a match in the first row.
        return 0;
    }

    /**
     * 共有設定からソート設定を読み込みます。
     */
    void loadSortPreferences(boolean keepSelection) {
        // Both are reset before the rebuild, so a selection requested for an earlier order is not
        // applied to this one.
        sorted = false;
        pendingScrollPosition = -1;

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(
                AppContext.getInstance().getContext()
        );

        sortType = p.getInt("TrackViewController.sorttype", SORT_BY_TIME);
        sortDescending = p.getBoolean("TrackViewController.sortdirection", false);
        parentType = p.getInt("TrackViewController.parent", 3);

        // The stored category is kept only if this check passes. Otherwise listing falls back to
        // 3.
        if (!app.trackStore.categoryTable.isAncestor(parentType, 3)) {
            parentType = 3;
        }

        // Clearing happens after parentType is loaded, so only tracks under the stored category
        // lose their selected flag.
        if (!keepSelection) {
            clearSelection();
        }
        rebuildAndSort();
    }

    /**
     * 現在の親カテゴリ内のすべてのトラックを選択解除状態にします。
     */
    void clearSelection() {
        // Walks the whole track store and changes only tracks visible under parentType. Tracks in
        // other categories keep their flags.
        for (int i = 0; i < app.trackStore.tracks.size(); i++) {
            if (app.trackStore.isTrackVisible(i, parentType, 0)) {
                app.trackStore.tracks.get(i).selected = false;
            }
        }
    }

    /**
     * ソート設定を共有設定に保存します。
     */
    void saveSortPreferences() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(
                AppContext.getInstance().getContext()
        );
        SharedPreferences.Editor edit = p.edit();

        // These keys are the ones loadSortPreferences reads. apply() queues the write without
        // blocking the caller.
        edit.putInt("TrackViewController.sorttype", sortType);
        edit.putBoolean("TrackViewController.sortdirection", sortDescending);
        edit.putInt("TrackViewController.parent", parentType);
        edit.apply();
    }

    /**
     * 表示対象となるトラックの総数を返します。
     */
    public int getCount() {
        // The count always matches visibleTracks, so every row position is backed by an entry.
        return visibleTracks.size();
    }

    /**
     * Rows carry no item object. The track for a position is always read from visibleTracks.
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * The id is the row position, so a given track's id changes whenever the order changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Maps a fast-scroll section from 0 to 100 onto a row by proportion. For example, 51 rows and
     * section 50 give (50 × 50) / 100 = 25, and section 100 gives row 50, the last one.
     */
    public int getPositionForSection(int section) {
        int count = getCount();
        // With no rows the section number is returned unchanged.
        if (count == 0) return section;
        if (section > 100) section = 100;
        int index = 0;
        // A section of 0 or less keeps index 0.
        if (section > 0) {
            index = (count - 1) * section / 100;
            if (index < 0) {
                index = 0;
            }
        }
        return index;
    }

    /**
     * The inverse proportion: 200 rows and position 50 give 5000 / 200 = section 25, and position
     * 199 gives 99.
     */
    public int getSectionForPosition(int position) {
        int count = getCount();
        // With no rows the position is returned unchanged.
        if (count == 0) return position;
        int idx = (position * 100) / count;
        // The result is capped at 100.
        if (idx > 100) {
            idx = 100;
        }
        return idx;
    }

    public Object[] getSections() {
        return SectionLabels.sections;
    }

    // ★ ViewHolder 快取結構
    static class ViewHolder {
        TextView titleView;
        TextView dateView;
        TextView rateView;
        View colorView;
        Button itemButton;
    }

    /**
     * Fills one row from the track at visibleTracks[position]: highlight, color swatch, name, a
     * detail line, rating and a click handler. Recycled rows are reused through ViewHolder.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final Activity activity = (Activity) context;

        // 只有當位置有效時才描畫
        if (position < 0 || position >= visibleTracks.size()) return convertView;
        // The position is mapped to a track-store index. Everything below reads the track at that
        // index.
        int trackId = visibleTracks.get(position).value;

        //現在ロードされているカテゴリのトラックのみ、描画する
        if (!app.trackStore.isTrackVisible(trackId, parentType, 0)) {
            // A track not visible under parentType gets no drawing, and the caller receives
            // convertView exactly as it was passed.
            return convertView;
        }

        View vi;
        ViewHolder holder;

        // A new row is inflated only when none is recycled. Its child views are found once and
        // kept in a ViewHolder stored as the row's tag, so reused rows skip findViewById for them.
        if (convertView == null) {
            LayoutInflater li = activity.getLayoutInflater();
            vi = li.inflate(R.layout.selectortrackviewitem_layout, null);

            holder = new ViewHolder();
            holder.titleView = vi.findViewById(R.id.trackviewTitle);
            holder.colorView = vi.findViewById(R.id.trackviewColor);
            holder.dateView = vi.findViewById(R.id.trackviewDate);
            holder.rateView = vi.findViewById(R.id.trackviewRate);
            holder.itemButton = vi.findViewById(R.id.trackviewItemButton2);

            vi.setTag(holder);
        } else {
            vi = convertView;
            holder = (ViewHolder) vi.getTag();
        }
        // ハイライト表示処理（選択行の背景色）
        LinearLayout rl = vi.findViewById(R.id.trackviewRow);
        if (selectedTrackId == visibleTracks.get(position).value) {
            // The background is set in both branches, because a recycled row may still carry the
            // highlight from a previous track.
            rl.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
        } else {
            rl.setBackgroundColor(0);
        }

        // トラックの表示色
        int argb = Color.argb(
                (int) app.trackStore.tracks.get(trackId).alpha & 0xFF,
                (int) app.trackStore.tracks.get(trackId).red & 0xFF,
                (int) app.trackStore.tracks.get(trackId).green & 0xFF,
                (int) app.trackStore.tracks.get(trackId).blue & 0xFF
        );
        // Each channel keeps only its low 8 bits. For example, 256 becomes 0 and 300 becomes 44.
        holder.colorView.setBackgroundColor(argb);

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss", Locale.US
        );
        // Digits use Locale.US while the clock time follows the device's default time zone.
        sdf.setTimeZone(TimeZone.getDefault());
        String dateString = sdf.format(
                new Date(app.trackStore.tracks.get(trackId).startTime)
        );

        holder.titleView.setText(
                app.trackStore.tracks.get(trackId).name
        );
        String message = "";

        // For category 23 the detail line starts with the track's category name in angle brackets
        // instead of point count and length.
        if (parentType != 23) {
            message = String.format(Locale.US, "%d", app.trackStore.tracks.get(trackId).pointCount) + "点 ";
            // length / 1000.0 turns the stored length into kilometers before unit conversion. For
            // example, 12345 becomes 12.345, which would show as 12.3 if unchanged by the
            // conversion.
            message += String.format(Locale.US, "%.1f", units.convertDistance(app.trackStore.tracks.get(trackId).length / 1000.0, 0)) + units.distanceUnit("km");
            message += " ";
        } else {
            String catStr = "";
            catStr += "<";
            catStr += app.trackStore.categoryTable.getName(
                    app.trackStore.tracks.get(trackId).category
            );
            catStr += "> ";
            message = catStr;
        }
        message += dateString;

        // The memo is added in brackets only when it is non-empty.
        if (!app.trackStore.tracks.get(trackId).memo.equals("")) {
            message += " [";
            message += app.trackStore.tracks.get(trackId).memo;
            message += "]";
        }
        holder.dateView.setText(message);

        // Only rates 0 to 5 index ratingLabels, from no stars to five stars. Other values leave
        // the rate text untouched.
        if ((app.trackStore.tracks.get(trackId).rate >= 0) &&
                (app.trackStore.tracks.get(trackId).rate < ratingLabels.length)) {

            holder.rateView.setText(
                    ratingLabels[app.trackStore.tracks.get(trackId).rate]
            );
        }

        // タグを照合してクリックリスナーを設定
        holder.itemButton.setTag(Integer.valueOf(trackId));

        // The listener reads the id from the button's tag at click time, so it reports the track
        // this row shows now.
        holder.itemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickedId = (Integer) v.getTag();
                ((SelectorTrackViewActivity) activity).finishWithResult(clickedId);
            }
        });

        return vi;
    }

    /**
     * デフォルトのソートタイプを保存します（非同期ソート開始時に呼び出し）。
     */
    void saveDefaultSortType() {
        // Records time order as the stored type while an asynchronous sort runs. The completion
        // step's saveSortPreferences later writes the real type, so a settings load before then
        // starts in time order.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(
                AppContext.getInstance().getContext()
        );
        SharedPreferences.Editor edit = p.edit();
        edit.putInt(
                "TrackViewController.sorttype",
                SORT_BY_TIME
        );
        edit.apply();
    }

    /**
     * 表示リストを作り直してソートします。
     * 軽いソートはメインスレッドで、更新日時・位置関連のソートは
     * バックグラウンドスレッドで実行します。
     */
    void rebuildAndSort() {
        // The list is emptied and refilled in place, so the adapter keeps the same list object.
        visibleTracks.clear();
        // Raising the count makes every background copy taken earlier stale, so its completion
        // step will not put it in place.
        sortGeneration++;
        // An empty filteredTracks means no filter, so every track visible under parentType is
        // listed. Otherwise the filtered ids are copied as they are, without a visibility check.
        if (filteredTracks.size() == 0) {
            for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                if (app.trackStore.isTrackVisible(
                        i, parentType, 0
                )) {
                    visibleTracks.add(
                            new IntWrapper(i)
                    );
                }
            }
        } else {
            for (int i = 0; i < filteredTracks.size(); i++) {
                visibleTracks.add(
                        new IntWrapper(
                                filteredTracks.get(i).value
                        )
                );
            }
        }
        // Name order compares b to a when sortDescending is false, so for example "B" comes before
        // "A".
        if (sortType == SORT_BY_NAME) {
            sorted = false;
            Collections.sort(visibleTracks, new Comparator<IntWrapper>() {
                public int compare(IntWrapper ai, IntWrapper bi) {
                    if (!sortDescending)
                        return app.trackStore.tracks.get(bi.value).name.compareTo(
                                app.trackStore.tracks.get(ai.value).name
                        );
                    else
                        return app.trackStore.tracks.get(ai.value).name.compareTo(
                                app.trackStore.tracks.get(bi.value).name
                        );
                }
            });
            // The in-place sorts finish before returning, so sorted and the saved settings are
            // current right away.
            sorted = true;
            saveSortPreferences();
        } else if (sortType == SORT_BY_TIME) {
            sorted = false;
            // When sortDescending is false, compare(start 100, start 200) returns 1, which puts
            // the track starting at 200 first.
            Collections.sort(visibleTracks, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper ai, IntWrapper bi) {
                    if (app.trackStore.tracks.get(ai.value).startTime == app.trackStore.tracks.get(bi.value).startTime) {
                        return 0;
                    }
                    if (!sortDescending) {
                        return app.trackStore.tracks.get(ai.value).startTime <= app.trackStore.tracks.get(bi.value).startTime ? 1 : -1;
                    } else {
                        return app.trackStore.tracks.get(ai.value).startTime >= app.trackStore.tracks.get(bi.value).startTime ? 1 : -1;
                    }
                }
            });
            sorted = true;
            saveSortPreferences();
        } else if (sortType == SORT_BY_UPDATED_TIME) {
            sorted = false;

            // 忙碌狀態顯示並鎖定旋轉
            ((SelectorTrackViewActivity) context).menuBar.setBusy(true);
            // Unlike the in-place sorts, settings are saved only in the completion step below.
            saveDefaultSortType();
            ChoiceDialog.lockOrientation((SelectorTrackViewActivity) context);

            // A copy of visibleTracks is sorted on the sort thread.
            final ArrayList<IntWrapper> sortedTracks = new ArrayList<IntWrapper>(visibleTracks);
            // The count is taken now and compared on the main thread once the sort is done.
            final int generation = sortGeneration;
            // trackLastModified is called inside every comparison, so that work happens on the
            // sort thread and not the UI thread.
            sortHandler.post(new Runnable() {
                public void run() {
                    Collections.sort(sortedTracks, new Comparator<IntWrapper>() {
                        @Override
                        public int compare(IntWrapper ai, IntWrapper bi) {
                            if (!sortDescending) {
                                if (app.trackStore.trackLastModified(ai.value) == app.trackStore.trackLastModified(bi.value)) {
                                    return 0;
                                }
                                return app.trackStore.trackLastModified(ai.value) <= app.trackStore.trackLastModified(bi.value) ? 1 : -1;
                            } else {
                                if (app.trackStore.trackLastModified(ai.value) == app.trackStore.trackLastModified(bi.value)) {
                                    return 0;
                                }
                                return app.trackStore.trackLastModified(ai.value) >= app.trackStore.trackLastModified(bi.value) ? 1 : -1;
                            }
                        }
                    });
                    // View updates must happen on the main thread, so completion is posted back
                    // there. The copy replaces visibleTracks unless the list was rebuilt meanwhile.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (generation == sortGeneration) {
                                visibleTracks.clear();
                                visibleTracks.addAll(sortedTracks);
                                sorted = true;
                            }
                            // These steps run even when the copy is dropped, so orientation and
                            // the busy state are always released.
                            ChoiceDialog.unlockOrientation((SelectorTrackViewActivity) context);
                            notifyDataSetChanged();
                            ((SelectorTrackViewActivity) context).menuBar.setBusy(false);
                            saveSortPreferences();

                            // 非同期処理完了後、指定されたスクロール位置があれば実行
                            if (pendingScrollPosition != -1) {
                                ((SelectorTrackViewActivity) context).selectTrack(pendingScrollPosition);
                                pendingScrollPosition = -1;
                            }
                        }
                    });
                }
            });
        } else if (sortType == SORT_BY_MEMO) {
            sorted = false;
            // Memo order uses the same reversed string comparison as name order.
            Collections.sort(visibleTracks, new Comparator<IntWrapper>() {
                public int compare(IntWrapper ai, IntWrapper bi) {
                    if (!sortDescending)
                        return app.trackStore.tracks.get(bi.value).memo.compareTo(
                                app.trackStore.tracks.get(ai.value).memo
                        );
                    else
                        return app.trackStore.tracks.get(ai.value).memo.compareTo(
                                app.trackStore.tracks.get(bi.value).memo
                        );
                }
            });
            sorted = true;
            saveSortPreferences();
        } else if (sortType == SORT_BY_COLOR) {
            sorted = false;
            Collections.sort(visibleTracks, new Comparator<IntWrapper>() {
                public int compare(IntWrapper ai, IntWrapper bi) {
                    // Colors compare as the ints FileNames.packRgb returns, with the larger value
                    // first when sortDescending is false.
                    int at = FileNames.packRgb(
                            app.trackStore.tracks.get(ai.value).red,
                            app.trackStore.tracks.get(ai.value).green,
                            app.trackStore.tracks.get(ai.value).blue
                    );
                    int bt = FileNames.packRgb(
                            app.trackStore.tracks.get(bi.value).red,
                            app.trackStore.tracks.get(bi.value).green,
                            app.trackStore.tracks.get(bi.value).blue
                    );
                    if (at == bt) {
                        return 0;
                    } else {
                        if (!sortDescending) {
                            return at <= bt ? 1 : -1;
                        } else {
                            return at >= bt ? 1 : -1;
                        }
                    }
                }
            });
            sorted = true;
            saveSortPreferences();
        } else if (sortType == SORT_BY_SIZE) {
            sorted = false;
            Collections.sort(visibleTracks, new Comparator<IntWrapper>() {
                public int compare(IntWrapper ai, IntWrapper bi) {
                    // Size means pointCount, with more points first when sortDescending is false.
                    if (app.trackStore.tracks.get(ai.value).pointCount == app.trackStore.tracks.get(bi.value).pointCount) {
                        return 0;
                    } else {
                        if (!sortDescending) {
                            int a = app.trackStore.tracks.get(ai.value).pointCount;
                            int b = app.trackStore.tracks.get(bi.value).pointCount;
                            return a <= b ? 1 : -1;
                        } else {
                            int a = app.trackStore.tracks.get(ai.value).pointCount;
                            int b = app.trackStore.tracks.get(bi.value).pointCount;
                            return a >= b ? 1 : -1;
                        }
                    }
                }
            });
            sorted = true;
            saveSortPreferences();
        } else if (sortType == SORT_BY_DISTANCE) {
            sorted = false;
            Collections.sort(visibleTracks, new Comparator<IntWrapper>() {
                public int compare(IntWrapper ai, IntWrapper bi) {
                    // Length uses !(a > b), which returns 1 when a is the shorter track, so longer
                    // tracks come first when sortDescending is false.
                    if (app.trackStore.tracks.get(ai.value).length == app.trackStore.tracks.get(bi.value).length) {
                        return 0;
                    } else {
                        Track at = app.trackStore.tracks.get(ai.value);
                        if (!sortDescending) {
                            return !(at.length > app.trackStore.tracks.get(bi.value).length) ? 1 : -1;
                        } else {
                            return !(at.length < app.trackStore.tracks.get(bi.value).length) ? 1 : -1;
                        }
                    }
                }
            });
            sorted = true;
            saveSortPreferences();
        } else if (sortType == SORT_BY_DURATION) {
            sorted = false;
            Collections.sort(visibleTracks, new Comparator<IntWrapper>() {
                public int compare(IntWrapper ai, IntWrapper bi) {
                    // 所要時間（終了時刻 - 開始時刻）で比較
                    long a = app.trackStore.tracks.get(ai.value).endTime - app.trackStore.tracks.get(ai.value).startTime;
                    // Duration is endTime − startTime. For example, spans of 600000 and 300000 put
                    // the 600000 track first when sortDescending is false.
                    long b = app.trackStore.tracks.get(bi.value).endTime - app.trackStore.tracks.get(bi.value).startTime;
                    if (a == b) {
                        return 0;
                    } else {
                        if (!sortDescending) {
                            return a <= b ? 1 : -1;
                        } else {
                            return a >= b ? 1 : -1;
                        }
                    }
                }
            });
            sorted = true;
            saveSortPreferences();
        } else if (sortType == SORT_BY_RATE) {
            sorted = false;
            Collections.sort(visibleTracks, new Comparator<IntWrapper>() {
                public int compare(IntWrapper ai, IntWrapper bi) {
                    // Rate order puts the higher rate first when sortDescending is false.
                    if (app.trackStore.tracks.get(ai.value).rate == app.trackStore.tracks.get(bi.value).rate) {
                        return 0;
                    } else {
                        if (!sortDescending) {
                            int a = app.trackStore.tracks.get(ai.value).rate;
                            int b = app.trackStore.tracks.get(bi.value).rate;
                            return a <= b ? 1 : -1;
                        } else {
                            int a = app.trackStore.tracks.get(ai.value).rate;
                            int b = app.trackStore.tracks.get(bi.value).rate;
                            return a >= b ? 1 : -1;
                        }
                    }
                }
            });
            sorted = true;
            saveSortPreferences();
        } else if (sortType == SORT_BY_CURRENT_POSITION) {
            sorted = false;

            double centerLat, centerLon;
            // Without autoRotate the distance is measured from the map center. With autoRotate it
            // is measured from the location tracker's last position.
            if (!app.settings.autoRotate) {
                centerLat = app.mapControl.centerLat;
                centerLon = app.mapControl.centerLng;
            } else {
                centerLat = app.trackStore.locationTracker.lat;
                centerLon = app.trackStore.locationTracker.lon;
            }

            // ★ 忙碌狀態顯示
            ((SelectorTrackViewActivity) context).menuBar.setBusy(true);
            // ★ 鎖定旋轉
            saveDefaultSortType();
            ChoiceDialog.lockOrientation((SelectorTrackViewActivity) context);

            // ★ 啟動背景執行緒執行距離計算與排序
            sortHandler.post(
                    new CurrentPositionSortTask(this, centerLat, centerLon)
            );
        } else if (sortType == SORT_BY_MAP_CENTER) {
            sorted = false;
            // This sort always uses the map center, whatever the autoRotate setting.
            double centerLat = app.mapControl.centerLat;
            double centerLon = app.mapControl.centerLng;

            ((SelectorTrackViewActivity) context).menuBar.setBusy(true);
            saveDefaultSortType();
            ChoiceDialog.lockOrientation((SelectorTrackViewActivity) context);
            // The task copies visibleTracks and sortGeneration in its constructor, here on the
            // calling thread. On the sort thread it loads points only for tracks whose origin
            // latitude is below -90, fills the origin, and sorts with MapCenterComparator.
            sortHandler.post(new MapCenterSortTask(this, centerLat, centerLon));
        }
    }
}
