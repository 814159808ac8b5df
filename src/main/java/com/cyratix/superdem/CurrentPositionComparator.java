/*
 * Compares two waypoint indexes by each waypoint's distance from the position captured in a
 * SortByCurrentPositionTask, so Collections.sort can order the task's copied list on sortThread
 * without touching the adapter's live items.
 */
package com.cyratix.superdem;

import java.util.Comparator;

class CurrentPositionComparator implements Comparator<IntWrapper> {
    final SortByCurrentPositionTask task;

    CurrentPositionComparator(SortByCurrentPositionTask task) {
        this.task = task;
    }

    @Override
    public int compare(IntWrapper n1, IntWrapper n2) {
        double d1 = task.adapter.distanceCalculator.distance(task.lat, task.lon,
                task.adapter.app.trackStore.waypoints.get(n1.value).latitude,
                task.adapter.app.trackStore.waypoints.get(n1.value).longitude);
        double d2 = task.adapter.distanceCalculator.distance(task.lat, task.lon,
                task.adapter.app.trackStore.waypoints.get(n2.value).latitude,
                task.adapter.app.trackStore.waypoints.get(n2.value).longitude);
        if (d1 == d2) {
            return 0;
        }
        // sortAscending is read at every comparison, so for distances 8 and 2 a set flag returns
        // -1 for (8, 2) and puts the farther point first.
        if (task.adapter.sortAscending) {
            return (d1 > d2 ? -1 : 1);
        }
        return (d1 < d2 ? -1 : 1);
    }
}
