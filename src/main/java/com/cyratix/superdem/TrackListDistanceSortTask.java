package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

/** sorts by distance to a reference location, acquiring anchor points for
 *  all tracks in the current item list */
class TrackListDistanceSortTask implements Runnable {
	/**
	 * Runs on sortThread. Every anchor is filled before sorting, so the comparator needs no track
	 * points.
	 */
	final TrackListAdapter adapter;
	final double refLat;
	final double refLon;
	// copy of items taken on the main thread, sorted here and put in place by the done task
	final ArrayList<IntWrapper> items;
	// the list's rebuild count when the copy was taken; the done task drops a copy the list outgrew
	final int generation;
	
	TrackListDistanceSortTask(TrackListAdapter adapter, double refLat, double refLon) {
		this.adapter = adapter;
		this.refLat = refLat;
		this.refLon = refLon;
		items = new ArrayList<IntWrapper>(adapter.items);
		generation = adapter.sortGeneration;
	}

	public void run() {
		for (int i=0; i<items.size(); i++) {
			final int trackIndex = items.get(i).value;
			// Skips item indexes past the end of the track list.
			if (trackIndex >= adapter.app.trackStore.tracks.size())
				continue;
			// An origin.first below -90, lower than any latitude, marks an anchor not yet computed.
			// The points are loaded only to copy the first one, then unloaded. A track with no
			// points gets (0, 0), which counts as computed and is never loaded again.
			if (adapter.app.trackStore.tracks.get(trackIndex).origin.first < -90.0) {
				// anchor point is unset, so load the points and take the first one
				adapter.app.trackStore.ensureLoaded(trackIndex);
				if (adapter.app.trackStore.tracks.get(trackIndex).points.size() > 0) {
					adapter.app.trackStore.tracks.get(trackIndex).origin.first =
						adapter.app.trackStore.tracks.get(trackIndex).points.get(0).latitude;
					adapter.app.trackStore.tracks.get(trackIndex).origin.second =
						adapter.app.trackStore.tracks.get(trackIndex).points.get(0).longitude;
				}
				else {
					adapter.app.trackStore.tracks.get(trackIndex).origin.first = 0;
					adapter.app.trackStore.tracks.get(trackIndex).origin.second = 0;
				}
				adapter.app.trackStore.unloadTrackPoints(trackIndex);
			}
		}

		Collections.sort(items, new TrackListDistanceComparator(this));
		
		new Handler(Looper.getMainLooper()).post(new DistanceSortDoneTask(this));
	}	
}
