package com.cyratix.superdem;

import java.util.Comparator;

/**
 * With sortAscending set, farther waypoints come first. Distances are recomputed per comparison.
 * Ties return 0 so the sort contract holds.
 */
class CenterPositionComparator implements Comparator<ListItemRef> {
    final SortByCenterTask task;

    CenterPositionComparator(SortByCenterTask task) {
        this.task = task;
    }

    @Override
    public int compare(ListItemRef n1, ListItemRef n2) {
        double d1 = task.adapter.distanceCalculator.distance(task.lat, task.lon,
                task.adapter.app.trackStore.waypoints.get(n1.value).lat,
                task.adapter.app.trackStore.waypoints.get(n1.value).lon);
        double d2 = task.adapter.distanceCalculator.distance(task.lat, task.lon,
                task.adapter.app.trackStore.waypoints.get(n2.value).lat,
                task.adapter.app.trackStore.waypoints.get(n2.value).lon);
        if (d1 == d2) {
            return 0;
        }
        if (task.adapter.sortAscending) {
            return (d1 > d2 ? -1 : 1);
        }
        return (d1 < d2 ? -1 : 1);
    }
}
