/*
 * Reacts to connectivity broadcasts by asking the user whether to switch to an offline mode once
 * the device has no connection. The question appears only when the settings' showLabels flag is
 * off and the app field reports the foreground state. Answering yes calls the listener's onDone,
 * and answering no does nothing. The app field has to be set before a disconnect broadcast
 * arrives, and the listener before the user answers yes.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String logTag = NetworkReceiver.class.getSimpleName();
    SuperDemApplication app = null;
    private OnDoneListener listener = null;

    void setListener(final OnDoneListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        SettingsStore settings = SettingsStore.getInstance();
        // A null active network counts as disconnected, and so does one that exists but is not
        // connected.
        final boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (!isConnected && !settings.showLabels &&
                app.state == SuperDemApplication.AppState.FOREGROUND) {
            new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                    .setTitle("オフラインモードへの切替")
                    .setMessage("ネットワークに接続できません。\nオフラインモードに切り替えますか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            listener.onDone();
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    }).show();
        }
    }
}
