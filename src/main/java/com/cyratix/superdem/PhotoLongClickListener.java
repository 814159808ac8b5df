/*
 * Handles a long press on a photo tile. It reads the tile index from the button's tag and shows a
 * choice dialog with six items. Each item runs an action object that holds this listener, plus the
 * index for per-photo items. Actions reach the strip and the activity through this listener's
 * fields.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.view.View;

class PhotoLongClickListener implements View.OnLongClickListener {
    final SmartPhotoView photoView;
    final Activity activity;

    PhotoLongClickListener(SmartPhotoView photoView, Activity activity) {
        this.photoView = photoView;
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // クリックされたImageButtonのタグから位置を取り出す
        int position = (int) v.getTag();
        ChoiceDialog dialog = new ChoiceDialog(activity, "写真の操作");
        ShowPhotoAction showAction = new ShowPhotoAction(this, position);
        UnlinkPhotoAction unlinkAction = new UnlinkPhotoAction(this, position);
        AddAllPhotosAction addAllAction = new AddAllPhotosAction(this);
        AddNearbyPhotosAction addNearbyAction = new AddNearbyPhotosAction(this);
        ShowPhotoLocationAction showLocationAction = new ShowPhotoLocationAction(this, position);
        SharePhotoAction shareAction = new SharePhotoAction(this, position);
        dialog.addItem("表示", showAction);
        dialog.addItem("関連づけをやめる", unlinkAction);
        dialog.addItem("写真を追加（すべての写真）", addAllAction);
        dialog.addItem("写真を追加（近くの写真）", addNearbyAction);
        dialog.addItem("写真の位置を表示", showLocationAction);
        dialog.addItem("外部への出力", shareAction);
        dialog.show();
        return true;
    }
}
