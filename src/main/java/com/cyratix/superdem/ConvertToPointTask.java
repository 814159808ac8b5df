/*
 * Shows a yes/no prompt about converting the menu's route into new points. Yes goes to
 * ConvertToPointOkListener, and no goes to a handler that does nothing.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class ConvertToPointTask implements ValueProvider<Boolean> {
    final RouteConvertMenuTask menu;

    ConvertToPointTask(final RouteConvertMenuTask menu) {
        this.menu = menu;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(this.menu.activity, R.style.StandardAlertDialog).setTitle("ポイントへ変換")
                .setMessage("ルートをポイントに変換しますか?\n元のデータはそのままで、新しくポイントを作成します。")
                .setPositiveButton("はい", new ConvertToPointOkListener(this))
                .setNegativeButton("いいえ", new ConvertToPointCancelListener(this)).show();
        // show() does not wait for an answer, so true is returned while the prompt is still open.
        return true;
    }
}
