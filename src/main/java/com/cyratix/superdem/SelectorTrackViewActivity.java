/*
 * Lets the user pick one track from the application's track store and hands its index back to the
 * caller as the "selected" result extra. SelectorTrackListAdapter holds the list state that the
 * activity drives: current folder (parentType), search filter, sort type and direction. The
 * activity changes that state and then calls refreshList, which rebuilds and sorts the list and
 * repopulates the folder strip. While adapter.sorted is false, the menu bar, the folder buttons
 * and the back key do nothing. A separate folder picker activity can change the current folder.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectorTrackViewActivity extends AppCompatActivity {

    private ListView trackList = null;
    /**
     * Owns the list state that the handlers below change: parentType, filteredTracks, the sort
     * fields, selectedTrackId and pendingScrollPosition.
     */
    private SelectorTrackListAdapter adapter = null;
    private SettingsStore settings = SettingsStore.getInstance();
    private GeoConverter gridParser = new GeoConverter();
    private SuperDemApplication app = null;
    public MenuBar menuBar = null;
    private MenuBottomBar bottomBar = null;

    private Handler handler = null;
    private GPSFolderSmallView folderView = null;
    private EditText searchEditText = null;
    private Button clearButton = null;
    private HistoryPopup searchHelper = null;
    /**
     * True once the search text has been typed in since the last search, clear or keyboard hide.
     * While it is true, focusing the field does not reopen the history dropdown.
     */
    private boolean textEdited = false;

    /**
     * Kept across recreation through onSaveInstanceState and onCreate, and reset to 0 whenever a
     * search is executed.
     */
    private int toggleSelect = 0;
    private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

    /**
     * Registered as a field initializer so it exists before the activity starts. Results from the
     * folder picker arrive in onFolderResult.
     */
    private final ActivityResultLauncher<Intent> folderPickerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onFolderResult
            );

    /**
     * Applies the folder picker's answer. A chosen folder switches the list to it, and a cancelled
     * or empty result changes nothing.
     */
    private void handleFolderResult(int requestCode, int resultCode, ActivityResult result) {
        if (resultCode != RESULT_OK) return;
        Intent data = result.getData();
        if (data == null) return;
        if (requestCode == 5) {
            // The search is cleared before any folder change, so a filter built for the old folder
            // is not carried into the new one.
            clearSearch();
            int selectedFolder = data.getIntExtra("selectedfolder", -1);
            if (selectedFolder != -1)
                changeFolder(selectedFolder);
            else if (!app.trackStore.categoryTable.items.containsKey(adapter.parentType)) {
                adapter.parentType = 3;
                switchFolder(3);
            }
            else refreshList();
        }
    }

    // ─── Result Handler ───────────────────────────────────────────────────────────

    private void onFolderResult(ActivityResult result) {
        // Sends the launcher result through the same request-code path as the legacy callback,
        // using code 5.
        handleFolderResult(5, result.getResultCode(), result);
    }

    /**
     * The result is recorded even when the activity does not close because the adapter is still
     * sorting.
     */
    void finishWithResult(int index) {
        setResultSelection(index);
        finishIfSelectable();
    }

    /**
     * Once sorting is done, jumps to the track only if it is visible in the current folder. Before
     * that, the index is stored in pendingScrollPosition for the adapter.
     */
    void selectTrack(int trackIndex) {
        if (adapter.sorted) {
            if (app.trackStore.isTrackVisible(trackIndex, adapter.parentType, 0)) {
                trackList.setSelection(adapter.findPositionOfTrack(trackIndex));
                adapter.selectedTrackId = trackIndex;
            }
        } else
            adapter.pendingScrollPosition = trackIndex;
    }

    /**
     * Item 1 shows the label for the current sortType, and item 2 shows sortArrows[0] when
     * descending or sortArrows[1] when ascending.
     */
    void updateMenuTitles() {
        menuBar = ((MenuBar) findViewById(R.id.menubarTrack));
        TextView child1 = (TextView) menuBar.findViewById(R.id.menuBarItem1);
        child1.setVisibility(View.VISIBLE);
        TextView child2 = (TextView) menuBar.findViewById(R.id.menuBarItem2);
        child2.setVisibility(View.VISIBLE);
        child1.setText(adapter.sortLabels[adapter.sortType]);
        child2.setText(adapter.sortDescending ? adapter.sortArrows[0] : adapter.sortArrows[1]);
    }

    /**
     * Uses the same "selected" key that onCreate reads from the launching intent.
     */
    void setResultSelection(int index) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selected", index);
        setResult(RESULT_OK, returnIntent);
    }

    void clearSearch() {
        adapter.filteredTracks.clear();
        searchEditText.setText("");
        // Reset after setText, because setText fires onTextChanged, which sets textEdited back to
        // true.
        textEdited = false;
    }

    /**
     * Closing is refused while the adapter has not finished sorting, so the caller never gets a
     * result from a half-built list.
     */
    void finishIfSelectable() {
        if (!adapter.sorted) return;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles request code 5 when it comes through the older callback. A chosen folder wins.
        // With none chosen, a folder that has vanished falls back to 3.
        if (resultCode == RESULT_OK && requestCode == 5) {
            int selectedFolder = data.getIntExtra("selectedfolder", -1);
            if (selectedFolder != -1) {
                changeFolder(selectedFolder);
                return;
            }
            if (!app.trackStore.categoryTable.items.containsKey(adapter.parentType)) {
                adapter.parentType = 3;
                switchFolder(3);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            toggleSelect = savedInstanceState.getInt("toggleSelect");
        setContentView(R.layout.activity_track);
        // Clears the static "showing" flags of both dialogs, so a flag left set by an earlier
        // screen does not block them here.
        TrackPropertyDialog.showing.set(false);
        MultiSelectDialog.showing.set(false);
        handler = new Handler();
        app = (SuperDemApplication)getApplication();

        menuBar = ((MenuBar) findViewById(R.id.menubarTrack));
        menuBar.setTitle("トラックを選択");
        menuBar.setListener(new MenuBarListener() {
            @Override public void onSelectionChanged(int menuType, int itemIndex) {
                // Menu items are ignored until sorting finishes. Index 0 closes, 1 opens the sort
                // menu and 2 flips the sort direction.
                if (!adapter.sorted) return;
                hideKeyboard();
                if (itemIndex == 0)
                    finishIfSelectable();
                else if (itemIndex == 1)
                    showSortMenu();
                else if (itemIndex == 2)
                    toggleSortOrder();
            }
        });
        bottomBar = ((MenuBottomBar) findViewById(R.id.menubottombarTrack));
        // The first two bottom bar items are hidden. The bar's only job here is to dismiss the
        // keyboard on click.
        bottomBar.findViewById(R.id.menuBottomBarItem0).setVisibility(View.INVISIBLE);
        bottomBar.findViewById(R.id.menuBottomBarItem1).setVisibility(View.INVISIBLE);
        bottomBar.setListener(new RangeChangeListener() {
            @Override public void onBarItemClick(int menuType, int itemIndex) {
                hideKeyboard();
            }
        });

        folderView = ((GPSFolderSmallView)findViewById(R.id.trackviewFolder));
        folderView.app = app;

        trackList = (ListView) findViewById(R.id.trackviewList);
        trackList.setFastScrollEnabled(true);
        trackList.setFastScrollAlwaysVisible(true);
        // The flag tells the adapter whether the activity is being recreated from saved state.
        adapter = new SelectorTrackListAdapter(this, savedInstanceState != null);

        // Row taps do nothing here.
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                return;
            }
        });
        trackList.setAdapter(adapter);
        // The folder strip starts on the adapter's current parentType.
        folderView.populate(adapter.parentType, 0);
        folderView.setListener(new ProgressListener() {
            @Override public void onFolderButtonClick() {
                if (!adapter.sorted) return;
                hideKeyboard();
                Intent intent =
                        new Intent(SelectorTrackViewActivity.this.getApplicationContext(), GPSFolderViewActivity.class);
                // The picker opens in selector mode, starting at the current folder. Its answer
                // comes back through folderPickerLauncher.
                intent.putExtra("id", 3);
                intent.putExtra("idall", 23);
                intent.putExtra("initfolder", adapter.parentType);
                intent.putExtra("type", 0);
                intent.putExtra("selector", true);
                intent.putExtra("enableshow", false);
                folderPickerLauncher.launch(intent);
            }
            @Override public void onFolderClick(int folder) {
                if (!adapter.sorted) return;
                hideKeyboard();
                switchFolder(folder);
            }
        });

        setupSearchHeader();
        updateMenuTitles();

        // An index passed in by the caller is preselected. With the default of -1, nothing is
        // selected.
        int index = getIntent().getIntExtra("selected", -1);
        if (index != -1) selectTrack(index);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only closes through finishIfSelectable. Returning early without calling super keeps
        // the default back handling from closing the screen while sorting is still running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishIfSelectable();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("toggleSelect", toggleSelect);
        // Sort settings are persisted whenever the state is saved, alongside toggleSelect.
        adapter.saveSortPreferences();
    }

    @Override
    protected void onDestroy() {
        // The adapter's sort thread is stopped before the activity is torn down.
        adapter.quitSortThread();
        super.onDestroy();
    }

    void setupSearchHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The header is inflated without a parent and then added to the list as a header view, so
        // it scrolls with the rows.
        RelativeLayout header =
                (RelativeLayout)inflater.inflate(R.layout.searchtableheader_layout, null);

        searchEditText = (EditText)header.findViewById(R.id.searchheaderEditText);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setHint("名前や備考を検索");
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter runs the search as executed, which clears the selection and shows the
                // no-match toast. It also stores the query in the history popup.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    filterTracks(searchEditText.getText().toString(), true);
                    searchHelper.addHistory(searchEditText.getText().toString());
                    searchHelper.setDropDownVisible(false);
                    searchEditText.clearFocus();
                    textEdited = false;
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing marks the text as edited and hides the history dropdown, so the dropdown
                // does not cover the field while the user types.
                textEdited = true;
                searchHelper.setDropDownVisible(false);
            }
        });

        clearButton = (Button)header.findViewById(R.id.searchheaderClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Clearing drops the filter and refreshes the list. textEdited is reset last
                // because setText("") sets it to true through onTextChanged.
                searchEditText.setText("");
                searchHelper.setDropDownVisible(false);
                adapter.filteredTracks.clear();
                refreshList();
                searchEditText.clearFocus();
                textEdited = false;
            }
        });

        // The popup keeps search history under the key "SelectorTrackViewActivity". Picking an
        // entry calls the listener below with that text.
        searchHelper = new HistoryPopup(this, searchEditText, searchEditText, "SelectorTrackViewActivity");
        searchHelper.setListener(new FileListener() {
            @Override public void onFileResult(final String fileName, boolean doLoad) {
                // doLoad is passed through as the executed flag, so a history pick can run as a
                // full search or only filter quietly.
                filterTracks(fileName, doLoad);
                searchHelper.setDropDownVisible(false);
                searchEditText.clearFocus();
                textEdited = false;
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the field shows the history only if nothing has been typed since the
                // last reset.
                if (hasFocus && !textEdited)
                    searchHelper.setDropDownVisible(true);
            }
        });
        trackList.addHeaderView(header);
    }

    /**
     * Fills adapter.filteredTracks with the indices of tracks in the current folder whose name or
     * memo contains the query, ignoring case. It then refreshes the list. Both paths return false.
     */
    boolean filterTracks(String query, boolean executed) {
        boolean success = false;
        // An empty query removes the filter entirely instead of matching every track.
        if (query.equals("")) {
            adapter.filteredTracks.clear();
            refreshList();
            hideKeyboard();
            return success;
        }
        adapter.filteredTracks.clear();
        // Example: the query "Lake" becomes "lake". A track named "Evening Lake" matches on its
        // name, and one whose memo is "by the lake" matches on its memo.
        query = query.toLowerCase();
        for (int i = 0; i < app.trackStore.tracks.size(); ++i) {
            if (!app.trackStore.isTrackVisible(i, adapter.parentType, 0)) continue;
            // The memo is checked only when the name does not match, so each track is added at
            // most once.
            if (app.trackStore.tracks.get(i).name.toLowerCase().contains(query))
                adapter.filteredTracks.add(new IntWrapper(i));
            else if (app.trackStore.tracks.get(i).memo.toLowerCase().contains(query))
                adapter.filteredTracks.add(new IntWrapper(i));
        }
        // Only an executed search resets the selection and toggleSelect. A quiet filter keeps
        // them.
        if (executed) {
            adapter.clearSelection();
            toggleSelect = 0;
        }
        refreshList();
        hideKeyboard();
        // The empty-result toast appears only for executed searches and sits just below the menu
        // bar.
        if (executed && !query.equals("")) {
            if (adapter.filteredTracks.size() == 0) {
                Toast toast = Toast.makeText(this, "該当するデータはありません", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, menuBar.getHeight());
                toast.show();
            }
        }
        return false;
    }

    /**
     * Hides the soft keyboard and the history dropdown, and resets textEdited so the next focus
     * shows the history again.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With nothing focused, a new unattached View is used so the call still has a view to read
        // a window token from.
        if (view == null)
            view = new View(this);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        searchEditText.clearFocus();
        searchHelper.setDropDownVisible(false);
        textEdited = false;
    }

    /**
     * Flips the direction, redraws the list and the arrow, and saves the new direction right away.
     */
    void toggleSortOrder() {
        adapter.sortDescending = !adapter.sortDescending;
        refreshList();
        updateMenuTitles();
        adapter.saveSortPreferences();
    }

    /**
     * Offers eleven sort keys. Each choice sets adapter.sortType, refreshes the list and retitles
     * the menu. Unlike toggleSortOrder, it does not call saveSortPreferences itself.
     */
    void showSortMenu() {
        ChoiceDialog dlg = new ChoiceDialog(this, "並べ替え");
        ValueProvider<Boolean> time = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_TIME;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> updateTime = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_UPDATED_TIME;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> name = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_NAME;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> memo = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_MEMO;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> color = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_COLOR;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> size = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_SIZE;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> distance = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_DISTANCE;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> duration = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_DURATION;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> avgspeed = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_RATE;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> dist2current = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_CURRENT_POSITION;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        ValueProvider<Boolean> dist2center = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                adapter.sortType = adapter.SORT_BY_MAP_CENTER;
                refreshList();
                updateMenuTitles();
                return true;
            }
        };
        // The display order is set by these addItem calls, not by the order the providers are
        // declared above. The updated-time option comes last.
        dlg.addItem("時刻", time);
        dlg.addItem("名前", name);
        dlg.addItem("備考", memo);
        dlg.addItem("線色", color);
        dlg.addItem("サイズ", size);
        dlg.addItem("距離", distance);
        dlg.addItem("タイム", duration);
        dlg.addItem("レート", avgspeed);
        dlg.addItem("現在位置からの距離", dist2current);
        dlg.addItem("中心からの距離", dist2center);
        dlg.addItem("更新日時", updateTime);
        dlg.showLocked(this);
    }

    /**
     * Unlike switchFolder, this does not clear the search. handleFolderResult clears it before
     * calling.
     */
    void changeFolder(int selectedFolder) {
        adapter.parentType = selectedFolder;
        adapter.clearSelection();
        refreshList();
        folderView.clearItems();
        folderView.populate(selectedFolder, 0);
        adapter.saveSortPreferences();
    }

    /**
     * Used for taps on the folder strip and for the fallback folder. It clears the selection and
     * the search before rebuilding.
     */
    void switchFolder(int parentId) {
        adapter.parentType = parentId;
        adapter.clearSelection();
        clearSearch();
        refreshList();
        folderView.clearItems();
        folderView.populate(adapter.parentType, 0);
        folderView.invalidate();
        adapter.saveSortPreferences();
    }

    /**
     * Rebuilds and sorts the adapter, then repopulates and redraws the folder strip for the
     * current parentType.
     */
    void refreshList() {
        adapter.rebuildAndSort();
        // For the current-position, map-centre and updated-time sorts, the activity does not
        // notify the list here. Every other sort type triggers notifyDataSetChanged immediately.
        if (adapter.sortType != adapter.SORT_BY_CURRENT_POSITION
         && adapter.sortType != adapter.SORT_BY_MAP_CENTER
         && adapter.sortType != adapter.SORT_BY_UPDATED_TIME)
            adapter.notifyDataSetChanged();
        // The folder strip is rebuilt on every refresh, so it tracks parentType even when the
        // caller has already populated it.
        folderView.clearItems();
        folderView.populate(adapter.parentType, 0);
        folderView.invalidate();
    }
}
