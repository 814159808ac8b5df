/*
 * Last step of a weather refresh. If the weather cache holds both hourly and daily forecasts, it
 * refreshes the weather view and starts a reverse-geocode lookup for the place name. If either
 * list is empty, it shows a service-unavailable dialog instead.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

class WeatherLoadCallback implements ResultCallback<ArrayList<DailyForecast>>{
	final WeatherRefreshTask task;
	final LatLng pos;

	WeatherLoadCallback(WeatherRefreshTask task, LatLng pos){
		this.task = task;
		this.pos = pos;
	}
	@Override
	public void onResult(ArrayList<DailyForecast> forecasts){
		ForecastRepository cache = task.activity.models.weatherCache;
		// The decision rests on the cache contents, not on the forecasts argument.
		if(cache.hourlyForecasts.size() > 0 && cache.dailyForecasts.size() > 0){
			task.activity.weatherView.refresh();
			// WeatherCacheSetter reaches the activity through this callback's task, so it must be
			// built from this callback.
			WeatherCacheSetter setter = new WeatherCacheSetter(this);
			ReverseGeocoder geocoder = task.activity.models.geocoder;
			Context context = task.context;
			// The place name arrives later through WeatherCacheSetter, which refreshes the panel
			// again.
			geocoder.lookupPlaceName(context, pos.latitude, pos.longitude, setter);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(task.context, R.style.StandardAlertDialog);
			builder.setTitle("天気情報の取得不可")
				.setMessage("天気情報のサービスが停止しているため情報が取得できません。")
				.setPositiveButton("OK", new DismissClickListener(this))
				.show();
		}
	}
}
