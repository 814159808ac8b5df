/*
 * Opens the choice dialog for an entry whose photo could not be loaded, offering to restore it by
 * time or to drop it from the list. Both actions take the list position from the tapped button's
 * tag.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.view.View;

class RestoreMenuListener implements View.OnClickListener {
    final PhotoListView listView;
    final Activity activity;

    RestoreMenuListener(PhotoListView listView, Activity activity) {
        this.listView = listView;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final int index = (Integer)view.getTag();

        // 写真操作のメニューを選択肢ダイアログにする
        final ChoiceDialog choiceDialog = new ChoiceDialog(activity, "写真の操作");
        final ValueProvider<Boolean> restoreDate = new RestoreFromDateTask(this, index);
        final ValueProvider<Boolean> forgetPhoto = new ForgetPhotoTask(this, index);
        choiceDialog.addItem("復元する", restoreDate);
        choiceDialog.addItem("関連づけをやめる", forgetPhoto);
        choiceDialog.show();
    }
}
