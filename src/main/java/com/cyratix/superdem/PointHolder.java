package com.cyratix.superdem;

import com.google.android.gms.maps.model.i;

//
// Container class for a point's position and its map object
//

final class PointHolder {
    double latitude;
    double longitude;
    double altitude;
    i marker;
    
    
    /**
     * Stores the position and map object exactly as given. All fields stay mutable after
     * construction.
     */
    public PointHolder(double lat, double lon, double alt, i m) {
        latitude = lat;
        longitude = lon;
        altitude = alt;
        marker = m;
        }
    }
