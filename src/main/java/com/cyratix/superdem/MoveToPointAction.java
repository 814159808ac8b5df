/*
 * Handles the track choice of the point menu by handing a MoveToPointCallback to
 * editGuard.checkAccess with the menu's context; get returns true regardless.
 */
package com.cyratix.superdem;

// 「ここからのトラック」を選んだ場合
class MoveToPointAction implements ValueProvider<Boolean> {
    final PointMenuAction menu;

    MoveToPointAction(PointMenuAction ma) {
        this.menu = ma;
    }

    @Override
    public Boolean get() {
        ValueProvider<Boolean> callback = new MoveToPointCallback(this);
        menu.activity.data.editGuard.checkAccess(menu.context, false, callback);
        return true;
    }
}
