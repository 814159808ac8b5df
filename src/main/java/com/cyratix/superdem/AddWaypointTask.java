package com.cyratix.superdem;

/**
 * ここからの見通し: starts a new line of sight at the latitude, longitude and altitude of the
 * route point or waypoint at owner.index.
 */
class AddWaypointTask implements ValueProvider<Boolean> {
    final AddWaypointAction action;
    AddWaypointTask(AddWaypointAction action){
        this.action = action;
    }
    @Override
    public Boolean get() {
        if(action.owner.useSection) {
            // The index is checked against the current list size, so an index that no longer fits
            // does nothing.
            if(action.owner.index >= 0 && action.owner.index < action.owner.activity.core.routeRepo.routePoints.size()) {
                // A new line of sight is started before its first point is added.
                action.owner.activity.clearPoints();
                action.owner.activity.mapView.appendPointWithLabel(
                        action.owner.activity.core.routeRepo.routePoints.get(action.owner.index).latitude,
                        action.owner.activity.core.routeRepo.routePoints.get(action.owner.index).longitude,
                        action.owner.activity.core.routeRepo.routePoints.get(action.owner.index).altitude, "", "", "", -1);
                action.owner.activity.mapView.refreshMap();
            }
        } else {
            if(action.owner.index >= 0 && action.owner.index < action.owner.activity.core.waypointRepo.waypoints.size()) {
                action.owner.activity.clearPoints();
                action.owner.activity.mapView.appendPointWithLabel(
                        action.owner.activity.core.waypointRepo.waypoints.get(action.owner.index).latitude,
                        action.owner.activity.core.waypointRepo.waypoints.get(action.owner.index).longitude,
                        action.owner.activity.core.waypointRepo.waypoints.get(action.owner.index).altitude, "", "", "", -1);
                action.owner.activity.mapView.refreshMap();
            }
        }

        return true;
    }
}
