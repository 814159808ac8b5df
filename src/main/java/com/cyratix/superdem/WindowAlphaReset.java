/*
 * Second half of the fade in setWindowOffset: sets the shared layout params back to full opacity
 * (alpha 1.0) and applies them to the window.
 */
package com.cyratix.superdem;

import android.view.WindowManager;

class WindowAlphaReset implements Runnable {
    final WindowFadeRunnable owner;

    WindowAlphaReset(WindowFadeRunnable owner) {
        this.owner=owner;
    }

    @Override
    public void run() {
        WindowManager.LayoutParams params = this.owner.params;
        params.alpha = 1.0F;
        (this.owner.window).setAttributes(params);
    }
}
