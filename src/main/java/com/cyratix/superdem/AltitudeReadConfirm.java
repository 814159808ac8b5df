/*
 * Handles clicks on the dialog's altitude-read button by opening a confirmation alert. The
 * positive button hands off to AltitudeReader, which reaches the dialog and the application
 * through this object's two fields. The negative button goes to CancelListener.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.view.View;

class AltitudeReadConfirm implements View.OnClickListener {
	final WaypointPropertyDialog owner;
	final SuperDemApplication app;

	AltitudeReadConfirm( WaypointPropertyDialog owner, SuperDemApplication app ) {
		this.owner      = owner;
		this.app = app;
	}

	@Override
	public void onClick(View v) {
		// A new builder and listeners are made on every click, so each confirmation starts fresh.
		AlertDialog.Builder builder = new AlertDialog.Builder( owner.getActivity(),
				R.style.StandardAlertDialog );
		builder.setTitle("\u6a19\u9ad8\u5024\u306e\u53d6\u5f97")
				.setMessage("\u5730\u56f3\u304b\u3089\u6a19\u9ad8\u5024\u3092\u8aad\u307f\u51fa\u3057\u307e\u3059\u304b?")
				.setPositiveButton( "\u306f\u3044",
						new AltitudeReader( this ) )
				.setNegativeButton( "\u3044\u3044\u3048",
						new CancelListener( this ) ).show();
	}
}
