/*
 * Opens the panorama for the menu's point, passing its name, latitude, longitude and altitude to
 * showPanorama, taken from section.routePoints when useSection is set and from
 * pointStore.waypoints otherwise.
 */
package com.cyratix.superdem;

// 「ここからのパノラマ展望図」を選んだ場合
class ShowOverlayCallback implements ValueProvider<Boolean> {
    final ShowOverlayAction action;
    ShowOverlayCallback(ShowOverlayAction action) {
        this.action = action;
    }

    @Override
    public Boolean get() {

        if (action.menu.useSection) {
            if (action.menu.index >= 0 && action.menu.index < action.menu.activity.data.section.routePoints.size()) {

                // Both branches follow the point's fields with the same fixed arguments (-9999.0,
                // 0, 0, true, -1), so they differ only in which list the point is read from.
                action.menu.activity.showPanorama(action.menu.activity.data.section.routePoints.get(action.menu.index).name, action.menu.activity.data.section.routePoints.get(action.menu.index).latitude, action.menu.activity.data.section.routePoints.get(action.menu.index).longitude, action.menu.activity.data.section.routePoints.get(action.menu.index).altitude, -9999.0, 0, 0, true, -1);
            }
        } else {
            // An index outside the chosen list skips showPanorama, and get still returns true.
            if (action.menu.index >= 0 && action.menu.index < action.menu.activity.data.pointStore.waypoints.size()) {

                action.menu.activity.showPanorama(action.menu.activity.data.pointStore.waypoints.get(action.menu.index).name, action.menu.activity.data.pointStore.waypoints.get(action.menu.index).latitude, action.menu.activity.data.pointStore.waypoints.get(action.menu.index).longitude, action.menu.activity.data.pointStore.waypoints.get(action.menu.index).altitude, -9999.0, 0, 0, true, -1);
            }
        }
        return true;
    }
}
