/*
 * First entry of the photo size sheet: choosing it reports 0, so PhotoSizeCallback keeps files[0].
 */
package com.cyratix.superdem;

class PhotoSmallOption implements ValueProvider<Boolean> {

    final PhotoSizeChooser chooser;
    final ResultCallback<Integer> callback;

    PhotoSmallOption(PhotoSizeChooser chooser, ResultCallback<Integer> callback){
        this.chooser = chooser;
        this.callback = callback;
    }

    @Override
    public Boolean get() {

        callback.onResult(0);
        return true;
    }

}
