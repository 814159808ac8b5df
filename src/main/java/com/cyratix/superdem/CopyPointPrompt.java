/*
 * Menu action that asks before duplicating a waypoint. get() shows a two-button alert on
 * hostActivity and returns true at once, before any answer. The positive button's
 * CopyConfirmListener later calls showPropertiesDialog with index, while CopyCancelListener only
 * lets the alert close.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;

class CopyPointPrompt implements ValueProvider<Boolean> {
    final WaypointViewActivity activity;
    final Activity hostActivity;
    final int index;

    CopyPointPrompt(WaypointViewActivity activity, Activity hostActivity, int index) {
        this.activity = activity;
        this.hostActivity = hostActivity;
        this.index = index;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder( hostActivity, R.style.StandardAlertDialog)
                .setTitle( "ポイントのコピー" )
                .setMessage( "ポイントのコピーを作成しますか？" )
                .setPositiveButton( "はい", new CopyConfirmListener( this ) )
                .setNegativeButton( "いいえ", new CopyCancelListener( this ) )
                .show();
        return true;
    }
}
