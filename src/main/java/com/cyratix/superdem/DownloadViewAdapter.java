/*
 * Feeds a list view of downloaded map sections, each row showing when it was fetched, its size in
 * whole megabytes and a check button. Rows read the application's tileDownloadManager.downloads in
 * the order that sortItems builds; that method orders entries by time, key or size, and the sort
 * type and direction are kept in shared preferences. Check marks are stored on each download
 * entry. toggleCheck flips them, selectRange fills the gap between two of them, and deleteChecked
 * removes every checked tile. Both delete methods first ask for confirmation, then remove tiles by
 * key and refresh the manager, the activity and the map.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * Adapter over app.tileDownloadManager.downloads. The row order comes from sortedItems, which holds
 * indices into downloads. The fast-scroll sections split the list into 100 percentage steps. The
 * context must be a DownloadViewActivity, because it is cast to one throughout.
 */
public class DownloadViewAdapter extends BaseAdapter implements SectionIndexer {
    private Context context = null;
    private SuperDemApplication app = null;

    /**
     * These three values are the possible sortType settings, and also indices into sortLabels,
     * which holds one label for each of the sortTypeCount types.
     */
    int sortTime = 0;
    int sortPlace = 1;
    int sortSize = 2;
    String sortLabels[] = {"時刻順", "場所順", "サイズ"};
    String directionArrows[] = {"▼", "▲"};
    int sortTypeCount = 3;

    int anchorPosition = 0;
    /**
     * Holds a downloads index rather than a row position; getView highlights the row whose mapped
     * index equals it, and -1 matches no row.
     */
    int selectedPosition = -1;

    /**
     * Each wrapper holds an index into downloads; row position n shows downloads entry
     * sortedItems.get(n).value.
     */
    ArrayList<IntWrapper> sortedItems = new ArrayList<IntWrapper>();

    int sortType = sortTime;
    boolean sortDescending = false;

    Bitmap checkedBitmap = null;
    Bitmap uncheckedBitmap = null;

