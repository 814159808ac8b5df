/*
 * Runs on the main thread after zipping. It closes the progress dialog, turns the zip into a
 * content URI through the app's FileProvider authority, and offers it in an ACTION_SEND chooser
 * with read permission granted. Nothing is started if no app can handle the send intent.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

class GpxZipShareRunnable implements Runnable {

    final GpxZipExportCallback callback;
    final File zipFile;

    GpxZipShareRunnable(GpxZipExportCallback c, File f){
        callback = c;
        zipFile = f;
    }

    @Override
    public void run() {

        callback.task.progress.finish();
        Uri uri = FileProvider.getUriForFile(
                (callback.task.option.menu.context), "com.cyratix.superdem.fileprovider", zipFile);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooser = Intent.createChooser(i, "外部への出力");
        if (i.resolveActivity(callback.task.option.menu.owner.getPackageManager()) != null) {
            callback.task.option.menu.owner.startActivity(chooser);
        }

    }

}
