/*
 * Holds the title, snippet and map position of one marker, all set by the constructor.
 */
package com.cyratix.superdem;

import com.google.android.gms.maps.model.LatLng;

class MarkerInfo {
    String title, snippet;
    LatLng position;

    public MarkerInfo(final String title, final String snippet, final LatLng position) {
        this.title = title;
        this.snippet = snippet;
        this.position = position;
    }
}
