/*
 * Hides the building indicator in the section bottom bar; MarkerTrackLoader posts it to the main
 * looper when no roof lookup is started.
 */
package com.cyratix.superdem;

class HideMarkerLoadingRunnable implements Runnable
{
    final MarkerTrackLoader loader;
    
    HideMarkerLoadingRunnable(final MarkerTrackLoader loader) {
        this.loader = loader;
    }
    
    @Override
    public void run() {
        this.loader.mapView.sectionBottomView.setBuildingVisible(false);
    }
}
