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
     * Runs on the adapter's sort thread and sorts adapter.items in place. The result is passed to
     * the main thread through DistanceSortDone.
     */
    final WaypointAdapter adapter;
    final double lat, lon;

    DistanceSortTask(WaypointAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public void run() {
        // --- ソートスレッドでの処理 ---
        java.util.Collections.sort(adapter.items, new DistanceComparator(this));

        // This is set on the sort thread before the done task is posted.
        adapter.sorted = true;

        // メインスレッド（UIスレッド）に戻してリストを更新
        new Handler(Looper.getMainLooper()).post(new DistanceSortDone(this));

    }
}
