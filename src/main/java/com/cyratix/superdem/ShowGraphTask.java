/*
 * Sets a move-to-graph result on the route view for the index, with true as the flag, then
 * finishes that activity.
 */
package com.cyratix.superdem;

class ShowGraphTask implements ValueProvider<Boolean> {
    final GraphEditMenuTask menu;

    ShowGraphTask(final GraphEditMenuTask menu) {
        this.menu = menu;
    }

    @Override
    public Boolean get() {
        this.menu.routeView.setMoveToGraphResult(this.menu.index, true);
        // 前画面に戻る
        this.menu.routeView.finish();
        return true;
    }
}
