/*
 * Runs on the main thread after each tile fetch, turning the shared completed counter into an
 * overall percentage shown on the download menu.
 */
package com.cyratix.superdem;

import android.util.Log;

import java.util.Locale;

class ProgressUpdate implements Runnable {
    final TileFetchTask task;

    ProgressUpdate(TileFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        float done = ((float) this.task.owner.currentIndex) / this.task.owner.selectedIndexes.size();
        float step = 1.0f / this.task.owner.selectedIndexes.size();
        // Area share plus this area's fraction: with 4 areas, currentIndex 1 and 735 of 1471 tiles
        // done, 0.25 + 0.4997 × 0.25 ≈ 0.375, shown as 37.
        float progress = (((float) this.task.completed[0]) / this.task.owner.tiles.size()) * step + done;
        if (!this.task.owner.cancelled) {
            this.task.owner.menuView.setDownloadingProgressBar((int) (progress * 100.0f));
        }
        this.task.owner.menuView.setDownloadingStr((int) (progress * 100.0f));
        Log.d("Debug", "Progress " + String.format(Locale.US, "%d", Integer.valueOf (this.task.completed[0])));
    }
}
