/*
 * Opens a confirmation dialog asking whether to delete a shape, warning that this cannot be
 * undone; the shape index and tapped point stay in fields so the confirm listener can read them
 * later.
 */
package com.cyratix.superdem;

class DeleteShapeDialogAction implements ValueProvider<Boolean> {
    final MapsActivity activity;
    final android.app.Activity context;
    final FeatureIndex shape;
    final com.google.android.gms.maps.model.LatLng point;

    DeleteShapeDialogAction(final MapsActivity activity, final android.app.Activity context, final FeatureIndex shape, final com.google.android.gms.maps.model.LatLng point) {
        this.activity = activity;
        this.context = context;
        this.shape = shape;
        this.point = point;
    }

    @Override
    public java.lang.Boolean get() {
        new android.app.AlertDialog.Builder(context, R.style.StandardAlertDialog)
                .setTitle("図形の削除")
                .setMessage("この図形を削除しますか？\n元には戻せません")
                .setPositiveButton("はい", new com.cyratix.superdem.DeleteShapeConfirmListener(this))
                .setNegativeButton("いいえ", new com.cyratix.superdem.DeleteShapeCancelListener(this))
                .show();
        // Returns true once the dialog is shown; the deletion happens later, and only if the user
        // taps the positive button.
        return true;
    }
}
