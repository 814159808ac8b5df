/*
 * Lists the custom maps held in the application's customMaps store, filters them by name, sorts
 * them, and lets the user check, show, hide, rename, delete and export them. A search header, a
 * top menu bar for sorting and a bottom bar for bulk selection all funnel into filterList and
 * refreshList, which rebuild the adapter's index list and redraw it. Each map's pending flag
 * stores its checked state. Exports run on a private HandlerThread and hand the finished file back
 * to the main thread for a share chooser. The activity closes only through finishWithResult, which
 * reports changes and an optional map position to the caller.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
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
 * Receives rename results through onRename and strength/mux results through onSelected; both write
 * into app.customMaps, save, and re-run the current search.
 */
public class CustomMapViewActivity extends AppCompatActivity implements RenameListener, CustomMapMuxListener {
    private ListView listView = null;
    private CustomMapViewAdapter adapter = null;
    private SettingsStore settings = SettingsStore.getInstance();
    private SuperDemApplication app = null;
    private MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;

    private Handler handler = null;
    private EditText editText;
    private Button clearButton;
    private HistoryPopup searchHistory = null;
    /**
     * Set true by any edit in the search box so that regaining focus does not reopen the history
     * dropdown; every commit, clear or keyboard hide resets it to false.
     */
    private boolean searchTyping = false;

    /**
     * Either 0 or 1. At 0 the next bottom-bar press checks every visible map and the label reads
     * 全選択; at 1 the press unchecks them. toggleSelectAll flips it with 1 - toggleSelect.
     */
    private int toggleSelect = 0;
    /**
     * These four values exist only to build the result intent in finishWithResult, and they
     * survive recreation through the saved instance state.
     */
    private boolean changeTrackCurrent = true;
    private boolean changePos = false;
    /**
     * The -9999.9 start values are only put into the result when changePos is true, so they never
     * reach the caller on their own.
     */
    private double changeLat = -9999.9;
    private double changeLon = -9999.9;

