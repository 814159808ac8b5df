/*
 * Menu action that closes the menu and shows the owner's route through showRouteAt, passing false
 * as the second argument.
 */
package com.cyratix.superdem;

class ShowRouteAction implements ValueProvider<Boolean> {
    final RouteEditMenuAction owner;

    ShowRouteAction(final RouteEditMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        owner.activity.hideMenu(false);
        owner.activity.showRouteAt(owner.index, false);
        return true;
    }
}
