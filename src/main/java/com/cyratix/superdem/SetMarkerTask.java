package com.cyratix.superdem;

/**
 * ここからの断面図: starts a new cross-section line at the route point or waypoint at owner.index,
 * depending on useSection.
 */
class SetMarkerTask implements ValueProvider<Boolean> {
    final SetMarkerCallback callback;
    SetMarkerTask(SetMarkerCallback callback){
        this.callback = callback;
    }
    @Override
    public Boolean get() {
        if(callback.owner.useSection) {
            // The index is checked against the current list size, so an index that no longer fits
            // does nothing.
            if(callback.owner.index >= 0 && callback.owner.index < callback.owner.activity.core.routeRepo.routePoints.size()) {
                // A new section line is started first, so this point becomes its first point.
                callback.owner.activity.resetMarker();
                callback.owner.activity.mapView.addPointForced(
                        callback.owner.activity.core.routeRepo.routePoints.get(callback.owner.index).latitude,
                        callback.owner.activity.core.routeRepo.routePoints.get(callback.owner.index).longitude);
                callback.owner.activity.mapView.refreshMap();
            }
        } else {
            if(callback.owner.index >= 0 && callback.owner.index < callback.owner.activity.core.waypointRepo.waypoints.size()) {
                callback.owner.activity.resetMarker();
                callback.owner.activity.mapView.addPointForced(
                        callback.owner.activity.core.waypointRepo.waypoints.get(callback.owner.index).latitude,
                        callback.owner.activity.core.waypointRepo.waypoints.get(callback.owner.index).longitude);
                callback.owner.activity.mapView.refreshMap();
            }
        }

        return true;
    }
}
