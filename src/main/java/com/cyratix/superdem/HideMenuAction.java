/*
 * Menu action labelled 隠す: it calls the listener's onLoadStart, as a left swipe on the feature
 * view does, and returns true.
 */
package com.cyratix.superdem;

class HideMenuAction implements ValueProvider<Boolean> {
    final ItemClickHandler handler;

    HideMenuAction(ItemClickHandler handler) {
        this.handler = handler;
    }

    @Override
    public Boolean get() {
        handler.featureView.listener.onLoadStart();
        return true;
    }
}
