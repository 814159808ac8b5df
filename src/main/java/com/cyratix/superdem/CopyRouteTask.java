/*
 * Asks for confirmation before copying the route at index. Yes hands the task to
 * CopyRouteOkListener, which calls routeView.copyRoute, and no does nothing.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;

class CopyRouteTask implements ValueProvider<Boolean> {
    final RouteViewActivity routeView;
    /**
     * Context for the prompt, passed in separately from routeView.
     */
    final Activity activity;
    final int index;

    CopyRouteTask(final RouteViewActivity routeView, final Activity activity, final int index) {
        this.routeView = routeView;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(this.activity, R.style.StandardAlertDialog).setTitle("ルートのコピー")
                .setMessage("ルートのコピーを作成しますか？")
                .setPositiveButton("はい", new CopyRouteOkListener(this))
                .setNegativeButton("いいえ", new CopyRouteCancelListener(this)).show();
        // Returned as soon as the prompt is shown, since show() does not wait for the answer.
        return true;
    }
}
