package com.cyratix.superdem;

import java.util.Comparator;

/** Compare distances in background */
class TrackListDistanceComparator implements Comparator<IntWrapper> {
	final TrackListDistanceSortTask task;
	
	TrackListDistanceComparator(TrackListDistanceSortTask task) {
		this.task = task;
	}

	/**
	 * Distances are recomputed on every comparison from the anchors that TrackListDistanceSortTask filled
	 * in; origin.first goes in the latitude position. sortDescending false puts the nearest track
	 * first.
	 */
	public int compare(IntWrapper w1, IntWrapper w2) {
		double dist1 = w1.value >= task.adapter.app.trackStore.tracks.size() ? Double.MAX_VALUE :
				task.adapter.geoCalculator.distance(task.refLat, task.refLon,
				task.adapter.app.trackStore.tracks.get(w1.value).origin.first,
				task.adapter.app.trackStore.tracks.get(w1.value).origin.second);
		double dist2 = w2.value >= task.adapter.app.trackStore.tracks.size() ? Double.MAX_VALUE :
				task.adapter.geoCalculator.distance(task.refLat, task.refLon,
				task.adapter.app.trackStore.tracks.get(w2.value).origin.first,
				task.adapter.app.trackStore.tracks.get(w2.value).origin.second);
		return dist1 == dist2 ? 0 : task.adapter.sortDescending ?
				!(dist1 > dist2) ? 1 : -1 :
				!(dist1 < dist2) ? 1 : -1; 

	}
}
