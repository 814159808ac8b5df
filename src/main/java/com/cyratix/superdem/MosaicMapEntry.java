package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * One georeferenced image of a MosaicSource: id, title, image URL and description, its ground
 * control points, and the largest (maxCorner) and smallest (minCorner) corner they span.
 */
final class MosaicMapEntry {
    String id;
    String title;
    String url;
    String description;
    ArrayList<GcpPoint> gcps = new ArrayList<GcpPoint>();
    GcpPoint maxCorner;
    GcpPoint minCorner;

    public MosaicMapEntry(String id, String title, String url, String description, GcpPoint maxCorner, GcpPoint minCorner) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.description = description;
        this.maxCorner = maxCorner;
        this.minCorner = minCorner;
    }
}
