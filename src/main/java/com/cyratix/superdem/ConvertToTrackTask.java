/*
 * Shows a yes/no prompt about converting the menu's route into a new track. Yes goes to
 * ConvertToTrackOkListener, and no goes to a handler that does nothing.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class ConvertToTrackTask implements ValueProvider<Boolean> {
    final RouteConvertMenuTask menu;

    ConvertToTrackTask(final RouteConvertMenuTask menu) {
        this.menu = menu;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(this.menu.activity, R.style.StandardAlertDialog).setTitle("トラックへ変換")
                .setMessage("ルートをトラックに変換しますか?\n元のデータはそのままで、新しくトラックを作成します。")
                .setPositiveButton("はい", new ConvertToTrackOkListener(this))
                .setNegativeButton("いいえ", new ConvertToTrackCancelListener(this)).show();
        // show() does not block, so this true comes back before the user has chosen.
        return true;
    }
}
