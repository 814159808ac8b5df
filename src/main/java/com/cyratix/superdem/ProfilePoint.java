package com.cyratix.superdem;

/**
 * Analysis row of one track point in ProfileGraphModel: distance from the start and from the
 * previous point, the altitude, speed and time change since the previous point, the time of day
 * and of year, and the slope.
 */
final class ProfilePoint {
    double cumulativeDistance;
    double segmentDistance;
    double altitudeDelta;
    double speedDelta;
    double timeDelta;
    int timeOfDay;
    int timeOfYear;
    double slope;

    public ProfilePoint(double cumulativeDistance, double segmentDistance, double altitudeDelta, double speedDelta,
                        double timeDelta, int timeOfDay, int timeOfYear, double slope) {
        this.cumulativeDistance = cumulativeDistance;
        this.segmentDistance = segmentDistance;
        this.altitudeDelta = altitudeDelta;
        this.speedDelta = speedDelta;
        this.timeDelta = timeDelta;
        this.timeOfDay = timeOfDay;
        this.timeOfYear = timeOfYear;
        this.slope = slope;
    }
}
