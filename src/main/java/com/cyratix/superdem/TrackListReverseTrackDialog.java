/*
 * Menu action that asks whether to create a new, reversed copy of the track. "はい" passes to
 * TrackListReverseTrackConfirmListener, and "いいえ" passes to TrackListReverseTrackCancelListener,
 * which does nothing.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class TrackListReverseTrackDialog implements ValueProvider<Boolean> {
    final TrackConversionMenuAction menuAction;

    TrackListReverseTrackDialog(TrackConversionMenuAction menuAction) {
        this.menuAction = menuAction;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(menuAction.activity, R.style.StandardAlertDialog)
                .setTitle("逆順トラック作成")
                .setMessage("このトラックを元に、逆順のトラックを新しく作成しますか?")
                .setPositiveButton("はい",
                        new TrackListReverseTrackConfirmListener(this))
                .setNegativeButton("いいえ", new TrackListReverseTrackCancelListener(this))
                .show();
        // Returns true once the question is shown, before the user answers.
        return true;
    }
}
