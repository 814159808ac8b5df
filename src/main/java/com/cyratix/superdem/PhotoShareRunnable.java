/*
 * Main-thread step that shares the chosen photo zip. It builds a FileProvider content URI and
 * sends it through an ACTION_SEND chooser with read permission; it starts nothing if no app
 * resolves the intent. It does not close the progress dialog, because PhotoSizeChooser closed it
 * before showing the size sheet.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

class PhotoShareRunnable implements Runnable {

    final PhotoSizeCallback callback;
    final File zipFile;

    PhotoShareRunnable(PhotoSizeCallback callback, File zipFile){
        this.callback = callback;
        this.zipFile = zipFile;
    }

    @Override
    public void run() {

        Uri uri = FileProvider.getUriForFile(
                (callback.chooser.task.option.menu.context), "com.cyratix.superdem.fileprovider", zipFile);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooser = Intent.createChooser(i, "外部への出力");
        if (i.resolveActivity(callback.chooser.task.option.menu.owner.getPackageManager()) != null) {
            callback.chooser.task.option.menu.owner.startActivity(chooser);
        }

    }

}
