package com.cyratix.superdem;

/**
 * A named tile URL template of MapInfoStore: its key, its name and the template itself.
 */
final class TileUrlTemplate {
    String key;
    String name;
    String urlTemplate;

    public TileUrlTemplate(String key, String name, String urlTemplate) {
        this.key = key;
        this.name = name;
        this.urlTemplate = urlTemplate;
    }
}
