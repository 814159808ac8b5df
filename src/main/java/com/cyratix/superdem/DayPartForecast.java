/*
 * Plain data holder with no methods: the constructor copies each of its thirteen arguments
 * unchanged into the field of the same name, and every field stays package-visible and mutable.
 */
package com.cyratix.superdem;

/**
 * Forecast for a part of a day (e.g. the daytime) inside a DailyForecast. Fields as in
 * ForecastRecord.
 */
final class DayPartForecast {
    /**
     * A start and an end, so a day part covers a span where ForecastRecord has only a single time.
     */
    long time;
    long endTime;
    double cloudCover;
    String condition;
    String description;
    String icon;
    double humidity;
    double rain;
    double precipChance;
    String precipType;
    double snow;
    int windDirection;
    double windSpeed;

    /**
     * Arguments follow field order; with runs of adjacent doubles and Strings, a swapped pair
     * still compiles, so callers must keep this order.
     */
    public DayPartForecast(long time, long endTime, double cloudCover, String condition, String description,
                           String icon, double humidity, double rain, double precipChance, String precipType,
                           double snow, int windDirection, double windSpeed) {
        this.time = time;
        this.endTime = endTime;
        this.cloudCover = cloudCover;
        this.condition = condition;
        this.description = description;
        this.icon = icon;
        this.humidity = humidity;
        this.rain = rain;
        this.precipChance = precipChance;
        this.precipType = precipType;
        this.snow = snow;
        this.windDirection = windDirection;
        this.windSpeed = windSpeed;
    }
}
