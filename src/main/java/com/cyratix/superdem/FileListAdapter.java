/*
 * Backs a list view of saved files that can be sorted by time, name, kind or size in either
 * direction, with the choice kept in default shared preferences. Sorting never reorders files:
 * sortItems builds sortedItems as a permutation of indices into files, and getView maps each row
 * through it before reading the entry. Each row shows a name or fixed label, a date, and the size
 * in KB. The date comes from the file name when it has enough parts, or else from the stored time.
 * Section indexing divides the list into 100 equal slices, and a confirmation dialog deletes a
 * file and asks the activity to reload.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FileListAdapter extends BaseAdapter implements SectionIndexer {
    private Context context = null;
    private SuperDemApplication app = null;

    /**
     * Sort-type codes, compared against sortType in sortItems and stored as the saved preference
     * value.
     */
    int sortByTime = 0;
    int sortByName = 1;
    int sortByKind = 2;
    int sortBySize = 3;
    /**
     * Labels are indexed by the sort-type codes above; the arrows are the two direction markers.
     */
    String sortTypeLabels[] = {"時刻順", "名前順", "種類順", "サイズ"};
    String sortDirectionArrows[] = {"▼", "▲"};
    int sortTypeCount = 4;
    int initialIndex = 0;
    /**
     * Holds an index into files, not a row position, for the highlighted entry; -1 highlights
     * nothing.
     */
    int selectedPosition = -1;

    ArrayList<FileEntry> files = new ArrayList<>();
    /**
     * Permutation of indices into files. sortItems must rebuild it whenever files changes, because
     * getView only uses it when both lists have the same length.
     */
    ArrayList<IntWrapper> sortedItems = new ArrayList<>();
    int sortType = sortByTime;
    boolean sortAscending = false;

    /**
     * context must be a FileViewActivity, since it is cast to get the application and later to
     * reach reloadFiles and the layout inflater.
     */
    public FileListAdapter(Context context, boolean restoreOldState) {
        super();
        this.context = context;
        app = (SuperDemApplication) ((FileViewActivity) context).getApplication();
        loadSortPrefs(restoreOldState);
    }

    /**
     * position is an index into files, and the name is read again when the positive button is
     * pressed. The file is removed from the app's files directory only if it still exists, and
     * then the activity reloads the list; the negative button does nothing.
     */
    void confirmDelete(final int position) {
        String filename = files.get(position).name;
        String message = filename + "を削除してよろしいですか?";
        new AlertDialog.Builder(this.context, R.style.StandardAlertDialog)
                .setTitle("ファイルの削除")
                .setMessage(message)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File filesDir = AppContext.getInstance().getContext().getFilesDir();
                        File file = new File(filesDir, files.get(position).name);
                        if (file.exists()) {
                            file.delete();
                        }
                        ((FileViewActivity) context).reloadFiles();
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Defaults to time order, descending, when nothing has been saved, then rebuilds sortedItems
     * from the current files.
     */
    void loadSortPrefs(boolean restoreOldState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        sortType = prefs.getInt("FileViewController" + ".sorttype", sortByTime);
        sortAscending = prefs.getBoolean("FileViewController" + ".sortdirection", false);
        sortItems();
    }

    /**
     * Writes under the same keys that loadSortPrefs reads; apply commits in the background.
     */
    void saveSortPrefs() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putInt("FileViewController" + ".sorttype", sortType);
        editor.putBoolean("FileViewController" + ".sortdirection", sortAscending);
        editor.apply();
    }

    /**
     * Starts from the identity order 0..n-1 and sorts it; an unknown sortType leaves that identity
     * order in place.
     */
    void sortItems() {
        sortedItems.clear();
        for (int i = 0; i < files.size(); i++) {
            sortedItems.add(new IntWrapper(i));
        }
        if (sortType == sortByName) {
            Collections.sort(sortedItems, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper a, IntWrapper b) {
                    if (sortAscending) {
                        return files.get(a.value).name.compareTo(files.get(b.value).name);
                    } else {
                        return files.get(b.value).name.compareTo(files.get(a.value).name);
                    }
                }
            });
        } else if (sortType == sortByTime) {
            Collections.sort(sortedItems, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper a, IntWrapper b) {
                    // Equal values compare as 0, so the stable sort keeps their file order.
                    // Otherwise the sign flips with sortAscending: times 5 and 9 give -1 ascending
                    // and 1 descending.
                    if (files.get(a.value).time != files.get(b.value).time) {
                        if (sortAscending) {
                            return (files.get(a.value).time >= files.get(b.value).time) ? 1 : -1;
                        } else {
                            return (files.get(a.value).time <= files.get(b.value).time) ? 1 : -1;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } else if (sortType == sortByKind) {
            Collections.sort(sortedItems, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper a, IntWrapper b) {
                    if (files.get(a.value).kind != files.get(b.value).kind) {
                        if (sortAscending) {
                            return (files.get(a.value).kind >= files.get(b.value).kind) ? 1 : -1;
                        } else {
                            return (files.get(a.value).kind <= files.get(b.value).kind) ? 1 : -1;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } else if (sortType == sortBySize) {
            Collections.sort(sortedItems, new Comparator<IntWrapper>() {
                @Override
                public int compare(IntWrapper a, IntWrapper b) {
                    if (files.get(a.value).size != files.get(b.value).size) {
                        if (sortAscending) {
                            return (files.get(a.value).size >= files.get(b.value).size) ? 1 : -1;
                        } else {
                            return (files.get(a.value).size <= files.get(b.value).size) ? 1 : -1;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Caches the three text views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView titleView;
        TextView dateView;
        TextView sizeView;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Activity activity = (Activity) this.context;
        int pos = position;
        // When the lists differ in length, as after files changes and before sortItems runs, rows
        // fall back to files order. An out-of-range position returns the recycled view unchanged.
        if (files.size() == sortedItems.size()) {
            if (pos >= 0 && pos < sortedItems.size()) {
                pos = sortedItems.get(pos).value;
            } else {
                return convertView;
            }
        }

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.fileviewitem_layout, null);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.fileitemtitle);
            holder.dateView = convertView.findViewById(R.id.fileitemdate);
            holder.sizeView = convertView.findViewById(R.id.fileitemsize);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LinearLayout rowLayout = convertView.findViewById(R.id.fileitemRow);
        // pos is the file index here, so the highlight follows the entry rather than the row.
        if (selectedPosition == pos) {
            rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.superTextAmber2));
        } else {
            rowLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getDefault());
        String date = dateFormatter.format(new Date(files.get(pos).time));

        // A name that splits on '-' and '.' into seven or more parts supplies the date. Parts 1 to
        // 6 of a name like p-Y-M-D-h-m-s.ext become Y/M/D h:m:s, replacing the formatted stored
        // time.
        String filenameParts[] = files.get(pos).name.split("[-.]", 0);
        if (filenameParts.length >= 7) {
            date = filenameParts[1] + "/" + filenameParts[2] + "/" + filenameParts[3] + " " +
                    filenameParts[4] + ":" + filenameParts[5] + ":" + filenameParts[6];
        }

        holder.titleView.setTypeface(Typeface.DEFAULT);
        holder.dateView.setTypeface(Typeface.DEFAULT);
        holder.sizeView.setTypeface(Typeface.DEFAULT);

        // kind 3 is backup data
        if (files.get(pos).kind == 3) {
            holder.titleView.setText("バックアップデータ");
        } else {
            holder.titleView.setText(files.get(pos).name);
        }
        // Integer division truncates, so 2047 bytes show as 1KB and anything under 1024 as 0KB.
        String size = String.format(Locale.US, "%d", files.get(pos).size / 1024) + "KB";
        holder.sizeView.setText(size);
        holder.dateView.setText(date);
        return convertView;
    }

    @Override
    public int getSectionForPosition(int position) {

        // This scales to 100 sections. For example, 200 files and position 150 give 75. The result
        // is capped at sections - 1. An empty list echoes the position back.
        int total = getCount();
        if (total == 0) return position;
        int sections = 100;
        int index = position * sections / total;
        if (index >= sections - 1) index = sections - 1;
        return index;
    }

    /**
     * Maps a section back to a row by scaling over total-1: with 200 files, section 50 gives
     * 199*50/100 = 99 and section 100 gives the last row, 199. Sections above 100 are clamped,
     * zero or negative sections give row 0, and an empty list echoes the section.
     */
    @Override
    public int getPositionForSection(int section) {
        int total = getCount();
        if (total == 0) return section;
        int sections = 100;
        if (section > sections) section = sections;
        int position = 0;
        if (section > 0) {
            position = (total - 1) * section / (sections);
            if (position < 0) position = 0;
        }
        return position;
    }

    @Override
    public Object[] getSections() {
        return SectionLabels.sections;
    }

}
