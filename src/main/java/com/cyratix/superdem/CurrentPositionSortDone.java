/*
 * Finishes a current-position sort. It unlocks orientation and puts the task's sorted copy in
 * place only while sortGeneration still matches. It then redraws the list, clears the busy state
 * and saves the sort settings.
 */
package com.cyratix.superdem;

class CurrentPositionSortDone implements Runnable {
    final CurrentPositionSortTask task;

    CurrentPositionSortDone(CurrentPositionSortTask task) {
        this.task = task;
    }

    public void run() {
        ChoiceDialog.unlockOrientation((SelectorTrackViewActivity) task.adapter.context);
        // As the update-time sort does, a copy sorted before the list was rebuilt is dropped.
        if (task.generation == task.adapter.sortGeneration) {
            task.adapter.visibleTracks = task.items;
            task.adapter.sorted = true;
        }
        task.adapter.notifyDataSetChanged();
        ((SelectorTrackViewActivity) task.adapter.context).menuBar.setBusy(false);
        task.adapter.saveSortPreferences();

        // -1 means no scroll was requested. The position is consumed once and reset, so a later
        // sort does not select it again.
        if (task.adapter.pendingScrollPosition != -1) {
            ((SelectorTrackViewActivity)task.adapter.context).selectTrack(task.adapter.pendingScrollPosition);
            task.adapter.pendingScrollPosition = -1;
        }
    }
}
