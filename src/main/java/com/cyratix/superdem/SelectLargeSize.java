/*
 * Photo-size item for the large archive: passes 1 to the listener, which ShareZipFile uses to
 * index the three zip files.
 */
package com.cyratix.superdem;

class SelectLargeSize implements ValueProvider<Boolean> {
    final ZipSizeCallback callback;
    final ResultCallback<Integer> listener;
    SelectLargeSize(ZipSizeCallback callback, ResultCallback<Integer> listener){
        this.callback = callback;
        this.listener = listener;
    }
    @Override
    public Boolean get() {
        listener.onResult(1);
        return true;
    }
}
