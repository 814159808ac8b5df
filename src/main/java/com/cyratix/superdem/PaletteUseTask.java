/*
 * Applies one palette to the map through PaletteViewActivity.applyPalette. On API level M or
 * lower, get first shows a yes/no dialog whose two listeners hold this task and read its activity
 * and index; on newer devices it applies at once. get always returns true.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

class PaletteUseTask implements ValueProvider<Boolean> {
    final Context context;
    final PaletteViewActivity activity;
    final int index;
    PaletteUseTask(PaletteViewActivity activity, Context context, int index) {
        this.activity = activity;
        this.context = context;
        this.index = index;
    }

    public Boolean get() {
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // ask for confirmation on older devices
            new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                    .setTitle("確認")
                    .setMessage("お使いの機種では、メモリ不足により動作が不安定になることがあります。よろしいですか？")
                    .setPositiveButton("はい", new ConfirmClickListener(this))
                    .setNegativeButton("いいえ", new CancelClickListener(this))
                    .show();
        } else {
            activity.applyPalette(index);
        }
        return true;
    }
}
