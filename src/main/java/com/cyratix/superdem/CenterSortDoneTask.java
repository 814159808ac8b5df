package com.cyratix.superdem;

/** Notify UI thread that sorting is complete, can update the views */
class CenterSortDoneTask implements Runnable {
	final TrackListCenterSortTask task;
	
	CenterSortDoneTask(TrackListCenterSortTask task) {
		this.task = task;
	}
		
	/**
	 * Runs on the main looper. savePreferences writes back the real sort type that
	 * resetSortPreference replaced. A pending scroll runs after the refresh, so it targets the
	 * sorted rows, and is then cleared.
	 */
	public void run() {
		ChoiceDialog.unlockOrientation((TrackViewActivity)task.adapter.context);
		// As the update-time sort does, a copy sorted before the list was rebuilt is dropped.
		if (task.generation == task.adapter.sortGeneration) {
			task.adapter.items = task.items;
			task.adapter.ready = true;
		}
		task.adapter.notifyDataSetChanged();
		((TrackViewActivity)task.adapter.context).menuBar.setBusy(false);
		task.adapter.savePreferences();
        
        // scroll to saved index if set
        if (task.adapter.pendingScrollIndex != -1) {
            ((TrackViewActivity)task.adapter.context).
                selectTrack(task.adapter.pendingScrollIndex,
                task.adapter.pendingScrollTop);
            task.adapter.pendingScrollIndex = -1;
            task.adapter.pendingScrollTop = false;
        }
	}
}
