/*
 * Completion step for DistanceSortTask. It must run on the UI thread because it replaces
 * adapter.items and calls notifyDataSetChanged, and it undoes the orientation lock and progress
 * display set before the sort was posted.
 */
package com.cyratix.superdem;

/**
 * [SORT_BY_CURRENT_POSITION用]
 * ソート完了時に、UIを元に戻し、ソート済みリストを画面に反映するためのタスク
 */
class DistanceSortDone implements Runnable {
    final DistanceSortTask task;
    DistanceSortDone(DistanceSortTask task) { this.task = task; }

    @Override
    public void run() {
        ChoiceDialog.unlockOrientation((SelectorWaypointViewActivity)task.adapter.context);
        task.adapter.items = task.items;
        task.adapter.sorted = true;
        task.adapter.notifyDataSetChanged();
        ((SelectorWaypointViewActivity)task.adapter.context).menuBar.setProgressVisible(false);
        task.adapter.saveSettings();
        // A pending scroll position, -1 when none, is applied after the new order is shown and
        // then reset.
        if (task.adapter.pendingScrollPosition != -1) {
            ((SelectorWaypointViewActivity) task.adapter.context).selectIndex(task.adapter.pendingScrollPosition);
            task.adapter.pendingScrollPosition = -1;
        }
    }
}
