/*
 * Converts distances and altitudes between internal metric values and the display units chosen by
 * distanceSystem and altitudeSystem, and swaps unit labels to match. The shared instance comes
 * from getInstance; both system fields are read on every call, so changing them changes all later
 * conversions. convert… and toDisplay… methods divide by the unit factor, and from… methods
 * multiply by it. The Int and Rounded variants round half away from zero. An unknown system or
 * signal returns the input unchanged. The altitude methods ignore signal.
 */
package com.cyratix.superdem;

/*
 * 距離と高度の表示単位変換
 *
 * 距離の表示単位系 (distanceSystem)
 * 0 = m, km
 * 1 = ft, mi
 * 2 = ft, NM
 *
 * 高度の表示単位系 (altitudeSystem)
 * 0 = m
 * 1 = ft
 *
 * 距離系メソッドの signal: 0 = km 単位の値、1 = m 単位の値、それ以外は変換しない
 */
public class UnitFormatter {
    int distanceSystem = 0;
    int altitudeSystem = 0;

    private static UnitFormatter instance;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static UnitFormatter getInstance() {
        if (instance == null) {
            instance = new UnitFormatter();
        }
        return instance;
    }

    /**
     * Feet to metres when altitudeSystem is 1: 1000 ft becomes 304.8 m.
     */
    double fromDisplayAltitude(double val, int signal) {
        switch (altitudeSystem) {
            case 0:
                return val;
            case 1:
                return val * 0.3048;
            default:
                return val;
        }
    }

    /**
     * For example, 1000 ft → 304.8 → 305 m.
     */
    int fromDisplayAltitudeRounded(int val, int signal) {
        switch (altitudeSystem) {
            case 0:
                return val;
            case 1:
                return roundHalfAway(val * 0.3048);
            default:
                return val;
        }
    }

    double convertAltitude(double val, int signal) {
        switch (altitudeSystem) {
            case 0:
                return val;
            case 1:
                // Metres to feet: 100 m becomes about 328.08 ft.
                return val / 0.3048;
            default:
                return val;
        }
    }

    int convertAltitudeInt(int val, int signal) {
        switch (altitudeSystem) {
            case 0:
                return val;
            case 1:
                // For example, 100 m → 328.08 → 328 ft.
                return roundHalfAway(val / 0.3048);
            default:
                return val;
        }
    }

    String altitudeUnit(String defaultName) {
        switch (altitudeSystem) {
            case 0:
                return defaultName;
            case 1:
                return "ft";
            default:
                return defaultName;
        }
    }

    /**
     * Display value back to metric. In system 1 with signal 0, 2 mi → 3.218688 km; in system 2, 2
     * NM → 3.704 km. Signal 1 converts feet to metres in both systems.
     */
    double distanceFromDisplay(double val, int signal) {
        switch (distanceSystem) {
            case 0:
                return val;
            case 1:
                if (signal == 0) {
                    return val * 1.609344;
                } else if (signal == 1) {
                    return val * 0.3048;
                } else {
                    return val;
                }
            case 2:
                if (signal == 0) {
                    return val * 1.852;
                } else if (signal == 1) {
                    return val * 0.3048;
                } else {
                    return val;
                }
            default:
                return val;
        }
    }

    /**
     * Computed in float, so results can differ in the last digits from distanceFromDisplay.
     */
    float fromDisplayDistanceFloat(float val, int signal) {
        switch (distanceSystem) {
            case 0:
                return val;
            case 1:
                if (signal == 0) {
                    return val * 1.609344f;
                } else if (signal == 1) {
                    return val * 0.3048f;
                } else {
                    return val;
                }
            case 2:
                if (signal == 0) {
                    return val * 1.852f;
                } else if (signal == 1) {
                    return val * 0.3048f;
                } else {
                    return val;
                }
            default:
                return val;
        }
    }

    /**
     * For example, in system 1 with signal 0, 10 mi → 16.09344 → 16 km.
     */
    int fromDisplayDistanceRounded(int val, int signal) {
        switch (distanceSystem) {
            case 0:
                return val;
            case 1:
                if (signal == 0) {
                    return roundHalfAway(val * 1.609344);
                } else if (signal == 1) {
                    return roundHalfAway(val * 0.3048);
                } else {
                    return val;
                }
            case 2:
                if (signal == 0) {
                    return roundHalfAway(val * 1.852);
                } else if (signal == 1) {
                    return roundHalfAway(val * 0.3048);
                } else {
                    return val;
                }
            default:
                return val;
        }
    }

