/*
 * Menu action that passes a new SetMarkerTask, with the menu's context and false, to the core
 * locator's checkAccess and returns true.
 */
package com.cyratix.superdem;

class SetMarkerCallback implements ValueProvider<Boolean> {
    final PointMenuAction owner;
    SetMarkerCallback(PointMenuAction owner){
        this.owner = owner;
    }
    @Override
    public Boolean get() {
        SetMarkerTask task = new SetMarkerTask(this);
        owner.activity.core.locator.checkAccess(owner.context, false, task);
        return true;
    }
}
