/*
 * Runs on the main thread once the centre sort ends; it installs the sorted copy as visibleItems,
 * marks the adapter ready, refreshes the list and saves the sort choice.
 */
package com.cyratix.superdem;

class PanoramaCenterSortDoneTask implements Runnable {
    final PanoramaCenterSortTask task;

    PanoramaCenterSortDoneTask(PanoramaCenterSortTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ChoiceDialog.unlockOrientation((PanoramaDataActivity)task.adapter.context);
        task.adapter.visibleItems = task.items;
        task.adapter.ready = true;
        task.adapter.notifyDataSetChanged();
        ((PanoramaDataActivity) task.adapter.context).menuBar.setBusy(false);
        task.adapter.saveSortPreferences();
        // -1 means no scroll is waiting; it is reset after scrolling so the jump happens only
        // once.
        if(task.adapter.pendingPosition != -1) {
            ((PanoramaDataActivity) task.adapter.context).scrollToItem(task.adapter.pendingPosition);
            task.adapter.pendingPosition = -1;
        }
    }
}
