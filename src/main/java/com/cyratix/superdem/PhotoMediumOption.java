package com.cyratix.superdem;

class PhotoMediumOption implements ValueProvider<Boolean> {

    final PhotoSizeChooser chooser;
    final ResultCallback<Integer> callback;

    PhotoMediumOption(PhotoSizeChooser c, ResultCallback<Integer> i){
        chooser = c;
        callback = i;
    }

    /**
     * Index 1, the second exported file, whose label shows the large size.
     */
    @Override
    public Boolean get() {

        callback.onResult(1);
        return true;
    }

}
