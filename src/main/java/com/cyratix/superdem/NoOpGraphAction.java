/*
 * Menu action that does nothing and returns true; it keeps its owner but never reads it.
 */
package com.cyratix.superdem;

class NoOpGraphAction implements ValueProvider<java.lang.Boolean> {
    final GraphDataEditMenuAction owner;

    NoOpGraphAction(final GraphDataEditMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        // Do nothing.
        return true;
    }
}
