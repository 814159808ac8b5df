/*
 * Yes handler of the offline confirmation: it reaches through the outer listener's task to
 * overwrite altitude for the menu's route index.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class OfflineConfirmOkListener implements DialogInterface.OnClickListener {
    final HeightOverwriteOkListener listener;

    OfflineConfirmOkListener(final HeightOverwriteOkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.task.menu.routeView.overwriteAltitude(listener.task.menu.index);
    }
}
