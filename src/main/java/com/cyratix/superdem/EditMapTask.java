/*
 * Menu action that passes the route index to the route view's setRoutePointManagerResult and
 * returns true.
 */
package com.cyratix.superdem;

class EditMapTask implements ValueProvider<Boolean> {
    final GraphEditMenuTask menu;

    EditMapTask(final GraphEditMenuTask menu) {
        this.menu = menu;
    }

    @Override
    public Boolean get() {
        this.menu.routeView.setRoutePointManagerResult(this.menu.index);
        return true;
    }
}
