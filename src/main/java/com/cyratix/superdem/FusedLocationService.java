/*
 * Foreground location service. onCreate sets up the fused client and one reusable callback. Each
 * onStartCommand reads recording extras, builds a LocationRequest from them, shows a silent
 * notification unless the app is idle and idle notifications are hidden, then starts updates and a
 * periodic timer. Every fix is stored in lastLocation and sent as an UPDATE_LOCATION broadcast to
 * this package. Once a fix exists, the timer sends an extra-less RECORDING_LOCATION broadcast
 * every intervalTime seconds. onDestroy stops the timer first, then removes the updates.
 */
package com.cyratix.superdem;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FusedLocationService extends Service {

    private Context appContext;

    /**
     * Newest fix from the callback, null until the first result arrives; the timer task sends
     * nothing while it is null.
     */
    private Location lastLocation = null;
    /**
     * Set true only after requestLocationUpdates succeeds in being called, so stopLocationUpdates
     * removes the callback only when one was registered.
     */
    private boolean updatesRequested;  /* 位置情報更新のオンオフ */
    private com.google.android.gms.location.FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private SettingsClient settingsClient;
    private String lastUpdateTime;
    /**
     * Maps to a priority in buildLocationRequest: 0 high accuracy, 1 balanced, 2 low power,
     * anything else no power.
     */
    private int requestPriority = 0;
    /**
     * Seconds between RECORDING_LOCATION broadcasts; -1 (also the extra's default) means no timer
     * and lets compressFreq choose the sampling rate.
     */
    private int intervalTime = -1;
    /**
     * Consulted only when intervalTime is -1; the value 3 selects the fast 250/100 ms rate.
     */
    private int compressFreq = 1;
    private boolean recordingTrack = false;
    private int recordingType = 1;

    private Timer timer = null;
    private LocationTimerTask timerTask = null;

    /**
     * Runs on the Timer's own thread, not the main thread, reading lastLocation as set by the
     * location callback.
     */
    class LocationTimerTask extends TimerTask
    {
        public void run() {
            if (lastLocation != null) {
                broadcastRecording();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        fusedClient = LocationServices.getFusedLocationProviderClient(appContext);
        settingsClient = LocationServices.getSettingsClient(appContext);

        requestPriority = 0;

        // The callback is created once, so the same instance is passed to both
        // requestLocationUpdates and removeLocationUpdates, which is what lets the removal match
        // the request.
        createLocationCallback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is stopped first so no RECORDING_LOCATION broadcast fires after updates are
        // removed.
        stopTimer();
        stopLocationUpdates();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        String title = appContext.getString(R.string.app_name);

        SuperDemApplication app = (SuperDemApplication)getApplication();

        // With a null intent the fields keep their values from the previous start, and the request
        // is rebuilt from them.
        if (intent != null) {
            intervalTime = intent.getIntExtra("intervalTime", -1);
            compressFreq = intent.getIntExtra("compressfreq", 1);
            recordingTrack = intent.getBooleanExtra("recordingtrack", false);
            recordingType = intent.getIntExtra("recordingtype", 1);
        }
        // Must come before startLocationUpdates below, which passes locationRequest to the client.
        buildLocationRequest();


        Intent thisIntent = new Intent(appContext, MapsActivity.class);
        // Tapping the notification opens MapsActivity; Android 12 and later require an explicit
        // mutability flag on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, thisIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        String status = "";
        String bigText = "";

        // Only when idle notifications are hidden and nothing is active is startForeground
        // skipped; location updates and the timer still start below.
        if ((app.settings.hideIdleNotification &&
                !app.settings.lockView &&
                !app.settings.traceOn &&
                !app.settings.verbose &&
                !app.settings.debugLog &&
                !app.pointNavigator.isRunning())) {
            /* 記録・ナビ・ポイントアラームのいずれも動作していない時は通知しない */
        } else {
            // First match wins: track recording, then navigation or logging, then the point alarm.
            // bigText adds the menu path that stops that activity. If none matches, status and
            // bigText stay empty.
            if (app.settings.lockView) {
                status = "GPSから位置情報を取得してトラックを記録しています。";
                bigText = status + "\nトラックの記録を停止するには、アプリのメニューから[GPS]-[トラックの記録の終了]を選んでください。";
            } else if (app.settings.traceOn || app.settings.verbose || app.settings.debugLog) {
                status = "GPSから位置情報を取得してナビゲーションを行っています。";
                bigText = status + "\nナビゲーションを停止するには、アプリのメニューから[GPS]-[ナビの終了]を選んでください。";
            } else if (app.pointNavigator.isRunning()) {
                status = "GPSからの位置情報でポイントアラームを動作させています。";
                bigText = status + "\nポイントアラームを停止するには、アプリのメニューから[設定]-[GPSポイント]-[ポイントアラーム]をOFFにしてください。";
            }

            // Notification channels exist only from Android 8.0; the channel is silent, without
            // lights or vibration, and is re-registered on every start under the fixed id
            // "default".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  /* 8.0以降 */
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(
                        "default",
                        title,
                        importance);
                channel.setDescription("Silent Notification");

                // サウンドを無効化
                channel.setSound(null, null);  //サウンド無し
                channel.enableLights(false);  //ライト無効
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(false);  //バイブ無し
                // If the system returns no NotificationManager, no notification is built and the
                // service is not put in the foreground.
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                    notification =
                            new NotificationCompat.Builder(appContext, "default")
                                    .setContentTitle(title)
                                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                                    .setContentText(status)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                                    .setWhen(System.currentTimeMillis())
                                    .build();
                    // From Android 10 the location foreground-service type is passed with the
                    // notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    } else {
                        startForeground(1, notification);
                    }
                }
            } else {
                // Before Android 8.0 no channel is needed, so the builder is created without a
                // channel id.
                notification =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_launcher_foreground)
                                .setContentText(status)
                                .setContentIntent(pendingIntent)
                                .build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(1, notification);
                }
            }
        }
        startLocationUpdates();
        // Restarts the timer with the latest interval; -1 or 0 leaves no timer running.
        startTimer(intervalTime);
        // After the process is killed the system does not recreate the service; it runs again only
        // when started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Tick without extras; setPackage limits delivery to receivers in this app's package.
     */
    private void broadcastRecording()
    {
        try {
            /* Broadcast送信 */
            Intent intent = new Intent();
            intent.setAction("RECORDING_LOCATION");
            intent.setPackage("com.cyratix.superdem");
            getBaseContext().sendBroadcast(intent);
        } catch (Exception e) {
            Log.d("debug", "Broadcast Error");
        }

    }

    /**
     * Builds a readable log text from the fix and broadcasts it together with the raw values and
     * their has* flags as UPDATE_LOCATION.
     */
    private void broadcastLocation(Location location )
    {
        // Titles and values are parallel arrays of seven entries, joined index by index in the
        // loop below.
        String locationTitles[] =
                {
                        "Latitude",
                        "Longitude",
                        "Accuracy",
                        "VertAcc",
                        "Altitude",
                        "Speed",
                        "Bearing"
                };

        double values[] =
                {
                        location.getLatitude(),
                        location.getLongitude(),
                        (double) location.getAccuracy(),
                        (double) location.getAccuracy(),
                        location.getAltitude(),
                        (double) location.getSpeed(),
                        (double) location.getBearing()
                };
        // Missing altitude, speed or bearing become -9999.0 only in the text; for a fix without
        // speed the line reads "Speed = -9999.0". The intent extras carry the raw values and the
        // matching has* flags instead.
        if (!location.hasAltitude()) {
            values[4] = -9999.0;
        }
        if (!location.hasSpeed()) {
            values[5] = -9999.0;
        }
        if (!location.hasBearing()) {
            values[6] = -9999.0;
        }

        StringBuilder locationText = new StringBuilder("");
        for (int i = 0; i < values.length; ++i)
        {
            locationText.append(locationTitles[i])
                    .append(" = ")
                    .append(String.valueOf(values[i]))
                    .append("\n");
        }
        // lastUpdateTime is set only by the callback, so text built from the getLastLocation fix
        // before any callback has arrived ends with "Time = null".
        locationText.append("Time")
                .append(" = ")
                .append(lastUpdateTime)
                .append("\n");

        Log.d("debug", locationText.toString());

        try {
            /* Broadcast送信 */
            Intent intent = new Intent();
            intent.putExtra("message", locationText.toString());
            intent.putExtra("lat", location.getLatitude());
            intent.putExtra("lon", location.getLongitude());
            intent.putExtra("alt", location.getAltitude());
            intent.putExtra("acc", (double) location.getAccuracy());
            intent.putExtra("vac", (double) location.getAccuracy());
            intent.putExtra("dir", (double) location.getBearing());
            intent.putExtra("spd", (double) location.getSpeed());
            intent.putExtra("hasalt", location.hasAltitude());
            intent.putExtra("hasdir", location.hasBearing());
            intent.putExtra("hasspd", location.hasSpeed());
            // Fix timestamp in milliseconds since the epoch, as reported by the provider.
            intent.putExtra("time", location.getTime());

            intent.setAction("UPDATE_LOCATION");  // 受信側でこのBroadcast Intentを識別する為のキーワード。
            intent.setPackage("com.cyratix.superdem");
            getBaseContext().sendBroadcast(intent);
        } catch (Exception e) {
            Log.d("debug", "Broadcast Error");
        }

    }

    /*
     *
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // A result can hold several fixes; only the newest is kept and broadcast.
                lastLocation = locationResult.getLastLocation();
                // Wall-clock time of delivery formatted in the default locale, used only in the
                // log text.
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                broadcastLastLocation();
            }
        };
    }

    /**
     * With recordingTrack false, updates come every 1000 ms. When recording with recordingType 0,
     * the defaults stay at 250/100 ms. Otherwise a manual interval under 5 s gives 250/100 and 5 s
     * or more gives 2000/1000; for example, intervalTime 10 gives 2000/1000. With intervalTime -1,
     * compressFreq 3 gives 250/100 and any other value 1000/1000.
     */
    private void buildLocationRequest() {
        int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        long interval = 250;
        long fastestInterval = 100;

        if (requestPriority == 0) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else if (requestPriority == 1) {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        } else if (requestPriority == 2) {
            priority = LocationRequest.PRIORITY_LOW_POWER;
        } else {
            priority = LocationRequest.PRIORITY_NO_POWER;
        }

        if (!recordingTrack) {
            interval = 1000;
            fastestInterval = 1000;
        } else {
            if (recordingType != 0) {
                if (intervalTime != -1) { /* manual */
                    if (intervalTime < 5) {
                        interval = 250;
                        fastestInterval = 100;
                    } else {
                        interval = 2000;
                        fastestInterval = 1000;
                    }
                } else {
                    if (compressFreq == 3) {  /* ハイサンプルの場合のみ、250ms、100ms */
                        interval = 250;
                        fastestInterval = 100;
                    } else {
                        interval = 1000;  /* 以外は1000ms */
                        fastestInterval = 1000;
                    }
                }
            }
        }
        // The interval is the desired update rate; the min update interval bounds how often fixes
        // arriving for other requests are also delivered.
        LocationRequest.Builder builder = new LocationRequest.Builder(priority, interval);
        builder.setMinUpdateIntervalMillis(fastestInterval);
        locationRequest = builder.build();

    }

    /* 位置情報更新の再開 */
    private void startLocationUpdates() {
        // Either fine or coarse permission is enough; with neither, nothing is requested and no
        // broadcasts occur, although the timer still starts.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                updatesRequested = false;
                return;
            }
        }
        // onStartCommand runs on the main thread, so the callback is delivered on the main looper.
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        updatesRequested = true;
        // Sends any cached fix immediately without waiting for the first update; it does not set
        // lastLocation, so timer ticks still wait for the callback.
        fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    broadcastLocation(location);
                }
            }
        });
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        if (!updatesRequested) {
            Log.d("debug", "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        fusedClient.removeLocationUpdates(locationCallback);
        updatesRequested = false;
    }


    private void broadcastLastLocation() {
        if (lastLocation != null) {
            broadcastLocation(lastLocation);
        }
    }


    /**
     * Interval is in seconds: 5 schedules the first tick after 5000 ms and then every 5000 ms.
     * Stopping first keeps repeated starts from stacking timers.
     */
    void startTimer(int interval) {
        stopTimer();
        if (interval > 0) {
            timer = new Timer();
            timerTask = new LocationTimerTask();
            timer.schedule(timerTask, (long)(interval * 1000.0), (long)(interval * 1000.0));
        }
    }

    void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, which is why startTimer always creates
            // a new one.
            timer.cancel();
            timer = null;
        }
    }
}
