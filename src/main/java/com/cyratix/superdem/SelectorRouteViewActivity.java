/*
 * Lets the user pick a route from the routes in one folder, with folder navigation, a text search
 * and a choice of sort order, and returns the picked route id as "selected". The list state lives
 * on the adapter (parentId, sortType, sortDescending, filteredRoutes, sortReady): the activity
 * changes those fields and then calls refreshList, which rebuilds and sorts through the adapter
 * and repopulates the small folder strip. The full folder screen is launched through folderPicker
 * and its result returns through handlePickerResult to switch or reset the folder. Menu, folder
 * and close actions are ignored until adapter.sortReady is true, and the sort thread is stopped in
 * onDestroy.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class SelectorRouteViewActivity extends androidx.appcompat.app.AppCompatActivity {
    private ListView listView = null;
    private SelectorRouteListAdapter adapter = null;

    private SettingsStore settings = SettingsStore.getInstance();
    private SuperDemApplication app = null;

    public MenuBar menuBar = null;




    private MenuBottomBar bottomBar = null;
    private GPSFolderSmallView folderView = null;
    private EditText searchEdit = null;
    private Button clearButton = null;

    private HistoryPopup searchHelper = null;
    /**
     * True while the user is typing in the search field; while it is set, gaining focus does not
     * reopen the history dropdown. Enter, a history pick, Clear and hideKeyboard all reset it.
     */
    private boolean searching = false;




    /**
     * Saved and restored across recreation; a search confirmed with Enter resets it to 0.
     */
    private int toggleSelect = 0;



    //----------------------------------------------------------------
    //フォルダツリー表示（ルート用）の変更
    //----------------------------------------------------------------
    private void handlePickerResult(int resultCode, int reqCode, androidx.activity.result.ActivityResult result) {
        // Acts only on RESULT_OK with a data intent and request code 5, and always clears the
        // search first. A returned "selectedfolder" switches straight to that folder; otherwise
        // the current folder may have been deleted in the picker, so a parentId missing from
        // categoryTable falls back to folder 2 and anything else just refreshes to pick up
        // changes.
        if (resultCode == RESULT_OK) {
            android.content.Intent data = result.getData();
            if (data == null) return;
            // 5 is the only code passed here, by onFolderPickerResult.
            if (reqCode == 5) {
                clearSearch();

                int selected = data.getIntExtra("selectedfolder", -1);
                if (selected != -1) {
                    changeFolder(selected);
                    return;
                }
                //アクティブなフォルダが削除された場合（ルートに戻す）
                if (!app.routes.categoryTable.items.containsKey(adapter.parentId)) {
                    adapter.parentId = 2;
                    changeFolderAndRefresh( adapter.parentId);
                } else {
                    refreshList();
                }
            }
        }
    }

    /**
     * Callback for folderPicker; it tags every folder screen result with request code 5.
     */
    private void onFolderPickerResult(androidx.activity.result.ActivityResult result) {
        handlePickerResult(result.getResultCode(), 5, result);
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * AndroidX requires of registerForActivityResult.
     */
    private final androidx.activity.result.ActivityResultLauncher<android.content.Intent> folderPicker =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    result -> onFolderPickerResult(result)
            );


    /**
     * While the sort is still running the result is set but the screen stays open.
     */
    void selectAndClose(int index) {
        setSelectionResult(index);
        closeIfReady();
    }

    /**
     * If sorting is done and the route is visible in the current folder, the list jumps to it; the
     * adapter index is shifted by the header count because the search field is a list header, e.g.
     * adapter index 3 with one header becomes setSelection(4). Before the sort is ready the id is
     * parked in pendingSelection instead, and a route outside the current folder is ignored.
     */
    void selectRoute(int id) {
        if (adapter.sortReady) {
            if (app.routes.isTrackVisible(id, adapter.parentId, 1)) {
                listView.setSelection(adapter.indexOfRoute(id) + listView.getHeaderViewsCount());
                adapter.selectedRoute = id;
            }
        } else {
            adapter.pendingSelection = id;
        }
    }


    /**
     * Item 1 shows the label of the current sortType; item 2 shows arrowLabels[0] when descending
     * and arrowLabels[1] when ascending.
     */
    void updateMenuLabels() {
        menuBar = findViewById(R.id.menubarRoute);
        TextView menu1 = menuBar.findViewById(R.id.menuBarItem1);
        menu1.setVisibility(View.VISIBLE);
        TextView menu2 = menuBar.findViewById(R.id.menuBarItem2);
        menu2.setVisibility(View.VISIBLE);
        menu1.setText(adapter.sortLabels[adapter.sortType]);
        menu2.setText(adapter.sortDescending ? adapter.arrowLabels[0] : adapter.arrowLabels[1]);
    }

    void setSelectionResult(int index) {
        Intent intent = new Intent();
        intent.putExtra("selected", index);  // ← 選択されたroute id
        setResult(RESULT_OK, intent);
    }


    /**
     * Does not refresh the list itself; every caller refreshes afterwards.
     */
    void clearSearch(){
        adapter.filteredRoutes.clear();
        searchEdit.setText("");
        searching = false;
    }

    /**
     * Finishing is skipped while the sort is running, so back and close do nothing until sortReady
     * is true.
     */
    void closeIfReady() {
        if (!adapter.sortReady) return;
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            toggleSelect = savedInstanceState.getInt("toggleSelect");
        }

        setContentView(R.layout.activity_route);

        // These flags are static, shared through the dialog classes, and are reset as this screen
        // starts.
        TrackPropertyDialog.showing.set(false);
        RoutePropertiesDialog.showing.set(false);


        app = (SuperDemApplication) getApplication();


       //メニューバーの作成/配置
        menuBar = findViewById(R.id.menubarRoute);
        menuBar.setTitle("ルートを選択");
        menuBar.setListener(new MenuBarListener() {
            public void onSelectionChanged(int section, int item) {
                // The whole menu is inert until the first sort completes.
                if (!adapter.sortReady) return;
                hideKeyboard();

                if (item == 0) {
                    closeIfReady();
                } else if (item == 1) {
                    showSortMenu();
                } else if (item == 2) {
                    toggleSortOrder();
                }
            }
        });

        bottomBar = findViewById(R.id.menubottombarRoute);
        {
            TextView bottomItem = bottomBar.findViewById(R.id.menuBottomBarItem0);
            bottomItem.setVisibility(View.INVISIBLE);
            bottomItem = bottomBar.findViewById(R.id.menuBottomBarItem1);
            bottomItem.setVisibility(View.INVISIBLE);
        }

        bottomBar.setListener(new RangeChangeListener() {
            public void onBarItemClick(int section, int item) {
                hideKeyboard();
            }
        });


        folderView = (GPSFolderSmallView) findViewById(R.id.routeviewFolder);
        folderView.app = app;

        listView = (ListView) findViewById(R.id.routeviewList);



        //FastScrollのつまみを常時表示
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);

        // The second argument tells the adapter whether the activity is being recreated.
        adapter = new SelectorRouteListAdapter(this, (savedInstanceState != null));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
            }
        });

        listView.setAdapter(adapter);

        // Type 1 is the route type used for every folder and visibility call in this screen.
        folderView.populate( adapter.parentId, 1);


        folderView.setListener(new ProgressListener() {
            @Override
            public void onFolderButtonClick() {
                if (!adapter.sortReady) return;

                hideKeyboard();
                // Opens the folder screen in selector mode at the current folder with the "Shown"
                // icon disabled; the outcome arrives in handlePickerResult.
                Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
                intent.putExtra("id", 2);
                intent.putExtra("idall", 22);
                intent.putExtra("initfolder", adapter.parentId);
                intent.putExtra("type", 1);
                intent.putExtra("selector",true);
                intent.putExtra("enableshow", false);//"Shown"アイコンを消す
                folderPicker.launch(intent);

            }

            @Override
            public void onFolderClick(int folderId) {

                if (!adapter.sortReady) return;

                hideKeyboard();

                changeFolderAndRefresh( folderId );
            }
        });


        {
            // Needs listView and adapter to exist already, because the header is added to listView
            // and its listeners use the adapter.
            setupSearchHeader();
        }


        updateMenuLabels();


        //指定ID表示
        int selectedId = getIntent().getIntExtra("selected", -1);
        if (selectedId != -1) {
            selectRoute(selectedId);
        }
    }




    /**
     * Back closes only once the sort is ready and returns false instead of handing the key to the
     * superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            closeIfReady();

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("toggleSelect", toggleSelect);

        //データを保存する
        adapter.saveSortSettings();
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's sort thread before the activity is torn down.
        adapter.quitSortThread();
        super.onDestroy();
    }


    /**
     * Builds the search field and Clear button as a list header, wires the history popup to the
     * field and adds the header to listView, which shifts adapter positions by one.
     */
    void setupSearchHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout headerView =(RelativeLayout) inflater.inflate(R.layout.searchtableheader_layout, null);

        //Search Header
        searchEdit = (EditText) headerView.findViewById(R.id.searchheaderEditText);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setHint("名前や備考を検索");

        //Enter
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only a key-down Enter triggers this, so the matching key-up does not search
                // twice; it is also the only place history is added.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    runSearch(searchEdit.getText().toString(), true);
                    //Enterした時だけ履歴を追加
                    searchHelper.addHistory(searchEdit.getText().toString());
                    searchHelper.setDropDownVisible(false);
                    searchEdit.clearFocus();
                    searching = false;
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing only marks the search as active and hides the dropdown; the filter is not
                // rerun until Enter or a history pick.
                searching = true;
                searchHelper.setDropDownVisible(false);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });


        //Clearボタン
        clearButton = (Button)headerView.findViewById(R.id.searchheaderClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchEdit.setText("");
                searchHelper.setDropDownVisible(false);
                adapter.filteredRoutes.clear();
                refreshList();
                searchEdit.clearFocus();
                searching = false;
            }
        });


        // The last argument is a string key that HistoryPopup receives for this screen.
        searchHelper = new HistoryPopup(SelectorRouteViewActivity.this,searchEdit, searchEdit, "SelectorRouteViewActivity");

        searchHelper.setListener(new FileListener() {
            @Override
            public void onFileResult(String path,boolean isEnter) {
                // A history pick runs the search with the popup's own isEnter flag but adds no
                // history entry.
                runSearch(path, isEnter);

                searchHelper.setDropDownVisible(false);
                searchEdit.clearFocus();

                searching = false;
            }
        });



        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 検索中でなければ（＝ドロップダウンヒストリなら）、Show
                    if (!searching) searchHelper.setDropDownVisible(true);
                }
            }
        });


        listView.addHeaderView(headerView);
    }

    /**
     * Empty text clears the filter and shows the whole folder. Otherwise it does a
     * case-insensitive substring match on each track visible in the current folder, name first and
     * memo second, using the track index as the route id; e.g. "Lake" becomes "lake" and matches
     * the name "Big Lake Loop" or a memo mentioning a lake, and the continue keeps a track that
     * matches both from being added twice. It always returns false.
     */
    boolean runSearch(String text, boolean isEnter) {
        if(text.equals("")){
            adapter.filteredRoutes.clear();
            refreshList();
            hideKeyboard();
            return false;
        }

        adapter.filteredRoutes.clear();

        String qlower = text.toLowerCase();
        for (int ri = 0; ri < app.routes.tracks.size(); ri++) {
            if (!app.routes.isTrackVisible(ri, adapter.parentId, 1)) {
                       continue;
            }

            if (app.routes.tracks.get(ri).name.toLowerCase().contains(qlower)) {
                adapter.filteredRoutes.add(new IntWrapper(ri));
                continue;
            }
            if (app.routes.tracks.get(ri).memo.toLowerCase().contains(qlower)) {
                adapter.filteredRoutes.add(new IntWrapper(ri));
            }
        }

        if(isEnter) toggleSelect = 0;

        refreshList();
        hideKeyboard();
        // The toast appears only for an Enter search with no hits, pushed down by the menu bar's
        // height so it sits below the bar.
        if(isEnter && !text.equals("") && adapter.filteredRoutes.size()==0){
            Toast toast = Toast.makeText(this, "該当するデータはありません", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, menuBar.getHeight() );
            toast.show();
        }

        return false;
    }

    /**
     * Besides hiding the soft keyboard, drops focus from the search field, closes the history
     * dropdown and ends the typing state.
     */
    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getCurrentFocus();
        if(v==null) v = new View(this);//どのビューもフォーカスがない時はダミービューを作る

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        searchEdit.clearFocus();

        //ドロップダウンも消す
        searchHelper.setDropDownVisible(false);
        searching = false;
    }

    /**
     * Flips the direction, resorts and relabels the arrow, then saves at once.
     */
    void toggleSortOrder() {
        adapter.sortDescending = !adapter.sortDescending;
        refreshList();
        updateMenuLabels();
        //データを保存する
        adapter.saveSortSettings();
    }

    /**
     * Each entry sets sortType, resorts and relabels the menu; unlike toggleSortOrder none of them
     * saves sort settings here, so the choice is stored by the next save call, such as
     * onSaveInstanceState or a folder change.
     */
    void showSortMenu() {
        ChoiceDialog dialog = new ChoiceDialog(this,"並べ替え");
                ValueProvider doTime = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByTime;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };
                ValueProvider doUpdated = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByUpdated;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };
                ValueProvider doName = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByName;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };
                ValueProvider doNote = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByNote;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };

                ValueProvider doColor = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByColor;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };
                ValueProvider doPoints = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByPoints;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };
                ValueProvider doDistance = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByDistance;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };
                ValueProvider doDuration = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByDuration;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };
                ValueProvider doRating = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByRating;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };
                ValueProvider doCur = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByCurrentPosition;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };
                ValueProvider doCenter = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        adapter.sortType = adapter.sortByMapCenter;
                        refreshList();
                        updateMenuLabels();
                        return true;
                    }
                };


                // Entries appear in the dialog in the order they are added here.
                dialog.addItem("時刻", doTime);
                dialog.addItem("名前", doName);
                dialog.addItem("備考", doNote);

                dialog.addItem("線色", doColor);
                dialog.addItem("サイズ", doPoints);
                dialog.addItem("距離", doDistance);
                dialog.addItem("タイム", doDuration);
                dialog.addItem("レート", doRating);

                dialog.addItem("現在位置からの距離", doCur);
                dialog.addItem("中心からの距離", doCenter);
                dialog.addItem("更新日時", doUpdated);

                dialog.showLocked(this);
    }


    /**
     * Keeps the current search text, so handlePickerResult clears the search before calling it.
     */
    void changeFolder(int folderId) {
        adapter.parentId = folderId;
        refreshList();
        folderView.clearItems();
        folderView.populate( folderId, 1);


        //データを保存する
        adapter.saveSortSettings();
    }

    /**
     * Clears the search before refreshing so matches from the previous folder do not carry over.
     */
    void changeFolderAndRefresh(int folderId) {
        adapter.parentId = folderId;
        clearSearch();//検索条件クリア
        refreshList();
        folderView.clearItems();
        folderView.populate(adapter.parentId, 1);
        folderView.invalidate();

        //データを保存する
        adapter.saveSortSettings();
    }

    /**
     * Rebuilds and sorts through the adapter, then notifies the list unless the sort is by current
     * position, map centre or update time, which skip notifyDataSetChanged here. The folder strip
     * is always repopulated for adapter.parentId.
     */
    void refreshList() {
        adapter.rebuildAndSort();

        if(adapter.sortType == adapter.sortByCurrentPosition
                || adapter.sortType == adapter.sortByMapCenter
                || adapter.sortType == adapter.sortByUpdated){
            // these sort types are not refreshed here
        }else{
            adapter.notifyDataSetChanged();
        }

        folderView.clearItems();
        folderView.populate( adapter.parentId, 1);
        folderView.invalidate();
    }
}
