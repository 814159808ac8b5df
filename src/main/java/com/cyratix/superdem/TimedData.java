package com.cyratix.superdem;

import java.util.Date;

/**
 * Pairs a payload with a numeric timestamp and a Date. The array is stored as given, not copied.
 */
final class TimedData {
    long timestamp;
    byte[] data;
    Date date;

    public TimedData(long timestamp, byte[] data, Date date) {
        this.timestamp = timestamp;
        this.data = data;
        this.date = date;
    }
}
