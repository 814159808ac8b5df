package com.cyratix.superdem;

// 「ここからのトラック」を選んだ場合
class MoveToPointAction implements BooleanAction<Boolean> {
    final PointMenuAction menu;

    MoveToPointAction(PointMenuAction ma) {
        this.menu = ma;
    }

    @Override
    public Boolean get() {
        BooleanAction<Boolean> callback = new MoveToPointCallback(this);
        menu.activity.data.editGuard.runAfterCheck(menu.context, false, callback);
        return true;
    }
}
