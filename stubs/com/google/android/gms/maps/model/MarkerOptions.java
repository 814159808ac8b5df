// Stand-in for Google Maps' MarkerOptions (play-services-maps is not served here): how a marker is to look and where it stands.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float alpha = 1.0f;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    float rotation;
    float zIndex;
    String title;
    String snippet;

    /**
     * Null is accepted here, while the library throws NullPointerException; here only Marker's
     * constructor rejects it.
     */
    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions alpha(float alpha) { this.alpha = alpha; return this; }
    public MarkerOptions anchor(float u, float v) { this.anchorU = u; this.anchorV = v; return this; }
    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }
    public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
}
