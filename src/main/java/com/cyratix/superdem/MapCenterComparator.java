/*
 * Orders track ids for the map-center sort by straight distance from the task's center point to
 * each track's origin. The distance comes from the adapter's geoMath. The order is nearest first
 * when sortDescending is false and farthest first when it is true.
 */
package com.cyratix.superdem;

import java.util.Comparator;

class MapCenterComparator implements Comparator<IntWrapper> {
    final MapCenterSortTask task;

    MapCenterComparator(MapCenterSortTask task) {
        this.task = task;
    }

    @Override
    public int compare(IntWrapper ai, IntWrapper bi) {
        // 地圖中心點からの距離で比較
        double a = ai.value >= task.adapter.app.trackStore.tracks.size() ? Double.MAX_VALUE : task.adapter.geoMath.distance(
                task.centerLat, task.centerLon,
                task.adapter.app.trackStore.tracks.get(ai.value).origin.first,
                task.adapter.app.trackStore.tracks.get(ai.value).origin.second);
        // An id at or past the end of the track store gets Double.MAX_VALUE, so it sorts after
        // every real track in nearest-first order and before them in farthest-first order.
        double b = bi.value >= task.adapter.app.trackStore.tracks.size() ? Double.MAX_VALUE : task.adapter.geoMath.distance(
                task.centerLat, task.centerLon,
                task.adapter.app.trackStore.tracks.get(bi.value).origin.first,
                task.adapter.app.trackStore.tracks.get(bi.value).origin.second);
        if (a == b) {
            return 0;
        } else {
            // For example, a = 2.0 and b = 5.0 give -1 here, so a comes first. With sortDescending
            // true they give 1, so b comes first.
            if (!task.adapter.sortDescending) {
                return !(a < b) ? 1 : -1;
            } else {
                return !(a > b) ? 1 : -1;
            }
        }
    }
}
