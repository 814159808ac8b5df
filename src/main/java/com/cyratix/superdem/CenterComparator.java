/*
 * Orders waypoint indices by their distance from the center point captured in CenterSortTask. Both
 * distances are recomputed with the adapter's distanceCalculator on every comparison, while the
 * sort thread runs.
 */
package com.cyratix.superdem;

class CenterComparator implements java.util.Comparator<IntWrapper> {
    final CenterSortTask task;
    CenterComparator(CenterSortTask task) { this.task = task; }

    @Override
    public int compare(IntWrapper lhs, IntWrapper rhs) {
        double d1 = task.adapter.distanceCalculator.distance(task.lat, task.lon, task.adapter.app.trackData.waypoints.get(lhs.value).latitude, task.adapter.app.trackData.waypoints.get(lhs.value).longitude);
        double d2 = task.adapter.distanceCalculator.distance(task.lat, task.lon, task.adapter.app.trackData.waypoints.get(rhs.value).latitude, task.adapter.app.trackData.waypoints.get(rhs.value).longitude);
        if (d1 == d2) return 0;
        // Equal distances give 0. Otherwise sortAscending true puts the larger distance first (5
        // km before 2 km), and false puts the smaller first.
        return task.adapter.sortAscending ? (d1 > d2 ? -1 : 1) : (d1 < d2 ? -1 : 1);
    }
}
