/*
 * Runs when the altitude confirmation is accepted and asks the application's map control for the
 * elevation at the waypoint's latitude and longitude. The value comes back later through
 * AltitudeCallback.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class AltitudeReader implements DialogInterface.OnClickListener {
	final AltitudeReadConfirm owner;

	AltitudeReader( AltitudeReadConfirm owner ) {
		this.owner      = owner;
	}

	@Override public void onClick(DialogInterface dlg, int which) {
		// Passed as the fourth argument of requestElevation; it returns true on every call.
		AlwaysTrueSupplier supplier = new AlwaysTrueSupplier( this );
		AltitudeCallback
		callback = new AltitudeCallback( this );
		boolean requested = owner.app.mapControl.requestElevation(
				owner.owner.prop.latitude,
				owner.owner.prop.longitude,
				callback,
				supplier
				);
		// Only a false return from requestElevation leads to the error alert, whose button is a
		// DismissListener.
		if (!requested) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					owner.owner.getActivity(),
					R.style.StandardAlertDialog
					);
			alertDialog.setTitle(
					"\u6a19\u9ad8\u5024\u306e\u53d6\u5f97")
				.setMessage(
					"\u6a19\u9ad8\u5024\u3092\u8aad\u307f\u51fa\u305b\u307e\u305b\u3093\u3067\u3057\u305f")
				.setPositiveButton(
					"OK",
					new DismissListener( this ) )
				.show();
		}
	}
}
