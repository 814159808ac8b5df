/*
 * Shows one track's properties in a dialog and lets the user edit its name, memo, line width,
 * rating, palette colour, opacity level and folder, next to read-only start and stop times,
 * length, point count, and a duration and accumulated distance computed from the track's points.
 * The fields props, replaceIndex, cancelShouldRemove, title and flags are read when onCreateDialog
 * builds the AlertDialog. Spinner and folder choices go straight into props. Name and memo are
 * copied only when OK is pressed. OK writes props to the TrackStore at replaceIndex, notifies a
 * TrackListener activity and refreshes the map, while cancel can first remove the track.
 * onSaveInstanceState writes the editable state to a Bundle, and onCreateDialog reads it back
 * after recreation. The static showing flag makes a second show() do nothing until onResume clears
 * it.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * トラック情報ダイアログクラス
 */
public class TrackPropertyDialog extends DialogFragment {
    /**
     * Shared by every instance because it is static. show() sets it atomically, and it is cleared
     * in onResume or at once if super.show throws.
     */
    public static AtomicBoolean showing = new AtomicBoolean(false);   // 表示中にTrueにセットすることで、同ダイアログを再度showに失敗させる。
    /**
     * Working copy that the controls write into and that is handed to TrackStore.updateTrackInfo
     * and to the listener. It is saved and restored field by field through the "prop.*" Bundle
     * keys.
     */
    Track props = new Track(false, false, 3, 0, true, "", true, "", (byte) -1, (byte)0, (byte)0, (byte)-128, 4, 0L, 0L, "", 0, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<>());
    /**
     * Divided by 1000 and formatted as km, so it holds metres. It is overwritten by refreshStats
     * whenever the track has points.
     */
    double accDist = 0;
    /**
     * Formatted by formatDuration, which treats it as milliseconds.
     */
    long duration = 0;
    /**
     * With -1, refreshStats computes nothing and OK skips updateTrackInfo, but the listener is
     * still notified.
     */
    int replaceIndex = -1;
    
    /**
     * Passed unchanged to onTrackChanged on both OK and cancel; it is not set in this class.
     */
    int flags = 0;
    /**
     * When false, the info button is shown and wired to showStatsDialog.
     */
    boolean cancelShouldRemove = false;    // cancel時に追加されたトラックを削除するかどうか
    boolean dirty = false;      // 設定変更に関するdirtyフラグ
    /**
     * An empty string leaves the layout's own title text in place.
     */
    String title = "";
    private TrackStore trackStore = null;
    private MapControl mapControl = null;
    private UnitFormatter unitFormatter = UnitFormatter.getInstance();

    /**
     * Spinner labels that are parsed back to int on selection; indexOfValue maps props.lineWidth
     * to a position.
     */
    String[] widthOptions = { "2", "4", "6", "8", "10", "12" };
    /**
     * Position in this array is stored directly as props.rate, so ratings run from 0 to 5.
     */
    String[] rateOptions = { "☆☆☆☆☆", "★☆☆☆☆", "★★☆☆☆", "★★★☆☆", "★★★★☆", "★★★★★" };

    private EditText nameEdit = null;
    private EditText memoEdit = null;
    private TextView titleView = null;
    private TextView startView = null;
    private TextView stopView = null;
    private TextView durationView = null;
    private TextView accDistView = null;
    private TextView countView = null;
    private TextView distView = null;
    private Spinner colorSpinner = null;
    private Spinner alphaSpinner = null;
    private Spinner widthSpinner = null;
    private Spinner rateSpinner = null;
    private Button nameClearButton = null;
    private Button memoClearButton = null;
    private Button infoButton = null;
    private FrameLayout infoLayout = null;
    private ImageButton folderImageButton = null;
    private Button folderButton = null;     // フォルダ変更ボタン
    private Bitmap folderIcon = null;

