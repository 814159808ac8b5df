/*
 * Sends the photo at the given position to another app through the system chooser, as a JPEG
 * stream with read permission granted.
 */
package com.cyratix.superdem;

import android.content.Intent;
import android.net.Uri;

class SharePhotoAction implements ValueProvider<Boolean> {
    final PhotoLongClickListener longClickListener;
    final int position;

    SharePhotoAction(PhotoLongClickListener longClickListener, int position) {
        this.longClickListener = longClickListener;
        this.position = position;
    }

    @Override
    public Boolean get() {
        Uri uri;
        uri = PhotoListView.toUri(longClickListener.activity, longClickListener.photoView.photoEntries[position].name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooserIntent = Intent.createChooser(intent, "外部への出力");
        // Checks the plain send intent, not the chooser. When no app can handle it, nothing
        // starts, but true is still returned.
        if (intent.resolveActivity(longClickListener.activity.getPackageManager()) != null) {
            longClickListener.activity.startActivity(chooserIntent);
        }
        return true;
    }
}
