/*
 * Handles the positive button of the unlink dialog. It rebuilds the photo array without the entry
 * at the action's position, reports the new array to the tile listener with the selected position,
 * then rebuilds the strip's views.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

import java.util.ArrayList;

class ConfirmUnlinkClickListener implements DialogInterface.OnClickListener {
    final UnlinkPhotoAction unlinkAction;

    ConfirmUnlinkClickListener(UnlinkPhotoAction unlinkAction) {
        this.unlinkAction = unlinkAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OKボタン押下
        ArrayList<PhotoLink> lines = new ArrayList<PhotoLink>();
        // Copies every entry except the one at position. If position is outside the array, nothing
        // is dropped and an equal copy is stored.
        for (int j = 0; j < unlinkAction.longClickListener.photoView.photoEntries.length; j++) {
            if (j != unlinkAction.position)
                lines.add(new PhotoLink(unlinkAction.longClickListener.photoView.photoEntries[j].name,
                        unlinkAction.longClickListener.photoView.photoEntries[j].time));
        }
        unlinkAction.longClickListener.photoView.photoEntries = lines.toArray(new PhotoLink[0]);
        unlinkAction.longClickListener.photoView.listener.onTilesUpdated(unlinkAction.longClickListener.photoView.selectedPosition, unlinkAction.longClickListener.photoView.photoEntries);
        unlinkAction.longClickListener.photoView.refreshViews();
    }
}
