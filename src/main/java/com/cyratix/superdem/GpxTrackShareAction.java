/*
 * Shares one track as GPX: it loads the track's points, builds the GPX text, unloads the points,
 * stores the text behind a share URI named after the track, and opens a send chooser.
 */
package com.cyratix.superdem;

class GpxTrackShareAction implements ValueProvider<java.lang.Boolean> {
    final TrackExportMenuAction owner;

    GpxTrackShareAction(final TrackExportMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        final GpxExporter exporter = new GpxExporter(owner.context);
        owner.activity.state.trackStore.ensureLoaded(owner.index);
        final String gpx = exporter.buildGpx(owner.activity.state.trackStore.tracks.get(owner.index),
                1, false);
        // Points are unloaded right after the GPX string is built; the file name below reads only
        // the track's name.
        owner.activity.state.trackStore.unloadTrackPoints(owner.index);
        final android.net.Uri uri = exporter.createShareUri(
                FileNames.sanitizeFileName(owner.activity.state.trackStore.tracks.get(owner.index).name
                        + ".gpx"), gpx);
        final android.content.Intent intent = new android.content.Intent(
                android.content.Intent.ACTION_SEND);
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("application/gpx");
        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        final android.content.Intent chooser = android.content.Intent.createChooser(intent, "外部への出力");
        // If no app accepts the send intent, the chooser is skipped and nothing is shown.
        if (intent.resolveActivity(owner.activity.getPackageManager()) != null) {
            owner.activity.startActivity(chooser);
        }
        return true;
    }
}
