/*
 * Exports one track as GPX through the system share chooser: points are loaded only long enough to
 * build the text, the text is placed behind a share URI named after the track, and a send intent
 * carrying that URI is started.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

class GpxExportAction implements ValueProvider<Boolean>
{
    final ExternalExportMenuAction parent;

    GpxExportAction(ExternalExportMenuAction parent)
    {
        this.parent = parent;
    }

    @Override
    public Boolean get()
    {
        final GpxExporter exporter = new GpxExporter(parent.activity);
        // Loading must precede buildGpx so the track passed in has its points; the matching unload
        // follows right after the build.
        parent.owner.app.trackStore.ensureLoaded(parent.index);
        final String fileContent = exporter.buildGpx(
                parent.owner.app.trackStore.tracks.get(parent.index),
                1, false
        );
        parent.owner.app.trackStore.unloadTrackPoints(parent.index);

        final Uri shareUri = exporter.createShareUri(
                FileNames.sanitizeFileName(
                        parent.owner.app.trackStore.tracks.get(parent.index).name + ".gpx"
                ),
                fileContent
        );

        final Intent i = new Intent(Intent.ACTION_SEND);
        // The read grant lets the receiving app open the content behind the shared URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("application/gpx");
        i.putExtra(Intent.EXTRA_STREAM, shareUri);
        final Intent shareIntent = Intent.createChooser(i, "外部への出力");
        // The chooser starts only if some activity can handle the send intent; if none can,
        // nothing is shown and true is still returned.
        if (i.resolveActivity(parent.owner.getPackageManager()) != null)
        {
            parent.owner.startActivity(shareIntent);
        }

        return true;

    }
}
