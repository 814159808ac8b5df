/*
 * Shows the stored cross-sections in a ListView backed by SectionDataAdapter. A search header sits
 * at the top, sort controls are in the top menu bar, and select-all and a selection menu are in
 * the bottom bar. Bar taps first check adapter.ready and dismiss the search keyboard, then change
 * adapter state (sourceItems, sortType, sortDescending, checks) and call refreshList to rebuild
 * and redisplay. A section's check mark is its temporary flag in app.sectionStore.sections:
 * toggleSelectAll writes it and the multi-section export reads it. Export runs on a private
 * HandlerThread, and leaving the screen goes through closeSection or setMoveResult, which put the
 * outcome in the activity result.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements StatusListener so that a dialog can report a finished name entry through
 * onNameEntered.
 */
public class SectionDataViewActivity extends AppCompatActivity implements StatusListener {

    // 処理用スレッド
    private HandlerThread workerThread;
    /**
     * Posts to workerThread's looper. It is created in onCreate and the thread is quit in
     * onDestroy, so exportSections can only post work between those two calls.
     */
    private Handler workerHandler;

    // リストビュー
    private ListView listView = null;

    // リストアダプター
    private SectionDataAdapter adapter = null;

    // 構成設定、ユーザー設定
    private SettingsStore settings = SettingsStore.getInstance();

    // アプリケーション
    private SuperDemApplication app = null;

    // メニューバー
    public MenuBar menuBar = null;

    // メニューボトムバー
    private MenuBottomBar bottomBar = null;

    // UIハンドラー
    private Handler mainHandler = null;

    // 検索エリア関係
    private EditText searchEdit = null;
    private Button clearButton = null;
    /**
     * History dropdown bound to searchEdit. Choosing an entry runs filterSections through the
     * listener set in addSearchHeader.
     */
    private HistoryPopup searchPanel = null;
    /**
     * True while the user is typing. The focus listener opens the history only while this is
     * false, and every way of ending a search sets it back to false.
     */
    private boolean searchPending = false;

    // トグル選択
    private int toggleState = 0;

    /**
     * 断面図情報リスト
     */
    private ArrayList<HashMap<String, String>> sectionRows = new ArrayList<>();

