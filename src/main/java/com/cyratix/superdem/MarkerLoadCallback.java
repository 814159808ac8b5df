/*
 * Receives the roof-lookup result started by MarkerTrackLoader. On true it posts
 * ShowMarkerResultRunnable to the main looper and, if showRuler is set, builds buildings from the
 * loader's list on the calling thread.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

class MarkerLoadCallback implements ResultCallback<Boolean>
{
    final MarkerTrackLoader loader;
    
    MarkerLoadCallback(final MarkerTrackLoader loader) {
        this.loader = loader;
    }
    
    @Override
    public void onResult(Boolean b) {
        if (b) {
            new Handler(Looper.getMainLooper()).post(new ShowMarkerResultRunnable(this));
            if (this.loader.settings.showRuler) {
                this.loader.mapView.buildBuildings(this.loader.list);
            }
        }
    }
}
