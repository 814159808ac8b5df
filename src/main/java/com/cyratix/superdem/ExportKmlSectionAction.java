/*
 * Exports the selected track as KML using a Placemark instead of a gx:Track. Apart from the
 * trackToPlacemark call, the steps match the other KML export. The points are loaded, converted,
 * unloaded and wrapped, and the file is offered through the chooser.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

class ExportKmlSectionAction implements ValueProvider<Boolean> {
    final ExportMenuAction exportMenu;

    ExportKmlSectionAction(ExportMenuAction exportMenu) {
        this.exportMenu = exportMenu;
    }

    @Override
    public Boolean get() {
        KmlExporter kml = new KmlExporter(this.exportMenu.context);
        // KML書き込み
        this.exportMenu.activity.app.trackManager.ensureLoaded(this.exportMenu.index);
        // The Placemark form is built while the points are loaded; unloading right after keeps
        // them from staying in memory.
        String kmlText = kml.trackToPlacemark(this.exportMenu.activity.app.trackManager.tracks.get(this.exportMenu.index));
        this.exportMenu.activity.app.trackManager.unloadTrackPoints(this.exportMenu.index);
        // Turns the single Placemark fragment into the document that is written to the file.
        kmlText = kml.wrapRoutes(kmlText);

        // ファイルに保存
        Uri kmlUri = kml.createShareUri(FileNames.sanitizeFileName(this.exportMenu.activity.app.trackManager.tracks.get(this.exportMenu.index).name + ".kml"), kmlText);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Grants the receiving app read access to kmlUri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("application/kml");
        shareIntent.putExtra(Intent.EXTRA_STREAM, kmlUri);
        Intent chooserIntent=Intent.createChooser(shareIntent, "外部への出力");
        // No chooser appears when no app matches, and true is returned either way.
        if (shareIntent.resolveActivity(this.exportMenu.activity.getPackageManager()) != null) {
            this.exportMenu.activity.startActivity(chooserIntent);
        }
        return true;
    }
}
