/*
 * Compares two waypoint indices by their distance from the point captured in DistanceSortTask.
 * Both distances are recomputed with the adapter's distanceCalculator on each comparison, on the
 * sort thread.
 */
package com.cyratix.superdem;

/**
 * [SORT_BY_CURRENT_POSITION用]
 * 各地点を現在地（または画面中心）からの距離でソートするための比較ロジック
 */
class DistanceComparator implements java.util.Comparator<IntWrapper> {
    final DistanceSortTask task;
    DistanceComparator(DistanceSortTask task) { this.task = task; }

    @Override
    public int compare(IntWrapper lhs, IntWrapper rhs) {
        double d1 = task.adapter.distanceCalculator.distance(task.lat, task.lon, task.adapter.app.trackData.waypoints.get(lhs.value).latitude, task.adapter.app.trackData.waypoints.get(lhs.value).longitude);
        double d2 = task.adapter.distanceCalculator.distance(task.lat, task.lon, task.adapter.app.trackData.waypoints.get(rhs.value).latitude, task.adapter.app.trackData.waypoints.get(rhs.value).longitude);
        if (d1 == d2) return 0;
        // Ties return 0. With sortAscending true the farther waypoint sorts first, and with false
        // the nearer one sorts first.
        return task.adapter.sortAscending ? (d1 > d2 ? -1 : 1) : (d1 < d2 ? -1 : 1);
    }
}
