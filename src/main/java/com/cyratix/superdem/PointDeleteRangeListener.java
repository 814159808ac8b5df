/*
 * Applies the range picked in PointDeleteRangeAction's list to routePointEditor.routePoints: each
 * real choice edits the points through pointStore, refreshes the editor's routes, and saves the
 * result through superDemStore.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class PointDeleteRangeListener implements DialogInterface.OnClickListener {
    final PointDeleteRangeAction action;

    PointDeleteRangeListener(PointDeleteRangeAction a) {
        action = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which 0 deletes only the points in action.points, 1 calls trimTrackPoints with true and
        // 2 calls it with false; 3, the cancel item, matches no case.
        switch (which) {
            case 0: {
                action.activity.data.pointStore.deleteSelectedPoints(action.activity.routePointEditor.routePoints, action.points);
                action.activity.routePointEditor.refreshRoutes();
                action.activity.app.superDemStore.saveEditTrack(action.activity.routePointEditor.routePoints);
            }
            break;
            case 1: {
                action.activity.data.pointStore.trimTrackPoints(action.activity.routePointEditor.routePoints, action.points, true);
                action.activity.routePointEditor.refreshRoutes();
                action.activity.app.superDemStore.saveEditTrack(action.activity.routePointEditor.routePoints);
            }
            break;
            case 2: {
                action.activity.data.pointStore.trimTrackPoints(action.activity.routePointEditor.routePoints, action.points, false);
                action.activity.routePointEditor.refreshRoutes();
                action.activity.app.superDemStore.saveEditTrack(action.activity.routePointEditor.routePoints);
            }
            break;
        }
        // Runs after every click, cancel included, so the route overlay is redrawn even when
        // nothing changed.
        action.activity.data.mapControl.redrawRouteOverlay();
    }
}
