package com.cyratix.superdem;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Runs after the hourly fetch. It turns on the weather layer and chains the daily fetch for the
 * same position.
 */
class ForecastFetchCallback implements ResultCallback<ArrayList<ForecastRecord>>{
	final WeatherRefreshTask task;
	final LatLng pos;
	final ResultCallback callback;

	ForecastFetchCallback(WeatherRefreshTask task, LatLng pos, ResultCallback callback){
		this.callback = callback;
		this.task = task;
		this.pos = pos;
	}
	@Override
	public void onResult(ArrayList<ForecastRecord> records){
		WeatherRefreshTask refreshTask = task;
		refreshTask.activity.weatherView.setContentVisible(true);
		refreshTask.activity.weatherView.refresh();
		ForecastRepository repository = ForecastRepository.getInstance();
		LatLng position = pos;
		// The callback here is the WeatherLoadCallback, which checks the cache once daily data
		// arrives.
		repository.fetchDailyForecasts(position.latitude, position.longitude, callback);
	}
}
