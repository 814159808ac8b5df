/*
 * Starts navigation for the given index through a confirmation step: get() hands a NaviStopAction
 * that wraps this object to userActivity.confirmAction, and that action later reads owner,
 * activity and index back from here.
 */
package com.cyratix.superdem;

import android.app.Activity;

class NaviStartAction implements ValueProvider<Boolean> {

    // 処理のパラメータ
    final RouteViewActivity owner;
    final Activity activity;
    final int index;

    NaviStartAction(RouteViewActivity o, Activity a, int idx) {
        owner = o;
        activity = a;
        index = idx;
    }

    @Override
    public Boolean get() {
        NaviStopAction stop = new NaviStopAction(this);

        owner.app.userActivity.confirmAction(activity, false, stop);
        // 処理継続
        return true;
    }
}
