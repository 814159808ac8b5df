/*
 * Positive-button handler of ConvertRouteDialog: it turns the selected route point into a new
 * Waypoint and opens a WaypointPropertyDialog with that waypoint. The dialog also gets the current
 * render mode, the default folder and icon, and the activity's photo permissions. It then
 * refreshes the routes.
 */
package com.cyratix.superdem;

import android.app.FragmentManager;
import android.content.DialogInterface;

class ConvertConfirmListener implements DialogInterface.OnClickListener {
    final ConvertRouteDialog dialog;
    ConvertConfirmListener(ConvertRouteDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface d, int which) {
        // pointToWaypoint takes the route editor's replaceIndex and the index this dialog was
        // built with; the returned Waypoint gets a fixed name before the property dialog shows it.
        Waypoint prop = dialog.activity.core.waypointRepo.pointToWaypoint(dialog.activity.routePointEditor.replaceIndex, dialog.index);
        prop.name = "ルートから変換";
        FragmentManager fragmentManager = dialog.activity.getFragmentManager();
        WaypointPropertyDialog propDialog = new WaypointPropertyDialog();
        propDialog.positionType = dialog.activity.core.settings.renderMode;
        propDialog.prop = prop;
        propDialog.loadDefaultFolder(dialog.context);
        propDialog.hasOriginalName = true;
        propDialog.replaceIndex = -1;
        propDialog.completionType = 0;
        propDialog.photoPermissions = dialog.activity.photoPermissions;
        propDialog.loadDefaultIcon();
        propDialog.show(fragmentManager, "G");
        // The route editor's list and map are refreshed at once, without waiting for the property dialog to close.
        dialog.activity.core.routeRepo.refreshRoutes();
    }
}
