/*
 * Backs the route list by building displayList from route ids, taken from filterList when that is
 * non-empty or otherwise from the routes visible in parentId, then sorting it by sortType and
 * binding each id to a recycled row. Most sorts run inline in refreshList. The update-time,
 * current-position and center sorts copy the list to a single HandlerThread and swap the result in
 * on the main thread, and sortGeneration makes a rebuild in between win. While such a sort runs,
 * sortReady stays false and the row buttons ignore taps. Check order lives in checkedIds, while
 * delete and count use each route's selected flag, and sort type, direction and folder persist in
 * default SharedPreferences.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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

/**
 * Maps list positions to route ids held in displayList; every per-row lookup goes through
 * app.routeManager.routes by that id.
 */
public class RouteListAdapter extends BaseAdapter implements SectionIndexer{
    Context context = null;
    SuperDemApplication app = null;

    /**
     * These are the sort type codes: refreshList compares sortType against them, and sortLabels is
     * indexed by them, 0 to 10, matching its 11 entries.
     */
    int sortByTime = 0;
    int sortByName = 1;
    int sortByMemo = 2;
    int sortByColor = 3;
    int sortBySize = 4;
    int sortByDistance = 5;
    int sortByDuration = 6;
    int sortByRating = 7;
    int sortByCurrentPosition = 8;
    int sortByCenter = 9;
    int sortByUpdateTime =10;

    String[] sortLabels = new String[]{"時刻順","名前順","備考順","カラー順","サイズ順","距離順","タイム順","レート順","現在位置","中心から","更新日時"};
    String[] sortArrows = new String[]{"▼","▲"};

    /**
     * 9 is the value of sortByCenter.
     */
    int defaultSortType = 9;
    /**
     * Only set to true in this class, by toggleCheck and toggleDisplay.
     */
    boolean needsRefresh = false;
    int scrollOffset = 0;
    /**
     * The folder whose routes are listed; loadPreferences restores it and falls back to 2, and the
     * value 22 makes each row show the folder name instead of the size.
     */
    int parentId = 2;
    /**
     * -1 highlights no row, since route ids start at 0.
     */
    int highlightedRouteId = -1;

    private UnitFormatter formatter = UnitFormatter.getInstance();

    /**
     * Holds route ids in display order; the update-time sort refills this object, while the
     * location and center done tasks replace it with their sorted copy, so keep no long-lived
     * reference to it.
     */
    ArrayList<IntWrapper> displayList = new ArrayList<>();
    int sortType = sortByTime;
    boolean sortDescending = false;

    /**
     * Caches a row's child views on the row through setTag, so a recycled convertView skips the
     * findViewById calls.
     */
    static class ViewHolder {
        ImageButton check;
        Button toggleButton;
        TextView numberView;
        TextView titleView;
        View colorView;
        TextView dateView;
        TextView rateView;
        Button detailButton;
    }
    /**
     * When non-empty, refreshList lists exactly these ids instead of scanning routes by folder.
     */
    ArrayList<IntWrapper> filterList = new ArrayList<>();

    /**
     * Holds route ids in the order they were checked; addChecked keeps each id at most once, and
     * getView shows index+1 as the row's number.
     */
    ArrayList<Integer> checkedIds = new ArrayList<>();
    Bitmap checkedIcon = null;
    Bitmap uncheckedIcon = null;

    /**
     * Indexed by route rate 0 to 5; getView skips any other value.
     */
    String[] ratingLabels = new String[]{"☆☆☆☆☆","★☆☆☆☆","★★☆☆☆","★★★☆☆","★★★★☆","★★★★★"};
    GeoCalculator geoDistance = new GeoCalculator();
    /**
     * Stays false while a sort is in progress or the list is reloading; the row click handlers
     * return early until it is true again.
     */
    public boolean sortReady = false;
    /**
     * Bumped on every refreshList rebuild; background sorts record it when they copy displayList
     * and drop their result if it has changed.
     */
    int sortGeneration = 0;
    /**
     * When it is not -1, the next sort completion passes it with pendingScrollTop to scrollToRoute
     * and then resets both; loadPreferences also resets them.
     */
    public int pendingScrollIndex = -1;
    public boolean pendingScrollTop = false;
    /**
     * This is a single looper thread, so sort tasks posted to sortHandler run one at a time in
     * posting order.
     */
    private HandlerThread sortThread;
    private Handler sortHandler;

