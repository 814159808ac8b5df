/*
 * Menu action that passes a new AddWaypointTask, with the menu's context and false, to the core
 * locator's checkAccess and returns true.
 */
package com.cyratix.superdem;

class AddWaypointAction implements ValueProvider<Boolean> {
    final PointMenuAction owner;
    AddWaypointAction(PointMenuAction owner){
        this.owner = owner;
    }
    @Override
    public Boolean get() {
        AddWaypointTask task = new AddWaypointTask(this);
        owner.activity.core.locator.checkAccess(owner.context, false, task);
        return true;
    }
}
