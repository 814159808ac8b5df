package com.cyratix.superdem;

/**
 * Provider that does nothing and returns true; it only keeps the menu it was built for.
 */
class RouteMenuNoOpTask implements ValueProvider<Boolean> {
    final RouteConvertMenuTask menu;

    RouteMenuNoOpTask(final RouteConvertMenuTask menu) {
        this.menu = menu;
    }

    @Override
    public Boolean get() {
        return true;
    }
}
