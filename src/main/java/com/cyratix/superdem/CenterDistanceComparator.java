/*
 * Orders route ids by the distance from the sort's lat/lon to each route's origin, using the
 * adapter's GeoCalculator; CenterSortRunnable fills in missing origins before it sorts with this
 * comparator.
 */
package com.cyratix.superdem;

import java.util.Comparator;

class CenterDistanceComparator implements Comparator<IntWrapper> {
    final CenterSortRunnable runnable;

    CenterDistanceComparator(CenterSortRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public int compare(IntWrapper lhs, IntWrapper rhs) {
        double dleft = runnable.adapter.geoDistance.distance(
                runnable.lat, runnable.lon,
                runnable.adapter.app.routeManager.routes.get(lhs.value).origin.first,
                runnable.adapter.app.routeManager.routes.get(lhs.value).origin.second);
        double dright = runnable.adapter.geoDistance.distance(
                runnable.lat, runnable.lon,
                runnable.adapter.app.routeManager.routes.get(rhs.value).origin.first,
                runnable.adapter.app.routeManager.routes.get(rhs.value).origin.second);

        // Equal distances tie at 0; otherwise ascending order puts the nearer route first
        // (distances 3 and 7 give -1), and sortDescending reverses that.
        if (dleft == dright) return 0;

        if (runnable.adapter.sortDescending) {
            return (dleft > dright) ? -1 : 1;
        } else {
            return (dleft < dright) ? -1 : 1;
        }
    }
}
