package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The running navigation. LocationTracker hands every fix to handleLocation while a point
 * (settings.debugLog), track (verbose) or route (traceOn) navigation is on. The target is
 * settings.targetLat/targetLon for a point, and the route or track selected on the map
 * (mapControl.selectedRoute) otherwise. Each fix updates the navigation panel, and the deviation,
 * passing and arrival alarms (AlarmSettingsDialog) sound and speak once per event.
 * handleLocation returns false once the destination is reached (or nothing can be navigated),
 * after which the caller ends or pauses the navigation.
 */
public class AppStorage {

    private final SuperDemApplication app;
    private final GeoCalculator geo = new GeoCalculator();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The panel of the map screen; MapsActivity registers it. */
    NaviView naviView = null;
    /** The navigation the map screen holds for ナビの再開, kept here as the screen is rebuilt (rotation). */
    final TrackNavigator navigator = new TrackNavigator();

    private int trackIndex = -1;
    /** remaining[i]: distance in metres from point i to the last point along the track. */
    private double[] remaining = null;
    private int nearest = -1;
    private int passedIndex = -1;
    private boolean deviated = false;
    private boolean paused = false;
    private long startTime = 0L;
    /** Replays the last panel update, for a panel that was just re-inflated. */
    private Runnable lastUpdate = null;

    AppStorage(SuperDemApplication app) {
        this.app = app;
    }

    boolean handleLocation(boolean inBackground, double lat, double lon, double alt, double speed, double accuracy) {
        SettingsStore settings = SettingsStore.getInstance();
        if (paused) return true;
        if (settings.debugLog) {
            return navigateToPoint(inBackground, settings, lat, lon, alt, speed, accuracy);
        }
        if (settings.verbose || settings.traceOn) {
            return navigateAlong(inBackground, settings, settings.traceOn, lat, lon, alt, speed, accuracy);
        }
        return false;
    }

    private boolean navigateToPoint(boolean inBackground, SettingsStore settings, double lat, double lon, double alt,
                                    double speed, final double accuracy) {
        if (settings.targetLat < -90.0 || settings.targetLon < -180.0) return false;
        final double distance = geo.distance(lat, lon, settings.targetLat, settings.targetLon);
        final double bearing = geo.bearing(settings.targetLat, settings.targetLon, lat, lon); // from here to the target
        if (distance <= arrivalRadius(settings)) {
            alarmArrival(settings);
            return false;
        }
        final double altitude = alt;
        final long eta = speed > 0.5 ? (long) (distance / speed * 1000.0) : 0L;
        if (!inBackground) {
            show(new Runnable() {
                @Override
                public void run() {
                    naviView.updateRoute(distance, altitude, eta, accuracy, false, bearing < 0 ? bearing + 360.0 : bearing);
                }
            });
        }
        return true;
    }

