/*
 * Lists the stored panoramas from app.panoramas.items in a ListView that has a search header, and
 * offers a sort menu, select-all and bulk actions, and per-item actions. Search writes matching
 * indexes into adapter.baseItems, and refreshList re-sorts through the adapter, whose visibleItems
 * drive select-all. Export work runs on a HandlerThread created in onCreate and quit in onDestroy,
 * and its result is posted back to the main looper for sharing. Menu taps are ignored until
 * adapter.ready is set. The caller learns the outcome from result extras such as "changepanorama",
 * "startpanorama" or "movetopanoramaview".
 */
package com.cyratix.superdem;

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
 * Implements PaperPropListener so that onChoice can write an edited name and memo back into the
 * store.
 */
public class PanoramaDataActivity extends AppCompatActivity implements PaperPropListener {
    private ListView listView = null;
    private PanoramaDataAdapter adapter = null;
    private SettingsStore store = SettingsStore.getInstance();
    private SuperDemApplication app = null;
    public MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;
    private Handler uiHandler = null;

    private EditText searchEdit = null;
    private Button searchClearButton = null;
    private HistoryPopup searchHelper = null;
    /**
     * True while the user is typing in the search box; while it is set, focusing the box does not
     * reopen the history dropdown.
     */
    private boolean searchActive = false;
    /**
     * Background thread for export zipping, so file I/O stays off the UI thread; it is started in
     * onCreate before any export can be posted.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * 0 means the next select-all tap checks every visible row, and 1 means it unchecks them; the
     * value is kept across recreation under "toggleSelect".
     */
    private int selectMode = 0; //0=全選択
    private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

