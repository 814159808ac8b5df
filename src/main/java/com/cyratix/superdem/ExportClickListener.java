/*
 * Dialog click handler that keeps the activity, context and source URI. Whichever button is
 * pressed, it posts an ExportTask built from itself to the activity's handler.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

class ExportClickListener implements DialogInterface.OnClickListener {
	
	final Context context;
	final Uri uri;
	final GPXManagerActivity activity;
	
	ExportClickListener(GPXManagerActivity _activity, Context _context, Uri _uri) {
		activity = _activity;
		context = _context;
		uri = _uri;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		activity.handler.post(new ExportTask(this));
	}
}
