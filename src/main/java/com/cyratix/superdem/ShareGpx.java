/*
 * Shares the waypoint at the chooser's index as GPX: GpxExporter builds the GPX text and turns it,
 * with the sanitized name plus .gpx, into a share URI. The URI goes into a send intent with read
 * permission, which is opened through a chooser only when some app can handle it.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

class ShareGpx implements ValueProvider<Boolean> {
    final ExportChooser chooser;
    ShareGpx(ExportChooser chooser){
        this.chooser = chooser;
    }
    @Override
    public Boolean get() {
        GpxExporter gpxio = new GpxExporter(chooser.context);
        String gpx = gpxio.buildGpx(chooser.activity.core.waypointRepo.waypoints.get(chooser.index), false);
        Uri uri = gpxio.createShareUri(FileNames.sanitizeFileName(chooser.activity.core.waypointRepo.waypoints.get(chooser.index).name + ".gpx"), gpx);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("application/gpx");
        i.putExtra(Intent.EXTRA_STREAM, uri);

        Intent ci = Intent.createChooser(i, "外部への出力");
        if(i.resolveActivity(chooser.activity.getPackageManager()) != null) {
            chooser.activity.startActivity(ci);
        }

        return true;
    }
}
