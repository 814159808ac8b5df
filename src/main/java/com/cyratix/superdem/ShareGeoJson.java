/*
 * Shares the waypoint at the chooser's index as GeoJSON: the repository writes it to a file named
 * after the sanitized waypoint name plus .geojson. On success the file is wrapped in a
 * FileProvider content URI and offered through a send chooser.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

class ShareGeoJson implements ValueProvider<Boolean>  {
    final ExportChooser chooser;
    ShareGeoJson(ExportChooser chooser){
        this.chooser = chooser;
    }
    @Override
    public Boolean get() {
        String fileName = FileNames.sanitizeFileName(chooser.activity.core.waypointRepo.waypoints.get(chooser.index).name + ".geojson");
        FileNames.StringResult result = chooser.activity.core.waypointRepo.exportToFile(fileName, chooser.index, 2, 1, false);
        // result.success reports whether writing worked, and result.value is the file path. On failure
        // nothing is shared.
        if (result.success) {
            Uri uri = FileProvider.getUriForFile(chooser.context, "com.cyratix.superdem.fileprovider", new File(result.value));
            Intent i = new Intent(Intent.ACTION_SEND);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setType("application/geo+json");
            i.putExtra(Intent.EXTRA_STREAM, uri);

            Intent ci = Intent.createChooser(i, "外部への出力");
            // The check uses the plain send intent, not the chooser; if no app can handle it,
            // nothing opens and true is still returned.
            if (i.resolveActivity(chooser.activity.getPackageManager()) != null) {
                chooser.activity.startActivity(ci);
            }
        }

        return true;
    }
}
