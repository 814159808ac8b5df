package com.cyratix.superdem;

/**
 * Shows the building button of the section bar and sets its skin from settings.showRuler. Posted to the
 * main looper.
 */
class ShowProfileResultRunnable implements Runnable
{
    final ProfileLoadCallback callback;
    
    ShowProfileResultRunnable(final ProfileLoadCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void run() {
        this.callback.loader.mapView.sectionBottomView.setBuildingVisible(true);
        this.callback.loader.mapView.sectionBottomView.updateBuildingButton(this.callback.loader.settings.showRuler);
    }
}
