/*
 * Switches the map view and the activity to mode 2 and places the selected point on the cleared
 * view, taking it from section.routePoints when useSection is set and from pointStore.waypoints
 * otherwise.
 */
package com.cyratix.superdem;

// 「ここからのトラック」を選んだ場合
class MoveToPointCallback implements ValueProvider<Boolean> {
    final MoveToPointAction action;
    MoveToPointCallback(MoveToPointAction ma) {
        this.action = ma;
    }

    @Override
    public Boolean get() {

        action.menu.activity.mapView.setViewMode(2);
        action.menu.activity.mapView.setSubMode(2);
        action.menu.activity.setMode(2);
        // Only latitude and longitude reach addPointForced, unlike the route callback, which also
        // sends altitude, labels and icon; an index outside the chosen list leaves the view
        // cleared, and refreshMap is not called.
        action.menu.activity.mapView.clearAll();
        if (action.menu.useSection) {
            if (action.menu.index >= 0 && action.menu.index < action.menu.activity.data.section.routePoints.size()) {
                action.menu.activity.mapView.addPointForced(action.menu.activity.data.section.routePoints.get(action.menu.index).latitude, action.menu.activity.data.section.routePoints.get(action.menu.index).longitude);
                action.menu.activity.mapView.refreshMap();
            }
        } else {
            if (action.menu.index >= 0 && action.menu.index < action.menu.activity.data.pointStore.waypoints.size()) {
                action.menu.activity.mapView.addPointForced(action.menu.activity.data.pointStore.waypoints.get(action.menu.index).latitude, action.menu.activity.data.pointStore.waypoints.get(action.menu.index).longitude);
                action.menu.activity.mapView.refreshMap();
            }
        }
        return true;
    }
}
