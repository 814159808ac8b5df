package com.cyratix.superdem;

import android.app.FragmentManager;
import android.content.DialogInterface;

class TrackSegConvertConfirmListener implements DialogInterface.OnClickListener {
    final ConvertToPointAction owner;

    TrackSegConvertConfirmListener(ConvertToPointAction action) {
        this.owner = action;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Builds a waypoint from track point index and opens WaypointPropertyDialog on it. The fragment
        // is kept in activity.photoDialog so photo callbacks can reach it, and onDialogResult
        // clears it again.
        Waypoint prop = owner.activity.app.routeStore.pointToWaypoint(owner.activity.replaceIndex, owner.index);
        prop.name = "トラックから変換";
        FragmentManager manager = owner.activity.getFragmentManager();
        owner.activity.photoDialog = new WaypointPropertyDialog();
        owner.activity.photoDialog.positionType = owner.activity.settings.renderMode;
        owner.activity.photoDialog.prop = prop;
        owner.activity.photoDialog.loadDefaultFolder(owner.context);
        owner.activity.photoDialog.hasOriginalName = true;
        owner.activity.photoDialog.replaceIndex = -1;
        owner.activity.photoDialog.completionType = 0;
        owner.activity.photoDialog.loadDefaultIcon();
        owner.activity.photoDialog.show(manager, "G");

        // Overlays and markers refresh right after the dialog is shown, not when it closes.
        owner.activity.app.mapControl.redrawTrackOverlay();
        owner.activity.app.mapControl.updateIconPlacement();
    }
}
