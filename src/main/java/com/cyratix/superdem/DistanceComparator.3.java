package com.cyratix.superdem;

import java.util.Comparator;

/** Compare distances in background */
class DistanceComparator implements Comparator<ListItemRef> {
	final DistanceSortTask task;
	
	DistanceComparator(DistanceSortTask task) {
		this.task = task;
	}

	/**
	 * Distances are recomputed on every comparison from the anchors that DistanceSortTask filled
	 * in; anchor.x goes in the latitude position. sortDescending false puts the nearest track
	 * first.
	 */
	public int compare(ListItemRef w1, ListItemRef w2) {
		double dist1 = task.adapter.geoCalculator.distance(task.refLat, task.refLon,
				task.adapter.app.trackStore.tracks.get(w1.index).anchor.x,
				task.adapter.app.trackStore.tracks.get(w1.index).anchor.y);
		double dist2 = task.adapter.geoCalculator.distance(task.refLat, task.refLon,
				task.adapter.app.trackStore.tracks.get(w2.index).anchor.x,
				task.adapter.app.trackStore.tracks.get(w2.index).anchor.y);
		return dist1 == dist2 ? 0 : task.adapter.sortDescending ?
				!(dist1 > dist2) ? 1 : -1 :
				!(dist1 < dist2) ? 1 : -1; 

	}
}
