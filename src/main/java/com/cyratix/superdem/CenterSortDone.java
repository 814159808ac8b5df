/*
 * Runs on the main thread once CenterSortTask has sorted its copy. It unlocks orientation, swaps
 * the sorted copy into the adapter, refreshes the list, hides progress and saves the sort
 * settings.
 */
package com.cyratix.superdem;

class CenterSortDone implements Runnable {
    final CenterSortTask task;
    CenterSortDone(CenterSortTask task) { this.task = task; }

    @Override
    public void run() {
        ChoiceDialog.unlockOrientation((SelectorWaypointViewActivity)task.adapter.context);
        task.adapter.items = task.items;
        task.adapter.sorted = true;
        task.adapter.notifyDataSetChanged();
        ((SelectorWaypointViewActivity)task.adapter.context).menuBar.setProgressVisible(false);
        task.adapter.saveSettings();
        // -1 means no scroll is pending. A stored position is selected once and then cleared, so a
        // later sort does not repeat it.
        if (task.adapter.pendingScrollPosition != -1) {
            ((SelectorWaypointViewActivity) task.adapter.context).selectIndex(task.adapter.pendingScrollPosition);
            task.adapter.pendingScrollPosition = -1;
        }
    }
}
