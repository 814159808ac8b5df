/*
 * Same four-item range list as the route point version, here for the track editor: the tapped
 * position goes to TrackDeleteRangeListener, which reads activity, points and pointIndex from this
 * action.
 */
package com.cyratix.superdem;

import android.content.Context;

import java.util.ArrayList;

class TrackDeleteRangeAction implements ValueProvider<Boolean> {
    public final MapsActivity activity;
    public final Context context;
    public final ArrayList points;
    public final int pointIndex;
    TrackDeleteRangeAction(MapsActivity ma, Context context, ArrayList points, int pointIndex) {
        this.activity = ma;
        this.context = context;
        this.points = points;
        // pointIndex is not used by the dialog itself; the listener passes it to
        // mapControl.trimTrackPoints after a real deletion.
        this.pointIndex = pointIndex;
    }

    @Override
    public Boolean get() {
        final CharSequence[] items = {"このポイントのみ", "このポイントよりも前", "このポイントよりも後", "キャンセル"};
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.StandardAlertDialog);
        builder.setTitle("トラックポイントの削除範囲を指定してください");
        builder.setItems(items, new TrackDeleteRangeListener(this));
        builder.show();
        return true;
    }
}
