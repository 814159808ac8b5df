/*
 * Asks whether to split the track at one point and hands a yes to SplitConfirmListener, which
 * splits along list. The count in the message is fixed at 2 because one split point gives two
 * tracks; in showTrackPointMenu the list has exactly one true entry.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

class SplitAtPointAction implements ValueProvider<Boolean> {
    final TrackSegViewActivity activity;
    final Context context;
    final ArrayList list;

    SplitAtPointAction(TrackSegViewActivity a, Context context, ArrayList list) {
        this.activity = a;
        this.context = context;
        this.list = list;
    }

    @Override
    public Boolean get() {
        String status = String.format(Locale.US, "%d", 2);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.StandardAlertDialog)
            .setTitle("トラックの分割")
            .setMessage(status + "個のトラックに分割しますか？" + "\n" + "もとのトラックは残したまま新しく分割したトラックを作成します。")
            .setPositiveButton("はい", new SplitConfirmListener(this))
            .setNegativeButton("いいえ", new SplitCancelListener(this))
            .show();
        return true;
    }
}
