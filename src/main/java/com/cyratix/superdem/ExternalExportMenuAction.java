package com.cyratix.superdem;

import android.app.Activity;

/**
 * Export format menu for one track. Each format action reads owner, activity, index and option
 * through this object.
 */
class ExternalExportMenuAction implements ValueProvider<Boolean>
{
    final TrackViewActivity owner;
    final Activity activity;
    final int index;
    final int option;

    ExternalExportMenuAction(final TrackViewActivity owner,
                             final Activity activity,
                             final int index, final int option)
    {
        this.owner = owner;
        this.activity = activity;
        this.index = index;
        this.option = option;
    }

    @Override
    public Boolean get()
    {
        final ChoiceDialog trackconvdialog = new ChoiceDialog(activity, "外部への出力");
        final GpxExportAction j0s = new GpxExportAction(this);
        final KmlTrackExportAction j1s = new KmlTrackExportAction(this);
        final KmlRouteExportAction j2s = new KmlRouteExportAction(this);
        final TrackListGeoJsonExportAction j3s = new TrackListGeoJsonExportAction(this);

        trackconvdialog.addItem("GPX形式 #推奨", j0s);
        trackconvdialog.addItem("KML(トラック)形式", j1s);
        trackconvdialog.addItem("KML(ライン)形式", j2s);
        trackconvdialog.addItem("GeoJSON形式", j3s);
        // Only the GeoJSON action uses option. The GPX and KML actions read just index.
        trackconvdialog.showLocked(activity);
        return true;
    }
}
