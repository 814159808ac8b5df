/*
 * Watches position updates for approach to marked waypoints of a TrackStore route and announces
 * the nearest one by sound and speech. refreshState starts tracking and rebuilds a grid-cell index
 * of waypoint positions. While no point is held, each updateLocation posts a cell search to a
 * background HandlerThread, and any hit is posted back to the main looper to set nearestIndex and
 * call notifyApproach. Once a point is held, updates only check whether the position has left the
 * settings.latLonCount radius. The app field must be assigned before use.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class PointNavigator {

    // region Properties
    boolean running = false;
    GeoCalculator geoMath = new GeoCalculator();
    /**
     * -1 means no point is held and searches run; any other value is the index of the held
     * waypoint.
     */
    int nearestIndex = -1;
    /**
     * Set once an announcement for the held point has been made or suppressed; cleared when the
     * point is released or tracking stops.
     */
    boolean arriving = false;
    Date lastChange = new Date();
    HashMap<Long, CellBucket> cellIndex = new HashMap<Long, CellBucket>();
    private TrackStore route = null;
    SuperDemApplication app = null;
    final Semaphore lock = new Semaphore(1);
    private HandlerThread thread;
    private Handler handler;
    // endregion


    // region Constructor
    public PointNavigator(TrackStore track) {
        route = track;
        thread = new HandlerThread("pointThread");
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
    }


    // endregion


    // region Functions
    boolean notifyApproach(int index) {
        
        // Returns false on every path. Nothing happens unless wideView or showTiles is set; with
        // wideView the announcement is deferred to the callback, otherwise it is spoken directly
        // when showTiles is on.
        SettingsStore settings = SettingsStore.getInstance();
        boolean debug = settings.debugLog;
        boolean verbose = settings.verbose;
        boolean wideView = settings.wideView;
        if (wideView || settings.showTiles) {
            // With wideView, the announcement moves into the callback handed to
            // soundEffectPlayer.playFourth; a busy tracker skips this attempt.
            if (wideView && !arriving) {

                // A sound already playing drops this attempt without setting arriving.
                if (app.soundEffectPlayer.isPlaying()) {
                    return false;
                }

                app.soundEffectPlayer.loadSounds();

                ValueProvider callback = new ValueProvider<Boolean>() {

                    @Override
                    public Boolean get() {
                        // Rechecks showTiles, arriving and the index when it runs, not when it was
                        // created. An out-of-range index or active speech returns without setting
                        // arriving; every other path sets it.
                        if (settings.showTiles) {
                            if (!arriving) {
                                if (index < 0 || index >= route.waypoints.size()) {
                                    return true;
                                }

                                if (app.ttsSpeaker.isSpeaking()) {
                                    return true;
                                }

                                // アナウンス
                                arriving = true;

                                String name = route.waypoints.get(index).name;
                                String spoken;

                                // An empty comment gives the name plus a fixed arrival phrase;
                                // otherwise the comment follows the name.
                                if (route.waypoints.get(index).comment.equals("")) {
                                    spoken = name + "に到着します。";
                                } else {
                                    spoken = name + route.waypoints.get(index).comment;
                                }

                                // Doubling the text makes the speaker say the sentence twice in
                                // one utterance.
                                spoken = spoken + spoken;

                                // アナウンス
                                app.ttsSpeaker.speak(spoken);
                            } else {
                                // アナウンスを無効化
                                arriving = true;
                            }
                        } else {
                            // アナウンスを無効化
                            arriving = true;
                        }
                        return true;
                    }
                };

                app.soundEffectPlayer.playFourth(settings.tileSize, callback);

                lastChange = new Date();

                return false;
            }

            // Reached when wideView is off, or when it is on and arriving is already true; in that
            // second case the !arriving test skips speaking.
            if (settings.showTiles) {
                if (!arriving && index >= 0 && index < route.waypoints.size()) {

                    if (app.soundEffectPlayer.isPlaying()) {
                        return false;
                    }

                    if (app.ttsSpeaker.isSpeaking()) {
                        return false;
                    }

                    // アナウンス
                    arriving = true;

                    String name = route.waypoints.get(index).name;
                    String spoken;

                    if (route.waypoints.get(index).comment.equals("")) {
                        spoken = name + "に到着します。";
                    } else {
                        spoken = name + route.waypoints.get(index).comment;
                    }

                    spoken = spoken + spoken;

                    // アナウンス
                    app.ttsSpeaker.speak(spoken);

                }

            }

        }
        return false;
    }


    void updateLocation(final double lat, final double lon) {
        SettingsStore settings = SettingsStore.getInstance();
        if (!running) {
            return;
        }

        if (nearestIndex != -1) {
            if (nearestIndex < 0 || nearestIndex >= route.waypoints.size()) {
                return;
            }

            // Uses the same latLonCount radius that findNearestPoint uses to pick points: with a
            // radius of 50, a distance of 60 releases the point and 40 keeps it.
            double d = geoMath.distance(route.waypoints.get(nearestIndex).latitude, route.waypoints.get(nearestIndex).longitude, lat, lon);

            if (d > settings.latLonCount) {

                // Releasing stops the approach sound and resets state; the search for a new point
                // waits for the next update, because this one returns.
                app.soundEffectPlayer.stopFourthSound();

                nearestIndex = -1;
                arriving = false;
                lastChange = new Date();
            }
            return;
        }

        // オフメインスレッドで開始
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on pointThread; nearestIndex is written and read on the main thread in the
                // posted notification.
                FileNames.IntDoublePair result = findNearestPoint(lat, lon);
                // A miss posts nothing, so nearestIndex stays -1 and the next update searches
                // again. Each such update posts its own search, so several may be queued.
                if (result.first != -1) {

                    final int found = result.first;

                    // メインスレッドでお知らせ
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecks running because refreshState may have stopped tracking
                            // while the search was queued.
                            if (!running) {
                                return;
                            }
                            nearestIndex = found;
                            notifyApproach(nearestIndex);
                        }
                    });
                }
            }
        });
    }

    void rebuildIndex() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }

        // Keys come from encodeMeshKey, while findNearestPoint builds them with packPair over
        // toMeshCoord, so both must give the same key for a position's cell. Waypoints that share
        // a cell are appended to one list.
        cellIndex.clear();
        for (int i = 0; i < route.waypoints.size(); i++) {
            long hash = FileNames.encodeMeshKey(route.waypoints.get(i).latitude, route.waypoints.get(i).longitude);
            if (cellIndex.containsKey(hash)) {
                cellIndex.get(hash).values.add(i);
            } else {
                ArrayList<Integer> idx = new ArrayList<Integer>();
                idx.add(i);
                cellIndex.put(hash, new CellBucket(idx));
            }
        }
        lock.release();
    }

    boolean hasActivePoints() {
        boolean any = false;

        for (int i = 0; i < route.waypoints.size(); i++) {
            if (route.waypoints.get(i).marked) {
                any = true;
                break;
            }
        }
        return any;
    }

    boolean isRunning() {
        return running;
    }

    FileNames.IntDoublePair findNearestPoint(double lat, double lon) {
        SettingsStore settings = SettingsStore.getInstance();
        int best = -1;
        // A value larger than any accepted distance; only waypoints within latLonCount replace it.
        double bestDistance = 99999;
        FileNames.LongPair pos = FileNames.toMeshCoord(lat, lon);


        // Scans the 3x3 block of cells around the position's cell; for mesh coordinate (10, 20)
        // that is x 9 to 11 and y 19 to 21, so a point just across a border is still found.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                long hash = FileNames.packPair((int) pos.first + dx, (int) pos.second + dy);
                try {
                    // The lock is taken per cell, so rebuildIndex may run between cells.
                    lock.acquire();
                } catch (InterruptedException e) {
                    return new FileNames.IntDoublePair(-1, 0);
                }
                if (cellIndex.containsKey(hash)) {
                    int count = cellIndex.get(hash).values.size();
                    for (int i = 0; i < count; i++) {
                        int wpIndex = cellIndex.get(hash).values.get(i);
                        if (wpIndex < 0 || wpIndex >= route.waypoints.size()) {
                            continue;
                        }
                        if (route.waypoints.get(wpIndex).marked) {
                            double distance = geoMath.distance(route.waypoints.get(wpIndex).latitude,
                                    route.waypoints.get(wpIndex).longitude, lat, lon);
                            {
                                if (distance <= settings.latLonCount) {
                                    // The strict comparison keeps the first waypoint found when
                                    // two are equally distant.
                                    if (bestDistance > distance) {
                                        best = wpIndex;
                                        bestDistance = distance;
                                    }
                                }
                            }
                        }
                    }
                }
                lock.release();
            }
        }
        
        if (best!=-1) {
            return new FileNames.IntDoublePair(best,bestDistance);
        }
        // (-1, 0) means no marked waypoint lies within the radius; an interrupted lock wait
        // returns the same value.
        return new FileNames.IntDoublePair(-1,0) ;
    }

    void announceArrival(String name, String p) {

        // Speaks the same doubled text as notifyApproach but leaves arriving and nearestIndex
        // unchanged; does nothing while speech is active.
        if (app.ttsSpeaker.isSpeaking()) {
            return;
        }

        String spoken;
        if (p.equals("")) {
            spoken = name + "に到着します。";
        } else {
            spoken = name + p;
        }

        spoken = spoken + spoken;

        // アナウンス
        app.ttsSpeaker.speak(spoken);

    }

    void refreshState() {
        SettingsStore settings = SettingsStore.getInstance();
        // Tracking runs only with showLatLon on and at least one marked waypoint; each call
        // rebuilds the index, so call it after waypoints or their marks change.
        if (settings.showLatLon && hasActivePoints()) {
            running = true;
            rebuildIndex();
            if (settings.wideView) {
                app.soundEffectPlayer.releaseSounds();
                app.soundEffectPlayer.loadSounds();
            }

            if (settings.showTiles) {
                // 無音にする
                app.ttsSpeaker.speak("");
            }
        } else {
            running = false;
            nearestIndex = -1;
            arriving = false;
            lastChange = new Date();
        }

    }
    // endregion


}
