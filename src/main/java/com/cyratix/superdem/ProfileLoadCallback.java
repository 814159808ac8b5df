/*
 * Receives the roof-lookup result started by ProfileTrackLoader. On true it posts
 * ShowProfileResultRunnable to the main looper and, if showRuler is set, builds buildings from the
 * loader's list on the calling thread.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

class ProfileLoadCallback implements ResultCallback<Boolean>
{
    final ProfileTrackLoader loader;
    
    ProfileLoadCallback(final ProfileTrackLoader loader) {
        this.loader = loader;
    }
    
    @Override
    public void onResult(Boolean b) {
        if (b) {
            new Handler(Looper.getMainLooper()).post(new ShowProfileResultRunnable(this));
            if (this.loader.settings.showRuler) {
                this.loader.mapView.buildBuildings(this.loader.list);
            }
        }
    }
}
