/*
 * Builds the folder export sheet: GDB and GPX+ZIP entries every time, plus a GPX+ZIP entry with
 * photos only in point mode when the folder has attachments. Each entry is an option object
 * holding this menu, and reaches owner, context, folderId and callback through it.
 */
package com.cyratix.superdem;

import android.app.Activity;

class ExportMenu implements ValueProvider<Boolean> {

    final GPSFolderViewActivity owner;
    final Activity context;
    final int folderId;
    /**
     * Takes the path of a finished output file; the GDB path calls it, while the photo path shares
     * on its own.
     */
    final ResultCallback<String> callback;

    ExportMenu(
            GPSFolderViewActivity o,
            Activity c,
            int id,
            ResultCallback<String> cb
    ){
        owner = o;
        context = c;
        folderId = id;
        callback = cb;
    }

    @Override
    public Boolean get() {
        ChoiceDialog actionSheet = new ChoiceDialog(context, "ファイル形式 (フォルダを含む)");

        ValueProvider<Boolean> exportGdb = new GdbExportOption(this);

        ValueProvider<Boolean> exportGpxZip = new GpxZipExportOption(this);

        ValueProvider<Boolean> exportPhotoZip = new PhotoZipExportOption(this);

        actionSheet.addItem("GDB 形式 (カシミール用)", exportGdb);
        actionSheet.addItem("GPX+ZIP 形式", exportGpxZip);
        // display mode 2: points
        if (owner.folderList.displayMode == 2 &&
                owner.app.model.categoryHasAttachments(folderId)) {
            // The photo entry is added last, so it is the third entry whenever it is shown.
            actionSheet.addItem("GPX+ZIP 形式 (写真を含む)", exportPhotoZip);
        }
        actionSheet.showLocked(context);

        return true;

    }

}
