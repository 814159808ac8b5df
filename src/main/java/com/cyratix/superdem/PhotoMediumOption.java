/*
 * Second entry of the photo size sheet: choosing it reports 1, so PhotoSizeCallback keeps
 * files[1].
 */
package com.cyratix.superdem;

class PhotoMediumOption implements ValueProvider<Boolean> {

    final PhotoSizeChooser chooser;
    final ResultCallback<Integer> callback;

    PhotoMediumOption(PhotoSizeChooser chooser, ResultCallback<Integer> callback){
        this.chooser = chooser;
        this.callback = callback;
    }

    @Override
    public Boolean get() {

        callback.onResult(1);
        return true;
    }

}
