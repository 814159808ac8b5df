// Stand-in for Google Maps' Marker (play-services-maps is not served here): a marker on the map, kept in memory.
package com.google.android.gms.maps.model;

public final class Marker extends MapObject {
    private LatLng position;
    private BitmapDescriptor icon;
    private float alpha;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private boolean flat;
    private String title;
    private String snippet;

    /**
     * Only copies the options into fields; unlike the library, nothing is drawn on a map.
     */
    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position");
        }
        position = options.position;
        icon = options.icon;
        alpha = options.alpha;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotation = options.rotation;
        zIndex = options.zIndex;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public void setTitle(String title) { this.title = title; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
}
