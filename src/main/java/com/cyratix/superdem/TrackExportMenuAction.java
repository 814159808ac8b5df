/*
 * Builds the export menu for a track with GPX, KML track and KML line entries; each share action
 * reads activity, context and index from this object when it runs.
 */
package com.cyratix.superdem;

class TrackExportMenuAction implements ValueProvider<Boolean> {
    final MapsActivity activity;
    final android.content.Context context;
    final int index;

    TrackExportMenuAction(final MapsActivity activity, final android.content.Context context, final int index) {
        this.activity = activity;
        this.context = context;
        this.index = index;
    }

    @Override
    public java.lang.Boolean get() {
        final ChoiceDialog choiceDialog = new ChoiceDialog(context, "外部への出力");
        final GpxTrackShareAction gpxTrackShare = new GpxTrackShareAction(this);
        final KmlTrackShareAction kmlTrackShare = new KmlTrackShareAction(this);
        final KmlRouteShareAction kmlRouteShare = new KmlRouteShareAction(this);
        // Unlike the other export menu, there is no GeoJSON entry, and the formats are built by
        // exporter classes rather than by exportToFile.
        choiceDialog.addItem("GPX形式 #推奨", gpxTrackShare);
        choiceDialog.addItem("KML(トラック)形式", kmlTrackShare);
        choiceDialog.addItem("KML(ライン)形式", kmlRouteShare);
        choiceDialog.show();
        return true;
    }
}
