package com.cyratix.superdem;

import android.content.Context;

class NavigationStopAction implements ValueProvider<Boolean>{
	final MapsActivity activity;
	final Context      context;
	final int          index;

	NavigationStopAction(MapsActivity activity, Context context, int index) {
		this.activity = activity;
		this.context  = context;
		this.index    = index;
	}

	@Override
	public Boolean get() {
		NavigationStopCheck navigationCheck = new NavigationStopCheck(this);
		// The check is handed to the licence check (launcher.checkAccess) instead of being called here. This method starts
		// nothing itself.
		activity.model.launcher.checkAccess(context, false, navigationCheck);

		return true;
	}
}
