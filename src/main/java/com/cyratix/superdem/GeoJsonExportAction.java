/*
 * Writes one track to a GeoJSON file through the track store and offers it to other apps with a
 * share chooser; nothing is shared when the export fails.
 */
package com.cyratix.superdem;

class GeoJsonExportAction implements ValueProvider<java.lang.Boolean> {
    final com.cyratix.superdem.ExportMenuAction owner;

    GeoJsonExportAction(final com.cyratix.superdem.ExportMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        final java.lang.String filename = FileNames.sanitizeFileName(owner.activity.state.trackStore.tracks.get(owner.index).name
                + ".geojson");
        final FileNames.StringResult exportResult = owner.activity.state.trackStore.exportToFile(filename,
                owner.index, 0,
                3, false);
        if (exportResult.success) {
            // The authority string must match a FileProvider declared in the app manifest, or
            // getUriForFile throws IllegalArgumentException; the read-URI flag lets the receiving
            // app open the file.
            final android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    owner.context, "com.cyratix.superdem.fileprovider",
                    new java.io.File(exportResult.value));
            final android.content.Intent intent = new android.content.Intent(
                    android.content.Intent.ACTION_SEND);
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("application/geo+json");
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            final android.content.Intent chooser = android.content.Intent.createChooser(intent, "外部への出力");
            // The chooser starts only if some app handles the plain send intent; otherwise the
            // method returns true without any message.
            if (intent.resolveActivity(owner.activity.getPackageManager()) != null) {
                owner.activity.startActivity(chooser);
            }
        }
        return true;
    }
}
