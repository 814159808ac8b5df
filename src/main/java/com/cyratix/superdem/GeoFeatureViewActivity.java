/*
 * Manages a list screen over app.featureStore where menus act on one collection or on the selected
 * ones by store index, then call refreshList so the adapter redraws. Slow work, such as making
 * collections visible or writing export files, is posted to a private HandlerThread. Its follow-up
 * is posted back to the main looper, which closes a ProgressDialog and continues. adapter.changed
 * is the shared record of whether anything was altered. It survives recreation through the saved
 * state and becomes result extras when the screen closes through finishWithResult.
 */
package com.cyratix.superdem;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Lists the features held by app.featureStore and lets the user show, hide, reorder, export or
 * delete them. The caller learns the outcome from the result extras "changeFeature",
 * "changePosition" and "gotoselectable".
 */
public class GeoFeatureViewActivity extends AppCompatActivity implements OnItemSelectListener {
    private ListView          featureList = null;
    GeoFeatureAdapter adapter = null;
    private SettingsStore settings = SettingsStore.getInstance();
    SuperDemApplication app = null;
    MenuBar topMenuBar = null;
    private MenuBottomBar bottomMenuBar = null;
    /**
     * 0 means the next press of the first bottom item marks every collection and 1 means it
     * unmarks them; the item's label is set to name that next action both here and in onCreate.
     */
    private int toggleSelect=0;
    /**
     * Only carries the saved value into onCreate, where it seeds adapter.changed; after that
     * adapter.changed is the value that is read.
     */
    private boolean changeFeature=false;
    /**
     * Set to true only in loadFeature just before the screen closes; otherwise it keeps the value
     * restored in onCreate.
     */
    boolean changePosition=false;
    /**
     * Background thread for store loading and file export, started in onCreate and stopped in
     * onDestroy; tasks posted to it run one at a time in the order posted.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    @Override
    public void onItemSelected(GeoDataset dlg, int item) {
        if ( item == 0 ) return;
        if ( item == 1 ) return;
        if ( item == 2 ) {
            refreshList();
        }
    }

    /**
     * With no change recorded the caller gets RESULT_OK and an intent with no extras, so
     * "changeFeature" and "changePosition" read as their defaults; changePosition is only reported
     * together with a change.
     */
    void finishWithResult() {
        Intent resultIntent = new Intent();
        if ( adapter.changed ) {
            resultIntent.putExtra("changeFeature", adapter.changed);
            resultIntent.putExtra("changePosition", changePosition);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Only "gotoselectable" is sent on this path; the change flags are left out even when
     * adapter.changed is true.
     */
    void finishForSelection() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("gotoselectable", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Passes false as the second argument, so this hides collection n, while loadFeature, which
     * passes true, is what the show entry uses. The third argument is true in the single-item
     * calls; the bulk loops pass false and then call onReset, onStop and saveIndex once.
     */
    void showFeature(int n) {
        app.featureStore.setCollectionVisible(n,false,true);
        adapter.changed = true;
        refreshList();
    }
    void hideSelectedFeatures() {
        // Acts on collections whose selected flag is set, using the store index i directly.
        for ( int i=0; i<app.featureStore.collections.size(); i++ ) {
            if ( app.featureStore.collections.get(i).selected ) {
                app.featureStore.setCollectionVisible(i, false, false);
            }
        }
        adapter.changed = true;
        // Runs on the main thread, unlike showAllFeatures; the store is reset, stopped and its
        // index saved once after the loop rather than per collection.
        app.featureStore.onReset();
        app.featureStore.onStop();
        app.featureStore.saveIndex();
        refreshList();
    }
    void toggleSelectAll() {
        TextView menuItem = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem0);
        menuItem.setVisibility(View.VISIBLE);
        // Example: with toggleSelect at 0 the label switches to the deselect text, every
        // collection is marked for delete, and toggleSelect becomes 1; the next call unmarks all
        // of them and returns it to 0.
        menuItem.setText(0 == toggleSelect ? "全解除" : "全選択");
        for ( int i=0; i<app.featureStore.collections.size(); i++ ) {
            if ( 0 == toggleSelect ) {
                app.featureStore.setMarkedForDelete(i, true);
            } else {
                app.featureStore.setMarkedForDelete(i, false);
            }
        }
        // Flips between 0 and 1, the only values this line and the restore in onCreate (default 0)
        // ever store.
        toggleSelect = 1 - toggleSelect;
        refreshList();
    }

    void showOperationMenu() {
        SettingsStore settings = SettingsStore.getInstance();
        int cnt = adapter.countSelected();
        // With nothing selected a notice is shown and the method returns before building the menu,
        // so none of the bulk actions run on an empty selection from here.
        if ( 0 == cnt ) {
            new AlertDialog.Builder(this, R.style.StandardAlertDialog)
                    .setTitle("図形/地物")
                    .setMessage("１つも選択されていません。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            return;
        }
        ChoiceDialog dlg = new ChoiceDialog(this, "図形/地物の操作");
        // Each entry runs its action when chosen and returns true; showAllFeatures only posts to
        // the worker thread, so it returns before the collections are visible.
        ValueProvider<Boolean> showFeatures = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                showAllFeatures();
                return true;
            }
        };
        ValueProvider<Boolean> hideSelectedFeatures = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                GeoFeatureViewActivity.this.hideSelectedFeatures();
                return true;
            }
        };
        ValueProvider<Boolean> delSelectedFeatures = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                adapter.deleteSelected();
                return true;
            }
        };
        dlg.addItem("表示", showFeatures);
        dlg.addItem("消すに設定", hideSelectedFeatures);
        dlg.addItem("削除", delSelectedFeatures);
        dlg.showLocked(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due on the worker finish and drops later ones, so an
        // export or load already posted still runs to its end.
        workerThread.quitSafely();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeoFeatureViewActivity activity = this;
        // The worker is created before anything else because the menus set up below post to
        // workerHandler.
        workerThread = new HandlerThread("featureThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // State is restored before the adapter is built, since adapter.changed is seeded from
        // changeFeature further down.
        if ( null != savedInstanceState ) {
            toggleSelect = savedInstanceState.getInt("toggleSelect");
            changeFeature = savedInstanceState.getBoolean("changeFeature");
            changePosition = savedInstanceState.getBoolean("changePosition");
        }
        setContentView(R.layout.activity_geofeature);
        app = (SuperDemApplication) getApplication();
        topMenuBar = (MenuBar)findViewById(R.id.menubarGeofeature);
        topMenuBar.setTitle("図形/地物");
        topMenuBar.setListener(new MenuBarListener() {
            @Override
            public void onSelectionChanged(int c, int index) {
                // Only index 0 closes the screen, through the same result path as the back key.
                if ( 0 == index ) {
                    finishWithResult();
                }
            }
        });
        bottomMenuBar = (MenuBottomBar) findViewById(R.id.menubottombarGeofeature);
        TextView menuItem0 = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem0);
        menuItem0.setVisibility(View.VISIBLE);
        // The label follows the restored toggleSelect, so after recreation it still names the next
        // select-all action.
        menuItem0.setText(0 == toggleSelect ? "全選択" : "全解除");

        TextView menuItem1 = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem1);
        menuItem1.setVisibility(View.VISIBLE);
        menuItem1.setText("選択メニュー");
        TextView menuItem2 = (TextView) bottomMenuBar.findViewById(R.id.menuBottomBarItem2);
        menuItem2.setVisibility(View.VISIBLE);
        menuItem2.setText("新規作成");
        bottomMenuBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int c, int index) {
                if ( 0 == index ) {
                    toggleSelectAll();
                } else if ( 1 == index ) {
                    showOperationMenu();
                } else if ( 2 == index ) {
                    // Starting a new shape asks first; only the positive button leaves through
                    // finishForSelection, and the negative one does nothing.
                    new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                            .setTitle("新規作成")
                            .setMessage("新しく図形を作成しますか？")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finishForSelection();
                                }
                            })
                            .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            }
        });
        featureList = (ListView) findViewById(R.id.geofeatureviewList);
        featureList.setFastScrollEnabled(true);
        featureList.setFastScrollAlwaysVisible(true);

        // The second argument tells the adapter whether the activity is being recreated from saved
        // state.
        adapter = new GeoFeatureAdapter(this, null != savedInstanceState);
        adapter.changed = changeFeature;
        featureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        featureList.setAdapter(adapter);
        // "selected" is a store index; -1, also the default when the extra is absent, skips
        // scrolling.
        int selectedPosition = getIntent().getIntExtra("selected",-1);
        if ( -1 != selectedPosition ) {
            scrollToPosition(selectedPosition);
        }
        // With an empty store a hint dialog appears about 1000 ms after creation, shown from the
        // main looper.
        if ( 0 == app.featureStore.collections.size() ) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                                    .setTitle("図形/地物")
                                    .setMessage("図形/地物はGeoJSONファイルから読み込むことができます")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }, 1000);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes through finishWithResult so the caller receives the change extras;
            // super is not called for it, so the default back handling does not also run.
            finishWithResult();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; changeFeature is taken from the adapter rather than
        // the field because the adapter holds the current value.
        outState.putInt("toggleSelect",toggleSelect);
        outState.putBoolean("changePosition",changePosition);
        if ( null != adapter ) {
            outState.putBoolean("changeFeature", adapter.changed);
        }
        adapter.onInvalidate();
    }

    void showFeatureMenu(int n) {
        // n is an index into app.featureStore.collections, and each entry below closes over that
        // same n.
        ChoiceDialog dlg = new ChoiceDialog(this,app.featureStore.collections.get(n).name + "の操作");
        ValueProvider<Boolean> showHide = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // Makes collection n visible and then closes the screen with changePosition set;
                // see loadFeature.
                loadFeature(n,true);
                return true;
            }
        };
        ValueProvider<Boolean> hideShow = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                showFeature(n);
                return true;
            }
        };
        ValueProvider<Boolean> raise = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // The list shows the store reversed (GeoFeatureAdapter): up on the screen is down in the store.
                app.featureStore.moveDown(n);
                adapter.changed = true;
                refreshList();
                return true;
            }
        };
        ValueProvider<Boolean> fall = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // Down on the screen is up in the store, the reverse of raise.
                app.featureStore.moveUp(n);
                adapter.changed = true;
                refreshList();
                return true;
            }
        };
        ValueProvider<Boolean> edit = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                FragmentManager fragmentManager = getFragmentManager();
                PropertiesDialog dlg = new PropertiesDialog();
                dlg.setFeature(app.featureStore.collections.get(n),n);
                // resultId 2 equals the only item value onItemSelected acts on, where it calls
                // refreshList.
                dlg.resultId = 2;
                dlg.show(fragmentManager, "G");
                return true;
            }
        };
        ValueProvider<Boolean> export = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // Choosing a format opens a second dialog, and the chosen exporter runs with the
                // same n.
                ChoiceDialog dlg = new ChoiceDialog(GeoFeatureViewActivity.this, "ファイル形式");
                ValueProvider<Boolean> geoJson = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        exportGeoJson(GeoFeatureViewActivity.this,n);
                        return true;
                    }
                };
                ValueProvider<Boolean> gpx = new ValueProvider<Boolean>() {
                    @Override
                    public Boolean get() {
                        exportGpx(GeoFeatureViewActivity.this,n);
                        return true;
                    }
                };
                dlg.addItem("GeoJSON", geoJson);
                dlg.addItem("GPX", gpx);
                dlg.showLocked(GeoFeatureViewActivity.this);
                return true;
            }
        };
        ValueProvider<Boolean> delItem = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // Deletion goes through the adapter rather than through the store directly.
                adapter.deleteFeature(n);
                return true;
            }
        };
        ValueProvider<Boolean> cancel = new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                return true;
            }
        };
        dlg.addItem("表示", showHide);
        dlg.addItem("消す",hideShow);
        dlg.addItem("上へ", raise);
        dlg.addItem("下へ", fall);
        dlg.addItem("プロパティ", edit);
        dlg.addItem("外部への出力", export);
        dlg.addItem("削除", delItem);
        dlg.showLocked(this);
    }

    void refreshList() {
        adapter.notifyDataSetChanged();
    }
    void scrollToPosition(int i) {
        // i is a store index; reversePosition turns it into the list row because the list shows
        // the store in reverse.
        featureList.setSelection(adapter.reversePosition(i));
    }
    void exportGeoJson(Context context, int n) {
        // An out-of-range n returns before any progress dialog is shown, so nothing is left open.
        if ( n < 0 ) return;
        if ( n >= app.featureStore.collections.size() ) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        ProgressDialog dlg = new ProgressDialog();
        dlg.title = "データを作成しています...";
        dlg.showCancel = false;
        // The dialog is shown before the worker task is posted and is closed from the main looper
        // on both success and failure.
        dlg.show(fragmentManager,"L");

        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onResult(String text) {
                // The isVisible check skips finish when the dialog is no longer showing.
                if ( dlg.isVisible() ) {
                    dlg.finish();
                }
                // The exported path is shared as a FileProvider content URI, and
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
                Uri contentUri = FileProvider.getUriForFile(context, "com.cyratix.superdem.fileprovider", new File(text));
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("application/geo+json");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                Intent chooser = Intent.createChooser(shareIntent, "外部への出力");
                // The chooser starts only if some activity handles the share intent; otherwise the
                // file is written but nothing opens.
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooser);
                }

            }
        };
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The collection name is read on the worker thread when the task runs, not when
                // exportGeoJson was called.
                String name = FileNames.sanitizeFileName(app.featureStore.collections.get(n).name);
                // The extension is added unless the name ends with it. For example, "route"
                // becomes "route.geojson", and "a.geojson.bak" becomes "a.geojson.bak.geojson".
                if ( !name.endsWith(".geojson") ) {
                    name += ".geojson";
                }
                // This runs on the worker thread. The result is posted to the main looper: a
                // success goes to the callback, and a failure closes the progress dialog.
                FileNames.StringResult res = app.featureStore.exportGeoJsonFile(name,n,false);
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (res.success) {
                            callback.onResult(res.value);
                        } else if ( dlg.isVisible() ) {
                            dlg.finish();
                        }
                    }
                });
            }
        });
    }
    /**
     * Same flow as exportGeoJson, differing only in the extension, the store export call and the
     * MIME type application/gpx+xml.
     */
    void exportGpx(Context context, int n) {
        if ( n < 0 ) return;
        if ( n >= app.featureStore.collections.size() ) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        ProgressDialog dlg = new ProgressDialog();
        dlg.title = "データを作成しています...";
        dlg.showCancel = false;
        dlg.show(fragmentManager,"L");
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onResult(String text) {
                if ( dlg.isVisible() ) {
                    dlg.finish();
                }
                Uri contentUri = FileProvider.getUriForFile(context, "com.cyratix.superdem.fileprovider", new File(text));
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("application/gpx+xml");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                Intent chooser = Intent.createChooser(shareIntent, "外部への出力");
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooser);
                }

            }
        };
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                String name = FileNames.sanitizeFileName(app.featureStore.collections.get(n).name);
                // Same rule as for GeoJSON: "track" becomes "track.gpx", and any name already
                // ending in ".gpx" is kept.
                if ( !name.endsWith(".gpx") ) {
                    name += ".gpx";
                }
                FileNames.StringResult res = app.featureStore.exportGpxFile(name,n,false);
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (res.success) {
                            callback.onResult(res.value);
                        } else if ( dlg.isVisible() ) {
                            dlg.finish();
                        }
                    }
                });
            }
        });
    }
    /**
     * With finish true the screen closes once collection n is visible and changePosition is set;
     * with false only the list refreshes. Example: the show entry in showFeatureMenu calls
     * loadFeature(n, true), so the caller gets changeFeature=true and changePosition=true.
     */
    void loadFeature(int n,boolean finish) {
        FragmentManager fragmentManager = getFragmentManager();
        ProgressDialog dlg = new ProgressDialog();
        dlg.title = "データを読み込んでいます...";
        dlg.showCancel = false;
        dlg.show(fragmentManager,"L");
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The visibility change and the adapter.changed write both happen on the worker
                // thread; the main-looper step is posted only after them.
                app.featureStore.setCollectionVisible(n,true,true);
                adapter.changed = true;
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Here the dialog is finished without the isVisible check used in the
                        // export paths.
                        dlg.finish();
                        if ( finish ) {
                            changePosition = true;
                            finishWithResult();
                        } else {
                            refreshList();
                        }
                    }
                });
            }
        });
    }
    /**
     * Makes every selected collection visible on the worker thread, then runs the same onReset,
     * onStop and saveIndex sequence as hideSelectedFeatures, but on the main looper after the
     * loop.
     */
    void showAllFeatures() {
        FragmentManager fragmentManager = getFragmentManager();
        ProgressDialog dlg = new ProgressDialog();
        dlg.title = "データを読み込んでいます...";
        dlg.showCancel = false;
        dlg.show(fragmentManager,"L");
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                for ( int i=0; i<app.featureStore.collections.size(); i++ ) {
                    if ( app.featureStore.collections.get(i).selected ) {
                        app.featureStore.setCollectionVisible(i, true, false);
                    }
                }
                adapter.changed = true;
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        dlg.finish();
                        app.featureStore.onReset();
                        app.featureStore.onStop();
                        app.featureStore.saveIndex();
                        refreshList();
                    }
                });
            }
        });
    }
}
