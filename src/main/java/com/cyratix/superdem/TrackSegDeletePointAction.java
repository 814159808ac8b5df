/*
 * Asks which track points to delete: get shows a list dialog offering this point, the points
 * before it, the points after it or cancel, and passes the tapped item's index to
 * DeleteRangeListener.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;

class TrackSegDeletePointAction implements ValueProvider<Boolean> {
    final TrackSegViewActivity activity;
    final Context context;
    final ArrayList list;

    TrackSegDeletePointAction(TrackSegViewActivity activity, Context context, ArrayList list) {
        this.activity = activity;
        this.context = context;
        this.list = list;
    }

    @Override
    public Boolean get() {
        final String[] ranges = {"このポイントのみ", "このポイントよりも前", "このポイントよりも後", "キャンセル"};
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.StandardAlertDialog)
            .setTitle("トラックポイントの削除範囲を指定してください")
            .setItems(ranges, new DeleteRangeListener(this))
            .show();
        // True means only that the dialog is shown; any deletion runs later, in the listener.
        return true;
    }
}
