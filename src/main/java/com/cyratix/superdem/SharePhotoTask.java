/*
 * Shares the entry's photo by sending an image/jpeg ACTION_SEND intent through a chooser, with
 * read permission granted on the URI. The chooser is started only when some activity resolves the
 * plain intent; otherwise nothing happens and true is still returned.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

class SharePhotoTask implements ValueProvider<Boolean> {
    final PhotoMenuListener menu;
    final int index;

    SharePhotoTask(PhotoMenuListener menu, int index) {
        this.menu = menu;
        this.index = index;
    }

    @Override
    public Boolean get() {
        // An entry stored as a path that MediaStore does not know becomes a null URI here, so the
        // stream extra is null.
        Uri bitmapUri = PhotoListView.toUri(menu.listView.context, menu.listView.photoList.get(index).name);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
        final Intent chooserIntent = Intent.createChooser(intent, "外部への出力");
        if (intent.resolveActivity(menu.activity.getPackageManager()) != null) {
            menu.activity.startActivity(chooserIntent);
        }
        return true;
    }
}
