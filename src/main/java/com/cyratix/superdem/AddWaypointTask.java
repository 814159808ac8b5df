package com.cyratix.superdem;

/**
 * Adds a waypoint at the latitude, longitude and altitude of the route point or waypoint at
 * owner.index.
 */
class AddWaypointTask implements ValueProvider<Boolean> {
    final AddWaypointAction action;
    AddWaypointTask(AddWaypointAction action){
        this.action = action;
    }
    @Override
    public Boolean get() {
        if(action.owner.isRoute) {
            // The index is checked against the current list size, so an index that no longer fits
            // does nothing.
            if(action.owner.index >= 0 && action.owner.index < action.owner.activity.core.routeRepo.points.size()) {
                // Existing points are cleared before the new waypoint is added.
                action.owner.activity.clearPoints();
                action.owner.activity.peakPoint.addWaypoint(
                        action.owner.activity.core.routeRepo.points.get(action.owner.index).lat,
                        action.owner.activity.core.routeRepo.points.get(action.owner.index).lon,
                        action.owner.activity.core.routeRepo.points.get(action.owner.index).alt, "", "", "", -1);
                action.owner.activity.pointLayer.refresh();
            }
        } else {
            if(action.owner.index >= 0 && action.owner.index < action.owner.activity.core.waypointRepo.waypoints.size()) {
                action.owner.activity.clearPoints();
                action.owner.activity.peakPoint.addWaypoint(
                        action.owner.activity.core.waypointRepo.waypoints.get(action.owner.index).latitude,
                        action.owner.activity.core.waypointRepo.waypoints.get(action.owner.index).longitude,
                        action.owner.activity.core.waypointRepo.waypoints.get(action.owner.index).altitude, "", "", "", -1);
                action.owner.activity.pointLayer.refresh();
            }
        }

        return true;
    }
}
