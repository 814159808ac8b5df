/*
 * Backs a sortable, filterable list of saved cross-sections held in app.sectionStore.sections.
 * rebuildAndSort fills visibleItems with store indices, taken from every section or from
 * sourceItems when that is not empty. It sorts them in place by name, time or point count, or
 * posts a distance sort to a background HandlerThread. The ready flag blocks row clicks until a
 * sort has finished. getView binds each row, and check toggles write each section's temporary
 * flag, which confirmDeleteChecked uses to delete every checked section. Sort type and direction
 * persist in SharedPreferences.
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

//
// Adapter for sorting and displaying list items in SectionDataViewController
//

public class SectionDataAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Must be a SectionDataViewActivity: the constructor, the dialogs, the click handlers and the
     * sort setup all cast it to that class.
     */
    Context context = null;
    SuperDemApplication app = null;
    
    // sort types
    int sortTimeType = 0;
    int sortNameType = 1;
    int sortSizeType = 2;
    int sortLocationType = 3;
    int sortCenterType = 4;
    /**
     * Listed in the same order as the sort type values 0 to 4.
     */
    String[] sortLabels = {"時刻順", "名前順", "サイズ順", "現在位置", "中心から" };
    String[] sortArrows = {"▼", "▲" };
    int defaultSortType = 4;
    
    // cache
    boolean needsReload = false;
    int itemCount = 0;
    /**
     * Display order of the list. Each IntWrapper holds an index into app.sectionStore.sections, so
     * this list must be rebuilt after sections are removed.
     */
    ArrayList<IntWrapper> visibleItems = new ArrayList<>();
    
    // preferences
    int sortType = sortTimeType;
    /**
     * Flips every comparator in rebuildAndSort; see the worked example at the time sort.
     */
    boolean sortDescending = false;
    
    // filtered items, used if not empty
    ArrayList<IntWrapper> sourceItems = new ArrayList<>();
    
    // icons
    Bitmap checkedIcon = null;
    Bitmap uncheckedIcon = null;
    
    GeoCalculator distanceCalculator = new GeoCalculator();
    
    // sort thread
    private HandlerThread sortThread;
    /**
     * Tasks posted here run one at a time on sortThread, off the UI thread, in the order they were
     * posted.
     */
    private Handler sortHandler;
    
    // flag to allow click while background sorting
    public boolean ready = false;
    
    // position to show after background sort
    public int pendingPosition = -1;
    
    
    /**
     * The two icons are decoded once and shared by every row. The sort thread is started before
     * loadPreferences, because loadPreferences may post a distance sort to it at once.
     */
    public SectionDataAdapter(Context context, boolean restoreSort) {
        this.context = context;
        app = (SuperDemApplication) ((SectionDataViewActivity) context).getApplication();
        
        // icons
        checkedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.checked_on);
        uncheckedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.toggle_off);
        
        // start sort thread
        sortThread = new HandlerThread("sortThread");
        sortThread.start();
        // getLooper is called only after start, since the thread's looper exists only once the
        // thread runs.
        sortHandler = new Handler(sortThread.getLooper());
        
        // get user options and make list
        loadPreferences(restoreSort);
    }
    
    
    // the owning activity ends sortThread from onDestroy
    void quitSortThread() {
        // After quit, work posted to sortHandler no longer runs, so a later distance sort would
        // leave ready false. Call this only when the adapter is finished.
        sortThread.quit();
    }
    
    
    /**
     * itemIndex is an index into sectionStore.sections, not a list row.
     */
    void confirmDeleteItem(int itemIndex) {
        String body = ""
                + app.sectionStore.sections.get(itemIndex).name
                + "を削除してよろしいですか?";
        
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                .setTitle("断面図の削除")
                .setMessage(body)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes a single section by store index. refreshList is called
                        // afterwards because removal shifts the indices held in visibleItems.
                        int remove = itemIndex;
                        app.sectionStore.removeSection(remove, true);
                        ((SectionDataViewActivity) context).refreshList();
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
    
    
    void confirmDeleteChecked() {
        // The dialog appears only when at least one section is checked; with none checked, nothing
        // happens.
        int checkCount = countChecked();
        if (checkCount > 0) {
            String body = ""
                    + String.format(Locale.US, "%d", checkCount)
                    + "個の断面図を削除してよろしいですか?";
            
            AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                    .setTitle("断面図の削除")
                    .setMessage(body)
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<String> removeIds = new ArrayList<>();
                            // Walks from the end so that a removal never shifts a section not yet
                            // visited. With sections 2 and 5 checked, going up would delete 2
                            // first and move 5 to index 4; going down deletes 5 and then 2. Each
                            // removal passes false, and one save follows the loop.
                            for (int i = app.sectionStore.sections.size() - 1; i >= 0; i--) {
                                if (app.sectionStore.sections.get(i).temporary) {
                                    app.sectionStore.removeSection(i, false);
                                    }
                                }
                            app.sectionStore.save();
                            ((SectionDataViewActivity) context).refreshList();
                            }
                        })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                    .show();
            }
        }
    
    
    /**
     * Maps a store index back to its row. It returns 0 when the index is not shown, which cannot
     * be told apart from a match on the first row.
     */
    int findPosition(int itemIndex) {
        for (int i = 0; i < visibleItems.size(); i++) {
            if (visibleItems.get(i).value == itemIndex) {
                return i;
                }
            }
        
        return 0;
        }
    
    
    /**
     * Counts checked sections across the whole store, not just the visible rows. Sections hidden
     * by a filter are counted, and confirmDeleteChecked deletes them too.
     */
    int countChecked() {
        int checkCount = 0;
        for (int i = 0; i < app.sectionStore.sections.size(); i++) {
            if (app.sectionStore.sections.get(i).temporary) {
                checkCount++;
                }
            }
        
        return checkCount;
        }
    
    
    /**
     * The count always matches visibleItems, so every row position is backed by an entry.
     */
    public int getCount() {
        return visibleItems.size();
        }
    
    
    /**
     * Rows are found through view tags holding store indices, not through getItem.
     */
    public Object getItem(int position) {
        return null;
    }
    
    
    public long getItemId(int position) {
        return position;
    }
    
    
    @Override
    public int getPositionForSection(int section) {
        // Maps a fast-scroll section from 0 to 100 to a row. With 201 rows, section 50 gives 200 *
        // 50 / 100 = row 100, and section 100 or more gives the last row, 200. An empty list
        // returns the section unchanged.
        int count = getCount();
        if (count == 0) { return section; }
        if (section > 100) { section = 100; }
        
        // lower bound
        if (section <= 0) {
            return 0;
        }
        
        // upper bound
        count = count - 1;
        int pos = count * section / 100;
        if (pos < 0) { pos = 0; }
        
        return pos;
    }
    
    
    @Override
    public int getSectionForPosition(int position) {
        int count = getCount();
        if (count == 0) { return position; }
        // Example: with 201 rows, position 100 gives 10000 / 201 = section 49. The result is then
        // capped at 100.
        int section = position * 100 / count;
        if (section > 100) { section = 100; }
        
        return section;
    }
    
    
    @Override
    public Object[] getSections() {
        return SectionLabels.sections;
    }
    
    
    /**
     * position is a row in visibleItems, while dataIndex, read from it, indexes the section store.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = (Activity) context;
        
        // check data index
        if (position < 0 || position >= visibleItems.size()) {
            // An out-of-range row returns whatever view was passed in, which may be null.
            return convertView;
        }
        int dataIndex = visibleItems.get(position).value;
        
        // attach existing view
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.sectiondataviewitem_layout, null);
            
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.checkButton = (ImageButton) convertView.findViewById(R.id.sectiondataviewCheck);
            viewHolder.titleView   = (TextView)    convertView.findViewById(R.id.sectiondataviewTitle);
            viewHolder.dateView    = (TextView)    convertView.findViewById(R.id.sectiondataviewDate);
            viewHolder.sizeView    = (TextView)    convertView.findViewById(R.id.sectiondataviewSize);
            viewHolder.actionButton = (Button)     convertView.findViewById(R.id.sectiondataviewButton);
            
            convertView.setTag(viewHolder);
        }
        
        ViewHolder holder = (ViewHolder) convertView.getTag();
        
        // icon
        BitmapDrawable drawable;
        if (app.sectionStore.sections.get(dataIndex).temporary) {
            drawable = new BitmapDrawable(context.getResources(), checkedIcon);
        } else {
            drawable = new BitmapDrawable(context.getResources(), uncheckedIcon);
            }
        holder.checkButton.setBackground(drawable);
        // Both buttons carry the store index in their tag, and their listeners are replaced on
        // every bind. A recycled row therefore always acts on the section it shows now.
        holder.checkButton.setTag(dataIndex);
        holder.checkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clicks are ignored while ready is false, which is the case while a distance sort
                // is running in the background.
                if (!ready) {
                    return;
                    }
                onCheckToggled(view);
                }
            });
        
        // date string
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        // time is treated as epoch milliseconds and shown in the device's local time zone.
        dateFormat.setTimeZone(TimeZone.getDefault());
        final String dateText = dateFormat.format(new Date(app.sectionStore.sections.get(dataIndex).time));
        
        // internal view data
        holder.titleView.setTypeface(Typeface.DEFAULT);
        holder.dateView.setTypeface(Typeface.DEFAULT);
        holder.sizeView.setTypeface(Typeface.DEFAULT);
        
        // set fields
        holder.titleView.setText(app.sectionStore.sections.get(dataIndex).name);
        // The size column shows the number of points in the section, followed by a suffix.
        holder.sizeView.setText(String.format(Locale.US, "%d", app.sectionStore.sections.get(dataIndex).points.size()) + "ポイント");
        holder.dateView.setText("" + dateText);
        
        // menu button
        holder.actionButton.setTag(dataIndex);
        
        // menu click
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!ready) {
                    return;
                }
                // The tag is read back as an Integer and unboxed, so it must be set before the
                // button can be clicked.
                int i = (Integer) view.getTag();
                ((SectionDataViewActivity) activity).showSectionMenu(i);
                }
            });
        
        return convertView;
        }
    
    
    /**
     * Clears ready and pendingPosition before rebuilding, so clicks stay blocked until the new
     * sort finishes. A missing sort type falls back to the time sort, and a missing direction to
     * false.
     */
    void loadPreferences(boolean restoreSort) {
        
        ready = false;
        pendingPosition = -1;
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        sortType = pref.getInt("SectionViewController.sorttype", sortTimeType);
        sortDescending = pref.getBoolean("SectionViewController.sortdirection", false);
        
        if (!restoreSort) {
            // restoreSort false unchecks every section before the list is rebuilt.
            clearChecks();
        }
        
        rebuildAndSort();
        }
    
    
    void clearChecks() {
        for (int i = 0; i < app.sectionStore.sections.size(); i++) {
            app.sectionStore.sections.get(i).temporary = false;
            }
        }
    
    
    void savePreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = pref.edit();
        
        editor.putInt("SectionViewController.sorttype", sortType);
        editor.putBoolean("SectionViewController.sortdirection", sortDescending);
        
        editor.apply();
        }
    
    
    /**
     * Writes only the sort type, back to the time sort, and leaves the direction as it is.
     * Distance sorts call this and skip savePreferences, so the next load starts with a time sort.
     */
    void resetSortPreference() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SectionViewController.sorttype", sortTimeType); // default
        editor.apply();
        }
    
    
    // toggle data at position and change icon
    void onCheckToggled(View view) {
        // The tag holds a store index, set in getView. The flag and the icon change in place
        // without notifyDataSetChanged; needsReload marks the list as changed instead.
        int i = (Integer) view.getTag();
        
        ((SectionDataViewActivity) context).dismissSearchInput();
        
        if (app.sectionStore.sections.get(i).temporary) {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), uncheckedIcon);
            ((ImageButton) view).setBackground(drawable);
            app.sectionStore.sections.get(i).temporary = false;
        } else {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), checkedIcon);
            ((ImageButton) view).setBackground(drawable);
            app.sectionStore.sections.get(i).temporary = true;
            }
        
        needsReload = true;
        }
    
    
    /**
     * Rows are rebuilt from scratch each time, so indices left stale by deletions or a new filter
     * are dropped.
     */
    void rebuildAndSort() {
        visibleItems.clear();
        
        // add all or filtered rows to list copy
        if (sourceItems.size() == 0) {
            // An empty sourceItems means every section in the store is listed.
            for (int i = 0; i < app.sectionStore.sections.size(); i++) { // all data
                visibleItems.add(new IntWrapper(i));
                }
        } else {
            for (int i = 0; i < sourceItems.size(); i++) { // filtered
                visibleItems.add(new IntWrapper(sourceItems.get(i).value));
                }
            }
        
        // sort copy and change indexed positions
        if (sortType == sortNameType) {
            Collections.sort(visibleItems, new Comparator<IntWrapper>() {
                public int compare(IntWrapper a, IntWrapper b) {
                    // true is a->z
                    return (sortDescending)
                            ? app.sectionStore.sections.get(a.value).name.compareTo(app.sectionStore.sections.get(b.value).name)
                            : app.sectionStore.sections.get(b.value).name.compareTo(app.sectionStore.sections.get(a.value).name);
                    }
                });
        } else if (sortType == sortTimeType) {
            // With sortDescending true, compare(time 100, time 200) checks 100 >= 200, which is
            // false, and returns -1, so 100 comes first. With false it checks 100 <= 200 and
            // returns 1, so 200 comes first.
            Collections.sort(visibleItems, new Comparator<IntWrapper>() {
                public int compare(IntWrapper a, IntWrapper b) {
                    // Equal values return 0 before the >= or <= test, which would otherwise return
                    // 1 for both orders of an equal pair and break the comparator contract.
                    if (app.sectionStore.sections.get(a.value).time == app.sectionStore.sections.get(b.value).time) { return 0; }
                    
                    // true is oldest first
                    return ((sortDescending) ? (app.sectionStore.sections.get(a.value).time >= app.sectionStore.sections.get(b.value).time)
                            : (app.sectionStore.sections.get(a.value).time <= app.sectionStore.sections.get(b.value).time)) ? 1 : -1;
                    }
                });
        } else if (sortType == sortSizeType) {
            Collections.sort(visibleItems, new Comparator<IntWrapper>() {
                public int compare(IntWrapper a, IntWrapper b) {
                    // Equal point counts return 0 first, for the same reason as in the time sort.
                    if (app.sectionStore.sections.get(a.value).points.size() == app.sectionStore.sections.get(b.value).points.size()) { return 0; }
                    
                    // true is smallest to largest
                    return ((sortDescending) ? (app.sectionStore.sections.get(a.value).points.size() >= app.sectionStore.sections.get(b.value).points.size())
                            : (app.sectionStore.sections.get(a.value).points.size() <= app.sectionStore.sections.get(b.value).points.size())) ? 1 : -1;
                    }
                });
        } else if (sortType == sortLocationType) {
            // current location if available, else map center
            final double lat, lon;
            // With GPS off, the map center stands in for the current location. With GPS on,
            // trackStore.locationTracker must hold the fix.
            if (!app.settings.autoRotate) {
                lat = app.mapControl.centerLat;
                lon = app.mapControl.centerLng;
            } else {
                lat = app.trackStore.locationTracker.lat;
                lon = app.trackStore.locationTracker.lon;
                }
            
            // start progress
            ((SectionDataViewActivity) context).menuBar.setProgressVisible(true);
            // The stored sort type is reset to time before the background task is posted, and
            // savePreferences is not called on this path.
            resetSortPreference();
            ChoiceDialog.lockOrientation((SectionDataViewActivity) context);
            
            // The background task sorts a copy of visibleItems on sortThread while ready is false.
            sortHandler.post(new SectionDistanceSortTask(this, lat, lon));
        } else if (sortType == sortCenterType) {
            final double lat, lon;
            lat = app.mapControl.centerLat;
            lon = app.mapControl.centerLng;
            
            // start progress
            ((SectionDataViewActivity) context).menuBar.setProgressVisible(true);
            resetSortPreference();
            ChoiceDialog.lockOrientation((SectionDataViewActivity) context);
            
            sortHandler.post(new SectionCenterSortTask(this, lat, lon));
            }
        
        // distance sorts finish in the background
        if (sortType == sortNameType || sortType == sortTimeType || sortType == sortSizeType) {
            // Only the three in-place sorts mark the list ready and save the sort choice here; the
            // distance sorts do neither.
            ready = true;
            savePreferences();
            }
        }
    
    
    /**
     * Stored in each row view's tag, so the child views are looked up only once per inflated row.
     */
    static class ViewHolder {
        ImageButton checkButton;
        Button actionButton;
        TextView titleView;
        TextView dateView;
        TextView sizeView;
    }
}
