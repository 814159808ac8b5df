/*
 * Plain mutable record whose package-visible fields are set directly by callers; it holds a label,
 * key, timestamp, count, three flags and a list of LayerInfo items.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

final class TextRun
{
    boolean enabled;
    boolean pending;
    String label;
    String key;
    long timestamp;
    int count;
    boolean locked;
    ArrayList<LayerInfo> items;

    public TextRun(final boolean enabled, final String label, final String key, final long timestamp, final int count, final boolean locked) {
        this.enabled = enabled;
        // pending always starts false and items always starts empty, whatever the arguments.
        this.pending = false;
        this.label = label;
        this.key = key;
        this.timestamp = timestamp;
        this.count = count;
        this.locked = locked;
        this.items = new ArrayList<LayerInfo>();
    }
}
