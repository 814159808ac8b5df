/*
 * Shows a locked choice dialog offering four export formats for the track at index; each entry is
 * an action object built with this one as parent, so it can read owner, activity and index from
 * here.
 */
package com.cyratix.superdem;

import android.app.Activity;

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
        final ChoiceDialog exportDialog = new ChoiceDialog(activity, "外部への出力");
        final GpxExportAction gpxAction = new GpxExportAction(this);
        final KmlTrackExportAction kmlTrackAction = new KmlTrackExportAction(this);
        final KmlRouteExportAction kmlRouteAction = new KmlRouteExportAction(this);
        final TrackListGeoJsonExportAction geoJsonAction = new TrackListGeoJsonExportAction(this);

        // Each label is paired with the action constructed just above it; GPX comes first and is
        // marked as recommended.
        exportDialog.addItem("GPX形式 #推奨", gpxAction);
        exportDialog.addItem("KML(トラック)形式", kmlTrackAction);
        exportDialog.addItem("KML(ライン)形式", kmlRouteAction);
        exportDialog.addItem("GeoJSON形式", geoJsonAction);
        exportDialog.showLocked(activity);
        // True is returned right after the dialog is shown; the export itself runs only in the
        // entry the user picks.
        return true;
    }
}
