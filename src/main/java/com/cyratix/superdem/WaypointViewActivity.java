/*
 * Shows the waypoints of one folder in a ListView with a search header, a folder strip and top and
 * bottom menu bars, and hands user choices back to the caller as activity results. Menu actions
 * are ValueProvider objects put into ChoiceDialog menus; most walk app.trackStore.waypoints, keep
 * those for which isWaypointVisible(index, adapter.parentId) holds, change them and call
 * refreshList. Folder picking and moving go to GPSFolderViewActivity through folderResultLauncher
 * and come back in handleFolderResult. Exit paths call setResult with extras such as changewpt,
 * changepos, startnavi or startpanorama before finish, and most touch handlers wait for
 * adapter.sortReady.
 */
package com.cyratix.superdem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the WaypointEditListener for property dialogs, receiving saved waypoints, newly added
 * photos and photo permission requests from them.
 */
public class WaypointViewActivity extends AppCompatActivity implements WaypointEditListener {
    private ListView listView = null;
    private WaypointViewAdapter adapter = null;
    private SettingsStore settings = SettingsStore.getInstance();
    private GeoConverter viewState = new GeoConverter();
    /**
     * Assigned in onCreate from getApplication(); every handler that reaches trackStore, settings,
     * mapControl or userActivity goes through it.
     */
    SuperDemApplication app = null;
    /**
     * Reassigned by updateMenuBar from the layout; searchWaypoints uses its height to place the
     * empty-result toast just below the bar.
     */
    public MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;
    private Handler handler = null;
    private GPSFolderSmallView folderView = null;
    private EditText searchEdit = null;
    private Button clearButton = null;
    /**
     * History dropdown attached to searchEdit; queries are added on Enter, and a picked entry runs
     * searchWaypoints through its FileListener.
     */
    private HistoryPopup searchController = null;
    /**
     * Set by any text change and cleared after each search, clear or hideKeyboard; the focus
     * listener reopens the history dropdown only while it is false.
     */
    private boolean searchEdited = false;
    /**
     * State of the bottom bar's first button. 0 means the next tap checks every listed waypoint, 1
     * means it unchecks them, and 2 means exactly two are checked and the tap fills the range
     * between them. updateSelectLabel enters and leaves 2, toggleSelectAll flips 0 and 1, and the
     * value survives recreation under the key toggleSelect.
     */
    private int selectMode = 0;
    /**
     * Read from the launch intent on first creation and from saved state after recreation, and
     * written back in onSaveInstanceState.
     */
    boolean returnToWaypointView = false;
    /**
     * Turned on by onWaypointSaved when both showLatLon and autoScale are set; once on, the
     * results built by finishWithResult, returnIndex and returnChangedPosition carry
     * pointalarmenable.
     */
    private boolean pointAlarmEnabled = false;
    /**
     * A one-element array so anonymous classes can change it, and so property dialogs that receive
     * it as photoPermissions see later grants. onCreate overwrites the initial true from the
     * intent extra. After recreation it is restored from saved state.
     */
    private final boolean[] externalWriteAllowed = {true};
    private ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started, as the Activity Result API requires. Every folder picker launch in this
     * class goes through it, and each result lands in onFolderResult.
     */
    private final ActivityResultLauncher<Intent> folderResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onFolderResult);
    /**
     * Most recent WaypointPropertyDialog opened here, from the property menu or after a copy; the
     * photo viewer's step and info callbacks reach it while it is non-null.
     */
    private WaypointPropertyDialog photoDialog = null;
    /**
     * Viewer found in onCreate and also handed to app.mapControl; onDestroy takes it back from
     * mapControl only if mapControl still holds this instance.
     */
    private PhotoPlayView photoPlayView = null;

    /**
     * Feeds the folder picker's result into handleFolderResult with the fixed request code 5, the
     * only code that method acts on.
     */
    private void onFolderResult(ActivityResult result) {
        handleFolderResult(result.getResultCode(), 5, result);
    }

    /**
     * Applies a folder picker result. With RESULT_OK and non-null data it clears the search, then
     * looks at the extras in a fixed priority: selectedfolder, then foldermovefolder, then
     * completedmoveitem. Only when all three read as -1 does it look at markchanged and check that
     * the current folder still exists. The first extra that is not -1 decides the action; for
     * example selectedfolder = -1 with foldermovefolder = 7 reopens the picker to move folder 7.
     */
    private void handleFolderResult(int resultCode, int requestCode, ActivityResult result) {
        if (resultCode == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            if (requestCode == 5) {
                // Cleared before any branch so none of the branches below rebuilds the list
                // against an old filter.
                clearSearch();
                int viewFolderIndex = data.getIntExtra("selectedfolder", -1);
                if (viewFolderIndex != -1) {
                    selectFolder(viewFolderIndex);
                } else {
                    viewFolderIndex = data.getIntExtra("foldermovefolder", -1);
                    if (viewFolderIndex != -1) {
                        // Another picker round trip, now in folder-move mode; its result comes
                        // back through this same method.
                        openMoveFolder(viewFolderIndex);
                    } else {
                        viewFolderIndex = data.getIntExtra("completedmoveitem", -1);
                        if (viewFolderIndex != -1) {
                            // After the picker reports a moved item, the current folder is
                            // reloaded through switchFolder, which also clears checks and search.
                            switchFolder(adapter.parentId);
                        } else {
                            boolean markChanged = data.getBooleanExtra("markchanged", false);
                            // The flag is only copied when true, so a result without changes does
                            // not clear an earlier dirty state; finishWithResult later turns dirty
                            // into the changewpt extra.
                            if (markChanged) {
                                adapter.dirty = markChanged;
                                adapter.notifyDataSetChanged();
                            }
                            // If the current folder id is no longer a key of categoryTable, folder
                            // 1 is made current and reloaded; otherwise the current list is only
                            // rebuilt.
                            if (!app.trackStore.categoryTable.items.containsKey(adapter.parentId)) {
                                adapter.parentId = 1;
                                switchFolder(1);
                            } else {
                                refreshList();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Launches the folder picker with the same extras as the plain picker launch, plus movefolder
     * set to folderId; the answer returns through folderResultLauncher into handleFolderResult.
     */
    void openMoveFolder(int folderId) {
        Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
        intent.putExtra("id", 1);
        intent.putExtra("idall", 21);
        intent.putExtra("initfolder", adapter.parentId);
        intent.putExtra("type", 2);
        intent.putExtra("movefolder", folderId);
        intent.putExtra("enableshow", true);
        folderResultLauncher.launch(intent);
    }


    /**
     * Fills adapter.filteredItems with the current folder's waypoints whose name, memo or reading
     * contains the query, ignoring case, and rebuilds the list. An empty query only clears the
     * filter. toastOnEmpty marks a user-started search: it also unchecks everything, resets
     * selectMode to 0 with its label, and shows a toast when nothing matched. The return value is
     * false on every path.
     */
    boolean searchWaypoints(String queryString, boolean toastOnEmpty) {
        if (queryString.equals("")) {
            adapter.filteredItems.clear();
            refreshList();
            hideKeyboard();
            return false;
        }
        // Cleared first so results never mix with the previous query.
        adapter.filteredItems.clear();
        // Lower-cased once here and compared with lower-cased fields below; for example the query
        // "Peak" matches a name "Mt peak" or a memo "PEAK trail".
        String lowerQuery = queryString.toLowerCase();
        for (int index = 0; index < app.trackStore.waypoints.size(); index++) {
            // Waypoints outside the current folder's visible set are never matched, whatever their
            // text.
            if (!app.trackStore.isWaypointVisible(index, adapter.parentId)) {
                continue;
            }
            // The else-if chain adds each index at most once even when name, memo and reading all
            // match; the IntWrapper wraps the waypoint's index in app.trackStore.waypoints.
            if (app.trackStore.waypoints.get(index).name.toLowerCase().contains(lowerQuery)) {
                adapter.filteredItems.add(new IntWrapper(index));
            } else if (app.trackStore.waypoints.get(index).memo.toLowerCase().contains(lowerQuery)) {
                adapter.filteredItems.add(new IntWrapper(index));
            } else if (app.trackStore.waypoints.get(index).reading.toLowerCase().contains(lowerQuery)) {
                adapter.filteredItems.add(new IntWrapper(index));
            }
        }
        // A user-started search also drops every check and puts the select-all button back to mode
        // 0, so the bottom bar starts fresh for the new result set.
        if (toastOnEmpty) {
            adapter.clearChecks();
            selectMode = 0;
            TextView selectAllLabel = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
            selectAllLabel.setText("全選択");
        }
        refreshList();
        hideKeyboard();
        // The toast is offset by the menu bar's height so it appears just under the bar at the top
        // of the screen.
        if (toastOnEmpty && !queryString.equals("") && 0 == adapter.filteredItems.size()) {
            Toast emptyToast = Toast.makeText(this, "該当するデータはありません", Toast.LENGTH_SHORT);
            emptyToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, menuBar.getHeight());
            emptyToast.show();
        }
        return false;
    }

    /**
     * Hides the soft keyboard, drops focus from the search box, closes the history dropdown and
     * resets searchEdited so the next focus can reopen the dropdown.
     */
    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (currentFocus == null) {
            // A new, unattached View stands in when nothing has focus, so getWindowToken is still
            // called on a real object instead of throwing a NullPointerException.
            currentFocus = new View(this);
        }
        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        searchEdit.clearFocus();
        searchController.setDropDownVisible(false);
        searchEdited = false;
    }

    /**
     * Handles the bottom bar's first button according to selectMode. In mode 2 it fills the range
     * between the two checked rows and moves to mode 1. In modes 0 and 1 it sets selected on every
     * waypoint in adapter.items, true in mode 0 and false in mode 1, then flips the mode with 1 -
     * selectMode, so 0 becomes 1 and 1 becomes 0. The label is set to the action of the next tap.
     */
    void toggleSelectAll() {
        TextView selectAllButton = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        selectAllButton.setVisibility(View.VISIBLE);
        if (selectMode == 2) {
            adapter.selectRange();
            refreshList();
            selectMode = 1;
            selectAllButton.setText("全解除");
        } else {
            if (selectMode == 0) {
                selectAllButton.setText("全解除");
            } else {
                selectAllButton.setText("全選択");
            }
            // Walks adapter.items, whose values index app.trackStore.waypoints; waypoints not in
            // adapter.items keep their selected flag.
            for (int index = 0; index < adapter.items.size(); index++) {
                int waypointIndex = adapter.items.get(index).value;
                if (selectMode == 0) {
                    app.trackStore.waypoints.get(waypointIndex).selected = true;
                } else {
                    app.trackStore.waypoints.get(waypointIndex).selected = false;
                }
            }
            selectMode = 1 - selectMode;
            refreshList();
        }
    }

    /**
     * Opens the operations menu for checked waypoints, or an alert when none is checked. Each
     * action collects, at the moment it runs, the waypoints that are both selected and visible in
     * adapter.parentId.
     */
    void showSelectionMenu() {
        final SettingsStore settings = SettingsStore.getInstance();
        if (0 == adapter.countChecked()) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("ポイント")
                    .setMessage("１つも選択されていません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return;
        }
        // Clears the single highlighted row and the type 2 entries of historyLog before the menu
        // opens.
        clearSelection();
        app.trackStore.historyLog.clearType(2);
        ChoiceDialog choiceDialog = new ChoiceDialog(this, "選択ポイントの操作");
        final Activity activity = this;
        final ValueProvider<Boolean> runSelectRange = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // 0 == (2 - count) holds only for exactly two checked rows; with three checked, 2
                // - 3 = -1, and the alert asks the user to keep just the first and last point of
                // the range.
                if (0 == (2 - adapter.countChecked())) {
                    adapter.selectRange();
                    refreshList();
                    updateSelectLabel();
                    return true;
                }
                new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                        .setTitle("２点間を選択")
                        .setMessage("範囲の最初と最後の２点のみを選択してから、やり直してください。")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return true;
            }
        };
        // Shows every selected waypoint of the current folder, turning on settings.showAxes and
        // saving adapter preferences for each match, then writes the waypoint table once and marks
        // the adapter dirty so leaving the screen reports changewpt.
        final ValueProvider<Boolean> runShowChecked = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                for (int index = 0; index < app.trackStore.waypoints.size(); index++) {
                    if (app.trackStore.isWaypointVisible(index, adapter.parentId) && app.trackStore.waypoints.get(index).selected) {
                        settings.showAxes = true;
                        adapter.savePreferences();
                        app.trackStore.setWaypointVisible(index, true);
                    }
                }
                app.trackStore.saveWaypointTable();
                refreshList();
                adapter.dirty = true;
                return true;
            }
        };
        // Same walk as runShowChecked but hides the matches; it also sets showAxes and saves
        // preferences per match, and marks the adapter dirty.
        final ValueProvider<Boolean> runHideChecked = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                for (int index = 0; index < app.trackStore.waypoints.size(); index++) {
                    if (app.trackStore.isWaypointVisible(index, adapter.parentId) && app.trackStore.waypoints.get(index).selected) {
                        settings.showAxes = true;
                        adapter.savePreferences();
                        app.trackStore.setWaypointVisible(index, false);
                    }
                }
                app.trackStore.saveWaypointTable();
                refreshList();
                adapter.dirty = true;
                return true;
            }
        };
        // Second-level menu of export formats for the selection; each entry builds its own
        // progress dialog, file name and share intent.
        final ValueProvider<Boolean> runExport = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                ChoiceDialog exportDialog = new ChoiceDialog(activity, "外部への出力");
                // Writes the selected waypoints to a GPX file behind a determinate progress dialog
                // without a cancel button, then offers the file through a share chooser.
                final ValueProvider<Boolean> runGpx = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        FragmentManager fm = getFragmentManager();
                        final ProgressDialog progressDialog = new ProgressDialog();
                        progressDialog.title = "GPXデータの出力中";
                        progressDialog.showCancel = false;
                        progressDialog.show(fm, "L");
                        progressDialog.setDeterminate();

                        GpxExporter gpxExporter = new GpxExporter(activity);
                        String outputName = "";
                        ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
                        int selectedCount = 0;
                        // outputName is overwritten on each match, so the file is named after the
                        // last selected waypoint in list order.
                        for (int index = 0; index < app.trackStore.waypoints.size(); index++) {
                            if (app.trackStore.isWaypointVisible(index, adapter.parentId) && app.trackStore.waypoints.get(index).selected) {
                                outputName = FileNames.sanitizeFileName(app.trackStore.waypoints.get(index).name);
                                selectedIndices.add(index);
                                ++selectedCount;
                            }
                        }
                        String outputFile = "";
                        // Several points add a count suffix: for three selected points with the
                        // last named Summit the file is Summitほか3個のポイントデータ.gpx, and for one point
                        // it is Summit.gpx. Locale.US keeps the count in ASCII digits whatever the
                        // device locale.
                        if (selectedCount > 1) {
                            outputFile = outputName + "ほか" + String.format(Locale.US, "%d", selectedCount) + "個のポイントデータ.gpx";
                        } else {
                            outputFile = outputName + ".gpx";
                        }
                        // The callback closes the progress dialog first; a null URI means nothing
                        // is shared.
                        gpxExporter.export(outputFile, "", "", selectedIndices, 2, false, true, progressDialog, new ResultCallback<Uri>() {
                            @Override
                            public void onResult(Uri result) {
                                progressDialog.finish();
                                if (result != null) {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setType("application/gpx");
                                    intent.putExtra(Intent.EXTRA_STREAM, result);
                                    Intent chooser = Intent.createChooser(intent, "外部への出力");
                                    // The chooser starts only when some installed app can handle
                                    // the send intent, so startActivity is not reached without a
                                    // target.
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(chooser);
                                    }
                                }
                            }
                        });
                        return true;
                    }
                };
                // Builds three temporary ZIP variants of the selection with photos, lets the user
                // pick one by size, keeps it as baseName.zip and shares it. The export runs only
                // when externalWriteAllowed[0] is true; otherwise the progress dialog is closed
                // and a permission alert is shown.
                final ValueProvider<Boolean> runGpxZip = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        FragmentManager fm = getFragmentManager();
                        final ProgressDialog progressDialog = new ProgressDialog();
                        progressDialog.title = "GPXデータの出力中";
                        progressDialog.showCancel = false;
                        progressDialog.show(fm, "L");
                        progressDialog.setDeterminate();

                        GpxExporter gpxExporter = new GpxExporter(activity);
                        String outputName = "";
                        ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
                        int selectedCount = 0;
                        for (int index = 0; index < app.trackStore.waypoints.size(); index++) {
                            if (app.trackStore.isWaypointVisible(index, adapter.parentId) && app.trackStore.waypoints.get(index).selected) {
                                outputName = FileNames.sanitizeFileName(app.trackStore.waypoints.get(index).name);
                                selectedIndices.add(index);
                                ++selectedCount;
                            }
                        }
                        // Unlike the single-file exports, baseName carries no extension because
                        // .zip is added when the chosen variant is renamed.
                        if (selectedCount > 1) {
                            outputName = outputName + "ほか" + String.format(Locale.US, "%d", selectedCount) + "個のポイントデータ";
                        }
                        final String baseName = outputName;
                        // Receives the three variants: index 0 labelled original, 1 large and 2
                        // small, each label carrying its formatted file size.
                        final ResultCallback<File[]> runTempZip = new ResultCallback<File[]>() {
                            @Override
                            public void onResult(File[] result) {
                                progressDialog.finish();
                                if (result != null) {
                                    String[] sizeLabels = {"", "", ""};
                                    sizeLabels[0] = "オリジナル（" + GpxExporter.formatSize( GpxExporter.fileSize(result[0].getAbsolutePath()) ) + "）";
                                    sizeLabels[1] = "大（" + GpxExporter.formatSize( GpxExporter.fileSize(result[1].getAbsolutePath()) ) + "）";
                                    sizeLabels[2] = "小（" + GpxExporter.formatSize( GpxExporter.fileSize(result[2].getAbsolutePath()) ) + "）";
                                    final ChoiceDialog sizeDialog = new ChoiceDialog(activity, "写真のサイズを選択してください");
                                    // The size dialog cannot be dismissed without a choice, and
                                    // only a choice runs runSelectSize, which renames the kept
                                    // file and deletes the temporary ones.
                                    sizeDialog.cancelable = false;
                                    final ResultCallback<Integer> runSelectSize = new ResultCallback<Integer>() {
                                        @Override
                                        public void onResult(Integer whichSize) {
                                            File zipFile = new File(result[whichSize].getParent(), baseName + ".zip");
                                            if (zipFile.exists()) {
                                                zipFile.delete();
                                            }
                                            // The chosen file is renamed before the three
                                            // temporary paths are deleted; after a successful
                                            // rename its old path no longer exists, so the deletes
                                            // leave baseName.zip in place. An existing file with
                                            // that name is deleted first so the rename has a free
                                            // target.
                                            result[whichSize].renameTo(zipFile);
                                            result[0].delete();
                                            result[1].delete();
                                            result[2].delete();
                                            // The authority string has to match the FileProvider
                                            // declared in the app's manifest, otherwise
                                            // getUriForFile throws IllegalArgumentException.
                                            Uri outputUri = FileProvider.getUriForFile(activity, "com.cyratix.superdem.fileprovider", zipFile);
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.setType("application/zip");
                                            intent.putExtra(Intent.EXTRA_STREAM, outputUri);
                                            Intent chooser = Intent.createChooser(intent, "外部への出力");
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(chooser);
                                            }
                                        }
                                    };
                                    // Each of these three wraps runSelectSize with a fixed variant
                                    // index so it fits ChoiceDialog's ValueProvider items.
                                    final ValueProvider<Boolean> runOriginal = new ValueProvider<Boolean>() {
                                        @Override
                                        public Boolean get() {
                                            runSelectSize.onResult(0);
                                            return true;
                                        }
                                    };
                                    final ValueProvider<Boolean> runLarge = new ValueProvider<Boolean>() {
                                        @Override
                                        public Boolean get() {
                                            runSelectSize.onResult(1);
                                            return true;
                                        }
                                    };
                                    final ValueProvider<Boolean> runSmall = new ValueProvider<Boolean>() {
                                        @Override
                                        public Boolean get() {
                                            runSelectSize.onResult(2);
                                            return true;
                                        }
                                    };
                                    sizeDialog.addItem(sizeLabels[0], runOriginal);
                                    sizeDialog.addItem(sizeLabels[1], runLarge);
                                    sizeDialog.addItem(sizeLabels[2], runSmall);
                                    sizeDialog.showLocked(activity);
                                }
                            }
                        };
                        // externalWriteAllowed is set to true by checkStoragePermission and
                        // onRequestPermissionsResult, so a grant given earlier on this screen is
                        // seen here.
                        if (externalWriteAllowed[0]) {
                            gpxExporter.exportZip(baseName, "tempzip", selectedIndices, false, true, progressDialog, runTempZip);
                        } else {
                            progressDialog.finish();
                            new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                                    .setTitle("写真ストレージへのアクセス権限")
                                    .setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n[設定]アプリで、ストレージへのアクセスを許可してください")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                        return true;
                    }
                };
                // KML export of the selection: same naming rule as GPX with a .kml extension, run
                // by exportAsync with 0 as its third argument behind a progress dialog, and shared
                // when a URI comes back.
                final ValueProvider<Boolean> runKml = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        FragmentManager fm = getFragmentManager();
                        final ProgressDialog progressDialog = new ProgressDialog();
                        progressDialog.title = "KMLデータの出力中";
                        progressDialog.showCancel = false;
                        progressDialog.show(fm, "L");
                        progressDialog.setDeterminate();

                        KmlExporter kmlExporter = new KmlExporter(activity);
                        ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
                        String outputName = "";
                        int selectedCount = 0;
                        for (int index = 0; index < app.trackStore.waypoints.size(); index++) {
                            if (app.trackStore.isWaypointVisible(index, adapter.parentId) && app.trackStore.waypoints.get(index).selected) {
                                selectedIndices.add(index);
                                outputName = FileNames.sanitizeFileName(app.trackStore.waypoints.get(index).name);
                                ++selectedCount;
                            }
                        }
                        String outputFile = "";
                        if (selectedCount > 1) {
                            outputFile = outputName + "ほか" + String.format(Locale.US, "%d", selectedCount) + "個のポイントデータ.kml";
                        } else {
                            outputFile = outputName + ".kml";
                        }

                        kmlExporter.exportAsync( outputFile, selectedIndices, 0, progressDialog, new ResultCallback<Uri>() {
                            @Override
                            public void onResult(Uri result) {
                                progressDialog.finish();
                                if (result != null) {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setType("application/kml");
                                    intent.putExtra(Intent.EXTRA_STREAM, result);
                                    Intent chooser = Intent.createChooser(intent, "外部への出力");
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(chooser);
                                    }
                                }
                            }
                        });
                        return true;
                    }
                };
                // GeoJSON export runs synchronously without a progress dialog. The loop here only
                // derives the file name and builds no index list; exportToFile receives -1, 2 and
                // the current folder id, and a successful result's value is the written file's
                // path.
                final ValueProvider<Boolean> runGeoJson = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        String outputName = "";
                        int selectedCount = 0;
                        for (int index = 0; index < app.trackStore.waypoints.size(); index++) {
                            if (app.trackStore.isWaypointVisible(index, adapter.parentId) && app.trackStore.waypoints.get(index).selected) {
                                outputName = FileNames.sanitizeFileName(app.trackStore.waypoints.get(index).name);
                                ++selectedCount;
                            }
                        }
                        String outputFile = "";
                        if (selectedCount > 1) {
                            outputFile = outputName + "ほか" + String.format(Locale.US, "%d", selectedCount) + "個のポイントデータ.geojson";
                        } else {
                            outputFile = outputName + ".geojson";
                        }
                        FileNames.StringResult exportResult = app.trackStore.exportToFile(outputFile, -1, 2, adapter.parentId, false);
                        if (exportResult.success) {
                            Uri outputUri = FileProvider.getUriForFile(activity, "com.cyratix.superdem.fileprovider", new File(exportResult.value));
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("application/geo+json");
                            intent.putExtra(Intent.EXTRA_STREAM, outputUri);
                            Intent chooser = Intent.createChooser(intent, "外部への出力");
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(chooser);
                            }
                        }
                        return true;
                    }
                };
                exportDialog.addItem("GPX形式 #推奨", runGpx);
                exportDialog.addItem("KML形式", runKml);
                exportDialog.addItem("GeoJSON形式", runGeoJson);
                // The photo ZIP option is added only on API 29 (Android 10) or later and only when
                // visibleCategoryHasAttachments reports attachments in the current folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (app.trackStore.visibleCategoryHasAttachments(adapter.parentId)) {
                        exportDialog.addItem("GPX+ZIP形式（写真含む）", runGpxZip);
                    }
                }
                exportDialog.showLocked(activity);
                return true;
            }
        };
        // Opens the folder picker with moveitems holding the indices of the selected waypoints of
        // the current folder; the picker's answer, such as completedmoveitem, is handled in
        // handleFolderResult.
        final ValueProvider<Boolean> runMove = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
                for (int index = 0; index < app.trackStore.waypoints.size(); index++) {
                    if (app.trackStore.isWaypointVisible(index, adapter.parentId) && app.trackStore.waypoints.get(index).selected) {
                        selectedIndices.add(index);
                    }
                }
                Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
                intent.putExtra("id", 1);
                intent.putExtra("idall", 21);
                intent.putExtra("initfolder", adapter.parentId);
                intent.putExtra("type", 2);
                intent.putExtra("moveitems", selectedIndices);
                intent.putExtra("enableshow", true);
                folderResultLauncher.launch(intent);
                return true;
            }
        };
        // Delegates confirmation and deletion to the adapter, and marks the adapter dirty right
        // away so leaving the screen reports changewpt.
        final ValueProvider<Boolean> runDeleteItems = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.confirmDeleteChecked();
                adapter.dirty = true;
                return true;
            }
        };
        // Opens one property dialog for all selected waypoints of the current folder, listing
        // their indices in replaceIndexes; renderMode goes into extraCount, and completionType is
        // 2 as for single-point dialogs.
        final ValueProvider<Boolean> runMultiProp = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                FragmentManager fm = getFragmentManager();
                WaypointMultiPropDialog multiPropDialog = new WaypointMultiPropDialog();
                multiPropDialog.extraCount = app.settings.renderMode;
                multiPropDialog.completionType = 2;
                for (int index = 0; index < app.trackStore.waypoints.size(); index++) {
                    if (app.trackStore.isWaypointVisible(index, adapter.parentId) && app.trackStore.waypoints.get(index).selected) {
                        multiPropDialog.replaceIndexes.add(index);
                    }
                }
                multiPropDialog.show(fm, "G");
                return true;
            }
        };
        choiceDialog.addItem("２点間を選択", runSelectRange);
        choiceDialog.addItem("表示に設定", runShowChecked);
        choiceDialog.addItem("消すに設定", runHideChecked);
        choiceDialog.addItem("外部への出力", runExport);
        choiceDialog.addItem("フォルダへ移動", runMove);
        choiceDialog.addItem("削除", runDeleteItems);
        choiceDialog.addItem("複数プロパティ", runMultiProp);
        choiceDialog.showLocked(this);
    }

    /**
     * メディアアクセス権限を要求する
     */
    @Override
    public void onRequestPhotoPermission() {
        // ユーザ権限がない場合許可のダイアログを表示
        if (!checkStoragePermission()) {
            // checkStoragePermission returns false only when the system asks for a rationale, so
            // this alert appears in that case; on its other paths the permission is already
            // granted or has just been requested.
            new AlertDialog.Builder(WaypointViewActivity.this, R.style.StandardAlertDialog)
                    .setTitle("写真ストレージへのアクセス権限")
                    .setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n[設定]アプリで、ストレージへのアクセスを許可してください")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // OKボタンをクリックした時の処理
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }


    /**
     * Opens the operations menu for one waypoint, where index is its position in
     * app.trackStore.waypoints. Nothing happens until adapter.sortReady is true. Before the menu
     * the keyboard is hidden, the row highlight dropped and the type 2 history entries cleared;
     * each action below captures index when it is created.
     */
    void showPointMenu(final int index) {
        if (!adapter.sortReady) {
            return;
        }
        hideKeyboard();
        clearSelection();
        app.trackStore.historyLog.clearType(2);
        ChoiceDialog choiceDialog = new ChoiceDialog(WaypointViewActivity.this, "ポイントの操作");
        // Makes the point visible, saves and redraws the map, then returns changepos with its
        // latitude and longitude and closes this screen.
        ValueProvider<Boolean> runShow = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                app.settings.showAxes = true;
                adapter.savePreferences();
                app.trackStore.setWaypointVisible(index, true);
                app.trackStore.saveWaypointTable();
                app.mapControl.updateIconPlacement();
                app.mapControl.redraw();
                // returnChangedPosition only sets the result; finish on the next line delivers it.
                returnChangedPosition(app.trackStore.waypoints.get(index).latitude, app.trackStore.waypoints.get(index).longitude);
                finish();
                return true;
            }
        };
        // Hides the point on the map but keeps this screen open, only refreshing the rows.
        ValueProvider<Boolean> runHide = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                app.trackStore.setWaypointVisible(index, false);
                app.trackStore.saveWaypointTable();
                app.mapControl.updateIconPlacement();
                app.mapControl.redraw();
                adapter.notifyDataSetChanged();
                return true;
            }
        };
        final Activity activity = this;
        // Locks the point as a target. A hidden point is made visible first with the same steps as
        // runShow, minus the return. When addTargetAndRefresh refuses, an alert states a limit of
        // 10 locks and asks to release one first.
        ValueProvider<Boolean> runLock = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // index was captured when the menu was built, so it is checked against the current
                // waypoint count before use.
                if (index >= 0 && index < app.trackStore.waypoints.size()) {
                    if (!app.trackStore.waypoints.get(index).visible) {
                        app.settings.showAxes = true;
                        adapter.savePreferences();
                        app.trackStore.setWaypointVisible(index, true);
                        app.trackStore.saveWaypointTable();
                        app.mapControl.updateIconPlacement();
                        app.mapControl.redraw();
                        adapter.notifyDataSetChanged();
                    }
                    if (!app.mapControl.addTargetAndRefresh(-1, index)) {
                        String message = "目標ロックは" + String.format(Locale.US, "%d", 10) + "個までです" + "\n不要なロックを外してから行ってください";
                        new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                                .setTitle("目標ロック")
                                .setMessage(message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
                return true;
            }
        };
        // Releases the lock with the same bounds check as runLock.
        ValueProvider<Boolean> runUnlock = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                if (index >= 0 && index < app.trackStore.waypoints.size()) {
                    app.mapControl.removeTargetAndRefresh(-1, index);
                }
                return true;
            }
        };
        // Navigation goes through NaviStopGuard, which waits for runWhenIdle and may ask for
        // confirmation before returnNavi finishes this screen.
        ValueProvider<Boolean> runNavi = new NaviStopGuard(this, this, index);
        // Opens the property editor on a copy of the waypoint from copyWaypointData, with
        // replaceIndex set to index and completionType 2; the dialog is kept in photoDialog so the
        // photo viewer callbacks can reach it.
        ValueProvider<Boolean> runChangeProperty = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                FragmentManager fm = getFragmentManager();
                photoDialog = new WaypointPropertyDialog();
                photoDialog.positionType = app.settings.renderMode;
                photoDialog.prop = app.trackStore.copyWaypointData(app.trackStore.waypoints.get(index));
                photoDialog.completionType = 2;
                photoDialog.replaceIndex = index;
                photoDialog.photoPermissions = externalWriteAllowed;
                photoDialog.show(fm, "G");
                return true;
            }
        };
        // Starts the panorama view for the point once userActivity.runWhenIdle lets runPanorama
        // run; returnPanorama puts name, lat, lon and alt into the result and finishes.
        ValueProvider<Boolean> showPanorama = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                final ValueProvider<Boolean> runPanorama = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        returnPanorama(app.trackStore.waypoints.get(index).name, app.trackStore.waypoints.get(index).latitude, app.trackStore.waypoints.get(index).longitude, app.trackStore.waypoints.get(index).altitude);
                        return true;
                    }
                };
                app.userActivity.runWhenIdle(activity, false, runPanorama);
                return true;
            }
        };
        // Per-point export menu. Unlike the selection exports, GPX and KML are built as strings
        // and shared at once without a progress dialog; GeoJSON goes through exportToFile, and ZIP
        // through the same three-variant flow as for a selection.
        ValueProvider<Boolean> runExportPoint = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                ChoiceDialog exportDialog = new ChoiceDialog(activity, "外部への出力");

                ValueProvider<Boolean> runGpx = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        GpxExporter gpxExporter = new GpxExporter(activity);
                        String gpxString = gpxExporter.buildGpx(app.trackStore.waypoints.get(index), false);
                        // Here sanitizeFileName gets the name with its extension, whereas the
                        // selection exports sanitize the bare name and add the extension
                        // afterwards.
                        Uri output = gpxExporter.createShareUri(FileNames.sanitizeFileName(app.trackStore.waypoints.get(index).name + ".gpx"), gpxString);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType("application/gpx");
                        intent.putExtra(Intent.EXTRA_STREAM, output);
                        Intent chooser = Intent.createChooser(intent, "外部への出力");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(chooser);
                        }
                        return true;
                    }
                };
                ValueProvider<Boolean> runGpxZip = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        FragmentManager fm = getFragmentManager();
                        final ProgressDialog progressDialog = new ProgressDialog();
                        progressDialog.title = "GPXデータの出力中";
                        progressDialog.showCancel = false;
                        progressDialog.show(fm, "L");
                        progressDialog.setDeterminate();

                        GpxExporter gpxExporter = new GpxExporter(activity);
                        ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
                        // A one-element index list lets exportZip serve a single point; baseName
                        // is the sanitized waypoint name.
                        selectedIndices.add(index);
                        String outputName = FileNames.sanitizeFileName(app.trackStore.waypoints.get(index).name);
                        final String baseName = outputName;
                        final ResultCallback<File[]> runTempZip = new ResultCallback<File[]>() {
                            @Override
                            public void onResult(File[] result) {
                                progressDialog.finish();
                                if (result != null) {
                                    String[] sizeLabels = {"", "", ""};
                                    sizeLabels[0] = "オリジナル（" + GpxExporter.formatSize( GpxExporter.fileSize(result[0].getAbsolutePath()) ) + "）";
                                    sizeLabels[1] = "大（" + GpxExporter.formatSize( GpxExporter.fileSize(result[1].getAbsolutePath()) ) + "）";
                                    sizeLabels[2] = "小（" + GpxExporter.formatSize( GpxExporter.fileSize(result[2].getAbsolutePath()) ) + "）";
                                    final ChoiceDialog sizeDialog = new ChoiceDialog(activity, "写真のサイズを選択してください");
                                    sizeDialog.cancelable = false;
                                    final ResultCallback<Integer> runSelectSize = new ResultCallback<Integer>() {
                                        @Override
                                        public void onResult(Integer whichSize) {
                                            File zipFile = new File(result[whichSize].getParent(), baseName + ".zip");
                                            if (zipFile.exists()) {
                                                zipFile.delete();
                                            }
                                            result[whichSize].renameTo(zipFile);
                                            result[0].delete();
                                            result[1].delete();
                                            result[2].delete();
                                            Uri outputUri = FileProvider.getUriForFile(activity, "com.cyratix.superdem.fileprovider", zipFile);
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.setType("application/zip");
                                            intent.putExtra(Intent.EXTRA_STREAM, outputUri);
                                            Intent chooser = Intent.createChooser(intent, "外部への出力");
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(chooser);
                                            }
                                        }
                                    };
                                    final ValueProvider<Boolean> runOriginal = new ValueProvider<Boolean>() {
                                        @Override
                                        public Boolean get() {
                                            runSelectSize.onResult(0);
                                            return true;
                                        }
                                    };
                                    final ValueProvider<Boolean> runLarge = new ValueProvider<Boolean>() {
                                        @Override
                                        public Boolean get() {
                                            runSelectSize.onResult(1);
                                            return true;
                                        }
                                    };
                                    final ValueProvider<Boolean> runSmall = new ValueProvider<Boolean>() {
                                        @Override
                                        public Boolean get() {
                                            runSelectSize.onResult(2);
                                            return true;
                                        }
                                    };
                                    sizeDialog.addItem(sizeLabels[0], runOriginal);
                                    sizeDialog.addItem(sizeLabels[1], runLarge);
                                    sizeDialog.addItem(sizeLabels[2], runSmall);
                                    sizeDialog.showLocked(activity);
                                }
                            }
                        };
                        if (externalWriteAllowed[0]) {
                            gpxExporter.exportZip(baseName, "tempzip", selectedIndices, false, true, progressDialog, runTempZip);
                        } else {
                            progressDialog.finish();
                            new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                                    .setTitle("写真ストレージへのアクセス権限")
                                    .setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n[設定]アプリで、ストレージへのアクセスを許可してください")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                        return true;
                    }
                };
                final ValueProvider<Boolean> runKml = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        KmlExporter kmlExporter = new KmlExporter(activity);
                        String kmlString = kmlExporter.wrapWaypoints(kmlExporter.waypointToPlacemark(app.trackStore.waypoints.get(index)));
                        Uri output = kmlExporter.createShareUri(FileNames.sanitizeFileName(app.trackStore.waypoints.get(index).name + ".kml"), kmlString);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType("application/kml");
                        intent.putExtra(Intent.EXTRA_STREAM, output);
                        Intent chooser = Intent.createChooser(intent, "外部への出力");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(chooser);
                        }
                        return true;
                    }
                };
                final ValueProvider<Boolean> runGeoJson = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        String output = FileNames.sanitizeFileName(app.trackStore.waypoints.get(index).name + ".geojson");
                        // Passes this point's index, 2 and folder 1 rather than adapter.parentId;
                        // a successful result's value is the path of the written file.
                        FileNames.StringResult exportResult = app.trackStore.exportToFile(output, index, 2, 1, false);
                        if (exportResult.success) {
                            Uri outputUri = FileProvider.getUriForFile(activity, "com.cyratix.superdem.fileprovider", new File(exportResult.value));
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("application/geo+json");
                            intent.putExtra(Intent.EXTRA_STREAM, outputUri);
                            Intent chooser = Intent.createChooser(intent, "外部への出力");
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(chooser);
                            }
                        }
                        return true;
                    }
                };
                exportDialog.addItem("GPX形式 #推奨", runGpx);
                exportDialog.addItem("KML形式", runKml);
                exportDialog.addItem("GeoJSON形式", runGeoJson);
                // The photo ZIP option needs API 29 or later and attachments on this particular
                // waypoint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (app.trackStore.waypointHasAttachments(index)) {
                        exportDialog.addItem("GPX+ZIP形式（写真含む）", runGpxZip);
                    }
                }
                exportDialog.showLocked(activity);
                return true;
            }
        };
        // Opens the folder picker with moveitem set to this single index; the result returns
        // through handleFolderResult.
        final ValueProvider<Boolean> runMove = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
                intent.putExtra("id", 1);
                intent.putExtra("idall", 21);
                intent.putExtra("initfolder", adapter.parentId);
                intent.putExtra("type", 2);
                intent.putExtra("moveitem", index);
                intent.putExtra("enableshow", true);
                folderResultLauncher.launch(intent);
                return true;
            }
        };
        // Deletion and its confirmation are handled by adapter.confirmDeletePoint.
        final ValueProvider<Boolean> runDelete = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.confirmDeletePoint(index);
                return true;
            }
        };
        // Returns to the caller for a position edit of this point: returnMiddlePointEdit sends
        // editmiddlepoint with returnType 5 and finishes.
        final ValueProvider<Boolean> runChangePosition = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                returnMiddlePointEdit(5, index);
                return true;
            }
        };
        // Copying asks first through CopyPointPrompt; a confirmed copy opens in
        // showPropertiesDialog.
        ValueProvider<Boolean> runCopy = new CopyPointPrompt(this, this, index);
        ValueProvider<Boolean> runShowPhoto = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                return true;
            }
        };
        choiceDialog.addItem("表示", runShow);
        choiceDialog.addItem("消す", runHide);
        choiceDialog.addItem("プロパティ", runChangeProperty);
        // Lock or unlock is chosen from hasTarget when the menu is built, so only the entry
        // matching the current state is offered.
        if (app.mapControl.hasTarget(-1, index)) {
            choiceDialog.addItem("目標ロックを解除", runUnlock);
        } else {
            choiceDialog.addItem("目標ロック", runLock);
        }
        choiceDialog.addItem("位置変更", runChangePosition);
        choiceDialog.addItem("ポイントナビ", runNavi);
        choiceDialog.addItem("パノラマ展望図", showPanorama);
        choiceDialog.addItem("外部への出力", runExportPoint);
        choiceDialog.addItem("コピー", runCopy);
        choiceDialog.addItem("フォルダへ移動", runMove);
        choiceDialog.addItem("削除", runDelete);
        choiceDialog.showLocked(this);
    }

    /**
     * Reverses the sort direction, rebuilds the list, updates the arrow label and saves the
     * adapter preferences.
     */
    void toggleDisplayMode() {
        adapter.sortAscending = !adapter.sortAscending;
        refreshList();
        updateMenuBar();
        adapter.savePreferences();
    }

    /**
     * Menu of seven sort keys. Each entry stores its SORT_BY constant in adapter.sortType,
     * rebuilds the list and refreshes the top bar label; updateMenuBar indexes adapter.sortLabels
     * with that value.
     */
    void showSortMenu() {
        ChoiceDialog sortDialog = new ChoiceDialog(this, "並べ替え");
        ValueProvider<Boolean> runSortByTime = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_TIME;
                refreshList();
                updateMenuBar();
                return true;
            }
        };
        ValueProvider<Boolean> runSortByName = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_NAME;
                refreshList();
                updateMenuBar();
                return true;
            }
        };
        ValueProvider<Boolean> runSortByMemo = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_NOTE;
                refreshList();
                updateMenuBar();
                return true;
            }
        };
        ValueProvider<Boolean> runSortByIcon = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_ICON;
                refreshList();
                updateMenuBar();
                return true;
            }
        };
        ValueProvider<Boolean> runSortByAltitude = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_ALTITUDE;
                refreshList();
                updateMenuBar();
                return true;
            }
        };
        ValueProvider<Boolean> runSortByPosition = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_CURRENT_POSITION;
                refreshList();
                updateMenuBar();
                return true;
            }
        };
        ValueProvider<Boolean> runSortByCenter = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_BY_CENTER;
                refreshList();
                updateMenuBar();
                return true;
            }
        };
        sortDialog.addItem("時刻", runSortByTime);
        sortDialog.addItem("名前", runSortByName);
        sortDialog.addItem("備考", runSortByMemo);
        sortDialog.addItem("アイコン", runSortByIcon);
        sortDialog.addItem("標高", runSortByAltitude);
        sortDialog.addItem("現在位置からの距離", runSortByPosition);
        sortDialog.addItem("中心からの距離", runSortByCenter);
        sortDialog.showLocked(this);
    }

    /**
     * Makes folderId current after a pick in the folder picker: checks are cleared, the list is
     * rebuilt, the folder strip is repopulated and preferences are saved. The search text is not
     * touched here; handleFolderResult clears it beforehand.
     */
    void selectFolder(int folderId) {
        adapter.parentId = folderId;
        adapter.clearChecks();
        refreshList();
        folderView.clearItems();
        folderView.populate(folderId, 2);
        adapter.savePreferences();
    }

    /**
     * Like selectFolder, but also clears the search itself and invalidates the folder strip; used
     * for taps in the folder strip, after moves and when the current folder is missing.
     */
    void switchFolder(int folderId) {
        adapter.parentId = folderId;
        adapter.clearChecks();
        clearSearch();
        refreshList();
        folderView.clearItems();
        folderView.populate(adapter.parentId, 2);
        folderView.invalidate();
        adapter.savePreferences();
    }

    /**
     * Ends the activity with a RESULT_OK intent asking the caller to edit the point's position;
     * returnToWaypointView true is part of that result.
     */
    void returnMiddlePointEdit(int viewType, int index) {
        Intent intent = new Intent();
        intent.putExtra("editmiddlepoint", true);
        intent.putExtra("returnType", viewType);
        intent.putExtra("index", index);
        intent.putExtra("returnToWaypointView", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Ends the activity with a RESULT_OK intent carrying startpanorama and the point's name and
     * coordinates.
     */
    void returnPanorama(String locationName, double latitude, double longitude, double altitude) {
        Intent intent = new Intent();
        intent.putExtra("startpanorama", true);
        intent.putExtra("name", locationName);
        intent.putExtra("lat", latitude);
        intent.putExtra("lon", longitude);
        intent.putExtra("alt", altitude);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Ends the activity with a RESULT_OK intent carrying startnavi and the waypoint index;
     * NaviStopPrompt calls it.
     */
    void returnNavi(int index) {
        Intent intent = new Intent();
        intent.putExtra("startnavi", true);
        intent.putExtra("index", index);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Re-runs the current search text without the toast and without touching checks or selectMode;
     * an empty box just clears the filter. Used after a waypoint is saved or copied so the list
     * includes the change.
     */
    void searchQuietly() {
        String queryString = searchEdit.getText().toString();
        searchWaypoints(queryString, false);
    }

    /**
     * Rebuilds the adapter's rows and the folder strip for adapter.parentId.
     */
    void refreshList() {
        adapter.rebuildList();
        // For the two distance sorts, current position and map center, no notifyDataSetChanged is
        // sent here.
        if (adapter.sortType != adapter.SORT_BY_CURRENT_POSITION && adapter.sortType != adapter.SORT_BY_CENTER) {
            adapter.notifyDataSetChanged();
        }
        folderView.clearItems();
        folderView.populate(adapter.parentId, 2);
        folderView.invalidate();
    }

    /**
     * Checks the photo read permission and updates externalWriteAllowed. READ_MEDIA_IMAGES is used
     * above API 32 (Android 13 and later), READ_EXTERNAL_STORAGE below. A granted permission sets
     * the flag and returns true; when the system wants a rationale it returns false without
     * asking; otherwise it requests the permission with code 101 and still returns true, and the
     * answer arrives in onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            int permissionExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
            List<String> requestPermissions = new ArrayList<String>();
            if (permissionExtStorage == PackageManager.PERMISSION_GRANTED) {
                externalWriteAllowed[0] = true;
                Log.d( "debug", "permissionExtStorage:GRANTED");
                return true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES)) {
                    return false;
                }
                requestPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[requestPermissions.size()]), 101 );
            }
        } else {
            // メディアストレージのアクセス権限を確認
            int permissionExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            List<String> requestPermissions = new ArrayList<String>();
            if (permissionExtStorage == PackageManager.PERMISSION_GRANTED) {
                // 権限がある場合
                externalWriteAllowed[0] = true;
                Log.d( "debug", "permissionExtStorage:GRANTED");
                return true;
            } else {
            // 権限がない場合
                // 権限要求が拒否された場合
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return false;
                }
                requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[requestPermissions.size()]), 101);
            }
        }
        return true;
    }

    /**
     * Scrolls to and highlights the row of waypoint index. Until adapter.sortReady the index is
     * parked in pendingScrollPosition instead; when the sort is ready but the point is not visible
     * in the current folder, nothing happens.
     */
    void selectItem(int index) {
        if (adapter.sortReady) {
            if (app.trackStore.isWaypointVisible(index, adapter.parentId)) {
                // The search box is a list header, so the header count is added to the adapter
                // position; with one header, adapter position 4 becomes list position 5.
                // selectedPosition holds the waypoint index, not the row position.
                listView.setSelection( adapter.findPosition(index) + listView.getHeaderViewsCount() );
                adapter.selectedPosition = index;
            }
        } else {
            adapter.pendingScrollPosition = index;
        }
    }

    /**
     * Refreshes the sort key and direction labels of the top bar. adapter.sortType must be a valid
     * index into sortLabels; sortArrows[0] is shown for ascending and sortArrows[1] for
     * descending.
     */
    void updateMenuBar() {
        menuBar = (MenuBar) findViewById(R.id.menubarWaypoint);
        TextView sortLabel = (TextView) menuBar.findViewById(R.id.menuBarItem1);
        sortLabel.setVisibility(View.VISIBLE);
        TextView directionLabel = (TextView) menuBar.findViewById(R.id.menuBarItem2);
        directionLabel.setVisibility(View.VISIBLE);
        sortLabel.setText(adapter.sortLabels[adapter.sortType]);
        if (adapter.sortAscending) {
            directionLabel.setText(adapter.sortArrows[0]);
        } else {
            directionLabel.setText(adapter.sortArrows[1]);
        }
    }

    /**
     * Called when a property dialog saves. For viewType 2 the search is re-run quietly so the list
     * shows the saved point. If both showLatLon and autoScale are on, pointAlarmEnabled is set and
     * later results carry pointalarmenable.
     */
    @Override
    public void onWaypointSaved(Waypoint newWaypoint, String result, int viewType) {
        SuperDemApplication application = (SuperDemApplication) getApplication();
        if (2 == viewType) {
            searchQuietly();
        }
        if (application.settings.showLatLon && application.settings.autoScale) {
            pointAlarmEnabled = true;
        }
    }

    /**
     * Older result path for request code 5. It checks the same three picker extras in the same
     * order as handleFolderResult, but does not clear the search, read markchanged or refresh when
     * the folder still exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 5) {
            int viewFolderIndex = data.getIntExtra("selectedfolder", -1);
            if (viewFolderIndex != -1) {
                selectFolder(viewFolderIndex);
            } else {
                viewFolderIndex = data.getIntExtra("foldermovefolder", -1);
                if (viewFolderIndex != -1) {
                    openMoveFolder(viewFolderIndex);
                } else {
                    viewFolderIndex = data.getIntExtra("completedmoveitem", -1);
                    if (viewFolderIndex != -1) {
                        switchFolder(adapter.parentId);
                    } else {
                        if (!app.trackStore.categoryTable.items.containsKey(adapter.parentId)) {
                            adapter.parentId = 1;
                            switchFolder(1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the screen. Saved state, when present, restores selectMode, returnToWaypointView,
     * pointAlarmEnabled and externalWriteAllowed. The bars, folder strip, list, adapter, photo
     * viewer and search header are then wired up in that order, and on first creation the intent
     * can preselect a waypoint.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            selectMode = savedInstanceState.getInt("toggleSelect");
            returnToWaypointView = savedInstanceState.getBoolean("returnToWaypointView");
            pointAlarmEnabled = savedInstanceState.getBoolean("pointAlarmWillEnable");
            externalWriteAllowed[0] = savedInstanceState.getBoolean("isAllowedExternalWrite", true);
            // Nulling intent keeps the selected and isAllowedExternalWrite extras below from
            // overriding restored state.
            intent = null;
        } else {
            returnToWaypointView = intent.getBooleanExtra("returnToWaypointView", false);
        }
        setContentView(R.layout.activity_waypoint);
        handler = new Handler();
        app = (SuperDemApplication) getApplication();
        menuBar = (MenuBar) findViewById(R.id.menubarWaypoint);
        menuBar.setTitle("ポイント一覧");
        // Top bar: item 0 leaves through finishWithResult, item 1 opens the sort menu and item 2
        // flips the sort direction; taps are ignored until sortReady.
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int groupId, int checkedId) {
                if (!adapter.sortReady) {
                    return;
                }
                hideKeyboard();
                if (checkedId == 0) {
                    finishWithResult();
                } else if (checkedId == 1) {
                    showSortMenu();
                } else if (checkedId == 2) {
                    toggleDisplayMode();
                }
            }
        });

        menuBottomBar = (MenuBottomBar) findViewById(R.id.menubottombarWaypoint);
        TextView selectAllLabel = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        selectAllLabel.setVisibility(View.VISIBLE);
        // The label is chosen from the possibly restored selectMode so it matches the state after
        // recreation.
        selectAllLabel.setText(selectMode == 1 ? "全解除" : selectMode == 2 ? "２点間" : "全選択");
        TextView selectMenuLabel = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem1);
        selectMenuLabel.setVisibility(View.VISIBLE);
        selectMenuLabel.setText("選択メニュー");
        // Bottom bar: item 0 runs toggleSelectAll and item 1 opens the selection menu; both are
        // ignored until sortReady.
        menuBottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int groupId, int checkedId) {
                if (!adapter.sortReady) {
                    return;
                }
                hideKeyboard();
                if (checkedId == 0) {
                    toggleSelectAll();
                } else if (checkedId == 1) {
                    showSelectionMenu();
                }
            }
        });

        folderView = (GPSFolderSmallView) findViewById(R.id.waypointviewFolder);
        folderView.app = app;
        listView = (ListView) findViewById(R.id.waypointviewList);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        // The second argument tells the adapter whether the activity is being recreated from saved
        // state.
        adapter = new WaypointViewAdapter(this, savedInstanceState != null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        listView.setAdapter(adapter);
        folderView.populate(adapter.parentId, 2);
        // onFolderButtonClick opens the folder picker. onFolderClick switches to newIndex.
        folderView.setListener(new ProgressListener() {
            @Override
            public void onFolderButtonClick() {
                if (!adapter.sortReady) {
                    return;
                }
                hideKeyboard();
                Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
                intent.putExtra("id", 1);
                intent.putExtra("idall", 21);
                intent.putExtra("initfolder", adapter.parentId);
                intent.putExtra("type", 2);
                intent.putExtra("enableshow", true);
                // This launch passes the current permission flag to the picker as
                // isAllowedExternalWrite, which the other picker launches here do not.
                intent.putExtra("isAllowedExternalWrite", externalWriteAllowed[0]);
                folderResultLauncher.launch(intent);
            }

            @Override
            public void onFolderClick(int newIndex) {
                if (!adapter.sortReady) {
                    return;
                }
                hideKeyboard();
                switchFolder(newIndex);
            }
        });
        photoPlayView = (PhotoPlayView) findViewById(R.id.photoplayview);
        // Registers the viewer with mapControl; onDestroy undoes this.
        app.mapControl.photoPlayView = photoPlayView;
        photoPlayView.infoButton = (ImageButton) findViewById(R.id.photoplayviewButton);
        photoPlayView.prevButton = (ImageButton) findViewById(R.id.photoplayviewPrev);
        photoPlayView.nextButton = (ImageButton) findViewById(R.id.photoplayviewNext);
        photoPlayView.closeButton = (ImageButton) findViewById(R.id.photoplayviewClose);
        photoPlayView.compassView = (ImageView) findViewById(R.id.photoplayviewDirection);
        final Activity activity = this;
        photoPlayView.setListener(new SizeCallback() {
            @Override
            public void onPhotoStep(int step, int style) {
                // Only style 3 is handled. The toast appears when the dialog rejects
                // the step.
                if ((3 == style) && (null != photoDialog)) {
                    if (!photoDialog.isValidCompletion(step)) {
                        Toast.makeText(activity, "これ以上写真はありません", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onInfoClick(int style) {
                Uri photoUri = null;
                // The photo list is shared only for style 3 and only while a property dialog
                // exists. Style 3 always closes the viewer afterwards.
                if ((style == 3) && (null != photoDialog)) {
                    photoUri = photoDialog.getPhotoList();
                }
                if (photoUri != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    Intent chooser = Intent.createChooser(intent, "外部への出力");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(chooser);
                    }
                }
                if (style == 3) {
                    photoPlayView.hideAndNotify();
                }
            }
        });

        // setupSearchHeader needs listView and updateMenuBar needs adapter, so both come after
        // those are created.
        setupSearchHeader();
        updateMenuBar();
        if (intent != null) {
            intent = getIntent();
        }
        // Only on first creation: selected preselects a waypoint through selectItem, and
        // isAllowedExternalWrite sets the permission flag, defaulting to true when absent.
        int initialSelectedPointIndex = -1;
        if (intent != null) {
            initialSelectedPointIndex = intent.getIntExtra("selected", -1);
            externalWriteAllowed[0] = intent.getBooleanExtra("isAllowedExternalWrite", true);
        }
        if (initialSelectedPointIndex != -1) {
            selectItem(initialSelectedPointIndex);
        }
    }

    /**
     * Back goes through finishWithResult so the caller gets a result; false is returned and the
     * superclass is not called. While adapter.sortReady is false, finishWithResult returns early
     * and the key does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * For request 101, sets externalWriteAllowed when either photo permission is granted. A denial
     * never clears the flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            if (grantResults.length > 0) {
                for (int index = 0; index < permissions.length; ++index) {
                    if (permissions[index].equals(Manifest.permission.READ_MEDIA_IMAGES) ||
                            permissions[index].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                            externalWriteAllowed[0] = true;
                        }
                    }
                }
            }
        }
    }
    /**
     * Saves the four fields that onCreate restores, under the same keys, and writes the adapter's
     * preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("toggleSelect", selectMode);
        savedInstanceState.putBoolean("returnToWaypointView", returnToWaypointView);
        savedInstanceState.putBoolean("pointAlarmWillEnable", pointAlarmEnabled);
        savedInstanceState.putBoolean("isAllowedExternalWrite", externalWriteAllowed[0]);
        adapter.savePreferences();
    }

    /**
     * Releases this activity's viewer from mapControl only when mapControl still points at it, so
     * a viewer registered by a newer instance stays in place. The adapter's sort thread is stopped
     * before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (app != null && app.mapControl != null && app.mapControl.photoPlayView == photoPlayView) {
            app.mapControl.photoPlayView = null;
        }
        adapter.quitSortThread();
        super.onDestroy();
    }

    /**
     * Shows a photo just added in a property dialog. The dialog is hidden while the viewer is up,
     * and runOnClose clears the bitmap and shows the dialog again when the viewer closes. Style 3
     * is set on the view to match the style the step and info handlers check.
     */
    @Override
    public void onPhotoAdded(WaypointPropertyDialog dialog, Bitmap bitmap, Date itemTimeStamp, int style, double heading, int direction) {
        photoPlayView.setStyle(3);
        if (dialog != null) {
            dialog.hideDialog();
        }
        final ValueProvider<Boolean> runOnClose = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                photoPlayView.clearBitmap();
                if (dialog != null) {
                    dialog.showDialog();
                }
                return true;
            }
        };
        photoPlayView.showPhoto(bitmap, itemTimeStamp, style, heading, direction, true, runOnClose);
    }

    /**
     * Sets, without finishing, a result carrying selectedIndex and returnToWaypointView false;
     * finishWithResult passes -1 when nothing changed.
     */
    void returnIndex(int selectedIndex) {
        Intent intent = new Intent();
        intent.putExtra("index", selectedIndex);
        intent.putExtra("returnToWaypointView", false);
        if (pointAlarmEnabled) {
            intent.putExtra("pointalarmenable", pointAlarmEnabled);
        }
        setResult(RESULT_OK, intent);
    }

    /**
     * Sets, without finishing, a result with changepos and the coordinates; the caller finishes
     * afterwards.
     */
    void returnChangedPosition(double latitude, double longitude) {
        Intent intent = new Intent();
        intent.putExtra("changepos", true);
        intent.putExtra("lat", latitude);
        intent.putExtra("lon", longitude);
        if (pointAlarmEnabled) {
            intent.putExtra("pointalarmenable", pointAlarmEnabled);
        }
        setResult(RESULT_OK, intent);
    }

    /**
     * Keeps selectMode in step with the check count. Exactly two checked switches to mode 2 and
     * its label; any other count while in mode 2 falls back to mode 0. Modes 0 and 1 are left
     * alone when the count is not two.
     */
    void updateSelectLabel() {
        TextView selectAllLabel = (TextView) menuBottomBar.findViewById(R.id.menuBottomBarItem0);
        if (adapter.countChecked() == 2) {
            selectMode = 2;
            selectAllLabel.setText("２点間");
        } else if (selectMode == 2) {
            selectMode = 0;
            selectAllLabel.setText("全選択");
        }
    }

    /**
     * Empties the filter and the search box without rebuilding the list; callers refresh
     * afterwards.
     */
    void clearSearch() {
        adapter.filteredItems.clear();
        // setText fires the TextWatcher, which sets searchEdited to true, so the reset on the next
        // line has to come after it.
        searchEdit.setText("");
        searchEdited = false;
    }

    /**
     * Drops the single-row highlight and redraws the rows.
     */
    void clearSelection() {
        adapter.selectedPosition = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves the screen once the sort is ready. A dirty adapter produces changewpt true; otherwise
     * returnIndex(-1) reports no selected point. Both results carry pointalarmenable when it was
     * enabled. The type 2 history entries are cleared before finish.
     */
    void finishWithResult() {
        if (!adapter.sortReady) {
            return;
        }
        if (adapter.dirty) {
            Intent data = new Intent();
            data.putExtra("changewpt", true);
            if (pointAlarmEnabled) {
                data.putExtra("pointalarmenable", pointAlarmEnabled);
            }
            setResult(RESULT_OK, data);
        } else {
            returnIndex(-1);
        }
        app.trackStore.historyLog.clearType(2);
        finish();
    }

    /**
     * Reached from CopyConfirmListener. copyWaypoint returns the new waypoint's index, and the
     * quiet search re-filters so the copy can appear in filtered results. The property dialog then
     * edits a copy of the new waypoint's data, with replaceIndex set to that index.
     */
    void showPropertiesDialog(int index) {
        // Creates the copy and opens its properties
        int wptIndex = app.trackStore.copyWaypoint(index);
        searchQuietly();
        FragmentManager fm = getFragmentManager();
        photoDialog = new WaypointPropertyDialog();
        photoDialog.positionType = app.settings.renderMode;
        photoDialog.prop = app.trackStore.copyWaypointData(app.trackStore.waypoints.get(wptIndex));
        photoDialog.completionType = 2;
        photoDialog.replaceIndex = wptIndex;
        photoDialog.photoPermissions = externalWriteAllowed;
        photoDialog.show(fm, "G");
    }

    /**
     * Creates the search box that sits above the rows as a list header, with Enter search, a clear
     * button and a history dropdown.
     */
    void setupSearchHeader() {
        RelativeLayout searchHeader = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.searchtableheader_layout, null);
        searchEdit = (EditText) searchHeader.findViewById(R.id.searchheaderEditText);
        searchEdit.setImeOptions( EditorInfo.IME_ACTION_SEARCH );
        searchEdit.setHint( "名前や備考、よみを検索" );
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down runs a full search with toast and selection reset and records
                // the query in the history; returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchWaypoints(searchEdit.getText().toString(), true);
                    searchController.addHistory(searchEdit.getText().toString());
                    searchController.setDropDownVisible(false);
                    searchEdit.clearFocus();
                    searchEdited = false;
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchEdited = true;
                searchController.setDropDownVisible(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Clear button: empties the box and the filter and rebuilds the list; searchEdited is
        // reset after setText for the same reason as in clearSearch.
        clearButton = (Button) searchHeader.findViewById(R.id.searchheaderClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                searchController.setDropDownVisible(false);
                adapter.filteredItems.clear();
                refreshList();
                searchEdit.clearFocus();
                searchEdited = false;
            }
        });
        searchController = new HistoryPopup(this, searchEdit, searchEdit, "WaypointViewActivity");
        // A picked history entry is searched with shiftKeyDown as toastOnEmpty, so only that case
        // shows the empty toast and resets checks.
        searchController.setListener(new FileListener() {
            @Override
            public void onFileResult(String query, boolean shiftKeyDown) {
                searchWaypoints(query, shiftKeyDown);
                searchController.setDropDownVisible(false);
                searchEdit.clearFocus();
                searchEdited = false;
            }
        });
        // Focus opens the history dropdown only while the text is unchanged since the last search
        // or clear.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !searchEdited) {
                    searchController.setDropDownVisible(true);
                }
            }
        });
        // Added as a list header, which is why selectItem adds getHeaderViewsCount to adapter
        // positions.
        listView.addHeaderView(searchHeader);
    }
}
