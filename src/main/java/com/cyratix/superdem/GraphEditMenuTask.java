/*
 * Builds a choice dialog for the route at index with three entries: show its graph, edit its data
 * in the graph editor, or edit it on the map. Each entry is a provider built with this task, so it
 * reads routeView, activity and index from here when picked.
 */
package com.cyratix.superdem;

import android.app.Activity;

class GraphEditMenuTask implements ValueProvider<Boolean> {
    final RouteViewActivity routeView;
    final Activity activity;
    final int index;

    GraphEditMenuTask(final RouteViewActivity routeView, final Activity activity, final int index) {
        this.routeView = routeView;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Boolean get() {
        final ChoiceDialog dialog = new ChoiceDialog(this.activity, "グラフとデータ編集");
        final ValueProvider<Boolean> showGraph = new ShowGraphTask(this);
        final ValueProvider<Boolean> editGraph = new EditGraphTask(this);
        final ValueProvider<Boolean> editMap = new EditMapTask(this);
        final ValueProvider<Boolean> noOp = new GraphMenuNoOpTask(this);

        dialog.addItem("グラフ表示", showGraph);
        dialog.addItem("データ編集（グラフ）", editGraph);
        dialog.addItem("データ編集（地図）", editMap);
        // All items are added before showLocked, so the dialog is shown with the full list of
        // three.
        dialog.showLocked(this.activity);

        return true;
    }

}
