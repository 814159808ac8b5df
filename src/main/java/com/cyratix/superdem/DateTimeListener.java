package com.cyratix.superdem;

import android.app.Fragment;

// 呼び出し元にコールバックされるインターフェース
public interface DateTimeListener {
	/**
	 * Reports the year, month (zero-based) and day picked, along with the fragment they are for.
	 */
	void onDateTimeSet(Fragment target, int year, int month, int day);
}
