/*
 * Receives GPX_IMPORT broadcasts and passes their extras to the PointCallback given to
 * setListener. Plain imports report a position together with track, route and waypoint counts.
 * Imports flagged google report a named point instead. Missing coordinates default to -9999.0.
 */
package com.cyratix.superdem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GpxImportReceiver extends BroadcastReceiver {
    private PointCallback listener = null;

    void setListener(PointCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("GPX_IMPORT")) {
            double latitude = bundle.getDouble("lat", -9999.0);
            double longitude = bundle.getDouble("lon", -9999.0);
            int trkCount = bundle.getInt("trkcount", 0);
            int rteCount = bundle.getInt("rtecount", 0);
            int wptCount = bundle.getInt("wptcount", 0);
            boolean isGoogle = bundle.getBoolean("google", false);
            String pointName = bundle.getString("place", "");
            PointCallback cb = listener;
            if (! isGoogle)
                cb.onPointPosition(latitude, longitude, trkCount, rteCount, wptCount);
            else
                cb.onNamedPoint(latitude, longitude, pointName);
        }
    }
}
