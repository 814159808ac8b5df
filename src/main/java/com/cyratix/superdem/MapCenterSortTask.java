package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Background step for the map-center sort. It fills missing start coordinates the same way as
 * CurrentPositionSortTask.
 */
class MapCenterSortTask implements Runnable {
    final SelectorTrackListAdapter adapter;
    final double centerLat;
    final double centerLon;
    // copy of visibleTracks taken on the main thread, sorted here and put in place by the done task
    final ArrayList<IntWrapper> items;
    // the list's rebuild count when the copy was taken; the done task drops a copy the list outgrew
    final int generation;

    MapCenterSortTask(SelectorTrackListAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.centerLat = lat;
        this.centerLon = lon;
        items = new ArrayList<>(adapter.visibleTracks);
        generation = adapter.sortGeneration;
    }

    public void run() {
        for (int i = 0; i < items.size(); i++) {
            int trackId = items.get(i).value;
            // Ids beyond the end of the track list are skipped.
            if (trackId < adapter.app.trackStore.tracks.size()) {
                // 1. 座標がまだ設定されていないか確認
                if (adapter.app.trackStore.tracks.get(trackId).origin.first < -90.0) {
                    // 2. 座標がなければトラックをロード
                    adapter.app.trackStore.ensureLoaded(trackId);

                    if (adapter.app.trackStore.tracks.get(trackId).points.size() > 0) {
                        adapter.app.trackStore.tracks.get(trackId).origin.first = adapter.app.trackStore.tracks.get(trackId).points.get(0).latitude;
                        adapter.app.trackStore.tracks.get(trackId).origin.second = adapter.app.trackStore.tracks.get(trackId).points.get(0).longitude;
                    } else {
                        // An empty track gets 0,0 so it is not reloaded next time.
                        adapter.app.trackStore.tracks.get(trackId).origin.first = 0.0f;
                        adapter.app.trackStore.tracks.get(trackId).origin.second = 0.0f;
                    }

                    // 3. 使用後に解放
                    adapter.app.trackStore.unloadTrackPoints(trackId);
                }
            }
        }

        Collections.sort(
                items,
                new MapCenterComparator(this)
        );

        new Handler(Looper.getMainLooper()).post(
                new MapCenterSortDone(this)
        );
    }
}
