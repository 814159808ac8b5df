/*
 * Negative-button handler of the altitude confirmation alert. It only lets the alert close, so the
 * waypoint's altitude and the altitude field stay as they were.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
	final AltitudeReadConfirm owner;

	CancelListener( AltitudeReadConfirm owner ) {
		this.owner      = owner;
	}

	@Override
	public void onClick( final DialogInterface dialog,
	                     final int id )
	{
		// Do nothing.
	}
}
