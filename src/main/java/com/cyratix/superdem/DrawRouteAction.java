/*
 * Handles the route choice of the point menu by passing a DrawRouteCallback to
 * editGuard.checkAccess with the menu's context; get returns true whatever checkAccess does.
 */
package com.cyratix.superdem;

// draw route
class DrawRouteAction implements ValueProvider<Boolean> {
    final PointMenuAction menu;

    DrawRouteAction(PointMenuAction ma) {
        this.menu = ma;
    }

    @Override
    public Boolean get() {
        ValueProvider<Boolean> callback = new DrawRouteCallback(this);
        menu.activity.data.editGuard.checkAccess(menu.context, false, callback);
        return true;
    }
}
