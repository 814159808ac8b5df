/*
 * Orders track ids by the distance from the sort task's centre to each track's cached origin,
 * nearest first unless the adapter sorts descending.
 */
package com.cyratix.superdem;

import java.util.Comparator;

class CurrentPositionTrackComparator implements Comparator<IntWrapper> {
    final CurrentPositionSortTask task;

    CurrentPositionTrackComparator(CurrentPositionSortTask task) {
        this.task = task;
    }

    public int compare(IntWrapper ai, IntWrapper bi) {
        // An id beyond the track store gets the largest distance, so it goes last when ascending
        // and first when descending.
        double a = ai.value >= task.adapter.app.trackStore.tracks.size() ? Double.MAX_VALUE : task.adapter.geoMath.distance(
                task.centerLat,
                task.centerLon,
                task.adapter.app.trackStore.tracks.get(ai.value).origin.first,
                task.adapter.app.trackStore.tracks.get(ai.value).origin.second
        );
        double b = bi.value >= task.adapter.app.trackStore.tracks.size() ? Double.MAX_VALUE : task.adapter.geoMath.distance(
                task.centerLat,
                task.centerLon,
                task.adapter.app.trackStore.tracks.get(bi.value).origin.first,
                task.adapter.app.trackStore.tracks.get(bi.value).origin.second
        );
        if (a == b) {
            return 0;
        } else {
            if (!task.adapter.sortDescending) {
                // For example, distances 100 and 200 give -1 here, putting the nearer track first.
                return !(a < b) ? 1 : -1;
            } else {
                return !(a > b) ? 1 : -1;
            }
        }
    }
}
