/*
 * Opens the choice dialog for a single point, with five actions and a cancel item. Each action
 * object receives this menu and later reads activity, context, useSection and index from it.
 * useSection selects section.routePoints instead of pointStore.waypoints, and index is
 * range-checked by the shown callbacks, not here.
 */
package com.cyratix.superdem;

import android.content.Context;

class PointMenuAction implements ValueProvider<Boolean> {
    public final MapsActivity activity;
    public final Context context;
    public final boolean useSection;
    public final int index;
    PointMenuAction(MapsActivity ma, Context context, boolean useSection, int index) {
        this.activity = ma;
        this.context = context;
        this.useSection = useSection;
        this.index = index;
    }

    @Override
    public Boolean get() {
        ChoiceDialog dialog = new ChoiceDialog(context, "ここからの操作");
        ValueProvider<Boolean> setMarker = new SetMarkerCallback(this);
        ValueProvider<Boolean> addWaypoint = new AddWaypointAction(this);
        ValueProvider<Boolean> moveToPoint = new MoveToPointAction(this);
        ValueProvider<Boolean> drawRoute = new DrawRouteAction(this);
        ValueProvider<Boolean> showOverlay = new ShowOverlayAction(this);
        ValueProvider<Boolean> cancel = new CancelAction(this);
        // Labels are bound to providers only here, so the first label runs SetMarkerCallback and
        // the second runs AddWaypointAction.
        dialog.addItem("ここからの断面図", setMarker);
        dialog.addItem("ここからの見通し", addWaypoint);
        dialog.addItem("ここからのパノラマ展望図", showOverlay);
        dialog.addItem("ここからのトラック", moveToPoint);
        dialog.addItem("ここからのルート", drawRoute);
        dialog.addItem("キャンセル", cancel);
        dialog.show();

        return true;
    }
}