    /**
     * Runs export work off the main thread; exportCustomMap posts to workerHandler, and onDestroy
     * quits the thread.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The worker is started before anything else, so workerHandler is ready by the time any
        // menu action can post an export.
        workerThread = new HandlerThread("customThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // The keys read here must match those written in onSaveInstanceState; the first creation
        // keeps the field defaults.
        if(savedInstanceState != null) {
            toggleSelect = savedInstanceState.getInt("toggleSelect");
            changeTrackCurrent = savedInstanceState.getBoolean("changeTrackCurrent");
            changePos = savedInstanceState.getBoolean("changePos");
            changeLat = savedInstanceState.getDouble("changeLat");
            changeLon = savedInstanceState.getDouble("changeLon");
        }

        setContentView(R.layout.activity_custommap);

        handler = new Handler();
        app = (SuperDemApplication) getApplication();
        menuBar = (MenuBar) findViewById(R.id.menubarCustom);
        menuBar.setTitle("カスタムマップ");
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int rangeIndex, int itemIndex) {

                hideKeyboard();

                if(itemIndex == 0) {
                    finishWithResult();
                } else if (itemIndex == 1) {
                    showSortDialog();
                } else if(itemIndex == 2) {
                    toggleDisplayMode();
                }
            }
        });

        menuBottomBar = (MenuBottomBar) findViewById(R.id.menubottombarCustom);
        TextView tv0 = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        tv0.setVisibility(View.VISIBLE);
        // Set after the restore above, so a recreated activity shows the label that matches its
        // restored toggle state.
        tv0.setText(toggleSelect == 0 ? "全選択" : "全解除");

        TextView tv1 = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem1);
        tv1.setVisibility(View.VISIBLE);
        tv1.setText("選択メニュー");

        menuBottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int rangeIndex, int itemIndex) {

                hideKeyboard();

                if(itemIndex == 0) {
                    toggleSelectAll();
                } else if(itemIndex == 1) {
                    showSelectionDialog();
                }
            }
        });


        listView = (ListView) findViewById(R.id.custommapviewList);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        // The second argument tells the adapter whether the activity is being recreated from saved
        // state.
        adapter = new CustomMapViewAdapter(this, savedInstanceState != null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the search header added by setupSearchHeader, so it is
                // subtracted first. With one header, position 3 maps to visibleItems[2], and a tap
                // on the header gives -1 and is ignored by the bounds check.
                int row = position - listView.getHeaderViewsCount();
                if(row >= 0 && row < adapter.visibleItems.size()) {
                    adapter.selectedIndex = adapter.visibleItems.get(row).value;
                }
            }
        });
        listView.setAdapter(adapter);

        // Must run after listView is assigned, because it calls listView.addHeaderView and relies
        // on the adapter already existing.
        setupSearchHeader();

        updateMenuLabels();

        Intent intent = getIntent();
        // The caller may pass a customMaps index to scroll to and highlight; -1 means none.
        int selected = intent.getIntExtra("selected",-1);

        if(selected != -1) {
            selectItem(selected);
        }
    }

    /**
     * Back is routed through finishWithResult so that the caller always receives the change
     * extras. Returning without calling super keeps the default back handling from also running.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Besides the activity's own fields, the adapter's current sort choice is saved here.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("toggleSelect", toggleSelect);
        outState.putBoolean("changeTrackCurrent", changeTrackCurrent);
        outState.putBoolean("changePos", changePos);
        outState.putDouble("changeLat", changeLat);
        outState.putDouble("changeLon", changeLon);

        adapter.saveSortSettings();

    }

    @Override
    protected void onDestroy() {
        // Quitting the looper stops the worker from taking any export still queued; one already
        // running carries on.
        workerThread.quit();
        super.onDestroy();
    }

    /**
     * Builds the search header and wires its three entry paths: the Enter key, the clear button
     * and a pick from the history popup. All three end in filterList or a direct clear, then reset
     * searchTyping.
     */
    void setupSearchHeader() {

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.searchtableheader_layout, null);
        editText = (EditText) header.findViewById(R.id.searchheaderEditText);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setHint("名前を検索");
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter commits the query with searchFromWeb true, which also unchecks all maps
                // and shows a toast when nothing matches; the query is recorded in the history
                // before the dropdown is hidden.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    filterList(editText.getText().toString(),true);
                    searchHistory.addHistory(editText.getText().toString());
                    searchHistory.setDropDownVisible(false);
                    editText.clearFocus();
                    searchTyping = false;
                    return true;
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing does not filter by itself; the list changes only on Enter, a history pick
                // or the clear button.
                searchTyping = true;
                searchHistory.setDropDownVisible(false);
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        clearButton = (Button) header.findViewById(R.id.searchheaderClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") fires onTextChanged and sets searchTyping to true, so it is reset
                // again at the end. The clear button empties adapter.items directly and leaves
                // check marks alone, unlike a committed search.
                editText.setText("");
                searchHistory.setDropDownVisible(false);
                adapter.items.clear();
                refreshList();
                editText.clearFocus();
                searchTyping = false;
            }
        });


        // The popup attaches to the search box, and the string key names this screen. A chosen
        // entry passes its query and flag straight to filterList.
        searchHistory = new HistoryPopup(this, editText, editText,"CustomMapViewActivity");
        searchHistory.setListener(new FileListener() {
            @Override
            public void onFileResult(String query,boolean searchFromWeb) {
                filterList(query, searchFromWeb);
                searchHistory.setDropDownVisible(false);
                editText.clearFocus();
                searchTyping = false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // History is offered only when the field gains focus while the user is not
                // mid-edit.
                if (hasFocus) {
                    // EditTextにフォーカスが当たったとき
                    if(!searchTyping) {
                        searchHistory.setDropDownVisible(true);
                    }
                }
            }
        });
        listView.addHeaderView(header);

    }

    /**
     * Re-runs the current text with searchFromWeb false, so check marks are kept and no
     * empty-result toast appears; used after a map's data changes.
     */
    void applySearchText() {
        String query = editText.getText().toString();
        filterList(query, false);
    }

    /**
     * Case-insensitive substring match on each map label, storing matching customMaps indices in
     * adapter.items. For example, query "Tok" becomes "tok" and matches "Tokyo Bay" at index 0 but
     * not "Kyoto", giving items [0]. It returns false on every path.
     */
    boolean filterList(String query,boolean searchFromWeb)
    {
        // An empty query clears the index list and keeps every map's checked state.
        if(query.equals("")) {
            adapter.items.clear();
            refreshList();
            hideKeyboard();
            return false;
        }

        adapter.items.clear();
        query = query.toLowerCase();

        for(int i=0;i<app.customMaps.items.size();i++)
        {
            String name = app.customMaps.items.get(i).label.toLowerCase();
            if(name.contains(query)) {
                adapter.items.add(new IntWrapper(i));
            }
        }

        // A committed search starts a fresh selection: all checks are cleared, and the toggle is
        // reset so the next bottom-bar press selects all.
        if(searchFromWeb) {
            adapter.uncheckAll();
            toggleSelect = 0;
            TextView tv0 = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
            tv0.setText("全選択");
        }

        refreshList();

        hideKeyboard();

        // The query cannot be empty here, because the empty case returned above. The toast is
        // offset by the menu bar's height so that it appears below the bar.
        if(searchFromWeb && !query.equals("")) {
            if(adapter.items.size() == 0) {
                Toast toast = Toast.makeText(CustomMapViewActivity.this, "該当するデータはありません", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, menuBar.getHeight());
                toast.show();
            }
        }

        return false;
    }

    /**
     * Uses the focused view's window token, or a new unattached View's when nothing has focus. It
     * also closes the search UI and resets searchTyping, which is why every menu handler calls it
     * first.
     */
    void hideKeyboard() {
        InputMethodManager inputMethodMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        inputMethodMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        editText.clearFocus();
        searchHistory.setDropDownVisible(false);
        searchTyping = false;
    }


    /**
     * Sorting must come before the notify call, or the list would redraw in the old order.
     */
    void refreshList()
    {
        adapter.applySort();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only maps currently shown in the list are changed; checked maps filtered out of view keep
     * their flag. Starting from toggleSelect 0, the label becomes 全解除, every visible map gets
     * pending = true, and toggleSelect becomes 1.
     */
    void toggleSelectAll()
    {
        TextView tv0 = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        tv0.setVisibility(View.VISIBLE);
        tv0.setText(toggleSelect == 0 ? "全解除" : "全選択");

        for(int i=0;i<adapter.visibleItems.size();i++) {

            int index = adapter.visibleItems.get(i).value;
            if(toggleSelect == 0) {
                app.customMaps.items.get(index).pending = true;
            } else {
                app.customMaps.items.get(index).pending = false;
            }
        }

        toggleSelect = 1 - toggleSelect;

        refreshList();
    }

    /**
     * Stores the dialog's strength in the map's count and sets locked only for mux 1, the same
     * pairing showEditDialog reads when opening the dialog. It then saves, marks the adapter
     * changed for the result intent, and re-filters.
     */
    @Override
    public void onSelected(int idx, int strength, int mux) {
        app.customMaps.items.get(idx).count = strength;
        if(mux == 1) {
            app.customMaps.items.get(idx).locked = true;
        } else {
            app.customMaps.items.get(idx).locked = false;
        }
        app.customMaps.saveMapData();

        adapter.changed = true;

        applySearchText();
    }


    /**
     * With no map checked, only an informational alert appears; otherwise a sheet offers bulk
     * actions on every map whose pending flag is set.
     */
    void showSelectionDialog() {

        SettingsStore.getInstance();

        if(adapter.countChecked() == 0) {

            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("カスタムマップ")
                    .setMessage("１つも選択されていません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

        } else {

            ChoiceDialog sheet = new ChoiceDialog(this, "カスタムマップの操作");
            // Walks all of customMaps, not only the filtered rows, so checked maps hidden by the
            // current search are shown as well. The inner provider is called at once and its
            // result is ignored.
            final ValueProvider<Boolean> aShowAll = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    new ValueProvider<Boolean>() {
                        @Override
                        public Boolean get()
                        {
                            for(int i=0;i<app.customMaps.items.size();i++)
                            {
                                if(app.customMaps.items.get(i).pending) {
                                    app.customMaps.setVisible(i,true);
                                }
                            }
                            app.customMaps.saveMapData();
                            refreshList();

                            adapter.changed = true;

                            return true;

                        }
                    }.get();
                    return true;
                }
            };
            final ValueProvider<Boolean> aHideAll = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    new ValueProvider<Boolean>() {
                        @Override
                        public Boolean get()
                        {
                            for(int i=0;i<app.customMaps.items.size();i++)
                            {
                                if(app.customMaps.items.get(i).pending) {
                                    app.customMaps.setVisible(i, false);
                                }
                            }
                            app.customMaps.saveMapData();
                            refreshList();

                            adapter.changed = true;

                            return true;

                        }
                    }.get();
                    return true;
                }
            };
            // The index -1 tells exportCustomMap to bundle every checked map into one zip.
            final ValueProvider<Boolean> aExport = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    exportCustomMap(-1);
                    return true;
                }
            };

            final ValueProvider<Boolean> aDeleteChecked = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    adapter.deleteChecked();
                    return true;
                }
            };

            sheet.addItem("表示", aShowAll);
            sheet.addItem("消す", aHideAll);
            sheet.addItem("外部への出力　＞", aExport);
            sheet.addItem("削除", aDeleteChecked);

            sheet.showLocked(this);
        }

    }


    /**
     * Takes a customMaps index to export one .kmz, or -1 for a zip of all checked maps. A progress
     * dialog is shown, the file is built on the worker thread, and on success the path is posted
     * back to the main thread, where the callback offers it through a share chooser. On failure
     * only the dialog is closed.
     */
    void exportCustomMap(final int files) {

        final FragmentManager fm = getFragmentManager();
        final ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.title = "出力中";
        progressDialog.showCancel = false;
        progressDialog.show(fm, "L");


        final Activity activity = this;
        final ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onResult(String filepath) {

                progressDialog.finish();

                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                Uri contentUri = FileProvider.getUriForFile(activity, "com.cyratix.superdem.fileprovider", new File(filepath));

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The MIME type follows the same index/-1 split as the export itself.
                sendIntent.setType(files == -1 ? "application/zip" : "application/kmz");

                sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);

                String title = "外部への出力";
                Intent chooser = Intent.createChooser(sendIntent, title);

                // Verify the intent will resolve to at least one activity
                if (sendIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooser);
                }

            }
        };

        // All file work, including reading app.customMaps, happens on workerThread; any UI update
        // inside is posted back to the main looper.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {

                KmlLoader loader = new KmlLoader(app.customMaps);

                String filename = "";

                // Starts as a failure result, so a path that never assigns er reports failure.
                FileNames.StringResult er = new FileNames.StringResult(false,"");
                if(files != -1) {

                    // The cache folder is deleted and recreated so that each export starts empty;
                    // exceptions from the delete are swallowed.
                    File folder = new File(loader.getKmzCachePath());
                    try {
                        FileNames.deletePath(folder.getAbsolutePath());
                    } catch (Exception e) {
                    }
                    folder.mkdirs();

                    // For example, a map labelled "Trail" is written as "Trail.kmz" in the cache
                    // folder.
                    filename = FileNames.sanitizeFileName(app.customMaps.items.get(files).label);

                    // This is an endsWith test, so only a name already ending in ".kmz" keeps its
                    // name with no extension added.
                    if(!filename.toLowerCase().endsWith(".kmz")) {
                        filename = filename + ".kmz";
                    }
                    er = loader.exportKmz(filename,folder.getAbsolutePath(),app.customMaps.items.get(files));

                } else {

                    File folder = new File(loader.getKmzCachePath());
                    try {
                        FileNames.deletePath(folder.getAbsolutePath());
                    } catch (Exception e) {
                    }
                    folder.mkdirs();

                    // Individual .kmz files go into the ziptemp subfolder, the zip is written
                    // beside it in the cache folder, and the subfolder is then removed.
                    File folderNest = new File(folder,"ziptemp");
                    folderNest.mkdirs();

                    boolean flag = true;

                    ArrayList <String> entries = new ArrayList<String>();

                    int cnt = 0;
                    for(int i = 0;i<app.customMaps.items.size();i++) {


                        if(app.customMaps.items.get(i).pending) {

                            // Copied into a final local for the posted Runnable. The progress text
                            // is 1-based, so the third checked map shows "3".
                            final int finalCnt = cnt;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = String.format(Locale.US,"%d",finalCnt + 1);
                                    progressDialog.setCountText("生成中",msg);
                                }
                            });

                            // Any ".kmz" suffix is removed because the extension is passed
                            // separately to uniqueFilePath; for example, "Route.KMZ" becomes
                            // "Route".
                            filename = FileNames.sanitizeFileName(app.customMaps.items.get(i).label);

                            if(filename.toLowerCase().endsWith(".kmz")) {
                                filename = filename.substring(0,filename.length() - 4);
                            }

                            File file = new File(FileNames.uniqueFilePath(folderNest.getAbsolutePath(), filename, ".kmz"));
                            // er is overwritten on every pass. A failed map stops the bulk export,
                            // and otherwise the zip result replaces its flag below.
                            er = loader.exportKmz(file.getName(), folderNest.getAbsolutePath(), app.customMaps.items.get(i));
                            if(!er.success) {
                                flag = false;
                                break;
                            }

                            // Only successfully written files are listed for zipping.
                            entries.add(file.getAbsolutePath());

                            cnt++;

                        }
                    }


                    // The zip is named after the last map processed in the loop plus the count.
                    // With the last name "Route" and three maps, the zip is
                    // "Routeほか3個のカスタムマップ.zip".
                    filename = filename + "ほか" + String.format(Locale.US,"%d", cnt) + "個のカスタムマップ";

                    File file = new File(folder,filename + ".zip");
                    // Short-circuit: zipFiles is not called when a map export has already failed.
                    flag = flag && KmlLoader.zipFiles(entries, file.getAbsolutePath());

                    try {
                        FileNames.deletePath(folderNest.getAbsolutePath());
                    } catch (Exception e) {
                    }

                    // er is reused to carry the combined flag and the zip path to the common
                    // result handling below.
                    er.success = flag;
                    er.value = file.getAbsolutePath();
                }

                // A final copy is needed so that the posted Runnable can read the result.
                final FileNames.StringResult er2 = new FileNames.StringResult(er.success, er.value);
                if(er2.success) {

                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (callback != null) {
                                callback.onResult(er2.value);
                            }
                        }
                    });

                } else {

                    // Without success, nothing is shared and only the progress dialog is closed.
                    progressDialog.finish();

                }
            }
        });

    }

    /**
     * Opens the property dialog preloaded with the map's count as strength and locked as mux 1 or
     * 0, with replaceIndex naming the map.
     */
    void showEditDialog(int index){
        FragmentManager fm = getFragmentManager();
        PropDialogFragment df = new PropDialogFragment();

        df.replaceIndex = index;
        df.propStrength = app.customMaps.items.get(index).count;
        df.propMux = app.customMaps.items.get(index).locked == true ? 1 : 0;

        df.show(fm, "G");
    }

    /**
     * Per-map action sheet. Show and Hide both close the activity at once, while Rename and Delete
     * keep it open.
     */
    void showItemActions(final int index) {

        hideKeyboard();

        ChoiceDialog sheet = new ChoiceDialog(this, "カスタムマップの操作");
        final ValueProvider<Boolean> aShow = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        // After the map is made visible and saved, the map type is reapplied and
                        // the map's center is stored, so the caller can move there once
                        // finishWithResult returns.
                        app.customMaps.setVisible(index, true);
                        app.customMaps.saveMapData();
                        app.mapControl.applyMapType(app.mapControl.mapId, false);
                        FileNames.LatLon fr = app.customMaps.getCenter(index);

                        adapter.changed = true;
                        changePos = true;
                        changeLat = fr.lat;
                        changeLon = fr.lon;
                        changeTrackCurrent = false; //位置指定があれば 現在記録は変更しない

                        finishWithResult();

                        return true;
                    }
                }.get();
                return true;
            }
        };

        final ValueProvider<Boolean> aHide = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // Unlike the bulk hide, this reapplies the map type and then closes the activity.
                app.customMaps.setVisible(index, false);
                app.customMaps.saveMapData();
                app.mapControl.applyMapType(app.mapControl.mapId, false);
                refreshList();

                adapter.changed = true;

                finishWithResult();

                return true;
            }
        };

        final ValueProvider<Boolean> aExport = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                exportCustomMap(index);
                return true;
            }
        };

        final ValueProvider<Boolean> aRename = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                FragmentManager fm = getFragmentManager();
                RenamePropDialog df = new RenamePropDialog();
                df.name = app.customMaps.items.get(index).label;
                // Completion type 2 is the only value onRename acts on, routing the new name to
                // customMaps.setMapTag for this index.
                df.completionType = 2;
                df.replaceIndex = index;

                df.show(fm, "G");

                return true;
            }
        };

        final ValueProvider<Boolean> aDelete = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.deleteItem(index);

                return true;
            }
        };

        final ValueProvider<Boolean> aProp = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                return true;
            }
        };

        sheet.addItem("表示", aShow);
        sheet.addItem("消す", aHide);
        sheet.addItem("外部への出力　＞", aExport);
        sheet.addItem("名前の変更", aRename);
        sheet.addItem("削除", aDelete);
        sheet.showLocked(this);

    }

    /**
     * Extras are added only when something differs from the default. After Show on a map centered
     * at (35.0, 139.0), the intent carries changecustom true, changetrackcurrent false, changepos
     * true, and lat 35.0 and lon 139.0.
     */
    void finishWithResult() {
        Intent intent = new Intent();
        if(adapter.changed) {
            intent.putExtra("changecustom", true);
        }
        if(!changeTrackCurrent) {
            intent.putExtra("changetrackcurrent",false);
        }
        if(changePos) {
            intent.putExtra("changepos", true);
            intent.putExtra("lat", changeLat);
            intent.putExtra("lon", changeLon);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * positionOf converts a customMaps index to an adapter row, and the header count is added
     * because setSelection uses list positions.
     */
    void selectItem(int index) {

        listView.setSelection(adapter.positionOf(index) + listView.getHeaderViewsCount());
        adapter.selectedIndex = index;
    }

    /**
     * The direction is saved at once, not only when instance state is saved.
     */
    void toggleDisplayMode() {
        adapter.sortDescending = !adapter.sortDescending;
        refreshList();

        updateMenuLabels();

        adapter.saveSortSettings();
    }

    /**
     * sortType indexes the sortLabels array, and sortArrows[0] is shown for descending, [1] for
     * ascending.
     */
    void updateMenuLabels() {

        menuBar = (MenuBar) findViewById(R.id.menubarCustom);
        TextView tv0 = (TextView) menuBar.findViewById(R.id.menuBarItem1);
        tv0.setVisibility(View.VISIBLE);
        TextView tv1 = (TextView) menuBar.findViewById(R.id.menuBarItem2);
        tv1.setVisibility(View.VISIBLE);
        tv0.setText(adapter.sortLabels[adapter.sortType]);
        tv1.setText(adapter.sortDescending ?
                adapter.sortArrows[0] : adapter.sortArrows[1]);

    }

    /**
     * Each choice sets the adapter's sortType, redraws, relabels the menu bar and saves the
     * setting, in that order.
     */
    void showSortDialog() {
        ChoiceDialog sheet = new ChoiceDialog(this, "並べ替え");
        final ValueProvider<Boolean> aSortByTime = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.sortByTime;
                refreshList();

                updateMenuLabels();

                adapter.saveSortSettings();
                return true;
            }
        };
        final ValueProvider<Boolean> aSortByName = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.sortByName;
                refreshList();

                updateMenuLabels();

                adapter.saveSortSettings();
                return true;
            }
        };
        final ValueProvider<Boolean> aSortBySize = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.sortBySize;
                refreshList();

                updateMenuLabels();

                adapter.saveSortSettings();

                return true;
            }
        };
        sheet.addItem("時刻", aSortByTime);
        sheet.addItem("名前", aSortByName);
        sheet.addItem("サイズ", aSortBySize);
        sheet.showLocked(this);
    }

    /**
     * Completion type 2 hands index and name to customMaps.setMapTag, saves, and re-filters. Other
     * completion types are ignored.
     */
    @Override
    public void onRename(String name, int index, int completionType) {
        switch (completionType) {
            case 2:
                app.customMaps.setMapTag(index,name);
                app.customMaps.saveMapData();
                applySearchText();
                break;
        }

    }
}
