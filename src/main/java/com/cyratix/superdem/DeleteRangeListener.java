/*
 * Applies the choice from a point-deletion list dialog to the activity's track. Item 0 deletes the
 * owner's list of points, and items 1 and 2 trim the track through routeStore with true or false;
 * any other item returns at once and leaves everything untouched. After a change, checkable is set
 * so confirmSave later offers to store the edit, and the list, profile and map selection are
 * rebuilt.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class DeleteRangeListener implements DialogInterface.OnClickListener {
    final TrackSegDeletePointAction owner;

    DeleteRangeListener(TrackSegDeletePointAction action) {
        this.owner = action;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        switch (i) {
            case 0:
                owner.activity.app.routeStore.deleteSelectedPoints(owner.activity.trackPoints, owner.list);
            break;
            case 1:
                owner.activity.app.routeStore.trimTrackPoints(owner.activity.trackPoints, owner.list, true);
            break;
            case 2:
                owner.activity.app.routeStore.trimTrackPoints(owner.activity.trackPoints, owner.list, false);
            break;
            default:
                return;
        }
        owner.activity.notifySelectionChanged();
        owner.activity.segmentAdapter.checkable = true;
        owner.activity.segmentAdapter.computeCumulativeDistances();
        owner.activity.populateSection();
        owner.activity.segmentAdapter.clearChecks();
        owner.activity.segmentAdapter.buildSectionIndex();
        owner.activity.app.mapControl.selectRouteIndex(owner.activity.replaceIndex);
    }
}
