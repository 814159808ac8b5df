/*
 * Drops the entry at the list position captured when the menu opened and rebuilds the views, so
 * later entries shift down one position.
 */
package com.cyratix.superdem;

class UnlinkPhotoTask implements ValueProvider<Boolean> {
    final PhotoMenuListener menu;
    final int index;

    UnlinkPhotoTask(PhotoMenuListener menu, int index) {
        this.menu = menu;
        this.index = index;
    }

    @Override
    public Boolean get() {
        menu.listView.photoList.remove(index);
        menu.listView.refresh();
        return true;
    }
}
