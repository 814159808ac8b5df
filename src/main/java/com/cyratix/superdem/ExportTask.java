/*
 * Export job that creates a GpxExporter sharing the activity's count view and asks the activity
 * for a local gpx destination. It calls load only when that destination is non-null, then always
 * posts a SaveCompleteRunnable to the main looper to report the outcome.
 */
package com.cyratix.superdem;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

class ExportTask implements Runnable {
	final ExportClickListener clickListener;

	ExportTask(ExportClickListener _clickListener) {
		clickListener = _clickListener;
	}

	public void run() {
		GpxExporter writer = new GpxExporter(clickListener.context);
		writer.countView = clickListener.activity.countView;
		Uri destUri = clickListener.activity.toLocalFile(clickListener.uri, "gpx");
		if (destUri != null) {
			writer.load(destUri);
		}
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new SaveCompleteRunnable(this, writer));
	}
}
