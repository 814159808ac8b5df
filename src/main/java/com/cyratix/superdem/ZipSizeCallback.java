/*
 * Receives the zip files from GpxExporter.exportZip, closes the progress dialog and asks the user
 * to pick a photo size. Each size item's Select action passes its position to one shared
 * ShareZipFile, which renames and shares the chosen file.
 */
package com.cyratix.superdem;

import java.io.File;

class ZipSizeCallback implements ResultCallback<File[]> {
    final ShareGpxZip owner;
    final ProgressDialog progressDialog;
    final String fileName;
    ZipSizeCallback(ShareGpxZip owner, ProgressDialog progressDialog, String fileName){
        this.owner = owner;
        this.progressDialog = progressDialog;
        this.fileName = fileName;
    }

    @Override
    public void onResult(File[] result) {
        progressDialog.finish();
        // On a null result nothing is shown once the progress dialog closes, and no zip is shared.
        if(result != null){
            // result holds the archive built with original, large and small photos
            String[] sizes = new String[]{"", "", ""};
            sizes[0] = "オリジナル（" + GpxExporter.formatSize(GpxExporter.fileSize(result[0].getAbsolutePath())) + "）";
            sizes[1] = "大（" + GpxExporter.formatSize(GpxExporter.fileSize(result[1].getAbsolutePath())) + "）";
            sizes[2] = "小（" + GpxExporter.formatSize(GpxExporter.fileSize(result[2].getAbsolutePath())) + "）";

            ChoiceDialog dialog = new ChoiceDialog(owner.chooser.context, "写真のサイズを選択してください");
            // With cancel turned off, only the three size items lead on, and ShareZipFile, the one
            // place where the archives are renamed and deleted, is reached only through them.
            dialog.cancelable = false;

            ShareZipFile zipShareProcess = new ShareZipFile(this, result);
            SelectOriginalSize selectOriginalProcess = new SelectOriginalSize(this, zipShareProcess);
            SelectLargeSize selectLargeProcess = new SelectLargeSize(this, zipShareProcess);
            SelectSmallSize selectSmallProcess = new SelectSmallSize(this, zipShareProcess);

            dialog.addItem(sizes[0], selectOriginalProcess);
            dialog.addItem(sizes[1], selectLargeProcess);
            dialog.addItem(sizes[2], selectSmallProcess);

            dialog.show();
        }
    }
}
