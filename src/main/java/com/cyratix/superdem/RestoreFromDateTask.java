/*
 * Used from the restore menu of a photo that could not be loaded. It looks up a replacement by the
 * entry's stored time, first through the 30 s DATE_TAKEN window and then through the ±10 s
 * file-time scan. On a match it rewrites the entry and rebuilds the list; otherwise it shows a
 * dialog with only an OK button.
 */
package com.cyratix.superdem;

import java.util.Date;

class RestoreFromDateTask implements ValueProvider<Boolean> {
    final RestoreMenuListener menu;
    final int index;

    RestoreFromDateTask(RestoreMenuListener menu, int index) {
        this.menu = menu;
        this.index = index;
    }

    @Override
    public Boolean get() {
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
            dialogBuilder.setMessage("写真がみつかりませんでした。関連づけをやり直してください。");
            dialogBuilder.setPositiveButton("OK", new OkClickListener(this));
            dialogBuilder.show();
        }
        return true;
    }
}
