package com.cyratix.superdem;

import android.app.Fragment;

// 呼び出し元にコールバックされるインターフェース
public interface DateTimeListener {
	/**
	 * Reports hour, minute and second to the caller, along with the fragment that set them.
	 */
	void onDateTimeSet(Fragment view, int hour, int min, int sec);
}
