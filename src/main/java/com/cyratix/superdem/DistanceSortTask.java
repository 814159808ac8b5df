package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

/**
 * [SORT_BY_CURRENT_POSITION用]
 * 別スレッドで並び替え、終わったら一気に反映する。
 *　ソート専用スレッドで動くタスク
 */
class DistanceSortTask implements Runnable {
    /**
     * Runs on the adapter's sort thread and sorts a copy of adapter.items. The result is passed to
     * the main thread through DistanceSortDone, which puts it in place.
     */
    final WaypointAdapter adapter;
    final double lat, lon;
    // copy of adapter.items taken on the main thread, sorted here and put in place by the done task
    final java.util.ArrayList<IntWrapper> items;

    DistanceSortTask(WaypointAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
        items = new java.util.ArrayList<>(adapter.items);
    }

    @Override
    public void run() {
        // --- ソートスレッドでの処理 ---
        java.util.Collections.sort(items, new DistanceComparator(this));

        // メインスレッド（UIスレッド）に戻してリストを更新
        new Handler(Looper.getMainLooper()).post(new DistanceSortDone(this));

    }
}
