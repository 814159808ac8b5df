/*
 * Finishes a map-center sort posted from MapCenterSortTask to the main looper. The task's sorted
 * copy replaces visibleTracks only while sortGeneration is unchanged. The list is then redrawn,
 * the busy state cleared, the settings saved and any pending selection applied.
 */
package com.cyratix.superdem;

class MapCenterSortDone implements Runnable {
    final MapCenterSortTask task;

    MapCenterSortDone(MapCenterSortTask task) {
        this.task = task;
    }

    public void run() {
        ChoiceDialog.unlockOrientation(((SelectorTrackViewActivity) task.adapter.context));
        // As the update-time sort does, a copy sorted before the list was rebuilt is dropped.
        if (task.generation == task.adapter.sortGeneration) {
            task.adapter.visibleTracks = task.items;
            task.adapter.sorted = true;
        }
        task.adapter.notifyDataSetChanged();
        ((SelectorTrackViewActivity) task.adapter.context).menuBar.setBusy(false);
        task.adapter.saveSortPreferences();

        // Runs after notifyDataSetChanged so selectTrack works on the new order. Resetting to -1
        // stops the next sort from repeating the selection.
        if (task.adapter.pendingScrollPosition != -1) {
            ((SelectorTrackViewActivity)task.adapter.context).selectTrack(task.adapter.pendingScrollPosition);
            task.adapter.pendingScrollPosition = -1;
        }
    }
}
