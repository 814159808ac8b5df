package com.cyratix.superdem;

/**
 * Turns the loading indicator on and sets ruler visibility from settings.showRuler. Posted to the
 * main looper.
 */
class ShowMarkerResultRunnable implements Runnable
{
    final MarkerLoadCallback callback;
    
    ShowMarkerResultRunnable(final MarkerLoadCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void run() {
        this.callback.loader.mapView.sectionBottomView.setBuildingVisible(true);
        this.callback.loader.mapView.sectionBottomView.updateBuildingButton(this.callback.loader.settings.showRuler);
    }
}
