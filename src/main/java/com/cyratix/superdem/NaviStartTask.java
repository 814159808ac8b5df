package com.cyratix.superdem;

import android.content.Context;

/**
 * Entry point for starting navigation. It closes the menu, list and detail panels, then hands the
 * stop check to the licence check.
 */
class NaviStartTask implements ValueProvider<Boolean>{
	final int index;
	final Context context;
	final MapsActivity activity;

	NaviStartTask(MapsActivity activity, Context context, int index){
		this.activity = activity;
		this.context = context;
		this.index = index;
	}

	@Override
	public Boolean get(){
		activity.setMenuOpen(false);
		activity.setListOpen(false);
		activity.setDetailOpen(false);
		StopNaviCheckTask checkTask = new StopNaviCheckTask(this);
		activity.app.userActivity.checkAccess(context, false, checkTask);
		return true;
	}
}
