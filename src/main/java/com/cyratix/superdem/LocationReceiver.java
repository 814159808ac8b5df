/*
 * Turns location broadcasts into listener calls for position updates, recording refreshes and
 * error titles. When a geoid model is set, the reported altitude is reduced by the geoid height,
 * and that figure is appended to the note text.
 */
package com.cyratix.superdem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class LocationReceiver extends BroadcastReceiver {
    private TrackStatsListener listener = null;
    private Toast toast = null;
    GeoidModel geoidModel = null;

    /**
     * Must be called before any broadcast arrives, since onReceive uses listener without a null
     * check.
     */
    void setListener(TrackStatsListener listenerParam) {
        listener = listenerParam;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (intent.getAction().equals("UPDATE_LOCATION")) {
            String message = extras.getString("message");
            // Bundle getters return 0.0, false or 0 for keys that are absent.
            double lat = extras.getDouble("lat");
            double lon = extras.getDouble("lon");
            double alt = extras.getDouble("alt");
            double acc = extras.getDouble("acc");
            double vac = extras.getDouble("vac");
            double dir = extras.getDouble("dir");
            double spd = extras.getDouble("spd");
            boolean hasAlt = extras.getBoolean("hasalt");
            boolean hasSpd = extras.getBoolean("hasspd");
            boolean hasDir = extras.getBoolean("hasdir");
            long time = extras.getLong("time");
            if (geoidModel != null) {
                // Returns 0.0 before the model has loaded; the altitude is then unchanged, but the
                // line is still appended.
                double geoidHeight = geoidModel.getGeoidHeight(lat, lon);
                alt -= geoidHeight;
                message = new StringBuilder(message).append("Alt+Geoid").append(" = ").append(String.valueOf(alt)).append("\n").toString();
            }
            listener.updateStats(lat, lon, alt, spd, dir, acc, vac, hasAlt, hasSpd, hasDir, time);
            listener.onNoteChanged(message);
        } else if (intent.getAction().equals("RECORDING_LOCATION")) {
            listener.onRefresh();
        } else if (intent.getAction().equals("ERROR_LOCATION")) {
            String message = extras.getString("error");
            // Only a non-null error changes the title.
            if (message != null)
                listener.onTitleChanged(message);
        }
    }
}
