/*
 * Fetches daily and hourly weather forecasts over HTTP and parses the JSON into lists of
 * DailyForecast and ForecastRecord, which are cached on the shared singleton. A fetch call builds
 * the request URL from urlTemplate, starts an HttpGetTask, and attaches a listener. When the body
 * arrives, the listener parses it, replaces the singleton's cached list on success, and forwards
 * the list (or null) to the caller's callback. Each weather condition code is turned into a
 * Japanese label and an icon name through its index in four parallel arrays. urlTemplate must be
 * set, normally through setUrlTemplate, before fetching; with the empty default, buildUrl returns
 * an empty string.
 */
package com.cyratix.superdem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastRepository {

    /**
     * Cached results of the last successful parse. The listeners replace these lists wholesale,
     * and reset() swaps in new empty ones; neither list is ever modified in place here.
     */
    ArrayList<DailyForecast> dailyForecasts = new ArrayList<DailyForecast>();
    ArrayList<ForecastRecord> hourlyForecasts = new ArrayList<ForecastRecord>();

    /**
     * Set back to empty by reset(); nothing else in this class reads or writes it.
     */
    String locationKey = "";
    /**
     * Lookup keys for condition codes; a code's position i selects its entry in conditionNamesJa,
     * dayIconNames and nightIconNames. A new condition must be inserted at the same index in all
     * four arrays. For example, "PartlyCloudy" is index 7, which maps to "晴れ時々くもり", day icon
     * "cloud_sun" and night icon "cloud_moon".
     */
    String[] conditionNames = new String[]{
            "Clear", "Cloudy", "Dust", "Fog", "Haze", "MostlyClear", "MostlyCloudy",
            "PartlyCloudy", "ScatteredThunderstorms", "Smoke", "Breezy", "Windy",
            "Drizzle", "HeavyRain", "Rain", "Showers", "Flurries", "HeavySnow",
            "MixedRainAndSleet", "MixedRainAndSnow", "MixedRainfall",
            "MixedSnowAndSleet", "ScatteredShowers", "ScatteredSnowShowers",
            "Sleet", "Snow", "SnowShowers", "Blizzard", "BlowingSnow",
            "FreezingDrizzle", "FreezingRain", "Frigid", "Hail", "Hot",
            "Hurricane", "IsolatedThunderstorms", "SevereThunderstorm",
            "Thunderstorm", "Tornado", "TropicalStorm", "Foggy", "Thunderstorms"
    };

    String[] conditionNamesJa = new String[]{
            "快晴", "くもり", "ほこり", "霧", "もや", "晴れ", "くもり時々晴れ",
            "晴れ時々くもり", "雷雨", "けむり", "やや強風", "強風", "霧雨", "強雨",
            "雨", "にわか雨", "突風", "強雪", "雨かみぞれ", "雨か雪", "降雨",
            "みぞれか雪", "にわか雨", "にわか雪", "みぞれ", "雪", "にわか雪",
            "吹雪", "吹雪", "氷霧雨", "氷雨", "極寒", "ヒョウ", "猛暑", "ハリケーン",
            "雷雨", "激しい雷雨", "雷", "竜巻", "熱帯低気圧", "霧", "雷雨"
    };

    /**
     * Icon names used for every daily forecast, for each day part, and for hourly records whose
     * daylight flag is true. The spellings are used as given, so they must match whatever the
     * icons are looked up by.
     */
    String[] dayIconNames = new String[]{
            "sun",
            "cloud",
            "sun_dust",
            "sun_haze",
            "sun_haze",
            "sun",
            "cloud",
            "cloud_sun",
            "cloud_bolt_rain",
            "smoke",
            "wind",
            "wind",
            "cloud_drizzle",
            "cloud_havyrain",
            "cloud_rain",
            "cloud_drizzle",
            "wind",
            "snowflake",
            "cloud_sleet",
            "cloud_sleet",
            "cloud_rain",
            "cloud_snow",
            "cloud_rain",
            "cloud_snow",
            "cloud_sleet",
            "snowflake",
            "cloud_snow",
            "wind_snow",
            "wind_snow",
            "cloud_hail",
            "cloud_hail",
            "snowflake",
            "cloud_hail",
            "sun",
            "huricane",
            "cloud_bolt_rain",
            "cloud_bolt_rain",
            "cloud_bolt",
            "tornade",
            "huricane",
            "sun_haze",
            "cloud_bolt_rain"
    };

    /**
     * Used only for hourly records with daylight false. It differs from dayIconNames at clear,
     * hazy and hot entries: for example, index 0 gives "moon_stars" here and "sun" there.
     */
    String[] nightIconNames = new String[]{
            "moon_stars",
            "cloud",
            "cloud_fog",
            "cloud_fog",
            "cloud_fog",
            "moon_stars",
            "cloud",
            "cloud_moon",
            "cloud_bolt_rain",
            "smoke",
            "wind",
            "wind",
            "cloud_drizzle",
            "cloud_havyrain",
            "cloud_rain",
            "cloud_drizzle",
            "wind",
            "snowflake",
            "cloud_sleet",
            "cloud_sleet",
            "cloud_rain",
            "cloud_snow",
            "cloud_rain",
            "cloud_snow",
            "cloud_sleet",
            "snowflake",
            "cloud_snow",
            "wind_snow",
            "wind_snow",
            "cloud_hail",
            "cloud_hail",
            "snowflake",
            "cloud_hail",
            "moon",
            "huricane",
            "cloud_bolt_rain",
            "cloud_bolt_rain",
            "cloud_bolt",
            "tornade",
            "huricane",
            "cloud_fog",
            "cloud_bolt_rain"
    };

    /**
     * May contain the placeholders %%lat, %%lon and %%type, which buildUrl substitutes.
     */
    String urlTemplate = "";

    private static ForecastRepository _instance;
    /**
     * Creates the instance lazily on the first call. The fetch listeners always store results into
     * this instance, not into whichever object started the fetch.
     */
    public static ForecastRepository getInstance() {
        if (_instance == null) {
            _instance = new ForecastRepository();
        }
        return _instance;
    }

    /**
     * Wraps the caller's callback. If parsing returns null, the cache is left alone and null is
     * forwarded. Otherwise the list replaces the cache and is forwarded. Invalid JSON or a missing
     * "forecastDaily" object makes parseDailyForecasts return an empty list rather than null, so
     * in that case the cache is overwritten with an empty list. parentListener may be null.
     */
    private HttpGetTask.ResultCallback createDailyListener(final ResultCallback<ArrayList<DailyForecast>> parentListener) {
        return (new HttpGetTask.ResultCallback() {
            @Override
            public void onResult(String json) {
                ArrayList<DailyForecast> dailyForecasts = parseDailyForecasts(json);
                if (dailyForecasts == null) {
                    if (parentListener != null) {
                        parentListener.onResult(null);
                    }
                }
                else {
                    // Goes through getInstance() rather than this, so the cache that gets updated
                    // is always the singleton's.
                    ForecastRepository repo = ForecastRepository.getInstance();
                    repo.dailyForecasts = dailyForecasts;
                    if (parentListener != null) {
                        parentListener.onResult(dailyForecasts);
                    }
                }
            }
        });
    }

    /**
     * Hourly counterpart of createDailyListener, with the same null and empty-list behavior;
     * results go into the singleton's hourlyForecasts.
     */
    private HttpGetTask.ResultCallback createHourlyListener(final ResultCallback<ArrayList<ForecastRecord>> parentListener) {
        return (new HttpGetTask.ResultCallback() {
            @Override
            public void onResult(String json) {
                ArrayList<ForecastRecord> hourlyForecasts = parseHourlyForecasts(json);
                if (hourlyForecasts == null) {
                    if (parentListener != null) {
                        parentListener.onResult(null);
                    }
                }
                else {
                    ForecastRepository repo = ForecastRepository.getInstance();
                    repo.hourlyForecasts = hourlyForecasts;
                    if (parentListener != null) {
                        parentListener.onResult(hourlyForecasts);
                    }
                }
            }
        });
    }

    /**
     * Replaces every occurrence of each placeholder. Coordinates are formatted with Locale.US, so
     * the decimal separator is always '.', with seven decimals: lat 35.6812 becomes "35.6812000".
     * So "?lat=%%lat&type=%%type" with type "daily" yields "?lat=35.6812000&type=daily".
     * Placeholders absent from the template are simply skipped.
     */
    String buildUrl(double lat, double lon, String type) {
        String url = urlTemplate;
        if (url.contains("%%lat")) {
            url = url.replace("%%lat", String.format(Locale.US, "%.7f", lat));
        }
        if (url.contains("%%lon")) {
            url = url.replace("%%lon", String.format(Locale.US, "%.7f", lon));
        }
        if (url.contains("%%type")) {
            url = url.replace("%%type", type);
        }
        return url;
    }

    /**
     * Linear, exact, case-sensitive search. It returns -1 for unknown codes and for null, because
     * equals(null) is false. Callers must check for -1 before indexing the parallel arrays.
     */
    int indexOfCondition(String conditionCode) {
        int index = -1;
        for (int i = 0; i < conditionNames.length; i++) {
            String name = conditionNames[i];
            if (name.equals(conditionCode)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns null only when "forecastDaily" has no "days" array. Any other JSONException, such as
     * invalid JSON or a day missing a required field like "temperatureMax", ends the loop, so the
     * days parsed before the failing one are returned. Timestamps that parse to null become tick
     * 0.
     */
    ArrayList<DailyForecast> parseDailyForecasts(String json) {
        // Order fixes the slot each part takes: 0 is daytime, 1 is overnight, 2 is rest of day.
        // DailyForecast receives the slots in this order.
        final String dayPartKeys[] = {
                "daytimeForecast",
                "overnightForecast",
                "restOfDayForecast"
        };
        ArrayList<DailyForecast> forecasts = new ArrayList<DailyForecast>();
        JSONObject fcResult = null;
        try {
            JSONObject resultObject = new JSONObject(json);
            fcResult = resultObject.getJSONObject("forecastDaily");
            JSONArray days = null;
            try {
                days = fcResult.getJSONArray("days");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            for (int i = 0; i < days.length(); i++) {
                final JSONObject dayObject = days.getJSONObject(i);
                Date startDate = parseDate(dayObject.getString("forecastStart"));
                long startTick = startDate != null ? startDate.getTime() : 0;
                Date endDate = parseDate(dayObject.getString("forecastEnd"));
                long endTick = endDate != null ? endDate.getTime() : 0;
                String conditionCode = dayObject.getString("conditionCode");
                int iconIndex = indexOfCondition(conditionCode);
                // Fallback for codes not found in conditionNames: the label "不明" and an empty icon
                // name.
                String conditionJa = "不明";
                String dayIcon = "";
                if (iconIndex != -1) {
                    conditionJa = conditionNamesJa[iconIndex];
                    dayIcon = dayIconNames[iconIndex];
                }
                double precipitationAmount = dayObject.getDouble("precipitationAmount");
                double precipitationChance = dayObject.getDouble("precipitationChance");
                String precipitationType = dayObject.getString("precipitationType");
                double temperatureMax = dayObject.getDouble("temperatureMax");
                double temperatureMin = dayObject.getDouble("temperatureMin");
                // Three slots; parts that are absent stay null
                DayPartForecast[] forecastDayParts = new DayPartForecast[3];
                // Each part has its own try, so a missing part, or a part missing any one of its
                // fields, leaves only that slot null. The day and the other parts are still built.
                for (int z = 0; z < dayPartKeys.length; z++) {
                    try {
                        JSONObject fc = dayObject.getJSONObject(dayPartKeys[z]);
                        Date objStartDate = parseDate(fc.getString("forecastStart"));
                        long objStartTick = objStartDate != null ? objStartDate.getTime() : 0;
                        Date objEndDate = parseDate(fc.getString("forecastEnd"));
                        long objEndTick = objEndDate != null ? objEndDate.getTime() : 0;
                        double cloudCover = fc.getDouble("cloudCover");
                        String objConditionCode = fc.getString("conditionCode");
                        int objIconIndex = indexOfCondition(objConditionCode);
                        String objConditionJa = "不明";
                        String objDayIcon = "";
                        if (objIconIndex != -1) {
                            objConditionJa = conditionNamesJa[objIconIndex];
                            objDayIcon = dayIconNames[objIconIndex];
                        }
                        double humidity = fc.getDouble("humidity");
                        double objPrecipitationAmount = fc.getDouble("precipitationAmount");
                        double objPrecipitationChance = fc.getDouble("precipitationChance");
                        String objPrecipitationType = fc.getString("precipitationType");
                        double snowfallAmount = fc.getDouble("snowfallAmount");
                        int windDirection = fc.getInt("windDirection");
                        double windSpeed = fc.getDouble("windSpeed");
                        DayPartForecast partForecast = new DayPartForecast(objStartTick, objEndTick, cloudCover, objConditionCode,
                                objConditionJa, objDayIcon, humidity, objPrecipitationAmount, objPrecipitationChance, objPrecipitationType,
                                snowfallAmount, windDirection, windSpeed);
                        // Always stores into slot z, so slot positions follow dayPartKeys.
                        switch (z) {
                            case 0:
                                forecastDayParts[0] = partForecast;
                                break;
                            case 1:
                                forecastDayParts[1] = partForecast;
                                break;
                            case 2:
                                forecastDayParts[2] = partForecast;
                                break;
                        }
                    }
                    catch (JSONException e) {
                    }
                }
                DailyForecast df = new DailyForecast(startTick, endTick, conditionCode, conditionJa, dayIcon,
                        precipitationAmount, precipitationChance, precipitationType, temperatureMax, temperatureMin,
                        forecastDayParts[0], forecastDayParts[1], forecastDayParts[2]);
                forecasts.add(df);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return forecasts;
    }

    /**
     * Same shape as parseDailyForecasts: null only when "forecastHourly" lacks "hours"; otherwise
     * all records before the first failing hour are returned. Records carry only a start time, and
     * the icon depends on the daylight flag.
     */
    ArrayList<ForecastRecord> parseHourlyForecasts(String json) {
        ArrayList<ForecastRecord> forecasts = new ArrayList<ForecastRecord>();
        JSONObject fcResult = null;
        try {
            JSONObject resultObject = new JSONObject(json);
            fcResult = resultObject.getJSONObject("forecastHourly");
            JSONArray hours = null;
            try {
                hours = fcResult.getJSONArray("hours");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            for (int i = 0; i < hours.length(); i++) {
                final JSONObject hourObject = hours.getJSONObject(i);
                Date startDate = parseDate(hourObject.getString("forecastStart"));

                long startTick = 0;
                if (startDate != null) {
                    startTick = startDate.getTime();
                }
                double cloudCover = hourObject.getDouble("cloudCover");
                String conditionCode = hourObject.getString("conditionCode");
                boolean daylight = hourObject.getBoolean("daylight");
                int iconIndex = indexOfCondition(conditionCode);
                // Unlike the daily parser, an unknown code keeps the raw code as its label instead
                // of "不明".
                String conditionJa = conditionCode;
                String hourIcon = "";
                if (iconIndex != -1) {
                    conditionJa = conditionNamesJa[iconIndex];
                    // The daylight flag picks the icon table. "Clear" gives "sun" when daylight is
                    // true and "moon_stars" when it is false.
                    hourIcon = daylight ? dayIconNames[iconIndex] : nightIconNames[iconIndex];
                }
                double humidity = hourObject.getDouble("humidity");
                double precipitationAmount = hourObject.getDouble("precipitationAmount");
                double precipitationChance = hourObject.getDouble("precipitationChance");
                String precipitationType = hourObject.getString("precipitationType");
                double temperature = hourObject.getDouble("temperature");
                double snowfallIntensity = hourObject.getDouble("snowfallIntensity");
                int windDirection = hourObject.getInt("windDirection");
                double windSpeed = hourObject.getDouble("windSpeed");
                ForecastRecord fc = new ForecastRecord(startTick, cloudCover, conditionCode, conditionJa,
                hourIcon, daylight, humidity, precipitationAmount, precipitationChance, precipitationType,
                temperature, snowfallIntensity, windDirection, windSpeed);
                forecasts.add(fc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return forecasts;
    }

    /**
     * Assigns fresh lists instead of clearing the old ones, so lists already passed to callbacks
     * keep their contents. urlTemplate is left unchanged.
     */
    void reset() {
        locationKey = "";
        dailyForecasts = new ArrayList<DailyForecast>();
        hourlyForecasts = new ArrayList<ForecastRecord>();
    }

    /**
     * Calls SettingsStore's save() on every assignment, after the new value is set.
     */
    void setUrlTemplate(String urlTemplate) {
        this.urlTemplate = urlTemplate;
        SettingsStore.getInstance().save();
    }

    /**
     * Tried in order; the first pattern that parses wins. SimpleDateFormat.parse(String) accepts a
     * match that leaves text unread, so an earlier, shorter pattern can succeed on input that a
     * later pattern would describe more fully.
     */
    private final String dateFormats[] = {
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "EEE, dd MMM yyyy HH:mm:ss Z"
    };
    Date parseDate(String dateString) {
        for (String dateFormat : dateFormats) {
            try {
                // A new formatter is built for each attempt, so no SimpleDateFormat instance is
                // shared between calls or threads.
                SimpleDateFormat dtFormat = new SimpleDateFormat(dateFormat, Locale.US);
                // Patterns that end with a literal 'Z' have no zone field, so this setting makes
                // them read as UTC rather than the device's zone.
                dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return dtFormat.parse(dateString);
            } catch (ParseException e) {
            }
        }
        // Reached only when every pattern fails; the parsers turn this null into tick 0.
        return null;
    }

    /**
     * Returns at once. The parsed list, or null, reaches callback later through
     * createDailyListener, and "daily" fills %%type.
     */
    void fetchDailyForecasts(double lat, double lon, ResultCallback<ArrayList<DailyForecast>> callback) {
        String url = buildUrl(lat, lon, "daily");
        HttpGetTask task = new HttpGetTask();
        task.setCallback(createDailyListener(callback));
        task.execute(url);
    }

    /**
     * Hourly counterpart of fetchDailyForecasts, using "hourly" for %%type and
     * createHourlyListener.
     */
    void fetchHourlyForecasts(double lat, double lon, ResultCallback<ArrayList<ForecastRecord>> callback) {
        String url = buildUrl(lat, lon, "hourly");
        HttpGetTask task = new HttpGetTask();
        task.setCallback(createHourlyListener(callback));
        task.execute(url);
    }
}
