/*
 * Shows the folder tree through FolderListController in one of several modes set by intent extras:
 * browsing, picking a folder (selector, dialog or property mode), moving a folder, or moving
 * items. showFolderActions builds a per-folder action sheet whose entries call the dialog methods
 * here. Those methods edit app.model.tree and the waypoint and track lists, save them, then reload
 * the list with setData and rebuildView. Results go back through setResult extras (selectedfolder,
 * foldermovefolder, completedmoveitem, markchanged) followed by finish. A HandlerThread backs
 * handler, on which the export tasks run.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class GPSFolderViewActivity extends androidx.appcompat.app.AppCompatActivity {

    private ListView listView = null;
    private Button button = null;
    /**
     * Uses folderThread's looper, so posted export tasks run off the main thread, one after
     * another in posting order.
     */
    Handler handler;
    /**
     * Created in onCreate; the dialog methods read displayMode and fallbackLevel from it, and
     * after a model change they pass its own current values back to setData.
     */
    FolderListController folderList = null;
    private HandlerThread folderThread;

    private SettingsStore settings = SettingsStore.getInstance();
    SuperDemApplication app = null;

    /**
     * Id of the folder being moved, or -1 when no folder move is pending. While it is set,
     * showFolderActions goes straight to moveFolderHere; applyMove resets it to -1.
     */
    private int moveFolder = -1;
    /**
     * Index of a single waypoint or track to move, or -1. moveItems holds several indices instead
     * and is null when the intent has no such extra.
     */
    private int moveItem = -1;
    private ArrayList<Integer> moveItems = new ArrayList<>();
    /**
     * When true, the action sheet offers only the select entry, with no create, move, export,
     * rename or delete.
     */
    private boolean selector = false;
    /**
     * Changes the select label to "ここに保存" and hides the move, export and delete entries.
     */
    private boolean dialogMode = false;
    /**
     * Changes the select label to "ここを選択" unless dialogMode is also set, and hides move, export
     * and delete.
     */
    private boolean propertyMode = false;
    /**
     * When true, returnSelectedFolder refuses ids 21, 22 and 23 with a notice.
     */
    private boolean excludeAllFolder = false;
    /**
     * Passed to setData as its last flag; onCreate forces it to false in any move mode.
     */
    private boolean enableShow = false;
    /**
     * A one-element array so PhotoZipExportTask can read it through the owner; it defaults to true
     * when the extra is missing.
     */
    boolean[] allowExternalWrite = { true };
    /**
     * Copied into folderList.selectedFolder before the first setData.
     */
    private int hideFolder = -1;

    /**
     * Sets RESULT_OK with only the markchanged flag; callers call finish right after. The close
     * button and the "いいえ" buttons of both move confirmations use it.
     */
    void returnChanged() {
        Intent data = new Intent();
        data.putExtra("markchanged", folderList.changed);
        setResult(RESULT_OK, data);
    }

    /**
     * Reports the moved id and ends the screen. When pressedFolder is 21, 22 or 23, a note first
     * says the item stays visible in that folder, and the result is set only when OK is pressed.
     * For any other folder the result is set and the screen closes at once.
     */
    void completeMove(final int id) {
        // 21: all points, 23: all tracks, 22: all routes
        if (folderList.pressedFolder == 21 ||
                folderList.pressedFolder == 22 ||
                folderList.pressedFolder == 23) {
            String title = "フォルダへの移動完了";
            String msg = "";
            if (folderList.pressedFolder == 21) {
                msg = "フォルダへ正常に移動しました。\n[すべてのポイント]を表示していますので、移動したポイントは引き続き表示されています。";
            } else if (folderList.pressedFolder == 23) {
                msg = "フォルダへ正常に移動しました。\n[すべてのトラック]を表示していますので、移動したトラックは引き続き表示されています。";
            } else if (folderList.pressedFolder == 22) {
                msg = "フォルダへ正常に移動しました。\n[すべてのルート]を表示していますので、移動したルートは引き続き表示されています。";
            }
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        Intent data = new Intent();
                        data.putExtra("completedmoveitem", id);
                        data.putExtra("markchanged", folderList.changed);
                        setResult(RESULT_OK, data);
                        finish();
                    } }).show();
        } else {
            Intent data = new Intent();
            data.putExtra("completedmoveitem", id);
            data.putExtra("markchanged", folderList.changed);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These values are restored first; the intent extras read below only assign moveFolder,
        // moveItem and selector on a fresh start.
        if (savedInstanceState != null) {
            moveFolder = savedInstanceState.getInt("moveFolder");
            moveItem = savedInstanceState.getInt("moveItem");
            selector = savedInstanceState.getBoolean("selector");
        }
        // The thread is started before its looper is taken for handler; onDestroy stops it.
        folderThread = new HandlerThread("folderThread");
        folderThread.start();
        handler = new Handler(folderThread.getLooper());
        setContentView(R.layout.activity_gpsfolderview);
        final View root = findViewById(R.id.folderviewRoot);
        app = (SuperDemApplication)getApplication();
        Intent intent = getIntent();
        int id = intent.getIntExtra("id", -1);
        int idall = intent.getIntExtra("idall", -1);
        int initfolder = intent.getIntExtra("initfolder", -1);
        int displaymode = intent.getIntExtra("type", -1);
        moveFolder = savedInstanceState != null ? moveFolder : intent.getIntExtra("movefolder", -1);
        moveItem = savedInstanceState != null ? moveItem : intent.getIntExtra("moveitem", -1);
        // Read from the intent even on restore, because onSaveInstanceState does not store it.
        moveItems = intent.getIntegerArrayListExtra("moveitems");    // null if not exists
        selector = savedInstanceState != null ? selector : intent.getBooleanExtra("selector", false);
        dialogMode = intent.getBooleanExtra("dialogmode", false);
        propertyMode = intent.getBooleanExtra("propertymode", false);
        excludeAllFolder = intent.getBooleanExtra("excludeAllFolder", false);
        enableShow = intent.getBooleanExtra("enableshow", false);
        allowExternalWrite[0] = intent.getBooleanExtra("isAllowedExternalWrite", true);
        hideFolder = intent.getIntExtra("hideFolder", -1);
        // Show is turned off in any move mode: folder, single item or item list.
        if (moveFolder != -1 || moveItem != -1 || moveItems != null) {
            enableShow = false;
        }
        folderList = new FolderListController(this, root);
        // The list is filled only when all four extras are present; with any of them missing, the
        // view is left unbuilt.
        if (id != -1 && idall != -1 && initfolder != -1 && displaymode != -1) {
            folderList.selectedFolder = hideFolder;
            folderList.setData(id, idall, displaymode, initfolder, enableShow);
            folderList.buildLayout();
        }
        button = (Button)findViewById(R.id.folderviewButton);
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {

            // The close button returns only the changed flag.
            returnChanged();
            finish();

        } });

        TextView title = (TextView)findViewById(R.id.folderviewTitle);
        // A folder move takes precedence over an item move for the title text.
        if (moveFolder != -1) {
            title.setText("移動先フォルダを選択してください");
        } else if (moveItem != -1 || moveItems != null) {
            title.setText("移動先のフォルダを選択してください");
        }

        final Activity activity = this;
        // Runs once after the first layout, to scroll the pressed folder into view.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final HorizontalScrollView listScroll = (HorizontalScrollView) findViewById(R.id.folderviewList);
                        final ScrollView vScroll = (ScrollView) findViewById(R.id.folderviewVscroll);
                        final FileNames.IntPair pos = folderList.getItemPosition(folderList.pressedFolder, -2);
                        Point point = new Point();
                        activity.getWindowManager().getDefaultDisplay().getSize(point);
                        // A coordinate at or below half the screen size becomes 0, so that axis
                        // stays at its start. On a 1080-pixel-wide screen, x = 400 scrolls to 0
                        // and x = 800 scrolls to 800.
                        if (pos.first <= point.x / 2) {
                            pos.first = 0;
                        }
                        if (pos.second <= point.y / 2) {
                            pos.second = 0;
                        }
                        // The scrolls are posted so they run after the current layout pass
                        // completes.
                        listScroll.post(new Runnable() {
                            public void run() {
                                listScroll.scrollTo(pos.first, 0);
                            }
                        });
                        vScroll.post(new Runnable() {
                            public void run() {
                                vScroll.scrollTo(0, pos.second);
                            }
                        });
                        // Removing the listener limits the scroll to the first layout; otherwise
                        // every later relayout would jump the lists back.
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Only the three fields that onCreate restores are saved; the other modes come from the
        // intent again.
        super.onSaveInstanceState(bundle);
        bundle.putInt("moveFolder", moveFolder);
        bundle.putInt("moveItem", moveItem);
        bundle.putBoolean("selector", selector);
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets messages that are already due run before the thread's looper stops.
        folderThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Walks the tree below id depth-first. For each direct child it removes the waypoints or
     * tracks reported for that child in the current mode, appends the child to nodelist, recurses
     * into it, and resets fallbackLevel if it named that child. The tree itself is left unchanged;
     * callers remove the collected ids and save. Example: for 101 with child 102 and grandchild
     * 103, nodelist becomes [102, 103].
     */
    void collectSubtree(int id, ArrayList<Integer> nodelist) {
        // Each call scans every item in the tree to find the children of id.
        for (Integer childid: app.model.tree.items.keySet()) {
            if (app.model.tree.items.get(childid).parent == id) {
                // display mode: 2 points, 1 routes, 0 tracks
                if (folderList.displayMode == 2) {
                    // The index runs backwards so that each removal does not shift the entries
                    // still to be checked.
                    for (int pi = app.model.waypoints.size() - 1; pi >= 0; pi--) {
                        if (app.model.isWaypointVisible(pi, childid)) {
                            app.model.removeWaypoint(pi, false);
                        }
                    }
                } else if (folderList.displayMode == 1) {
                    for (int ri = app.model.tracks.size() - 1; ri >= 0; ri--) {
                        if (app.model.isTrackVisible(ri, childid, 1)) {
                            app.model.removeTrack(ri, false);
                        }
                    }
                } else if (folderList.displayMode == 0) {
                    for (int ri = app.model.tracks.size() - 1; ri >= 0; ri--) {
                        if (app.model.isTrackVisible(ri, childid, 0)) {
                            app.model.removeTrack(ri, false);
                        }
                    }
                }
                nodelist.add(childid);
                collectSubtree(childid, nodelist);
                // A fallback folder that is being removed is replaced by the fixed level for the
                // mode: 1, 2 or 3 for modes 2, 1 and 0.
                if (folderList.fallbackLevel == childid) {
                    if (folderList.displayMode == 2) {
                        folderList.fallbackLevel = 1;
                    } else if (folderList.displayMode == 1) {
                        folderList.fallbackLevel = 2;
                    } else if (folderList.displayMode == 0) {
                        folderList.fallbackLevel = 3;
                    }
                }
                // Runs once for each child found, after that child's items are gone.
                app.pointNavigator.refreshState();
            }
        }
    }

    /**
     * Highlights the target, then reparents folder id under idx through applyMove.
     */
    void moveFolderTo(final int id, final int idx) {

        folderList.setHighlightedFolder(idx);
        applyMove(id, idx);

    }

    /**
     * Asks for a name and adds a folder under id. An empty name, or a name that tree.findId
     * already finds under id, brings a notice and leaves the tree unchanged. Otherwise the tree is
     * saved and the list is reloaded.
     */
    void createFolderDialog(final int id) {

        folderList.setHighlightedFolder(id);
        final EditText txt = new EditText(this);
        txt.requestFocus();
        final Activity activity = this;
        new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("フォルダの作成")
                .setMessage("フォルダ名を決めてください")
                .setView(txt)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {

                    String name = txt.getText().toString();
                    if (name.equals("")) {
                        (new AlertDialog.Builder((Activity)activity, R.style.StandardAlertDialog))
                                .setTitle("空白の名前")
                                .setMessage("名前がありません。入れ直してください。")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                                } }).show();
                        return;
                    }
                    if (app.model.tree.findId(name, id) != -1) {
                        String msg = "\"" + name + "\"と同じ名前のフォルダがあります。名前を変えてください。";
                        (new AlertDialog.Builder((Activity)activity, R.style.StandardAlertDialog))
                                .setTitle("名前の競合")
                                .setMessage(msg)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                                } }).show();
                        return;
                    }
                    app.model.tree.addItem(name, id);
                    app.model.tree.save();
                    // Calling setData with the list's own current values reloads it from the model
                    // without changing what is shown.
                    folderList.setData(folderList.rootFolder, folderList.parentFolder,
                            folderList.displayMode, folderList.fallbackLevel, folderList.showButtons);
                    folderList.rebuildView();

                } }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                } }).show();

    }

    /**
     * After confirmation, removes the folder, every folder below it and the items of the current
     * mode shown in them, then saves the tree and the matching table. The same steps repeat for
     * each mode, with a different item list and fallback value.
     */
    void deleteFolderDialog(final int id) {

        folderList.setHighlightedFolder(id);
        String msg = "";
        if (folderList.displayMode == 2) {
            msg = "\"" + app.model.tree.getName(id) + "\"とフォルダ内のフォルダとポイントを全て削除してよろしいですか?";
        } else if (folderList.displayMode == 0) {
            msg = "\"" + app.model.tree.getName(id) + "\"とフォルダ内のフォルダとトラックを全て削除してよろしいですか?";
        } else if (folderList.displayMode == 1) {
            msg = "\"" + app.model.tree.getName(id) + "\"とフォルダ内のフォルダとルートを全て削除してよろしいですか?";
        }
        new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("フォルダの削除")
                .setMessage(msg)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    if (folderList.displayMode == 2) {
                        // This loop clears the items of id itself; collectSubtree clears the items
                        // of its descendants.
                        for (int pi = app.model.waypoints.size() - 1; pi >= 0; pi--) {
                            if (app.model.isWaypointVisible(pi, id)) {
                                app.model.removeWaypoint(pi, false);
                            }
                        }
                        ArrayList<Integer> nodelist = new ArrayList<Integer>();
                        // nodelist holds only descendants; id is removed after them.
                        collectSubtree(id, nodelist);
                        for (int i = 0; i < nodelist.size(); i++) {
                            app.model.tree.removeItem(nodelist.get(i));
                        }
                        app.model.tree.removeItem(id);
                        app.model.tree.save();
                        // removeWaypoint was called with false and the table is saved once here;
                        // the track branches save with saveTrackTable instead.
                        app.model.saveWaypointTable();
                        // The fallback is reset here for id itself; collectSubtree resets it for
                        // descendants.
                        if (folderList.fallbackLevel == id) {
                            folderList.fallbackLevel = 1;
                        }
                    } else if (folderList.displayMode == 1) {
                        for (int ri = app.model.tracks.size() - 1; ri >= 0; ri--) {
                            if (app.model.isTrackVisible(ri, id, 1)) {
                                app.model.removeTrack(ri, false);
                            }
                        }
                        ArrayList<Integer> nodelist = new ArrayList<Integer>();
                        collectSubtree(id, nodelist);
                        for (int i = 0; i < nodelist.size(); i++) {
                            app.model.tree.removeItem(nodelist.get(i));
                        }
                        app.model.tree.removeItem(id);
                        app.model.tree.save();
                        app.model.saveTrackTable();
                        if (folderList.fallbackLevel == id) {
                            folderList.fallbackLevel = 2;
                        }
                    } else if (folderList.displayMode == 0) {
                        for (int ri = app.model.tracks.size() - 1; ri >= 0; ri--) {
                            if (app.model.isTrackVisible(ri, id, 0)) {
                                app.model.removeTrack(ri, false);
                            }
                        }
                        ArrayList<Integer> nodelist = new ArrayList<Integer>();
                        collectSubtree(id, nodelist);
                        for (int i = 0; i < nodelist.size(); i++) {
                            app.model.tree.removeItem(nodelist.get(i));
                        }
                        app.model.tree.removeItem(id);
                        app.model.tree.save();
                        app.model.saveTrackTable();
                        if (folderList.fallbackLevel == id) {
                            folderList.fallbackLevel = 3;
                        }
                    }
                    // The list reloads, then map overlays and pointNavigator are refreshed after the
                    // model change.
                    folderList.setData(folderList.rootFolder, folderList.parentFolder,
                            folderList.displayMode, folderList.fallbackLevel, folderList.showButtons);
                    folderList.rebuildView();
                    // The map is redrawn because the removed items may have been on it.
                    app.mapControl.redraw();
                    app.pointNavigator.refreshState();
                } }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                } }).show();

    }

    /**
     * Ends the screen, returning id as the folder chosen for a move.
     */
    void returnMoveFolder(final int id) {
        folderList.setHighlightedFolder(id);
        Intent data = new Intent();
        data.putExtra("foldermovefolder", id);
        data.putExtra("markchanged", folderList.changed);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Renames folder id with its current name already filled in. Clashes are checked among the
     * folders that share id's parent. A match on id itself counts as no clash, so an unchanged
     * name is accepted.
     */
    void renameFolderDialog(final int id) {

        folderList.setHighlightedFolder(id);
        final EditText txt = new EditText(this);
        txt.setText(app.model.tree.getName(id));
        txt.requestFocus();
        final Activity activity = this;
        new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                .setTitle("フォルダ名の変更")
                .setMessage("フォルダ名を決めてください")
                .setView(txt)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {

                    String name = txt.getText().toString();
                    if (name.equals("")) {
                        (new AlertDialog.Builder((Activity)activity, R.style.StandardAlertDialog))
                                .setTitle("空白の名前")
                                .setMessage("名前がありません。入れ直してください。")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                                } }).show();
                        return;
                    }
                    int found = app.model.tree.findId(name, app.model.tree.items.get(id).parent);
                    if (found != -1 && found != id) {
                        String msg = "\"" + name + "\"と同じ名前のフォルダがあります。名前を変えてください。";
                        (new AlertDialog.Builder((Activity)activity, R.style.StandardAlertDialog))
                                .setTitle("名前の競合")
                                .setMessage(msg)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                                } }).show();
                        return;
                    }
                    app.model.tree.setName(id, name);
                    app.model.tree.save();
                    folderList.setData(folderList.rootFolder, folderList.parentFolder,
                            folderList.displayMode, folderList.fallbackLevel, folderList.showButtons);
                    folderList.rebuildView();

                } }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                } }).show();

    }

    /**
     * Returns id as the selected folder and closes the screen. When excludeAllFolder is set, ids
     * 21, 22 and 23 bring a notice instead and nothing is returned.
     */
    void returnSelectedFolder(final int id) {
        if (excludeAllFolder &&
                (id == 21 || id == 22 || id == 23)) {
            // non selectable
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("選択不可")
                    .setMessage("ここは選択できません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    } }).show();
            return;
        }
        folderList.setHighlightedFolder(id);
        Intent data = new Intent();
        data.putExtra("selectedfolder", id);
        data.putExtra("markchanged", folderList.changed);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Builds the action sheet for folder id. In folder-move mode it goes straight to
     * moveFolderHere. In item-move mode it offers only "move here" and "create". Otherwise it
     * offers select, and unless selector is set also create and export, plus move, rename and
     * delete according to id and mode. Example in point mode, outside dialog and property mode: id
     * 150 gets all six entries, id 50 gets select, create and export, and id 21 gets only select.
     */
    void showFolderActions(final int id) {

        if (moveFolder != -1) {
            // move folder mode
            moveFolderHere(id);
            return;
        }
        String title = "\"" + app.model.tree.getName(id) + "\"フォルダの操作";
        ChoiceDialog actionSheet = new ChoiceDialog(this, title);

        ValueProvider<Boolean> selectAction = new ValueProvider<Boolean>() {

            @Override
            public Boolean get() {

                returnSelectedFolder(id);
                return true;
            }

        };

        ValueProvider<Boolean> moveAction = new ValueProvider<Boolean>() {

            @Override
            public Boolean get() {

                returnMoveFolder(id);
                return true;
            }

        };

        ValueProvider<Boolean> createAction = new ValueProvider<Boolean>() {

            @Override
            public Boolean get() {

                createFolderDialog(id);
                return true;
            }

        };

        final Activity activity = this;

        // Shares a finished output path through the app's FileProvider with the application/gdb
        // type. The chooser starts only if some app resolves the send intent.
        ResultCallback<String> exportCallback = new ResultCallback<String>() {
            @Override
            public void onResult(String outPath) {
                Uri uri = FileProvider.getUriForFile(
                        activity, "com.cyratix.superdem.fileprovider", new File(outPath));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("application/gdb");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooser = Intent.createChooser(intent, "外部への出力");
                if (intent.resolveActivity(getPackageManager())!=null) {
                    startActivity(chooser);
                }
            }
        };

        // The export submenu gets this activity both as owner and as the context for its dialogs.
        ExportMenu exportSubmenu = new ExportMenu(this, this, id, exportCallback);

        ValueProvider<Boolean> rename = new ValueProvider<Boolean>() {

            @Override
            public Boolean get() {

                renameFolderDialog(id);
                return true;
            }

        };

        ValueProvider<Boolean> delete = new ValueProvider<Boolean>() {

            @Override
            public Boolean get() {

                deleteFolderDialog(id);
                return true;
            }

        };

        ValueProvider<Boolean> moveItemsHere = new ValueProvider<Boolean>() {

            @Override
            public Boolean get() {

                moveItemsTo(id);
                return true;
            }

        };

        if (moveItem != -1 || moveItems != null) {
            // move item mode
            actionSheet.addItem("ここへ移動", moveItemsHere);
            actionSheet.addItem("ここにフォルダ作成", createAction);
        } else {
            // The select label falls back to "フォルダ内を表示" when neither dialogMode nor propertyMode
            // is set.
            actionSheet.addItem(dialogMode ? "ここに保存" : (propertyMode ? "ここを選択" : "フォルダ内を表示"), selectAction);
            if (!selector) {
                if (folderList.displayMode == 2) {
                    if (id != 21) {
                        // Only folders with id at least 101 can be moved, and later renamed or
                        // deleted; lower ids get only create and export.
                        if (id >= 101 && !dialogMode && !propertyMode) {
                            actionSheet.addItem("フォルダを移動", moveAction);
                        }
                        actionSheet.addItem("ここにフォルダ作成", createAction);
                        if (!dialogMode && !propertyMode) {
                            actionSheet.addItem("外部への出力", exportSubmenu);
                        }
                        if (id >= 101) {
                            actionSheet.addItem("名前変更", rename);
                            if (!dialogMode && !propertyMode) {
                                actionSheet.addItem("削除", delete);
                            }
                        }
                    }
                } else if (folderList.displayMode == 0) {
                    if (id != 23) {
                        if (id >= 101 && !dialogMode && !propertyMode) {
                            actionSheet.addItem("フォルダを移動", moveAction);
                        }
                        actionSheet.addItem("ここにフォルダ作成", createAction);
                        if (!dialogMode && !propertyMode) {
                            actionSheet.addItem("外部への出力", exportSubmenu);
                        }
                        if (id >= 101) {
                            actionSheet.addItem("名前変更", rename);
                            if (!dialogMode && !propertyMode) {
                                actionSheet.addItem("削除", delete);
                            }
                        }
                    }
                }
                // This check follows the point and track branches as a separate if, but it yields
                // entries only when displayMode is 1.
                if (folderList.displayMode == 1) {
                    if (id != 22) {
                        if (id >= 101 && !dialogMode && !propertyMode) {
                            actionSheet.addItem("フォルダを移動", moveAction);
                        }
                        actionSheet.addItem("ここにフォルダ作成", createAction);
                        if (!dialogMode && !propertyMode) {
                            actionSheet.addItem("外部への出力", exportSubmenu);
                        }
                        if (id >= 101) {
                            actionSheet.addItem("名前変更", rename);
                            if (!dialogMode && !propertyMode) {
                                actionSheet.addItem("削除", delete);
                            }
                        }
                    }
                }
            }
        }
        actionSheet.showLocked(this);

    }

    /**
     * Reparents id under idx and saves the tree. It then leaves folder-move mode by resetting
     * moveFolder and the title, and reloads the list; the screen stays open.
     */
    void applyMove(int id, int idx) {

        app.model.tree.setParent(id, idx);
        app.model.tree.save();
        moveFolder = -1;
        TextView title = (TextView)findViewById(R.id.folderviewTitle);
        title.setText("フォルダを選択してください");
        folderList.setData(folderList.rootFolder, folderList.parentFolder,
                folderList.displayMode, folderList.fallbackLevel, folderList.showButtons);
        folderList.rebuildView();

    }

    /**
     * Confirms moving the pending item or items into id. loc names the single item, or gives a
     * count such as "3個のポイント" for a list; when both are set, the count wins because it is assigned
     * last. Folders 21, 22 and 23 are refused.
     */
    void moveItemsTo(final int id) {

        String loc = "";
        if (folderList.displayMode == 2) {
            if (moveItem != -1) {
                loc = app.model.waypoints.get(moveItem).name;
            }
            if (moveItems != null) {
                loc = String.format(Locale.US, "%d", moveItems.size()) + "個のポイント";
            }
        } else if (folderList.displayMode == 1) {
            if (moveItem != -1) {
                loc = app.model.tracks.get(moveItem).name;
            }
            if (moveItems != null) {
                loc = String.format(Locale.US, "%d", moveItems.size()) + "個のルート";
            }
        } else if (folderList.displayMode == 0) {
            if (moveItem != -1) {
                loc = app.model.tracks.get(moveItem).name;
            }
            if (moveItems != null) {
                loc = String.format(Locale.US, "%d", moveItems.size()) + "個のトラック";
            }
        }
        AlertDialog.Builder dialog;
        if (id == 21 || id == 22 || id == 23 ||
                moveFolder == id || app.model.tree.canMove(moveFolder, id)) {
            dialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("移動不可")
                    .setMessage("ここには移動できません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                        }
                    });
        } else {
            String msg = "\"" + loc + "\"を\"" + app.model.tree.getName(id) + "\"の下へ移動してよろしいですか?";
            dialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("フォルダへ移動")
                    .setMessage(msg)
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            if (folderList.displayMode == 2) {
                                if (moveItem != -1) {
                                    app.model.setWaypointCategory(moveItem, id, true);
                                    completeMove(moveItem);
                                }
                                if (moveItems != null) {
                                    // The loop passes false for each index and saves the table
                                    // once after it, while the single move passes true and saves
                                    // nothing here.
                                    for (int i = 0; i < moveItems.size(); i++) {
                                        app.model.setWaypointCategory(moveItems.get(i), id, false);
                                    }
                                    app.model.saveWaypointTable();
                                } else {
                                    return;
                                }
                            } else if (folderList.displayMode == 1) {
                                if (moveItem != -1) {
                                    app.model.setTrackCategory(moveItem, id, true);
                                    completeMove(moveItem);
                                }
                                if (moveItems != null) {
                                    for (int i = 0; i < moveItems.size(); i++) {
                                        app.model.setTrackCategory(moveItems.get(i), id, false);
                                    }
                                    app.model.saveTrackTable();
                                } else {
                                    return;
                                }
                            } else if (folderList.displayMode == 0) {
                                if (moveItem != -1) {
                                    app.model.setTrackCategory(moveItem, id, true);
                                    completeMove(moveItem);
                                }
                                if (moveItems != null) {
                                    for (int i = 0; i < moveItems.size(); i++) {
                                        app.model.setTrackCategory(moveItems.get(i), id, false);
                                    }
                                    app.model.saveTrackTable();
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                            // Reached only for a list move, because every branch returns when
                            // moveItems is null; 0 is reported as the moved id.
                            completeMove(0);
                        }
                    }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Declining closes the screen, returning only the changed flag.
                            returnChanged();
                            finish();
                        }
                    });
        }
        dialog.show();

    }

    /**
     * Confirms moving folder moveFolder under id. Refused targets: the "all" folders, the folder
     * being moved, and any id for which tree.canMove(moveFolder, id) returns false. Declining
     * closes the screen.
     */
    void moveFolderHere(final int id) {

        AlertDialog.Builder dialog;
        if (id == 21 || id == 22 || id == 23 ||
                moveFolder == id || !app.model.tree.canMove(moveFolder, id)) {
            dialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("移動不可")
                    .setMessage("ここには移動できません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                        } });
        } else {
            String msg = "\"" + app.model.tree.getName(moveFolder) + "\"を\"" + app.model.tree.getName(id) + "\"の下へ移動してよろしいですか?";
            dialog = new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("フォルダの移動")
                    .setMessage(msg)
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        // On yes the folder moves and the screen stays open in normal browsing
                        // mode.
                        moveFolderTo(moveFolder, id);
                    } }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        returnChanged();
                        finish();
                    } });
        }
        dialog.show();

    }

}
