/*
 * Opens a choice dialog for a photo that loaded, with show, unlink and share actions bound to the
 * tapped entry's list position. Each action is a ValueProvider that works on the shared
 * PhotoListView through this listener.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.view.View;

class PhotoMenuListener implements View.OnClickListener {
    final PhotoListView listView;
    final Activity activity;

    PhotoMenuListener(PhotoListView listView, Activity activity) {
        this.listView = listView;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The tag is the list position that buildPhotoViews set on the button; a view without an
        // Integer tag makes this cast fail.
        final int index = (Integer)view.getTag();

        // 写真操作のメニューを選択肢ダイアログにする
        final ChoiceDialog choiceDialog = new ChoiceDialog(activity, "写真の操作");
        final ValueProvider<Boolean> restoreDate = new RestoreDateTask(this, index);
        final ValueProvider<Boolean> showPhoto = new ShowPhotoTask(this, index);
        final ValueProvider<Boolean> unlinkPhoto = new UnlinkPhotoTask(this, index);
        final ValueProvider<Boolean> sharePhoto = new SharePhotoTask(this, index);
        choiceDialog.addItem("表示", showPhoto);
        choiceDialog.addItem("関連づけをやめる", unlinkPhoto);
        choiceDialog.addItem("外部への出力", sharePhoto);
        choiceDialog.showLocked(activity);
    }
}
