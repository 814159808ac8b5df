/*
 * Exports the waypoint at the chooser's index with its photos as a GPX zip, first showing a
 * progress dialog without a cancel button. With storage access, GpxExporter.exportZip builds the
 * archives and reports them to ZipSizeCallback. Without it, an alert explains that the feature
 * can't be used.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;

class ShareGpxZip implements ValueProvider<Boolean> {
    final ExportChooser chooser;
    ShareGpxZip (ExportChooser chooser){
        this.chooser = chooser;
    }

    @Override
    public Boolean get() {
        FragmentManager fragmentManager = chooser.activity.getFragmentManager();
        ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.title = "GPXデータの出力中";

        progressDialog.showCancel = false;
        progressDialog.show(fragmentManager, "L");
        progressDialog.setDeterminate();

        GpxExporter gpxio = new GpxExporter(chooser.context);
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        indexes.add(chooser.index);
        String fileName = FileNames.sanitizeFileName(chooser.activity.core.waypointRepo.waypoints.get(chooser.index).name);
        // The callback closes the progress dialog and later needs the sanitized name to rename the
        // chosen archive.
        ResultCallback<File[]> zipSizeProcess = new ZipSizeCallback(this, progressDialog, fileName);
        if(chooser.activity.hasStorageAccess){
            gpxio.exportZip(fileName, "tempzip", indexes, false, true, progressDialog, zipSizeProcess);
        } else {
            // The progress dialog is already showing before the access check, so this branch must
            // close it before showing the alert.
            progressDialog.finish();
            AlertDialog.Builder builder = new AlertDialog.Builder(chooser.context,R.style.StandardAlertDialog);
            builder.setTitle("写真ストレージへのアクセス権限");
            builder.setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n[設定]アプリで、ストレージへのアクセスを許可してください");
            ShareGpxZipDismissListener listener = new ShareGpxZipDismissListener(this);
            builder.setPositiveButton("OK", listener);
            builder.show();
        }

        return true;
    }
}
