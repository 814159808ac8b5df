package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One-line status bar at the top of the map screen. Its mode follows the GPS state: lockMode while
 * a track is recorded (settings.lockView), rotateMode while the GPS is in use (settings.autoRotate)
 * and normalMode otherwise. The special map modes (section, PDF, download, editors) switch it to
 * lockMode and hide it; applyLock then shows the recording line again when they end.
 */
public class StatusBar extends TextView {

    final int normalMode = 0;
    final int rotateMode = 1;
    final int lockMode = 2;

    int mode = normalMode;
    /**
     * Set by applyLock while in lockMode, cleared by any other mode.
     */
    boolean recording = false;
    /**
     * The latest GPS values (altitude and speed, or the recorded distance and time).
     */
    String info = "";

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        showMode();
    }

    void setMode(int newMode) {
        mode = newMode;
        recording = false;
        showMode();
    }

    void applyLock() {
        recording = (mode == lockMode);
        showMode();
    }

    /**
     * Told by the GPS button after it switched the GPS on or off. While a track is recorded the
     * bar stays in lockMode.
     */
    void setStatus(boolean gpsOn) {
        if (mode == lockMode) return;
        setMode(gpsOn ? rotateMode : normalMode);
    }

    void setInfo(String newInfo) {
        info = newInfo;
        showMode();
    }

    private void showMode() {
        if (mode == lockMode) {
            setText(recording ? ("トラック記録中  " + info).trim() : "");
        } else if (mode == rotateMode) {
            setText(("GPS使用中  " + info).trim());
        } else {
            setText("");
        }
    }
}
