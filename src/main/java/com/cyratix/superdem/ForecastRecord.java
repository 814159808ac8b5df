package com.cyratix.superdem;

/**
 * One hour of the weather forecast. condition is the service's condition code (e.g.
 * "HeavySnow"), description its Japanese name, icon the name of the icon drawable. Amounts are
 * millimetres, chances and humidity fractions 0 to 1, temperature Celsius, wind km/h and degrees.
 */
final class ForecastRecord {
    long time;
    double cloudCover;
    String condition;
    String description;
    String icon;
    boolean daylight;
    double humidity;
    double rain;
    double precipChance;
    String precipType;
    double temperature;
    double snow;
    int windDirection;
    double windSpeed;

    public ForecastRecord(long time, double cloudCover, String condition, String description, String icon,
                          boolean daylight, double humidity, double rain, double precipChance, String precipType,
                          double temperature, double snow, int windDirection, double windSpeed) {
        this.time = time;
        this.cloudCover = cloudCover;
        this.condition = condition;
        this.description = description;
        this.icon = icon;
        this.daylight = daylight;
        this.humidity = humidity;
        this.rain = rain;
        this.precipChance = precipChance;
        this.precipType = precipType;
        this.temperature = temperature;
        this.snow = snow;
        this.windDirection = windDirection;
        this.windSpeed = windSpeed;
    }
}
