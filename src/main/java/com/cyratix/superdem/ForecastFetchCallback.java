/*
 * Second step of a weather refresh. Once the hourly request calls back, it shows and refreshes the
 * weather view. It then requests daily forecasts for the same position and passes the next
 * callback along.
 */
package com.cyratix.superdem;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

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
		task.activity.weatherView.setContentVisible(true);
		task.activity.weatherView.refresh();
		ForecastRepository repository = ForecastRepository.getInstance();
		repository.fetchDailyForecasts(pos.latitude, pos.longitude, callback);
	}
}
