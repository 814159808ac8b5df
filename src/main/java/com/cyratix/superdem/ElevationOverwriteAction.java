/*
 * Asks the user, in a modal alert, whether to overwrite the route's elevation values with values
 * from elevation data, and hands a yes to ElevationOverwriteListener, which reads owner, activity
 * and settings back from this object.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;

class ElevationOverwriteAction implements ValueProvider<Boolean> {

    final RouteViewActivity owner;
    final Activity activity;
    final SettingsStore settings;

    ElevationOverwriteAction(RouteViewActivity o, Activity a, SettingsStore s) {
        owner = o;
        activity = a;
        settings = s;
    }

    @Override
    public Boolean get() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StandardAlertDialog);

        builder
                .setTitle("標高値の書き換え")
                .setMessage("ルートの標高値を、標高データの値で書き換えますか?")
                .setPositiveButton("はい", new ElevationOverwriteListener(this))
                .setNegativeButton("いいえ", new ClearHeightCancelListener(this))
                .show();

        // Returns true at once, while the dialog is still open; the answer only arrives later
        // through the button listeners.
        return true;
    }
}
