/*
 * Sorts a snapshot of the list's visible track ids by distance from a given centre, off the main
 * thread, then posts CurrentPositionSortDone to the main looper. Before sorting, any track whose
 * start is not yet known is loaded just long enough to cache its first point as origin, so the
 * comparator reads only cached origins.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

// 現在位置からの距離でソートするバックグラウンド処理
class CurrentPositionSortTask implements Runnable {
    final SelectorTrackListAdapter adapter;
    final double centerLat;
    final double centerLon;
    // copy of visibleTracks taken on the main thread, sorted here and put in place by the done task
    final ArrayList<IntWrapper> items;
    // the list's rebuild count when the copy was taken; the done task drops a copy the list outgrew
    final int generation;

    CurrentPositionSortTask(SelectorTrackListAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.centerLat = lat;
        this.centerLon = lon;
        items = new ArrayList<>(adapter.visibleTracks);
        generation = adapter.sortGeneration;
    }

    public void run() {
        // 各トラックの始点座標を取得（背景で実行）
        for (int i = 0; i < items.size(); i++) {
            int trackId = items.get(i).value;
            // Ids past the end of the track store are left alone here; the comparator sorts them
            // as the farthest.
            if (trackId < adapter.app.trackStore.tracks.size()) {
                //位置情報が未ロードのトラックだけをロードする
                if (adapter.app.trackStore.tracks.get(trackId).origin.first < -90.0) {
                    adapter.app.trackStore.ensureLoaded(trackId);
                    if (adapter.app.trackStore.tracks.get(trackId).points.size() > 0) {
                        adapter.app.trackStore.tracks.get(trackId).origin.first = adapter.app.trackStore.tracks.get(trackId).points.get(0).latitude;
                        adapter.app.trackStore.tracks.get(trackId).origin.second = adapter.app.trackStore.tracks.get(trackId).points.get(0).longitude;
                    } else {
                        // A track with no points gets origin 0,0 so it is not loaded again on the
                        // next sort.
                        adapter.app.trackStore.tracks.get(trackId).origin.first = 0.0f;
                        adapter.app.trackStore.tracks.get(trackId).origin.second = 0.0f;
                    }
                    adapter.app.trackStore.unloadTrackPoints(trackId);
                }
            }
        }

        Collections.sort(
                items,
                new CurrentPositionTrackComparator(this)
        );

        // 完了後メインスレッドに戻してバインド
        new Handler(Looper.getMainLooper()).post(
                new CurrentPositionSortDone(this)
        );
    }
}
