package com.cyratix.superdem;

/**
 * Statistics of a track or a range of its points, filled by TrackStore.computeSegmentStats.
 * Altitudes are metres, distances metres, times milliseconds, speeds and climb rates metres per
 * second, pace minutes per kilometre. A blank record starts with minAltitude and minSpeed at
 * 99999 so the first real value replaces them.
 */
final class TrackStats {
    long elapsed;
    double maxAltitude;
    double minAltitude;
    double altitudeRange;
    /** Sum of the counted steps (at least 50 m or 10 km/h apart). */
    double distance;
    /** Sum of every step between neighbouring points. */
    double rawDistance;
    /** Like distance, but along the slope. */
    double slopeDistance;
    double ascent;
    double descent;
    double ascentRate;
    double descentRate;
    double maxSpeed;
    double minSpeed;
    double averageSpeed;
    double pace;

    public TrackStats(long elapsed, double maxAltitude, double minAltitude, double altitudeRange,
                      double distance, double rawDistance, double slopeDistance, double ascent,
                      double descent, double ascentRate, double descentRate, double maxSpeed,
                      double minSpeed, double averageSpeed, double pace) {
        this.elapsed = elapsed;
        this.maxAltitude = maxAltitude;
        this.minAltitude = minAltitude;
        this.altitudeRange = altitudeRange;
        this.distance = distance;
        this.rawDistance = rawDistance;
        this.slopeDistance = slopeDistance;
        this.ascent = ascent;
        this.descent = descent;
        this.ascentRate = ascentRate;
        this.descentRate = descentRate;
        this.maxSpeed = maxSpeed;
        this.minSpeed = minSpeed;
        this.averageSpeed = averageSpeed;
        this.pace = pace;
    }
}
