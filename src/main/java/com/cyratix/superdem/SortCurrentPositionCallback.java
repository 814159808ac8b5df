/*
 * Finishes a current-position sort on the main thread. The sorted copy replaces adapter.items and
 * sortReady is set before notifyDataSetChanged, so redrawn rows show the new order and accept
 * clicks. The pending position is then selected and reset to -1 so it is used only once.
 */
package com.cyratix.superdem;

class SortCurrentPositionCallback implements Runnable {
    final SortByCurrentPositionTask task;

    SortCurrentPositionCallback(SortByCurrentPositionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ChoiceDialog.unlockOrientation((WaypointViewActivity) task.adapter.context);
        task.adapter.items = task.items;
        task.adapter.sortReady = true;
        task.adapter.notifyDataSetChanged();
        ((WaypointViewActivity) task.adapter.context).menuBar.setBusy(false);
        task.adapter.savePreferences();
        if (task.adapter.pendingScrollPosition == -1) // 位置を変更しない
            return;
        ((WaypointViewActivity) task.adapter.context).selectItem(task.adapter.pendingScrollPosition);
        task.adapter.pendingScrollPosition = -1;
    }
}
