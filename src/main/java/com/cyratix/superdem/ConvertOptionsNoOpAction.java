/*
 * Supplies true on every call to get and does nothing else; the dialog it receives is only stored.
 */
package com.cyratix.superdem;

class ConvertOptionsNoOpAction implements ValueProvider<Boolean> {
    final ConvertOptionsDialog convertOptions;

    ConvertOptionsNoOpAction(ConvertOptionsDialog convertOptions) {
        this.convertOptions = convertOptions;
    }

    @Override
    public Boolean get() {
        //nothing no-op
        return true;
    }
}
