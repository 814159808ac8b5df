package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * Removes the confirmed route point, then rebuilds the route list so the point disappears from it.
 */
class ConfirmDeleteRouteListener implements DialogInterface.OnClickListener{
	final DeleteRouteTask task;

	ConfirmDeleteRouteListener(DeleteRouteTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		DeleteRouteTask owner = task;
		owner.activity.models.trackStore.removeTrackPoint(owner.trackIndex, owner.pointIndex, true);
		owner.activity.models.trackPanel.redrawRouteOverlay();
	}
}
