/*
 * Asks whether to build a new reversed route from the route at index. Yes goes to
 * ReverseOkListener, which may add an offline prompt, and no does nothing.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;

class ReverseRouteTask implements ValueProvider<Boolean> {
    final RouteViewActivity routeView;
    final Activity activity;
    final int index;

    ReverseRouteTask(final RouteViewActivity routeView, final Activity activity, final int index) {
        this.routeView = routeView;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(this.activity, R.style.StandardAlertDialog).setTitle("逆順ルート作成")
                .setMessage("このルートを元に、逆順のルートを新しく作成しますか?").setPositiveButton("はい", new ReverseOkListener(this))
                .setNegativeButton("いいえ", new ReverseCancelListener(this)).show();
        // show() does not block, so true is returned while the prompt is still open.
        return true;
    }
}
