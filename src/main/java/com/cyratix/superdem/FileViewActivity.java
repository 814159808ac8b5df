/*
 * Lists the backup files in the app's files directory, sorted through a FileListAdapter, and lets
 * the user restore from one, send a copy to another app, or delete it. loadBackupFiles fills the
 * files list and hands that same list to the adapter, so indexes taken from adapter.sortedItems
 * address entries in files. A restore releases the map caches, runs BackupManager.restore with a
 * callback, and shows the outcome on the main thread; after a successful restore the caller gets a
 * "finish" extra. The top menu bar closes the screen, picks a sort key or reverses the direction,
 * while the bottom bar is hidden and ignores clicks.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class FileViewActivity extends AppCompatActivity {
    private ListView listView = null;
    private FileListAdapter adapter = null;
    private SuperDemApplication app = null;
    private MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;
    /**
     * Shared with the adapter by reference after each scan, so clearing and refilling it changes
     * what the adapter sees.
     */
    ArrayList<FileEntry> files = new ArrayList<>( );
    final Context context = this;
    void setResultOk( ) {
        Intent returnIntent = new Intent();
        setResult( Activity.RESULT_OK, returnIntent );
    }
    /**
     * Used by both the back key and the first menu bar item; it returns RESULT_OK with an empty
     * intent.
     */
    void closeWithResult( ) {
        setResultOk( );
        finish( );
    }
    // Collects the visible ".bak" files in the app's files directory
    void loadBackupFiles( ) {
        AppContext appContext = AppContext.getInstance();
        File filesDir = appContext.getContext( ).getFilesDir();
        // Cleared before listing, so when listFiles returns null the list ends up empty and the
        // adapter assignment at the end is skipped.
        files.clear( );
        File[] directories = filesDir.listFiles();
        if( directories == null )
            return;
        for( int cnt = 0; cnt < directories.length; cnt++ ) {
            if( directories[cnt].isDirectory( ) )
                continue;
            if( directories[cnt].isHidden( ) )
                continue;
            // The check is a substring test on the lowercased absolute path, so "Data.BAK"
            // matches, and so does any path that contains ".bak" anywhere else.
            String extName = directories[cnt].getAbsolutePath( ).toLowerCase( );
            if( extName.contains(".bak")==false )
                continue;
            // Each entry keeps the file name, an empty second field, the byte length and the
            // last-modified time, with the constant 3 passed as the last argument for every
            // backup.
            FileEntry f = new FileEntry( directories[cnt].getName( ), "", directories[cnt].length( ),
                    directories[cnt].lastModified( ), 3 );
            files.add( f );
        }
        adapter.files = files;
    }
    void toggleSortDirection( ) {
        // Flipping the flag, re-sorting, relabeling and saving keeps the list order, the arrow and
        // the stored preference consistent.
        adapter.sortAscending ^= true;
        refreshList( );
        updateMenuLabels( );
        adapter.saveSortPrefs( );
    }
    void showSortMenu( ) {
        ChoiceDialog dialog = new ChoiceDialog( this, "並べ替え" );
        ValueProvider<Boolean> selectDate = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                // Each sort choice sets the adapter's sort type, re-sorts and redraws, updates the
                // label, then persists the choice.
                adapter.sortType = adapter.sortByTime;
                refreshList( );
                updateMenuLabels( );
                adapter.saveSortPrefs( );
                return true;
            }
        };
        ValueProvider<Boolean> selectPlace = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                // The handler named selectPlace selects sorting by name.
                adapter.sortType = adapter.sortByName;
                refreshList( );
                updateMenuLabels( );
                adapter.saveSortPrefs( );
                return true;
            }
        };
        ValueProvider<Boolean> selectKind = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                adapter.sortType = adapter.sortByKind;
                refreshList( );
                updateMenuLabels( );
                adapter.saveSortPrefs( );
                return true;
            }
        };
        ValueProvider<Boolean> selectSize = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                adapter.sortType = adapter.sortBySize;
                refreshList( );
                updateMenuLabels( );
                adapter.saveSortPrefs( );
                return true;
            }
        };
        dialog.addItem( "時刻", selectDate );
        dialog.addItem( "名前", selectPlace );
        dialog.addItem( "種類", selectKind );
        dialog.addItem( "サイズ", selectSize );
        dialog.show( );
    }
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        app = (SuperDemApplication) getApplication( );
        setContentView( R.layout.activity_fileview );
        menuBar = (MenuBar) findViewById( R.id.menubarfile );
        menuBar.setTitle( "共有フォルダ" );
        menuBar.setListener( new MenuBarListener( ) {
            @Override
            public void onSelectionChanged( int rangeIndex, int itemIndex ) {
                if( itemIndex == 0 )
                    closeWithResult( );
                else if( itemIndex == 1 )
                    showSortMenu( );
                else if( itemIndex == 2 )
                    toggleSortDirection( );
            }
        } );
        menuBottomBar = (MenuBottomBar) findViewById( R.id.menubottombarfile );
        // The bottom bar is shown with all three items hidden and a listener that does nothing, so
        // it carries no actions on this screen.
        menuBottomBar.setSectionColor( false );
        TextView tv = menuBottomBar.findViewById( R.id.menuBottomBarItem0 );
        tv.setVisibility( View.INVISIBLE );
        tv = (TextView) menuBottomBar.findViewById( R.id.menuBottomBarItem1 );
        tv.setVisibility( View.INVISIBLE );
        tv = (TextView) menuBottomBar.findViewById( R.id.menuBottomBarItem2 );
        tv.setVisibility( View.INVISIBLE );
        menuBottomBar.setListener( new RangeChangeListener( ) {
            @Override
            public void onBarItemClick( int rangeIndex, int itemIndex ) {
            }
        } );
        listView = (ListView) findViewById( R.id.fileviewList );
        listView.setFastScrollEnabled( true );
        listView.setFastScrollAlwaysVisible( true );
        // The adapter must exist before loadBackupFiles, which writes its files field, and before
        // updateMenuLabels, which reads its sort state.
        adapter = new FileListAdapter( this, (savedInstanceState != null) ? true : false );
        loadBackupFiles();
        updateMenuLabels( );
        listView.setAdapter( adapter );
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener( ) {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // Guards against a row outside the sorted list, in which case the click is
                // ignored.
                if( position < 0 )
                    return;
                if( position >= adapter.sortedItems.size( ) )
                    return;
                // Maps the row to the index in files, since rows appear in sorted order.
                int pos = adapter.sortedItems.get( position ).value;
                showFileMenu( pos );
            }
        } );
        // Sorts the freshly loaded entries so the first display follows the adapter's sort
        // settings.
        adapter.sortItems( );
    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Back leaves through closeWithResult, and returning false skips the default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            closeWithResult( );
            return false;
        } else
            return super.onKeyDown( keyCode, event );
    }
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        // No state of this screen is saved; the files are rescanned on every onCreate.
        super.onSaveInstanceState( outState );
    }
    /**
     * Rescans the directory and then re-sorts and redraws, for when files may have changed on
     * disk.
     */
    void reloadFiles( ) {
        loadBackupFiles();
        refreshList( );
    }
    void refreshList( ) {
        adapter.sortItems( );
        adapter.notifyDataSetChanged( );
    }
    /**
     * position indexes files, so it must come from adapter.sortedItems with no rescan in between.
     */
    void restoreBackup( int position ) {
        AppContext appContext = AppContext.getInstance();
        File filesDir = appContext.getContext( ).getFilesDir();
        File backFile = new File( filesDir, files.get( position ).name );
        FragmentManager manager = getFragmentManager( );
        ProgressDialog progress = new ProgressDialog( );
        progress.title = "リストア中";
        // The progress dialog offers no cancel, so it stays up until the callback closes it.
        progress.showCancel = false;
        progress.show( manager, "L" );
        BackupManager backupManager = new BackupManager( );
        ResultCallback callback = new ResultCallback<Boolean>( ) {
            @Override
            public void onResult( Boolean flag ) {
                boolean success = flag;
                // The result is handed to a handler on the main looper so the progress dialog and
                // alerts are updated on the UI thread, whatever thread invokes the callback.
                Handler mainHandler = new Handler( Looper.getMainLooper( ) );
                final Runnable myRunnable = new Runnable( ) {
                    @Override
                    public void run( ) {
                        progress.finish( );
                        // On success the OK button returns RESULT_OK with "finish" set to true and
                        // closes the screen; on failure the alert just closes and the user stays
                        // on this list.
                        if( success )
                            new android.app.AlertDialog.Builder( context, R.style.StandardAlertDialog )
                                    .setTitle( "リストアの完了" )
                                    .setMessage( "リストアを完了しました。\nアプリを再起動してください。" )
                                    .setPositiveButton( "OK", new DialogInterface.OnClickListener( ) {
                                        @Override
                                        public void onClick( DialogInterface d, int q ) {
                                            Intent r = new Intent( );
                                            r.putExtra( "finish", true );
                                            setResult( Activity.RESULT_OK, r );
                                            finish( );
                                        }
                                    } )
                                    .show( );
                        else
                            new android.app.AlertDialog.Builder( context, R.style.StandardAlertDialog )
                                    .setTitle( "リストアの失敗" )
                                    .setMessage( "リストア時にエラーが発生してリストアできませんでした。" )
                                    .setPositiveButton( "OK", new DialogInterface.OnClickListener( ) {
                                        @Override
                                        public void onClick( DialogInterface d, int q ) {
                                        }
                                    } )
                                    .show( );
                    }
                };
                mainHandler.post( myRunnable );
            }
        };
        // The map caches are released before the restore starts replacing the data.
        app.mapControl.releaseCaches( );
        backupManager.restore( backFile.getAbsolutePath( ), callback );
    }
    void showFileMenu( int position ) {
        ChoiceDialog dialog = new ChoiceDialog( this, "ファイルの操作" );
        ValueProvider<Boolean> restoreMenu = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                // Restoring replaces all current data, so it needs two confirmations: the first
                // dialog's start button opens a second dialog, and only that dialog's yes button
                // calls restoreBackup; either no button does nothing.
                new android.app.AlertDialog.Builder( context, R.style.StandardAlertDialog )
                        .setTitle( "バックアップからのリストア" )
                        .setMessage( "バックアップから全データをリストアします。\n現在のデータはすべて消去され、バックアップのものに置き換わります。" )
                        .setPositiveButton( "開始", new DialogInterface.OnClickListener( ) {
                            @Override
                            public void onClick( DialogInterface d, int q ) {
                                // Ask once more before overwriting all data
                                new android.app.AlertDialog.Builder( context, R.style.StandardAlertDialog )
                                        .setTitle( "最終確認" )
                                        .setMessage( "本当に実行してよろしいですか？" )
                                        .setPositiveButton( "はい", new DialogInterface.OnClickListener( ) {
                                            @Override
                                            public void onClick( DialogInterface confirmDialog, int which ) {
                                                restoreBackup( position );
                                            }
                                        } )
                                        .setNegativeButton( "いいえ", new DialogInterface.OnClickListener( ) {
                                            @Override
                                            public void onClick( DialogInterface confirmDialog, int which ) {
                                            }
                                        } )
                                        .show( );
                            }
                        } )
                        .setNegativeButton( "いいえ", new DialogInterface.OnClickListener( ) {
                            @Override
                            public void onClick( DialogInterface d, int q ) {
                            }
                        } )
                        .show( );
                return true;
            }
        };
        ValueProvider<Boolean> sendMenu = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                // The temporary export folder is deleted and recreated first, so it holds only the
                // file being sent.
                FileNames.deleteFilesEntry("temp", "bak" );
                FileNames.ensureNestedFilesDir("temp", "bak" );
                AppContext appContext = AppContext.getInstance();
                File filesDir = appContext.getContext( ).getFilesDir();
                File srcFile = new File( filesDir, files.get( position ).name );
                File destFile = FileNames.getNestedFilesFile("temp", "bak", files.get( position ).name );
                // If the copy fails, the menu closes with nothing sent and no message.
                if( !BackupManager.copyFile( srcFile, destFile ) ) {
                    return true;
                }
                // The copy is exposed through this FileProvider authority as a content URI, and
                // the read-permission flag lets the receiving app open it.
                Uri contentUri = FileProvider.getUriForFile(context,
                        "com.cyratix.superdem.fileprovider", destFile);
                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                sendIntent.setType( "application/bak" );
                sendIntent.putExtra( Intent.EXTRA_STREAM, contentUri );
                Intent shareIntent = Intent.createChooser( sendIntent, "外部への出力" );
                // The chooser is started only when some activity can handle the send intent;
                // otherwise nothing happens.
                if( sendIntent.resolveActivity( getPackageManager( ) ) != null )
                    startActivity( shareIntent );
                return true;
            }
        };
        ValueProvider<Boolean> deleteMenu = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                // Deletion, including any confirmation, is left to the adapter's confirmDelete.
                adapter.confirmDelete( position );
                return true;
            }
        };
        dialog.addItem( "リストア", restoreMenu );
        dialog.addItem( "外部への出力", sendMenu );
        dialog.addItem( "削除", deleteMenu );
        dialog.show( );
    }
    void updateMenuLabels( ) {
        MenuBar menubar = (MenuBar) findViewById( R.id.menubarfile );
        TextView direction = menubar.findViewById( R.id.menuBarItem1 );
        direction.setVisibility( View.VISIBLE );
        TextView order = menubar.findViewById( R.id.menuBarItem2 );
        order.setVisibility( View.VISIBLE );
        // sortTypeLabels is indexed directly by sortType; the arrow uses index 0 when ascending
        // and index 1 otherwise.
        direction.setText( adapter.sortTypeLabels[adapter.sortType] );
        order.setText(
                adapter.sortAscending ? adapter.sortDirectionArrows[0] : adapter.sortDirectionArrows[1] );
    }
}
