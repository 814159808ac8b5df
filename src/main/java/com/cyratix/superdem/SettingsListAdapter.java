package com.cyratix.superdem;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the settings screen: a header per settings category of LookupTables.mapTypeLabels, each
 * followed by its setting rows, then the automatic backup and purchase rows. A header carries the
 * page id that MapMenuDialog passes to openSettings (0 全般 … 11 見通し, 14 ヘルプ); the three map
 * sub-categories share the 地図 page.
 */
public class SettingsListAdapter extends BaseAdapter {
    /**
     * True while a cloud backup runs; SettingsViewActivity keeps it across recreation.
     */
    boolean backuping = false;

    /** Page id of each entry of LookupTables.mapTypeLabels. */
    static final int[] pageIds = {0, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 15, 14};

    static final int HEADER = 0;
    static final int COORDINATE_FORMAT = 1;
    static final int LOCAL_BACKUP = 2;
    static final int MANUAL = 3;
    static final int CLOUD_BACKUP = 4;
    static final int PURCHASE = 5;

    private final SettingsViewActivity activity;
    private final SettingsStore settings = SettingsStore.getInstance();
    /** Row kinds in list order, with the category index of each header. */
    private final ArrayList<int[]> rows = new ArrayList<int[]>();

    public SettingsListAdapter(SettingsViewActivity activity) {
        this.activity = activity;
        for (int i = 0; i < LookupTables.mapTypeLabels.length; i++) {
            rows.add(new int[]{HEADER, i});
            if (pageIds[i] == 0) {
                rows.add(new int[]{COORDINATE_FORMAT, i});
                rows.add(new int[]{LOCAL_BACKUP, i});
            } else if (pageIds[i] == 14) {
                rows.add(new int[]{MANUAL, i});
            }
        }
        rows.add(new int[]{CLOUD_BACKUP, -1});
        rows.add(new int[]{PURCHASE, -1});
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * List position of the first header of page id, or -1 for a page with no header.
     */
    int indexOfRow(int id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[0] == HEADER && pageIds[rows.get(i)[1]] == id) return i;
        }
        return -1;
    }

    /**
     * Runs the row: a choice of the coordinate format (saved at once), a backup into the shared
     * folder, or the manual, automatic backup and purchase screens.
     */
    void onRowClicked(int position) {
        switch (rows.get(position)[0]) {
            case COORDINATE_FORMAT: {
                ChoiceDialog dialog = new ChoiceDialog(activity, "座標の表示形式");
                for (int i = 0; i < LookupTables.coordinateFormats.length; i++) {
                    final int format = i;
                    dialog.addItem(LookupTables.coordinateFormats[i], new ValueProvider<Boolean>() {
                        @Override
                        public Boolean get() {
                            settings.renderMode = format;
                            settings.save();
                            notifyDataSetChanged();
                            return true;
                        }
                    });
                }
                dialog.show();
                break;
            }
            case LOCAL_BACKUP:
                new BackupManager().backup(new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(final Boolean ok) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                                        .setTitle("バックアップ")
                                        .setMessage(ok ? "共有フォルダにバックアップを作成しました。" : "バックアップを作成できませんでした。")
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        });
                    }
                });
                break;
            case MANUAL:
                activity.openHelp(0);
                break;
            case CLOUD_BACKUP:
                activity.openBackup();
                break;
            case PURCHASE:
                activity.openPurchase();
                break;
            default:
                break;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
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
            title.setTextSize(16);
            description = new TextView(activity);
            description.setTextSize(13);
            row.addView(title);
            row.addView(description);
        }
        int[] r = rows.get(position);
        title.setTypeface(r[0] == HEADER ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        switch (r[0]) {
            case HEADER:
                title.setText(LookupTables.mapTypeLabels[r[1]]);
                description.setText(r[1] < LookupTables.settingsDescriptions.length ? LookupTables.settingsDescriptions[r[1]] : "");
                break;
            case COORDINATE_FORMAT:
                title.setText("座標の表示形式");
                description.setText(settings.renderMode >= 0 && settings.renderMode < LookupTables.coordinateFormats.length
                        ? LookupTables.coordinateFormats[settings.renderMode] : "");
                break;
            case LOCAL_BACKUP:
                title.setText("共有フォルダへのバックアップ");
                description.setText("全データを共有フォルダに保存");
                break;
            case MANUAL:
                title.setText("マニュアル");
                description.setText("オンラインマニュアルを表示");
                break;
            case CLOUD_BACKUP:
                title.setText("自動バックアップ");
                description.setText(backuping ? "バックアップ中" : "Googleドライブへのバックアップ");
                break;
            case PURCHASE:
                title.setText("機能制限解除");
                description.setText("購入と機能制限の解除");
                break;
        }
        if (r[0] == HEADER) {
            row.setOnClickListener(null);
            row.setClickable(false);
        } else {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClicked(position);
                }
            });
        }
        return row;
    }
}
