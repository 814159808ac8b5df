/*
 * Receives the zip candidates from GpxExporter.exportZip. A null array means failure and brings an
 * error dialog. Otherwise it closes the progress dialog and shows a size sheet whose labels
 * include each file's formatted size. Each entry reports its own array index to one shared
 * PhotoSizeCallback.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

import java.io.File;

class PhotoSizeChooser implements ResultCallback<java.io.File[]> {

    final PhotoZipExportTask task;
    final String zipName;
    final File temp;

    PhotoSizeChooser(PhotoZipExportTask task, String zipName, File temp){
        this.task = task;
        this.zipName = zipName;
        this.temp = temp;
    }

    @Override
    public void onResult(java.io.File[] fileList) {

        if (fileList != null) {
            ResultCallback<Integer> callback = new PhotoSizeCallback(this, fileList);
            // The progress dialog is closed here, before the sheet appears, and not again in the
            // share step.
            task.progress.finish();
            // Labels are built from indices 0, 1 and 2, so fileList must hold at least three
            // files.
            String[] dispChoice = {"", "", ""};
            dispChoice[0] = "オリジナル（" + GpxExporter.formatSize(GpxExporter.fileSize(fileList[0].getAbsolutePath())) + "）";
            dispChoice[1] = "大（" + GpxExporter.formatSize(GpxExporter.fileSize(fileList[1].getAbsolutePath())) + "）";
            dispChoice[2] = "小（" + GpxExporter.formatSize(GpxExporter.fileSize(fileList[2].getAbsolutePath())) + "）";
            ChoiceDialog actionSheet = new ChoiceDialog(task.option.menu.context, "写真のサイズを選択してください");
            // Only PhotoSizeCallback deletes the candidates and the staging folder, so the sheet
            // is made not cancelable and a size must be chosen.
            actionSheet.cancelable = false;
            ValueProvider<Boolean> sizeSmall = new PhotoSmallOption(this, callback);
            ValueProvider<Boolean> sizeMedium = new PhotoMediumOption(this, callback);
            ValueProvider<Boolean> sizeLarge = new PhotoLargeOption(this, callback);
            // Entry order matches the indices: the first entry reports 0, the second 1 and the
            // third 2, each with the label built from the same index.
            actionSheet.addItem(dispChoice[0], sizeSmall);
            actionSheet.addItem(dispChoice[1], sizeMedium);
            actionSheet.addItem(dispChoice[2], sizeLarge);
            actionSheet.showLocked(task.option.menu.context);
        } else {
            String title = "出力失敗";
            String msg = "出力ができませんでした。";
            (new AlertDialog.Builder(task.option.menu.context, R.style.StandardAlertDialog))
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", new PhotoChooserDismissListener(this)).show();
        }

    }

}
