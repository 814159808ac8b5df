package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Convert action from the single-point menu. Nothing changes until the user confirms;
 * TrackSegConvertConfirmListener then turns the point at index into a waypoint.
 */
class ConvertToPointAction implements ValueProvider<Boolean> {
    final TrackSegViewActivity activity;
    final Context context;
    final int index;

    ConvertToPointAction(TrackSegViewActivity a, Context context, int index) {
        this.activity = a;
        this.context = context;
        this.index = index;
    }

    @Override
    public Boolean get() {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.StandardAlertDialog)
            .setTitle("変換")
            .setMessage("選択してください")
            .setPositiveButton("ポイントへ変換する", new TrackSegConvertConfirmListener(this))
            .setNegativeButton("キャンセル", new TrackSegConvertCancelListener(this))
            .show();
        return true;
    }
}
