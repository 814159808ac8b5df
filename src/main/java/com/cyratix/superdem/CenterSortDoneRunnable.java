/*
 * Runs on the main thread after a center sort: it releases the orientation lock and busy flag,
 * installs the sorted copy only if the list was not rebuilt in the meantime, refreshes the list,
 * saves preferences and performs any queued scroll.
 */
package com.cyratix.superdem;

class CenterSortDoneRunnable implements Runnable {
    final CenterSortRunnable runnable;

    CenterSortDoneRunnable(CenterSortRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        ChoiceDialog.unlockOrientation((RouteViewActivity)runnable.adapter.context);
        // As the update-time sort does, a copy sorted before the list was rebuilt is dropped.
        if (runnable.generation == runnable.adapter.sortGeneration) {
            runnable.adapter.displayList = runnable.items;
            runnable.adapter.sortReady = true;
        }
        runnable.adapter.notifyDataSetChanged();
        ((RouteViewActivity)runnable.adapter.context).onMenuAction.setBusy(false);
        runnable.adapter.savePreferences();

        // The scroll comes after notifyDataSetChanged so it targets the new order; resetting both
        // fields keeps it from firing again.
        if (runnable.adapter.pendingScrollIndex != -1) {
            ((RouteViewActivity)runnable.adapter.context).scrollToRoute(
                    runnable.adapter.pendingScrollIndex,
                    runnable.adapter.pendingScrollTop);
            runnable.adapter.pendingScrollIndex = -1;
            runnable.adapter.pendingScrollTop = false;
        }
    }
}
