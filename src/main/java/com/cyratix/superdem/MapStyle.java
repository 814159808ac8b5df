package com.cyratix.superdem;

/**
 * Display style of one map entry, as MapInfoStore keeps it per map title. alpha and mono come
 * with their base values baseAlpha and monoLimit; brightness and contrast select the tint and
 * the colour mode (2 = palette); options holds the palette name or style text.
 */
final class MapStyle {
    int baseAlpha;
    int alpha;
    int mono;
    int monoLimit;
    int brightness;
    int contrast;
    String options;

    public MapStyle(int baseAlpha, int alpha, int mono, int monoLimit, int brightness, int contrast, String options) {
        this.baseAlpha = baseAlpha;
        this.alpha = alpha;
        this.mono = mono;
        this.monoLimit = monoLimit;
        this.brightness = brightness;
        this.contrast = contrast;
        this.options = options;
    }
}
