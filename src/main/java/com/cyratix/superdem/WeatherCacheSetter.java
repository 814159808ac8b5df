package com.cyratix.superdem;

/**
 * Receives the place name for the forecast position and stores it in the weather cache.
 */
class WeatherCacheSetter implements ResultCallback<String>{
	final WeatherLoadCallback callback;

	WeatherCacheSetter(WeatherLoadCallback callback){
		this.callback = callback;
	}
	@Override
	public void onResult(String placeName){
		MapsActivity activity = callback.task.activity;
		activity.models.weatherCache.locationKey = placeName;
		// Redraw after storing so the weather panel shows the new name.
		activity.weatherView.refresh();
	}
}
