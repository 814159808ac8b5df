/*
 * Forwards "KML_IMPORT" broadcasts to a KmlImportListener as the extras index (default -1) and
 * show (default false); setListener must be called before such a broadcast arrives.
 */
package com.cyratix.superdem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class KmlImportReceiver extends BroadcastReceiver {
    private KmlImportListener listener = null;

    void setListener(KmlImportListener aListener) {
        listener = aListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (intent.getAction().equals("KML_IMPORT")) {
            int index = bundle.getInt("index",-1);
            boolean show = bundle.getBoolean("show",false);
            listener.onChanged(index, show);
        }
    }
}
