/*
 * Yes handler of the copy-route prompt: it asks the task's route view to copy the route at the
 * task's index.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CopyRouteOkListener implements DialogInterface.OnClickListener {
    final CopyRouteTask task;

    CopyRouteOkListener(final CopyRouteTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.task.routeView.copyRoute(this.task.index);
    }
}
