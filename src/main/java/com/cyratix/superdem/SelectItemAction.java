/*
 * Acts on an item picked from the point list: it hides the list, then, by kind, shows a custom map
 * or selects a waypoint, a spot or a route mark.
 */
package com.cyratix.superdem;

class SelectItemAction implements ValueProvider<Boolean> {
    public final MapsActivity activity;
    public final int kind;
    public final int index;
    public final int pointIndex;
    SelectItemAction(MapsActivity ma, int kind, int index, int pointIndex) {
        this.activity = ma;
        this.kind = kind;
        this.index = index;
        this.pointIndex = pointIndex;
    }

    @Override
    public Boolean get() {
        activity.setPointListVisible(false);
        // Each case checks index against a different store before acting, and kinds other than 6
        // to 9 only hide the list; e.g. kind 7 with index 0 and one section passes 0 < 1, so
        // selectWaypoint receives pointIndex, not index.
        switch(kind) {
            case 6:
                if (index >= 0 && index < activity.app.customMaps.items.size()) {
                    (new ShowSelectedPointCallback(this)).get();
                }
                break;
            case 7:
                if (index >= 0 && index < activity.app.sectionStore.getSectionCount()) {
                    activity.selectWaypoint(pointIndex);
                }
                break;
            case 8:
                if (index >= 0 && index < activity.app.profileManager.profiles.size()) {
                    activity.selectSpot(pointIndex);
                }
                break;
            case 9:
                if (index >= 0 && index < activity.app.panoramaStore.items.size()) {
                    // Case 9 passes index itself to selectRouteMark, where cases 7 and 8 pass
                    // pointIndex.
                    activity.selectRouteMark(index);
                }
                break;
        }
        return true;
    }
}
