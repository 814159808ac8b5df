/*
 * Third entry of the photo size sheet: choosing it reports 2, so PhotoSizeCallback keeps files[2].
 */
package com.cyratix.superdem;

class PhotoLargeOption implements ValueProvider<Boolean> {

    final PhotoSizeChooser chooser;
    final ResultCallback<Integer> callback;

    PhotoLargeOption(PhotoSizeChooser chooser, ResultCallback<Integer> callback){
        this.chooser = chooser;
        this.callback = callback;
    }

    @Override
    public Boolean get() {

        callback.onResult(2);
        return true;
    }

}
