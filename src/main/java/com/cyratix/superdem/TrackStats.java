package com.cyratix.superdem;

/**
 * Statistics of a track or a range of its points, filled by TrackStore.computeSegmentStats.
 * Altitudes are metres, distances metres, duration milliseconds, speeds and climb speeds metres
 * per second, pace minutes per kilometre. A blank record starts with minAltitude and minSpeed at
 * 99999 so the first real value replaces them.
 */
final class TrackStats {
    long duration;
    double maxAltitude;
    double minAltitude;
    /** maxAltitude minus minAltitude. */
    double altitude;
    /** Sum of the counted steps (at least 50 m or 10 km/h apart). */
    double distance;
    /** Sum of every step between neighbouring points. */
    double accumulatedDistance;
    /** Like distance, but along the slope. */
    double surfaceDistance;
    double accumulatedAscent;
    double accumulatedDescent;
    double climbSpeedPlus;
    double climbSpeedMinus;
    double maxSpeed;
    double minSpeed;
    double averageSpeed;
    double averagePace;

    public TrackStats(long duration, double maxAltitude, double minAltitude, double altitude,
                      double distance, double accumulatedDistance, double surfaceDistance,
                      double accumulatedAscent, double accumulatedDescent, double climbSpeedPlus,
                      double climbSpeedMinus, double maxSpeed, double minSpeed, double averageSpeed,
                      double averagePace) {
        this.duration = duration;
        this.maxAltitude = maxAltitude;
        this.minAltitude = minAltitude;
        this.altitude = altitude;
        this.distance = distance;
        this.accumulatedDistance = accumulatedDistance;
        this.surfaceDistance = surfaceDistance;
        this.accumulatedAscent = accumulatedAscent;
        this.accumulatedDescent = accumulatedDescent;
        this.climbSpeedPlus = climbSpeedPlus;
        this.climbSpeedMinus = climbSpeedMinus;
        this.maxSpeed = maxSpeed;
        this.minSpeed = minSpeed;
        this.averageSpeed = averageSpeed;
        this.averagePace = averagePace;
    }
}
