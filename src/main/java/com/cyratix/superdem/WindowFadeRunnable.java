/*
 * Posted by setWindowOffset 20 ms after the window is made transparent. When it runs, it posts
 * WindowAlphaReset to the main looper, which restores full opacity using the params and window
 * held here.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

class WindowFadeRunnable implements Runnable {
    final MapMenuDialog dialog;
    final WindowManager.LayoutParams params;
    final Window window;

    WindowFadeRunnable(MapMenuDialog dialog, WindowManager.LayoutParams params, Window window) {
        this.dialog = dialog;
        this.params = params;
        this.window = window;
    }

    @Override
    public void run() {
        (new Handler(Looper.getMainLooper())).post(new WindowAlphaReset(this));
    }
}
