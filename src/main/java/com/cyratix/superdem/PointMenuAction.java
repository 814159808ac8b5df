package com.cyratix.superdem;

import android.content.Context;

class PointMenuAction implements BooleanAction<Boolean> {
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
        BooleanAction<Boolean> setMarker = new SetMarkerCallback(this);
        BooleanAction<Boolean> addWaypoint = new AddWaypointAction(this);
        BooleanAction<Boolean> moveToPoint = new MoveToPointAction(this);
        BooleanAction<Boolean> drawRoute = new DrawRouteAction(this);
        BooleanAction<Boolean> showOverlay = new ShowOverlayAction(this);
        BooleanAction<Boolean> cancel = new CancelAction(this);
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
