/*
 * Menu action that opens the graph-based track editor: it loads the track's points, saves them as
 * the edit copy, finds the point nearest the map centre, and starts TrackSegViewActivity with
 * those details before unloading the points again.
 */
package com.cyratix.superdem;

class EditGraphSegmentAction implements ValueProvider<Boolean> {
    final GraphDataEditMenuAction owner;

    EditGraphSegmentAction(final GraphDataEditMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        owner.activity.hideMenu(false);
        owner.activity.state.trackStore.ensureLoaded(owner.index);
        owner.activity.state.trackStore.saveEditTrack(
                owner.activity.state.trackStore.tracks.get(owner.index).points);
        // The camera target is the reference point and the viewport corners bound the search, so
        // the editor opens at the point nearest the screen centre.
        final com.google.android.gms.maps.model.VisibleRegion viewport = owner.activity.screenUtil.getProjection().getVisibleRegion();
        final com.google.android.gms.maps.model.CameraPosition position = owner.activity.state.mapHost.map.getCameraPosition();
        final int selectedIndex = owner.activity.state.trackStore.findNearestPoint(
                owner.activity.state.trackStore.tracks.get(owner.index).points,
                position.target.latitude, position.target.longitude,
                viewport.farLeft.latitude, viewport.farLeft.longitude,
                viewport.nearRight.latitude, viewport.nearRight.longitude);
        final android.content.Intent intent = new android.content.Intent(
                owner.activity.getApplicationContext(),
                com.cyratix.superdem.TrackSegViewActivity.class);
        intent.putExtra("recorded",
                owner.activity.state.trackStore.tracks.get(owner.index).hasTimestamps);
        intent.putExtra("replace_index", owner.index);
        intent.putExtra("returnToTrackView", false);
        intent.putExtra("selectedIndex", selectedIndex);
        // prepareExternalWrite runs first so that externalWriteAllowed is current when it is
        // copied into the intent.
        owner.activity.prepareExternalWrite();
        intent.putExtra("isAllowedExternalWrite", owner.activity.externalWriteAllowed);
        // Unloading comes after the last read of the track's points and hasTimestamps.
        owner.activity.state.trackStore.unloadTrackPoints(owner.index);
        owner.activity.trackLauncher.launch(intent);
        return true;
    }
}
