package com.cyratix.superdem;

/**
 * Display style of one map entry, as MapInfoStore keeps it per map id: the background gamma
 * and colour mode (2 = palette), the map gamma and colour code, and the palette name. baseAlpha
 * and monoLimit are only stored, copied and compared.
 */
final class MapStyle {
    int baseAlpha;
    int bgGamma;
    int mapGamma;
    int monoLimit;
    int mapColor;
    int bgColor;
    String paletteName;

    public MapStyle(int baseAlpha, int bgGamma, int mapGamma, int monoLimit, int mapColor, int bgColor, String paletteName) {
        this.baseAlpha = baseAlpha;
        this.bgGamma = bgGamma;
        this.mapGamma = mapGamma;
        this.monoLimit = monoLimit;
        this.mapColor = mapColor;
        this.bgColor = bgColor;
        this.paletteName = paletteName;
    }
}
