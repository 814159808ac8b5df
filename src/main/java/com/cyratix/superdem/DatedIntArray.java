/*
 * Pairs an int array with a Date, keeping both references exactly as passed in.
 */
package com.cyratix.superdem;

import java.util.Date;

class DatedIntArray {
    int[] values;
    Date timestamp;
    public DatedIntArray(int[] aValues, Date aTimestamp) {
        values =aValues;
        timestamp = aTimestamp;
    }
}
