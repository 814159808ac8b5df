/*
 * Supplies a constant true to any caller that wants a Boolean ValueProvider; its get() never reads
 * the stored menu action.
 */
package com.cyratix.superdem;

class AlwaysTrueGetter implements ValueProvider<Boolean> {
    final TrackConversionMenuAction menuAction;

    AlwaysTrueGetter(TrackConversionMenuAction menuAction) {
        this.menuAction = menuAction;
    }

    @Override
    public Boolean get() {
        return true;
    }
}
