/*
 * Supplies the cancel choice of the point menu: get has no side effects and returns true.
 */
package com.cyratix.superdem;

// 「キャンセル」を選んだ場合、何もしない
class CancelAction implements ValueProvider<Boolean> {
    final PointMenuAction menu;

    CancelAction(PointMenuAction ma) {
        this.menu = ma;
    }

    @Override
    public Boolean get() {
        return true;
    }
}
