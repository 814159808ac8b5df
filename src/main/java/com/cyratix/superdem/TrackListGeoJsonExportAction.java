/*
 * Exports the track at parent.index as a GeoJSON file and offers it to other apps through the
 * share chooser. The file name is the track name plus ".geojson", passed through
 * FileNames.sanitizeFileName. trackStore.exportToFile writes the file, and the app's FileProvider
 * turns the path in res.value into a content URI for the send intent.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

class TrackListGeoJsonExportAction implements ValueProvider<Boolean>
{
    final ExternalExportMenuAction parent;

    TrackListGeoJsonExportAction(ExternalExportMenuAction parent)
    {
        this.parent = parent;
    }

    @Override
    public Boolean get()
    {
        final String filename = FileNames.sanitizeFileName(
                parent.owner.app.trackStore.tracks.get(parent.index).name + ".geojson"
        );
        final FileNames.StringResult res = parent.owner.app.trackStore.exportToFile(
                filename,
                parent.option,
                0,
                parent.owner.adapter.parentId,
                false
        );
        // share the written file only when the export succeeded
        if (res.success)
        {
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile cannot map the written path to a URI.
            final Uri cacheFile = FileProvider.getUriForFile(parent.activity,
                    "com.cyratix.superdem.fileprovider",
                    new File(res.value));

            final Intent i = new Intent(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setType("application/geo+json");
            i.putExtra(Intent.EXTRA_STREAM, cacheFile);
            final Intent shareIntent = Intent.createChooser(i, "外部への出力");
            // The chooser starts only when some activity accepts ACTION_SEND with this type;
            // otherwise nothing is shown.
            if (i.resolveActivity(parent.owner.getPackageManager()) != null)
            {
                parent.owner.startActivity(shareIntent);
            }
        }
        // Returns true whether or not the export or the share succeeded.
        return true;
    }
}