    /**
     * ファイルに出力
     *
     * @param index 断面図リストのインデックス（-1の場合は、チェックされた項目すべて）
     */
    void exportSections(int index) {

        // Kept so the anonymous callbacks below can pass the activity, because inside them this
        // refers to the inner object.
        final SectionDataViewActivity activity = this;

        final FragmentManager fm = getFragmentManager();

        // 出力中ダイアログ
        final ProgressDialog progress = new ProgressDialog();
        progress.title = "出力中";
        progress.showCancel = false;
        // Shown on the main thread before the work is posted, so it stays up for the whole zip. It
        // is closed by finish() on success or by postExportFailure on failure.
        progress.show(fm, "L");

        // 出力完了
        final ResultCallback<String> resultCallback = new ResultCallback<String>() {

            @Override
            public void onResult(String result) {

                // 出力中ダイアログを閉じる
                progress.finish();

                File file = new File(result);

                // The authority string must match the FileProvider declared for this package, and
                // the zip must lie under a path that provider exposes (here cache/zip).
                Uri outUri = FileProvider.getUriForFile(activity, "com.cyratix.superdem.fileprovider", file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The grant flag lets the receiving app read the content URI without any storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("application/zip");
                shareIntent.putExtra(Intent.EXTRA_STREAM, outUri);
                Intent sendIntent = Intent.createChooser(shareIntent, "外部への出力");
                // The chooser starts only if at least one app can take an ACTION_SEND of
                // application/zip; otherwise the zip is left in the cache and nothing is shown.
                if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(sendIntent);
                }
            }
        };

        // Zipping runs on the worker thread. Both outcomes hand back to the main looper, because
        // each closes the dialog and shows UI.
        workerHandler.post(new Runnable() {

            @Override
            public void run() {

                String strJsonFileName="";
                String strZipFileName="";

                new FileNames.StringResult(false, "");

                // The zip directory is emptied and recreated on each export, so it holds only the
                // files of the current run. Delete errors are swallowed and mkdirs rebuilds the
                // folder either way.
                File zipDir = new File(AppContext.getInstance().getContext().getCacheDir(), "zip");

                try {

                    FileNames.deletePath(zipDir.getAbsolutePath());

                } catch (Exception e) {
                }

                zipDir.mkdirs();

                ArrayList<Integer> indices=new ArrayList<>();
                ArrayList<String> files = new ArrayList<>();

                // An index of -1 exports every section whose temporary flag is set. The base name
                // comes from the last such section, because each match overwrites strJsonFileName:
                // with sections 2 and 5 checked, section 5's name is used.
                if (index!=-1){

                    strJsonFileName= FileNames.sanitizeFileName(app.sectionStore.sections.get(index).name);

                    indices.add(index);

                } else {

                    for(int i=0;i<app.sectionStore.sections.size();i++){

                        if (app.sectionStore.sections.get(i).temporary==true){

                            strJsonFileName= FileNames.sanitizeFileName(app.sectionStore.sections.get(i).name);

                            indices.add(i);
                        }
                    }
                }

                // Strips a .json suffix in any letter case, so a section named "Ridge.JSON" gives
                // "Ridge.json" instead of "Ridge.JSON.json".
                if (strJsonFileName.toLowerCase().endsWith(".json")){
                    strJsonFileName=strJsonFileName.substring(0,strJsonFileName.length()-".json".length());
                }

                File file = new File(zipDir, strJsonFileName + ".json");

                // exportJson writes all chosen indices into one JSON file, and the path in its
                // returned value is the only entry handed to zipFiles.
                files.add(app.sectionStore.exportJson(file.getAbsolutePath(),indices).value);

                // A single-section export also has one index, so it takes this branch too: "Ridge"
                // gives "Ridgeほか1個の断面図.zip".
                if (indices.size()>0){

                    // Example: three checked sections, the last named "Ridge", give the archive
                    // name "Ridgeほか3個の断面図" plus ".zip". The count is formatted with Locale.US so
                    // the digits stay ASCII.
                    strZipFileName=strJsonFileName+"ほか"+ String.format(Locale.US,"%d",indices.size())+"個の断面図";

                } else{

                    strZipFileName=strJsonFileName;

                }

                final File zipFile = new File(zipDir, strZipFileName + ".zip");

                boolean result = KmlLoader.zipFiles(files, zipFile.getAbsolutePath());

                // The JSON is deleted after zipping whatever the result, so on success only the
                // archive is left in cache/zip for the share intent.
                if (file.exists()) {

                    file.delete();
                }

                // UIスレッドへ
                if (result == true) {

                    // 完了を通知
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultCallback.onResult(zipFile.getAbsolutePath());
                        }
                    });

                } else {

                    // 出力中ダイアログを閉じ，出力エラーを表示
                    progress.postExportFailure(activity);
                }
            }
        });

    }

    /**
     * メニューバーのラベルを更新
     */
    void updateMenuLabels() {

        // メニューバー
        menuBar = (MenuBar) findViewById(R.id.menubarSection);

        // The menu bar is looked up again here, and both label items are made visible before their
        // text is set.
        TextView itemText1 = (TextView) menuBar.findViewById(R.id.menuBarItem1);
        itemText1.setVisibility(View.VISIBLE);

        TextView itemText2 = (TextView) menuBar.findViewById(R.id.menuBarItem2);
        itemText2.setVisibility(View.VISIBLE);

        // 並べ替え種別と順序
        itemText1.setText(adapter.sortLabels[adapter.sortType]);

        // sortArrows[0] is shown when sorting is descending and sortArrows[1] when ascending.
        // sortType must be a valid index into sortLabels.
        itemText2.setText(adapter.sortDescending ? adapter.sortArrows[0] : adapter.sortArrows[1]);
    }

    /**
     * 名前入力の通知
     */
    @Override
    public void onNameEntered(String name, int completionType) {

        // Only completion type 2 triggers a re-filter. All other values are ignored.
        if (completionType == 2) {

            // 前回の検索状態に戻す
            refilterSearch();
        }
    }

    /**
     * 結果を設定
     */
    void setResultOk() {

        setResult(Activity.RESULT_OK, new Intent());
    }

    /**
     * 閉じる
     */
    void closeSection() {

        // Does nothing until adapter.ready is true, so Back and the close item are ignored before
        // then.
        if (adapter.ready == false)return;

        // needsReload is set by the delete entry of the selection menu. The caller then gets
        // changesection=true and redisplays its sections.
        if (adapter.needsReload == true) {

            // 変更があったので、Mainで再表示

            Intent intent = new Intent();
            intent.putExtra("changesection", true);

            setResult(Activity.RESULT_OK, intent);

        } else {

            // それ以外はそのまま終了
            setResultOk();
        }

        // The section store is saved on both branches before finish, so changes made on this
        // screen are written out.
        app.sectionStore.save();

        finish();
    }

    /**
     * 検索ヘッダーを追加
     *
     */
    void addSearchHeader() {

        // Inflated without a parent. It is attached as the list header at the end of this method.
        RelativeLayout header = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.searchtableheader_layout, null);

        searchEdit = (EditText) header.findViewById(R.id.searchheaderEditText);

        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchEdit.setHint("名前を検索");

        searchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Only a key-down Enter is handled, and returning true consumes it. Every other
                // key or action returns false so the EditText processes it normally.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                if (keyCode != KeyEvent.KEYCODE_ENTER)
                    return false;

                // 入力終了
                filterSections(searchEdit.getText().toString(), true);

                // 検索履歴に追加
                searchPanel.addHistory(searchEdit.getText().toString());

                // ドロップダウンを非表示に
                searchPanel.setDropDownVisible(false);

                // フォーカスを外す
                searchEdit.clearFocus();

                // 検索中をOFF
                searchPending = false;

                return true;
            }
        });

        // テキスト入力中に入力中フラグを ON にして履歴を隠す
        searchEdit.addTextChangedListener(new TextWatcher() {

            // Any edit marks the search as pending and hides the history, so the dropdown stays
            // closed while text changes until a search finishes.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // 入力中をON、履歴表示中はOFF
                searchPending = true;
                searchPanel.setDropDownVisible(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // クリアボタン
        clearButton = (Button) header.findViewById(R.id.searchheaderClear);

        // Clearing empties sourceItems, the same step filterSections takes for an empty keyword.
        // It does not touch checks or toggleState.
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 空にセット
                searchEdit.setText("");

                // 履歴を非表示
                searchPanel.setDropDownVisible(false);

                // 元に戻す
                adapter.sourceItems.clear();

                // 再表示
                refreshList();

                // フォーカスを外す
                searchEdit.clearFocus();

                // 検索中をOFF
                searchPending = false;
            }
        });

        // 検索ヘルパーを作成
        searchPanel = new HistoryPopup(this, searchEdit, searchEdit, "SectionDataViewActivity");

        // The popup passes its own confirmed flag through, so only a confirmed pick resets checks
        // and can show the no-match toast.
        searchPanel.setListener(new FileListener() {

            @Override
            public void onFileResult(String searchText, boolean confirmed) {

                // 検索実行
                filterSections(searchText, confirmed);

                // ドロップダウンを非表示に
                searchPanel.setDropDownVisible(false);

                // フォーカスを外す
                searchEdit.clearFocus();

                // 検索中をOFF
                searchPending = false;
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Focusing the field shows the history only when no typing is pending.
                if (hasFocus == true && searchPending == false) {

                    // 履歴を表示
                    searchPanel.setDropDownVisible(true);
                }
            }
        });

        // Called from onCreate after listView exists and after setAdapter, so the header becomes
        // the list's first row.
        listView.addHeaderView(header);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // スレッド作成
        workerThread = new HandlerThread("sectionThread");
        workerThread.start();
        // The worker thread is started before anything else so workerHandler is ready for any
        // later export.
        workerHandler = new Handler(workerThread.getLooper());

        // トグル
        if (savedInstanceState != null) {

            // toggleState is restored before the bottom bar is built, whose button label follows
            // it.
            toggleState = savedInstanceState.getInt("toggleSelect");
        }

        setContentView(R.layout.activity_section);

        // UIハンドラー
        mainHandler = new Handler();

        app = (SuperDemApplication) getApplication();

        // Sections are loaded before the adapter is created and before any handler reads
        // app.sectionStore.sections; they stay loaded, so the store's own calls do not drop them.
        app.sectionStore.ensureLoaded();

        // メニューバー
        menuBar = (MenuBar) findViewById(R.id.menubarSection);

        menuBar.setTitle("断面図一覧");

        // メニューバーのリスナーを設定
        menuBar.setListener(new MenuBarListener() {

            @Override
            public void onSelectionChanged(int id, int index) {

                // Taps are ignored until the adapter is ready. Every accepted tap first ends
                // search editing.
                if (adapter.ready == false) return;

                // キーボードを隠し、入力を終了
                dismissSearchInput();

                // Item 0 closes, item 1 opens the sort choice and item 2 flips ascending or
                // descending.
                if (index == 0) {

                    // 閉じる
                    closeSection();

                } else if (index == 1) {

                    // 並べ替え

                    showSortMenu();

                } else if (index == 2) {

                    // 昇順／降順

                    toggleSortOrder();
                }
            }
        });

        // ツールバー
        bottomBar = (MenuBottomBar) findViewById(R.id.menubottombarSection);

        // ボタン0
        TextView item0 = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);
        item0.setVisibility(View.VISIBLE);
        // The label follows the restored toggleState: 0 offers select-all and 1 offers clear-all.
        item0.setText(toggleState == 0 ? "全選択" : "全解除");

        // ボタン１
        TextView item1 = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem1);
        item1.setVisibility(View.VISIBLE);
        item1.setText("選択メニュー");

        /**
         * メニューボトムバーのリスナーを設定
         */
        bottomBar.setListener(new RangeChangeListener() {

            @Override
            public void onBarItemClick(int id, int index) {

                if (adapter.ready == false) return;

                // キーボードを隠し、入力を終了
                dismissSearchInput();

                if (index == 0) {

                    // 全選択／全解除
                    toggleSelectAll();

                } else if (index == 1) {

                    // 選択メニューを開く
                    showSelectionMenu();
                }
            }
        });

        // リストビュー
        listView = (ListView) findViewById(R.id.sectiondataviewList);

        // ファストスクロールを有効にする
        listView.setFastScrollEnabled(true);

        // Fast scrolling is turned on and its thumb is always shown, not only while scrolling.
        listView.setFastScrollAlwaysVisible(true);

        // リストアダプターを作成
        adapter = new SectionDataAdapter(this, (savedInstanceState != null));

        /**
         * リストビューの項目をクリック
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            }
        });

        // リストビューを設定
        listView.setAdapter(adapter);

        // 検索ヘッダを追加
        addSearchHeader();

        // Must run after the adapter is created, because it reads the adapter's sort labels, type
        // and order.
        updateMenuLabels();

        Intent intent = getIntent();

        // "selected" carries an index into app.sectionStore.sections, and -1 means none.
        // selectItem either scrolls now or defers until the adapter is ready.
        int selected = intent.getIntExtra("selected", -1);

        if (selected != -1) {

            selectItem(selected);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes through closeSection so the result intent and the store save happen.
                // If the adapter is not ready, closeSection returns without finishing.
                closeSection();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        // Read back under the same key in onCreate to restore the select-all label.
        bundle.putInt("toggleSelect", toggleState);

        adapter.savePreferences();
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper drops any export still queued. The adapter's sort thread is stopped
        // as well.
        workerThread.quit();
        adapter.quitSortThread();
        super.onDestroy();
    }

    /**
     * 断面図を検索
     *
     * @param searchKeyword 検索語句
     * @param confirmed true の場合、選択状態をリセットし、該当なしを通知する
     * @return 常に false
     */
    boolean filterSections(String searchKeyword, boolean confirmed) {

        // An empty keyword restores the unfiltered list. Checks, toggleState and the toast are
        // left alone.
        if (searchKeyword.equals("")) {

            // 初期

            // 元に戻す
            adapter.sourceItems.clear();

            // 再表示
            refreshList();

            // キーボードを隠し、入力を終了
            dismissSearchInput();

            // 処理を終了
            return false;
        }

        // 検索結果を表示
        adapter.sourceItems.clear();

        // Matching is a case-insensitive substring test: "ridge" matches "North Ridge" but not
        // "Ridgeline"-free names such as "Valley".
        String lowerSearch = searchKeyword.toLowerCase();

        // 名前に検索語句を含む断面図を抽出
        for (int i = 0; i < app.sectionStore.sections.size(); i++) {

            if (app.sectionStore.sections.get(i).name.toLowerCase().contains(lowerSearch)) {

                // IntWrapper stores the position in app.sectionStore.sections, not the row
                // position.
                adapter.sourceItems.add(new IntWrapper(i));
            }
        }
        // Only a confirmed search clears the checks and resets the select-all button. A re-filter
        // from onNameEntered keeps the current checks.
        if (confirmed == true) {

            // すべて非選択にする
            adapter.clearChecks();

            // 選択ボタンをリセット
            toggleState = 0;

            // A confirmed search resets the bottom button to its select-all label, matching
            // toggleState 0.
            TextView item0 = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);

            item0.setText("全選択");
        }

        refreshList();

        dismissSearchInput();

        // 見つからない場合のトースト表示
        if (confirmed == true && !searchKeyword.equals("") && adapter.sourceItems.size() == 0) {

            final Toast toast = Toast.makeText(this, "該当するデータはありません", Toast.LENGTH_SHORT);

            // Offsets the toast downward by the menu bar's height so it appears just below the
            // bar.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, menuBar.getHeight());

            toast.show();
        }

        // Always false. The callers shown ignore the value.
        return false;
    }

    /**
     * キーボードを隠し、入力を終了
     */
    void dismissSearchInput() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        View v = getCurrentFocus();

        // With nothing focused, a new View stands in so getWindowToken has an object to be called
        // on.
        if (v == null) {

            v = new View(this);
        }

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Also drops focus, closes the history and clears the pending flag, so any menu action
        // ends search editing completely.
        searchEdit.clearFocus();

        searchPanel.setDropDownVisible(false);

        searchPending = false;
    }

    /**
     * 全選択／全解除
     */
    void toggleSelectAll() {

        TextView item0 = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);

        item0.setVisibility(View.VISIBLE);

        // The label switches to the opposite action before toggleState flips.
        item0.setText((toggleState == 0) ? "全解除" : "全選択");

        // Only visibleItems are changed. If a filter shows 2 of 10 sections, select-all checks
        // just those 2.
        for (int i = 0; i < adapter.visibleItems.size(); i++) {

            // value is the position in app.sectionStore.sections, not the row position.
            int actualIndex = adapter.visibleItems.get(i).value;

            if (toggleState == 0) {

                // 選択

                app.sectionStore.sections.get(actualIndex).temporary = true;

            } else {

                // 解除

                app.sectionStore.sections.get(actualIndex).temporary = false;
            }
        }

        // Flips between 0 and 1.
        toggleState = 1 - toggleState;

        refreshList();
    }

    /**
     * 選択メニュー
     */
    void showSelectionMenu() {

        SettingsStore.getInstance();

        int checkedCount = adapter.countChecked();

        // With no checked sections, only an alert is shown and no menu opens.
        if (checkedCount == 0) {

            // ダイアログ
            AlertDialog.Builder ad = new AlertDialog.Builder(this, R.style.StandardAlertDialog);
            ad.setTitle("ポイント");
            ad.setMessage("１つも選択されていません。");
            ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            ad.show();

        } else {

            // 選択があるので選択メニューを開く

            ChoiceDialog chooser = new ChoiceDialog(this, "選択断面図の操作");

            // == 外部への出力

            ValueProvider onExport = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {

                    // 選択断面図を外部出力
                    exportSections(-1);

                    return true;
                }
            };

            // == 削除

            ValueProvider onDelete = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {

                    // 削除確認ダイアログを出す
                    adapter.confirmDeleteChecked();

                    // 変更を記録
                    adapter.needsReload = true;

                    return true;
                }
            };

            // == 項目を適用

            chooser.addItem("外部への出力", onExport);
            chooser.addItem("削除", onDelete);

            chooser.showLocked(this);
        }
    }

    /**
     * 断面図の操作メニューを表示
     *
     * @param index 断面図リストのインデックス
     */
    void showSectionMenu(int index) {

        // Ignored until the adapter is ready. Like the bar taps, it first ends search editing.
        if (adapter.ready == false) return;

        // キーボードを隠し、入力を終了
        dismissSearchInput();

        // 操作メニューを開く

        ChoiceDialog chooser = new ChoiceDialog(this, "断面図の操作");

        ValueProvider onShow = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                // 並べ替え状態と、チェック状態を保存
                adapter.savePreferences();

                // index is a position in app.sectionStore.sections. It returns to the caller with
                // movetosectionview=true.
                setMoveResult(index);

                finish();

                return true;
            }
        };

        ValueProvider onProperties = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                FragmentManager fm = getFragmentManager();

                ProfileDialogFragment profile = new ProfileDialogFragment();
                profile.profileType = false;
                profile.name = app.sectionStore.sections.get(index).name;
                profile.time = app.sectionStore.sections.get(index).time;
                profile.size = app.sectionStore.sections.get(index).points.size();
                // Type 2 is the value onNameEntered reacts to, by re-running the current filter.
                profile.completionType = 2;
                // Tells the dialog which section its result applies to.
                profile.replaceIndex = index;

                profile.show(fm, "G");

                return true;
            }
        };

        // トラック化

        final SectionDataViewActivity activity = this;

        ValueProvider onConvertAsTrack = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                AlertDialog.Builder ad = new AlertDialog.Builder(activity, R.style.StandardAlertDialog);
                ad.setTitle("トラックへの変換");
                ad.setMessage("トラック(軌跡)へ変換しますか？");
                ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // ほかのアクションを無効化し、プログレスを表示
                        menuBar.setProgressVisible(true);

                        // Receives the index in app.trackStore.tracks of the converted track,
                        // which then opens in the name dialog.
                        ResultCallback<Integer> resultCallback = new ResultCallback<Integer>() {

                            @Override
                            public void onResult(Integer trackIndex) {

                                // プログレスを閉じて、ほかのアクションを有効化
                                menuBar.setProgressVisible(false);

                                // 名前設定ダイアログを表示

                                // ダイアログパラメータを設定
                                FragmentManager fm = getFragmentManager();
                                TrackPropertyDialog dialog = new TrackPropertyDialog();
                                // The dialog edits a copy of the track's properties made by
                                // cloneTrackForSave, not the stored track itself.
                                dialog.props = app.trackStore.cloneTrackForSave(app.trackStore.tracks.get(trackIndex));
                                dialog.flags = 0;
                                dialog.replaceIndex = trackIndex;

                                dialog.cancelShouldRemove = true;

                                // 前回のパスを取得
                                dialog.loadDefaultFolder(activity);

                                // タイトル
                                dialog.title = "トラック名を設定";

                                dialog.show(fm, "G");
                            }
                        };

                        // A false return means resampling could not start, and an error alert is
                        // shown. On success the flow continues in resultCallback.
                        if (app.sectionStore.resampleSection(index, resultCallback) == false) {

                            // エラーを表示

                            AlertDialog.Builder ad = new AlertDialog.Builder(activity, R.style.StandardAlertDialog);
                            ad.setTitle("トラックへ変換");
                            ad.setMessage("エラーのため変換できませんでした。");
                            ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Closing the error alert redraws the map.
                                    app.mapControl.redraw();
                                }
                            });
                            ad.show();
                        }
                    }
                });
                ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ad.show();

                return true;
            }
        };

        // == 外部への出力

        ValueProvider onExport = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                // 断面図を外部出力
                exportSections(index);

                return true;
            }
        };

        // == 削除

        ValueProvider onDelete = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                // 削除確認ダイアログを出す
                adapter.confirmDeleteItem(index);

                return true;
            }
        };

        new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                return true;
            }
        };

        // The order of the addItem calls sets the order of the menu entries.
        chooser.addItem("表示", onShow);
        chooser.addItem("プロパティ", onProperties);
        chooser.addItem("トラックへ変換", onConvertAsTrack);
        chooser.addItem("外部への出力", onExport);
        chooser.addItem("削除", onDelete);

        chooser.showLocked(this);
    }

    /**
     * 昇順／降順を変更
     */
    void toggleSortOrder() {

        // The order is flipped, the list is rebuilt, the arrow label is updated and the choice is
        // saved through savePreferences.
        adapter.sortDescending = !adapter.sortDescending;

        refreshList();

        updateMenuLabels();

        adapter.savePreferences();
    }

    /**
     * 並べ替えメニューを表示
     */
    void showSortMenu() {

        ChoiceDialog chooser = new ChoiceDialog(this, "並べ替え");

        ValueProvider onTime = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                // Each sort choice sets sortType first, because refreshList and updateMenuLabels
                // both read it.
                adapter.sortType = adapter.sortTimeType;

                // リスト再表示
                refreshList();

                updateMenuLabels();

                return true;
            }
        };

        ValueProvider onName = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                adapter.sortType = adapter.sortNameType;

                // リスト再表示
                refreshList();

                updateMenuLabels();

                return true;
            }
        };

        ValueProvider onSize = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                adapter.sortType = adapter.sortSizeType;

                // リスト再表示
                refreshList();

                updateMenuLabels();

                return true;
            }
        };

        ValueProvider onRange = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                adapter.sortType = adapter.sortLocationType;

                // リスト再表示
                refreshList();

                updateMenuLabels();

                return true;
            }
        };

        ValueProvider onCenter = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {

                adapter.sortType = adapter.sortCenterType;

                // リスト再表示
                refreshList();

                updateMenuLabels();

                return true;
            }
        };

        chooser.addItem("時刻", onTime);
        chooser.addItem("名前", onName);
        chooser.addItem("サイズ", onSize);
        chooser.addItem("現在位置からの距離", onRange);
        chooser.addItem("中心からの距離", onCenter);

        chooser.showLocked(this);

    }

    /**
     * Main画面に選択した項目を伝える
     *
     * @param index 断面図リストのインデックス
     */
    void setMoveResult(int index) {

        // Read by the caller: movetosectionview says to show a section, and index says which one.
        Intent intent = new Intent();
        intent.putExtra("movetosectionview", true);
        intent.putExtra("index", index);

        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * 前回の検索状態に戻す
     */
    void refilterSearch() {

        String currentFilterText = searchEdit.getText().toString();

        // The current text is re-run unconfirmed, so checks and the select-all state are kept.
        // Empty text restores the full list.
        filterSections(currentFilterText, false);
    }

    /**
     * リスト再表示
     */
    void refreshList() {

        // rebuildAndSort applies sourceItems, the sort type and the order to what is displayed.
        adapter.rebuildAndSort();

        // 現在位置・中心からの距離の場合は変更を通知しない
        if (adapter.sortType == adapter.sortLocationType || adapter.sortType == adapter.sortCenterType) {
        } else {
            // The adapter is notified here only for the time, name and size sort types. The two
            // distance sort types skip it.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 項目を選択
     *
     * @param index 断面図リストのインデックス
     */
    void selectItem(int index) {

        // The index refers to app.sectionStore.sections, not to a list row. findPosition maps it to
        // the displayed row once the data is loaded.
        if (adapter.ready == true) {

            // 選択項目を表示

            int displayIndex = adapter.findPosition(index);

            // findPosition maps the section index to a list position before scrolling to it.
            listView.setSelection(displayIndex);

        } else {

            // まだ更新されていないので、あとで更新

            adapter.pendingPosition = index;
        }
    }
}
