/*
 * Menu action that closes the menu and opens map-based editing of the owner's track, always
 * passing false as the edit flag.
 */
package com.cyratix.superdem;

class EditGraphMapAction implements ValueProvider<Boolean> {
    final GraphDataEditMenuAction owner;

    EditGraphMapAction(final GraphDataEditMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        owner.activity.hideMenu(false);
        owner.activity.mapEditFlag = false;
        owner.activity.editTrackMap(owner.index, owner.activity.mapEditFlag);
        return true;
    }
}
