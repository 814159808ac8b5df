package com.cyratix.superdem;

import java.util.Date;

/**
 * Pairs a long key with a Date; both are stored as given.
 */
final class TimeStamp2 {

    long key;

    Date date;

    public TimeStamp2(long key, Date date)
    {
        this.key = key;
        this.date = date;
    }
}