    private boolean navigateAlong(boolean inBackground, SettingsStore settings, boolean route, double lat, double lon,
                                  double alt, double speed, final double accuracy) {
        TrackStore store = app.routeStore;
        int index = trackIndex >= 0 ? trackIndex : app.mapControl.selectedRoute;
        if (index < 0 || index >= store.tracks.size()) return false;
        if (index != trackIndex) {
            resetTracking();
            trackIndex = index;
            startTime = System.currentTimeMillis();
        }
        store.ensureLoaded(index);
        final Track track = store.tracks.get(index);
        final ArrayList<TrackPoint> points = track.points;
        if (points.size() == 0) return false;
        if (remaining == null || remaining.length != points.size()) {
            remaining = new double[points.size()];
            for (int i = points.size() - 2; i >= 0; i--) {
                remaining[i] = remaining[i + 1] + geo.distance(points.get(i).latitude, points.get(i).longitude,
                        points.get(i + 1).latitude, points.get(i + 1).longitude);
            }
        }

        // nearest point, searched from the last one onwards so the way back along the same track
        // is not taken for progress
        int from = nearest < 0 ? 0 : nearest;
        int best = from;
        double bestDistance = Double.MAX_VALUE;
        for (int i = from; i < points.size(); i++) {
            double d = geo.distance(lat, lon, points.get(i).latitude, points.get(i).longitude);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        nearest = best;
        // distance to the track: to its nearest leg, from the one that ends at the first point searched
        double fromLine = bestDistance;
        geo.setReference(lat, lon, 0.0);
        for (int i = Math.max(from - 1, 0); i + 1 < points.size(); i++) {
            double leg = legDistance(points.get(i), points.get(i + 1));
            if (leg < fromLine) fromLine = leg; // a leg of two equal points gives NaN and is skipped
        }
        final double fromPath = fromLine;
        final double toEnd = remaining[best] + bestDistance;

        boolean nowDeviated = fromPath > deviationLimit(settings);
        if (nowDeviated && !deviated) alarmDeviation(settings);
        deviated = nowDeviated;

        TrackPoint last = points.get(points.size() - 1);
        if (geo.distance(lat, lon, last.latitude, last.longitude) <= arrivalRadius(settings)) {
            alarmArrival(settings);
            return false;
        }

        // route points passed since the last fix
        int passRadius = settings.lineCount > 0 ? settings.lineCount : 30;
        if (route) {
            while (passedIndex + 1 < points.size() - 1 && passedIndex + 1 <= best) {
                int i = passedIndex + 1;
                double d = geo.distance(lat, lon, points.get(i).latitude, points.get(i).longitude);
                boolean near = d <= passRadius;
                // with 自動検出 (showSurface) points behind the nearest one count as passed without an alarm;
                // without it a point switches only when a fix comes within the detection radius (surfaceCount)
                if (settings.showSurface ? !near && i == best : d > settings.surfaceCount) break;
                if (near) alarmPass(settings, points.get(i).name);
                passedIndex = i;
            }
        }

        final boolean off = deviated;
        final double altitude = alt;
        final long eta = speed > 0.5 ? (long) (toEnd / speed * 1000.0) : 0L;
        if (!inBackground) {
            if (route) {
                int next = Math.min(passedIndex + 1, points.size() - 1);
                final TrackPoint nextPoint = points.get(next);
                final double toNext = geo.distance(lat, lon, nextPoint.latitude, nextPoint.longitude);
                final long etaNext = speed > 0.5 ? (long) (toNext / speed * 1000.0) : 0L;
                show(new Runnable() {
                    @Override
                    public void run() {
                        naviView.updateWaypoint(nextPoint.name, nextPoint.icon, toNext, nextPoint.altitude - altitude, etaNext, toEnd,
                                eta, fromPath, off);
                    }
                });
            } else {
                // how far behind (positive) or ahead the recorded timing this walk is
                long recorded = points.get(best).time - points.get(0).time;
                final boolean noTimes = !track.hasTimestamps || points.get(0).time <= 0;
                final long late = noTimes ? 0L : (System.currentTimeMillis() - startTime) - recorded;
                show(new Runnable() {
                    @Override
                    public void run() {
                        naviView.updateTrack(toEnd, altitude, eta, late, fromPath, accuracy, off, noTimes);
                    }
                });
            }
        }
        return true;
    }

    /** Metres from the fix, geo's reference, to the leg from a to b (in the fix's east and north plane). */
    private double legDistance(TrackPoint a, TrackPoint b) {
        FileNames.DoubleTriple p = geo.geodeticToEnu(a.latitude, a.longitude, 0.0);
        FileNames.DoubleTriple q = geo.geodeticToEnu(b.latitude, b.longitude, 0.0);
        return Math.sqrt(app.startupTask.distanceToSegmentSquared(0.0, 0.0, p.first, p.third, q.first, q.third));
    }

    private static double arrivalRadius(SettingsStore settings) {
        return settings.pointCount > 0 ? settings.pointCount : 20.0;
    }

    private static double deviationLimit(SettingsStore settings) {
        return settings.planeCount > 0 ? settings.planeCount : 100.0;
    }

    private void alarmDeviation(SettingsStore settings) {
        if (!settings.showPlanes) return;
        app.sessionTracker.playSecond(Math.max(1, settings.planeSize), null);
        if (settings.showHud) app.notificationHelper.speak("ルートから外れました。");
    }

    private void alarmPass(SettingsStore settings, String name) {
        if (!settings.showLines) return;
        app.sessionTracker.playThird(Math.max(1, settings.lineSize), null);
        if (settings.showHud && name != null && !name.equals("")) app.notificationHelper.speak(name + "を通過しました。");
    }

    private void alarmArrival(SettingsStore settings) {
        if (!settings.showPoints) return;
        app.sessionTracker.playFirst(Math.max(1, settings.pointSize), null);
        if (settings.showHud) app.notificationHelper.speak("目的地に到着しました。");
    }

    private void show(Runnable update) {
        lastUpdate = update;
        if (naviView == null) return;
        mainHandler.post(update);
    }

    /**
     * Sends the last panel values again, for a panel that was just expanded.
     */
    void dismissDragMarker() {
        if (lastUpdate != null && naviView != null) mainHandler.post(lastUpdate);
    }

    /**
     * Stops the alarms and holds the navigation: later fixes are ignored until it is cleared.
     */
    void pauseTracking() {
        paused = true;
        app.sessionTracker.stopFirstSound();
        app.sessionTracker.stopSecondSound();
        app.sessionTracker.stopThirdSound();
        app.notificationHelper.stopSpeaking();
    }

    /**
     * The route point passed next: the one after the last passed point.
     */
    int getNextPoint() {
        return passedIndex + 1;
    }

    /**
     * Makes point index of the route the next one to pass (picked by the user); the points before
     * it count as passed and the search for progress starts there.
     */
    void setNextPoint(int index) {
        passedIndex = index - 1;
        nearest = index > 0 ? index - 1 : -1;
    }

    /**
     * Forgets the progress along the track, keeping a pause.
     */
    void resetTracking() {
        trackIndex = -1;
        remaining = null;
        nearest = -1;
        passedIndex = -1;
        deviated = false;
        lastUpdate = null;
    }

    /**
     * Ends a route navigation.
     */
    void finishTracking() {
        SettingsStore settings = SettingsStore.getInstance();
        settings.traceOn = false;
        settings.save();
        hidePanel();
    }

    /**
     * Ends a point navigation.
     */
    void stopTracking() {
        SettingsStore settings = SettingsStore.getInstance();
        settings.debugLog = false;
        settings.targetLat = -9999.0;
        settings.targetLon = -9999.0;
        settings.save();
        clearState();
        hidePanel();
    }

    /**
     * Drops all navigation state, for a navigation about to start.
     */
    void clearState() {
        resetTracking();
        paused = false;
        app.sessionTracker.stopFirstSound();
        app.sessionTracker.stopSecondSound();
        app.sessionTracker.stopThirdSound();
        app.notificationHelper.stopSpeaking();
    }

    /**
     * Ends any navigation.
     */
    void stopNavigation() {
        SettingsStore settings = SettingsStore.getInstance();
        settings.debugLog = false;
        settings.verbose = false;
        settings.traceOn = false;
        settings.targetLat = -9999.0;
        settings.targetLon = -9999.0;
        settings.save();
        clearState();
        hidePanel();
    }

    private void hidePanel() {
        if (naviView == null) return;
        final NaviView view = naviView;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                view.setPanelVisible(false);
            }
        });
    }
}
