/*
 * Starts playback on the graph view from the main thread, deriving a time scale from the idle
 * timeout and the track duration and beginning at the selected marker's scaled time.
 */
package com.cyratix.superdem;

class PlaybackUpdateTask implements Runnable {
    final PlaybackPostTask task;

    PlaybackUpdateTask(PlaybackPostTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.view.photoView.setStyle(0);
        task.view.maxGapMs = task.settings.idleTimeoutMs;
        // Ratio is timeout over duration, capped at 1: a 60000 ms timeout over a 600000 ms track
        // gives 0.1, while a zero duration yields infinity, which the cap turns into 1.
        task.view.timeScaleRatio = (double)task.view.maxGapMs / (double)task.duration;
        if (task.view.timeScaleRatio > 1.0)
            task.view.timeScaleRatio = 1.0;   // 100% を超えないように
        // With ratio 0.1, a marker at time 120000 starts playback at position 12000.
        task.view.playPosition = (long)(task.view.trackPoints.get(task.view.selectedMarker).time * task.view.timeScaleRatio);
        task.view.getCurrentPlay();
        task.view.invalidateGraph(true);
        ((MapsActivity) task.view.context).mapGroup.setActive(false);
    }
}
