package com.cyratix.superdem;

/**
 * One day of the weather forecast, fields as in ForecastRecord; lowTemp and highTemp in Celsius.
 * override is the daytime part; when present the day view shows its icon, condition,
 * description and precipitation chance instead of the whole day's. overnight and restOfDay are
 * the other parts, null when not given.
 */
final class DailyForecast {
    long time;
    long endTime;
    String condition;
    String description;
    String icon;
    double rain;
    double precipChance;
    String precipType;
    double highTemp;
    double lowTemp;
    DayPartForecast override;
    DayPartForecast overnight;
    DayPartForecast restOfDay;

    public DailyForecast(long time, long endTime, String condition, String description, String icon, double rain,
                         double precipChance, String precipType, double highTemp, double lowTemp,
                         DayPartForecast override, DayPartForecast overnight, DayPartForecast restOfDay) {
        this.time = time;
        this.endTime = endTime;
        this.condition = condition;
        this.description = description;
        this.icon = icon;
        this.rain = rain;
        this.precipChance = precipChance;
        this.precipType = precipType;
        this.highTemp = highTemp;
        this.lowTemp = lowTemp;
        this.override = override;
        this.overnight = overnight;
        this.restOfDay = restOfDay;
    }
}