    /**
     * For example, in system 1, 5 km (signal 0) → about 3.107 mi, and 1000 m (signal 1) → about
     * 3280.84 ft.
     */
    double convertDistance(double val, int signal) {
        switch (distanceSystem) {
            case 0:
                return val;
            case 1:
                if (signal == 0) {
                    return val / 1.609344;
                } else if (signal == 1) {
                    return val / 0.3048;
                } else {
                    return val;
                }
            case 2:
                if (signal == 0) {
                    return val / 1.852;
                } else if (signal == 1) {
                    return val / 0.3048;
                } else {
                    return val;
                }
            default:
                return val;
        }
    }

    /**
     * Float version of convertDistance, so the last digits can differ from it.
     */
    float toDisplayDistanceFloat(float val, int signal) {
        switch (distanceSystem) {
            case 0:
                return val;
            case 1:
                if (signal == 0) {
                    return val / 1.609344f;
                } else if (signal == 1) {
                    return val / 0.3048f;
                } else {
                    return val;
                }
            case 2:
                if (signal == 0) {
                    return val / 1.852f;
                } else if (signal == 1) {
                    return val / 0.3048f;
                } else {
                    return val;
                }
            default:
                return val;
        }
    }

    /**
     * For example, 1000 m with signal 1 in system 1 → 3280.84 → 3281 ft.
     */
    int convertDistanceInt(int val, int signal) {
        switch (distanceSystem) {
            case 0:
                return val;
            case 1:
                if (signal == 0) {
                    return roundHalfAway(val / 1.609344);
                } else if (signal == 1) {
                    return roundHalfAway(val / 0.3048);
                } else {
                    return val;
                }
            case 2:
                if (signal == 0) {
                    return roundHalfAway(val / 1.852);
                } else if (signal == 1) {
                    return roundHalfAway(val / 0.3048);
                } else {
                    return val;
                }
            default:
                return val;
        }
    }

    /**
     * Only km, m, km/h and m/h are renamed, matching the km and m factors used by signal 0 and 1.
     * Any other label comes back unchanged. defaultName must not be null in systems 1 and 2,
     * because equals is called on it.
     */
    String distanceUnit(String defaultName) {
        switch (distanceSystem) {
            case 0:
                return defaultName;
            case 1:
                if (defaultName.equals("km")) {
                    return "mi";
                } else if (defaultName.equals("m")) {
                    return "ft";
                } else if (defaultName.equals("km/h")) {
                    return "mph";
                } else if (defaultName.equals("m/h")) {
                    return "ft/h";
                }
                return defaultName;
            case 2:
                if (defaultName.equals("km")) {
                    return "NM";
                } else if (defaultName.equals("m")) {
                    return "ft";
                } else if (defaultName.equals("km/h")) {
                    return "kt";
                } else if (defaultName.equals("m/h")) {
                    return "ft/h";
                }
                return defaultName;
            default:
                return defaultName;
        }
    }

    /***
     * 0 から遠い方向への四捨五入
     * @param val 数値
     * @return 四捨五入された数値
     */
    int roundHalfAway(double val) {
        // The cast truncates toward zero, so subtracting for negatives rounds away from zero, e.g.
        // -2.5 → -3. The extra 0.00001 also rounds values just under .5 upward, e.g. 2.499995 → 3.
        if (val >= 0.0) {
            return (int)(val + 0.50001);
        } else {
            return (int)(val - 0.50001);
        }
    }

    /***
     * 10 単位に四捨五入
     * @param val 数値
     * @return 四捨五入された数値
     */
    int roundAltitude(int val) {
        // Integer division truncates toward zero, e.g. 14 → 10, 15 → 20, -14 → -10 and -15 → -20.
        if (val >= 0) {
            return ((val + 5) / 10) * 10;
        } else {
            return ((val - 5) / 10) * 10;
        }
    }
}
