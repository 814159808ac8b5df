package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

class KmlRouteExportAction implements ValueProvider<Boolean>
{
    final ExternalExportMenuAction parent;

    KmlRouteExportAction(ExternalExportMenuAction parent)
    {
        this.parent = parent;
    }

    @Override
    public Boolean get()
    {
        final KmlExporter exporter = new KmlExporter(parent.activity);
        parent.owner.app.trackStore.ensureLoaded(parent.index);
        // Same flow as KmlTrackExportAction, except that the content comes from trackToPlacemark.
        final String fileContent = exporter.trackToPlacemark(
                parent.owner.app.trackStore.tracks.get(parent.index)
        );
        // Points are unloaded as soon as the text is built. Wrapping works on the finished
        // string.
        parent.owner.app.trackStore.unloadTrackPoints(parent.index);

        final String wrappedContent = exporter.wrapRoutes(fileContent);
        // The shared file holds the wrapped text under a .kml name.
        final Uri shareUri = exporter.createShareUri(
                FileNames.sanitizeFileName(
                        parent.owner.app.trackStore.tracks.get(parent.index).name + ".kml"
                ),
                wrappedContent
        );

        final Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("application/kml");
        i.putExtra(Intent.EXTRA_STREAM, shareUri);
        final Intent shareIntent = Intent.createChooser(i, "外部への出力");
        // No chooser is shown when no app handles the send intent, and true is still returned.
        if (i.resolveActivity(parent.owner.getPackageManager()) != null)
        {
            parent.owner.startActivity(shareIntent);
        }
        return true;
    }
}
