/*
 * Menu action for point navigation that defers the real work: get() wraps itself in a
 * NaviStopPrompt, passes it to runWhenIdle on the app's userActivity with hostActivity and false,
 * and returns true without waiting.
 */
package com.cyratix.superdem;

import android.app.Activity;

class NaviStopGuard implements ValueProvider<Boolean> {
    final WaypointViewActivity activity;
    final Activity hostActivity;
    final int index;

    NaviStopGuard(WaypointViewActivity activity, Activity hostActivity, int index) {
        this.activity = activity;
        this.hostActivity = hostActivity;
        this.index = index;
    }

    @Override
    public Boolean get() {
        final NaviStopPrompt prompt = new NaviStopPrompt( this );
        activity.app.userActivity.runWhenIdle( hostActivity, false, prompt );
        return true;
    }
}
