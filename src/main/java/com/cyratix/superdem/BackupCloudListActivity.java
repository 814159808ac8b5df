/*
 * Presents the cloud backups held by the application's cloudBackup object in a ListView and lets
 * the user restore or delete one. onCreate copies each backup's cached timestamp into two lists
 * that run parallel to backupList. A background HandlerThread then asks cloudBackup for fresh
 * timestamps one by one and posts list refreshes to the main thread. Restore passes through
 * showRestoreDialog, confirmRestore and downloadFromDrive, and delete through
 * showDeleteBackupDialog; both install a progress dialog on the shared cloudBackup, and their
 * callbacks clear it again on the main thread. closeWithResult sets the cancelled flag, which
 * stops the timestamp loop and makes late results be ignored.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class BackupCloudListActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Worker thread and its Handler that run the timestamp fetch loop posted in onCreate; the
     * thread is quit in onDestroy.
     */
    private HandlerThread backupThread;
    private Handler backupHandler;
	private ListView listView = null;
	private BackupListAdapter adapter = null;
    /**
     * Shared settings; profileName is compared with backup ids to tell which backup, if any, is
     * running now, and an empty profileName is treated as none running.
     */
    private SettingsStore userSettings = SettingsStore.getInstance();

	/**
	 * Progress dialog of the current delete or download; it is also handed to cloudBackup as
	 * progressView and closed from the result callbacks.
	 */
	private ProgressDialog progressDialog = null;

    private SuperDemApplication app = null;

	private MenuBar		menuBar = null;
    private MenuBottomBar menuBottomBar = null;

    private Handler handler = null;

    private Activity context = this;

    /**
     * Parallel to app.cloudBackup.backupList: entry k holds the timestamp of backup k and whether
     * a fresh timestamp has arrived for it. A successful delete removes index k from all three
     * lists so they stay aligned.
     */
    public ArrayList<Long> timestamps = new ArrayList<>();
    public ArrayList<Boolean> checkedFlags = new ArrayList<>();
    /**
     * Set by closeWithResult; checked by the fetch loop before each request and by each timestamp
     * callback, so no new work starts once the screen is closing.
     */
    private boolean cancelled = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// report OK result to the calling activity
	void sendOkResult() {
		Intent intent = new Intent();
        setResult(RESULT_OK, intent);
	}

    /**
     * Used by the menu bar and the back key. cancelled is set before finishing so the background
     * fetch issues no further requests and drops results that arrive afterwards.
     */
    void closeWithResult() {
        cancelled = true;
        sendOkResult();
        finish();
    }

    /**
     * Refuses when the backup at position has an id equal to profileName, meaning it is the one
     * being backed up now; otherwise asks for confirmation and then sends the request.
     */
    void showDeleteBackupDialog( final int position ) {
        AlertDialog.Builder dlg = null;
        if ( userSettings.profileName.equals(app.cloudBackup.backupList.get(position).id) )
            // backup currently in progress
            dlg = new AlertDialog.Builder( this, R.style.StandardAlertDialog )
                    .setTitle("バックアップ中のデータ")
                    .setMessage( "現在バックアップ中のデータです。バックアップを停止してから実行してください。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        else
            // remote item
            dlg = new AlertDialog.Builder( this, R.style.StandardAlertDialog )
                    .setTitle("バックアップの削除")
                    .setMessage( "バックアップを削除しますか？" )
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // show progress dlg
                            FragmentManager fm = getFragmentManager();
                            // The dialog is shown and registered as cloudBackup.progressView
                            // before the request is sent, so progress can be reported into it.
                            progressDialog = new ProgressDialog();
                            progressDialog.title = "バックアップを削除中..";
                            progressDialog.showCancel = true;
                            progressDialog.closeOnClick = false;
                            progressDialog.show( fm, "LongProgressDialogView" );

                            app.cloudBackup.progressView = progressDialog;
                            ResultCallback<Boolean> callback = new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean success) {
                                    // On success the entry is removed at the same index from
                                    // backupList, timestamps and checkedFlags; deleting position 1
                                    // of 3 leaves two entries in each list, still matching one
                                    // another.
                                    if ( success ) {
                                        app.cloudBackup.backupList.remove(position);
                                        timestamps.remove(position);
                                        checkedFlags.remove(position);
                                    }
                                    else {
                                        // The failure alert is posted to the main looper because
                                        // the callback may be invoked on another thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                        new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                                                .setTitle("バックアップの削除")
                                                .setMessage("削除に失敗しました。")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .show();
                                            }
                                        });
                                    }
                                    // close progress and refresh on UI thread
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        // Runs after both success and failure, so the shared
                                        // progressView and completionCallback are always released
                                        // and the list is redrawn.
                                        @Override
                                        public void run() {
                                            progressDialog.finish();
                                            app.cloudBackup.progressView = null;
                                            app.cloudBackup.completionCallback = null;
                                            refreshList();
                                        }
                                    });
                                }
                            };
                            // The request is keyed by the id of the backup at position and reports
                            // back through callback.
                            app.cloudBackup.startBackup( app.cloudBackup.backupList.get(position).id, callback);
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

        dlg.show();
    }

    /**
     * Sets up the worker thread, the views and the parallel lists, moves to an optional
     * preselected item, and queues the background timestamp fetch.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Background thread for fetching backup timestamps
        backupThread = new HandlerThread("backupCloudListThread");
        backupThread.start();
        // The Handler is bound to the worker thread's looper, so runnables posted to it run off
        // the main thread.
        backupHandler = new Handler(backupThread.getLooper());

		setContentView(R.layout.activity_backupcloudlist);

        handler = new Handler();

        app = (SuperDemApplication) getApplication();

        // Seeds the parallel lists from cached data so the fetch callbacks can overwrite them by
        // index; with three backups, timestamps gets three cached values and checkedFlags becomes
        // [false, false, false].
        for (int k = 0; k < app.cloudBackup.backupList.size(); k++) {
            timestamps.add(app.cloudBackup.backupList.get(k).timestamp);
            checkedFlags.add(false);
        }

		// menu bar
		menuBar = (MenuBar)findViewById( R.id.menubarBackupcloudlist );
		menuBar.setTitle("バックアップ一覧");
		// Only itemIndex == 0 closes the screen. Other values are ignored.
		menuBar.setListener( new MenuBarListener() {
			@Override
			public void onSelectionChanged(int rangeIndex, int itemIndex) {
				if (itemIndex == 0 )
					closeWithResult();
			}
		});

        // Both bottom bar items are hidden and their clicks do nothing.
        menuBottomBar = (MenuBottomBar)findViewById( R.id.menubottombarBackupcloudlist );
        ( (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem0) ).setVisibility(View.INVISIBLE );
        ( (TextView)menuBottomBar.findViewById(R.id.menuBottomBarItem1) ).setVisibility(View.INVISIBLE );
        menuBottomBar.setListener(new RangeChangeListener() {
            @Override
            public void onBarItemClick(int rangeIndex, int itemIndex) {
            }
        });

		listView = (ListView) findViewById( R.id.backupcloudList );
		
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);
		
		
		// The adapter is told whether the activity is being recreated from saved state.
		adapter = new BackupListAdapter( this, savedInstanceState != null );
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
			public void onItemClick( AdapterView<?>
                                             parent, View view, int position, long id) {
			}
		});		
		listView.setAdapter(adapter);

		// The selected intent extra positions the list on that item; -1, which is also the default
		// when the extra is absent, skips this.
		int selected = getIntent().getIntExtra("selected", -1 );
		if ( selected != -1 )
			selectItem(selected);

        // Requests are issued one per backup in list order; each result arrives through its own
        // callback, which captures that backup's index.
        backupHandler.post(new Runnable() {
            @Override
            public void run() {
                // fetch timestamp of each backup
                for (int k = 0; k < app.cloudBackup.backupList.size(); k++) {
                    if (cancelled)
                        break;
                    final int index = k;
                    ResultCallback<Long> callback = new ResultCallback<Long>() {
                        @Override
                        public void onResult(Long timestamp) {
                            if (!cancelled) {
                                // The bounds check drops a result whose index no longer fits, for
                                // example when a delete has shrunk the lists from three entries to
                                // two and the result for index 2 arrives afterwards.
                                if (index >= 0 && index < timestamps.size()) {
                                    // Stores the fresh value and marks it; a result for index 1 of
                                    // three turns checkedFlags into [false, true, false], then the
                                    // redraw is posted to the main thread.
                                    timestamps.set(index, timestamp);
                                    checkedFlags.set(index, true);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshList();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    app.cloudBackup.fetchTimestamp(app.cloudBackup.backupList.get(k).id, callback);
                }
            }
        });

        // keep screen on
        setKeepScreenOn(true);
	}
	


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// make sure to call superclass!
		super.onSaveInstanceState(outState);
	}	
	
	
	
	// handle back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like the menu close item and bypasses the superclass handler; every
		// other key falls through to it.
		switch ( keyCode ) {
        	case KeyEvent.KEYCODE_BACK:
                closeWithResult();
        	    return false;
        }

        return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onDestroy() {
        // Ends the worker looper created in onCreate before the activity is torn down.
        backupThread.quit();
        super.onDestroy();
    }

    /**
     * Adds or clears the window's keep-screen-on flag; onCreate turns it on, so the display stays
     * awake while this screen is open.
     */
    void setKeepScreenOn(boolean enabled ) {
        if ( enabled )
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        else
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    /**
     * Offers restore and delete for the backup at position through a choice dialog; each choice
     * opens its own confirmation dialog for that position.
     */
    void showBackupActions( final int position ) {
        ChoiceDialog cd = new ChoiceDialog( BackupCloudListActivity.this, "バックアップの操作" );

        ValueProvider<Boolean> remoteRestore = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                showRestoreDialog( position );
                return true;
            }
        };

        ValueProvider<Boolean> deleteBackup = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                showDeleteBackupDialog( position );
                return true;
            }
        };

        ValueProvider<Boolean> dummy = new ValueProvider<Boolean>() {
            @Override public Boolean get() {
                return true;
            }
        };

        cd.addItem("復元",remoteRestore);
        cd.addItem("削除",deleteBackup);

        cd.show();
    }

    /**
     * Asks the adapter to redraw; adapter updates belong on the main thread, which is why the
     * callbacks post to the main looper before calling this.
     */
    void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Three cases by profileName: equal to this backup's id refuses restoring from one's own
     * running backup; empty means no backup is running and asks for confirmation; any other value
     * means another backup is running and asks the user to stop it first.
     */
    void showRestoreDialog( final int position ) {
        AlertDialog.Builder dlg = null;
        if ( userSettings.profileName.equals(app.cloudBackup.backupList.get(position).id) )
            dlg = new AlertDialog.Builder( this, R.style.StandardAlertDialog )
                .setTitle("自分のバックアップ")
                .setMessage( "自分がバックアップ中のものから復元することはできません。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                });
        else if ( userSettings.profileName.equals("") )
            dlg = new AlertDialog.Builder( context, R.style.StandardAlertDialog )
                .setTitle("バックアップから復元")
                .setMessage( "このバックアップから復元しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmRestore( position );
                        }
                    })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        else
            // another backup is currently running
            dlg = new AlertDialog.Builder( this, R.style.StandardAlertDialog )
                    .setTitle("バックアップ中")
                    .setMessage( "現在のバックアップを停止してから実行してください。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

        dlg.show();
    }

    /**
     * Downloads the backup with backupId. The progress view and completion callback are set on
     * cloudBackup before restoreBackup is called, and each branch of the callback closes the
     * dialog and clears both shared fields on the main thread.
     */
    void downloadFromDrive( String backupId ) {
        // show progress view
        FragmentManager fm = getFragmentManager();
        progressDialog = new ProgressDialog();
        progressDialog.title = "Google Driveより取得中..";
        progressDialog.showCancel = true;
        progressDialog.closeOnClick = false;
        progressDialog.show( fm, "LongProgressDialogView" );

        app.cloudBackup.progressView = progressDialog;

        app.cloudBackup.completionCallback = new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean ok ) {
                // Success needs both ok and no cancellation; a cancelled download that still
                // reported ok goes to the cleanup branch, where no error alert appears because
                // that alert needs ok to be false.
                if ( ok && !app.cloudBackup.cancelled ) {
                    // update message on UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.finish();
                            app.cloudBackup.progressView = null;
                            app.cloudBackup.completionCallback = null;

                            // ask whether to restore the downloaded backup
                            new AlertDialog.Builder( context, R.style.StandardAlertDialog )
                                    .setCancelable(false)
                                    .setTitle("バックアップからのリストア")
                                    .setMessage("バックアップから全データをリストアします。\n現在のデータはすべて消去され、バックアップのものに置き換わります。")
                                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AlertDialog.Builder dlg = null;
                                            // swapBackupDirectories decides the outcome; on
                                            // failure the downloaded local copy is cleared and an
                                            // error alert is shown instead of the restart notice.
                                            if ( app.cloudBackup.swapBackupDirectories() ) {
                                                dlg = new AlertDialog.Builder( context, R.style.StandardAlertDialog )
                                                        .setTitle("リストアの完了")
                                                        .setMessage( "リストアを完了しました。\nアプリを再起動してください。")
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // load top-level settings
                                                                userSettings.load();

                                                                // profileName is emptied after reloading and then
                                                                // saved, so the stored settings mark no backup as
                                                                // running; the drive session is cleared afterwards.
                                                                userSettings.profileName = "";
                                                                userSettings.save();
                                                                app.driveBackupManager.clearSession();

                                                                // The finish extra set to true distinguishes this
                                                                // result from the one set by sendOkResult, which
                                                                // carries no extras.
                                                                Intent intent = new Intent();
                                                                intent.putExtra("finish", true );
                                                                setResult(RESULT_OK, intent);
                                                                finish();
                                                            }
                                                        });
                                            }
                                            else {
                                                app.cloudBackup.clearLocalBackupDir();
                                                dlg = new AlertDialog.Builder( context, R.style.StandardAlertDialog )
                                                        .setTitle("リストアの失敗")
                                                        .setMessage( "リストア中にエラーが発生しました。")
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                            }

                                            dlg.show();
                                        }

                                    })
                                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                else {
                    // cleanup on failure or cancel
                    app.cloudBackup.clearLocalBackupDir();
                    // The local directory has already been cleared on the callback's own thread
                    // before this UI work is posted.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.finish();
                            app.cloudBackup.progressView = null;
                            app.cloudBackup.completionCallback = null;

                            // Only a real failure shows an alert; a cancellation just closes the
                            // progress dialog.
                            if (!ok) {
                                new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                                        .setTitle("ファイル取得の失敗")
                                        .setMessage("ファイル取得中にエラーが発生しました。")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                }
            }
        };

        app.cloudBackup.restoreBackup( backupId );
    }

    /**
     * Scrolls to the row that the adapter's identityPosition returns for position.
     */
    void selectItem(int position ) {
		listView.setSelection(adapter.identityPosition(position));
	}

    /**
     * Two dialogs, a warning about duration and network and a start notice, come before the
     * download; the backup id is read from backupList only when the start button is pressed.
     */
    void confirmRestore( final int position ) {
        new AlertDialog.Builder( context, R.style.StandardAlertDialog )
                .setTitle("確認")
                .setMessage("復元はデータの量によっては大変時間がかかります。\nWiFi環境など高速なネットが使える場所での実施をおすすめします。\nいますぐ実行してよろしいですか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new AlertDialog.Builder( context, R.style.StandardAlertDialog )
                                .setTitle("復元の開始")
                                .setMessage("復元を開始します。復元中は他のアプリを起動しないで、この画面のまま放置しておいてください。")
                                .setPositiveButton("開始", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                downloadFromDrive( app.cloudBackup.backupList.get(position ).id );
                                            }

                                        }).show();
                    }
                }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

}
