/*
 * Menu action that asks the list view to decode the photo at the stored position and hand it to
 * the viewer.
 */
package com.cyratix.superdem;

class ShowPhotoTask implements ValueProvider<Boolean> {
    final PhotoMenuListener menu;
    final int index;

    ShowPhotoTask(PhotoMenuListener menu, int index) {
        this.menu = menu;
        this.index = index;
    }

    @Override
    public Boolean get() {
        menu.listView.showPhoto(index);
        return true;
    }
}
