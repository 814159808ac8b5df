/*
 * Callback interface that passes one changed Date to its listener.
 */
package com.cyratix.superdem;

import java.util.Date;

/**
 * 日時を通知するためのインターフェース
  */

public interface DateListener {
    public void onDateChanged(Date date);
}
