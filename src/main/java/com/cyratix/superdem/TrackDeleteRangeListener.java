/*
 * Applies the range chosen in TrackDeleteRangeAction to trackEditor.segments: positions 0, 1 and 2
 * run deleteSelectedPoints, trimTrackPoints with true, and trimTrackPoints with false through
 * pointStore, and each then refreshes the editor and saves through trackManager.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class TrackDeleteRangeListener implements DialogInterface.OnClickListener {
    final TrackDeleteRangeAction action;

    TrackDeleteRangeListener(TrackDeleteRangeAction a) {
        action = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                action.activity.data.pointStore.deleteSelectedPoints(action.activity.trackEditor.segments, action.points);
                action.activity.trackEditor.refreshAll();
                action.activity.app.trackManager.saveEditTrack(action.activity.trackEditor.segments);
            }
            break;
            case 1: {
                action.activity.data.pointStore.trimTrackPoints(action.activity.trackEditor.segments, action.points, true);
                action.activity.trackEditor.refreshAll();
                action.activity.app.trackManager.saveEditTrack(action.activity.trackEditor.segments);
            }
            break;
            case 2: {
                action.activity.data.pointStore.trimTrackPoints(action.activity.trackEditor.segments, action.points, false);
                action.activity.trackEditor.refreshAll();
                action.activity.app.trackManager.saveEditTrack(action.activity.trackEditor.segments);
            }
            break;
            // Cancel (position 3) and any other value return here, so mapControl.trimTrackPoints
            // below runs only after one of the three edits.
            default:
                return;
        }
        // pointIndex goes to the map control here, unlike the route version, which redraws the
        // route overlay on every click.
        action.activity.data.mapControl.trimTrackPoints(action.pointIndex);
    }
}
