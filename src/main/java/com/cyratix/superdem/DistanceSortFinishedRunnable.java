/*
 * Runs on the main thread, where DistanceSortRunnable posts it after sorting. It puts the sorted
 * copy into visibleItems, sets sorted, refreshes the rows, hides the progress indicator and
 * unlocks orientation.
 */
package com.cyratix.superdem;

class DistanceSortFinishedRunnable implements Runnable
{
    final DistanceSortRunnable sortRunnable;

    DistanceSortFinishedRunnable(DistanceSortRunnable sortRunnable)
    {
        this.sortRunnable = sortRunnable;
    }

    @Override
    public void run()
    {
        ChoiceDialog.unlockOrientation((ProfileDataViewActivity)sortRunnable.adapter.context);
        sortRunnable.adapter.visibleItems = sortRunnable.items;
        sortRunnable.adapter.sorted = true;

        sortRunnable.adapter.notifyDataSetChanged();
        ((ProfileDataViewActivity)sortRunnable.adapter.context).menuBar.setProgressVisible(false);
        // Writes the real sort type back over the time sort that sortItems stored through
        // resetSortType before the background sort began.
        sortRunnable.adapter.saveSortPreferences();

        if(sortRunnable.adapter.pendingScrollPosition != -1)
        {
            ((ProfileDataViewActivity)sortRunnable.adapter.context).scrollToItem(sortRunnable.adapter.pendingScrollPosition);
            sortRunnable.adapter.pendingScrollPosition = -1;
        }
    }
}
