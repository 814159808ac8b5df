/*
 * Holds a long id paired with a double distance, both set once.
 */
package com.cyratix.superdem;

final class DistanceResult
{
    long id;
    double distance;

    public DistanceResult(
            long _id, double _distance){
        id = _id ;
        distance = _distance ;
    }
}
