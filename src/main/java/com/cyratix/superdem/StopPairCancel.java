package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * "No" handler; clearSegmentBreaks is not called and the track stays as it is.
 */
class StopPairCancel implements DialogInterface.OnClickListener{
	final ConnectTracksDialog owner;

	StopPairCancel(ConnectTracksDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 何もしない
	}
}
