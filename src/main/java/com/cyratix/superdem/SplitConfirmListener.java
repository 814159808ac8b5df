/*
 * On confirmation, creates the split tracks through routeStore from the activity's points and the
 * owner's list. It then hides the original track at replaceIndex and tells the user to look for
 * the result in the track list; the button index is not read.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class SplitConfirmListener implements DialogInterface.OnClickListener {
    final SplitAtPointAction owner;

    SplitConfirmListener(SplitAtPointAction action) {
        this.owner = action;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        owner.activity.app.routeStore.splitTrack(owner.activity.trackPoints, owner.activity.replaceIndex, owner.list);
        owner.activity.app.routeStore.setTrackVisible(owner.activity.replaceIndex, false);
        AlertDialog dialog = new AlertDialog.Builder(owner.context, R.style.StandardAlertDialog)
            .setTitle("分割完了")
            .setMessage("トラックを分割しました。" + "\n" + "[トラック一覧]で確認してください。").setPositiveButton("OK", null).show();
    }
}
