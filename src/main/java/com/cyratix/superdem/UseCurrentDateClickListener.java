/*
 * Positive button of the dialog shown when no photo is found: it reads the date of the entry's
 * current URI from EXIF or the file time and stores it as the entry's time before rebuilding the
 * list.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;
import android.net.Uri;

import java.util.Date;

class UseCurrentDateClickListener implements DialogInterface.OnClickListener {
    final RestoreDateTask task;
    final Uri uri;

    UseCurrentDateClickListener(RestoreDateTask task, Uri uri) {
        this.task = task;
        this.uri = uri;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Date imageDate = PhotoListView.readImageDate(task.menu.activity, uri);
        task.menu.listView.photoList.get(task.index).time = imageDate.getTime();
        task.menu.listView.refresh();
    }
}