    public RouteListAdapter(Context c, boolean keepChecked){
        context = c;
        app =(SuperDemApplication) ((RouteViewActivity)c).getApplication();

        checkedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_status_right);
        uncheckedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_default);

        // The thread must be running before loadPreferences, because its refreshList may post an
        // async sort to sortHandler.
        sortThread = new HandlerThread("sortThread");
        sortThread.start();
        sortHandler = new Handler(sortThread.getLooper());

        loadPreferences(keepChecked);
    }

    // the owning activity ends sortThread from onDestroy
    void quitSortThread() {
        // quit() discards queued messages, so a sort that has not started never runs, while one
        // already running still finishes and posts its done task to the main looper.
        sortThread.quit();
    }

    /**
     * Moves i to the end of checkedIds, appending it if absent, and returns its new index; for
     * example, checking 7 when the list is [3,7,5] gives [3,5,7] and returns 2.
     */
    int addChecked(int i){
        removeChecked(i);
        checkedIds.add(i);
        return checkedIds.size()-1;
    }

    /**
     * Asks before deleting route i; on yes it drops i from checkedIds before removeTrack, then
     * reapplies the search text and redraws the map overlay.
     */
    void confirmDelete(final int i){
        String name = null;
        name = (app.routeManager.routes.get(i).name + "を完全に削除してよろしいですか?\nもとには戻せません");

        new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                .setTitle("ルートの削除")
                .setMessage(name)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeChecked(i);
                        app.routeManager.removeTrack(i,true);
                        ((RouteViewActivity)context).applySearchText();
                        app.mapControl.redrawRouteOverlay();
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Counts the selected routes in the current folder; when there are none, no dialog is shown.
     */
    void confirmDeleteChecked(){
        int num = countChecked();
        if(num > 0) {
            String name = String.format(Locale.US,"%d",num) + "個のルートを完全に削除してよろしいですか?\nもとには戻せません";

            new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                    .setTitle("ルートの削除")
                    .setMessage(name)
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Walks route indices from high to low, so any index shift caused by a
                            // removal only affects entries already visited.
                            for(int m=app.routeManager.routes.size()-1;m>=0;m--) {
                                if(app.routeManager.isTrackVisible(m,parentId,1)) {
                                    if (app.routeManager.routes.get(m).selected == true) {
                                        removeChecked(m);
                                        app.routeManager.removeTrack(m,false);
                                    }
                                }
                            }
                            // The track table is saved once here, after all the removals.
                            app.routeManager.saveTrackTable();
                            ((RouteViewActivity)context).applySearchText();
                            app.mapControl.redrawRouteOverlay();
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns the position of route id i in checkedIds, or -1; each Integer element is unboxed for
     * the == test, so values are compared rather than objects.
     */
    int indexOfChecked(int i){
        for(int n=0;n<checkedIds.size();n++){
            if(checkedIds.get(n) == i)
                return n;
        }
        return -1;
    }

    public int getCount() {
         // The count always matches displayList, so every row position is backed by an entry.
        return displayList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Treats sections as percentages of the list: with 51 rows, section 50 maps to (51-1)*50/100 =
     * 25. Sections above 100 are capped, 0 or below gives row 0, and an empty list returns the
     * section unchanged.
     */
    @Override
    public int getPositionForSection(int section) {
        int numberOfTracks = getCount();
        if(numberOfTracks == 0) {
            return section;
        }

        if(section > 100){
            section = 100;
        }

        int p = 0;
        if(section > 0){
            p =  (numberOfTracks-1) * section /100;
        }
        if(p < 0)
            p = 0;
        return p;
    }

    /**
     * Does the inverse mapping, capped at 100: row 25 of 51 gives 25*100/51 = 49 by integer
     * division, and an empty list returns the position unchanged.
     */
    @Override
    public int getSectionForPosition(int position) {
        int numberOfTracks = getCount();
        if(numberOfTracks == 0)
            return position;
        int p = position*100 / numberOfTracks;
        p = (p < 100)?p:100;
        return p;
    }

    @Override
    public Object[] getSections() {
        return SectionLabels.sections;
    }


    /**
     * Each control's tag holds the route id rather than the position, so the click handlers act on
     * the right route even after a re-sort.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        Activity activity = (Activity)context;

        // An out-of-range position, or a route no longer visible in parentId, returns convertView
        // as given without binding it.
        if(position < 0 || position >= displayList.size())
            return convertView;
        int i = displayList.get(position).value;

        if(!app.routeManager.isTrackVisible(i, parentId, 1))
            return convertView;

        ViewHolder holder;

        // Views are inflated and cached only for a fresh row; a recycled row reuses the ViewHolder
        // stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.routeviewitem_layout,null);

            holder = new ViewHolder();

            holder.check = (ImageButton) convertView.findViewById(R.id.routeviewCheck);
            holder.toggleButton = (Button)convertView.findViewById(R.id.routeviewButton);
            holder.numberView = (TextView)convertView.findViewById(R.id.routeviewNumber);
            holder.titleView = (TextView)convertView.findViewById(R.id.routeviewTitle);
            holder.colorView = convertView.findViewById(R.id.routeviewColor);
            holder.dateView = (TextView)convertView.findViewById(R.id.routeviewDate);
            holder.rateView = (TextView)convertView.findViewById(R.id.routeviewRate);
            holder.detailButton = convertView.findViewById(R.id.routeviewItemButton2);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        LinearLayout l = (LinearLayout)convertView.findViewById(R.id.routeviewRow);

        // The highlight goes by route id, so it follows the route through any sort order.
        if(highlightedRouteId == displayList.get(position).value){
            l.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
        }else {
            l.setBackgroundColor(Color.TRANSPARENT);
        }

        BitmapDrawable ic;
        if(app.routeManager.routes.get(i).selected == true)
            ic= new BitmapDrawable(context.getResources(), checkedIcon);
        else
            ic= new BitmapDrawable(context.getResources(), uncheckedIcon);
        holder.check.setBackground(ic);

        holder.check.setTag(i);
        // A new listener is attached on every bind; when sortReady is false, taps do nothing while
        // a sort is pending.
        holder.check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(sortReady == false) return;
                toggleCheck(v);
            }
        });

        // Shows the 1-based check order, so the third id in checkedIds shows 3; unchecked rows
        // show blank.
        int c = indexOfChecked(i);
        if(c != -1)
            holder.numberView.setText(String.format(Locale.US,"%d",c+1));
        else
            holder.numberView.setText("");

        // The button's label and style reflect the route's visible flag; toggleDisplay applies the
        // same two styles when the button is tapped.
        if(app.routeManager.routes.get(i).visible == false ){
            holder.toggleButton.setText("非表示");
            holder.toggleButton.setTextColor(context.getResources().getColor(R.color.superBlue));

            holder.toggleButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
        }else {
            holder.toggleButton.setText("表示中");
            holder.toggleButton.setTextColor(context.getResources().getColor(R.color.superWhite));

            holder.toggleButton.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
        }

        holder.toggleButton.setTag(i);
        holder.toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(sortReady == false) return;
                toggleDisplay(v);
            }
        });

        // Each channel is masked to its low 8 bits before Color.argb, so a stored -1 reads as 255.
        int color = Color.argb( app.routeManager.routes.get(i).alpha & 0xff ,app.routeManager.routes.get(i).red & 0xff,app.routeManager.routes.get(i).green & 0xff,app.routeManager.routes.get(i).blue & 0xff  );
        holder.colorView.setBackgroundColor(color);

        // The start time is formatted in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getDefault());
        String s = df.format(new Date(app.routeManager.routes.get(i).startTime));

        // Both branches set the typeface, so a recycled row never keeps bold text from an earlier
        // route.
        if(app.routeManager.historyLog.containsType(i,1)){
            holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.dateView.setTypeface(Typeface.DEFAULT_BOLD);
        }else{
            holder.titleView.setTypeface(Typeface.DEFAULT);
            holder.dateView.setTypeface(Typeface.DEFAULT);
        }

        holder.titleView.setText(app.routeManager.routes.get(i).name);

        // Point count and distance (or folder name) come before the date
        if(parentId != 22) {
            // length is divided by 1000 before the formatter converts it; with 1234 points and a
            // length of 5600, the prefix is 1234点, then 5.6 if the formatter keeps kilometres,
            // then its unit.
            s = String.format(Locale.US, "%d", app.routeManager.routes.get(i).pointCount) + "点"
                    + " " + String.format(Locale.US, "%.1f", formatter.convertDistance(app.routeManager.routes.get(i).length / 1000.0, 0)) + formatter.distanceUnit("km")
                    + " " + s;
        }else{
            // For parentId 22, the route's category folder name in angle brackets replaces the
            // size prefix.
            s = "<"+app.routeManager.folders.getName(app.routeManager.routes.get(i).category)+"> " + s;
        }

        // A non-empty memo is appended in square brackets.
        if(app.routeManager.routes.get(i).memo.equals("") == false){
            s += " ["+app.routeManager.routes.get(i).memo+"]";
        }

        holder.dateView.setText(s);

        // Rates outside 0 to 5 skip setText, since they would index past ratingLabels.
        if(app.routeManager.routes.get(i).rate >=0 && app.routeManager.routes.get(i).rate < ratingLabels.length) {
            holder.rateView.setText(ratingLabels[app.routeManager.routes.get(i).rate]);
        }

        holder.detailButton.setTag(i);
        // Reads the route id back from the tag rather than capturing the position.
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(sortReady == false) return;
                int i =(Integer)v.getTag();

                ((RouteViewActivity)activity).showRouteActions(i);
            }
        });

        return convertView;
    }


    /**
     * Does a linear search for route id i in displayList; an id that is not present returns 0, the
     * same as a match in the first row.
     */
    int indexOfRoute(int i){
        for(int n=0;n<displayList.size();n++){
            if(displayList.get(n).value == i)
                return n;
        }
        return 0;
    }

    /**
     * Counts the selected flags among routes visible in parentId, so the result can differ from
     * checkedIds.size().
     */
    int countChecked(){
        int c=0;
        for(int i=0;i<app.routeManager.routes.size();i++){
            if(app.routeManager.isTrackVisible(i, parentId, 1)) {
                if (app.routeManager.routes.get(i).selected == true) {
                    c++;
                }
            }
        }
        return c;
    }

    /**
     * Resets the sort and scroll state, restores sort type, direction and folder, then rebuilds
     * the list, which may start an async sort.
     */
    void loadPreferences(boolean keepChecked) {
        sortReady = false;
        pendingScrollIndex = -1;
        pendingScrollTop = false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());

        sortType = pref.getInt("RouteViewController.sorttype", sortByTime);
        sortDescending = pref.getBoolean("RouteViewController.sortdirection", false);
        parentId = pref.getInt("RouteViewController.parent", 2);
        // A stored folder for which folders.isAncestor(parentId, 2) is false falls back to 2.
        if (app.routeManager.folders.isAncestor(parentId,2) == false) {
            parentId = 2;
        }

        if(keepChecked == false){
            clearChecked();
        }

        refreshList();
    }

    /**
     * Empties the check order but clears the selected flag only on routes visible in parentId;
     * routes elsewhere keep their flag.
     */
    void clearChecked(){
        checkedIds.clear();
        for(int i=0;i<app.routeManager.routes.size();i++){
            if(app.routeManager.isTrackVisible(i, parentId, 1)) {
                app.routeManager.routes.get(i).selected = false;
            }
        }
    }

    /**
     * Removes the first occurrence of i; addChecked keeps at most one, so that removes them all.
     */
    void removeChecked(int i){
        for(int k=0;k<checkedIds.size();k++){
            if(checkedIds.get(k) == i) {
                // remove(k) takes the int index, not the Integer value.
                checkedIds.remove(k);
                break;
            }
        }
    }

    /**
     * apply() commits to memory at once and writes to disk in the background.
     */
    void savePreferences(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();

        editor.putInt("RouteViewController.sorttype", sortType);
        editor.putBoolean("RouteViewController.sortdirection", sortDescending);
        editor.putInt("RouteViewController.parent", parentId);

        editor.apply();
    }

    /**
     * Stores only sortByTime as the sort type; the async sorts call this at the start, so until
     * their done task runs savePreferences, the stored type reads as time order.
     */
    void resetSortPreference(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putInt("RouteViewController.sorttype", sortByTime);
        editor.apply();
    }

    /**
     * The tag gives the route id; only a route visible in parentId flips its selected flag, icon
     * and place in checkedIds, but needsRefresh is set either way.
     */
    void toggleCheck(View v){
        ImageButton button = (ImageButton)v;
        int i =(Integer)button.getTag();

        if(app.routeManager.isTrackVisible(i, parentId, 1)) {
            ((RouteViewActivity)context).hideKeyboard();

            if (app.routeManager.routes.get(i).selected == true) {
                BitmapDrawable ic = new BitmapDrawable(context.getResources(), uncheckedIcon);
                button.setBackground(ic);
                app.routeManager.routes.get(i).selected = false;
                removeChecked(i);
            } else {
                BitmapDrawable ic = new BitmapDrawable(context.getResources(), checkedIcon);
                button.setBackground(ic);

                app.routeManager.routes.get(i).selected = true;
                addChecked(i);
            }

            ((RouteViewActivity)context).refreshList();
            ((RouteViewActivity)context).updateSelectLabel();
        }

        needsRefresh = true;
    }


    /**
     * Selects every row from the first selected row through the second selected row in display
     * order, and later selected rows don't widen the range, so selected rows 2, 5 and 9 fill rows
     * 2 to 5. With fewer than two selected rows, first < last fails and nothing changes.
     */
    void fillCheckedRange(){
        int first = -1;
        int last = -1;
        for(int j=0;j<getCount();j++){
            int i = displayList.get(j).value;

            if (app.routeManager.routes.get(i).selected == true) {
                if(first == -1){
                    first = j;
                }else{
                    if(last == -1){
                       last = j;
                    }
                }
            }
        }
        if(first < last){
            for(int k=first;k<=last;k++){
                int i = displayList.get(k).value;
                app.routeManager.routes.get(i).selected = true;
            }
        }
    }

    /**
     * Rebuilds displayList from filterList, or from the routes visible in parentId, then sorts by
     * sortType; the inline sorts save preferences at the end, while the three async sorts return
     * early and save from their done task.
     */
    void refreshList(){
        displayList.clear();
        // Incrementing here invalidates any background sort started before this rebuild.
        sortGeneration++;
        if(filterList.size() == 0) {
            for(int i=0;i<app.routeManager.routes.size();i++) {
                if (app.routeManager.isTrackVisible(i, parentId, 1)) {
                    displayList.add(new IntWrapper(i));
                }
            }
        }else{
            for(int i=0;i<filterList.size();i++) {
                displayList.add(new IntWrapper(filterList.get(i).value));
            }
        }

        // With sortDescending set, names come in natural String order ("a" before "b"); otherwise
        // the order is reversed.
        if(sortType == sortByName){
            sortReady = false;
            Collections.sort(displayList, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (sortDescending) {
                        return app.routeManager.routes.get(lhs.value).name.compareTo(app.routeManager.routes.get(rhs.value).name);
                    } else {
                        return app.routeManager.routes.get(rhs.value).name.compareTo(app.routeManager.routes.get(lhs.value).name);
                    }
                }
            });
            sortReady = true;
        }else
        if(sortType == sortByTime) {
            sortReady = false;
            Collections.sort(displayList, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (app.routeManager.routes.get(lhs.value).startTime == app.routeManager.routes.get(rhs.value).startTime) return 0;

                    if (sortDescending) {
                        return (app.routeManager.routes.get(lhs.value).startTime < app.routeManager.routes.get(rhs.value).startTime) ? -1 : 1;
                    } else {
                        return (app.routeManager.routes.get(lhs.value).startTime > app.routeManager.routes.get(rhs.value).startTime) ? -1 : 1;
                    }
                }
            });
            sortReady = true;
        }else
        if(sortType == sortByUpdateTime) {
            sortReady = false;
            ((RouteViewActivity)context).onMenuAction.setBusy(true);
            resetSortPreference();
            ChoiceDialog.lockOrientation((RouteViewActivity)context);

            // A copy is sorted on sortThread and swapped in on the main thread, unless the list
            // was rebuilt meanwhile.
            final ArrayList<IntWrapper> sortedList = new ArrayList<IntWrapper>(displayList);
            final int generation = sortGeneration;
            sortHandler.post(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(sortedList, new Comparator<IntWrapper>() {
                        @Override
                        public int compare(IntWrapper lhs, IntWrapper rhs) {

                            if (sortDescending) {
                                // Descending puts earlier trackLastModified values first, and the
                                // other direction puts the latest first.
                                if (app.routeManager.trackLastModified(lhs.value) == app.routeManager.trackLastModified(rhs.value)) return 0;
                                return (app.routeManager.trackLastModified(lhs.value) < app.routeManager.trackLastModified(rhs.value)) ? -1 : 1;
                            } else {
                                if (app.routeManager.trackLastModified(lhs.value) == app.routeManager.trackLastModified(rhs.value)) return 0;
                                return (app.routeManager.trackLastModified(lhs.value) > app.routeManager.trackLastModified(rhs.value)) ? -1 : 1;
                            }
                        }
                    });

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Refills the same displayList object in place; the busy flag,
                            // orientation lock and preferences are handled whether or not the
                            // result was kept.
                            if (generation == sortGeneration) {
                                displayList.clear();
                                displayList.addAll(sortedList);
                                sortReady = true;
                            }
                            ChoiceDialog.unlockOrientation((RouteViewActivity)context);
                            notifyDataSetChanged();
                            ((RouteViewActivity)context).onMenuAction.setBusy(false);
                            savePreferences();

                            // The scroll comes after notifyDataSetChanged so it targets the new
                            // order; resetting afterwards makes a pending scroll fire only once.
                            if (pendingScrollIndex != -1) {
                                ((RouteViewActivity)context).scrollToRoute(pendingScrollIndex, pendingScrollTop);
                                pendingScrollIndex = -1;
                                pendingScrollTop = false;
                            }

                        }
                    });
                }
            });
            // Returns before savePreferences, because the done Runnable saves instead.
            return;
        }else
        if(sortType == sortByMemo) {
            sortReady = false;
            Collections.sort(displayList, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (sortDescending) {
                        return app.routeManager.routes.get(lhs.value).memo.compareTo(app.routeManager.routes.get(rhs.value).memo);
                    } else {
                        return app.routeManager.routes.get(rhs.value).memo.compareTo(app.routeManager.routes.get(lhs.value).memo);
                    }
                }
            });
            sortReady = true;
        }else
        if(sortType == sortByColor){
            sortReady = false;
            Collections.sort(displayList, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    int lcolor = FileNames.packRgb(app.routeManager.routes.get(lhs.value).red, app.routeManager.routes.get(lhs.value).green, app.routeManager.routes.get(lhs.value).blue);
                    int rcolor = FileNames.packRgb(app.routeManager.routes.get(rhs.value).red, app.routeManager.routes.get(rhs.value).green, app.routeManager.routes.get(rhs.value).blue);

                    if(lcolor == rcolor) return 0;

                    if (sortDescending) {
                        return (lcolor >= rcolor) ?  1 : -1;
                    } else {
                        return (lcolor <= rcolor) ?  1 : -1;
                    }
                }
            });
            sortReady = true;
        }else
        if(sortType == sortBySize){
            sortReady = false;
            Collections.sort(displayList, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (app.routeManager.routes.get(lhs.value).pointCount == app.routeManager.routes.get(rhs.value).pointCount) return 0;
            
                    if (sortDescending) {
                        return (app.routeManager.routes.get(lhs.value).pointCount >= app.routeManager.routes.get(rhs.value).pointCount) ?  1 : -1;
                    } else {
                        return (app.routeManager.routes.get(lhs.value).pointCount <= app.routeManager.routes.get(rhs.value).pointCount) ?  1 : -1;
                    }
                }
            });
            sortReady = true;
        }else
        if(sortType == sortByDistance){
            sortReady = false;
            Collections.sort(displayList, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (app.routeManager.routes.get(lhs.value).length == app.routeManager.routes.get(rhs.value).length) return 0;

                    if (sortDescending) {
                        return !(app.routeManager.routes.get(lhs.value).length < app.routeManager.routes.get(rhs.value).length) ?  1 : -1;
                    } else {
                        return !(app.routeManager.routes.get(lhs.value).length > app.routeManager.routes.get(rhs.value).length) ?  1 : -1;
                    }
                }
            });
            sortReady = true;
        }else
        if(sortType == sortByDuration){
            sortReady = false;
            Collections.sort(displayList, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    long lobj = app.routeManager.routes.get(lhs.value).endTime  - app.routeManager.routes.get(lhs.value).startTime;
                    long robj = app.routeManager.routes.get(rhs.value).endTime  - app.routeManager.routes.get(rhs.value).startTime;

                    if (lobj == robj) return 0;

                    if (sortDescending) {
                        return (lobj >= robj) ?  1 : -1;
                    } else {
                        return (lobj <= robj) ?  1 : -1;
                    }
                }
            });
            sortReady = true;
        }else
        if(sortType == sortByRating){
            sortReady = false;
            Collections.sort(displayList, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper lhs, IntWrapper rhs) {
                    if (app.routeManager.routes.get(lhs.value).rate == app.routeManager.routes.get(rhs.value).rate) return 0;

                    if (sortDescending) {
                        return (app.routeManager.routes.get(lhs.value).rate >= app.routeManager.routes.get(rhs.value).rate) ? 1 : -1;
                    } else {
                        return (app.routeManager.routes.get(lhs.value).rate <= app.routeManager.routes.get(rhs.value).rate) ? 1 : -1;
                    }
                }
            });
            sortReady = true;
        }else
        if(sortType == sortByCurrentPosition) {
            sortReady = false;

            double lat, lon;
            if (app.settings.autoRotate == false) {
                lat = app.mapControl.centerLat;
                lon = app.mapControl.centerLng;
            } else {
                lat = app.routeManager.locationTracker.lat;
                lon = app.routeManager.locationTracker.lon;
            }

            ((RouteViewActivity)context).onMenuAction.setBusy(true);
            resetSortPreference();
            ChoiceDialog.lockOrientation((RouteViewActivity)context);

            // LocationSortRunnable copies displayList and sortGeneration in its constructor, here
            // on the main thread, before the post.
            sortHandler.post(new LocationSortRunnable(this, lat, lon));

            return;
        }else
        if(sortType == sortByCenter) {
            sortReady = false;

            double lat = app.mapControl.centerLat;
            double lon = app.mapControl.centerLng;

            ((RouteViewActivity)context).onMenuAction.setBusy(true);
            resetSortPreference();
            ChoiceDialog.lockOrientation((RouteViewActivity)context);

            // Follows the same flow as the current-position sort but always uses the map center;
            // CenterSortDoneRunnable swaps the result in.
            sortHandler.post(new CenterSortRunnable(this, lat, lon));

            return;
        }else
        {
            // An unknown sortType leaves displayList in build order and skips savePreferences.
            return;
        }

        savePreferences();
    }

    /**
     * Flips the route's visibility through setTrackVisible and restyles the tapped button
     * directly, without rebuilding the list; needsRefresh records the change.
     */
    void toggleDisplay(View v){
        Button button = (Button)v;
        int i =(Integer)button.getTag();

        ((RouteViewActivity)context).hideKeyboard();

         if(app.routeManager.routes.get(i).visible == true){
            app.routeManager.setTrackVisible(i, false);
            button.setText("非表示");
            button.setTextColor(context.getResources().getColor(R.color.superBlue));

            button.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_white_5dp));
        }else {
            app.routeManager.setTrackVisible(i, true);
            button.setText("表示中");
            button.setTextColor(context.getResources().getColor(R.color.superWhite));

            button.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_corners_5dp));
        }

        needsRefresh = true;
    }


}
