/*
 * Backs the waypoint selector list. items holds indices into app.trackData.waypoints, built either
 * from every waypoint visible under parentId or from filteredItems, then ordered by the chosen
 * sort. Name, time, note, icon and height sorts run inline in rebuildItems. The two distance sorts
 * copy items, sort the copy on a dedicated HandlerThread and swap it in on the main thread,
 * showing progress and locking orientation meanwhile. Sort type, direction and parent are kept in
 * SharedPreferences, and SectionIndexer maps positions to 0–100 percent sections for fast
 * scrolling.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

public class WaypointAdapter extends BaseAdapter implements SectionIndexer {
    Context context = null;
    SuperDemApplication app = null;
    /**
     * Sort type codes 0 to 6. sortNames gives one label per code in the same order.
     */
    int SORT_BY_TIME = 0;
    int SORT_BY_NAME = 1;
    int SORT_BY_NOTE = 2;
    int SORT_BY_ICON= 3;
    int SORT_BY_HEIGHT = 4;
    int SORT_BY_CURRENT_POSITION = 5;
    int SORT_BY_CENTER = 6;
    String sortNames[] = {"時刻順", "名前順", "備考順", "アイコン順", "標高順", "現在位置", "中心から"};
    String arrowSymbols[] = {"▼", "▲"};
    int defaultSortType = SORT_BY_CENTER;
    int noParent = 0;
    /**
     * Category whose waypoints are listed. loadSettings falls back to 1 when
     * categoryTable.isAncestor(parentId, 1) rejects the stored value.
     */
    int parentId = 1;
    /**
     * Waypoint index whose row is highlighted. -1 matches no index, so no row is highlighted.
     */
    int selectedId = -1;
    
    /**
     * Entries are waypoint indices, not list positions. getView and every comparator dereference
     * them into trackData.waypoints.
     */
    ArrayList<IntWrapper> items = new ArrayList<>(); //表示するウェイポイントの一覧
    int sortType = SORT_BY_TIME;
    boolean sortAscending = false;
    ArrayList<IntWrapper> filteredItems = new ArrayList<>(); //空でなければこちらから一覧を作る

    GeoCalculator distanceCalculator = new GeoCalculator();

    /**
     * Cleared in loadSettings and at the start of each sort branch. Set true after an inline sort
     * completes or when a done task applies a background sort's result.
     */
    public boolean sorted = false;

    /**
     * Read and reset to -1 by the sort done tasks. loadSettings also resets it.
     */
    public int pendingScrollPosition = -1; // ソート完了後にスクロールする位置

    /**
     * A single background looper serves both distance sorts, so posted sorts run one at a time in
     * posting order.
     */
    private HandlerThread sortThread;
    private Handler sortHandler;

    /**
     * The context must be a SelectorWaypointViewActivity, since it is cast to reach the
     * application. The sort thread is started before loadSettings because loadSettings rebuilds
     * items and may post a distance sort to sortHandler.
     */
    public WaypointAdapter(Context c, boolean restore) {
        context = c;
        app = (SuperDemApplication)((SelectorWaypointViewActivity) c).getApplication();

        // ★ ソート専用スレッドを作成
        sortThread = new HandlerThread("sortThread");
        sortThread.start();
        sortHandler = new Handler(sortThread.getLooper());

        loadSettings(restore);
    }

    // the owning activity ends sortThread from onDestroy
    void quitSortThread() {
        // Once the looper quits, sorts posted to sortHandler are not run.
        sortThread.quit();
    }

    /**
     * Linear search for the list position holding waypoint index pt. A missing index returns 0,
     * the same as a match in the first row: for items [7, 3], 3 gives 1 and 9 gives 0.
     */
    int indexOfId(int pt) {
        int result = 0;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == pt) {
                result = i;
                break;
            }
        }

        return  result;
    }

    /**
     * Resets the sort state and reads the stored settings. The defaults are time order with
     * sortAscending false, which puts the newest first, and parent 1. It then rebuilds items,
     * which may start a background sort.
     */
    void loadSettings(boolean restore) {
        sorted = false;
        pendingScrollPosition = -1;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        sortType = pref.getInt("WaypointViewController.sorttype", SORT_BY_TIME);
        sortAscending = pref.getBoolean("WaypointViewController.sortdirection", false);
        parentId = pref.getInt("WaypointViewController.parent", 1);

        if (! app.trackData.categoryTable.isAncestor(parentId, 1)) {
            parentId = 1;
        }

        rebuildItems();
    }

    /**
     * Uses the same keys loadSettings reads. apply writes to disk asynchronously.
     */
    void saveSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("WaypointViewController.sorttype", sortType);
        editor.putBoolean("WaypointViewController.sortdirection", sortAscending);
        editor.putInt("WaypointViewController.parent", parentId);
        editor.apply();
    }

    /**
     * Stores SORT_BY_TIME rather than the current type. While a distance sort is running, time
     * order is therefore the saved choice until the done task calls saveSettings with the real
     * type.
     */
    void saveSortType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("WaypointViewController.sorttype", SORT_BY_TIME);
        editor.apply();
    }

    @Override
    public int getCount() {
        // The count always matches items, so every row position is backed by an entry.
        return items.size();
    }

    /**
     * Always null, so callers map positions through items themselves.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
	    
    /**
     * Sections are percentages of the list. With 201 items, section 50 maps to 200*50/100 = 100.
     * Sections above 100 are clamped, section 0 or below gives 0, and an empty list returns the
     * section unchanged.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        int itemCount = getCount();
        if (itemCount == 0) {
            return sectionIndex;
        }
        if (sectionIndex > 100) {
            sectionIndex = 100;
        }

        int result = 0;
        if (sectionIndex > 0) {
            result = (itemCount - 1) * sectionIndex / 100;
            if (result < 0) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Inverse of the percentage mapping. With 201 items, position 100 gives 10000/201 = 49,
     * clamped to at most 100. An empty list returns the position unchanged.
     */
    @Override
    public int getSectionForPosition(int absolutePos) {
        int itemCount = getCount();
        if (itemCount == 0) {
            return absolutePos;
        } else {
            int result = absolutePos * 100 / itemCount;
            if (result > 100) {
                result = 100;
            }
            return result;
        }
    }

      @Override
       public Object[] getSections() {
        return SectionLabels.sections;
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        ImageView overlay;
        ImageView photo;
        TextView title;
        TextView date;
        Button button1;
        Button button2;
    }

    /**
     * Rows that are out of range, or whose waypoint is not visible under parentId, get no binding,
     * and convertView is returned as given.
     */
    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        View result = convertView;
        ViewHolder holder = null;
        final Activity activity = (Activity)context;

        if (i >= 0 && i < items.size()){
            final int index = items.get(i).value;
            if (this.app.trackData.isWaypointVisible(index, parentId)) {
                if (convertView == null) {
                    result = activity.getLayoutInflater().inflate(R.layout.selectorwaypointviewitem_layout, null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) result.findViewById(R.id.waypointviewIcon);
                    holder.overlay = (ImageView) result.findViewById(R.id.waypointviewOverlay);
                    holder.photo = (ImageView) result.findViewById(R.id.waypointviewPhoto);
                    holder.title = (TextView) result.findViewById(R.id.waypointviewTitle);
                    holder.date = (TextView) result.findViewById(R.id.waypointviewDate);
                    holder.button1 = (Button) result.findViewById(R.id.waypointviewItemButton1);
                    holder.button2 = (Button) result.findViewById(R.id.waypointviewItemButton2);
                    result.setTag(holder);
                } else {
                    result = convertView;
                    holder = (ViewHolder) result.getTag();
                }
                // 選択状態に応じて背景色を変更
                LinearLayout rowLayout = result.findViewById(R.id.waypointviewRow);
                // Matching the waypoint index rather than the position keeps the highlight on the
                // right waypoint after a re-sort. Both branches set a color, so a recycled row
                // never keeps an old highlight.
                if (selectedId == items.get(i).value) {
                    rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.superTextAmber2));
                } else {
                    rowLayout.setBackgroundColor(Color.TRANSPARENT); // 色を解除
                }
                holder.icon.setImageBitmap(app.iconProvider.getIconBitmap(app.trackData.waypoints.get(index).icon));
                // Each branch sets visibility because a recycled row may carry the previous
                // waypoint's overlay or photo state.
                if (app.trackData.waypoints.get(index).marked) {
                    holder.overlay.setVisibility(View.VISIBLE);
                    holder.overlay.setImageBitmap(app.iconProvider.getIconBitmap(800011));
                } else {
                    holder.overlay.setVisibility(View.INVISIBLE);
                }
                if (app.trackData.waypoints.get(index).attachments != null) {
                    holder.photo.setVisibility(View.VISIBLE);
                    holder.photo.setImageBitmap(app.iconProvider.getIconBitmap(800020));
                } else {
                    holder.photo.setVisibility(View.INVISIBLE);
                }

                // The index is stored in the button's tag and read back in the listener, so a
                // click acts on the waypoint most recently bound to this recycled row.
                holder.button1.setTag(index);
                holder.button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int)v.getTag();
                        ((SelectorWaypointViewActivity)activity).selectAndClose(index);
                    }
                });

                // 日付フォーマットを設定 (年/月/日 時:分:秒)
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                // ★ TimeZoneを明示的に設定
                formatter.setTimeZone(TimeZone.getDefault());
                String dtStr = formatter.format(new Date(app.trackData.waypoints.get(index).time));

                holder.title.setText(app.trackData.waypoints.get(index).name);
                StringBuilder note = new StringBuilder("");
                // The note reads like "<category> yyyy/MM/dd HH:mm:ss [memo]". The category part
                // appears only when parentId is 21, and the bracketed memo only when the memo has
                // text.
                if (parentId == 21) {
                    note.append("<" + app.trackData.categoryTable.getName(app.trackData.waypoints.get(index).category) + "> ");
                }
                note.append(dtStr);
                if (! app.trackData.waypoints.get(index).memo.equals("")) {
                    note.append(" [" + app.trackData.waypoints.get(index).memo + "]");
                }
                holder.date.setText(note.toString());
                holder.button2.setTag(index);
                holder.button2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int index = (int)v.getTag();
                        ((SelectorWaypointViewActivity)activity).selectAndClose(index);
                    }
                });
            }
        }

        return  result;
    }

    /**
     * Rebuilds items from scratch. It then either sorts in place with one of five comparators, or
     * hands the list to a background distance sort and returns early. An unknown sortType leaves
     * items in build order, unsorted and unsaved.
     */
    void rebuildItems() {
        items.clear();
        // With no filter, each waypoint index visible under parentId is listed in index order.
        // Otherwise the filter's indices are copied into new wrappers without a visibility check.
        if (filteredItems.size() == 0) {
            for (int i = 0; i < this.app.trackData.waypoints.size(); i++) {
                if (this.app.trackData.isWaypointVisible(i, parentId)) {
                    items.add(new IntWrapper(i));
                }
            }
        } else {
            for (int i = 0; i < filteredItems.size(); i++) {
                items.add(new IntWrapper(filteredItems.get(i).value));
            }
        }

        Comparator<IntWrapper> comparator;
        if (sortType == SORT_BY_NAME) {
            sorted = false;
            // Name and note orders use String.compareTo, which compares UTF-16 code units and is
            // case-sensitive, so ascending puts "B" before "a".
            comparator = new Comparator<IntWrapper>() {
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (sortAscending == true) {
                        return app.trackData.waypoints.get(lhs.value).name.compareTo(app.trackData.waypoints.get(rhs.value).name);
                    } else {
                        return app.trackData.waypoints.get(rhs.value).name.compareTo(app.trackData.waypoints.get(lhs.value).name);
                    }
                }
            };
        } else if (sortType == SORT_BY_TIME) {
            sorted = false;
            comparator = new Comparator<IntWrapper>() {
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    // Equal values return 0 before direction is applied, so Collections.sort,
                    // being stable, keeps tied waypoints in index order. With sortAscending false
                    // the later time comes first.
                    if (app.trackData.waypoints.get(lhs.value).time == app.trackData.waypoints.get(rhs.value).time) {
                        return 0;
                    }
                    if (sortAscending == true) {
                        return (app.trackData.waypoints.get(lhs.value).time < app.trackData.waypoints.get(rhs.value).time) ? -1: 1;
                    } else {
                        return (app.trackData.waypoints.get(lhs.value).time > app.trackData.waypoints.get(rhs.value).time) ? -1: 1;
                    }
                }
            };
        } else if (sortType == SORT_BY_NOTE) {
            sorted = false;
            comparator = new Comparator<IntWrapper>() {
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (sortAscending == true) {
                        return app.trackData.waypoints.get(lhs.value).memo.compareTo(app.trackData.waypoints.get(rhs.value).memo);
                    } else {
                        return app.trackData.waypoints.get(rhs.value).memo.compareTo(app.trackData.waypoints.get(lhs.value).memo);
                    }
                }
            };
        } else if (sortType == SORT_BY_ICON) {
            sorted = false;
            comparator = new Comparator<IntWrapper>() {
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (app.trackData.waypoints.get(lhs.value).icon == app.trackData.waypoints.get(rhs.value).icon) {
                        return 0;
                    }
                    if (sortAscending == true) {
                        return (app.trackData.waypoints.get(lhs.value).icon < app.trackData.waypoints.get(rhs.value).icon) ? -1: 1;
                    } else {
                        return (app.trackData.waypoints.get(lhs.value).icon > app.trackData.waypoints.get(rhs.value).icon) ? -1: 1;
                    }
                }
            };
        }  else if (sortType == SORT_BY_HEIGHT) {
            sorted = false;
            comparator = new Comparator<IntWrapper>() {
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (app.trackData.waypoints.get(lhs.value).altitude == app.trackData.waypoints.get(rhs.value).altitude) {
                        return 0;
                    }
                    if (sortAscending == true) {
                        return (app.trackData.waypoints.get(lhs.value).altitude < app.trackData.waypoints.get(rhs.value).altitude) ? -1: 1;
                    } else {
                        return (app.trackData.waypoints.get(lhs.value).altitude > app.trackData.waypoints.get(rhs.value).altitude) ? -1: 1;
                    }
                }
            };
        }  else if (sortType == SORT_BY_CURRENT_POSITION) {
            sorted = false;
            // 1. 基準点の座標を取得
            double calcLat, calcLon;
            // With the GPS (autoRotate) off, the reference point is the map center; otherwise it is the
            // stats view position.
            if (!app.settings.autoRotate) {
                calcLat = app.mapControl.centerLat;
                calcLon = app.mapControl.centerLng;
            } else {
                calcLat = app.trackData.locationTracker.lat;
                calcLon = app.trackData.locationTracker.lon;
            }

            // 2. UIロック
            ((SelectorWaypointViewActivity)context).menuBar.setProgressVisible(true);
            saveSortType();
            // DistanceSortDone releases this lock and hides the progress indicator once the sorted
            // list is applied.
            ChoiceDialog.lockOrientation((SelectorWaypointViewActivity)context);

            // The task copies items now, on the main thread, so it sorts the list just rebuilt.
            // items itself stays in build order until the done task replaces it.
            sortHandler.post(new DistanceSortTask(WaypointAdapter.this, calcLat, calcLon));

            // Returning skips the inline sort and saveSettings, because the done task saves
            // instead.
            return;
        }

        else if (sortType == SORT_BY_CENTER) {
            sorted = false;
            // 1. 表示中心の座標を取得
            double calcLat, calcLon;
            // Always uses the map center, whatever autoRotate is, unlike the current-position
            // sort.
            calcLat = app.mapControl.centerLat;
            calcLon = app.mapControl.centerLng;

            // 2. UIロック
            ((SelectorWaypointViewActivity)context).menuBar.setProgressVisible(true);
            saveSortType();
            ChoiceDialog.lockOrientation((SelectorWaypointViewActivity)context);

            // As with the distance sort, the copy is taken here and CenterSortDone later unlocks,
            // hides progress and saves.
            sortHandler.post(new CenterSortTask(WaypointAdapter.this, calcLat, calcLon));

            return;
        }

        else {
            // Unknown sort types leave sorted false and save nothing.
            return;
        }
        // Runs on the calling thread. sorted is set and the settings saved only for the five
        // inline sort types.
        Collections.sort(items, comparator);
        sorted = true;
        //SharedPreferenceにソート設定を保存する
        saveSettings();
    }
}
