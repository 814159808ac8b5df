/*
 * Photo-size item for the small archive: passes 2 to the listener, which ShareZipFile uses to
 * index the three zip files.
 */
package com.cyratix.superdem;

class SelectSmallSize implements ValueProvider<Boolean> {
    final ZipSizeCallback callback;
    final ResultCallback<Integer> listener;
    SelectSmallSize(ZipSizeCallback callback, ResultCallback<Integer> listener){
        this.callback = callback;
        this.listener = listener;
    }
    @Override
    public Boolean get() {
        listener.onResult(2);
        return true;
    }
}
