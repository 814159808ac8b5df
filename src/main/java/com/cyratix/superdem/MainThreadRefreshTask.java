/*
 * Runs on the main thread to publish a finished render. Pending markers replace the current ones,
 * and listeners are reset and told the render is done. The render state then becomes 3, or 0 with
 * the cancel callback if the render was cancelled.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

class MainThreadRefreshTask implements Runnable {
    final MainThreadPostTask outer;

    MainThreadRefreshTask(MainThreadPostTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.renderer.markers.clear();
        // The new list is a copy, so clearing pendingMarkers two steps later leaves markers
        // intact.
        outer.renderer.markers = new ArrayList<>(outer.renderer.pendingMarkers);
        outer.renderer.removeHiddenMarkers();
        outer.renderer.pendingMarkers.clear();
        if (outer.renderer.progressListener != null)
            outer.renderer.progressListener.reset();
        outer.renderer.clearPoints();
        if (outer.renderer.completionListener != null)
            outer.renderer.completionListener.onDone();
        if (outer.renderer.progressListener != null)
            outer.renderer.progressListener.setMuted(false);
        if (outer.renderer.cancelled) {
            outer.renderer.releaseBitmap();
            outer.renderer.renderState = 0;
            if (outer.renderer.cancelCallback != null)
                outer.renderer.cancelCallback.get();
        } else {
            if (outer.action != null)
                outer.action.get();
            outer.renderer.renderState = 3;
        }
    }
}
