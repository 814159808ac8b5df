/*
 * Positive-button handler for the shape-deletion dialog: it finds the vertex of the chosen shape
 * nearest the tapped point, passes that index to removeFeature, clears the selection and redraws
 * the map.
 */
package com.cyratix.superdem;

class DeleteShapeConfirmListener implements android.content.DialogInterface.OnClickListener {
    final DeleteShapeDialogAction owner;

    DeleteShapeConfirmListener(final DeleteShapeDialogAction owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final android.content.DialogInterface dialog, final int which) {
        // The visible region bounds the nearest-vertex search, so the vertex found depends on the
        // current pan and zoom.
        final com.google.android.gms.maps.model.VisibleRegion viewport = owner.activity.screenUtil.getProjection().getVisibleRegion();
        final int idx = owner.activity.state.routeEditor.nearestVertexIndex(owner.shape,
                owner.point.latitude, owner.point.longitude,
                viewport.farLeft.latitude, viewport.farLeft.longitude,
                viewport.nearRight.latitude, viewport.nearRight.longitude);
        owner.activity.state.routeEditor.removeFeature(owner.shape, idx);
        // Selection is reset to (-1, -1) and the overlay hidden before refreshDisplay, so the
        // redraw sees the cleared state.
        owner.activity.state.routeEditor.setSelection(new FeatureIndex(-1, -1));
        owner.activity.state.mapHost.hideRendererOverlay();
        owner.activity.refreshDisplay(false);
    }
}
