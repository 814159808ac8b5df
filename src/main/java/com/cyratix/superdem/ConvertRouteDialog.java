/*
 * Shows a two-button alert offering to turn a route point into a waypoint; the positive button
 * runs ConvertConfirmListener and the negative runs ConvertCancelListener, and both read this
 * object's activity, context and index.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

class ConvertRouteDialog implements ValueProvider<Boolean> {
    final MapsActivity activity;
    final Context context;
    /**
     * Passed unchanged as the second argument of pointToWaypoint when the user confirms.
     */
    final int index;
    ConvertRouteDialog(MapsActivity activity, Context context, int index){
        this.activity = activity;
        this.context = context;
        this.index = index;
    }
    @Override
    public Boolean get() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
        String message = "選択してください";
        builder.setTitle("変換").setMessage(message);

        ConvertConfirmListener okListener = new ConvertConfirmListener(this);
        builder.setPositiveButton("ポイントへ変換する", okListener);

        ConvertCancelListener cancelListener = new ConvertCancelListener(this);
        builder.setNegativeButton("キャンセル", cancelListener);
        builder.show();

        return true;
    }
}
