/*
 * Shows the tile download list held in app.tileDownloadManager.downloads through a
 * DownloadViewAdapter, lets the user check entries, delete them, pick a range or jump to one, and
 * returns a result to the caller when it closes. The top menu bar exits, opens the sort dialog or
 * flips the sort direction; the bottom bar toggles select-all and opens the bulk selection menu.
 * Changes to checks or sort order go through refreshList, which re-sorts the adapter and redraws
 * the list. List rows map to download indexes through adapter.sortedItems, and toggleState
 * survives recreation through the saved instance state.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DownloadViewActivity extends AppCompatActivity {
    private ListView listView = null;
    private DownloadViewAdapter adapter = null;
    private SuperDemApplication app = null;
    private MenuBar menuBar = null;
    private MenuBottomBar menuBottomBar = null;
    final Context context = this;
    /**
     * Select-all state: 0 means the next bottom-bar tap checks every download, 1 means it clears
     * them; it is saved under "toggleSelect" and restored in onCreate.
     */
    private int toggleState = 0;
    void setResultOk( ) {
        Intent returnIntent = new Intent();
        setResult( Activity.RESULT_OK, returnIntent );
    }
    /**
     * Result that asks the caller to move to a position: "changepos" is true and "lat" and "lon"
     * carry the coordinates as doubles.
     */
    void setResultPosition( double lat, double lon ) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra( "changepos", true );
        returnIntent.putExtra( "lat", lat );
        returnIntent.putExtra( "lon", lon );
        setResult( Activity.RESULT_OK, returnIntent );
    }
    /**
     * Used by both the back key and the first menu bar item; it refreshes the download manager's
     * existing entries before returning RESULT_OK with an empty intent.
     */
    void exitScreen( ) {
        app.tileDownloadManager.refreshExisting();
        setResultOk( );
        finish( );
    }
    void toggleSelectAll( ) {
        TextView tv = menuBottomBar.findViewById( R.id.menuBottomBarItem0 );
        tv.setVisibility( View.VISIBLE );
        // The label names the action the next tap will perform, so it is set to the opposite of
        // what this tap does: in state 0 every entry is checked and the label switches to the
        // clear-all text, matching what onCreate shows for state 1.
        tv.setText( toggleState == 0 ? "全解除" : "全選択" );
        for( int cnt = 0; cnt < app.tileDownloadManager.downloads.size( ); cnt++ ) {
            if( toggleState == 0 )
                app.tileDownloadManager.downloads.get( cnt ).checked = true;
            else
                app.tileDownloadManager.downloads.get( cnt ).checked = false;
        }
        // Flips between 0 and 1, so 0 becomes 1 and 1 becomes 0.
        toggleState = 1 - toggleState;
        refreshList( );
    }
    void showSelectionMenu( ) {
        SettingsStore.getInstance( );
        // With nothing checked, only an informational alert is shown and no operations are
        // offered.
        if( adapter.countChecked( ) == 0 ) {
            new android.app.AlertDialog.Builder( this, R.style.StandardAlertDialog )
                    .setTitle( "ダウンロード" )
                    .setMessage( "１つも選択されていません。" )
                    .setPositiveButton( "OK", new DialogInterface.OnClickListener( ) {
                        @Override
                        public void onClick( DialogInterface d, int n ) {
                        }
                    } )
                    .show( );
        } else {
            ChoiceDialog dialog = new ChoiceDialog( this, "ダウンロードの操作" );
            Activity activity = this;
            ValueProvider<Boolean> selectRange = new ValueProvider<Boolean>( ) {
                @Override
                public Boolean get( ) {
                    // A range needs exactly two checked entries as its endpoints; with one or
                    // three checked, the alert asks the user to check only the first and last
                    // entries and retry.
                    if( adapter.countChecked( ) == 2 ) {
                        adapter.selectRange( );
                        refreshList( );
                    } else
                        new android.app.AlertDialog.Builder( activity, R.style.StandardAlertDialog )
                                .setTitle( "２点間を選択" )
                                .setMessage( "範囲の最初と最後の２点のみを選択してから、やり直してください。" )
                                .setPositiveButton( "OK", new DialogInterface.OnClickListener( ) {
                                    @Override
                                    public void onClick( DialogInterface d, int n ) {
                                    }
                                } )
                                .show( );
                    // Returns true in both branches, whether or not a range was selected.
                    return true;
                }
            };
            ValueProvider<Boolean> delete = new ValueProvider<Boolean>( ) {
                @Override
                public Boolean get( ) {
                    adapter.deleteChecked( );
                    return true;
                }
            };
            dialog.addItem( "２点間を選択", selectRange );
            dialog.addItem( "削除", delete );
            dialog.showLocked(this);
        }
    }
    void toggleDescending( ) {
        // Flipping the flag, re-sorting, relabeling and then saving keeps the list, the arrow
        // label and the stored preference in step.
        adapter.sortDescending ^= true;
        refreshList( );
        updateMenuLabels( );
        adapter.saveSortPreferences( );
    }
    void showSortMenu( ) {
        ChoiceDialog dialog = new ChoiceDialog( this, "並べ替え" );
        ValueProvider<Boolean> selectDate = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                // Each sort choice follows the same order: set the adapter's sort type, re-sort
                // and redraw, update the label, then persist the choice.
                adapter.sortType = adapter.sortTime;
                refreshList( );
                updateMenuLabels( );
                adapter.saveSortPreferences( );
                return true;
            }
        };
        ValueProvider<Boolean> selectPlace = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                adapter.sortType = adapter.sortPlace;
                refreshList( );
                updateMenuLabels( );
                adapter.saveSortPreferences( );
                return true;
            }
        };
        ValueProvider<Boolean> selectSize = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                adapter.sortType = adapter.sortSize;
                refreshList( );
                updateMenuLabels( );
                adapter.saveSortPreferences( );
                return true;
            }
        };
        dialog.addItem( "時刻", selectDate );
        dialog.addItem( "場所", selectPlace );
        dialog.addItem( "サイズ", selectSize );
        dialog.showLocked(this);
    }
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        app = (SuperDemApplication) getApplication( );
        // Restored before the bottom-bar label below is set, so the label matches the restored
        // state.
        if( savedInstanceState != null )
            toggleState = savedInstanceState.getInt( "toggleSelect" );
        setContentView( R.layout.activity_download );
        menuBar = (MenuBar) findViewById( R.id.menubardownload );
        menuBar.setTitle( "ダウンロード一覧" );
        menuBar.setListener( new MenuBarListener( ) {
            @Override
            public void onSelectionChanged( int rangeIndex, int itemIndex ) {
                // Item 0 closes the screen, item 1 opens the sort choices and item 2 reverses the
                // sort direction.
                if( itemIndex == 0 )
                    exitScreen( );
                else if( itemIndex == 1 )
                    showSortMenu( );
                else if( itemIndex == 2 )
                    toggleDescending( );
            }
        } );
        menuBottomBar = (MenuBottomBar) findViewById( R.id.menubottombardownload );
        TextView tv = menuBottomBar.findViewById( R.id.menuBottomBarItem0 );
        tv.setVisibility( View.VISIBLE );
        tv.setText( toggleState == 0 ? "全選択" : "全解除" );
        tv = (TextView) menuBottomBar.findViewById( R.id.menuBottomBarItem1 );
        tv.setVisibility( View.VISIBLE );
        tv.setText( "選択メニュー" );
        menuBottomBar.setListener( new RangeChangeListener( ) {
            @Override
            public void onBarItemClick( int rangeIndex, int itemIndex ) {
                if( itemIndex == 0 )
                    toggleSelectAll( );
                else if( itemIndex == 1 )
                    showSelectionMenu( );
            }
        } );
        // The cache list is refreshed before the adapter is built, so the adapter starts from
        // current download data.
        app.tileDownloadManager.refreshCacheList( );
        listView = (ListView) findViewById( R.id.downloadviewList );
        listView.setFastScrollEnabled( true );
        listView.setFastScrollAlwaysVisible( true );
        // The flag tells the adapter whether the activity is being recreated from saved state.
        adapter = new DownloadViewAdapter( this, ( savedInstanceState != null ) ? true : false );
        // Must run after the adapter exists, since the labels read its sort type and direction.
        updateMenuLabels( );
        listView.setAdapter( adapter );
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener( ) {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // Translates the on-screen row into the index in the download manager's list,
                // because rows are shown in sorted order.
                int pos = adapter.sortedItems.get( position ).value;
                showItemMenu( pos );
            }
        } );
    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // The back key leaves through exitScreen so the caller gets the same result as from the
        // menu, and returning false skips the default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            exitScreen( );
            return false;
        } else
            return super.onKeyDown( keyCode, event );
    }
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putInt( "toggleSelect", toggleState );
    }
    void refreshAfterDelete( ) {
        refreshList( );
    }
    void refreshList( ) {
        adapter.sortItems( );
        adapter.notifyDataSetChanged( );
    }
    /**
     * position is an index into app.tileDownloadManager.downloads, not a list row.
     */
    void showItemMenu( int position ) {
        ChoiceDialog dialog = new ChoiceDialog( this, "ダウンロードの操作" );
        ValueProvider<Boolean> jumpMenu = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                // The download's key is a tile id converted to a latitude and longitude for the
                // caller; this path finishes without the refreshExisting call that exitScreen
                // makes.
                long boxId = app.tileDownloadManager.downloads.get( position ).key;
                FileNames.LatLon p = app.tileDownloadManager.tileToLatLon( boxId );
                setResultPosition( p.lat, p.lon );
                finish( );
                return true;
            }
        };
        ValueProvider<Boolean> selectDelete = new ValueProvider<Boolean>( ) {
            @Override
            public Boolean get( ) {
                adapter.deleteItem( position );
                refreshAfterDelete( );
                return true;
            }
        };
        dialog.addItem( "ジャンプ", jumpMenu );
        dialog.addItem( "削除", selectDelete );
        dialog.showLocked(this);
    }
    void updateMenuLabels( ) {
        MenuBar menubar = (MenuBar) findViewById( R.id.menubardownload );
        TextView direction = menubar.findViewById( R.id.menuBarItem1 );
        direction.setVisibility( View.VISIBLE );
        TextView order = menubar.findViewById( R.id.menuBarItem2 );
        order.setVisibility( View.VISIBLE );
        // sortLabels is indexed directly by sortType; the arrow uses index 0 when sorting
        // descending and index 1 otherwise.
        direction.setText( adapter.sortLabels[adapter.sortType] );
        order.setText(
                adapter.sortDescending ? adapter.directionArrows[0] : adapter.directionArrows[1] );
    }
}
