/*
 * Its get() returns true with no side effects, and the stored owner is never read.
 */
package com.cyratix.superdem;

class NoOpAction implements ValueProvider<Boolean> {
	final ConversionMenuAction owner;
	NoOpAction(ConversionMenuAction owner) {
		this.owner = owner;
	}
	@Override
	public Boolean get() {
		return true;
	}
}
