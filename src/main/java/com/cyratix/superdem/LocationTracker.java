/*
 * Holds the latest device position and trip totals, fed by location broadcasts, and passes each
 * update on to the listener, the map, track recording, the storage modes and point navigation.
 * setupReceiver registers a LocationReceiver whose updateStats callback drives onLocationUpdate,
 * the main path. Its other callbacks forward titles and notes to the listener or record a point.
 * Unknown values use -9999.0 as a sentinel, and the range and equality checks throughout rely on
 * it. saveState and restoreState persist the same keys through the default SharedPreferences.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Date;

public class LocationTracker {
    SettingsStore settings;
    GeoCalculator geodesy;
    /**
     * Never assigned in this class. fillSample, recordIfInRange and onLocationUpdate dereference
     * it, so it must be set before they run.
     */
    HeadingSensor heading;
    private LocationReceiver receiver;
    private IntentFilter intentFilter;
    double pi;
    /**
     * -9999.0 until a fix arrives and again after reset; hasValidPosition and the equality checks
     * treat that value as no position.
     */
    double lat;
    double lon;
    /**
     * Last position whose horizontal accuracy was between 0 and 50. onLocationUpdate accepts a
     * speed only once these are set.
     */
    double accuracyLat;
    double accuracyLon;
    double altitude;
    /**
     * Terrain elevation for the current tile; -9999.0 when unknown or while the app is in the
     * background.
     */
    double demAltitude;
    double horizontalAccuracy;
    double verticalAccuracy;
    double speed;
    double distance;
    double bearing;
    /**
     * Persisted and passed to onViewportChanged. Within this class they are only loaded, saved and
     * reset.
     */
    double accumulatedAltitude;
    double accumulatedMinusAltitude;
    /**
     * Values from the previous update; 0.0 after construction but -9999.0 after reset.
     */
    double prevAltitude;
    double prevDemAltitude;
    long lastTime;
    long startTime;
    /**
     * Further qualifying fixes to wait before the GPS course is taken as bearing; refilled to 5
     * when a fix is too slow.
     */
    int countdown;
    GeoidModel filterState;
    TileDownloadManager tileManager;
    MapView mapView;
    MapControl mapControl;
    MapStateHolder stateHolder;
    SectionMapController sectionController;
    SuperDemApplication app;

    /**
     * The context must be the SuperDemApplication instance, or the cast throws ClassCastException.
     * Positions and accuracies start at the -9999.0 sentinel and totals at 0.
     */
    public LocationTracker(Context context, MapControl mc, MapStateHolder ms) {
        this.pi = 3.141592653589793;
        this.lat = -9999.0;
        this.lon = -9999.0;
        this.accuracyLat = -9999.0;
        this.accuracyLon = -9999.0;
        this.altitude = -9999.0;
        this.demAltitude = -9999.0;
        this.horizontalAccuracy = -9999.0;
        this.verticalAccuracy = -9999.0;
        this.speed = 0.0;
        this.distance = 0.0;
        this.bearing = 0.0;
        this.countdown = 5;
        this.lastTime = 0L;
        this.startTime = 0L;
        this.accumulatedAltitude = 0.0;
        this.accumulatedMinusAltitude = 0.0;
        this.prevAltitude = 0.0;
        this.prevDemAltitude = 0.0;
        this.geodesy = new GeoCalculator();
        this.filterState = new GeoidModel();
        this.tileManager = null;
        this.mapView = null;
        this.sectionController = null;
        this.mapControl = mc;
        this.stateHolder = ms;
        this.initialize(context);
        this.app = (SuperDemApplication) context;
    }

    /**
     * Fills the waypoint even when no position is known and then reports whether both coordinates
     * are known, so a false result means the waypoint holds the sentinel coordinates.
     */
    boolean fillSample(Waypoint waypoint) {
        waypoint.visible = true;
        waypoint.latitude = this.lat;
        waypoint.longitude = this.lon;
        waypoint.altitude = this.altitude;
        waypoint.heading = this.heading.currentHeading();
        waypoint.time = new Date().getTime();
        waypoint.horizontalAccuracy = this.horizontalAccuracy;
        waypoint.verticalAccuracy = this.verticalAccuracy;
        waypoint.icon = 901001;
        return this.lat != -9999.0 && this.lon != -9999.0;
    }

    /**
     * true calls onStop and false calls onReset; the listener must already be set.
     */
    void notifyTrackingState(boolean enabled) {
        if (enabled) {
            this.listener.onStop();
        } else {
            this.listener.onReset();
        }

    }

    /**
     * Starts null. setListener must run before any receiver callback or update, since no call site
     * checks it for null.
     */
    private MapListener listener = null;

    void setListener(MapListener mapListener) {
        this.listener = mapListener;
    }

    /**
     * Called from the constructor; takes the shared SettingsStore and registers the broadcast
     * receiver.
     */
    void initialize(Context context) {
        this.settings = SettingsStore.getInstance();
        this.setupReceiver(context);
    }

    /**
     * Sends speed 0 with the last altitude, which may be -9999.0, and zero distance, elapsed time
     * and accumulated values, together with the current accuracies.
     */
    void pushDefaults() {
        double lastAltitude = this.altitude;
        boolean useHud = this.settings.useHud;
        this.listener.onPositionChanged(0.0, lastAltitude);
        this.listener.onViewportChanged(0.0, 0L, 0.0, 0.0, this.horizontalAccuracy, this.verticalAccuracy);
    }

    /**
     * The -9999.0 sentinel falls outside both ranges, so an unknown position returns false.
     */
    boolean hasValidPosition() {
        return this.lat >= -90.0 && this.lat <= 90.0 && this.lon >= -180.0 && this.lon <= 180.0;
    }

    /**
     * Does nothing while either coordinate is the sentinel; otherwise moves the camera and records
     * the location with the state holder.
     */
    void updateMapCenter() {
        if (this.lat != -9999.0 && this.lon != -9999.0) {
            this.mapControl.moveCamera(this.lat, this.lon, false, false);
            this.stateHolder.recordLocation(this.lat, this.lon);
        }
    }

    /**
     * SharedPreferences has no double type, so each double is stored as its raw bits in a long and
     * converted back here. The defaults mirror the initial values: -9999.0 for positions and 0 for
     * totals. The keys must match saveState exactly. horizontalAccuracy, verticalAccuracy, the
     * previous-altitude fields and countdown are not restored and keep their current values.
     */
    void restoreState() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        this.lat = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastlat", Double.doubleToRawLongBits(-9999.0)));
        this.lon = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastlon", Double.doubleToRawLongBits(-9999.0)));
        this.accuracyLat = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastaccuracylat", Double.doubleToRawLongBits(-9999.0)));
        this.accuracyLon = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastaccuracylon", Double.doubleToRawLongBits(-9999.0)));
        this.altitude = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastalt", Double.doubleToRawLongBits(-9999.0)));
        this.demAltitude = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastdemalt", Double.doubleToRawLongBits(-9999.0)));
        this.distance = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastdist", Double.doubleToRawLongBits(0.0)));
        this.lastTime = preferences.getLong("LocationInfo.lasttime", 0L);
        this.speed = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastspeed", Double.doubleToRawLongBits(0.0)));
        this.accumulatedAltitude = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastaccumulatedalt", Double.doubleToRawLongBits(0.0)));
        this.accumulatedMinusAltitude = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastaccumulatedminusalt", Double.doubleToRawLongBits(0.0)));
        this.bearing = Double.longBitsToDouble(preferences.getLong("LocationInfo.lastbearing", Double.doubleToRawLongBits(0.0)));
        this.startTime = preferences.getLong("LocationInfo.starttime", 0L);
    }

    /**
     * Adds a point only when lockView is on, lockViewAlt is off and the horizontal accuracy is
     * between 0 and 50. It passes true as the last argument, where the same call in
     * onLocationUpdate passes false.
     */
    void recordIfInRange() {
        if (this.settings.lockView && !this.settings.lockViewAlt) {
            if (this.horizontalAccuracy >= 0.0 && this.horizontalAccuracy <= 50.0) {
                Log.d("debug", " Time Recorded");
                this.app.trackRecorder.addLocation(this.lat, this.lon, this.altitude, this.heading.currentHeading(), this.speed, (int) this.horizontalAccuracy, true);
            }
        }
    }

    /**
     * Starts a new trip: positions go back to the sentinel, totals to 0, and startTime to now, so
     * the elapsed time sent to onViewportChanged counts from here. Accuracies and countdown are
     * left unchanged.
     */
    void reset() {
        this.lat = -9999.0;
        this.lon = -9999.0;
        this.accuracyLat = -9999.0;
        this.accuracyLon = -9999.0;
        this.altitude = -9999.0;
        this.demAltitude = -9999.0;
        this.distance = 0.0;
        this.lastTime = 0L;
        this.speed = 0.0;
        this.accumulatedAltitude = 0.0;
        this.accumulatedMinusAltitude = 0.0;
        this.bearing = 0.0;
        this.prevAltitude = -9999.0;
        this.prevDemAltitude = -9999.0;
        this.startTime = new Date().getTime();
    }

    /**
     * Writes the keys that restoreState reads. apply commits asynchronously, so the write may
     * finish after this method returns.
     */
    void saveState() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putLong("LocationInfo.lastlat", Double.doubleToRawLongBits(this.lat));
        editor.putLong("LocationInfo.lastlon", Double.doubleToRawLongBits(this.lon));
        editor.putLong("LocationInfo.lastaccuracylat", Double.doubleToRawLongBits(this.accuracyLat));
        editor.putLong("LocationInfo.lastaccuracylon", Double.doubleToRawLongBits(this.accuracyLon));
        editor.putLong("LocationInfo.lastalt", Double.doubleToRawLongBits(this.altitude));
        editor.putLong("LocationInfo.lastdemalt", Double.doubleToRawLongBits(this.demAltitude));
        editor.putLong("LocationInfo.lastdist", Double.doubleToRawLongBits(this.distance));
        editor.putLong("LocationInfo.lasttime", this.lastTime);
        editor.putLong("LocationInfo.lastspeed", Double.doubleToRawLongBits(this.speed));
        editor.putLong("LocationInfo.lastaccumulatedalt", Double.doubleToRawLongBits(this.accumulatedAltitude));
        editor.putLong("LocationInfo.lastaccumulatedminusalt", Double.doubleToRawLongBits(this.accumulatedMinusAltitude));
        editor.putLong("LocationInfo.lastbearing", Double.doubleToRawLongBits(this.bearing));
        editor.putLong("LocationInfo.starttime", this.startTime);
        editor.apply();
    }

    /**
     * Wires the receiver callbacks to this tracker and registers the receiver for three actions.
     * Location updates are dropped while app.pendingStop is true.
     */
    void setupReceiver(Context context) {
        this.receiver = new LocationReceiver();
        // The receiver shares this tracker's GeoidModel instance rather than a copy.
        this.receiver.geoidModel = this.filterState;
        this.receiver.setListener(new TrackStatsListener() {
            @Override
            public void onTitleChanged(String title) {
                LocationTracker.this.listener.onResult(title);
            }

            @Override
            public void onNoteChanged(String note) {
                LocationTracker.this.listener.onFailure(note);
            }

            @Override
            public void onRefresh() {
                LocationTracker.this.recordIfInRange();
            }

            @Override
            public void updateStats(double lat, double lon, double alt, double spd, double heading, double horizontalAcc, double verticalAcc, boolean altIsMsl, boolean spdIsMps, boolean fix3D, long t) {
                if (!LocationTracker.this.app.pendingStop) {
                    LocationTracker.this.onLocationUpdate(lat, lon, alt, spd, heading, horizontalAcc, verticalAcc, altIsMsl, spdIsMps, fix3D, t);
                }
            }
        });
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction("UPDATE_LOCATION");
        this.intentFilter.addAction("ERROR_LOCATION");
        this.intentFilter.addAction("RECORDING_LOCATION");
        // The overload with a flags argument exists only from API 33; older versions get the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this.receiver, this.intentFilter, 4);
        } else {
            context.registerReceiver(this.receiver, this.intentFilter);
        }
    }

    /**
     * Needs a prior setupReceiver on the same context; Android throws IllegalArgumentException for
     * a receiver that is not registered.
     */
    void teardownReceiver(Context context) {
        context.unregisterReceiver(this.receiver);
    }

    /**
     * Main update path. It normalises altitude and speed, runs the bearing countdown and stores
     * the fix. For a valid position it then looks up terrain elevation, notifies the listener and
     * map, records track points, checks the movement trigger, and finally hands the fix to the
     * first enabled storage mode or to pointNavigator.
     */
    void onLocationUpdate(double lat, double lon, double alt, double spd, double heading, double horizontalAcc, double verticalAcc, boolean altIsMsl, boolean spdIsMps, boolean fix3D, long t) {
        // A non-MSL altitude is discarded; the previous altitude is kept, or 0 when none is known
        // yet.
        if (!altIsMsl) {
            alt = this.altitude;
            if (alt <= -9999.0) {
                alt = 0.0;
            }
        }

        // Speed in another unit becomes -9999.0, which fails the spd >= 0 test below, so the
        // stored speed stays unchanged.
        if (!spdIsMps) {
            spd = -9999.0;
        }

        this.horizontalAccuracy = horizontalAcc;
        this.verticalAccuracy = verticalAcc;
        // the GPS course is only taken over after several fixes above 2 km/h
        if (fix3D && spdIsMps && horizontalAcc <= 50.0) {
            // 0.5556 m/s is 2 km/h. Starting from 5, the first five qualifying fixes count down
            // and the sixth and later ones set bearing. A fix that meets the fix and accuracy
            // conditions but moves slower restarts the count.
            if (spd >= 0.5555555555555556) {
                if (this.countdown == 0) {
                    this.bearing = heading;
                    this.heading.setGpsCourse(heading);
                } else {
                    --this.countdown;
                }
            } else {
                this.countdown = 5;
            }
        }

        // lastTime takes the wall-clock time at arrival.
        long now = new Date().getTime();
        // Speed is taken only after an earlier fix with accuracy within 50 has set accuracyLat and
        // accuracyLon. This check runs before they are updated below, so the first accurate fix
        // does not set speed by itself.
        if (this.accuracyLat != -9999.0 && this.accuracyLon != -9999.0 && lat != -9999.0 && lon != -9999.0 && spd >= 0.0) {
            this.speed = spd;
        }

        this.lat = lat;
        this.lon = lon;
        this.altitude = alt;
        this.lastTime = now;
        if (this.horizontalAccuracy >= 0.0 && this.horizontalAccuracy <= 50.0) {
            this.accuracyLat = lat;
            this.accuracyLon = lon;
        }

        if (this.hasValidPosition()) {
            this.heading.setPosition(this.lat, this.lon);
            // Terrain lookup happens only in the foreground; in the background demAltitude becomes
            // -9999.0.
            if (this.app.state != SuperDemApplication.AppState.BACKGROUND) {
                FileNames.isInJapan(this.lat, this.lon);
                // Tile at zoom 14; negative tile values skip the lookup.
                FileNames.LatLon tile = FileNames.latLonToTile(this.lat, this.lon, 14);
                if (tile.lat >= 0.0 && tile.lon >= 0.0) {
                    // The stored integer is divided by 100, so 123456 becomes 1234.56. When the
                    // tile is missing, it is fetched unless showLabels is set, so a later update
                    // can find it. Until then demAltitude keeps its previous value.
                    Integer elevation = this.mapControl.demMap.getElevation(tile.lat, tile.lon, 14);
                    if (elevation != null) {
                        this.demAltitude = elevation.intValue() / 100.0;
                    } else if (!this.settings.showLabels) {
                        this.mapControl.demMap.fetchTile((int) tile.lat, (int) tile.lon, 14, null, null, null, null);
                    }
                }
            } else {
                this.demAltitude = -9999.0;
            }

            double currentDemAltitude = this.demAltitude;
            if ((!(currentDemAltitude > -9999.0) || !(this.prevDemAltitude > -9999.0)) && this.altitude > -9999.0) {
                double previousAltitude = this.prevAltitude;
                int comparison = previousAltitude > -9999.0 ? 1 : previousAltitude == -9999.0 ? 0 : -1;
            }

            // Both the field and the local copy take the current altitude; prevDemAltitude takes
            // the DEM value captured above.
            double currentAltitude = this.prevAltitude = this.altitude;
            this.prevDemAltitude = currentDemAltitude;
            if (this.app.state != SuperDemApplication.AppState.BACKGROUND) {
                double displayAltitude = currentAltitude;
                // With useHud, the DEM altitude replaces the fix altitude in onPositionChanged; it
                // can be -9999.0 when none is known.
                if (this.settings.useHud) {
                    displayAltitude = currentDemAltitude;
                }

                this.listener.onPositionChanged(spd, displayAltitude);
                // Elapsed time is lastTime - startTime in milliseconds.
                this.listener.onViewportChanged(this.distance, this.lastTime - this.startTime, this.accumulatedAltitude, this.accumulatedMinusAltitude, this.horizontalAccuracy, this.verticalAccuracy);
                if (this.settings.autoRotate) {
                    this.mapControl.showTargetMarker(this.lat, this.lon, this.altitude, this.heading.currentHeading(), this.horizontalAccuracy);
                }

                this.mapControl.updateDistanceOverlay(this.lat, this.lon);
                this.mapControl.updateTargetLock(this.lat, this.lon, this.altitude);
                // The camera follows only with autoScale on and both tileManager and mapView
                // attached; it is skipped when the tile state or the screen mode equals 1.
                if (this.settings.autoScale && this.tileManager != null && this.mapView != null && this.tileManager.getState() != 1 && this.mapView.getScreenMode() != 1) {
                    this.mapControl.moveCamera(this.lat, this.lon, false, false);
                }
            }

            // Same gate as recordIfInRange, but the point is added with false and, in the
            // foreground, the track overlays are rebuilt and synced.
            if (this.settings.lockView && !this.settings.lockViewAlt) {
                if (this.horizontalAccuracy >= 0.0 && this.horizontalAccuracy <= 50.0) {
                    this.app.trackRecorder.addLocation(this.lat, this.lon, this.altitude, this.heading.currentHeading(), this.speed, (int) this.horizontalAccuracy, false);
                    if (this.app.state != SuperDemApplication.AppState.BACKGROUND) {
                        this.app.trackRecorder.buildCurrentTrackOverlays(this.mapControl.trackOverlays);
                        this.mapControl.syncOverlays();
                        // refresh the section view at most every 30 seconds
                        if (this.sectionController != null && (double) (new Date().getTime() - this.app.trackRecorder.lastUpdateTime) >= 30000.0) {
                            // Section data is rebuilt from a copy of the current track only in
                            // section mode 1 with menu type 0. lastUpdateTime is reset either way,
                            // so the next check waits another 30 seconds.
                            if (this.sectionController.getSectionMode() == 1 && this.sectionController.getMenuType() == 0) {
                                this.sectionController.trackPoints = this.app.trackRecorder.copyPoints(this.app.trackRecorder.currentTrack.points);
                                this.sectionController.pending = true;
                                this.sectionController.selectedIndex = -1;
                                this.sectionController.buildSectionData();
                            }

                            this.app.trackRecorder.lastUpdateTime = new Date().getTime();
                        }
                    }
                }
            }

            // Measures the distance from the point held in settings.zoomMin and settings.zoomMax,
            // used as latitude and longitude, to the current fix; onStart fires once that distance
            // passes a threshold.
            if (this.settings.lockView && this.settings.lockViewAlt && this.settings.zoomMin >= -90.0 && this.settings.zoomMax >= -180.0 && this.horizontalAccuracy <= 50.0) {
                double movedDistance = this.geodesy.distance(this.settings.zoomMin, this.settings.zoomMax, this.lat, this.lon);
                // the required movement grows with worse accuracy
                if (this.horizontalAccuracy <= 10.0) {
                    // 2.2222 m/s is 8 km/h. Example: with accuracy 20, a 50 m move does not fire,
                    // since that band needs 70; accuracy 40 needs 100. A negative accuracy falls
                    // into the first band.
                    if (movedDistance >= 30.0 || spd > 2.2222222222222223) {
                        this.listener.onStart();
                    }
                } else if (this.horizontalAccuracy <= 25.0) {
                    if (movedDistance >= 70.0) {
                        this.listener.onStart();
                    }
                } else if (movedDistance >= 100.0) {
                    this.listener.onStart();
                }
            }

            boolean inBackground = this.app.state == SuperDemApplication.AppState.BACKGROUND;
            boolean handled;
            // The first enabled mode wins. When handleLocation returns true the method ends
            // without notifying pointNavigator. Otherwise, in the foreground, that mode's storage
            // calls run first.
            if (this.settings.debugLog) {
                handled = this.app.storage.handleLocation(inBackground, this.lat, this.lon, this.altitude, this.speed, this.horizontalAccuracy);
                if (handled) {
                    return;
                }

                if (!inBackground) {
                    this.app.storage.stopTracking();
                }
            } else if (this.settings.verbose) {
                handled = this.app.storage.handleLocation(inBackground, this.lat, this.lon, this.altitude, this.speed, this.horizontalAccuracy);
                if (handled) {
                    return;
                }

                if (!inBackground) {
                    this.app.storage.pauseTracking();
                    this.app.storage.resetTracking();
                }
            } else if (this.settings.traceOn) {
                handled = this.app.storage.handleLocation(inBackground, this.lat, this.lon, this.altitude, this.speed, this.horizontalAccuracy);
                if (handled) {
                    return;
                }

                if (!inBackground) {
                    this.app.storage.pauseTracking();
                    this.app.storage.resetTracking();
                    this.app.storage.finishTracking();
                }
            } else if (this.settings.lockView && !this.settings.lockViewAlt && this.settings.showDebugOverlay) {
                handled = this.app.storage.handleLocation(inBackground, this.lat, this.lon, this.altitude, this.speed, this.horizontalAccuracy);
                if (handled) {
                    return;
                }
            }

            // Reached for every valid position that no storage mode handled, in the foreground and
            // in the background.
            this.app.pointNavigator.updateLocation(this.lat, this.lon);
        }
    }
}
