package com.cyratix.superdem;

import java.util.Date;

/**
 * Pairs a payload with a numeric key and a Date. The array is stored as given, not copied.
 */
final class TimedData {
    long key;
    byte[] data;
    Date date;

    public TimedData(long key, byte[] data, Date date) {
        this.key = key;
        this.data = data;
        this.date = date;
    }
}
