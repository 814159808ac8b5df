/*
 * Hides the building indicator in the section bottom bar; ProfileTrackLoader posts it to the main
 * looper when no roof lookup is started.
 */
package com.cyratix.superdem;

class HideProfileLoadingRunnable implements Runnable
{
    final ProfileTrackLoader loader;
    
    HideProfileLoadingRunnable(final ProfileTrackLoader loader) {
        this.loader = loader;
    }
    
    @Override
    public void run() {
        this.loader.mapView.sectionBottomView.setBuildingVisible(false);
    }
}
