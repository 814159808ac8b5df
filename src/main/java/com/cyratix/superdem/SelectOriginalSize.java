/*
 * Photo-size item for the original archive: passes 0 to the listener, which ShareZipFile uses to
 * index the three zip files.
 */
package com.cyratix.superdem;

class SelectOriginalSize implements ValueProvider<Boolean> {
    final ZipSizeCallback callback;
    final ResultCallback<Integer> listener;
    SelectOriginalSize(ZipSizeCallback callback, ResultCallback<Integer> listener){
        this.callback = callback;
        this.listener = listener;
    }
    @Override
    public Boolean get() {
        listener.onResult(0);
        return true;
    }
}
