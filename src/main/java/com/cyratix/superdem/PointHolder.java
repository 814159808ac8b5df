package com.cyratix.superdem;

import com.google.android.gms.maps.model.Marker;

//
// Container class for a point's position and its map object
//

final class PointHolder {
    double latitude;
    double longitude;
    double altitude;
    Marker marker;
    
    
    /**
     * Stores the position and map object exactly as given. All fields stay mutable after
     * construction.
     */
    public PointHolder(double lat, double lon, double alt, Marker m) {
        latitude = lat;
        longitude = lon;
        altitude = alt;
        marker = m;
        }
    }
