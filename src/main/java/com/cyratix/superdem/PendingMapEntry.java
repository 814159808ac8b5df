package com.cyratix.superdem;

/**
 * A map entry added by name (addLayerInfo) and waiting to be built into the map list: its
 * id (title), label (url), the base and overlay source ids (the overlay used when enabled), the
 * values copied into the map entry, and the initial style (alpha, monochrome and brightness
 * settings) it gets when no style is stored for it yet.
 */
final class PendingMapEntry {
    String title;
    String url;
    boolean enabled;
    int maxZoom;
    int pixelWidth;
    int pixelHeight;
    double originX;
    double originY;
    FileNames.DoublePair minCorner;
    FileNames.DoublePair maxCorner;
    String description;
    String baseSourceId;
    int baseAlpha;
    int alpha;
    int mono;
    int monoLimit;
    int brightness;
    int contrast;
    String overlaySourceId;

    public PendingMapEntry(String title, String url, boolean enabled, int maxZoom, int pixelWidth, int pixelHeight,
                           double originX, double originY, FileNames.DoublePair minCorner,
                           FileNames.DoublePair maxCorner, String description, String baseSourceId, int baseAlpha,
                           int alpha, int mono, int monoLimit, int brightness, int contrast, String overlaySourceId) {
        this.title = title;
        this.url = url;
        this.enabled = enabled;
        this.maxZoom = maxZoom;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.originX = originX;
        this.originY = originY;
        this.minCorner = minCorner;
        this.maxCorner = maxCorner;
        this.description = description;
        this.baseSourceId = baseSourceId;
        this.baseAlpha = baseAlpha;
        this.alpha = alpha;
        this.mono = mono;
        this.monoLimit = monoLimit;
        this.brightness = brightness;
        this.contrast = contrast;
        this.overlaySourceId = overlaySourceId;
    }
}
