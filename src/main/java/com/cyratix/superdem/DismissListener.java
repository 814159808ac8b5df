/*
 * Button handler for the alert AltitudeReader shows when an elevation request is refused. Its
 * click does nothing beyond the alert's own dismissal.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	final AltitudeReader owner;

	DismissListener( AltitudeReader owner ) {
		this.owner = owner;
	}

	@Override
	public void onClick( DialogInterface dialog,
	                     int id )
	{
		// Do nothing.
	}
}
