package com.cyratix.superdem;

/**
 * Provider that does nothing and returns true; it only keeps the menu it was made for.
 */
class GraphMenuNoOpTask implements ValueProvider<Boolean> {
    final GraphEditMenuTask menu;

    GraphMenuNoOpTask(final GraphEditMenuTask menu) {
        this.menu = menu;
    }

    @Override
    public Boolean get() {
        return true;
    }
}
