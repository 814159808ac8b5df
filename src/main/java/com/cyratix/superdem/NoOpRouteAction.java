/*
 * Route-menu counterpart of the graph no-op: get does nothing and returns true.
 */
package com.cyratix.superdem;

class NoOpRouteAction implements ValueProvider<Boolean> {
    final RouteEditMenuAction owner;

    NoOpRouteAction(final RouteEditMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        // Do nothing.
        return true;
    }
}
