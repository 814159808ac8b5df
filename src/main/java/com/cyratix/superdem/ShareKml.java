/*
 * Shares the waypoint at the chooser's index as KML: the waypoint becomes a placemark and
 * wrapWaypoints wraps it into the KML text. createShareUri turns that text, with the sanitized
 * name plus .kml, into a URI for a send intent, which is started through a chooser only if an app
 * can handle it.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

class ShareKml implements ValueProvider<Boolean> {
    final ExportChooser chooser;
    ShareKml(ExportChooser chooser){
        this.chooser = chooser;
    }
    @Override
    public Boolean get() {
        KmlExporter kmlio = new KmlExporter(chooser.context);
        String kml = kmlio.wrapWaypoints(kmlio.waypointToPlacemark(chooser.activity.core.waypointRepo.waypoints.get(chooser.index)));
        Uri uri = kmlio.createShareUri(FileNames.sanitizeFileName(chooser.activity.core.waypointRepo.waypoints.get(chooser.index).name + ".kml"), kml);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("application/kml");
        i.putExtra(Intent.EXTRA_STREAM, uri);

        Intent ci = Intent.createChooser(i, "外部への出力");
        if(i.resolveActivity(chooser.activity.getPackageManager()) != null) {
            chooser.activity.startActivity(ci);
        }

        return true;
    }
}
