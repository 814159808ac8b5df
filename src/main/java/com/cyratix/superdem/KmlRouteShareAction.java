/*
 * Shares one track as a KML line: trackToPlacemark's fragment is placed with the track's points
 * through trackToPointsFolder, wrapped by wrapRoutes, saved behind a share URI named after the
 * track and offered through a send chooser.
 */
package com.cyratix.superdem;

class KmlRouteShareAction implements ValueProvider<Boolean> {
    final TrackExportMenuAction owner;

    KmlRouteShareAction(final TrackExportMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        final KmlExporter exporter = new KmlExporter(owner.context);
        owner.activity.state.trackStore.ensureLoaded(owner.index);
        final String kml = exporter
                .trackToPointsFolder(
                        owner.activity.state.trackStore.tracks.get(owner.index),
                        exporter.trackToPlacemark(owner.activity.state.trackStore.tracks
                                .get(owner.index)));
        // The remaining steps use only the built string and the track's name, so the points are
        // unloaded here.
        owner.activity.state.trackStore.unloadTrackPoints(owner.index);
        final String xml = exporter.wrapRoutes(kml);
        final android.net.Uri uri = exporter.createShareUri(
                FileNames.sanitizeFileName(owner.activity.state.trackStore.tracks.get(owner.index).name
                        + ".kml"), xml);
        final android.content.Intent intent = new android.content.Intent(
                android.content.Intent.ACTION_SEND);
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("application/kml");
        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        final android.content.Intent chooser = android.content.Intent.createChooser(intent, "外部への出力");
        // The chooser opens only when some app resolves the send intent; otherwise the action just
        // returns true.
        if (intent.resolveActivity(owner.activity.getPackageManager()) != null) {
            owner.activity.startActivity(chooser);
        }
        return true;
    }
}
