/*
 * Shows a yes/no prompt about replacing the route's altitude values with elevation data. Yes goes
 * to HeightOverwriteOkListener, and no does nothing.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class HeightOverwriteTask implements ValueProvider<Boolean> {
    final RouteConvertMenuTask menu;

    HeightOverwriteTask(final RouteConvertMenuTask menu) {
        this.menu = menu;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(this.menu.activity, R.style.StandardAlertDialog).setTitle("標高値の書き換え")
                .setMessage("ルートの標高値を、標高データの値で書き換えますか?")
                .setPositiveButton("はい", new HeightOverwriteOkListener(this))
                .setNegativeButton("いいえ", new HeightOverwriteCancelListener(this)).show();
        // Returned right after show(), before the user has answered.
        return true;
    }
}
