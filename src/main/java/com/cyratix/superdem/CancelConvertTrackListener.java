/*
 * Negative-button handler for the track conversion dialog; it keeps its task but changes no track
 * data.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelConvertTrackListener implements DialogInterface.OnClickListener{
	final ConvertTrackTask task;

	CancelConvertTrackListener(ConvertTrackTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		// キャンセル -- なにもしない
	}
}
