/*
 * Android service that, on each start command, requests GPS updates and sends every fix as an
 * "UPDATE_LOCATION" broadcast, with the fields as extras and a formatted text under "message".
 * Provider status OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE are sent as "ERROR_LOCATION"
 * broadcasts with a text under "error". The service cannot be bound. onDestroy removes the update
 * listener that onStartCommand registered.
 */
package com.cyratix.superdem;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class LocationService extends Service implements LocationListener {
	private LocationManager locationManager;
	private Context appContext;

	/**
	 * Logs a text dump of the fix and broadcasts it. The numeric extras are always set, so
	 * receivers must check hasalt, hasdir and hasspd to know whether alt, dir and spd are real.
	 */
	private void logLocation(Location loc) {
		StringBuilder sb = new StringBuilder();
		sb.append("----------" + "\n");

		sb.append("Latitude = " + String.valueOf(loc.getLatitude()) + "\n");//緯度
		sb.append("Longitude = " + String.valueOf(loc.getLongitude()) + "\n");//経度
		sb.append("Accuracy = " + String.valueOf(loc.getAccuracy()) + "\n");//精度
		sb.append("Altitude = " + String.valueOf(loc.getAltitude()) + "\n");//高度
		// Month/day and time only, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
		sb.append("Time = " + sdf.format(loc.getTime()) + "\n");
		if(loc.hasSpeed() == true) {
			sb.append("Speed = " + String.valueOf(loc.getSpeed()) + "\n");//対地速度
		}
		if(loc.hasBearing() == true) {
			sb.append("Bearing = " + String.valueOf(loc.getBearing()) + "\n");//方位角
		}

		sb.append("----------" + "\n");
		Log.d("debug", sb.toString());
		try{
			Intent broadcastIntent = new Intent();
			broadcastIntent.putExtra("message", sb.toString());

			broadcastIntent.putExtra("lat", loc.getLatitude()); //緯度
			broadcastIntent.putExtra("lon", loc.getLongitude()); //経度
			broadcastIntent.putExtra("alt", loc.getAltitude()); //標高
			// Float values are put as doubles so receivers read every numeric field with the same
			// double getter.
			broadcastIntent.putExtra("acc", (double)loc.getAccuracy()); //水平位置精度
			broadcastIntent.putExtra("dir", (double)loc.getBearing()); //位置角からの方位
			broadcastIntent.putExtra("spd", (double)loc.getSpeed()); //移動速度
			broadcastIntent.putExtra("hasalt", loc.hasAltitude()); //標高データがある
			broadcastIntent.putExtra("hasdir", loc.hasBearing());  //進行方向データがある
			broadcastIntent.putExtra("hasspd", loc.hasSpeed());    //移動速度データがある
			// Epoch milliseconds, put as a long.
			broadcastIntent.putExtra("time", loc.getTime());       //日付時刻 long

			broadcastIntent.setAction("UPDATE_LOCATION");
			getBaseContext().sendBroadcast(broadcastIntent);
		}catch(Exception ex) {
			Log.d("debug", "Broadcast Error");
		}

	}

	private void openLocationSettings() {
		Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// A service has no task of its own, so starting an activity from it needs this flag.
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //サービスから起動するため
		startActivity(settingsIntent);
		return;
	}

	private void stopGps()
	{
		if(locationManager != null) {
			// removeUpdates is skipped only when neither fine nor coarse location permission is
			// granted.
			if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			locationManager.removeUpdates(this);
		}
	}

	protected void startGps() {
		StringBuilder text =  new StringBuilder();
		text.append("startGPS\n");
		Log.d("debug","startGPS");

		// When GPS is off, the settings screen is opened and the updates are still requested
		// below.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			openLocationSettings();
		}
		if (locationManager != null) {
			Log.d("debug","locationManager.requestLocationUpdates");
			try {
				// Only fine location permission allows the GPS request; without it, the method
				// returns quietly.
				if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				// Updates at most every 100 ms and for movements of 0.5 m or more; callbacks come
				// to onLocationChanged.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0.5f, this);
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// The last known fix is broadcast at once, so receivers don't wait for the first
				// new update.
				if (location != null) logLocation(location);
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			text.append( "locationManager=null" + "\n");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopGps();
	}

	@Override
	public void onLocationChanged(Location loc) {
		logLocation(loc);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		String name = appContext.getString(R.string.app_name);
		PendingIntent pending = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		startGps();
		// The system will not restart this service on its own after killing it.
		return (Service.START_NOT_STICKY);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Intent broadcastIntent = null;
		// AVAILABLE and unknown statuses send nothing.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			//利用できない
			try{
				broadcastIntent = new Intent();
				broadcastIntent.putExtra("error", "位置情報の機能が停止していて利用できません"); 
				broadcastIntent.setAction("ERROR_LOCATION");
				getBaseContext().sendBroadcast(broadcastIntent);
			}catch(Exception ex) {
				Log.d("debug", "Broadcast Error");
			}
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			//一時的に利用できない
			try{
				broadcastIntent = new Intent();
				broadcastIntent.putExtra("error", "位置情報が一時的に利用できません"); 
				broadcastIntent.setAction("ERROR_LOCATION");
				getBaseContext().sendBroadcast(broadcastIntent);
			}catch(Exception ex) {
				Log.d("debug", "Broadcast Error");
			}
			break;
		case LocationProvider.AVAILABLE:
			//利用可能
			break;
		default:
			//不明な状態
		}
	}
}
