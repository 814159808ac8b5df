/*
 * Menu action that opens RoutePointViewActivity on a route: it loads the points, saves them as the
 * edit copy, picks the point nearest the map centre within the visible region, and passes that
 * index with the route's details.
 */
package com.cyratix.superdem;

class EditRoutePointAction implements ValueProvider<Boolean> {
    final RouteEditMenuAction owner;

    EditRoutePointAction(final RouteEditMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        owner.activity.hideMenu(false);
        owner.activity.state.trackStore.ensureLoaded(owner.index);
        owner.activity.state.trackStore.saveEditTrack(
                owner.activity.state.trackStore.tracks.get(owner.index).points);
        final com.google.android.gms.maps.model.VisibleRegion viewport = owner.activity.screenUtil.getProjection().getVisibleRegion();
        final com.google.android.gms.maps.model.CameraPosition position = owner.activity.state.mapHost.map.getCameraPosition();
        // The camera target is the reference point and the viewport corners bound the search, so
        // the selected index follows the current view.
        final int selectedIndex = owner.activity.state.trackStore.findNearestPoint(
                owner.activity.state.trackStore.tracks.get(owner.index).points,
                position.target.latitude, position.target.longitude,
                viewport.farLeft.latitude, viewport.farLeft.longitude,
                viewport.nearRight.latitude, viewport.nearRight.longitude);
        final android.content.Intent intent = new android.content.Intent(
                owner.activity.getApplicationContext(),
                com.cyratix.superdem.RoutePointViewActivity.class);
        intent.putExtra("recorded",
                owner.activity.state.trackStore.tracks.get(owner.index).hasTimestamps);
        intent.putExtra("replace_index", owner.index);
        intent.putExtra("returnToRouteView", false);
        intent.putExtra("selectedIndex", selectedIndex);
        // Unlike the track editor, no external-write permission is prepared here; the points are
        // unloaded after their last use and before launch.
        owner.activity.state.trackStore.unloadTrackPoints(owner.index);
        owner.activity.routeLauncher.launch(intent);
        return true;
    }
}
