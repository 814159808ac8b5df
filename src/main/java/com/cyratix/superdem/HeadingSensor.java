/*
 * Fuses accelerometer and magnetometer readings into a compass heading in degrees from 0 up to
 * 360. The heading is corrected for declination at the position from setPosition, then passed
 * through a smoothing filter on the angles and a running average. In the plain mode each reading
 * goes straight to the listeners. When modeOne or modeThree is set, a timer instead moves
 * smoothedHeading toward the target in halving steps, and the target is the GPS course in
 * modeThree. Those steps are posted to the handler, on the thread that built this object.
 * Registration goes through startListening or resumeListening, and stopListening or pauseListening
 * undoes it.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class HeadingSensor implements SensorEventListener {
    
    private FloatListener headingListener = null;
    private FloatListener2 orientationListener = null;
    TileDownloadManager tileDownloadManager = null;
    private Context context = null;
    private SensorManager sensorManager = null;
    private SettingsStore settings = SettingsStore.getInstance();
    private SuperDemApplication app = null;
    public DeclinationTable declination = null;
    
    /**
     * The no-argument Handler binds to the looper of the constructing thread; every SmoothTask
     * update runs there.
     */
    private Handler handler = new Handler();
    
    private float[] gravity;
    private float[] geomagnetic;

    private float azimuth;
    private float pitch;
    private float roll;
    
    /**
     * Stays at -9999 until both sensors have reported once.
     */
    private double compassHeading = -9999;
    private double smoothedHeading = 0;
    private Timer smoothTimer = null;
    private SmoothTask smoothTask = null;
    private int smoothSteps = 0;
    private long lastSmoothTime = 0;
    
    private double lat = 0;
    private double lon = 0;
    private double gpsCourse = 0;
    
    private SmoothingFilter orientationFilter = new SmoothingFilter();
    private SmoothingFilter auxFilter = new SmoothingFilter();
    private HeadingAverager headingFilter = new HeadingAverager();
    
    /**
     * Rotation and inclination matrices in the 16-element 4x4 form that getRotationMatrix accepts.
     */
    private float R[] = new float[16];
    private float I[] = new float[16];

    // remapped rotation matrix
    private float RR[] = new float[16];
    
    private float orientation[] = new float[3];
    
    /**
     * Uses a float value of pi, so the result matches Math.toDegrees only to float precision.
     */
    private float radToDeg(float rad){
        return rad / 3.1415927f * 180.0f;
    }
    
    /**
     * Returns the signed shortest turn from smoothedHeading to the target, in -180..180. Target 10
     * with smoothed 350 gives -340, plus 360, which is 20. Target 350 with smoothed 10 gives 340,
     * minus 360, which is -20.
     */
    double headingError(){
        double target = settings.modeThree ? gpsCourse : compassHeading;
        double error = target - smoothedHeading;
        // handle wraparound
        if(error < -180) error += 360;
        error = (180 < error) ? error - 360 : error;
        return error;
    }
    
    double currentHeading(){
        return settings.modeThree ? gpsCourse : compassHeading;
    }
    
    public float getHeading(){
        return (float)(settings.modeThree ? gpsCourse : compassHeading); 
    }
    
    public synchronized void stopListening(){
        if(sensorManager != null) sensorManager.unregisterListener(this);
    }
    
    /**
     * Clears any earlier registration before registering both sensors. The context is used only
     * when no SensorManager exists yet, and a null context does nothing.
     */
    public synchronized void startListening(Context context){
        if(context == null) return;
        
        stopListening();
        
        if(sensorManager == null) sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    public HeadingSensor(Context context, SuperDemApplication app){
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.app = app;
    }
    
    /**
     * Registers again without unregistering first, so it is meant to follow pauseListening.
     */
    public void resumeListening(){
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        
        // Events from other sensor types return before any fusion work. Each reading is copied so
        // that later events cannot change the stored values.
        switch (event.sensor.getType()) {    
        case Sensor.TYPE_MAGNETIC_FIELD:        
            geomagnetic = event.values.clone();
            break;
        case Sensor.TYPE_ACCELEROMETER:
            gravity = event.values.clone();
            break;
        default:
            return;
        }

        // Nothing is computed until each sensor has delivered at least one reading.
        if(geomagnetic != null && gravity != null) {

            SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);

            // choose remap based on orientation
            if(app.screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
                // Landscape and portrait use different axis mappings, chosen by the app's current
                // screenOrientation.
                SensorManager.remapCoordinateSystem(
                        R,
                        SensorManager.AXIS_Z,
                        SensorManager.AXIS_MINUS_X,
                        RR
                );
            } else {
                SensorManager.remapCoordinateSystem(
                        R,
                        SensorManager.AXIS_X,
                        SensorManager.AXIS_Y,
                        RR
                );
            }

            // Fills orientation with azimuth, pitch and roll in radians.
            SensorManager.getOrientation(RR, orientation);

            orientationFilter.addSample(orientation);
            if(orientationFilter.isReady()){
                orientation = orientationFilter.getFiltered();
            }

        // convert to degrees
            azimuth = radToDeg(orientation[0]);
            pitch = radToDeg(orientation[1]);
            roll = radToDeg(orientation[2]);
            // adjust for local declination
            compassHeading = (declination != null) ? (azimuth - declination.declinationAt(lat, lon)) : azimuth;
            // One wrap step is enough, since azimuth is within ±180. For example, an azimuth of
            // -170 with 5 degrees of declination gives -175, and adding 360 gives 185.
            if(compassHeading < 0) {compassHeading += 360; }
            else if(360 <= compassHeading){ compassHeading -= 360; }
        
        // running average filter
            headingFilter.addSample((float)compassHeading);
            
            if(headingFilter.isReady()) {compassHeading = headingFilter.getAverage();}
            
            // In the smoothing modes, only headingListener receives values, through SmoothTask;
            // orientationListener receives nothing.
            if(settings.modeOne || settings.modeThree){
                
                updateSmoothing();
                
            }else{
                
                if(headingListener != null){
                    headingListener.onFloatChanged((float)compassHeading);
                }
                if(orientationListener != null){
                    orientationListener.onValueChanged((float)compassHeading);
                }
            }
        }
    }
    
    /**
     * The stored position is used for the declination lookup on the next sensor reading.
     */
    public void setPosition(double lat_, double lon_){
        this.lat = lat_;
        this.lon = lon_;
    }
        
    /**
     * A timer starts only when none is running, the error is over 5 degrees, and more than 1 s has
     * passed since the last stop. That pause keeps restarts from chattering.
     */
    void updateSmoothing(){
        
        if(settings.modeOne || settings.modeThree){
            
            // With no tileDownloadManager, or when its state is 1, any running smoothing stops.
            if(tileDownloadManager == null || tileDownloadManager.getState() == 1) {stopSmoothing(); return;}
            
            boolean smoothTimerInactive = (smoothTimer == null);
            
            if(smoothTimerInactive){
                
                if(Math.abs(headingError()) > 5 && System.currentTimeMillis() - lastSmoothTime > 1000){
                    
                    smoothTimer = new Timer();
                    smoothTask = new SmoothTask();
                    smoothTimer.schedule(smoothTask, 0, 40); // execute smooth task 25 times per second
                    smoothSteps = 0;
                }
            }
        }else{
            stopSmoothing();
        }
    }
    
    /**
     * Runs on the Timer's thread and only posts work to the handler, so smoothedHeading and the
     * timer fields change on a single thread.
     */
    class SmoothTask extends TimerTask{
        
        @Override
        public void run() {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    
                    if(!settings.modeOne && !settings.modeThree) {stopSmoothing(); return;}
                    
                    // Caps a run at six updates, from steps 0 through 5, even if the target keeps
                    // moving.
                    if(smoothSteps > 5) {stopSmoothing(); return;}
                    
                    double e = headingError();
                    // An error of 1 degree or less ends the run. With a fixed target, an error of
                    // 20 gives moves of 10, 5, 2.5, 1.25 and 0.625, then stops when 0.625 remains.
                    if(Math.abs(e) <= 1) {stopSmoothing(); return;}
                    
                    // Moves halfway to the target each tick, every 40 ms.
                    smoothedHeading += 0.5*e;
                    
                    // Keeps smoothedHeading in 0 up to 360 after the step.
                    if(360 <= smoothedHeading) smoothedHeading -= 360;
                    if(smoothedHeading < 0) smoothedHeading += 360;
                    
                    if(headingListener != null){
                        headingListener.onFloatChanged((float)smoothedHeading);
                    }
                    
                    smoothSteps++;
                }
            });
        }
    }

    /**
     * Records the stop time for the 1 s pause in updateSmoothing. It does nothing when no timer is
     * running.
     */
    void stopSmoothing(){
        
        if(smoothTimer != null){
            
            smoothTimer.cancel();
            smoothTimer = null;
            lastSmoothTime = System.currentTimeMillis();
        }
    }
        
    void setHeadingListener(FloatListener listener_){
        headingListener = listener_;
    }

    void setOrientationListener(FloatListener2 listener_){
        orientationListener = listener_;
    }
    
    /**
     * In modeThree this course is the value that getHeading, currentHeading and the smoothing
     * follow.
     */
    public void setGpsCourse(double gpsCourse_) {
        gpsCourse = gpsCourse_;
        Log.d("Course", String.format("%f", gpsCourse_));
    }

    /**
     * Unregisters both sensors; resumeListening restores them.
     */
    public void pauseListening() {
        
        sensorManager.unregisterListener(this);
    }
}
