package com.cyratix.superdem;

/**
 * Marks the route point or waypoint at owner.index, depending on isRoute.
 */
class SetMarkerTask implements ValueProvider<Boolean> {
    final SetMarkerCallback callback;
    SetMarkerTask(SetMarkerCallback callback){
        this.callback = callback;
    }
    @Override
    public Boolean get() {
        if(callback.owner.isRoute) {
            // The index is checked against the current list size, so an index that no longer fits
            // does nothing.
            if(callback.owner.index >= 0 && callback.owner.index < callback.owner.activity.core.routeRepo.points.size()) {
                // Existing markers are cleared first, so only this point ends up marked.
                callback.owner.activity.resetMarker();
                callback.owner.activity.peakPoint.appendPoint(
                        callback.owner.activity.core.routeRepo.points.get(callback.owner.index).lat,
                        callback.owner.activity.core.routeRepo.points.get(callback.owner.index).lon);
                callback.owner.activity.pointLayer.refresh();
            }
        } else {
            if(callback.owner.index >= 0 && callback.owner.index < callback.owner.activity.core.waypointRepo.waypoints.size()) {
                callback.owner.activity.resetMarker();
                callback.owner.activity.peakPoint.appendPoint(
                        callback.owner.activity.core.waypointRepo.waypoints.get(callback.owner.index).latitude,
                        callback.owner.activity.core.waypointRepo.waypoints.get(callback.owner.index).longitude);
                callback.owner.activity.pointLayer.refresh();
            }
        }

        return true;
    }
}
