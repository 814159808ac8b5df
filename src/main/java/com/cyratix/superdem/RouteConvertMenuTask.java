/*
 * Builds a conversion choice dialog for the route at index with three entries: overwrite altitudes
 * with elevation data, convert to a track, or convert to points. Each entry is a provider built
 * with this task, so its prompts use activity and its actions use routeView and index.
 */
package com.cyratix.superdem;

import android.app.Activity;

class RouteConvertMenuTask implements ValueProvider<Boolean> {
    final RouteViewActivity routeView;
    final Activity activity;
    final int index;

    RouteConvertMenuTask(final RouteViewActivity routeView, final Activity activity, final int index) {
        this.routeView = routeView;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Boolean get() {
        final ChoiceDialog dialog = new ChoiceDialog(this.activity, "変換");

        final ValueProvider<Boolean> overwriteHeight = new HeightOverwriteTask(this);
        final ValueProvider<Boolean> toTrack = new ConvertToTrackTask(this);
        final ValueProvider<Boolean> toPoint = new ConvertToPointTask(this);
        final ValueProvider<Boolean> noOp = new RouteMenuNoOpTask(this);

        dialog.addItem("標高データで書き換える", overwriteHeight);
        dialog.addItem("トラックへ変換する", toTrack);
        dialog.addItem("ポイントへ変換する", toPoint);
        // All three entries are added before showLocked is called.
        dialog.showLocked(this.activity);

        return true;
    }

}
