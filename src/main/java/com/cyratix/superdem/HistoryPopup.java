package com.cyratix.superdem;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dropdown that remembers recent entries of an input field.
 */
public class HistoryPopup extends PopupWindow {

    private Context context;
    private List<String> history;
    private ListView historyList;
    private ArrayAdapter<String> adapter;
    private View anchorView;
    private EditText inputField;

    private SharedPreferences sharedPreferences;
    private int maxHistory = 5; // Maximum history size

    private FileListener listener = null;

    /** Creates a popup backed by one preference file for persistent history. */
    public HistoryPopup(Context context, View anchorView, EditText inputField, String historyKey) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;
        this.inputField = inputField;
        history = new ArrayList<>();
        // historyKey picks the preference file, and the entry inside is always "history_key".
        // Popups share history only when they share historyKey.
        sharedPreferences = context.getSharedPreferences(historyKey, Context.MODE_PRIVATE);

        // This must run before setUpView, because the adapter binds to the list object that
        // loadHistory may replace.
        loadHistory();
        setUpView();

    }


    private void hideIfShowing() {
        if (this.isShowing()) {
            this.dismiss();
        }
    }

    private void setUpView() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.dropdownhistoryselector_layout, null);
        historyList = popupView.findViewById(R.id.searchHistoryListView);

        // Setup the ListView adapter
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, history);
        historyList.setAdapter(adapter);

        // Handle item click to set the selected item in input field
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = history.get(position);
                inputField.setText(selectedItem);
                // setListener must be called before any item can be clicked.
                listener.onFileResult(selectedItem,true);

            }
        });

        setContentView(popupView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(false); // Do not react to touches outside the popup
    }

    private void loadHistory() {
        String savedHistory = sharedPreferences.getString("history_key", ""); // Retrieve saved history
        if (savedHistory != null && !savedHistory.isEmpty()) {
            // Entries are stored comma-joined, which is why addHistory strips commas. Only the
            // first maxHistory entries are kept, with the newest first.
            history = new ArrayList<>(Arrays.asList(savedHistory.split(",")));
            while (history.size() > maxHistory) {
                history.remove(history.size() - 1);
            }
        }
    }

    // Show the dropdown if history is available
    private void showDropDown() {
        // Does nothing when there is no history or the popup is already open.
        if (!this.isShowing() && history.size() > 0) {
            this.showAsDropDown(anchorView,0,0);

        }
    }

    // Method to add a new item to history
    public void addHistory(String newItem) {
        if (newItem.isEmpty()) return; // Ignore empty items

        // Remove commas from the string
        newItem = newItem.replaceAll(",", "");
        // A duplicate is ignored, not moved to the front. The check runs after commas are
        // stripped.
        if (history.contains(newItem))
            return;

        boolean changed = false;
        // The newest entry sits at index 0, so at capacity the last entry is the oldest.
        if (history.size() >= maxHistory) {
            history.remove(history.size() - 1); // Remove oldest item
        } else {
            changed = true;
        }
        history.add(0,newItem); // Add new item to history
        saveHistory(); // Save the updated history

        if (changed)
            setUpView();
        else {
            adapter.notifyDataSetChanged(); // Update the ListView adapter
        }
    }

    public void saveHistory() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String joinedHistory = String.join(",", history);
        editor.putString("history_key", joinedHistory); // Save history as a string
        // apply() writes asynchronously. The in-memory list is already current.
        editor.apply();
    }

    void setListener(FileListener nl) {
        listener = nl;
    }

    public void setDropDownVisible(boolean visible) {
        if (visible) {
            showDropDown();
        } else {
            hideIfShowing();
        }
    }
}
