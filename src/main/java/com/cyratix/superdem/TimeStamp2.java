package com.cyratix.superdem;

import java.util.Date;

/**
 * Pairs a long timestamp with a Date; both are stored as given.
 */
final class TimeStamp2 {

    long timestamp;

    Date date;

    public TimeStamp2(long timestamp, Date date)
    {
        this.timestamp = timestamp;
        this.date = date;
    }
}
