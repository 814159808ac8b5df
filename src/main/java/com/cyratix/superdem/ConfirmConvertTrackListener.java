/*
 * Positive-button handler for the track conversion dialog. It builds a waypoint from a track point
 * and gives it a fixed comment. It then opens a WaypointPropertyDialog, preset from the activity's
 * settings, default folder and default icon, so the user can edit the waypoint, and finally
 * refreshes the track panel's icons and redraws it.
 */
package com.cyratix.superdem;

import android.app.FragmentManager;
import android.content.DialogInterface;

class ConfirmConvertTrackListener implements DialogInterface.OnClickListener{
	final ConvertTrackTask task;

	ConfirmConvertTrackListener(ConvertTrackTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		MapsActivity activity = task.activity;
		Waypoint waypoint = activity.models.trackStore.pointToWaypoint(activity.trackEditor.replaceIndex, task.trackIndex);
		waypoint.comment = "トラックから変換";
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
		// These run right after show(), which returns before the user has edited or saved the
		// waypoint.
		task.activity.models.trackPanel.updateIconPlacement();
		task.activity.models.trackPanel.redraw();
	}
}
