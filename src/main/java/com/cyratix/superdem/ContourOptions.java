package com.cyratix.superdem;

/**
 * Contour-line overlay options: shown or not, automatic interval by zoom, the interval in cm and
 * how many auxiliary lines divide it, the main and auxiliary line colours (ARGB) and whether each
 * is drawn thick.
 */
public class ContourOptions {
    boolean enabled;
    boolean auto;
    int step;
    int substep;
    boolean mainThick;
    boolean subThick;
    int mainColor;
    int subColor;

    public ContourOptions(boolean enabled, boolean auto, int step, int substep, boolean mainThick, boolean subThick,
                          int mainColor, int subColor) {
        this.enabled = enabled;
        this.auto = auto;
        this.step = step;
        this.substep = substep;
        this.mainThick = mainThick;
        this.subThick = subThick;
        this.mainColor = mainColor;
        this.subColor = subColor;
    }
}
