/*
 * Asks whether the track's altitudes should be replaced with elevation data, and passes itself to
 * both listeners so they can read owner, activity and settings back.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;

class ReplaceAltitudeConfirmDialog implements ValueProvider<Boolean>
{
    final TrackViewActivity owner;
    final Activity activity;
    /**
     * Read only by the yes listener, which uses showLabels to decide whether an offline warning
     * comes next.
     */
    final SettingsStore settings;

    ReplaceAltitudeConfirmDialog(TrackViewActivity owner, final Activity activity,
                                 final SettingsStore settings)
    {
        this.owner = owner;
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public Boolean get()
    {
        new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                .setTitle("標高値の書き換え")
                .setMessage("トラックの標高値を、標高データの値で書き換えますか?")
                .setPositiveButton("はい",
                        new ReplaceAltitudeOkListener(this))
                .setNegativeButton("いいえ",
                        new ReplaceAltitudeCancelListener(this))
                .show();
        // True is returned once the dialog is shown, before the user has answered.
        return true;
    }
}
