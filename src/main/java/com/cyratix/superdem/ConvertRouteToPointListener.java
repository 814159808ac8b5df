/*
 * Positive-button handler for the route conversion dialog. It turns the selected route point into
 * a waypoint and sets a fixed comment on it. It then opens a WaypointPropertyDialog, preset from
 * the activity's render mode, photo permissions and defaults, so the user can edit the new
 * waypoint.
 */
package com.cyratix.superdem;

import android.app.FragmentManager;
import android.content.DialogInterface;

class ConvertRouteToPointListener implements DialogInterface.OnClickListener{
	final ConvertRouteDialogTask task;

	ConvertRouteToPointListener(ConvertRouteDialogTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		Waypoint waypoint = task.activity.models.trackStore.pointToWaypoint(task.routeIndex, task.pointIndex);
		waypoint.comment = "ルートから変換";
		FragmentManager fragmentManager = task.activity.getFragmentManager();
		WaypointPropertyDialog propertyDialog = new WaypointPropertyDialog();
		propertyDialog.positionType = task.activity.models.settings.renderMode; 
		propertyDialog.prop = waypoint;
		propertyDialog.loadDefaultFolder(task.context);
		propertyDialog.hasOriginalName = true;
		propertyDialog.replaceIndex = -1;
		propertyDialog.completionType = 0;
		propertyDialog.photoPermissions = task.activity.photoPermissions;
		propertyDialog.loadDefaultIcon();
		propertyDialog.show(fragmentManager, "G");
		// Icon placement and the redraw run right after show(), before the user has edited or
		// saved the waypoint.
		task.activity.models.trackPanel.updateIconPlacement();
		task.activity.models.trackPanel.redraw();
	}
}
