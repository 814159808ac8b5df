package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * "No" handler; the dialog closes and nothing changes.
 */
class DismissClickListener implements DialogInterface.OnClickListener{
	final RouteElevationOverwrite owner;
	DismissClickListener(RouteElevationOverwrite origin) {
		owner = origin;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 何もしない
	}
}
