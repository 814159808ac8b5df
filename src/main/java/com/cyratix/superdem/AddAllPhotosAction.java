/*
 * Opens the system document picker for images with multi-select allowed and asks for persistable
 * access. The chooser goes to the activity's photo picker launcher, so the picked URIs come back
 * through that launcher's result rather than here.
 */
package com.cyratix.superdem;

import android.content.Intent;

class AddAllPhotosAction implements ValueProvider<Boolean> {
    final PhotoLongClickListener longClickListener;

    AddAllPhotosAction(PhotoLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public Boolean get() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        // 複数選択を許可する
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The persistable grant lets a result handler call takePersistableUriPermission, so the
        // URIs stay readable after the picker closes.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // インテントを開始する
        Intent chooser = Intent.createChooser(intent, "写真を選択してください");
        ((MapsActivity) longClickListener.activity).photoPickerLauncher.launch(chooser);
        return true;
    }
}
