/*
 * Lists the app's palettes and lets the user search, sort, select, create, copy, rename, edit,
 * delete, export and apply them to the current map. Title bar, footer, item menus and dialogs call
 * into this activity, which changes the palettes held by app.mapControl.paletteTileProvider and
 * the map style in mapInfoStore, then refreshes the adapter. Export work runs on a HandlerThread
 * and posts results back to the main looper. Leaving goes through finishWithResult or the edit
 * action, which give the caller a result Intent; adapter.dataChanged decides whether it carries
 * changepalette.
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

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PaletteViewActivity extends androidx.appcompat.app.AppCompatActivity implements RenameListener,  PairListener {
    private ListView paletteList = null;
    private PaletteViewAdapter adapter = null;
    private SettingsStore dataManager = SettingsStore.getInstance();

    private SuperDemApplication app = null;

    private MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;
    private Handler uiHandler = null;
    private EditText searchBox = null;
    private Button searchClearButton = null;
    private HistoryPopup searchHelper = null;
    /**
     * True while the user types in the search box; it keeps the focus listener from reopening the
     * history dropdown, and every search, clear or hideKeyboard resets it.
     */
    private boolean searchTyping = false;
    /**
     * 0 means the select-all button selects everything next, 1 means it clears; selectAllItems
     * flips it with 1 - state, and it survives recreation through onSaveInstanceState.
     */
    private int selectAllState = 0;
    /**
     * Palette index treated as the one in use: showItemActions offers stop using for it and use
     * for every other index. -1 means none.
     */
    int selectedIndex = -1;
    /**
     * Worker thread and its handler for export work; created in onCreate and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private Handler workerHandler;

    private ArrayList<HashMap<String, String>> rows = new ArrayList<>();

    void refreshList() {
        // Sorting before notifying means every refresh after a filter or sort change shows rows in
        // the current order.
        adapter.sortItems();
        adapter.notifyDataSetChanged();
    }

    //パレットの名前変更
    void showRenameDialog(int paletteIndex) {
        androidx.fragment.app.FragmentManager ft = getSupportFragmentManager();

        PaletteRenameDialog ud = new PaletteRenameDialog();
        // The dialog's result returns through onRename with type 2, carrying the new name and
        // this index.
        ud.propName = app.mapControl.paletteTileProvider.palettes.getPaletteName(paletteIndex);
        ud.completionType = 2;
        ud.replaceIndex = paletteIndex;

        ud.show(ft, "RenamePropertyViewX");
    }

    void setSelectedIndex(int index) {
        selectedIndex = index;
    }

   //パレットをエクスポートする（パレットインデックスがー１の場合は全部）
    void showExportDialog(final int paletteIndex) {
        //progress start
        FragmentManager fragmentManager = getFragmentManager();
        // The anonymous classes below need the activity itself, since inside them this refers to
        // the anonymous instance.
        final PaletteViewActivity activity = this;
        final ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.title = "出力中";
        progressDialog.showCancel = false;
        progressDialog.show(fragmentManager, "L");

        // Runs on the main thread after a successful export: closes the progress dialog and offers
        // the file through a share chooser, using a FileProvider content Uri with read permission
        // granted to the receiver.
        final ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                progressDialog.finish();
                Uri uri = FileProvider.getUriForFile(activity, "com.cyratix.superdem.fileprovider", new File(result));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Exporting all selected palettes (-1) produces one zip; a single palette produces
                // one .pal file.
                intent.setType(paletteIndex == -1 ? "application/zip" : "application/pal");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent shareIntent = Intent.createChooser(intent, "外部への出力");
                // The chooser starts only when some activity can handle the send intent; otherwise
                // nothing is shown.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(shareIntent);
                }
            }
        };

        Runnable bgRunnable = new Runnable() {
            @Override
            public void run() {
                // Default result, kept until an export step replaces it.
                FileNames.StringResult er = new FileNames.StringResult(false, "");
                //delete old pal file
                FileNames.deleteFilesEntry("temp", "pal");
                FileNames.ensureNestedFilesDir("temp", "pal");

                File folder = FileNames.getFilesFile("temp", "pal");

                if( paletteIndex != -1 ) {
                    String fn = FileNames.sanitizeFileName(app.mapControl.paletteTileProvider.palettes.getPaletteName(paletteIndex));
                    // Any name ending in ".pal" in any case is kept as is. For example "Sea.PAL"
                    // stays, and "Sea" becomes "Sea.pal".
                    if (!fn.toLowerCase().endsWith(".pal"))
                        fn = fn + ".pal";
                    er = app.mapControl.paletteTileProvider.palettes.exportPalette(activity, paletteIndex, fn, folder.getAbsolutePath());
                }
                else {
                    int ccount = 0;
                    ArrayList<String> si = new ArrayList<>();

                    // Each selected palette is first written into this subfolder, then zipped, and
                    // the subfolder deleted.
                    File ft = new File(folder, "ziptemp");
                    ft.mkdirs();

                    String fn = "";
                    for (int i = 0; i < app.mapControl.paletteTileProvider.palettes.palettes.size(); i++) {
                        // visited is the selection flag that selectAllItems sets, so only selected
                        // palettes are exported.
                        if( app.mapControl.paletteTileProvider.palettes.palettes.get(i).visited) {
                            // A copy of the counter, because the posted Runnable can only capture
                            // an effectively final local; it shows the 1-based number of the
                            // palette being generated.
                            int ccount2 = ccount;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    String countText =  String.format(Locale.US, "%d", ccount2 + 1);
                                    progressDialog.setCountText("生成中", countText);
                                }
                            });

                            fn = FileNames.sanitizeFileName(app.mapControl.paletteTileProvider.palettes.getPaletteName(i));
                            // The extension is stripped so uniqueFilePath can add .pal and alter
                            // the base name when two palettes sanitize to the same name.
                            if( fn.toLowerCase().endsWith(".pal"))
                                fn = fn.substring(0,fn.length()-4);
                            File nf = new File(FileNames.uniqueFilePath(ft.getAbsolutePath(), fn, ".pal"));

                            // er is overwritten for each palette; after the loop only the zip
                            // result decides success.
                            er = app.mapControl.paletteTileProvider.palettes.exportPalette(activity, i, nf.getName(), ft.getAbsolutePath());
                            si.add(nf.getAbsolutePath());
                            ccount++;
                        }
                    }
                    // The zip is named after the last exported palette plus the count: with 3
                    // selected palettes, the last sanitized to "Sea.pal", fn is "Sea" and the file
                    // becomes "Seaほか3個のパレット.zip".
                    fn = fn + "ほか" + String.format(Locale.US, "%d", ccount) + "個のパレット";
                    File zipFile = new File (folder, fn + ".zip");
                    boolean zrc = KmlLoader.zipFiles(si, zipFile.getAbsolutePath());
                    // A failed cleanup of the temporary folder is ignored and does not change the
                    // result.
                    try {
                        FileNames.deletePath(ft.getAbsolutePath());
                    }
                    catch(Exception e) {
                    }
                    er.success = zrc;
                    er.value = zipFile.getAbsolutePath();
                }
                // Copied into a final local so the main-thread Runnable can read it.
                final FileNames.StringResult result = new FileNames.StringResult(er.success, er.value);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure only the progress dialog closes; no message is shown.
                        if( result.success) {
                            if (callback != null) {
                                callback.onResult(result.value);
                            }
                        }
                        else {
                            progressDialog.finish();
                        }
                    }
                });
            }
        };

        // Runs on handlerThread, keeping file and zip work off the main thread.
        workerHandler.post(bgRunnable);
    }

    /**
     * Shows the adapter's sort label in item 1 and the direction arrow in item 2, arrow 0 for
     * ascending and 1 for descending; callers run it after each sort change.
     */
    void updateMenuBar() {
        menuBar = (MenuBar)findViewById(R.id.menubarPalette);

        TextView item1View = (TextView)menuBar.findViewById(R.id.menuBarItem1);
        item1View.setVisibility(View.VISIBLE);

        TextView item2View = (TextView)menuBar.findViewById(R.id.menuBarItem2);
        item2View.setVisibility(View.VISIBLE);

        item1View.setText(adapter.sortLabels[adapter.sortType]);
        boolean ascending = adapter.sortAscending;
        item2View.setText(ascending ? adapter.sortArrows[0] : adapter.sortArrows[1]);
    }

    /**
     * Applies the palette by name, copies its strength into bgGamma, marks the style with bgColor
     * 2 and the palette name, redraws the map and closes the activity. When
     * paletteTileProvider.applyPalette returns false the style is left alone, but the activity
     * still finishes.
     */
    void applyPalette(int paletteIndex) {
        String paletteName = app.mapControl.paletteTileProvider.palettes.getPaletteName(paletteIndex);
        if (app.mapControl.paletteTileProvider.applyPalette(paletteName)) {
            // Looks up the applied palette again to read its strength; -1 leaves bgGamma
            // unchanged.
            int index = app.mapControl.paletteTileProvider.findPaletteIndex();
            int strength = -1;
            if( index != -1)
                strength = app.mapControl.paletteTileProvider.palettes.palettes.get(index).index;

            MapStyle li = app.mapControl.mapInfoStore.getStyleOrDefault(app.mapControl.mapId);
            // The current style goes to setCustomStyle only when bgColor is not yet 2, before any
            // field changes; stopUsingAction in showItemActions reads it back with getCustomStyle
            // and then removes it.
            if ( li.bgColor != 2) {
                app.mapControl.mapInfoStore.setCustomStyle(app.mapControl.mapId, li);
            }
            li.bgColor = 2;
            li.paletteName = paletteName;
            if( strength != -1)
                li.bgGamma = strength;
            // Persists the style; applyMapType then redraws the map with it.
            app.mapControl.mapInfoStore.setEntryStyle(app.mapControl.mapId,li.bgGamma, li.mapGamma, li.mapColor,2, paletteName);
            app.mapControl.applyMapType(app.mapControl.mapId, true);
        }
        finishWithResult();
    }

    /**
     * Acts only on type 2, the completionType showRenameDialog sets. A name already used by a
     * palette shows a conflict alert whose OK reopens the rename dialog for the same index, so the
     * user retries until the name is free. Otherwise the palette is renamed, applied again under
     * its new name, and the list refiltered without clearing the selection.
     */
    @Override
    public void onRename(final String text, final int index, int type) {
        if( type == 2) {
            if( app.mapControl.paletteTileProvider.palettes.hasPalette(text)) {
                String message = "\"" + text + "\"" + "と同じ名前のパレットがあります。名前を変えてください。";
                new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                        .setTitle("名前の競合")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showRenameDialog(index);
                            }
                        }).show();
            }
            else {
                app.mapControl.paletteTileProvider.palettes.renamePalette(index, text);
                String pname = app.mapControl.paletteTileProvider.palettes.getPaletteName(index);
                if( app.mapControl.paletteTileProvider.applyPalette(pname)) {
                    // dataChanged makes finishWithResult add changepalette to the result.
                    adapter.dataChanged = true;
                }
                searchWithCurrentText();
            }
        }
    }

    /**
     * Appends a palette index to the current search result so a new palette shows among filtered
     * rows. An index already present is skipped, and an empty source list stays empty.
     */
    void addSelectedIndex(int index) {
        for( int i = 0; i < adapter.sourceItems.size(); i++ ) {
            if( adapter.sourceItems.get(i).value == index)
                return;
        }
        if( adapter.sourceItems.size() > 0)
            adapter.sourceItems.add( new IntWrapper(index));
    }

    void showMuxProperty(final int replaceIndex) {
        androidx.fragment.app.FragmentManager ft = getSupportFragmentManager();
        PaletteMuxPropDialog pb = new PaletteMuxPropDialog();
        pb.replaceIndex = replaceIndex;
        // The dialog starts from the palette's stored strength, kept in its index field.
        pb.propStrength  = app.mapControl.paletteTileProvider.palettes.palettes.get(replaceIndex).index;
        pb.show(ft, "PaletteMuxPropertyView");
    }

    /**
     * Returns RESULT_OK to the caller, with changepalette=true only when adapter.dataChanged is
     * set; onRename and onPointChanged set it.
     */
    void finishWithResult() {
        Intent intent = new Intent();
        if( adapter.dataChanged)
            intent.putExtra("changepalette", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //---- LIFE CYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread must be started before getLooper, which otherwise returns null, so the worker
        // handler can be built on it.
        handlerThread = new HandlerThread("paletteThread");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());

        // Restores selection state after recreation; the adapter learns of the restore through the
        // flag passed to it below.
        if( savedInstanceState != null) {
            selectAllState = savedInstanceState.getInt("toggleSelect");
            selectedIndex = savedInstanceState.getInt("selectedIndex");
        }

        setContentView(R.layout.activity_palette);
        uiHandler = new Handler();

        app = (SuperDemApplication) getApplication();

        //+-----------------------+
        //| left header area menu |
        //+-----------------------+
        menuBar = (MenuBar)findViewById(R.id.menubarPalette);
        menuBar.setTitle("パレット一覧");
        // Title bar items: 0 leaves with a result, 1 picks the sort field, 2 flips the sort
        // direction; the keyboard is hidden first in each case.
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int range, int selection) {
                hideKeyboard();
                if( selection == 0) {
                    //戻る
                    finishWithResult();
                }
                else if( selection == 1) {
                    //表示順列
                    showSortDialog();
                }
                else if( selection == 2) {
                    //表示順
                    toggleDisplayMode();
                }
            }
        });

        //+--------------------+
        //| right footer menu  |
        //+--------------------+
        menuBottomBar = (MenuBottomBar)findViewById(R.id.menubottombarPalette);
        TextView item0 = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        item0.setVisibility(View.VISIBLE);
        // The label names the next action, so a restored selectAllState of 1 shows the clear-all
        // text.
        item0.setText(selectAllState == 0 ? "全選択" : "全解除");

        TextView item1 = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem1);
        item1.setVisibility(View.VISIBLE);
        item1.setText("選択メニュー");

        TextView item2 = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem2);
        item2.setVisibility(View.VISIBLE);
        item2.setText("新規作成");

        // Footer items: 0 toggles select-all, 1 opens actions for the selected palettes, 2 creates
        // a palette.
        menuBottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int range, int selection) {
                hideKeyboard();
                if (selection == 0) {
                    selectAllItems();
                } else if (selection == 1) {
                    //全選択中のファイルを使う
                    showBulkActionDialog();
                } else if (selection == 2) {
                    addNewPalette();
                }
            }
        });

        // Runs before the adapter is created, so the adapter is built from the palette list this
        // call leaves.
        app.mapControl.paletteTileProvider.loadDefaultsIfEmpty();

        paletteList = (ListView)findViewById(R.id.paletteviewList);

        paletteList.setFastScrollEnabled(true);
        paletteList.setFastScrollAlwaysVisible(true);

        boolean restore = savedInstanceState != null;
        adapter = new PaletteViewAdapter(this, restore);
        paletteList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        paletteList.setAdapter(adapter);

        // setupSearchHeader needs paletteList assigned, since it adds its header to it, and
        // updateMenuBar reads the adapter, so both run after them.
        setupSearchHeader();
        updateMenuBar();

        // A selected index passed in the launching intent overrides the one restored from
        // savedInstanceState.
        int passedIndex = getIntent().getIntExtra("selected", -1);
        if( passedIndex != -1)
            setSelectedIndex(passedIndex);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finishWithResult so the caller still gets the result Intent; the
        // superclass handler is not called for it.
        if( keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("toggleSelect", selectAllState);
        outState.putInt("selectedIndex", selectedIndex);
        // adapter.savePreferences also runs after each sort change in toggleDisplayMode and
        // showSortDialog.
        adapter.savePreferences();
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets messages already due, such as a queued export, run before the looper
        // stops.
        handlerThread.quitSafely();
        super.onDestroy();
    }

    void setupSearchHeader() {
        LayoutInflater vi = LayoutInflater.from(this);
        RelativeLayout header = (RelativeLayout) vi.inflate(R.layout.searchtableheader_layout, null);
        searchBox = (EditText)header.findViewById(R.id.searchheaderEditText);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.setHint("名前を検索");
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                // Enter on key down runs a complete search, which also clears the selection, and
                // records the text in the search history.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchPalettes(searchBox.getText().toString(), true);
                    searchHelper.addHistory(searchBox.getText().toString());
                    searchHelper.setDropDownVisible(false);
                    searchBox.clearFocus();
                    searchTyping = false;
                    return true;
                }
                return false;
            }
        });
        searchBox.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            // Typing hides the history dropdown and flags searchTyping so the focus listener will
            // not reopen it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchTyping = true; // yes, dropdown will be no show if user input a text
                searchHelper.setDropDownVisible(false);
            }
            public void afterTextChanged(Editable s){}
        });

        searchClearButton = (Button)header.findViewById(R.id.searchheaderClear);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties sourceItems, the same state searchPalettes sets for empty text, and
                // refreshes without touching the selection.
                searchBox.setText("");

                searchHelper.setDropDownVisible(false);
                adapter.sourceItems.clear();
                refreshList();
                searchBox.clearFocus();
                searchTyping = false;
            }
        });

        //---------- Search Assist ----------
        final EditText searchTarget = searchBox;
        searchHelper = new HistoryPopup(this, searchTarget, searchTarget, "PaletteViewActivity");
        searchHelper.setListener(new FileListener() {
            @Override
            public void onFileResult(String target, boolean forceSearch) {
                // The popup's forceSearch flag is passed as complete, deciding whether the
                // selection is cleared.
                searchPalettes(target, forceSearch);
                searchHelper.setDropDownVisible(false);
                searchBox.clearFocus();
                searchTyping = false;
            }
        });

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                // Focus opens the history dropdown only when the user is not already typing.
                if( !focused )
                    return;

                if( !searchTyping)
                    searchHelper.setDropDownVisible(true);
            }
        });

        // The header is added as the list's first row, so it scrolls with the palettes.
        paletteList.addHeaderView(header);
    }

    /**
     * Clears palette use from the map style: bgColor 0, empty palette name and bgGamma 100, except
     * that layer id 17 at the current zoom gets 50 and layer id 3 gets 25. Unlike stopUsingAction
     * it neither restores the custom style nor redraws the map.
     */
    void resetPaletteSize() {
        MapStyle li = app.mapControl.mapInfoStore.getStyleOrDefault(app.mapControl.mapId);
        li.bgColor = 0; //clear palette;
        li.bgGamma = 100;//reset to 100%
        li.paletteName = "";

        int ltype = app.mapControl.mapInfoStore.getEntryLayerId(app.mapControl.mapId,(int)app.mapControl.zoom);
        if(ltype==17)
            li.bgGamma = 50;
        else if(ltype==3)
            li.bgGamma = 25;

        app.mapControl.mapInfoStore.setEntryStyle(app.mapControl.mapId, li.bgGamma, li.mapGamma, li.mapColor, li.bgColor, li.paletteName);
    }


    /**
     * Filters palettes by case-insensitive substring into adapter.sourceItems; "sea" matches "Deep
     * Sea" and "SEASIDE". complete marks a finished search: it clears the selection, resets the
     * select-all label and allows the no-match toast, while searchWithCurrentText passes false to
     * refilter quietly. Empty text clears the filter and skips the rest. Always returns false.
     */
    boolean searchPalettes(String text, boolean complete) {
        if( text.equals("")) {
            adapter.sourceItems.clear();
            refreshList();
            hideKeyboard();
            return false;
        }

        adapter.sourceItems.clear();
        text = text.toLowerCase();
        for(int i = 0; i < app.mapControl.paletteTileProvider.palettes.palettes.size(); i++ ) {
            if (app.mapControl.paletteTileProvider.palettes.palettes.get(i).name.toLowerCase().contains(text))
                adapter.sourceItems.add( new IntWrapper(i));
        }

        if( complete ) {
            adapter.clearSelection();
            selectAllState = 0;
            TextView item0 = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem0);
            item0.setText("全選択");
        }
        refreshList();

        // hide keyboard
        hideKeyboard();

        if( complete && !text.equals("") && adapter.sourceItems.size() == 0) {
            // show a toast
            Toast toast = Toast.makeText(this, "該当するデータはありません", Toast.LENGTH_SHORT);
            // Define toast display position
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, menuBar.getHeight());
            toast.show();
        }

        return false;
    }

    /**
     * getCurrentFocus can return null, so a new View is created in that case to supply a window
     * token. Besides closing the soft keyboard it drops search focus, hides the history dropdown
     * and resets searchTyping.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null)
            view = new View(this);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        searchBox.clearFocus();
        searchHelper.setDropDownVisible(false);
        searchTyping = false;
    }

    /**
     * Stores a new strength for a palette and saves all palettes; when the map style has bgColor 2
     * it writes the saved strength into bgGamma unless that is -1. The list is refiltered and
     * dataChanged set so the caller learns of the change.
     */
    @Override
    public void onPointChanged(int paletteIndex, int strength) {
        app.mapControl.paletteTileProvider.palettes.palettes.get(paletteIndex).index = strength;

        app.mapControl.paletteTileProvider.palettes.savePalettes();
        int newStrength = app.mapControl.paletteTileProvider.palettes.palettes.get(paletteIndex).index;
        MapStyle li = app.mapControl.mapInfoStore.getStyleOrDefault(app.mapControl.mapId);

        if ( li.bgColor == 2) {
            if( newStrength != -1)
                li.bgGamma = newStrength;
            app.mapControl.mapInfoStore.setEntryStyle(app.mapControl.mapId, li.bgGamma, li.mapGamma, li.mapColor, li.bgColor,li.paletteName);
        }

        searchWithCurrentText();

        adapter.dataChanged = true;
    }

    /**
     * Marks or unmarks every visible palette through its visited flag according to selectAllState,
     * then flips the state; palettes hidden by a search keep their flag. The label names the next
     * action: from state 0 it shows the clear-all text while everything is selected.
     */
    void selectAllItems() {
        TextView item = (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        item.setVisibility(View.VISIBLE);
        item.setText(selectAllState == 0 ? "全解除" : "全選択");

        for(int i = 0; i < adapter.visibleItems.size(); i++) {
            int index = adapter.visibleItems.get(i).value;
            if( selectAllState == 0)
                app.mapControl.paletteTileProvider.palettes.palettes.get(index).visited = true;
            else
                app.mapControl.paletteTileProvider.palettes.palettes.get(index).visited = false;
        }
        selectAllState = 1 - selectAllState;
        refreshList();
    }

    /**
     * With nothing selected only an alert is shown; otherwise a menu offers exporting all selected
     * palettes as one zip (index -1) or deleting them through the adapter.
     */
    void showBulkActionDialog() {
        SettingsStore dataStore = SettingsStore.getInstance();
        if( adapter.countSelected() == 0) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("パレット")
                    .setMessage("１つも選択されていません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            return;
        }

        ChoiceDialog choice = new ChoiceDialog(this, "データの操作");
        ValueProvider<Boolean> exportAction = new ValueProvider<Boolean>() {
            public Boolean get() {
                showExportDialog(-1);
                return true;
            }
        };
        ValueProvider<Boolean> deleteAction = new ValueProvider<Boolean>() {
            public Boolean get() {
                adapter.confirmDeleteSelected();
                return true;
            }
        };

        choice.addItem("外部への出力", exportAction);
        choice.addItem("削除", deleteAction);
        choice.showLocked(this);
    }


    void addNewPalette() {
        //add newpallete
        app.mapControl.paletteTileProvider.palettes.addNewPalette();
        // The new palette is appended, so its index is size - 1; addSelectedIndex puts it into an
        // active search result.
        addSelectedIndex( app.mapControl.paletteTileProvider.palettes.palettes.size() - 1);
        refreshList();
    }

    // Setup list menu
    void showItemActions(int index) {
        // Each action is a ValueProvider that ChoiceDialog runs when picked. The first entry is
        // use for any palette other than selectedIndex and stop using for the one in use.
        hideKeyboard();
        ChoiceDialog choice = new ChoiceDialog(this, "データの操作");

        final int theIndex = index;
        // On API 23 and below this task asks before applying; the activity also serves as the
        // dialog's Context.
        PaletteUseTask useAction = new PaletteUseTask(this, this, index);

        // Clears the palette from the map style; if applyPalette stored a custom style, its fields
        // are written back over the style and the custom style is removed. The style is then
        // persisted, the map redrawn and the activity finished.
        ValueProvider<Boolean> stopUsingAction = new ValueProvider<Boolean>() {
            public Boolean get() {
                MapStyle style = app.mapControl.mapInfoStore.getStyleOrDefault(app.mapControl.mapId);
                style.bgColor = 0; //clear palette;
                style.paletteName = "";
                MapStyle backup = app.mapControl.mapInfoStore.getCustomStyle(app.mapControl.mapId);
                if( backup != null) {
                    style.baseAlpha = backup.baseAlpha;
                    style.bgGamma = backup.bgGamma;
                    style.mapGamma = backup.mapGamma;
                    style.monoLimit = backup.monoLimit;
                    style.mapColor = backup.mapColor;
                    style.bgColor = backup.bgColor;
                    style.paletteName = backup.paletteName;
                    app.mapControl.mapInfoStore.removeCustomStyle(app.mapControl.mapId);
                }
                app.mapControl.mapInfoStore.setEntryStyle(app.mapControl.mapId, style.bgGamma, style.mapGamma, style.mapColor, style.bgColor, style.paletteName);
                app.mapControl.applyMapType(app.mapControl.mapId, true);
                finishWithResult();
                return true;
            }
        };

        ValueProvider<Boolean> copyAction = new ValueProvider<Boolean>() {
            public Boolean get() {
                // The duplicate is not added to an active search result, unlike a new palette.
                app.mapControl.paletteTileProvider.palettes.duplicatePalette(theIndex);
                refreshList();
                return true;
            }
        };

        ValueProvider<Boolean> newAction = new ValueProvider<Boolean>() {
            public Boolean get() {
                app.mapControl.paletteTileProvider.palettes.addNewPalette();
                addSelectedIndex( app.mapControl.paletteTileProvider.palettes.palettes.size() - 1);
                refreshList();
                return true;
            }
        };

        // Selects the palette in the tile provider and finishes with paletteeditmanager, index and
        // returnToPaletteEditView extras for the caller to act on.
        ValueProvider<Boolean> editAction = new ValueProvider<Boolean>() {
            public Boolean get() {
                app.mapControl.paletteTileProvider.selectPalette(theIndex);
                Intent intent = new Intent();
                intent.putExtra("paletteeditmanager", true);
                intent.putExtra("index", theIndex);
                intent.putExtra("returnToPaletteEditView", true);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        };

        ValueProvider<Boolean> renameAction = new ValueProvider<Boolean>() {
            public Boolean get() {
                showRenameDialog(theIndex);
                return true;
            }
        };

        ValueProvider<Boolean> exportAction = new ValueProvider<Boolean>() {
            public Boolean get() {
                showExportDialog(theIndex);
                return true;
            }
        };

        ValueProvider<Boolean> deleteAction = new ValueProvider<Boolean>() {
            public Boolean get() {
                adapter.confirmDeleteItem(theIndex);
                return true;
            }
        };

        if( selectedIndex != index)
            choice.addItem("使う", useAction);
        else
            choice.addItem("使用をやめる", stopUsingAction);
        choice.addItem("コピー", copyAction);
        choice.addItem("新規作成", newAction);
        choice.addItem("編集", editAction);
        choice.addItem("名前変更", renameAction);
        choice.addItem("外部への出力", exportAction);
        choice.addItem("削除", deleteAction);
        choice.showLocked(this);
    }

    // Toggle ascending / descending order
    void toggleDisplayMode() {
        // Flipping the direction re-sorts, updates the arrow in the title bar and saves the
        // choice.
        adapter.sortAscending = !adapter.sortAscending;
        refreshList();
        updateMenuBar();
        adapter.savePreferences();
    }

    // Show sort type dialog
    void showSortDialog() {
        // Both choices set the sort field, re-sort, relabel the title bar and save the choice.
        ChoiceDialog choice = new ChoiceDialog(this, "並べ替え");

        ValueProvider<Boolean> sortByTime = new ValueProvider<Boolean>() {
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_TIME;
                refreshList();
                updateMenuBar();
                adapter.savePreferences();
                return true;
            }
        };

        ValueProvider<Boolean> sortByName = new ValueProvider<Boolean>() {
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_NAME;
                refreshList();
                updateMenuBar();
                adapter.savePreferences();
                return true;
            }
        };

        choice.addItem("時刻", sortByTime);
        choice.addItem("名前", sortByName);
        choice.showLocked(this);
    }

    /**
     * Refilters with complete false, so the selection and the select-all label stay as they are;
     * used after a rename or strength change.
     */
    void searchWithCurrentText() {
        searchPalettes(searchBox.getText().toString(), false);
    }

}
