/*
 * Positive-button handler for the route point delete dialog: it removes the task's point from its
 * track, then redraws the route overlay so the point no longer shows.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ConfirmDeleteRouteListener implements DialogInterface.OnClickListener{
	final DeleteRouteTask task;

	ConfirmDeleteRouteListener(DeleteRouteTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		task.activity.models.trackStore.removeTrackPoint(task.trackIndex, task.pointIndex, true);
		task.activity.models.trackPanel.redrawRouteOverlay();
	}
}
