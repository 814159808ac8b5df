package com.cyratix.superdem;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Date;

/**
 * A photo shown on the map by PhotoMarkers: its marker, position, content URI, the time it was
 * taken, its index in the photo list and its direction (negative when unknown).
 */
final class PhotoMarker {
    Marker marker;
    LatLng position;
    Uri uri;
    Date date;
    int index;
    double heading;

    public PhotoMarker(Marker marker, LatLng position, Uri uri, Date date, int index, double heading) {
        this.marker = marker;
        this.position = position;
        this.uri = uri;
        this.date = date;
        this.index = index;
        this.heading = heading;
    }
}
