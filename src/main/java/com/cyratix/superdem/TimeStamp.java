package com.cyratix.superdem;

import java.util.Date;

/**
 * Holds a millisecond time and a Date together; nothing here keeps them in step.
 */
final class TimeStamp {
	long timeMillis;
	Date date;

	public TimeStamp(long t, Date d) {
		timeMillis = t;
		date = d;
	}

}
