/*
 * Rebuilds the photo markers on the map and moves the camera to the chosen photo by calling
 * SmartPhotoView.centerOnPhoto.
 */
package com.cyratix.superdem;

class ShowPhotoLocationAction implements ValueProvider<Boolean> {
    final PhotoLongClickListener longClickListener;
    final int position;

    ShowPhotoLocationAction(PhotoLongClickListener longClickListener, int position) {
        this.longClickListener = longClickListener;
        this.position = position;
    }

    @Override
    public Boolean get() {
        longClickListener.photoView.centerOnPhoto(position);
        return true;
    }
}
