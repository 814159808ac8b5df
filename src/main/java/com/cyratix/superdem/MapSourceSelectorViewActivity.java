/*
 * Shows the map sources held in app.mapControl.mapInfoStore.menuGroups as a list and returns the
 * picked entry's id, together with the source type the caller passed in, as the activity result.
 * Pressing Enter in the search box runs findNextMatch on a background HandlerThread, then posts
 * back to the main thread to refresh the list, hide the keyboard and scroll to the match.
 * searchGroup and searchEntry form a cursor that is shared across searches, so each Enter press
 * finds the next match. Any edit to the text, or the clear button, resets that cursor.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class MapSourceSelectorViewActivity extends AppCompatActivity implements TextWatcher {
    private EditText searchEdit;
    private ListView mapSourceList;
    private Button clearButton;
    private MapSourceAdapter adapter;
    private SuperDemApplication app;
    private MenuBar menuBar;
    private int sourceType;
    /**
     * Cursor of the last match. An entry of -1 means the next search starts at entry 0 of group 0.
     */
    private int searchGroup, searchEntry;
    private Handler mainHandler;
    private HandlerThread sourceThread;
    private Handler backgroundHandler;

    public MapSourceSelectorViewActivity() {
        searchEdit=null;
        mapSourceList=null;
        clearButton=null;
        adapter=null;
        app=null;
        menuBar=null;
        sourceType=0;
        searchGroup=0;
        searchEntry=-1;
        mainHandler=null;
    }

    /**
     * When nothing has focus, a new View is made so there is still a view to take a window token
     * from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only sets the result. The caller must still finish the activity.
     */
    void returnResult(String selected_id) {
        Intent intent=new Intent();
        intent.putExtra("id", selected_id);
        intent.putExtra("source", sourceType);
        setResult(RESULT_OK, intent);
    }
    void closeActivity() {
        finish();
    }


    /**
     * Runs on the background thread. It first steps one past the last match, moving to the next
     * group and wrapping to group 0 after the last group. It then scans forward for an entry whose
     * second value contains the word, and returns that entry's first value. For example, with
     * groups of sizes 2 and 3 and a last match at (0,1), the entry index becomes 2, which is not
     * less than 2, so the scan starts at (1,0). The scan stops at the end of the list and returns
     * "" there.
     */
    String findNextMatch(String word) {
        app=(SuperDemApplication)getApplication();
        SettingsStore settings=app.settings;
        clearHighlight();
        searchEntry++;
        if (searchEntry>=app.mapControl.mapInfoStore.menuGroups.get(searchGroup).entries.size()) {
            searchGroup++;
            searchEntry=0;
            if (searchGroup>=app.mapControl.mapInfoStore.menuGroups.size()) {
                searchGroup=0;
            }
        }
        for (int g=searchGroup; g<app.mapControl.mapInfoStore.menuGroups.size(); g++) {
            for (int e=searchEntry; e<app.mapControl.mapInfoStore.menuGroups.get(g).entries.size(); e++) {
                if (app.mapControl.mapInfoStore.menuGroups.get(g).entries.get(e).second.contains(word)) {
                    searchGroup=g;
                    searchEntry=e;
                    return app.mapControl.mapInfoStore.menuGroups.get(g).entries.get(e).first;
                }
            }
            // Makes each later group scan from its first entry.
            searchEntry=0;
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the nested Runnable pass this activity to hideKeyboard.
        MapSourceSelectorViewActivity self=this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapsourceselector);

        // Created on the main thread, so it posts work back to the UI thread.
        mainHandler=new Handler();

        app=(SuperDemApplication)getApplication();

        // Runs searches off the UI thread. onDestroy stops it.
        sourceThread=new HandlerThread("sourceThread");
        sourceThread.start();
        backgroundHandler=new Handler(sourceThread.getLooper());

        menuBar=(MenuBar)findViewById(R.id.menubar);
        menuBar.setTitle("選択できる地図");
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int groupIndex, int entryIndex) {
                // Menu entry 0 closes the activity without calling returnResult.
                if (entryIndex==0) {
                    closeActivity();
                }
            }
        });

        mapSourceList=(ListView)findViewById(R.id.mapsourceselectorList);
        mapSourceList.setFastScrollEnabled(true);
        mapSourceList.setFastScrollAlwaysVisible(true);

        adapter=new MapSourceAdapter(this);
        mapSourceList.setAdapter(adapter);
        mapSourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FileNames.IntPair pos=adapter.resolvePosition(position);
                // selectSource ignores any pair outside the group and entry bounds.
                selectSource(pos.first, pos.second);
            }
        });

        searchEdit=(EditText)findViewById(R.id.mapsourceselectorEdit);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Acting only on key-down keeps one press from being handled twice.
                if (keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
                    if (i==KeyEvent.KEYCODE_ENTER) {
                        ProgressBar bar=findViewById(R.id.mapsourceselectorProgressbar);
                        bar.setVisibility(View.VISIBLE);
                        backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The word is read when the task runs, not when Enter was pressed.
                                String matchId=findNextMatch(searchEdit.getText().toString());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshList();
                                        bar.setVisibility(View.INVISIBLE);
                                        hideKeyboard(self);
                                        if (!matchId.equals("")) {
                                            scrollToSource(matchId);
                                        }
                                    }
                                });
                            }
                        });
                        // Consumes Enter so the EditText does not handle it as well.
                        return true;
                    } else {
                        String word=searchEdit.getText().toString();
                        // Other keys redraw the list once the box is empty.
                        if (word.equals("")) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(this);

        clearButton=(Button)findViewById(R.id.mapsourceselectorClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the text also triggers onTextChanged, which resets the same cursor.
                searchEdit.setText("");
                searchGroup=0;
                searchEntry=-1;
            }
        });

        Intent intent=getIntent();
        String selectedId=intent.getStringExtra("selected");
        sourceType=intent.getIntExtra("source", 0);
        // An empty id means no entry starts out highlighted.
        if (!selectedId.equals("")) {
            scrollToSource(selectedId);
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit restarts the next search from the first entry.
        searchGroup=0; searchEntry=-1;
    }


    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Posted to the main looper because findNextMatch calls this from the background thread. A
     * position of -1 means no row is highlighted.
     */
    void clearHighlight() {
        Handler handler=new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.selectedPosition=-1;
                adapter.notifyDataSetChanged();
            }
        });
    }

    void selectSource(int groupIndex, int entryIndex) {
        hideKeyboard(this);
        // Both indices are bounds-checked before use, so an invalid pair does nothing.
        if (groupIndex>=0 && groupIndex<app.mapControl.mapInfoStore.menuGroups.size() &&
                entryIndex>=0 && entryIndex<app.mapControl.mapInfoStore.menuGroups.get(groupIndex).entries.size()) {
            returnResult(app.mapControl.mapInfoStore.menuGroups.get(groupIndex).entries.get(entryIndex).first);
            closeActivity();
        }
    }

    /**
     * Each group takes one row before its entries. With groups of 2 and 3 entries, the second
     * entry of group 1 is at position 5: position is 1 after group 0's header, 3 after its two
     * entries, 4 after group 1's header and 5 after its first entry. If the id is not found,
     * neither the selection nor the highlight changes.
     */
    void scrollToSource(String id) {
        int position=0;
        for (int g=0; g<app.mapControl.mapInfoStore.menuGroups.size(); g++) {
            // 各グループ 1 個を数える
            position++;

            for (int e=0; e<app.mapControl.mapInfoStore.menuGroups.get(g).entries.size(); e++) {
                if (app.mapControl.mapInfoStore.menuGroups.get(g).entries.get(e).first.equals(id)) {
                    mapSourceList.setSelection(position);
                    adapter.selectedPosition=position;
                    return;
                }
                position++;
            }
        }
    }

    /**
     * Redraws the rows so that the adapter's current selectedPosition is shown.
     */
    void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets searches that are already queued finish before the looper stops.
        sourceThread.quitSafely();
    }
}
