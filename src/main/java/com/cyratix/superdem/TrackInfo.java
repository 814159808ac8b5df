/*
 * Holds one track's name, type pair, timestamp, length and source; the constructor sets every
 * field.
 */
package com.cyratix.superdem;

class TrackInfo {
	String name = null;
	FileNames.DoublePair type;
	long timestamp = 0;
	float length = 0;
	String source = null;

	public TrackInfo(String name, FileNames.DoublePair type, long timestamp, float length, String source) {
		this.name = name;
		this.type = type;
		this.timestamp = timestamp;
		this.length = length;
		this.source = source;
	}
}
