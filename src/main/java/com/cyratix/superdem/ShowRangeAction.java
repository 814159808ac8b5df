/*
 * Offers a list dialog for showing statistics of the track up to, or from, the point at index, and
 * ShowRangeListener receives the chosen item. Returning true only reports that the dialog was
 * opened, before any choice is made.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

class ShowRangeAction implements ValueProvider<Boolean> {
    final TrackSegViewActivity activity;
    final Context context;
    final int index;

    ShowRangeAction(TrackSegViewActivity activity, Context context, int index) {
        this.activity = activity;
        this.context = context;
        this.index = index;
    }

    @Override
    public Boolean get() {
        final String[] choices = {"このポイントまで", "このポイントから後", "キャンセル"};
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.StandardAlertDialog)
            .setTitle("表示する範囲を指定してください")
            .setItems(choices, new ShowRangeListener(this))
            .show();
        return true;
    }
}
