/*
 * Handles the panorama choice of the point menu: a ShowOverlayCallback goes to
 * editGuard.checkAccess only when canShowPanorama returns true, and get returns true either way.
 */
package com.cyratix.superdem;

// 「ここからのパノラマ展望図」を選んだ場合
class ShowOverlayAction implements ValueProvider<Boolean> {
    final PointMenuAction menu;

    ShowOverlayAction(PointMenuAction ma) {
        this.menu = ma;
    }

    @Override
    public Boolean get() {
        if (menu.activity.canShowPanorama()) {
            ValueProvider<Boolean> callback = new ShowOverlayCallback(this);
            menu.activity.data.editGuard.checkAccess(menu.context, false, callback);
        }
        return true;
    }
}
