/*
 * Backs the waypoint list: items holds indexes into app.trackStore.waypoints in display order,
 * rebuilt by rebuildList from the filter results or from every waypoint visible under parentId.
 * Name, time, memo, icon and altitude sorts finish on the calling thread. The two distance sorts
 * mark the menu busy, lock orientation and post a task to sortThread, whose callback later
 * installs the result. Row clicks are ignored while sortReady is false. Sort type, direction and
 * parentId persist in default SharedPreferences, read by loadPreferences from the constructor and
 * written back after each sort.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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

public class WaypointViewAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Must be the owning WaypointViewActivity, since many methods and both sort callbacks cast it
     * to that class.
     */
    Context context = null;
    SuperDemApplication app = null;
    /**
     * Values for sortType; rebuildList handles 0 to 4 inline and hands 5 and 6, the distance
     * sorts, to sortThread.
     */
    int SORT_BY_TIME = 0;
    int SORT_BY_NAME = 1;
    int SORT_BY_NOTE = 2;
    int SORT_BY_ICON = 3;
    int SORT_BY_ALTITUDE = 4;
    int SORT_BY_CURRENT_POSITION = 5;
    int SORT_BY_CENTER = 6;
    String[] sortLabels = { "時刻順", "名前順", "備考順", "アイコン順", "標高順", "現在位置", "中心から" };
    String[] sortArrows = { "▼", "▲" };
    int sortOptionCount = 6;
    /**
     * Set by toggleCheck and toggleVisibility whenever a row's check or visibility is touched;
     * nothing in this class clears it.
     */
    boolean dirty = false;
    int PARENT_NONE = 0;
    /**
     * Category whose waypoints are listed. loadPreferences falls back to 1 when
     * categoryTable.isAncestor(parentId, 1) is false, and getView prefixes category names only
     * when it is 21.
     */
    int parentId = 1;
    /**
     * getView compares this against a waypoint index, items' value, not a row position, so a
     * highlight follows the waypoint across re-sorts; -1 matches no row.
     */
    int selectedPosition = -1;
    /**
     * Row order as shown. Each value is a waypoint index. The distance sorts reorder a copy on
     * sortThread that their callbacks put in place.
     */
    ArrayList<IntWrapper> items = new ArrayList<IntWrapper>();
    int sortType = SORT_BY_TIME;
    /**
     * Read by every comparator at compare time, so a change while a distance sort runs on
     * sortThread affects that sort's remaining comparisons.
     */
    boolean sortAscending = false;
    /**
     * When non-empty, rebuildList lists exactly these indexes instead of scanning visibility, so
     * an empty filter means every visible waypoint is shown.
     */
    ArrayList<IntWrapper> filteredItems = new ArrayList<IntWrapper>();
    Bitmap checkedIcon = null;
    Bitmap uncheckedIcon = null;
    /**
     * Shared by both distance comparators, which call it from sortThread.
     */
    GeoCalculator distanceCalculator = new GeoCalculator();
    /**
     * Cleared by loadPreferences and at the start of every sort; each row click handler returns
     * early until it is true again.
     */
    public boolean sortReady = false;
    /**
     * -1 means none; otherwise a distance-sort callback passes it to selectItem after installing
     * the sorted rows and resets it to -1.
     */
    public int pendingScrollPosition = -1;

    private HandlerThread sortThread;
    private Handler sortHandler;

    /**
     * The sort thread is started before loadPreferences because loadPreferences calls rebuildList,
     * which may post a distance sort to sortHandler straight away.
     */
    public WaypointViewAdapter(Context current, boolean keepChecks) {
        context = current;
        app = (SuperDemApplication) ((WaypointViewActivity) current).getApplication();
        checkedIcon = BitmapFactory.decodeResource(current.getResources(), R.drawable.checked_on);
        uncheckedIcon = BitmapFactory.decodeResource(current.getResources(), R.drawable.toggle_off);
        sortThread = new HandlerThread("sortThread");
        sortThread.start();
        sortHandler = new Handler(sortThread.getLooper());
        loadPreferences(keepChecks);
    }

    // the owning activity ends sortThread from onDestroy
    void quitSortThread() {
        // HandlerThread.quit discards messages not yet started, so a queued sort never runs and
        // its callback never reaches the main thread.
        sortThread.quit();
    }

    /**
     * n is a waypoint index, not a row. Only the positive button acts: it removes the waypoint,
     * reruns the activity's search quietly, then refreshes map icon placement and redraws.
     */
    void confirmDeletePoint(final int n) {
        String text = app.trackStore.waypoints.get(n).name + "を完全に削除してよろしいですか?\nもとには戻せません";
        new AlertDialog.Builder(context, R.style.StandardAlertDialog).setTitle("ポイントの削除").setMessage(text).setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                app.trackStore.removeWaypoint(n, true);
                ((WaypointViewActivity) context).searchQuietly();
                app.mapControl.updateIconPlacement();
                app.mapControl.redraw();
            }
        }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Counts and deletes by scanning every waypoint visible under parentId rather than items, so a
     * checked waypoint outside the current filter is included. With no checks, no dialog appears.
     * Indexes are collected in ascending order before one removeWaypoints call, and the table is
     * saved explicitly afterwards.
     */
    void confirmDeleteChecked() {
        int checkedCount = countChecked();
        if (checkedCount > 0) {
            String text = String.format(Locale.US, "%d", checkedCount);
            text += "個のポイントを完全に削除してよろしいですか?\nもとには戻せません";
            new AlertDialog.Builder(context, R.style.StandardAlertDialog).setTitle("ポイントの削除")
                    .setMessage(text).setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ArrayList<Integer> ids = new ArrayList<Integer>();
                            for (int i = 0; i < app.trackStore.waypoints.size(); ++i) {
                                if (app.trackStore.isWaypointVisible(i, parentId)) {
                                    if (app.trackStore.waypoints.get(i).selected) {
                                        ids.add(i);
                                    }
                                }
                            }
                            app.trackStore.removeWaypoints(ids, false);
                            app.trackStore.saveWaypointTable();
                            ((WaypointViewActivity) context).searchQuietly();
                            app.mapControl.updateIconPlacement();
                            app.mapControl.redraw();
                            app.pointNavigator.refreshState();
                        }
                    }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    /**
     * Linear scan from waypoint index to row position; an absent index returns 0, the same as a
     * match in the first row.
     */
    int findPosition(int n) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).value == n) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Uses the same visibility scope as confirmDeleteChecked, so the count matches what that
     * dialog deletes.
     */
    int countChecked() {
        int count = 0;

        for (int i = 0; i < app.trackStore.waypoints.size(); ++i) {
            if (app.trackStore.isWaypointVisible(i, parentId)) {
                if (app.trackStore.waypoints.get(i).selected) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * The count always matches items.size(), so every row position is backed by an entry.
     */
    public int getCount() {
        return items.size();
    }

    /**
     * Row data is reached through items inside getView, and callers of this BaseAdapter method get
     * null.
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * Ids are row positions, so a re-sort changes which waypoint an id refers to.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Child views of one row, stored as the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageButton checkBox;
        ImageView icon;
        ImageView overlay;
        ImageView photo;
        Button visibilityButton;
        TextView titleView;
        TextView dateView;
        Button button1, button2;
    }

    /**
     * Sections are percentages of the list from 0 to 100. With 250 rows, section 40 gives 40 * 249
     * / 100 = 99. Sections above 100 clamp to 100, the last row, and section 0 or below maps to
     * row 0. With no rows the section is returned unchanged.
     */
    public int getPositionForSection(int section) {
        int viewCount = getCount();
        if (viewCount == 0) {
            return section;
        }

        if (section > 100) {
            section = 100;
        }

        int position = 0;

        if (section > 0) {
            position = section * (viewCount - 1) / 100;
            if (position < 0) {
                position = 0;
            }
        }

        return position;
    }

    /**
     * Inverse of getPositionForSection. With 250 rows, position 99 gives 99 * 100 / 250 = 39. The
     * result is capped at 100, so with 10 rows position 5 gives 50.
     */
    public int getSectionForPosition(int position) {
        int viewCount = getCount();
        if (viewCount == 0) {
            return position;
        }

        int section = position * 100 / viewCount;
        if (section > 100) {
            section = 100;
        }

        return section;
    }

    public Object[] getSections() {
        return SectionLabels.sections;
    }

    /**
     * Binds the waypoint at items[position] to a new or recycled row. An out-of-range position, or
     * a waypoint no longer visible under parentId, returns convertView as given without binding.
     * Listeners are recreated on every bind and read the waypoint index from the view's tag.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final Activity activity = (Activity) context;

        if (position < 0 || position >= items.size())
            return convertView;
        final int n = items.get(position).value;
        if (!app.trackStore.isWaypointVisible(n, parentId)) {
            return convertView;
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.waypointviewitem_layout, null);
            holder = new ViewHolder();
            holder.checkBox = (ImageButton) convertView.findViewById(R.id.waypointviewCheck);
            holder.icon = (ImageView) convertView.findViewById(R.id.waypointviewIcon);
            holder.overlay = (ImageView) convertView.findViewById(R.id.waypointviewOverlay);
            holder.photo = (ImageView) convertView.findViewById(R.id.waypointviewPhoto);
            holder.visibilityButton = (Button) convertView.findViewById(R.id.waypointviewButton);
            holder.titleView = (TextView) convertView.findViewById(R.id.waypointviewTitle);
            holder.dateView = (TextView) convertView.findViewById(R.id.waypointviewDate);
            holder.button1 = (Button) convertView.findViewById(R.id.waypointviewItemButton1);
            holder.button2 = (Button) convertView.findViewById(R.id.waypointviewItemButton2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LinearLayout row = (LinearLayout) convertView.findViewById(R.id.waypointviewRow);
        BitmapDrawable background;
        // The highlight is cleared explicitly with color 0 because a recycled row may still carry
        // the previous waypoint's highlight.
        if (selectedPosition == items.get(position).value) {
            // selected
            row.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
        } else {
            row.setBackgroundColor(0);
        }
        if (app.trackStore.waypoints.get(n).selected) {
            background = new BitmapDrawable(context.getResources(), checkedIcon);
        } else {
            background = new BitmapDrawable(context.getResources(), uncheckedIcon);
        }
        holder.checkBox.setBackground(background);
        // The tag carries the waypoint index that toggleCheck reads, so a recycled row's button
        // acts on the waypoint now bound to it, not the one it was created for.
        holder.checkBox.setTag(n);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!sortReady) {
                    return;
                }
                toggleCheck(v);
            }
        });
        holder.icon.setImageBitmap(app.iconProvider.getIconBitmap(app.trackStore.waypoints.get(n).icon));
        if (app.trackStore.waypoints.get(n).marked) {
            holder.overlay.setVisibility(View.VISIBLE);
            holder.overlay.setImageBitmap(app.iconProvider.getIconBitmap(800011));
        } else {
            holder.overlay.setVisibility(View.INVISIBLE);
        }
        // A non-null attachments field shows the photo marker; otherwise the marker is hidden.
        if (app.trackStore.waypoints.get(n).attachments != null) {
            holder.photo.setVisibility(View.VISIBLE);
            holder.photo.setImageBitmap(app.iconProvider.getIconBitmap(800020));
        } else {
            holder.photo.setVisibility(View.INVISIBLE);
        }
        if (!app.trackStore.waypoints.get(n).visible) {
            holder.visibilityButton.setText("非表示");
            holder.visibilityButton.setTextColor(context.getResources().getColor(R.color.superBlue));
            holder.visibilityButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
        } else {
            holder.visibilityButton.setText("表示中");
            holder.visibilityButton.setTextColor(context.getResources().getColor(R.color.superWhite));
            holder.visibilityButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
        }
        holder.visibilityButton.setTag(n);
        holder.visibilityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!sortReady) {
                    return;
                }

                toggleVisibility(v);
            }
        });
        // Formatted as year/month/day and 24-hour time in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getDefault());
        String dateText = df.format(new Date(app.trackStore.waypoints.get(n).time));
        if (app.trackStore.historyLog.containsType(n, 2)) {
            holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.dateView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.titleView.setTypeface(Typeface.DEFAULT);
            holder.dateView.setTypeface(Typeface.DEFAULT);
        }
        holder.titleView.setText(app.trackStore.waypoints.get(n).name);
        StringBuilder sb = new StringBuilder("");
        // The subtitle reads "<category> time [memo]": the category appears only when parentId is
        // 21, and the bracketed memo only when the memo is non-empty.
        if (parentId == 21) {
            // prefix the category name
            sb.append("<");
            sb.append(app.trackStore.categoryTable.getName(app.trackStore.waypoints.get(n).category));
            sb.append("> ");
        }
        sb.append(dateText);
        if (!app.trackStore.waypoints.get(n).memo.equals("")) {
            sb.append(" [");
            sb.append(app.trackStore.waypoints.get(n).memo);
            sb.append("]");
        }
        holder.dateView.setText(sb.toString());
        holder.button1.setTag(n);
        holder.button2.setTag(n);
        // Both row buttons open the same point menu, taking the index from the tag at click time
        // rather than from the captured n.
        holder.button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!sortReady) {
                    return;
                }

                int n = (Integer) v.getTag();
                ((WaypointViewActivity) activity).showPointMenu(n);
            }
        });
        holder.button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!sortReady) {
                    return;
                }

                int n = (Integer) v.getTag();
                ((WaypointViewActivity) activity).showPointMenu(n);
            }
        });
        return convertView;
    }

    /**
     * Clears sortReady and any pending scroll, then restores type, direction and parent. With
     * keepChecks false, clearChecks runs after parentId is restored, so it clears the loaded
     * category's waypoints. It ends with rebuildList, which returns before the new order exists
     * when a distance sort is selected.
     */
    void loadPreferences(boolean keepChecks) {
        sortReady = false;
        pendingScrollPosition = -1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        sortType = prefs.getInt("WaypointViewController.sorttype", SORT_BY_TIME);
        sortAscending = prefs.getBoolean("WaypointViewController.sortdirection", false);
        parentId = prefs.getInt("WaypointViewController.parent", 1);

        if (!app.trackStore.categoryTable.isAncestor(parentId, 1)) {
            parentId = 1;
        }

        if (!keepChecks) {
            clearChecks();
        }

        rebuildList();
    }

    /**
     * Only waypoints visible under parentId are unchecked; checks in other categories are kept.
     */
    void clearChecks() {
        for (int i = 0; i < app.trackStore.waypoints.size(); ++i) {
            if (app.trackStore.isWaypointVisible(i, parentId)) {
                app.trackStore.waypoints.get(i).selected = false;
            }
        }
    }

    /**
     * apply writes asynchronously. It is called after each inline sort and from both distance-sort
     * callbacks, so the stored type matches the finished order.
     */
    void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putInt("WaypointViewController.sorttype", sortType);
        editor.putBoolean("WaypointViewController.sortdirection", sortAscending);
        editor.putInt("WaypointViewController.parent", parentId);
        editor.apply();
    }

    /**
     * Only the type is stored, as SORT_BY_TIME. Until the distance callback saves the real type, a
     * reload reads time order instead of restarting the distance sort.
     */
    void resetSortPreference() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putInt("WaypointViewController.sorttype", SORT_BY_TIME);
        editor.apply();
    }

    /**
     * Flips the check only for a waypoint visible under parentId, and repaints just this button
     * instead of the whole list. dirty is set even when the waypoint was not visible and nothing
     * changed.
     */
    void toggleCheck(View v) {
        int n = (int) v.getTag();
        if (app.trackStore.isWaypointVisible(n, parentId)) {
            ((WaypointViewActivity) context).hideKeyboard();
            BitmapDrawable background;
            if (app.trackStore.waypoints.get(n).selected) {
                background = new BitmapDrawable(context.getResources(), uncheckedIcon);
                ((ImageButton) v).setBackground(background);
                app.trackStore.waypoints.get(n).selected = false;
            } else {
                background = new BitmapDrawable(context.getResources(), checkedIcon);
                ((ImageButton) v).setBackground(background);
                app.trackStore.waypoints.get(n).selected = true;
            }
            ((WaypointViewActivity) context).updateSelectLabel();
        }
        dirty = true;
    }

    /**
     * Checks every row between the first two checked rows in display order, inclusive. With checks
     * at rows 2, 7 and 9, rows 2 to 7 become checked and row 9 is ignored. With fewer than two
     * checks, end stays -1, start < end fails, and nothing changes.
     */
    void selectRange() {
        int start = -1;
        int end = -1;

        for (int i = 0; i < getCount(); ++i) {
            int n = items.get(i).value;

            if (app.trackStore.waypoints.get(n).selected) {
                if (start == -1) {
                    start = i;
                } else if (end == -1) {
                    end = i;
                }
            }
        }

        if (start < end) {
            for (int i = start; i <= end; ++i) {
                int n = items.get(i).value;
                app.trackStore.waypoints.get(n).selected = true;
            }
        }
    }

    /**
     * Refills items with fresh IntWrapper objects, unfiltered ones in ascending index order, then
     * sorts by sortType. The five field sorts run on the calling thread and save preferences. The
     * distance sorts capture coordinates and hand off to sortThread, leaving items unsorted and
     * sortReady false until their callback runs. Any other sortType leaves items unsorted and
     * sortReady unchanged.
     */
    void rebuildList() {
        items.clear();
        if (filteredItems.size() == 0) {
            for (int i = 0; i < app.trackStore.waypoints.size(); ++i) {
                if (app.trackStore.isWaypointVisible(i, parentId)) {
                    items.add(new IntWrapper(i));
                }
            }
        } else {
            for (int i = 0; i < filteredItems.size(); ++i) {
                items.add(new IntWrapper(filteredItems.get(i).value));
            }
        }
        // String.compareTo orders by UTF-16 code unit, so case and character order follow code
        // values; descending just swaps the operands.
        if (sortType == SORT_BY_NAME) {
            sortReady = false;
            Collections.sort(items, new Comparator<IntWrapper>() {
                public int compare(IntWrapper n1, IntWrapper n2) {
                    if (sortAscending) {
                        return (app.trackStore.waypoints.get(n1.value).name.compareTo(app.trackStore.waypoints.get(n2.value).name));
                    }
                    return (app.trackStore.waypoints.get(n2.value).name.compareTo(app.trackStore.waypoints.get(n1.value).name));
                }
            });
            sortReady = true;
            savePreferences();
            return;
        }
        // Collections.sort is stable, so waypoints with equal times keep their order in items,
        // which is ascending index order when no filter is set.
        if (sortType == SORT_BY_TIME) {
            sortReady = false;
            Collections.sort(items, new Comparator<IntWrapper>() {
                public int compare(IntWrapper n1, IntWrapper n2) {
                    if (app.trackStore.waypoints.get(n1.value).time == app.trackStore.waypoints.get(n2.value).time) {
                        return 0;
                    }
                    if (sortAscending) {
                        return (app.trackStore.waypoints.get(n1.value).time < app.trackStore.waypoints.get(n2.value).time ? -1 : 1);
                    }
                    return (app.trackStore.waypoints.get(n1.value).time > app.trackStore.waypoints.get(n2.value).time ? -1 : 1);
                }
            });
            sortReady = true;
            savePreferences();
            return;
        }
        if (sortType == SORT_BY_NOTE) {
            sortReady = false;
            Collections.sort(items, new Comparator<IntWrapper>() {
                public int compare(IntWrapper n1, IntWrapper n2) {
                    if (sortAscending) {
                        return (app.trackStore.waypoints.get(n1.value).memo.compareTo(app.trackStore.waypoints.get(n2.value).memo));
                    }
                    return (app.trackStore.waypoints.get(n2.value).memo.compareTo(app.trackStore.waypoints.get(n1.value).memo));
                }
            });
            sortReady = true;
            savePreferences();
            return;
        }
        if (sortType == SORT_BY_ICON) {
            sortReady = false;
            Collections.sort(items, new Comparator<IntWrapper>() {
                public int compare(IntWrapper n1, IntWrapper n2) {
                    if (app.trackStore.waypoints.get(n1.value).icon == app.trackStore.waypoints.get(n2.value).icon) {
                        return 0;
                    }
                    if (sortAscending) {
                        return (app.trackStore.waypoints.get(n1.value).icon < app.trackStore.waypoints.get(n2.value).icon ? -1 : 1);
                    }
                    return (app.trackStore.waypoints.get(n1.value).icon > app.trackStore.waypoints.get(n2.value).icon ? -1 : 1);
                }
            });
            sortReady = true;
            savePreferences();
            return;
        }
        if (sortType == SORT_BY_ALTITUDE) {
            sortReady = false;
            Collections.sort(items, new Comparator<IntWrapper>() {
                public int compare(IntWrapper n1, IntWrapper n2) {
                    if (app.trackStore.waypoints.get(n1.value).altitude == app.trackStore.waypoints.get(n2.value).altitude) {
                        return 0;
                    }
                    if (sortAscending) {
                        return (app.trackStore.waypoints.get(n1.value).altitude < app.trackStore.waypoints.get(n2.value).altitude ? -1 : 1);
                    }
                    return (app.trackStore.waypoints.get(n1.value).altitude > app.trackStore.waypoints.get(n2.value).altitude ? -1 : 1);
                }
            });
            sortReady = true;
            savePreferences();
            return;
        }
        if (sortType == SORT_BY_CURRENT_POSITION) {
            sortReady = false;

            double lat = 0;
            double lon = 0;

            // With autoRotate off, the map center is the reference point; only with autoRotate on
            // are the tracked lat/lon used.
            if (!app.settings.autoRotate) {
                lat = app.mapControl.centerLat;
                lon = app.mapControl.centerLng;
            } else {
                lat = app.trackStore.locationTracker.lat;
                lon = app.trackStore.locationTracker.lon;
            }

            ((WaypointViewActivity) context).menuBar.setBusy(true);
            // Stores SORT_BY_TIME before the background sort starts; the callback's
            // savePreferences later writes the real sortType.
            resetSortPreference();
            // The callback unlocks orientation and clears the busy bar. The task constructor
            // copies items here on the main thread, so sortThread sorts only that copy.
            ChoiceDialog.lockOrientation((WaypointViewActivity) context);

            // distance sorting runs on the background thread
            sortHandler.post(new SortByCurrentPositionTask(this, lat, lon));
            return;
        }
        if (sortType == SORT_BY_CENTER) {
            sortReady = false;

            // This sort always measures from the map center, whatever the autoRotate setting.
            double lat = app.mapControl.centerLat;
            double lon = app.mapControl.centerLng;

            ((WaypointViewActivity) context).menuBar.setBusy(true);
            resetSortPreference();
            ChoiceDialog.lockOrientation((WaypointViewActivity) context);

            // Completes like the current-position sort: the task sorts its copy on sortThread and
            // SortCenterCallback installs it.
            sortHandler.post(new SortByCenterTask(this, lat, lon));
            return;
        }
    }

    /**
     * Unlike toggleCheck, this does not check isWaypointVisible; it flips the tagged waypoint
     * through trackStore.setWaypointVisible and restyles only this button.
     */
    void toggleVisibility(View v) {
        int n = (int) v.getTag();
        Button button = (Button) v;
        ((WaypointViewActivity) context).hideKeyboard();

        if (app.trackStore.waypoints.get(n).visible) {
            app.trackStore.setWaypointVisible(n, false);
            button.setText("非表示");
            button.setTextColor(context.getResources().getColor(R.color.superBlue));
            button.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
        } else {
            app.trackStore.setWaypointVisible(n, true);
            button.setText("表示中");
            button.setTextColor(context.getResources().getColor(R.color.superWhite));
            button.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
        }
        dirty = true;
    }

}
