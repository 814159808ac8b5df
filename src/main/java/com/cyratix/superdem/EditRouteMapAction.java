/*
 * Menu action that closes the menu and opens map-based editing of the owner's route, always
 * passing false as the route edit flag.
 */
package com.cyratix.superdem;

class EditRouteMapAction implements ValueProvider<Boolean> {
    final RouteEditMenuAction owner;

    EditRouteMapAction(final RouteEditMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        owner.activity.hideMenu(false);
        owner.activity.routeMapEditFlag = false;
        owner.activity.editRouteMap(owner.index, owner.activity.routeMapEditFlag);
        return true;
    }
}
