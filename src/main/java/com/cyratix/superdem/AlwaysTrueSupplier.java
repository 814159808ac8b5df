/*
 * A ValueProvider whose get returns true on every call; AltitudeReader passes it to
 * requestElevation.
 */
package com.cyratix.superdem;

class AlwaysTrueSupplier implements ValueProvider<Boolean> {
	final AltitudeReader owner;

	AlwaysTrueSupplier( AltitudeReader owner ) {
		this.owner = owner;
	}

	@Override
	public Boolean get() { return true; }
}
