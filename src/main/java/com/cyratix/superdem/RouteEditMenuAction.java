/*
 * Shows the route menu with a graph view, graph-based point editing and map-based editing; it uses
 * the same title and labels as the track menu but binds route actions that reach activity and
 * index through this object.
 */
package com.cyratix.superdem;

class RouteEditMenuAction implements ValueProvider<Boolean> {
    final MapsActivity activity;
    final android.content.Context context;
    /**
     * index picks the route in the track store that each bound action works on.
     */
    final int index;

    RouteEditMenuAction(final MapsActivity activity, final android.content.Context context, final int index) {
        this.activity = activity;
        this.context = context;
        this.index = index;
    }

    @Override
    public java.lang.Boolean get() {
        final ChoiceDialog choiceDialog = new ChoiceDialog(context, "グラフとデータ編集");
        final ShowRouteAction showGraph = new ShowRouteAction(this);
        final EditRoutePointAction editByGraph = new EditRoutePointAction(this);
        final EditRouteMapAction editOnMap = new EditRouteMapAction(this);
        final NoOpRouteAction noop = new NoOpRouteAction(this);
        choiceDialog.addItem("グラフ表示", showGraph);
        choiceDialog.addItem("データ編集（グラフ）", editByGraph);
        choiceDialog.addItem("データ編集（地図）", editOnMap);
        choiceDialog.show();
        return true;
    }
}
