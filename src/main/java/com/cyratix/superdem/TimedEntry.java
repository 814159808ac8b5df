/*
 * Holds a millisecond count together with a Date, both set by the constructor.
 */
package com.cyratix.superdem;

import java.util.Date;

final class TimedEntry{
    
    long millis;
    Date date;
    
    public TimedEntry(long millis_, Date date_){
        millis = millis_;
        date = date_;
    }
}
