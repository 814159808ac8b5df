/*
 * Builds the export menu for one track index, offering GPX, KML track, KML line and GeoJSON; each
 * choice gets an action that holds this object and reads activity, context and index from it.
 */
package com.cyratix.superdem;

class ExportMenuAction implements ValueProvider<java.lang.Boolean> {
    final MapsActivity activity;
    /**
     * context builds the dialog, while activity supplies the track store that the exports read.
     */
    final android.content.Context context;
    final int index;

    ExportMenuAction(final MapsActivity activity, final android.content.Context context, final int index) {
        this.activity = activity;
        this.context = context;
        this.index = index;
    }

    @Override
    public java.lang.Boolean get() {
        final ChoiceDialog choiceDialog = new ChoiceDialog(context, "外部への出力");
        final com.cyratix.superdem.ExportGpxAction gpxAction = new com.cyratix.superdem.ExportGpxAction(this);
        final com.cyratix.superdem.ExportKmlSectionAction kmlSectionAction = new com.cyratix.superdem.ExportKmlSectionAction(this);
        final com.cyratix.superdem.ExportKmlAction kmlAction = new com.cyratix.superdem.ExportKmlAction(this);
        final com.cyratix.superdem.GeoJsonExportAction geoJsonAction = new com.cyratix.superdem.GeoJsonExportAction(this);
        choiceDialog.addItem("GPX形式 #推奨", gpxAction);
        choiceDialog.addItem("KML(トラック)形式", kmlAction);
        // The line entry is bound to the section action, not to ExportKmlAction.
        choiceDialog.addItem("KML(ライン)形式", kmlSectionAction);
        choiceDialog.addItem("GeoJSON形式", geoJsonAction);
        choiceDialog.show();
        return true;
    }
}
