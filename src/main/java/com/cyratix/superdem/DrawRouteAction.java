package com.cyratix.superdem;

// draw route
class DrawRouteAction implements BooleanAction<Boolean> {
    final PointMenuAction menu;

    DrawRouteAction(PointMenuAction ma) {
        this.menu = ma;
    }

    @Override
    public Boolean get() {
        BooleanAction<Boolean> callback = new DrawRouteCallback(this);
        menu.activity.data.editGuard.runAfterCheck(menu.context, false, callback);
        return true;
    }
}
