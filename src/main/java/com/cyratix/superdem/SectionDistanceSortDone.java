/*
 * Runs on the main thread once SectionDistanceSortTask has sorted its copy. It puts the copy in as
 * visibleItems, marks the adapter ready and refreshes the list, then hides the progress bar and
 * saves preferences.
 */
package com.cyratix.superdem;

// close UI after background distance sort
class SectionDistanceSortDone implements Runnable {
    final SectionDistanceSortTask task;
    
    
    SectionDistanceSortDone(SectionDistanceSortTask t) {
        task = t;
        }
    
    
    public void run() {
        ChoiceDialog.unlockOrientation((SectionDataViewActivity) task.adapter.context);
        task.adapter.visibleItems = task.items;
        task.adapter.ready = true;
        task.adapter.notifyDataSetChanged();
        ((SectionDataViewActivity) task.adapter.context).menuBar.setProgressVisible(false);
        task.adapter.savePreferences();
        // A selection requested during the sort is made only now, against the sorted list, and
        // then cleared.
        if (task.adapter.pendingPosition != -1) {
            ((SectionDataViewActivity) task.adapter.context).selectItem(task.adapter.pendingPosition);
            task.adapter.pendingPosition = -1;
            }
        }
    }
