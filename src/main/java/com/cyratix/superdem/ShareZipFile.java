/*
 * Last step of the GPX zip export: takes the position picked in the photo-size dialog, renames
 * that zip to the export name, deletes the leftovers and shares the result through a send chooser.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

class ShareZipFile implements ResultCallback<Integer> {
    final ZipSizeCallback callback;
    final File[] zipFiles;
    ShareZipFile(ZipSizeCallback callback, File[] zipFiles){
        this.callback = callback;
        this.zipFiles = zipFiles;
    }
    @Override
    public void onResult(Integer result) {
        // keep the chosen archive under the export name and remove the other candidates
        File exportFile = new File(zipFiles[result].getParent(), callback.fileName + ".zip");
        // An older export of the same name is removed first so it doesn't block the rename; e.g.
        // result 2 moves zipFiles[2] to fileName.zip in the same folder.
        if(exportFile.exists()){ exportFile.delete(); }
        zipFiles[result].renameTo(exportFile);
        // After a successful rename the chosen file's old path is gone, so these deletes remove
        // only the two unchosen archives.
        zipFiles[0].delete();
        zipFiles[1].delete();
        zipFiles[2].delete();
        Uri uri = FileProvider.getUriForFile(callback.owner.chooser.context, "com.cyratix.superdem.fileprovider", exportFile);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_STREAM, uri);

        Intent ci = Intent.createChooser(i, "外部への出力");
        if(i.resolveActivity(callback.owner.chooser.activity.getPackageManager()) != null) {
            callback.owner.chooser.activity.startActivity(ci);
        }
    }
}
