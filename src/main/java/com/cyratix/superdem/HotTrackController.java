/*
 * Shows the points of one selected track on the map. selectTrack clears the previous selection and
 * copies the track's points under a one-permit semaphore. It then posts two jobs to a worker
 * thread: the first fills the track view from the points, and the second hops to the main thread
 * to attach the view to the map and show its photos. The semaphore guards trackPoints and
 * trackView across the caller, worker and main threads.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class HotTrackController {
    SuperDemApplication app = null;
    MapTrackController trackView = null;
    /**
     * -1 means no track is selected.
     */
    private int selectedIndex = -1;
    private ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
    /**
     * A one-permit Semaphore is not reentrant, so code holding it must not call clearTrack, which
     * acquires it too.
     */
    private final Semaphore lock = new Semaphore(1);
    private HandlerThread workThread = new HandlerThread("photoOnHotTrackThread");
    private Handler workHandler;
    private final Activity activity;

    public HotTrackController(Activity activity) {
        super();
        this.activity = activity;
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        trackView = new MapTrackController(activity);
    }

    void stop() {
        clearTrack();
    }

    /**
     * True only for an in-range index whose track is still visible, as selectTrack requires.
     */
    boolean hasValidSelection() {
        return selectedIndex != -1 && selectedIndex >= 0 && selectedIndex < app.trackManager.tracks.size() &&
                app.trackManager.tracks.get(selectedIndex).visible;
    }

    void clearTrack() {
        try {
            // If the wait is interrupted, the permit was never taken, so returning without a
            // release is correct.
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        selectedIndex = -1;
        trackView.clear();
        trackPoints.clear();
        lock.release();
    }

    void selectTrack(int index) {
        // Only visible tracks of type 0 are accepted; any other index leaves the current selection
        // untouched.
        if (index < app.trackManager.tracks.size() && app.trackManager.tracks.get(index).type == 0 &&
                app.trackManager.tracks.get(index).visible) {
            SettingsStore settings = SettingsStore.getInstance();
            // Called before the lock is taken here, since clearTrack acquires the same permit
            // itself.
            clearTrack();
            // Returning here still leaves the old selection cleared.
            if (!settings.showCoords)
                return;
            if ((settings.debugLog || settings.verbose) || settings.traceOn)
                return;
            selectedIndex = index;
            app.trackManager.ensureLoaded(index);
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                return;
            }
            trackPoints.clear();
            // The points are copied into this controller's own list before unloadTrackPoints is
            // called, so the worker jobs read the copy.
            trackPoints.addAll(app.trackManager.tracks.get(index).points);
            lock.release();
            app.trackManager.unloadTrackPoints(index);
            // Both jobs run in posting order on the single worker looper, so the view is filled
            // before the main-thread attach is queued.
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        lock.acquire();
                    } catch (InterruptedException exception) {
                        return;
                    }
                    trackView.loadRange(new Date(trackPoints.get(0).time),
                            new Date(trackPoints.get(trackPoints.size() - 1).time), 1024);
                    trackView.setCurrentTime(new Date(trackPoints.get(0).time));
                    trackView.setPoints(trackPoints);
                    lock.release();
                }
            });
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The selection may have changed while the jobs were queued; if the
                            // map's selected route no longer matches, the selection is dropped.
                            if (selectedIndex == app.mapControl.getSelectedRouteIndex()) {
                                app.mapControl.trackOverlay.clearMarkers();
                                try {
                                    lock.acquire();
                                } catch (InterruptedException exception) {
                                    return;
                                }
                                trackView.attach(app.mapControl.map,
                                        app.mapControl.trackOverlay);
                                // The photos taken along the hot track go to the map screen's
                                // photo strip.
                                ((MapsActivity) activity).showTrackPhotos(trackView.getPhotos());
                                lock.release();
                            } else {
                                stop();
                            }
                        }
                    });
                }
            });
        }
    }
}
