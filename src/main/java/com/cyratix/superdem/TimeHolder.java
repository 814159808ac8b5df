package com.cyratix.superdem;

//
// Container class to access time value as a reference
//

final class TimeHolder {
    long millis;
    
    
    /**
     * A mutable holder, so code given this object can change millis for every holder of the
     * reference.
     */
    public TimeHolder(long value) {
        millis = value;
        }
    }
