/*
 * Orders panorama indexes by their distance from the task's point, with the direction set by the
 * adapter's sortAscending flag.
 */
package com.cyratix.superdem;

import java.util.Comparator;

class PanoramaDistanceComparator implements Comparator<IntWrapper> {
    final PanoramaDistanceSortTask task;

    PanoramaDistanceComparator(PanoramaDistanceSortTask task) {
        this.task = task;
    }

    @Override
    public int compare(IntWrapper lhs, IntWrapper rhs) {
        // Each IntWrapper value indexes app.panoramas.items; both distances are recomputed on
        // every comparison, with position.x passed as latitude and position.y as longitude.
        double left = task.adapter.distanceCalculator.distance(
                task.lat, task.lon,
                task.adapter.app.panoramas.items.get(lhs.value).position.x,
                task.adapter.app.panoramas.items.get(lhs.value).position.y
        );
        double right = task.adapter.distanceCalculator.distance(
                task.lat, task.lon,
                task.adapter.app.panoramas.items.get(rhs.value).position.x,
                task.adapter.app.panoramas.items.get(rhs.value).position.y
        );
        // Only equal distances return 0; any other pair gets 1 or -1.
        if(left == right) {
            return 0;
        }
        if(task.adapter.sortAscending) {
            return !(left > right)? 1 : -1;
        }
        return !(left < right)? 1 : -1;
    }
}
