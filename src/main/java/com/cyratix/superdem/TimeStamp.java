package com.cyratix.superdem;

import java.util.Date;

/**
 * Holds a cache key and a Date together, both as given.
 */
final class TimeStamp {
	long key;
	Date date;

	public TimeStamp(long t, Date d) {
		key = t;
		date = d;
	}

}
