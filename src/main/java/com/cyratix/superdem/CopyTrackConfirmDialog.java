/*
 * Asks the user whether to copy the track at index, passing itself to both button listeners so
 * they can read owner and index back when clicked.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;

class CopyTrackConfirmDialog implements ValueProvider<Boolean>
{

    final TrackViewActivity owner;
    final Activity activity;
    final int index;

    CopyTrackConfirmDialog(
            final TrackViewActivity owner,
            final Activity activity, final int index
    )
    {
        this.owner = owner;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Boolean get()
    {
        new AlertDialog.Builder(activity, R.style.StandardAlertDialog)
                .setTitle("トラックのコピー")
                .setMessage("トラックのコピーを作成しますか？")
                .setPositiveButton("はい", new CopyTrackOkListener(this))
                .setNegativeButton("いいえ", new CopyTrackCancelListener(this))
                .show();
        // True is returned as soon as the dialog is shown; the user's answer arrives later through
        // the listeners, not through this value.
        return true;
    }
}
