/*
 * Builds and shows a choice dialog titled "変換" with three entries for the route at index. Each
 * entry is a ValueProvider that receives this object and later reads activity, context and index
 * from it.
 */
package com.cyratix.superdem;

import android.content.Context;

class ConversionMenuAction implements ValueProvider<Boolean>{
	final MapsActivity activity;
	final Context      context;
	final int          index;

	ConversionMenuAction(MapsActivity activity, Context context, int index) {
		this.activity = activity;
		this.context  = context;
		this.index    = index;
	}

	@Override
	public Boolean get() {
		final ChoiceDialog cd = new ChoiceDialog(context, "変換");
		final RouteElevationOverwrite elevationOverwrite = new RouteElevationOverwrite(this);
		final RouteToTrackAction      convertRouteToTrackAction = new RouteToTrackAction(this);
		final RouteToPointAction      convertRouteToPointAction = new RouteToPointAction(this);
		new NoOpAction(this);

		cd.addItem("標高データで書き換える", elevationOverwrite);
		cd.addItem("トラックへ変換する",     convertRouteToTrackAction);
		cd.addItem("ポイントへ変換する",     convertRouteToPointAction);

		cd.show();
		// show() is called before returning true, so no entry's get() runs inside this method.
		return true;
	}
}
