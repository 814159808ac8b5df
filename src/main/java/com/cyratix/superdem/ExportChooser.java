/*
 * Builds the export menu for the waypoint at index: the GPX, KML and GeoJSON items always appear,
 * and each is backed by a share action that holds this chooser to reach its activity, context and
 * index.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.os.Build;

class ExportChooser implements ValueProvider<Boolean> {
    final MapsActivity activity;
    final Context context;
    final int index;
    ExportChooser(MapsActivity activity, Context context, int index){
        this.activity = activity;
        this.context = context;
        this.index = index;
    }
    @Override
    public Boolean get() {
        ChoiceDialog dialog = new ChoiceDialog(context, "外部への出力");
        ShareGpx gpxShareProcess = new ShareGpx(this);
        ShareGpxZip gpxZipShareProcess = new ShareGpxZip(this);
        ShareKml kmlShareProcess = new ShareKml(this);
        ShareGeoJson geoJsonShareProcess = new ShareGeoJson(this);

        dialog.addItem("GPX形式 #推奨", gpxShareProcess);
        dialog.addItem("KML形式", kmlShareProcess);
        dialog.addItem("GeoJSON形式", geoJsonShareProcess);
        // The GPX+ZIP item is added only on API 29 (VERSION_CODES.Q) or newer and only when the
        // waypoint has attachments; otherwise its action is built but never offered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (activity.core.waypointRepo.waypointHasAttachments(index)) {
                dialog.addItem("GPX+ZIP形式（写真含む）", gpxZipShareProcess);
            }
        }
        dialog.show();

        return true;
    }
}
