/*
 * Shows the chosen photo by calling SmartPhotoView.selectPhoto, which loads it and passes it to
 * the tile listener.
 */
package com.cyratix.superdem;

class ShowPhotoAction implements ValueProvider<Boolean> {
    final PhotoLongClickListener longClickListener;
    final int position;

    ShowPhotoAction(PhotoLongClickListener longClickListener, int position) {
        this.longClickListener = longClickListener;
        this.position = position;
    }

    @Override
    public Boolean get() {
        longClickListener.photoView.selectPhoto(position);
        return true;
    }
}
