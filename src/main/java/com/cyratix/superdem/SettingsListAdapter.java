package com.cyratix.superdem;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rows of the settings screen: one per settings category of LookupTables.mapTypeLabels with its
 * description, then the automatic backup row, which shows whether a backup is running.
 */
public class SettingsListAdapter extends BaseAdapter {
    /**
     * True while a cloud backup runs; SettingsViewActivity keeps it across recreation.
     */
    boolean backuping = false;

    private final SettingsViewActivity activity;

    public SettingsListAdapter(SettingsViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return LookupTables.mapTypeLabels.length + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position < LookupTables.mapTypeLabels.length) return LookupTables.mapTypeLabels[position];
        return "自動バックアップ";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * List position of the settings category id, or -1 for an unknown id.
     */
    int indexOfRow(int id) {
        if (id < 0 || id >= LookupTables.mapTypeLabels.length) return -1;
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        TextView title;
        TextView description;
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            title = (TextView) row.getChildAt(0);
            description = (TextView) row.getChildAt(1);
        } else {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) (activity.getResources().getDisplayMetrics().density * 8.0f);
            row.setPadding(padding, padding, padding, padding);
            title = new TextView(activity);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(16);
            description = new TextView(activity);
            description.setTextSize(13);
            row.addView(title);
            row.addView(description);
        }
        if (position < LookupTables.mapTypeLabels.length) {
            title.setText(LookupTables.mapTypeLabels[position]);
            description.setText(position < LookupTables.settingsDescriptions.length ? LookupTables.settingsDescriptions[position] : "");
        } else {
            title.setText("自動バックアップ");
            description.setText(backuping ? "バックアップ中" : "Googleドライブへのバックアップ");
        }
        return row;
    }
}
