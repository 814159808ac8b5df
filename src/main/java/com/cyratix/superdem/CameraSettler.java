/*
 * Debounces map camera motion into one delayed callback. Once onCameraIdle marks the camera as
 * moved, each onCameraChange that shifts the target beyond a pixel tolerance records the position
 * and restarts a one-shot timer. When the timer fires, SettleTask hands the last recorded position
 * to the listener on the main thread. onCameraMoveStarted clears the moved flag and cancels the
 * timer, so changes between a move start and the next idle are ignored. Nothing happens unless
 * SettingsStore reports sound on and enable has been called.
 */
package com.cyratix.superdem;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

public class CameraSettler
{
    private CameraChangeListener listener;
    private boolean enabled;
    /**
     * Set by onCameraIdle and cleared by onCameraMoveStarted; while it is false, onCameraChange
     * returns early and SettleTask delivers nothing.
     */
    private boolean bMoved;
    /**
     * Starts at target (0, 0) with zoom 0, so the first comparison is against that point.
     */
    private CameraPosition recentCameraPos;
    private Timer timer;
    /**
     * Milliseconds from the last qualifying change to delivery.
     */
    private long interval;
    private SettleTask task;
    /**
     * Allowed drift on each axis, in screen pixels.
     */
    private int tolerance;

    public CameraSettler() {
        this.listener = null;
        this.enabled = false;
        this.bMoved = false;
        this.recentCameraPos = new CameraPosition(new LatLng(0.0, 0.0), 0.0f, 0.0f, 0.0f);
        this.timer = null;
        this.interval = 1000L;
        this.task = null;
        this.tolerance = 2;
        this.enabled = false;
    }

    void onCameraChange(final CameraPosition cameraPosition, final GoogleMap googleMap) {
        if (!SettingsStore.getInstance().soundOn || !this.enabled) {
            return;
        }
        if (!this.bMoved) {
            return;
        }
        // Both targets go through the current projection, so distance is measured in pixels at the
        // current zoom; with tolerance 2, points (100, 100) and (102, 99) differ by 2 and 1 and
        // count as unmoved.
        final Projection projection = googleMap.getProjection();
        final Point point = projection.toScreenLocation(cameraPosition.target);
        final Point recentPoint = projection.toScreenLocation(this.recentCameraPos.target);
        // Within the pixel tolerance the target counts as unmoved; otherwise restart the settle timer
        if (Math.abs(point.x - recentPoint.x) <= this.tolerance && Math.abs(point.y - recentPoint.y) <= this.tolerance) {
            // Inside the tolerance, a change in zoom alone stops the pending timer and records the
            // position without scheduling a notification.
            if (this.recentCameraPos.zoom != cameraPosition.zoom) {
                this.setTimerEnabled(false);
                this.recentCameraPos = cameraPosition;
            }
            return;
        }
        // Each change outside the tolerance restarts the full interval, so delivery waits until
        // 1000 ms pass without another such change.
        this.recentCameraPos = cameraPosition;
        this.setTimerEnabled(true);
    }

    /**
     * Always cancels the current timer first, so at most one timer is live. The schedule is
     * periodic, but SettleTask cancels itself on the first run, so it fires once.
     */
    void setTimerEnabled(final boolean b) {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (b) {
            this.timer = new Timer();
            this.task = new SettleTask();
            this.timer.schedule(this.task, this.interval, this.interval);
        }
    }

    void onCameraMoveStarted(final CameraPosition cameraPosition) {
        if (!SettingsStore.getInstance().soundOn) {
            return;
        }
        if (!this.enabled) {
            return;
        }
        this.bMoved = false;
        this.setTimerEnabled(false);
    }

    void setListener(final CameraChangeListener listener) {
        this.listener = listener;
    }

    void enable() {
        if (!SettingsStore.getInstance().soundOn) {
            return;
        }
        if (this.enabled) {
            return;
        }
        this.enabled = true;
        this.setTimerEnabled(false);
    }

    void disable() {
        this.enabled = false;
        this.setTimerEnabled(false);
    }

    void onCameraIdle() {
        if (!SettingsStore.getInstance().soundOn) {
            return;
        }
        if (!this.enabled) {
            return;
        }
        this.setTimerEnabled(false);
        // Idle only sets the flag; no notification is scheduled until a later change moves the
        // target.
        this.bMoved = true;
    }

    class SettleTask extends TimerTask
    {
        @Override
        public void run() {
            cancel();
            // The TimerTask runs on the Timer's own thread, so delivery is posted to the main
            // looper. The flags are checked again there because disable or a new move may have
            // happened in between.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!SettingsStore.getInstance().soundOn) {
                        return;
                    }
                    if (!enabled) {
                        return;
                    }
                    if (!bMoved) {
                        return;
                    }
                    if (listener != null) {
                        listener.onCameraChanged(recentCameraPos);
                    }
                }
            });
        }
    }
}
