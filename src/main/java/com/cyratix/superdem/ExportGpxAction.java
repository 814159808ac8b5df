/*
 * Exports the selected track as GPX and offers it to other apps. It loads the points, builds the
 * GPX text with GpxExporter, unloads the points and writes the text to a shareable Uri. It then
 * opens the system chooser for an ACTION_SEND intent.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

class ExportGpxAction implements ValueProvider<Boolean> {
    final ExportMenuAction exportMenu;

    ExportGpxAction(ExportMenuAction exportMenu) {
        this.exportMenu = exportMenu;
    }

    @Override
    public Boolean get() {
        GpxExporter gpx = new GpxExporter(this.exportMenu.context);
        // GPX書き込み
        this.exportMenu.activity.app.trackManager.ensureLoaded(this.exportMenu.index);
        String gpxText = gpx.buildGpx(this.exportMenu.activity.app.trackManager.tracks.get(this.exportMenu.index), 1, false);
        // The points are only needed to build the text. The track entry and its name stay in
        // tracks, so the file name below can still be read after the points are unloaded.
        this.exportMenu.activity.app.trackManager.unloadTrackPoints(this.exportMenu.index);
        // ファイルに保存
        Uri gpxUri = gpx.createShareUri(FileNames.sanitizeFileName(this.exportMenu.activity.app.trackManager.tracks.get(this.exportMenu.index).name + ".gpx"), gpxText);
        //  共有ダイアログを表示
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Without this flag, the receiving app could not read the content Uri passed as
        // EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("application/gpx");
        shareIntent.putExtra(Intent.EXTRA_STREAM, gpxUri);
        Intent chooserIntent=Intent.createChooser(shareIntent, "外部への出力");
        // When no installed app accepts this send intent, nothing is shown. The method still
        // returns true, and the file has already been written.
        if (shareIntent.resolveActivity(this.exportMenu.activity.getPackageManager()) != null) {
            this.exportMenu.activity.startActivity(chooserIntent);
        }
        return true;
    }
}
