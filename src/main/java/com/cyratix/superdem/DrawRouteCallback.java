/*
 * Puts the map and the activity into the mode used for route drawing, then places the point the
 * menu was opened on in the view. The point comes from section.routePoints when the menu's
 * useSection is set and from pointStore.waypoints otherwise. Its position, altitude, name, reading
 * and memo go to appendPointWithLabel.
 */
package com.cyratix.superdem;

// draw route
class DrawRouteCallback implements ValueProvider<Boolean> {
    final DrawRouteAction action;
    DrawRouteCallback(DrawRouteAction ma) {
        this.action = ma;
    }

    @Override
    public Boolean get() {

        action.menu.activity.mapView.setViewMode(3);
        action.menu.activity.mapView.setSubMode(1);
        action.menu.activity.setMode(3);
        // Modes are set and the view is cleared even when index turns out to be out of range; in
        // that case no point is appended and refreshMap is not called.
        action.menu.activity.mapView.clearAll();
        if (action.menu.useSection) {
            if (action.menu.index >= 0 && action.menu.index < action.menu.activity.data.section.routePoints.size()) {
                // Section route points pass -1 as the last argument where waypoints pass their own
                // icon; e.g. useSection true, index 2, five route points: 0 <= 2 < 5, so
                // routePoints.get(2) is appended with -1.
                action.menu.activity.mapView.appendPointWithLabel(action.menu.activity.data.section.routePoints.get(action.menu.index).latitude, action.menu.activity.data.section.routePoints.get(action.menu.index).longitude,
                        action.menu.activity.data.section.routePoints.get(action.menu.index).altitude, action.menu.activity.data.section.routePoints.get(action.menu.index).name,
                        action.menu.activity.data.section.routePoints.get(action.menu.index).reading, action.menu.activity.data.section.routePoints.get(action.menu.index).memo, -1);
                action.menu.activity.mapView.refreshMap();
            }
        } else {
            if (action.menu.index >= 0 && action.menu.index < action.menu.activity.data.pointStore.waypoints.size()) {
                action.menu.activity.mapView.appendPointWithLabel(action.menu.activity.data.pointStore.waypoints.get(action.menu.index).latitude, action.menu.activity.data.pointStore.waypoints.get(action.menu.index).longitude,
                        action.menu.activity.data.pointStore.waypoints.get(action.menu.index).altitude, action.menu.activity.data.pointStore.waypoints.get(action.menu.index).name,
                        action.menu.activity.data.pointStore.waypoints.get(action.menu.index).reading, action.menu.activity.data.pointStore.waypoints.get(action.menu.index).memo,
                        action.menu.activity.data.pointStore.waypoints.get(action.menu.index).icon);
                action.menu.activity.mapView.refreshMap();
            }
        }
        return true;
    }
}
