/*
 * Carries out a waypoint deletion once the user accepts the prompt from DeletePointAction, reading
 * the activity and the waypoint index from that action.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

// 「はい」だった場合
class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeletePointAction action;

    ConfirmDeleteListener(DeletePointAction da) {
        action = da;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        action.activity.setPointDetailVisible(false);
        action.activity.setPointEditorVisible(false);
        action.activity.setPointPopupVisible(false);
        // Removal comes after the three panels are hidden and before the grid index, icon
        // placement and photo list are rebuilt, so those rebuilds run on the list without the
        // point.
        action.activity.data.pointStore.removeWaypoint(action.index, false);
        action.activity.data.pointStore.buildGridIndex();
        action.activity.data.mapControl.updateIconPlacement();
        action.activity.photoListView.refresh(false);
    }
}
