/*
 * Negative-button handler for the track split dialog; no split tracks are made and visibility is
 * untouched.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelSplitTrackListener implements DialogInterface.OnClickListener{
	final SplitTrackTask task;

	CancelSplitTrackListener(SplitTrackTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		/* キャンセル - 何もしない */
	}
}
