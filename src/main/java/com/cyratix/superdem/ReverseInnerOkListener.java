/*
 * Yes handler of the offline confirmation: it creates the reverse route for the index held by the
 * outer listener's task.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseInnerOkListener implements DialogInterface.OnClickListener {
    final ReverseOkListener listener;

    ReverseInnerOkListener(final ReverseOkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.task.routeView.createReverseRoute(this.listener.task.index);
    }
}
