/*
 * Menu action that closes the menu and shows the owner's track through showTrackAt, passing false
 * as the second argument.
 */
package com.cyratix.superdem;

class ShowGraphAction implements ValueProvider<Boolean> {
    final GraphDataEditMenuAction owner;

    ShowGraphAction(final GraphDataEditMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        owner.activity.hideMenu(false);
        owner.activity.showTrackAt(owner.index, false);
        return true;
    }
}
