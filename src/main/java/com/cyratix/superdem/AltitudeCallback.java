/*
 * Stores an elevation result in the waypoint dialog reached through three owner links, then shows
 * it in the altitude field with two decimals after numberFormatter's mode-1 conversion.
 */
package com.cyratix.superdem;

import java.util.Locale;

class AltitudeCallback implements ResultCallback<Double> {
	final AltitudeReader owner;

	AltitudeCallback( AltitudeReader owner ) {
		this.owner = owner;
	}

	@Override
	public void onResult( Double result ) {
		owner.owner.owner.prop.altitude = result.doubleValue();
		String altitudeValue = String.format(
			Locale.US,
			"%.2f",
			owner.owner.owner.numberFormatter.convertAltitude(
				owner.owner.owner.prop.altitude, 1 ) );
		owner.owner.owner.altitudeEdit.setText( altitudeValue );
	}
}
