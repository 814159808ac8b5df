/*
 * Removes the entry at the captured list position from the restore menu and rebuilds the photo
 * views, always reporting true.
 */
package com.cyratix.superdem;

class ForgetPhotoTask  implements ValueProvider<Boolean> {
    final RestoreMenuListener menu;
    final int index;

    ForgetPhotoTask(RestoreMenuListener menu, int index) {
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
