/*
 * Builds the settings list as one flat list of rows and draws each row in a reused vertical view.
 * The constructor expands a fixed table: for each category in headerOrder it adds a header and
 * then that category's table rows, and it ends with the backup and purchase rows. Values are read
 * and written by reflection on the SettingsStore field that Row.setting names, or under a default
 * SharedPreferences key when no such field exists. set saves the value, runs the row's apply
 * action and redraws the list. onRowClicked, wired up by getView, picks by row kind between
 * toggling, a choice dialog, the time picker, a backup or another screen.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Rows of the settings screen: a header per settings category, each followed by the rows of the
 * settings its readers use, then the automatic backup and purchase rows. A header carries the
 * page id that MapMenuDialog passes to openSettings (0 全般 … 13 建物外形, 14 ヘルプ); the three
 * map sub-categories share the 地図 page. A setting row names its SettingsStore field, or the
 * preference key that SuperDemApplication reads at the start; a change is saved at once.
 */
public class SettingsListAdapter extends BaseAdapter {
    /**
     * True while a cloud backup runs; SettingsViewActivity keeps it across recreation.
     */
    boolean backuping = false;

    /**
     * Page id of each category: the entries of LookupTables.mapTypeLabels, then 図形/地物 and
     * 建物外形 (moreHeaders), the pages 12 and 13 that it has no entry for.
     */
    static final int[] pageIds = {0, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 15, 14, 12, 13};
    /**
     * Title and description pairs for headers past mapTypeLabels: a header whose category is at
     * least mapTypeLabels.length takes entry category minus that length.
     */
    static final String[][] moreHeaders = {{"図形/地物", "表示の設定"}, {"建物外形", "表示の設定"}};
    /** Categories in list order: 図形/地物 and 建物外形 follow 見通し, as in the map's 設定 menu. */
    static final int[] headerOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 17, 18, 15, 16};

    /**
     * Row kinds, switched on in getView and onRowClicked. A HEADER row carries only its category
     * and is not clickable, and only SWITCH rows show the toggle.
     */
    static final int HEADER = 0;
    static final int SWITCH = 1;
    static final int LOCAL_BACKUP = 2;
    static final int MANUAL = 3;
    static final int CLOUD_BACKUP = 4;
    static final int PURCHASE = 5;
    /** Stores the index of the label chosen. */
    static final int CHOICE = 6;
    /** Stores the value beside the label chosen. */
    static final int NUMBER = 7;
    /** Seconds, chosen with the time picker (SettingsViewActivity.onValuesChanged). */
    static final int TIME = 8;

    /** The line widths of the track and route property dialogs. */
    static final String[] widths = {"2", "4", "6", "8", "10", "12"};
    /**
     * Paired by index with widths: picking label widths[i] stores widthValues[i], so "6" stores 6.
     */
    static final double[] widthValues = {2, 4, 6, 8, 10, 12};

    /** One row: its category (as pageIds), label, setting, kind, the choices and what a change applies at once. */
    static class Row {
        /**
         * The row's category, which indexes pageIds and is matched against headerOrder; it is -1
         * for the two rows added after the headers.
         */
        final int category;
        final String label;
        /**
         * A SettingsStore field name, or a raw preference key when no field has that name; null on
         * rows that never read or write a value.
         */
        final String setting;
        final int kind;
        /**
         * Choice labels, shown in order by the dialog and by valueText.
         */
        final String[] labels;
        /**
         * Value stored for each label. When it is null the label's index is stored; otherwise it
         * needs at least as many entries as labels, because onRowClicked reads values[i] for every
         * label index i.
         */
        final double[] values;
        /**
         * Run after every set of this row so the change takes effect at once; null when nothing
         * beyond saving is needed.
         */
        final Runnable apply;

        Row(int category, String label, String setting, int kind, String[] labels, double[] values, Runnable apply) {
            this.category = category;
            this.label = label;
            this.setting = setting;
            this.kind = kind;
            this.labels = labels;
            this.values = values;
            this.apply = apply;
        }
    }

    /**
     * Context for the views, dialogs and preferences, and the target of the screen-opening calls.
     */
    private final SettingsViewActivity activity;
    /**
     * The process-wide store, so a value set here is what the rest of the app reads.
     */
    private final SettingsStore settings = SettingsStore.getInstance();
    /** The rows in list order. */
    private final ArrayList<Row> rows = new ArrayList<Row>();

    /**
     * Scales whole-number steps into row values, e.g. {1, 5} with unit 1000 gives {1000.0,
     * 5000.0}; the result is a new array.
     */
    static double[] values(int[] from, double unit) {
        double[] out = new double[from.length];
        for (int i = 0; i < from.length; i++) out[i] = from[i] * unit;
        return out;
    }

    /**
     * Builds the fixed row list once; it does not change afterwards, so positions stay stable for
     * the adapter's lifetime.
     */
    public SettingsListAdapter(SettingsViewActivity activity) {
        this.activity = activity;
        final SuperDemApplication app = (SuperDemApplication) activity.getApplication();
        // The point alarm takes its switches and sound when its state is refreshed, as the point
        // dialogs do.
        Runnable alarm = () -> app.pointNavigator.refreshState();
        // A running recording's line takes its colour and density at the next fix, as its start does.
        Runnable recordingColor = () -> app.trackStore.setCurrentTrackColor(LookupTables.colorTable[settings.currentTrackColorIndex][0],
                LookupTables.colorTable[settings.currentTrackColorIndex][1], LookupTables.colorTable[settings.currentTrackColorIndex][2],
                LookupTables.levelThresholds[settings.currentTrackAlphaIndex]);
        // Within a category, the table order is the display order; the order between categories
        // comes from headerOrder instead.
        Row[] table = {
                new Row(0, "座標の表示形式", "renderMode", CHOICE, LookupTables.coordinateFormats, null, null),
                new Row(0, "共有フォルダへのバックアップ", null, LOCAL_BACKUP, null, null, null),
                new Row(0, "MGRSの桁数", "sampleCount", NUMBER, new String[]{"1桁", "2桁", "3桁", "4桁", "5桁"}, new double[]{1, 2, 3, 4, 5}, null),
                new Row(0, "十字を表示", "useHighRes", SWITCH, null, null, null),
                new Row(0, "標高を表示", "useTextures", SWITCH, null, null, null),
                new Row(0, "位置情報を表示", "useShadows", SWITCH, null, null, null),
                new Row(0, "ズームボタンを表示", "warnOnLow", SWITCH, null, null, null),
                new Row(0, "履歴ボタンを表示", "dynamicLoad", SWITCH, null, null, null),
                new Row(0, "＋ボタンを表示", "showStatus", SWITCH, null, null, null),
                new Row(0, "GPSボタンの位置", "unitSystem", CHOICE, new String[]{"上", "下", "表示しない"}, null, null),
                new Row(0, "地図のズームコントロールを表示", "showHints", SWITCH, null, null, null),
                new Row(0, "十字・標高の長押しでツールメニュー", "hasExtraPrefs", SWITCH, null, null, null),
                new Row(0, "十字・標高の長押しで地図メニュー", "invertAxes", SWITCH, null, null, null),
                new Row(0, "現在地の表示", "orientation", CHOICE, new String[]{"アプリのマーカー", "Googleマップの現在地"}, null, null),
                new Row(0, "方位センサーを常に使う", "useGps", SWITCH, null, null, null),
                new Row(0, "画面を消灯しない", "showHelp", SWITCH, null, null, null),
                new Row(0, "記録・ナビ中だけ通知する", "hideIdleNotification", SWITCH, null, null, null),
                new Row(0, "画面のテーマ(次回の起動から)", "MapsActivity.setDarkTheme", CHOICE, new String[]{"ライト", "システムに合わせる", "ダーク"}, null, null),
                new Row(0, "次回はセーフモードで起動", "safemode.boot", SWITCH, null, null, null),

                new Row(1, "オフラインモード", "showLabels", SWITCH, null, null, () -> app.mapControl.refreshLayers()),
                new Row(1, "地名を表示", "useMetric", SWITCH, null, null, null),
                new Row(1, "背景にGoogleマップを使う", "badgeMode", SWITCH, null, null, () -> {
                    // The overlay is reset before the map type is reapplied with the current mapId
                    // and false, so the switch takes effect on the visible map.
                    app.mapControl.resetJpegOverlay();
                    app.mapControl.applyMapType(app.mapControl.mapId, false);
                }),
                new Row(1, "地図を高解像度(512px)で表示", "useNewAlgo", SWITCH, null, null, () -> app.mapControl.rebuildTileOverlay()),
                new Row(1, "グリッド", "startTab", CHOICE, new String[]{"なし", "緯度経度", "MGRS", "UTM"}, null, () -> {
                    // Grid index 0 is なし, so the grid is visible only for 緯度経度, MGRS or UTM (1 to
                    // 3).
                    app.mapControl.gridView.setType(settings.startTab);
                    app.mapControl.gridView.setVisible(settings.startTab > 0);
                }),
                new Row(1, "地図の表示履歴を記録", "soundOn", SWITCH, null, null, null),
                new Row(1, "地質図の情報パネルを表示", "useSmoothShading", SWITCH, null, null, null),
                new Row(1, "地図キャッシュの容量", "pageWidth", NUMBER, new String[]{"500MB", "1000MB", "2000MB", "5000MB", "10000MB"}, new double[]{500, 1000, 2000, 5000, 10000}, null),
                new Row(1, "一括ダウンロードの容量", "pageLimit", NUMBER, new String[]{"制限なし", "1000MB", "2000MB", "5000MB", "10000MB", "20000MB"}, new double[]{-1, 1000, 2000, 5000, 10000, 20000}, null),
                new Row(4, "ユーザー定義地図のキャッシュ容量", "pageHeight", NUMBER, new String[]{"100MB", "200MB", "500MB", "1000MB", "2000MB"}, new double[]{100, 200, 500, 1000, 2000}, null),

                // Row 10 of this page is the playback time that the track graph's play menu opens.
                new Row(5, "トラックの色", "trackColorIndex", CHOICE, LookupTables.paletteNames, null, null),
                new Row(5, "トラックの濃度", "trackAlphaIndex", CHOICE, LookupTables.densityLabels, null, null),
                new Row(5, "トラックの線の太さ", "trackLineWidth", NUMBER, widths, widthValues, () -> app.trackStore.setCurrentTrackLineWidth(settings.trackLineWidth)),
                new Row(5, "記録中のトラックの色", "currentTrackColorIndex", CHOICE, LookupTables.paletteNames, null, recordingColor),
                new Row(5, "記録中のトラックの濃度", "currentTrackAlphaIndex", CHOICE, LookupTables.densityLabels, null, recordingColor),
                new Row(5, "読み込んだトラックの線の太さ", "defaultLineWidth", NUMBER, widths, widthValues, null),
                new Row(5, "選択したトラックの縁取り", "cacheCount", CHOICE, new String[]{"色に合わせる", "黒"}, null, null),
                new Row(5, "選択したトラックに距離を表示", "showTitle", SWITCH, null, null, null),
                new Row(5, "トラックの表示数を制限しない", "STOP_GPSDATA_TRACK_REDUCE", SWITCH, null, null, null),
                new Row(5, "写真の表示時間", "refreshIntervalMs", NUMBER, new String[]{"1秒", "2秒", "3秒", "5秒", "10秒"}, new double[]{1000, 2000, 3000, 5000, 10000}, null),
                new Row(5, "再生時間", "idleTimeoutMs", NUMBER, LookupTables.timeLabels, values(LookupTables.intervalSeconds, 1000), null),
                new Row(5, "トラック沿いの写真を表示", "showCoords", SWITCH, null, null, null),
                new Row(5, "記録方法", "gridStep", CHOICE, new String[]{"すべての点", "自動", "時間", "距離"}, null, null),
                new Row(5, "記録間隔(時間)", "timeoutSec", TIME, null, null, null),
                new Row(5, "記録間隔(距離)", "minRecordDistance", NUMBER, LookupTables.rangeLabels, values(LookupTables.distanceSteps, 1), null),
                new Row(5, "自動記録の密度", "gridSpacing", CHOICE, new String[]{"細かく", "標準", "粗く", "高密"}, null, null),
                new Row(5, "記録点を間引く", "smoothingEnabled", SWITCH, null, null, null),
                new Row(5, "間引きの許容幅", "smoothingThreshold", CHOICE, new String[]{"2m", "5m", "10m", "1m"}, null, null),
                new Row(5, "記録中の標高を地図の値で表示", "useHud", SWITCH, null, null, null),
                new Row(5, "記録終了時に標高データを取得しない", "useLocal", SWITCH, null, null, null),

                new Row(6, "ルートの色", "routeColorIndex", CHOICE, LookupTables.paletteNames, null, null),
                new Row(6, "ルートの濃度", "routeAlphaIndex", CHOICE, LookupTables.densityLabels, null, null),
                new Row(6, "ルートの線の太さ", "routeLineWidth", NUMBER, widths, widthValues, null),

                new Row(7, "ポイントアラーム", "showLatLon", SWITCH, null, null, alarm),
                new Row(7, "アラームの範囲", "latLonCount", NUMBER, LookupTables.distanceLabels, values(LookupTables.scaleMetersThird, 1), null),
                new Row(7, "アラーム音を鳴らす", "wideView", SWITCH, null, null, alarm),
                new Row(7, "アラーム音", "tileOffset", CHOICE, LookupTables.soundNamesOther, null, alarm),
                new Row(7, "アラーム音の回数", "tileSize", NUMBER, LookupTables.repeatLabels, values(LookupTables.repeatCountsAlt, 1), null),
                new Row(7, "音声で知らせる", "showTiles", SWITCH, null, null, alarm),
                new Row(7, "ポイントを簡易表示するズーム", "toolbarIcon", NUMBER, new String[]{"8以下", "9以下", "10以下", "11以下", "12以下", "13以下", "14以下", "15以下", "16以下"},
                        new double[]{8, 9, 10, 11, 12, 13, 14, 15, 16}, null),

                new Row(9, "逸脱アラーム", "showPlanes", SWITCH, null, null, null),
                new Row(9, "逸脱とみなす距離", "planeCount", NUMBER, LookupTables.distanceLabels, values(LookupTables.scaleMeters, 1), null),
                new Row(9, "アラーム音", "planeStep", CHOICE, LookupTables.soundNamesAlt, null, null),
                new Row(9, "アラーム音の回数", "planeSize", NUMBER, LookupTables.repeatLabels, values(LookupTables.repeatCounts, 1), null),
                new Row(10, "通過点アラーム", "showLines", SWITCH, null, null, null),
                new Row(10, "通過とみなす範囲", "lineCount", NUMBER, LookupTables.distanceLabels, values(LookupTables.scaleMetersSecond, 1), null),
                new Row(10, "アラーム音", "lineOffset", CHOICE, LookupTables.soundNamesExtra, null, null),
                new Row(10, "アラーム音の回数", "lineSize", NUMBER, LookupTables.repeatLabels, values(LookupTables.repeatCounts, 1), null),
                new Row(11, "到着アラーム", "showPoints", SWITCH, null, null, null),
                new Row(11, "到着とみなす範囲", "pointCount", NUMBER, LookupTables.distanceLabels, values(LookupTables.scaleMetersAlt, 1), null),
                new Row(11, "アラーム音", "pointOffset", CHOICE, LookupTables.soundNames, null, null),
                new Row(11, "アラーム音の回数", "pointSize", NUMBER, LookupTables.repeatLabels, values(LookupTables.repeatCounts, 1), null),
                new Row(12, "アラームを音声でも知らせる", "showHud", SWITCH, null, null, null),

                new Row(13, "断面図の色", "colorMode", CHOICE, new String[]{"地図の配色", "青", "緑", "黒", "深緑"}, null, null),
                new Row(13, "標高の色で塗り分ける", "gradientEnabled", SWITCH, null, null, null),
                new Row(13, "ダウンロード中の表示をしない", "hideDownloadProgress", SWITCH, null, null, null),
                new Row(14, "観測点の高さ", "observerHeight", NUMBER, new String[]{"1m", "1.5m", "2m", "3m", "5m", "10m", "20m", "50m", "100m"},
                        new double[]{1, 1.5, 2, 3, 5, 10, 20, 50, 100}, null),
                new Row(18, "断面図に建物を表示", "showRuler", SWITCH, null, null, null),
                new Row(18, "建物の色分け", "rulerStep", CHOICE, new String[]{"なし", "高さ", "面積"}, null, null),
                new Row(16, "マニュアル", null, MANUAL, null, null, null),
        };
        // headerOrder holds each of 0 to 18 exactly once, and every table row's category is among
        // them, so each table row is listed exactly once. A category without table rows, such as
        // 2, 3 or 8, still gets its header.
        for (int category : headerOrder) {
            rows.add(new Row(category, null, null, HEADER, null, null, null));
            // The whole table is scanned for each category. That is about nineteen passes over a
            // small array, done once.
            for (Row r : table) {
                if (r.category == category) rows.add(r);
            }
        }
        // Category -1 never matches a header, so these two rows follow the last header in
        // headerOrder, 16, and its マニュアル row.
        rows.add(new Row(-1, "自動バックアップ", null, CLOUD_BACKUP, null, null, null));
        rows.add(new Row(-1, "機能制限解除", null, PURCHASE, null, null, null));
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
        // The position serves as the id because the row list is fixed after construction.
        return position;
    }

    /**
     * List position of the first header of page id, or -1 for a page with no header.
     */
    int indexOfRow(int id) {
        // Scans in list order, so the first header wins when several categories share a page. For
        // id 1, categories 1 to 4 all map to page 1, and the header of category 1 is returned at
        // position 20, after header 0 and its 19 rows. An id that no pageIds entry holds gives -1.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).kind == HEADER && pageIds[rows.get(i).category] == id) return i;
        }
        return -1;
    }

    /**
     * The row's setting as a number (a switch gives 1 or 0): the SettingsStore field, else the
     * preference.
     */
    double get(Row r) {
        // The field lookup decides the source. A field of that name is read from the singleton;
        // otherwise NoSuchFieldException sends the read to the preference stored under the raw
        // key.
        try {
            Field f = SettingsStore.class.getDeclaredField(r.setting);
            // getDouble widens int and long fields, so pageWidth 1000L reads as 1000.0. A boolean
            // needs its own branch because getDouble does not convert it.
            return f.getType() == boolean.class ? (f.getBoolean(settings) ? 1 : 0) : f.getDouble(settings);
        } catch (NoSuchFieldException e) {
            // Fallback keys such as "MapsActivity.setDarkTheme" are read as written, without the
            // store's key prefix; a missing key reads as false or 0.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            return r.kind == SWITCH ? (prefs.getBoolean(r.setting, false) ? 1 : 0) : prefs.getInt(r.setting, 0);
        } catch (IllegalAccessException e) {
            // On an access failure the value reads as 0, which matches the first choice or an off
            // switch.
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Sets and saves the row's setting, then applies it where the row says.
     */
    void set(Row r, double value) {
        // Chooses the setter by the field's declared type, so a double from the dialog is narrowed
        // to fit, e.g. 1000.0 becomes 1000L for pageWidth.
        try {
            Field f = SettingsStore.class.getDeclaredField(r.setting);
            if (f.getType() == boolean.class) f.setBoolean(settings, value != 0);
            else if (f.getType() == int.class) f.setInt(settings, (int) value);
            else if (f.getType() == long.class) f.setLong(settings, (long) value);
            else f.setDouble(settings, value);
            // Saves every field at once, not just this one, and only after the field is written,
            // so the saved copy includes the change.
            settings.save();
        } catch (NoSuchFieldException e) {
            // Preference-only settings are written under their raw key: switches as booleans,
            // everything else as int, e.g. theme choice ダーク as 2.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            if (r.kind == SWITCH) editor.putBoolean(r.setting, value != 0);
            else editor.putInt(r.setting, (int) value);
            // apply() writes in the background, so a get straight after still sees the new value
            // through the in-memory preferences.
            editor.apply();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Runs only after the value is stored, since actions such as recordingColor or the grid
        // update read the new value back from settings.
        if (r.apply != null) r.apply.run();
        // Redraws every visible row so that switches and value texts show the stored state.
        notifyDataSetChanged();
    }

    /** The label of the row's current value, "" when it matches none. */
    String valueText(Row r) {
        double v = get(r);
        // The cast binds before the division, so 125 seconds gives 2 and 5, shown as "2分5秒", while
        // 45 gives "45秒".
        if (r.kind == TIME) return (int) v / 60 > 0 ? (int) v / 60 + "分" + (int) v % 60 + "秒" : (int) v + "秒";
        // The first match wins. A value matched exactly by no entry, for instance a line width of
        // 5 against widthValues, shows "".
        for (int i = 0; r.labels != null && i < r.labels.length; i++) {
            // With no values the stored number is compared with the label index, e.g. 2 shows the
            // third label; otherwise it is compared exactly with values[i], so -1 shows 制限なし.
            if (r.values == null ? v == i : v == r.values[i]) return r.labels[i];
        }
        return "";
    }

    /**
     * Runs the row: a switch turns over, a choice opens the list of its labels, the time opens the
     * time picker; or a backup into the shared folder, or the manual, automatic backup and
     * purchase screens.
     */
    void onRowClicked(int position) {
        final Row r = rows.get(position);
        switch (r.kind) {
            case SWITCH:
                set(r, get(r) != 0 ? 0 : 1);
                break;
            case CHOICE:
            case NUMBER: {
                ChoiceDialog dialog = new ChoiceDialog(activity, r.label);
                for (int i = 0; i < r.labels.length; i++) {
                    // Copied into a final local for each label so that every item stores its own
                    // value and not the loop's last one.
                    final double value = r.values == null ? i : r.values[i];
                    dialog.addItem(r.labels[i], new ValueProvider<Boolean>() {
                        @Override
                        public Boolean get() {
                            set(r, value);
                            return true;
                        }
                    });
                }
                dialog.show();
                break;
            }
            case TIME: {
                TimePickerFragment picker = new TimePickerFragment();
                // Splits the stored seconds for the picker, e.g. 3725 gives hour 1, minute 2,
                // second 5.
                int seconds = (int) get(r);
                picker.hour = seconds / 3600;
                picker.minute = seconds % 3600 / 60;
                picker.second = seconds % 60;
                // The picked time comes back through the activity, not through this method.
                picker.show(activity.getFragmentManager(), "TimePickerDialogFragment");
                break;
            }
            case LOCAL_BACKUP:
                // The backup reports its outcome through the callback; the result dialog is shown
                // only from there.
                new BackupManager().backup(new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(final Boolean ok) {
                        // The callback's thread is not assumed, so the dialog is built on the main
                        // looper, where views must be created.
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
        Switch toggle;
        // A recycled row is reused only when it is a LinearLayout. Its children are then found by
        // position, which relies on the add order below: title, description, toggle.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            title = (TextView) row.getChildAt(0);
            description = (TextView) row.getChildAt(1);
            toggle = (Switch) row.getChildAt(2);
        } else {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            // Eight density-independent pixels, e.g. 16 px at density 2.0.
            int padding = (int) (activity.getResources().getDisplayMetrics().density * 8.0f);
            row.setPadding(padding, padding, padding, padding);
            title = new TextView(activity);
            title.setTextSize(16);
            description = new TextView(activity);
            description.setTextSize(13);
            // The row's click turns the switch over.
            toggle = new Switch(activity);
            // Not clickable or focusable, so touches reach the row's listener, and the switch only
            // mirrors get() when the row is drawn.
            toggle.setClickable(false);
            toggle.setFocusable(false);
            LinearLayout.LayoutParams end = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            end.gravity = Gravity.END;
            row.addView(title);
            row.addView(description);
            // Gravity END places the switch at the trailing edge under the two texts.
            row.addView(toggle, end);
        }
        Row r = rows.get(position);
        // Every property is set on each call because a recycled view may have shown a row of
        // another kind.
        title.setTypeface(r.kind == HEADER ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        toggle.setVisibility(r.kind == SWITCH ? View.VISIBLE : View.GONE);
        // A switch row shows only its label and toggle; every other kind shows the description
        // line.
        description.setVisibility(r.kind == SWITCH ? View.GONE : View.VISIBLE);
        switch (r.kind) {
            case HEADER:
                // The category indexes mapTypeLabels while it is in range, and otherwise
                // moreHeaders.
                title.setText(r.category < LookupTables.mapTypeLabels.length ? LookupTables.mapTypeLabels[r.category] : moreHeaders[r.category - LookupTables.mapTypeLabels.length][0]);
                // The description falls back to the second entry of the same moreHeaders pair when
                // settingsDescriptions has no entry for the category.
                description.setText(r.category < LookupTables.settingsDescriptions.length ? LookupTables.settingsDescriptions[r.category] : moreHeaders[r.category - LookupTables.mapTypeLabels.length][1]);
                break;
            case SWITCH:
                title.setText(r.label);
                toggle.setChecked(get(r) != 0);
                break;
            case LOCAL_BACKUP:
                title.setText(r.label);
                description.setText("全データを共有フォルダに保存");
                break;
            case MANUAL:
                title.setText(r.label);
                description.setText("オンラインマニュアルを表示");
                break;
            case CLOUD_BACKUP:
                title.setText(r.label);
                // Reads backuping at draw time, so a change to it appears once the list redraws.
                description.setText(backuping ? "バックアップ中" : "Googleドライブへのバックアップ");
                break;
            case PURCHASE:
                title.setText(r.label);
                description.setText("購入と機能制限の解除");
                break;
            default:
                title.setText(r.label);
                // CHOICE, NUMBER and TIME rows show the label of their current value.
                description.setText(valueText(r));
                break;
        }
        if (r.kind == HEADER) {
            // Clears any listener left from a previous row, so a recycled header never opens
            // another row.
            row.setOnClickListener(null);
            row.setClickable(false);
        } else {
            // A new listener is set for each draw, so the position it passes is that of the row
            // now shown.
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
