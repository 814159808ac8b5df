package com.cyratix.superdem;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The running navigation. LocationTracker hands every fix to handleLocation while a point
 * (settings.debugLog), track (verbose) or route (traceOn) navigation is on. The target is
 * settings.targetLat/targetLon for a point, and the route or track selected on the map
 * (mapControl.selectedRoute) otherwise. Each fix updates the navigation panel, and the deviation,
 * passing and arrival alarms (AlarmSettingsDialog) sound and speak once per event, and the
 * periodic announcement (定期的に音声案内) speaks its chosen items once per interval.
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
    /** SystemClock.elapsedRealtime of the navigation start or the last periodic announcement. */
    private long lastAnnouncement = 0L;
    /** Replays the last panel update, for a panel that was just re-inflated. */
    private Runnable lastUpdate = null;

    AppStorage(SuperDemApplication app) {
        this.app = app;
    }

    boolean handleLocation(boolean inBackground, double lat, double lon, double alt, double speed, double accuracy) {
        SettingsStore settings = SettingsStore.getInstance();
        if (paused) return true;
        boolean running = false;
        if (settings.debugLog) {
            running = navigateToPoint(inBackground, settings, lat, lon, alt, speed, accuracy);
        } else if (settings.verbose || settings.traceOn) {
            running = navigateAlong(inBackground, settings, settings.traceOn, lat, lon, alt, speed, accuracy);
        }
        if (running) announceInterval(settings, lat, lon, alt, speed, accuracy);
        return running;
    }

    /**
     * 定期的に音声案内 (showFps): once its interval (hudScale minutes) has passed since the navigation
     * started or was last announced, speaks the chosen items (hudOffset … hudShadow, indexes into
     * LookupTables.infoItemLabels, 0 none) in their order, each as its label and value. While the
     * speech of an alarm still runs, it waits for a later fix.
     */
    private void announceInterval(SettingsStore settings, double lat, double lon, double alt, double speed, double accuracy) {
        long now = SystemClock.elapsedRealtime();
        if (!settings.showFps || now - lastAnnouncement < settings.hudScale * 60000L || app.ttsSpeaker.isSpeaking()) return;
        lastAnnouncement = now;
        // the next point (the target, the track's end or the route's next point) and the end
        double toNext, toEnd, climb = Double.NaN;
        if (settings.debugLog) {
            toNext = toEnd = geo.distance(lat, lon, settings.targetLat, settings.targetLon);
        } else {
            ArrayList<TrackPoint> points = app.routeStore.tracks.get(trackIndex).points;
            TrackPoint next = points.get(settings.traceOn ? Math.min(passedIndex + 1, points.size() - 1) : points.size() - 1);
            TrackPoint near = points.get(nearest);
            toNext = geo.distance(lat, lon, next.latitude, next.longitude);
            toEnd = remaining[nearest] + geo.distance(lat, lon, near.latitude, near.longitude);
            climb = next.altitude - alt;
        }
        StringBuilder text = new StringBuilder();
        for (int item : new int[]{settings.hudOffset, settings.hudSpacing, settings.hudMargin, settings.hudPadding,
                settings.hudFont, settings.hudBorder, settings.hudShadow}) {
            String value = item == 0 ? null : infoItemText(item, settings, lat, lon, alt, speed, accuracy, toNext, toEnd, climb);
            if (value != null) text.append(LookupTables.infoItemLabels[item].replaceAll("\\(.*\\)", "")).append(" ").append(value).append("。");
        }
        if (text.length() > 0) app.ttsSpeaker.speak(text.toString());
    }

    /**
     * The value of info item (LookupTables.infoItemLabels) at this fix, in the units and coordinate
     * formats the map screen shows; null when it is not known.
     */
    private String infoItemText(int item, SettingsStore settings, double lat, double lon, double alt, double speed,
                                double accuracy, double toNext, double toEnd, double climb) {
        LocationTracker tracker = app.positionTracker;
        UnitFormatter formatter = UnitFormatter.getInstance();
        long elapsed = tracker.lastTime - tracker.startTime;
        switch (item) {
            case 1: // 時刻
                return timeText(0L, 0);
            case 2: // 緯度経度, as the position widget (renderMode 0 度分秒, 1 度分, else 度)
                if (settings.renderMode == 0) {
                    FileNames.DmsDetailed a = FileNames.toDmsDetailed(lat), b = FileNames.toDmsDetailed(lon);
                    return FileNames.formatDms(a.degrees, a.minutes, a.seconds, a.hundredths, a.sign, true) + " "
                            + FileNames.formatDms(b.degrees, b.minutes, b.seconds, b.hundredths, b.sign, false);
                } else if (settings.renderMode == 1) {
                    FileNames.DecimalCoord a = FileNames.toDegreeDecimal(lat), b = FileNames.toDegreeDecimal(lon);
                    return FileNames.formatDegreesMinutes(a.degrees, a.minutes, a.sign, true) + " "
                            + FileNames.formatDegreesMinutes(b.degrees, b.minutes, b.sign, false);
                }
                return FileNames.formatCoordinate(lat, true) + " " + FileNames.formatCoordinate(lon, false);
            case 3: // 衛星標高
                return alt > -9999.0 ? altitudeText(alt) : null;
            case 4: // 到着時間: at the next point
                return speed > 0.5 ? timeText((long) (toNext / speed * 1000.0), 0) : null;
            case 5: // 標高差 to the next point
                return Double.isNaN(climb) || alt <= -9999.0 ? null : altitudeText(climb);
            case 6: // 残り距離: to the next point
                return distanceText(toNext);
            case 7: // 方位
                return (int) tracker.heading.currentHeading() + "°";
            case 8: // 速度
                return String.format(Locale.US, "%.1f", formatter.convertDistance(speed * 3.6, 0)) + formatter.distanceUnit("km/h");
            case 9: // ペース: the time per km (mi, NM)
                return speed > 0.5 ? timeText((long) (3600000.0 / formatter.convertDistance(speed * 3.6, 0)), 1) + "/" + formatter.distanceUnit("km") : null;
            case 10: // 移動時間
                return tracker.startTime > 0 ? timeText(elapsed, 1) : null;
            case 11: // 移動距離
                return distanceText(tracker.distance);
            case 12: // 累積標高＋
                return altitudeText(tracker.accumulatedAltitude);
            case 13: // 衛星精度
                return accuracy >= 0.0 ? String.format(Locale.US, "%.0f", formatter.convertDistance(accuracy, 1)) + formatter.distanceUnit("m") : null;
            case 14: // トラック記録状態
                return !settings.lockView ? "停止中" : settings.lockViewAlt ? "一時停止中" : "記録中";
            case 15: // バッテリ残量
                return ((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "%";
            case 16: // UTM座標
            case 17: { // MGRS, as the position widget
                GeoConverter grid = new GeoConverter();
                grid.selectZone(lat, lon);
                FileNames.LatLon p = grid.toGrid(lat, lon);
                if (item == 16) return FileNames.formatGridLabel(grid.zoneName, p.lon, p.lat < 0 ? p.lat + 1.0E7 : p.lat);
                grid.computeSquare(p.lat, p.lon);
                return FileNames.formatMeshLabel(grid.zoneName, grid.squareLetters, grid.squareEasting, grid.squareNorthing);
            }
            case 18: // 最終目的地時間
                return speed > 0.5 ? timeText((long) (toEnd / speed * 1000.0), 0) : null;
            case 19: // 最終目的地距離
                return distanceText(toEnd);
            case 20: // 登高速度: the ascent per hour of the trip
                return tracker.startTime > 0 && elapsed > 0 ? String.format(Locale.US, "%.0f",
                        formatter.convertDistance(tracker.accumulatedAltitude / elapsed * 3600000.0, 1)) + formatter.distanceUnit("m/h") : null;
        }
        return null;
    }

    /** A clock time in t ms (mode 0) or the span t (mode 1), as the navigation panel shows them. */
    private static String timeText(long t, int mode) {
        FileNames.StringPair text = NaviView.formatTime(t, mode);
        return (text.first + " " + text.second).trim();
    }

    /** A distance in metres as the navigation panel shows it: m below 1 km, then km. */
    private static String distanceText(double d) {
        UnitFormatter formatter = UnitFormatter.getInstance();
        if (d < 1000) return String.format(Locale.US, "%.0f", formatter.convertDistance(d, 1)) + formatter.distanceUnit("m");
        return String.format(Locale.US, d < 10000 ? "%.1f" : "%.0f", formatter.convertDistance(d / 1000, 0)) + formatter.distanceUnit("km");
    }

    private static String altitudeText(double altitude) {
        UnitFormatter formatter = UnitFormatter.getInstance();
        return String.format(Locale.US, "%.0f", formatter.convertAltitude(altitude, 1)) + formatter.altitudeUnit("m");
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
            setNextPoint(settings.nextPoint); // a resumed navigation goes on from its next point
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
            // the next point is kept for ナビの再開 and a later launch, saved once for the points passed at this fix
            if (settings.nextPoint != passedIndex + 1) {
                settings.nextPoint = passedIndex + 1;
                settings.save();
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
        return Math.sqrt(app.featureStore.distanceToSegmentSquared(0.0, 0.0, p.first, p.third, q.first, q.third));
    }

    private static double arrivalRadius(SettingsStore settings) {
        return settings.pointCount > 0 ? settings.pointCount : 20.0;
    }

    private static double deviationLimit(SettingsStore settings) {
        return settings.planeCount > 0 ? settings.planeCount : 100.0;
    }

    private void alarmDeviation(SettingsStore settings) {
        if (!settings.showPlanes) return;
        app.soundEffectPlayer.playSecond(Math.max(1, settings.planeSize), null);
        if (settings.showHud) app.ttsSpeaker.speak("ルートから外れました。");
    }

    private void alarmPass(SettingsStore settings, String name) {
        if (!settings.showLines) return;
        app.soundEffectPlayer.playThird(Math.max(1, settings.lineSize), null);
        if (settings.showHud && name != null && !name.equals("")) app.ttsSpeaker.speak(name + "を通過しました。");
    }

    private void alarmArrival(SettingsStore settings) {
        if (!settings.showPoints) return;
        app.soundEffectPlayer.playFirst(Math.max(1, settings.pointSize), null);
        if (settings.showHud) app.ttsSpeaker.speak("目的地に到着しました。");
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
        app.soundEffectPlayer.stopFirstSound();
        app.soundEffectPlayer.stopSecondSound();
        app.soundEffectPlayer.stopThirdSound();
        app.ttsSpeaker.stopSpeaking();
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
        SettingsStore.getInstance().nextPoint = index;
        SettingsStore.getInstance().save();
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
        lastAnnouncement = SystemClock.elapsedRealtime();
        app.soundEffectPlayer.stopFirstSound();
        app.soundEffectPlayer.stopSecondSound();
        app.soundEffectPlayer.stopThirdSound();
        app.ttsSpeaker.stopSpeaking();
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
