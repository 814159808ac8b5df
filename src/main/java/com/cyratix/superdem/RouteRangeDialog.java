/*
 * Shows a three-item list for choosing a range relative to index; item positions 0, 1 and 2 are
 * the which values RouteRangeClickListener switches on, so reordering the array changes the range
 * each label opens.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

class RouteRangeDialog implements ValueProvider<Boolean> {
    final MapsActivity activity;
    final Context context;
    final int index;
    RouteRangeDialog(MapsActivity activity, Context context, int index){
        this.activity = activity;
        this.context = context;
        this.index = index;
    }
    @Override
    public Boolean get() {
        String[] choices = new String[]{"このポイントまで", "このポイントから後", "キャンセル"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
        builder.setTitle("表示する範囲を指定してください");
        RouteRangeClickListener listener = new RouteRangeClickListener(this);
        builder.setItems(choices, listener);
        builder.show();

        return true;
    }
}
