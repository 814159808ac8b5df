/*
 * Starts a weather refresh. With a connection, it picks a position, resets the weather cache and
 * requests hourly forecasts. ForecastFetchCallback then requests daily forecasts, and
 * WeatherLoadCallback makes the final check. Both callbacks are built before the request, so each
 * one holds the same position. Without a connection, it shows an explanatory dialog instead.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

class WeatherRefreshTask implements ValueProvider<Boolean>{
	final boolean useTrackerPosition;
	final MapsActivity activity;
	final Context context;

	WeatherRefreshTask(MapsActivity activity, Context context, boolean useTrackerPosition){
		this.activity = activity;
		this.context = context;
		this.useTrackerPosition = useTrackerPosition;
	}
	@Override
	public Boolean get(){
		// Check network availability
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, so it counts as offline.
		boolean isConnected = (networkInfo != null && networkInfo.isConnected());

		if(isConnected){
			// The position defaults to the centre of the map camera; when useTrackerPosition is
			// set, it is replaced with the location tracker's lat and lon.
			LatLng position = activity.map.getCameraPosition().target;
			if(useTrackerPosition){
				LocationTracker tracker = activity.locationTracker;
				position = new LatLng(tracker.lat, tracker.lon);
			}

			WeatherLoadCallback loadCallback = new WeatherLoadCallback(this, position);
			ResultCallback<ArrayList<ForecastRecord>> fetchCallback = new ForecastFetchCallback(this, position, loadCallback);
			// The cache is reset before the hourly request goes out, ahead of both callbacks that
			// later read it.
			activity.models.weatherCache.reset();
			ForecastRepository repository = ForecastRepository.getInstance();
			repository.fetchHourlyForecasts(position.latitude, position.longitude, fetchCallback);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
			builder.setTitle("天気情報の取得不可")
				.setMessage("ネットに接続していないため天気情報は取得できません。")
				.setPositiveButton("OK", new NoNetworkDismissListener(this))
				.show();
		}
		// Returns true on both paths; the forecast results arrive later through the callbacks.
		return true;
	}
}