    /**
     * Both check bitmaps are decoded once here and shared by every row's drawable. Sort settings
     * are loaded last because loading also builds sortedItems.
     */
    public DownloadViewAdapter(final Context context, boolean restoreSortData) {
        this.context = context;
        this.app = (SuperDemApplication)(((DownloadViewActivity) context).getApplication());
        this.checkedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.check64x64_positive);
        this.uncheckedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.check64x64_negative);

        loadSortPreferences(restoreSortData);
    }

    /**
     * position is used directly as an index into downloads, not mapped through sortedItems.
     * Nothing changes until the user confirms.
     */
    void deleteItem(final int position) {
        final AlertDialog.Builder mConfirmDialog = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
        String titleMsg  = "ダウンロードの削除";
        String bodyMsg = "この区画を削除してよろしいですか？";
        mConfirmDialog.setTitle(titleMsg);
        mConfirmDialog.setMessage(bodyMsg);

        mConfirmDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The key is read before the entry is removed from the list, because removeTile
                // needs the key.
                long hash = app.tileDownloadManager.downloads.get(position).key;
                app.tileDownloadManager.removeTile(hash);
                app.tileDownloadManager.downloads.remove(position);

                // The manager is refreshed before the activity and the map redraw, so they see the
                // list after the delete.
                app.tileDownloadManager.refreshExisting();
                ((DownloadViewActivity)context).refreshAfterDelete();

                app.mapControl.refreshOverlayState();
                app.mapControl.redraw();
            }
        });
        mConfirmDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        mConfirmDialog.show();
    }

    /**
     * Returns without showing a dialog when no entry is checked.
     */
    void deleteChecked() {
        int count = countChecked();
        if (count <= 0) {
            return;
        }
        String bodyMsg = String.format(Locale.US, "%d", count) + "個の区画を削除してよろしいですか?";
        AlertDialog.Builder mConfirmDialog = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
        mConfirmDialog.setTitle("ダウンロードの削除");
        mConfirmDialog.setMessage(bodyMsg);
        mConfirmDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each checked entry is removed through removeTile by its key. refreshExisting and
                // refreshCacheList then run once, after the loop.
                for (int i = 0; i<app.tileDownloadManager.downloads.size(); i++) {
                    if (app.tileDownloadManager.downloads.get(i).checked == true) {
                        long hash = app.tileDownloadManager.downloads.get(i).key;
                        app.tileDownloadManager.removeTile(hash);
                    }
                }
                app.tileDownloadManager.refreshExisting();
                app.tileDownloadManager.refreshCacheList();
                ((DownloadViewActivity)context).refreshAfterDelete();

                app.mapControl.refreshOverlayState();
                app.mapControl.redraw();
            }
        });
        mConfirmDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mConfirmDialog.show();
    }

    /**
     * Counts by walking every download entry, so the result does not depend on the current sort
     * order.
     */
    int countChecked() {
        int checked = 0;
        for (int i = 0; i<app.tileDownloadManager.downloads.size(); i++) {
            if (app.tileDownloadManager.downloads.get(i).checked == true) {
                checked += 1;
            }
        }
        return checked;
    }

    /**
     * Falls back to time order with sortDescending false when nothing is stored. Uses the same
     * keys that saveSortPreferences writes, then rebuilds sortedItems at once so rows follow the
     * loaded order.
     */
    void loadSortPreferences(boolean restoreSortData) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());

        sortType = preferences.getInt("DownloadViewController.sorttype", sortTime);
        sortDescending = preferences.getBoolean("DownloadViewController.sortdirection", false);

        sortItems();
    }

    /**
     * apply writes the values in the background, and the in-memory preferences change at once.
     */
    void saveSortPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("DownloadViewController.sorttype", sortType);
        editor.putBoolean("DownloadViewController.sortdirection", sortDescending);
        editor.apply();
    }

    public int getCount() {
        return app.tileDownloadManager.downloads.size();
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * The id is just the row position, so it changes whenever the order changes.
     */
    public long getItemId(int position) {
        return position;
    }

    // sections split the list into 100 equal parts
    public int getPositionForSection(int sectionIndex) {
        // Example with 51 rows: section 50 gives (50*50)/100 = 25, and section 100 gives 50, the
        // last row. A section at or below zero gives row 0. With no rows, the section index is
        // returned unchanged.
        int total = getCount();

        if (total == 0) {
            return sectionIndex;
        }

        if (sectionIndex > 100) {
            sectionIndex = 100;
        }

        int position = 0;

        if (sectionIndex > 0) {
            position = ((total-1) * sectionIndex) / 100;
            if (position < 0) {
                position = 0;
            }
        }
        return position;
    }

    public int getSectionForPosition(int position) {
        int total = getCount();

        if (total == 0) {
            return position;
        }

        // Example with 51 rows: position 25 gives 2500/51 = 49, and the last position, 50, gives
        // 98. Only a position at or past the row count can reach 100, which the cap below handles.
        int sectionIndex = (position * 100) / total;

        // The result is capped at 100, the last section.
        if (sectionIndex > 100) {
            sectionIndex = 100;
        }
        return sectionIndex;
    }

    public Object[] getSections() {
        return SectionLabels.sections;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        Activity activity = (Activity)this.context;
        int index = position;

        // sortedItems is used only when its size matches downloads. Otherwise position indexes
        // downloads directly, for example after downloads changed since the last sortItems call.
        if (app.tileDownloadManager.downloads.size() == sortedItems.size()) {
            if (position < 0 || position >= sortedItems.size()) {
                return convertView;
            }
            index = sortedItems.get(position).value;
        }

        // A new row is inflated only when there is no recycled view. Its subviews are found once
        // and kept in a ViewHolder tag, so later reuse skips findViewById for them.
        if (convertView == null) {
            rowView = activity.getLayoutInflater().inflate(R.layout.downloadviewitem_layout, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.check = (ImageButton)rowView.findViewById(R.id.downloadviewCheck);
            viewHolder.title = (TextView)rowView.findViewById(R.id.downloadviewTitle);
            viewHolder.size = (TextView)rowView.findViewById(R.id.downloadviewSize);
            rowView.setTag(viewHolder);
        }
        else {
            rowView = convertView;
        }

        LinearLayout linearLayout = (LinearLayout)rowView.findViewById(R.id.downloadviewRow);
        if (selectedPosition == index) {
            linearLayout.setBackgroundColor(context.getResources().getColor(R.color.superTextAmber2));
        }
        else {
            // Recycled rows must be reset to a transparent background, or the highlight from an
            // earlier position would stay on them.
            linearLayout.setBackgroundColor(0x00000000);
        }

        long hash = app.tileDownloadManager.downloads.get(index).key;

        BitmapDrawable bDrawable = null;
        if (app.tileDownloadManager.downloads.get(index).checked == true) {
            bDrawable = new BitmapDrawable(this.context.getResources(), checkedBitmap);
        }
        else {
            bDrawable = new BitmapDrawable(this.context.getResources(), uncheckedBitmap);
        }

        ViewHolder viewHolder = (ViewHolder)rowView.getTag();
        viewHolder.check.setBackground(bDrawable);
        // The tag carries the downloads index, not the row position, and toggleCheck reads it back
        // to find the entry.
        viewHolder.check.setTag(index);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCheck(view);
            }
        };
        viewHolder.check.setOnClickListener(listener);

        // Formats the stored time in the device's default time zone, which is set explicitly on
        // the formatter.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        final String dateText = dateFormat.format(new Date(app.tileDownloadManager.downloads.get(index).time));

        viewHolder.title.setTypeface(Typeface.DEFAULT);
        viewHolder.size.setTypeface(Typeface.DEFAULT);
        String title = dateText + "に取得";
        viewHolder.title.setText(title);
        // Integer division drops the remainder, so 3,000,000 gives 3000000/1024 = 2929, then
        // 2929/1024 = 2, shown as "2MB".
        String size = String.format(Locale.US, "%d", app.tileDownloadManager.downloads.get(index).size/1024/1024) + "MB";
        viewHolder.size.setText(size);

        return rowView;
    }

    static class ViewHolder {
        ImageButton check;
        TextView title;
        TextView size;
    }

    /**
     * The view's tag must be the downloads index set by getView. The button background is swapped
     * at once and the flag on the entry is flipped, then the activity is told to refresh the list.
     */
    void toggleCheck(View view) {
        int position = (Integer)view.getTag();

        if (app.tileDownloadManager.downloads.get(position).checked == true) {
            // uncheck

            BitmapDrawable draw = new BitmapDrawable(context.getResources(), uncheckedBitmap);
            ((ImageButton)view).setBackground(draw);
            app.tileDownloadManager.downloads.get(position).checked = false;
        }
        else {
            // check

            BitmapDrawable draw = new BitmapDrawable(context.getResources(), checkedBitmap);
            ((ImageButton)view).setBackground(draw);
            app.tileDownloadManager.downloads.get(position).checked = true;
        }
        ((DownloadViewActivity)context).refreshList();
    }

    /**
     * sortedItems must hold one entry for each download, as it does right after sortItems. Only
     * the first two checked rows, in displayed order, count. For example, checks at rows 2, 5 and
     * 8 mark rows 2 to 5, and row 8 is ignored. With fewer than two checks, end stays -1 and
     * nothing changes.
     */
    void selectRange() {
        int start = -1;
        int end = -1;

        for (int index = 0; index < getCount(); index++) {
            int position = sortedItems.get(index).value;
            if (app.tileDownloadManager.downloads.get(position).checked == true) {
                if (start == -1) {
                    start = index;
                }
                else if (end == -1) {
                    end = index;
                }
            }
        }

        if (end > start) {
            for (int index = start; index <= end; index++) {
                int position = sortedItems.get(index).value;
                app.tileDownloadManager.downloads.get(position).checked = true;
            }
        }
    }

    /**
     * Rebuilds the index list from scratch, so it must run again whenever downloads gains or loses
     * entries. Otherwise getView falls back to the unsorted order.
     */
    void sortItems() {
        sortedItems.clear();

        for (int index = 0; index < app.tileDownloadManager.downloads.size(); index++) {
            sortedItems.add(new IntWrapper(index));
        }

        if (sortType == sortTime) {
            Collections.sort(sortedItems, new Comparator<IntWrapper>() {
                public int compare(IntWrapper arg1, IntWrapper arg2) {
                    long key1 = app.tileDownloadManager.downloads.get(arg1.value).key;
                    long key2 = app.tileDownloadManager.downloads.get(arg2.value).key;

                    long value1 = app.tileDownloadManager.downloads.get(arg1.value).time;
                    long value2 = app.tileDownloadManager.downloads.get(arg2.value).time;

                    if (value1 == value2) {
                        return 0;
                    }

                    // Returning 1 when value1 is larger puts later times after earlier ones. So
                    // with sortDescending true, the earliest time comes first; with it false, the
                    // latest comes first.
                    if (sortDescending == true) {
                        return (value1 >= value2) ? 1 : -1;
                    }
                    else {
                        return (value1 <= value2) ? 1 : -1;
                    }
                }
            });
        }
        else if (sortType == sortPlace) {
            Collections.sort(sortedItems, new Comparator<IntWrapper>() {
                public int compare(IntWrapper arg1, IntWrapper arg2) {
                    long key1 = app.tileDownloadManager.downloads.get(arg1.value).key;
                    long key2 = app.tileDownloadManager.downloads.get(arg2.value).key;
                    // Orders by key alone, and the direction follows the same rule as the time
                    // comparator: with sortDescending true, smaller keys come first.
                    if (key1 == key2) {
                        return 0;
                    }

                    DownloadItem entry1 = app.tileDownloadManager.downloads.get(arg1.value);
                    if (sortDescending == true) {
                        return (entry1.key >= app.tileDownloadManager.downloads.get(arg2.value).key) ? 1 : -1;
                    }
                    else {
                        return (entry1.key <= app.tileDownloadManager.downloads.get(arg2.value).key) ? 1 : -1;
                    }
                }
            });
        }
        else if (sortType == sortSize) {
            Collections.sort(sortedItems, new Comparator<IntWrapper>() {
                public int compare(IntWrapper arg1, IntWrapper arg2) {
                    long key1 = app.tileDownloadManager.downloads.get(arg1.value).key;
                    long key2 = app.tileDownloadManager.downloads.get(arg2.value).key;

                    int value1 = app.tileDownloadManager.downloads.get(arg1.value).size;
                    int value2 = app.tileDownloadManager.downloads.get(arg2.value).size;

                    // Entries of equal size compare as equal, and Collections.sort is stable, so
                    // they keep their relative downloads order.
                    if (value1 == value2) {
                        return 0;
                    }

                    if (sortDescending == true) {
                        return (value1 >= value2) ? 1 : -1;
                    }
                    else {
                        return (value1 <= value2) ? 1 : -1;
                    }
                }
            });
        }
    }
}
