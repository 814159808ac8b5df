package com.cyratix.superdem;

import java.util.Comparator;

/**
 * Orders rows by distance from the map center passed in. Each comparison computes both distances
 * anew. Equal distances compare as 0, and with sortAscending the farther item comes first.
 */
class CenterComparator implements Comparator<ListItemRef> {
    final CenterSortTask task;

    CenterComparator(CenterSortTask task) {
        this.task = task;
    }

    @Override
    public int compare(ListItemRef lhs, ListItemRef rhs) {
        double left = task.adapter.distanceCalculator.distance(
                task.lat, task.lon, 
                task.adapter.app.syncManager.items.get(lhs.index).position.x, 
                task.adapter.app.syncManager.items.get(lhs.index).position.y
        );
        double right = task.adapter.distanceCalculator.distance(
                task.lat, task.lon, 
                task.adapter.app.syncManager.items.get(rhs.index).position.x, 
                task.adapter.app.syncManager.items.get(rhs.index).position.y
        );
        if(left == right) {
            return 0;
        }
        if(task.adapter.sortAscending) {
            return !(left > right)? 1 : -1;
        }
        return !(left < right)? 1 : -1;
    }
}
