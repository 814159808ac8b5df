/*
 * Main-thread end of an export: passes the exporter to the activity's showImportResult, then
 * clears keep-screen-on.
 */
package com.cyratix.superdem;

class SaveCompleteRunnable implements Runnable {
	final ExportTask exportTask;
	final GpxExporter writer;

	SaveCompleteRunnable(ExportTask _exportTask, GpxExporter _writer) {
		exportTask = _exportTask;
		writer = _writer;
	}

	public void run() {
		exportTask.clickListener.activity.showImportResult(writer);
		exportTask.clickListener.activity.setKeepScreenOn(false);
	}
}
