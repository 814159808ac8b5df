package com.cyratix.superdem;

/**
 * One tile source of MapSourceStore: its key, menu title, URL template (with %%zoom, %%x and
 * %%y), source name, zoom range, whether it is restricted, whether it is an aerial photo, and a
 * note about the source.
 */
final class MapSourceEntry {
    String key;
    String title;
    String urlTemplate;
    String sourceName;
    int maxZoom;
    int minZoom;
    boolean restricted;
    boolean photo;
    String sourceInfo;

    public MapSourceEntry(String key, String title, String urlTemplate, String sourceName, int maxZoom, int minZoom,
                          boolean restricted, boolean photo, String sourceInfo) {
        this.key = key;
        this.title = title;
        this.urlTemplate = urlTemplate;
        this.sourceName = sourceName;
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
        this.restricted = restricted;
        this.photo = photo;
        this.sourceInfo = sourceInfo;
    }
}
