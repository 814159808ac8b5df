/*
 * Asks the user to confirm deleting one waypoint, with the name shown in the message, and hands
 * the buttons to ConfirmDeleteListener and CancelDeleteListener, both of which read activity and
 * index back from this action.
 */
package com.cyratix.superdem;

import android.content.Context;

class DeletePointAction implements ValueProvider<Boolean> {
    public final MapsActivity activity;
    public final int index;
    public final boolean confirmed;
    public final Context context;

    DeletePointAction(MapsActivity ma, boolean confirmed, int index, Context context) {
        this.activity = ma;
        this.confirmed = confirmed;
        this.index = index;
        this.context = context;
    }

    @Override
    public Boolean get() {

        // When confirmed is already true no dialog is shown and nothing is deleted, yet get still
        // returns true.
        if (!confirmed) {
            // Precondition: index must lie within pointStore.waypoints, since get(index) runs
            // before any dialog is built.
            final String str = activity.data.pointStore.waypoints.get(index).name + " を完全に削除してよろしいですか？\nもとには戻せません";
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.StandardAlertDialog);
            builder.setTitle("ポイントの削除").setMessage(str).setPositiveButton("はい", new ConfirmDeleteListener(this)).setNegativeButton("いいえ", new CancelDeleteListener(this));
            builder.show();
        }
        return true;
    }
}
