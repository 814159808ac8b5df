/*
 * Implements the track list screen: the tracks of one folder are shown in a list with a search
 * header, a folder strip, a sort menu bar and a bottom bar for bulk selection. Most user actions
 * open a ChoiceDialog whose items are ValueProvider callbacks. These callbacks change tracks
 * through app.trackStore and then call refreshList, so the adapter, the folder strip and the map
 * stay in step. Shared state lives on the adapter (parentId, filteredItems, checkedPositions, sort
 * state, dirty) and on each track's selected flag, next to selectMode and textChanged here.
 * Outcomes go back to the caller through setResult extras. Results from the folder picker and from
 * per-track screens come back through two launchers into handleActivityResult.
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
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class TrackViewActivity extends AppCompatActivity implements TrackListener {

    private ListView listView = null;
    /**
     * Holds the state most methods here read and write: the current folder in parentId, the listed
     * items, the search hits in filteredItems, the checked track indexes, the sort settings, the
     * ready flag that gates input handlers, and the dirty flag that exitWithResult reports.
     */
    TrackListAdapter adapter = null;
    SettingsStore settings = SettingsStore.getInstance();
    private GeoConverter parser = new GeoConverter();
    /**
     * Assigned in onCreate from getApplication(); every trackStore and mapControl access goes
     * through it, so no method that touches tracks may run before onCreate sets it.
     */
    SuperDemApplication app = null;
    /**
     * Also looked up again in updateMenuLabels, which reassigns it from the same view id.
     */
    public MenuBar menuBar = null;
    private MenuBottomBar bottomBar = null;
    private Handler handler = null;
    private GPSFolderSmallView folderView = null;
    private GeoCalculator geo = new GeoCalculator();
    private EditText searchInput = null;
    private Button searchClear = null;
    private HistoryPopup searchHelper = null;
    /**
     * Set by the text watcher on any edit and reset after each search, clear or hideKeyboard; the
     * focus listener shows the history dropdown only while it is false, so typing in progress is
     * not covered by the popup.
     */
    private boolean textChanged = false;
    /**
     * Bottom-bar button state: 0 shows 全選択 and the next press selects all, 1 shows 全解除 and the
     * next press deselects all, 2 shows ２点間 and the next press calls checkRange. It is written to
     * the saved-state bundle under "toggleSelect" and read back in onCreate.
     */
    private int selectMode = 0;
    private ArrayList<HashMap<String, String>> listData = new ArrayList<>();
    // Results of the folder picker
    private final ActivityResultLauncher<Intent> folderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onFolderResult(result));
    // Results of the screens opened for a single track
    final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEditResult(result));
    /**
     * One-element array filled from the "isAllowedExternalWrite" intent extra, default true. The
     * single-track show action checks it before calling hotTrackController.selectTrack.
     */
    boolean[] allowExternalWrite = {true};

    /**
     * Opens the folder picker again with the folder id to move as the "movefolder" extra and the
     * current folder as the start. The outcome returns through folderLauncher, so
     * handleActivityResult treats it as request code 5. It is called when a picker result carries
     * "foldermovefolder".
     */
    void openMovePicker(int folderId) {
        Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
        intent.putExtra("id", 3);
        intent.putExtra("idall", 23);
        intent.putExtra("initfolder", adapter.parentId);
        intent.putExtra("type", 0);
        intent.putExtra("enableshow", true);
        intent.putExtra("movefolder", folderId);
        folderLauncher.launch(intent);
    }

    /**
     * Rebuilds adapter.filteredItems from scratch and refreshes the list. It returns false on both
     * paths, and every call site here ignores the value. When userInitiated is true, it also
     * resets the checks and the select button and shows a toast if nothing matched.
     */
    boolean searchTracks(String keyword, boolean userInitiated) {
        if (keyword.equals("")) {
            // An empty keyword ends filtering: the hit list is cleared before the refresh and no
            // track is scanned.
            adapter.filteredItems.clear();
            refreshList();
            hideKeyboard();
            return false;
        }
        adapter.filteredItems.clear();
        // The match is case-insensitive: both the keyword and each field are lowercased before
        // contains. For example, "Ridge" matches a name "ridge walk" and a memo "RIDGE loop".
        String keywordLower = keyword.toLowerCase();
        // Match the keyword against the name or the memo of each track in the current folder
        for (int i = 0; i < app.trackStore.tracks.size(); i++) {
            // Only tracks that isTrackVisible reports for the current folder (mode 0) are
            // candidates. Tracks in other folders never appear in the results.
            if (app.trackStore.isTrackVisible(i, adapter.parentId, 0)) {
                if (app.trackStore.tracks.get(i).name.toLowerCase().contains(keywordLower)) {
                    adapter.filteredItems.add(new IntWrapper(i));
                } else if (app.trackStore.tracks.get(i).memo.toLowerCase().contains(keywordLower)) {
                    adapter.filteredItems.add(new IntWrapper(i));
                }
            }
        }
        // Only a search the user started drops the checks and returns selectMode to 0. Refreshes
        // through refreshSearch keep the existing checks and button label.
        if (userInitiated) {
            adapter.clearChecked();
            selectMode = 0;
            ((TextView) bottomBar.findViewById(R.id.menuBottomBarItem0)).setText("全選択");
        }
        refreshList();
        hideKeyboard();
        if (userInitiated && !keyword.equals("") && adapter.filteredItems.size() == 0) {
            Toast toast = Toast.makeText(this, "該当するデータはありません", Toast.LENGTH_SHORT);
            // Gravity 49 is Gravity.TOP | CENTER_HORIZONTAL; the y offset of the menu bar height
            // puts the toast just under the top bar.
            toast.setGravity(49, 0, menuBar.getHeight());
            toast.show();
        }
        return false;
    }

    /**
     * Hides the soft keyboard and closes the search UI state. It reads searchInput and
     * searchHelper, so it must not run before setupSearchHeader has created them. It also resets
     * textChanged, so the next focus on the field shows the history dropdown again.
     */
    void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
        View currentFocus = getCurrentFocus();
        if (currentFocus == null) {
            // hideSoftInputFromWindow needs some view. When nothing has focus, a fresh View is
            // used so the call still has a token source.
            currentFocus = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        searchInput.clearFocus();
        searchHelper.setDropDownVisible(false);
        textChanged = false;
    }

    /**
     * Shows combined statistics in a TrackInfoDialog. Index -1 means every selected track visible
     * in the current folder; any other value means that one track. The stats object returned by
     * each computeSegmentStats call is fed into the next call, so the totals build up track by
     * track in start-time order.
     */
    void showRangeInfo(int index) {
        TrackStats bounds = new TrackStats(0L, 0.0, 99999.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 99999.0, 0.0, 0.0);
        ArrayList<TimedIndex> list = new ArrayList<>();
        list.clear();
        if (index == -1) {
            for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                    list.add(new TimedIndex(i, app.trackStore.tracks.get(i).startTime));
                }
            }
            // Oldest track first
            Collections.sort(list, new Comparator<TimedIndex>() {
                @Override
                public int compare(TimedIndex first, TimedIndex second) {
                    // The times are compared directly instead of subtracted, so large long values
                    // cannot overflow. For example, times 500 and 200 give 1, and the track
                    // starting at 200 comes first. Collections.sort is stable, so tracks with
                    // equal start times keep their index order.
                    long firstTime = first.time;
                    long secondTime = second.time;
                    if (firstTime == secondTime) {
                        return 0;
                    }
                    return firstTime < secondTime ? -1 : 1;
                }
            });
        } else {
            list.add(new TimedIndex(index, app.trackStore.tracks.get(index).startTime));
        }
        for (int i = 0; i < list.size(); i++) {
            int trackIndex = list.get(i).index;
            // Points are loaded just before use and unloaded right after, so each pass of the loop
            // holds at most one track's points in memory.
            app.trackStore.ensureLoaded(trackIndex);
            int last = app.trackStore.tracks.get(trackIndex).points.size() - 1;
            // A track with no points gives last = -1 and adds nothing to the totals, but it is
            // still loaded and unloaded.
            if (last >= 0) {
                bounds = app.trackStore.computeSegmentStats(app.trackStore.tracks.get(trackIndex).points, 0, last, bounds);
            }
            app.trackStore.unloadTrackPoints(trackIndex);
        }
        FragmentManager fragmentManager = getFragmentManager();
        TrackInfoDialog trackInfoDialog = new TrackInfoDialog();
        trackInfoDialog.routeMode = false;
        trackInfoDialog.altitude = bounds.altitude;
        trackInfoDialog.maxAltitude = bounds.maxAltitude;
        trackInfoDialog.minAltitude = bounds.minAltitude;
        trackInfoDialog.distance = bounds.distance;
        trackInfoDialog.accumulatedDistance = bounds.accumulatedDistance;
        trackInfoDialog.duration = bounds.duration;
        trackInfoDialog.surfaceDistance = bounds.surfaceDistance;
        trackInfoDialog.accumulatedAscent = bounds.accumulatedAscent;
        trackInfoDialog.accumulatedDescent = bounds.accumulatedDescent;
        trackInfoDialog.averagePace = bounds.averagePace;
        trackInfoDialog.averageSpeed = bounds.averageSpeed;
        trackInfoDialog.maxSpeed = bounds.maxSpeed;
        trackInfoDialog.climbSpeedPlus = bounds.climbSpeedPlus;
        trackInfoDialog.climbSpeedMinus = bounds.climbSpeedMinus;
        trackInfoDialog.title = "選択範囲の情報";
        trackInfoDialog.show(fragmentManager, "G");
    }

    /**
     * Handles the bottom-bar button according to selectMode. It works only on adapter.items, the
     * tracks now listed, and sets their selected flags. checkedPositions holds track indexes
     * (values of items), not row positions.
     */
    void toggleSelectAll() {
        TextView textView = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);
        textView.setVisibility(View.VISIBLE);
        // With exactly two tracks checked (mode 2), the press marks the range between them through
        // checkRange and moves to mode 1, so the next press clears everything.
        if (selectMode == 2) {
            adapter.checkRange();
            refreshList();
            selectMode = 1;
            textView.setText("全解除");
            return;
        }
        if (selectMode == 0) {
            textView.setText("全解除");
        } else {
            textView.setText("全選択");
            // Checked positions are emptied only on deselect. On select, each listed track not
            // already checked is appended.
            adapter.checkedPositions.clear();
        }
        for (int i = 0; i < adapter.items.size(); i++) {
            int index = adapter.items.get(i).value;
            if (selectMode == 0) {
                app.trackStore.tracks.get(index).selected = true;
                // The contains check keeps checkedPositions free of duplicates when some listed
                // tracks were already checked before select-all.
                if (!adapter.checkedPositions.contains(Integer.valueOf(index))) {
                    adapter.checkedPositions.add(Integer.valueOf(index));
                }
            } else {
                // Deselect clears the selected flag only on listed tracks, while checkedPositions
                // was emptied wholesale above.
                app.trackStore.tracks.get(index).selected = false;
            }
        }
        // Turns 0 into 1 and 1 into 0. Mode 2 never reaches this line because of the early return
        // above.
        selectMode = 1 - selectMode;
        refreshList();
    }

    /**
     * Opens the bulk menu for the checked tracks. The check count decides whether the menu opens
     * and whether range and connect are allowed. Most actions then act on tracks whose selected
     * flag is set and that are visible in the current folder. Before the menu appears, the
     * single-track highlight is dropped and history entries of type 0 are cleared.
     */
    void showSelectionMenu() {
        SettingsStore settingsStore = SettingsStore.getInstance();
        if (adapter.countChecked() == 0) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog).setTitle("トラック").setMessage("１つも選択されていません。").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                }
            }).show();
            return;
        }
        clearSelection();
        app.trackStore.historyLog.clearType(0);
        ChoiceDialog choiceDialog = new ChoiceDialog(this, "選択トラックの操作");
        TrackViewActivity activity = this;
        // The range action needs exactly two checked tracks. It calls checkRange on them and then
        // updateSelectLabel, which moves the button to the ２点間 mode or out of it. Any other count
        // shows an alert and changes nothing. The action returns true on both paths.
        ValueProvider rangeAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                if (adapter.countChecked() == 2) {
                    adapter.checkRange();
                    refreshList();
                    updateSelectLabel();
                    return true;
                }
                new AlertDialog.Builder((Activity) activity, R.style.StandardAlertDialog).setTitle("２点間を選択").setMessage("範囲の最初と最後の２点のみを選択してから、やり直してください。").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                    }
                }).show();
                return true;
            }
        };
        // For each selected track in the folder, sets showFrame, saves preferences and makes the
        // track visible. The track table is saved once after the loop, and dirty makes
        // exitWithResult report "changetrk".
        ValueProvider showAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                    if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                        settingsStore.showFrame = true;
                        adapter.savePreferences();
                        app.trackStore.setTrackVisible(i, true);
                    }
                }
                app.trackStore.saveTrackTable();
                refreshList();
                adapter.dirty = true;
                return true;
            }
        };
        // Mirrors the show action with visibility false. It also sets showFrame to true and marks
        // the adapter dirty, so leaving the screen reports a change.
        ValueProvider hideAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                    if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                        settingsStore.showFrame = true;
                        adapter.savePreferences();
                        app.trackStore.setTrackVisible(i, false);
                    }
                }
                app.trackStore.saveTrackTable();
                refreshList();
                adapter.dirty = true;
                return true;
            }
        };
        // Opens a second ChoiceDialog with four export formats. Each format collects the selected
        // tracks in the current folder when it is chosen, not when the menu opens.
        ValueProvider exportAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                ChoiceDialog exportDialog = new ChoiceDialog((Activity) activity, "外部への出力");
                // Shows a determinate progress dialog first and passes it to the GPX exporter. The
                // result arrives later through the callback.
                ValueProvider gpxAction = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        FragmentManager fragmentManager = getFragmentManager();
                        ProgressDialog longProgressDialog = new ProgressDialog();
                        longProgressDialog.title = "GPXデータの出力中";
                        longProgressDialog.showCancel = false;
                        longProgressDialog.show(fragmentManager, "L");
                        longProgressDialog.setDeterminate();
                        GpxExporter exporter = new GpxExporter((Activity) activity);
                        ArrayList<Integer> indexes = new ArrayList<>();
                        String str = "";
                        int cnt = 0;
                        for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                            if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                                // str is overwritten on each match, so the file name comes from
                                // the last selected track in store order. For example, with
                                // selected tracks "A" and "B" the name is "Bほか2個のトラックデータ.gpx";
                                // with only "A" it is "A.gpx".
                                str = FileNames.sanitizeFileName(app.trackStore.tracks.get(i).name);
                                indexes.add(i);
                                cnt++;
                            }
                        }
                        exporter.export(cnt > 1 ? str + "ほか" + String.format(Locale.US, "%d", cnt) + "個のトラックデータ.gpx" : str + ".gpx", "", "", indexes, 0, false, true, longProgressDialog, new ResultCallback<Uri>() {
                            @Override
                            public void onResult(Uri uri) {
                                // The progress dialog is closed whether or not export produced a
                                // URI. A null URI ends the flow without sharing.
                                longProgressDialog.finish();
                                if (uri != null) {
                                    Intent intent = new Intent("android.intent.action.SEND");
                                    // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets
                                    // the receiving app read the exported file through the URI.
                                    // The chooser starts only if resolveActivity finds a handler
                                    // for the SEND intent.
                                    intent.addFlags(1);
                                    intent.setType("application/gpx");
                                    intent.putExtra("android.intent.extra.STREAM", uri);
                                    Intent createChooser = Intent.createChooser(intent, "外部への出力");
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(createChooser);
                                    }
                                }
                            }
                        });
                        return true;
                    }
                };
                // Same flow as the GPX action, but it calls KmlExporter.exportAsync with mode
                // argument 1 and shares as application/kml.
                ValueProvider kmlTrackAction = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        FragmentManager fragmentManager = getFragmentManager();
                        ProgressDialog longProgressDialog = new ProgressDialog();
                        longProgressDialog.title = "KMLデータの出力中";
                        longProgressDialog.showCancel = false;
                        longProgressDialog.show(fragmentManager, "L");
                        longProgressDialog.setDeterminate();
                        KmlExporter exporter = new KmlExporter((Activity) activity);
                        ArrayList<Integer> indexes = new ArrayList<>();
                        String str = "";
                        int cnt = 0;
                        for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                            if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                                str = FileNames.sanitizeFileName(app.trackStore.tracks.get(i).name);
                                indexes.add(i);
                                cnt++;
                            }
                        }
                        exporter.exportAsync(cnt > 1 ? str + "ほか" + String.format(Locale.US, "%d", cnt) + "個のトラックデータ.kml" : str + ".kml", indexes, 1, longProgressDialog, new ResultCallback<Uri>() {
                            @Override
                            public void onResult(Uri uri) {
                                longProgressDialog.finish();
                                if (uri != null) {
                                    Intent intent = new Intent("android.intent.action.SEND");
                                    intent.addFlags(1);
                                    intent.setType("application/kml");
                                    intent.putExtra("android.intent.extra.STREAM", uri);
                                    Intent createChooser = Intent.createChooser(intent, "外部への出力");
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(createChooser);
                                    }
                                }
                            }
                        });
                        return true;
                    }
                };
                // Identical to the KML track action except that mode argument 2 is passed to
                // exportAsync.
                ValueProvider kmlLineAction = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        FragmentManager fragmentManager = getFragmentManager();
                        ProgressDialog longProgressDialog = new ProgressDialog();
                        longProgressDialog.title = "KMLデータの出力中";
                        longProgressDialog.showCancel = false;
                        longProgressDialog.show(fragmentManager, "L");
                        longProgressDialog.setDeterminate();
                        KmlExporter exporter = new KmlExporter((Activity) activity);
                        ArrayList<Integer> indexes = new ArrayList<>();
                        String str = "";
                        int cnt = 0;
                        for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                            if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                                str = FileNames.sanitizeFileName(app.trackStore.tracks.get(i).name);
                                indexes.add(i);
                                cnt++;
                            }
                        }
                        exporter.exportAsync(cnt > 1 ? str + "ほか" + String.format(Locale.US, "%d", cnt) + "個のトラックデータ.kml" : str + ".kml", indexes, 2, longProgressDialog, new ResultCallback<Uri>() {
                            @Override
                            public void onResult(Uri uri) {
                                longProgressDialog.finish();
                                if (uri != null) {
                                    Intent intent = new Intent("android.intent.action.SEND");
                                    intent.addFlags(1);
                                    intent.setType("application/kml");
                                    intent.putExtra("android.intent.extra.STREAM", uri);
                                    Intent createChooser = Intent.createChooser(intent, "外部への出力");
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(createChooser);
                                    }
                                }
                            }
                        });
                        return true;
                    }
                };
                // Runs synchronously without a progress dialog. Instead of the collected indexes,
                // it calls exportToFile with -1 and the current folder id. On success, the
                // returned file path becomes a content URI through the app's FileProvider
                // authority before sharing.
                ValueProvider geoJsonAction = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        String str = "";
                        int cnt = 0;
                        for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                            if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                                str = FileNames.sanitizeFileName(app.trackStore.tracks.get(i).name);
                                cnt++;
                            }
                        }
                        String fileName = cnt > 1 ? str + "ほか" + String.format(Locale.US, "%d", cnt) + "個のトラックデータ.geojson" : str + ".geojson";
                        FileNames.StringResult stringFlag = app.trackStore.exportToFile(fileName, -1, 0, adapter.parentId, false);
                        if (stringFlag.success) {
                            Uri uriForFile = FileProvider.getUriForFile(activity, "com.cyratix.superdem.fileprovider", new File(stringFlag.value));
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.addFlags(1);
                            intent.setType("application/geo+json");
                            intent.putExtra("android.intent.extra.STREAM", uriForFile);
                            Intent createChooser = Intent.createChooser(intent, "外部への出力");
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(createChooser);
                            }
                        }
                        return true;
                    }
                };
                exportDialog.addItem("GPX形式 #推奨", gpxAction);
                exportDialog.addItem("KML(トラック)形式", kmlTrackAction);
                exportDialog.addItem("KML(ライン)形式", kmlLineAction);
                exportDialog.addItem("GeoJSON形式", geoJsonAction);
                exportDialog.showLocked((Activity) activity);
                return true;
            }
        };
        // Each selected track in the folder is removed from the checks and its index collected.
        // The whole list goes to the picker as "moveitems", and the outcome returns through
        // folderLauncher as request code 5.
        ValueProvider moveAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                ArrayList<Integer> indexes = new ArrayList<>();
                for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                    if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                        adapter.removeChecked(i);
                        indexes.add(i);
                    }
                }
                Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
                intent.putExtra("id", 3);
                intent.putExtra("idall", 23);
                intent.putExtra("initfolder", adapter.parentId);
                intent.putExtra("type", 0);
                intent.putExtra("moveitems", indexes);
                intent.putExtra("enableshow", true);
                folderLauncher.launch(intent);
                return true;
            }
        };
        ValueProvider deleteAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // dirty is set as soon as the confirmation is opened, whatever the user answers in
                // it.
                adapter.confirmDeleteChecked();
                adapter.dirty = true;
                return true;
            }
        };
        // Sends the indexes of the selected tracks in the folder to a MultiSelectDialog through
        // replaceIndexes, with count set to 2.
        ValueProvider multiPropAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                FragmentManager fragmentManager = getFragmentManager();
                MultiSelectDialog trackMultiPropDialog = new MultiSelectDialog();
                trackMultiPropDialog.count = 2;
                for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                    if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                        trackMultiPropDialog.replaceIndexes.add(i);
                    }
                }
                trackMultiPropDialog.show(fragmentManager, "G");
                return true;
            }
        };
        // Built with this activity both as the context and as a second argument, and added to the
        // menu directly, the same way as the ValueProvider items.
        ReplaceAltitudeConfirmDialog replaceAltitudeConfirmDialog = new ReplaceAltitudeConfirmDialog(this, this, settingsStore);
        ValueProvider connectAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // Joining needs at least two checked tracks. Fewer only shows an alert; otherwise
                // connectSelectedTracks asks how to order them.
                if (adapter.countChecked() < 2) {
                    new AlertDialog.Builder((Activity) activity, R.style.StandardAlertDialog).setTitle("トラックの接続").setMessage("２つ以上のトラックを選択してください。").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                        }
                    }).show();
                } else {
                    connectSelectedTracks();
                    adapter.dirty = true;
                }
                return true;
            }
        };
        ValueProvider infoAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // -1 makes showRangeInfo total every selected track in the current folder.
                showRangeInfo(-1);
                return true;
            }
        };
        choiceDialog.addItem("２点間を選択", rangeAction);
        choiceDialog.addItem("表示に設定", showAction);
        choiceDialog.addItem("消すに設定", hideAction);
        choiceDialog.addItem("外部への出力", exportAction);
        choiceDialog.addItem("標高データで書き換える", replaceAltitudeConfirmDialog);
        choiceDialog.addItem("トラックの接続", connectAction);
        choiceDialog.addItem("フォルダへ移動", moveAction);
        choiceDialog.addItem("削除", deleteAction);
        choiceDialog.addItem("複数プロパティ", multiPropAction);
        choiceDialog.addItem("情報表示", infoAction);
        choiceDialog.showLocked(this);
    }

    /**
     * Opens the menu for one track, where index is its position in app.trackStore.tracks. Taps are
     * ignored until the adapter is ready. The keyboard and the single-track highlight are cleared
     * before the menu is built.
     */
    void showTrackMenu(int index) {
        if (!adapter.ready) {
            return;
        }
        hideKeyboard();
        clearSelection();
        app.trackStore.historyLog.clearType(0);
        ChoiceDialog choiceDialog = new ChoiceDialog(this, "トラックの操作");
        // Makes the track visible, focuses it on the map and ends the screen. If the track has
        // points, the first point becomes a changepos result with the track index. This path calls
        // finish directly, so exitWithResult does not run and "changetrk" is not added.
        ValueProvider showAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                app.settings.showFrame = true;
                adapter.savePreferences();
                app.trackStore.setTrackVisible(index, true);
                app.mapControl.selectRouteIndex(index);
                app.trackStore.saveTrackTable();
                app.mapControl.refreshTracksAt(index);
                app.mapControl.redrawTrackOverlay();
                // The points are loaded only to read the first point and are unloaded before the
                // activity finishes.
                app.trackStore.ensureLoaded(index);
                if (app.trackStore.tracks.get(index).points.size() > 0) {
                    returnChangePos(app.trackStore.tracks.get(index).points.get(0).latitude, app.trackStore.tracks.get(index).points.get(0).longitude, index);
                }
                app.trackStore.unloadTrackPoints(index);
                if (allowExternalWrite != null && allowExternalWrite[0]) {
                    app.hotTrackController.selectTrack(index);
                }
                finish();
                return true;
            }
        };
        // Hides the track and saves the table. Unlike the show action, the screen stays open and
        // only notifyDataSetChanged runs, with no re-sort.
        ValueProvider hideAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.savePreferences();
                app.trackStore.setTrackVisible(index, false);
                app.trackStore.saveTrackTable();
                app.mapControl.refreshTracksAt(index);
                adapter.notifyDataSetChanged();
                return true;
            }
        };
        TrackListStartNavigationAction stopNavigationAction = new TrackListStartNavigationAction(this, this, index);
        // The dialog gets props from cloneTrackForSave of the track, and replaceIndex is set to
        // the same index.
        ValueProvider propertyAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                FragmentManager fragmentManager = getFragmentManager();
                TrackPropertyDialog trackPropertyDialog = new TrackPropertyDialog();
                trackPropertyDialog.props = app.trackStore.cloneTrackForSave(app.trackStore.tracks.get(index));
                trackPropertyDialog.flags = 2;
                trackPropertyDialog.replaceIndex = index;
                trackPropertyDialog.show(fragmentManager, "G");
                return true;
            }
        };
        new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                return true;
            }
        };
        ExternalExportMenuAction externalExportMenuAction = new ExternalExportMenuAction(this, this, index, index);
        ValueProvider shareImageAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // returnMoveToPdf sets the result and finishes, so the list closes right after
                // this item is chosen.
                returnMoveToPdf(index);
                return true;
            }
        };
        // Same picker launch as the bulk move, but a single index goes in the "moveitem" extra.
        ValueProvider moveAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.removeChecked(index);
                Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
                intent.putExtra("id", 3);
                intent.putExtra("idall", 23);
                intent.putExtra("initfolder", adapter.parentId);
                intent.putExtra("type", 0);
                intent.putExtra("moveitem", index);
                intent.putExtra("enableshow", true);
                folderLauncher.launch(intent);
                return true;
            }
        };
        ValueProvider deleteAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.confirmDeleteTrack(index);
                return true;
            }
        };
        TrackConversionMenuAction trackConversionMenuAction = new TrackConversionMenuAction(this, this, index, index);
        CopyTrackConfirmDialog copyTrackConfirmDialog = new CopyTrackConfirmDialog(this, this, index);
        TrackListGraphDataEditMenuAction graphDataEditMenuAction = new TrackListGraphDataEditMenuAction(this, this, index);
        ValueProvider infoAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                showRangeInfo(index);
                return true;
            }
        };
        new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                return true;
            }
        };
        // Items appear in the order they are added here, which differs from the order the actions
        // are declared above.
        choiceDialog.addItem("表示", showAction);
        choiceDialog.addItem("消す", hideAction);
        choiceDialog.addItem("プロパティ", propertyAction);
        choiceDialog.addItem("トラックナビ", stopNavigationAction);
        choiceDialog.addItem("グラフとデータ編集　＞", graphDataEditMenuAction);
        choiceDialog.addItem("外部への出力　＞", externalExportMenuAction);
        choiceDialog.addItem("変換　＞", trackConversionMenuAction);
        choiceDialog.addItem("コピー", copyTrackConfirmDialog);
        choiceDialog.addItem("フォルダへ移動", moveAction);
        choiceDialog.addItem("情報表示", infoAction);
        choiceDialog.addItem("SNSシェア画像作成", shareImageAction);
        choiceDialog.addItem("削除", deleteAction);
        choiceDialog.showLocked(this);
    }

    /**
     * Flips the sort direction, re-sorts, updates the arrow label and persists the setting at
     * once.
     */
    void toggleSortOrder() {
        adapter.sortDescending = !adapter.sortDescending;
        refreshList();
        updateMenuLabels();
        adapter.savePreferences();
    }

    /**
     * Each item sets adapter.sortType, re-sorts and updates the label. The new type is not saved
     * here; it is persisted at the next savePreferences call, such as a folder change or
     * onSaveInstanceState.
     */
    void showSortOptions() {
        ChoiceDialog choiceDialog = new ChoiceDialog(this, "並べ替え");
        ValueProvider timeAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_TIME;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider updateTimeAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_UPDATE_TIME;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider nameAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_NAME;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider noteAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_NOTE;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider colorAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_COLOR;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider sizeAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_SIZE;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider distanceAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_DISTANCE;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider durationAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_DURATION;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider rateAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_RATING;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider currentPositionAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_CURRENT_POSITION;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        ValueProvider centerAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.sortType = adapter.SORT_CENTER;
                refreshList();
                updateMenuLabels();
                return true;
            }
        };
        choiceDialog.addItem("時刻", timeAction);
        choiceDialog.addItem("名前", nameAction);
        choiceDialog.addItem("備考", noteAction);
        choiceDialog.addItem("線色", colorAction);
        choiceDialog.addItem("サイズ", sizeAction);
        choiceDialog.addItem("距離", distanceAction);
        choiceDialog.addItem("タイム", durationAction);
        choiceDialog.addItem("レート", rateAction);
        choiceDialog.addItem("現在位置からの距離", currentPositionAction);
        choiceDialog.addItem("中心からの距離", centerAction);
        choiceDialog.addItem("更新日時", updateTimeAction);
        choiceDialog.showLocked(this);
    }

    /**
     * Shows another folder after the picker returns selectedfolder. Unlike openFolder, it does not
     * clear the search itself; its caller in handleActivityResult clears it first.
     */
    void switchFolder(int folderId) {
        adapter.parentId = folderId;
        adapter.clearChecked();
        refreshList();
        folderView.clearItems();
        folderView.populate(folderId, 0);
        adapter.savePreferences();
    }

    /**
     * Changes to another folder from the folder strip or after a move. It drops the checks and the
     * search text before the refresh, so the new folder is shown unfiltered, and then persists the
     * folder id.
     */
    void openFolder(int parentId) {
        adapter.parentId = parentId;
        adapter.clearChecked();
        clearSearch();
        refreshList();
        folderView.clearItems();
        folderView.populate(adapter.parentId, 0);
        folderView.invalidate();
        adapter.savePreferences();
    }

    /**
     * Only sets a RESULT_OK result with the edit target. Finishing is left to the caller, which is
     * handleActivityResult for request code 10.
     */
    void returnEditMiddlePoint(int returnType, int index, int point, int direction, boolean returnToTrackView) {
        Intent intent = new Intent();
        intent.putExtra("editmiddlepoint", true);
        intent.putExtra("returnType", returnType);
        intent.putExtra("index", index);
        intent.putExtra("point", point);
        intent.putExtra("direction", direction);
        intent.putExtra("returnToTrackView", returnToTrackView);
        setResult(-1, intent);
    }

    /**
     * Sets a result asking the caller to open the share-image screen for the track, then closes
     * this screen.
     */
    void returnMoveToPdf(int index) {
        Intent intent = new Intent();
        intent.putExtra("movetopdftrack", true);
        intent.putExtra("index", index);
        setResult(-1, intent);
        finish();
    }

    void returnStartNavi(int index) {
        Intent intent = new Intent();
        intent.putExtra("startnavi", true);
        intent.putExtra("index", index);
        setResult(-1, intent);
        finish();
    }

    /**
     * Unlike returnStartNavi, it sets the result without finishing.
     */
    void returnGraph(int index, boolean returnToTrackView) {
        Intent intent = new Intent();
        intent.putExtra("movetograph", true);
        intent.putExtra("returntotrackview", returnToTrackView);
        intent.putExtra("index", index);
        setResult(-1, intent);
    }

    void returnSegmentManager(int index) {
        Intent intent = new Intent();
        intent.putExtra("tracksegmanager", true);
        intent.putExtra("index", index);
        intent.putExtra("returnToTrackView", true);
        setResult(-1, intent);
        finish();
    }

    /**
     * Re-runs the text now in the search box as a non-user search, so checks and the button label
     * stay and no toast appears.
     */
    void refreshSearch() {
        searchTracks(searchInput.getText().toString(), false);
    }

    @Override
    public void onTrackChanged(Track track, int changeType) {
        SuperDemApplication application = (SuperDemApplication) getApplication();
        // Only changeType 2 triggers a refresh of the search results; every other change type is
        // ignored here.
        if (changeType == 2) {
            refreshSearch();
        }
    }

    void refreshAfterTrackChange() {
        refreshList();
        app.mapControl.redrawTrackOverlay();
    }

    /**
     * Re-sorts first, so notifyDataSetChanged and the folder strip both see the new order.
     */
    void refreshList() {
        adapter.sortItems();
        int sortType = adapter.sortType;
        // For current-position, center and update-time sorting this method does not call
        // notifyDataSetChanged. Only sortItems and the folder view update run for those sorts.
        if (sortType != adapter.SORT_CURRENT_POSITION && sortType != adapter.SORT_CENTER && sortType != adapter.SORT_UPDATE_TIME) {
            adapter.notifyDataSetChanged();
        }
        // The folder strip is rebuilt from adapter.parentId on every call, so it follows any
        // folder change made before the refresh.
        folderView.clearItems();
        folderView.populate(adapter.parentId, 0);
        folderView.invalidate();
    }

    /**
     * The reversal runs inside trackStore.reverseTrack, and the callback runs once it is done. The
     * callback shows the completion alert, then redraws the map and refreshes the list;
     * refreshAfterTrackChange redraws the overlay a second time.
     */
    void reverseTrack(int index) {
        SuperDemApplication application = (SuperDemApplication) getApplication();
        ValueProvider doneAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                new AlertDialog.Builder((Context) TrackViewActivity.this, R.style.StandardAlertDialog).setTitle("作成完了").setMessage("逆順を作成しました。").setPositiveButton("OK", null).show();
                application.mapControl.redrawTrackOverlay();
                refreshAfterTrackChange();
                return true;
            }
        };
        application.trackStore.reverseTrack(index, doneAction);
    }

    /**
     * With index -1, the targets are all selected tracks in the current folder; otherwise just the
     * given track. updateElevations does the rewrite and then calls doneAction.
     */
    void overwriteAltitude(int index) {
        ArrayList<Integer> indexes = new ArrayList<>();
        if (index != -1) {
            indexes.add(index);
        } else {
            for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                if (app.trackStore.isTrackVisible(i, adapter.parentId, 0) && app.trackStore.tracks.get(i).selected) {
                    indexes.add(i);
                }
            }
        }
        TrackViewActivity trackViewActivity = this;
        ValueProvider doneAction = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                for (int i = 0; i < indexes.size(); i++) {
                    // Tracks without timestamps get their speeds and stats recomputed after the
                    // new altitudes; timed tracks are only saved. For example, if tracks 3 and 7
                    // are targets and only 7 lacks timestamps, only 7 is recomputed, but both are
                    // saved and unloaded.
                    if (!app.trackStore.tracks.get(indexes.get(i)).hasTimestamps) {
                        app.trackStore.computeSpeeds(app.trackStore.tracks.get(indexes.get(i)).points);
                        app.trackStore.updateTrackStats(app.trackStore.tracks.get(indexes.get(i)));
                    }
                    app.trackStore.saveTrackFile(indexes.get(i));
                    app.trackStore.unloadTrackPoints(indexes.get(i));
                }
                new AlertDialog.Builder((Context) trackViewActivity, R.style.StandardAlertDialog).setTitle("書き換え完了").setMessage("標高値を書き換えました。").setPositiveButton("OK", null).show();
                return true;
            }
        };
        app.trackStore.updateElevations(indexes, doneAction);
    }

    /**
     * Scrolls to a track and can open its delete confirmation. Before the adapter is ready, the
     * request is stored in pendingScrollIndex and pendingScrollTop instead. A track that is not
     * visible in the current folder is ignored.
     */
    void selectTrack(int index, boolean andDelete) {
        if (!adapter.ready) {
            // Applied once the adapter is ready
            adapter.pendingScrollIndex = index;
            adapter.pendingScrollTop = andDelete;
            return;
        }
        if (!app.trackStore.isTrackVisible(index, adapter.parentId, 0)) {
            return;
        }
        // The header count is added because the search header takes row 0. For example, a track at
        // item position 4 with one header gives setSelection(5).
        listView.setSelection(adapter.indexOfItem(index) + listView.getHeaderViewsCount());
        adapter.selectedIndex = index;
        if (andDelete) {
            // The delete confirmation opens 700 ms later and is posted to the main looper, so the
            // scroll has time to land before the dialog appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.confirmDeleteTrack(index);
                        }
                    });
                }
            }, 700L);
        }
    }

    /**
     * Writes the sort label and the direction arrow on the top bar. sortLabels is indexed by
     * sortType, so every sort type must have an entry there. Descending shows sortArrows[0],
     * ascending sortArrows[1].
     */
    void updateMenuLabels() {
        menuBar = (MenuBar) findViewById(R.id.menubarTrack);
        TextView textView = (TextView) menuBar.findViewById(R.id.menuBarItem1);
        textView.setVisibility(View.VISIBLE);
        TextView textView2 = (TextView) menuBar.findViewById(R.id.menuBarItem2);
        textView2.setVisibility(View.VISIBLE);
        textView.setText(adapter.sortLabels[adapter.sortType]);
        boolean descending = adapter.sortDescending;
        String[] arrowLabels = adapter.sortArrows;
        textView2.setText(descending ? arrowLabels[0] : arrowLabels[1]);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // selectMode is restored before the adapter exists, so the bottom-bar state survives
        // recreation, and the button text below follows it.
        if (bundle != null) {
            // A missing key reads as 0, the select-all state.
            selectMode = bundle.getInt("toggleSelect");
        }
        setContentView(R.layout.activity_track);
        // Both dialogs' static showing flags are reset to false each time this screen is created.
        TrackPropertyDialog.showing.set(false);
        MultiSelectDialog.showing.set(false);
        handler = new Handler();
        app = (SuperDemApplication) getApplication();
        menuBar = (MenuBar) findViewById(R.id.menubarTrack);
        menuBar.setTitle("トラック一覧");
        menuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int id, int item) {
                if (!adapter.ready) {
                    return;
                }
                hideKeyboard();
                // Top-bar item 0 leaves the screen with a result, item 1 opens the sort choices
                // and item 2 flips the direction. All of them are ignored until the adapter is
                // ready.
                if (item == 0) {
                    exitWithResult();
                    return;
                }
                if (item == 1) {
                    showSortOptions();
                } else if (item == 2) {
                    toggleSortOrder();
                }
            }
        });
        bottomBar = (MenuBottomBar) findViewById(R.id.menubottombarTrack);
        TextView textView = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);
        textView.setVisibility(View.VISIBLE);
        // The label follows the restored selectMode: 1 gives 全解除, 2 gives ２点間, and anything else
        // gives 全選択.
        textView.setText(selectMode == 1 ? "全解除" : selectMode == 2 ? "２点間" : "全選択");
        TextView textView2 = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem1);
        textView2.setVisibility(View.VISIBLE);
        textView2.setText("選択メニュー");
        bottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int id, int item) {
                if (!adapter.ready) {
                    return;
                }
                hideKeyboard();
                if (item == 0) {
                    toggleSelectAll();
                } else if (item == 1) {
                    showSelectionMenu();
                }
            }
        });
        folderView = (GPSFolderSmallView) findViewById(R.id.trackviewFolder);
        folderView.app = app;
        listView = (ListView) findViewById(R.id.trackviewList);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        // The second argument is true when the screen is recreated from saved state.
        adapter = new TrackListAdapter(this, bundle != null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        if (bundle != null) {
            // The saved check list replaces the adapter's own list. A missing key gives null,
            // which is turned into an empty list so later contains and add calls work.
            adapter.checkedPositions = bundle.getIntegerArrayList("number");
            if (adapter.checkedPositions == null) {
                adapter.checkedPositions = new ArrayList<>();
            }
        }
        listView.setAdapter(adapter);
        folderView.populate(adapter.parentId, 0);
        folderView.setListener(new ProgressListener() {
            @Override
            public void onFolderButtonClick() {
                if (!adapter.ready) {
                    return;
                }
                hideKeyboard();
                Intent intent = new Intent(getApplicationContext(), GPSFolderViewActivity.class);
                intent.putExtra("id", 3);
                intent.putExtra("idall", 23);
                intent.putExtra("initfolder", adapter.parentId);
                intent.putExtra("type", 0);
                intent.putExtra("enableshow", true);
                folderLauncher.launch(intent);
            }

            @Override
            public void onFolderClick(int id) {
                if (!adapter.ready) {
                    return;
                }
                hideKeyboard();
                openFolder(id);
            }
        });
        // Adds the search header to listView, so it must run after listView is assigned. It also
        // creates searchInput and searchHelper, which hideKeyboard needs.
        setupSearchHeader();
        updateMenuLabels();
        Intent intent = getIntent();
        // "selected" names a track to scroll to on open; the default -1 means none. "anddelete"
        // also opens its delete confirmation.
        int intExtra = intent.getIntExtra("selected", -1);
        boolean booleanExtra = intent.getBooleanExtra("anddelete", false);
        allowExternalWrite[0] = intent.getBooleanExtra("isAllowedExternalWrite", true);
        if (intExtra != -1) {
            selectTrack(intExtra, booleanExtra);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK. Back goes through exitWithResult so the change flag is
        // reported. While the adapter is not ready, exitWithResult returns early and back does
        // nothing.
        if (keyCode == 4) {
            exitWithResult();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // selectMode and the checked track indexes are read back in onCreate under the same keys.
        // Folder and sort settings go through savePreferences.
        super.onSaveInstanceState(bundle);
        bundle.putInt("toggleSelect", selectMode);
        bundle.putIntegerArrayList("number", adapter.checkedPositions);
        adapter.savePreferences();
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's sort thread before the activity is torn down.
        adapter.quitSortThread();
        super.onDestroy();
    }

    /**
     * Adds a track to the current search hits without duplicates. It appends only when
     * filteredItems already has entries; an empty list is left empty.
     */
    void addSearchResult(int index) {
        for (int i = 0; i < adapter.filteredItems.size(); i++) {
            if (adapter.filteredItems.get(i).value == index) {
                return;
            }
        }
        if (adapter.filteredItems.size() > 0) {
            adapter.filteredItems.add(new IntWrapper(index));
        }
    }

    void returnNoChange() {
        // -1 is Activity.RESULT_OK. The empty intent carries no extras, so the caller gets no
        // change flags.
        setResult(-1, new Intent());
    }

    void returnChangePos(double lat, double lon, int index) {
        Intent intent = new Intent();
        intent.putExtra("changepos", true);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        // An index of -1 leaves out "smartviewindex", so only the position is passed back.
        if (index != -1) {
            intent.putExtra("smartviewindex", index);
        }
        setResult(-1, intent);
    }

    /**
     * Keeps the bottom button in step with the check count. Exactly two checks move it to mode 2
     * (２点間). Leaving two checks while in mode 2 returns it to 0 (全選択). Otherwise the label and
     * mode are left as they are.
     */
    void updateSelectLabel() {
        String str;
        TextView textView = (TextView) bottomBar.findViewById(R.id.menuBottomBarItem0);
        if (adapter.countChecked() == 2) {
            selectMode = 2;
            str = "２点間";
        } else if (selectMode == 2) {
            selectMode = 0;
            str = "全選択";
        } else {
            return;
        }
        textView.setText(str);
    }

    /**
     * Clears the filter and the search text without refreshing; callers refresh afterwards.
     */
    void clearSearch() {
        adapter.filteredItems.clear();
        searchInput.setText("");
        // setText("") fires onTextChanged, which sets textChanged to true. It is reset here so the
        // next focus can show the history dropdown.
        textChanged = false;
    }

    void clearSelection() {
        // -1 means no single highlighted track; the notify redraws the rows without that
        // highlight.
        adapter.selectedIndex = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Ignored until the adapter is ready. When anything marked the adapter dirty, the result
     * carries "changetrk"; otherwise an empty RESULT_OK is set. History entries of type 0 are
     * cleared on both paths before finishing.
     */
    void exitWithResult() {
        if (!adapter.ready) {
            return;
        }
        if (adapter.dirty) {
            Intent intent = new Intent();
            intent.putExtra("changetrk", true);
            setResult(-1, intent);
        } else {
            returnNoChange();
        }
        app.trackStore.historyLog.clearType(0);
        finish();
    }

    /**
     * Asks whether to join the checked tracks in time order or in selection order. A new track is
     * created and the originals stay. Nothing happens when no track is checked.
     */
    void connectSelectedTracks() {
        int countChecked = adapter.countChecked();
        if (countChecked > 0) {
            String str = String.format(Locale.US, "%d", countChecked) + "個のトラックを接続します。\nもとのトラックは残したまま新しいトラックを作成します。";
            ChoiceDialog choiceDialog = new ChoiceDialog(this, str);
            TrackViewActivity activity = this;
            ValueProvider timeOrderAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    // visibility gets one entry per track in the store: the track's selected flag
                    // when it is in the current folder, false otherwise. For example, with four
                    // tracks where 1 and 3 are selected, it holds [false, true, false, true].
                    ArrayList<Boolean> visibility = new ArrayList<>();
                    boolean timeOrdered = false;
                    boolean first = true;
                    for (int i = 0; i < app.trackStore.tracks.size(); i++) {
                        if (app.trackStore.isTrackVisible(i, adapter.parentId, 0)) {
                            visibility.add(app.trackStore.tracks.get(i).selected);
                            if (app.trackStore.tracks.get(i).selected && first) {
                                first = false;
                                // Only the first selected track, in store order, decides
                                // timeOrdered from its hasTimestamps.
                                timeOrdered = app.trackStore.tracks.get(i).hasTimestamps;
                            }
                        } else {
                            visibility.add(false);
                        }
                    }
                    boolean finalTimeOrdered = timeOrdered;
                    // When haveSameTimeMode is false, the user picks: choice 0 joins with reorder
                    // true, choice 1 joins with false, and choice 2 (キャンセル) does nothing.
                    if (!app.trackStore.haveSameTimeMode(visibility)) {
                        String[] choices = {"時刻はそのまま使う", "推定時刻に書き換え", "キャンセル"};
                        new AlertDialog.Builder((Context) activity, R.style.StandardAlertDialog)
                            .setTitle("選択したトラックには実際の時刻と、推定時刻が混在しています。")
                            .setItems(choices, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    if (which != 0) {
                                        if (which == 1) {
                                            connectWithOrder(visibility, false);
                                        }
                                        return;
                                    }
                                    connectWithOrder(visibility, true);
                                }
                            }).show();
                    } else if (finalTimeOrdered && !app.trackStore.areTracksSequential(visibility)) {
                        new AlertDialog.Builder((Context) activity, R.style.StandardAlertDialog)
                            .setTitle("時刻の重複確認")
                            .setMessage("選択したトラックの時刻に同じものがあるか、前後する部分があります。\nこのまま接続を行いますか？")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    connectWithOrder(visibility, finalTimeOrdered);
                                }
                            }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                }
                            }).show();
                    } else {
                        connectWithOrder(visibility, finalTimeOrdered);
                    }
                    return true;
                }
            };
            ValueProvider selectionOrderAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    // Passes checkedPositions as it is, so the join follows the order the tracks
                    // were checked in rather than store order.
                    int newIndex = app.trackStore.joinTracks(adapter.checkedPositions);
                    // A negative result means nothing was joined, and no naming dialog opens.
                    if (newIndex >= 0) {
                        FragmentManager fragmentManager = getFragmentManager();
                        TrackPropertyDialog trackPropertyDialog = new TrackPropertyDialog();
                        trackPropertyDialog.props = app.trackStore.cloneTrackForSave(app.trackStore.tracks.get(newIndex));
                        trackPropertyDialog.flags = 2;
                        trackPropertyDialog.replaceIndex = newIndex;
                        trackPropertyDialog.cancelShouldRemove = true;
                        trackPropertyDialog.title = "接続後のトラック名を設定";
                        trackPropertyDialog.show(fragmentManager, "G");
                    }
                    return true;
                }
            };
            ValueProvider cancelAction = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    return true;
                }
            };
            choiceDialog.addItem("時刻順に接続", timeOrderAction);
            choiceDialog.addItem("選択した順に接続", selectionOrderAction);
            choiceDialog.addItem("キャンセル", cancelAction);
            choiceDialog.showLocked(this);
        }
    }

    /**
     * Joins the tracks marked true in list, with reorder passed on to joinSelectedTracks. A
     * non-negative result is the new track's index. That track then opens in the property dialog
     * with cancelShouldRemove set and a naming title.
     */
    void connectWithOrder(ArrayList<Boolean> list, boolean reorder) {
        int i = app.trackStore.joinSelectedTracks(list, reorder);
        if (i >= 0) {
            FragmentManager fragmentManager = getFragmentManager();
            TrackPropertyDialog trackPropertyDialog = new TrackPropertyDialog();
            trackPropertyDialog.props = app.trackStore.cloneTrackForSave(app.trackStore.tracks.get(i));
            trackPropertyDialog.flags = 2;
            trackPropertyDialog.replaceIndex = i;
            trackPropertyDialog.cancelShouldRemove = true;
            trackPropertyDialog.title = "接続後のトラック名を設定";
            trackPropertyDialog.show(fragmentManager, "G");
        }
    }

    /**
     * Copies the track and opens the copy in the property dialog to name it, with
     * cancelShouldRemove set as for joined tracks. A negative index from copyTrack means no copy
     * was made, and no dialog opens.
     */
    void copyTrackName(int index) {
        int i = app.trackStore.copyTrack(index);
        if (i >= 0) {
            FragmentManager fragmentManager = getFragmentManager();
            TrackPropertyDialog trackPropertyDialog = new TrackPropertyDialog();
            trackPropertyDialog.props = app.trackStore.cloneTrackForSave(app.trackStore.tracks.get(i));
            trackPropertyDialog.flags = 2;
            trackPropertyDialog.replaceIndex = i;
            trackPropertyDialog.cancelShouldRemove = true;
            trackPropertyDialog.title = "コピー後のトラック名を設定";
            trackPropertyDialog.show(fragmentManager, "G");
        }
    }

    // requestCode 5: folder picker, 10: screens opened for a single track
    private void handleActivityResult(int resultCode, int requestCode, ActivityResult result) {
        // -1 is Activity.RESULT_OK; canceled results and results without data are dropped.
        if (resultCode != -1) return;
        Intent data = result.getData();
        if (data == null) return;
        if (requestCode == 5) {
            // Each folder-picker result clears the search first; the extras are then checked in
            // order, and the first one present ends the method.
            clearSearch();
            int selectedFolder = data.getIntExtra("selectedfolder", -1);
            if (selectedFolder != -1) {
                switchFolder(selectedFolder);
                return;
            }
            int moveFolder = data.getIntExtra("foldermovefolder", -1);
            if (moveFolder != -1) {
                openMovePicker(moveFolder);
                return;
            }
            int doneItem = data.getIntExtra("completedmoveitem", -1);
            if (doneItem != -1) {
                openFolder(adapter.parentId);
                return;
            }
            // When the picker reports markchanged, the adapter becomes dirty so leaving the screen
            // reports "changetrk".
            boolean changed = data.getBooleanExtra("markchanged", false);
            if (changed) {
                adapter.dirty = changed;
                adapter.notifyDataSetChanged();
            }
            // If the current folder id is no longer in categoryTable, the list falls back to
            // folder id 3 and opens it; otherwise the list is just refreshed.
            if (!app.trackStore.categoryTable.items.containsKey(adapter.parentId)) {
                adapter.parentId = 3;
                openFolder(3);
            } else {
                refreshList();
            }
        } else if (requestCode == 10) {
            if (data.getBooleanExtra("changepos", false)) {
                // -9999.0 is used when the extras are missing, and isValidLatLon decides whether
                // the camera moves. A valid position moves the map, records it and leaves through
                // exitWithResult.
                double lat = data.getDoubleExtra("lat", -9999.0);
                double lon = data.getDoubleExtra("lon", -9999.0);
                if (app.trackStore.isValidLatLon(lat, lon)) {
                    app.mapControl.moveCamera(lat, lon, false, false);
                    app.mapStateHolder.recordLocation(lat, lon);
                    exitWithResult();
                }
            }
            if (data.getBooleanExtra("editmiddlepoint", false)) {
                int returnType = data.getIntExtra("returnType", -1);
                int index = data.getIntExtra("index", -1);
                int point = data.getIntExtra("point", -1);
                int direction = data.getIntExtra("direction", -1);
                boolean rtv = data.getBooleanExtra("returnToTrackView", false);
                // All four values must be non-negative before the result is set and the screen
                // closes; a missing extra reads as -1 and blocks it.
                if (returnType >= 0 && index >= 0 && point >= 0 && direction >= 0) {
                    returnEditMiddlePoint(returnType, index, point, direction, rtv);
                    finish();
                }
            }
            // Runs for every request-code-10 result, including those that have already called
            // finish above.
            refreshList();
        }
    }

    private void onFolderResult(ActivityResult result) {
        // The fixed code 5 routes picker results to the folder branch of handleActivityResult.
        handleActivityResult(result.getResultCode(), 5, result);
    }

    private void onEditResult(ActivityResult result) {
        // The fixed code 10 routes per-track screen results to the position and edit branch.
        handleActivityResult(result.getResultCode(), 10, result);
    }

    /**
     * Builds the search header and adds it as the list's header view. That is why selectTrack adds
     * getHeaderViewsCount when scrolling. It also wires searchInput, the clear button and the
     * history popup, whose fields other methods use.
     */
    void setupSearchHeader() {
        RelativeLayout headerLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.searchtableheader_layout, null);
        searchInput = (EditText) headerLayout.findViewById(R.id.searchheaderEditText);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint("名前や備考を検索");
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Action 0 is KeyEvent.ACTION_DOWN and key code 66 is KEYCODE_ENTER. Enter runs a
                // user search and stores the text in the search history. Returning true consumes
                // the key.
                if (event.getAction() == 0 && keyCode == 66) {
                    searchTracks(searchInput.getText().toString(), true);
                    searchHelper.addHistory(searchInput.getText().toString());
                    searchHelper.setDropDownVisible(false);
                    searchInput.clearFocus();
                    textChanged = false;
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the history dropdown and marks textChanged, so focusing the field
                // again does not reopen the dropdown over the typing.
                textChanged = true;
                searchHelper.setDropDownVisible(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchClear = (Button) headerLayout.findViewById(R.id.searchheaderClear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing empties the text and the hit list and refreshes. textChanged is reset
                // after setText, since setText itself sets it through the watcher.
                searchInput.setText("");
                searchHelper.setDropDownVisible(false);
                adapter.filteredItems.clear();
                refreshList();
                searchInput.clearFocus();
                textChanged = false;
            }
        });
        searchHelper = new HistoryPopup(this, searchInput, searchInput, "TrackViewActivity");
        searchHelper.setListener(new FileListener() {
            @Override
            public void onFileResult(String fileName, boolean selected) {
                // A history pick runs searchTracks with the popup's selected flag as
                // userInitiated, so the flag decides whether checks are reset and the no-result
                // toast is shown.
                searchTracks(fileName, selected);
                searchHelper.setDropDownVisible(false);
                searchInput.clearFocus();
                textChanged = false;
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The dropdown shows only when focus arrives and nothing has been typed since the
                // last search or clear.
                if (hasFocus && !textChanged) {
                    searchHelper.setDropDownVisible(true);
                }
            }
        });
        listView.addHeaderView(headerLayout);
    }
}