    // 名称未入力時のアラートダイアログ
    void showEmptyNameAlert(Context activity) {
        // アラートダイアログ生成
        AlertDialog.Builder emptyNameDlgBuilder = new AlertDialog.Builder(activity, R.style.StandardAlertDialog);
        // Shown above the property dialog. The OK handler returns without dismissing when the name
        // is empty, so the user comes back to the form to type a name.
        emptyNameDlgBuilder.setTitle("名称の未入力");
        emptyNameDlgBuilder.setMessage("名称を入力してください。");
        // The empty listener only lets the OK button close this alert.
        emptyNameDlgBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } }
            );
        emptyNameDlgBuilder.show();
    }

    /**
     * The points are loaded with ensureLoaded only long enough to compute stats, then unloaded.
     * For a track with no points, accDist and duration keep their previous values, which are
     * either restored from the Bundle or 0.
     */
    void refreshStats(int index) {  // 引数のインデックスのトラックを読み込んで累積距離と所要時間を更新
        if(index != -1) {
            // Initial accumulator passed into computeSegmentStats; the same seed is used in
            // showStatsDialog.
            TrackStats stats = new TrackStats(0L, 0, 99999.0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 99999.0, 0, 0);
            trackStore.ensureLoaded(index);
            // The last point's index sets the segment range, so a track with 120 points is
            // measured over points 0 to 119.
            int lastvalidindex = trackStore.tracks.get(index).points.size() - 1;
            if (lastvalidindex >= 0) {
                stats = trackStore.computeSegmentStats(trackStore.tracks.get(index).points, 0, lastvalidindex, stats);
                accDist = stats.accumulatedDistance;
                duration = stats.duration;
            }
            trackStore.unloadTrackPoints(index);
        }
    }

    /**
     * Compares n's decimal text with each label. For example, n = 6 matches "6" at index 2. A
     * value not in the list, such as 5, falls back to 0, which selects "2".
     */
    int indexOfValue(int n, String []s) {  // s内でnと一致する文字列をもつindexを返す。
        for(int i = 0; i < s.length; i++) {
            if(String.valueOf(n).equals(s[i]))
                return i;
        }
        return 0;
    }

    /**
     * first is the first palette entry with an exact RGB match, or -1 if none matches; alpha is
     * ignored for this. second is the last threshold index that a reaches, or -1 if a is below every
     * threshold. Callers keep the spinner's current selection on -1.
     */
    FileNames.IntPair findColorIndices(int r, int g, int b, int a) {
        // The loop breaks on the first row whose RGB matches, leaving colorIndex at that row.
        int colorIndex;
        for (colorIndex = 0; colorIndex < LookupTables.colorTable.length; colorIndex++) {
            if (r == LookupTables.colorTable[colorIndex][0] && g == LookupTables.colorTable[colorIndex][1] && b == LookupTables.colorTable[colorIndex][2])
                break;
        }
        // Reaching the end of the table without a break means no row matched.
        if (colorIndex >= LookupTables.colorTable.length)
            colorIndex = -1;
        // aが閾値以上となる最後のインデックス
        int levelIndex = -1;
        // No break here, so every threshold is checked, and a later match overwrites an earlier
        // one.
        for (int i = 0; i < LookupTables.levelThresholds.length; i++) {
            if (a >= LookupTables.levelThresholds[i])
                levelIndex = i;
        }

        return new FileNames.IntPair(colorIndex, levelIndex);
    }

    /**
     * Only the two largest units are kept. For example, 3,725,000 ms goes to the under-a-day
     * branch and gives "1時間" and "02分", dropping the seconds. 90,061,000 ms gives "1日" and
     * "1時間01分".
     */
    FileNames.StringPair formatDuration(long duration) { // 所要時間を表示用の2つの文字列に分けて返す
        String leading, trailing;
        SimpleDateFormat sdf;
        Date date;
        // Under one minute, only seconds are shown, e.g. 45,000 ms gives "45秒".
        if (duration < 60 * 1000) {
            leading = "s'秒'";
            trailing = "";
            sdf = new SimpleDateFormat(leading, Locale.US);
            // Formatting in UTC makes Date(duration) read as elapsed time from the epoch instead
            // of being shifted by the local offset.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = new Date(duration);
            leading = sdf.format(date);
        }   
        else if (duration < 60 * 60 * 1000) {
            // Under one hour, the minute field equals the total minutes and the seconds are
            // truncated, e.g. 125,000 ms gives "2分".
            leading = "m'分'";
            trailing = "";
            sdf = new SimpleDateFormat(leading, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = new Date(duration);
            leading = sdf.format(date);
        }
        else if (duration < 24 * 60 * 60 * 1000) {
            leading = "H'時間'";
            sdf = new SimpleDateFormat(leading, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = new Date(duration);
            leading = sdf.format(date);
            trailing = "mm'分'";
            sdf = new SimpleDateFormat(trailing, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = new Date(duration);
            trailing = sdf.format(date);
        }
        else {
            // Whole days come from integer division. The H pattern below then gives only the hours
            // left within the current day.
            leading = String.format(Locale.US, "%d日", (int)(duration / (24 * 60 * 60 * 1000)));
            trailing = "H'時間'";
            sdf = new SimpleDateFormat(trailing, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = new Date(duration);
            String hours = sdf.format(date);
            trailing = "mm'分'";
            sdf = new SimpleDateFormat(trailing, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = new Date(duration);
            trailing = hours + sdf.format(date);
        }
        return new FileNames.StringPair(leading, trailing);
    }

    /**
     * Collects the stats in the same way as refreshStats. An empty track leaves the initial TrackStats
     * values, which are then shown as they are.
     */
    void showStatsDialog(int index) {   // インフォボタン(平均速度、距離等の表示)
        TrackStats stats = new TrackStats(0L, 0, 99999.0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 99999.0, 0, 0);
        trackStore.ensureLoaded(index);
        int lastvalidindex = trackStore.tracks.get(index).points.size() - 1;
        if (lastvalidindex >= 0)
            stats = trackStore.computeSegmentStats(trackStore.tracks.get(index).points, 0, lastvalidindex, stats);
        trackStore.unloadTrackPoints(index);
        android.app.FragmentManager fm = getFragmentManager();
        // Each stat is copied into a fresh TrackInfoDialog's fields before show, and routeMode is
        // set to false for a track.
        TrackInfoDialog dialogFragment = new TrackInfoDialog();
        dialogFragment.routeMode = false;
        dialogFragment.altitude = stats.altitude;
        dialogFragment.maxAltitude = stats.maxAltitude;
        dialogFragment.minAltitude = stats.minAltitude;
        dialogFragment.distance = stats.distance;
        dialogFragment.accumulatedDistance = stats.accumulatedDistance;
        dialogFragment.duration = stats.duration;
        dialogFragment.surfaceDistance = stats.surfaceDistance;
        dialogFragment.accumulatedAscent = stats.accumulatedAscent;
        dialogFragment.accumulatedDescent = stats.accumulatedDescent;
        dialogFragment.averagePace = stats.averagePace;
        dialogFragment.averageSpeed = stats.averageSpeed;
        dialogFragment.maxSpeed = stats.maxSpeed;
        dialogFragment.climbSpeedPlus = stats.climbSpeedPlus;
        dialogFragment.climbSpeedMinus = stats.climbSpeedMinus;
        dialogFragment.title = "トラック情報";
        dialogFragment.show(fm, "G");    // インフォダイアログの表示
    }

    // デフォルトフォルダ読み込み
    void loadDefaultFolder(Context c) {
        // The Context must be an Activity whose application is SuperDemApplication; otherwise the
        // casts below throw ClassCastException.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        SuperDemApplication app = (SuperDemApplication)((Activity)c).getApplication();

        // Reads the key that saveDefaultFolder writes. A saved value is used only if
        // isAncestor(defaultFolder, 3) holds; otherwise props.category is left unchanged.
        int defaultFolder = pref.getInt("TrackPropertyView.defaultFolder", 3);
        if (app.trackStore.categoryTable.isAncestor(defaultFolder, 3)) // 異常値チェック
            props.category = defaultFolder;
    }

    // フォルダ選択画面を開く
    public void openFolderPicker() {
        // The current props.category is passed as "initfolder" so the picker opens focused on it.
        Intent intentFV = new Intent(getActivity(), GPSFolderViewActivity.class);
        intentFV.putExtra("id", 3);
        intentFV.putExtra("idall", 23);
        intentFV.putExtra("initfolder", props.category);    // 初期状態のフォーカスフォルダ
        intentFV.putExtra("type", 0);
        intentFV.putExtra("selector", false);
        intentFV.putExtra("propertymode", true);
        intentFV.putExtra("dialogmode", false);
        intentFV.putExtra("excludeAllFolder", true);
        intentFV.putExtra("enableshow", false);

        // Started from the fragment, so the result comes back to this fragment's onActivityResult,
        // where request code 5 is matched.
        startActivityForResult(intentFV, 5);
    }  

    // デフォルトフォルダをSharedPreferencesに保存
    void saveDefaultFolder() {
        // Uses the AppContext singleton instead of the activity and the same key as
        // loadDefaultFolder. Each picked folder therefore becomes the default for later loads, and
        // apply() writes it in the background.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putInt("TrackPropertyView.defaultFolder", props.category);
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { // フォルダ選択後の処理
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 5) {      // フォルダ選択画面の戻り値
            // Defaults to -1 when the picker returned no "selectedfolder" extra, and that case
            // changes nothing.
            int idx = data.getIntExtra("selectedfolder", -1); // 未選択の場合は無視する
            if(idx != -1) {
                props.category = idx;
                saveDefaultFolder();

                // The layout may lack this button, since findViewById then returns null.
                if(folderButton != null)
                    folderButton.setText(trackStore.categoryTable.getName(props.category));
            }
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        SuperDemApplication app = (SuperDemApplication)getActivity().getApplication();
        // Must be set before refreshStats and the button listeners use the store and map control.
        trackStore = app.trackStore; mapControl = app.mapControl;

        folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder);

        // A Bundle is present only when the fragment is recreated. The keys match
        // onSaveInstanceState, and the restored values replace whatever the fields held before.
        if (savedInstanceState != null) {
            
            props.visible = savedInstanceState.getBoolean("prop.show");
            props.category = savedInstanceState.getInt("prop.parent");
            props.name = savedInstanceState.getString("prop.name");
            props.memo = savedInstanceState.getString("prop.memo");
            props.startTime = savedInstanceState.getLong("prop.starttime");
            props.endTime = savedInstanceState.getLong("prop.endtime");
            props.type = savedInstanceState.getInt("prop.type");
            props.rate = savedInstanceState.getInt("prop.rate");
            props.lineWidth = savedInstanceState.getInt("prop.width");
            props.length = savedInstanceState.getDouble("prop.dist");
            props.pointCount = savedInstanceState.getInt("prop.count");
            props.hasTimestamps = savedInstanceState.getBoolean("prop.recorded");
            props.alpha = savedInstanceState.getByte("prop.color_a");
            props.red = savedInstanceState.getByte("prop.color_r");
            props.green = savedInstanceState.getByte("prop.color_g");
            props.blue = savedInstanceState.getByte("prop.color_b");
            cancelShouldRemove = savedInstanceState.getBoolean("cancelShouldRemove");
            replaceIndex = savedInstanceState.getInt("replace_index");
            title = savedInstanceState.getString("title");
            accDist = savedInstanceState.getDouble("propAccDist");
            duration = savedInstanceState.getLong("propDuration");
        }

        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(getActivity(), com.cyratix.superdem.R.style.MapMuxDialogStyle);
        // The OK listener is null here because the real handler is attached to the button itself
        // later, so that an empty name can keep the dialog open.
        alertDlgBuilder     .setPositiveButton("OK", null)
                            .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(cancelShouldRemove)
                                        trackStore.removeTrack(replaceIndex, true);

                                    Activity ac = getActivity();
                                    if(ac instanceof TrackListener) {
                                        TrackListener listener = (TrackListener)ac;
                                        listener.onTrackChanged(props, flags);
                                    }
                                    
                                    mapControl.refreshTracksAt(replaceIndex);
                                }});
    
        final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because setView gives the AlertDialog the view to place.
        View contents = inflater.inflate(R.layout.trackprop_layout, null);

        // Runs after the Bundle restore, so a recreated dialog recomputes stats for the restored
        // index.
        refreshStats(replaceIndex);   // 引数のインデックスのトラックから統計値を読み込む

        infoLayout = contents.findViewById(R.id.trackpropview_infolayout);
        infoButton = contents.findViewById(R.id.trackpropview_infobutton);
        // When cancelShouldRemove is true, infoLayout keeps the visibility set in the layout and
        // the button gets no listener.
        if(!cancelShouldRemove) {
            infoLayout.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    showStatsDialog(replaceIndex);
                }
            });
        }

        titleView = contents.findViewById(R.id.trackprop_title);
        if(!this.title.equals("")) {     // タイトルが指定されていれば表示する
            titleView.setText(title);
        }
        
        nameEdit = contents.findViewById(R.id.trackprop_name_edit);
        nameEdit.setText(props.name);
        nameEdit.setOnKeyListener(new View.OnKeyListener() {    // Dirtyフラグ検出
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    dirty = true;
                }
                return false;
            }
        });

        memoEdit = contents.findViewById(R.id.trackprop_memo_edit);
        memoEdit.setText(props.memo);
        memoEdit.setOnKeyListener(new View.OnKeyListener() {    // Dirtyフラグ検出
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    dirty = true;
                }
                return false;
            }
        });
    
        // 開始日時
        startView = contents.findViewById(R.id.trackprop_start_content);
        // Uses the device time zone so that start and stop show local clock time, unlike the UTC
        // used in formatDuration.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String startTime = sdf.format(new Date(props.startTime));
        startView.setText(startTime);

        // 停止日時
        stopView = contents.findViewById(R.id.trackprop_stop_content);
        String stopTime = sdf.format(new Date(props.endTime));
        stopView.setText(stopTime);

        FileNames.StringPair dur = formatDuration(duration);
        String durationStr = dur.first + dur.second;
        durationView = contents.findViewById(R.id.trackprop_duration_content);
        durationView.setText(durationStr);

        // 距離
        distView = contents.findViewById(R.id.trackprop_dist_content);
        // props.length is divided by 1000 before conversion, so for example 12345.6 becomes 12.346
        // before convertDistance and the unit label are applied.
        String distStr = String.format(Locale.US, "%.3f", unitFormatter.convertDistance(props.length / 1000, 0)) + " " + unitFormatter.distanceUnit("km");
        distView.setText(distStr);

        accDistView = contents.findViewById(R.id.trackprop_accdist_content);
        String accDistStr = String.format(Locale.US, "%.3f", unitFormatter.convertDistance(accDist / 1000, 0)) + " " + unitFormatter.distanceUnit("km");
        accDistView.setText(accDistStr);

        countView = contents.findViewById(R.id.trackprop_count_content);
        String countStr = String.format(Locale.US, "%d", props.pointCount) + " 点";
        countView.setText(countStr);

        widthSpinner = contents.findViewById(R.id.trackprop_width_content);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, widthOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widthSpinner.setAdapter(adapter);
        // The initial position is set before the listener is attached.
        widthSpinner.setSelection(indexOfValue(props.lineWidth, widthOptions));

        widthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If parsing fails, only a log line is written and lineWidth keeps its old value.
                String val = (String)((Spinner)parent).getSelectedItem();
                try {
                    props.lineWidth = Integer.parseInt(val);
                    dirty = true;
                }
                catch(Exception ex)
                {
                    Log.d("debug", "Invalid Integer");
                }
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {};
        });

        rateSpinner = contents.findViewById(R.id.trackprop_rate_content);
        ArrayAdapter<String> rateAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, rateOptions);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rateSpinner.setAdapter(rateAdapter);
        rateSpinner.setSelection(props.rate);

        rateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position >= 0 && position < rateOptions.length) {
                    props.rate = position;
                    dirty = true;
                }
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {};
        });

        colorSpinner = contents.findViewById(R.id.trackprop_color_content);
        // Rows of colorTable back the adapter, so a spinner position indexes the same row used in
        // findColorIndices.
        ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.paletteNames, LookupTables.colorTable);
        colorSpinner.setAdapter(colorAdapter);
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position >= 0 && position < LookupTables.colorTable.length) {
                    // Channels above 127 wrap to negative bytes when cast, which is why they are
                    // masked with 0xff when read back below.
                    props.red = (byte)LookupTables.colorTable[position][0];
                    props.green = (byte)LookupTables.colorTable[position][1];
                    props.blue = (byte)LookupTables.colorTable[position][2];
                    dirty = true;
                }
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {};
        });
        // Masking turns the signed bytes back into 0 to 255, e.g. byte -1 becomes 255, to compare
        // with the table's int values.
        FileNames.IntPair colorIndices = findColorIndices(props.red & 0xff, props.green & 0xff, props.blue & 0xff, props.alpha & 0xff);
        // With no exact palette match, the spinner's selection is left as it is.
        if (colorIndices.first != -1)
            colorSpinner.setSelection(colorIndices.first);

        alphaSpinner = contents.findViewById(R.id.trackprop_alpha_content);
        // Each position stands for a value in levelThresholds. Picking a position sets alpha to
        // that threshold, so alpha is always one of the listed levels.
        ColorSwatchAdapter alphaAdapter = new ColorSwatchAdapter(getActivity(), R.layout.colorspinneritem_layout, LookupTables.densityLabels, LookupTables.levelThresholds);
        alphaSpinner.setAdapter(alphaAdapter);
        alphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < LookupTables.levelThresholds.length) {
                    props.alpha = (byte)LookupTables.levelThresholds[position];
                    dirty = true;
                }
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> parent) {};
        });
        // An alpha below every threshold leaves the alpha spinner's selection unchanged.
        if (colorIndices.second != -1)
            alphaSpinner.setSelection(colorIndices.second);

        alertDlgBuilder.setView(contents);

        final AlertDialog alertDlg = alertDlgBuilder.create(); 

        // OKボタンリスナ: 名称未入力時にダイアログを閉じないよう、レイアウト後に設定する
        nameEdit.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() { 
                @Override
                public void onGlobalLayout() {
                    
                    alertDlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SettingsStore.getInstance();

                            // The text is read at click time, which is the only place name and
                            // memo reach props.
                            props.name = nameEdit.getText().toString();
                            props.memo = memoEdit.getText().toString();
                            
                            // No dismiss happens in this branch, so the form stays open behind the
                            // alert.
                            if(props.name.equals("")) {
                                showEmptyNameAlert(getActivity());
                            }
                            else {
                                if(replaceIndex != -1) {
                                    trackStore.updateTrackInfo(replaceIndex, props);
                                }

                                Activity ac = getActivity();
                                if(ac instanceof TrackListener) {
                                    TrackListener listener = (TrackListener)ac;
                                    listener.onTrackChanged(props, flags);
                                }

                                mapControl.refreshTracksAt(replaceIndex);
                                // If historyLog holds replaceIndex under type 0, that type is
                                // cleared and reassigned with the possibly changed category.
                                if (trackStore.historyLog.containsType(replaceIndex, 0)) {
                                    trackStore.historyLog.clearType(0);
                                    trackStore.historyLog.assign(replaceIndex, 0, props.category);
                                }
                                // An explicit dismiss is needed because a listener set directly on
                                // the button replaces the builder's auto-dismiss.
                                alertDlg.dismiss();
                            }
                        }
                    });
                    nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });


        nameClearButton = contents.findViewById(R.id.trackprop_name_clear);
        nameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the name here is still caught by the empty-name check on OK.
                nameEdit.setText("");
                dirty = true;
            }
        });

        memoClearButton = contents.findViewById(R.id.trackprop_memo_clear);
        memoClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                memoEdit.setText("");
                dirty = true;
            }
        });

        folderImageButton = contents.findViewById(R.id.trackprop_folder_image);
        folderButton = contents.findViewById(R.id.trackprop_folder_button);
        BitmapDrawable bFolderIcon = new BitmapDrawable(getResources(), folderIcon);
        // Both folder controls are optional in the layout, and either one opens the same picker.
        if(folderImageButton != null) {
            folderImageButton.setBackground(bFolderIcon);
            folderImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFolderPicker();
                }
            });
        }

        if(folderButton != null) {
            folderButton.setText(app.trackStore.categoryTable.getName(props.category));
            folderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFolderPicker();
                }
            });
        }

        return alertDlg;        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the dialog has resumed, the guard is released and a later show() can display a new
        // one.
        showing.set(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        
        // Each key is read back in onCreateDialog, so a key added here must also be restored
        // there.
        outBundle.putBoolean("prop.show", props.visible);
        outBundle.putInt("prop.parent", props.category);
        outBundle.putString("prop.name", props.name);
        outBundle.putString("prop.memo", props.memo);
        outBundle.putLong("prop.starttime", props.startTime);
        outBundle.putLong("prop.endtime", props.endTime);
        outBundle.putInt("prop.type", props.type);
        outBundle.putInt("prop.rate", props.rate);
        outBundle.putInt("prop.width", props.lineWidth);
        outBundle.putInt("prop.count", props.pointCount);
        outBundle.putDouble("prop.dist", props.length);
        outBundle.putBoolean("prop.recorded", props.hasTimestamps);
        outBundle.putByte("prop.color_a", props.alpha);
        outBundle.putByte("prop.color_r", props.red);
        outBundle.putByte("prop.color_g", props.green);
        outBundle.putByte("prop.color_b", props.blue);
        outBundle.putBoolean("cancelShouldRemove", cancelShouldRemove);
        outBundle.putInt("replace_index", replaceIndex);
        outBundle.putString("title", title);
        // The computed stats are saved as well, and they are kept on restore when the track has no
        // points to recompute from.
        outBundle.putDouble("propAccDist", accDist);
        outBundle.putLong("propDuration", duration);
    }

    @Override
    public void show(android.app.FragmentManager fm, String tag) {   // 表示中なら二重に表示しない
        // getAndSet lets only the caller that finds the flag false go on. Others return silently.
        if(!showing.getAndSet(true))
            try {
                super.show(fm, tag);
            }
            catch(Exception e) {
                // Resetting on failure keeps the flag from blocking every later show; the
                // exception itself is swallowed.
                showing.set(false);
            }
    }

}
