/*
 * Finishes a sort started by ProfileCenterSortRunnable. It unlocks orientation and puts the sorted
 * copy into the adapter's visibleItems. It sets sorted so row buttons respond again, refreshes the
 * list, hides the progress indicator and saves sort preferences. Then it scrolls to a pending row
 * once.
 */
package com.cyratix.superdem;

class CenterSortFinishedRunnable implements Runnable
{
    final ProfileCenterSortRunnable sortRunnable;

    CenterSortFinishedRunnable(ProfileCenterSortRunnable sortRunnable)
    {
        this.sortRunnable = sortRunnable;
    }

    @Override
    public void run()
    {
        ChoiceDialog.unlockOrientation((ProfileDataViewActivity)sortRunnable.adapter.context);
        // The sorted copy replaces the whole list the adapter reads; the list is not reordered in
        // place.
        sortRunnable.adapter.visibleItems = sortRunnable.items;
        sortRunnable.adapter.sorted = true;

        sortRunnable.adapter.notifyDataSetChanged();
        ((ProfileDataViewActivity)sortRunnable.adapter.context).menuBar.setProgressVisible(false);
        sortRunnable.adapter.saveSortPreferences();

        if(sortRunnable.adapter.pendingScrollPosition != -1)
        {
            ((ProfileDataViewActivity)sortRunnable.adapter.context).scrollToItem(sortRunnable.adapter.pendingScrollPosition);
            // Resetting to -1 means the pending scroll happens only once.
            sortRunnable.adapter.pendingScrollPosition = -1;
        }
    }
}
