/*
 * Final step of starting a track, run once checkRecordingInterval and its warnings pass. It
 * reaches the menu and settings through ConfirmExportListener and ExportOptionsTask. It starts the
 * recorder, clears the navigator's route, and sets lockView without lockViewAlt, the state the GPS
 * menu shows as recording.
 */
package com.cyratix.superdem;

class StartRecordingTask implements ValueProvider<Boolean> {
    final ConfirmExportListener owner;

    StartRecordingTask(ConfirmExportListener owner) {
        this.owner=owner;
    }

    @Override
    public Boolean get() {
        ExportOptionsTask exportOptionsTask=this.owner.owner;
        // autoRotate is set first because notifyTrackingState receives its value.
        exportOptionsTask.settings.autoRotate = true;
        (exportOptionsTask.dialog.controller).prepareTrackStart();
        (exportOptionsTask.dialog.gpsHelper).notifyTrackingState(exportOptionsTask.settings.autoRotate);
        (exportOptionsTask.dialog.recorder).startRecording(true);
        (exportOptionsTask.dialog.navigator).clearRoute();
        exportOptionsTask.settings.lockView = true;
        exportOptionsTask.settings.lockViewAlt = false;
        exportOptionsTask.settings.resetZoom();
        exportOptionsTask.settings.save();
        (exportOptionsTask.dialog.controller).updateTrackUi();
        (exportOptionsTask.dialog.controller).refreshMenu();

        return true;
    }
}
