/*
 * Looks for a MediaStore photo taken near the entry's stored time and, when one is found, writes
 * its name and time into the entry and rebuilds the list. When none is found, it shows a dialog
 * whose positive button reads the date from the entry's current URI, and whose negative button
 * cancels.
 */
package com.cyratix.superdem;

import android.net.Uri;

import java.util.Date;

class RestoreDateTask implements ValueProvider<Boolean> {
    final PhotoMenuListener menu;
    final int index;

    RestoreDateTask(PhotoMenuListener menu, int index) {
        this.menu = menu;
        this.index = index;
    }

    @Override
    public Boolean get() {
        // The URI is taken from the entry before any change, so the dialog's positive button works
        // on the entry's current photo.
        final Uri uri = PhotoListView.toUri(menu.listView.context, menu.listView.photoList.get(index).name);
        // The forward 30 s MediaStore window is tried first; the ±10 s scan of file modification
        // times is tried only when that window gives nothing.
        PhotoLink nearest = menu.listView.findPhotoNearDate(menu.activity, new Date(menu.listView.photoList.get(index).time));
        if (nearest == null){
            nearest = PhotoListView.findPhotoByDate(menu.activity, new Date(menu.listView.photoList.get(index).time));
        }

        if (nearest != null) {
            menu.listView.photoList.get(index).name = nearest.name;
            menu.listView.photoList.get(index).time = nearest.time;
            menu.listView.refresh();
        }
        else {
            final android.app.AlertDialog.Builder dialogBuilder =
                    new android.app.AlertDialog.Builder(menu.activity, R.style.StandardAlertDialog);
            dialogBuilder.setTitle("写真の復元");
            dialogBuilder.setMessage("写真はみつかりませんでした。");
            dialogBuilder.setPositiveButton("現在のものを使う", new UseCurrentDateClickListener(this, uri));
            dialogBuilder.setNegativeButton("キャンセル", new RestoreDateCancelListener(this));
            dialogBuilder.show();        }
        return true;
    }
}