    /**
     * With index -1 it exports every checked item; otherwise it exports only that item. The
     * progress dialog is shown before the work is posted to the worker thread and is closed from
     * the callback on the main thread.
     */
    void exportPanoramas(int index) {
        final PanoramaDataActivity activity = this;
        FragmentManager fm = getFragmentManager();
        ProgressDialog dialog = new ProgressDialog();
        dialog.title = "出力中";
        dialog.showCancel = false;
        dialog.show(fm, "L");
        final ProgressDialog progressDialog = dialog;
        // Runs on the main thread once the zip exists: it closes the progress dialog and offers
        // the zip to other apps through the FileProvider authority with a read grant, and it
        // starts the chooser only when some activity can take ACTION_SEND.
        final ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onResult(String zipPath) {
                progressDialog.finish();
                Uri uri = FileProvider.getUriForFile(activity, "com.cyratix.superdem.fileprovider", new File(zipPath));
                Intent i = new Intent(Intent.ACTION_SEND);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setType("application/zip");
                i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                Intent ci = Intent.createChooser(i, "外部への出力");
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(ci);
                }
            }
        };
        workerHandler.post(new Runnable() {
            public void run() {
                String path = "";
                FileNames.StringResult result = new FileNames.StringResult(false, "");
                // Clearing and recreating the cache "zip" folder before each export keeps earlier
                // zips from piling up; a failed delete is ignored because mkdirs runs next either
                // way.
                File cacheDir = new File(AppContext.getInstance().getContext().getCacheDir(), "zip");
                try {
                    FileNames.deletePath(cacheDir.getAbsolutePath());
                } catch (Exception ignored) {
                }
                cacheDir.mkdirs();
                ArrayList<String> paths = new ArrayList<String>();
                ArrayList<Integer> selectedItems = new ArrayList<Integer>();
                if (index != -1) {
                    path = FileNames.sanitizeFileName(app.panoramas.items.get(index).name);
                    selectedItems.add(index);
                } else {
                    for (int i = 0; i < app.panoramas.items.size(); i++) {
                        if (app.panoramas.items.get(i).checked) {
                            path = FileNames.sanitizeFileName(app.panoramas.items.get(i).name);
                            selectedItems.add(i);
                        }
                    }
                }
                // Strips a trailing ".pan" so the name does not end up as "x.pan.pan" when the
                // extension is appended next.
                if (path.toLowerCase().endsWith(".pan")) {
                    path = path.substring(0, path.length() - 4);
                }
                File file = new File(cacheDir, path + ".pan");
                // Every selected item is written into the one .pan file, and result.value, the
                // written path, becomes the only entry to zip.
                result = app.panoramas.exportJson(file.getAbsolutePath(), selectedItems);
                paths.add(result.value);
                String zipFileName = path;
                // The count suffix uses selectedItems.size(). For the two checked items above, the
                // zip becomes "Bほか2個のパノラマ展望図.zip".
                if (selectedItems.size() > 0) {
                    zipFileName += ("ほか" + String.format(Locale.US, "%d", selectedItems.size()) + "個のパノラマ展望図");
                }
                File zipFile = new File(cacheDir, zipFileName + ".zip");
                boolean success = KmlLoader.zipFiles(paths, zipFile.getAbsolutePath());
                // The temporary .pan is deleted once zipped; only the zip stays in the cache
                // folder for the share intent to read.
                if (file.exists()) {
                    file.delete();
                }
                if (success) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(zipFile.getAbsolutePath());
                        }
                    });
                } else {
                    // On failure the dialog is told to report it, and the share callback is never
                    // posted.
                    progressDialog.postExportFailure(activity);
                }
            }
        });
    }


    /**
     * The first item shows the label of the current sort type, and the second shows sortArrows[0]
     * when sorting ascending or sortArrows[1] when descending. It must run after a sort change so
     * the bar matches the adapter.
     */
    void updateMenuBarItems() {
        menuBar = (MenuBar)findViewById(R.id.menubarPanorama);
        TextView view = (TextView)menuBar.findViewById(R.id.menuBarItem1);
        view.setVisibility(View.VISIBLE);
        TextView item2View = (TextView)menuBar.findViewById(R.id.menuBarItem2);
        item2View.setVisibility(View.VISIBLE); // 表示
        view.setText(adapter.sortLabels[adapter.sortType]);
        boolean asc = adapter.sortAscending;
        item2View.setText(asc?adapter.sortArrows[0]:adapter.sortArrows[1]);
    }
    @Override
    public void onChoice(int index, String name, String memo) {
        // Out-of-range indexes are ignored. After the rename, the index is saved and the current
        // search is re-run so the filtered list reflects the new name or memo without clearing
        // checks.
        if (index >=0 && index < app.panoramas.items.size()) {
            app.panoramas.items.get(index).name = name;
            app.panoramas.items.get(index).memo = memo;
            app.panoramas.saveIndex();
            reapplySearch();
        }
    }
    void setEmptyResult()
    {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
    }
    /**
     * Ignored while the adapter is not ready, so back or the back item can't leave mid-load.
     * "changepanorama" tells the caller to reload only when the adapter flagged a change;
     * otherwise the result carries no extras.
     */
    void finishWithResult()
    {
        if (!adapter.ready) {
            return;
        }
        if (adapter.changed) {
            Intent intent = new Intent();
            intent.putExtra("changepanorama", true);
            setResult(RESULT_OK, intent);
        } else { // 変更なし
            setEmptyResult();
        }
        finish();
    }
    /**
     * Builds the search box as a list header view, so listView must already be assigned; onCreate
     * calls this after setting the adapter.
     */
    void setupSearchHeader()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout baseLayout = (RelativeLayout)inflater.inflate(R.layout.searchtableheader_layout, null);
        searchEdit = (EditText)baseLayout.findViewById(R.id.searchheaderEditText);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH); // IMEのアクションを検索にする
        searchEdit.setHint("名前や備考を検索");
        searchEdit.setOnKeyListener (new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter searches with resetSelect true, which clears the checks, records the text
                // in history and closes the dropdown.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                    applySearch(searchEdit.getText().toString(), true);
                    searchHelper.addHistory(searchEdit.getText().toString());
                    searchHelper.setDropDownVisible(false);
                    searchEdit.clearFocus();
                    searchActive = false;
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing marks the search as active and hides the history dropdown so it does not
                // cover the text being entered.
                searchActive = true;
                searchHelper.setDropDownVisible(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        searchClearButton = (Button)baseLayout.findViewById(R.id.searchheaderClear);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing empties the filter list directly instead of calling applySearch, so the
                // checks and select mode are kept.
                searchEdit.setText("");
                searchHelper.setDropDownVisible(false);
                adapter.baseItems.clear();
                refreshList();
                searchEdit.clearFocus();
                searchActive = false;
            }
        });
        searchHelper = new HistoryPopup(this,  searchEdit, searchEdit, "PanoramaDataActivity");
        searchHelper.setListener(new FileListener() {
            @Override
            public void onFileResult(String path, boolean preview) {
                // A pick from the history list passes its preview flag as resetSelect, so whether
                // checks are cleared depends on that flag.
                applySearch(path, preview);
                searchHelper.setDropDownVisible(false);
                searchEdit.clearFocus();
                searchActive = false;
            }
        });
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The history dropdown opens on focus only when the user is not mid-typing.
                if (hasFocus) {
                    if (!searchActive) {
                        searchHelper.setDropDownVisible(true);
                    }
                }
            }
        });

        listView.addHeaderView(baseLayout);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workerThread = new HandlerThread("panoramaThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        if (savedInstanceState != null) {
            selectMode = savedInstanceState.getInt("toggleSelect");
        }
        setContentView(R.layout.activity_panoramadata);
        uiHandler = new Handler();
        app = (SuperDemApplication) getApplication();
        menuBar = (MenuBar)findViewById(R.id.menubarPanorama);
        menuBar.setTitle("パノラマ展望図一覧");
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int tabIndex, int itemIndex) {
                if (!adapter.ready) {
                    return;
                }
                hideKeyboard();
                // Bar item 0 leaves with a result, item 1 opens the sort choices and item 2 flips
                // ascending/descending.
                if(itemIndex == 0){ // 戻る
                    finishWithResult();
                } else if(itemIndex == 1){ // 項目
                    showSortMenu();
                } else if (itemIndex == 2) { // 昇順/降順
                    toggleDisplayMode();
                }
            }
        });
        menuBottomBar = (MenuBottomBar)findViewById(R.id.menubottombarPanorama);

        TextView view = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        view.setVisibility(View.VISIBLE);
        // The button label shows the action the next tap will take, based on the restored
        // selectMode.
        view.setText(selectMode == 0 ? "全選択" : "全解除");
        view = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem1);
        view.setVisibility(View.VISIBLE);
        view.setText("選択メニュー");
        menuBottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int tabIndex, int itemIndex) {
                if (!adapter.ready) {
                    return;
                }
                hideKeyboard();
                if (itemIndex == 0) {
                    toggleSelectAll();
                } else if (itemIndex == 1) {
                    showSelectionActions();
                }
            }
        });
        listView = (ListView)findViewById(R.id.panoramadataviewList);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        adapter = new PanoramaDataAdapter(this, savedInstanceState != null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

            }
        });
        listView.setAdapter(adapter);
        setupSearchHeader();
        updateMenuBarItems();
        // The optional "selected" extra is an item id to bring into view; -1 means none.
        int selectedId = getIntent().getIntExtra("selected", -1);
        if (selectedId != -1) {
            scrollToItem(selectedId);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is sent through finishWithResult so the caller still gets the change flag, and
        // super.onKeyDown is not called for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("toggleSelect", selectMode);
        // Sort type and direction are persisted here as well as on direction toggles.
        adapter.saveSortPreferences();
    }

    @Override
    protected void onDestroy() {
        // quitSafely still runs work that is already due, such as an export posted just before,
        // and then stops the thread; the adapter's sort thread is stopped too.
        workerThread.quitSafely();
        adapter.quitSortThread();
        super.onDestroy();
    }

    /**
     * Matching ignores case and checks the name first, then the memo. The else-if keeps an item
     * from being added twice when both match. baseItems holds indexes into panoramas.items.
     * Empty text clears the filter list.
     */
    boolean applySearch(String text, boolean resetSelect)
    {
        if (text.equals("")) {
            adapter.baseItems.clear();
            refreshList();
            hideKeyboard();
            return false;
        }
        adapter.baseItems.clear();
        // Returns false on every path. With resetSelect true, checks are cleared, the select-all
        // button resets to "全選択", and a toast below the menu bar reports when nothing matched.
        text = text.toLowerCase(); // 小文字で大文字小文字を無視して検索
        for (int i = 0; i < app.panoramas.items.size(); i++) {
            if (app.panoramas.items.get(i).name.toLowerCase().contains(text)) {
                adapter.baseItems.add(new IntWrapper(i)); // マッチした
            } else if (app.panoramas.items.get(i).memo.toLowerCase().contains(text)) {
                adapter.baseItems.add(new IntWrapper(i)); // マッチした
            }
        }
        if (resetSelect) {
            adapter.clearChecked();
            selectMode = 0;
            TextView view = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem0);
            view.setText("全選択");
        }
        refreshList();
        hideKeyboard();
        if (resetSelect) {
            if (!text.equals(""))  {
                if (adapter.baseItems.size() == 0) {
                    Toast toast =Toast.makeText(this, "該当するデータはありません", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, menuBar.getHeight());
                    toast.show();
                }
            }
        }
        return false;
    }
    void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        // A throwaway View stands in when nothing has focus, so the call has a view to read a
        // window token from. The search UI is also reset so the dropdown and active flag do not
        // linger.
        focusView = focusView == null ? new View(this): focusView;
        inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0); // IMEを消す
        searchEdit.clearFocus();
        searchHelper.setDropDownVisible(false);
        searchActive = false;
    }
    /**
     * Only rows in adapter.visibleItems are changed, so with a search active, hidden items keep
     * their checks. The label is set to the opposite action before the loop, and 1 - selectMode
     * flips 0 to 1 or 1 to 0.
     */
    void toggleSelectAll() {
        TextView view = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        view.setVisibility(View.VISIBLE);
        view.setText(selectMode == 0 ? "全解除" : "全選択");
        for (int i = 0; i < adapter.visibleItems.size(); i++) {
            int index = adapter.visibleItems.get(i).value;
            if (selectMode == 0) {

                app.panoramas.items.get(index).checked = true; // 全部チェックマーク入れる
            } else {
                app.panoramas.items.get(index).checked = false;
            }
        }
        selectMode = 1 - selectMode;
        refreshList();
    }
    void showSelectionActions() {
        SettingsStore store = SettingsStore.getInstance();
        // With nothing checked, only an information alert is shown and no action menu opens.
        if (adapter.countChecked() == 0) { // 何も選択されていない
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("パノラマ展望図")
                    .setMessage("１つも選択されていません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        } else {
            final ChoiceDialog dialog = new ChoiceDialog(this, "パノラマ展望図の操作");
            // Export with -1 takes every checked item, matching the check count tested above.
            ValueProvider<Boolean> export = new ValueProvider<Boolean>() { // 外部へ出力
                @Override
                public Boolean get() {
                    exportPanoramas(-1);
                    return true;
                }
            };
            ValueProvider<Boolean> delete = new ValueProvider<Boolean>() { // 選択パノラマ展望図削除
                @Override
                public Boolean get() {
                    // changed is set as soon as the delete dialog is requested, so leaving
                    // afterwards reports a change to the caller.
                    adapter.showDeleteCheckedDialog();
                    adapter.changed = true;
                    return true;
                }
            };
            dialog.addItem("外部への出力", export);
            dialog.addItem("削除", delete);
            dialog.showLocked(this);
        }
    }
    /**
     * Builds the per-row menu for one item index, ignored until the adapter is ready.
     */
    void showItemActions(final int index) {
        if (!adapter.ready) {
            return;
        }
        hideKeyboard();
        final ChoiceDialog dialog = new ChoiceDialog(this, "パノラマ展望図の操作");
        ValueProvider<Boolean> showPanorama = new ValueProvider<Boolean>() { // 表示
            @Override
            public Boolean get() {
                // Sort preferences are saved before leaving because the activity finishes right
                // after this choice.
                adapter.saveSortPreferences();
                // An empty fileName means the item is reopened from its stored parameters:
                // position.x as lat, position.y as lon, and alt as height above ground, z minus
                // ground, so z 1250 with ground 1200 sends 50. Otherwise the caller is asked to
                // move to the stored panorama view.
                if (app.panoramas.items.get(index).fileName.equals("")) {
                    Intent intent = new Intent();
                    intent.putExtra("startpanorama", true);
                    intent.putExtra("index", index);
                    intent.putExtra("name", app.panoramas.items.get(index).name);
                    intent.putExtra("lat", app.panoramas.items.get(index).position.x);
                    intent.putExtra("lon", app.panoramas.items.get(index).position.y);
                    intent.putExtra("alt", app.panoramas.items.get(index).position.z - app.panoramas.items.get(index).ground);
                    intent.putExtra("astrotime", app.panoramas.items.get(index).astroTime);
                    intent.putExtra("dist", app.panoramas.items.get(index).distance);
                    intent.putExtra("mag", app.panoramas.items.get(index).magnitude);
                    intent.putExtra("ground", app.panoramas.items.get(index).ground);
                    intent.putExtra("waypoint", app.panoramas.items.get(index).waypoint);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    returnMoveToPanorama(index);
                }
                finish();
                return true;
            }
        };
        ValueProvider<Boolean> property = new ValueProvider<Boolean>() { // プロパティ
            @Override
            public Boolean get() {
                // Guards against an index that no longer exists, for example after a delete; true
                // still closes the menu.
                if (index < 0 || index >= app.panoramas.items.size()) {
                    return true;
                }
                FragmentManager fm = getFragmentManager();
                PanoramaDataPropDialog dialog = new PanoramaDataPropDialog();
                dialog.panoramaStore = app.panoramas;
                dialog.name = app.panoramas.items.get(index).name;
                dialog.memo = app.panoramas.items.get(index).memo;
                // replaceIndex tells the property dialog which item its edit targets.
                dialog.replaceIndex = index;
                dialog.show(fm, "PanoramaDataPropertyView");
                return true;
            }
        };
        ValueProvider<Boolean> export = new ValueProvider<Boolean>() { // 外部へ出力
            @Override
            public Boolean get() {
                exportPanoramas(index);
                return true;
            }
        };
        ValueProvider<Boolean> delete = new ValueProvider<Boolean>() { // 削除
            @Override
            public Boolean get() {
                adapter.showDeleteDialog(index);

                return true;
            }
        };

        ValueProvider<Boolean> cancel = new ValueProvider<Boolean>() { // キャンセル
            @Override
            public Boolean get() {
                return true;
            }
        };
        dialog.addItem("表示", showPanorama);
        dialog.addItem("プロパティ", property);
        dialog.addItem("外部への出力", export);
        dialog.addItem("削除", delete);
        dialog.showLocked(this);
    }
    /**
     * Flips direction, re-sorts, updates the arrow label and persists the choice right away.
     */
    void toggleDisplayMode() {
        adapter.sortAscending = !adapter.sortAscending;
        refreshList();
        updateMenuBarItems();
        adapter.saveSortPreferences();
    }

    /**
     * Each choice sets one adapter sort type, then re-sorts and relabels the bar; the dialog rows
     * appear in the order added below.
     */
    void showSortMenu() {
        ChoiceDialog dialog = new ChoiceDialog(this, "並べ替え");
        ValueProvider<Boolean> timeItem = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_TIME;
                refreshList();
                updateMenuBarItems();
                return true;
            }
        };
        ValueProvider<Boolean> nameItem = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_NAME;
                refreshList();
                updateMenuBarItems();
                return true;
            }
        };
        ValueProvider<Boolean> altitudeItem = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_ALTITUDE;
                refreshList();
                updateMenuBarItems();
                return true;
            }
        };
        ValueProvider<Boolean> skyTimeItem = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_SKY_TIME;
                refreshList();
                updateMenuBarItems();
                return true;
            }
        };
        ValueProvider<Boolean> currentItem = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_CURRENT_POSITION;
                refreshList();
                updateMenuBarItems();
                return true;
            }
        };
        ValueProvider<Boolean> centerItem = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_CENTER;
                refreshList();
                updateMenuBarItems();
                return true;
            }
        };
        dialog.addItem("時刻", timeItem);
        dialog.addItem("名前", nameItem);
        dialog.addItem("標高", altitudeItem);
        dialog.addItem("天体時刻", skyTimeItem);
        dialog.addItem("現在位置からの距離", currentItem);
        dialog.addItem("中心からの距離", centerItem);

        dialog.showLocked(this);
    }
    /**
     * Only sets the result; the caller finishes the activity.
     */
    void returnMoveToPanorama(int index)
    {
        Intent intent = new Intent();
        intent.putExtra("movetopanoramaview", true);
        intent.putExtra("index", index);
        setResult(RESULT_OK, intent);
    }
    /**
     * Re-runs the current text with resetSelect false so user checks survive an edit; empty text
     * just clears the filter.
     */
    void reapplySearch() {
        String text = searchEdit.getText().toString();
        applySearch(text, false);
    }
    /**
     * Always re-sorts, but only the four sort types other than current-position and center
     * distance notify the list from here.
     */
    void refreshList() {
        adapter.sortItems();
        if (adapter.sortType != adapter.SORT_BY_CURRENT_POSITION && adapter.sortType != adapter.SORT_BY_CENTER)  {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * The search header occupies list position 0, so the header count is added: adapter position 3
     * becomes row 4. Before the adapter is ready, the id is stored in pendingPosition instead.
     */
    void scrollToItem(int id) {
        if (adapter.ready) {
            listView.setSelection(adapter.findPositionById(id) + listView.getHeaderViewsCount());
        } else {
            adapter.pendingPosition = id;
        }
    }
}
